/*
 * Drives the three mini-games end to end on a headless phone. play enters one from the main menu's
 * list, and the helpers poll GameFlow's gameState and on-screen texts, press keys, and read the
 * board bytes, which are fetched once and read again after key presses, so the tests rely on the
 * game updating that array in place. The digit and colour tests solve from the secret held in
 * those bytes, check hints and scores, lose a level through the cheat, and check the best score
 * kept in the saved record. The pipe helpers rebuild the board's route by breadth-first search,
 * work out the piece each route cell needs, and drag those pieces into place. The last test wins
 * the digit game from a chapter and checks that the won link is taken.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import org.junit.Test;

/** The three mini-games played with keys, in career mode from the mini-games list and from a chapter; and their rules. */
public class MiniGameTest
{
	/** A fresh phone, through the main menu's mini-games list into entry 0 (colours), 1 (pipes) or 2 (digits). */
	static Phone play( int entry) throws Exception
	{
		Phone p = Phone.start();
		// fireUntil presses fire until screenState is 2, the main menu; state 6 is the mini-games
		// list.
		assertTrue( "main menu", p.fireUntil( 2));
		p.press( Phone.DOWN);
		p.press( Phone.FIRE);
		assertTrue( "mini-games list", p.waitState( 6, 3000));
		p.press( Phone.DOWN, entry);
		p.press( Phone.FIRE);
		// GameScreen state 1 means a mini-game is running.
		assertTrue( "game runs", p.waitFor( () -> (Integer) p.get( "GameScreen", "state") == 1, 3000));
		return p;
	}

	static int gs( Phone p)
	{
		return p.game( "gameState");
	}

	static boolean at( Phone p, int state)
	{
		// Polls for up to 8 s and returns false on timeout, so callers wrap it in assertTrue.
		return p.waitFor( () -> gs( p) == state, 8000);
	}

	static void fireAt( Phone p, int state)
	{
		assertTrue( "state " + state, at( p, state));
		p.press( Phone.FIRE);
	}

	/** The texts on screen, line breaks as spaces. */
	static String shown( Phone p)
	{
		StringBuilder b = new StringBuilder();
		// Entries are joined by '|', so a searched text must fall within one entry; null entries
		// add only the separator.
		for( Object o : (Object[]) p.get( "GameFlow", "entryTitles"))
			b.append( o == null ? "" : o.toString().replace( '\n', ' ')).append( '|');
		return b.toString();
	}

	static void see( Phone p, int state, String text)
	{
		// State and text are checked in the same poll, so a text left from an earlier state cannot
		// pass.
		assertTrue( text + " in " + shown( p), p.waitFor( () -> gs( p) == state && shown( p).contains( text), 8000));
	}

	/** Two frames of the game pass. */
	static void settle( Phone p)
	{
		for( int i = 0; i < 2; i++)
		{
			// pendingTime changes each frame; waiting for two changes lets at least one whole
			// frame run after the last key, and timeouts are ignored.
			int t = p.game( "pendingTime");
			p.waitFor( () -> p.game( "pendingTime") != t, 3000);
		}
	}

	static void banner( Phone p, int level)
	{
		assertTrue( "banner", at( p, 50));
		// The exact banner text includes its trailing newline.
		assertEquals( "Level " + level + "/3\n", String.valueOf( p.get( "GameFlow", "dialogText")));
	}

	/** '#' then 1 1 3 1 wins, '#' then 1 1 9 1 loses. */
	static void cheat( Phone p, char third)
	{
		// A char widens to its key code for press(int).
		for( char k : new char[] { '#', '1', '1', third, '1'})
			p.press( k);
	}

	/** The retry prompt's No: back to the list, the best score in the score record. */
	static void quit( Phone p, int slot, int best)
	{
		see( p, 51, "Try again?");
		// DOWN moves the prompt from Yes to No.
		p.press( Phone.DOWN);
		p.press( Phone.FIRE);
		assertTrue( "back to the list", p.waitState( 6, 5000));
		assertEquals( "best score kept", best, record( p, slot));
	}

	static int record( Phone p, int slot)
	{
		// ByteBuffer reads big-endian, and each slot takes 7 bytes with the score first, so slot
		// 1's score is bytes 7 to 10.
		return ByteBuffer.wrap( (byte[]) p.call( "GameCanvas", "loadSlot", 0)).getInt( 7 * slot);
	}

	/** Sets each column of the digit game (locked ones left alone), then tries the number. */
	static void dial( Phone p, int... digits)
	{
		byte[] c = (byte[]) p.get( "GameFlow", "boardCells");
		for( int col = 0; col < digits.length; col++, p.press( Phone.RIGHT))
		{
			// Byte 10 + col is the column's digit and 20 + col its hint; 10 means not yet set and
			// counts as one UP before 0 and one DOWN before 9, so d 0 from 10 is 1 UP against 10
			// DOWN, and cur 2 to d 9 is 7 UP against 3 DOWN, so DOWN 3 is taken.
			int cur = c[ 10 + col], d = digits[ col];
			int up = cur == 10 ? d + 1 : ( d - cur + 10) % 10, down = cur == 10 ? 10 - d : ( cur - d + 10) % 10;
			// Hint 3 marks a matched, locked column, which is skipped.
			if( c[ 20 + col] != 3)
				p.press( up <= down ? Phone.UP : Phone.DOWN, Math.min( up, down));
		}
		p.press( Phone.FIRE);
	}

	@Test
	public void digitGuessing() throws Exception
	{
		Phone p = play( 2);
		try
		{
			see( p, 21, "Find the secret number");
			p.press( Phone.FIRE);
			banner( p, 1);
			assertTrue( at( p, 5));
			byte[] c = (byte[]) p.get( "GameFlow", "boardCells");
			// Column 0 is guessed right and the others 0, 9, 0, so each of those hints depends on
			// the secret.
			int[] secret = { c[ 0], c[ 1], c[ 2], c[ 3] }, guess = { c[ 0], 0, 9, 0 };
			assertEquals( 4, p.game( "columns"));
			dial( p, guess);
			assertTrue( "a move used", p.waitFor( () -> p.game( "movesLeft") == 7, 3000));
			for( int i = 0; i < 4; i++)
				assertEquals( "hint: 3 matched, 1 higher, 0 lower", guess[ i] == secret[ i] ? 3 : guess[ i] < secret[ i] ? 1 : 0, c[ 20 + i]);
			p.press( Phone.UP);
			settle( p);
			// After UP and two frames the locked column still holds its digit.
			assertEquals( "a matched column is locked", secret[ 0], c[ 10]);
			dial( p, secret);
			assertTrue( "won", at( p, 99));
			int best = p.game( "careerScore");
			// Integer arithmetic: with timeLeft half of maxTime this is 400 + 1 + 500 = 901.
			assertEquals( "time score, bonus under 5 moves", p.game( "timeLeft") * 800 / p.game( "maxTime") + 1 + 500, best);
			see( p, 99, "The safe is open! Bonus: +500 Level score: " + best);
			fireAt( p, 21);
			banner( p, 2);
			assertTrue( at( p, 5));
			assertEquals( 5, p.game( "columns"));
			cheat( p, '9');
			// A lost level scores 0, while the career total keeps the first level's score.
			see( p, 99, "The safe stays shut. Level score: 0 Total: " + best + " New high score!");
			fireAt( p, 21);
			quit( p, 1, best);
			// The statistics screen then lists the digit game's best under Safe Cracker.
			p.press( Phone.SOFT2);
			assertTrue( "main menu", p.waitState( 2, 3000));
			p.press( Phone.DOWN);
			p.press( Phone.FIRE);
			assertTrue( "statistics", p.waitState( 4, 3000));
			assertTrue( shown( p), p.waitFor( () -> shown( p).contains( "Safe Cracker " + best), 3000));
		}
		finally
		{
			p.stop();
		}
	}

	/** Enters a row of the code-breaker: each peg's colour picked with left/right, then fire. */
	static void guess( Phone p, int... colours)
	{
		for( int c : colours)
		{
			// The cursor is read again for each peg, so each move is relative to where the last
			// fire left it.
			int cur = p.game( "cursorCol");
			p.press( c > cur ? Phone.RIGHT : Phone.LEFT, Math.abs( c - cur));
			p.press( Phone.FIRE);
		}
	}

	static void distinct( byte[] c, int colours)
	{
		int m = 0;
		for( int i = 0; i < 4; i++)
			m |= c[ i] < colours ? 1 << c[ i] : 0;
		assertEquals( "four of the colours, no repeats", 4, Integer.bitCount( m));
	}

	@Test
	public void colourCodeBreaker() throws Exception
	{
		Phone p = play( 0);
		try
		{
			see( p, 13, "Find the secret code");
			p.press( Phone.FIRE);
			banner( p, 1);
			assertTrue( at( p, 4));
			byte[] c = (byte[]) p.get( "GameFlow", "boardCells");
			int[] s = { c[ 0], c[ 1], c[ 2], c[ 3] };
			distinct( c, 5);
			// Four distinct colours of 0 to 4 sum to 10 minus the absent one: secret {3, 0, 4, 1}
			// sums to 8, so none is 2.
			int none = 10 - s[ 0] - s[ 1] - s[ 2] - s[ 3];
			// Hints: exact << 4 | colour only; each secret peg answers one guess peg at most.
			guess( p, s[ 0], s[ 0], s[ 0], s[ 0]);
			guess( p, s[ 1], s[ 0], none, none);
			guess( p, s[ 0], s[ 1], s[ 1], s[ 1]);
			// Hint bytes come every five, at 9, 14 and 19 for rows one to three: all s0 scores one
			// exact, s1 s0 none none two colour-only, s0 s1 s1 s1 two exact with the extra s1s
			// unanswered.
			assertArrayEquals( new byte[] { 0x10, 0x02, 0x20 }, new byte[] { c[ 9], c[ 14], c[ 19] });
			guess( p, s);
			see( p, 13, "Level 1/3 Code cracked! Level score: 700 Total: 700");
			// Four tries used and 700 at 100 a try means 7 tries left.
			assertEquals( "100 a try left, no bonus after 3", 700, p.game( "careerScore"));
			p.press( Phone.FIRE);
			banner( p, 2);
			assertTrue( at( p, 4));
			assertEquals( 6, p.game( "colorCount"));
			distinct( c, 6);
			cheat( p, '9');
			see( p, 13, "Level score: 0 Total: 700 New high score!");
			// A lost round reveals the secret in bytes 5 to 8.
			assertArrayEquals( "the code revealed", new byte[] { c[ 0], c[ 1], c[ 2], c[ 3] }, new byte[] { c[ 5], c[ 6], c[ 7], c[ 8] });
			p.press( Phone.FIRE);
			see( p, 51, "Try again?");
			// Fire takes the prompt's default, Yes, and replays level 2; the colour game's record
			// is slot 2.
			p.press( Phone.FIRE);
			banner( p, 2);
			assertEquals( "best score kept", 700, record( p, 2));
		}
		finally
		{
			p.stop();
		}
	}

	/** The pipe generator's search (breadth-first, then back along the newest cell of each depth): cells x << 8 | y, start to goal. */
	static int[] route( byte[] b)
	{
		// Cells pack as x << 8 | y; q[0] is 0, the start at (0, 0), and st holds each cell's
		// depth, the start being 1.
		int[] q = new int[ 49], st = new int[ 49];
		int n = 1, goal = -1;
		st[ 0] = 1;
		for( int i = 0; i < n && goal < 0; i++)
			for( int d = 0; d < 4 && goal < 0; d++)
			{
				// Java's remainder gives dx -1, 0, 1, 0 and dy 0, -1, 0, 1 for d 0 to 3: left, up,
				// right, down.
				int x = ( q[ i] >> 8) + ( d - 1) % 2, y = ( q[ i] & 255) + ( d - 2) % 2, a = x << 8 | y;
				// Tiles 9 and 7 block, leaving free cells and the goal, tile 8.
				if( x < 0 || y < 0 || x > 6 || y > 6 || b[ x + 7 * y] == 9 || b[ x + 7 * y] == 7)
					continue;
				boolean seen = false;
				for( int j = 0; j < n; j++)
					seen |= q[ j] == a;
				if( !seen)
				{
					goal = b[ x + 7 * y] == 8 ? n : -1;
					q[ n] = a;
					st[ n++] = st[ i] + 1;
				}
			}
		if( goal < 0)
			return null;
		// st[goal] counts every cell from start to goal inclusive.
		int[] r = new int[ st[ goal]];
		r[ r.length - 1] = q[ goal];
		for( int k = r.length - 2; k >= 0; k--)
			for( int i = n - 1; i >= 0 && r[ k] == 0; i--)
				if( st[ i] == k + 1 && Math.abs( ( q[ i] >> 8) - ( r[ k + 1] >> 8)) + Math.abs( ( q[ i] & 255) - ( r[ k + 1] & 255)) == 1)
					r[ k] = q[ i];
		return r;
	}

	/** The piece joining route cell k to its neighbours: 1 -, 2 |, 3 right-down, 4 left-down, 5 left-up, 6 right-up. */
	static int piece( int[] r, int k)
	{
		int sides = 0;
		for( int m : new int[] { r[ k - 1], r[ k + 1] })
		{
			int dx = ( m >> 8) - ( r[ k] >> 8), dy = ( m & 255) - ( r[ k] & 255);
			// Side bits are 1 left, 2 right, 4 up, 8 down, so a horizontal piece is 3; k must have
			// a neighbour on each side.
			sides |= dx < 0 ? 1 : dx > 0 ? 2 : dy < 0 ? 4 : 8;
		}
		return sides == 3 ? 1 : sides == 12 ? 2 : sides == 10 ? 3 : sides == 9 ? 4 : sides == 5 ? 5 : 6;
	}

	/** Moves the pipe game's cursor to a cell the shortest way round the board. */
	static void moveTo( Phone p, int cell)
	{
		// The board wraps, so dx 5 becomes 2 presses of LEFT.
		int dx = ( ( cell >> 8) - p.game( "cursorX") + 7) % 7, dy = ( ( cell & 255) - p.game( "cursorY") + 7) % 7;
		p.press( dx <= 3 ? Phone.RIGHT : Phone.LEFT, dx <= 3 ? dx : 7 - dx);
		p.press( dy <= 3 ? Phone.DOWN : Phone.UP, dy <= 3 ? dy : 7 - dy);
	}

	static int steps( int a, int b)
	{
		int dx = Math.abs( ( a >> 8) - ( b >> 8)), dy = Math.abs( ( a & 255) - ( b & 255));
		// The same wrapped distance moveTo travels.
		return Math.min( dx, 7 - dx) + Math.min( dy, 7 - dy);
	}

	/** Lays route cells 1 to end - 1: each piece from the nearest other cell, turned over if hidden, picked up, swapped in. */
	static void lay( Phone p, int[] r, int end) throws Exception
	{
		byte[] b = (byte[]) p.get( "GameFlow", "boardCells");
		boolean[] done = new boolean[ 49];
		for( int k = 1; k < end; k++)
		{
			// Cost starts at 99, above the largest possible 6 + 6 + 1.
			int at = ( r[ k] >> 8) + 7 * ( r[ k] & 255), want = piece( r, k), src = -1, cost = 99;
			// Marking the target first keeps laid cells and the target itself from being taken as
			// sources.
			done[ at] = true;
			int cursor = p.game( "cursorX") << 8 | p.game( "cursorY");
			for( int i = 0; i < 49 && b[ at] != want; i++)
			{
				// A hidden source costs one extra fire to turn over before pickup.
				int d = steps( cursor, i % 7 << 8 | i / 7) + steps( i % 7 << 8 | i / 7, r[ k]) + ( view( p, i) == 10 ? 1 : 0);
				// Strict less-than keeps the lowest index on a tie.
				src = !done[ i] && b[ i] == want && d < cost ? i : src;
				cost = src == i ? d : cost;
			}
			if( src < 0)
				continue;
			moveTo( p, src % 7 << 8 | src / 7);
			p.press( Phone.FIRE, view( p, src) == 10 ? 2 : 1);
			assertTrue( "picked up", p.waitFor( () -> (Boolean) p.get( "GameFlow", "dragging"), 3000));
			moveTo( p, r[ k]);
			p.press( Phone.FIRE);
			assertTrue( "swapped in", p.waitFor( () -> b[ at] == want, 3000));
		}
	}

	/** The tile the pipe board shows at a cell (10 hidden). */
	static int view( Phone p, int cell) throws Exception
	{
		Object map = p.get( "GameFlow", "boardView");
		Field f = map.getClass().getDeclaredField( "cells");
		f.setAccessible( true);
		return ( (short[]) f.get( map))[ cell];
	}

	static boolean wet( byte[] b, int cell)
	{
		// From byte 147 there is one byte per row y with bit x set once water reached (x, y): cell
		// (3, 2) is bit 3 of byte 149.
		return ( b[ 147 + ( cell & 255)] >> ( cell >> 8) & 1) != 0;
	}

	@Test
	public void pipeLaying() throws Exception
	{
		Phone p = play( 1);
		try
		{
			see( p, 21, "Lay a pipe");
			p.press( Phone.FIRE);
			banner( p, 1);
			assertTrue( at( p, 11));
			byte[] b = (byte[]) p.get( "GameFlow", "boardCells");
			int[] r = route( b);
			// The last route cell, the goal, is left out.
			lay( p, r, r.length - 1);
			assertTrue( "won", at( p, 16));
			for( int k = 1; k < r.length; k++)
				assertTrue( "the water ran through", wet( b, r[ k]));
			assertTrue( "the time runs", p.game( "timeLeft") < 10000 * ( r.length - 2));
			int best = p.game( "careerScore");
			assertEquals( "time score, bonus for the shortest", p.game( "timeLeft") * 800 / p.game( "maxTime") + 1 + 500, best);
			see( p, 16, "The water got through! Bonus: +500 Level score: " + best);
			fireAt( p, 21);
			banner( p, 2);
			assertTrue( at( p, 11));
			int[] r2 = route( b);
			// On level 2 only route cells 1 to 3 are laid, so the pipe must leak.
			lay( p, r2, 4);
			moveTo( p, r2[ 1]);
			p.waitFor( () -> {
				// The value is set on every poll until a frame reads it at 100 or below.
				p.set( "GameFlow", "timeLeft", 100);
				return p.game( "timeLeft") <= 100;
			}, 2000);
			assertTrue( "time up, the water runs", p.waitFor( () -> wet( b, r2[ 1]), 5000));
			p.press( Phone.FIRE);
			settle( p);
			// Fire on a wet cell picks nothing up.
			assertFalse( "a wet cell is locked", (Boolean) p.get( "GameFlow", "dragging"));
			assertEquals( 11, gs( p));
			see( p, 16, "The pipe leaked! Level score: 0 Total: " + best + " New high score!");
			assertTrue( "the water ran through", wet( b, r2[ 2]) && wet( b, r2[ 3]));
			fireAt( p, 21);
			// The pipe game's record is slot 3.
			quit( p, 3, best);
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void pipeBoardsKeepARoute() throws Exception
	{
		Phone p = Phone.start();
		try
		{
			assertTrue( "main menu", p.fireUntil( 2));
			p.set( "GameFlow", "display", p.canvas);
			byte[] b = (byte[]) p.get( "GameFlow", "boardCells");
			for( int i = 0; i < 400; i++)
			{
				// Boards alternate between stages 0 and 1.
				int stage = i & 1;
				p.set( "GameFlow", "stage", stage);
				p.set( "GameFlow", "gameState", 2);
				p.call( "GameFlow", "updatePipeGame");
				int[] r = route( b), count = new int[ 10];
				assertNotNull( "a route", r);
				// pathLength counts the route's cells between start and goal.
				assertEquals( "the route's length", r.length - 2, p.game( "pathLength"));
				for( int c = 0; c < 49; c++)
				{
					count[ b[ c]]++;
					// Only the start (cell 0) and goal (cell 48) are shown; the rest read 10,
					// hidden.
					assertEquals( "hidden", c == 0 ? 7 : c == 48 ? 8 : 10, view( p, c));
				}
				// 11 obstacles at stage 0, 15 at stage 1.
				assertEquals( "obstacles", 2 + 9 + 4 * stage, count[ 9]);
				for( int k = 1; k < r.length - 1; k++)
					assertTrue( "the route's pieces are there", --count[ piece( r, k)] >= 0);
			}
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void storyGameResultPicksTheChoice() throws Exception
	{
		Phone p = Phone.start();
		try
		{
			assertTrue( "main menu", p.fireUntil( 2));
			assertTrue( "chapter 1's choices", p.fireUntil( 50));
			p.press( Phone.RIGHT);
			assertTrue( "the harbour master", p.waitFor( () -> p.game( "choiceIndex") == 1, 3000));
			p.press( Phone.FIRE);
			see( p, 21, "forgotten the number");
			// Fire is pressed only while the instructions show, until state 5, play.
			assertTrue( "instructions, then play", p.waitFor( () -> {
				if( gs( p) == 21)
					p.press( Phone.FIRE);
				return gs( p) == 5;
			}, 8000));
			cheat( p, '3');
			assertTrue( "won", at( p, 99));
			int won = p.game( "careerScore");
			// Played from a chapter, the result says Score rather than Level score.
			see( p, 99, "The safe is open! Bonus: +500 Score: " + won);
			fireAt( p, 21);
			// lastLevel 4 marks the won outcome; SettingsTest sees 5 for a loss.
			assertTrue( "back in the chapter, the won choice taken", p.waitFor( () -> (Integer) p.get( "GameScreen", "state") == 0 && p.game( "lastLevel") == 4, 5000));
			assertEquals( "the game's score added", won, p.game( "bonusScore"));
			assertEquals( "the won link's actions", 400, p.call( "GameFlow", "getValueByName", "score", 2));
		}
		finally
		{
			p.stop();
		}
	}
}
