import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With a practice game saved (practice state 2), main menu item 32 asks dialog 78: no asks dialog
 * 79, whose no asks 78 again; yes on 78 goes on with the saved practice game.
 */
public class BonusOfferTest {
    @Test
    public void yesOnTheBonusOfferContinuesTheSavedPracticeGame() throws Exception {
        // a practice case played and saved (PracticeTest's path)
        GameDriver.openPracticeList();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        waitForPlay(true);
        assertEquals(2, GameDriver.getInt("extraLevel"));
        for (int i = 0; i < 50 && GameDriver.getInt("menuState") != 8; i++) {
            GameDriver.press(GameDriver.SOFT_LEFT);
        }
        GameDriver.selectItem(17);
        GameDriver.answer(19, 1);
        assertTrue(GameDriver.waitFor("menuState", 6, 10000));
        assertEquals("the saved practice game makes practice state 2", 2, GameDriver.getInt("bonusCount"));
        // forget the level, so that continuing has to restore it from the record
        GameDriver.set("extraLevel", Integer.valueOf(0));

        GameDriver.selectItem(32);
        GameDriver.answer(78, 0);
        GameDriver.answer(79, 0);
        GameDriver.answer(78, 1);
        waitForPlay(false);
        assertTrue(GameDriver.getBool("freePlay"));
        assertEquals("the saved practice level", 2, GameDriver.getInt("extraLevel"));
    }

    /**
     * Loading (state 4) to play (state 12) on the hub: a new case waits for a key at step 20 and
     * opens with its intro, a continued game waits at step 30.
     */
    private static void waitForPlay(boolean newCase) throws Exception {
        assertTrue(GameDriver.waitFor("menuState", 4, 3000));
        assertTrue(GameDriver.waitFor("loadStep", newCase ? 20 : 30, 10000));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 12, 5000));
        GameDriver.frames(10);
        GameDriver.skipCaseIntro();
        assertEquals(0, GameDriver.getInt("screen"));
        // At HQ a case other than the first shows its one-time prompt (script row 4) until event 1
        // is done; close it.
        for (int i = 0; i < 20 && !GameDriver.messageShown(); i++) {
            GameDriver.frames(2);
        }
        GameDriver.dismissMessages();
    }

}
