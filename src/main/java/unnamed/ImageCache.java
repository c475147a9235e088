/*
 * Holds two static image sets, one for the menu screens and one for the race, so each can be
 * loaded on entry and cleared on exit without touching the other. Both tables are keyed by
 * resource path, except the trees, which use their own keys. A missing key, or any key after a
 * release, gives null. The fonts are created once with the first menu load and are kept in Fonts,
 * so clearing the menu set leaves them alive. An IOException stops a load part way and keeps the
 * entries already put.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The menu and the race image sets, each loaded for its screen and released when it is left.
 */
public final class ImageCache {

    public static boolean loaded = false;
    /**
     * Keys are resource paths, so callers look images up by the same path string that loaded them.
     */
    private static Hashtable menu = new Hashtable();
    private static Hashtable game = new Hashtable();

    // the characters of every font strip, in order
    private static final String FONT_CHARS = "!\"'(),-./0123456789:?ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00a1\u00bf\u00c0\u00c1\u00c2\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d9\u00da\u00db\u00dc\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b";
    private static final String[] MENU_IMAGES = {Constants.backgroundPath, "/menu/topbar.png", "/menu/menu_font.png", "/menu/selectbar.png",
        "/menu/flames.png", "/menu/smallarrows.png", "/menu/select_arrows.png", "/menu/select_arrows_mirror.png", "/menu/line.png",
        "/menu/powerbar.png", "/menu/puchar.png", "/menu/menu_graycar.png", "/menu/menu_greencar.png", "/menu/menu_redcar.png",
        "/menu/menu_yellowcar.png", "/track_yellow.png"};
    private static final String[] GAME_IMAGES = {Constants.backgroundPath, "/track_yellow.png", "/menu/smallarrows.png", "/gfx/topline.png",
        "/txt_pos.png", "/txt_lap.png", "/txt_fuel.png", "/roadSigns.png", "/fuel_speed_bar.png", "/fuel_speed_bar_BG.png",
        "/fuel_speed_bar_mirror.png", "/fuel_speed_bar_BG_mirror.png", "/startLight_red.png", "/startLight_yellow.png", "/cone.png",
        "/colectible_items.png", "/peoples.png", "/elements32.png", "/elements64.png", "/startpole_1.png",
        "/gameFonts/bigNum.png", "/gameFonts/smallNum.png", "/gameFonts/speedNum.png"};
    /**
     * Pairs of lookup key and resource path, read two entries at a time.
     */
    private static final String[] TREES = {"img_tree1", "/tree1.png", "img_tree2", "/tree2.png", "img_tree3", "/tree3.png"};

    public static Image getMenu(String path) {
        return (Image) menu.get(path);
    }

    public static Image getGame(String key) {
        return (Image) game.get(key);
    }

    /**
     * Loading a set again replaces its entries with newly created images, because Hashtable.put
     * overwrites equal keys.
     */
    private static void load(Hashtable set, String[] paths) throws IOException {
        for (int i = 0; i < paths.length; i++) {
            set.put(paths[i], Image.createImage(paths[i]));
        }
        // The car images go into whichever set is being filled, so each set keeps its own copy and
        // clearing one does not remove them from the other.
        for (int i = 0; i < Constants.carImagePaths.length; i++) {
            set.put(Constants.carImagePaths[i], Image.createImage(Constants.carImagePaths[i]));
        }
    }

    public static void loadMenuImages(boolean withSplash) throws IOException {
        // Several paths, such as the background, appear in both lists for the same reason: each
        // set must stand on its own.
        load(menu, MENU_IMAGES);
        if (withSplash) {
            menu.put(Constants.splashPath, Image.createImage(Constants.splashPath));
        }
        // bodyFont serves as the marker that all eleven fonts exist, so reloading the menu set
        // does not create them again.
        if (Fonts.bodyFont == null) {
            Fonts.titleFont = font("title");
            Fonts.headerFont = font("header");
            Fonts.bodyFont = font("body");
            Fonts.menuFont = font("menu");
            Fonts.focusFont = font("focus");
            Fonts.dimFont = font("dim");
            Fonts.altFont = font("alt");
            Fonts.altDimFont = font("altdim");
            Fonts.labelFont = font("label");
            Fonts.boldFont = font("bold");
            Fonts.valueFont = font("value");
        }
    }

    private static BitmapFont font(String name) throws IOException {
        // The character count is passed as the cell count, so each cell is the strip width divided
        // by the number of characters; a strip eight times as wide as the character count gives
        // 8-pixel cells.
        return BitmapFont.create(Image.createImage("/fonts/" + name + ".png"), FONT_CHARS, FONT_CHARS.length(), 0);
    }

    public static void loadGameImages() throws IOException {
        load(game, GAME_IMAGES);
        // Steps by two: TREES[i] is the key and TREES[i + 1] the image path.
        for (int i = 0; i < TREES.length; i += 2) {
            game.put(TREES[i], Image.createImage(TREES[i + 1]));
        }
    }

    // the images of the upgrade shop between two championship races
    public static void loadTrackImages() throws IOException {
        // Reloads the menu set without the splash image; the fonts already exist and are not
        // rebuilt.
        loadMenuImages(false);
    }

    public static void releaseMenu() {
        // Only the table is emptied; fonts and frames made by getCarFrames are held elsewhere.
        menu.clear();
    }

    public static void releaseGame() {
        game.clear();
    }

    // the 17 headings of a car, from straight up (frame 0) to straight down (frame 16)
    public static Image[] getCarFrames(int car) {
        try {
            Image strip = Image.createImage("/gfx/car" + car + "_frames.png");
            Image[] frames = new Image[17];
            // A strip 340 pixels wide gives 20-pixel frames; any remainder pixels at the right
            // edge are never used.
            int width = strip.getWidth() / frames.length;
            for (int i = 0; i < frames.length; i++) {
                // Each frame is cut as its own image, untransformed, so the full strip can be
                // dropped once this method returns.
                frames[i] = Image.createImage(strip, i * width, 0, width, strip.getHeight(), 0);
            }
            return frames;
        } catch (IOException e) {
            // A missing or unreadable strip returns null instead of throwing.
            e.printStackTrace();
            return null;
        }
    }
}
