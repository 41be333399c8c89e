import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start: the quiz at a location of the first city (screen 19). Its pause menu offers
 * "restart the stage" (item 14) and no case restart; the question (dialog 24) answered yes leaves
 * the quiz for the hub at a cost of 4 hours, as losing it does: the location stays open, the next
 * visit shows its document (no loading box), and the stage loads again when it is entered again.
 */
public class RestartStageTest {
    private static final int QUIZ = 1;

    /** The quiz's messages until a question waits for its answer. */
    private static void untilQuestion() throws Exception {
        for (int i = 0; i < 300 && GameDriver.getInt("quizState") != 1; i++) {
            GameDriver.frames(2);
            if (GameDriver.messageShown()) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertEquals("a question waits for its answer", 1, GameDriver.getInt("quizState"));
    }

    @Test
    public void restartTheQuizStage() throws Exception {
        GameDriver.startCase();
        GameDriver.travelToFirstCity();
        // The scripted first city gives the quiz location item 9; the hub enters only item 6
        // (QuizLocationTest).
        ((byte[]) GameDriver.get("levelData"))[39 + QUIZ] = 6;
        GameDriver.visitUntil(QUIZ, 19);
        untilQuestion();
        int time = GameDriver.getInt("gameTime");

        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("the pause menu opens", GameDriver.waitFor("menuState", 8, 2000));
        assertArrayEquals("resume, restart the stage, options, help, main menu, exit",
                new int[] {12, 14, 15, 16, 17, 18}, GameDriver.menuItems());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertEquals("the restart question", 24, GameDriver.getInt("dialogId"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("play goes on", GameDriver.waitFor("menuState", 12, 3000));
        GameDriver.frames(5);
        assertEquals("back on the hub", 0, GameDriver.getInt("screen"));
        // the clock runs in a week of milliseconds and wraps
        int week = 604800000;
        assertEquals("the restart costs 4 hours", 14400000, ((GameDriver.getInt("gameTime") - time) % week + week) % week);
        assertTrue("the +4 h badge", GameDriver.getInt("alertTimer") > 0);
        assertFalse("the location stays open", (Boolean) GameDriver.call("isLocationDone", new Class<?>[] {int.class}, QUIZ));

        // the next visit shows its document, not the 180x60 loading box (fill 8297961, QuizLocationTest)
        java.util.concurrent.Future<int[]> visit = GameDriver.shootWhen("screen", 4, 1000);
        VisitTest.visit(0);
        assertNotEquals("no loading box on the visit", 8297961, visit.get(10, java.util.concurrent.TimeUnit.SECONDS)[100 * 320 + 100] & 0xffffff);
        GameDriver.closeNotebook();
        java.util.concurrent.Future<int[]> loading = GameDriver.shootWhen("miniGameState", 0, 1000);
        GameDriver.visitUntil(QUIZ, 19);
        assertNotNull("its stage loads again on the next visit", loading.get(10, java.util.concurrent.TimeUnit.SECONDS));
    }
}
