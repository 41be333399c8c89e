import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Reward locations (kind 21) in practice cases (cases after the first), each case with its own
 * seed: every visit fades and ends, its reward is applied and the location is done. The roll gives
 * a flight charge at some locations and another reward at others; the hub's key 6 (the 0 key)
 * spends a charge on a flight (screen 2), which lands back on the hub.
 */
public class RewardLocationTest {
    /** Visits the location: its fade, the hub again, the location done; true if it gave a charge. */
    private static boolean visit(int slot) throws Exception {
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
        assertTrue("the location is done", CardReelsLocationTest.done(slot));
        return GameDriver.getInt("flightCharges") == charges + 1;
    }

    @Test
    public void rewardsDifferAndAChargeFliesToTheHub() throws Exception {
        boolean flew = false, other = false;
        GameDriver.openPracticeList();
        for (int c = 0; c < 12 && !(flew && other); c++) {
            if (c > 0) {
                // a new case, a new seed: the main menu's item 32 offers the bonus first (PracticeTest)
                GameDriver.saveToMainMenu();
                GameDriver.selectItem(32);
                GameDriver.answer(78, 0);
                GameDriver.answer(79, 1);
            }
            PracticeTest.startEntry(0);
            byte[] route = (byte[]) GameDriver.get("codeBytes2");
            boolean[] tried = new boolean[8];
            for (int s = 1; s < route.length && !(flew && other); s++) {
                ArrestTest.travelReady();
                GameDriver.flyTo(route[s]);
                byte[] kinds = (byte[]) GameDriver.get("mapIds");
                for (int k = 0; k < kinds.length; k++) {
                    // One location slot rolls the same reward at every stop of a case.
                    if (kinds[k] != 21 || tried[k]) {
                        continue;
                    }
                    tried[k] = true;
                    if (!visit(k)) {
                        other = true;
                    } else if (!flew) {
                        int charges = GameDriver.getInt("flightCharges");
                        GameDriver.frames(20);
                        GameDriver.press(48);
                        assertTrue("key 6 starts the flight", GameDriver.waitFor("screen", 2, 3000));
                        assertEquals("the flight spends the charge", charges - 1, GameDriver.getInt("flightCharges"));
                        assertTrue("the flight lands on the hub", GameDriver.waitFor("screen", 0, 20000));
                        assertEquals("it flew to its landing", 3, GameDriver.getInt("flightStage"));
                        flew = true;
                    }
                }
            }
        }
        assertTrue("a reward gave a flight charge", flew);
        assertTrue("a reward gave something else", other);
    }
}
