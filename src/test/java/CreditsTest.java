import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The end-of-story credits: script op 50 raises a prompt (dialogState 1, text 310), its confirm
 * opens in-game screen 26 with the about lines (updateStory / drawAboutScreen), and past the last
 * line the credits leave for the hub (screen 0) and the script goes on.
 */
public class CreditsTest {

    /**
     * The last case's end script is not in the placeholder data ("/6" entry 8 rows are zeros) and
     * playing the story to its end is out of reach, so on a new case's hub the test runs op 50 as
     * a one-op script row (row 31, the row the case end starts from the rank page), as the last
     * case's end script would.
     */
    @Test
    public void creditsRollAndLeaveToHub() throws Exception {
        GameDriver.startCase();
        short[][] table = (short[][]) GameDriver.get("animTable");
        table[31] = new short[] {50};
        GameDriver.call("startLevel", new Class<?>[] {int.class}, Integer.valueOf(31));
        GameDriver.frames(3);
        assertEquals("op 50 raises the credits prompt", 1, GameDriver.getInt("dialogState"));
        assertEquals("the script waits on it", 42, GameDriver.getInt("pendingAction2"));

        GameDriver.press(GameDriver.FIRE);
        assertEquals("confirm opens the credits", 26, GameDriver.getInt("screen"));
        assertEquals(3, GameDriver.getInt("dialogState"));
        String[] texts = (String[]) GameDriver.get("aboutTexts");
        assertEquals("the lines of strings 100..126", 27, texts.length);
        assertEquals(texts[0], GameDriver.get("currentLevelName"));
        assertTrue("the first line rolls, then the next follows", GameDriver.waitFor("aboutPage", 1, 15000));
        assertEquals(texts[1], GameDriver.get("currentLevelName"));

        // Key 18 (left soft key) moves on a line; past the last one the credits leave.
        for (int i = 0; i < 40 && GameDriver.getInt("screen") == 26; i++) {
            GameDriver.press(GameDriver.SOFT_LEFT);
        }
        assertEquals("the credits leave to the hub", 0, GameDriver.getInt("screen"));
        GameDriver.frames(3);
        assertEquals("the closing state passes", 0, GameDriver.getInt("dialogState"));
        assertEquals("the script goes on", -1, GameDriver.getInt("pendingKey"));
        assertEquals(12, GameDriver.getInt("menuState"));
    }
}
