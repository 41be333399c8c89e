import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Case 6 starts at case 5's end: back at HQ the phase machine runs the tally and, at phase 2, case
 * 6's row 9, which marks event 37; until then HQ's travel shows text 351. Then travel opens.
 */
public class CaseSixStartTest {
    @Test
    public void caseFiveEndOpensCaseSixTravel() throws Exception {
        // Cases 0 to 4 stand in by the case number (their flights have left mode 0).
        GameDriver.reachHub(5, 0);
        CreditsTest.solve();
        assertTrue("the tally", CaseEndTest.frames(1500, 11));
        CreditsTest.passTally("tutorialPhase", 0, false);
        assertEquals(6, GameDriver.getInt("caseNumber"));
        assertTrue("case 6's row marks event 37", SpecialStageTest.eventDone(37));
        GameDriver.openTravel();
    }
}
