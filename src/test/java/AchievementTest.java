import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in the first case: a one-time prompt (event 20, the notebook's rank page) shows
 * at its trigger once, and an achievement (event 49, leaving the notebook once the case is
 * under way) shows its notice with the HUD badge once and is kept in the save. The first tutorial
 * prompt (script row 0) is TutorialTest's.
 */
public class AchievementTest {

    private static boolean done(int event) throws Exception {
        return ((Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, Integer.valueOf(event))).booleanValue();
    }

    /** Hub button 2: the notebook, on the page the test expects (16 rank, 15 clue notes). */
    private static void openNotebook(int page) throws Exception {
        GameDriver.pressHubButton(2);
        for (int i = 0; i < 20 && GameDriver.getInt("screen") == 0; i++) {
            GameDriver.frames(2);
        }
        assertEquals(page, GameDriver.getInt("screen"));
        GameDriver.frames(6);
    }

    /** The rank page takes keys once its bar has settled (gamePhase 3); back leaves for the hub. */
    private static void leaveNotebook() throws Exception {
        for (int i = 0; i < 200 && GameDriver.getInt("screen") == 16 && GameDriver.getInt("gamePhase") < 3; i++) {
            GameDriver.frames(2);
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
        for (int i = 0; i < 20 && GameDriver.getInt("screen") != 0; i++) {
            GameDriver.frames(2);
        }
        assertEquals(0, GameDriver.getInt("screen"));
        GameDriver.frames(4);
    }

    /** Pause, main menu, yes to saving, then continue (the keys ContinueTest uses). */
    private static void saveAndContinue() throws Exception {
        GameDriver.saveToMainMenu();
        // whatever is in memory, continue reads the events back from the record
        GameDriver.set("bestDistance", Integer.valueOf(0));
        GameDriver.set("bestCost", Integer.valueOf(0));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.loadToPlay();
        for (int i = 0; i < 200 && GameDriver.getInt("fadeTimer") >= 0; i++) {
            GameDriver.frames(2);
        }
        assertEquals(0, GameDriver.getInt("screen"));
    }

    @Test
    public void promptOnceAndAchievementSaved() throws Exception {
        GameDriver.startCase();
        // Event 22 is the first city's special event (a kind-22 location visit, the visit jobs'
        // path); with it done the notebook opens on its clue tabs and leaving it earns event 49.
        GameDriver.set("bestDistance", Integer.valueOf(GameDriver.getInt("bestDistance") | 1 << 22));

        openNotebook(16);
        assertTrue("the rank page's prompt shows", GameDriver.messageShown());
        assertTrue(done(20));
        assertEquals("a prompt carries no badge", 0, ((Number) GameDriver.get("coinsA")).intValue());
        GameDriver.dismissMessages();
        assertFalse(done(49));
        leaveNotebook();
        assertTrue("the achievement's notice shows", GameDriver.messageShown());
        assertTrue(done(49));
        assertEquals("with the HUD badge", 1, ((Number) GameDriver.get("coinsA")).intValue());
        Animation badge = (Animation) GameDriver.get("hudCoins");
        assertEquals(194, badge.x);
        assertEquals(209, badge.y);
        GameDriver.dismissMessages();

        // Reopened, the notebook starts on the clue notes (their own first prompt, event 19); the
        // rank page's prompt and the achievement do not come back.
        openNotebook(15);
        assertTrue(GameDriver.messageShown());
        assertTrue(done(19));
        GameDriver.dismissMessages();
        GameDriver.press(GameDriver.RIGHT);
        for (int i = 0; i < 30 && GameDriver.getInt("screen") != 16; i++) {
            GameDriver.frames(2);
        }
        assertEquals(16, GameDriver.getInt("screen"));
        GameDriver.frames(6);
        assertFalse("the rank page's prompt shows once", GameDriver.messageShown());
        leaveNotebook();
        assertFalse("the achievement shows once", GameDriver.messageShown());

        saveAndContinue();
        assertTrue("the prompts' events are kept in the save", done(20) && done(19));
        assertTrue("the achievement is kept in the save", done(49));
        GameDriver.dismissMessages();
        openNotebook(15);
        assertFalse(GameDriver.messageShown());
        leaveNotebook();
        assertFalse(GameDriver.messageShown());
    }
}
