/*
 * Starts the game with an empty record store and waits up to six seconds for the splash, screen 0,
 * to give way by itself to the main menu, screen 1. Then it checks the starting selection and that
 * the arrow keys move it and wrap around.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.MenuCanvas;

class StartTest {

    @Test
    void splashThenMainMenuMovingWithTheArrows() throws Exception {
        Phone.start();
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertEquals((byte) 0, Phone.get(menu, "screen"));
        Phone.paint();
        long end = System.currentTimeMillis() + 6000;
        while (((Byte) Phone.get(menu, "screen")) != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals((byte) 1, Phone.get(menu, "screen"));
        // no championship in progress: Continue is hidden, New game is chosen
        assertEquals((byte) 1, Phone.get(menu, "firstItem"));
        assertEquals((byte) 1, Phone.get(menu, "selected"));
        Phone.paint();
        // Two downs go from 1 to 3; three ups go 2, 1 and then wrap to 7.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals((byte) 3, Phone.get(menu, "selected"));
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals((byte) 7, Phone.get(menu, "selected"), "up from the first item wraps to Exit");
        // The menu text must come back non-empty for the language set by start.
        assertTrue(IsoRace.getString("m_newgame").length() > 0);
    }
}
