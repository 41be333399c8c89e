import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The memory pads in the story: in case 11 the HQ chooser offers stage 1, where the hub runs script
 * row 21 until event 28 is done: it waits until the scene's area 1 is tapped (a point), then its
 * opcode 41 starts the challenge (the fixed sequence 6 0 4 7, not shown). The whole sequence wins
 * 40 points and, back on the hub, result row 29 marks events 28 and 29, so the row does not run
 * again. Then the scene's area 0 raises the stack (stage 1's object 0) to its animation 3, and in
 * case 11 before event 40 the next tap starts the pads again.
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
        // the row waits (code 12) until the scene's area 1 (40x30 at 70, 20) is tapped: a point
        assertTrue("the row waits on area 1", GameDriver.waitFor("pendingAction2", 12, 5000));
        int before = GameDriver.getInt("distanceTravelled");
        GameDriver.pointAt(95, 35, -1);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 100 && GameDriver.getInt("screen") != 24; i++) {
            GameDriver.frames(2);
            GameDriver.dismissMessages();
        }
        assertEquals("the pads screen", 24, GameDriver.getInt("screen"));
        assertTrue(GameDriver.getBool("challengeMode"));
        GameDriver.dismissMessages();
        assertEquals(2, GameDriver.getInt("memoryState"));
        int distance = GameDriver.getInt("distanceTravelled");
        assertEquals("area 1's point", before + 1, distance);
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
        // the scene's area 0 (40x30 at 20, 20): the stack, object 0, rises a step a tap up to 3;
        // before event 40 the next tap starts the pads again
        Animation stack = ((Animation[]) GameDriver.get("sprites2"))[0];
        GameDriver.pointAt(45, 35, -1);
        for (int step = 1; step <= 3; step++) {
            GameDriver.press(GameDriver.FIRE);
            assertEquals("the stack rises", step, stack.animation);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the full stack: the pads", GameDriver.waitFor("screen", 24, 2000));
        assertTrue(GameDriver.getBool("challengeMode"));
    }
}
