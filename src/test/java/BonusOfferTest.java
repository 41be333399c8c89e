import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu item 32 with a saved practice game (practice state 2) asks dialog 78: yes continues the
 * saved practice game, no asks dialog 79, whose yes opens the practice list and whose no asks 78 again.
 */
public class BonusOfferTest {
    @Test
    public void bonusOfferDialogsLeadWhereTheCodeSays() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitFor("menuState", 3, 15000));
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(3);
        // Saving a practice game sets settings byte 5 to 2 (saveGame with hardMode2); set that byte
        // before the main menu reads it on entry instead of playing a practice case first.
        GameDriver.set("bonusCount", Integer.valueOf(2));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 6, 3000));
        selectItem32();
        assertDialog(78);
        answer(0);
        assertDialog(79);
        answer(0);
        assertDialog(78);
        answer(0);
        assertDialog(79);
        answer(1);
        assertTrue("yes on 79 opens the practice list", GameDriver.waitFor("menuState", 18, 3000));
        GameDriver.frames(5);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back leaves the practice list", GameDriver.waitFor("menuState", 6, 3000));
        selectItem32();
        assertDialog(78);
        answer(1);
        assertTrue("yes on 78 loads the saved practice game", GameDriver.waitFor("menuState", 4, 3000));
        assertTrue(GameDriver.getBool("hardMode2"));
        assertTrue(GameDriver.getBool("continueGame"));
        assertEquals(12, GameDriver.getInt("nextState"));
    }

    private static void selectItem32() throws Exception {
        GameDriver.frames(5);
        int[] items = (int[]) GameDriver.get("entryFlags");
        while ((items[GameDriver.getInt("menuIndex")] & 0xfffffff) != 32) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    private static void assertDialog(int id) throws Exception {
        GameDriver.frames(10);
        assertTrue(GameDriver.getBool("dialogVisible"));
        assertEquals(id, GameDriver.getInt("dialogId"));
    }

    /** Moves the yes/no selection to choice (up/down toggle it) and confirms. */
    private static void answer(int choice) throws Exception {
        if (GameDriver.getInt("dialogChoice") != choice) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(choice, GameDriver.getInt("dialogChoice"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertFalse(GameDriver.getInt("dialogId") == -99);
    }
}
