import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The chase (in-game screen 10) from the modes menu, set up by initFindGame: each round is a scene
 * of five goals and opens on its description panel; the keys aim (the lens) on the wrapping
 * 400-pixel strip, a shot flies its arc to the goal while fuel drains; reaching every goal of a
 * round leads to the next scene, and a shot far off the goal burns the fuel and fails, which
 * restarts the round.
 */
public class ChaseTest {
    /** Boot, main menu item 43 (modes), item 47 (chase), the loading. */
    private static void startFromModesMenu() throws Exception {
        GameDriver.openModesMenu();
        GameDriver.chooseMode(47);
        GameDriver.finishLoading();
        assertEquals("the chase screen", 10, GameDriver.getInt("screen"));
        checkGoals();
        closePanel();
    }

    /**
     * The round's five goals are distinct type-5 points of the goal sheet (slot 57, frame 0) whose
     * width is the scene's code itemCodes[scene], placed 15 lower, as the strip is drawn.
     */
    private static void checkGoals() throws Exception {
        Sprite sheet = ((Sprite[]) GameDriver.get("spriteSheets"))[57];
        int width = ((int[]) GameDriver.get("itemCodes"))[GameDriver.getInt("mapNumber")];
        int[] x = (int[]) GameDriver.get("pathX");
        int[] y = (int[]) GameDriver.get("pathY");
        java.util.Set<Integer> parts = new java.util.HashSet<Integer>();
        for (int i = 0; i < GameDriver.getInt("pathLength"); i++) {
            int found = -1;
            for (int j = 0; j < sheet.moduleCount(0); j++) {
                if (sheet.moduleType(sheet.moduleId(0, j)) == 5 && sheet.moduleWidth(0, j) == width
                        && sheet.moduleX(0, j) == x[i] && sheet.moduleY(0, j) + 15 == y[i]) {
                    found = j;
                }
            }
            assertTrue("goal " + i + " is a point of the scene", found >= 0);
            assertTrue("goal " + i + " is new", parts.add(found));
        }
    }

    /** The scene's description panel (stage 1) opens each round; fire closes it. */
    private static void closePanel() throws Exception {
        assertEquals("the description panel", 1, GameDriver.getInt("stage"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.getInt("stage"));
    }

    /** Holds a key until the condition holds (checked once per frame), then releases it. */
    private interface Check {
        boolean done() throws Exception;
    }

    private static void holdUntil(int keyCode, Check check) throws Exception {
        GameDriver.canvas.keyPressed(keyCode);
        for (int i = 0; i < 200 && !check.done(); i++) {
            GameDriver.frames(1);
        }
        GameDriver.canvas.keyReleased(keyCode);
        GameDriver.frames(2);
    }

    /** Strip distance (short way round) between the aim and the goal. */
    private static int aimError() throws Exception {
        int goal = ((int[]) GameDriver.get("pathX"))[GameDriver.getInt("moveCount")];
        int aim = GameDriver.getInt("originX") + GameDriver.getInt("pathRow");
        int d = ((aim - goal) % 400 + 400) % 400;
        return d > 200 ? 400 - d : d;
    }

    /** Aims at the current goal (or half the strip away from it) with the keys and shoots. */
    private static void shoot(final boolean onGoal) throws Exception {
        assertTrue("aiming", GameDriver.waitFor("pendingFlag", 0, 10000));
        final int goalY = ((int[]) GameDriver.get("pathY"))[GameDriver.getInt("moveCount")];
        holdUntil(GameDriver.RIGHT, () -> onGoal ? aimError() <= 2 : aimError() >= 196);
        if (onGoal) {
            int key = GameDriver.getInt("originY") > goalY ? GameDriver.UP : GameDriver.DOWN;
            holdUntil(key, () -> Math.abs(GameDriver.getInt("originY") - goalY) <= 2);
        } else {
            holdUntil(goalY < 110 ? GameDriver.DOWN : GameDriver.UP, () -> Math.abs(GameDriver.getInt("originY") - goalY) >= 100);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the shot is launched", GameDriver.getInt("pendingFlag") >= 1);
    }

    @Test
    public void hitsReachTheNextRoundAndAMissRunsOutOfFuel() throws Exception {
        startFromModesMenu();
        assertEquals(0, GameDriver.getInt("baseMapIndex"));
        int fuel = GameDriver.getInt("fuel");
        shoot(true);
        // the arc to the goal ends in the result (phase 5), then the next goal is aimed at
        assertTrue("the shot reaches the goal", GameDriver.waitFor("pendingFlag", 5, 10000));
        assertTrue("on the goal", GameDriver.getInt("fuel") > fuel - 20);
        assertTrue("next goal", GameDriver.waitFor("moveCount", 1, 5000));
        // The other goals of the round play the same way; skip to the round's last goal.
        GameDriver.set("moveCount", GameDriver.getInt("pathLength") - 1);
        shoot(true);
        assertTrue("round won: the next target round loads", GameDriver.waitFor("baseMapIndex", 1, 10000));
        GameDriver.frames(2);
        assertEquals("five goals a round", 5, GameDriver.getInt("pathLength"));
        assertEquals("the mode's round is the scene", 1, GameDriver.getInt("mapNumber"));
        checkGoals();
        assertEquals(0, GameDriver.getInt("moveCount"));
        assertEquals(200, GameDriver.getInt("fuel"));
        closePanel();
        // A shot half the strip off the goal flies a long arc costing about 130 fuel, so the second
        // such shot of a round runs dry. The fuel is set to what a first one leaves (skipping that
        // 10 s shot): the arc burns it before it reaches the goal, the round fails and starts over
        // on the same target round.
        GameDriver.set("fuel", 100);
        shoot(false);
        assertTrue("flying the arc", GameDriver.waitFor("pendingFlag", 4, 10000));
        boolean failed = false;
        for (int i = 0; i < 400 && !failed; i++) {
            GameDriver.frames(1);
            assertTrue("the goal is not reached", GameDriver.getInt("pendingFlag") != 5);
            failed = GameDriver.getInt("pendingFlag") == 0 && GameDriver.getInt("moveCount") == 0;
        }
        assertTrue("out of fuel: the round failed", failed);
        GameDriver.frames(2);
        assertEquals("the round starts over with full fuel", 200, GameDriver.getInt("fuel"));
        assertEquals(1, GameDriver.getInt("baseMapIndex"));
        assertEquals(0, GameDriver.getInt("moveCount"));
        assertEquals(10, GameDriver.getInt("screen"));
    }
}
