import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The memory pads in the story: in case 11 the HQ chooser offers stage 1, where the hub runs script
 * row 21 until event 28 is done; its opcode 41 starts the challenge (the fixed sequence 6 0 4 7, not
 * shown). The whole sequence wins 40 points and, back on the hub, result row 29 marks events 28
 * and 29, so the row does not run again.
 */
public class MemoryPadsStoryTest {
    private static boolean eventDone(int n) throws Exception {
        return (Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, n);
    }

    @Test
    public void challengeAtStageOneInCaseEleven() throws Exception {
        // Case 11: the case number and mode 1 as the end of case 10 sets them.
        GameDriver.reachHub(11, 1);
        GameDriver.dismissMessages();
        GameDriver.flyTo(1);
        for (int i = 0; i < 100 && GameDriver.getInt("screen") != 24; i++) {
            GameDriver.frames(2);
            GameDriver.dismissMessages();
        }
        assertEquals("the pads screen", 24, GameDriver.getInt("screen"));
        assertTrue(GameDriver.getBool("challengeMode"));
        GameDriver.dismissMessages();
        assertEquals(2, GameDriver.getInt("memoryState"));
        int distance = GameDriver.getInt("distanceTravelled");
        for (int cell : new int[] {6, 0, 4, 7}) {
            MemoryPadsTest.enter(cell);
        }
        assertTrue("the whole sequence: the hub", GameDriver.waitFor("screen", 0, 5000));
        GameDriver.dismissMessages();
        assertTrue("its result: event 28", eventDone(28));
        assertTrue(eventDone(29));
        assertEquals(distance + 40, GameDriver.getInt("distanceTravelled"));
        GameDriver.frames(30);
        assertEquals("the row does not run again", 0, GameDriver.getInt("screen"));
    }
}
