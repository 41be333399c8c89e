import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in a practice case whose week runs: the pause menu offers "restart the case" (item
 * 13); its question (dialog 23) answered yes closes the menu and starts the case over as the lost
 * case does: the progress of the case (the special event that opened it, the visited locations) is
 * cleared, headquarters' tutorial phase 10 is queued, and play goes on from the destination screen
 * with the clock where it was and the player's rank and rank points kept. Its list is HQ and this city: the flight back to HQ, where tutorial
 * 37 runs and the case starts over, and from there to the case's first city and its witness.
 */
public class RestartCaseTest {

    @Test
    public void restartTheCase() throws Exception {
        GameDriver.openPracticeList();
        PracticeTest.startEntry(0);
        GameDriver.flyTo(((byte[]) GameDriver.get("codeBytes2"))[1]);
        HubTest.startWeek();
        GameDriver.dismissMessages();
        assertEquals("the week's special event", 1, GameDriver.getInt("specialEventState"));
        int time = GameDriver.getInt("gameTime");
        // the rank points of earlier play (practice plays at rank 19)
        GameDriver.set("distanceTravelled", Integer.valueOf(700));

        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("the pause menu opens", GameDriver.waitFor("menuState", 8, 2000));
        assertArrayEquals("resume, restart the case, options, help, main menu, exit",
                new int[] {12, 13, 15, 16, 17, 18}, GameDriver.menuItems());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertTrue(GameDriver.getBool("dialogVisible"));
        assertEquals("the restart question", 23, GameDriver.getInt("dialogId"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("play goes on", GameDriver.waitFor("menuState", 12, 3000));
        GameDriver.frames(10);
        assertFalse(GameDriver.getBool("dialogVisible"));
        assertEquals("the destination screen", 1, GameDriver.getInt("screen"));
        assertEquals("headquarters' restart tutorial", 10, GameDriver.getInt("tutorialPhase"));
        assertTrue(GameDriver.getBool("activeFlag"));
        assertEquals("the case's progress is cleared", 0, GameDriver.getInt("specialEventState"));
        assertEquals(0, GameDriver.getInt("visitedMask"));
        assertEquals("the clock stood still", time, GameDriver.getInt("gameTime"));
        assertEquals("the rank stays", 19, ((Number) GameDriver.get("level")).intValue());
        assertEquals("and its points", 700, GameDriver.getInt("distanceTravelled"));
        assertEquals("HQ and this city", 2, ((byte[]) GameDriver.get("levelData"))[34]);
        GameDriver.chooseAndFly(0);
        GameDriver.frames(20);
        assertEquals("tutorial 37 has run", 0, GameDriver.getInt("tutorialPhase"));
        assertFalse(GameDriver.getBool("activeFlag"));
        GameDriver.flyTo(((byte[]) GameDriver.get("codeBytes2"))[1]);
        assertEquals("the witness again", 22, ((byte[]) GameDriver.get("mapIds"))[0]);
    }
}
