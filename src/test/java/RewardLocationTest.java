import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A reward location (kind 21) in a case after the first (a practice case): the visit fades and
 * ends, its reward is applied (this case's roll gives reward 1, a flight charge) and the location
 * is done; the hub's key 6 (the 0 key) then spends the charge on a flight (screen 2), which lands
 * back on the hub.
 */
public class RewardLocationTest {
    @Test
    public void rewardGivesAFlightThatLandsOnTheHub() throws Exception {
        GameDriver.openPracticeList();
        PracticeTest.startEntry(0);
        byte[] route = (byte[]) GameDriver.get("codeBytes2");
        int slot = -1;
        for (int s = 1; s < route.length && slot < 0; s++) {
            ArrestTest.travelReady();
            GameDriver.flyTo(route[s]);
            byte[] kinds = (byte[]) GameDriver.get("mapIds");
            for (int k = 0; k < kinds.length; k++) {
                if (kinds[k] == 21) {
                    slot = k;
                }
            }
        }
        assertTrue("a stop of the route has a reward location", slot >= 0);

        int charges = GameDriver.getInt("flightCharges");
        GameDriver.visitUntil(slot, 4);
        boolean faded = false;
        for (int i = 0; i < 300 && GameDriver.getInt("screen") == 4; i++) {
            GameDriver.frames(1);
            faded |= GameDriver.getInt("visitState") == 10;
            if (GameDriver.messageShown()) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertTrue("the visit ran its fade", faded);
        CardReelsLocationTest.backOnHub();
        assertEquals("the reward adds a flight charge", charges + 1, GameDriver.getInt("flightCharges"));
        assertTrue("the location is done", CardReelsLocationTest.done(slot));

        GameDriver.frames(20);
        GameDriver.press(48);
        assertTrue("key 6 starts the flight", GameDriver.waitFor("screen", 2, 3000));
        assertEquals("the flight spends the charge", charges, GameDriver.getInt("flightCharges"));
        assertTrue("the flight lands on the hub", GameDriver.waitFor("screen", 0, 20000));
        assertEquals("it flew to its landing", 3, GameDriver.getInt("flightStage"));
    }
}
