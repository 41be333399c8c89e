import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;

import org.junit.Test;

/**
 * The memory pads (in-game screen 24, the region map): the sequence is shown one pad a second,
 * repeating it right leads to the next, longer sequence, a wrong pad ends the attempt and the
 * sequence is shown again; soft key right leaves.
 */
public class MemoryPadsTest {
    /** The pads' cross: cells 0 1 over 3 4, the row 2 3 4 5, cells 6 7 under 3 4. */
    private static final int[][] MOVES = {
        // up, down, left, right
        {-1, 3, -1, 1}, {-1, 4, 0, -1}, {-1, -1, -1, 3}, {0, 6, 2, 4},
        {1, 7, 3, 5}, {-1, -1, 4, -1}, {3, -1, -1, 7}, {4, -1, 6, -1}};
    private static final int[] KEYS = {GameDriver.UP, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT};

    /**
     * Boot, main menu item 43 (modes), a mode, then the loading. The loading's last step starts
     * the memory pads (initMap) for selectedMode 24, its mode entry; no menu item selects 24, so
     * it is set while the loading runs.
     */
    private static void start() throws Exception {
        GameDriver.openModesMenu();
        GameDriver.chooseMode(47);
        GameDriver.set("selectedMode", 24);
        GameDriver.finishLoading();
        assertEquals("the memory pads screen", 24, GameDriver.getInt("screen"));
    }

    /** Watches the showing phase and returns the cells shown, in order. */
    static int[] watchSequence(int length) throws Exception {
        assertTrue("the sequence is shown", GameDriver.waitFor("memoryState", 1, 10000));
        int[] shown = new int[length];
        for (int i = 0; i < length; i++) {
            assertTrue("pad " + i + " lights", GameDriver.waitFor("sequenceIndex", i, 3000));
            GameDriver.frames(1);
            shown[i] = GameDriver.getInt("cursorCell");
        }
        assertTrue("input follows", GameDriver.waitFor("memoryState", 2, 3000));
        assertEquals(0, GameDriver.getInt("cursorCell"));
        return shown;
    }

    /** Moves the cursor over the cross to `cell` (shortest way) and presses 5 on it. */
    static void enter(int cell) throws Exception {
        int from = GameDriver.getInt("cursorCell");
        int[] prev = new int[8];
        int[] how = new int[8];
        java.util.Arrays.fill(prev, -2);
        prev[from] = -1;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(from);
        while (!queue.isEmpty()) {
            int c = queue.poll();
            for (int k = 0; k < 4; k++) {
                int n = MOVES[c][k];
                if (n >= 0 && prev[n] == -2) {
                    prev[n] = c;
                    how[n] = k;
                    queue.add(n);
                }
            }
        }
        int[] path = new int[8];
        int steps = 0;
        for (int c = cell; c != from; c = prev[c]) {
            path[steps++] = how[c];
        }
        while (steps > 0) {
            GameDriver.press(KEYS[path[--steps]]);
        }
        assertEquals(cell, GameDriver.getInt("cursorCell"));
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void rightSequenceGrowsWrongPadRepeats() throws Exception {
        start();
        // the map's opening text, then the first sequence: round 0 shows 0 + 2 + 1 pads
        GameDriver.dismissMessages();
        assertEquals(0, GameDriver.getInt("round"));
        int[] shown = watchSequence(3);
        int[] sequence = (int[]) GameDriver.get("sequence");
        for (int i = 0; i < 3; i++) {
            assertEquals(sequence[i], shown[i]);
            enter(shown[i]);
        }
        assertTrue("round 0 repeated right: the next round", GameDriver.waitFor("round", 1, 3000));
        // round 1 shows four pads
        shown = watchSequence(4);
        enter((shown[0] + 1) % 8);
        assertTrue("a wrong pad", GameDriver.waitFor("memoryState", 3, 3000));
        // the same round is shown again
        int[] again = watchSequence(4);
        assertEquals(1, GameDriver.getInt("round"));
        assertEquals(java.util.Arrays.toString(shown), java.util.Arrays.toString(again));
        // soft key right leaves the pads (a mode game: back to the modes menu)
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitFor("menuState", 11, 10000));
    }
}
