import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cases 4 and 8 start with a trip from HQ to a special stage (mode 1 of case 3's end: stage 1;
 * mode 2 of case 7's end: stage 3). There the hub runs the case's row (17, 22), which waits on the
 * stage's area (stage 1: the stack raised full and tapped again; stage 3: area 2); until its event
 * (12, 27) is marked, travel shows the guard's text (350; at stage 3 354, as its object 0, the
 * visitor, stands at animation 0) and play stays on the hub. Then travel opens, and back at HQ
 * the phase machine runs the case's row (18, 20: events 13, 25) and row 3 and closes, and HQ
 * offers the route's first city.
 */
public class SpecialStageTest {
    static boolean eventDone(int n) throws Exception {
        return (Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, n);
    }

    @Test
    public void stageTaskOpensTravelAndHqClosesItsPhases() throws Exception {
        GameDriver.toMainMenu();
        // case, mode, stage, guard text, wait code, area's x, stage event, HQ event
        for (int[] c : new int[][] {{4, 1, 1, 350, 11, 45, 12, 13}, {8, 2, 3, 354, 33, 145, 27, 25}}) {
            GameDriver.newGame(c[0], c[1]);
            GameDriver.dismissMessages();
            GameDriver.flyTo(c[2]);
            GameDriver.pressHubButton(0);
            assertEquals("case " + c[0] + ": the guard", GameDriver.call("getString", new Class<?>[] {int.class}, c[3]),
                    ((String[]) GameDriver.get("labels3"))[GameDriver.getInt("queueHead")]);
            GameDriver.dismissMessages();
            assertEquals("still on the hub", 0, GameDriver.getInt("screen"));
            assertEquals("the row waits on the stage's area", c[4], GameDriver.getInt("pendingAction2"));
            GameDriver.pointAt(c[5], 35, -1);
            for (int i = 0; i < 4 && !eventDone(c[6]); i++) {
                GameDriver.press(GameDriver.FIRE);
            }
            assertTrue("the row marks the stage's event", eventDone(c[6]));
            GameDriver.flyTo(0);
            assertTrue("HQ's phases close", GameDriver.waitFor("tutorialPhase", 0, 5000));
            GameDriver.frames(5);
            assertFalse(GameDriver.getBool("activeFlag"));
            assertTrue("the case's HQ row", eventDone(c[7]));
            byte[] level = (byte[]) GameDriver.get("levelData");
            byte first = ((byte[]) GameDriver.get("codeBytes2"))[1];
            assertTrue("HQ offers the route", level[1] == first || level[2] == first);
            GameDriver.saveToMainMenu();
        }
    }
}
