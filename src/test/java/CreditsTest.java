import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The story's end: case 12 solved, the HQ hub after the tally runs script row 38, which opens the
 * rank page; its ending step runs row 31: op 50 raises a prompt (dialogState 1, text 310), its
 * confirm opens in-game screen 26 with the about lines (updateStory / drawAboutScreen), past the
 * last line the credits leave for the hub (screen 0), and the row goes on: op 57 unlocks practice
 * (settings byte 5), op 61 saves.
 */
public class CreditsTest {

    /**
     * From a later case's hub: the route's first city, its witness (the notebook on the case's
     * page), three trait clues on the route to the culprit's city, the arrest, the chase won, the
     * flight back to HQ. Returns the case's culprit.
     */
    static int solve() throws Exception {
        GameDriver.dismissMessages();
        GameDriver.flyTo(((byte[]) GameDriver.get("codeBytes2"))[1]);
        visitWitness();
        TraitCluesTest.fileClues(false, true);
        assertEquals("three trait clues", 3, GameDriver.getInt("bonusB"));
        GameDriver.arrest();
        return CaseEndTest.endChase(true);
    }

    /** The first city's witness (kind 22): its special event opens the notebook, closed again. */
    static void visitWitness() throws Exception {
        byte[] kinds = (byte[]) GameDriver.get("mapIds");
        int witness = 0;
        while (kinds[witness] != 22) {
            witness++;
        }
        VisitTest.visit(witness);
        assertTrue("the notebook on the case's page", GameDriver.waitFor("screen", 15, 3000));
        GameDriver.closeNotebook();
        VisitTest.backOnHub();
    }

    /**
     * The tally's key and, where the points pass the rank, its panels, then the rows that follow,
     * until the field has the value (and, if onHub, the hub's screen 0 is back).
     */
    static void passTally(String field, int value, boolean onHub) throws Exception {
        for (int i = 0; i < 1500 && (GameDriver.getInt(field) != value || onHub && GameDriver.getInt("screen") != 0); i++) {
            GameDriver.frames(2);
            int screen = GameDriver.getInt("screen");
            if (GameDriver.messageShown() || screen == 11 && GameDriver.getInt("fireMode") == 6) {
                GameDriver.press(GameDriver.FIRE);
            } else if (screen == 22 || screen == 23) {
                GameDriver.press(GameDriver.KEY_5);
            }
        }
    }

    @Test
    public void storyEndRollsCreditsAndUnlocksPractice() throws Exception {
        // Cases 0 to 11 stand in by the case number (their flights have left mode 0; newGame marks
        // the first case's HQ events).
        GameDriver.reachHub(12, 0);
        int culprit = solve();
        assertTrue("the tally", CaseEndTest.frames(1500, 11));
        // the next case, set up at HQ, leaves out the culprits of the ring (ring C, ringCCount of them)
        assertTrue("a new culprit", GameDriver.getInt("startPosition") != culprit);
        passTally("dialogState", 1, false);
        assertEquals("op 50 raises the credits prompt", 1, GameDriver.getInt("dialogState"));
        assertEquals("on the rank page", 16, GameDriver.getInt("screen"));
        assertEquals("row 31 waits on it", 42, GameDriver.getInt("pendingAction2"));

        GameDriver.press(GameDriver.FIRE);
        assertEquals("confirm opens the credits", 26, GameDriver.getInt("screen"));
        assertEquals(3, GameDriver.getInt("dialogState"));
        String[] texts = (String[]) GameDriver.get("aboutTexts");
        assertEquals("the lines of strings 100..126", 27, texts.length);
        assertEquals(texts[0], GameDriver.get("currentLevelName"));
        assertTrue("the first line rolls, then the next follows", GameDriver.waitFor("aboutPage", 1, 15000));
        assertEquals(texts[1], GameDriver.get("currentLevelName"));

        // Key 18 (left soft key) moves on a line; past the last one the credits leave.
        for (int i = 0; i < 40 && GameDriver.getInt("screen") == 26; i++) {
            GameDriver.press(GameDriver.SOFT_LEFT);
        }
        assertEquals("the credits leave to the hub", 0, GameDriver.getInt("screen"));
        GameDriver.frames(3);
        assertEquals("the closing state passes", 0, GameDriver.getInt("dialogState"));
        assertEquals("the row has run to its end", -1, GameDriver.getInt("pendingKey"));
        byte[] settings = GameDriver.record("main");
        assertEquals("practice is unlocked in the settings", 1, settings[5]);
    }
}
