package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font cut from an image strip that holds one cell for each of its characters.
 * A character it does not hold, such as the space, is left blank.
 */
public final class BitmapFont {

    public boolean fixedWidth = true;
    public int charHeight;
    // widths that replace the cell width when the font is not fixed; 0 keeps the cell width
    public byte[] charWidths = null;
    private Image image;
    private String chars;
    private int cellWidth;

    public static BitmapFont create(Image image, String chars, int count, int lang) {
        BitmapFont font = new BitmapFont();
        font.image = image;
        font.chars = chars;
        font.cellWidth = image.getWidth() / count;
        font.charHeight = image.getHeight();
        return font;
    }

    public int charWidth(char ch) {
        int index = chars.indexOf(ch);
        if (!fixedWidth && index >= 0 && charWidths != null && index < charWidths.length && charWidths[index] > 0) {
            return charWidths[index];
        }
        return cellWidth;
    }

    public int measureWidth(char[] text) {
        int width = 0;
        for (int i = 0; i < text.length; i++) {
            width += charWidth(text[i]);
        }
        return width;
    }

    public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= charHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charHeight;
        }
        for (int i = 0; i < text.length; i++) {
            int index = chars.indexOf(text[i]);
            if (index >= 0) {
                g.drawRegion(image, index * cellWidth, 0, cellWidth, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(text[i]);
        }
    }
}
