/*
 * Loads an isometric tile map from a resource file into two grids, raw map bytes and converted
 * tile types, and keeps tile, view, world and camera sizes in static fields that other code reads.
 * The constructor must run before loadMap, because the static tile and view sizes it sets feed
 * every world-size and buffer-size calculation. loadMap reads both byte layers, converts the
 * second through mapTileType, fills ground codes, then builds an off-screen buffer and a TileView
 * over it. Each frame, paint passes the camera to the viewport, blits the buffer and draws the
 * background; paintObject, paintAt and paintTrees draw per-tile objects, cars and queued trees.
 * getTileCoords maps a fixed-point position to a tile using two diagonal normals shared by all
 * instances.
 */
package unnamed;

import game.IsoRace;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	/**
	 * Off-screen image sized viewTilesX * tileWidth by viewTilesY * halfTileHeight; rebuildBuffer
	 * replaces it, paint blits it and releaseImages drops it.
	 */
	private Image mapBuffer;
	private Graphics bufferGraphics;
	/**
	 * Number of cells whose converted type is 30 after the last loadMap; paintAt walks this many
	 * entries of cones, so cones must hold at least that many sprites.
	 */
	public static int coneCount = 0;
	/**
	 * IntPair(column, row) for each of those cells, in row-major scan order.
	 */
	public static Vector coneTiles;
	public ImageSprite cones[];
	private PlayerCar player;
	/**
	 * First byte layer of the map file, indexed [row][column].
	 */
	private int mapData[][] = null;
	/**
	 * Second layer after mapTileType conversion, then ground codes 42 and 43 from fillGroundTiles;
	 * clearTile resets cells to 0.
	 */
	private int tileTypes[][] = null;
	public static int tileWidth, tileHeight;
	public static int halfTileWidth, halfTileHeight;
	public static int mapWidth = 0, mapHeight = 0;
	/**
	 * Tile columns and half-height rows the buffer spans, including a margin beyond the visible
	 * view.
	 */
	public static int viewTilesX = 0, viewTilesY = 0;
	/**
	 * Copied from viewport.lastCol and lastRow on each paint and used to place the buffer.
	 */
	private static int cameraTileX, cameraTileY;
	public static int viewWidth = 0, viewHeight = 0;
	private static int viewWidthHalf = 0, viewHeightHalf = 0;
	/**
	 * Starting at 1 keeps the divisions in scrollToTile and centerOnPlayer from dividing by zero
	 * before any map is loaded.
	 */
	public static int worldWidth = 1, worldHeight = 1;
	/**
	 * Fixed-point values: worldWidthHalf holds worldWidth itself and worldHeightHalf holds twice
	 * worldHeight.
	 */
	public static int worldWidthHalf, worldHeightHalf;
	/**
	 * World size minus view size, the distance the view can travel across the map.
	 */
	private static int anchorSpaceWidth = 0, anchorSpaceHeight = 0;
	public static int cameraX = 0, cameraY = 0;
	/**
	 * Top-left of the most recent object placed by paintObject; the case 80 branch copies it into
	 * poleX and poleY.
	 */
	private int spriteX, spriteY;
	private Image tileset = null;
	private int doubleTileHeight = 0;
	/**
	 * Unit vectors along (1, 1) and (1, -1); static, so every new TileMap rewrites the ones
	 * getTileCoords uses.
	 */
	private static Vector2 edgeNormals[] = new Vector2[2];
	private OpponentCar[] actors;
	private boolean drawingDisabled;
	/**
	 * Parallel arrays of trees queued by paintObject (cases 60 to 62) and drawn by paintTrees;
	 * treeCount is the number filled.
	 */
	public int treeX[] = new int[10];
	public int treeY[] = new int[10];
	public int treeKind[] = new int[10];
	public int treeCount = 0;
	private TileView viewport;
	/**
	 * Screen position where the case 80 object was last drawn, reset to 0 on each loadMap.
	 */
	public int poleX = 0, poleY = 0;
	
	/**
	 * After this, a later loadMap reloads the tileset and rebuildBuffer creates a fresh buffer.
	 */
	public final void releaseImages()
	{
		tileset = null;
		mapBuffer = null;
	}
	
	/**
	 * Stores sizes in static fields, so the latest instance defines the geometry for all static
	 * methods.
	 */
	public TileMap(final int tileWidth, final int tileHeight, final int viewWidth, final int viewHeight)
	{
		super();
		TileMap.tileWidth = tileWidth;
		TileMap.tileHeight = tileHeight;
		TileMap.halfTileWidth = tileWidth >> 1;
		TileMap.halfTileHeight = tileHeight >> 1;
		doubleTileHeight = TileMap.tileHeight + TileMap.tileHeight;
		TileMap.viewWidth = viewWidth;
		TileMap.viewHeight = viewHeight;
		TileMap.viewWidthHalf = viewWidth >> 1;
		TileMap.viewHeightHalf = viewHeight >> 1;
		// Two extra columns cover partial tiles at both edges; e.g. viewWidth 240, tileWidth 64
		// gives 3 + 2 = 5, and the remainder 48 >= 32 adds one more for 6.
		TileMap.viewTilesX = ( ( viewWidth / TileMap.tileWidth ) + 1 ) + 1;
		// Rows are counted in half-tile steps; e.g. viewHeight 320, tileHeight 32 gives 320 / 16 +
		// 3 = 23.
		TileMap.viewTilesY = ( ( viewHeight / ( TileMap.tileHeight >> 1 ) ) + 3 );
		if ( ( viewWidth % TileMap.tileWidth ) >= TileMap.halfTileWidth )
			++TileMap.viewTilesX;
		// Normalized diagonals let getTileCoords measure distance across the tile's slanted edges
		// with a dot product.
		edgeNormals[0] = new Vector2();
		edgeNormals[1] = new Vector2();
		edgeNormals[0].setXY( 1, 1 );
		edgeNormals[0].normalize();
		edgeNormals[1].setXY( 1, -1 );
		edgeNormals[1].normalize();
	}

	/**
	 * Resource layout: a width byte, a height byte, width * height bytes of mapData row by row,
	 * then the same count for the type layer. Any exception is caught and printed, so the caller
	 * gets no failure signal and fields set before the error keep their new values.
	 */
	public final void loadMap( final String mapFile, final String tileSetFile )
	{
		this.poleX = 0;
		this.poleY = 0;
		
		try
		{
			this.drawingDisabled = false;
			tileset = Image.createImage( tileSetFile );
			DataInputStream data = new DataInputStream( this.getClass().getResourceAsStream( mapFile ) );
			// readByte is signed, so size or tile bytes above 127 come back negative.
			TileMap.mapWidth = data.readByte();
			TileMap.mapHeight = data.readByte();
			TileMap.worldWidth = TileMap.mapWidth * TileMap.tileWidth;
			// Rows sit halfTileHeight apart, the same spacing scrollToTile uses; e.g. 40 rows with
			// tileHeight 32 give 640 pixels.
			TileMap.worldHeight = TileMap.mapHeight * TileMap.halfTileHeight;
			TileMap.worldWidthHalf = FixedMath.toFixed( TileMap.worldWidth );
			TileMap.worldHeightHalf = FixedMath.multiply( FixedMath.toFixed( TileMap.worldHeight ), FixedMath.toFixed( 2 ) );
			TileMap.anchorSpaceWidth = TileMap.worldWidth - TileMap.viewWidth;
			TileMap.anchorSpaceHeight = TileMap.worldHeight - TileMap.viewHeight;
			TileMap.cameraX = 0;
			TileMap.cameraY = 0;
			System.out.println( "Map size: " + TileMap.mapWidth + "x" + TileMap.mapHeight );
			System.out.println( "Tile size: " + TileMap.tileWidth + "x" + TileMap.tileHeight );
			System.out.println( "World size: " + TileMap.worldWidth + "x" + TileMap.worldHeight );
			System.out.println( "View space size: " + TileMap.viewWidth + "x" + TileMap.viewHeight );
			System.out.println( "Half view space size: " + TileMap.viewWidthHalf + "x" + TileMap.viewHeightHalf );
			System.out.println( "View tiles: " + TileMap.viewTilesX + "x" + TileMap.viewTilesY );
			System.out.println( "Anchor space size: " + TileMap.anchorSpaceWidth + "x" + TileMap.anchorSpaceHeight );
			this.mapData = new int[TileMap.mapHeight][TileMap.mapWidth];
			this.tileTypes = new int[TileMap.mapHeight][TileMap.mapWidth];
			for ( int i = 0; i < TileMap.mapHeight; ++i )
				for ( int j = 0; j < TileMap.mapWidth; ++j )
					this.mapData[i][j] = data.readByte();
			// Cone tracking restarts on every load so counts from an earlier map are not kept.
			TileMap.coneCount = 0;
			TileMap.coneTiles = new Vector();
			for ( int i = 0; i < TileMap.mapHeight; ++i )
			{
				for ( int j = 0; j < TileMap.mapWidth; ++j )
				{
					// Called with (row, column); for some values mapTileType also writes a marker
					// into a row above, which was already converted, so that marker stays.
					this.tileTypes[i][j] = this.mapTileType( data.readByte(), i, j );
					if ( this.tileTypes[i][j] == 30 )
					{
						++TileMap.coneCount;
						TileMap.coneTiles.addElement( new IntPair( j, i ) );
					}
				}
			}
			data.close();
			// Both layers must be complete first: fillGroundTiles reads mapData and tileTypes, and
			// rebuildBuffer draws from them.
			this.fillGroundTiles();
			this.rebuildBuffer();
			System.out.println( "numberOfCones=" + TileMap.coneCount );
		}
		catch ( Exception exp )
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Both branches build a new buffer and TileView; only the second calls reset. With
	 * drawingDisabled set, the buffer is left undrawn.
	 */
	private void rebuildBuffer()
	{
		if ( mapBuffer == null )
		{
			mapBuffer = Image.createImage( viewTilesX * tileWidth, viewTilesY * halfTileHeight );
			bufferGraphics = mapBuffer.getGraphics();
			viewport = new TileView( viewTilesX, viewTilesY );
			if ( this.drawingDisabled )
				return;
			viewport.drawTiles( bufferGraphics, tileset, this );
		}
		else
		{
			mapBuffer = Image.createImage( viewTilesX * tileWidth, viewTilesY * halfTileHeight );
			bufferGraphics = mapBuffer.getGraphics();
			viewport = new TileView( viewTilesX, viewTilesY );
			viewport.reset();
			if ( this.drawingDisabled )
				return;
			viewport.drawTiles( bufferGraphics, tileset, this );
		}
	}

	/**
	 * Cells still typed 0 get 43 when their raw byte is 1 to 4, or 42 when it is in the listed
	 * set; the sets do not overlap, so at most one assignment applies and other cells stay 0.
	 */
	private void fillGroundTiles()
	{
		final int count = 0;
		for ( int y = 0; y < mapHeight; ++y )
		{
			for ( int x = 0; x < mapWidth; ++x )
			{
				final int tile = mapData[y][x];
				if ( tileTypes[y][x] == 0 )
				{
					if ( tile == 1 || tile == 2 || tile == 3 || tile == 4 )
						tileTypes[y][x] = 43;
					if ( 
						tile == 0 || 
						tile == 34|| 
						tile == 31|| 
						tile == 28|| 
						tile == 25|| 
						tile == 80|| 
						tile == 78|| 
						tile == 46|| 
						tile == 49|| 
						tile == 52|| 
						tile == 61|| 
						tile == 76|| 
						tile == 43|| 
						tile == 89 
					)
						tileTypes[y][x] = 42;
				}
			}
		}
	}

	/**
	 * x is the row and y the column as passed from loadMap. Each listed value returns a fixed
	 * type; unmatched values fall through to checks on the raw mapData byte and otherwise are
	 * returned unchanged.
	 */
	private int mapTileType( final int value, final int x, final int y )
	{
		int tileType = value;
		if ( value == 1 )
			return 1;
		if ( value == 2 )
			return 2;
		if ( value == 3 )
			return 3;
		if ( value == 4 )
			return 4;
		// Value 5 also stamps type 60 twelve rows up in the same column; paintObject's case 60
		// checks y + 12 to tie the two back together.
		if ( value == 5 )
		{
			// The stamp is skipped when the target row would be 0 or less.
			if ( x - 12 > 0 )
				tileTypes[x - 12][y] = 60;
			return 64;
		}
		if ( value == 6 )
		{
			if ( x - 8 > 0 )
				tileTypes[x - 8][y] = 61;
			return 65;
		}
		// Gives a value above 100, which paintObject draws as frame (value - 100) of the peoples
		// strip.
		if ( value == 8 )
			return 100 + RaceCanvas.randomInRange( 1, 6 );
		if ( value == 9 )
			return 30;
		if ( value == 10 )
			return 67;
		if ( value == 11 )
			return 69;
		if ( value == 12 )
			return 70;
		if ( value == 13 )
			return 68;
		if ( value == 14 )
			return 71;
		if ( value == 15 )
			return 72;
		if ( value == 16 )
			return 73;
		if ( value == 17 )
			return 74;
		if ( value == 18 )
			return 75;
		if ( value == 20 )
			return 80;
		if ( value == 21 )
		{
			if ( x - 6 > 0 )
				tileTypes[x - 6][y] = 62;
			return 66;
		}
		if ( value == 22 )
			return 76;
		if ( value == 23 )
			return 77;
		if ( value == 24 )
			return 78;
		if ( value == 25 )
			return 79;
		if ( value == 29 )
			return 9;
		if ( value == 30 )
			return 10;
		if ( value == 0 )
		{
			final int type = mapData[x][y];
			if ( type == 5 || type == 6 || type == 7 || type == 15 ||type == 16 || type == 17 )
				return 8;
		}
		if ( 93 <= mapData[x][y] && mapData[x][y] <= 97 )
			return 5;
		if ( mapData[x][y] == 98 )
			tileType = 7;
		return tileType;
	}

	/**
	 * Converts a tile to pixels and scales by (world - view) / world, so the far map edge lands on
	 * the furthest camera offset. Example: worldWidth 1280, viewWidth 240, tileWidth 64, tx 10: x
	 * = 640, cameraX = 640 * 1040 / 1280 = 520. Bounds accept tx == mapWidth and ty == mapHeight.
	 */
	public static void scrollToTile( final int tx, final int ty )
	{
		if ( tx < 0 || tx > mapWidth )
			throw new IllegalStateException( "Argument 'tileX' is out of map range. Missing value:" + tx );
		if ( ty < 0 || ty > mapHeight )
			throw new IllegalStateException( "Argument 'tileY' is out of map range. Missing value:" + ty );
		final int y = ty * halfTileHeight;
		final int x = tx * tileWidth;
		TileMap.cameraX = x * ( worldWidth - viewWidth ) / worldWidth;
		TileMap.cameraY = y * ( worldHeight - viewHeight ) / worldHeight;
		// Offsets within half a view of the origin snap to 0; with viewWidth 240, any cameraX
		// below 120 becomes 0.
		if ( TileMap.cameraX < viewWidthHalf )
			TileMap.cameraX = 0;
		if ( TileMap.cameraY < viewHeightHalf )
			TileMap.cameraY = 0;
	}

	/**
	 * Same scaling as scrollToTile applied to the sprite's pixel position, without the snap to 0.
	 */
	public static final void centerOnPlayer( final PlayerCar player )
	{
		TileMap.cameraX = player.sprite.posX * ( worldWidth - viewWidth ) / worldWidth;
		TileMap.cameraY = player.sprite.posY * ( worldHeight - viewHeight ) / worldHeight;
	}
	
	/**
	 * Order matters: the viewport scrolls and updates lastCol and lastRow before the buffer is
	 * placed at that tile's pixel origin.
	 */
	public final void paint( final Graphics g )
	{
		g.setColor( 255, 255, 255 );
		g.fillRect( 0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT );
		viewport.setPosition( this.cameraX, this.cameraY );
		viewport.scroll( this, tileset, g, bufferGraphics, mapBuffer );
		TileMap.cameraTileX = viewport.lastCol;
		TileMap.cameraTileY = viewport.lastRow;
		g.drawImage( mapBuffer, TileMap.cameraTileX * TileMap.tileWidth, TileMap.cameraTileY * TileMap.halfTileHeight, Graphics.TOP | Graphics.LEFT );
		// Cancels whatever translation the steps above left, putting the origin back at 0, 0
		// before the background pass.
		g.translate( -g.getTranslateX(), -g.getTranslateY() );
		viewport.drawBackground( g, this );
		// Restores a full-screen clip, since drawing calls in this class narrow the clip and do
		// not restore it.
		g.setClip( 0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT );
	}

	/**
	 * Must run before paintAt, which dereferences player and every actors entry.
	 */
	public final void setActors( final OpponentCar[] actors, final PlayerCar player )
	{
		this.player = player;
		this.actors = actors;
	}

	/**
	 * x is the tile column and y the row; each cone, the player and each opponent is drawn only on
	 * the call for its own tile.
	 */
	public final void paintAt( final Graphics g, final int x, final int y )
	{
		for ( int i = 0; i < coneCount; i++ )
		{
			if ( y == cones[i].posY && x == cones[i].posX )
				cones[i].paint( g );
		}
		if ( y == player.tileRow && x == player.tileCol )
			player.paint( g );
		for ( int i = 0; i < actors.length; ++i )
		{
			if ( y == actors[i].tileRow && x == actors[i].tileCol )
				actors[i].paint( g );
		}
	}

	/**
	 * Clips to the fixed size for each kind (96x144, 96x117, 64x82) before drawing; kinds other
	 * than 64, 65 and 66 are skipped.
	 */
	public final void paintTrees( final Graphics g )
	{
		for ( int i = 0; i < treeCount; i++ )
		{
			if ( treeKind[i] == 64 )
			{
				g.setClip( treeX[i], treeY[i], 96, 144 );
				g.drawImage( ImageCache.getGame( "img_tree1" ), treeX[i], treeY[i],
						Graphics.TOP | Graphics.LEFT );
			}
			else if ( treeKind[i] == 65 )
			{
				g.setClip( treeX[i], treeY[i], 96, 117 );
				g.drawImage( ImageCache.getGame( "img_tree2" ), treeX[i], treeY[i],
						Graphics.TOP | Graphics.LEFT);
			}
			else if ( treeKind[i] == 66 )
			{
				g.setClip( treeX[i], treeY[i], 64, 82 );
				g.drawImage( ImageCache.getGame( "img_tree3" ), treeX[i], treeY[i],
						Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	/**
	 * Strip images are drawn by clipping one cell and shifting the whole image left so the wanted
	 * frame falls inside the clip; e.g. objectID 3 shifts colectible_items.png left by 2 *
	 * tileWidth to show its third frame.
	 */
	public final void paintObject( final Graphics g, final int objectID, final int screenX, final int screenY, final int y, final int mapHeight2 )
	{
		if ( objectID > 0 && objectID < 5 )
		{
			this.spriteY = ( screenY - TileMap.tileHeight );
			this.spriteX = ( screenX );
			g.setClip( this.spriteX, this.spriteY, TileMap.tileWidth,
					TileMap.tileWidth + 1);
			g.drawImage( ImageCache.getGame( "/colectible_items.png" ), this.spriteX
					- ( objectID - 1 ) * TileMap.tileWidth,
					this.spriteY, Graphics.TOP | Graphics.LEFT );
		}
		else if ( objectID > 100 )
		{
			// offset is the frame index in peoples.png, each frame tileHeight wide; objectID 101
			// shifts by one frame.
			final int offset = objectID - 100;
			this.spriteY = ( screenY - ( TileMap.tileHeight + 6 ) );
			this.spriteX = ( screenX + TileMap.halfTileHeight );
			g.setClip( this.spriteX, this.spriteY, TileMap.tileHeight,
					TileMap.tileWidth + 6 );
			g.drawImage( ImageCache.getGame( "/peoples.png" ), this.spriteX - offset
					* TileMap.tileHeight, this.spriteY,
					Graphics.TOP | Graphics.LEFT );
		}
		else
		{
			switch ( objectID )
			{
				// Only sets spriteX and spriteY; nothing is drawn for this ID here.
				case 30:
				{
					this.spriteY = ( screenY - TileMap.tileHeight );
					this.spriteX = ( screenX );
					break;
				}
				case 60:
				{
					// Queues a tree when y + 12 >= mapHeight2. Twelve half-height rows equal 6 *
					// tileHeight, so the queued position matches where case 64 draws for the tile
					// twelve rows below.
					if ( y + 12 >= mapHeight2 )
					{
						treeY[treeCount] = screenY
								- ( ImageCache.getGame( "img_tree1" ).getHeight() + 3 )
								+ this.doubleTileHeight + 6
								* TileMap.tileHeight;
						treeX[treeCount] = screenX + TileMap.halfTileWidth
								- ImageCache.getGame( "img_tree1" ).getWidth() / 2;
						treeKind[treeCount] = 64;
						++treeCount;
						break;
					}
					break;
				}
				case 61:
				{
					// Same pattern as case 60 with an eight-row gap, 4 * tileHeight, matching case
					// 65.
					if ( y + 8 >= mapHeight2 )
					{
						treeY[treeCount] = screenY
								- ( ImageCache.getGame( "img_tree2" ).getHeight() + 1 )
								+ this.doubleTileHeight + 4
								* TileMap.tileHeight;
						treeX[treeCount] = screenX + TileMap.halfTileWidth
								- ImageCache.getGame( "img_tree2" ).getWidth() / 2;
						treeKind[treeCount] = 65;
						++treeCount;
						break;
					}
					break;
				}
				case 62:
				{
					// Six-row gap, 3 * tileHeight; doubleTileHeight plus 2 * tileHeight with the
					// full image height matches case 66's position shifted down three tile
					// heights.
					if ( y + 6 >= mapHeight2 )
					{
						treeY[treeCount] = screenY
								- ImageCache.getGame( "img_tree3" ).getHeight()
								+ this.doubleTileHeight + 2
								* TileMap.tileHeight;
						treeX[treeCount] = screenX - TileMap.halfTileWidth;
						treeKind[treeCount] = 66;
						++treeCount;
						break;
					}
					break;
				}
				case 64:
				{
					this.spriteY = ( screenY
							- ( ImageCache.getGame( "img_tree1" ).getHeight() + 3 ) + this.doubleTileHeight );
					this.spriteX = ( screenX + TileMap.halfTileWidth - ImageCache
							.getGame( "img_tree1" ).getWidth() / 2 );
					g.setClip( this.spriteX, this.spriteY, ImageCache.getGame(
							"img_tree1" ).getWidth(), ImageCache.getGame( "img_tree1" )
							.getHeight()
							+ 7 );
					g.drawImage( ImageCache.getGame( "img_tree1" ), this.spriteX,
							this.spriteY, Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 65:
				{
					this.spriteY = ( screenY
							- ( ImageCache.getGame( "img_tree2" ).getHeight() + 1 ) + this.doubleTileHeight );
					this.spriteX = ( screenX + TileMap.halfTileWidth - ImageCache
							.getGame( "img_tree2" ).getWidth() / 2 );
					g.setClip( this.spriteX, this.spriteY, ImageCache.getGame(
							"img_tree2" ).getWidth(), ImageCache.getGame( "img_tree2" )
							.getHeight() );
					g.drawImage( ImageCache.getGame( "img_tree2" ), this.spriteX,
							this.spriteY, Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 66:
				{
					this.spriteY = ( screenY - ( ImageCache.getGame( "img_tree3" ).getHeight() - TileMap.tileHeight ) );
					this.spriteX = ( screenX - TileMap.halfTileWidth );
					g.setClip( this.spriteX, this.spriteY, ImageCache.getGame(
							"img_tree3" ).getWidth(), ImageCache.getGame( "img_tree3" )
							.getHeight() );
					g.drawImage( ImageCache.getGame( "img_tree3" ), this.spriteX,
							this.spriteY, Graphics.TOP | Graphics.LEFT );
					break;
				}
				// Cases 67 to 75 draw one tileWidth square frame of elements32.png; frame index is
				// 1 for 67, 4 for 68, 2 for 69, 3 for 70 and 5 to 9 for 71 to 75.
				case 67:
				{
					this.spriteY = ( screenY - TileMap.tileHeight );
					this.spriteX = ( screenX );
					g.setClip( this.spriteX, this.spriteY, TileMap.tileWidth,
							TileMap.tileWidth );
					g.drawImage( ImageCache.getGame( "/elements32.png" ), this.spriteX
							- TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 68:
				{
					this.spriteY = ( screenY - TileMap.tileHeight );
					this.spriteX = ( screenX );
					g.setClip( this.spriteX, this.spriteY, TileMap.tileWidth,
							TileMap.tileWidth );
					g.drawImage( ImageCache.getGame( "/elements32.png" ), this.spriteX
							- 4 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 69:
				{
					this.spriteY = ( screenY - TileMap.tileHeight );
					this.spriteX = ( screenX );
					g.setClip( this.spriteX, this.spriteY, TileMap.tileWidth,
							TileMap.tileWidth );
					g.drawImage( ImageCache.getGame( "/elements32.png" ), this.spriteX
							- 2 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 70:
				{
					this.spriteY = ( screenY - TileMap.tileHeight );
					this.spriteX = ( screenX );
					g.setClip( this.spriteX, this.spriteY, TileMap.tileWidth,
							TileMap.tileWidth );
					g.drawImage( ImageCache.getGame( "/elements32.png" ), this.spriteX
							- 3 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 71:
				{
					this.spriteY = ( screenY - TileMap.tileHeight );
					this.spriteX = ( screenX );
					g.setClip( this.spriteX, this.spriteY, TileMap.tileWidth,
							TileMap.tileWidth );
					g.drawImage( ImageCache.getGame( "/elements32.png" ), this.spriteX
							- 5 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 72:
				{
					this.spriteY = ( screenY - TileMap.tileHeight );
					this.spriteX = ( screenX );
					g.setClip( this.spriteX, this.spriteY, TileMap.tileWidth,
							TileMap.tileWidth );
					g.drawImage( ImageCache.getGame( "/elements32.png" ), this.spriteX
							- 6 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 73:
				{
					this.spriteY = ( screenY - TileMap.tileHeight );
					this.spriteX = ( screenX );
					g.setClip( this.spriteX, this.spriteY, TileMap.tileWidth,
							TileMap.tileWidth );
					g.drawImage( ImageCache.getGame( "/elements32.png" ), this.spriteX
							- 7 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 74:
				{
					this.spriteY = ( screenY - TileMap.tileHeight );
					this.spriteX = ( screenX );
					g.setClip( this.spriteX, this.spriteY, TileMap.tileWidth,
							TileMap.tileWidth );
					g.drawImage( ImageCache.getGame( "/elements32.png" ), this.spriteX
							- 8 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 75:
				{
					this.spriteY = ( screenY - TileMap.tileHeight );
					this.spriteX = ( screenX );
					g.setClip( this.spriteX, this.spriteY, TileMap.tileWidth,
							TileMap.tileWidth );
					g.drawImage( ImageCache.getGame( "/elements32.png" ), this.spriteX
							- 9 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				// Cases 76 to 79 draw frames two tiles wide from elements64.png at shifts of 0, 2,
				// 4 and 6 tileWidths, bottom-aligned one tileHeight below the tile's screen Y.
				case 76:
				{
					this.spriteY = ( screenY - ( ImageCache.getGame( "/elements64.png" ).getHeight() - TileMap.tileHeight ) );
					this.spriteX = ( screenX - TileMap.halfTileWidth );
					g.setClip( this.spriteX, this.spriteY, 2 * TileMap.tileWidth,
							ImageCache.getGame( "/elements64.png" ).getHeight() );
					g.drawImage( ImageCache.getGame( "/elements64.png" ),
							this.spriteX, this.spriteY, Graphics.TOP
									| Graphics.LEFT );
					break;
				}
				case 77:
				{
					this.spriteY = ( screenY - ( ImageCache.getGame( "/elements64.png" ).getHeight() - TileMap.tileHeight ) );
					this.spriteX = ( screenX - TileMap.halfTileWidth );
					g.setClip( this.spriteX, this.spriteY, 2 * TileMap.tileWidth,
							ImageCache.getGame( "/elements64.png" ).getHeight() );
					g.drawImage( ImageCache.getGame( "/elements64.png" ),
							this.spriteX - 2 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 78:
				{
					this.spriteY = ( screenY - ( ImageCache.getGame( "/elements64.png" ).getHeight() - TileMap.tileHeight ) );
					this.spriteX = ( screenX - TileMap.halfTileWidth );
					g.setClip( this.spriteX, this.spriteY, 2 * TileMap.tileWidth,
							ImageCache.getGame( "/elements64.png" ).getHeight() );
					g.drawImage( ImageCache.getGame( "/elements64.png" ),
							this.spriteX - 4 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 79:
				{
					this.spriteY = ( screenY - ( ImageCache.getGame( "/elements64.png" ).getHeight() - TileMap.tileHeight ) );
					this.spriteX = ( screenX - TileMap.halfTileWidth );
					g.setClip( this.spriteX, this.spriteY, 2 * TileMap.tileWidth,
							ImageCache.getGame( "/elements64.png" ).getHeight() );
					g.drawImage( ImageCache.getGame( "/elements64.png" ),
							this.spriteX - 6 * TileMap.tileWidth, this.spriteY,
							Graphics.TOP | Graphics.LEFT );
					break;
				}
				case 80:
				{
					this.spriteY = ( screenY
							- ( ImageCache.getGame( "/startpole_1.png" ).getHeight() - 2 ) + this.doubleTileHeight );
					this.spriteX = ( screenX
							+ TileMap.halfTileWidth
							- ( ImageCache.getGame( "/startpole_1.png" ).getWidth() - 8 ) / 2 );
					g.setClip( this.spriteX, this.spriteY, ImageCache.getGame(
							"/startpole_1.png" ).getWidth(), ImageCache.getGame(
							"/startpole_1.png" ).getHeight() );
					g.drawImage( ImageCache.getGame( "/startpole_1.png" ),
							this.spriteX, this.spriteY, Graphics.TOP
									| Graphics.LEFT );
					// Records where the pole was drawn so other code can read poleX and poleY.
					this.poleX = spriteX;
					this.poleY = spriteY;
					break;
				}
			}
		}
	}

	// Picks the isometric tile under a fixed-point position by testing it against the tile's diagonal edges.
	public static final int[] getTileCoords( final Vector2 position )
	{
		final int[] result = new int[2];
		final int delta[] = new int[2];
		final Vector2 prevPos = new Vector2();
		final Vector2 diff = new Vector2();
		// Column comes from x / tileWidth; the row is counted in half steps, so it is doubled and
		// always even before any neighbor adjustment.
		final int tileCoordX = ( FixedMath.toInt( position.x ) / tileWidth );
		final int tileCoordY = 2 * ( FixedMath.toInt( position.y ) / tileWidth );
		// Reference point is the cell origin offset by tileHeight on both axes, against which the
		// position is measured.
		prevPos.setXY( ( tileCoordX * tileWidth ) + TileMap.tileHeight,
				( ( tileCoordY / 2 ) * tileWidth ) + TileMap.tileHeight );
		diff.subtract( position, prevPos );
		// Projections onto the two diagonals; a tile counts as hit when both lie within plus or
		// minus Constants.halfExtent.
		delta[0] = diff.dot( edgeNormals[0] );
		delta[1] = diff.dot( edgeNormals[1] );
		if ( FixedMath.abs( delta[0] ) <= Constants.halfExtent && FixedMath.abs( delta[1] ) <= Constants.halfExtent )
		{
			result[0] = tileCoordX;
			result[1] = tileCoordY;
			return result;
		}
		// Past one diagonal edge, the position belongs to a neighbor on an adjacent odd row, so
		// the row moves by one and the column by 0 or -1.
		if ( delta[0] < -Constants.halfExtent && FixedMath.abs( delta[1] ) <= Constants.halfExtent )
		{
			result[0] = tileCoordX - 1;
			result[1] = tileCoordY - 1;
			return result;
		}
		if ( FixedMath.abs( delta[0] ) <= Constants.halfExtent && delta[1] < -Constants.halfExtent )
		{
			result[0] = tileCoordX - 1;
			result[1] = tileCoordY + 1;
			return result;
		}
		if ( FixedMath.abs( delta[0] ) <= Constants.halfExtent && delta[1] > Constants.halfExtent )
		{
			result[0] = tileCoordX;
			result[1] = tileCoordY - 1;
			return result;
		}
		if ( delta[0] > Constants.halfExtent && FixedMath.abs( delta[1] ) <= Constants.halfExtent )
		{
			result[0] = tileCoordX;
			result[1] = tileCoordY + 1;
			return result;
		}
		// When both projections exceed halfExtent no case matches and result is returned as {0,
		// 0}.
		return result;
	}
	
	/**
	 * No bounds check; row or column outside the grid throws ArrayIndexOutOfBoundsException.
	 */
	public final int getMapData( final int row, final int column )
	{
		return mapData[row][column];
	}

	public final int getTileType( final int row, final int column )
	{
		return tileTypes[row][column];
	}
	
	/**
	 * Takes (column, row) and clamps only negative indices to 0; indices past the far edge still
	 * throw.
	 */
	public final int getTileTypeClamped( final int x, final int y )
	{
		return tileTypes[( y < 0 ) ? 0 : y][( x < 0 ) ? 0 : x];
	}

	/**
	 * Takes (column, row); fillGroundTiles is not rerun, so the cell stays type 0.
	 */
	public final void clearTile( final int x, final int y )
	{
		tileTypes[y][x] = 0;
	}
}
