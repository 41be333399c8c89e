/*
 * Boots the game to the main menu through toMainMenu, opens the about screen with four down
 * presses and fire, and checks its lines and the way back. The first line must equal string 100
 * formatted with the version and show as currentLevelName. After the page advances, the second
 * line shows. The right soft key must bring menuState back to 6 with the cursor reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the start: about reveals its lines one after another, and back returns to the menu. */
public class AboutTest {
    @Test
    public void revealsLinesAndBackReturns() throws Exception {
        toMainMenu();
        // new game, (continue, practice disabled), extras, (modes disabled), options, help, about
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue("about opens", GameDriver.waitFor("menuState", 13, 3000));
        GameDriver.frames(2);
        String[] texts = (String[]) GameDriver.get("aboutTexts");
        assertEquals("lines from strings 100..126", 27, texts.length);
        String first = (String) GameDriver.call("format", new Class<?>[] {String.class, String.class},
                GameDriver.call("getString", new Class<?>[] {int.class}, Integer.valueOf(100)), "1.0.0");
        assertEquals(first, texts[0]);
        assertTrue("line 0 carries the MIDlet version", texts[0].contains("1.0.0"));
        assertEquals(texts[0], GameDriver.get("currentLevelName"));
        // The wait for aboutPage reaching 1 gives up after 15000 ms.
        assertTrue("the first line is revealed, then the next follows", GameDriver.waitFor("aboutPage", 1, 15000));
        assertEquals(texts[1], GameDriver.get("currentLevelName"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back returns to the main menu", GameDriver.waitFor("menuState", 6, 3000));
        GameDriver.frames(3);
        // Back to the menu, currentIndex must be 0, not the about entry's position.
        assertEquals(0, GameDriver.getInt("currentIndex"));
    }

    /** Boot, no to the sound question, the main menu. */
    private static void toMainMenu() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitFor("menuState", 3, 15000));
        GameDriver.frames(3);
        // The first fire answers the state-3 screen; after ten frames a second fire must reach
        // menuState 6.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 6, 3000));
        GameDriver.frames(5);
    }
}
