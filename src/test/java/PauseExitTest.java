import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/**
 * In a case: the pause menu's exit asks to save first; yes saves and ends the MIDlet, and a new
 * start offers continue.
 */
public class PauseExitTest {
    @Test
    public void exitSavesAndEndsAndANewStartCanContinue() throws Exception {
        pauseInACase();
        // resume, (restart disabled), options, help, main menu, exit
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(18, ((int[]) GameDriver.get("entryFlags"))[GameDriver.getInt("menuIndex")]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertTrue(GameDriver.getBool("dialogVisible"));
        assertEquals("exit asks to save first", 20, GameDriver.getInt("dialogId"));
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.getInt("dialogChoice"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("yes ends the frame loop", GameDriver.waitFor("currentIndex", -1, 3000));
        Thread.sleep(300);
        assertNotNull("the case was saved",
                GameDriver.record("game"));
        byte[] settings = GameDriver.record("main");
        assertEquals("the settings record says a game is saved", 1, settings[3]);

        // A new start: the values in memory are lost (set back here), the splash reads the record
        // store, and the main menu's entry leaves continue enabled with the cursor on it.
        GameDriver.set("hasSavedGame", Boolean.FALSE);
        Method phase = GameCanvas.class.getDeclaredMethod("handleState", int.class);
        phase.setAccessible(true);
        GameDriver.set("menuState", Integer.valueOf(2));
        phase.invoke(GameDriver.canvas, Integer.valueOf(0));
        assertTrue(GameDriver.getBool("hasSavedGame"));
        GameDriver.set("menuState", Integer.valueOf(6));
        phase.invoke(GameDriver.canvas, Integer.valueOf(0));
        assertEquals("continue is enabled", 31, ((int[]) GameDriver.get("entryFlags"))[1]);
        assertEquals(1, GameDriver.getInt("menuIndex"));
    }

    /** Main menu -> new game -> name "A" -> loading (fire at steps 20 and 30) -> the hub; then pause. */
    private static void pauseInACase() throws Exception {
        GameDriver.startCase();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("the pause menu opens", GameDriver.waitFor("menuState", 8, 3000));
        GameDriver.frames(10);
    }
}
