import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in a new case: the notebook (screen 3 tabs) from the hub's notebook button;
 * left/right slide between the tabs, each tab shows its page (the rank page the points still needed
 * for the next rank), back returns to the hub.
 */
public class NotebookTest {

    /** Right/left: the tab slide starts (transition running), then the new tab's screen shows. */
    private static void slide(int key, int screen) throws Exception {
        GameDriver.press(key);
        GameDriver.frames(1);
        assertTrue("the slide runs", GameDriver.getInt("enemyTimer") != 0);
        for (int i = 0; i < 40 && GameDriver.getInt("enemyTimer") != 0; i++) {
            GameDriver.frames(1);
        }
        assertEquals(screen, GameDriver.getInt("screen"));
        GameDriver.frames(3);
    }

    @Test
    public void tabs() throws Exception {
        GameDriver.reachHub();
        GameDriver.frames(5);
        // Rank 2 and its points, as earlier cases would leave them (CaseEndTest).
        GameDriver.set("level", Byte.valueOf((byte) 2));
        int[] offsets = (int[]) GameDriver.get("cellOffsets");
        GameDriver.set("distanceTravelled", Integer.valueOf(offsets[1] + 1));
        // First case: only the rank tab is open; its first-visit message must close.
        GameDriver.pressHubButton(2);
        assertEquals(16, GameDriver.getInt("screen"));
        assertEquals("points still needed for rank 3", offsets[2] - offsets[1] - 1, GameDriver.getInt("rankGap"));
        GameDriver.frames(10);
        GameDriver.dismissMessages();
        // The rank page runs its badge steps (gamePhase 0..3), then allows the bonus step.
        for (int i = 0; i < 60 && GameDriver.getInt("gamePhase") < 3; i++) {
            GameDriver.frames(2);
        }
        assertEquals(3, GameDriver.getInt("gamePhase"));
        assertTrue(GameDriver.getBool("bonusReady"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.frames(5);
        assertEquals("tabs stay locked in the first case", 16, GameDriver.getInt("screen"));

        // Skips ahead to the state after the special event (events 20 first notebook, 21 first
        // clue, 22 special location, 49 notebook seen after it), with two clues filed as
        // 13.parseDescriptor files an L entry (its path is the visits' job).
        for (int e : new int[] {20, 21, 22, 49}) {
            GameDriver.call("markDone", new Class<?>[] {int.class}, Integer.valueOf(e));
        }
        String[] rows = (String[]) GameDriver.get("caseTexts");
        String[] titles = (String[]) GameDriver.get("countryNames");
        String[] sources = (String[]) GameDriver.get("countryNamesShort");
        for (int i = 0; i < 2; i++) {
            rows[i] = "Clue " + i;
            titles[i] = "Title " + i;
            sources[i] = "Source " + i;
        }
        GameDriver.set("bonusA", Byte.valueOf((byte) 2));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.frames(5);
        assertEquals("back returns to the hub", 0, GameDriver.getInt("screen"));

        GameDriver.pressHubButton(2);
        // Now the notebook opens on its first tab, the clue notes, listing the two clues.
        assertEquals(0, GameDriver.getInt("phase"));
        assertEquals(13, GameDriver.getInt("screen"));
        for (int i = 0; i < 40 && GameDriver.getInt("enemyTimer") != 0; i++) {
            GameDriver.frames(1);
        }
        GameDriver.dismissMessages();
        assertEquals(2, GameDriver.getInt("totalBonus"));
        // Right: slide to the briefing, which types its text out once its message is closed.
        slide(GameDriver.RIGHT, 15);
        assertEquals(GameDriver.call("getString", new Class<?>[] {int.class}, Integer.valueOf(317)), GameDriver.get("revealText"));
        // (the placeholder text is 5 letters: typed in a few frames, 20 ms each, once the
        // first-visit message has closed)
        assertTrue(GameDriver.messageShown());
        assertEquals("typing waits for the message", 0, GameDriver.getInt("typePos"));
        GameDriver.dismissMessages();
        for (int i = 0; i < 100 && GameDriver.getInt("typePos") != -1; i++) {
            GameDriver.frames(2);
        }
        assertEquals("typing ended", -1, GameDriver.getInt("typePos"));
        // Right again: the rank page; left: back to the briefing; back: the hub.
        slide(GameDriver.RIGHT, 16);
        slide(GameDriver.LEFT, 15);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.frames(5);
        assertEquals(0, GameDriver.getInt("screen"));
        assertEquals(12, GameDriver.getInt("menuState"));
    }
}
