import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's resources: one file per id in the jar, /res/ID.dat for data and /res/ID.png for
 * images. A sprite bank is both: the image and a descriptor (u8 sprite count; per sprite u8
 * frame count; per frame s16 x, s16 y, u8 w, u8 h, s8 offX, s8 offY, u8 transform).
 */
final class Resources
{
	/** The bytes of resource id, or null when there is none. */
	static byte[] readData( int id)
	{
		try
		{
			InputStream in = Resources.class.getResourceAsStream( "/res/" + id + ".dat");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[ 1024];
			for( int n; ( n = in.read( b)) > 0; )
				out.write( b, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch( Exception e)
		{
			return null;
		}
	}

	static Image getImage( int id)
	{
		try
		{
			return Image.createImage( "/res/" + id + ".png");
		}
		catch( Exception e)
		{
			return null;
		}
	}

	/** Makes resource id the one GameCanvas reads, from its first byte. */
	static void open( int id)
	{
		GameCanvas.data = readData( id);
		GameCanvas.readPosition = 0;
	}

	static Sprite[] loadBanks( int id)
	{
		return loadBanksFromData( id, readData( id));
	}

	static Sprite[] loadBanksFromData( int imageId, byte[] desc)
	{
		Image image = getImage( imageId);
		Sprite[] bank = new Sprite[ desc[ 0] & 255];
		int p = 1;
		for( int s = 0; s < bank.length; s++)
		{
			short[] frames = new short[ ( desc[ p++] & 255) * 7];
			for( int i = 0; i < frames.length; i += 7)
			{
				frames[ i] = (short) ( desc[ p] << 8 | desc[ p + 1] & 255);
				frames[ i + 1] = (short) ( desc[ p + 2] << 8 | desc[ p + 3] & 255);
				frames[ i + 2] = (short) ( desc[ p + 4] & 255);
				frames[ i + 3] = (short) ( desc[ p + 5] & 255);
				frames[ i + 4] = desc[ p + 6];
				frames[ i + 5] = desc[ p + 7];
				frames[ i + 6] = (short) ( desc[ p + 8] & 255);
				p += 9;
			}
			bank[ s] = new Sprite( image, frames);
		}
		return bank;
	}
}
