import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in a new case: the city hub (screen 0). The pointer moves with the arrow keys and
 * snaps onto the side buttons; the warrant button asks for three traits first. A city's scene
 * areas are its activities. The case's week starts with the special event in the first city; the
 * deadline reminders at 48 h and 24 h show once each, the first case gets another week when its
 * time runs out and a later case is lost: its notice leads back to HQ, from where the case starts over.
 */
public class HubTest {

    /** Id of the message on show (layoutText's id). */
    private static int messageId() throws Exception {
        return ((short[]) GameDriver.get("bonusTable"))[GameDriver.getInt("queueHead")];
    }

    private static void waitMessage(int id) throws Exception {
        for (int i = 0; i < 20 && !GameDriver.messageShown(); i++) {
            GameDriver.frames(2);
        }
        assertTrue("message " + id + " shows", GameDriver.messageShown());
        assertEquals(id, messageId());
    }

    /** Fire turns the pages and closes the message (the first press may end the typed reveal). */
    private static void dismiss() throws Exception {
        for (int i = 0; i < 6 && GameDriver.messageShown(); i++) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(6);
        }
        assertFalse(GameDriver.messageShown());
        GameDriver.frames(10);
    }

    /**
     * Hub with the witness location (kind 22) in slot 0: its visit, the special event starts the
     * case's week and opens the notebook (its page, 15, or the turn to it, 16); back to the hub.
     * Returns the game time the week began.
     */
    static int startWeek() throws Exception {
        GameDriver.pointAndFire(0);
        // the walk-in and the witness's text; the special event then opens the notebook
        for (int i = 0; i < 100 && GameDriver.getInt("screen") != 16 && GameDriver.getInt("screen") != 15; i++) {
            GameDriver.frames(2);
            if (GameDriver.messageShown()) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        int start = GameDriver.getInt("gameTime");
        assertEquals("the week starts", start + 604800000, GameDriver.getInt("alarmTime"));
        // back from the notebook to the hub once its page has settled
        for (int i = 0; i < 60 && GameDriver.getInt("screen") != 0; i++) {
            GameDriver.frames(4);
            if (GameDriver.messageShown()) {
                GameDriver.press(GameDriver.FIRE);
            } else if (GameDriver.getInt("gamePhase") >= 3 || GameDriver.getInt("screen") == 15) {
                GameDriver.press(GameDriver.SOFT_RIGHT);
            }
        }
        assertEquals(0, GameDriver.getInt("screen"));
        return start;
    }

    @Test
    public void pointerSideButtonsAndDeadline() throws Exception {
        GameDriver.startCase();
        GameDriver.frames(5);
        int x0 = GameDriver.getInt("cursorFixedX");
        GameDriver.hold(GameDriver.RIGHT, 4);
        assertTrue("the pointer moves right", GameDriver.getInt("cursorFixedX") > x0);
        assertEquals(-1, GameDriver.getInt("selectedMenuItem"));
        for (int i = 0; i < 6 && GameDriver.getInt("selectedMenuItem") == -1; i++) {
            GameDriver.hold(GameDriver.RIGHT, 6);
        }
        // In the button column the pointer snaps onto the nearest button.
        int item = GameDriver.getInt("selectedMenuItem");
        assertTrue(item >= 0);
        // Up and down step between the three buttons, the pointer jumping onto each.
        GameDriver.press(GameDriver.UP);
        assertEquals((item + 2) % 3, GameDriver.getInt("selectedMenuItem"));
        assertEquals(280, GameDriver.getInt("cursorFixedX") >> 8);
        item = GameDriver.getInt("selectedMenuItem");
        while (item != 1) {
            GameDriver.press(GameDriver.DOWN);
            item = GameDriver.getInt("selectedMenuItem");
        }
        // Warrant without three traits: a message, and the hub stays.
        GameDriver.press(GameDriver.FIRE);
        waitMessage(-1);
        assertEquals(0, GameDriver.getInt("screen"));
        dismiss();

        // Deadline: none at headquarters; the case's week starts with its special event, the
        // first visit to the witness location (kind 22) of the first city.
        assertEquals(0, GameDriver.getInt("alarmTime"));
        GameDriver.travelToFirstCity();
        assertEquals("no deadline before the special event", 0, GameDriver.getInt("alarmTime"));
        assertEquals(22, ((byte[]) GameDriver.get("mapIds"))[0]);
        // The scene's areas (HubAreaTest) are the city's activities: each starts a tap action and
        // sets its discovery bit (six per stage); once tried, it shows its label.
        GameDriver.pointAt(45, 35, -1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("activity 0 starts", 1, GameDriver.getInt("activityCount"));
        assertEquals(1, GameDriver.getInt("tapActive"));
        // while it runs, its effect (sheet 70, a 16x16 grey square) shows around the pointer (8x8)
        Animation effect = (Animation) GameDriver.get("tapEffectSprite");
        int[] shot = GameDriver.shootWhen("tapActive", 1, 10).get(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("the tap effect", 0x808080, shot[(effect.y + 12) * 320 + effect.x + 12] & 0xffffff);
        GameDriver.pointAt(95, 35, -1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("activity 1 starts", 2, GameDriver.getInt("activityCount"));
        GameDriver.pointAt(45, 35, -1);
        GameDriver.press(GameDriver.FIRE);
        waitMessage(0);
        dismiss();
        assertEquals(2, GameDriver.getInt("activityCount"));
        assertEquals("stage 6, activities 0 and 1", 0x30, ((byte[]) GameDriver.get("discoveredMask"))[4]);
        int week = 604800000;
        int start = startWeek();
        // the story's message after the event, no deadline message
        for (int i = 0; i < 10; i++) {
            GameDriver.frames(5);
            if (GameDriver.messageShown()) {
                assertTrue("no reminder early", messageId() < 491 || messageId() > 494);
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertFalse(GameDriver.messageShown());
        // The clock is moved on as travel and visits would spend it.
        GameDriver.set("gameTime", Integer.valueOf(start + week - 47 * 3600000));
        waitMessage(493);
        dismiss();
        assertFalse("the 48 h reminder shows once", GameDriver.messageShown());
        GameDriver.set("gameTime", Integer.valueOf(start + week - 23 * 3600000));
        waitMessage(494);
        dismiss();
        assertFalse("the 24 h reminder shows once", GameDriver.messageShown());
        // The first case is not lost: its notice gives another week.
        GameDriver.set("gameTime", Integer.valueOf(start + week + 3600000));
        waitMessage(491);
        dismiss();
        assertEquals("a new week", (start + week + 3600000) % week + week, GameDriver.getInt("alarmTime"));
        // A later case (the second) is lost when its time runs out.
        GameDriver.set("introPlayed", Boolean.FALSE);
        GameDriver.set("caseNumber", Integer.valueOf(1));
        GameDriver.set("gameTime", Integer.valueOf(GameDriver.getInt("alarmTime") + 3600000));
        waitMessage(492);
        // Closing the lost-case notice starts over from the destination screen, which lists HQ
        // and this city: the flight back to HQ, where the restart's tutorial (37) runs.
        dismiss();
        assertEquals(1, GameDriver.getInt("screen"));
        assertEquals(2, ((byte[]) GameDriver.get("levelData"))[34]);
        GameDriver.chooseAndFly(0);
        // The notice shows once: not again after the next trip, nor on the hub's next frames.
        GameDriver.frames(20);
        assertEquals(0, GameDriver.getInt("screen"));
        assertFalse("no lost-case notice again", GameDriver.messageShown());
        assertEquals("tutorial 37 has run", 0, GameDriver.getInt("tutorialPhase"));
        assertFalse(GameDriver.getBool("activeFlag"));
        // The case starts over from HQ: its first city's witness starts a new week.
        GameDriver.flyTo(((byte[]) GameDriver.get("codeBytes2"))[1]);
        assertEquals(22, ((byte[]) GameDriver.get("mapIds"))[0]);
        startWeek();
    }
}
