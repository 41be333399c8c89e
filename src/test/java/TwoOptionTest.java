import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The two-option question (in-game screen 17) at a location of kind 19: in the first case it
 * is on stage 7 (the route 6 -> 4 -> 7). The visit opens the question; a wrong answer costs 4
 * hours and leaves the location open, and on the next visit the right answer files the clue in
 * the notebook (4 hours too, as every clue visit) and the location is done.
 */
public class TwoOptionTest {
    private static final int WEEK = 604800000;
    private static final int FOUR_HOURS = 14400000;

    private static byte[] level() throws Exception {
        return (byte[]) GameDriver.get("levelData");
    }

    /** Visits the location and answers its question; back on the hub when the return is done. */
    static void answer(int slot, boolean right) throws Exception {
        GameDriver.visitUntil(slot, 17);
        // the first page, then the question with its two answers
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.getInt("dialogMode"));
        int rightRow = GameDriver.getInt("musicTrack");
        if ((GameDriver.getInt("labelOffset") == rightRow) != right) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(right, GameDriver.getInt("labelOffset") == rightRow);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the answer's reply", 1, GameDriver.getInt("choiceMode"));
        for (int i = 0; i < 300 && (GameDriver.getInt("screen") != 0 || GameDriver.getInt("returnState") != 0); i++) {
            GameDriver.frames(2);
            if (GameDriver.messageShown()) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertEquals("back on the hub", 0, GameDriver.getInt("screen"));
    }

    private static int spentSince(int clock) throws Exception {
        return ((GameDriver.getInt("gameTime") - clock) % WEEK + WEEK) % WEEK;
    }

    private static int clues() throws Exception {
        return GameDriver.getInt("bonusA") + GameDriver.getInt("bonusB") + GameDriver.getInt("bonusC");
    }

    private static boolean done(int slot) throws Exception {
        return (Boolean) GameDriver.call("isLocationDone", new Class<?>[] {int.class}, slot);
    }

    @Test
    public void wrongCostsTimeRightGivesTheClue() throws Exception {
        GameDriver.startCase();
        GameDriver.travelToFirstCity();
        GameDriver.dismissMessages();
        // As the first city's witness visits leave it (VisitTest): the special event, event 8;
        // event 33's one-time prompt (TutorialTest's path) is marked done.
        GameDriver.set("specialEventState", Byte.valueOf((byte) 1));
        GameDriver.call("markDone", new Class<?>[] {int.class}, 8);
        GameDriver.call("markDone", new Class<?>[] {int.class}, 33);
        GameDriver.flyTo(4);
        GameDriver.flyTo(7);
        byte[] kinds = (byte[]) GameDriver.get("mapIds");
        int slot = -1;
        for (int k = 0; k < kinds.length; k++) {
            if (kinds[k] == 19) {
                slot = k;
            }
        }
        assertTrue("stage 7 has a two-option location", slot >= 0);

        int clock = GameDriver.getInt("gameTime");
        int count = clues();
        answer(slot, false);
        int spent = spentSince(clock);
        assertTrue("a wrong answer costs 4 hours (" + spent + ")", spent >= FOUR_HOURS && spent < FOUR_HOURS + 600000);
        assertEquals("no clue", count, clues());
        assertFalse("the location stays open", done(slot));

        clock = GameDriver.getInt("gameTime");
        answer(slot, true);
        assertEquals("the right answer files the clue", count + 1, clues());
        assertTrue("the location is done", done(slot));
        spent = spentSince(clock);
        assertTrue("the clue visit costs 4 hours (" + spent + ")", spent >= FOUR_HOURS && spent < FOUR_HOURS + 600000);
    }
}
