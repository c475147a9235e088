/*
 * Checks the main menu's screens through the Phone helper. open() moves the selection to an item
 * and checks that the menu switches to the screen Constants.menuTargets gives for it; choose()
 * does the same for an option inside a screen. The tests cover the settings toggles, scrolling the
 * help text, the about text's breaks, string keys in every language, and settings kept across a
 * restart.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.Constants;
import unnamed.MenuCanvas;

class MenuScreensTest {
    private MenuCanvas menu;

    @BeforeEach
    void mainMenu() throws Exception {
        Phone.start();
        menu = Phone.menu();
    }

    /**
     * With menuTargets {11, 7, 2, 3, 4, 5, 6, 10}, open(2) reaches screen 2 and open(7) reaches
     * screen 10.
     */
    private void open(int item) throws Exception {
        while ((Byte) Phone.get(menu, "selected") != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(Constants.menuTargets[item], Phone.get(menu, "screen"));
    }

    private void choose(int option) throws Exception {
        while ((Byte) Phone.get(menu, "option") != option) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    void settingsNeverPlayMusicAndSoundTogether() throws Exception {
        // Item 2 is the settings screen: music and sound switch each other off, and vibration is
        // the third option.
        open(2);
        Phone.press(Phone.FIRE);
        assertTrue(IsoRace.cfg_music);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(IsoRace.cfg_sound);
        assertFalse(IsoRace.cfg_music, "sound switches the music off");
        Phone.press(Phone.UP, Phone.FIRE);
        assertTrue(IsoRace.cfg_music);
        assertFalse(IsoRace.cfg_sound, "music switches the sound off");
        Phone.press(Phone.FIRE);
        assertFalse(IsoRace.cfg_music);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertFalse(IsoRace.cfg_vibration);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals((byte) 1, Phone.get(menu, "screen"));
    }

    @Test
    void helpScrollsAndAboutBreaksAtTheMarks() throws Exception {
        open(3);
        Vector lines = (Vector) Phone.get(menu, "textLines");
        assertTrue(lines.size() > 10, "the help text is wrapped to the screen");
        // Two DOWN presses scroll two lines. Three UP presses stop at 0, and after forty DOWN
        // presses the scroll stays at its last value.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals((byte) 2, Phone.get(menu, "textScroll"));
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals((byte) 0, Phone.get(menu, "textScroll"), "no scrolling above the first line");
        for (int i = 0; i < 40; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue((Boolean) Phone.get(menu, "textAtEnd"));
        byte last = (Byte) Phone.get(menu, "textScroll");
        Phone.press(Phone.DOWN);
        assertEquals(last, Phone.get(menu, "textScroll"), "no scrolling past the end");
        Phone.press(Phone.SOFT_LEFT);

        open(6);
        lines = (Vector) Phone.get(menu, "textLines");
        // The -1 limit keeps empty trailing pieces, so every '^' mark in the about text counts as
        // one line break.
        assertEquals(IsoRace.getString("about_text").split("\\^", -1).length, lines.size());
    }

    @Test
    void everyLanguageHoldsEveryKeyTheGameReads() throws Exception {
        Set<String> keys = new TreeSet<String>();
        // Collects every key passed as a string literal to getString or getCharArray in the main
        // sources. The list below adds keys that never appear as literals there.
        Pattern read = Pattern.compile("get(?:String|CharArray)\\(\"([a-z_0-9]+)\"\\)");
        for (File file : new File("src/main/java/unnamed").listFiles()) {
            Matcher m = read.matcher(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            while (m.find()) {
                keys.add(m.group(1));
            }
        }
        for (String key : new String[] {"num_suf_1", "num_suf_2", "num_suf_3", "num_suf_4", "tocont", "torestart"}) {
            keys.add(key);
        }
        open(4);
        // Goes from the last language to the first, and checks that the menu's second item follows
        // the new language.
        for (int lang = Constants.langCodes.length - 1; lang >= 0; lang--) {
            choose(lang);
            assertEquals(lang, IsoRace.cfg_lang);
            for (String key : keys) {
                assertNotNull(IsoRace.getString(key), Constants.langCodes[lang] + " lacks " + key);
            }
            assertEquals(IsoRace.getString("m_newgame"), ((String[]) Phone.get(menu, "menuItems"))[1], "the menu reloads its strings");
        }
    }

    @Test
    void scoresExitAndTheNextStartKeepTheSettings() throws Exception {
        open(5);
        Phone.press(Phone.SOFT_LEFT);
        open(4);
        // Language option 2 is langCodes[2], "it". In settings, option 1 turns sound on and option
        // 2 turns vibration off.
        choose(2);
        Phone.press(Phone.SOFT_LEFT);
        open(2);
        choose(1);
        choose(2);
        Phone.press(Phone.SOFT_LEFT);
        IsoRace.cfg_nicks[9] = "LAST";
        IsoRace.cfg_scores[9] = 7;
        open(7);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals((byte) 1, Phone.get(menu, "screen"), "the left key on the exit screen returns");
        open(7);
        // The right soft key on the exit screen leaves the game. After the overwrites below, the
        // restart must bring back the chosen language, settings and the tenth score.
        Phone.press(Phone.SOFT_RIGHT);

        // a new start of the phone: nothing but the record store remembers
        IsoRace.cfg_lang = 0;
        IsoRace.cfg_sound = false;
        IsoRace.cfg_vibration = true;
        IsoRace.cfg_nicks[9] = "";
        IsoRace.cfg_scores[9] = 0;
        Phone.restart();
        assertEquals(2, IsoRace.cfg_lang);
        assertTrue(IsoRace.cfg_sound);
        assertFalse(IsoRace.cfg_vibration);
        assertEquals("LAST", IsoRace.cfg_nicks[9]);
        assertEquals(7, IsoRace.cfg_scores[9]);
        assertEquals("LINGUA", IsoRace.getString("m_lang"), "the menu comes up in the saved language");
    }
}
