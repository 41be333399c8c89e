import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Later cases (their case number as the earlier cases leave it), each a new game: the route's
 * stops are flown in turn and, at each, the locations whose visit files a trait clue are visited
 * (kind 19, the two-option question, answered right; kinds 25 and 11..14) until three trait
 * clues are filed; the hub's warrant button then opens the suspect search. Each new game draws
 * its own randomSeed, which seeds the culprit's draw (the rings are empty). Case 2, flown to its
 * last stop and solved, leads into case 3, whose route starts over: its first city offers the
 * usual list, not the whole route, and the location clues are cleared at each new stop.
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
        for (int caseNumber : new int[] {9, 2}) {
            GameDriver.newGame(caseNumber, 0);
            culprits.add(GameDriver.getInt("startPosition"));
            GameDriver.dismissMessages();
            fileClues(true, caseNumber == 2);
            assertEquals("case " + caseNumber + ": three trait clues", 3, GameDriver.getInt("bonusB"));
            if (caseNumber == 9) {
                SuspectSearchTest.open();
                assertEquals("the warrant button opens the search", 5, GameDriver.getInt("screen"));
                GameDriver.saveToMainMenu();
            }
        }
        // Case 2, flown to its last stop, solved: case 3 starts its route over.
        GameDriver.arrest();
        CaseEndTest.endChase(true);
        assertTrue("the tally", CaseEndTest.frames(1500, 11));
        CreditsTest.passTally("pendingKey", -1, true);
        byte[] route = (byte[]) GameDriver.get("codeBytes2");
        GameDriver.flyTo(route[1]);
        assertEquals("case 3's first city offers the usual six destinations", 6, ((byte[]) GameDriver.get("levelData"))[34]);
        // its witness, then a location clue: a plain location (kind -1) whose line is marked /L
        CreditsTest.visitWitness();
        byte[] kinds = (byte[]) GameDriver.get("mapIds");
        String[] lines = (String[]) GameDriver.get("labels5");
        int slot = 0;
        while (kinds[slot] != -1 || lines[36 + slot] == null || lines[36 + slot].indexOf("/L") < 0) {
            slot++;
        }
        VisitTest.visit(slot);
        VisitTest.backOnHub();
        assertEquals("the case's own location clue", 1, GameDriver.getInt("bonusA"));
        ArrestTest.travelReady();
        GameDriver.flyTo(route[2]);
        assertEquals("none yet at the next stop", 0, GameDriver.getInt("bonusA"));
        if (culprits.size() == 1) {
            // the two seeds drew one culprit (1 in 249): a third start
            GameDriver.saveToMainMenu();
            GameDriver.newGame(2, 0);
            culprits.add(GameDriver.getInt("startPosition"));
        }
        assertTrue("the culprit follows the seed: " + culprits, culprits.size() > 1);
    }
}
