package unnamed;

import java.io.DataInputStream;

/**
 * The game's constants and tables.
 */
public final class Constants {

    // map tiles, in screen pixels
    public static final int mapTileWidth = 32, mapTileHeight = 16;
    public static final int tileWidth = 32, tileHeight = 16;
    public static final int TILE_SIZE = 32;

    // physics y is twice the screen y
    public static final int yScale = FixedMath.parse("0.5");
    public static final int Y_SCALE = FixedMath.toFixed(2);
    public static final int verticalDivisor = FixedMath.parse("0.5");

    public static final int timeStep = FixedMath.toFixed(1);
    // the opponents' thrust
    public static final int baseSpeed = FixedMath.parse("0.5");
    // distance from a tile's centre to its edges (half a tile diagonal over the square root of two)
    public static final int halfExtent = FixedMath.parse("11.3137");
    public static final int WALL_DISTANCE = FixedMath.parse("12.5");
    public static final int EDGE_MARGIN = FixedMath.toFixed(16);
    public static final int CONTACT_THRESHOLD = FixedMath.toFixed(1);

    // a car turns in 32 steps
    public static final int ANGLE_STEP = FixedMath.PI / 16;
    public static final int BASE_FACTOR = FixedMath.parse("0.25");
    public static final int SPEED_FACTOR = FixedMath.parse("0.1");
    // half the width and half the length of a car
    public static final int CAR_WIDTH = FixedMath.toFixed(5);
    public static final int CAR_HEIGHT = FixedMath.toFixed(8);

    // the ten tracks' mini-maps, read from their map files on first use
    public static final int[][][] tracks = new int[10][][];
    private static final int MINI_ROWS = 15, MINI_COLS = 11;

    public static final byte[] menuTargets = {11, 7, 2, 3, 4, 5, 6, 10};
    public static final String[] langCodes = {"en", "pl", "it", "es", "fr"};
    // the letters of keys 2 to 9
    public static final String[] keyChars = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    // per car: top speed (km/h), acceleration and grip
    public static final int[] maxSpeeds = {FixedMath.toFixed(110), FixedMath.toFixed(120), FixedMath.toFixed(130), FixedMath.toFixed(125)};
    public static final int[] accelValues = {14, 12, 10, 16};
    public static final int[] brakeValues = {90, 91, 89, 92};

    // each car image holds three frames, one for each upgrade level
    public static final String[] carImagePaths = {"/gfx/car_blue.png", "/gfx/car_green.png", "/gfx/car_red.png", "/gfx/car_yellow.png"};
    public static final int[] carImageWidths = {16, 16, 16, 16};
    public static final int[] carImageHeights = {10, 10, 10, 10};

    public static final String backgroundPath = "/menu/background.png";
    public static final String splashPath = "/menu/splash.png";

    // The mini-map of a track: every map tile that is neither grass nor wall marks its cell as road.
    public static int[][] getTrackTiles(int track) {
        if (tracks[track] == null) {
            int[][] tiles = new int[MINI_ROWS][MINI_COLS];
            try {
                DataInputStream data = new DataInputStream(Constants.class.getResourceAsStream("/track" + (track + 1) + ".map"));
                int width = data.readByte();
                int height = data.readByte();
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        if (data.readByte() > 4) {
                            tiles[row * MINI_ROWS / height][col * MINI_COLS / width] = 1;
                        }
                    }
                }
                data.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            tracks[track] = tiles;
        }
        return tracks[track];
    }
}
