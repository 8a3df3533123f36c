import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: frames that are regions of one image, each with a draw offset and a MIDP transform.
 */
final class Sprite
{
	/** Size of frame 0. */
	short width, height;

	private final Image image;
	/** Per frame: x, y, w, h, offX, offY, transform. */
	private final short[] frames;

	Sprite( Image image, short[] frames)
	{
		this.image = image;
		this.frames = frames;
		width = (short) frameWidth( 0);
		height = (short) frameHeight( 0);
	}

	private boolean turned( int f)
	{
		// ROT90, ROT270, MIRROR_ROT90 and MIRROR_ROT270 swap width and height.
		return frames[ f * 7 + 6] >= 4;
	}

	int frameWidth( int f)
	{
		return frames[ f * 7 + ( turned( f) ? 3 : 2)];
	}

	int frameHeight( int f)
	{
		return frames[ f * 7 + ( turned( f) ? 2 : 3)];
	}

	int getOffsetX( int f)
	{
		return frames[ f * 7 + 4];
	}

	int getOffsetY( int f)
	{
		return frames[ f * 7 + 5];
	}

	void draw( Graphics g, int x, int y, int f)
	{
		int p = f * 7;
		g.drawRegion( image, frames[ p], frames[ p + 1], frames[ p + 2], frames[ p + 3], frames[ p + 6],
			x + frames[ p + 4], y + frames[ p + 5], Graphics.TOP | Graphics.LEFT);
	}
}
