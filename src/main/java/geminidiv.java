import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start reads the settings, then builds the canvas and starts its frame
 * loop; later starts, pauses and the end reach the canvas as its lifecycle events.
 */
public class geminidiv extends MIDlet
{
	static geminidiv instance;

	private GameScreen canvas;

	public geminidiv()
	{
		instance = this;
	}

	protected void startApp()
	{
		if( canvas != null)
		{
			canvas.showNotify();
			return;
		}
		try
		{
			AppConfig.load();
		}
		catch( Exception e)
		{
			// A setting that is not a number ends load there; the defaults stand.
		}
		canvas = new GameScreen( this);
		Display.getDisplay( this).setCurrent( canvas);
		new Thread( canvas).start();
	}

	protected void pauseApp()
	{
		canvas.hideNotify();
	}

	protected void destroyApp( boolean unconditional)
	{
		canvas.handleKey( 6);
	}
}
