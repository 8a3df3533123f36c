import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The canvas framework: keys, the resource reader and the save slots. */
public class FrameworkTest
{
	private static void toMainMenu( Phone p)
	{
		assertTrue( "main menu", p.fireUntil( 2));
	}

	private static int cursor( Phone p)
	{
		return p.game( "cursorIndex");
	}

	/** Moves of the menu cursor from 'from', forward and wrapping. */
	private static int moved( Phone p, int from)
	{
		int n = p.game( "entryCount");
		return ( cursor( p) - from + n) % n;
	}

	@Test
	public void keysMoveAndActInTheMainMenu() throws Exception
	{
		Phone p = Phone.start( "Glu-Right-Key-Code: -22", "Glu-Key-Trans: 48 -22");
		try
		{
			toMainMenu( p);
			// A press and release between two frames still counts once (this frame's presses).
			int c = cursor( p);
			p.down( Phone.DOWN);
			p.up( Phone.DOWN);
			assertTrue( "a tap moves once", p.waitFor( () -> moved( p, c) == 1, 2000));
			Phone.sleep( 300);
			assertEquals( "and only once", 1, moved( p, c));
			// Held, the joystick's game action repeats after 500 ms, then every 250 ms.
			int h = cursor( p);
			p.down( Phone.DOWN);
			Phone.sleep( 1300);
			p.up( Phone.DOWN);
			Phone.sleep( 200);
			int m = moved( p, h);
			assertTrue( "holding repeats: " + m, m >= 3);
			Phone.sleep( 400);
			assertEquals( "a released key stops", m, moved( p, h));
			// Digit 2 (logical key 18) moves up.
			int u = cursor( p);
			p.press( '2');
			assertTrue( "2 moves up", p.waitFor( () -> moved( p, u) == p.game( "entryCount") - 1, 2000));
			// The right soft key is the configured code; -7 no longer is one.
			p.press( Phone.SOFT2);
			assertEquals( "-7 is no key now", 2, p.game( "screenState"));
			p.press( -22);
			assertTrue( "right soft key: quit prompt", p.waitState( 7, 2000));
			p.press( -22);
			assertTrue( "right soft key cancels it", p.waitState( 2, 2000));
			// '0' is translated to -22 before the key map is applied.
			p.press( '0');
			assertTrue( "translated 0 is the right soft key", p.waitState( 7, 2000));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void keyMapPressHoldAndCheatSequence() throws Exception
	{
		Phone p = Phone.start( "Glu-Cheats-Enable: true");
		try
		{
			toMainMenu( p);
			// '#' is both the cheat key 3 and the pound key 28; a press lasts one frame, the hold
			// until the release.
			p.down( '#');
			Phone.sleep( 300);
			assertEquals( "held bits of #", 1 << 3 | 1 << 28, p.get( "GameCanvas", "held"));
			assertEquals( "pressed only in the first frame", 0, p.get( "GameCanvas", "pressed"));
			p.up( '#');
			assertEquals( "released", 0, p.get( "GameCanvas", "held"));
			p.down( '0');
			assertEquals( "digit d is key 16 + d", 1 << 16, p.get( "GameCanvas", "held"));
			p.up( '0');
			p.down( '*');
			assertEquals( "star is key 26", 1 << 26, p.get( "GameCanvas", "held"));
			p.up( '*');
			// Each press adds the highest key's low 4 bits: * * 1 7 9 3 * is the cheat, in another
			// order it is not.
			for( char k : "**1739*".toCharArray())
				p.press( k);
			assertFalse( "wrong order", (Boolean) p.get( "GameFlow", "showVersionInfo"));
			for( char k : "**1793*".toCharArray())
				p.press( k);
			assertTrue( "cheat seen", p.waitFor( () -> (Boolean) p.get( "GameFlow", "showVersionInfo"), 2000));
			assertEquals( "and the sequence is reset", -1, p.get( "GameCanvas", "keySequence"));
		}
		finally
		{
			p.stop();
		}
	}

	@Test
	public void readerIsBigEndianWithSignedBytes()
	{
		// The pipe bank's descriptor: 4 sprites, the first of 32 frames of 9 bytes (s16 x, s16 y,
		// u8 w, u8 h, s8 offX, s8 offY, u8 transform); frame 0 is 00 00 00 00 0d 0d 00 00 00,
		// frame 4 (from byte 38) 00 00 00 00 0d 0d 00 f3 01, frame 5 00 0d 00 ...
		Resources.open( 5121);
		assertEquals( 4, GameCanvas.readByte());
		assertEquals( 32, GameCanvas.readByte());
		GameCanvas.readPosition = 5;
		assertEquals( "big-endian short", 13, GameCanvas.readShort());
		assertEquals( 7, GameCanvas.readPosition);
		GameCanvas.readPosition = 44;
		assertEquals( "low byte unsigned", 0xf3, GameCanvas.readShort());
		GameCanvas.readPosition = 45;
		assertEquals( "signed byte", -13, GameCanvas.readByte());
		GameCanvas.readPosition = 45;
		assertEquals( "signed short", (short) 0xf301, GameCanvas.readShort());
		GameCanvas.readPosition = 43;
		assertEquals( "low half not sign-extended", 0x0d00f301, GameCanvas.readInt());
		assertEquals( 47, GameCanvas.readPosition);
		GameCanvas.readPosition = 45;
		assertEquals( "signed int", 0xf301000d, GameCanvas.readInt());
		Resources.open( 1024);
		assertEquals( "open starts at the first byte", '1', GameCanvas.readByte());
	}

	@Test
	public void slotsPersistAcrossARestart() throws Exception
	{
		File dir = Files.createTempDirectory( "rms").toFile();
		Phone p = Phone.start( dir);
		try
		{
			// A store without the game's records: the first start writes them and shows the intro.
			assertTrue( "intro on the first start", p.fireUntil( 182));
			assertNull( "a missing slot", p.call( "GameCanvas", "loadSlot", 5));
			assertTrue( p.call( "GameCanvas", "saveSlot", 5, new byte[] { 9}).equals( true));
			assertNull( "slots skipped on the way stay empty", p.call( "GameCanvas", "loadSlot", 4));
			assertTrue( p.call( "GameCanvas", "saveSlot", 5, new byte[] { 1, 2, -3}).equals( true));
			assertArrayEquals( "rewritten slot", new byte[] { 1, 2, -3}, (byte[]) p.call( "GameCanvas", "loadSlot", 5));
		}
		finally
		{
			p.stop();
		}
		Phone q = Phone.start( dir);
		try
		{
			assertTrue( "saved records found: no intro", q.fireUntil( 2, 182));
			assertEquals( 2, q.game( "screenState"));
			assertArrayEquals( "slot kept", new byte[] { 1, 2, -3}, (byte[]) q.call( "GameCanvas", "loadSlot", 5));
		}
		finally
		{
			q.stop();
		}
	}
}
