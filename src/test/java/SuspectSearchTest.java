import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in a case: the suspect search (screen 5) from the hub's warrant button. Trait
 * slots edited with the keys and confirmed are matched against the suspect rows ("/6" entry 7):
 * no match fires event 5, several open the candidate list, the culprit's full traits the dossier.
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

    /** Sets slot 0 with the keys (right raises the value), moves to the confirm position, fires. */
    static void search(int gender) throws Exception {
        GameDriver.set("codeCursor", Integer.valueOf(0));
        byte[] in = (byte[]) GameDriver.get("codeInput");
        for (int i = 0; i < 6 && in[0] != gender; i++) {
            GameDriver.press(GameDriver.RIGHT);
            GameDriver.frames(1);
        }
        for (int i = 0; i < 6 && GameDriver.getInt("codeCursor") != 5; i++) {
            GameDriver.press(GameDriver.DOWN);
            GameDriver.frames(1);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        settle();
    }

    /** Hub: the warrant button opens the search (screen 5). */
    static void open() throws Exception {
        // The warrant button asks for rank 3 (earned over earlier cases).
        GameDriver.set("rank", Byte.valueOf((byte) 3));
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
        GameDriver.frames(5);
        open();
        int culprit = GameDriver.getInt("startPosition");
        short[] row = ((short[][]) GameDriver.get("gridLayouts"))[culprit];
        int gender = row[0] - BASE[0];
        // Only slot 0 is open in a fresh case (the others unlock with clues).
        // The other gender fits none (the culprit must be among the matches): event 5.
        search(3 - gender);
        assertEquals(0, GameDriver.getInt("candidateCount"));
        assertEquals(5, GameDriver.getInt("screen"));
        assertTrue("event 5", ((Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, Integer.valueOf(5))).booleanValue() || GameDriver.messageShown());
        GameDriver.dismissMessages();
        // The culprit's gender fits half the rows: the candidate list (9 kept, the culprit among them).
        search(gender);
        assertEquals(14, GameDriver.getInt("screen"));
        assertEquals(9, GameDriver.getInt("candidateCount"));
        int[] list = (int[]) GameDriver.get("candidateList");
        boolean has = false;
        for (int i = 0; i < 9; i++) {
            has |= list[i] == culprit;
        }
        assertTrue(has);
        GameDriver.dismissMessages();
        // Back to the search; the other four slots opened (as the clues open them) and set to the
        // culprit's traits: one match, his dossier.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        settle();
        assertEquals(5, GameDriver.getInt("screen"));
        byte[] in = (byte[]) GameDriver.get("codeInput");
        for (int j = 1; j < 5; j++) {
            in[j] = (byte) (row[j] - BASE[j]);
        }
        search(gender);
        assertEquals(1, GameDriver.getInt("candidateCount"));
        assertEquals(21, GameDriver.getInt("screen"));
        assertEquals(culprit, list[GameDriver.getInt("choiceIndex3")]);
    }
}
