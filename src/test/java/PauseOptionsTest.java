/*
 * Drives the game through GameDriver: a case is paused, the game options open from the pause menu,
 * both switches are flipped and checked in their labels and flags, and back returns to the pause
 * menu. pauseInACase must run first, and string() supplies the on/off texts the labels are
 * compared with.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In a case: the pause menu's game options toggle sound and vibration, back returns to pause. */
public class PauseOptionsTest {
    @Test
    public void switchesWorkFromThePauseMenu() throws Exception {
        pauseInACase();
        // resume, (restart disabled), options
        GameDriver.press(GameDriver.DOWN);
        // One DOWN from resume must land on the options item (15), since restart is skipped.
        assertEquals(15, ((int[]) GameDriver.get("entryFlags"))[GameDriver.getInt("menuIndex")]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("game options open", GameDriver.waitFor("menuState", 9, 3000));
        GameDriver.frames(5);
        // Text ids 28 and 29 are the on and off words every switch row shows.
        String on = string(28);
        String off = string(29);
        String[] labels = (String[]) GameDriver.get("menuLabels");
        assertEquals("sound is off (no to the title's question)", off, labels[0]);
        assertEquals(on, labels[1]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.getBool("soundOn"));
        assertEquals(on, ((String[]) GameDriver.get("menuLabels"))[0]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Row 1 starts on, so one fire clears isFemale and relabels the row off.
        assertFalse(GameDriver.getBool("isFemale"));
        assertEquals(off, ((String[]) GameDriver.get("menuLabels"))[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back returns to the pause menu", GameDriver.waitFor("menuState", 8, 3000));
        GameDriver.frames(5);
        // Back reopens the pause menu with its cursor on row 0.
        assertEquals(0, GameDriver.getInt("currentIndex"));
    }

    private static String string(int id) throws Exception {
        String s = (String) GameDriver.call("getString", new Class<?>[] {int.class}, Integer.valueOf(id));
        assertNotNull(s);
        return s;
    }

    /** Main menu -> new game -> name "A" -> loading (fire at steps 20 and 30) -> the hub; then pause. */
    private static void pauseInACase() throws Exception {
        GameDriver.startCase();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("the pause menu opens", GameDriver.waitFor("menuState", 8, 3000));
        GameDriver.frames(10);
    }
}
