import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in the first case: the tutorial prompt of headquarters (script row 0) shows once.
 */
public class TutorialTest {

    private static boolean done(int event) throws Exception {
        return ((Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, Integer.valueOf(event))).booleanValue();
    }

    private static void dismiss() throws Exception {
        for (int i = 0; i < 6 && GameDriver.messageShown(); i++) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(6);
        }
        assertFalse(GameDriver.messageShown());
        GameDriver.frames(10);
    }

    /**
     * The first case opens at headquarters with its tutorial (script row 0 of the script table):
     * the pointer is off while its message shows; once dismissed the pointer comes on, event 0 is
     * done and the tutorial does not come back.
     */
    @Test
    public void promptsShowOnce() throws Exception {
        GameDriver.reachHub();
        for (int i = 0; i < 20 && !GameDriver.messageShown(); i++) {
            GameDriver.frames(2);
        }
        assertTrue("the tutorial message shows", GameDriver.messageShown());
        assertEquals("tutorial script 0 runs", 0, GameDriver.getInt("pendingKey"));
        assertFalse("the pointer is off during the tutorial", GameDriver.getBool("cursorEnabled"));
        assertFalse(done(0));
        dismiss();
        assertTrue("the tutorial switched the pointer on", GameDriver.getBool("cursorEnabled"));
        assertTrue(done(0));
        assertEquals(-1, GameDriver.getInt("pendingKey"));
        GameDriver.frames(30);
        assertFalse("the tutorial shows once", GameDriver.messageShown());
        assertEquals(-1, GameDriver.getInt("pendingKey"));

        // Pause, main menu, yes to saving (dialog 19), then continue (keys as ContinueTest): the
        // done event comes back with the saved game, so the tutorial does not show again.
        GameDriver.saveToMainMenu();
        GameDriver.set("bestDistance", Integer.valueOf(0));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.loadToPlay();
        GameDriver.frames(30);
        assertTrue("event 0 kept in the save", done(0));
        assertFalse("no tutorial after continuing", GameDriver.messageShown());
        assertEquals(-1, GameDriver.getInt("pendingKey"));
    }
}
