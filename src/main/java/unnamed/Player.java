/*
 * Models a race car whose heading snaps to one of 32 discrete steps, shown through a FrameSprite.
 * The constructor fills the shared step table and the wave frame lookup. setLevel and adjustSpeed
 * then fix angularVelocity to a table entry, call the inherited integrate, and choose the sprite
 * frame and mirroring flag from the step index. passTile runs a checkpoint counter that counts
 * laps, and paint draws the sprite relative to the TileMap camera.
 */
package unnamed;

import game.IsoRace;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player extends CarPhysics {
    /**
     * Fixed-point ANGLE_STEP divided by BASE_FACTOR * SPEED_FACTOR.
     */
    public final int initialSpeed = FixedMath.div(Constants.ANGLE_STEP, FixedMath.mul(Constants.BASE_FACTOR, Constants.SPEED_FACTOR));
    public final int friction = FixedMath.parse("0.8");
    public final int[] wave = new int[32];
    public int[][] corners = new int[4][2];
    public int[][] edges = new int[2][2];
    public int[] dirs = new int[4];
    public boolean[] pressed = new boolean[4];
    /**
     * adjustSpeed moves to another step only when the angle drifts more than 0.9 of a step from
     * the current entry.
     */
    private final int decayFactor = FixedMath.parse("0.9");
    public boolean bumped = false;
    public int waypointDistance = 0;
    public int phase;
    public int checkpoint;
    public int startX;
    public int startY;
    public int progress;
    public int tileCol = 0;
    public int tileRow = 0;
    public int baseSpeed;
    public int targetSpeed;
    public int heading;
    public int stepSize;
    public int finalSpeed;
    public int prevSpeed;
    public int gridX;
    public int prevTarget;
    public int gridY;
    public int lap = 1;
    public byte rank = 0;
    public int state = 0;
    public int animState = 0;
    public boolean flipped = false;
    public boolean backwards = false;
    public FrameSprite sprite;
    public TileMap world = null;
    public boolean onLastLeg = false;
    public boolean raceOver = false;
    /**
     * Static, so all players share it; every constructor refills it with the same values.
     */
    public static final int[] table = new int[32];
    public int index = 0;

    public final void dispose() {
        sprite.release();
        sprite = null;
    }

    public final void recalculate(int baseSpeedOffset, int spacing) {
        // All in FixedMath fixed point: targetSpeed is 10% of baseSpeed, stepSize is
        // baseSpeedOffset / (1 - spacing) times BASE_FACTOR / mass, and finalSpeed is targetSpeed
        // / stepSize.
        targetSpeed = FixedMath.mul(baseSpeed, FixedMath.parse("0.1"));
        stepSize = FixedMath.mul(FixedMath.div(baseSpeedOffset, FixedMath.sub(FixedMath.fromInt(1), spacing)), FixedMath.div(Constants.BASE_FACTOR, mass));
        finalSpeed = FixedMath.div(targetSpeed, stepSize);
    }

    public Player(TileMap world, Image[] frames) {
        super(Constants.CAR_WIDTH, Constants.CAR_HEIGHT);
        flipped = false;
        // baseSpeed and targetSpeed have no initializer, so prevSpeed, prevTarget and gridY all
        // start at 0.
        prevSpeed = baseSpeed;
        prevTarget = targetSpeed;
        gridY = targetSpeed;
        sprite = new FrameSprite(frames);
        this.world = world;
        initTables();
        startX = 0;
        startY = 0;
        phase = 1;
        backwards = false;
        waypointDistance = 0;
        state = 1;
        onLastLeg = false;
        checkpoint = 0;
        lap = 1;
    }

    // Fills the frame lookup (0..15 then back down) and the per-index angularVelocity table.
    private void initTables() {
        int base = Constants.ANGLE_STEP;
        for (int i = 0; i < 16; i++) {
            // Index 0 to 15 maps to frames 0 to 15, index 16 to frame 16, 17 to 15, and so on down
            // to 31 to frame 1.
            wave[i] = i;
            wave[31 - i] = i + 1;
        }
        for (int i = 0; i < table.length; i++) {
            int base_power = FixedMath.fromInt(i);
            // table[i] is i steps of ANGLE_STEP, e.g. table[2] is two steps.
            table[i] = FixedMath.mul(base_power, base);
        }
    }

    public final void decelerate() {
        // Each call keeps 80% of the speed, e.g. 10 becomes 8, then 6.4.
        speed = FixedMath.mul(speed, friction);
    }

    public final void setLevel(int level) {
        index = level;
        angularVelocity = table[index];
        sprite.frame = wave[index];
        integrate();
        // An angle below PI selects animState 2, which makes FrameSprite.paintFrame use mirrored
        // images for frames 1 to 15.
        if (angularVelocity < FixedMath.PI) {
            animState = 2;
        } else {
            animState = 0;
        }
    }

    public final void adjustSpeed() {
        // Example: at index 3 with angularVelocity at table[3] plus a whole step, the loop moves
        // to index 4, where the value equals table[4], and stops. Moving past 31 wraps to 0 and
        // moving below 0 wraps to 31, and the loop ends at the wrap even if the angle is still out
        // of range.
        if (angularVelocity > FixedMath.add(table[index], FixedMath.mul(Constants.ANGLE_STEP, decayFactor))) {
            while (angularVelocity > FixedMath.add(table[index], FixedMath.mul(Constants.ANGLE_STEP, decayFactor))) {
                index++;
                if (index >= table.length) {
                    index = 0;
                    break;
                }
            }
            // Snapping to the exact entry before integrate and initScalars makes the inherited
            // state follow the discrete heading.
            angularVelocity = table[index];
            integrate();
            initScalars();
            updateFrame();
        } else if (angularVelocity < FixedMath.sub(table[index], FixedMath.mul(Constants.ANGLE_STEP, decayFactor))) {
            while (angularVelocity < FixedMath.sub(table[index], FixedMath.mul(Constants.ANGLE_STEP, decayFactor))) {
                index--;
                if (index <= -1) {
                    index = table.length - 1;
                    break;
                }
            }
            angularVelocity = table[index];
            integrate();
            initScalars();
            updateFrame();
        }
    }

    private void updateFrame() {
        // Here the test is <=, so at exactly PI this picks 2 while setLevel picks 0.
        if (angularVelocity <= FixedMath.PI) {
            animState = 2;
        } else {
            animState = 0;
        }
        try {
            // Any exception leaves the previous sprite frame in place.
            sprite.frame = wave[index];
        } catch (Exception ignored) {}
    }

    public final void setPosition(int col, int row) {
        // Rows are half a tile apart, with a 5 pixel x offset; col 2, row 3 gives (2 * tileWidth +
        // 5, 3 * (tileHeight / 2)).
        int px = col * TileMap.tileWidth + 5;
        int py = row * (TileMap.tileHeight / 2);
        sprite.setPosition(px, py);
        tileCol = col;
        tileRow = row;
    }

    public final void passTile(int tile) {
        // A lap counts only after tiles 9, 10 and 8 in that order: 9 sets checkpoint 1 from any
        // state, 10 moves 1 to 2, 8 at 2 adds a lap, 8 at 1 resets without a lap, and 8 at 0 does
        // nothing.
        if (tile == 8 && checkpoint == 2) {
            checkpoint = 0;
            lap++;
            onLastLeg = false;
        } else if (tile == 8 && checkpoint == 1) {
            checkpoint = 0;
        } else if (tile == 9) {
            checkpoint = 1;
        } else if (tile == 10 && checkpoint == 1) {
            checkpoint = 2;
        }
    }

    public final void paint(Graphics g) {
        // A full-screen clip keeps a clip left by earlier drawing from cutting the car, since
        // paintFrame sets none of its own.
        g.setClip(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
        try {
            if (flipped) {
                // Corner, offset and edge coordinates are shifted in place by the camera offset on
                // each flipped paint.
                for (int i = 0; i < corners.length; i++) {
                    corners[i][0] -= TileMap.cameraX;
                    corners[i][1] -= TileMap.cameraY;
                }
                for (int i = 0; i < cornerPoints.length; i++) {
                    cornerOffsets[i][0] -= TileMap.cameraX;
                    cornerOffsets[i][1] -= TileMap.cameraY;
                }
                for (int i = 0; i < edges.length; i++) {
                    edges[i][0] -= TileMap.cameraX;
                    edges[i][1] -= TileMap.cameraY;
                }
                sprite.paintFrameSafe(g, animState, sprite.posX - TileMap.cameraX, sprite.posY - TileMap.cameraY);
            } else {
                sprite.paintFrame(g, animState, sprite.posX - TileMap.cameraX, sprite.posY - TileMap.cameraY);
            }
        } catch (Exception ex) {
            // Any failure is drawn as text at (10, 60).
            g.drawString(ex.toString(), 10, 60, 20);
        }
    }
}
