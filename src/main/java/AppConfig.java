/*
 * Reads the application properties once in load() and copies the parsed values into its own static
 * fields and into GameCanvas statics, so load() has to run before anything reads them. The
 * GameScreen constructor is one such reader: it uses leftKeyCode, rightKeyCode and softkeyReverse.
 * Each value goes through getProperty, which falls back to a default when the property is absent,
 * and flags go through parseBoolean. The key translation property is split at spaces into integers
 * before it is handed to GameCanvas.
 */
import java.util.Vector;

public final class AppConfig
{
	
    private static String releaseAllKeysKey = "Glu-Release-All-Keys";
    private static String keyTransKey = "Glu-Key-Trans";
    private static String softkeyReverseKey = "Glu-Softkey-Reverse";
    private static String wapTypeKey = "Glu-Wap-Type";
    private static String upsellEnabledKey = "Glu-Upsell-Enabled";    
    private static String upsellUrlKey = "Glu-Upsell-URL";
    private static String ignoreNotifyKey = "Glu-Ignore-Notify";
    private static String wapMenuKey = "Glu-Wap-Menu";
    private static String canvasVarianceKey = "Glu-Canvas-Variance";
    private static String idleThresholdKey = "Glu-Idle-Threshold";
	private static String demoGameLimitKey = "Glu-Demo-Game-Limit";
	private static String demoPlayLimitKey = "Glu-Demo-Play-Limit";
    private static String demoTimeLimitKey = "Glu-Demo-Time-Limit";   
    public static boolean demoGameLimited = false;
    public static boolean demoPlayLimited = false;
    public static boolean demoTimeLimited = false;
    
	private static String useDoubleBufferKey = "Glu-Use-Double-Buffer";
	private static String leftKeyCodeKey = "Glu-Left-Key-Code";
	private static String rightKeyCodeKey = "Glu-Right-Key-Code";
	private static String cheatsEnableKey = "Glu-Cheats-Enable";

	public static int leftKeyCode = -6;
	public static int rightKeyCode = -7;

	private static int canvasVariance = 0;


	private static String upsellUrl = null;
	private static boolean upsellEnabled = false;
	
	public static int wapType = 0;
	public static int demoGameLimit = -1;
	public static int demoPlayLimit = -1;
    public static int demoTimeLimit = -1;

	private static int idleThreshold = 0;
	private static boolean ignoreNotify = false;
	
	public static boolean softkeyReverse = false;

	private static boolean useDoubleBuffer = false;

	public static boolean cheatsEnabled = false;
	
	public static void load()
	{		
		String prop;
		// A non-numeric value makes Integer.parseInt throw NumberFormatException out of load().
		// The same holds for every numeric property read outside the try block below. A wapType of
		// 0 skips the upsell block, so upsellEnabled keeps its default of false.
		wapType = Integer.parseInt( getProperty( wapTypeKey, "0"));

		if( wapType != 0)
		{
            upsellEnabled = parseBoolean( getProperty( upsellEnabledKey, null));

			if( upsellEnabled)
			    upsellUrl = prop = getProperty( upsellUrlKey, null);
            
            // Upsell stays enabled only when the URL property is also present.
            if( upsellUrl == null)
                upsellEnabled = false;
		}
        
        prop = getProperty( wapMenuKey, null);

		softkeyReverse = parseBoolean( getProperty( softkeyReverseKey, null));

		ignoreNotify = parseBoolean( getProperty( ignoreNotifyKey, null));
		GameCanvas.ignoreNotify = ignoreNotify;

		idleThreshold = Integer.parseInt( getProperty( idleThresholdKey, "0"));
		GameCanvas.idleThreshold = idleThreshold;

		canvasVariance = Integer.parseInt( getProperty( canvasVarianceKey, "0"));

		GameCanvas.screenWidth = 128;
		// The width is fixed, and only the height takes the variance: a variance of -16 gives
		// 128x144.
		GameCanvas.screenHeight = 160 + canvasVariance;

		leftKeyCode = Integer.parseInt( getProperty( leftKeyCodeKey, "-6"));
		rightKeyCode = Integer.parseInt( getProperty( rightKeyCodeKey, "-7"));

		// Only the exact text "true" enables double buffering. Unlike parseBoolean, "1" does not
		// count here.
		prop = getProperty( useDoubleBufferKey, "false");
		if( prop.equals( "true"))
			useDoubleBuffer = true;

		GameCanvas.useDoubleBuffer = useDoubleBuffer;

		cheatsEnabled = parseBoolean( getProperty( cheatsEnableKey, null));
		
		demoGameLimit = Integer.parseInt( getProperty( demoGameLimitKey, "-1"));

		// The default of -1, and also 0, leave a limit off. Any value from 1 up turns it on.
		demoGameLimited =  ( demoGameLimit < 1) ? false : true;

		demoPlayLimit = Integer.parseInt( getProperty( demoPlayLimitKey, "-1"));

		demoPlayLimited =  ( demoPlayLimit < 1) ? false : true;
 
        demoTimeLimit = Integer.parseInt( getProperty( demoTimeLimitKey, "-1"));
        
        demoTimeLimited = ( demoTimeLimit < 1) ? false : true;
       

		GameCanvas.releaseAllKeys = parseBoolean( getProperty( releaseAllKeysKey, null));

		String transTable;
		if( ( transTable = getProperty( keyTransKey, null)) != null && !transTable.equals( "")) {
			try {
				final char DELIMITER = ' ';

				Vector stringVector = new Vector();

				// Split the table at each delimiter
				int oldStart = 0;
				int newStart;

				// The value is split at each single space: "1 2 3 4" gives four entries. Two
				// spaces in a row, or a trailing space, produce an empty entry. parseInt rejects
				// an empty entry, and the catch then leaves translation disabled.
				while( ( newStart = transTable.indexOf( DELIMITER, oldStart)) != -1)
				{
					stringVector.addElement( transTable.substring( oldStart, newStart));
					oldStart = newStart + 1;
				}
				stringVector.addElement( transTable.substring( oldStart));

				String[] result;
				stringVector.copyInto( result = new String[ stringVector.size()]);

				// Only an even number of entries is installed. An odd count leaves keyTransEnabled
				// unset.
				if( ( result.length & 1) == 0) {
					int[] transTable_int = new int[result.length];

					for( int i = 0; i < transTable_int.length; i++)
						transTable_int[i] = Integer.parseInt( result[i]);

					GameCanvas.keyTranslation = transTable_int;
					GameCanvas.keyTransEnabled = true;
				}
			} catch( Exception e) {
			}
		}
	}
	
	private static String getProperty( String key, String defaultValue)
	{
		String prop;
		// The key is trimmed before the lookup and the value is trimmed after it. The default is
		// returned only when the property is absent.
		return ( ( prop = geminidiv.instance.getAppProperty( key.trim())) != null) ? prop.trim() : defaultValue;
	}

	private static final boolean parseBoolean( String b)
	{
		// Null and empty give false, and only "true" or "1" give true. "TRUE" or "yes" give false.
		return ( b == null || b.length() == 0) ? false : ( ( b.equals( "true") || b.equals( "1")) ? true : false);
	}
}
