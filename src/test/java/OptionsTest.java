/*
 * Drives the game through GameDriver from a cold start to the options screen, flips the sound and
 * vibration switches, and checks each flip against the fields and labels it changes. Leaving
 * options must write the settings record, with sound in byte 0 and vibration in byte 2. The
 * restart half ends the MIDlet, sets both fields in memory back to true, and calls the canvas's
 * private handleState with menuState 2, so only a fresh read of the record can turn them off
 * again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/**
 * From the start with sound on (yes to the title's question): the options screen's sound and
 * vibration switches, the settings record written on back, and the boot reader after a restart.
 */
public class OptionsTest {
    @Test
    public void switchesSaveAndSurviveARestart() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitFor("menuState", 3, 15000));
        GameDriver.frames(3);
        // Up moves the choice to yes before fire answers the title's sound question.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertTrue("yes turns sound on", GameDriver.getBool("soundOn"));
        assertEquals("the title plays sound 0", 0, GameDriver.getInt("s_soundPlaying"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 6, 3000));
        GameDriver.frames(5);
        // new game, (continue, practice disabled), extras, (modes disabled), options
        GameDriver.press(GameDriver.DOWN);
        // Two presses reach options because the cursor passes over the disabled items.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("options open", GameDriver.waitFor("menuState", 7, 3000));
        GameDriver.frames(10);
        String on = string(18);
        String off = string(19);
        String[] labels = (String[]) GameDriver.get("menuLabels");
        // Both labels read string 18 on entry, so sound and vibration both start on.
        assertArrayEquals(new String[] {on, on}, labels);

        // Three fires on the first item go off, on, off; only the on step must play sound 12, and
        // sound ends off.
        GameDriver.press(GameDriver.FIRE);
        labels = (String[]) GameDriver.get("menuLabels");
        assertFalse(GameDriver.getBool("soundOn"));
        assertEquals(off, labels[0]);
        assertNull("no sound plays with sound off", GameDriver.get("s_musicPlayer"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.getBool("soundOn"));
        assertEquals(on, ((String[]) GameDriver.get("menuLabels"))[0]);
        assertEquals("turning sound on plays the click", 12, GameDriver.getInt("s_soundPlaying"));
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameDriver.getBool("soundOn"));
        assertNull(GameDriver.get("s_musicPlayer"));

        // The second item goes off, on, off the same way: s_lastVibrate is still 0 after the first
        // press and positive after the switch to on.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameDriver.getBool("isFemale"));
        assertEquals(off, ((String[]) GameDriver.get("menuLabels"))[1]);
        assertEquals("no vibration when switched off", 0L, ((Long) GameDriver.get("s_lastVibrate")).longValue());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.getBool("isFemale"));
        assertTrue("switching vibration on vibrates", ((Long) GameDriver.get("s_lastVibrate")).longValue() > 0L);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameDriver.getBool("isFemale"));

        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back returns to the main menu", GameDriver.waitFor("menuState", 6, 3000));
        byte[] record = GameDriver.record("main");
        // Both switches ended off, so bytes 0 and 2 must both hold 0.
        assertEquals("sound off saved", 0, record[0]);
        assertEquals("vibration off saved", 0, record[2]);

        // Restart: the MIDlet is destroyed, the values in memory are lost (set the other way
        // here), and the splash's enter phase reads the same record store again.
        GloftCARM.instance.destroyApp(true);
        // currentIndex -1 marks the frame loop as stopped; the sleep comes before the fields are
        // overwritten.
        assertTrue(GameDriver.waitFor("currentIndex", -1, 3000));
        Thread.sleep(200);
        GameDriver.set("soundOn", Boolean.TRUE);
        GameDriver.set("isFemale", Boolean.TRUE);
        // State 2 with argument 0 runs the splash's enter step, which reads the record store; the
        // true values set just before prove the off values come from storage.
        GameDriver.set("menuState", Integer.valueOf(2));
        Method enter = GameCanvas.class.getDeclaredMethod("handleState", int.class);
        enter.setAccessible(true);
        enter.invoke(GameDriver.canvas, Integer.valueOf(0));
        assertFalse("sound is read back off", GameDriver.getBool("soundOn"));
        assertFalse("vibration is read back off", GameDriver.getBool("isFemale"));
    }

    /**
     * Looks up a text by id through getString and fails the test on null, so the label checks
     * never compare against null.
     */
    private static String string(int id) throws Exception {
        String s = (String) GameDriver.call("getString", new Class<?>[] {int.class}, Integer.valueOf(id));
        assertNotNull(s);
        return s;
    }
}
