import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the start: the main menu's extras entry opens the extras screen, back returns. */
public class ExtrasTest {
    @Test
    public void extrasOpensAndBackReturns() throws Exception {
        toMainMenu();
        // new game, (continue, practice disabled), extras
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("extras opens", GameDriver.waitFor("menuState", 19, 3000));
        GameDriver.frames(3);
        assertTrue("the extras component is switched on", Extras.active);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back returns to the main menu", GameDriver.waitFor("menuState", 6, 3000));
        GameDriver.frames(3);
        assertFalse(Extras.active);
        assertEquals(0, GameDriver.getInt("currentIndex"));
    }

    /** Boot, no to the sound question, the main menu. */
    private static void toMainMenu() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitFor("menuState", 3, 15000));
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 6, 3000));
        GameDriver.frames(5);
    }
}
