/*
 * Runs the car-upgrade screen: it turns key presses into menu navigation and purchases, and draws
 * the screen from the same state. Owned upgrade counts per category live in the shared array
 * AiDriver.padding, and cash lives in AiDriver.steps; handleKey changes both, paint reads both.
 * The instance fields keep the selected category, the previewed level, the bar lengths and a "not
 * enough cash" flag between frames. reload must run before paint or handleKey, because it builds
 * the sprites that paint draws and that leaving the screen releases.
 */
package unnamed;

import game.IsoRace;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UpgradeMenu {

    /**
     * Built by load from a sheet split into three stacked frames and animated through frames 1, 2,
     * 1; it is drawn behind both the middle row and the bottom row.
     */
    private FrameSprite flames;
    private FrameSprite leftArrows, rightArrows;
    /**
     * Its length of three sets the wrap point when the category changes, and the index lines up
     * with AiDriver.padding and the carImage arrays in Constants.
     */
    private char[][] upgradeNames = new char[][]{
                IsoRace.getCharArray("engine"),
                IsoRace.getCharArray("nitro"),
                IsoRace.getCharArray("suspension")
            };
    // 0 = category row selected, 1 = level row selected
    private int mode = 0;
    /**
     * Rebuilt from the Constants arrays for the category each time it changes; its frame shows the
     * previewed level.
     */
    private FrameSprite carPreview = null;
    private int category = 0;
    /**
     * The upgrade tier on show in the selected category, which also sets its price of (level + 1)
     * * 1000.
     */
    private int level = 0;
    /**
     * Lengths of the three power bars; paint draws each as value * 20 pixels, so 3 gives 60.
     */
    private int engineLevel = 1, nitroLevel = 0, suspensionLevel = 0;
    /**
     * Set only by a failed purchase and cleared by every other handled key except 48, so the
     * warning stays up until the player moves.
     */
    private boolean notEnough = false;

    /**
     * The game argument is not used; the sprites come later from reload.
     */
    public UpgradeMenu(Game game) {
    }

    /**
     * Chooses a branch by key code; the plain numbers 1, 2, 5, 6 and 8 are equal to the MIDP
     * Canvas UP, LEFT, RIGHT, DOWN and FIRE values, and 42 and 48 are equal to KEY_STAR and
     * KEY_NUM0.
     */
    public final void handleKey(int key, boolean pressed, RaceCanvas ctrl, IsoRace midlet) {
        if (key == IsoRace.R_FUNCTION || key == 8) {
            if (pressed) {
                // From the category row, the first confirm only moves focus down to the level row.
                if (mode == 0) {
                    mode = 1;
                    return;
                } else if (level != AiDriver.padding[category] || mode != 1) {
                    return;
                }
                // Example: with two engine upgrades owned (level 2), the cost is 3000. The cash is
                // taken, the owned count becomes 3, and level itself stays the same.
                if (AiDriver.steps >= ((level + 1) * 1000)) {
                    notEnough = false;
                    AiDriver.steps -= ((level + 1) * 1000);
                    AiDriver.padding[category]++;
                    switch (category) {
                        case 0:
                            engineLevel = level + 1;
                            break;
                        case 1:
                            nitroLevel = level + 1;
                            break;
                        case 2:
                            suspensionLevel = level + 1;
                            break;
                    }
                } else {
                    notEnough = true;
                }
            }
        } else if (key == 48) {
            // Adds 3000 to the cash with no other check.
            AiDriver.steps += 3000;
        } else if (key == IsoRace.L_FUNCTION || key == 42) {
            notEnough = false;
            // When the track index has reached the end of Constants.tracks, state 33 is set and
            // nothing is saved or unloaded.
            if (ctrl.currentTrack == Constants.tracks.length) {
                ctrl.setState((byte) 33);
                return;
            }
            // Saves, then switches state, frees the menu images and sprites, and loads the game
            // images before state 20. unload needs flames and carPreview to be non-null, so reload
            // must have run.
            midlet.saveConfiguration(false);
            try {
                ctrl.setState((byte) -25);
                ImageCache.releaseMenu();
                unload();
                ImageCache.loadGameImages();
                ImageCache.loaded = true;
            } catch (IOException ioe) {
                // On failure the error is only printed, and state 20 is still set below.
                System.out.println("clearing loading error");
            }
            System.gc();
            ctrl.setState((byte) 20);
        } else if (key == 2) {
            notEnough = false;
            // In the level row the preview steps down one tier and only the selected category's
            // bar follows it.
            if (level > 0 && mode == 1) {
                level--;
                switch (category) {
                    case 0:
                        engineLevel = level + 1;
                        break;
                    case 1:
                        nitroLevel = level + 1;
                        break;
                    case 2:
                        suspensionLevel = level + 1;
                        break;
                }
            } else if (mode == 0) {
                category--;
                if (category < 0) {
                    category = 2;
                }
                level = AiDriver.padding[category];
                carPreview = new FrameSprite(ImageCache.getMenu(Constants.carImagePaths[category]), Constants.carImageWidths[category], Constants.carImageHeights[category]);
                // Each bar shows the owned count, except the selected one, which previews one
                // more, capped at 3. Example: padding {3,0,1} with category 0 gives engine 3,
                // nitro 0 and suspension 1.
                switch (category) {
                    case 0:
                        engineLevel = AiDriver.padding[0] + 1;
                        if (engineLevel > 3) {
                            engineLevel--;
                        }
                        nitroLevel = AiDriver.padding[1];
                        suspensionLevel = AiDriver.padding[2];
                        break;
                    case 1:
                        engineLevel = AiDriver.padding[0];
                        nitroLevel = AiDriver.padding[1] + 1;
                        if (nitroLevel > 3) {
                            nitroLevel--;
                        }
                        suspensionLevel = AiDriver.padding[2];
                        break;
                    case 2:
                        engineLevel = AiDriver.padding[0];
                        nitroLevel = AiDriver.padding[1];
                        suspensionLevel = AiDriver.padding[2] + 1;
                        if (suspensionLevel > 3) {
                            suspensionLevel--;
                        }
                        break;
                }
            }
        } else if (key == 5) {
            notEnough = false;
            // Stepping right stops at level 2, so the level row alone never previews tier 3.
            if (level < 2 && mode == 1) {
                level++;
                switch (category) {
                    case 0:
                        engineLevel = level + 1;
                        break;
                    case 1:
                        nitroLevel = level + 1;
                        break;
                    case 2:
                        suspensionLevel = level + 1;
                        break;
                }
            } else if (mode == 0) {
                category++;
                if (category > (upgradeNames.length - 1)) {
                    category = 0;
                }
                level = AiDriver.padding[category];
                carPreview = new FrameSprite(ImageCache.getMenu(Constants.carImagePaths[category]), Constants.carImageWidths[category], Constants.carImageHeights[category]);
                switch (category) {
                    case 0:
                        engineLevel = AiDriver.padding[0] + 1;
                        if (engineLevel > 3) {
                            engineLevel--;
                        }
                        nitroLevel = AiDriver.padding[1];
                        suspensionLevel = AiDriver.padding[2];
                        break;
                    case 1:
                        engineLevel = AiDriver.padding[0];
                        nitroLevel = AiDriver.padding[1] + 1;
                        if (nitroLevel > 3) {
                            nitroLevel--;
                        }
                        suspensionLevel = AiDriver.padding[2];
                        break;
                    case 2:
                        engineLevel = AiDriver.padding[0];
                        nitroLevel = AiDriver.padding[1];
                        suspensionLevel = AiDriver.padding[2] + 1;
                        if (suspensionLevel > 3) {
                            suspensionLevel--;
                        }
                        break;
                }
            }
        } else if (key == 1) {
            // mode has only the values 0 and 1, so UP and DOWN both just swap the focused row.
            notEnough = false;
            mode++;
            if (mode > 1) {
                mode = 0;
            }
        } else if (key == 6) {
            notEnough = false;
            mode--;
            if (mode < 0) {
                mode = 1;
            }
        }
    }

    /**
     * Draws from the current fields and does not rely on handleKey having run first. The anchors
     * are Graphics flag sums: 20 is TOP|LEFT, 3 is HCENTER|VCENTER, 17 is TOP|HCENTER, 40 is
     * BOTTOM|RIGHT, 36 is BOTTOM|LEFT and 33 is BOTTOM|HCENTER.
     */
    public final void paint(Graphics g) throws IOException {
        String string;
        BitmapFont label = null;
        g.setColor(0);
        g.fillRect(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
        g.drawImage(ImageCache.getMenu(Constants.backgroundPath), 0, 0, 20);
        g.drawImage(ImageCache.getMenu("/menu/topbar.png"), 0, IsoRace.SCREEN_HEIGHT / 64, 20);
        int y = 0;
        int y2 = 0;
        int offset = 0;
        int y3 = 0;
        int y4 = 25 * IsoRace.SCREEN_HEIGHT / 100;
        int y5 = 40 * IsoRace.SCREEN_HEIGHT / 100;
        int y6 = 85 * IsoRace.SCREEN_HEIGHT / 100;
        // Language 0 indents the stat labels by a twelfth of the width and every other language by
        // an eighteenth.
        int x = IsoRace.cfg_lang == 0 ? IsoRace.SCREEN_WIDTH / 12 : IsoRace.cfg_lang == 4 ? IsoRace.SCREEN_WIDTH / 18 : IsoRace.SCREEN_WIDTH / 18;
        BitmapFont stringBegin = Fonts.labelFont;
        int x2 = IsoRace.cfg_lang == 0 ? 10 * IsoRace.SCREEN_WIDTH / 24 : IsoRace.cfg_lang == 4 ? 12 * IsoRace.SCREEN_WIDTH / 24 : 10 * IsoRace.SCREEN_WIDTH / 24;
        BitmapFont stringCurrent = Fonts.labelFont;
        int height = (stringCurrent).charHeight - 5;
        BitmapFont labelString = Fonts.boldFont;
        // The title font and its top offset depend on the language. Languages 0 and 2 use
        // titleFont lowered a quarter of its height, and 1, 3 and 4 use valueFont lowered half its
        // height.
        switch (IsoRace.cfg_lang) {
            case 0:
                x2 = 10 * IsoRace.SCREEN_WIDTH / 24;
                label = Fonts.titleFont;
                y = (label).charHeight / 4;
                break;
            case 1:
                x2 = 12 * IsoRace.SCREEN_WIDTH / 24;
                label = Fonts.valueFont;
                y = (label).charHeight / 2;
                break;
            case 2:
                x2 = 12 * IsoRace.SCREEN_WIDTH / 24;
                label = Fonts.titleFont;
                y = (label).charHeight / 4;
                break;
            case 3:
                x2 = 12 * IsoRace.SCREEN_WIDTH / 24;
                label = Fonts.valueFont;
                y = (label).charHeight / 2;
                break;
            case 4:
                x2 = 12 * IsoRace.SCREEN_WIDTH / 24;
                label = Fonts.valueFont;
                y = (label).charHeight / 2;
                break;
        }
        label.drawText(g, IsoRace.getCharArray("upgrade_car"), IsoRace.SCREEN_WIDTH >> 1, 0 + y, 17);
        string = IsoRace.getString("your_cash");
        int cash = AiDriver.steps;
        String cashText = " " + cash;
        string = string + cashText;
        // The cash line is anchored at its bottom-right corner at 11/12 of the width, so longer
        // amounts grow to the left.
        Fonts.valueFont.drawText(g, string.toCharArray(), 11 * IsoRace.SCREEN_WIDTH / 12, y4, 40);
        g.drawImage(ImageCache.getMenu("/menu/selectbar.png"), IsoRace.SCREEN_WIDTH >> 1, y5, 3);
        flames.setPosition(IsoRace.SCREEN_WIDTH >> 1, y5);
        flames.paint(g);
        // The subtraction happens before the shift, so the preview is centred across the screen
        // and raised by half its height around y5.
        carPreview.setPosition(IsoRace.SCREEN_WIDTH - carPreview.getFrameWidth() >> 1, y5 - (carPreview.getFrameHeight() >> 1));
        carPreview.frame = level;
        carPreview.paint(g);
        // A tier below the owned count is marked bought. The tier equal to it shows the three-line
        // cash warning only after a failed purchase.
        if (level <= AiDriver.padding[category]) {
            if (level < AiDriver.padding[category]) {
                labelString.drawText(g, IsoRace.getCharArray("bought"), IsoRace.SCREEN_WIDTH / 2, y5, 3);
            } else if (level == AiDriver.padding[category] && notEnough) {
                stringCurrent.drawText(g, IsoRace.getCharArray("nem_0"), IsoRace.SCREEN_WIDTH / 2, y5 - 10, 3);
                stringCurrent.drawText(g, IsoRace.getCharArray("nem_1"), IsoRace.SCREEN_WIDTH / 2, (y5 - 10) + height, 3);
                stringCurrent.drawText(g, IsoRace.getCharArray("nem_2"), IsoRace.SCREEN_WIDTH / 2, (y5 - 10) + (2 * height), 3);
            }
        }
        // Frame 1 is used for the left arrow at the lowest tier or while the category row has
        // focus, matching where LEFT cannot change the level.
        if (level == 0 || mode == 0) {
            leftArrows.frame = 1;
        } else {
            leftArrows.frame = 0;
        }
        leftArrows.setPosition(IsoRace.SCREEN_WIDTH / 12, y5);
        leftArrows.paintAt(g, 0);
        // Owned counts can reach 3 through category switches, so a previewed tier of 3 is pulled
        // back to 2 here, after the sprite frame and labels above have used it.
        if (level == 3) {
            level = 2;
        }
        // The right arrow's frame is worked out in leftArrows.frame and copied over; the left
        // arrow has already been painted, so it is not affected.
        if (level == 2 || mode == 0) {
            leftArrows.frame = 1;
        } else {
            leftArrows.frame = 0;
        }
        rightArrows.frame = leftArrows.frame;
        rightArrows.setPosition(11 * IsoRace.SCREEN_WIDTH / 12, y5);
        rightArrows.paintAt(g, 0);
        stringBegin.drawText(g, IsoRace.getCharArray("t_speed"), x, 1 + (58 * IsoRace.SCREEN_HEIGHT / 100), 36);
        stringBegin.drawText(g, IsoRace.getCharArray("t_boots"), x, 1 + (64 * IsoRace.SCREEN_HEIGHT / 100), 36);
        stringBegin.drawText(g, IsoRace.getCharArray("t_drive"), x, 1 + (70 * IsoRace.SCREEN_HEIGHT / 100), 36);
        stringBegin.drawText(g, IsoRace.getCharArray("t_price"), x, 1 + (76 * IsoRace.SCREEN_HEIGHT / 100), 36);
        // The price number is placed right after the measured width of the price label, on the
        // same baseline.
        y3 = stringBegin.measureWidth(IsoRace.getCharArray("t_price"));
        String priceText = " " + ((level + 1) * 1000);
        stringBegin.drawText(g, priceText.toCharArray(), x + y3, 1 + (76 * IsoRace.SCREEN_HEIGHT / 100), 36);
        // The clip is saved here so it can be restored after the three clipped power bars.
        int[] clip = new int[4];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        g.drawImage(ImageCache.getMenu("/menu/line.png"), x, 58 * IsoRace.SCREEN_HEIGHT / 100, 36);
        g.drawImage(ImageCache.getMenu("/menu/line.png"), x, 64 * IsoRace.SCREEN_HEIGHT / 100, 36);
        g.drawImage(ImageCache.getMenu("/menu/line.png"), x, 70 * IsoRace.SCREEN_HEIGHT / 100, 36);
        g.drawImage(ImageCache.getMenu("/menu/line.png"), x, 76 * IsoRace.SCREEN_HEIGHT / 100, 36);
        // The bar image is bottom-anchored one pixel above its row line, so the clip shows its top
        // 5 pixels rows, cut to a width of level * 20. Example: nitroLevel 2 shows 40 pixels and 0
        // shows nothing.
        g.setClip(x2, (58 * IsoRace.SCREEN_HEIGHT / 100) - 1 - ImageCache.getMenu("/menu/powerbar.png").getHeight(), engineLevel * 20, 5);
        g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), x2, (58 * IsoRace.SCREEN_HEIGHT / 100) - 1, 36);
        g.setClip(x2, (64 * IsoRace.SCREEN_HEIGHT / 100) - 1 - ImageCache.getMenu("/menu/powerbar.png").getHeight(), nitroLevel * 20, 5);
        g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), x2, (64 * IsoRace.SCREEN_HEIGHT / 100) - 1, 36);
        g.setClip(x2, (70 * IsoRace.SCREEN_HEIGHT / 100) - 1 - ImageCache.getMenu("/menu/powerbar.png").getHeight(), suspensionLevel * 20, 5);
        g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), x2, (70 * IsoRace.SCREEN_HEIGHT / 100) - 1, 36);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        g.drawImage(ImageCache.getMenu("/menu/line.png"), 0, y6, 36);
        // On the bottom category row, both arrows use frame 1 while focus is on the level row.
        if (mode == 1) {
            leftArrows.frame = 1;
        } else {
            leftArrows.frame = 0;
        }
        leftArrows.setPosition(IsoRace.SCREEN_WIDTH / 12, y6);
        leftArrows.paintAt(g, 0);
        if (mode == 1) {
            leftArrows.frame = 1;
        } else {
            leftArrows.frame = 0;
        }
        rightArrows.frame = leftArrows.frame;
        rightArrows.setPosition(11 * IsoRace.SCREEN_WIDTH / 12, y6);
        rightArrows.paintAt(g, 0);
        flames.setPosition(IsoRace.SCREEN_WIDTH >> 1, y6);
        flames.paint(g);
        Fonts.titleFont.drawText(g, upgradeNames[category], IsoRace.SCREEN_WIDTH >> 1, y6, 3);
        stringBegin.drawText(g, IsoRace.getCharArray("continue"), 5, IsoRace.SCREEN_HEIGHT - 3, 36);
        // The upgrade prompt appears under the same condition that lets the confirm key buy.
        if ((level == AiDriver.padding[category]) && mode == 1) {
            stringBegin.drawText(g, IsoRace.getCharArray("upgrade"), 15 + (IsoRace.SCREEN_WIDTH / 2), IsoRace.SCREEN_HEIGHT - 3, 33);
        }
    }

    /**
     * Frees the flames sprite and the car preview and clears their fields; the arrow sprites are
     * not touched.
     */
    private void unload() {
        flames.release();
        flames = null;
        carPreview.release();
        carPreview = null;
    }

    /**
     * The arrow sheets are split into two frames side by side, and the flames sheet into three
     * rows.
     */
    private void load() {
        flames = new FrameSprite(ImageCache.getMenu("/menu/flames.png"),
                ImageCache.getMenu("/menu/flames.png").getWidth(),
                ImageCache.getMenu("/menu/flames.png").getHeight() / 3);
        flames.setFrameIndices(new int[]{1, 2, 1}, 20);
        flames.anchor = 3;

        leftArrows = new FrameSprite(ImageCache.getMenu("/menu/select_arrows.png"), ImageCache.getMenu("/menu/select_arrows.png").getWidth() / 2, ImageCache.getMenu("/menu/select_arrows.png").getHeight());
        leftArrows.anchor = 3;
        leftArrows.frame = 0;
        rightArrows = new FrameSprite(ImageCache.getMenu("/menu/select_arrows_mirror.png"), ImageCache.getMenu("/menu/select_arrows_mirror.png").getWidth() / 2, ImageCache.getMenu("/menu/select_arrows_mirror.png").getHeight());
        rightArrows.anchor = 3;
        rightArrows.frame = 0;
        // The preview starts on whatever category was selected last, so re-entering the screen
        // keeps the selection.
        carPreview = new FrameSprite(ImageCache.getMenu(Constants.carImagePaths[category]), Constants.carImageWidths[category], Constants.carImageHeights[category]);
    }

    public final void reload() {
        load();
    }

    /**
     * Bonus type 1 adds 1200 and type 2 adds 800, and each also adds AiDriver.moveCount. Any other
     * type leaves the cash as it is.
     */
    public static void addCashBonus(byte type) {
        if (type == 1) {
            AiDriver.steps += 1200;
            AiDriver.steps += AiDriver.moveCount;
        } else if (type == 2) {
            AiDriver.steps += 800;
            AiDriver.steps += AiDriver.moveCount;
        }
    }
}
