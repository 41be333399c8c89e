import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in a case, after a search that lists several suspects: the list scrolls, an
 * entry opens its dossier; confirming a wrong suspect shows text 245 and issues no warrant,
 * confirming the culprit issues it (event 6) and returns to the hub.
 */
public class WarrantTest {

    private static boolean warrant() throws Exception {
        return ((Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, Integer.valueOf(6))).booleanValue();
    }

    /** In the list: down until the cursor is on the entry for suspect row id, then open it. */
    static void openDossier(int id) throws Exception {
        int[] list = (int[]) GameDriver.get("candidateList");
        for (int i = 0; i < 12 && list[GameDriver.getInt("choiceIndex3")] != id; i++) {
            GameDriver.press(GameDriver.DOWN);
            GameDriver.frames(1);
        }
        assertEquals(id, list[GameDriver.getInt("choiceIndex3")]);
        GameDriver.press(GameDriver.FIRE);
        SuspectSearchTest.settle();
        assertEquals(21, GameDriver.getInt("screen"));
        // The dossier is the chosen row's suspect: his name heads it.
        String name = (String) GameDriver.call("getString", new Class<?>[] {int.class}, 538 + id);
        assertEquals(name.toUpperCase(), GameDriver.get("footerText"));
    }

    /** Hub: the search by the culprit's gender, the list of matches (screen 14); returns the culprit. */
    static int toList() throws Exception {
        // Three trait clues of a later case that open no trait slot, set here (the first case's
        // clues open three slots and lead straight to the dossier: SuspectSearchTest); only the
        // gender slot is open, so the search lists several.
        GameDriver.set("bonusB", Byte.valueOf((byte) 3));
        SuspectSearchTest.open();
        SuspectSearchTest.search(SuspectSearchTest.traits());
        assertEquals(14, GameDriver.getInt("screen"));
        GameDriver.dismissMessages();
        return GameDriver.getInt("startPosition");
    }

    /** On the culprit's dossier: fire issues the warrant (event 6), then the hub. */
    static void confirm() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 80 && GameDriver.getInt("screen") != 0; i++) {
            GameDriver.frames(2);
        }
        assertEquals(0, GameDriver.getInt("screen"));
        assertTrue("warrant issued", warrant());
        GameDriver.dismissMessages();
    }

    @Test
    public void wrongThenRightWarrant() throws Exception {
        GameDriver.reachHub();
        GameDriver.frames(5);
        int culprit = toList();
        int[] list = (int[]) GameDriver.get("candidateList");
        int wrong = list[1] != culprit ? list[1] : list[2];
        // The list scrolls with down (wrapping) and fire opens the entry's dossier.
        int start = GameDriver.getInt("choiceIndex3");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.frames(1);
        assertEquals((start + 1) % 9, GameDriver.getInt("choiceIndex3"));
        openDossier(wrong);
        GameDriver.dismissMessages();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(3);
        assertTrue("text 245 on a wrong suspect", GameDriver.messageShown());
        GameDriver.dismissMessages();
        assertFalse(warrant());
        assertEquals(21, GameDriver.getInt("screen"));
        // Back to the list, the culprit's dossier, fire: the warrant, then the hub.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        SuspectSearchTest.settle();
        assertEquals(14, GameDriver.getInt("screen"));
        openDossier(culprit);
        confirm();
    }
}
