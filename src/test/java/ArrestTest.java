import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The arrest: in the city at the end of the case's route, with the warrant issued, the culprit's
 * location asks the yes/no question (screen 20, texts 250/251 under the culprit's name); no leaves
 * the culprit there and returns to the hub; yes makes the figure run off (visit state 4) and starts
 * the chase (screen 10), which opens on the culprit's description panel.
 */
public class ArrestTest {

    /** In a city the travel button waits for the lead of a kind-22 visit and two one-time prompts. */
    static void travelReady() throws Exception {
        // Set as those visits would (VisitTest, TutorialTest; as TravelTest does).
        GameDriver.set("specialEventState", Byte.valueOf((byte) 1));
        GameDriver.call("markDone", new Class<?>[] {int.class}, 8);
        GameDriver.call("markDone", new Class<?>[] {int.class}, 33);
    }

    @Test
    public void noLeavesTheCulpritYesStartsTheChase() throws Exception {
        GameDriver.reachHub();
        GameDriver.dismissMessages();
        int slot = GameDriver.toArrest();
        assertTrue("the culprit's location is placed", slot >= 0);
        int culprit = GameDriver.getInt("startPosition");
        String name = (String) GameDriver.call("getString", new Class<?>[] {int.class}, 538 + culprit);
        assertTrue("the question names the culprit", ((String) GameDriver.get("rewardText")).contains(name));
        assertEquals("yes is highlighted", 0, GameDriver.getInt("rewardChoice"));
        // No: the hub, the culprit stays at the location.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.getInt("rewardChoice"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("no: back on the hub", GameDriver.waitFor("screen", 0, 5000));
        assertFalse("the location is not done", (Boolean) GameDriver.call("isLocationDone", new Class<?>[] {int.class}, slot));
        assertEquals(slot, ((byte[]) GameDriver.get("levelData"))[58]);
        GameDriver.frames(30);
        // Yes: the flash, the figure runs off, the chase.
        GameDriver.askArrest(slot);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the visit resumes", GameDriver.waitFor("screen", 4, 10000));
        assertTrue("the figure runs off", GameDriver.waitFor("visitState", 4, 15000));
        assertTrue("the chase", GameDriver.waitFor("screen", 10, 30000));
        Animation figure = (Animation) GameDriver.get("travelSprite");
        assertTrue("the figure ran off to the left", figure.x < 0);
        // The chase opens on the culprit's description panel; fire closes it, then the aiming.
        assertTrue("the description panel", GameDriver.waitFor("stage", 1, 5000));
        assertTrue("its text", ((String) GameDriver.get("dataPath")).length() > 0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("panel closed", 0, GameDriver.getInt("stage"));
        // The first case is the tutorial case: the chase's two hints show one after the other.
        GameDriver.frames(4);
        assertTrue("the first hint", GameDriver.messageShown());
        assertEquals(1, GameDriver.getInt("hintStage"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(4);
        assertTrue("the second hint", GameDriver.messageShown());
        assertEquals(2, GameDriver.getInt("hintStage"));
        GameDriver.dismissMessages();
        assertEquals("aiming", 0, GameDriver.getInt("pendingFlag"));
        assertTrue("goals to reach", GameDriver.getInt("pathLength") > 0);
    }
}
