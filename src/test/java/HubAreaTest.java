import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * From the start, at headquarters: the scene's areas (the level chunk's tag-5 records, 40x30 from
 * x 20, every 50 px, at y 20) are the tools, each picked from its rank (3, 5, 8, 10) and dropped
 * by fire again, after which a city's activities (HubTest) start.
 */
public class HubAreaTest {

    @Test
    public void toolAtHeadquarters() throws Exception {
        GameDriver.startCase();
        // rank 3, as earlier cases would have brought (CaseEndTest)
        GameDriver.set("level", Byte.valueOf((byte) 3));
        GameDriver.pointAt(95, 35, -1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("tool 1 needs rank 5", -1, GameDriver.getInt("selectedTool"));
        GameDriver.pointAt(45, 35, -1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("tool 0 is picked", 0, GameDriver.getInt("selectedTool"));
        assertEquals(1, GameDriver.getInt("unlockedTools"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("fire again drops it", -1, GameDriver.getInt("selectedTool"));
        // with the tool dropped, a city's activity starts (HubTest)
        GameDriver.travelToFirstCity();
        GameDriver.pointAt(45, 35, -1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("activity 0 starts", 1, GameDriver.getInt("activityCount"));
    }
}
