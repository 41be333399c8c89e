import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu item 32 with practice unlocked opens the practice list (state 18); each entry starts a
 * practice case at its own level. Leaving a practice case with saving turns item 32 into the bonus
 * offer (dialog 78), whose no/yes path (79) leads back to the list.
 */
public class PracticeTest {
    @Test
    public void twoPracticeEntriesStartTheirCases() throws Exception {
        GameDriver.openPracticeList();
        startEntry(2);
        assertEquals("row 2 is practice level 3", 3, GameDriver.getInt("extraLevel"));
        assertEquals("practice plays at the top rank", 19, ((Number) GameDriver.get("level")).intValue());
        assertEquals("level 3: the clues name traits 0..3", 3, lastTrait());

        // Pause, main menu, and yes to saving (dialog 19): a saved practice game sets practice
        // state 2, so item 32 now offers the bonus first.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitFor("menuState", 8, 3000));
        // The two game options share the list's saved row (savedRows[1], 2 here) and open on row 0.
        GameDriver.selectItem(15);
        assertTrue(GameDriver.waitFor("menuState", 9, 3000));
        GameDriver.frames(5);
        assertEquals("the cursor is on the sound row", 25, GameDriver.menuItem());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitFor("menuState", 8, 3000));
        GameDriver.selectItem(17);
        GameDriver.answer(19, 1);
        assertTrue(GameDriver.waitFor("menuState", 6, 10000));
        assertEquals(2, GameDriver.getInt("bonusCount"));
        GameDriver.selectItem(32);
        GameDriver.answer(78, 0);
        GameDriver.answer(79, 1);
        assertTrue("yes on 79 opens the practice list", GameDriver.waitFor("menuState", 18, 3000));
        startEntry(5);
        assertEquals("row 5 is practice level 6", 6, GameDriver.getInt("extraLevel"));
        assertEquals("level 6: the clues name traits 0..4", 4, lastTrait());
    }

    /** Highest trait row (codeTableB) of the case's clues: row 0 of actionData, one per stop. */
    private static int lastTrait() throws Exception {
        byte[] rows = (byte[]) GameDriver.get("actionData");
        int last = 0;
        for (int j = 1; j < ((byte[]) GameDriver.get("codeBytes2")).length; j++) {
            last = Math.max(last, rows[j]);
        }
        return last;
    }

    /** Moves the practice list down to row and starts it; the case loads and play begins on the hub. */
    static void startEntry(int row) throws Exception {
        GameDriver.frames(5);
        // The list reopens on the row chosen last (savedRows[1]).
        while (GameDriver.getInt("menuIndex") < row) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(row, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 4, 3000));
        assertTrue(GameDriver.getBool("freePlay"));
        assertTrue(GameDriver.waitFor("loadStep", 20, 10000));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 12, 5000));
        GameDriver.skipCaseIntro();
        assertEquals(0, GameDriver.getInt("screen"));
        // At HQ a case other than the first shows its one-time prompt (script row 4) until event 1
        // is done; close it, and the pointer is on.
        for (int i = 0; i < 20 && !GameDriver.messageShown(); i++) {
            GameDriver.frames(2);
        }
        GameDriver.dismissMessages();
        GameDriver.frames(5);
        assertTrue("the pointer is on", GameDriver.getBool("cursorEnabled"));
    }

}
