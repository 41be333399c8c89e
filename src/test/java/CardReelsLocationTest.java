import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The card reels (in-game screen 9) started by a location of kind 16: in a case after the first
 * (a practice case), the route's stop whose item command is 1 gets a card-reel location. Running out of time costs 4 hours and leaves the location open;
 * on the next visit matching the three cards wins: the clue is filed in the notebook, the
 * location is done, and the return to the hub costs 4 hours.
 */
public class CardReelsLocationTest {
    private static final int WEEK = 604800000;
    private static final int FOUR_HOURS = 14400000;

    private static byte[] level() throws Exception {
        return (byte[]) GameDriver.get("levelData");
    }

    /** Main menu item 32 (practice), its first row: a case other than the first, on the hub. */
    private static void startPracticeCase() throws Exception {
        GameDriver.openPracticeList();
        PracticeTest.startEntry(0);
    }

    /** Fire on the location: the witness's text, then its event starts the reels. */
    private static void visit(int slot) throws Exception {
        GameDriver.visitUntil(slot, 9);
        // the reels' intro shows the targets, then play waits for keys
        for (int i = 0; i < 300 && GameDriver.getInt("carryIndex") != 3; i++) {
            GameDriver.frames(2);
            if (GameDriver.messageShown()) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertEquals("the reels wait for keys", 3, GameDriver.getInt("carryIndex"));
    }

    /** Messages and the return banner until the hub takes keys again. */
    static void backOnHub() throws Exception {
        for (int i = 0; i < 300 && (GameDriver.getInt("screen") != 0 || GameDriver.getInt("returnState") != 0
                || GameDriver.messageShown()); i++) {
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

    static boolean done(int slot) throws Exception {
        return (Boolean) GameDriver.call("isLocationDone", new Class<?>[] {int.class}, slot);
    }

    @Test
    public void timeOutCostsTimeThenAWinGivesTheClue() throws Exception {
        startPracticeCase();
        byte[] route = (byte[]) GameDriver.get("codeBytes2");
        // The case's item commands (actionData row 2) give the card reels (1) to one of stops 1..4:
        // the route is flown up to that stop.
        byte[] actions = (byte[]) GameDriver.get("actionData");
        int stop = 1;
        while (actions[route.length * 2 + stop] != 1) {
            stop++;
        }
        for (int s = 1; s <= stop; s++) {
            ArrestTest.travelReady();
            GameDriver.flyTo(route[s]);
        }
        byte[] kinds = (byte[]) GameDriver.get("mapIds");
        int slot = -1;
        for (int k = 0; k < kinds.length; k++) {
            if (kinds[k] == 16) {
                slot = k;
            }
        }
        assertTrue("the city has a card-reel location", slot >= 0);

        int clock = GameDriver.getInt("gameTime");
        int clues = GameDriver.getInt("bonusB");
        visit(slot);
        // The reels' time budget runs 20 s; leave only a moment of it.
        GameDriver.set("reelTimeLeft", 200);
        assertTrue("time out: failure", GameDriver.waitFor("carryIndex", 7, 3000));
        backOnHub();
        int spent = spentSince(clock);
        assertTrue("the loss costs 4 hours (" + spent + ")", spent >= FOUR_HOURS && spent < FOUR_HOURS + 600000);
        assertFalse("the location stays open", done(slot));
        assertEquals(clues, GameDriver.getInt("bonusB"));

        clock = GameDriver.getInt("gameTime");
        visit(slot);
        for (int reel = 0; reel < 3; reel++) {
            assertTrue(GameDriver.waitFor("carryIndex", 3, 15000));
            byte[] target = (byte[]) GameDriver.get("startIndex");
            byte[] offsets = (byte[]) GameDriver.get("columnOffsets");
            int length = ((byte[][]) GameDriver.get("cardDeck"))[reel].length;
            for (int i = 0; i < length && (offsets[reel] + 1) % length != target[reel]; i++) {
                GameDriver.press(GameDriver.LEFT);
                assertTrue(GameDriver.waitFor("carryIndex", 3, 3000));
            }
            GameDriver.press(GameDriver.FIRE);
        }
        assertTrue("all three cards match: success", GameDriver.waitFor("carryIndex", 6, 3000));
        backOnHub();
        assertEquals("the clue is in the notebook", clues + 1, GameDriver.getInt("bonusB"));
        assertTrue("the location is done", done(slot));
        spent = spentSince(clock);
        assertTrue("the clue visit costs 4 hours (" + spent + ")", spent >= FOUR_HOURS && spent < FOUR_HOURS + 600000);
    }
}
