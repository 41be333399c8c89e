import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * From the start, in a new case: the first trip to a city ends in the arrival scene (screen 12,
 * piece 25 updateState/drawStateScreen), a timed sequence of sub-states that ends on the hub.
 */
public class ArrivalSceneTest {

    @Test
    public void arrivalSequenceEndsOnHub() throws Exception {
        GameDriver.reachHub();
        GameDriver.dismissMessages();
        GameDriver.openTravel();
        GameDriver.frames(10);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 200 && GameDriver.getInt("screen") == 1; i++) {
            GameDriver.frames(1);
            if (GameDriver.getInt("stateCounter") >= 21 && GameDriver.getBool("confirmed2")) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertEquals("a guided first visit lands in the arrival scene", 12, GameDriver.getInt("screen"));
        List<Integer> seen = new ArrayList<Integer>();
        for (int i = 0; i < 400 && GameDriver.getInt("screen") == 12; i++) {
            int sub = GameDriver.getInt("subState");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != sub) {
                seen.add(sub);
            }
            GameDriver.frames(1);
        }
        // The second path (setMode(1)): 5, 6, 7, 8 and 9 on their timers and animations.
        assertEquals(0, GameDriver.getInt("screen"));
        assertTrue("sub-states " + seen, seen.contains(6) && seen.contains(7) && seen.contains(8));
        for (int i = 1; i < seen.size(); i++) {
            assertTrue("in order " + seen, seen.get(i) > seen.get(i - 1));
        }
    }
}
