/*
 * Runs the game's front-end menus on a full-screen MIDP canvas: splash, main menu, settings, help
 * and about text, language, high scores, game mode, car and track choice, a quit prompt and
 * high-score name entry. The byte field screen picks the page: setScreen prepares per-page state,
 * paint draws the current page and handleKey moves between pages, so all three must agree on the
 * same page numbers. A thread started by start() repaints about every 25 ms and ends the splash
 * after three seconds. keyPressed translates keys and passes at most one key per repaint to
 * handleKey. Choices are written straight into the shared IsoRace object, which also supplies
 * localised strings and starts races.
 */
package unnamed;

import game.IsoRace;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so the same object is both the canvas and the body of its repaint thread;
 * run keeps looping only while that thread is the one stored in thread.
 */
public final class MenuCanvas extends Canvas implements Runnable {

    /**
     * Audio controller used by the settings page to stop, release, load and start music and sound.
     */
    private Game host;
    private int width = 0;
    private int height = 0;
    /**
     * Main-menu labels in display order; the index is also the key into Constants.menuTargets, and
     * index 0 is not drawn when firstItem is 1.
     */
    private String menuItems[] = new String[8];
    /**
     * Label arrays are filled by loadMenuStrings from the loaded text bundle, so their text
     * changes with the language; their lengths bound the wrap-around of the language and settings
     * cursors.
     */
    private String langItems[] = new String[5];
    private String settingItems[] = new String[3];
    private String modeItems[] = new String[2];
    /**
     * Indexed by option on the car page, in the same order as the four car images chosen in
     * drawCarSelect and the per-car stat tables in Constants.
     */
    private String carNames[] = {"Blue lightning".toUpperCase(), "Green fury".toUpperCase(), "Red devil".toUpperCase(), "Yellow beast".toUpperCase()};
    private Sprite arrowSprite = null;
    private FrameSprite flamesSprite = null;
    private FrameSprite selectArrows = null;
    /**
     * Tile values of the track previewed on screen 8, reloaded whenever the track cursor changes;
     * each value picks one 14-pixel tile from the tile strip image.
     */
    private int trackMap[][];
    private IsoRace game;
    /**
     * Ten-slot name buffer for high-score entry, pre-filled with spaces so slots never typed into
     * trim away when the name is saved.
     */
    private char nameChars[] = "          ".toCharArray();
    /**
     * Slot being edited; -1 means nothing typed yet, so the first digit key moves it to slot 0.
     */
    private byte nameIndex = -1;
    /**
     * Position inside the current key's letter group; set to -1 so the following increment lands
     * on the first letter.
     */
    private byte letterIndex = 0;
    /**
     * Together with lastKey, decides whether a repeat press of the same digit cycles the letter or
     * moves to a new slot, using a 1000 ms limit.
     */
    private long lastKeyTime = 0l;
    private long lastKey = 0l;
    private Thread thread;
    /**
     * Current page number, read by setScreen, paint, handleKey, keyPressed and also wrapText,
     * which skips width-based wrapping on page 6.
     */
    private byte screen = 0;
    /**
     * Main-menu cursor into menuItems, kept between firstItem and menuItems.length - 1; subpages
     * also use it to pick their title from menuItems.
     */
    private byte selected = 0;
    private long screenStartTime = 0;
    /**
     * Scrolling-text state for help and about: textLines holds wrapped lines, textScroll is the
     * first line drawn, and textAtEnd is set by drawScrollText once the last line fits, which
     * stops scrollText moving further down.
     */
    private boolean textReady = false;
    private Vector textLines = new Vector();
    private boolean textAtEnd = false;
    private byte textScroll = 0;
    /**
     * Cursor shared by the settings, language, mode, car and track pages; setScreen reloads it on
     * entry to each of them except settings.
     */
    private byte option = 0;
    /**
     * -999 stands for no key held; otherwise the game action or raw code of the latest press.
     */
    private int lastKeyCode = -999;
    // set after a key press, cleared by the next repaint
    private boolean keyBusy = false;
    /**
     * 0 when a race can be continued, else 1, which hides menuItems[0] and makes the menu cursor
     * skip it.
     */
    private byte firstItem = 0;

    /**
     * Order matters here: the bundle for the saved language must be loaded before loadMenuStrings
     * reads from it. setScreen runs while width is still 0, which does no harm because the splash
     * and main-menu setups never use the computed text width.
     */
    public MenuCanvas(IsoRace game, boolean skipSplash, Game host) {
        this.game = game;
        this.host = host;
        if (skipSplash) {
            setScreen((byte) 1);
        } else {
            setScreen((byte) 0);
        }
        // Full-screen mode is set before the size is read, since it changes what getWidth and
        // getHeight report.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // The measured height is replaced by a fixed 208, so soft-key labels sit at y 205 and
        // error fills cover 208 rows whatever the device reports.
        height = 208;
        selected = 0;
        game.getBoundleFile("/text/app_" + Constants.langCodes[game.cfg_lang] + ".txt.JUTF");
        loadMenuStrings();
        // Same firstItem rule as setScreen case 1; when the continuation entry is hidden the
        // cursor is moved off index 0 so it never rests on a row that is not drawn.
        if (game.cfg_kontynuacja) {
            firstItem = 0;
        } else {
            firstItem = 1;
        }
        if (selected == 0 && firstItem == 1) {
            selected++;
        }
    }

    /**
     * Must run before any page that draws a selection bar, scroll arrows or car and track arrows.
     * Frames are cut by dividing each sheet: small arrows are three frames side by side, flames
     * three frames stacked, select arrows two side by side with frame 0 always shown. The
     * reference pixel is the point Sprite keeps in place when setTransform mirrors or rotates the
     * arrow.
     */
    public final void initSprites() {
        arrowSprite = new Sprite(ImageCache.getMenu("/menu/smallarrows.png"), ImageCache.getMenu("/menu/smallarrows.png").getWidth() / 3, ImageCache.getMenu("/menu/smallarrows.png").getHeight());
        arrowSprite.setFrameSequence(new int[]{0, 1, 2});
        arrowSprite.defineReferencePixel(ImageCache.getMenu("/menu/smallarrows.png").getWidth() / 2, ImageCache.getMenu("/menu/smallarrows.png").getHeight() / 2);

        flamesSprite = new FrameSprite(ImageCache.getMenu("/menu/flames.png"), ImageCache.getMenu("/menu/flames.png").getWidth(), ImageCache.getMenu("/menu/flames.png").getHeight() / 3);
        flamesSprite.setFrameIndices(new int[]{1, 2, 1}, 20);
        flamesSprite.anchor = Graphics.VCENTER | Graphics.HCENTER;

        selectArrows = new FrameSprite(ImageCache.getMenu("/menu/select_arrows.png"), ImageCache.getMenu("/menu/select_arrows.png").getWidth() / 2, ImageCache.getMenu("/menu/select_arrows.png").getHeight());
        selectArrows.anchor = Graphics.VCENTER | Graphics.HCENTER;
        selectArrows.frame = 0;
    }

    /**
     * screen is assigned before the switch because setText calls wrapText, which reads screen to
     * decide whether to wrap by width. Help and about text wrap to six sevenths of the width, e.g.
     * 205 pixels for a width of 240. The settings page keeps whatever option was left over, which
     * paint clamps.
     */
    public final void setScreen(byte id) {
        screen = id;
        int smallsize = 6 * width / 7;
        switch (screen) {
            case 0:
                // Start of the three-second splash timeout that run checks.
                screenStartTime = System.currentTimeMillis();
                break;
            case 1:
                if (game.cfg_kontynuacja) {
                    firstItem = 0;
                } else {
                    firstItem = 1;
                }
                if (selected == 0 && firstItem == 1) {
                    selected++;
                }
                break;
            case 2:
                break;
            case 3:
                setText(game.getString("help_text").toUpperCase(), smallsize, Fonts.altFont);
                break;

            case 4:
                // The language cursor opens on the current language, so confirming without moving
                // reloads the same bundle.
                option = (byte) game.cfg_lang;
                break;

            case 6:
                setText(game.getString("about_text").toUpperCase(), smallsize, Fonts.altFont);
                break;

            case 7:
                option = (byte) game.cfg_game_mode;
                break;
            case 8:
                option = 0;
                // Track choice always opens on the first track, with its tiles loaded so the first
                // paint has a map to draw.
                trackMap = Constants.getTrackTiles(option);
                break;
            case 9:
                option = 0;
                break;
            case 10:
                break;
            case 11:
                // Pages 11 and 123 both start a race straight from setScreen with argument 20;
                // screen stays at that number, which has no paint or key case here.
                game.startRace((byte) 20);
                break;
            case 123:
                game.startRace((byte) 20);
                break;
        }

    }

    /**
     * Fallback page for any failed draw in paint; it covers whatever was drawn before the failure.
     */
    private void drawError(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xff, 0, 0);
        g.drawString("ERROR; CLICK TO RESTORE", 10, height / 2, 0);
    }

    /**
     * Labels the two soft keys, left at x 5 and right at width - 5, both 3 pixels above the
     * bottom; on the quit page handleKey treats the left one as back and the right one as confirm.
     */
    private void drawSoftKeys(Graphics g, BitmapFont font) {
        font.drawText(g, game.getString("sf_no").toCharArray(), 5, height - 3, Graphics.BOTTOM | Graphics.LEFT);
        font.drawText(g, game.getString("sf_yes").toCharArray(), width - 5, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawBack(Graphics g, BitmapFont font) {
        font.drawText(g, game.getString("m_back").toCharArray(), 5, height - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void drawBackNext(Graphics g, BitmapFont font) {
        drawBack(g, font);
        font.drawText(g, game.getString("m_next").toCharArray(), width - 5, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the highlight for list row item, centred at y = start + item * spacing; e.g. start 79,
     * spacing 14 and item 2 give y 107. Bar, flames and arrows each have their own try, so a
     * missing image drops only that piece.
     */
    private void drawSelectBar(Graphics g, int start, int spacing, int item) {

        try {
            g.drawImage(ImageCache.getMenu("/menu/selectbar.png"), width >> 1, start + item * spacing, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
            System.out.println("BRAK FinalData.img_selectbar");
        }


        try {
            flamesSprite.setPosition(width >> 1, start + item * spacing);
            flamesSprite.paint(g);
        } catch (Exception e) {
            System.out.println("BRAK FinalData.img_flames");
        }

        int smallShift = 0;
        try {
            // Arrows sit 74 pixels right and 80 pixels left of centre and 4 pixels above the row
            // centre, the left one mirrored.
            arrowSprite.setPosition((width >> 1) + 74, start + item * spacing - 4);
            arrowSprite.paint(g);

            arrowSprite.setTransform(Sprite.TRANS_MIRROR);
            arrowSprite.setPosition((width >> 1) - 80, start + item * spacing - 4);
            arrowSprite.paint(g);

            // Stepping the frame here animates the arrows once per paint; the transform is then
            // reset so later users of the shared sprite do not inherit the mirror.
            arrowSprite.nextFrame();

            arrowSprite.setTransform(Sprite.TRANS_NONE);
        } catch (Exception e) {
            System.out.println("BRAK FinalData.img_smallarrows");
        }
    }

    /**
     * Draws the page chosen by screen, then clears keyBusy so keyPressed accepts the next key.
     * Each page except the splash first gets the background and top bar, or a black fill if those
     * images fail. Most pages wrap their drawing in try blocks that fall back to drawError or just
     * skip the failed text.
     */
    public final void paint(Graphics g) {
        int i, j;
        String str;
        int start = 0;
        int rowHeight = 0;
        int control = 0;
        // With continuation shown the menu has eight rows, so it starts 20 pixels higher than with
        // seven.
        int menuRowStart = (game.cfg_kontynuacja) ? 59 : 79;
        int scoreRow = 41;
        int titleRow = 35;
        // Vertical gaps that the name-entry page adds one after another to place its rows.
        int[] combine = {15, 30, 40, 24, 40};

        // Row pitch for every list page, one pixel tighter than the alt font's height.
        rowHeight = Fonts.altFont.charHeight - 1;
        start = width / 2 - 5;
        // Dot leader printed before each high score.
        str = "........  ";
        BitmapFont bodyFont = Fonts.bodyFont;
        BitmapFont skyFont = Fonts.focusFont;
        BitmapFont grayFont = Fonts.dimFont;
        if (screen != 0) {
            try {
                g.drawImage(ImageCache.getMenu(Constants.backgroundPath), 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(ImageCache.getMenu("/menu/topbar.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, width, height);
            }
        }
        switch (screen) {
            case 0:
                try {
                    g.drawImage(ImageCache.getMenu(Constants.splashPath), 0, 0, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    System.out.println("BRAK img_splash");
                }
                break;

            case 2: {
                try {
                    Fonts.titleFont.drawText(g, menuItems[selected].toCharArray(), width >> 1, titleRow, Graphics.BOTTOM | Graphics.HCENTER);
                } catch (Exception e) {
                }
                String line = null;
                BitmapFont settingFocusFont;
                BitmapFont settingDimFont;
                // Language 4 gets the alt font pair for the settings rows; other languages use the
                // focus and dim fonts.
                switch (game.cfg_lang) {
                    case 4:
                        settingFocusFont = Fonts.altFont;
                        settingDimFont = Fonts.altDimFont;
                        break;
                    default:
                        settingFocusFont = skyFont;
                        settingDimFont = grayFont;
                        break;
                }
                // setScreen does not reset option for this page, so a value left by another page,
                // such as 3 from car choice or 4 from language, is pulled back to the first row.
                if (option > 2) {
                    option = 0;
                }
                try {
                    drawSelectBar(g, 79, rowHeight, option);
                    for (i = 0; i < settingItems.length; i++) {
                        // Each row shows its label followed by on or off taken from the matching
                        // cfg flag.
                        if (i == 0) {
                            line = settingItems[i] + " " + (game.cfg_music ? game.getString("op_on") : game.getString("op_off"));
                        } else if (i == 1) {
                            line = settingItems[i] + " " + (game.cfg_sound ? game.getString("op_on") : game.getString("op_off"));
                        } else if (i == 2) {
                            line = settingItems[i] + " " + (game.cfg_vibration ? game.getString("op_on") : game.getString("op_off"));
                        }
                        if (i == option) {
                            settingFocusFont.drawText(g, line.toCharArray(), width >> 1, 79 + i * rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            settingDimFont.drawText(g, line.toCharArray(), width >> 1, 79 + i * rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    drawBack(g, bodyFont);
                } catch (Exception e) {
                    drawError(g);
                }
                break;
            }

            case 9:
                drawCarSelect(g);
                break;

            case 7:

                try {
                    Fonts.titleFont.drawText(g, menuItems[selected].toCharArray(), width >> 1, titleRow, Graphics.BOTTOM | Graphics.HCENTER);
                    drawSelectBar(g, 79, rowHeight, option);
                } catch (Exception e) {
                }

                BitmapFont skyFont0;
                BitmapFont grayFont0;
                // On the mode page only language 0 uses the focus and dim fonts; every other
                // language uses the alt pair.
                switch (game.cfg_lang) {
                    case 0:
                        skyFont0 = skyFont;
                        grayFont0 = grayFont;
                        break;
                    default:
                        skyFont0 = Fonts.altFont;
                        grayFont0 = Fonts.altDimFont;
                        break;
                }
                try {
                    for (j = 0; j < modeItems.length; j++) {
                        if (j == option) {
                            skyFont0.drawText(g, modeItems[j].toCharArray(), width >> 1, 79 + j * rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            grayFont0.drawText(g, modeItems[j].toCharArray(), width >> 1, 79 + j * rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    drawBackNext(g, bodyFont);
                } catch (Exception e) {
                    drawError(g);
                }
                break;


            case 3:
                try {
                    Fonts.titleFont.drawText(g, menuItems[selected].toCharArray(), width >> 1, titleRow, Graphics.BOTTOM | Graphics.HCENTER);
                    // Help text stops at y 170 and about text at 260; anchor 17 is HCENTER | TOP,
                    // and -4 tightens the line pitch.
                    drawScrollText(g, width / 2, 55, 170, 17, bodyFont,-4);
                    drawBack(g, bodyFont);
                } catch (Exception e) {
                    drawError(g);
                }
                break;

            case 6:
                try {
                    Fonts.titleFont.drawText(g, menuItems[selected].toCharArray(), width >> 1, titleRow, Graphics.BOTTOM | Graphics.HCENTER);
                    drawScrollText(g, width / 2, 55, 260, 17, bodyFont,-4);
                    drawBack(g, bodyFont);
                } catch (Exception e) {
                    drawError(g);
                }
                break;

            case 4:
                try {
                    Fonts.titleFont.drawText(g, menuItems[selected].toCharArray(), width >> 1, titleRow, Graphics.BOTTOM | Graphics.HCENTER);
                    drawSelectBar(g, 79, rowHeight, option);
                    for (i = 0; i < langItems.length; i++) {
                        if (i == option) {
                            skyFont.drawText(g, langItems[i].toCharArray(), width >> 1, 79 + i * rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            grayFont.drawText(g, langItems[i].toCharArray(), width >> 1, 79 + i * rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    drawBack(g, bodyFont);
                } catch (Exception e) {
                    drawError(g);
                }
                break;

            case 5:
                try {
                    Fonts.titleFont.drawText(g, menuItems[selected].toCharArray(), width >> 1, titleRow, Graphics.BOTTOM | Graphics.HCENTER);
                    String[] cfgNicks = game.cfg_nicks;
                    int[] cfgScores = game.cfg_scores;
                    // Ten fixed rows read from cfg_nicks and cfg_scores, so both arrays need at
                    // least ten entries. control is the right edge of the rank number and the name
                    // starts one pixel after it; row ten gets 28 to fit the extra digit.
                    for (i = 0; i < 10; i++) {
                        switch (i) {
                            case 0:
                                control = 24;
                                break;
                            case 3:
                                control = 24;
                                break;
                            case 9:
                                control = 28;
                                break;
                            default:
                                control = 25;
                                break;
                        }
                        // scoreRow is advanced before each row is drawn, so with a body font
                        // height of 15 the first row sits at 41 + 12 = 53 and each further row 12
                        // pixels lower.
                        bodyFont.drawText(g, ((i + 1) + ".").toCharArray(), control, scoreRow += (bodyFont.charHeight - 3), Graphics.TOP | Graphics.RIGHT);
                        bodyFont.drawText(g, cfgNicks[i].toCharArray(), control + 1, scoreRow, Graphics.TOP | Graphics.LEFT);
                        bodyFont.drawText(g, (str + cfgScores[i]).toCharArray(), start, scoreRow, Graphics.TOP | Graphics.LEFT);
                    }
                    drawBack(g, bodyFont);
                } catch (Exception e) {
                    drawError(g);
                }
                break;

            case 1:
                try {
                    // The inner blocks log and carry on; only an exception escaping them reaches
                    // the outer catch, which draws a plain system-font menu on black.
                    try {
                        g.drawImage(ImageCache.getMenu("/menu/menu_font.png"), width >> 1, 40, Graphics.BOTTOM | Graphics.HCENTER);
                    } catch (Exception e) {
                        System.out.println("BRAK FinalData.img_menu_font");
                    }
                    try {
                        // The bar row is counted from firstItem, so with continuation hidden and
                        // selected at 1 the bar lands on the first visible row.
                        drawSelectBar(g, menuRowStart, rowHeight, selected - firstItem);
                    } catch (Exception e) {
                        System.out.println("BRAK w drawFlamesMark() ");
                    }
                    try {
                        for (i = firstItem; i < menuItems.length; i++) {
                            if (i == selected) {
                                skyFont.drawText(g, menuItems[i].toCharArray(), width >> 1, menuRowStart + (i - firstItem) * rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                grayFont.drawText(g, menuItems[i].toCharArray(), width >> 1, menuRowStart + (i - firstItem) * rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("BRAK fontow");
                    }
                } catch (Exception e) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, width, height);
                    for (i = firstItem; i < menuItems.length; i++) {
                        if (i == selected) {
                            g.setColor(0xff, 0xff, 0xff);
                        } else {
                            g.setColor(0xff, 0, 0);
                        }
                        g.drawString(menuItems[i], (width >> 1) - 40, 50 + (i - firstItem) * rowHeight, 0);
                    }
                }
                break;

            case 8:
                try {
                    switch (game.cfg_lang) {
                        // For language 4 the heading is split into two strings drawn on two lines.
                        case 4:
                            skyFont.drawText(g, game.getString("m_ch_lap0").toCharArray(), width >> 1, 30, Graphics.BOTTOM | Graphics.HCENTER);
                            skyFont.drawText(g, game.getString("m_ch_lap1").toCharArray(), width >> 1, 35 + skyFont.charHeight * 2 / 3 - 5, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        default:
                            skyFont.drawText(g, game.getString("m_ch_lap").toCharArray(), width >> 1, 30, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                    }

                    g.drawImage(ImageCache.getMenu("/menu/selectbar.png"), width >> 1, 166, Graphics.HCENTER | Graphics.VCENTER);
                    str = game.getString("track");
                    str = str + " " + (option + 1);
                    bodyFont.drawText(g, str.toCharArray(), width >> 1, 165, Graphics.HCENTER | Graphics.VCENTER);

                    // Each cell clips a 14 by 14 window and shifts the tile strip left by value *
                    // 14 so only that tile shows; e.g. value 3 draws the strip at startX - 42.
                    // Rows step down 7 pixels, half a tile, and the saved clip is restored after
                    // the loop.
                    Image trackTile = ImageCache.getMenu("/track_yellow.png");
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    int tileSize = 14;
                    int startY = 50;
                    // even rows are shifted half a tile to the left
                    for (i = 0; i < trackMap.length; i++) {
                        int yy = i % 2;
                        // Every row is centred using the column count of row 0 at 13 pixels each,
                        // so the map is expected to be rectangular.
                        int startX = (width >> 1) - trackMap[0].length * 13 / 2;
                        if (yy == 0 && i != 1) {
                            startX -= tileSize / 2;
                        }
                        for (j = 0; j < trackMap[0].length; j++) {
                            control = trackMap[i][j];
                            g.setClip(startX, startY, tileSize, tileSize);
                            g.drawImage(trackTile, startX - (control * tileSize), startY, Graphics.TOP | Graphics.LEFT);
                            startX += tileSize;
                        }
                        startY += 7;
                    }
                    g.setClip(clipX, clipY, clipW, clipH);

                    if (option == 0) {
                    }
                    // Both arrows are drawn on every paint, the right one mirrored, whichever
                    // track is shown.
                    selectArrows.frame = 0;
                    selectArrows.setPosition(20, 165);
                    selectArrows.paintAt(g, Sprite.TRANS_NONE);
                    if (option == Constants.tracks.length - 1) {
                    }
                    selectArrows.frame = 0;
                    selectArrows.setPosition(width - 20, 165);
                    selectArrows.paintAt(g, Sprite.TRANS_MIRROR);
                    drawBackNext(g, bodyFont);
                } catch (Exception e) {
                    drawError(g);
                }
                break;
            case 10: {
                BitmapFont confirmFont;
                // Language 4 draws the quit question in the alt font; all others use the focus
                // font.
                switch (game.cfg_lang) {
                    case 4:
                        confirmFont = Fonts.altFont;
                        break;
                    default:
                        confirmFont = Fonts.focusFont;
                        break;
                }
                try {
                    Fonts.titleFont.drawText(g, game.getString("m_exitgame").toCharArray(), width >> 1, titleRow, Graphics.BOTTOM | Graphics.HCENTER);
                    confirmFont.drawText(g, game.getString("m_quit_confirm_1").toCharArray(), width >> 1, 75, Graphics.TOP | Graphics.HCENTER);
                    confirmFont.drawText(g, game.getString("m_quit_confirm_2").toCharArray(), width >> 1, 75 + (confirmFont.charHeight + 2), Graphics.TOP | Graphics.HCENTER);
                    drawSoftKeys(g, bodyFont);
                } catch (Exception e) {
                }
                break;
            }
            case 12:
                // The trophy is centred from its own size against width and the fixed height.
                g.drawImage(ImageCache.getMenu("/menu/puchar.png"), (width - ImageCache.getMenu("/menu/puchar.png").getWidth()) / 2, (height - ImageCache.getMenu("/menu/puchar.png").getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                try {
                    Fonts.titleFont.drawText(g, game.getString("n_record").toCharArray(), width >> 1, 35, Graphics.BOTTOM | Graphics.HCENTER);
                    // Rows chain down from 35 through titleRow: congratulations at 50, the prompt
                    // at 80, the name at 120, its underline ending at 144 and the score at 160.
                    Fonts.altFont.drawText(g, game.getString("congratulations").toCharArray(), width >> 1, titleRow = 35 + combine[0], Graphics.TOP | Graphics.HCENTER);
                    Fonts.altFont.drawText(g, game.getString("enter_name").toCharArray(), width >> 1, titleRow = titleRow + combine[1], Graphics.TOP | Graphics.HCENTER);
                } catch (Exception e) {
                }
                int nameRow;
                skyFont.drawText(g, nameChars, width >> 1, nameRow = titleRow + combine[2], Graphics.TOP | Graphics.HCENTER);
                g.drawImage(ImageCache.getMenu("/menu/line.png"), width >> 1, nameRow + combine[3], Graphics.BOTTOM | Graphics.HCENTER);

                try {
                    // The score shown is AiDriver.frames, the same value handleNameInput stores
                    // with the name.
                    skyFont.drawText(g, (game.getString("t_score") + " " + AiDriver.frames).toCharArray(), width >> 1, nameRow + combine[4], Graphics.TOP | Graphics.HCENTER);
                    bodyFont.drawText(g, game.getString("t_delete").toCharArray(), 5, height - 3, Graphics.BOTTOM | Graphics.LEFT);
                    bodyFont.drawText(g, game.getString("t_ok").toCharArray(), width - 5, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
                } catch (Exception e) {
                }

                break;
        }
        // Clearing keyBusy only after drawing means each accepted key is shown on screen before
        // keyPressed takes another.
        keyBusy = false;
    }

    /**
     * Receives either a game action or a raw key code from keyPressed, so each test accepts both
     * the direction action and its number key: 2 and 8 for up and down, 4 and 6 for left and
     * right, 5 for fire. Star or L_FUNCTION goes back; pound or R_FUNCTION also confirms on the
     * later pages. Pages 0, 11 and 12 do nothing here.
     */
    private void handleKey(int key) {

        switch (screen) {
            case 0:
                break;
            case 1:
                if ((key == Canvas.UP) || (key == Canvas.KEY_NUM2)) {
                    // Up from the first visible item wraps to the last; down past the end wraps to
                    // firstItem, so index 0 is reachable only while continuation is shown.
                    selected--;
                    if (selected < firstItem) {
                        selected = (byte) (menuItems.length - 1);
                    }
                }
                if ((key == Canvas.DOWN) || (key == Canvas.KEY_NUM8)) {
                    selected++;
                    if (selected == menuItems.length) {
                        selected = (byte) firstItem;
                    }
                }

                if ((key == Canvas.FIRE) || (key == Canvas.KEY_NUM5)) {
                    // Constants.menuTargets turns the item index into the page number that item
                    // opens.
                    setScreen(Constants.menuTargets[selected]);
                }
                break;
            case 2:

                if ((key == Canvas.UP) || (key == Canvas.KEY_NUM2)) {
                    option--;
                    if (option < 0) {
                        option = (byte) (settingItems.length - 1);
                    }
                }
                if ((key == Canvas.DOWN) || (key == Canvas.KEY_NUM8)) {
                    option++;
                    if (option > settingItems.length - 1) {
                        option = 0;
                    }
                }
                if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                    // music and sound effects are never on together
                    if (option == 0)
                    {
                        // Turning music on first switches sound off and releases it, then loads,
                        // flags and starts music; turning music off stops it before releasing.
                        if (game.cfg_music) {
                            game.cfg_music = false;
                            host.stopMusic();
                            host.releaseMusic();
                        } else {
                            if (game.cfg_sound) {
                                game.cfg_sound = false;
                                host.stopSound();
                                host.releaseSound();
                            }
                            host.loadMusic();
                            game.cfg_music = true;
                            host.startMusic();
                        }
                    } else if (option == 1)
                    {
                        if (game.cfg_sound) {
                            game.cfg_sound = false;
                            host.stopSound();
                            host.releaseSound();
                        } else {
                            if (game.cfg_music) {
                                game.cfg_music = false;
                                host.stopMusic();
                                host.releaseMusic();
                            }
                            host.loadSound();
                            game.cfg_sound = true;
                            host.startSound();
                        }
                    }
                    if (option == 2)
                    {
                        // Turning vibration on calls makeVibra(300) right away; turning it off
                        // just clears the flag.
                        if (game.cfg_vibration) {
                            game.cfg_vibration = false;
                        } else {
                            game.cfg_vibration = true;
                            game.makeVibra(300);
                        }
                    }
                }
                if (key == IsoRace.L_FUNCTION || key == Canvas.KEY_STAR) {
                    setScreen((byte) 1);
                    return;
                }
                break;
            case 3:
                if (key == IsoRace.L_FUNCTION || key == Canvas.KEY_STAR) {
                    setScreen((byte) 1);
                    return;
                }
                // Any other key on the help page goes to scrollText, which acts only on up and
                // down.
                scrollText(key);
                break;
            case 4:
                if ((key == Canvas.UP) || (key == Canvas.KEY_NUM2)) {
                    option--;
                    if (option < 0) {
                        option = (byte) (langItems.length - 1);
                    }
                }
                if ((key == Canvas.DOWN) || (key == Canvas.KEY_NUM8)) {
                    option++;
                    if (option > langItems.length - 1) {
                        option = 0;
                    }
                }
                // Loads the bundle for the chosen language and relabels the menus at once while
                // the page stays open; help and about text are wrapped again only when their pages
                // are next entered.
                if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                    game.getBoundleFile("/text/app_" + Constants.langCodes[option] + ".txt.JUTF");
                    game.cfg_lang = option;
                    loadMenuStrings();
                }
                if (key == IsoRace.L_FUNCTION || key == Canvas.KEY_STAR) {
                    setScreen((byte) 1);
                    return;
                }
                break;
            case 5:
            // Scores and about respond only to back; unlike help, their keys are not passed to
            // scrollText.
            case 6:
                if (key == IsoRace.L_FUNCTION || key == Canvas.KEY_STAR) {
                    setScreen((byte) 1);
                }
                break;
            case 7:
                if ((key == Canvas.UP) || (key == Canvas.KEY_NUM2)) {
                    option--;
                    if (option < 0) {
                        option = (byte) 1;
                    }
                } else if ((key == Canvas.DOWN) || (key == Canvas.KEY_NUM8)) {
                    option++;
                    if (option > 1) {
                        option = 0;
                    }
                } else if (key == IsoRace.L_FUNCTION || key == Canvas.KEY_STAR) {
                    setScreen((byte) 1);
                } else if ((key == Canvas.FIRE) || (key == Canvas.KEY_NUM5) || key == IsoRace.R_FUNCTION || key == Canvas.KEY_POUND) {
                    switch (option) {
                        case 0:
                            game.cfg_game_mode = 0;
                            setScreen((byte) 9);
                            break;
                        case 1:
                            game.cfg_game_mode = 1;
                            setScreen((byte) 9);
                            break;
                    }
                }
                break;
            case 9:
                if ((key == Canvas.LEFT) || (key == Canvas.KEY_NUM4)) {
                    option--;
                    if (option < 0) {
                        option = 3;
                    }
                } else if ((key == Canvas.RIGHT) || (key == Canvas.KEY_NUM6)) {
                    option++;
                    if (option > 3) {
                        option = 0;
                    }
                } else if (key == IsoRace.L_FUNCTION || key == Canvas.KEY_STAR) {
                    setScreen((byte) 7);
                } else if ((key == Canvas.FIRE) || (key == Canvas.KEY_NUM5)
                        || key == IsoRace.R_FUNCTION || key == Canvas.KEY_POUND) {

                    // The car index is stored before branching; mode 1 also clears the
                    // continuation flag and both track counters so the championship starts from
                    // track 0, while mode 0 moves on to track choice.
                    game.selectedCar = option;
                    System.out.println("  selected Car = "+game.selectedCar );
                    if (game.cfg_game_mode == 1) {
                        game.cfg_kontynuacja = false;
                        game.championshipTrack = 0;
                        game.currentSelectedTrack = 0;
                        setScreen((byte) 11);
                    } else if (game.cfg_game_mode == 0) {
                        setScreen((byte) 8);
                    }

                }
                break;
            // Each move wraps over Constants.tracks and reloads trackMap at once, so the next
            // paint previews the new track.
            case 8:
                if ((key == Canvas.KEY_NUM4) || (key == Canvas.LEFT)) {
                    option--;
                    if (option < 0) {
                        option = (byte) (Constants.tracks.length - 1);
                    }
                    trackMap = Constants.getTrackTiles(option);
                }
                if ((key == Canvas.KEY_NUM6) || (key == Canvas.RIGHT)) {
                    option++;
                    if (option > Constants.tracks.length - 1) {
                        option = 0;
                    }
                    trackMap = Constants.getTrackTiles(option);
                }
                if (key == IsoRace.L_FUNCTION || key == Canvas.KEY_STAR) {
                    setScreen((byte) 7);
                } else if (key == IsoRace.R_FUNCTION || key == Canvas.KEY_POUND || (key == Canvas.FIRE) || (key == Canvas.KEY_NUM5)) {
                    // Confirm starts a single race on the chosen track and clears the continuation
                    // flag.
                    game.currentSelectedTrack = option;
                    game.cfg_kontynuacja = false;
                    setScreen((byte) 11);
                }
                break;
            case 10:
                if (key == IsoRace.R_FUNCTION || key == Canvas.KEY_POUND) {
                    // Only the right soft key or pound leaves the application; any other key
                    // except back is ignored.
                    game.destroyApp(true);
                } else if (key == IsoRace.L_FUNCTION || key == Canvas.KEY_STAR) {
                    setScreen((byte) 1);
                    return;
                }
                break;
        }
    }

    /**
     * Creates a fresh thread each call; an earlier thread ends at its next loop test because
     * thread no longer matches it.
     */
    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();

    }

    /**
     * Clearing thread makes run's loop test fail, so the thread exits after its current wait,
     * which is at most 25 ms.
     */
    public final synchronized void stop() {
        thread = null;
    }

    /**
     * Frame loop aiming at 25 ms per pass: serviceRepaints flushes the pending paint, repaint
     * queues the next, and the wait covers the rest of the 25 ms; e.g. 10 ms of work leaves a 15
     * ms wait. If the work took 25 ms or more it still waits 2 ms.
     */
    public final void run() {
        long st = 0;
        long gap = 0;
        while (thread == Thread.currentThread()) {
            // The splash ends once more than 3000 ms have passed since setScreen(0).
            if (screen == 0 && (System.currentTimeMillis() - screenStartTime > 3000)) {
                setScreen((byte) 1);
            }
            st = System.currentTimeMillis();
            serviceRepaints();
            repaint();
            gap = System.currentTimeMillis();
            try {
                if (gap - st < 25) {
                    synchronized (this) {
                        wait((long) (25 - (gap - st)));
                    }
                } else {
                    synchronized (this) {
                        wait((long) (2));
                    }
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Rewraps text for help or about and rewinds scrolling to the top; textAtEnd is worked out
     * again at the next draw.
     */
    private void setText(String txt, int width, BitmapFont font) {
        textLines.removeAllElements();
        textLines = wrapText(txt, width, font);
        textReady = true;
        textAtEnd = false;
        textScroll = 0;
    }

    /**
     * Each line's y is advanced by charHeight + 1 + lineSpacing before drawing. Once a line lands
     * below use_height, an absolute y, and more lines follow, a down arrow is drawn 20 pixels
     * lower and drawing stops with textAtEnd false. Example: height 15, spacing -4 and y 55 give
     * lines at 67, 79 and so on, so with use_height 170 the tenth line at 175 is the last drawn.
     */
    private void drawScrollText(Graphics g, int x, int y, int use_height, int anchor, BitmapFont font, int lineSpacing) {
        arrowSprite.nextFrame();

        int temp = y;

        // An up arrow at the starting y shows that lines are scrolled off the top.
        if (textScroll > 0) {
            arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
            arrowSprite.setPosition(width >> 1, y);
            arrowSprite.paint(g);
        }

        int i = textScroll;
        int pagesize = textLines.size();
        while (i < pagesize) {
            y = y + font.charHeight + 1 + lineSpacing;
            font.drawText(g, textLines.elementAt(i).toString().toCharArray(), x, y, anchor);
            if (y + temp > temp + use_height && i < (pagesize - 1)) {
                textAtEnd = false;
                arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
                arrowSprite.setPosition(width >> 1, y + 20);
                arrowSprite.paint(g);
                return;
            }
            i++;
        }
        textAtEnd = true;
    }

    // '^' forces a line break; elsewhere lines break at the last space once wider than textWidth
    private Vector wrapText(String strOriginal, int textWidth, BitmapFont font) {
        Vector outputStrings = new Vector();
        StringBuffer line = new StringBuffer();
        int width = 0;
        int lastSpaceStringPosition = 0;
        int lastSpaceLinePosition = 0;
        int i = 0;
        int length = strOriginal.length();

        // Spaces and carets add no width. When width passes textWidth, i is rewound to the last
        // space and the line cut back to where that space stood, so the overflowing word is read
        // again onto the next line. On page 6 only '^' breaks lines.
        while (i < length) {
            char ch = strOriginal.charAt(i);
            if (ch != ' ' && ch != '^') {
                width += font.charWidth(ch);
            }
            if (ch == ' ') {
                lastSpaceStringPosition = i;
                lastSpaceLinePosition = line.length();
            }

            i++;
            if (ch == '^') {
                width = 0;
                outputStrings.addElement(line.toString().trim());
                line = new StringBuffer();
                continue;
            }
            line.append(ch);
            if (width > textWidth && screen != 6) {
                width = 0;
                i = lastSpaceStringPosition;
                line.setLength(lastSpaceLinePosition);
                outputStrings.addElement(line);
                line = new StringBuffer();
            }
        }
        // Whatever follows the last break becomes the final line, even when it is empty.
        outputStrings.addElement(line.toString().trim());
        return outputStrings;
    }

    /**
     * Moves one line per key, never above the first line and never further down once
     * drawScrollText has shown the last line.
     */
    private void scrollText(int key) {
        if (textReady) {
            if ((key == Canvas.KEY_NUM2 || Canvas.UP == key) && textScroll > 0) {
                textScroll--;
            }
            if ((key == Canvas.KEY_NUM8 || Canvas.DOWN == key) && !textAtEnd) {
                textScroll++;
            }
        }
    }

    /**
     * Draws the car picked by option 0 to 3, its name on the select bar, left and right arrows and
     * three labelled stat bars. Language 0 uses the title font for the heading, labels at width/12
     * and bars from 9/24 of the width; other languages use the alt font, width/20 and 13/24, e.g.
     * 12 and 130 pixels for a width of 240.
     */
    private void drawCarSelect(Graphics g) {
        Image carImage = null;
        try {
            if (option == 0) {
                carImage = ImageCache.getMenu("/menu/menu_graycar.png");
            } else if (option == 1) {
                carImage = ImageCache.getMenu("/menu/menu_greencar.png");
            } else if (option == 2) {
                carImage = ImageCache.getMenu("/menu/menu_redcar.png");
            } else if (option == 3) {
                carImage = ImageCache.getMenu("/menu/menu_yellowcar.png");
            }
        } catch (Exception e) {
        }

        BitmapFont bodyFont = null;
        BitmapFont skyFont = Fonts.altFont;
        bodyFont = Fonts.bodyFont;
        BitmapFont grayFont = Fonts.bodyFont;
        // Stat rows are spaced by this value, seven pixels less than the alt font height.
        int skyFontHeight = Fonts.altFont.charHeight - 7;
        int carSonpeedPos = 12;

        int firstTab = 0, shift = 0;
        switch (game.cfg_lang) {
            case 0:
                carSonpeedPos = 12;
                firstTab = 9 * width / 24;
                shift = 35;
                break;
            default:
                shift = 30;
                carSonpeedPos = 20;
                firstTab = 13 * width / 24;
                break;
        }
        switch (game.cfg_lang) {
            case 0:
                Fonts.titleFont.drawText(g, game.getString("m_ch_car").toCharArray(), width >> 1, shift, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            default:
                skyFont.drawText(g, game.getString("m_ch_car").toCharArray(), width >> 1, shift, Graphics.BOTTOM | Graphics.HCENTER);
                break;
        }
        try {
            g.drawImage(carImage, width >> 1, 40, Graphics.HCENTER | Graphics.TOP);

            g.drawImage(ImageCache.getMenu("/menu/selectbar.png"), width >> 1, 131, Graphics.HCENTER | Graphics.VCENTER);

            skyFont.drawText(g, carNames[option].toCharArray(), width / 2, 130, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
            drawError(g);
        }

        if (option == 0) {
        }
        selectArrows.frame = 0;
        selectArrows.setPosition(width / 12, 130);
        selectArrows.paintAt(g, Sprite.TRANS_NONE);
        if (option == 3) {
        }
        selectArrows.frame = 0;
        selectArrows.setPosition(width - width / 12, 130);
        selectArrows.paintAt(g, Sprite.TRANS_MIRROR);

        bodyFont.drawText(g, game.getString("t_speed").toCharArray(), width / carSonpeedPos, 160, Graphics.BOTTOM | Graphics.LEFT);
        bodyFont.drawText(g, game.getString("t_boots").toCharArray(), width / carSonpeedPos, 155 + skyFontHeight + 5, Graphics.BOTTOM | Graphics.LEFT);
        bodyFont.drawText(g, game.getString("t_drive").toCharArray(), width / carSonpeedPos, 155 + 2 * skyFontHeight + 5, Graphics.BOTTOM | Graphics.LEFT);

        // The clip is saved because each bar below narrows it. For example, a top speed that
        // converts to 100 gives a 40-pixel speed bar, an accel value of 10 fills half the bar
        // image, and a brake value of 90 gives 50 pixels.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.drawImage(ImageCache.getMenu("/menu/line.png"), width / carSonpeedPos, 158, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageCache.getMenu("/menu/line.png"), width / carSonpeedPos, 155 + skyFontHeight + 5 - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(ImageCache.getMenu("/menu/line.png"), width / carSonpeedPos, 155 + 2 * skyFontHeight + 5 - 2, Graphics.BOTTOM | Graphics.LEFT);

        // each stat bar is the power bar image clipped to the car's value
        g.setClip(firstTab, 153, (FixedMath.toInt(Constants.maxSpeeds[option]) - 60) * 2 / 2, 5);
        g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), firstTab, 153, Graphics.TOP | Graphics.LEFT);

        g.setClip(firstTab, 155 + skyFontHeight - 2, (Constants.accelValues[option] * ImageCache.getMenu("/menu/powerbar.png").getWidth()) / 20, 5);
        g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), firstTab, 155 + skyFontHeight - 2, Graphics.TOP | Graphics.LEFT);

        g.setClip(firstTab, 155 + 2 * skyFontHeight - 2, (95 - Constants.brakeValues[option]) * 20 / 2, 5);
        g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), firstTab, 155 + 2 * skyFontHeight - 2, Graphics.TOP | Graphics.LEFT);

        // Restoring the clip is needed before drawBackNext, which would otherwise be cut to the
        // last 5-pixel bar.
        g.setClip(clipX, clipY, clipW, clipH);

        drawBackNext(g, grayFont);
    }

    /**
     * Drops keys until paint has run since the last accepted one. On the name page the raw code
     * goes to handleNameInput first, and the translated key then still reaches handleKey under
     * whatever page is current. getGameAction throws for invalid key codes and returns 0 for keys
     * with no action; both cases fall back to the raw code, which is why handleKey also tests raw
     * constants.
     */
    public final void keyPressed(int key) {
        if (keyBusy) {
            return;
        }
        if (screen == 12) {
            handleNameInput(key);
        }
        try {
            lastKeyCode = getGameAction(key);
        } catch (Exception e) {
            lastKeyCode = key;
        }
        if (lastKeyCode == 0) {
            lastKeyCode = key;
        }

        handleKey(lastKeyCode);
        keyBusy = true;
    }

    /**
     * Any release clears the stored code; it does not touch keyBusy.
     */
    public final void keyReleased(int key) {
        lastKeyCode = -999;
    }

    /**
     * Refills every label array from the bundle last loaded by getBoundleFile, so it must follow
     * that call, as in the constructor and the language page. The order of menuItems must match
     * Constants.menuTargets.
     */
    private void loadMenuStrings() {
        menuItems[0] = game.getString("m_continuation");
        menuItems[1] = game.getString("m_newgame");
        menuItems[2] = game.getString("m_settings");
        menuItems[3] = game.getString("m_help");
        menuItems[4] = game.getString("m_lang");
        menuItems[5] = game.getString("m_scores");
        menuItems[6] = game.getString("m_about");
        menuItems[7] = game.getString("m_exit");

        modeItems[0] = game.getString("mode_single");
        modeItems[1] = game.getString("mode_chap");

        langItems[0] = game.getString("lang_en");
        langItems[1] = game.getString("lang_pl");
        langItems[2] = game.getString("lang_it");
        langItems[3] = game.getString("lang_sp");
        langItems[4] = game.getString("lang_fr");

        settingItems[0] = game.getString("op_music");
        settingItems[1] = game.getString("op_sound");
        settingItems[2] = game.getString("op_vibration");
    }

    // multi-tap name entry on the number keys; a new key or a pause moves to the next letter
    private void handleNameInput(int key) {
        // Accepts KEY_NUM0 (48) and KEY_NUM2 to KEY_NUM9 (50 to 57); KEY_NUM1 does nothing. Slots
        // stop at index 9, after which further letters overwrite the last slot.
        if (key == 48 || (key >= 50 && key <= 57)) {
            if (lastKey != key) {
                letterIndex = -1;
                if (nameIndex < nameChars.length - 1) {
                    nameIndex++;
                }
            } else {
                if (lastKey == key && (System.currentTimeMillis() - lastKeyTime) > 1000) {
                    if (nameIndex < nameChars.length - 1) {
                        nameIndex++;
                        letterIndex = -1;
                    }
                }
            }
            // Keys 2 to 9 take letters from Constants.keyChars[key - 50]; 7 and 9 cycle over four
            // positions, the others over three. E.g. pressing 2 twice within a second sets
            // letterIndex 0 and then 1 in the same slot.
            switch (key) {
                case 50:
                    letterIndex++;
                    if (letterIndex > 2) {
                        letterIndex = 0;
                    }
                    nameChars[(int) nameIndex] = Constants.keyChars[0].toCharArray()[(int) letterIndex];
                    break;
                case 51:
                    letterIndex++;
                    if (letterIndex > 2) {
                        letterIndex = 0;
                    }
                    nameChars[(int) nameIndex] = Constants.keyChars[1].toCharArray()[(int) letterIndex];
                    break;
                case 52:
                    letterIndex++;
                    if (letterIndex > 2) {
                        letterIndex = 0;
                    }
                    nameChars[(int) nameIndex] = Constants.keyChars[2].toCharArray()[(int) letterIndex];
                    break;
                case 53:
                    letterIndex++;
                    if (letterIndex > 2) {
                        letterIndex = 0;
                    }
                    nameChars[(int) nameIndex] = Constants.keyChars[3].toCharArray()[(int) letterIndex];
                    break;
                case 54:
                    letterIndex++;
                    if (letterIndex > 2) {
                        letterIndex = 0;
                    }
                    nameChars[(int) nameIndex] = Constants.keyChars[4].toCharArray()[(int) letterIndex];
                    break;
                case 55:
                    letterIndex++;
                    if (letterIndex > 3) {
                        letterIndex = 0;
                    }
                    nameChars[(int) nameIndex] = Constants.keyChars[5].toCharArray()[(int) letterIndex];
                    break;
                case 56:
                    letterIndex++;
                    if (letterIndex > 2) {
                        letterIndex = 0;
                    }
                    nameChars[(int) nameIndex] = Constants.keyChars[6].toCharArray()[(int) letterIndex];
                    break;
                case 57:
                    letterIndex++;
                    if (letterIndex > 3) {
                        letterIndex = 0;
                    }
                    nameChars[(int) nameIndex] = Constants.keyChars[7].toCharArray()[(int) letterIndex];
                    break;
                // 0 writes a space and leaves letterIndex alone.
                case 48:
                    nameChars[(int) nameIndex] = ' ';
                    break;
            }
            lastKey = key;
            lastKeyTime = System.currentTimeMillis();
        }
        // Delete blanks the current slot and steps back, never below 0. Zeroing lastKeyTime makes
        // a repeat of the previous key count as a pause, so it starts a fresh letter in the slot
        // just cleared instead of cycling the slot before it.
        if (key == IsoRace.L_FUNCTION) {
            if (nameIndex >= 0) {
                nameChars[(int) nameIndex] = ' ';
                nameIndex--;
                if (nameIndex < 0) {
                    nameIndex = 0;
                }
                lastKeyTime = 0;
            }
        }
        // Saving needs at least one non-space character; the trimmed name and AiDriver.frames go
        // to putHighScore, the configuration is saved and the main menu opens.
        if (key == IsoRace.R_FUNCTION && !"".equals(String.valueOf(nameChars).trim())) {
            game.putHighScore(String.valueOf(nameChars).trim(), AiDriver.frames);
            game.saveConfiguration(false);
            setScreen((byte) 1);
        }
        lastKeyCode = -999;
    }

}
