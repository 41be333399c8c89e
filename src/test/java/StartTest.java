/*
 * Starts the game through GameDriver, runs five frames, then locates the frame thread by scanning
 * every live thread's stack for GameCanvas.run, so the test can check that destroyApp lets that
 * thread finish and resets currentIndex to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in the emulator, its frame loop runs the first screens, and destroyApp ends it. */
public class StartTest {
    @Test
    public void framesRunAndDestroyEndsTheLoop() throws Exception {
        GameDriver.start();
        GameDriver.frames(5);
        assertTrue("the boot screen's enter phase moves on to the splash", GameDriver.getInt("menuState") >= 2);
        Thread loop = null;
        // If several threads have GameCanvas.run on their stacks, the last one seen in this scan
        // is kept.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    loop = t;
                }
            }
        }
        assertTrue("the frame thread runs", loop != null);
        GloftCARM.instance.destroyApp(true);
        // The join gives up after 5000 ms even if the thread is still running, so the isAlive
        // check below is what catches a loop that never ends.
        loop.join(5000);
        assertTrue("the frame loop ended", !loop.isAlive());
        assertEquals(-1, GameDriver.getInt("currentIndex"));
    }
}
