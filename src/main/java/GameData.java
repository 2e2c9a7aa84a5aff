import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and its hero (player slot 0: type, tile x,y). It is also the store of the saved
 * game: one record in the phone's record store.
 */
public class GameData extends FullCanvas
{

	public GameData()
	{
		store = this;
	}

	/**
	 * Texts 0-3 from the header entries 0-3 of /ojp: level, help, company and info text.
	 */
	public void loadAssets()
	{
		try
		{
			for(int i = 0; i < textLines.length; i++)
			{
				textLines[i] = new String(GameMidlet.headerData[i], "UTF-8");
			}
		}
		catch(Exception exception)
		{
			return;
		}
	}

	public static void initText()
	{
		textOffset = 0;
	}

	public static boolean isTextDone(int index)
	{
		return textOffset >= textLines[index].length();
	}

	/**
	 * Returns the next line of textLines[index] from textOffset: up to "\r\n", which is consumed, or
	 * to the last character that fits width, and at least one character.
	 */
	public static String wrapLine(int index, int width)
	{
		String text = textLines[index];
		int start = textOffset;
		int end = start;
		while(end < text.length() && !text.startsWith("\r\n", end) && (end == start || MenuCanvas.menuFont.substringWidth(text, start, end + 1 - start) <= width))
		{
			end++;
		}
		textOffset = text.startsWith("\r\n", end) ? end + 2 : end;
		return text.substring(start, end);
	}

	public void resetPlayers()
	{
		playerLevels = new int[playerTypes.length];
	}

	public void initialize()
	{
		playerLevels[0] = startLevel;
	}

	public void beginGame()
	{
		state = 1;
	}

	public void setup(int height)
	{
		screenHeight = height;
		state = 0;
	}

	public void loadSavedGame()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(STORE_NAME, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			recordStore.closeRecordStore();
			resetPlayers();
			playerLevels[0] = in.readInt();
			playerTypes[0] = in.readInt();
			playerPositions[0][0] = in.readInt();
			playerPositions[0][1] = in.readInt();
			optionFlags = in.readShort();
			optionMode = in.readShort();
			optionValue = in.readShort();
			beginGame();
		}
		catch(Exception exception)
		{
			return;
		}
	}

	public boolean hasRecord()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(STORE_NAME, false);
			int count = recordStore.getNumRecords();
			recordStore.closeRecordStore();
			return count > 0;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	/**
	 * Writes the running game as loadSavedGame reads it; false when the store can't be written.
	 */
	public boolean save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(playerLevels[0]);
			out.writeInt(playerTypes[0]);
			out.writeInt(playerPositions[0][0]);
			out.writeInt(playerPositions[0][1]);
			out.writeShort(optionFlags);
			out.writeShort(optionMode);
			out.writeShort(optionValue);
			byte record[] = bytes.toByteArray();
			RecordStore recordStore = RecordStore.openRecordStore(STORE_NAME, true);
			if(recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(record, 0, record.length);
			} else
			{
				recordStore.setRecord(1, record, 0, record.length);
			}
			recordStore.closeRecordStore();
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	public static String getStatusText()
	{
		GameData game = GameMidlet.instance.gameData;
		return (new StringBuffer()).append("\u7b49\u7ea7 ").append(game.playerLevels[0]).append(" \u7c7b\u578b ").append(game.playerTypes[0]).append(" \u4f4d\u7f6e ").append(game.playerPositions[0][0]).append(",").append(game.playerPositions[0][1]).toString();
	}

	/**
	 * The frame, the hero's sprite on its tile (one tile is one sprite in size) and the status line.
	 */
	public void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(frameImage, 0, 0, 20);
		g.drawImage(spriteImage, playerPositions[0][0] * spriteImage.getWidth(), playerPositions[0][1] * spriteImage.getHeight(), 20);
		g.setFont(MenuCanvas.menuFont);
		g.setColor(0xffffff);
		g.drawString(getStatusText(), getWidth() / 2, getHeight() - 20, 17);
	}

	/**
	 * The right soft key opens the game menu, which returns here.
	 */
	public void keyPressed(int keyCode)
	{
		if(keyCode == -7)
		{
			MenuCanvas menuCanvas = new MenuCanvas();
			menuCanvas.returnScreen = this;
			menuCanvas.refreshMenuLabels();
			display.setCurrent(menuCanvas);
		}
	}

	public static final String STORE_NAME = "game";
	public static Display display;
	public static String textLines[] = new String[4];
	public static int textOffset;
	public static Image frameImage;
	public static Image spriteImage;
	public static int state;
	public static short optionFlags;
	public static short optionMode;
	public static short optionValue;
	public static GameData store;
	public int screenHeight;
	public int startLevel;
	public int playerLevels[];
	public int playerTypes[] = new int[1];
	public int playerPositions[][] = new int[1][2];
}
