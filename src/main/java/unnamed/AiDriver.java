/*
 * Keeps cars out of solid map cells and off the world borders, applies tile effects such as
 * pickups, lap markers and pit triggers, and resolves car-to-car and car-to-item contacts. Each
 * frame, update (player) or updateRacer (opponents) first pushes the car center out of a solid
 * cell. It then clamps the car inside the world when it nears a border, and slides each corner out
 * of its cell along one of the walker's diagonals. The push direction comes from pickSide and is
 * swapped when isBlocked finds the neighbouring cell on that side solid too. The collision methods
 * reuse preallocated Contact objects and the shared rate, so one caller at a time suits this
 * object.
 */
package unnamed;

import game.IsoRace;

public final class AiDriver {
    
	private Game game;
    public static byte[] padding = new byte[]{0x00, 0x00, 0x00};
	private Walker path;
	private ImpulseSolver resolver;
	private ContactSolver carCollider;
	private ChainSolver tileCollider;
	/**
	 * Two preallocated contacts that solvePair fills for each car pair; they are reused across
	 * every pair and frame.
	 */
	private Contact[] contacts;
	/**
	 * Single scratch contact for item checks, overwritten for each item.
	 */
	private Contact contact;
	/**
	 * Fixed-point 1.0, passed unchanged to every resolver call.
	 */
	private int rate = FixedMath.fromString("1.0");
	/**
	 * Lap count above which handleTile stops rebuilding text.
	 */
	public int limit;
	/**
	 * Decimal digits of the current lap, rebuilt when a 0x08 tile is crossed; lap 12 gives
	 * {'1','2'}.
	 */
	public char[] text;
	/**
	 * Set to 10 by tiles 0x28 and 0x29, which also set state to 0 or 1 respectively.
	 */
	public int timer;
	public int state;
	public int[] signTransforms;
	/**
	 * Set by a 0x05 event, cleared at the start of update and read at its end to start a pit stop.
	 */
	private boolean dirty = false;
	public int bounces = 0;
	public int hits = 0;
    public static int frames;
    public static int steps;
    /**
     * Raised by 100 for each 0x04 pickup; being static, it is shared by all instances.
     */
    public static int moveCount;
	
	/**
	 * Creates the solvers, scratch contacts and walker once, so none of them is created per frame.
	 */
	public AiDriver(Game game) {
        this.game = game;
        this.resolver = new ImpulseSolver();
        this.carCollider = new ContactSolver();
        this.tileCollider = new ChainSolver();
        this.contacts = new Contact[2];
        this.contact = new Contact();
        for (int i = 0; i < this.contacts.length; i++) {
            this.contacts[i] = new Contact();
        }
        this.path = new Walker();
	}

	/**
	 * Center-level pass: when the car's center cell is solid, moves the whole car one
	 * WALL_DISTANCE along a diagonal of that cell and removes its velocity along it; corners are
	 * handled afterwards by applySteer.
	 */
	private void chooseSteer(TileMap map, Walker walk, Player player, int x, int y) {
        int tile = map.getTileTypeClamped(x, y);
        // tile 0x2b and every tile above 0x40 is solid
        if (tile == 0x2b || tile > 0x40) {
            walk.setCellCenter(x, y, Constants.TILE_SIZE);
            int dir;
            int[] sides = new int[2];
            Vector2 displacement = new Vector2();
            Vector2 correction = new Vector2();
            
            displacement.subtract(player.position, walk.position);
            // With true, pickSide reads the car center, so the 1000 index is never used.
            dir = pickSide(1000, walk, player, displacement, sides, true);
            // If the neighbour in the chosen direction is also solid, the other candidate from
            // sides is taken; a dir that is in neither slot falls to sides[0].
            if (isBlocked(dir, x, y, map)) {
                if (dir == sides[0]) {
                    dir = sides[1];
                } else {
                    dir = sides[0];
                }
            }
            
            moveAway(player, walk, dir, correction);
        }
	}

	/**
	 * Corner-level pass for corner idx: stores the cell type in dirs, and when the cell is solid
	 * marks pressed and slides the corner back until its projection on the chosen diagonal equals
	 * WALL_DISTANCE.
	 */
	private void applySteer(int idx, TileMap map, Walker walk, Player player, int x, int y) {
        int tile = map.getTileTypeClamped(x, y);
        player.dirs[idx] = tile;
        walk.setCellCenter(x, y, Constants.TILE_SIZE);
        
        // For flipped cars the cell center is stored in whole units, with y divided by Y_SCALE,
        // and corner cells also trigger items and events; the cast requires the car to be a
        // PlayerCar.
        if (player.flipped) {
            player.corners[idx][0] = FixedMath.toInt(walk.position.x);
            player.corners[idx][1] = FixedMath.toInt(FixedMath.div(walk.position.y, Constants.Y_SCALE));
            handleItem(tile, map, (PlayerCar) player, x, y);
            onEvent(tile);
        }
        
        if (tile == 0x2b || tile > 0x40) {
            player.pressed[idx] = true;
            int side;
            int[] sides = new int[2];
            Vector2 displacement = new Vector2();
            Vector2 correction = new Vector2();
            
            displacement.subtract(player.cornerPoints[idx], walk.position);
            side = pickSide(idx, walk, player, displacement, sides, false);
            if (isBlocked(side, x, y, map)) {
                if (side == sides[0]) {
                    side = sides[1];
                } else {
                    side = sides[0];
                }
            }
            turnAway(side, player, walk, displacement, correction);
        } else {
            player.pressed[idx] = false;
        }
	}

	/**
	 * Finds the neighbour of cell (x, y) in direction dirIdx on a grid whose odd rows are shifted,
	 * so the column step depends on row parity. On (4,6), direction 0 gives (4,7); on (4,7) it
	 * gives (5,8). Returns true when that neighbour is solid.
	 */
	private static boolean isBlocked(int dirIdx, int x, int y, TileMap map) {
        int[] t = new int[2];
        
        if (y % 2 == 0) {
            switch (dirIdx) {
                case 0:
                    t[0] = x;
                    t[1] = y + 1;
                    break;
                case 1:
                    t[0] = x;
                    t[1] = y - 1;
                    break;
                case 2:
                    t[0] = x - 1;
                    t[1] = y + 1;
                    break;
                case 3:
                    t[0] = x - 1;
                    t[1] = y - 1;
                    break;
            }
        } else if (y % 2 == 1) {
            switch (dirIdx) {
                case 0:
                    t[0] = x + 1;
                    t[1] = y + 1;
                    break;
                case 1:
                    t[0] = x + 1;
                    t[1] = y - 1;
                    break;
                case 2:
                    t[0] = x;
                    t[1] = y + 1;
                    break;
                case 3:
                    t[0] = x;
                    t[1] = y - 1;
                    break;
            }
        }
        
        int check = map.getTileTypeClamped(t[0], t[1]);
        if (check != 0x2b && check <= 0x40) {
            return false;
        }
        return true;
	}

	/**
	 * Returns 0 when the tested point has larger x and y than the cell center, 1 for larger x and
	 * smaller y, 2 for smaller x and larger y, 3 for smaller on both axes; a tie on either axis
	 * leaves 0. Also fills sides with the fallbacks, chosen by the sign of displacement on each
	 * diagonal: sides[0] is 0 or 3 and sides[1] is 1 or 2.
	 */
	private static int pickSide(int idx, Walker walk, Player player, Vector2 displacement, int[] sides, boolean useCenter) {
        int side = 0;
        int px, py;
        
        if (useCenter) {
            px = player.position.x;
            py = player.position.y;
        } else {
            px = player.cornerPoints[idx].x;
            py = player.cornerPoints[idx].y;
        }
        
        for (int i = 0; i < 2; i++) {
            if (displacement.dot(walk.diagonals[i]) >= 0) {
                sides[i] = i;
            } else {
                sides[i] = 3 - i;
            }
        }
      
        if (walk.position.x < px && walk.position.y < py) {
            side = 0;
        } else if (walk.position.x < px && walk.position.y > py) {
            side = 1;
        } else if (walk.position.x > px && walk.position.y < py) {
            side = 2;
        } else if (walk.position.x > px && walk.position.y > py) {
            side = 3;
        }
        return side;
	}

	/**
	 * Moves the car along diagonal dirIdx by WALL_DISTANCE minus the corner's current projection,
	 * so a projection of 2 against a distance of 5 moves it by 3. It then subtracts (v·d)d from
	 * the velocity, which removes the velocity component along that diagonal.
	 */
	private static void turnAway(int dirIdx, Player player, Walker walk, Vector2 displacement, Vector2 correction) {
        int proj = displacement.dot(walk.diagonals[dirIdx]);
        player.position.addInPlace(walk.diagonals[dirIdx].scaled(FixedMath.sub(Constants.WALL_DISTANCE, proj)));
        correction.scaleFrom(player.velocity.dot(walk.diagonals[dirIdx]), walk.diagonals[dirIdx]);
        player.velocity.subtractInPlace(correction);
	}

	/**
	 * Unlike turnAway, shifts by the full WALL_DISTANCE however deep the center sits, then removes
	 * velocity along the diagonal the same way.
	 */
	private static void moveAway(Player player, Walker walk, int dirIdx, Vector2 correction) {
        player.position.addInPlace(walk.diagonals[dirIdx].scaled(Constants.WALL_DISTANCE));
        correction.scaleFrom(player.velocity.dot(walk.diagonals[dirIdx]), walk.diagonals[dirIdx]);
        player.velocity.subtractInPlace(correction);
	}

	/**
	 * Player frame step. Center tile effects run before any push moves the car. Clearing dirty
	 * first means only this frame's 0x05 events can start the pit stop at the end.
	 */
	public final void update(TileMap map, PlayerCar car) {
        dirty = false;
        int[] tile = TileMap.getTileCoords(car.position);
        handleTile(car, map, tile[0], tile[1]);
        // tileCol and tileRow keep the center cell as it was before any push.
        car.tileCol = tile[0];
        car.tileRow = tile[1];
        chooseSteer(map, this.path, car, tile[0], tile[1]);
        if (isNearEdge(car)) {
            for (int i = 0; i < car.cornerOffsets.length; i++) {
                pushFromEdge(i, car);
            }
        }
        for (int i = 0; i < car.cornerOffsets.length; i++) {
            tile = TileMap.getTileCoords(car.cornerPoints[i]);
            applySteer(i, map, this.path, car, tile[0], tile[1]);
        }
        if (dirty) {
            // A pit stop already in progress is not restarted.
            if (!car.pitting) {
                car.startPitStop();
            }
        }
	}

	/**
	 * Cheap gate on the center that makes the per-corner border checks run only when needed. The
	 * car counts as near when it lies within EDGE_MARGIN plus density of any border of the
	 * 0..worldWidthHalf by 0..worldHeightHalf area.
	 */
	private static boolean isNearEdge(Player player) {
        if (player.position.x < Constants.EDGE_MARGIN + player.density || player.position.y < Constants.EDGE_MARGIN + player.density ||
            player.position.x > TileMap.worldWidthHalf - Constants.EDGE_MARGIN - player.density ||
            player.position.y > TileMap.worldHeightHalf - Constants.EDGE_MARGIN - player.density) {
            return true;
        }
        return false;
	}

	/**
	 * Because of the else-if chain, only the first violated border is corrected for each corner.
	 * The push equals the overshoot: a corner 4 units left of EDGE_MARGIN moves the car right by
	 * 4. Velocity on that axis is set to zero.
	 */
	private static void pushFromEdge(int idx, Player player) {
        if (player.cornerPoints[idx].x < Constants.EDGE_MARGIN) {
            int push = Constants.EDGE_MARGIN - player.cornerPoints[idx].x;
            player.position.x += push;
            player.velocity.x = 0;
        } else if (player.cornerPoints[idx].y < Constants.EDGE_MARGIN) {
            int push = Constants.EDGE_MARGIN - player.cornerPoints[idx].y;
            player.position.y += push;
            player.velocity.y = 0;
        } else if (player.cornerPoints[idx].x > TileMap.worldWidthHalf - Constants.EDGE_MARGIN) {
            int push = player.cornerPoints[idx].x - TileMap.worldWidthHalf + Constants.EDGE_MARGIN;
            player.position.x -= push;
            player.velocity.x = 0;
        } else if (player.cornerPoints[idx].y > TileMap.worldHeightHalf - Constants.EDGE_MARGIN) {
            int push = player.cornerPoints[idx].y - TileMap.worldHeightHalf + Constants.EDGE_MARGIN;
            player.position.y -= push;
            player.velocity.y = 0;
        }
	}

	/**
	 * Opponent version of update: the same center, border and corner passes, but no center tile
	 * effects, no tileCol/tileRow and no pit stop.
	 */
	public final void updateRacer(TileMap map, OpponentCar opponent) {
        int[] tile = TileMap.getTileCoords(opponent.position);
        chooseSteer(map, this.path, opponent, tile[0], tile[1]);
        if (isNearEdge(opponent)) {
            for (int i = 0; i < opponent.cornerOffsets.length; i++) {
                pushFromEdge(i, opponent);
            }
        }
        for (int i = 0; i < opponent.cornerOffsets.length; i++) {
            tile = TileMap.getTileCoords(opponent.cornerPoints[i]);
            applySteer(i, map, this.path, opponent, tile[0], tile[1]);
        }
	}

	/**
	 * Tile effects under the car center: items and events first, then the markers. 0x28 and 0x29
	 * set timer and state, and 0x08, 0x09 and 0x0a are reported to passTile.
	 */
	private void handleTile(PlayerCar car, TileMap map, int x, int y) {
        int tile = map.getTileTypeClamped(x, y);
        handleItem(tile, map, car, x, y);
        onEvent(tile);
        switch (tile) {
            case 0x28:
                timer = 10;
                state = 0;
                return;
            case 0x29:
                timer = 10;
                state = 1;
                return;
            case 0x08:
                car.passTile(tile);
                // Once car.lap exceeds limit, text keeps its last value.
                if (car.lap > limit) {
                    return;
                }
                text = new StringBuffer().append("").append(car.lap).toString().toCharArray();
                return;
            case 0x09:
                car.passTile(tile);
                return;
            case 0x0a:
                car.passTile(tile);
                return;
        }
	}

	/**
	 * Only 0x05 has an effect: it counts a bounce and sets dirty, which update turns into a pit
	 * stop; 0x07 and 0x2a are accepted and ignored.
	 */
	private void onEvent(int tile) {
        switch (tile) {
            case 0x05:
                bounces++;
                dirty = true;
                break;
            case 0x07:
            case 0x2a:
                break;
        }
	}

	/**
	 * Takes a pickup by clearing its cell and setting pickedUp. 0x04 adds 100 to moveCount. 0x02
	 * starts a boost, but the tile stays in place while the car is boosting. 0x03 adds 2000 fuel
	 * only below 8000, so at 7999 it is taken and at 8000 it stays. Sound plays only when
	 * IsoRace.cfg_sound is set.
	 */
	private void handleItem(int tile, TileMap map, PlayerCar car, int x, int y) {
        switch (tile) {
            case 0x04:
                if (IsoRace.cfg_sound) {
                    game.playSound();
                }
                map.clearTile(x, y);
                moveCount += 100;
                car.pickedUp = true;
                return;
            case 0x02:
                if (car.boosting) {
                    return;
                }
                if (IsoRace.cfg_sound) {
                    game.playSound();
                }
                map.clearTile(x, y);
                car.startBoost();
                car.pickedUp = true;
                return;
            case 0x03:
                if (car.fuel < 8000) {
                    if (IsoRace.cfg_sound) {
                        game.playSound();
                    }
                    map.clearTile(x, y);
                    car.addFuel(2000);
                    car.pickedUp = true;
                    return;
                }
                break;
            default:
                return;
        }
	}

	/**
	 * isClose is the broad test; solve then fills the shared contact, and collides compares it
	 * with CONTACT_THRESHOLD. Each hit raises hits and applies a tangent response.
	 */
	public final void checkPickups(PlayerCar car, ImageSprite[] items) {
        for (int i = 0; i < items.length; i++) {
            if (tileCollider.isClose(car, items[i])) {
                tileCollider.solve(this.contact, car, items[i], 0);
                if (tileCollider.collides(this.contact, Constants.CONTACT_THRESHOLD)) {
                    hits++;
                    resolver.solveTangent(this.contact, rate);
                }
            }
        }
	}

	/**
	 * Tests the player against each opponent, then every unordered opponent pair once; j starts at
	 * i + 1, so 4 opponents give 6 pairs. Each of the two contacts is resolved on its own, so one
	 * pair can get two impulses per frame. Only player contacts call enterDrift.
	 */
	public final void checkCollisions(PlayerCar car, OpponentCar[] npcs) {
        for (int i = 0; i < npcs.length; i++) {
            
            if (carCollider.isClose(car, npcs[i])) {
                carCollider.solvePair(this.contacts, car, npcs[i], 0);
                for (int j = 0; j < this.contacts.length; j++) {
                    if (carCollider.collides(this.contacts[j], Constants.CONTACT_THRESHOLD)) {
                        car.enterDrift();
                        resolver.applyImpulse(this.contacts[j], rate);
                        car.bumped = true;
                        npcs[i].bumped = true;
                    }
                }
            }
        }
        for (int i = 0; i < npcs.length; i++) {
            for (int j = i + 1; j < npcs.length; j++) {
                if (carCollider.isClose(npcs[i], npcs[j])) {
                    carCollider.solvePair(this.contacts, npcs[i], npcs[j], 0);
                    for (int k = 0; k < this.contacts.length; k++) {
                        if (carCollider.collides(this.contacts[k], Constants.CONTACT_THRESHOLD)) {
                            resolver.applyImpulse(this.contacts[k], rate);
                            npcs[i].bumped = true;
                            npcs[j].bumped = true;
                        }
                    }
                }
            }
        }
	}
}
