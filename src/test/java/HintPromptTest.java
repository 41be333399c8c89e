import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A script-driven one-time prompt: in the first city, once the case's special event has run and
 * the player has a rank level, the game raises event 33, whose hint script ("/6" entry 8 row 24)
 * shows its message with the HUD's hint marker and marks the event done; it never comes back.
 */
public class HintPromptTest {

    private static boolean done(int event) throws Exception {
        return ((Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, Integer.valueOf(event))).booleanValue();
    }

    @Test
    public void hintScriptShowsOnce() throws Exception {
        GameDriver.startCase();
        // The hint waits for rank level 1, which a solved case gives (script op 14 at the case
        // end, CaseEndTest's path); set here so that the first case's city shows it.
        GameDriver.set("level", Byte.valueOf((byte) 1));
        GameDriver.travelToFirstCity();
        GameDriver.frames(60);
        assertFalse("not before the city's special event", done(33));
        assertEquals(-1, GameDriver.getInt("pendingKey"));

        // The witness of slot 0 starts the special event (VisitTest's path); the notebook opens.
        GameDriver.pointAndFire(0);
        boolean hint = false;
        boolean hintShown = false;
        for (int i = 0; i < 300 && (GameDriver.getInt("screen") != 0 || GameDriver.messageShown() || i < 20); i++) {
            GameDriver.frames(2);
            if (GameDriver.getInt("pendingKey") == 24) {
                hint = true;
                hintShown |= GameDriver.messageShown() && GameDriver.getBool("hasNext");
            }
            if (GameDriver.messageShown()) {
                GameDriver.press(GameDriver.FIRE);
            } else if (GameDriver.getInt("screen") == 16 && GameDriver.getInt("gamePhase") >= 3) {
                GameDriver.press(GameDriver.SOFT_RIGHT);
            }
        }
        assertEquals(0, GameDriver.getInt("screen"));
        assertEquals("the special event ran", 1, GameDriver.getInt("specialEventState"));
        assertTrue("event 33 started its hint script", hint);
        assertTrue("its message showed with the hint marker", hintShown);
        assertTrue("the script marked the event done", done(33));
        assertEquals(-1, GameDriver.getInt("pendingKey"));
        for (int i = 0; i < 30; i++) {
            GameDriver.frames(2);
            assertEquals("the hint shows once", -1, GameDriver.getInt("pendingKey"));
        }
        assertFalse(GameDriver.messageShown());
    }
}
