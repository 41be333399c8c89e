import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, a practice case (free play, not guided): a trip back to the hub fades out; once
 * the case's week runs (HubTest), the hub's time-left badge slides in during that fade-out and goes
 * with it.
 */
public class TimeBadgeTest {

    /** Hub: travel to the chooser's next destination, up to the fade-out on the hub after landing. */
    private static void tripToNext() throws Exception {
        GameDriver.openTravel();
        GameDriver.frames(10);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.trip();
    }

    @Test
    public void timeLeftBadgeAfterATrip() throws Exception {
        GameDriver.openPracticeList();
        PracticeTest.startEntry(0);
        tripToNext();
        assertTrue("the fade-out after a trip", GameDriver.getBool("fadingOut"));
        assertEquals(0, GameDriver.getInt("screen"));
        GameDriver.frames(8);
        assertEquals("no badge without a deadline", 0, GameDriver.getInt("noticeOffset"));
        GameDriver.dismissMessages();
        assertEquals(22, ((byte[]) GameDriver.get("mapIds"))[0]);
        HubTest.startWeek();
        GameDriver.dismissMessages();
        tripToNext();
        assertTrue(GameDriver.getBool("fadingOut"));
        assertTrue("the badge's timer runs", GameDriver.getInt("noticeTimer") > 0);
        GameDriver.frames(8);
        assertTrue("the badge slides in", GameDriver.getInt("noticeOffset") < 0);
        for (int i = 0; i < 100 && GameDriver.getBool("fadingOut"); i++) {
            GameDriver.frames(2);
        }
        assertEquals("gone with the fade-out", 0, GameDriver.getInt("noticeTimer"));
    }
}
