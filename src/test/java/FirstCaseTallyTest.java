import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first case's chase end clears the first-case flag (introPlayed) and sets bonusActive, so the
 * tally raises its time row until the rows pass the first rank's threshold by one point: from a
 * new game at rank 0, the first case reaches rank 1 even with its chase lost.
 */
public class FirstCaseTallyTest {
    @Test
    public void firstCaseReachesRankOne() throws Exception {
        CaseEndTest.solveCase(false);
        assertFalse("the first case is over", GameDriver.getBool("introPlayed"));
        assertEquals(0, GameDriver.getInt("distanceTravelled"));
        assertTrue("the tally", CaseEndTest.frames(1500, 11));
        assertTrue("the tally waits for a key", GameDriver.waitFor("fireMode", 6, 60000));
        int threshold = ((int[]) GameDriver.get("cellOffsets"))[0];
        int[] rows = (int[]) GameDriver.get("itemValues");
        assertEquals("the lost chase's row", 0, rows[1]);
        assertEquals("the rows pass the threshold by one", threshold + 1, rows[0] + rows[1] + rows[2] + rows[3]);
        assertEquals(threshold + 1, GameDriver.getInt("distanceTravelled"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the rank-up", CaseEndTest.frames(300, 22));
        assertEquals("rank 1", 1, ((Number) GameDriver.get("level")).intValue());
    }
}
