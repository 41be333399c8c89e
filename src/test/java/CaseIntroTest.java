import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * From the start: a new case shows the case intro (screen 12, piece 25 updateState /
 * drawStateScreen, set up by setMode(0) and runLoadStep during the loading) and ends on the hub.
 */
public class CaseIntroTest {

    /** Boot, new game, a one-letter name, the loading with fire at its wait (step 20). */
    private static void newGameToPlay() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 17, 3000));
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 4, 5000));
        assertTrue("the new case's loading waits at its last step", GameDriver.waitFor("loadStep", 20, 15000));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 12, 5000));
    }

    /**
     * The intro runs 0 (title and its fade) -> 1 -> 2 -> 3 (the three panels over the city
     * backdrop, each on its slide and animation) -> 4 (closing text); the left soft key ends the
     * closing text, and the sequence hands over to the hub (screen 0), whose start delay runs out.
     */
    @Test
    public void introPlaysAndEndsOnHub() throws Exception {
        newGameToPlay();
        assertEquals("the case intro follows the loading", 12, GameDriver.getInt("screen"));
        List<Integer> seen = new ArrayList<Integer>();
        for (int i = 0; i < 600 && GameDriver.getInt("screen") == 12; i++) {
            int sub = GameDriver.getInt("subState");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != sub) {
                seen.add(sub);
            }
            if (sub == 4) {
                break;
            }
            GameDriver.frames(1);
        }
        assertEquals("sub-states in order", "[0, 1, 2, 3, 4]", seen.toString());
        // Sub-state 4 holds its text for 4 s; the skip key (18, left soft key) ends it.
        GameDriver.frames(5);
        assertEquals(4, GameDriver.getInt("subState"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        for (int i = 0; i < 20 && GameDriver.getInt("screen") == 12; i++) {
            GameDriver.frames(1);
        }
        assertEquals("the intro ends on the hub", 0, GameDriver.getInt("screen"));
        assertEquals(12, GameDriver.getInt("menuState"));
        assertTrue("the intro's sheet is released", GameDriver.get("cursorSprite4") == null);
        // The hub waits for its start delay, then the first case's tutorial message shows.
        for (int i = 0; i < 200 && GameDriver.getInt("fadeTimer") >= 0; i++) {
            GameDriver.frames(2);
        }
        assertTrue(GameDriver.getInt("fadeTimer") < 0);
        for (int i = 0; i < 40 && !GameDriver.messageShown(); i++) {
            GameDriver.frames(2);
        }
        assertTrue("the hub runs: its tutorial message shows", GameDriver.messageShown());
        assertEquals(0, GameDriver.getInt("screen"));
    }
}
