import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The multiple-choice quiz (in-game screen 19) from the modes menu: each question offers its
 * answers, right answers count towards the stage and the stage won starts the next one; a wrong
 * answer does not count, and the countdown running out loses, after which the result panel leads
 * back to the modes menu.
 */
public class QuizTest {
    /** Boot, main menu item 43 (modes), item 46 (quiz), the loading. */
    private static void startFromModesMenu() throws Exception {
        GameDriver.openModesMenu();
        GameDriver.chooseMode(46);
        GameDriver.finishLoading();
        assertEquals("the quiz screen", 19, GameDriver.getInt("screen"));
    }

    /** Waits for answer input (state 1), moves the selection to `answer` and confirms it. */
    private static void answer(boolean right) throws Exception {
        assertTrue("the quiz waits for an answer", GameDriver.waitFor("quizState", 1, 10000));
        int count = GameDriver.getInt("answerCount");
        assertTrue("a question with its answers", count >= 2 && ((String[]) GameDriver.get("answerLabels")).length == count);
        int correct = GameDriver.getInt("correctAnswer");
        int wanted = right ? correct : (correct + 1) % count;
        for (int i = 0; i < count && GameDriver.getInt("selectedAnswer") != wanted; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(wanted, GameDriver.getInt("selectedAnswer"));
        GameDriver.press(GameDriver.FIRE);
        // the host reaction (states 2 and 3) judges the answer, then the next question slides in
        for (int i = 0; i < 300 && GameDriver.getInt("quizState") != 0 && GameDriver.getInt("quizState") != 5; i++) {
            GameDriver.frames(1);
        }
    }

    @Test
    public void rightAnswersWinAStageAndTheCountdownLoses() throws Exception {
        startFromModesMenu();
        assertEquals(0, GameDriver.getInt("levelIndex"));
        int needed = GameDriver.getInt("questionsNeeded");
        answer(false);
        assertEquals("a wrong answer does not count", 0, GameDriver.getInt("correctCount"));
        for (int i = 0; i < needed; i++) {
            answer(true);
        }
        // all questions of stage 0 answered: the next stage of the challenge starts
        assertEquals("the next stage", 1, GameDriver.getInt("levelIndex"));
        assertEquals(0, GameDriver.getInt("correctCount"));
        assertTrue(GameDriver.waitFor("quizState", 1, 10000));
        // The countdown of a stage is 19 s or more; leave only a moment of it.
        GameDriver.set("timeLeft", 200);
        assertTrue("the countdown runs out: lost", GameDriver.waitFor("quizState", 6, 3000));
        for (int i = 0; i < 100 && !GameDriver.getBool("bonusPanelShown"); i++) {
            GameDriver.frames(2);
        }
        assertTrue("the result panel", GameDriver.getBool("bonusPanelShown"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("back to the modes menu", GameDriver.waitFor("menuState", 11, 10000));
    }
}
