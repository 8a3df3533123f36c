import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the real MIDlet headless in MicroEmulator, in a class loader of its own, so each phone
 * starts the game afresh with its own JAD settings. Keys go to the canvas as the emulator
 * would send them; the game's statics are read back by name.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	final URLClassLoader loader;
	final Object canvas;

	private Phone( URLClassLoader loader, Object canvas)
	{
		this.loader = loader;
		this.canvas = canvas;
	}

	/** Starts the MIDlet with these JAD lines ("Key: value") beside the standard ones. */
	static Phone start( File rmsHome, String... jad) throws Exception
	{
		List<URL> urls = new ArrayList<>();
		for( String p : System.getProperty( "java.class.path").split( File.pathSeparator))
			if( !p.contains( "test-classes") && !p.contains( "junit") && !p.contains( "hamcrest"))
				urls.add( new File( p).toURI().toURL());
		URLClassLoader loader = new URLClassLoader( urls.toArray( new URL[ 0]), ClassLoader.getPlatformClassLoader());
		File props = File.createTempFile( "phone", ".jad");
		props.deleteOnExit();
		try( FileWriter w = new FileWriter( props))
		{
			w.write( "MIDlet-1: Program,,geminidiv\nMIDlet-Name: Program\nMIDlet-Vendor: Program developers\n"
				+ "MIDlet-Version: 1.0.0\n");
			for( String line : jad)
				w.write( line + "\n");
		}
		List<String> args = new ArrayList<>( List.of( "--propertiesjad", props.getPath()));
		if( rmsHome != null)
		{
			// The file store keeps the record stores across phones, as a restart would.
			System.setProperty( "user.home", rmsHome.getPath());
			args.addAll( List.of( "--rms", "file"));
		}
		args.addAll( List.of( "--appclassloader", "system", "geminidiv"));
		Thread.currentThread().setContextClassLoader( loader);
		loader.loadClass( "org.microemu.app.Headless").getMethod( "main", String[].class)
			.invoke( null, (Object) args.toArray( new String[ 0]));
		Phone phone = new Phone( loader, null);
		phone.waitFor( () -> phone.get( "GameScreen", "instance") != null, 5000);
		return new Phone( loader, phone.get( "GameScreen", "instance"));
	}

	static Phone start( String... jad) throws Exception
	{
		return start( null, jad);
	}

	private Field field( String cls, String name) throws Exception
	{
		Class<?> c = loader.loadClass( cls);
		for( ; c != null; c = c.getSuperclass())
			for( Field f : c.getDeclaredFields())
				if( f.getName().equals( name))
				{
					f.setAccessible( true);
					return f;
				}
		throw new NoSuchFieldException( cls + "." + name);
	}

	Object get( String cls, String name)
	{
		try
		{
			return field( cls, name).get( canvas);
		}
		catch( Exception e)
		{
			throw new RuntimeException( e);
		}
	}

	void set( String cls, String name, Object value)
	{
		try
		{
			field( cls, name).set( canvas, value);
		}
		catch( Exception e)
		{
			throw new RuntimeException( e);
		}
	}

	/** A static field of GameFlow. */
	int game( String name)
	{
		return ( (Number) get( "GameFlow", name)).intValue();
	}

	String text( String name)
	{
		Object o = get( "GameFlow", name);
		return o == null ? null : o.toString();
	}

	/** Calls a static method of a game class by name (its parameters must be int, boolean or none). */
	Object call( String cls, String name, Object... args)
	{
		try
		{
			for( Method m : loader.loadClass( cls).getDeclaredMethods())
				if( m.getName().equals( name) && m.getParameterCount() == args.length)
				{
					m.setAccessible( true);
					return m.invoke( null, args);
				}
			throw new NoSuchMethodException( name);
		}
		catch( Exception e)
		{
			throw new RuntimeException( e);
		}
	}

	private void key( String method, int code)
	{
		try
		{
			Method m = loader.loadClass( "GameCanvas").getDeclaredMethod( method, int.class);
			m.setAccessible( true);
			m.invoke( canvas, code);
		}
		catch( Exception e)
		{
			throw new RuntimeException( e);
		}
	}

	void down( int code)
	{
		key( "keyPressed", code);
	}

	void up( int code)
	{
		key( "keyReleased", code);
	}

	/** A key pressed and released, with a few frames to act on it. */
	void press( int code)
	{
		down( code);
		sleep( 120);
		up( code);
		sleep( 200);
	}

	void press( int code, int times)
	{
		for( int i = 0; i < times; i++)
			press( code);
	}

	/** Presses fire until the state is one of the given ones; false if that never happens. */
	boolean fireUntil( int... states)
	{
		for( int i = 0; i < 40; i++)
		{
			for( int s : states)
				if( game( "screenState") == s)
					return true;
			press( FIRE);
		}
		return false;
	}

	boolean waitFor( BooleanSupplier condition, int ms)
	{
		long end = System.currentTimeMillis() + ms;
		while( System.currentTimeMillis() < end)
		{
			try
			{
				if( condition.getAsBoolean())
					return true;
			}
			catch( RuntimeException e)
			{
			}
			sleep( 20);
		}
		return condition.getAsBoolean();
	}

	boolean waitState( int state, int ms)
	{
		return waitFor( () -> game( "screenState") == state, ms);
	}

	static void sleep( int ms)
	{
		try
		{
			Thread.sleep( ms);
		}
		catch( InterruptedException e)
		{
			throw new RuntimeException( e);
		}
	}

	/** Ends the frame loop and the MIDlet. */
	void stop()
	{
		try
		{
			Method m = loader.loadClass( "GameCanvas").getMethod( "handleKey", int.class);
			m.invoke( canvas, 6);
			sleep( 100);
			loader.close();
		}
		catch( Exception e)
		{
		}
	}
}
