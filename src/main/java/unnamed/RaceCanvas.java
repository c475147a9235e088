/*
 * Runs one race screen on a MIDP canvas: a game thread started by startThread ticks about every 40
 * ms, advancing race logic only while state is 30 and the game is not paused, then requests a
 * repaint. paint dispatches on state: 20 draws the track preview, 30 draws the race HUD, and 31
 * hands drawing to the upgrade menu. Inside the race, phase moves from 21 (countdown) to 0
 * (racing) to 10 (results). setState(30) calls startRace, which builds the player, three
 * opponents, cones and waypoints before play begins. Key events and the thread share state, phase,
 * paused and inputBusy; inputBusy allows one key press per repaint.
 */
package unnamed;

import game.IsoRace;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so that run() can serve as the game loop; the loop keeps going only while
 * the thread running it is the one stored by startThread.
 */
public final class RaceCanvas extends BaseCanvas implements Runnable {

    /**
     * Zero-based track index: startRace loads "/track" + (index + 1) + ".map", the preview shows
     * index + 1, and onRaceEnd advances it after a championship win.
     */
    public byte currentTrack = 0;

    /**
     * Counts racing ticks and resets to 0 once it exceeds 1000; drawRace blinks the low-fuel text
     * when frameCounter % 20 > 10, which shows it for 9 of every 20 ticks.
     */
    private int frameCounter = 0;
    /**
     * Screen selector: 20 is the track preview, 30 the race, and 31 the upgrade menu. 33 is set
     * after the final championship win, and -25 is set briefly while images reload.
     */
    private int state = 0;
    /**
     * Last pressed key as a game action or raw key code; -999 means no key is held. keyReleased
     * and handlePauseKey reset it.
     */
    private int pendingKey = -999;
    private int releasedKey = -999;
    /**
     * Set after each handled key press and cleared at the end of paint, so keyPressed ignores
     * further presses until the screen has been repainted.
     */
    private boolean inputBusy = false;
    /**
     * Waypoint pixel positions from scaleWaypoints. The y values are kept at half scale, and every
     * distance check doubles them to match car y values that are doubled the same way.
     */
    private int[][] waypoints;
    /**
     * Drawn under the rank number as the field size, next to the racer's position.
     */
    private char[] positionLabel;
    /**
     * Tile grid for the preview: setState(20) loads it for currentTrack, and setState(30) drops it
     * to free memory.
     */
    private int[][] trackTiles;

    /**
     * Race sub-phase: 21 runs the countdown, 0 runs updateRace, and 10 shows results and stops
     * race updates. run() treats 31 as idle too.
     */
    private byte phase = 0;
    /**
     * "/" followed by the lap limit, drawn under the lap counter; startRace builds it.
     */
    private char[] lapLabel;
    /**
     * Recomputed every tick in updateRace; it makes drawRace blink the pickup-fuel text.
     */
    private boolean lowFuel;

    /**
     * True only after a championship race finished in first place. It selects the qualified text
     * in drawResults and sends the confirm key to the upgrade screen instead of the preview.
     */
    private boolean qualified = false;
    /**
     * Countdown steps left before racing; startRace sets it to 3 and updateCountdown lowers it
     * once per second.
     */
    private byte countdown = 0;

    /**
     * Start light image: red from startRace, yellow when the countdown reaches 1, and null when
     * racing starts, which hides the lights.
     */
    private Image startLight = null;
    private boolean paused = false;
    /**
     * Highlighted pause-menu row, 0 to 5, in the order drawPauseMenu draws the rows;
     * handlePauseKey wraps it at both ends.
     */
    private byte pauseSelection = 0;
    /**
     * The three HUD digit fonts stay null until loadFonts is called, and drawRace needs them.
     */
    private BitmapFont bigFont = null;
    private BitmapFont speedFont = null;
    private BitmapFont smallFont = null;
    private Sprite menuArrow = null;
    /**
     * One generator shared by every caller of randomInRange.
     */
    private static Random random = new Random();
    /**
     * Drawn at (10, 80) on every paint; startRace overwrites it with each build step and with the
     * text of any exception it catches.
     */
    private String debugText = "";
    /**
     * The run loop keeps going while this equals the running thread; stopThread clears it, so the
     * loop ends after its current iteration.
     */
    private Thread gameThread;
    /**
     * Squared pixel distance used by advanceOpponent, with y measured at doubled scale.
     */
    private int turnRadiusSq;
    /**
     * Number of racers that have passed the lap limit; it is passed to StandingsSorter alongside
     * the racers that remain.
     */
    private int finishedCount = 0;
    /**
     * Horizontal pixel offset of each car icon on the top progress strip, indexed by car image
     * index rather than by opponent slot.
     */
    private int[] carOffsets = new int[4];
    /**
     * Number of waypoints on the loaded track; waypoint indexes wrap at this value.
     */
    private int noSteps;
    /**
     * Set by the 0 key (KEY_NUM0, code 48) during a race; onRaceEnd then treats the player as
     * first and clears the flag.
     */
    private boolean skipRequested = false;

    private Game sound;
    private TileMap world;
    private PlayerCar player;
    private OpponentCar[] opponents;
    private ImageSprite[] cones;
    /**
     * Holds the player and opponents still racing; each racer is removed once it passes the lap
     * limit.
     */
    private Vector racers;
    private TrackData trackData;
    /**
     * Keeps the lap limit, the road-sign timer and transforms, and the lap text, and runs pickup,
     * collision and per-racer updates.
     */
    private AiDriver hud;
    private UpgradeMenu screens;
    private IsoRace game = null;

    /**
     * Stores the collaborators and sizes the tile map from the screen. The height read from
     * getHeight is replaced with 208, so all layout in this class uses 208 whatever the device
     * height.
     */
    public RaceCanvas(IsoRace core, Game soundManager, UpgradeMenu upgradeMenu) {
        this.game = core;
        sound = soundManager;
        positionLabel = "/4".toCharArray();
        IsoRace.SCREEN_WIDTH = getWidth();
        IsoRace.SCREEN_HEIGHT = getHeight();
        IsoRace.SCREEN_HEIGHT = 208;

        world = new TileMap(Constants.mapTileWidth, Constants.mapTileHeight, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
        hud = new AiDriver(soundManager);

        screens = upgradeMenu;
        initDefaults();
    }

    /**
     * 2025 is 45 squared, so an opponent turns toward its next waypoint within 45 pixels of the
     * current one.
     */
    private void initDefaults() {
        // squared distance at which an opponent moves on to its next waypoint
        turnRadiusSq = 2025;
    }

    /**
     * Returns a value in [min, max] inclusive: the remainder is taken modulo the range size plus
     * one. For example, (2, 5) gives 2 + x % 4, which is 2 to 5.
     */
    public static int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (1 + max - min);
    }

    /**
     * Draws the screen for the current state, then the pause overlay on top, then the free memory
     * and debugText. Clearing inputBusy last lets the next key press through only after a frame is
     * drawn.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 20:
                drawTrackPreview(g);
                break;
            case 30:
                try {
                    drawRace(g);
                } catch (Exception e) {
                    e.printStackTrace();
                    g.drawString("e: " + e.toString(), 10, 20, 20);
                }
                break;
            case 31:
                try {
                    screens.paint(g);
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // The pause panel is drawn after the state's content so that it covers it.
        if (this.paused) {
            drawPauseMenu(g);
        }

        long __freeMem = Runtime.getRuntime().freeMemory();
        g.setColor(0xFFFFFF);
        g.drawString("mem: " + __freeMem, 10, 10, 20);
        g.drawString(this.debugText, 10, 80, 20);
        this.inputBusy = false;
    }

    /**
     * Draws the progress strip: the topline image centred at the top, with one car icon per car
     * index placed by carOffsets. The anchor 17 is HCENTER | TOP.
     */
    private void drawCarStrip(Graphics g) {
        try {
            int carW = ImageCache.getGame(Constants.carImagePaths[0]).getWidth();
            int carH = ImageCache.getGame(Constants.carImagePaths[0]).getHeight();
            // Left base x for the icons: left edge of the centred strip plus half a car width plus
            // 1. For a 176-wide screen, a 160-wide strip and 10-wide cars: 8 + 6 = 14.
            int carX = (carW / 2 + 1) + (IsoRace.SCREEN_WIDTH - ImageCache.getGame("/gfx/topline.png").getWidth()) / 2;

            g.drawImage(ImageCache.getGame("/gfx/topline.png"),
                    IsoRace.SCREEN_WIDTH / 2 + 1,
                    ImageCache.getGame("/gfx/topline.png").getHeight() / 2 + 0,
                    17);

            // Draws the other cars from the highest index down, skipping the player's car, which
            // is drawn last so that it sits on top.
            int ci = Constants.carImagePaths.length - 1;
            while (ci >= 0) {
                if (ci != IsoRace.selectedCar) {
                    g.drawRegion(ImageCache.getGame(Constants.carImagePaths[ci]),
                            0, 0, carW, carH, Sprite.TRANS_NONE,
                            carOffsets[ci] + carX,
                            ImageCache.getGame("/gfx/topline.png").getHeight() / 2 - 1,
                            17);
                }
                ci--;
            }

            // The player's icon is mirrored while updateRanking marks the player as driving
            // backwards.
            int trans = this.player.backwards ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            g.drawRegion(ImageCache.getGame(Constants.carImagePaths[IsoRace.selectedCar]),
                    0, 0, carW, carH, trans,
                    carOffsets[IsoRace.selectedCar] + carX,
                    ImageCache.getGame("/gfx/topline.png").getHeight() / 2 - 1,
                    17);
        } catch (Exception e) {
            g.drawString(e.toString(), 10, 50, 20);
        }
    }

    /**
     * Paints the world and strip, a 5-pixel black band at the top, the rank and lap counters, the
     * road sign, and the fuel and speed bars. It then either draws the results and stops, or draws
     * the start lights. Any Throwable is printed on screen.
     */
    private void drawRace(Graphics g) {
        try {
            g.setClip(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
            this.world.paint(g);
            drawCarStrip(g);
            g.setColor(0);
            g.fillRect(0, 0, IsoRace.SCREEN_WIDTH, 5);

            if (this.lowFuel && this.frameCounter % 20 > 10) {
                Fonts.bodyFont.drawText(g, IsoRace.getString("t_pickup_fuel").toCharArray(), IsoRace.SCREEN_WIDTH >> 1, 80, 17);
            }

            int rightCol = IsoRace.SCREEN_WIDTH - 33;
            int mapCol = 0;
            int bottomRow = IsoRace.SCREEN_HEIGHT - 5;

            // Anchor 24 is TOP | RIGHT, so the rank digit ends at x = 3 and the "pos" image
            // follows at x = 18.
            this.bigFont.drawText(g, String.valueOf(this.player.rank).toCharArray(), 3, IsoRace.SCREEN_HEIGHT / 32, 24);
            g.drawImage(ImageCache.getGame("/txt_pos.png"), 18, IsoRace.SCREEN_HEIGHT / 32, 20);
            this.smallFont.drawText(g, this.positionLabel, 18, IsoRace.SCREEN_HEIGHT / 16 + 0, 20);

            // Once the player's lap passes the limit, the counter shows hud.text instead of the
            // lap number; startRace sets that text to the player's starting lap.
            if (this.hud.limit < this.player.lap) {
                this.bigFont.drawText(g, this.hud.text, rightCol, IsoRace.SCREEN_HEIGHT / 32, 24);
            } else {
                this.bigFont.drawText(g, String.valueOf(this.player.lap).toCharArray(), rightCol, IsoRace.SCREEN_HEIGHT / 32, 24);
            }

            g.drawImage(ImageCache.getGame("/txt_lap.png"), rightCol + 14, IsoRace.SCREEN_HEIGHT / 32, 20);
            this.smallFont.drawText(g, this.lapLabel, rightCol + 14, IsoRace.SCREEN_HEIGHT / 16 + 0, 20);

            // A road sign is shown while hud.timer is positive. Each paint lowers the timer, and
            // the sign's transform is picked by hud.state from signTransforms.
            if (this.hud.timer > 0) {
                g.drawRegion(ImageCache.getGame("/roadSigns.png"), 0, 0,
                        ImageCache.getGame("/roadSigns.png").getWidth(),
                        ImageCache.getGame("/roadSigns.png").getHeight(),
                        this.hud.signTransforms[this.hud.state],
                        IsoRace.SCREEN_WIDTH / 2,
                        IsoRace.SCREEN_HEIGHT / 8,
                        17);
                this.hud.timer--;
            }

            g.drawString("1", 20, 20, 20);
            g.drawRegion(ImageCache.getGame("/fuel_speed_bar_BG_mirror.png"), 0, 0,
                    ImageCache.getGame("/fuel_speed_bar_BG_mirror.png").getWidth(),
                    ImageCache.getGame("/fuel_speed_bar_BG_mirror.png").getHeight(),
                    0, 5, bottomRow, 36);

            // The fuel image is a strip of 11 equal frames; frame fuel / 1000 is cut out. Integer
            // division happens first: fuel 4500 gives frame 4, so with a 110-pixel strip the
            // source x is 40. A full tank of 10000 gives frame 10.
            if (this.player.fuel > 0) {
                g.drawRegion(ImageCache.getGame("/fuel_speed_bar_mirror.png"),
                        this.player.fuel / 1000 * ImageCache.getGame("/fuel_speed_bar_mirror.png").getWidth() / 11,
                        0,
                        ImageCache.getGame("/fuel_speed_bar_mirror.png").getWidth() / 11,
                        ImageCache.getGame("/fuel_speed_bar_mirror.png").getHeight(),
                        0, 9, bottomRow - 4, 36);
            }

            g.drawString("2", 20, 30, 20);
            g.drawImage(ImageCache.getGame("/txt_fuel.png"), 5, bottomRow, 36);
            g.drawString("3", 20, 40, 20);
            g.drawRegion(ImageCache.getGame("/fuel_speed_bar_BG.png"), 0, 0,
                    ImageCache.getGame("/fuel_speed_bar_BG.png").getWidth(),
                    ImageCache.getGame("/fuel_speed_bar_BG.png").getHeight(),
                    0, IsoRace.SCREEN_WIDTH - 5, bottomRow, 40);

            // The speed bar uses the same 11-frame layout, with the frame index capped at 10. The
            // integer speed is printed beside it, or "0" when speed is not positive.
            if (FixedMath.toInt(this.player.speed) > 0) {
                g.drawRegion(ImageCache.getGame("/fuel_speed_bar.png"), Math.min(FixedMath.toInt(this.player.displaySpeed), 10) * ImageCache.getGame("/fuel_speed_bar.png").getWidth() / 11, 0,
                        ImageCache.getGame("/fuel_speed_bar.png").getWidth() / 11,
                        ImageCache.getGame("/fuel_speed_bar.png").getHeight(),
                        0, IsoRace.SCREEN_WIDTH - 5 - 3, bottomRow - 4, 40);
                this.speedFont.drawText(g, String.valueOf(FixedMath.toInt(this.player.speed)).toCharArray(), IsoRace.SCREEN_WIDTH - 20, bottomRow, 40);
            } else {
                this.speedFont.drawText(g, "0".toCharArray(), IsoRace.SCREEN_WIDTH - 20, bottomRow, 40);
            }

            // Requests garbage collection on any frame where free memory falls below 20000 bytes.
            long freeM = Runtime.getRuntime().freeMemory();
            g.drawString("mem: " + freeM, 10, 10, 20);
            if (freeM < 20000L) {
                System.gc();
            }

            // Results replace the start lights, so the method returns before drawing them.
            if (this.phase == 10) {
                drawResults(g);
                return;
            }

            // Three copies of the light are drawn near the pole position, each 8 pixels right and
            // 4 pixels up from the last. Track index 5 never shows them.
            if (this.phase != 10 && !this.paused && this.startLight != null && this.currentTrack != 5) {
                g.drawImage(this.startLight, this.world.poleX + 11, this.world.poleY + 37, 20);
                g.drawImage(this.startLight, this.world.poleX + 19, this.world.poleY + 33, 20);
                g.drawImage(this.startLight, this.world.poleX + 27, this.world.poleY + 29, 20);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            g.drawString(t.toString(), 10, 30, 20);
        }
    }

    /**
     * Draws the preview: black fill, background, the track tile grid, the "track N" label and the
     * start prompt. If an image or the tile grid is missing, setState(20) reloads the grid for the
     * current track.
     */
    private void drawTrackPreview(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
        int row = 0;

        // The clip is saved because each tile draw narrows it to one cell; it is restored before
        // the text is drawn.
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();

        BitmapFont menuFont = Fonts.menuFont;
        // Used as a y value: the label is drawn at SCREEN_HEIGHT / 2 + 60, which is 164 with the
        // 208 height.
        int trackLabelX = IsoRace.SCREEN_HEIGHT / 2 + 30;
        int startRowY = 40;

        if (ImageCache.getGame(Constants.backgroundPath) == null || ImageCache.getGame("/track_yellow.png") == null || this.trackTiles == null) {
            this.setState((byte) 20);
        }

        try {
            g.drawImage(ImageCache.getGame(Constants.backgroundPath), 0, 0, 20);
            Image tileImg = ImageCache.getGame("/track_yellow.png");
            for (row = 0; row < this.trackTiles.length; row++) {
                // Each row starts at the centre minus 13/2 pixels per column; even rows move 7
                // pixels further left to stagger the diamond rows.
                int x = (IsoRace.SCREEN_WIDTH >> 1) - this.trackTiles[0].length * 13 / 2;

                if (row % 2 == 0 && row != 1) {
                    x -= 7;
                }

                for (int col = 0; col < this.trackTiles[0].length; col++) {
                    int tileIndex = this.trackTiles[row][col];
                    // The tile image is a horizontal strip of 14-pixel cells. Clipping to one cell
                    // and moving the image left by tileIndex * 14 shows only that tile; index 3,
                    // for example, shifts the image by 42.
                    g.setClip(x, startRowY, 14, 14);
                    g.drawImage(tileImg, x - tileIndex * 14, startRowY, 20);
                    x += 14;
                }
                // Rows step down by half a cell (7 pixels) so that the staggered rows interlock.
                startRowY += 7;
            }

            g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
            String label = IsoRace.getString("track") + " " + (this.currentTrack + 1);
            Fonts.headerFont.drawText(g, label.toCharArray(), IsoRace.SCREEN_WIDTH >> 1, trackLabelX + 30, 17);
        } catch (Exception e) {
            g.drawString("extends " + e.toString(), 10, 30, 20);
        }

        // Anchor 40 is BOTTOM | RIGHT, which places the prompt in the bottom-right corner.
        menuFont.drawText(g, IsoRace.getCharArray("start_race"), IsoRace.SCREEN_WIDTH - 8, IsoRace.SCREEN_HEIGHT - 5, 40);
        g.drawString("imageLoaded " + ImageCache.loaded, 10, 20, 20);
    }

    /**
     * Converts the key to a game action and feeds it to the player car, handles the 0-key skip,
     * and routes the key to the upgrade menu in state 31 or to handleKey otherwise. When
     * getGameAction throws or returns 0, the raw code is used instead; this is why handlers test
     * both FIRE (8) and KEY_NUM5 (53).
     */
    public final void keyPressed(int key) {
        if (this.phase == 10 || this.paused) {
            System.out.println("keyCode=" + key);
        }

        // One press is accepted per repaint; paint clears this flag.
        if (this.inputBusy) {
            return;
        }

        try {
            this.pendingKey = getGameAction(key);
            if (this.player != null) {
                this.player.onKeyPressed(this.pendingKey);
            }

            // Code 48 is KEY_NUM0. onRaceEnd runs at once and sets phase 10, so race updates stop.
            if (key == 48 && this.state == 30) {
                this.skipRequested = true;
                this.onRaceEnd();
            }
        } catch (Exception e) {
            this.pendingKey = key;
        }

        if (this.pendingKey == 0) {
            this.pendingKey = key;
        }

        // In the upgrade screen every key goes to that menu along with the qualified flag, and
        // handleKey is skipped.
        if (this.state == 31) {
            this.screens.handleKey(this.pendingKey, this.qualified, this, this.game);
            this.inputBusy = true;
            return;
        }

        this.handleKey(this.pendingKey);
        this.inputBusy = true;
    }

    /**
     * Clears the pending key and, during a race, passes the released game action to the player
     * car. Exceptions, such as a missing player car, are ignored.
     */
    public final void keyReleased(int key) {
        this.pendingKey = -999;

        if (this.state == 30) {
            try {
                this.releasedKey = getGameAction(key);
                this.player.onKeyReleased(this.releasedKey);
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * The thread starts run() on this object; calling this again replaces the stored thread, which
     * ends the old loop.
     */
    public final synchronized void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Clearing the field makes run() exit after its current sleep.
     */
    public final synchronized void stopThread() {
        this.gameThread = null;
    }

    /**
     * Each iteration runs race logic only while not paused and in state 30, then repaints and
     * sleeps 40 ms, so the loop ticks at most about 25 times per second.
     */
    public final void run() {
        Thread self = Thread.currentThread();
        while (self == this.gameThread) {
            if (!this.paused && this.state == 30) {
                // An empty tank forces the results phase before the phase switch, so updateRace no
                // longer runs.
                if (this.player.fuel <= 0) {
                    this.phase = 10;
                }

                switch (this.phase) {
                    case 10:
                    case 31:
                        break;
                    case 21:
                        // updateCountdown sleeps for a full second, so during the countdown this
                        // loop repaints roughly once per second.
                        this.updateCountdown();
                        break;
                    default:
                        this.frameCounter++;
                        this.updateRace();
                        if (this.frameCounter > 1000) {
                            this.frameCounter = 0;
                        }
                }
            }

            this.repaint();

            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Each call waits one second and lowers the countdown. With vibration on, it vibrates for (3 −
     * countdown) × 80 ms: 80, 160 and 240 ms as the count goes 2, 1, 0. The yellow light appears
     * at 1, and the call after the count reaches 0 clears the light and starts racing.
     */
    private void updateCountdown() {
        if (this.countdown > 0) {
            try {
                Thread.sleep(1000L);
                this.countdown = (byte) (this.countdown - 1);
                if (IsoRace.cfg_vibration && this.countdown >= 0) {
                    this.game.makeVibra((3 - this.countdown) * 80);
                }

                if (this.countdown == 1) {
                    this.startLight = ImageCache.getGame("/startLight_yellow.png");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            this.startLight = null;
            this.phase = 0;
        }
    }

    /**
     * One simulation tick, in order: waypoint tracking and opponent targeting, strip offsets,
     * standings, cone and opponent steering, player movement, pickup and collision checks, cone
     * and opponent frames, HUD updates, camera, finish checks and the low-fuel flag. An exception
     * is printed and ends only the current tick.
     */
    private void updateRace() {
        try {
            this.updateRanking(this.player);
            int i = 0;

            while (i < this.opponents.length) {
                this.updateRanking(this.opponents[i]);
                this.advanceOpponent(this.opponents[i]);
                i++;
            }

            // Offsets and standings use the waypoint indexes that updateRanking has just
            // refreshed.
            this.updateLaneOffsets();
            this.sortStandings();
            i = 0;

            while (i < this.cones.length) {
                this.cones[i].updateVelocity();
                i++;
            }

            i = 0;
            while (i < this.opponents.length) {
                this.opponents[i].steer();
                this.opponents[i].initTables();
                i++;
            }

            this.player.updateFrame();
            this.player.updatePosition();
            // Pickups and collisions are checked after the player moves and before cones and
            // opponent frames update.
            this.hud.checkPickups(this.player, this.cones);
            this.hud.checkCollisions(this.player, this.opponents);
            i = 0;

            while (i < this.cones.length) {
                this.cones[i].updatePosition();
                i++;
            }

            i = 0;
            while (i < this.opponents.length) {
                this.opponents[i].updateFrame();
                i++;
            }

            this.player.loadSettings();
            i = 0;

            while (i < this.opponents.length) {
                this.hud.updateRacer(this.world, this.opponents[i]);
                i++;
            }

            this.hud.update(this.world, this.player);
            // A pickup flagged by the car gives a 200 ms vibration once; the flag is cleared so
            // that it does not repeat.
            if (IsoRace.cfg_vibration && this.player.pickedUp) {
                this.game.makeVibra(200);
                this.player.pickedUp = false;
            }

            TileMap.centerOnPlayer(this.player);
            i = 0;

            // An opponent whose lap passes the limit is stopped. The raceOver guard counts it and
            // removes it from racers only once; with a limit of 2, this happens when its lap
            // reaches 3.
            while (i < this.opponents.length) {
                if (this.opponents[i].lap > this.hud.limit) {
                    this.opponents[i].prevSpeed = 0;
                    if (!this.opponents[i].raceOver) {
                        this.opponents[i].racing = false;
                        this.opponents[i].raceOver = true;
                        this.racers.removeElement(this.opponents[i]);
                        this.finishedCount++;
                    }
                }
                i++;
            }

            // When the player passes the limit, any boost is ended, the player is counted once,
            // and onRaceEnd sets phase 10, which stops further ticks.
            if (this.player.lap > this.hud.limit) {
                long _dbg2 = (long) System.currentTimeMillis();
                this.player.prevSpeed = 0;

                if (this.player.boosting) {
                    this.player.endBoost();
                }

                if (!this.player.raceOver) {
                    this.player.raceOver = true;
                    this.racers.removeElement(this.player);
                    this.finishedCount++;
                }

                this.onRaceEnd();
            }

            // Low fuel means fuel between 1 and 1999 while the car is moving, which is under 20%
            // of the 10000 that startRace gives.
            if (this.player.fuel < 2000 && this.player.fuel > 0 && this.player.speed > 0) {
                this.lowFuel = true;
            } else {
                this.lowFuel = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the results phase and applies championship rules (cfg_game_mode 1); a single race only
     * sets the phase. Before the final track, first place (from the standings, or forced by skip)
     * sets qualified, advances and saves the track, adds 1000 plus moveCount to AiDriver.frames,
     * and awards cash. On the final track, first place resets the championship and opens menu 12.
     */
    private void onRaceEnd() {
        this.phase = 10;

        if (1 == IsoRace.cfg_game_mode && this.currentTrack < Constants.tracks.length - 1) {
            if (!this.skipRequested) {
                this.updateStandings();
            } else {
                this.player.rank = (byte) 1;
                this.skipRequested = false;
            }

            // Only first place qualifies; any other rank just resets moveCount, and the same track
            // is offered again.
            if (this.player.rank == 1) {
                this.qualified = true;
                this.currentTrack = (byte) (this.currentTrack + 1);
                IsoRace.championshipTrack = this.currentTrack;
                IsoRace.cfg_kontynuacja = true;
                this.game.saveConfiguration(false);
                AiDriver.frames += 1000;
                AiDriver.frames += AiDriver.moveCount;
                // The rank here is always 1, since this branch runs only for first place.
                UpgradeMenu.addCashBonus(this.player.rank);
                AiDriver.moveCount = 0;
            } else {
                AiDriver.moveCount = 0;
            }
        } else {
            if (1 == IsoRace.cfg_game_mode && this.currentTrack == Constants.tracks.length - 1) {
                if (this.skipRequested) {
                    this.player.rank = (byte) 1;
                    this.skipRequested = false;
                }

                if (this.player.rank == 1) {
                    // setState has no case for 33, so it only assigns the state; the direct
                    // assignment that follows sets the same value.
                    this.setState((byte) 33);
                    this.state = 33;
                    AiDriver.frames += 1000;
                    AiDriver.frames += AiDriver.moveCount;
                    IsoRace.cfg_kontynuacja = false;
                    IsoRace.championshipTrack = 0;
                    IsoRace.currentSelectedTrack = 0;
                    this.currentTrack = 0;

                    try {
                        this.game.startMenu(true, false, (byte) 12, this.sound);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    AiDriver.moveCount = 0;
                }
            }
        }
    }

    /**
     * Sorting also counts the finished racers, which are no longer in the vector.
     */
    private void sortStandings() {
        StandingsSorter.sort(this.racers, this.finishedCount);
    }

    private void updateStandings() {
        this.sortStandings();
    }

    /**
     * Handles a key according to the screen. In the preview, a confirm key starts the race once
     * images are loaded. In a finished race, a confirm key leads to the menu, the upgrade screen
     * or a retry. During a race, R_FUNCTION pauses, and while paused other keys go to the pause
     * menu.
     */
    private void handleKey(int key) {
        switch (this.state) {
            case 20:
                // Confirm keys are R_FUNCTION, FIRE (8) and KEY_NUM5 (53); other keys, or any key
                // before images finish loading, are ignored.
                if (key != IsoRace.R_FUNCTION && key != 8 && key != 53 || !ImageCache.loaded) {
                    break;
                }

                this.setState((byte) 30);
                return;
            case 30:
                if (this.phase == 10) {
                    if (key == IsoRace.R_FUNCTION || key == 8 || key == 53) {
                        if (IsoRace.cfg_game_mode == 0) {
                            try {
                                this.game.startMenu(true, false, (byte) 1, this.sound);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (IsoRace.cfg_game_mode == 1) {
                            if (this.qualified) {
                                if (this.currentTrack == Constants.tracks.length) {
                                    this.setState((byte) 33);
                                } else {
                                    // Game images are released and track images reloaded for the
                                    // upgrade screen. State 31 is set only if loading succeeds; if
                                    // it throws, the state stays -25, which paint has no case for.
                                    this.setState((byte) -25);
                                    ImageCache.releaseGame();
                                    ImageCache.loaded = false;
                                    this.release();

                                    try {
                                        ImageCache.loadTrackImages();
                                        this.screens.reload();
                                        this.state = 31;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // After a championship race without qualifying, the preview of the
                                // same track is shown again.
                                this.setState((byte) 20);
                            }
                        }
                    }
                } else if (key == IsoRace.R_FUNCTION) {
                    // The pausing key itself is not passed to the pause menu.
                    this.paused = true;
                    return;
                }

                if (this.paused) {
                    this.handlePauseKey(key);
                }
                break;
            case 31:
                return;
        }
    }

    /**
     * Prepares a screen before switching to it. Entering 20 loads the preview tiles for
     * currentTrack, and entering 30 builds the whole race first. Because state changes only after
     * startRace returns, the game loop never ticks a half-built race.
     */
    public final void setState(byte newState) {
        switch (newState) {
            case 20:
                this.trackTiles = Constants.getTrackTiles(this.currentTrack);
                break;
            case 30:
                System.gc();
                this.startRace(this.currentTrack);
        }

        this.state = newState;

        // The preview grid is not needed during the race, so it is dropped to free memory.
        if (this.state == 30) {
            this.trackTiles = (int[][]) null;
        }
    }

    /**
     * Builds the three HUD digit fonts from glyph images and their character sets and sets their
     * heights. Each width array pairs entry i with character i of its set; in the small font,
     * entry 3 is '4' and entry 9 is '/'. drawRace needs these fonts.
     */
    public final void loadFonts() {
        this.bigFont = BitmapFont.create(ImageCache.getGame("/gameFonts/bigNum.png"), "12345", 5, IsoRace.cfg_lang);
        this.bigFont.fixedWidth = false;
        this.smallFont = BitmapFont.create(ImageCache.getGame("/gameFonts/smallNum.png"), "123456789/", 10, IsoRace.cfg_lang);
        this.smallFont.fixedWidth = false;
        this.speedFont = BitmapFont.create(ImageCache.getGame("/gameFonts/speedNum.png"), "0123456789", 10, IsoRace.cfg_lang);
        this.speedFont.fixedWidth = false;
        this.bigFont.charHeight = 18;
        byte[] bigWidths = new byte[]{0, 0, 0, 0, 0};
        this.smallFont.charHeight = 12;
        byte[] smallWidths = new byte[]{0, 0, 0, 10, 0, 0, 0, 0, 0, 6};
        this.speedFont.charHeight = 11;
        byte[] speedWidths = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
        this.bigFont.charWidths = bigWidths;
        this.smallFont.charWidths = smallWidths;
        this.speedFont.charWidths = speedWidths;
    }

    /**
     * Creates the player car with the frames of the selected car index. Only indexes 0 to 3 are
     * handled; any other value leaves player as it was.
     */
    private void createPlayerCar() {
        if (IsoRace.selectedCar == 0) {
            this.player = new PlayerCar(this.sound, this.world, ImageCache.getCarFrames(0));
        }

        if (IsoRace.selectedCar == 1) {
            this.player = new PlayerCar(this.sound, this.world, ImageCache.getCarFrames(1));
        }

        if (IsoRace.selectedCar == 2) {
            this.player = new PlayerCar(this.sound, this.world, ImageCache.getCarFrames(2));
        }

        if (IsoRace.selectedCar == 3) {
            this.player = new PlayerCar(this.sound, this.world, ImageCache.getCarFrames(3));
        }
    }

    /**
     * Draws the pause panel and six rows in the order that pauseSelection counts: back, exit,
     * vibration, sound, music, restart. Rows are spaced one font height apart, and the arrow sits
     * 11 pixels left at menuY + 5 + selection × height. With a height of 12, menuY is 52 and row
     * 2's arrow is at y 81.
     */
    private void drawPauseMenu(Graphics g) {
        int colPlus = 0;
        int menuX;

        // Language 3 moves the menu 70 pixels left of centre; all other languages use 65.
        switch (IsoRace.cfg_lang) {
            case 3:
                menuX = (IsoRace.SCREEN_WIDTH >> 1) - 70;
                break;
            case 4:
                menuX = (IsoRace.SCREEN_WIDTH >> 1) - 65;
                break;
            default:
                menuX = (IsoRace.SCREEN_WIDTH >> 1) - 65;
                break;
        }

        int panelW = IsoRace.SCREEN_WIDTH - 6;
        int rowPlus = 0;
        BitmapFont menuFont = Fonts.bodyFont;
        g.setColor(723723);
        g.fillRoundRect(3, 20, panelW, 181, 15, 15);
        g.setColor(16765440);
        g.drawRoundRect(4, 21, panelW - 2, 180, 15, 15);
        g.setColor(12461570);
        g.drawRoundRect(3, 20, panelW, 182, 15, 15);
        Fonts.headerFont.drawText(g, IsoRace.getString("pause").toCharArray(), IsoRace.SCREEN_WIDTH >> 1, 30, 17);

        int menuY = 30 + (menuFont.charHeight + 10);
        this.menuArrow.setTransform(0);
        this.menuArrow.setPosition(menuX - 11, menuY + 5 + this.pauseSelection * (menuFont.charHeight + 0));

        this.menuArrow.paint(g);
        menuFont.drawText(g, IsoRace.getString("backgame").toCharArray(), menuX, menuY, 20);
        menuY += menuFont.charHeight + 0;
        menuFont.drawText(g, IsoRace.getString("exittomenu").toCharArray(), menuX, menuY, 20);
        menuY += menuFont.charHeight + 0;
        menuFont.drawText(g, (IsoRace.cfg_vibration ? IsoRace.getString("vibra_on") : IsoRace.getString("vibra_off")).toCharArray(), menuX, menuY, 20);
        menuY += menuFont.charHeight + 0;
        menuFont.drawText(g, (IsoRace.cfg_sound ? IsoRace.getString("sound_on") : IsoRace.getString("sound_off")).toCharArray(), menuX, menuY, 20);
        menuY += menuFont.charHeight + 0;
        menuFont.drawText(g, (IsoRace.cfg_music ? IsoRace.getString("music_on") : IsoRace.getString("music_off")).toCharArray(), menuX, menuY, 20);
        menuY += menuFont.charHeight + 0;
        menuFont.drawText(g, IsoRace.getString("restart").toCharArray(), menuX, menuY, 20);
    }

    /**
     * Language 0 draws the single combined "clicktocont" line whatever stringId is. Other
     * languages draw "clickto" and then the stringId line, charHeight − 1 pixels lower.
     */
    private static void drawClickPrompt(String stringId, int row, Graphics g, BitmapFont menuFont) {
        switch (IsoRace.cfg_lang) {
            case 0:
                menuFont.drawText(g,
                        IsoRace.getCharArray("clicktocont"),
                        IsoRace.SCREEN_WIDTH >> 1, row, 17);
                break;
            default:
                menuFont.drawText(g,
                        IsoRace.getCharArray("clickto"),
                        IsoRace.SCREEN_WIDTH >> 1, row, 17);
                menuFont.drawText(g,
                        IsoRace.getCharArray(stringId),
                        IsoRace.SCREEN_WIDTH >> 1,
                        row + (menuFont.charHeight - 1), 17);
                break;
        }
    }

    /**
     * Draws the end-of-race text. An empty tank shows the no-fuel message and a continue or
     * restart prompt. Otherwise a panel shows finish text by mode: the finishing place in single
     * races, or in the championship either qualification with points or the failure message. Fonts
     * and spacing are chosen per language.
     */
    private void drawResults(Graphics g) {
        int vp = 0;
        int lineGap = 0;
        BitmapFont btnFont = null;
        BitmapFont panelFont = null;
        BitmapFont custStateFont = null;
        BitmapFont highlightFont = null;
        int panelX = 0;
        BitmapFont menuFont = Fonts.bodyFont;
        panelX = IsoRace.SCREEN_WIDTH - 6;

        // Only languages 0 to 4 assign fonts and spacing here; vp sets the larger gaps and lineGap
        // the gap between lines.
        switch (IsoRace.cfg_lang) {
            case 0:
                vp = 6;
                lineGap = 1;
                btnFont = Fonts.bodyFont;
                panelFont = Fonts.headerFont;
                custStateFont = Fonts.bodyFont;
                break;
            case 1:
                vp = 6;
                lineGap = 1;
                btnFont = Fonts.menuFont;
                panelFont = Fonts.bodyFont;
                custStateFont = Fonts.menuFont;
                break;
            case 2:
                vp = 6;
                lineGap = 1;
                btnFont = Fonts.menuFont;
                panelFont = Fonts.headerFont;
                custStateFont = Fonts.menuFont;
                break;
            case 3:
                vp = 6;
                lineGap = 1;
                btnFont = Fonts.menuFont;
                panelFont = Fonts.bodyFont;
                custStateFont = Fonts.menuFont;
                break;
            case 4:
                btnFont = Fonts.menuFont;
                panelFont = Fonts.bodyFont;
                custStateFont = Fonts.menuFont;
                vp = 5;
                lineGap = 1;
        }

        if (this.player.fuel <= 0) {
            menuFont.drawText(g, IsoRace.getCharArray("nofuel"), IsoRace.SCREEN_WIDTH >> 1, 40, 17);
            menuFont.drawText(g, IsoRace.getCharArray("endrace"), IsoRace.SCREEN_WIDTH >> 1, 40 + (menuFont.charHeight + 10), 17);

            if (IsoRace.cfg_game_mode == 0) {
                drawClickPrompt("tocont", 40 + (menuFont.charHeight + 10) + (menuFont.charHeight + 10), g, btnFont);
            } else {
                drawClickPrompt("torestart", 40 + (menuFont.charHeight + 10) + (menuFont.charHeight + 10), g, btnFont);
            }
        } else {
            g.setColor(723723);
            // The panel is SCREEN_WIDTH − 6 wide and starts at x = 3, which centres it.
            g.fillRoundRect((IsoRace.SCREEN_WIDTH - panelX) / 2, 23, panelX, 180, 15, 15);
            g.setColor(16765440);
            g.drawRoundRect((IsoRace.SCREEN_WIDTH - panelX) / 2 + 1, 24, panelX - 2, 179, 15, 15);
            g.setColor(12461570);
            g.drawRoundRect((IsoRace.SCREEN_WIDTH - panelX) / 2, 23, panelX, 181, 15, 15);

            // Text starts at 15 + 2·vp, which is 27 when vp is 6; the next block then moves down
            // by one line plus 4·vp.
            int y = 15 + 2 * vp;
            panelFont.drawText(g, IsoRace.getCharArray("t_rc_finished"), IsoRace.SCREEN_WIDTH >> 1, y, 17);

            y += menuFont.charHeight + 4 * vp;
            if (IsoRace.cfg_game_mode == 0) {
                menuFont.drawText(g, IsoRace.getCharArray("youfinished"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                y += menuFont.charHeight + lineGap;

                // The place line joins "t_in", the rank, the suffix string for that rank and
                // "t_position"; rank 2, for example, looks up "num_suf_2".
                String posStr = IsoRace.getString("t_in") + " " + this.player.rank + IsoRace.getString("num_suf_" + this.player.rank) + " " + IsoRace.getString("t_position");

                menuFont.drawText(g, posStr.toCharArray(), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                y += menuFont.charHeight + lineGap;
                menuFont.drawText(g, IsoRace.getCharArray("congratulations"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                y += menuFont.charHeight + 2 * vp;
                drawClickPrompt("tocont", y, g, btnFont);
            } else if (IsoRace.cfg_game_mode == 1) {
                if (this.qualified) {
                    switch (IsoRace.cfg_lang) {
                        case 4:
                            menuFont.drawText(g, IsoRace.getCharArray("youqualified1"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                            y += menuFont.charHeight + lineGap;
                            menuFont.drawText(g, IsoRace.getCharArray("youqualified2"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                            break;
                        default:
                            menuFont.drawText(g, IsoRace.getCharArray("youqualified"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                    }

                    y += menuFont.charHeight + lineGap;
                    menuFont.drawText(g, IsoRace.getCharArray("youfinished"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                    y += menuFont.charHeight + lineGap;

                    String placeStr = IsoRace.getString("t_in") + " " + this.player.rank + IsoRace.getString("num_suf_" + this.player.rank) + " " + IsoRace.getString("t_position");

                    menuFont.drawText(g, placeStr.toCharArray(), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                    y += menuFont.charHeight + lineGap;
                    // AiDriver.frames is shown as the points total; onRaceEnd adds to it for each
                    // qualifying win.
                    String ptsStr = IsoRace.getString("points") + " " + AiDriver.frames;
                    menuFont.drawText(g, ptsStr.toCharArray(), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                    y += menuFont.charHeight + 2 * vp;
                    drawClickPrompt("tocont", y, g, btnFont);
                } else {
                    // The "sorry" line appears only for languages 0, 2 and 3; languages 2 and 3
                    // use the state font but still advance by the body font height.
                    switch (IsoRace.cfg_lang) {
                        case 0:
                            menuFont.drawText(g, IsoRace.getCharArray("sorry"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                            y += menuFont.charHeight + lineGap;
                            break;
                        case 1:
                        default:
                            break;
                        case 2:
                            custStateFont.drawText(g, IsoRace.getCharArray("sorry"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                            y += menuFont.charHeight + lineGap;
                            break;
                        case 3:
                            custStateFont.drawText(g, IsoRace.getCharArray("sorry"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                            y += menuFont.charHeight + lineGap;
                    }

                    switch (IsoRace.cfg_lang) {
                        case 4:
                            custStateFont.drawText(g, IsoRace.getCharArray("noqualify1"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                            y += custStateFont.charHeight + lineGap;
                            custStateFont.drawText(g, IsoRace.getCharArray("noqualify2"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                            break;
                        default:
                            custStateFont.drawText(g, IsoRace.getCharArray("noqualify"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                    }

                    y += custStateFont.charHeight + lineGap;
                    custStateFont.drawText(g, IsoRace.getCharArray("tonextrace"), IsoRace.SCREEN_WIDTH >> 1, y, 17);
                    y += custStateFont.charHeight + lineGap;
                    y += custStateFont.charHeight + 2 * vp;
                    drawClickPrompt("torestart", y, g, btnFont);
                }
            }
        }
    }

    /**
     * UP (1) or KEY_NUM2 (50) moves the selection up and wraps from 0 to 5; DOWN (6) or KEY_NUM8
     * (56) moves it down and wraps from 5 to 0. FIRE (8) or KEY_NUM5 (53) then acts on the current
     * row. The pending key is always cleared at the end.
     */
    private void handlePauseKey(int key) {
        if (key != 1 && key != 50) {
            if (key == 6 || key == 56) {
                this.pauseSelection = (byte) (this.pauseSelection + 1);
                if (this.pauseSelection > 5) {
                    this.pauseSelection = 0;
                }
            }
        } else {
            this.pauseSelection = (byte) (this.pauseSelection - 1);
            if (this.pauseSelection < 0) {
                this.pauseSelection = 5;
            }
        }

        if (key == 8 || key == 53) {
            if (this.pauseSelection == 0) {
                this.paused = false;
            } else if (this.pauseSelection == 1) {
                try {
                    this.game.startMenu(true, false, (byte) 1, this.sound);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (this.pauseSelection == 2) {
                // Switching vibration on gives an immediate 300 ms buzz as feedback.
                if (IsoRace.cfg_vibration) {
                    IsoRace.cfg_vibration = false;
                } else {
                    IsoRace.cfg_vibration = true;
                    this.game.makeVibra(300);
                }
            } else if (this.pauseSelection == 3) {
                // Sound and music are not left on together: switching sound on first stops and
                // releases the music, and the music row does the reverse.
                if (IsoRace.cfg_sound) {
                    IsoRace.cfg_sound = false;
                    this.sound.stopSound();
                    this.sound.releaseSound();
                } else {
                    if (IsoRace.cfg_music) {
                        IsoRace.cfg_music = false;
                        this.sound.stopMusic();
                        this.sound.releaseMusic();
                    }

                    this.sound.loadSound();
                    IsoRace.cfg_sound = true;
                }
            } else if (this.pauseSelection == 4) {
                if (IsoRace.cfg_music) {
                    IsoRace.cfg_music = false;
                    this.sound.stopMusic();
                    this.sound.releaseMusic();
                } else {
                    if (IsoRace.cfg_sound) {
                        IsoRace.cfg_sound = false;
                        this.sound.stopSound();
                        this.sound.releaseSound();
                    }

                    this.sound.loadMusic();
                    IsoRace.cfg_music = true;
                    this.sound.startMusic();
                }
            } else if (this.pauseSelection == 5) {
                // Restart clears moveCount, leaves pause and returns to the preview of the same
                // track; setState(20) reloads its tiles.
                AiDriver.moveCount = 0;
                this.paused = false;
                this.setState((byte) 20);
            }
        }

        this.pendingKey = -999;
    }

    /**
     * Builds a race on the given track in a fixed order: player car and its reset, map, lap limit,
     * track data and waypoints, player placement, opponents, cones, world actors, camera, then
     * initial standings. It ends in the countdown phase. A Throwable stops the build where it
     * happened and its text goes to debugText.
     */
    private void startRace(int track) {
        try {
            System.out.println("selected Car = " + IsoRace.selectedCar);
            this.createPlayerCar();

            // Single races reset the player and the AiDriver totals. The championship resets them
            // only on its first track; later tracks reset the player with true when continuing.
            if (IsoRace.cfg_game_mode == 0) {
                this.player.reset(IsoRace.selectedCar, false);
                AiDriver.steps = 0;
                AiDriver.frames = 0;
            } else if (IsoRace.cfg_game_mode == 1) {
                if (track == 0) {
                    this.player.reset(IsoRace.selectedCar, false);
                    AiDriver.steps = 0;
                    AiDriver.frames = 0;
                }

                if (track > 0 && IsoRace.cfg_kontynuacja) {
                    this.player.reset(IsoRace.selectedCar, true);
                }
            }

            this.debugText = "car player";
            this.frameCounter = 0;
            this.finishedCount = 0;
            this.racers = new Vector();
            this.opponents = new OpponentCar[3];
            int i = 0;

            this.world.loadMap("/track" + (track + 1) + ".map", "/tiles_base.png");
            this.debugText = "map";
            // A racer finishes once its lap number passes this limit of 2.
            this.hud.limit = 2;
            AiDriver.moveCount = 0;
            this.currentTrack = (byte) track;
            this.trackData = new TrackData(this.opponents.length);
            this.trackData.setStartGrid(track);
            this.trackData.loadWaypoints(track);
            this.hud.signTransforms = this.trackData.signTransforms;
            // Waypoints must be scaled before opponents are created, since each opponent's first
            // target is read from them.
            this.waypoints = scaleWaypoints(this.trackData.waypoints);
            this.noSteps = this.trackData.waypointCount;

            switch (track) {
                case 0:
                    AiDriver.frames = 0;
                    break;
                default:

            }

            this.player.moveBy(this.trackData.playerStart.x, this.trackData.playerStart.y);
            this.player.setPosition(FixedMath.toInt(this.trackData.playerStart.x), FixedMath.toInt(this.trackData.playerStart.y));
            // A starting rank until sortStandings ranks all racers at the end of this method.
            this.player.rank = (byte) 2;
            this.player.setLevel(28);
            this.trackData.updatePlayerStart();
            this.player.moveTo(this.trackData.playerStart);
            // A full tank of 10000, which the fuel bar shows as frame 10.
            this.player.fuel = 10000;
            this.player.initTables();
            this.racers.addElement(this.player);
            this.debugText = "before oppCar";
            i = 0;

            // The exit test runs first, so each pass builds one opponent; once all three exist,
            // the remaining race setup runs and the method returns.
            while (true) {
                if (i >= this.opponents.length) {
                    this.debugText = "after oppCar";
                    this.startLight = ImageCache.getGame("/startLight_red.png");
                    this.lapLabel = ("/" + this.hud.limit).toCharArray();
                    this.phase = 21;
                    // Three countdown steps at one second each, run by updateCountdown in phase
                    // 21.
                    this.countdown = 3;
                    this.qualified = false;
                    this.hud.text = ("" + this.player.lap).toCharArray();
                    // One cone sprite is created per cone that TileMap reports and moved to its
                    // start position in the track data.
                    this.cones = new ImageSprite[TileMap.coneCount];
                    this.trackData.buildConePositions();
                    i = 0;

                    while (i < this.cones.length) {
                        this.cones[i] = new ImageSprite(ImageCache.getGame("/cone.png"), FixedMath.toFixed(10));
                        this.cones[i].moveTo(this.trackData.getConePosition(i));
                        i++;
                    }

                    this.debugText = "after cone";
                    this.world.cones = this.cones;
                    // The world receives the opponents, player and cones so that it can draw them
                    // in the race view.
                    this.world.setActors(this.opponents, this.player);
                    TileMap.centerOnPlayer(this.player);

                    // An initial tracking pass sets progress and targets, so that the first sort
                    // and the progress strip have values before racing starts.
                    this.updateRanking(this.player);

                    i = 0;
                    while (i < this.opponents.length) {
                        this.updateRanking(this.opponents[i]);
                        this.advanceOpponent(this.opponents[i]);
                        i++;
                    }

                    this.sortStandings();
                    i = 0;

                    while (i < this.carOffsets.length) {
                        this.carOffsets[i] = 0;
                        i++;
                    }

                    this.debugText = "after gfx end";
                    return;
                }

                // the opponent slot taking the player's car index uses car 0 instead
                if (i == IsoRace.selectedCar - 1) {
                    // With selectedCar 2, slot 0 uses car 1, slot 1 uses car 0 and slot 2 uses car
                    // 3, so the three opponents take every car index except the player's. With
                    // selectedCar 0, slots use cars 1, 2 and 3.
                    this.opponents[i] = new OpponentCar(this.world, ImageCache.getCarFrames(0));
                } else {
                    this.opponents[i] = new OpponentCar(this.world, ImageCache.getCarFrames(i + 1));
                }

                this.opponents[i].setPosition(FixedMath.toInt(this.trackData.getOpponentStart(i).x), FixedMath.toInt(this.trackData.getOpponentStart(i).y));
                this.opponents[i].moveTo(this.trackData.getOpponentStart(i));
                this.trackData.updateOpponentStart(i);
                this.opponents[i].moveTo(this.trackData.getOpponentStart(i));
                this.opponents[i].onStep(28);
                // The opponent's first target comes from the waypoint at its state index, with y
                // doubled like all waypoint comparisons.
                this.opponents[i].targetX = this.waypoints[this.opponents[i].state][0];
                this.opponents[i].targetY = 2 * this.waypoints[this.opponents[i].state][1];
                this.opponents[i].racing = true;
                this.racers.addElement(this.opponents[i]);
                i++;
            }
        } catch (Throwable runtimeEx) {
            runtimeEx.printStackTrace();
            this.debugText = runtimeEx.toString();
        }
    }

    // Converts waypoint tile coordinates to pixels; odd rows are shifted by half a tile.
    private static int[][] scaleWaypoints(int[][] raw) {
        // For column 3 and row 5, x is 3 × tileWidth + halfTileWidth because row 5 is odd, and y
        // is 5 × halfTileHeight.
        int[][] result = new int[raw.length][2];

        for (int i = 0; i < result.length; i++) {
            int c = raw[i][0];
            int r = raw[i][1];
            result[i][0] = c * TileMap.tileWidth;
            result[i][1] = r * TileMap.halfTileHeight;

            if (r % 2 != 0) {
                result[i][0] += TileMap.halfTileWidth;
            }
        }

        return result;
    }

    // Moves the opponent's target to the next waypoint once it gets close enough.
    private void advanceOpponent(OpponentCar racer) {
        // Both y values are doubled, so vertical gaps count twice in the distance. Gaps of dx 30
        // and dy 30 give 1800 ≤ 2025, and the car turns; dx 40 and dy 30 give 2500, and it keeps
        // its target.
        int targetX = this.waypoints[racer.state][0];
        int targetY = 2 * this.waypoints[racer.state][1];
        int carX = racer.sprite.posX;
        int carY = 2 * racer.sprite.posY;
        int dx = Math.abs(carX - targetX);
        int dy = Math.abs(carY - targetY);
        int distSq = dx * dx + dy * dy;

        if (distSq <= this.turnRadiusSq) {
            racer.state++;

            // The index wraps to 0 after the last waypoint so that opponents keep lapping.
            if (racer.state == this.noSteps) {
                racer.state = 0;
            }

            racer.targetX = this.waypoints[racer.state][0];
            racer.targetY = 2 * this.waypoints[racer.state][1];
        }
    }

    // Tracks the nearest waypoint of a racer (with its neighbours) and whether it drives backwards.
    private void updateRanking(Player racer) {
        // startX is the current waypoint index, startY the previous one and phase the next one.
        // The first block fixes the neighbours at both ends of the loop. The method then moves all
        // three forward if the next waypoint is closer than the current one, or back if the
        // previous one is closer.
        int carX = racer.sprite.posX;
        int carY = 2 * racer.sprite.posY;

        if (racer.startX == 0) {
            racer.phase = 1;
            racer.startY = this.noSteps - 1;
        } else if (racer.startX == this.noSteps - 1) {
            racer.startY = this.noSteps - 2;
            racer.phase = 0;
        }

        int prevDx = Math.abs(carX - this.waypoints[racer.startY][0]);
        int prevDy = Math.abs(carY - this.waypoints[racer.startY][1] * 2);
        int prevDist = prevDx * prevDx + prevDy * prevDy;
        int startDx = Math.abs(carX - this.waypoints[racer.startX][0]);
        int startDy = Math.abs(carY - this.waypoints[racer.startX][1] * 2);
        int startDist = startDx * startDx + startDy * startDy;
        int nextDx = Math.abs(carX - this.waypoints[racer.phase][0]);
        int nextDy = Math.abs(carY - this.waypoints[racer.phase][1] * 2);
        int nextDist = nextDx * nextDx + nextDy * nextDy;
        racer.waypointDistance = nextDist;
        // Progress is taken before the indexes move this tick, and it adds noSteps once onLastLeg
        // is set so that it keeps rising past the wrap.
        racer.progress = racer.onLastLeg ? this.noSteps + racer.phase : racer.phase;

        if (nextDist < startDist) {
            racer.backwards = false;

            // With 10 waypoints, moving forward from index 8 gives previous 8, current 9 and next
            // 0, and sets onLastLeg.
            if (racer.startX == this.noSteps - 2) {
                racer.startY = this.noSteps - 2;
                racer.startX = this.noSteps - 1;
                racer.phase = 0;
                racer.onLastLeg = true;
            } else if (racer.startX == this.noSteps - 1) {
                racer.startY = this.noSteps - 1;
                racer.startX = 0;
                racer.phase = 1;
            } else if (racer.startX == 0) {
                racer.startY = 0;
                racer.startX = 1;
                racer.phase = 2;
            } else {
                racer.startX++;
                racer.phase++;
                racer.startY++;
            }
        } else if (prevDist < startDist) {
            racer.backwards = true;

            // Stepping back wraps the same way: from current 1 to 0, from 0 to the last index, and
            // from the last index to the one before it.
            if (racer.startX == 1) {
                racer.startY = this.noSteps - 1;
                racer.startX = 0;
                racer.phase = 1;
            } else if (racer.startX == 0) {
                racer.startY = this.noSteps - 2;
                racer.startX = this.noSteps - 1;
                racer.phase = 0;
            } else if (racer.startX == this.noSteps - 1) {
                racer.startY = this.noSteps - 3;
                racer.startX = this.noSteps - 2;
                racer.phase = this.noSteps - 1;
            } else {
                racer.startX--;
                racer.phase--;
                racer.startY--;
            }
        }
    }

    /**
     * Converts each car's current waypoint index into a pixel offset along the topline strip:
     * index × strip width / noSteps. Index 5 on a 160-pixel strip with 20 waypoints gives 40. Car
     * indexes map to opponent slots the same way startRace assigns car frames.
     */
    private void updateLaneOffsets() {
        this.carOffsets[IsoRace.selectedCar] = this.player.startX;
        this.carOffsets[IsoRace.selectedCar] = this.carOffsets[IsoRace.selectedCar] * ImageCache.getGame("/gfx/topline.png").getWidth() / this.noSteps;

        int i;
        if (IsoRace.selectedCar == 0) {
            for (i = 1; i < this.carOffsets.length; i++) {
                this.carOffsets[i] = this.opponents[i - 1].startX;
                this.carOffsets[i] = this.carOffsets[i] * ImageCache.getGame("/gfx/topline.png").getWidth() / this.noSteps;
            }
        } else {
            this.carOffsets[0] = this.opponents[IsoRace.selectedCar - 1].startX;
            this.carOffsets[0] = this.carOffsets[0] * ImageCache.getGame("/gfx/topline.png").getWidth() / this.noSteps;

            for (i = 1; i < this.carOffsets.length; i++) {
                if (i != IsoRace.selectedCar) {
                    this.carOffsets[i] = this.opponents[i - 1].startX;
                    this.carOffsets[i] = this.carOffsets[i] * ImageCache.getGame("/gfx/topline.png").getWidth() / this.noSteps;
                }
            }
        }
    }

    /**
     * Drops the start light, world images and car sprites; handleKey calls it before reloading
     * images for the upgrade screen.
     */
    public final void release() {
        this.startLight = null;
        this.disposeWorld();
        this.disposeCars();
    }

    private void disposeWorld() {
        this.world.releaseImages();
    }

    /**
     * Handles a missing player or opponent array, and null entries in it.
     */
    private void disposeCars() {
        if (this.player != null) {
            this.player.dispose();
            this.player.sprite = null;
        }

        if (this.opponents != null) {
            for (int i = 0; i < this.opponents.length; i++) {
                if (this.opponents[i] != null) {
                    this.opponents[i].dispose();
                    this.opponents[i].sprite = null;
                }
            }
        }
    }

    /**
     * Builds the animated pause arrow from 7×9 frames played in order 0, 1, 2. It must run before
     * a pause menu is drawn, since drawPauseMenu uses menuArrow directly.
     */
    public final void createMenuArrow() {
        this.menuArrow = new Sprite(ImageCache.getGame("/menu/smallarrows.png"), 7, 9);
        this.menuArrow.setFrameSequence(new int[]{0, 1, 2});
        this.menuArrow.defineReferencePixel(ImageCache.getGame("/menu/smallarrows.png").getWidth(), ImageCache.getGame("/menu/smallarrows.png").getHeight() / 2);
    }
}
