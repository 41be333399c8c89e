import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start, in a new case: the hub's travel button opens the destination chooser (screen 1);
 * back returns to the hub; confirming a destination flies (screen 2), loads the city and lands on
 * the hub with the clock advanced and the game saved.
 */
public class TravelTest {

    private static byte stage() throws Exception {
        return ((byte[]) GameDriver.get("levelData"))[0];
    }

    /** On the chooser: moves to the next destination, confirms, and runs the trip to its end. */
    private static void flyToNext() throws Exception {
        int slots = ((byte[]) GameDriver.get("levelData"))[34];
        int highlight = GameDriver.getInt("lastHighlight");
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("right highlights the next destination", (highlight + 1) % slots,
                GameDriver.getInt("lastHighlight"));
        highlight = GameDriver.getInt("lastHighlight");
        int destination = ((byte[]) GameDriver.get("levelData"))[1 + highlight];
        int before = GameDriver.getInt("gameTime");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        int arrival = GameDriver.getInt("compassHeading");
        assertTrue("the trip has a length", GameDriver.getInt("budgetMax") > 0);
        // Loading steps 0..22 one per frame, then the message waits for fire (step 23).
        for (int i = 0; i < 200 && GameDriver.getInt("screen") == 1; i++) {
            GameDriver.frames(2);
            if (GameDriver.getInt("stateCounter") >= 21 && GameDriver.getBool("confirmed2")) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertTrue("landed", GameDriver.getInt("screen") != 1);
        assertEquals(-1, GameDriver.getInt("stateCounter"));
        assertEquals("in the chosen city", destination, stage());
        // setupStage records how the city was reached: a stage of the case's route sets the route
        // position (elapsed), any other one is appended to the detour history.
        byte[] route = (byte[]) GameDriver.get("codeBytes2");
        int onRoute = -1;
        for (int i = 0; i < route.length; i++) {
            if (route[i] == destination) {
                onRoute = i;
            }
        }
        if (onRoute >= 0) {
            assertEquals("route position", onRoute, GameDriver.getInt("elapsed"));
            assertEquals("no detour", 0, GameDriver.getInt("detourCount"));
        } else {
            int detours = GameDriver.getInt("detourCount");
            assertTrue(detours > 0);
            assertEquals("detour history", destination, ((byte[]) GameDriver.get("codeC"))[detours - 1]);
        }
        int week = 604800000;
        int spent = ((GameDriver.getInt("gameTime") - before) % week + week) % week;
        int planned = ((arrival - before) % week + week) % week;
        assertTrue("the clock moved on by the flight hours (" + spent + " of " + planned + ")",
                spent > 0 && Math.abs(spent - planned) < 3600000);
        byte[] saved = GameDriver.record("game");
        assertNotNull("the game was saved on arrival", saved);
        assertEquals("the save holds the new city", destination, saved[104]);
    }

    @Test
    public void chooseFlyAndLand() throws Exception {
        GameDriver.reachHub();
        GameDriver.dismissMessages();
        byte start = stage();
        int time = GameDriver.getInt("gameTime");
        GameDriver.openTravel();
        GameDriver.frames(10);
        byte[] level = (byte[]) GameDriver.get("levelData");
        assertTrue("at least two destinations", level[34] >= 2);
        // Back leaves the chooser unchanged.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.frames(5);
        assertEquals(0, GameDriver.getInt("screen"));
        assertEquals(start, stage());
        assertEquals(time, GameDriver.getInt("gameTime"));

        GameDriver.openTravel();
        GameDriver.frames(10);
        flyToNext();
        // The guided first visit plays the arrival scene (screen 12), which ends on the hub.
        for (int i = 0; i < 200 && GameDriver.getInt("screen") != 0; i++) {
            GameDriver.frames(2);
        }
        assertEquals(0, GameDriver.getInt("screen"));
        // The hub takes keys once the arrival delay (4000 in guided play) has run out.
        for (int i = 0; i < 200 && GameDriver.getInt("fadeTimer") >= 0; i++) {
            GameDriver.frames(2);
        }
        byte first = stage();
        assertTrue("the new city lists its destinations", ((byte[]) GameDriver.get("levelData"))[34] >= 2);
        GameDriver.dismissMessages();
        // In a city the hub holds travel back until a visit has found the lead (the kind-22
        // location sets specialEventState; the first case also needs event 8): VisitTest's path,
        // set here as that visit would.
        GameDriver.set("specialEventState", Byte.valueOf((byte) 1));
        GameDriver.call("markDone", new Class<?>[] {int.class}, 8);
        // Event 33's one-time tutorial prompt (TutorialTest's path) holds the hub's keys until
        // it has run; marked done here.
        GameDriver.call("markDone", new Class<?>[] {int.class}, 33);
        GameDriver.openTravel();
        GameDriver.frames(10);
        flyToNext();
        assertTrue("a second, different city", stage() != first);
    }
}
