/*
 * Tests drive the MIDlet the way a user would, by sending key codes to whatever screen is current,
 * and check the public state of GameData, MenuCanvas and GameMidlet. Every key press waits on the
 * emulator's event queue, so a screen change from one key takes effect before the next key is
 * sent. Tests share one running MIDlet and the record store, so later tests see what earlier ones
 * left, such as the current screen and the saved record. The method names set the run order:
 * "lastJob10" sorts after every "job" name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of shared/jobs.md, driven through the real MIDlet in MicroEmulator's headless mode. The
 * MIDlet starts once for all tests; the tests run in name order, so start comes first and exit,
 * which ends the MIDlet, last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest
{

	// Key codes of the emulator's default device: 5, the soft keys and the navigation keys.
	static final int SELECT = 53, CONFIRM = -6, BACK = -7, UP = -1, DOWN = -2;
	/**
	 * Row labels checked below: main-menu row 0, and rows 0 and 2 of the game menu that the right
	 * soft key opens.
	 */
	static final String START = "\u5f00\u59cb\u6e38\u620f", CONTINUE = "\u7ee7\u7eed\u6e38\u620f", SAVE = "\u4fdd\u5b58\u8fdb\u5ea6";

	@BeforeClass
	public static void startMidlet()
	{
		// The record store is kept in memory, so a run starts with no saved game, and its saves
		// are gone when the JVM ends.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
	}

	static Display display()
	{
		return Display.getDisplay(GameMidlet.instance);
	}

	/** Waits until the emulator's event queue has shown and painted what came before. */
	static void settle() throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the latch opens only once they are
		// done; if nothing happens for ten seconds, the test fails.
		display().callSerially(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void press(int... keyCodes) throws Exception
	{
		for(int keyCode : keyCodes)
		{
			Displayable current = display().getCurrent();
			// Keys go straight to the current screen's keyPressed; every screen these tests reach
			// is a GameData or a MenuCanvas.
			if(current instanceof GameData)
			{
				((GameData)current).keyPressed(keyCode);
			} else
			{
				((MenuCanvas)current).keyPressed(keyCode);
			}
			settle();
		}
	}

	static void type(String digits) throws Exception
	{
		for(int i = 0; i < digits.length(); i++)
		{
			// A char passed as an int key code gives its character code, which matches MIDP's
			// number keys: '5' becomes 53, the same as SELECT.
			press(digits.charAt(i));
		}
	}

	static MenuCanvas current()
	{
		return (MenuCanvas)display().getCurrent();
	}

	/** A main menu as startApp makes it. */
	static MenuCanvas mainMenu() throws Exception
	{
		// A new menu each time keeps a test from depending on the row or page that an earlier test
		// left selected.
		MenuCanvas menu = new MenuCanvas();
		menu.refreshMenuLabels();
		display().setCurrent(menu);
		settle();
		return menu;
	}

	static GameData game()
	{
		return GameMidlet.instance.gameData;
	}

	/** 输入密码, the digits, the left soft key. */
	static void startWithPassword(String digits) throws Exception
	{
		mainMenu();
		press(DOWN, DOWN, SELECT);
		type(digits);
		press(CONFIRM);
	}

	static void assertHero(int type, int level)
	{
		assertEquals(type, game().playerTypes[0]);
		assertEquals(level, game().playerLevels[0]);
		// Every new, password or loaded game checked here puts the hero on tile 13,11.
		assertEquals(13, game().playerPositions[0][0]);
		assertEquals(11, game().playerPositions[0][1]);
		// State 1 is the value beginGame sets.
		assertEquals(1, GameData.state);
	}

	@Test
	public void job01StartShowsTitleThenMenu() throws Exception
	{
		MenuCanvas menu = current();
		assertEquals(140, MenuCanvas.overlayImage.getWidth());
		assertNull(GameMidlet.imageData[0]);
		assertEquals(176, GameData.frameImage.getWidth());
		assertEquals(8, GameData.spriteImage.getWidth());
		assertTrue(GameMidlet.levelText.length() > 0 && GameMidlet.helpText.length() > 0);
		assertTrue(GameMidlet.companyText.length() > 0 && MenuCanvas.infoText.length() > 0);
		// While loading is set, the first press leaves the title overlay up; the second press
		// clears it.
		GameMidlet.loading = true;
		press(SELECT);
		GameMidlet.loading = false;
		assertNotNull(MenuCanvas.overlayImage);
		press(SELECT);
		assertNull(MenuCanvas.overlayImage);
		assertSame(menu, current());
		assertArrayEquals(new String[] {START, "\u8bfb\u53d6\u8fdb\u5ea6", "\u8f93\u5165\u5bc6\u7801", "\u5e2e\u52a9\u4fe1\u606f", "\u516c\u53f8\u4fe1\u606f", "\u9000\u51fa\u7a0b\u5e8f"}, menu.menuItems);
	}

	@Test
	public void job02NavigationWrapsAndSkipsDisabledRow() throws Exception
	{
		MenuCanvas menu = mainMenu();
		// With six rows, UP from row 0 wraps to row 5, and DOWN from row 5 wraps back to 0.
		press(UP);
		assertEquals(5, menu.selectedIndex);
		press(DOWN);
		assertEquals(0, menu.selectedIndex);
		// With row 1 disabled, DOWN from row 0 lands on row 2, and UP from row 2 skips back to 0.
		menu.disabledIndex = 1;
		press(DOWN);
		assertEquals(2, menu.selectedIndex);
		press(UP);
		assertEquals(0, menu.selectedIndex);
	}

	@Test
	public void job03NewGameShowsLevelTextThenGame() throws Exception
	{
		MenuCanvas menu = mainMenu();
		press(SELECT);
		assertHero(5, 6);
		// The page shown is the level text with "\r\n" appended, so wrapLine ends on a consumed
		// line break.
		assertEquals(GameMidlet.levelText + "\r\n", menu.pageText);
		press(BACK);
		assertSame(game(), display().getCurrent());
		assertEquals("\u7b49\u7ea7 6 \u7c7b\u578b 5 \u4f4d\u7f6e 13,11", GameData.getStatusText());
	}

	@Test
	public void job04PasswordStartsTheDecodedGame() throws Exception
	{
		startWithPassword("16909057");
		assertHero(6, 2);
		assertEquals(GameMidlet.levelText + "\r\n", current().pageText);
		press(BACK);
		assertSame(game(), display().getCurrent());
	}

	@Test
	public void job04PasswordBranches() throws Exception
	{
		startWithPassword("1314816");
		assertHero(7, 20);
		startWithPassword("590080");
		assertHero(5, 6);
		// Both of these passwords give the same hero as a new game: type 5, level 6.
		startWithPassword("123");
		assertHero(5, 6);
		// An empty password ends password mode without opening a page.
		startWithPassword("");
		assertFalse(current().passwordMode);
		assertNull(current().pageText);
	}

	@Test
	public void job04PasswordTakesNineDigitsAndBackDeletes() throws Exception
	{
		MenuCanvas menu = mainMenu();
		press(DOWN, DOWN, SELECT);
		// Ten digits are typed, but only nine are kept; BACK deletes the last one, and BACK on an
		// empty password leaves password mode.
		type("1234567890");
		assertEquals("123456789", menu.getPassword());
		press(BACK);
		assertEquals("12345678", menu.getPassword());
		menu.passwordLength = 0;
		press(BACK);
		assertFalse(menu.passwordMode);
	}

	@Test
	public void job05GameMenuContinues() throws Exception
	{
		mainMenu();
		// Starts a game, closes its level page, and then opens the game menu with the right soft
		// key.
		press(SELECT, BACK, BACK);
		MenuCanvas gameMenu = current();
		assertSame(game(), gameMenu.returnScreen);
		assertEquals(CONTINUE, gameMenu.menuItems[0]);
		assertEquals(SAVE, gameMenu.menuItems[2]);
		press(SELECT);
		assertSame(game(), display().getCurrent());
		// The first BACK opens the game menu again; the second one, pressed on that menu, returns
		// to the game.
		press(BACK, BACK);
		assertSame(game(), display().getCurrent());
	}

	@Test
	public void job06SaveWritesTheGame() throws Exception
	{
		mainMenu();
		// Row 2 of the game menu saves. The message stays until SELECT dismisses it.
		press(SELECT, BACK, BACK, DOWN, DOWN, SELECT);
		assertEquals("\u4fdd\u5b58\u6210\u529f\uff01", current().messageTitle);
		assertTrue(GameData.store.hasRecord());
		press(SELECT);
		assertFalse(current().messageShown);
	}

	@Test
	public void job07LoadBringsBackTheSavedHero() throws Exception
	{
		startWithPassword("16909057");
		GameData.optionFlags = 1;
		press(BACK, BACK, DOWN, DOWN, SELECT);
		mainMenu();
		press(SELECT);
		GameData.optionFlags = 7;
		mainMenu();
		press(DOWN, SELECT);
		assertSame(game(), display().getCurrent());
		assertHero(6, 2);
		assertEquals(7, GameData.optionFlags);
		press(BACK, DOWN, SELECT);
		assertSame(game(), display().getCurrent());
	}

	@Test
	public void job07LoadWithNoRecord() throws Exception
	{
		try
		{
			// Deleting fails when no store exists yet, which leaves the state this test needs
			// anyway.
			RecordStore.deleteRecordStore(GameData.STORE_NAME);
		}
		catch(Exception noStoreYet)
		{
		}
		MenuCanvas menu = mainMenu();
		press(DOWN, SELECT);
		assertTrue(menu.messageShown);
		assertEquals("\u65e0\u53ef\u7528\u7684\u8bb0\u5f55\uff01", menu.messageTitle);
		press(SELECT);
		assertFalse(menu.messageShown);
	}

	@Test
	public void job08HelpScrollsWhileMoreThanSixLinesRemain() throws Exception
	{
		MenuCanvas menu = mainMenu();
		press(DOWN, DOWN, DOWN, SELECT);
		assertEquals(GameMidlet.helpText + "\r\n", menu.pageText);
		// textLines[0] serves as scratch space for counting the help page's wrapped lines at the
		// menu's text width.
		GameData.textLines[0] = menu.pageText;
		GameData.initText();
		int lines = 0;
		for(; !GameData.isTextDone(0); lines++)
		{
			GameData.wrapLine(0, menu.getWidth() - 21);
		}
		assertTrue(lines > 7);
		for(int i = 0; i < lines; i++)
		{
			// After as many presses as there are lines, scrolling has stopped at six lines from
			// the end: with 10 lines, the offset is 4, and UP then makes it 3.
			press(i % 2 == 0 ? SELECT : DOWN);
		}
		assertEquals(lines - 6, menu.pageOffset);
		press(UP);
		assertEquals(lines - 7, menu.pageOffset);
		press(BACK);
		assertNull(menu.pageText);
		assertSame(menu, current());
	}

	@Test
	public void job08WrapLineBreaksAtNewlineAndWidth() throws Exception
	{
		GameData.textLines[0] = "ab\r\n\u5e2e\u52a9\u4fe1\u606f\u5e2e\u52a9\u4fe1\u606f";
		GameData.initText();
		// "ab" ends at "\r\n", which is consumed, so the next call starts on the first CJK
		// character.
		assertEquals("ab", GameData.wrapLine(0, 1000));
		int width = MenuCanvas.menuFont.stringWidth("\u5e2e\u52a9\u4fe1");
		assertEquals("\u5e2e\u52a9\u4fe1", GameData.wrapLine(0, width));
		// Even a width of 0 returns one character, so the loop always moves forward.
		assertEquals("\u606f", GameData.wrapLine(0, 0));
		assertFalse(GameData.isTextDone(0));
		assertEquals("\u5e2e\u52a9\u4fe1\u606f", GameData.wrapLine(0, 1000));
		assertTrue(GameData.isTextDone(0));
	}

	@Test
	public void job09CompanyText() throws Exception
	{
		MenuCanvas menu = mainMenu();
		press(DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals(GameMidlet.companyText + "\r\n", menu.pageText);
	}

	@Test
	public void job11StatusScreen() throws Exception
	{
		mainMenu();
		press(SELECT);
		// Opens the status screen from a running game: state becomes 4, and its page is the status
		// line.
		GameMidlet.instance.showLoadScreen((byte)1);
		settle();
		MenuCanvas menu = current();
		assertEquals(4, GameData.state);
		assertEquals(START, menu.menuItems[0]);
		assertEquals(GameData.getStatusText() + "\r\n", menu.pageText);
		press(BACK);
		assertNull(menu.pageText);
		assertSame(menu, current());
	}

	@Test
	public void lastJob10ExitEndsTheMidlet() throws Exception
	{
		MenuCanvas menu = mainMenu();
		// UP from row 0 wraps to the last row, the exit row.
		press(UP);
		// Sent directly rather than through press, because press would then wait on the event
		// queue of a MIDlet that has ended.
		menu.keyPressed(SELECT);
		assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
	}
}
