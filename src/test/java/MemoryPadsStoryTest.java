import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The memory pads in a case, started by the story's script opcodes (piece 27): opcode 28 plays the
 * pads (shown sequence, six rounds, then the hub), opcode 41 the challenge (the fixed sequence
 * 6 0 4 7, not shown; a wrong pad ends it, the whole sequence wins 40 points; both back on the hub,
 * where the result's script row runs: 28 or 29).
 */
public class MemoryPadsStoryTest {
    /**
     * Script row 21 is the one the hub starts at stage 11 until event 28 (the challenge's result)
     * is done. "/6" entry 8 holds placeholder rows, so the row is given the opcode here; the hub's
     * per-frame script run (TutorialTest) then executes it.
     */
    private static final int ROW = 21;

    private static void runScriptOp(int op) throws Exception {
        short[][] table = (short[][]) GameDriver.get("animTable");
        table[ROW] = new short[] {(short) op};
        GameDriver.call("startLevel", new Class<?>[] {int.class}, ROW);
        assertTrue("the pads screen", GameDriver.waitFor("screen", 24, 3000));
    }

    private static void enterAll(int[] cells) throws Exception {
        for (int cell : cells) {
            MemoryPadsTest.enter(cell);
        }
    }

    private static boolean eventDone(int n) throws Exception {
        return (Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, n);
    }

    @Test
    public void padsAndChallengeReturnToTheHub() throws Exception {
        GameDriver.startCase();
        runScriptOp(28);
        assertFalse(GameDriver.getBool("challengeMode"));
        GameDriver.dismissMessages();
        enterAll(MemoryPadsTest.watchSequence(3));
        assertTrue("right: the next round", GameDriver.waitFor("round", 1, 3000));
        enterAll(MemoryPadsTest.watchSequence(4));
        assertTrue("right again", GameDriver.waitFor("round", 2, 3000));
        // Rounds 2 to 5 go on the same way (MemoryPadsTest plays the growth); the count is set to
        // six while round 1's pads are cleared, so the game closes as after its last round.
        GameDriver.set("round", 6);
        assertTrue("back on the hub", GameDriver.waitFor("screen", 0, 10000));
        GameDriver.frames(5);

        // The challenge starts at the input, cursor on pad 0; its first pad is 6, so 0 is wrong.
        runScriptOp(41);
        assertTrue(GameDriver.getBool("challengeMode"));
        GameDriver.dismissMessages();
        assertEquals(2, GameDriver.getInt("memoryState"));
        assertEquals(24, GameDriver.getInt("screen"));
        // The results run script rows 28 (a wrong pad: event 28, the challenge played, which the
        // hub needs at stage 11) and 29 (won: also event 29), each after its message.
        MemoryPadsTest.enter(0);
        assertTrue("a wrong pad ends it: the hub", GameDriver.waitFor("screen", 0, 3000));
        assertFalse(GameDriver.getBool("challengeMode"));
        GameDriver.dismissMessages();
        assertTrue("its result: event 28", eventDone(28));
        assertFalse(eventDone(29));

        int distance = GameDriver.getInt("distanceTravelled");
        runScriptOp(41);
        GameDriver.dismissMessages();
        enterAll(new int[] {6, 0, 4, 7});
        assertTrue("the whole sequence: the hub", GameDriver.waitFor("screen", 0, 5000));
        GameDriver.dismissMessages();
        assertTrue("its result: event 29", eventDone(29));
        assertEquals(distance + 40, GameDriver.getInt("distanceTravelled"));
    }
}
