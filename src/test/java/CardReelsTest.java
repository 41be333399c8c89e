import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The card reels (in-game screen 9) from the modes menu: the reels turn with the keys, picking the
 * target card on each of the three reels wins the stage and the next stage starts; running out of
 * time fails it, and the result panel leads back to the modes menu. Once loaded, the board is painted.
 */
public class CardReelsTest {
    /** Boot, main menu item 43 (modes), item 42 (reels), the loading. */
    private static void startFromModesMenu() throws Exception {
        GameDriver.openModesMenu();
        GameDriver.chooseMode(42);
        GameDriver.finishLoading();
        assertEquals("the reels screen", 9, GameDriver.getInt("screen"));
    }

    /** Waits until the reels accept keys (state 3), then turns reel `reel` onto its target and picks it. */
    private static void playReel(int reel) throws Exception {
        assertTrue("reel " + reel + " waits for keys", GameDriver.waitFor("carryIndex", 3, 15000));
        assertEquals(reel, GameDriver.getInt("countA"));
        byte[] target = (byte[]) GameDriver.get("startIndex");
        byte[] offsets = (byte[]) GameDriver.get("columnOffsets");
        int length = ((byte[][]) GameDriver.get("cardDeck"))[reel].length;
        int before = offsets[reel];
        // the card offered is the middle one of the three shown; LEFT turns the reel one card on
        for (int i = 0; i < length && (offsets[reel] + 1) % length != target[reel]; i++) {
            GameDriver.press(GameDriver.LEFT);
            assertTrue(GameDriver.waitFor("carryIndex", 3, 3000));
        }
        assertEquals("the reel turned onto the target", target[reel], (offsets[reel] + 1) % length);
        if ((before + 1) % length != target[reel]) {
            assertTrue("the reel turned", offsets[reel] != before);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void winsAStageThenLosesOnTimeAndReturnsToTheModesMenu() throws Exception {
        startFromModesMenu();
        assertEquals(0, GameDriver.getInt("bonusTimer"));
        for (int reel = 0; reel < 3; reel++) {
            playReel(reel);
        }
        assertTrue("all three cards match: success", GameDriver.waitFor("carryIndex", 6, 3000));
        // the success animation ends and the next stage starts on its intro
        assertTrue("the next stage starts", GameDriver.waitFor("bonusTimer", 1, 10000));
        assertEquals(9, GameDriver.getInt("screen"));
        // Its intro shows the targets for 7.75 s like the first stage's; skip to its last step.
        assertTrue(GameDriver.waitFor("carryIndex", 0, 3000));
        GameDriver.set("carryIndex", 9);
        GameDriver.set("countC", 0);
        assertTrue(GameDriver.waitFor("carryIndex", 3, 15000));
        assertEquals(0, GameDriver.getInt("countA"));
        // Losing needs the whole time budget (20 s of play); leave only a moment of it.
        GameDriver.set("reelTimeLeft", 200);
        assertTrue("time out: failure", GameDriver.waitFor("carryIndex", 7, 3000));
        // the reels' board is painted (not only its prompt): the failure's sprite under the message
        GameDriver.frames(2);
        assertEquals("the board draws the result", 196, ((Animation) GameDriver.get("bonusSprite")).y);
        // with one stage won the result panel shows; 5 leaves for the modes menu
        for (int i = 0; i < 100 && !GameDriver.getBool("bonusPanelShown"); i++) {
            GameDriver.frames(2);
        }
        assertTrue("the result panel", GameDriver.getBool("bonusPanelShown"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("back to the modes menu", GameDriver.waitFor("menuState", 11, 10000));
    }
}
