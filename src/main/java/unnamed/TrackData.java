package unnamed;

/**
 * Holds the start grid, waypoints, sign transforms and cones of one track. Start positions are in
 * tiles until the update methods convert them.
 */
public final class TrackData {
	private Vector2[] opponentStarts;
	public Vector2 playerStart;
	
	/** The number of waypoints of the current track. */
	public int waypointCount;
	
	/** All (x,y) waypoints of the current track, in tiles. */
	public int[][] waypoints;
	
	/** The road sign's transform for each sign of the current track. */
	public int[] signTransforms;
	
	private Vector2[] conePositions;
	
	/**
	 * Create the start grid of a race.
	 * @param opponentCount the number of opponents starting the race.
	 */
	public TrackData(int opponentCount) {
		// The grid size is fixed here. setStartGrid writes entries 0 to 2 whenever the grid is not
		// empty, so a non-empty grid needs at least three.
		this.opponentStarts = new Vector2[opponentCount];
		
		for (int i = 0; i < this.opponentStarts.length; i++)
			this.opponentStarts[i] = new Vector2();

		this.playerStart = new Vector2();
	}
	
	/**
	 * Positions the player's start and the first three opponents' starts on the grid
	 * of the track specified.
	 * @param track
	 */
	public final void setStartGrid(int track) {
		// A track outside 0 to 9 leaves every start position as it was.
		switch (track) {
		case 0:
			this.playerStart.setXY(11,65);
			if (this.opponentStarts.length > 0) {
				this.opponentStarts[0].setXY(11,69);
				this.opponentStarts[1].setXY(13,69);
				this.opponentStarts[2].setXY(13,73);
			}
			break;
		case 1:
			this.playerStart.setXY(15,59);
			if (this.opponentStarts.length > 0) {
				this.opponentStarts[0].setXY(15,63);
				this.opponentStarts[1].setXY(17,63);
				this.opponentStarts[2].setXY(17,67);
			}
			break;
		case 2:
			this.playerStart.setXY(14,57);
			if (this.opponentStarts.length > 0) {
				this.opponentStarts[0].setXY(14,61);
				this.opponentStarts[1].setXY(16,61);
				this.opponentStarts[2].setXY(16,65);
			}
			break;
		case 3:
			this.playerStart.setXY(10,75);
			if (this.opponentStarts.length > 0) {
				this.opponentStarts[0].setXY(10,79);
				this.opponentStarts[1].setXY(12,79);
				this.opponentStarts[2].setXY(12,83);
			}
			break;
		case 4:
			this.playerStart.setXY(31,47);
			if (this.opponentStarts.length > 0) {
				this.opponentStarts[0].setXY(29,39);
				this.opponentStarts[1].setXY(29,43);
				this.opponentStarts[2].setXY(31,43);
			}
			break;
		case 5:
			this.playerStart.setXY(40,29);
			if (this.opponentStarts.length > 0) {
				this.opponentStarts[0].setXY(38,29);
				this.opponentStarts[1].setXY(38,25);
				this.opponentStarts[2].setXY(40,33);
			}
			break;
		case 6:
			this.playerStart.setXY(52,41);
			this.opponentStarts[0].setXY(50,33);
			this.opponentStarts[1].setXY(50,37);
			this.opponentStarts[2].setXY(52,37);
			break;
		case 7:
			this.playerStart.setXY(52,41);
			if (this.opponentStarts.length > 0) {
				this.opponentStarts[0].setXY(50,33);
				this.opponentStarts[1].setXY(50,37);
				this.opponentStarts[2].setXY(52,37);
			}
			break;
		case 8:
			this.playerStart.setXY(49,65);
			if (this.opponentStarts.length > 0) {
				this.opponentStarts[0].setXY(47,57);
				this.opponentStarts[1].setXY(47,61);
				this.opponentStarts[2].setXY(49,61);
			}
			break;
		case 9:
			this.playerStart.setXY(39,37);
			if (this.opponentStarts.length > 0) {
				this.opponentStarts[0].setXY(37,29);
				this.opponentStarts[1].setXY(37,33);
				this.opponentStarts[2].setXY(39,33);
			}
			break;
		}
	}
	
	/**
	 * Load the waypoints of a track and scroll the map to its start.
	 * @param track
	 */
	public final void loadWaypoints(int track) {
		// A track outside 0 to 9 keeps the previous waypoints and signs.
		switch (track) {
		case 0:
			// Waypoints are (column, row) tile pairs in driving order. The first lies next to the
			// player's start.
			this.waypoints = new int[][] {
				{10,66},
				{ 9,64},
				{ 7,56},
				{ 7,49},
				{11,36},
				{20,16},
				{24,13},
				{28,21},
				{27,33},
				{18,47},
				{17,57},
				{21,68},
				{16,77},
				{13,74}
			};
			this.signTransforms = new int[] {0,2,5,3,1,3,6,0};
			break;
		case 1:
			this.waypoints = new int[][] {
				{14,60},
				{10,53},
				{ 3,41},
				{ 4,31},
				{13,12},
				{18,14},
				{33,42},
				{32,57},
				{24,74},
				{18,71}
			};
			this.signTransforms = new int[] {0,2,5,3,6,0};
			TileMap.scrollToTile(15,59);
			break;
		case 2:
			this.waypoints = new int[][] {
				{13,58},
				{ 9,51},
				{ 6,46},
				{ 3,39},
				{ 4,29},
				{10,17},
				{18,24},
				{25,15},
				{31,25},
				{29,40},
				{32,54},
				{29,67},
				{24,75},
				{19,70}
			};
			this.signTransforms = new int[] {0,2,5,3,1,3,3,0};
			TileMap.scrollToTile(14,57);
			break;
		case 3:
			this.waypoints = new int[][] {
				{ 9,76},
				{ 5,70},
				{ 4,66},
				{ 4,60},
				{29, 5},
				{46,40},
				{41,50},
				{32,42},
				{17,65},
				{25,82},
				{18,95}
			};
			this.signTransforms = new int[] {0,2,5,3,6,2,1,3,4,0};
			TileMap.scrollToTile(10,75);
			break;
		case 4:
			this.waypoints = new int[][] {
				{30,43},
				{28,38},
				{23,32},
				{17,38},
				{ 9,52},
				{ 5,41},
				{ 9,27},
				{19, 7},
				{24, 8},
				{33,27},
				{38,43},
				{38,51}
			};
			this.signTransforms = new int[] {0,2,5,3,6,2,1,3,4,0};
			TileMap.scrollToTile(31,53);
			break;
		case 5:
			this.waypoints = new int[][] {
				{42,36},
				{32,19},
				{29,22},
				{10,60},
				{10,74},
				{17,91},
				{21,89},
				{21,77},
				{20,70},
				{20,58},
				{26,62},
				{33,67},
				{35,59},
				{34,55},
				{30,47},
				{30,36},
				{35,37},
				{43,55},
				{49,56},
				{47,42}
			};
			this.signTransforms = new int[] {0,2,5,3,6,2,1,3,4,0};
			TileMap.scrollToTile(41,26);
			break;
		case 6:
			this.waypoints = new int[][] {
				{53,41},
				{44,22},
				{40,14},
				{33,13},
				{23,38},
				{18,37},
				{11,25},
				{ 4,27},
				{ 6,42},
				{17,71},
				{24,68},
				{35,40},
				{41,42},
				{47,60},
				{54,57}
			};
			this.signTransforms = new int[] {0,2,5,3,6,2,1,3,4,0};
			TileMap.scrollToTile(52,41);
			break;
		case 7:
			this.waypoints = new int[][] {
				{53,39},
				{44,20},
				{40,12},
				{33,12},
				{23,38},
				{15,34},
				{11,25},
				{ 4,27},
				{ 6,42},
				{17,71},
				{27,90},
				{32,80},
				{28,63},
				{35,40},
				{41,42},
				{47,60},
				{54,57}
			};
			this.signTransforms = new int[] {0,2,5,3,6,2,1,3,4,0};
			TileMap.scrollToTile(54,35);
			break;
		case 8:
			this.waypoints = new int[][] {
				{50,63},
				{44,52},
				{44,50},
				{46,38},
				{53,25},
				{51,11},
				{45,13},
				{39,28},
				{33,24},
				{27, 9},
				{18,13},
				{19,28},
				{26,38},
				{24,53},
				{16,66},
				{17,83},
				{25,84},
				{32,65},
				{38,66},
				{44,81},
				{51,79}
			};
			this.signTransforms = new int[] {0,2,5,3,6,2,1,3,4,0};
			TileMap.scrollToTile(49,65);
			break;
		case 9:
			this.waypoints = new int[][] {
				{36,26},
				{27,10},
				{21, 9},
				{21,20},
				{26,28},
				{24,42},
				{17,42},
				{11,26},
				{ 4,27},
				{ 6,43},
				{26,84},
				{32,87},
				{31,76},
				{27,69},
				{28,56},
				{34,55},
				{43,75},
				{50,74},
				{52,67}
			};
			this.signTransforms = new int[] {0,2,5,3,6,2,1,3,4,0};
			TileMap.scrollToTile(39,33);
			break;
		}
		
		// The count always matches the array just loaded.
		this.waypointCount = this.waypoints.length;
	}
	
	/**
	 * Returns an opponent's start position at the given index position.
	 * @param index the position within the opponentStarts array to retrieve.
	 * @return the start position at the given index on the grid.
	 */
	public final Vector2 getOpponentStart(int index) {
		return this.opponentStarts[index];
	}
	
	/**
	 * Returns a cone's position at the given index position.
	 * @param index the position within the conePositions array to retrieve.
	 * @return the cone's position at the given index on the track.
	 */
	public final Vector2 getConePosition(int index) {
		return this.conePositions[index];
	}
	
	/**
	 * Converts the opponent's start position at the given index position from tile
	 * units to screen units.
	 * @param index the position within the opponentStarts array to update.
	 */
	public final void updateOpponentStart(int index) {
		// x becomes x * tileWidth + 5. y becomes y * tileHeight / 2 / verticalDivisor, since rows
		// step by half a tile. Converting twice would scale twice, so call this once per
		// setStartGrid.
		this.opponentStarts[index].x = FixedMath.add(FixedMath.multiply(this.opponentStarts[index].x,FixedMath.fromInt(Constants.tileWidth)),FixedMath.fromInt(5));
		this.opponentStarts[index].y = FixedMath.divide(FixedMath.multiply(this.opponentStarts[index].y,FixedMath.fromInt(Constants.tileHeight)),FixedMath.fromInt(2));
		this.opponentStarts[index].y = FixedMath.divide(this.opponentStarts[index].y,Constants.verticalDivisor);
	}
	
	/**
	 * Converts the player's start position from tile units to screen units.
	 */
	public final void updatePlayerStart() {
		// The same conversion as updateOpponentStart. It is likewise meant to run once per
		// setStartGrid.
		this.playerStart.x = FixedMath.add(FixedMath.multiply(this.playerStart.x,FixedMath.fromInt(Constants.tileWidth)),FixedMath.fromInt(5));
		this.playerStart.y = FixedMath.divide(FixedMath.multiply(this.playerStart.y,FixedMath.fromInt(Constants.tileHeight)),FixedMath.fromInt(2));
		this.playerStart.y = FixedMath.divide(this.playerStart.y,Constants.verticalDivisor);
	}
	
	public final void buildConePositions() {
		// One cone per entry of TileMap.coneTiles. coneCount must not exceed that vector's size.
		this.conePositions = new Vector2[TileMap.coneCount];
		
		for (int i = 0; i < this.conePositions.length; i++) {
			int tx = ((IntPair) TileMap.coneTiles.elementAt(i)).x;
			int ty = ((IntPair) TileMap.coneTiles.elementAt(i)).y;
			
			// Even rows place the cone at the tile's centre and odd rows half a tile further
			// right. y is (ty + 1) * tileWidth / 2. With tileWidth 20, tile (3, 4) gives (70, 50)
			// and tile (3, 5) gives (80, 60).
			this.conePositions[i] = new Vector2();
			// Odd rows are shifted by half a tile
			if (ty % 2 == 0)
				this.conePositions[i].setXY(tx*Constants.tileWidth+Constants.tileWidth/2,(ty+1)*Constants.tileWidth/2);
			else if (ty % 2 == 1)
				this.conePositions[i].setXY(tx*Constants.tileWidth+Constants.tileWidth,(ty+1)*Constants.tileWidth/2);
			
			// The cone is then moved 1 left and 5 up from that point.
			this.conePositions[i].x = FixedMath.subtract(this.conePositions[i].x,FixedMath.fromInt(1));
			this.conePositions[i].y = FixedMath.subtract(this.conePositions[i].y,FixedMath.fromInt(5));
		}
	}
}
