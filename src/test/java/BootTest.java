import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the start: splash and loading, the title's sound question, then the main menu. */
public class BootTest {
    @Test
    public void bootsThroughTitleToMainMenu() throws Exception {
        GameDriver.start();
        assertTrue("the title follows the splash", GameDriver.waitFor("menuState", 3, 15000));
        GameDriver.frames(3);
        assertTrue("the title asks the sound question", GameDriver.getBool("dialogVisible"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(3);
        assertFalse(GameDriver.getBool("dialogVisible"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the main menu follows the title", GameDriver.waitFor("menuState", 6, 3000));
        GameDriver.frames(5);
        assertEquals(0, GameDriver.getInt("currentIndex"));
    }
}
