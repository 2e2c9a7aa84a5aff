/*
 * Draws and drives one screen that serves as splash, menu, text pager, message box and password
 * entry. keyPressed checks the modes in order: loading, overlay image, password entry, message,
 * then text page or menu. paint draws the overlay, then password entry, text page, and menu or
 * message, showing only the first active one. Setting returnScreen to a running game switches the
 * menu to in-game behaviour, and refreshMenuLabels must be called after that to relabel it.
 */
import com.alcatelonetouchx.CanvasPlus;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas
{

	/**
	 * A new canvas starts with no disabled item (-1 matches no index), no message and an empty
	 * nine-digit password buffer.
	 */
	public MenuCanvas()
	{
		menuItems = new String[] {
			"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u4fdd\u5b58\u8fdb\u5ea6", "\u5e2e\u52a9\u4fe1\u606f", "\u516c\u53f8\u4fe1\u606f", "\u9000\u51fa\u7a0b\u5e8f"
		};
		disabledIndex = -1;
		messageShown = false;
		passwordMode = false;
		passwordDigits = new int[9];
		passwordLength = 0;
	}

	public void refreshMenuLabels()
	{
		// With a game to return to, item 0 is relabelled and item 2 keeps its save label. Without
		// one, item 2 becomes password entry.
		if(returnScreen != null)
		{
			menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
		} else
		{
			menuItems[0] = "\u5f00\u59cb\u6e38\u620f";
			menuItems[2] = "\u8f93\u5165\u5bc6\u7801";
		}
	}

	public void showText(String line, Displayable parent)
	{
		pageText = (new StringBuffer()).append(line).append("\r\n").toString();
		pageReturn = parent;
		// A new text starts at its first line; a null parent makes the right soft key return to
		// the menu instead of another screen.
		pageOffset = 0;
		repaint();
	}

	public String getPassword()
	{
		String pw = "";
		// Digits are appended in entry order, so an empty buffer gives an empty string.
		for(int i = 0; i < passwordLength; i++)
		{
			pw = (new StringBuffer()).append(pw).append(passwordDigits[i]).toString();
		}

		return pw;
	}

	public void keyPressed(int keyCode)
	{
		if(GameMidlet.loading)
		{
			return;
		}
		
		if(overlayImage != null)
		{
			overlayImage = null;
			pageText = null;
			repaint();
			System.gc();
			return;
		}

		if(passwordMode)
		{
			if(keyCode == -6)
			{
				passwordMode = false;
				String password = getPassword();
				if(!password.trim().equals(""))
				{
					// unpack level, stage and check digits from the entered number
					int passwordInt = Integer.parseInt(password);
					// Multiplying the nibble at bits 24 to 27 by 16777217 and subtracting clears
					// those bits and takes the same amount off the low byte.
					passwordInt -= ((passwordInt >> 24) & 0xf) * 16777217;
					int level = passwordInt / 65536;
					int stage = (passwordInt - level * 65536) / 256;
					int valid = 1;
					int extra = (passwordInt - level * 65536 - stage * 256) / 16 + 12;
					// A value past 24 bits, a lowest nibble above 11, or a next nibble above 4
					// (extra above 16) resets stage to 1. The branches below turn stage 1 into the
					// default start at level 6.
					if(passwordInt < 0 || passwordInt > 0xffffff || passwordInt - level * 65536 - stage * 256 - (extra - 12) * 16 > 11 || extra > 16)
					{
						stage = 1;
						valid = 0;
						GameMidlet.instance.gameData.startLevel = 1;
					}
					if(stage <= 0 || level <= 0 || level - stage > 80)
					{
						stage = 1;
						valid = 0;
					}
					if(stage > 15)
					{
						GameMidlet.instance.gameData.playerTypes[0] = 7;
						GameMidlet.instance.gameData.startLevel = level;
					} else
					if(1 == stage)
					{
						GameMidlet.instance.gameData.playerTypes[0] = 5;
						GameMidlet.instance.gameData.startLevel = 6;
					} else
					{
						GameMidlet.instance.gameData.playerTypes[0] = 6;
						GameMidlet.instance.gameData.startLevel = level;
					}
					if(valid != 0)
					{
						GameMidlet.instance.gameData.playerPositions[0][0] = 13;
						GameMidlet.instance.gameData.playerPositions[0][1] = 11;
					} else
					{
						GameMidlet.instance.gameData.playerPositions[0][0] = 13;
						GameMidlet.instance.gameData.playerPositions[0][1] = 11;
					}
					GameMidlet.instance.gameData.resetPlayers();
					GameMidlet.instance.gameData.initialize();
					GameMidlet.instance.gameData.beginGame();
					showText(GameMidlet.levelText, GameMidlet.instance.gameData);
				}
			}
			// The right soft key deletes the last digit, or leaves password entry when no digits
			// are entered.
			if(keyCode == -7)
			{
				if(passwordLength == 0)
				{
					passwordMode = false;
				} else
				{
					passwordLength--;
				}
			}
			// Digits past the ninth are dropped.
			if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && passwordLength < passwordDigits.length)
			{
				passwordDigits[passwordLength++] = keyCode - KEY_NUM0;
			}
			repaint();
			return;
		}
		if(messageShown)
		{
			messageShown = false;
			repaint();
			return;
		}
		// The 5 key or the left soft key activates the selected item on the menu or moves the text
		// view on by one line.
		if(keyCode == KEY_NUM5 || keyCode == -6)
		{
			if(pageText == null)
			{
				activateItem(selectedIndex);
			} else
			if(!lastPage)
			{
				pageOffset++;
			}
			repaint();
			return;
		}
		if(keyCode == -7)
		{
			// The right soft key closes a text page, switching to pageReturn if it is set; on the
			// menu it resumes the running game. No return follows, so the key also reaches
			// getGameAction below.
			if(pageText != null)
			{
				pageText = null;
				if(pageReturn != null)
				{
					GameData.display.setCurrent(pageReturn);
				} else
				{
					repaint();
				}
			} else
			if(null != returnScreen)
			{
				GameData.display.setCurrent(returnScreen);
			}
		}
		int action = getGameAction(keyCode);
		if(action == UP)
		{
			// The cursor moves only when no page is shown, skipping disabledIndex on both sides of
			// the wrap, so UP from item 0 lands on item 5. pageOffset also steps back, never below
			// 0.
			if(pageText == null)
			{
				selectedIndex--;
			}
			if(selectedIndex == disabledIndex)
			{
				selectedIndex--;
			}
			if(selectedIndex < 0)
			{
				selectedIndex = menuItems.length - 1;
			}
			if(selectedIndex == disabledIndex)
			{
				selectedIndex--;
			}
			if(pageOffset > 0)
			{
				pageOffset--;
			}
		} else
		if(action == DOWN)
		{
			if(pageText == null)
			{
				selectedIndex++;
			}
			if(selectedIndex == disabledIndex)
			{
				selectedIndex++;
			}
			if(selectedIndex > menuItems.length - 1)
			{
				selectedIndex = 0;
			}
			if(selectedIndex == disabledIndex)
			{
				selectedIndex++;
			}
			// pageOffset advances while lastPage is false even on the menu, where paint ignores it
			// until showText resets it.
			if(!lastPage)
			{
				pageOffset++;
			}
		}
		repaint();
	}

	public void activateItem(int itemIndex)
	{
		if(selectedIndex == 0)
		{
			// A new game starts type 5 at level 6 from position 13, 11, the same start an invalid
			// password gives. With a game running, item 0 just resumes it.
			if(null == returnScreen)
			{
				GameMidlet.instance.gameData.playerPositions[0][0] = 13;
				GameMidlet.instance.gameData.playerPositions[0][1] = 11;
				GameMidlet.instance.gameData.playerTypes[0] = 5;
				GameMidlet.instance.gameData.startLevel = 6;
				GameMidlet.instance.gameData.resetPlayers();
				GameMidlet.instance.gameData.initialize();
				GameMidlet.instance.gameData.beginGame();
				showText(GameMidlet.levelText, GameMidlet.instance.gameData);
			} else
			{
				GameData.display.setCurrent(returnScreen);
			}
		}
		if(selectedIndex == 1)
		{
			if(GameData.store.hasRecord())
			{
				GameData game;
				if(null == returnScreen)
				{
					game = GameMidlet.instance.gameData;
				} else
				{
					// Here returnScreen must be a GameData, or the cast throws.
					game = (GameData)returnScreen;
				}
				// The three option values are held across setup and loadSavedGame and written
				// back, so loading a save keeps the current options.
				short flags = GameData.optionFlags;
				short mode = GameData.optionMode;
				short value = GameData.optionValue;
				game.setup(game.screenHeight);
				game.loadSavedGame();
				GameData.optionFlags = flags;
				GameData.optionMode = mode;
				GameData.optionValue = value;
				GameData.display.setCurrent(game);
			} else
			{
				messageShown = true;
				messageTitle = "\u65e0\u53ef\u7528\u7684\u8bb0\u5f55\uff01";
				messageBody = "";
			}
		}
		if(selectedIndex == 2)
		{
			// In a game, item 2 saves and reports the result as a message; on the start menu it
			// opens password entry with an empty buffer.
			if(null != returnScreen)
			{
				messageShown = true;
				if(GameData.store.save())
				{
					messageTitle = "\u4fdd\u5b58\u6210\u529f\uff01";
					messageBody = "";
				} else
				{
					messageTitle = "\u4fdd\u5b58\u5931\u8d25\uff01";
					messageBody = "\u8bf7\u91ca\u653e\u5b58\u50a8\u7a7a\u95f4";
				}
			} else
			{
				passwordMode = true;
				passwordLength = 0;
				repaint();
			}
		}
		if(selectedIndex == 3)
		{
			showText(GameMidlet.helpText, null);
		}
		if(selectedIndex == 4)
		{
			showText(GameMidlet.companyText, null);
		}
		if(selectedIndex == 5)
		{
			GameMidlet.instance.destroyApp(false);
			GameMidlet.instance.notifyDestroyed();
		}
	}

	public final void showNotify()
	{
		System.gc();
		// A message box is dropped whenever the canvas is shown again.
		messageShown = false;
	}

	public void paint(Graphics g)
	{
		DirectUtils.getDirectGraphics(g);
		g.setFont(menuFont);
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(overlayImage != null)
		{
			// Anchor 3 centres the image; 20, 17 and 24 below are top-left, top-centre and
			// top-right.
			g.drawImage(overlayImage, getWidth() / 2, getHeight() / 2, 3);
			return;
		}
		// The tile image is decoded once per canvas instance, which is why loadImage keeps the
		// bytes of slots 2 and 3.
		if(tileImage == null)
		{
			cursorImage = GameMidlet.loadImage(2);
			tileImage = GameMidlet.loadImage(3);
		}
		// The tile image acts as a 3-by-3 sheet of 16-pixel pieces. Each clipped 16-pixel cell
		// shows the piece under the drawn offset: the centre piece for the fill, the middle top
		// and bottom pieces for those edges, and the middle left and right pieces for the sides.
		for(int column = 0; column < getWidth() / 16 + 1; column++)
		{
			for(int row = 0; row < getHeight() / 16 + 1; row++)
			{
				g.setClip(column * 16, row * 16, 16, 16);
				g.drawImage(tileImage, column * 16 - 16, row * 16 - 16, 20);
			}

			g.setClip(column * 16, 0, 16, 16);
			g.drawImage(tileImage, column * 16 - 16, 0, 20);
			g.setClip(column * 16, getHeight() - 16, 16, 16);
			g.drawImage(tileImage, column * 16 - 16, getHeight() - 16 - 32, 20);
		}

		for(int row = 0; row < getHeight() / 16 + 1; row++)
		{
			g.setClip(0, row * 16, 16, 16);
			g.drawImage(tileImage, 0, row * 16 - 16, 20);
			g.setClip(getWidth() - 16, row * 16, 16, 16);
			g.drawImage(tileImage, getWidth() - 16 - 32, row * 16 - 16, 20);
		}

		// Each corner cell takes the matching corner piece of the sheet.
		g.setClip(0, 0, 16, 16);
		g.drawImage(tileImage, 0, 0, 20);
		g.setClip(getWidth() - 16, 0, 16, 16);
		g.drawImage(tileImage, getWidth() - 16 - 32, 0, 20);
		g.setClip(0, getHeight() - 16, 16, 16);
		g.drawImage(tileImage, 0, getHeight() - 16 - 32, 20);
		g.setClip(getWidth() - 16, getHeight() - 16, 16, 16);
		g.drawImage(tileImage, getWidth() - 16 - 32, getHeight() - 16 - 32, 20);
		// Content stays inside a 12-pixel margin at the sides and a 10-pixel margin at top and
		// bottom.
		g.setClip(12, 10, getWidth() - 24, getHeight() - 20);
		if(passwordMode)
		{
			g.drawString("\u8bf7\u8f93\u5165\u7b2c\u4e09\u90e8", getWidth() / 2, 10, 17);
			g.drawString("\u901a\u5173\u8bb0\u5f55\u5bc6\u7801", getWidth() / 2, 25, 17);
			g.drawString(getPassword(), 26, 45, 20);
			g.drawString("\u5982\u679c\u5bc6\u7801\u8f93\u5165\u9519\u8bef", getWidth() / 2, 65, 17);
			g.drawString("\u5c06\u6309\u9ed8\u8ba4\u7ea7\u522b\u5f00\u59cb", getWidth() / 2, 85, 17);
			g.drawString("\u786e\u5b9a", 12, getHeight() - 28, 20);
			if(passwordLength > 0)
			{
				g.drawString("\u5220\u9664", getWidth() - 12, getHeight() - 28, 24);
			} else
			{
				g.drawString("\u8fd4\u56de", getWidth() - 12, getHeight() - 28, 24);
			}
			return;
		}
		if(pageText != null)
		{
			String scanLine = null;
			int drawn = 0;
			GameData.textLines[0] = pageText;
			GameData.textOffset = 0;
			// The page is wrapped through GameData's shared text state, overwriting textLines[0]
			// and textOffset. Lines before pageOffset are wrapped but not drawn, and lines below
			// the screen fall outside the clip.
			for(int line = 0; !GameData.isTextDone(0); line++)
			{
				scanLine = GameData.wrapLine(0, (getWidth() - 24) + 3);
				if(line >= pageOffset)
				{
					g.drawString(scanLine, 12, 10 + drawn * (menuFont.getHeight() + 6), 20);
					drawn++;
				}
			}

			// Select and Down advance pageOffset only while lastPage is false.
			if(drawn > 6)
			{
				// Seven or more lines drawn from pageOffset on mean the page can still scroll.
				lastPage = false;
				return;
			} else
			{
				lastPage = true;
				return;
			}
		}
		if(!messageShown)
		{
			for(int item = 0; item < menuItems.length; item++)
			{
				if(item == disabledIndex)
				{
					g.setColor(0xa0a0a0);
				} else
				{
					g.setColor(0xcfa431);
				}
				// Each item is an 88 by 15 box set 18 pixels below the one before, filled grey
				// when disabled; the cursor image marks the selected row.
				g.fillRect(20, 11 + item * 18, 88, 15);
				g.setColor(0xcfa431);
				g.drawRect(20, 11 + item * 18, 88, 15);
				g.setColor(0);
				g.drawString(menuItems[item], 43, 10 + item * 18 + 2, 20);
			}

			g.drawImage(cursorImage, 24, 10 + selectedIndex * 18 + 4, 20);
		} else
		{
			g.setColor(0xffffff);
			g.drawString(messageTitle, getWidth() / 2, 35, 17);
			g.drawString(messageBody, getWidth() / 2, 55, 17);
			g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", getWidth() / 2, getHeight() - 50, 17);
		}
	}

	/**
	 * Non-null when the menu is opened over a running game; it is the screen that item 0 and the
	 * right soft key return to.
	 */
	public Displayable returnScreen;
	public static Font menuFont = CanvasPlus.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Image cursorImage = null;
	public static Image overlayImage = null;
	public Image tileImage = null;
	public String menuItems[];
	public static String infoText;
	public int selectedIndex;
	/**
	 * Index that cursor moves skip and that paint fills grey; -1 disables none.
	 */
	public int disabledIndex;
	public boolean messageShown;
	public String messageTitle;
	public String messageBody;
	public String pageText;
	public Displayable pageReturn;
	public int pageOffset;
	/**
	 * Set by paint; false while more text lies below the shown lines.
	 */
	public boolean lastPage;
	public boolean passwordMode;
	public int passwordDigits[];
	public int passwordLength;
}
