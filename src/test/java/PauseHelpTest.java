import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In a case: help from the pause menu turns its pages and back returns to the pause menu. */
public class PauseHelpTest {
    @Test
    public void helpFromThePauseMenuReturnsThere() throws Exception {
        pauseInACase();
        // resume, (restart disabled), options, help
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(16, ((int[]) GameDriver.get("entryFlags"))[GameDriver.getInt("menuIndex")]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("help opens", GameDriver.waitFor("menuState", 10, 3000));
        GameDriver.frames(3);
        assertEquals(1, GameDriver.getInt("s_menuSelect"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(9, GameDriver.getInt("s_menuSelect"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back returns to the pause menu", GameDriver.waitFor("menuState", 8, 3000));
        GameDriver.frames(5);
        assertEquals(0, GameDriver.getInt("currentIndex"));
    }

    /** Main menu -> new game -> name "A" -> loading (fire at steps 20 and 30) -> the hub; then pause. */
    private static void pauseInACase() throws Exception {
        GameDriver.startCase();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("the pause menu opens", GameDriver.waitFor("menuState", 8, 3000));
        GameDriver.frames(10);
    }
}
