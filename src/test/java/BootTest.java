import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start: splash and loading (the loading screen taking over), the title's sound question
 * answered no, then the main menu with its items and a moving selection. The yes answer is taken
 * by OptionsTest, which needs sound on.
 */
public class BootTest {
    private static final int DISABLED = 1 << 31;

    @Test
    public void bootsThroughLoadingAndTitleToMainMenu() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitFor("menuState", 2, 3000));
        // The splash hands unfinished loading to the loading screen once its time is up; ending its
        // time now (instead of waiting the logo's seven seconds) takes that way.
        GameDriver.set("stateTime", Long.valueOf(3400L));
        assertTrue("the loading screen takes over", GameDriver.waitFor("menuState", 4, 3000));
        assertEquals(3, GameDriver.getInt("nextState"));
        assertTrue("the title follows the loading", GameDriver.waitFor("menuState", 3, 5000));
        assertEquals("every phase-0 step ran", 7, GameDriver.getInt("loadStep"));
        assertTrue(GameDriver.getBool("loadDone"));
        assertEquals(-1, GameDriver.getInt("nextState"));
        byte[] record = GameDriver.record("main");
        assertNotNull("the splash created the settings record", record);

        GameDriver.frames(3);
        assertTrue("the title asks the sound question", GameDriver.getBool("dialogVisible"));
        assertEquals(14, GameDriver.getInt("dialogId"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertFalse(GameDriver.getBool("dialogVisible"));
        assertFalse("no turns sound off", GameDriver.getBool("soundOn"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the main menu follows the title", GameDriver.waitFor("menuState", 6, 3000));
        GameDriver.frames(5);
        assertEquals(0, GameDriver.getInt("currentIndex"));

        int[] items = (int[]) GameDriver.get("entryFlags");
        assertEquals(9, GameDriver.getInt("menuCount"));
        assertEquals(30, items[0]);
        assertEquals("continue is disabled without a saved game", 31 | DISABLED, items[1]);
        assertEquals(0, GameDriver.getInt("menuIndex"));
        // Down skips the disabled continue and practice items and lands on extras.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(3, GameDriver.getInt("menuIndex"));
        assertEquals(33, items[3] & 0xfffffff);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.UP);
        assertEquals("up from the top wraps to exit", 41, items[GameDriver.getInt("menuIndex")] & 0xfffffff);
    }
}
