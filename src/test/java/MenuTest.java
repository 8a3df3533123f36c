import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The main menu and its screens, hiding and showing the MIDlet, and the list and text rules. */
public class MenuTest
{
	static Phone menu( String... jad) throws Exception
	{
		Phone p = Phone.start( jad);
		assertTrue( "main menu", p.fireUntil( 2));
		return p;
	}

	/** The entries of the current list, in order: title and id. */
	static String entries( Phone p)
	{
		int[] ids = (int[]) p.get( "GameFlow", "entryIds");
		byte[] cells = (byte[]) p.get( "GameFlow", "cellTypes");
		StringBuffer[] t = (StringBuffer[]) p.get( "GameFlow", "entryTitles");
		StringBuilder b = new StringBuilder();
		for( int i = 0, e = p.game( "firstEntry"); i < p.game( "entryCount"); i++, e++)
			b.append( b.length() > 0 ? ", " : "").append( t[ cells[ e << 1]]).append( ' ').append( ids[ e]);
		return b.toString();
	}

	/** Moves the cursor to the entry with this id and chooses it with this key. */
	static void choose( Phone p, int id, int key)
	{
		for( int i = 0; i < 10 && (Integer) p.call( "GameFlow", "getSelectedId") != id; i++)
			p.press( Phone.DOWN);
		assertEquals( id, p.call( "GameFlow", "getSelectedId"));
		p.press( key);
	}

	/** The text of the item whose id is in this GameFlow field, without its line breaks. */
	static String item( Phone p, String field)
	{
		return ( (StringBuffer[]) p.get( "GameFlow", "entryTitles"))[ p.game( field)].toString().replaceAll( "\\s", "");
	}

	static String flat( String s)
	{
		return s.replaceAll( "\\s", "");
	}

	static String string( Phone p, int i)
	{
		return flat( (String) p.call( "GameFlow", "getString", 0, i));
	}

	static String keys( Phone p)
	{
		return p.game( "currentSelection") + "/" + p.game( "currentPage");
	}

	/** A text item's first visible line (0) and its visible and total lines. */
	static int line( Phone p, String field, int slot)
	{
		return ( (int[]) p.get( "GameFlow", "itemState"))[ p.game( field) * 8 + slot];
	}

	static void lifecycle( Phone p, Object target, String method) throws Exception
	{
		Class<?> c = target.getClass();
		while( c.getSuperclass() != null && !c.getName().equals( "GameCanvas") && !c.getName().equals( "geminidiv"))
			c = c.getSuperclass();
		Method m = c.getDeclaredMethod( method);
		m.setAccessible( true);
		m.invoke( target);
		Phone.sleep( 300);
	}

	@Test
	public void mainMenuMovesWithHeldKeysAndChooses() throws Exception
	{
		Phone p = menu();
		try
		{
			assertEquals( "Play 3, Mini-Games -6, Statistics -4, Options -5, Help -9, About -8, Exit 12", entries( p));
			assertEquals( "choose and exit labels", "4/3", keys( p));
			p.press( Phone.UP);
			assertEquals( "up from the top wraps to the last entry", 6, p.game( "cursorIndex"));
			p.press( Phone.DOWN);
			assertEquals( "and down from the last to the first", 0, p.game( "cursorIndex"));
			p.down( Phone.DOWN);
			assertTrue( "a held key moves on and on", p.waitFor( () -> p.game( "cursorIndex") >= 3, 3000));
			p.up( Phone.DOWN);
			choose( p, -8, Phone.SOFT1);
			assertTrue( "about, chosen with the left soft key", p.waitState( 8, 2000));
			assertEquals( "About", item( p, "highlightRow"));
			assertEquals( "back label only", "-1/2", keys( p));
			assertEquals( "Version1.0.0Helpandsupport:HELP@PUBLISHER.EXAMPLE", item( p, "lastAction"));
			p.press( Phone.SOFT2);
			assertTrue( "back to the menu", p.waitState( 2, 2000));
			assertEquals( "on the same entry", -8, p.call( "GameFlow", "getSelectedId"));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void aboutShowsTheVersionAndTheSupportAddress() throws Exception
	{
		Phone p = menu( "Glu-Support-Mail: care@example.org");
		try
		{
			choose( p, -8, Phone.FIRE);
			assertTrue( p.waitState( 8, 2000));
			assertEquals( "Version1.0.0Helpandsupport:care@example.org", item( p, "lastAction"));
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
			int[] scores = (int[]) p.get( "GameFlow", "scores");
			scores[ 1] = 111;
			scores[ 2] = 222;
			scores[ 3] = 333;
			p.set( "GameFlow", "finalScore", 44);
			assertEquals( true, p.call( "GameFlow", "saveScores"));
			scores[ 1] = scores[ 2] = scores[ 3] = 0;
			choose( p, -4, Phone.FIRE);
			assertTrue( "statistics", p.waitState( 4, 2000));
			assertEquals( "Statistics", item( p, "highlightRow"));
			assertEquals( "the saved scores, each under its game", "AdventureScore:44Mini-gamehighscores:ColourCode222PipeWorks333SafeCracker111",
				item( p, "lastAction"));
			int visible = line( p, "lastAction", 2), total = line( p, "lastAction", 3);
			assertTrue( "a text longer than the screen", visible < total);
			p.press( Phone.UP);
			assertEquals( "no scrolling above the top", 0, line( p, "lastAction", 1));
			p.press( Phone.DOWN, total - visible + 1);
			assertEquals( "down one line a press, up to the last line", total - visible, line( p, "lastAction", 1));
			p.press( Phone.UP);
			assertEquals( total - visible - 1, line( p, "lastAction", 1));
			p.press( Phone.SOFT2);
			assertTrue( p.waitState( 2, 2000));

			choose( p, -5, Phone.FIRE);
			assertTrue( "play menu", p.waitState( 5, 2000));
			assertEquals( "Chapters -18, Reset Game -12", entries( p));
			p.press( Phone.FIRE);
			assertTrue( "chapter list", p.waitState( 18, 2000));
			p.press( Phone.FIRE);
			assertEquals( "a chapter not reached is not chosen", 18, p.game( "screenState"));
			p.press( Phone.SOFT2);
			assertTrue( p.waitState( 5, 2000));
			choose( p, -12, Phone.FIRE);
			assertTrue( "reset asks", p.waitState( 7, 2000));
			assertEquals( "No -5, Yes 17", entries( p));
			p.press( Phone.DOWN);
			p.press( Phone.FIRE);
			assertTrue( p.waitState( 5, 2000));
			p.press( Phone.SOFT2);
			assertTrue( p.waitState( 2, 2000));
			choose( p, -4, Phone.FIRE);
			assertTrue( p.waitState( 4, 2000));
			assertEquals( "AdventureScore:0Mini-gamehighscores:ColourCode0PipeWorks0SafeCracker0", item( p, "lastAction"));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void helpShowsTheIntroAndEachMiniGameAndScrolls() throws Exception
	{
		Phone p = menu();
		try
		{
			choose( p, -9, Phone.FIRE);
			assertTrue( "help", p.waitState( 8, 2000));
			assertEquals( "Help", item( p, "highlightRow"));
			assertEquals( "intro, then title and text of each mini-game in the list's order",
				string( p, 52) + string( p, 38) + string( p, 39) + string( p, 49) + string( p, 50) + string( p, 46) + string( p, 47),
				item( p, "lastAction"));
			p.press( Phone.DOWN, 2);
			assertEquals( "scrolls a line a press", 2, line( p, "lastAction", 1));
			p.press( Phone.SOFT2);
			assertTrue( p.waitState( 2, 2000));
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
			assertTrue( "the right soft key asks", p.waitState( 7, 2000));
			assertEquals( "Exitthegame?", flat( p.text( "textBuffer")));
			assertEquals( "No -1, Yes 200", entries( p));
			p.press( Phone.SOFT2);
			assertTrue( "cancelled", p.waitState( 2, 2000));
			choose( p, 12, Phone.FIRE);
			assertTrue( p.waitState( 7, 2000));
			p.press( Phone.FIRE);
			assertTrue( "no", p.waitState( 2, 2000));
			choose( p, 12, Phone.FIRE);
			assertTrue( p.waitState( 7, 2000));
			p.press( Phone.DOWN);
			p.press( Phone.FIRE);
			assertTrue( "yes ends the frame loop", p.waitFor( () -> !(Boolean) p.get( "GameCanvas", "running"), 3000));
			assertEquals( 201, p.game( "screenState"));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void miniGamesListScrollsAndStartsTheChosenGame() throws Exception
	{
		Phone p = menu();
		try
		{
			choose( p, -6, Phone.FIRE);
			assertTrue( "mini-games", p.waitState( 6, 2000));
			assertEquals( "Colour Code 2, Pipe Works 3, Safe Cracker 1", entries( p));
			assertEquals( "one entry shows at a time", 1, p.game( "visibleCount"));
			p.press( Phone.UP);
			assertEquals( "wraps to the last, which is shown", "2 2", p.game( "cursorIndex") + " " + p.game( "firstVisible"));
			p.press( Phone.DOWN, 2);
			assertEquals( "1 1", p.game( "cursorIndex") + " " + p.game( "firstVisible"));
			p.press( Phone.SOFT2);
			assertTrue( "back", p.waitState( 2, 2000));
			choose( p, -6, Phone.FIRE);
			assertTrue( p.waitState( 6, 2000));
			assertEquals( "the list starts again at the top", 0, p.game( "cursorIndex"));
			choose( p, 3, Phone.FIRE);
			assertTrue( "the pipe game runs", p.waitFor( () -> (Integer) p.get( "GameScreen", "state") == 1, 2000));
			assertEquals( 3, p.game( "difficulty"));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void hidingPausesAMiniGame() throws Exception
	{
		Phone p = menu();
		try
		{
			choose( p, -6, Phone.FIRE);
			assertTrue( p.waitState( 6, 2000));
			choose( p, 3, Phone.FIRE);
			assertTrue( "the pipe game's first page", p.waitFor( () -> (Integer) p.get( "GameScreen", "state") == 1 && p.game( "gameState") == 21, 3000));
			int gameState = p.game( "gameState");
			Object midlet = p.get( "geminidiv", "instance");
			lifecycle( p, midlet, "pauseApp");
			assertTrue( "the pause menu", p.waitState( 81, 2000));
			assertEquals( "Resume 86, Restart -93, Quit Puzzle -94, Main Menu -89, Exit Game -88", entries( p));
			lifecycle( p, midlet, "startApp");
			assertEquals( "showing it leaves it paused", 81, p.game( "screenState"));
			p.press( Phone.FIRE);
			assertTrue( "resumed", p.waitFor( () -> (Integer) p.get( "GameScreen", "state") == 1, 2000));
			assertEquals( "where it was", gameState, p.game( "gameState"));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void showingAgainRedrawsTheWholeScreen() throws Exception
	{
		Phone p = menu( "Glu-Use-Double-Buffer: true");
		try
		{
			choose( p, -9, Phone.FIRE);
			assertTrue( p.waitState( 8, 2000));
			Phone.sleep( 300);
			lifecycle( p, p.canvas, "hideNotify");
			assertEquals( "no pause outside a chapter or a game", 8, p.game( "screenState"));
			Object image = p.get( "GameCanvas", "buffer");
			Class<?> img = p.loader.loadClass( "javax.microedition.lcdui.Image"), gfx = p.loader.loadClass( "javax.microedition.lcdui.Graphics");
			Object g = img.getMethod( "getGraphics").invoke( image);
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
					assertTrue( "the help screen redraws only what changes", left > px.length / 2);
					lifecycle( p, p.canvas, "showNotify");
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
			Method cw = p.loader.loadClass( "GameCanvas").getDeclaredMethod( "charWidth", char.class);
			cw.setAccessible( true);
			int a = (Integer) cw.invoke( p.canvas, 'a'), b = (Integer) cw.invoke( p.canvas, 'b'), sp = (Integer) cw.invoke( p.canvas, ' ');
			String[][] cases = {
				// text, width in chars of the font, wrapped, rows
				{ "aaa bbb", "aaa b", "aaa\nbbb", "2" },
				{ "aaaa.aaaa", "aaaaa", "aaaa\n.aaaa", "2" },
				{ "aaaaaaaa", "aaa", "aaa\naaa\naa", "3" },
				{ "a\r\nb\n", "aaaaa", "a\nb\n", "2" } };
			for( String[] c : cases)
			{
				int width = 0;
				for( char ch : c[ 1].toCharArray())
					width += ch == 'a' ? a : ch == 'b' ? b : sp;
				StringBuffer s = new StringBuffer( c[ 0]);
				int rows = (Integer) p.call( "GameScreen", "wrapText", s, width);
				assertEquals( c[ 0], c[ 2] + " " + c[ 3], s + " " + rows);
			}
			StringBuffer s = new StringBuffer( "x");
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
