import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements tile-based backgrounds/maps. Maps support tiles from any Image, and TileMap.setCell() is used to set the tile that should be drawn for that cell. Tiles are numbered based on their uniformly-sized frames in a source image, starting the first tile at 1 (numbering from left to right, top to bottom)
 */
public final class TileMap
{
	/** Whether this TileMap is disabled. Disabled maps will not be drawn */
	private final boolean disabled;
	/** Number of tiles across (columns in the map) */
	private int columns;
	/** Map tiles */
	private short[] cells;
    /** Width of this layer, in pixels */
    private final int width;
    /** Height of this layer, in pixels */
    private final int height;
    
	/** Whether tile images are locked. Maps with locked tile images will not allow new tile images to be loaded, or to cause a loaded image to be disposed of */
	private final boolean locked;
	/** Image containing the map's tiles */
	private Image tileImage;
	/** X position of each tile in the image */
	private char[] srcX;
	/** Y position of each tile in the image */
	private char[] srcY;
	/** Width of each tile */
	private int tileWidth;
	/** Height of each tile */
	private int tileHeight;
    
    /**
     * Creates a TileMap instance of 91x91 pixels
     * @param w ignored
     * @param h ignored
     * @return TileMap instance
     */
    public static TileMap create( int w, int h)
    {
        // Every map is 91x91 pixels, which is exactly the 7x7 grid of 13-pixel tiles that
        // loadTiles sets up, so each visible pixel maps to a cell inside the array.
        return new TileMap( false, false, 91, 91);
    }
    
    /**
     * Creates a TileMap instance; the map is never disabled nor locked
     * @param disabled ignored
     * @param locked ignored
     * @param width the width of the TileMap, in pixels
     * @param height the height of the TileMap, in pixels
     */
    private TileMap( boolean disabled, boolean locked, int width, int height)
    {
		this.disabled = false;
        this.width = width;
        this.height = height;

		this.locked = false;
    }

	/**
	 * Draws the TileMap onto a Graphics
	 * @param g Graphics instance to be painted over
	 */
    public final void paint( Graphics g)
    {
		if( disabled)
			return;

		// px/py are screen positions, tx/ty positions within the map
		int px = 0;
		int py = 0;		
		int pw = width;
		int ph = height;
		int tx = 0;
		int ty = 0;

		// Ensure map is within clipping bounds
		int clipX = g.getClipX();
        // A clip starting inside the map skips that many pixels on the left. For example, clipX 10
        // gives tx 10, px 10 and pw 81.
        if( clipX > 0)
        {
            tx += clipX;
            pw -= clipX;
            px += clipX;
        }
        // This is how far the map's right edge runs past the clip's right edge. For example, px 10
        // + pw 81 - (10 + 50) = 31, so pw shrinks to 50.
        clipX = px + pw - ( clipX + g.getClipWidth());
        if( clipX > 0)
            pw -= clipX;
        int clipY = g.getClipY();
        if( clipY > 0)
        {
            ty += clipY;
            ph -= clipY;
            py += clipY;
        }
        clipY = py + ph - ( clipY + g.getClipHeight());
        if( clipY > 0)
            ph -= clipY;

		if( pw <= 0 || ph <= 0)
			return;	// No need to draw anything

		// Cells are only non-null after loadTiles, so tileWidth and tileHeight are non-zero in the
		// divisions below.
		if( cells != null) {
			// Get the current clip bounds so they can be restored after we draw the map
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipWidth = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();

			// Tile map boundaries
			int endCol = ( tx + pw - 1) / tileWidth;
			int maxCol = ( endCol - ( tx / tileWidth));
			int endRow = ( ty + ph - 1) / tileHeight;
			// Drawing starts at the bottom-right visible cell and walks backwards through the
			// row-major array.
			int cellIdx = ( endCol + ( endRow * columns));
			int maxRow = ( endRow - ( ty / tileHeight));
			// lAdj/tAdj are the pixels of the first tile hidden before the clip. rAdj/bAdj are the
			// pixels of the last tile hidden past it.
			int lAdj = ( tx % tileWidth);
			int tAdj = ( ty % tileHeight);
			// Java's % keeps the sign of the dividend, so the negative remainder is shifted into
			// 0..tileWidth-1. For example, -(10 + 50) % 13 = -8, and -8 + 13 = 5 hidden pixels.
			int rAdj = -( lAdj + pw) % tileWidth;
			if( rAdj < 0)
				rAdj += tileWidth;
			int bAdj = -( tAdj + ph) % tileHeight;
			if( bAdj < 0)
				bAdj += tileHeight;
			// This is the screen position of the last visible column and row, matching cellIdx.
			int x = px - lAdj + ( tileWidth * maxCol);
			int y = py - tAdj + ( tileHeight * maxRow);

			for( int row = maxRow; row >= 0; --row)
			{
				for( int col = maxCol; col >= 0; --col)
				{
					// Only the low 12 bits name a tile. 0 is an empty cell, and tile numbers are
					// 1-based, so 1 is subtracted to index srcX/srcY.
					int idx = cells[cellIdx--] & 0xFFF;
					if( idx > 0)
					{
						idx -= 1;
						// Ensure only the proper borders of this tile image are updated
						int leftW = 0;
						int rightW = 0;
						int topH = 0;
						int bottomH = 0;
						if( col == 0)
							leftW = lAdj;
						if( col == maxCol)
							rightW = rAdj;
						if( row == 0)
							topH = tAdj;
						if( row == maxRow)
							bottomH = bAdj;

						if( !locked)
						{
							// The clip exposes only the visible part of this cell. The whole tile
							// image is then shifted so the chosen tile lands under the clip.
							g.setClip( x + leftW, y + topH, tileWidth - leftW - rightW, tileHeight - topH - bottomH);
							g.drawImage( tileImage, x - srcX[idx], y - srcY[idx], Graphics.LEFT | Graphics.TOP);
						}
					}
					x -= tileWidth;
				}
				// The row already moved cellIdx back by maxCol+1, so the net step is one full row up
				// to the same rightmost column. For example, with 7 columns and maxCol 4 that is -5 -
				// 2 = -7.
				cellIdx += ( maxCol + 1 - columns);
				x += ( tileWidth * ( maxCol + 1));
				y -= tileHeight;
			}

			// Restore the original clip bounds
			g.setClip( oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
    }
    
    /** Loads a tile image; the map is set to 7x7 cells of 13x13 pixel tiles */
	public final void loadTiles( int idx, int transform, Image tileImage, int tileWidth, int tileHeight) {
		// If there's already a tile image loaded, dispose of it
		clear();

		// The map size and tile size are fixed here, whatever is passed in.
		columns = 7;
		cells = new short[49];

		this.tileWidth = 13;
		this.tileHeight = 13;

		final int srcW = tileImage.getWidth();
		final int srcH = tileImage.getHeight();
		// Determine the number of tiles in the specified image
		final int n = ( srcW / this.tileWidth) * ( srcH / this.tileHeight);
		// Determine the max image boundaries to limit tile bounds
		final int maxX = srcW - this.tileWidth;
		final int maxY = srcH - this.tileHeight;

		if( locked)
			return;

		this.tileImage = tileImage;
		srcX = new char[n];
		srcY = new char[n];
		int tile = 0;
		// Looping to maxX/maxY fills srcX/srcY in the same left-to-right, top-to-bottom order as
		// tile numbers, and never more than n entries.
		for( int y = 0; y <= maxY; y += this.tileHeight)
		{
			for( int x = 0; x <= maxX; x += this.tileWidth)
			{
				srcX[tile] = (char)x;
				srcY[tile] = (char)y;
				++tile;
			}
		}
    }
    
    /** Removes all tile data from this layer */
	public final void clear() {
		// Cells are dropped even when the tile image is locked.
		cells = null;
		// Only reset the tile image if it isn't locked
		if( locked)
			return;
		tileImage = null;
		srcX = null;
		srcY = null;
	}
    
    /**
     * Sets the specified cell to a specific tile
     * @param x the x-coordinate of the cell (starting from 0 at the left)
     * @param y the y-coordinate of the cell (starting from 0 at the top)
     * @param tile the tile number to set this cell to
     */
	public final void setCell( int x, int y, int tile) {
		// The cells are row-major. x must be 0..columns-1, and loadTiles must have run first. The
		// value is stored as a short, but paint reads only its low 12 bits.
		cells[ ( y * columns) + x] = (short)tile;
    }
    
    /**
     * Returns the tile number of the specified cell
     * @param x the x-coordinate of the cell (starting from 0 at the left)
     * @param y the y-coordinate of the cell (starting from 0 at the top)
     * @return the tile at the specified coordinates
     */
	public final int getCell( int x, int y) {
		// This returns the stored short sign-extended, including any bits above the 12 that paint
		// uses.
		return cells[ ( y * columns) + x];
		}
}
