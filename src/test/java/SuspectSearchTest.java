import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in the first case: the hub's warrant button answers text 246 until three trait
 * clues are filed, then opens the suspect search (screen 5). Trait slots edited with the keys and
 * confirmed are matched against the suspect rows ("/6" entry 7): no match fires event 5, the
 * culprit's traits in all four open slots the dossier (the list of several: WarrantTest).
 */
public class SuspectSearchTest {

    static final int[] BASE = {508, 512, 519, 524, 531};

    /** Waits for the search's phases and the tab slide to end. */
    static void settle() throws Exception {
        for (int i = 0; i < 80 && (GameDriver.getInt("phaseId") != 0 || GameDriver.getInt("enemyTimer") != 0); i++) {
            GameDriver.frames(2);
        }
        GameDriver.frames(3);
    }

    /** The culprit's trait values, slot by slot (his "/6" entry 7 row less BASE). */
    static int[] traits() throws Exception {
        short[] row = ((short[][]) GameDriver.get("gridLayouts"))[GameDriver.getInt("startPosition")];
        int[] v = new int[5];
        for (int j = 0; j < 5; j++) {
            v[j] = row[j] - BASE[j];
        }
        return v;
    }

    /** Sets each open slot with the keys (right raises the value) to v, moves to the confirm position, fires. */
    static void search(int... v) throws Exception {
        byte[] in = (byte[]) GameDriver.get("codeInput");
        for (int j = 0; j < 5; j++) {
            GameDriver.set("codeCursor", Integer.valueOf(j));
            for (int i = 0; i < 6 && in[j] >= 0 && in[j] != v[j]; i++) {
                GameDriver.press(GameDriver.RIGHT);
                GameDriver.frames(1);
            }
        }
        for (int i = 0; i < 6 && GameDriver.getInt("codeCursor") != 5; i++) {
            GameDriver.press(GameDriver.DOWN);
            GameDriver.frames(1);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        settle();
    }

    /**
     * From a new game's hub: the first city, then the route's other stops, at each the visit of
     * its kind-25 location, which files a trait clue ("/V"): three clues, in the culprit's city.
     */
    static void collectClues() throws Exception {
        GameDriver.travelToFirstCity();
        ArrestTest.travelReady();
        fileClues();
    }

    /** From the route's first city: the other stops, at each the clue location (kind 25); three trait clues filed. */
    static void fileClues() throws Exception {
        byte[] route = (byte[]) GameDriver.get("codeBytes2");
        for (int i = 2; i < route.length; i++) {
            GameDriver.flyTo(route[i]);
            int slot = 0;
            while (((byte[]) GameDriver.get("mapIds"))[slot] != 25) {
                slot++;
            }
            GameDriver.visitUntil(slot, 0);
            GameDriver.waitFor("returnState", 0, 5000);
            GameDriver.dismissMessages();
        }
        assertEquals(3, GameDriver.getInt("bonusB"));
    }

    /** Hub, three trait clues filed: the warrant button opens the search (screen 5). */
    static void open() throws Exception {
        // State after the first case's tutorial events (20 first notebook, 21 first clue, 22
        // special location, 49 notebook after it), which otherwise force the rank tab open.
        for (int e : new int[] {20, 21, 22, 49}) {
            GameDriver.call("markDone", new Class<?>[] {int.class}, Integer.valueOf(e));
        }
        GameDriver.pressHubButton(1);
        settle();
        GameDriver.dismissMessages();
        assertEquals(5, GameDriver.getInt("screen"));
    }

    @Test
    public void threeOutcomes() throws Exception {
        GameDriver.reachHub();
        GameDriver.dismissMessages();
        // Before three trait clues the warrant button only answers (text 246).
        GameDriver.pressHubButton(1);
        assertEquals(GameDriver.call("getString", new Class<?>[] {int.class}, 246), ((String[]) GameDriver.get("labels3"))[GameDriver.getInt("queueHead")]);
        GameDriver.dismissMessages();
        collectClues();
        open();
        // Slot 0 is always open; the first case's three clues open slots 3, 2 and 1.
        assertArrayEquals(new byte[] {0, 0, 0, 0, -1}, (byte[]) GameDriver.get("codeInput"));
        // The other gender with his other traits fits others only (the culprit must be among the matches): event 5.
        int[] v = traits();
        v[0] = 3 - v[0];
        search(v);
        assertEquals(0, GameDriver.getInt("candidateCount"));
        assertEquals(5, GameDriver.getInt("screen"));
        assertTrue("event 5", (Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, 5));
        GameDriver.dismissMessages();
        // His traits in all four open slots: more than three filled keep him alone, his dossier.
        search(traits());
        assertEquals(1, GameDriver.getInt("candidateCount"));
        assertEquals(21, GameDriver.getInt("screen"));
        int[] list = (int[]) GameDriver.get("candidateList");
        assertEquals(GameDriver.getInt("startPosition"), list[GameDriver.getInt("choiceIndex3")]);
    }
}
