/*
 * Drives the running game with GameDriver key presses and reads its fields to check the help
 * screen: it opens from the main menu (menuState 14), left and right step through pages 1 to 9 in
 * s_menuSelect and wrap at both ends, and soft-right returns to menuState 6. toMainMenu runs first
 * so the main menu is showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the start: help from the main menu, pages turned both ways with wrap-around, back. */
public class HelpTest {
    @Test
    public void turnsPagesAndReturnsToTheMainMenu() throws Exception {
        toMainMenu();
        // new game, (continue, practice disabled), extras, (modes disabled), options, help
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("help opens", GameDriver.waitFor("menuState", 14, 3000));
        GameDriver.frames(3);
        assertEquals("page 1 of 9", 1, GameDriver.getInt("s_menuSelect"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, GameDriver.getInt("s_menuSelect"));
        GameDriver.press(GameDriver.LEFT);
        // From page 2 the first left returns to page 1 and the second wraps to page 9.
        GameDriver.press(GameDriver.LEFT);
        assertEquals("left from page 1 wraps to page 9", 9, GameDriver.getInt("s_menuSelect"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("right from page 9 wraps to page 1", 1, GameDriver.getInt("s_menuSelect"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back returns to the main menu", GameDriver.waitFor("menuState", 6, 3000));
        // The frames let the menu settle before currentIndex is read; 0 is its first entry.
        GameDriver.frames(3);
        assertEquals(0, GameDriver.getInt("currentIndex"));
    }

    /** Boot, no to the sound question, the main menu. */
    private static void toMainMenu() throws Exception {
        GameDriver.start();
        // Boot is given up to 15 s to reach menuState 3; the two fire presses ten frames apart
        // then lead to menuState 6.
        assertTrue(GameDriver.waitFor("menuState", 3, 15000));
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 6, 3000));
        GameDriver.frames(5);
    }
}
