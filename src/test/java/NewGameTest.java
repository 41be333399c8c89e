import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the start: main menu, new game. With a saved game the overwrite question comes first ("no"
 * stays on the menu, "yes" goes on); the keyboard takes a name (OK with no letter does nothing, a
 * letter can be deleted), stores it in the settings record, and the first case loads and starts on
 * the hub at rank 0 with no rank points, no case solved and an empty notebook. After part of the
 * first case played, a new game starts it afresh: the first city's events fire again.
 */
public class NewGameTest {
    private static void answerDialog(boolean yes) throws Exception {
        assertTrue("the overwrite question shows", GameDriver.getBool("dialogVisible"));
        assertEquals(48, GameDriver.getInt("dialogId"));
        if (yes) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertFalse(GameDriver.getBool("dialogVisible"));
    }

    @Test
    public void newGameNameEntryAndFirstCase() throws Exception {
        GameDriver.toMainMenu();
        // A saved game on record (ContinueTest makes one through play), and its rank.
        GameDriver.set("hasSavedGame", Boolean.TRUE);
        GameDriver.set("level", Byte.valueOf((byte) 5));
        GameDriver.set("distanceTravelled", Integer.valueOf(500));
        GameDriver.set("cursorIndex", Short.valueOf((short) 4));
        // the ranks reached (bit 3)
        GameDriver.set("ranksReached", Integer.valueOf(8));
        // and its notebook: location, trait and place entries
        GameDriver.set("bonusA", Byte.valueOf((byte) 2));
        GameDriver.set("bonusB", Byte.valueOf((byte) 3));
        GameDriver.set("bonusC", Byte.valueOf((byte) 4));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        answerDialog(false);
        assertEquals("no keeps the main menu", 6, GameDriver.getInt("menuState"));
        assertTrue(GameDriver.getBool("hasSavedGame"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        answerDialog(true);
        assertTrue("yes opens the keyboard", GameDriver.waitFor("menuState", 17, 3000));
        assertFalse("yes discards the saved game", GameDriver.getBool("hasSavedGame"));
        GameDriver.frames(30);

        // OK (button -1) with no letter typed stays on the keyboard.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(-1, GameDriver.getInt("keyboardIndex"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(5);
        assertEquals(17, GameDriver.getInt("menuState"));
        assertEquals(1, GameDriver.getInt("subState"));

        // Up from OK goes to the last cell (26); left and fire type Z, y and x.
        GameDriver.press(GameDriver.UP);
        assertEquals(26, GameDriver.getInt("keyboardIndex"));
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.LEFT);
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals("Zyx", GameDriver.get("playerName"));
        // Down past the last row lands on the case button (-2), left on delete (-3).
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(-3, GameDriver.getInt("keyboardIndex"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Zy", GameDriver.get("playerName"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("OK fades out and loads the case", GameDriver.waitFor("menuState", 4, 5000));

        byte[] record = GameDriver.record("main");
        assertEquals("the name is in the settings record", "Zy", new String(record, 8, 2));

        for (int i = 0; i < 400 && GameDriver.getInt("menuState") != 12; i++) {
            GameDriver.frames(2);
            int step = GameDriver.getInt("loadStep");
            if (GameDriver.getInt("menuState") == 4 && (step == 20 || step == 30)) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertEquals("play", 12, GameDriver.getInt("menuState"));
        GameDriver.skipCaseIntro();
        assertEquals("on the hub", 0, GameDriver.getInt("screen"));
        assertEquals("the first case", 0, ((byte[]) GameDriver.get("levelData"))[0]);
        assertEquals("a new game starts at rank 0", 0, ((Number) GameDriver.get("level")).intValue());
        assertEquals("with no rank points", 0, GameDriver.getInt("distanceTravelled"));
        assertEquals("and no case solved", 0, GameDriver.getInt("cursorIndex"));
        assertEquals("no rank reached", 0, GameDriver.getInt("ranksReached"));
        assertEquals("an empty notebook", 0, GameDriver.getInt("bonusA") + GameDriver.getInt("bonusB") + GameDriver.getInt("bonusC"));
        int time = GameDriver.getInt("gameTime");
        assertTrue("the clock runs within one week", time >= 0 && time < 604800000);
        GameDriver.frames(20);
        assertEquals(12, GameDriver.getInt("menuState"));

        // Part of the first case: the first city's witness (the notebook on the case's page 16)
        // and a clue visit (event 8 makes the gate ready); back to the main menu, a new game.
        GameDriver.closeMessage();
        playFirstCity();
        GameDriver.saveToMainMenu();
        GameDriver.newGame(0, 0);
        GameDriver.closeMessage();
        assertEquals("the gate as at first play", 0, GameDriver.getInt("itemPhase"));
        assertEquals("no location visited", 0, GameDriver.getInt("visitedMask"));
        playFirstCity();
    }

    private static void playFirstCity() throws Exception {
        GameDriver.travelToFirstCity();
        assertFalse("event 8 not yet fired", event(8));
        VisitTest.visit(0);
        assertTrue("the witness opens the notebook on the first case's page", GameDriver.waitFor("screen", 16, 3000));
        GameDriver.closeNotebook();
        VisitTest.backOnHub();
        VisitTest.visit(2);
        VisitTest.backOnHub();
        GameDriver.dismissMessages();
        assertTrue("the clue visit fires event 8", event(8));
        assertEquals("the gate is ready", 1, GameDriver.getInt("itemPhase"));
        assertEquals("two locations visited", 5, GameDriver.getInt("visitedMask"));
    }

    private static boolean event(int n) throws Exception {
        return (Boolean) GameDriver.call("isEventDone", new Class<?>[] {int.class}, n);
    }
}
