import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in a new case: the city hub (screen 0). The pointer moves with the arrow keys and
 * snaps onto the side buttons; the warrant button asks for three traits first; the deadline
 * reminders at 48 h and 24 h show once each and running out of time shows the lost case.
 */
public class HubTest {

    private static boolean messageShown() throws Exception {
        return GameDriver.getInt("queueHead") != GameDriver.getInt("queueTail");
    }

    /** Id of the message on show (layoutText's id). */
    private static int messageId() throws Exception {
        return ((short[]) GameDriver.get("bonusTable"))[GameDriver.getInt("queueHead")];
    }

    private static void hold(int key, int frames) throws Exception {
        GameDriver.canvas.keyPressed(key);
        GameDriver.frames(frames);
        GameDriver.canvas.keyReleased(key);
        GameDriver.frames(2);
    }

    private static void waitMessage(int id) throws Exception {
        for (int i = 0; i < 20 && !messageShown(); i++) {
            GameDriver.frames(2);
        }
        assertTrue("message " + id + " shows", messageShown());
        assertEquals(id, messageId());
    }

    /** Fire turns the pages and closes the message (the first press may end the typed reveal). */
    private static void dismiss() throws Exception {
        for (int i = 0; i < 6 && messageShown(); i++) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(6);
        }
        assertFalse(messageShown());
        GameDriver.frames(10);
    }

    @Test
    public void pointerSideButtonsAndDeadline() throws Exception {
        GameDriver.startCase();
        GameDriver.frames(5);
        int x0 = GameDriver.getInt("cursorFixedX");
        hold(GameDriver.RIGHT, 4);
        assertTrue("the pointer moves right", GameDriver.getInt("cursorFixedX") > x0);
        assertEquals(-1, GameDriver.getInt("selectedMenuItem"));
        for (int i = 0; i < 6 && GameDriver.getInt("selectedMenuItem") == -1; i++) {
            hold(GameDriver.RIGHT, 6);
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

        // Deadline: a later case in a city (not the first case, not headquarters) with the week's
        // deadline as setAlarm(604800000) leaves it; the clock is moved on as travel and visits
        // would spend it.
        GameDriver.set("storyMode", Boolean.FALSE);
        ((byte[]) GameDriver.get("levelData"))[0] = 4;
        int now = GameDriver.getInt("gameTime");
        GameDriver.set("alarmTime", Integer.valueOf(now + 604800000));
        GameDriver.set("alarmFlags", Integer.valueOf(3));
        GameDriver.frames(5);
        assertFalse("no reminder early", messageShown());
        GameDriver.set("gameTime", Integer.valueOf(now + 604800000 - 47 * 3600000));
        waitMessage(493);
        dismiss();
        assertFalse("the 48 h reminder shows once", messageShown());
        GameDriver.set("gameTime", Integer.valueOf(now + 604800000 - 23 * 3600000));
        waitMessage(494);
        dismiss();
        assertFalse("the 24 h reminder shows once", messageShown());
        GameDriver.set("gameTime", Integer.valueOf(now + 604800000 + 3600000));
        waitMessage(492);
        // Closing the lost-case notice starts over from the destination screen.
        dismiss();
        assertEquals(1, GameDriver.getInt("screen"));
    }
}
