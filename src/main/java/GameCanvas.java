import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas the game runs on: frame loop, lifecycle events, keys, text, saves, the resource
 * reader and the animation channels of the pipe game.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
	// Written by AppConfig.load before the canvas is built.
	static int screenWidth = 128;
	static int screenHeight = 160;
	static boolean useDoubleBuffer;
	static boolean ignoreNotify;
	static int idleThreshold;
	static boolean releaseAllKeys;
	static int[] keyTranslation;
	static boolean keyTransEnabled;

	/**
	 * Raw key code of each of the 32 logical keys. 1-15 are also reached through the game
	 * actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), 16+d is digit d, 26 '*', 28 '#',
	 * 27 and 29 the soft keys, 3 the cheat key.
	 */
	static final int[] keyMap = new int[ 32];
	static
	{
		for( int d = 0; d < 10; d++)
			keyMap[ 16 + d] = KEY_NUM0 + d;
		keyMap[ 3] = KEY_POUND;
		keyMap[ 26] = KEY_STAR;
		keyMap[ 28] = KEY_POUND;
		keyMap[ 27] = -6;
		keyMap[ 29] = -7;
	}

	/** The last presses, 4 bits each: the highest logical key of a press, modulo 16. */
	static int keySequence;

	private static final String SAVE_STORE = "save";

	/** The resource last opened by Resources.open, and the read cursor into it. */
	static byte[] data;
	static int readPosition;

	private static final int FRAME_MS = 50;

	private final MIDlet midlet;
	private volatile boolean running;
	private Image buffer;
	private long lastFrame;

	private final int[] events = new int[ 8];
	private int eventCount;

	private int pending, pressed, held;

	private String[] texts = new String[ 0];
	private Sprite[] sprites;
	private final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private int animSet;
	private int[] animFrames, animMs;
	private final int[] channelAnim = new int[ 4], channelTime = new int[ 4];

	GameCanvas( MIDlet midlet)
	{
		this.midlet = midlet;
		setFullScreenMode( true);
	}

	public abstract void tick();

	public abstract void render( Graphics g);

	/**
	 * Lifecycle events: 0 before the first frame, 1 hidden, 2 shown again, 6 the end of the
	 * loop.
	 */
	public void handleKey( int ev)
	{
		if( ev == 1)
			resetKeys();
		else if( ev == 2)
			lastFrame = System.currentTimeMillis();
		else if( ev == 6)
			running = false;
	}

	private synchronized void post( int ev)
	{
		if( eventCount < events.length)
			events[ eventCount++] = ev;
	}

	private synchronized int nextEvent()
	{
		if( eventCount == 0)
			return -1;
		int ev = events[ 0];
		System.arraycopy( events, 1, events, 0, --eventCount);
		return ev;
	}

	public void run()
	{
		running = true;
		lastFrame = System.currentTimeMillis();
		handleKey( 0);
		while( running)
		{
			long start = System.currentTimeMillis();
			// A frame that comes much later than the last is taken as an interruption the
			// handset did not report.
			if( idleThreshold > 0 && start - lastFrame > idleThreshold)
			{
				post( 1);
				post( 2);
			}
			for( int ev; ( ev = nextEvent()) >= 0; )
				handleKey( ev);
			if( !running)
				break;
			tick();
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - start;
			try
			{
				Thread.sleep( Math.max( 1, FRAME_MS - spent));
			}
			catch( InterruptedException e)
			{
			}
		}
	}

	/** Milliseconds since the previous frame. */
	int getTime()
	{
		long now = System.currentTimeMillis();
		int time = (int) ( now - lastFrame);
		lastFrame = now;
		return time;
	}

	protected void paint( Graphics g)
	{
		// The game redraws only what changed, so its picture must stay between frames: drawn
		// into a kept image unless the handset keeps the screen itself.
		if( useDoubleBuffer || !isDoubleBuffered())
		{
			if( buffer == null)
				buffer = Image.createImage( screenWidth, screenHeight);
			render( buffer.getGraphics());
			g.setColor( 0);
			g.fillRect( 0, 0, getWidth(), getHeight());
			g.drawImage( buffer, ( getWidth() - screenWidth) >> 1, ( getHeight() - screenHeight) >> 1, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// The game's code goes back to the canvas's origin by itself, so it is drawn there.
			g.setColor( 0);
			g.fillRect( screenWidth, 0, getWidth() - screenWidth, getHeight());
			g.fillRect( 0, screenHeight, screenWidth, getHeight() - screenHeight);
			g.setClip( 0, 0, screenWidth, screenHeight);
			render( g);
		}
	}

	protected void hideNotify()
	{
		if( !ignoreNotify)
			post( 1);
	}

	protected void showNotify()
	{
		if( !ignoreNotify)
			post( 2);
	}

	void quit( int code)
	{
		running = false;
		midlet.notifyDestroyed();
	}

	void openUrl( String url)
	{
		try
		{
			midlet.platformRequest( url);
		}
		catch( Exception e)
		{
		}
	}

	// ---- keys

	private int keyBits( int code)
	{
		if( keyTransEnabled)
			for( int i = 0; i + 1 < keyTranslation.length; i += 2)
				if( keyTranslation[ i] == code)
				{
					code = keyTranslation[ i + 1];
					break;
				}
		int bits = 0;
		for( int i = 0; i < 32; i++)
			if( keyMap[ i] == code && code != 0)
				bits |= 1 << i;
		try
		{
			int action = getGameAction( code);
			if( action > 0 && action < 16)
				bits |= 1 << action;
		}
		catch( Exception e)
		{
		}
		return bits;
	}

	protected synchronized void keyPressed( int code)
	{
		int bits = keyBits( code);
		if( bits == 0)
			return;
		pending |= bits;
		held |= bits;
		int top = 31;
		while( ( bits >>> top & 1) == 0)
			top--;
		keySequence = keySequence << 4 | ( top & 15);
	}

	protected synchronized void keyReleased( int code)
	{
		held &= releaseAllKeys ? 0 : ~keyBits( code);
	}

	/** Takes the presses since the last frame as this frame's presses. */
	synchronized void flushInput()
	{
		pressed = pending;
		pending = 0;
	}

	boolean isKeyPressed( byte k)
	{
		return ( pressed >>> k & 1) != 0;
	}

	boolean isKeyDown( byte k)
	{
		return ( ( held | pressed) >>> k & 1) != 0;
	}

	boolean anyKeyPressed()
	{
		return pressed != 0;
	}

	synchronized void resetKeys()
	{
		pending = pressed = held = 0;
	}

	// ---- text

	/** Makes text table id current: a count line, then one string a line, "\n" a break. */
	void setFlags( int id)
	{
		String all;
		try
		{
			all = new String( Resources.readData( id), "UTF-8");
		}
		catch( UnsupportedEncodingException e)
		{
			all = "";
		}
		int end = all.indexOf( '\n');
		texts = new String[ parseInt( all.substring( 0, end), 0)];
		for( int i = 0; i < texts.length; i++)
		{
			int start = end + 1;
			end = all.indexOf( '\n', start);
			StringBuffer line = new StringBuffer( all.substring( start, end));
			for( int j = 0; j < line.length(); j++)
				if( line.charAt( j) == '\r')
					line.deleteCharAt( j--);
				else if( line.charAt( j) == '\\' && j + 1 < line.length() && line.charAt( j + 1) == 'n')
				{
					line.deleteCharAt( j);
					line.setCharAt( j, '\n');
				}
			texts[ i] = line.toString();
		}
	}

	String getText( int i)
	{
		return i >= 0 && i < texts.length ? texts[ i] : "";
	}

	void setSprites( Sprite[] s)
	{
		sprites = s;
	}

	Sprite[] getSprites()
	{
		return sprites;
	}

	int getRowHeight()
	{
		return font.getHeight();
	}

	int charWidth( char c)
	{
		return font.charWidth( c);
	}

	int textWidth( StringBuffer s)
	{
		return font.stringWidth( s.toString());
	}

	void drawText( Graphics g, StringBuffer s, int x, int y, int anchor)
	{
		drawText( g, s.toString(), x, y, anchor);
	}

	/** The bitmap font is missing art, so text is drawn in white with the system font. */
	void drawText( Graphics g, String s, int x, int y, int anchor)
	{
		int h = anchor & ( Graphics.HCENTER | Graphics.RIGHT);
		int v = anchor & ( Graphics.BOTTOM | Graphics.BASELINE);
		if( ( anchor & Graphics.VCENTER) != 0)
			y -= font.getHeight() >> 1;
		int color = g.getColor();
		g.setFont( font);
		g.setColor( 0xffffff);
		g.drawString( s, x, y, ( h == 0 ? Graphics.LEFT : h) | ( v == 0 ? Graphics.TOP : v));
		g.setColor( color);
	}

	static void drawImage( Image img, int sx, int sy, int w, int h, Graphics g, int x, int y)
	{
		g.drawRegion( img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static int parseInt( String s, int def)
	{
		try
		{
			return Integer.parseInt( s.trim());
		}
		catch( Exception e)
		{
			return def;
		}
	}

	// ---- saves: slot n is record n + 1 of one store

	static byte[] loadSlot( int slot)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( SAVE_STORE, false);
			try
			{
				byte[] b = store.getRecord( slot + 1);
				return b != null && b.length > 0 ? b : null;
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch( Exception e)
		{
			return null;
		}
	}

	static boolean saveSlot( int slot, byte[] bytes)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( SAVE_STORE, true);
			try
			{
				while( store.getNextRecordID() <= slot + 1)
					store.addRecord( null, 0, 0);
				store.setRecord( slot + 1, bytes, 0, bytes.length);
				return true;
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch( Exception e)
		{
			return false;
		}
	}

	// ---- reader over the current resource: signed bytes, big-endian numbers

	static byte readByte()
	{
		return data[ readPosition++];
	}

	static short readShort()
	{
		return (short) ( readByte() << 8 | readByte() & 255);
	}

	static int readInt()
	{
		return readShort() << 16 | readShort() & 0xffff;
	}

	// ---- animation channels: set id holds per animation a frame count and a frame time

	void prepareType( int id)
	{
		if( animSet == id)
			return;
		byte[] d = Resources.readData( id);
		animFrames = new int[ d[ 0]];
		animMs = new int[ d[ 0]];
		for( int i = 0, p = 1; i < animFrames.length; i++, p += 3)
		{
			animFrames[ i] = d[ p] & 255;
			animMs[ i] = ( d[ p + 1] & 255) << 8 | d[ p + 2] & 255;
		}
		animSet = id;
	}

	/** drawFlow takes its bank from the caller, so there is nothing to bind here. */
	void registerBank( int slot, int id, int arg)
	{
	}

	/** Forgets the channels and the loaded animation set before a new game. */
	void reset()
	{
		animSet = 0;
		for( int i = 0; i < 4; i++)
			channelAnim[ i] = channelTime[ i] = 0;
	}

	/** No code of the game plays a sound. */
	void stopSounds()
	{
	}

	void resetChannel( int ch, int id, int anim)
	{
		prepareType( id);
		channelAnim[ ch] = anim;
		channelTime[ ch] = 0;
	}

	void advanceChannel( int ch, int ms)
	{
		channelTime[ ch] += ms;
	}

	/** Draws channel ch's current step of segment variant: frame variant * steps + step. */
	void drawFlow( Graphics g, Sprite[] bank, int ch, int x, int y, int variant)
	{
		int a = channelAnim[ ch], n = animFrames[ a];
		bank[ ch].draw( g, x, y, variant * n + Math.min( channelTime[ ch] / animMs[ a], n - 1));
	}
}
