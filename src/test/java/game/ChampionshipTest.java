/*
 * Drives a championship through the Phone helper and checks the game's static state after each
 * step. Each test starts a championship with the red car (index 2) on the first track, and win()
 * finishes a race with the '0' key. The tests cover buying in the upgrade shop, repeating a lost
 * race, continuing after a restart, entering a record after the last track, and keeping the
 * high-score table in order.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.AiDriver;
import unnamed.PlayerCar;
import unnamed.Constants;
import unnamed.MenuCanvas;
import unnamed.RaceCanvas;
import unnamed.OpponentCar;

/**
 * AiDriver.frames holds the score, AiDriver.steps the cash and AiDriver.padding[0] the engine
 * level, as the assertions read them.
 */
class ChampionshipTest {
    private RaceCanvas race;

    @BeforeEach
    void championshipWithTheRedCar() throws Exception {
        Phone.start();
        race = Phone.newGame(1, 2, 0);
        assertEquals(1, IsoRace.cfg_game_mode);
        assertEquals(0, race.currentTrack, "the championship starts on the first track, with no choice");
        assertEquals(2, IsoRace.selectedCar);
        Phone.press(Phone.FIRE);
    }

    /**
     * The '0' key finishes the race at once; phase 10 is the state that follows a race.
     */
    private void win() {
        Phone.press('0');
        assertEquals((byte) 10, get("phase"));
    }

    /**
     * Wraps the checked exception from the reflective read so the helper can be used inside
     * expressions.
     */
    private Object get(String name) {
        try {
            return Phone.get(race, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aWinQualifiesPaysAndTheShopSellsForCashOnly() throws Exception {
        // A win pays 1200; buying the engine leaves 200, so level one costs 1000, and the second
        // level's 2000 is refused with notEnough set.
        win();
        assertTrue((Boolean) get("qualified"));
        assertEquals(1, race.currentTrack);
        assertEquals(1, IsoRace.championshipTrack);
        assertTrue(IsoRace.cfg_kontynuacja);
        assertEquals(1000, AiDriver.frames, "score");
        assertEquals(1200, AiDriver.steps, "cash for a win");

        Phone.press(Phone.FIRE);
        assertEquals(31, get("state"), "the upgrade shop");
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(1, AiDriver.padding[0], "the engine bought");
        assertEquals(200, AiDriver.steps);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(1, AiDriver.padding[0], "the second level costs 2000");
        assertEquals(200, AiDriver.steps);
        assertTrue((Boolean) Phone.get(Phone.get(race, "screens"), "notEnough"));

        Phone.press(Phone.SOFT_LEFT);
        assertEquals(20, get("state"), "on to the next track");
        Phone.press(Phone.FIRE);
        PlayerCar car = (PlayerCar) get("player");
        // PlayerCar.reset adds 10 km/h for each engine level in padding[0], so one level is
        // maxSpeeds[2] plus 10 in 16.16 fixed point.
        assertEquals(Constants.maxSpeeds[2] + (10 << 16), Phone.get(car, "topSpeed"), "the engine drives faster");
    }

    @Test
    void aRaceLostIsDrivenAgain() throws Exception {
        // Putting the first opponent on lap 3 before calling onRaceEnd makes the race count as
        // lost, so the track stays 0.
        OpponentCar[] opponents = (OpponentCar[]) get("opponents");
        opponents[0].lap = 3;
        Phone.call(race, "onRaceEnd");
        assertFalse((Boolean) get("qualified"));
        assertEquals(0, race.currentTrack);
        Phone.press(Phone.FIRE);
        assertEquals(20, get("state"));
        assertEquals(0, race.currentTrack);
    }

    @Test
    void aChampionshipLeftIsContinuedAfterANewStart() throws Exception {
        win();
        Phone.press(Phone.FIRE);
        // With 2500 cash, FIRE FIRE buys the engine (2500 - 1000 = 1500), SOFT_LEFT leaves the
        // shop, FIRE starts track 1 and SOFT_RIGHT opens the pause menu.
        AiDriver.steps = 2500;
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_LEFT, Phone.FIRE, Phone.SOFT_RIGHT);
        while ((Byte) get("pauseSelection") != 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertEquals((byte) 0, Phone.get(menu, "firstItem"), "the menu offers Continue");

        // Clears the in-memory championship so the values checked after the restart can only come
        // from what was saved.
        IsoRace.cfg_kontynuacja = false;
        IsoRace.championshipTrack = 0;
        AiDriver.steps = 0;
        AiDriver.padding[0] = 0;
        Phone.restart();
        menu = Phone.menu();
        assertEquals((byte) 0, Phone.get(menu, "selected"));
        Phone.press(Phone.FIRE);
        race = (RaceCanvas) Phone.current();
        race.stopThread();
        assertEquals(1, race.currentTrack);
        assertEquals(1, IsoRace.cfg_game_mode);
        assertEquals(1500, AiDriver.steps);
        assertEquals(1, AiDriver.padding[0]);
        Phone.press(Phone.FIRE);
        assertEquals(Constants.maxSpeeds[2] + (10 << 16), Phone.get(get("player"), "topSpeed"), "the upgrade is kept");
    }

    @Test
    void theLastWinAsksForTheNameOfTheNewRecord() throws Exception {
        // Nine wins, each followed by FIRE, SOFT_LEFT and FIRE through the shop, reach the tenth
        // track. The final win makes ten wins at 1000 each, which is the 10000 score.
        for (int track = 0; track < Constants.tracks.length - 1; track++) {
            win();
            Phone.press(Phone.FIRE, Phone.SOFT_LEFT, Phone.FIRE);
        }
        assertEquals(9, race.currentTrack);
        win();
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertEquals((byte) 12, Phone.get(menu, "screen"));
        assertFalse(IsoRace.cfg_kontynuacja);
        assertEquals(10000, AiDriver.frames);

        // multi-tap: 7 7 7 = R, 0 = space, 2 = A, 2 2 = B, left soft key deletes the B
        Phone.press('7', '7', '7', '0', '2');
        // Waits longer than the multi-tap pause, so the next '2' starts a new letter instead of
        // cycling the last A.
        Thread.sleep(1100);
        Phone.press('2', '2', Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        assertEquals("R A", IsoRace.cfg_nicks[4], "placed below 12345");
        assertEquals(10000, IsoRace.cfg_scores[4]);
        assertEquals((byte) 1, Phone.get(menu, "screen"));
    }

    @Test
    void highScoresStayInOrder() throws Exception {
        IsoRace game = Phone.game;
        int[] before = IsoRace.cfg_scores.clone();
        game.putHighScore("LOW", 1);
        assertArrayEquals(before, IsoRace.cfg_scores, "a score below the table is left out");
        assertFalse(game.isNewRecord(before[9]));
        // A score equal to the fifth entry is placed after it, at index 5.
        game.putHighScore("TIE", before[4]);
        assertEquals("TIE", IsoRace.cfg_nicks[5], "an equal score goes below");
        game.putHighScore("TOP", before[0] + 1);
        assertEquals("TOP", IsoRace.cfg_nicks[0]);
        for (int i = 1; i < IsoRace.cfg_scores.length; i++) {
            assertTrue(IsoRace.cfg_scores[i - 1] >= IsoRace.cfg_scores[i]);
        }
    }
}
