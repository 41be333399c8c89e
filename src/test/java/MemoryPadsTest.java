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

    private static int item() throws Exception {
        int[] flags = (int[]) GameDriver.get("entryFlags");
        return flags[GameDriver.getInt("menuIndex")] & 0xfffffff;
    }

    /**
     * Boot, main menu item 43 (modes), a mode, then the loading. The loading's last step starts
     * the memory pads (initMap) for selectedMode 24, its mode entry; no menu item selects 24, so
     * it is set while the loading runs.
     */
    private static void start() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitFor("menuState", 3, 15000));
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(3);
        // The modes are unlocked by story progress (settings byte 4, bits 1 to 3); set them here.
        GameDriver.set("difficulty", 14);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 6, 3000));
        GameDriver.frames(3);
        for (int i = 0; i < 10 && item() != 43; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 11, 3000));
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 4, 3000));
        GameDriver.set("selectedMode", 24);
        for (int i = 0; i < 200 && GameDriver.getInt("menuState") != 12; i++) {
            if (GameDriver.getInt("loadStep") >= 20) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.frames(2);
            }
        }
        assertEquals(12, GameDriver.getInt("menuState"));
        assertEquals("the memory pads screen", 24, GameDriver.getInt("screen"));
    }

    private static boolean messageShown() throws Exception {
        return GameDriver.getInt("queueHead") != GameDriver.getInt("queueTail");
    }

    /** Watches the showing phase and returns the cells shown, in order. */
    private static int[] watchSequence(int length) throws Exception {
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
    private static void enter(int cell) throws Exception {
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
        // the map's opening text, then the first sequence: one pad in round 0
        for (int i = 0; i < 8 && messageShown(); i++) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(4);
        }
        assertEquals(0, GameDriver.getInt("round"));
        int[] shown = watchSequence(1);
        assertEquals(((int[]) GameDriver.get("sequence"))[0], shown[0]);
        enter(shown[0]);
        assertTrue("round 0 repeated right: the next round", GameDriver.waitFor("round", 1, 3000));
        // round 1 shows two pads
        shown = watchSequence(2);
        enter((shown[0] + 1) % 8);
        assertTrue("a wrong pad", GameDriver.waitFor("memoryState", 3, 3000));
        // the same round is shown again
        int[] again = watchSequence(2);
        assertEquals(1, GameDriver.getInt("round"));
        assertEquals(shown[0], again[0]);
        assertEquals(shown[1], again[1]);
        enter(again[0]);
        enter(again[1]);
        assertTrue("round 1 repeated right", GameDriver.waitFor("round", 2, 3000));
        // soft key right leaves the pads (a mode game: back to the modes menu)
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitFor("menuState", 11, 10000));
    }
}
