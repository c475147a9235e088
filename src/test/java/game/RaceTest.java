/*
 * Runs single races on the second track through the Phone helper: each test starts the game with
 * an empty record store, goes from the menu through the track preview with one fire press, and
 * then moves the car by held keys, by placing it straight onto tiles, or by calling updateRace
 * with the race's own thread stopped. The fields race, world and car are fetched anew before each
 * test and shared by the helpers below. The tests check steering and wall stops, checkpoint and
 * lap counting, pickups, opponent laps and bumps, sprite mirroring, the pause menu and an empty
 * tank.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.AiDriver;
import unnamed.PlayerCar;
import unnamed.FixedMath;
import unnamed.ImageSprite;
import unnamed.MenuCanvas;
import unnamed.RaceCanvas;
import unnamed.OpponentCar;
import unnamed.FrameSprite;
import unnamed.TileMap;
import unnamed.Vector2;

class RaceTest {
    private RaceCanvas race;
    private TileMap world;
    private PlayerCar car;

    /**
     * Mode 0 with car 0 and track index 1 stops at the preview, state 20; one fire press must move
     * it to state 30 before world and player are read by reflection.
     */
    @BeforeEach
    void singleRaceOnTheSecondTrack() throws Exception {
        Phone.start();
        race = Phone.newGame(0, 0, 1);
        assertEquals(1, race.currentTrack);
        assertEquals(20, Phone.get(race, "state"), "the track preview comes first");
        Phone.press(Phone.FIRE);
        assertEquals(30, Phone.get(race, "state"));
        world = (TileMap) Phone.get(race, "world");
        car = (PlayerCar) Phone.get(race, "player");
    }

    /**
     * Scans rows, then columns, and returns the first match as {col, row}, the reverse of
     * getTileType's (row, col) order; a map without that type fails the test.
     */
    private int[] tile(int type) {
        for (int row = 0; row < TileMap.mapHeight; row++) {
            for (int col = 0; col < TileMap.mapWidth; col++) {
                if (world.getTileType(row, col) == type) {
                    return new int[] {col, row};
                }
            }
        }
        throw new AssertionError("no tile of type " + type);
    }

    // puts the car at rest on the middle of a tile, then runs one frame
    private void driveOnto(int[] tile) throws Exception {
        // Centre of a diamond tile: x is col * 32 + 16, plus 16 more on odd rows, and y is row *
        // 16 + 16; tile {2, 3} gives (80 + 16, 64) = (96, 64) in whole units before toFixed.
        car.moveTo(new Vector2(FixedMath.toFixed(tile[0] * 32 + 16 + 16 * (tile[1] & 1)), FixedMath.toFixed(tile[1] * 16 + 16)));
        // At rest, the single frame judges pickups and checkpoints on the tile the car was placed
        // on.
        car.velocity.setRaw(0, 0);
        Phone.frames(race, 1);
    }

    @Test
    void theCarDrivesTurnsAndStopsAtAWall() throws Exception {
        int x = car.sprite.posX, y = car.sprite.posY, frame = car.sprite.frame;
        Phone.hold(Phone.UP);
        Phone.frames(race, 30);
        // Up is held for 30 frames and the x plus y distance travelled must pass 60 pixels; speed
        // is fixed-point, so it is read through toInt.
        assertTrue(Math.abs(car.sprite.posX - x) + Math.abs(car.sprite.posY - y) > 60, "the car moves under the accelerator");
        assertTrue(FixedMath.toInt(car.speed) > 50, "speed " + FixedMath.toInt(car.speed));
        assertTrue(car.fuel < 10000, "driving burns fuel");

        Phone.hold(Phone.LEFT);
        Phone.frames(race, 10);
        assertNotEquals(frame, car.sprite.frame, "the sprite turns with the heading");

        // straight on, the road bends away and a wall stops the car
        Phone.release(Phone.LEFT);
        // Up stays held with left released; after 400 frames, 20 more may move the car less than
        // 20 pixels in all.
        Phone.frames(race, 400);
        int stillX = car.sprite.posX, stillY = car.sprite.posY;
        Phone.frames(race, 20);
        assertTrue(Math.abs(car.sprite.posX - stillX) + Math.abs(car.sprite.posY - stillY) < 20, "held by a wall");
        // getTileCoords gives {col, row}, hence under[1] as the row for getTileType and
        // getTileTypeClamped taking (col, row).
        int[] under = TileMap.getTileCoords(car.position);
        assertNotEquals(43, world.getTileType(under[1], under[0]), "the car is not inside the wall");
        boolean wallNear = false;
        // Seven rows by five columns around the car, since rows lie 16 apart and columns 32; a
        // wall tile counts only when its centre, worked out as in driveOnto, is under 36 units
        // from the car.
        for (int row = under[1] - 3; row <= under[1] + 3; row++) {
            for (int col = under[0] - 2; col <= under[0] + 2; col++) {
                int dx = col * 32 + 16 + 16 * (row & 1) - FixedMath.toInt(car.position.x), dy = row * 16 + 16 - FixedMath.toInt(car.position.y);
                wallNear |= world.getTileTypeClamped(col, row) == 43 && dx * dx + dy * dy < 36 * 36;
            }
        }
        assertTrue(wallNear, "the wall is right in front");
    }

    @Test
    void aLapCountsAfterTheCheckpointsAndTwoLapsFinishTheRace() throws Exception {
        // Tile types 8, 9 and 10 are used here as the finish line and the first and second
        // checkpoints.
        int[] finish = tile(8), first = tile(9), second = tile(10);
        driveOnto(finish);
        // Laps start at 1, so finish alone or second then finish leaves it at 1; first, second,
        // finish raises it to 2.
        assertEquals(1, car.lap, "the finish line alone counts nothing");
        driveOnto(second);
        driveOnto(finish);
        assertEquals(1, car.lap, "the checkpoints count in their order only");
        driveOnto(first);
        driveOnto(second);
        driveOnto(finish);
        assertEquals(2, car.lap);
        // Phase 10 must not come at lap 2, only after the second full circuit.
        assertNotEquals((byte) 10, Phone.get(race, "phase"));
        driveOnto(first);
        driveOnto(second);
        driveOnto(finish);
        assertEquals((byte) 10, Phone.get(race, "phase"), "two laps finish the race");
        assertTrue(car.rank >= 1 && car.rank <= 4);

        Phone.press(Phone.FIRE);
        assertTrue(Phone.current() instanceof MenuCanvas, "fire after the results returns to the menu");
    }

    @Test
    void pickupsGiveFuelBoostAndCash() throws Exception {
        // A can moves fuel from 5000 to 7000 and leaves tile type 0, so the same tile gives
        // nothing again.
        int[] fuel = tile(3), boost = tile(2), cash = tile(4);
        car.fuel = 5000;
        driveOnto(fuel);
        assertEquals(7000, car.fuel);
        assertEquals(0, world.getTileType(fuel[1], fuel[0]), "the can is taken");
        driveOnto(fuel);
        assertEquals(7000, car.fuel);

        driveOnto(boost);
        assertTrue(car.boosting);
        // The boost flag set on type 2 must be off again within 200 frames.
        Phone.frames(race, 200);
        assertFalse(car.boosting, "a boost lasts a while");

        // The cash tile adds 100 to AiDriver.moveCount.
        int bonus = AiDriver.moveCount;
        driveOnto(cash);
        assertEquals(bonus + 100, AiDriver.moveCount);
    }

    @Test
    void opponentsDriveTheirWaypointsAndBumpApart() throws Exception {
        OpponentCar[] opponents = (OpponentCar[]) Phone.get(race, "opponents");
        // With no keys, 1300 frames must take every opponent past at least one lap, lap >= 2.
        Phone.frames(race, 1300);
        for (int i = 0; i < opponents.length; i++) {
            assertTrue(opponents[i].lap >= 2, "opponent " + i + " laps");
        }

        // two opponents driven into each other are pushed apart
        OpponentCar a = opponents[0], b = opponents[1];
        // a is put 9 units left of b, with velocities +3 and -3 toward each other.
        a.moveTo(b.position);
        a.position.x -= FixedMath.toFixed(9);
        a.velocity.setRaw(FixedMath.toFixed(3), 0);
        b.velocity.setRaw(FixedMath.toFixed(-3), 0);
        Phone.frames(race, 1);
        assertTrue(a.bumped && b.bumped, "the bump is felt by both");
        // After one frame both are flagged bumped and each velocity has turned back from the
        // other; five frames later the gap exceeds 9.
        assertTrue(a.velocity.x < FixedMath.toFixed(3) && b.velocity.x > FixedMath.toFixed(-3));
        Phone.frames(race, 5);
        assertTrue(b.position.x - a.position.x > FixedMath.toFixed(9), "they move apart");
    }

    @Test
    void theCarsMirroredFrameAndTheConesDrawInPlace() throws Exception {
        // a frame whose every pixel has its own colour
        int w = 6, h = 4;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Opaque colours (i + 1) * 0x0a0805 for i from 0 to 23; the last is 24 * 0x0a0805 =
            // 0xf0c078, so no byte carries and none is white.
            pixels[i] = 0xff000000 | (i + 1) * 0x0a0805;
        }
        Image frame = Image.createRGBImage(pixels, w, h, false);
        FrameSprite sprite = new FrameSprite(new Image[] {frame, frame, frame});
        sprite.frame = 1;
        Image screen = Image.createImage(20, 20);
        Graphics g = screen.getGraphics();
        // Frame 1 drawn with argument 2 at (10, 10); the loop below expects drawn column x to hold
        // source column w - 1 - x, a left-right mirror.
        sprite.paintFrame(g, 2, 10, 10);
        // the frame is drawn centred on (10, 10): its top left is the first pixel painted
        int[] drawn = new int[400];
        screen.getRGB(drawn, 0, 20, 0, 0, 20, 20);
        int corner = 0;
        // A new mutable image starts white, so the first non-white pixel in row order is the
        // frame's top left.
        while ((drawn[corner] & 0xffffff) == 0xffffff) {
            corner++;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                assertEquals(pixels[y * w + w - 1 - x] & 0xffffff, drawn[corner + y * 20 + x] & 0xffffff, "mirrored at " + x + "," + y);
            }
        }

        // After painting a cone the clip must still cover the whole 20 by 20 image.
        ImageSprite[] cones = (ImageSprite[]) Phone.get(race, "cones");
        cones[0].paint(g);
        assertEquals(20, g.getClipWidth(), "a cone leaves the clip as it was");
        assertEquals(20, g.getClipHeight());
    }

    @Test
    void pauseMenuRestartsAndLeaves() throws Exception {
        // A second startApp, as on resume, must keep the same canvas in state 30.
        Phone.game.startApp();
        assertSame(race, Phone.current(), "the phone resuming the game keeps the race");
        assertEquals(30, Phone.get(race, "state"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue((Boolean) Phone.get(race, "paused"));
        // Vibration starts on after Phone.start; down, down, fire turns it off, and three downs
        // then fire restart the race to the preview.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertFalse(IsoRace.cfg_vibration, "vibration switched off");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertFalse((Boolean) Phone.get(race, "paused"));
        assertEquals(20, Phone.get(race, "state"), "restart shows the track again");

        // Fire leaves the preview, soft right pauses again, and downs go on until pauseSelection
        // is 1, whose fire returns to the menu.
        Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
        while ((Byte) Phone.get(race, "pauseSelection") != 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.current() instanceof MenuCanvas, "exit to the menu");
    }

    @Test
    void runningOutOfFuelEndsTheRace() throws Exception {
        // Here the race's own thread runs the frames; the loop polls phase up to 100 times every
        // 20 ms, and the thread is stopped before the assert so it stops running even on failure.
        car.fuel = 0;
        race.startThread();
        for (int i = 0; i < 100 && (Byte) Phone.get(race, "phase") != 10; i++) {
            Thread.sleep(20);
        }
        race.stopThread();
        assertEquals((byte) 10, Phone.get(race, "phase"));
    }
}
