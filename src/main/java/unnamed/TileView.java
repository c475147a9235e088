package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The isometric tile renderer: keeps the ground tiles around the camera in a buffer and
 * draws the objects, cars and trees over them row by row, back to front.
 * Odd rows sit half a tile right; a row is half a tile high.
 */
public final class TileView
{
	// the map tile at the buffer's top left corner
	public int lastCol = 0, lastRow = 0;
	private int cols, rows;
	private int cameraX, cameraY;

	public TileView( final int cols, final int rows )
	{
		this.cols = cols;
		this.rows = rows;
	}

	public final void reset()
	{
		lastCol = 0;
		lastRow = 0;
	}

	public final void setPosition( final int x, final int y )
	{
		cameraX = x;
		cameraY = y;
	}

	// Redraws the buffer once the camera has moved onto another tile, then moves the view to the camera.
	public final void scroll( final TileMap map, final Image tileset, final Graphics g, final Graphics buffer, final Image bufferImage )
	{
		final int col = cameraX / TileMap.tileWidth;
		final int row = cameraY / TileMap.halfTileHeight;
		if ( col != lastCol || row != lastRow )
		{
			lastCol = col;
			lastRow = row;
			drawTiles( buffer, tileset, map );
		}
		g.translate( -cameraX, -cameraY );
	}

	public final void drawTiles( final Graphics buffer, final Image tileset, final TileMap map )
	{
		buffer.setClip( 0, 0, cols * TileMap.tileWidth, rows * TileMap.halfTileHeight );
		buffer.setColor( 0x2a7a2a );
		buffer.fillRect( 0, 0, cols * TileMap.tileWidth, rows * TileMap.halfTileHeight );
		for ( int r = lastRow - 1; r < lastRow + rows && r < TileMap.mapHeight; r++ )
		{
			for ( int c = lastCol - 1; c < lastCol + cols && c < TileMap.mapWidth; c++ )
			{
				if ( r < 0 || c < 0 )
					continue;
				final int x = ( c - lastCol ) * TileMap.tileWidth + ( r & 1 ) * TileMap.halfTileWidth;
				final int y = ( r - lastRow ) * TileMap.halfTileHeight;
				buffer.setClip( x, y, TileMap.tileWidth, TileMap.tileHeight );
				buffer.drawImage( tileset, x - map.getMapData( r, c ) * TileMap.tileWidth, y, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	public final void drawBackground( final Graphics g, final TileMap map )
	{
		map.treeCount = 0;
		final int endRow = Math.min( lastRow + rows, TileMap.mapHeight );
		for ( int r = Math.max( lastRow - 1, 0 ); r < endRow; r++ )
		{
			for ( int c = Math.max( lastCol - 1, 0 ); c < lastCol + cols && c < TileMap.mapWidth; c++ )
			{
				final int x = c * TileMap.tileWidth + ( r & 1 ) * TileMap.halfTileWidth - cameraX;
				final int y = r * TileMap.halfTileHeight - cameraY;
				map.paintObject( g, map.getTileType( r, c ), x, y, r, endRow );
				map.paintAt( g, c, r );
			}
		}
		map.paintTrees( g );
	}
}
