import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu item 43 opens the modes menu (state 11): chase, quiz and card reels, each enabled once
 * its mode is unlocked. Choosing one loads (state 4) and plays it (state 12 on in-game screen 10,
 * 19 or 9); the pause menu leaves a mode game for the main menu, and back leaves the modes menu.
 */
public class ModesMenuTest {
    private static final int[] ITEMS = {47, 46, 42};
    private static final int[] SCREENS = {10, 19, 9};

    @Test
    public void eachUnlockedModeStartsItsMinigame() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitFor("menuState", 3, 15000));
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(3);
        // Modes are unlocked by promotions (setFlag(1..3) at ranks 4, 7 and 9), which need whole
        // cases: set the settings byte as two promotions leave it, before the main menu reads it.
        GameDriver.set("difficulty", Integer.valueOf(1 << 1 | 1 << 2));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 6, 3000));
        for (int m = 0; m < 3; m++) {
            if (m == 2) {
                // the third promotion unlocks the card reels
                GameDriver.call("setFlag", new Class<?>[] {int.class}, Integer.valueOf(3));
            }
            openModesMenu();
            int[] items = (int[]) GameDriver.get("entryFlags");
            for (int i = 0; i < 3; i++) {
                boolean locked = (items[i] & 1 << 31) != 0;
                assertEquals("item " + ITEMS[i], ITEMS[i], items[i] & 0xfffffff);
                assertEquals("item " + ITEMS[i] + " locked", m < 2 && i == 2, locked);
            }
            while (GameDriver.menuItem() != ITEMS[m]) {
                GameDriver.press(GameDriver.DOWN);
            }
            GameDriver.press(GameDriver.FIRE);
            assertTrue("the mode loads", GameDriver.waitFor("menuState", 4, 3000));
            assertEquals(SCREENS[m], GameDriver.getInt("selectedMode"));
            // the loading waits for a key at its last step (20), which starts the minigame
            assertTrue(GameDriver.waitFor("loadStep", 20, 10000));
            GameDriver.press(GameDriver.FIRE);
            assertTrue("play follows the loading", GameDriver.waitFor("menuState", 12, 5000));
            GameDriver.frames(10);
            assertEquals("the minigame's screen", SCREENS[m], GameDriver.getInt("screen"));
            assertEquals(12, GameDriver.getInt("menuState"));
            // pause (each minigame takes key 18 only while it waits for input), main menu item 17,
            // yes to dialog 21: back to the main menu without saving
            for (int i = 0; i < 50 && GameDriver.getInt("menuState") != 8; i++) {
                GameDriver.press(GameDriver.SOFT_LEFT);
            }
            assertEquals("the pause menu", 8, GameDriver.getInt("menuState"));
            GameDriver.frames(5);
            while (GameDriver.menuItem() != 17) {
                GameDriver.press(GameDriver.DOWN);
            }
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(10);
            assertEquals(21, GameDriver.getInt("dialogId"));
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
            assertTrue("leaving the mode game", GameDriver.waitFor("menuState", 6, 10000));
            assertEquals(-1, GameDriver.getInt("selectedMode"));
        }
        openModesMenu();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back returns to the main menu", GameDriver.waitFor("menuState", 6, 3000));
    }

    private static void openModesMenu() throws Exception {
        GameDriver.frames(5);
        while (GameDriver.menuItem() != 43) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue("item 43 opens the modes menu", GameDriver.waitFor("menuState", 11, 3000));
        GameDriver.frames(5);
    }
}
