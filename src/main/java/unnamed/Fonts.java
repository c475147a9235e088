package unnamed;

/**
 * The fonts of the screens; ImageCache creates them with the menu images.
 */
public final class Fonts {

    public static BitmapFont titleFont, headerFont, bodyFont, menuFont, focusFont, dimFont;
    public static BitmapFont altFont, altDimFont, labelFont, boldFont, valueFont;
}
