import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Later cases (their case number as the earlier cases leave it), each a new game: the route's
 * stops are flown in turn and, at each, the locations whose visit files a trait clue are visited
 * (kind 19, the two-option question, answered right; kinds 25 and 11..14) until three trait
 * clues are filed; the hub's warrant button then opens the suspect search. Each new game draws
 * its own randomSeed, which seeds the culprit's draw (the rings are empty).
 */
public class TraitCluesTest {

    /**
     * From a later case's hub (or its first city): the route's stops in turn, before each flight
     * travelReady's stand-ins if asked, at each the trait-clue locations until three clues are
     * filed; with toEnd the flights go on to the route's last stop, the culprit's city.
     */
    static void fileClues(boolean standIn, boolean toEnd) throws Exception {
        byte[] route = (byte[]) GameDriver.get("codeBytes2");
        for (int s = 1; s < route.length && (toEnd || GameDriver.getInt("bonusB") < 3); s++) {
            if (standIn) {
                ArrestTest.travelReady();
            }
            if (((byte[]) GameDriver.get("levelData"))[0] != route[s]) {
                GameDriver.flyTo(route[s]);
            }
            byte[] kinds = (byte[]) GameDriver.get("mapIds");
            for (int slot = 0; slot < kinds.length && GameDriver.getInt("bonusB") < 3; slot++) {
                if (kinds[slot] == 19 && GameDriver.getBool("altSpriteFlag")) {
                    TwoOptionTest.answer(slot, true);
                } else if (kinds[slot] == 25 || kinds[slot] >= 11 && kinds[slot] <= 14) {
                    VisitTest.visit(slot);
                    VisitTest.backOnHub();
                }
            }
        }
    }

    @Test
    public void laterCasesFileThreeTraitClues() throws Exception {
        GameDriver.toMainMenu();
        java.util.Set<Integer> culprits = new java.util.HashSet<Integer>();
        for (int caseNumber : new int[] {2, 9}) {
            GameDriver.newGame(caseNumber, 0);
            culprits.add(GameDriver.getInt("startPosition"));
            GameDriver.dismissMessages();
            fileClues(true, false);
            assertEquals("case " + caseNumber + ": three trait clues", 3, GameDriver.getInt("bonusB"));
            SuspectSearchTest.open();
            assertEquals("the warrant button opens the search", 5, GameDriver.getInt("screen"));
            GameDriver.saveToMainMenu();
        }
        if (culprits.size() == 1) {
            // the two seeds drew one culprit (1 in 249): a third start
            GameDriver.newGame(2, 0);
            culprits.add(GameDriver.getInt("startPosition"));
        }
        assertTrue("the culprit follows the seed: " + culprits, culprits.size() > 1);
    }
}
