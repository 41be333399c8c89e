import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start: continue is disabled without a saved game; a case left through the pause menu's
 * "main menu" (with save) is saved, the settings record then enables continue, and continue loads
 * the same case back: stage, clock, deadline, notebook, case number, the first case's flag,
 * discoveries, script flag and name, with the hub's pointer on; the continued first case plays
 * its own branch at its first city's witness (event 22, the notebook on its first page). Saved
 * after the city's visits, it continues with its special event and visited locations, so travel
 * opens; saved by a trip's end on a newly reached stop, it continues with the arrival event.
 */
public class ContinueTest {
    /** Whether main menu item 31 (continue) is on the menu and enabled. */
    private static boolean continueEnabled() throws Exception {
        int[] flags = (int[]) GameDriver.get("entryFlags");
        for (int i = 0; i < GameDriver.getInt("menuCount"); i++) {
            if ((flags[i] & 0xfffffff) == 31) {
                return flags[i] >= 0;
            }
        }
        return false;
    }

    @Test
    public void savedCaseContinues() throws Exception {
        GameDriver.toMainMenu();
        assertFalse("no saved game: continue disabled", continueEnabled());

        // New game, name "A", first case on the hub.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor("menuState", 17, 3000));
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.loadToPlay();
        GameDriver.skipCaseIntro();
        assertEquals(0, GameDriver.getInt("screen"));
        GameDriver.closeMessage();

        // One notebook entry, as a visit's clue (parseDescriptor's C entry) files it, and a
        // deadline; visits are the location jobs' path.
        ((String[]) GameDriver.get("cityTexts"))[0] = "clue body";
        ((String[]) GameDriver.get("clueTexts"))[0] = "clue";
        ((String[]) GameDriver.get("areaLabels"))[0] = "place #1";
        GameDriver.set("bonusC", Byte.valueOf((byte) 1));
        int time = GameDriver.getInt("gameTime");
        GameDriver.set("alarmTime", Integer.valueOf(time + 604800000));
        byte[] route = ((byte[]) GameDriver.get("codeBytes2")).clone();
        // An activity tried at the hub (its discovery bit, which the case end's score counts).
        ((byte[]) GameDriver.get("discoveredMask"))[1] = 4;
        // The flag that script ops 51/53 set and clear.
        GameDriver.set("altFlag", Boolean.TRUE);

        // Pause, "main menu" (index 4: resume, restart (disabled), options, help, main menu),
        // yes to "save first?".
        GameDriver.saveToMainMenu();
        byte[] settings = GameDriver.record("main");
        assertEquals("the settings record marks a saved game (read at every start)", 1, settings[3]);
        assertTrue(GameDriver.record("game") != null);
        assertTrue("continue enabled and selected", continueEnabled());
        assertEquals(1, GameDriver.getInt("menuIndex"));

        // Whatever happens in between, continue reads the record.
        GameDriver.set("gameTime", Integer.valueOf(0));
        GameDriver.set("alarmTime", Integer.valueOf(0));
        GameDriver.set("bonusC", Byte.valueOf((byte) 0));
        GameDriver.set("caseNumber", 2);
        // (a restart of the program starts with the first-case flag false)
        GameDriver.set("introPlayed", Boolean.FALSE);
        ((String[]) GameDriver.get("cityTexts"))[0] = null;
        ((byte[]) GameDriver.get("discoveredMask"))[1] = 0;
        GameDriver.set("altFlag", Boolean.FALSE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.loadToPlay();
        assertEquals(0, GameDriver.getInt("screen"));
        assertEquals("same stage", 0, ((byte[]) GameDriver.get("levelData"))[0]);
        assertArrayEquals("same route", route, (byte[]) GameDriver.get("codeBytes2"));
        assertEquals("same clock", time, GameDriver.getInt("gameTime"));
        assertEquals("same deadline", time + 604800000, GameDriver.getInt("alarmTime"));
        assertEquals("same notebook", 1, GameDriver.getInt("bonusC"));
        assertEquals("same case", 0, GameDriver.getInt("caseNumber"));
        assertTrue("the first case", GameDriver.getBool("introPlayed"));
        assertEquals("same discoveries", 4, ((byte[]) GameDriver.get("discoveredMask"))[1]);
        assertTrue("same script flag", GameDriver.getBool("altFlag"));
        assertFalse(GameDriver.getBool("altSpriteFlag"));
        assertEquals("clue body", ((String[]) GameDriver.get("cityTexts"))[0]);
        assertEquals("place #1", ((String[]) GameDriver.get("areaLabels"))[0]);
        assertNull(((String[]) GameDriver.get("cityTexts"))[1]);
        assertEquals("same name", "A", GameDriver.get("playerName"));
        GameDriver.frames(20);
        assertEquals(12, GameDriver.getInt("menuState"));
        // The pointer is on (the first case's tutorial marked it shown): it moves onto the travel button.
        assertTrue("the pointer is on", GameDriver.getBool("cursorEnabled"));
        GameDriver.travelToFirstCity();
        VisitTest.visit(0);
        assertTrue("the first case's notebook page", GameDriver.waitFor("screen", 16, 3000));
        assertTrue("the first case's witness event", (Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, 22));

        // The witness started the special event; the clue witnesses of slots 2 and 4 are visited.
        GameDriver.closeNotebook();
        VisitTest.backOnHub();
        for (int slot = 2; slot <= 4; slot += 2) {
            VisitTest.visit(slot);
            VisitTest.backOnHub();
        }
        int visited = GameDriver.getInt("visitedMask");
        assertEquals(21, visited);
        GameDriver.saveToMainMenu();
        // (a new run of the program starts with both at 0)
        GameDriver.set("specialEventState", Byte.valueOf((byte) 0));
        GameDriver.set("visitedMask", Integer.valueOf(0));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.loadToPlay();
        assertEquals("the special event goes on", 1, GameDriver.getInt("specialEventState"));
        assertEquals("same visited locations", visited, GameDriver.getInt("visitedMask"));
        // Event 33's tutorial flight (TutorialTest's kind of prompt) marked as it would be; then
        // travel opens: the trip to the route's next stop, newly reached, saves on arrival with
        // its arrival event to play.
        GameDriver.skipCaseIntro();
        GameDriver.call("markDone", new Class<?>[] {int.class}, 33);
        GameDriver.flyTo(route[2]);
        byte[] tripSave = GameDriver.record("game");
        assertEquals("saved with the arrival event to play", 1, tripSave[104 + 401]);
        // The program closed there: the record as the trip's end left it, continued.
        GameDriver.saveToMainMenu();
        for (String name : javax.microedition.rms.RecordStore.listRecordStores()) {
            if (name.endsWith("_game")) {
                GameDriver.call("writeRecord", new Class<?>[] {String.class, byte[].class}, name, tripSave);
            }
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.loadToPlay();
        byte[] level = (byte[]) GameDriver.get("levelData");
        for (int i = 0; i < 200 && level[401] != 0; i++) {
            GameDriver.frames(2);
        }
        assertEquals("the arrival event played", 0, level[401]);
        // A visit: the stop's clue location (kind 25) is done.
        int slot = 0;
        while (((byte[]) GameDriver.get("mapIds"))[slot] != 25) {
            slot++;
        }
        GameDriver.visitUntil(slot, 0);
        assertTrue((Boolean) GameDriver.call("isLocationDone", new Class<?>[] {int.class}, slot));
    }
}
