import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Visiting locations of the first city of a new case (in-game screen 4). The witness of slot 0
 * (kind 22) tells its text and starts the case's special event (the notebook opens, the week's
 * deadline is set), at no time cost. The witnesses of slots 2 and 4 then tell their texts and
 * hand over a clue each: the clue's document is shown, the clue is filed in the notebook and
 * the return to the hub costs 4 hours. A revisit of slot 2 only says a line: no clue, no time.
 * The quiz of slot 1 is won; the gate of slot 3 (status 14), made ready by the clue visits, opens
 * on fire and is visited last: every location of the city visited, event 11.
 */
public class VisitTest {
    private static final int WEEK = 604800000;
    private static final int FOUR_HOURS = 14400000;

    /** Fire on the location, then through the visit: returns the first text the visit shows. */
    static String visit(int slot) throws Exception {
        GameDriver.dismissMessages();
        GameDriver.frames(30);
        GameDriver.pointAndFire(slot);
        assertTrue("the visit opens", GameDriver.waitFor("screen", 4, 3000));
        String said = null;
        for (int i = 0; i < 200 && GameDriver.getInt("screen") == 4; i++) {
            GameDriver.frames(2);
            if (GameDriver.messageShown()) {
                if (said == null) {
                    said = ((String[]) GameDriver.get("labels3"))[GameDriver.getInt("queueHead")];
                }
                GameDriver.press(GameDriver.FIRE);
            } else if (GameDriver.getInt("screen") == 4 && GameDriver.getInt("visitState") == 3) {
                // the clue's document waits for a key
                GameDriver.press(GameDriver.FIRE);
            }
        }
        return said;
    }

    /** The hub after the return path (the banner, if any, has gone). */
    static void backOnHub() throws Exception {
        for (int i = 0; i < 200 && (GameDriver.getInt("screen") != 0 || GameDriver.getInt("returnState") != 0); i++) {
            GameDriver.frames(2);
        }
        assertEquals("back on the hub", 0, GameDriver.getInt("screen"));
        assertEquals(0, GameDriver.getInt("returnState"));
    }

    private static int hoursSince(int clock) throws Exception {
        return ((GameDriver.getInt("gameTime") - clock) % WEEK + WEEK) % WEEK;
    }

    private static String text(int index) throws Exception {
        return ((String[]) GameDriver.get("labels5"))[index];
    }

    private static boolean done(int slot) throws Exception {
        return (Boolean) GameDriver.call("isLocationDone", new Class<?>[] {int.class}, slot);
    }

    @Test
    public void witnessesCluesTimeRevisitQuizAndGate() throws Exception {
        GameDriver.startCase();
        GameDriver.travelToFirstCity();
        byte[] kinds = (byte[]) GameDriver.get("mapIds");
        assertEquals(22, kinds[0]);
        assertEquals(1, kinds[2]);
        assertEquals(4, kinds[4]);

        // Slot 0: the witness's text; the special event opens the notebook and sets the deadline.
        int clock = GameDriver.getInt("gameTime");
        assertEquals("the witness's text", text(36), visit(0));
        assertTrue("the notebook opens on the case", GameDriver.waitFor("screen", 16, 3000));
        assertEquals("the special event starts", 1, GameDriver.getInt("specialEventState"));
        assertNotEquals("the case deadline is set", 0, GameDriver.getInt("alarmTime"));
        GameDriver.closeNotebook();
        backOnHub();
        assertEquals("the special event costs no time", 0, hoursSince(clock));
        assertTrue(done(0));
        assertEquals(0, GameDriver.getInt("bonusA"));

        // Slots 2 and 4: a witness text, a clue in the notebook, 4 hours each.
        int[] slots = {2, 4};
        for (int n = 0; n < slots.length; n++) {
            int slot = slots[n];
            clock = GameDriver.getInt("gameTime");
            assertEquals("the witness's text", text(36 + slot), visit(slot));
            backOnHub();
            assertEquals("the clue is in the notebook", n + 1, GameDriver.getInt("bonusA"));
            assertEquals("the clue's body", text(42 + slot), ((String[]) GameDriver.get("countryNames"))[n]);
            int spent = hoursSince(clock);
            assertTrue("the visit costs 4 hours (" + spent + ")", spent >= FOUR_HOURS && spent < FOUR_HOURS + 600000);
            assertTrue("the location is done", done(slot));
            int mask = GameDriver.getInt("visitedMask");
            assertTrue("the slot's visited bit (" + mask + ")", mask > 0 && (mask >> slot & 1) == 1);
        }
        assertTrue("a clue visit opens the first case's travel", (Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, 8));

        // Revisit of slot 2: one line, no new clue, no time.
        clock = GameDriver.getInt("gameTime");
        String said = visit(2);
        assertFalse("not the witness's text again", text(38).equals(said));
        backOnHub();
        assertEquals("no new clue", 2, GameDriver.getInt("bonusA"));
        assertEquals("a revisit costs no time", 0, hoursSince(clock));

        // Slot 1, the quiz (kind 18), won.
        GameDriver.dismissMessages();
        GameDriver.visitUntil(1, 19);
        QuizLocationTest.win();
        backOnHub();

        // Slot 3, the gate (status 14): a clue visit left it ready (itemPhase 1); fire opens it (2),
        // its sprite's animation ends it open (3); the visit there is the city's last: event 11.
        assertEquals(14, ((byte[]) GameDriver.get("levelData"))[42]);
        assertEquals("the gate is ready", 1, GameDriver.getInt("itemPhase"));
        GameDriver.frames(30);
        GameDriver.pointAndFire(3);
        assertEquals("the gate opens", 2, GameDriver.getInt("itemPhase"));
        assertTrue("the gate is open", GameDriver.waitFor("itemPhase", 3, 5000));
        visit(3);
        backOnHub();
        assertEquals("every location visited", 31, GameDriver.getInt("visitedMask"));
        assertTrue("event 11", (Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, 11));
    }
}
