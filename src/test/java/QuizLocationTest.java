import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The quiz (in-game screen 19) at a location of a new case: the first city of the first case has
 * a quiz location (kind 18). While its board loads, its prompt's box is drawn. Running out of time
 * loses: the clock moves on 4 hours and the hub returns with the location still open; the next
 * visit plays again, and answering every question right wins: the clue is filed, the location is
 * done and the hub returns.
 */
public class QuizLocationTest {
    private static final int QUIZ = 1;


    /** The pointer onto the location, fire: the visit, and its event. */
    private static void visit(int slot) throws Exception {
        GameDriver.visitUntil(slot, 19);
    }

    /** The quiz's messages (intro, result) until answer input or the hub. */
    private static void untilInputOrHub() throws Exception {
        for (int i = 0; i < 300; i++) {
            GameDriver.frames(2);
            if (GameDriver.messageShown()) {
                GameDriver.press(GameDriver.FIRE);
            } else if (GameDriver.getInt("screen") == 0 || GameDriver.getInt("quizState") == 1) {
                return;
            }
        }
    }

    private static void answerRight() throws Exception {
        assertTrue(GameDriver.waitFor("quizState", 1, 10000));
        int correct = GameDriver.getInt("correctAnswer");
        for (int i = 0; i < 8 && GameDriver.getInt("selectedAnswer") != correct; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 300 && GameDriver.getInt("quizState") != 0 && GameDriver.getInt("quizState") != 5; i++) {
            GameDriver.frames(1);
        }
    }

    /** From the quiz's start (screen 19): every question answered right, the win, the hub. */
    static void win() throws Exception {
        untilInputOrHub();
        int needed = GameDriver.getInt("questionsNeeded");
        for (int i = 0; i < needed; i++) {
            answerRight();
        }
        assertEquals("all answered right: won", 5, GameDriver.getInt("quizState"));
        untilInputOrHub();
    }

    @Test
    public void loseOnTimeThenWinAtTheLocation() throws Exception {
        GameDriver.reachHub();
        GameDriver.dismissMessages();
        GameDriver.travelToFirstCity();
        byte[] level = (byte[]) GameDriver.get("levelData");
        assertEquals("the first city's quiz location", 18, ((byte[]) GameDriver.get("mapIds"))[QUIZ]);
        // The hub lets the player enter only locations whose item is 6; the first case's scripted
        // city gives this one item 9, so it would only be recorded.
        level[39 + QUIZ] = 6;
        java.util.concurrent.Future<int[]> loading = GameDriver.shootWhen("miniGameState", 0, 1000);
        visit(QUIZ);
        // while the board loads, its prompt: the 180x60 box at (70, 81), its dark edge and its fill 8297961
        int[] shot = loading.get(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull("a frame while the board loads", shot);
        assertEquals("the box's edge", 0, shot[81 * 320 + 160] & 0xffffff);
        assertEquals("the box's fill", 8297961, shot[100 * 320 + 100] & 0xffffff);
        untilInputOrHub();
        assertEquals("a question waits for its answer", 1, GameDriver.getInt("quizState"));
        int clock = GameDriver.getInt("gameTime");
        // The countdown runs 17 s; leave only a moment of it.
        GameDriver.set("timeLeft", 200);
        assertTrue("time out: lost", GameDriver.waitFor("quizState", 6, 3000));
        untilInputOrHub();
        assertEquals("back on the hub", 0, GameDriver.getInt("screen"));
        // the clock runs in a week of milliseconds and wraps
        int week = 604800000;
        int spent = ((GameDriver.getInt("gameTime") - clock) % week + week) % week;
        assertTrue("the loss costs 4 hours (" + spent + ")", spent >= 14400000 && spent < 14400000 + 600000);
        assertFalse("the location stays open", (Boolean) GameDriver.call("isLocationDone", new Class<?>[] {int.class}, QUIZ));

        GameDriver.frames(30);
        int clues = GameDriver.getInt("bonusA");
        visit(QUIZ);
        win();
        assertEquals("back on the hub", 0, GameDriver.getInt("screen"));
        assertTrue("the location is done", (Boolean) GameDriver.call("isLocationDone", new Class<?>[] {int.class}, QUIZ));
        assertEquals("the clue is filed in the notebook", clues + 1, GameDriver.getInt("bonusA"));
    }
}
