/*
 * Draws one sprite in two modes: an array of separate frame images, with mirrored copies built
 * once in the constructor, or a single strip image cut into width-by-height cells through a clip
 * rectangle. Callers set posX, posY, frame and anchor, then call a paint method. anchorX and
 * anchorY turn the anchor bits into a top-left corner using the current width and height. The
 * frame-array paint methods store the current frame's size into width and height after computing
 * that corner, so anchoring uses the size left by the previous paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class FrameSprite {
    public int posX = 0;
    public int posY = 0;
    public int frame = 0;
    public int width, height;
    private Image[] frames;
    private Image[] mirroredFrames;
    private Image image;
    /**
     * 0x0014 is Graphics.TOP | Graphics.LEFT, so anchorX and anchorY return the coordinate
     * unchanged until a caller sets other bits.
     */
    public int anchor = 0x0014;

    public final void release() {
        frames = null;
        image = null;
        mirroredFrames = null;
    }

    public FrameSprite(Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    /**
     * The image must have one side equal to the given cell size, or IllegalStateException is
     * thrown; frames stays null, so every paint call takes the strip path.
     */
    public FrameSprite(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
        if (width == image.getWidth()) {
            int frames = image.getHeight();
        } else if (height == image.getHeight()) {
            int frames = image.getWidth();
        } else {
            throw new IllegalStateException("Wrong sprite image size.");
        }
    }

    /**
     * Each mirroredFrames[i] is the mirror of frames[i + 1], so mirroredFrames[frame - 1] is the
     * flipped version of frames[frame]; frame 0 has no mirrored copy.
     */
    public FrameSprite(Image[] frames) {
        this.frames = frames;
        mirroredFrames = new Image[frames.length - 2];
        for (int i = 0; i < mirroredFrames.length; i++) {
            mirroredFrames[i] = mirror(this.frames[i + 1]);
        }
    }

    public final void paint(Graphics g) {
        if (frames != null) {
            // Frame mode scales the position down by 1000 and lets Graphics apply the anchor, e.g.
            // posX 12500 draws at x 12; the strip path below uses posX unscaled.
            g.drawImage(frames[frame], posX / 1000, posY / 1000, anchor);
            return;
        }
        // The caller's clip is saved so the single-cell clip set below can be undone after
        // drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int p_drawX = anchorX(posX, anchor);
        int p_drawY = anchorY(posY, anchor);
        g.setClip(p_drawX, p_drawY, width, height);
        // Cells sit left to right, so frame n starts at x = n * width; frame 3 reuses cell 2, e.g.
        // with width 16 frame 1 reads x 16 and frame 3 reads x 32, the same as frame 2.
        if (frame != 3) {
            g.drawRegion(image, frame * width, 0, width, height, 0, p_drawX, p_drawY, 0x0014);
        } else {
            g.drawRegion(image, 2 * width, 0, width, height, 0, p_drawX, p_drawY, 0x0014);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * p_t is passed to drawRegion as its transform; in frame mode the anchor is computed before
     * width and height are refreshed from the current frame.
     */
    public final void paintAt(Graphics g, int p_t) {
        int p_drawX = anchorX(posX, anchor);
        int p_drawY = anchorY(posY, anchor);
        if (frames != null) {
            width = frames[frame].getWidth();
            height = frames[frame].getHeight();
            g.drawRegion(frames[frame], 0, 0, width, height, p_t, p_drawX, p_drawY, 0x0014);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(p_drawX, p_drawY, width, height);
        g.drawRegion(image, frame * width, 0, width, height, p_t, p_drawX, p_drawY, 0x0014);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Builds a horizontally flipped copy of the image; falls back to the original on failure.
    private static final Image mirror(Image p_image) {
        int w = p_image.getWidth();
        int h = p_image.getHeight();
        int[] data = new int[w * h];
        p_image.getRGB(data, 0, w, 0, 0, w, h);
        try {
            int[] mirror = new int[w * h];
            for (int i = 0; i < h; i++) {
                for (int k = 0; k < w; k++) {
                    // Column k of row i takes column w - 1 - k of the same row; with w 4, k 0
                    // reads index i * 4 + 3.
                    mirror[i * w + k] = data[(i + 1) * w - 1 - k];
                }
            }
            data = null;
            return Image.createRGBImage(mirror, w, h, true);
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("w = ").append(w).append(" h= ").append(h).append("size ").append(w * h).toString());
            return p_image;
        }
    }

    /**
     * The image is drawn with HCENTER | VCENTER (0x0003), so with the default anchor it is
     * centered on screenX, screenY.
     */
    public final void paintFrame(Graphics g, int animState, int screenX, int screenY) {
        int drawX = anchorX(screenX, anchor);
        int drawY = anchorY(screenY, anchor);
        width = frames[frame].getWidth();
        height = frames[frame].getHeight();
        try {
            // Only frames 1 to 15 have a mirrored image; frame 0 and frames from 16 up draw
            // unmirrored even when animState is 2.
            if (animState == 2 && frame > 0 && frame < 16) {
                g.drawRegion(mirroredFrames[frame - 1], 0, 0, width, height, 0, drawX, drawY, 0x0003);
                return;
            }
            g.drawRegion(frames[frame], 0, 0, width, height, 0, drawX, drawY, 0x0003);
        } catch (Throwable t) {
            // A drawing failure is shown as text at (10, 70) instead of propagating to the caller.
            g.drawString(new StringBuffer().append("op frame ").append(frame).append(": ").append(t.toString()).toString(), 10, 70, 20);
        }
    }

    public final void paintCentered(Graphics g, int p_t, int screenX, int screenY) {
        int drawX = anchorX(screenX, anchor);
        int drawY = anchorY(screenY, anchor);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip is a width by height box centered on the draw point, matching the centered
        // drawRegion, so only the top-left cell of the image shows.
        g.setClip(drawX - width / 2, drawY - height / 2, width, height);
        g.drawRegion(image, 0, 0, width, height, p_t, drawX, drawY, 0x0003);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void paintFrameSafe(Graphics g, int animState, int screenX, int screenY) {
        int drawX = anchorX(screenX, anchor);
        int drawY = anchorY(screenY, anchor);
        width = frames[frame].getWidth();
        height = frames[frame].getHeight();
        try {
            if (animState == 2 && frame > 0 && frame < 16) {
                g.drawRegion(mirroredFrames[frame - 1], 0, 0, width, height, 0, drawX, drawY, 0x0003);
            } else {
                g.drawRegion(frames[frame], 0, 0, width, height, 0, drawX, drawY, 0x0003);
            }
        } catch (Throwable t) {
            // Same as paintFrame, except errors are printed at (10, 80) and the graphics color is
            // left white afterwards.
            g.drawString(new StringBuffer().append("pl ").append(t.toString()).toString(), 10, 80, 20);
        }
        g.setColor(255, 255, 255);
    }

    public final void setFrameIndices(int[] indices, int unused) {
        // Only a one-element array changes the frame; other lengths are ignored and the int
        // argument is never read.
        if (indices.length == 1) {
            frame = indices[0];
        }
    }

    public final int getFrameWidth() {
        // Frame mode reports the current frame image's size, strip mode the fixed cell size.
        if (frames != null) {
            return frames[frame].getWidth();
        }
        return width;
    }

    public final int getFrameHeight() {
        if (frames != null) {
            return frames[frame].getHeight();
        }
        return height;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    private int anchorY(int screen, int anchor) {
        // 0x0020 is Graphics.BOTTOM and 0x0002 is VCENTER; with height 20 and screen 100, bottom
        // gives 80, vcenter 90, otherwise 100.
        if ((0x0020 & anchor) != 0) {
            return screen - height;
        } else if ((0x0002 & anchor) != 0) {
            return screen - height / 2;
        } else {
            return screen;
        }
    }

    private int anchorX(int screen, int anchor) {
        // 0x0008 is Graphics.RIGHT and 0x0001 is HCENTER; with width 20 and screen 100, right
        // gives 80, hcenter 90.
        if ((0x0008 & anchor) != 0) {
            return screen - width;
        } else if ((0x0001 & anchor) != 0) {
            return screen - width / 2;
        } else {
            return screen;
        }
    }
}
