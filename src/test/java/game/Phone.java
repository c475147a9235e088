package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.AiDriver;
import unnamed.MenuCanvas;
import unnamed.RaceCanvas;

/** The game started on a headless MicroEmulator phone (memory record store), and the player's keys. */
final class Phone {
    /**
     * Raw key codes handed straight to the emulator's display, so they must match the codes the
     * game's canvases test for.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The emulator is booted once per JVM; later starts build a new MIDlet inside the same
     * emulator.
     */
    private static boolean booted = false;
    private static Image screen;
    static IsoRace game;

    /** Starts the MIDlet on a phone whose record store is empty, as on a first start. */
    static IsoRace start() throws Exception {
        // Before the first boot the memory record store is still empty; after it, settings saved
        // by earlier tests are deleted so each test sees a first launch.
        if (booted) {
            try {
                RecordStore.deleteRecordStore("cfgvb36");
            } catch (RecordStoreException e) {
                // nothing saved yet
            }
        }
        // Static fields outlive a test within one JVM, so they are put back to first-start values
        // before the MIDlet reads them.
        IsoRace.cfg_lang = 0;
        IsoRace.cfg_sound = false;
        IsoRace.cfg_music = false;
        IsoRace.cfg_vibration = true;
        IsoRace.cfg_kontynuacja = false;
        IsoRace.championshipTrack = 0;
        IsoRace.currentSelectedTrack = 0;
        IsoRace.selectedCar = 0;
        AiDriver.padding = new byte[3];
        AiDriver.steps = 0;
        AiDriver.frames = 0;
        return restart();
    }

    /** Starts the MIDlet again over the same record store. */
    static IsoRace restart() throws Exception {
        if (!booted) {
            // The system class loader makes the emulator load IsoRace through the tests' own
            // loader, so the cast below works and the statics set above are the ones the game
            // reads.
            Headless.main(new String[] {"--usesystemclassloader", "game.IsoRace"});
            game = (IsoRace) MIDletBridge.getCurrentMIDlet();
            // Off-screen target for paint(), at the 176x208 screen size also given to TileMap in
            // the tests.
            screen = Image.createImage(176, 208);
            booted = true;
        } else {
            game = new IsoRace();
            game.startApp();
        }
        // Waits at most 100 × 50 ms = 5 s for the first displayable.
        for (int i = 0; i < 100 && current() == null; i++) {
            Thread.sleep(50);
        }
        return game;
    }

    /** The main menu, past the splash. */
    static MenuCanvas menu() throws Exception {
        MenuCanvas menu = (MenuCanvas) current();
        // Sets screen 1 directly instead of waiting out the splash, which StartTest does in real
        // time.
        menu.setScreen((byte) 1);
        paint();
        return menu;
    }

    /** From the main menu to the preview of the chosen track, with the race's own thread stopped so that the test runs its frames. */
    static RaceCanvas newGame(int mode, int car, int track) throws Exception {
        menu();
        press(FIRE);
        // mode must be one of the menu's option values, or this loop never ends.
        while ((Byte) get(current(), "option") != mode) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < car; i++) {
            press(RIGHT);
        }
        press(FIRE);
        // Only mode 0 has a track choice; other modes go straight from the car to the race.
        if (mode == 0) {
            for (int i = 0; i < track; i++) {
                press(RIGHT);
            }
            press(FIRE);
        }
        RaceCanvas race = (RaceCanvas) current();
        // With the race thread stopped, frames happen only through frames(), so each test sees a
        // fixed sequence.
        race.stopThread();
        return race;
    }

    /** Runs frames of the race through RaceCanvas's own update. */
    static void frames(RaceCanvas race, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // getDeclaredMethod finds updateRace only if RaceCanvas itself declares it with no
            // parameters.
            call(race, "updateRace");
        }
    }

    static Displayable current() {
        // Settles first so that key events already sent have changed the displayable before it is
        // read.
        settle();
        return Display.getDisplay(game).getCurrent();
    }

    /** A key press and release, then one frame painted, as the phone does between two presses. */
    static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            settle();
            paint();
        }
    }

    /** A key held down, or let go. */
    static void hold(int key) {
        display().keyPressed(key);
        settle();
        paint();
    }

    static void release(int key) {
        display().keyReleased(key);
        settle();
    }

    /** Waits until the phone has handled the events queued so far. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the countdown marks that they
        // have been handled.
        Display.getDisplay(game).callSerially(done::countDown);
        try {
            // A timeout is not reported; after 5 s the test carries on regardless.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void paint() {
        // Needs restart() to have run, since screen is only created there.
        display().paint(screen.getGraphics());
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    static Object get(Object owner, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Object call(Object owner, String name) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(owner);
    }
}
