import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The case end: after the arrest the chase is won; the game flies back to HQ, where the next case
 * is set up, and the HQ hub runs its after-case scripts: the tally (screen 11) with its rows (the
 * won chase's bonus among them) and rank bar, then, as the rank points have passed the rank's
 * threshold, the rank-up panel (screen 22) and the unlock panel (screen 23); the new rank, the
 * unlocked mode and the chase's result are saved.
 */
public class CaseEndTest {

    static boolean frames(int n, int screen) throws Exception {
        for (int i = 0; i < n && GameDriver.getInt("screen") != screen; i++) {
            GameDriver.frames(2);
            if (GameDriver.messageShown()) {
                GameDriver.press(GameDriver.FIRE);
            }
            if (GameDriver.getInt("screen") == 1 && GameDriver.getInt("stateCounter") >= 21 && GameDriver.getBool("confirmed2")) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        return GameDriver.getInt("screen") == screen;
    }

    /**
     * From the start: the first case to its arrest (GameDriver.toArrest), the chase won or lost,
     * the flight back to HQ.
     */
    static int solveCase(boolean won) throws Exception {
        GameDriver.reachHub();
        GameDriver.dismissMessages();
        GameDriver.toArrest();
        return endChase(won);
    }

    /** At the arrest question: yes, the chase won or lost, the flight back to HQ. Returns the culprit. */
    static int endChase(boolean won) throws Exception {
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the chase", GameDriver.waitFor("screen", 10, 30000));
        int culprit = GameDriver.getInt("startPosition");
        // the description panel (ArrestTest), closed with fire
        assertTrue(GameDriver.waitFor("stage", 1, 5000));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.dismissMessages();
        if (won) {
            // The shots of a round are ChaseTest's path: the last goal's result is on show.
            GameDriver.set("moveCount", GameDriver.getInt("pathLength") - 1);
            GameDriver.set("pendingFlag", 5);
        } else {
            // A shot with the fuel that the round's earlier shots leave (as ChaseTest sets it):
            // the arc burns it, the chase is lost.
            GameDriver.set("fuel", 1);
            GameDriver.press(GameDriver.FIRE);
        }
        // The flight back lands at HQ, where the next case is set up.
        assertTrue("the flight back", frames(300, 1));
        return culprit;
    }

    @Test
    public void chaseWonTallyRankUpUnlockNextCase() throws Exception {
        // The first case; the rank and points of earlier play: rank 3, one point short of its
        // threshold, so this case's tally reaches rank 4, where the first game mode unlocks.
        int culprit = solveCase(true);
        GameDriver.set("level", Byte.valueOf((byte) 3));
        int threshold = ((int[]) GameDriver.get("cellOffsets"))[3];
        GameDriver.set("distanceTravelled", threshold - 1);
        // At HQ the hub runs the after-case scripts: the tally first.
        assertTrue("the tally", frames(1500, 11));
        assertEquals("at HQ", 0, ((byte[]) GameDriver.get("levelData"))[0]);
        assertEquals("the next case", 1, GameDriver.getInt("caseNumber"));
        assertFalse("no longer the first case", GameDriver.getBool("introPlayed"));
        assertTrue("a new culprit", GameDriver.getInt("startPosition") != culprit);
        assertEquals("the route starts over", 0, GameDriver.getInt("elapsed"));
        // Its rows come in one by one while the rank bar fills; the bar full, the rank-up step
        // shows, then the tally waits for a key.
        int bar = GameDriver.getInt("barValue");
        boolean rankUpStep = false;
        for (int i = 0; i < 2000 && GameDriver.getInt("fireMode") != 6; i++) {
            GameDriver.frames(1);
            rankUpStep |= GameDriver.getInt("fireMode") == 5;
        }
        assertEquals("the tally waits for a key", 6, GameDriver.getInt("fireMode"));
        assertEquals("all four rows", 4, GameDriver.getInt("itemsShown"));
        assertEquals("the won chase's bonus row", 100, ((int[]) GameDriver.get("itemValues"))[1]);
        assertTrue("the points passed the threshold", GameDriver.getInt("distanceTravelled") > threshold);
        Sprite sheet = ((Sprite[]) GameDriver.get("spriteSheets"))[5];
        assertTrue("the rank bar grew", GameDriver.getInt("barValue") > bar);
        // (the clip may run past the bar frame once the points are beyond the threshold)
        assertTrue("the rank bar is full", GameDriver.getInt("barValue") >= sheet.getFrameWidth(71));
        assertTrue("the rank-up step", rankUpStep);
        GameDriver.press(GameDriver.FIRE);
        // The rank-up panel, then "5" leads to the unlock panel.
        assertTrue("the rank-up", frames(300, 22));
        assertEquals("rank 4", 4, ((Number) GameDriver.get("level")).intValue());
        GameDriver.press(GameDriver.KEY_5);
        assertTrue("the unlock panel", frames(300, 23));
        GameDriver.press(GameDriver.KEY_5);
        assertTrue("back on the hub", frames(300, 0));
        GameDriver.frames(10);
        assertTrue("the first mode is unlocked",
                (Boolean) GameDriver.call("isModeUnlocked", new Class<?>[] {int.class}, 1));
        byte[] settings = GameDriver.record("main");
        assertEquals("the unlock is saved", 2, settings[4] & 2);
        byte[] saved = GameDriver.record("game");
        assertEquals("the new rank is saved", 4, saved[864]);
        assertEquals("the won chase is saved", 1, saved[866]);
        int bits = (Integer) GameDriver.call("readIntAt", new Class<?>[] {byte[].class, int.class}, saved, 871);
        assertEquals("the rank's bit is saved", 16, bits & 16);
    }
}
