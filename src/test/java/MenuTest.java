/*
 * Drives the whole game through the Phone harness: each test starts it, usually fires its way to
 * the main menu (screen state 2), then presses keys and reads or sets GameFlow, GameScreen and
 * GameCanvas fields by name to check what each menu screen lists, labels and does. The helpers
 * turn those fields into short strings so that a single assertEquals covers a whole list, a pair
 * of soft-key labels or a page count. Two tests start the game twice on the same temporary
 * record-store directory to prove that saves outlive a restart. Hiding and showing are driven by
 * calling the MIDlet's or the canvas's own lifecycle methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;

/** The main menu and its screens, hiding and showing the MIDlet, and the list and text rules. */
public class MenuTest
{
	/**
	 * Fails at once unless the main menu (state 2) is reached, so every test built on it starts
	 * from the same screen.
	 */
	static Phone menu( String... jad) throws Exception
	{
		Phone p = Phone.start( jad);
		assertTrue( p.fireUntil( 2));
		return p;
	}

	/** The current list: each entry's title and id. */
	static String entries( Phone p)
	{
		// Each entry owns two bytes in entryTextIds, and the first of them indexes entryTitles;
		// that is why the lookup below uses e << 1. The result looks like "Play 3, Options -5".
		int[] ids = (int[]) p.get( "GameFlow", "entryIds");
		byte[] cells = (byte[]) p.get( "GameFlow", "entryTextIds");
		StringBuffer[] t = (StringBuffer[]) p.get( "GameFlow", "entryTitles");
		StringBuilder b = new StringBuilder();
		// Only the entryCount entries from firstEntry belong to the current list; other slots may
		// still hold an earlier screen's entries.
		for( int i = 0, e = p.game( "firstEntry"); i < p.game( "entryCount"); i++, e++)
			b.append( b.length() > 0 ? ", " : "").append( t[ cells[ e << 1]]).append( ' ').append( ids[ e]);
		return b.toString();
	}

	static void at( Phone p, int state)
	{
		// Waits up to 3 s, and the message names the state it ended in, so a wrong turn shows
		// where it went.
		assertTrue( "state " + state + ", not " + p.game( "screenState"), p.waitState( state, 3000));
	}

	/** Moves the cursor down to the entry with this id and chooses it with this key. */
	static void choose( Phone p, int id, int key)
	{
		// Ten presses are enough to pass every list used here; the assertion after the loop makes
		// a missing id fail there instead of choosing some other entry.
		for( int i = 0; i < 10 && (Integer) p.call( "GameFlow", "getSelectedId") != id; i++)
			p.press( Phone.DOWN);
		assertEquals( id, p.call( "GameFlow", "getSelectedId"));
		p.press( key);
	}

	static String flat( Object s)
	{
		// Strips every whitespace character, including the breaks wrapping adds, so texts compare
		// the same at any font width.
		return s.toString().replaceAll( "\\s", "");
	}

	/** The text of the item whose id is in this GameFlow field, without its breaks. */
	static String item( Phone p, String field)
	{
		return flat( ( (StringBuffer[]) p.get( "GameFlow", "entryTitles"))[ p.game( field)]);
	}

	/** Slot 1 (first line shown), 2 (lines shown) or 3 (lines) of the item in this field. */
	static int line( Phone p, String field, int slot)
	{
		// itemState holds 8 ints per item, so slot s of item i sits at i * 8 + s.
		return ( (int[]) p.get( "GameFlow", "itemState"))[ p.game( field) * 8 + slot];
	}

	/** The left and right soft-key labels. */
	static String keys( Phone p)
	{
		return p.game( "leftSoftKeyType") + "/" + p.game( "rightSoftKeyType");
	}

	/** The chapter's choice page of its pages, and whether the left and right page arrows show. */
	static String pages( Phone p)
	{
		return p.game( "choiceIndex") + "/" + p.game( "choiceCount") + " " + p.get( "GameFlow", "canPageUp") + " " + p.get( "GameFlow", "canPageDown");
	}

	static void lifecycle( Phone p, String cls, Object target, String method) throws Exception
	{
		// The class comes from the harness's loader so that the method belongs to the same class
		// as target; it is protected, hence setAccessible. The 300 ms sleep gives the frame loop
		// time to handle the posted event.
		Method m = p.loader.loadClass( cls).getDeclaredMethod( method);
		m.setAccessible( true);
		m.invoke( target);
		Phone.sleep( 300);
	}

	@Test
	public void mainMenuMovesWithHeldKeysAndChooses() throws Exception
	{
		Phone p = menu( "Glu-Support-Mail: care@example.org");
		try
		{
			assertEquals( "Play 3, Mini-Games -6, Statistics -4, Options -5, Help -9, About -8, Exit 12", entries( p));
			assertEquals( "choose and exit labels", "4/3", keys( p));
			p.press( Phone.UP);
			// The main menu has 7 entries, so UP from entry 0 lands on index 6.
			assertEquals( "up from the top wraps to the last entry", 6, p.game( "cursorIndex"));
			p.press( Phone.DOWN);
			assertEquals( "and down from the last to the first", 0, p.game( "cursorIndex"));
			p.down( Phone.DOWN);
			assertTrue( "a held key moves on and on", p.waitFor( () -> p.game( "cursorIndex") >= 3, 3000));
			p.up( Phone.DOWN);
			choose( p, -8, Phone.SOFT1);
			at( p, 8);
			assertEquals( "About", item( p, "titleItem"));
			assertEquals( "Version1.0.0Helpandsupport:care@example.org", item( p, "bodyItem"));
			// On the About screen only the right label (2, back) shows; -1 stands for no left
			// label.
			assertEquals( "back label only", "-1/2", keys( p));
			p.press( Phone.SOFT2);
			at( p, 2);
			// Backing out restores the cursor, so the menu reopens on About (-8).
			assertEquals( "on the same entry", -8, p.call( "GameFlow", "getSelectedId"));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void helpScrollsAndAboutHasTheBuiltInAddress() throws Exception
	{
		Phone p = menu();
		try
		{
			choose( p, -9, Phone.FIRE);
			at( p, 8);
			assertEquals( "Help", item( p, "titleItem"));
			StringBuilder help = new StringBuilder();
			// String ids in text table 0: the help intro, then the title and text of each
			// mini-game, in the order of the mini-games list.
			for( int i : new int[] { 52, 38, 39, 49, 50, 46, 47})
				help.append( flat( p.call( "GameFlow", "getString", 0, i)));
			assertEquals( "the intro, then title and text of each mini-game in the list's order", help.toString(), item( p, "bodyItem"));
			p.press( Phone.DOWN, 2);
			assertEquals( "scrolls a line a press", 2, line( p, "bodyItem", 1));
			p.press( Phone.SOFT2);
			at( p, 2);
			choose( p, -8, Phone.FIRE);
			at( p, 8);
			assertEquals( "Version1.0.0Helpandsupport:HELP@PUBLISHER.EXAMPLE", item( p, "bodyItem"));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void statisticsShowTheBestScoreOfEachMiniGameUntilReset() throws Exception
	{
		Phone p = menu();
		try
		{
			// Slots 1 to 3 are Safe Cracker, Colour Code and Pipe Works, the ids in the mini-games
			// list.
			int[] scores = (int[]) p.get( "GameFlow", "scores");
			scores[ 1] = 111;
			scores[ 2] = 222;
			scores[ 3] = 333;
			p.set( "GameFlow", "finalScore", 44);
			assertEquals( true, p.call( "GameFlow", "saveScores"));
			// The in-memory scores are cleared after saving, so the values the screen shows below
			// must come from the saved record.
			scores[ 1] = scores[ 2] = scores[ 3] = 0;
			choose( p, -4, Phone.FIRE);
			at( p, 4);
			assertEquals( "Statistics", item( p, "titleItem"));
			assertEquals( "the saved scores, each under its game", "AdventureScore:44Mini-gamehighscores:ColourCode222PipeWorks333SafeCracker111",
				item( p, "bodyItem"));
			// Lines minus lines shown gives the last possible first line; one press too many
			// proves the scroll stops there.
			int end = line( p, "bodyItem", 3) - line( p, "bodyItem", 2);
			assertTrue( "a text longer than the screen", end > 0);
			p.press( Phone.DOWN, end + 1);
			assertEquals( "down to the last line and no further", end, line( p, "bodyItem", 1));
			p.press( Phone.UP);
			assertEquals( end - 1, line( p, "bodyItem", 1));
			p.press( Phone.SOFT2);
			at( p, 2);

			choose( p, -5, Phone.FIRE);
			at( p, 5);
			assertEquals( "Chapters -18, Reset Game -12", entries( p));
			p.press( Phone.FIRE);
			at( p, 18);
			p.press( Phone.FIRE);
			// The chapter screen (18) stays put when its first chapter has not been reached in
			// this store.
			assertEquals( "a chapter not reached is not chosen", 18, p.game( "screenState"));
			p.press( Phone.SOFT2);
			at( p, 5);
			choose( p, -12, Phone.FIRE);
			at( p, 7);
			assertEquals( "No -5, Yes 17", entries( p));
			// DOWN moves from No to Yes (17); the reset leads back to Options (5), and Statistics
			// then shows only zeros.
			p.press( Phone.DOWN);
			p.press( Phone.FIRE);
			at( p, 5);
			p.press( Phone.SOFT2);
			at( p, 2);
			choose( p, -4, Phone.FIRE);
			at( p, 4);
			assertEquals( "AdventureScore:0Mini-gamehighscores:ColourCode0PipeWorks0SafeCracker0", item( p, "bodyItem"));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void exitAsksAndQuits() throws Exception
	{
		Phone p = menu();
		try
		{
			p.press( Phone.SOFT2);
			at( p, 7);
			assertEquals( "Exitthegame?", flat( p.text( "textBuffer")));
			// The exit prompt (state 7) offers No (-1) and Yes (200) and labels choose (4) and
			// back (2).
			assertEquals( "No -1, Yes 200", entries( p));
			assertEquals( "4/2", keys( p));
			p.press( Phone.SOFT2);
			at( p, 2);
			// The Exit entry (id 12) opens the same prompt; FIRE on No returns to the menu, and
			// the second time DOWN then FIRE picks Yes.
			choose( p, 12, Phone.FIRE);
			at( p, 7);
			p.press( Phone.FIRE);
			at( p, 2);
			choose( p, 12, Phone.FIRE);
			at( p, 7);
			p.press( Phone.DOWN);
			p.press( Phone.FIRE);
			// Yes clears GameCanvas.running, which ends the frame loop.
			assertTrue( "yes ends the frame loop", p.waitFor( () -> !(Boolean) p.get( "GameCanvas", "running"), 3000));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void miniGamesListScrollsAndItsGamePausesWhenHidden() throws Exception
	{
		Phone p = menu();
		try
		{
			choose( p, -6, Phone.FIRE);
			at( p, 6);
			assertEquals( "Colour Code 2, Pipe Works 3, Safe Cracker 1", entries( p));
			// With a single visible row, firstVisible follows the cursor in both directions, even
			// across the wrap.
			assertEquals( "one entry shows at a time", 1, p.game( "visibleCount"));
			p.press( Phone.UP);
			assertEquals( "wraps to the last, which is shown", "2 2", p.game( "cursorIndex") + " " + p.game( "firstVisible"));
			p.press( Phone.DOWN, 2);
			assertEquals( "1 1", p.game( "cursorIndex") + " " + p.game( "firstVisible"));
			p.press( Phone.SOFT2);
			at( p, 2);
			choose( p, -6, Phone.FIRE);
			at( p, 6);
			assertEquals( "the list starts again at the top", 0, p.game( "cursorIndex"));
			choose( p, 3, Phone.FIRE);
			// GameScreen state 1 with gameState 21 is where the pipe game (id 3) opens.
			assertTrue( "the pipe game's first page", p.waitFor( () -> (Integer) p.get( "GameScreen", "state") == 1 && p.game( "gameState") == 21, 3000));
			assertEquals( 3, p.game( "gameType"));
			Object midlet = p.get( "geminidiv", "instance");
			// pauseApp calls hideNotify, which posts event 1; inside a game that opens the pause
			// menu (81).
			lifecycle( p, "geminidiv", midlet, "pauseApp");
			at( p, 81);
			assertEquals( "Resume 86, Restart -93, Quit Puzzle -94, Main Menu -89, Exit Game -88", entries( p));
			assertEquals( "4/8", keys( p));
			// A later startApp only calls showNotify; the game stays paused until Resume is
			// chosen.
			lifecycle( p, "geminidiv", midlet, "startApp");
			assertEquals( "shown: still paused", 81, p.game( "screenState"));
			p.press( Phone.FIRE);
			assertTrue( "resumed", p.waitFor( () -> (Integer) p.get( "GameScreen", "state") == 1, 2000));
			assertEquals( "where it was", 21, p.game( "gameState"));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void aChapterPagesPausesWhenHiddenAndItsExitSaves() throws Exception
	{
		File dir = Files.createTempDirectory( "rms").toFile();
		// A one-element array lets the lambda further down read the node recorded inside the try
		// block.
		int[] node = new int[ 1];
		Phone p = Phone.start( dir);
		try
		{
			assertTrue( p.fireUntil( 2));
			assertTrue( "play: a chapter's choices", p.fireUntil( 50));
			// pages prints choice index/choice count, then whether the left and the right arrows
			// show.
			assertEquals( "first of two pages, arrow right only", "0/2 false true", pages( p));
			p.press( Phone.RIGHT, 2);
			assertEquals( "last page, arrow left only", "1/2 true false", pages( p));
			p.press( Phone.LEFT);
			assertEquals( "0/2 false true", pages( p));
			p.press( Phone.FIRE);
			assertTrue( "the first choice", p.fireUntil( 50));
			assertTrue( ( node[ 0] = p.game( "lastLevel")) != 0);
			// Calling hideNotify on the canvas directly has the same effect as pauseApp: the pause
			// menu (81), this time with the chapter's entries.
			lifecycle( p, "GameCanvas", p.canvas, "hideNotify");
			at( p, 81);
			assertEquals( "Resume 86, Journal 82, Inventory 85, Main Menu -89, Exit Game -88", entries( p));
			lifecycle( p, "GameCanvas", p.canvas, "showNotify");
			assertEquals( "shown: still paused", 81, p.game( "screenState"));
			p.press( Phone.FIRE);
			at( p, 50);
			// In a chapter the right soft key opens the same pause menu.
			p.press( Phone.SOFT2);
			at( p, 81);
			choose( p, -88, Phone.FIRE);
			// Exit Game asks first (90); DOWN moves to Yes, which saves and quits, as the second
			// start checks.
			at( p, 90);
			p.press( Phone.DOWN);
			p.press( Phone.FIRE);
			assertTrue( "and quits", p.waitFor( () -> !(Boolean) p.get( "GameCanvas", "running"), 3000));
		}
		finally
		{
			p.stop();
		}
		Phone q = Phone.start( dir);
		try
		{
			assertTrue( q.fireUntil( 2));
			// A saved chapter puts Continue (id 3) at the top of the main menu.
			assertTrue( "saved: continue", entries( q).startsWith( "Continue 3,"));
			q.press( Phone.FIRE);
			assertTrue( "at the node left", q.waitFor( () -> q.game( "lastLevel") == node[ 0] && q.game( "screenState") >= 50, 5000));
		}
		finally
		{
			q.stop();
		}
	}

	@Test
	public void showingAgainRedrawsTheWholeScreen() throws Exception
	{
		// With useDoubleBuffer set, paint always draws into the kept buffer image, which the test
		// can read back.
		Phone p = menu( "Glu-Use-Double-Buffer: true");
		try
		{
			choose( p, -9, Phone.FIRE);
			at( p, 8);
			lifecycle( p, "GameCanvas", p.canvas, "hideNotify");
			// Outside a chapter or a game, hiding does not pause: the help screen (8) stays.
			assertEquals( "no pause outside a chapter or a game", 8, p.game( "screenState"));
			Object image = p.get( "GameCanvas", "buffer");
			Class<?> img = p.loader.loadClass( "javax.microedition.lcdui.Image"), gfx = p.loader.loadClass( "javax.microedition.lcdui.Graphics");
			// Filling the buffer with magenta stands for another application's picture left on the
			// screen.
			Object g = img.getMethod( "getGraphics").invoke( image);
			// another application's picture
			gfx.getMethod( "setColor", int.class).invoke( g, 0xff00ff);
			gfx.getMethod( "fillRect", int.class, int.class, int.class, int.class).invoke( g, 0, 0, 128, 160);
			Method rgb = img.getMethod( "getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class);
			int[] px = new int[ 128 * 160];
			for( int shown = 0; shown < 2; shown++)
			{
				Phone.sleep( 300);
				rgb.invoke( image, px, 0, 128, 0, 0, 128, 160);
				int left = 0;
				for( int c : px)
					left += ( c & 0xffffff) == 0xff00ff ? 1 : 0;
				if( shown == 0)
				{
					// 300 ms later most of the magenta remains, because the help screen repaints
					// only the parts that change.
					assertTrue( "the help screen redraws only what changes", left > px.length / 2);
					lifecycle( p, "GameCanvas", p.canvas, "showNotify");
				}
				else
					assertEquals( "shown again, all of it is drawn", 0, left);
			}
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void textIsWrappedAndFormatted() throws Exception
	{
		Phone p = menu();
		try
		{
			// charWidth is private to GameCanvas, so it is reached by reflection on the running
			// canvas.
			Method cw = p.loader.loadClass( "GameCanvas").getDeclaredMethod( "charWidth", char.class);
			cw.setAccessible( true);
			// text, the characters whose width is the limit, wrapped text and rows
			String[][] cases = {
				{ "aaa bbb", "aaa b", "aaa\nbbb", "2" },
				{ "aaaa.aaaa", "aaaaa", "aaaa\n.aaaa", "2" },
				{ "aaaaaaaa", "aaa", "aaa\naaa\naa", "3" },
				{ "a\r\nb\n", "aaaaa", "a\nb\n", "2" } };
			for( String[] c : cases)
			{
				// The limit is the summed width of the second column's characters: with "aaa b",
				// "aaa bbb" breaks at the space; with "aaa", "aaaaaaaa" is cut hard into 3 rows;
				// '\r' is dropped, and a break at the very end adds no row.
				int width = 0;
				for( char ch : c[ 1].toCharArray())
					width += (Integer) cw.invoke( p.canvas, ch);
				StringBuffer s = new StringBuffer( c[ 0]);
				int rows = (Integer) p.call( "GameScreen", "wrapText", s, width);
				assertEquals( c[ 0], c[ 2] + " " + c[ 3], s + " " + rows);
			}
			StringBuffer s = new StringBuffer( "x");
			// A single % takes the argument, %% writes one literal %, so this appends "Chapter 7:%
			// 100%".
			p.call( "GameScreen", "appendFormat", s, "Chapter %:%% 100%%", 7);
			p.call( "GameScreen", "appendFormat", s, " %", -2);
			p.call( "GameScreen", "appendFormatString", s, " at %.", "v1");
			assertEquals( "xChapter 7:% 100% -2 at v1.", s.toString());
		}
		finally
		{
			p.stop();
		}
	}
}
