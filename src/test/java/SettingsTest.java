import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** The JAD settings: trial, upsell, cheats, keys and screen, and the rules they are read by. */
public class SettingsTest
{
	private static final String TRIAL = "Glu-Wap-Type: 2,Glu-Demo-Enabled: true,Glu-Demo-URL: http://localhost/buy,";

	private final List<Phone> phones = new ArrayList<>();

	private Phone start( File rms, String... jad) throws Exception
	{
		Phone p = Phone.start( rms, jad);
		phones.add( p);
		return p;
	}

	private Phone menu( String... jad) throws Exception
	{
		Phone p = start( null, jad);
		assertTrue( "main menu", p.fireUntil( 2));
		return p;
	}

	@After
	public void stop()
	{
		phones.forEach( Phone::stop);
	}

	/** The phone's messages: headless MicroEmulator reports there the URLs it is asked to open. */
	private static List<String> messages( Phone p) throws Exception
	{
		List<String> seen = Collections.synchronizedList( new ArrayList<>());
		Class<?> l = p.loader.loadClass( "org.microemu.app.ui.MessageListener");
		p.loader.loadClass( "org.microemu.app.ui.Message").getMethod( "addListener", l).invoke( null,
			Proxy.newProxyInstance( p.loader, new Class<?>[] { l}, ( o, m, a) -> {
				if( m.getName().equals( "showMessage"))
					seen.add( String.valueOf( a[ 2]));
				return null;
			}));
		return seen;
	}

	/** The URL was asked for, then the game ended (200, 201). */
	private static void opened( Phone p, List<String> messages, String url)
	{
		assertTrue( url, p.waitFor( () -> messages.stream().anyMatch( s -> s.endsWith( ": " + url)), 3000));
		assertTrue( "ended", p.waitFor( () -> !(Boolean) p.get( "GameCanvas", "running"), 3000));
	}

	private static int[] entries( Phone p)
	{
		int f = p.game( "firstEntry");
		return Arrays.copyOfRange( (int[]) p.get( "GameFlow", "entryIds"), f, f + p.game( "entryCount"));
	}

	private static void choose( Phone p, int id)
	{
		MenuTest.choose( p, id, Phone.FIRE);
	}

	/** The text is laid out on the current screen. */
	private static boolean shows( Phone p, String text)
	{
		return Arrays.toString( (Object[]) p.get( "GameFlow", "entryTitles")).replace( '\n', ' ').contains( text);
	}

	private static boolean fireUntil( Phone p, BooleanSupplier done)
	{
		for( int i = 0; i < 30 && !done.getAsBoolean(); i++)
			p.press( Phone.FIRE);
		return done.getAsBoolean();
	}

	/** A mini-game runs (GameScreen state 1). */
	private static boolean inGame( Phone p)
	{
		return p.waitFor( () -> p.get( "GameScreen", "state").equals( 1), 5000);
	}

	private static void type( Phone p, String keys)
	{
		for( char k : keys.toCharArray())
			p.press( k);
	}

	/** State 47 with its message kind: 0 a chapter page, 1 the trial intro, 2 the trial end screen. */
	private static boolean page( Phone p, int kind)
	{
		return p.waitFor( () -> p.game( "screenState") == 47 && p.game( "messageIndex") == kind, 8000);
	}

	private static void pressTo( Phone p, int key, int state)
	{
		p.press( key);
		assertTrue( "state " + state, p.waitState( state, 5000));
	}

	/** From the main menu (a full game) or a confirmed trial intro into the first story page. */
	private static void story( Phone p, boolean trial)
	{
		if( !trial)
			choose( p, 3);
		assertTrue( "chapter page", page( p, 0));
		pressTo( p, Phone.FIRE, 52);
	}

	/** From the first story page, the second choice (the harbour master) starts the digit game. */
	private static void digitGame( Phone p)
	{
		pressTo( p, Phone.FIRE, 50);
		p.press( Phone.RIGHT);
		p.press( Phone.FIRE);
		assertTrue( "mini-game", inGame( p));
	}

	/** Options, Chapters: the second chapter, not yet reached (listed disabled), and yes to the prompt. */
	private static void secondChapter( Phone p)
	{
		choose( p, -5);
		choose( p, -18);
		assertTrue( p.waitState( 18, 3000));
		assertFalse( "not reached", ( (boolean[]) p.get( "GameFlow", "entrySelectable"))[ p.game( "firstEntry") + 1]);
		choose( p, 1);
		choose( p, 19);
	}

	/** A trial play from the main menu: the intro states the plays left; leaving shows the end screen. */
	private static void playTrial( Phone p, int left)
	{
		choose( p, 3);
		assertTrue( "trial intro", page( p, 1));
		assertTrue( shows( p, "You have " + left + " plays left."));
		p.press( Phone.FIRE);
		assertTrue( page( p, 0));
		p.press( Phone.SOFT2);
		choose( p, -89);
		choose( p, 89);
		assertTrue( "end screen", page( p, 2));
		pressTo( p, Phone.SOFT2, 2);
	}

	@Test
	public void trialBuyEntryAndPlayLimitAcrossRestarts() throws Exception
	{
		// The shipped trial JAD: 3 plays.
		String[] jad = Files.readAllLines( new File( "src/main/jad/program-trial.jad").toPath()).stream()
			.filter( l -> l.startsWith( "Glu-")).toArray( String[]::new);
		File dir = Files.createTempDirectory( "rms").toFile();
		Phone p = start( dir, jad);
		assertTrue( p.fireUntil( 2));
		assertEquals( "buy heads the menu", 21, entries( p)[ 0]);
		playTrial( p, 3);
		playTrial( p, 2);
		p.stop();
		Phone q = start( dir, jad);
		List<String> messages = messages( q);
		assertTrue( q.fireUntil( 2));
		playTrial( q, 1);
		choose( q, 3);
		assertTrue( "no plays left", page( q, 2));
		q.press( Phone.FIRE);
		opened( q, messages, "http://localhost/buy");
	}

	@Test
	public void trialGameLimitHoldsAgainstTheCheatsAndBesideAPlayLimit() throws Exception
	{
		Phone p = menu( ( TRIAL + "Glu-Demo-Game-Limit: 1,Glu-Demo-Play-Limit: 1,Glu-Cheats-Enable: true,Glu-Cheats-Enabled: true").split( ","));
		// The list cheat lets the second chapter be chosen, but not played.
		secondChapter( p);
		assertTrue( "chapter past the limit", page( p, 2));
		assertEquals( 1, p.game( "bankIndex"));
		pressTo( p, Phone.SOFT2, 2);
		choose( p, 3);
		assertTrue( "chapter within the limit", page( p, 1));
		assertTrue( shows( p, "In this demo you can play 1 chapter(s) of the story."));
		p.press( Phone.FIRE);
		story( p, true);
		// The cheat finishes the chapter: the summary, then the end screen.
		type( p, "**1793*");
		assertTrue( "summary", p.waitState( 54, 5000));
		p.press( Phone.FIRE);
		assertTrue( "limit reached", page( p, 2));
		pressTo( p, Phone.SOFT2, 2);
		choose( p, 3);
		assertTrue( "the one play used", page( p, 2));
	}

	@Test
	public void trialTimeLimitCountsOnlyPlay() throws Exception
	{
		Phone p = menu( ( TRIAL + "Glu-Demo-Time-Limit: 4000").split( ","));
		choose( p, 3);
		assertTrue( page( p, 1));
		assertTrue( shows( p, "This demo lasts 4 seconds."));
		p.press( Phone.FIRE);
		story( p, true);
		// Time in the story and in the pause menu does not count.
		Phone.sleep( 3000);
		digitGame( p);
		pressTo( p, Phone.SOFT2, 81);
		Phone.sleep( 5000);
		p.press( Phone.FIRE);
		assertTrue( "resumed", inGame( p));
		Phone.sleep( 1000);
		assertEquals( "limit not yet reached", 1, p.get( "GameScreen", "state"));
		assertTrue( "limit reached", page( p, 2));
	}

	@Test
	public void upsellEntryOpensItsUrl() throws Exception
	{
		Phone p = start( null, "Glu-Wap-Type: 2", "Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more",
			"Glu-Upsell-Text: Puzzle Pack");
		List<String> messages = messages( p);
		assertTrue( p.fireUntil( 2));
		assertTrue( shows( p, "Puzzle Pack"));
		choose( p, 11);
		opened( p, messages, "http://localhost/more");
	}

	@Test
	public void cheatShowsBuildInfoAndFinishesTheFirstChapter() throws Exception
	{
		Phone p = menu( "Glu-Cheats-Enable: true");
		type( p, "**1793*");
		choose( p, -8);
		assertTrue( p.waitState( 8, 3000));
		assertTrue( shows( p, "Build info:"));
		pressTo( p, Phone.SOFT2, 2);
		story( p, false);
		type( p, "**1793*");
		assertTrue( "summary", p.waitState( 54, 5000));
		p.press( Phone.FIRE);
		assertTrue( "second chapter", page( p, 0));
		assertEquals( 1, p.game( "bankIndex"));
	}

	@Test
	public void listCheatLetsAChapterNotYetReachedBeChosen() throws Exception
	{
		Phone p = menu( "Glu-Cheats-Enabled: true");
		secondChapter( p);
		story( p, true);
		assertEquals( 1, p.game( "bankIndex"));
	}

	@Test
	public void miniGameCheatLosesOrWinsTheRound() throws Exception
	{
		Phone p = menu();
		story( p, false);
		digitGame( p);
		assertTrue( fireUntil( p, () -> p.game( "gameState") == 5));
		MiniGameTest.cheat( p, '9');
		assertTrue( fireUntil( p, () -> p.game( "screenState") == 50));
		assertEquals( "lost: the safe stays shut", 5, p.game( "lastLevel"));
		// Try again
		p.press( Phone.FIRE);
		assertTrue( inGame( p));
		assertTrue( fireUntil( p, () -> p.game( "gameState") == 5));
		MiniGameTest.cheat( p, '3');
		assertTrue( fireUntil( p, () -> p.game( "screenState") == 50));
		assertEquals( "won: the safe opens", 4, p.game( "lastLevel"));
	}

	@Test
	public void leftKeyCodeAndReversedSoftKeys() throws Exception
	{
		Phone p = menu( "Glu-Left-Key-Code: -21", "Glu-Softkey-Reverse: true");
		// The configured left code is now the right soft key: the quit prompt, and its cancel.
		pressTo( p, -21, 7);
		pressTo( p, -21, 2);
		// The right code chooses, and the help names the keys the other way round.
		MenuTest.choose( p, -9, Phone.SOFT2);
		assertTrue( p.waitState( 8, 3000));
		assertTrue( shows( p, "Left soft key: pause."));
	}

	@Test
	public void releaseAllKeysLetsGoOfAHeldKey() throws Exception
	{
		Phone p = menu( "Glu-Release-All-Keys: true");
		int c = p.game( "cursorIndex");
		p.down( Phone.DOWN);
		assertTrue( "held: repeats", p.waitFor( () -> p.game( "cursorIndex") != c, 2000));
		p.press( '*');
		int stopped = p.game( "cursorIndex");
		Phone.sleep( 1000);
		assertEquals( "down let go with *", stopped, p.game( "cursorIndex"));
	}

	@Test
	public void canvasVarianceSizesTheDoubleBuffer() throws Exception
	{
		Phone p = menu( "Glu-Use-Double-Buffer: true", "Glu-Canvas-Variance: -16");
		assertEquals( 144, p.get( "GameScreen", "screenHeight"));
		// The frame is drawn into a kept image of the game's size.
		Object image = p.get( "GameCanvas", "buffer");
		assertEquals( 144, image.getClass().getMethod( "getHeight").invoke( image));
		// The menu's first frame may still be on its way.
		assertTrue( "the menu's text", p.waitFor( () -> Arrays.stream( pixels( image, 128, 144)).anyMatch( c -> ( c & 0xffffff) == 0xffffff), 3000));
		// Left out, the game is drawn straight on the canvas, at the origin its code expects, the rest black.
		Phone d = MiniGameTest.play( 2);
		phones.add( d);
		Object screen = d.loader.loadClass( "org.microemu.device.DeviceFactory").getMethod( "getDevice").invoke( null);
		screen = screen.getClass().getMethod( "getDeviceDisplay").invoke( screen);
		screen = screen.getClass().getMethod( "getDisplayImage").invoke( screen);
		int w = (Integer) d.canvas.getClass().getMethod( "getWidth").invoke( d.canvas);
		int h = (Integer) d.canvas.getClass().getMethod( "getHeight").invoke( d.canvas);
		MiniGameTest.see( d, 21, "Find the secret number");
		MiniGameTest.settle( d);
		int[] shown = pixels( screen, w, h);
		boolean text = false;
		for( int i = 0; i < shown.length; i++)
			if( i % w >= 128 || i / w >= 160)
				assertEquals( "black outside the game at " + i % w + "," + i / w, 0, shown[ i] & 0xffffff);
			else
				text |= ( shown[ i] & 0xffffff) == 0xffffff;
		assertTrue( "the help popup", text);
	}

	/** The top left w x h pixels of a phone's image. */
	private static int[] pixels( Object image, int w, int h)
	{
		int[] rgb = new int[ w * h];
		try
		{
			image.getClass().getMethod( "getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke( image, rgb, 0, w, 0, 0, w, h);
		}
		catch( Exception e)
		{
			throw new RuntimeException( e);
		}
		return rgb;
	}

	@Test
	public void ignoreNotifyKeepsTheStoryRunning() throws Exception
	{
		Phone p = menu( "Glu-Ignore-Notify: true");
		story( p, false);
		Object midlet = p.get( "geminidiv", "instance");
		for( String name : new String[] { "pauseApp", "startApp"})
		{
			Method m = midlet.getClass().getDeclaredMethod( name);
			m.setAccessible( true);
			m.invoke( midlet);
			Phone.sleep( 500);
		}
		assertEquals( "not paused", 52, p.game( "screenState"));
	}

	@Test
	public void aFrameLaterThanTheIdleThresholdPausesTheStory() throws Exception
	{
		Phone p = menu( "Glu-Idle-Threshold: 1000");
		story( p, false);
		Phone.sleep( 1500);
		assertEquals( "frames on time", 52, p.game( "screenState"));
		// A long task on the phone's event thread holds the frame loop in serviceRepaints.
		Class<?> display = p.loader.loadClass( "javax.microedition.lcdui.Display");
		Object d = display.getMethod( "getDisplay", p.loader.loadClass( "javax.microedition.midlet.MIDlet"))
			.invoke( null, p.get( "geminidiv", "instance"));
		display.getMethod( "callSerially", Runnable.class).invoke( d, (Runnable) () -> Phone.sleep( 2500));
		assertTrue( "late frame: paused", p.waitState( 81, 6000));
	}

	@Test
	public void booleansAndTheKeyTableParseStrictly() throws Exception
	{
		Phone p = menu( "Glu-Softkey-Reverse: TRUE", "Glu-Ignore-Notify: 1", "Glu-Use-Double-Buffer: 1",
			"Glu-Key-Trans: 48 -7 49", "Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more");
		assertFalse( "only true or 1", (Boolean) p.get( "AppConfig", "softkeyReverse"));
		assertTrue( (Boolean) p.get( "GameCanvas", "ignoreNotify"));
		assertNull( "double buffering only with true", p.get( "GameCanvas", "buffer"));
		assertFalse( "an odd key table is not used", (Boolean) p.get( "GameCanvas", "keyTransEnabled"));
		assertFalse( "no upsell without Glu-Wap-Type 2", Arrays.stream( entries( p)).anyMatch( id -> id == 11));
		Phone q = menu( "Glu-Key-Trans: 48  -7");
		assertFalse( "a doubled space drops the table", (Boolean) q.get( "GameCanvas", "keyTransEnabled"));
	}

	@Test
	public void aBadNumberEndsTheSettingsButTheGameStarts() throws Exception
	{
		Phone p = menu( "Glu-Ignore-Notify: true", "Glu-Idle-Threshold: x", "Glu-Canvas-Variance: -16", "Glu-Cheats-Enable: true");
		assertTrue( "read before it", (Boolean) p.get( "GameCanvas", "ignoreNotify"));
		assertEquals( "later ones keep their defaults", 160, p.get( "GameScreen", "screenHeight"));
		assertFalse( (Boolean) p.get( "AppConfig", "cheatsEnabled"));
		pressTo( p, Phone.SOFT2, 7);
	}
}
