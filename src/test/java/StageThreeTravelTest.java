import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Case 12 at stage 3: the hub's travel button, before events 27 and 41, shows the guard's text by
 * the animation of the stage's first object (the placeholder's, at animation 0: text 354) and play
 * goes on on the hub.
 */
public class StageThreeTravelTest {
    @Test
    public void travelButtonShowsTheGuardText() throws Exception {
        // Case 12: the case number, and mode 2 (HQ offers stage 3) as the end of case 8 sets it.
        GameDriver.reachHub(12, 2);
        GameDriver.dismissMessages();
        GameDriver.flyTo(3);
        GameDriver.pressHubButton(0);
        assertTrue("a message", GameDriver.messageShown());
        assertEquals(GameDriver.call("getString", new Class<?>[] {int.class}, 354),
                ((String[]) GameDriver.get("labels3"))[GameDriver.getInt("queueHead")]);
        GameDriver.dismissMessages();
        GameDriver.frames(10);
        assertEquals("still on the hub", 0, GameDriver.getInt("screen"));
        assertEquals(3, ((byte[]) GameDriver.get("levelData"))[0]);
    }
}
