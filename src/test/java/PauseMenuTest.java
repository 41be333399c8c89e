import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in a case: the pause key opens the pause menu with the items the screen allows;
 * resume returns to the same screen with the clock where it was; pausing and restarting the MIDlet
 * shows the pause menu; in a mode game (the chase) the menu offers no restarts and "main menu"
 * asks the mode question and leaves to the main menu.
 */
public class PauseMenuTest {

    private static void loadToPlay() throws Exception {
        for (int i = 0; i < 400 && GameDriver.getInt("menuState") != 12; i++) {
            GameDriver.frames(2);
            int step = GameDriver.getInt("loadStep");
            if (GameDriver.getInt("menuState") == 4 && (step == 20 || step == 30)) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertEquals(12, GameDriver.getInt("menuState"));
    }

    private static void selectItem(int id) throws Exception {
        for (int i = 0; i < 10 && (((int[]) GameDriver.get("entryFlags"))[GameDriver.getInt("menuIndex")] & 0xfffffff) != id; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(id, ((int[]) GameDriver.get("entryFlags"))[GameDriver.getInt("menuIndex")] & 0xfffffff);
    }

    private static void answerYes(int dialogId) throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertTrue(GameDriver.getBool("dialogVisible"));
        assertEquals(dialogId, GameDriver.getInt("dialogId"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void pauseMenuOnHubAndInAModeGame() throws Exception {
        GameDriver.startCase();
        assertEquals(0, GameDriver.getInt("screen"));
        int time = GameDriver.getInt("gameTime");
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("the pause key opens the pause menu", GameDriver.waitFor("menuState", 8, 2000));
        assertTrue("the panel opens to full width", GameDriver.waitFor("elapsedMs", 300, 2000));
        // First case: resume, restart (disabled), options, help, main menu, exit; no stage restart.
        assertArrayEquals(new int[] {12, -13, 15, 16, 17, 18}, GameDriver.menuItems());
        assertEquals(0, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("resume", GameDriver.waitFor("menuState", 12, 2000));
        assertEquals(0, GameDriver.getInt("screen"));
        assertEquals("the clock stood still", time, GameDriver.getInt("gameTime"));

        // The platform pauses the MIDlet and starts it again: the pause menu shows.
        GloftCARM.instance.pauseApp();
        Thread.sleep(200);
        GloftCARM.instance.startApp();
        assertTrue("pause menu after startApp", GameDriver.waitFor("menuState", 8, 2000));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back resumes", GameDriver.waitFor("menuState", 12, 2000));
        assertEquals(0, GameDriver.getInt("screen"));

        // Main menu (with save), then a mode game; the three modes unlocked as the story's levels
        // unlock them (ModesMenuTest's path).
        GameDriver.set("difficulty", Integer.valueOf(14));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitFor("menuState", 8, 2000));
        selectItem(17);
        answerYes(19);
        assertTrue(GameDriver.waitFor("menuState", 6, 5000));
        GameDriver.frames(5);
        selectItem(43);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 11, 3000));
        GameDriver.frames(5);
        GameDriver.press(GameDriver.FIRE);
        loadToPlay();
        GameDriver.frames(5);
        assertEquals("the chase", 10, GameDriver.getInt("screen"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitFor("menuState", 8, 2000));
        assertArrayEquals("a mode game offers no restarts", new int[] {12, 15, 16, 17, 18}, GameDriver.menuItems());
        selectItem(17);
        answerYes(21);
        assertTrue("main menu leaves the mode game", GameDriver.waitFor("menuState", 6, 5000));
        assertEquals(-1, GameDriver.getInt("selectedMode"));
    }
}
