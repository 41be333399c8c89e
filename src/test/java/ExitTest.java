/*
 * Boots the game to its main menu, chooses exit, declines the confirmation and then accepts it.
 * After the refusal it checks that the menu is still on show with the cursor on its first item.
 * After the acceptance it checks that the frame loop thread has ended and that MicroEmulator no
 * longer holds a context for the MIDlet. The frame thread is looked up before any exit so that it
 * can be joined at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the start: the main menu's exit, answered no (stays) and then yes (ends the MIDlet). */
public class ExitTest {
    @Test
    public void exitNoStaysYesEndsTheMidlet() throws Exception {
        toMainMenu();
        // Captured while the loop still runs; once it has ended, no stack shows GameCanvas.run, so
        // it could no longer be found.
        Thread loop = frameThread();
        // A baseline, so the null check at the end shows that the exit removed the context.
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(GloftCARM.instance));
        // Up from the first item wraps to exit.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertTrue("exit asks first", GameDriver.getBool("dialogVisible"));
        assertEquals(27, GameDriver.getInt("dialogId"));
        // Fire without moving the choice keeps the menu, so the dialog opens on the "no" choice.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertFalse(GameDriver.getBool("dialogVisible"));
        assertEquals("no stays in the menu", 6, GameDriver.getInt("menuState"));
        assertEquals(0, GameDriver.getInt("currentIndex"));

        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertTrue(GameDriver.getBool("dialogVisible"));
        // Up toggles the choice to 1, which the next fire takes as yes.
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.getInt("dialogChoice"));
        GameDriver.press(GameDriver.FIRE);
        // The join waits at most 5 s; isAlive below tells whether the loop really ended.
        loop.join(5000);
        assertFalse("yes ends the frame loop", loop.isAlive());
        assertEquals(-1, GameDriver.getInt("currentIndex"));
        assertNull("the emulator destroyed the MIDlet",
                org.microemu.MIDletBridge.getMIDletContext(GloftCARM.instance));
    }

    private static Thread frameThread() {
        // The first thread with a GameCanvas.run frame on its stack is returned; if none has one,
        // the test fails.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        throw new AssertionError("no frame thread");
    }

    /** Boot, no to the sound question, the main menu. */
    private static void toMainMenu() throws Exception {
        GameDriver.start();
        // Waits up to 15 s for menu state 3, then presses fire twice; the second press must reach
        // state 6 within 3 s.
        assertTrue(GameDriver.waitFor("menuState", 3, 15000));
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 6, 3000));
        GameDriver.frames(5);
    }
}
