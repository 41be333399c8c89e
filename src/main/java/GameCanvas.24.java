/*
 * Runs the end-of-stage part of the game canvas: a results screen, an item tally with a progress
 * bar, and shop and upgrade panels, plus the per-level tables and unlock bits behind them. All
 * state lives in static fields that the update methods advance each frame by frameDelta and the
 * draw methods only read. Progress is measured as distanceTravelled against cumulative cellOffsets
 * entries, while levelData supplies slot layouts and table selection. Each update method watches
 * findLastNegative() for its exit actions, clears its own pendingAction2 value, and returns to
 * state 0 through setState2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int stateCode;
    private static boolean activeFlag;
    private static int tickValue;
    private static int inputValue;
    private static Sprite overlaySprite;
    private static int counterValue;
    private static int[] valueTable;
    private static int baseOffset;
    private static boolean pausedFlag;
    /**
     * Bitmask written by setFlag; levels 4, 7 and 9 set bits 1, 2 and 3 in unlockFeature.
     */
    private static int difficulty;
    private static int cursorX;
    private static int scrollValue;
    private static int modeValue;
    private static int rangeValue;
    private static int selectionIndex;
    private static int timerValue;
    private static int positionY;
    private static int[] indexTable;
    private static Image backgroundImage;
    private static byte[] levelData;
    private static String[] strings;
    private static byte[] actionType;
    private static short[] shortValues;
    private static int menuIndex;
    private static int menuCount;
    private static int menuOffset;
    private static int menuTimer;
    private static String statusText;
    private static int statusTimer;
    private static short[] eventCodes;
    private static int eventCount;
    private static int eventTimer;
    private static boolean finishedFlag;
    private static int animFrame;
    private static Sprite currentAnimation;
    private static Sprite slotSprite2;
    private static Sprite slotSprite3;
    private static Sprite slotSprite4;
    private static Sprite slotSprite5;
    private static Sprite slotSprite6;
    private static Sprite slotSprite7;
    private static short[] xCoords;
    private static int animStep2;
    private static int animLimit;
    private static int enemyTimer;
    private static SpriteSheet activeSheet;
    private static Sprite hudLabelPanel;
    private static int pauseTimer;
    private static int phaseTimer3;
    /**
     * Countdown phase for updateTransition: 0 waits, 1 and 2 step pauseTimer down, 3 and above
     * hand over to updateRound.
     */
    private static byte gamePhase;
    private static short gridWidth;
    private static short gridHeight;
    private static short gridDepth;
    /**
     * Running total compared with cellOffsets[level] by addDistance and used to fill the progress
     * bar.
     */
    private static int distanceTravelled;
    private static int bonusTime;
    private static byte level;
    private static boolean flashing;
    /**
     * x position of hudLabelPanel while it slides off during the flashing sequence.
     */
    private static int scrollStart;
    /**
     * Countdown that starts at 1000 once the panel has slid past x 370.
     */
    private static int scrollEnd;
    /**
     * Step of the flashing sequence: 0 starts it, 1 slides the panel, 2 waits on scrollEnd.
     */
    private static int scrollTick;
    /**
     * Cumulative per-level thresholds: level n spans from cellOffsets[n-1] (0 for level 0) up to
     * cellOffsets[n].
     */
    private static int[] cellOffsets;
    private static int mapX;
    private static boolean stageFailed;
    private static int endingStep;
    private static boolean hardMode;
    private static int[] messageCodesA;
    private static int[] messageCodesB;
    private static int[] messageCodesC;
    private static int[] messageCodesD;
    private static int currentStageSlot;
    /**
     * Tally step of updateStateMachine, 0 through 6: text reveal, item count-up, two timed pauses,
     * then an optional message (5) before the continue prompt (6).
     */
    private static int fireMode;
    /**
     * Sub-step for the item currently being tallied: 1 means its value has already been added to
     * distanceTravelled.
     */
    private static int hitCount2;
    private static String itemNamesText;
    /**
     * Number of characters of itemNamesText revealed so far; -1 means the reveal is over and the
     * full text is drawn.
     */
    private static int selectedItem;
    private static int itemsShown;
    /**
     * Time accumulator for the tally steps, reset to 0 at every step change.
     */
    private static int rankBase;
    private static int[] itemValues;
    private static String[] itemNames;
    /**
     * Set to 1 once the bar reaches full width; it decides whether step 5 is shown.
     */
    private static int fullStageFlag;
    /**
     * Current drawn width of the bar, in pixels of frame 71, growing toward barTarget.
     */
    private static int barValue;
    private static int barTarget;
    /**
     * Bitmask with one bit per completed level, set by unlockFeature and tested by isFlagSet3.
     */
    private static int deadline;
    private static Sprite diagramPanel;
    private static boolean forcedExit;
    private static int gameMode;
    private static boolean bonusReady;
    /**
     * Request code matched by the update methods (4, 5, 6, 24), each clearing it to -1 only when
     * it holds its own value.
     */
    private static int pendingAction2;
    private static int extraCount;
    private static int difficulty2;
    private static int delayMillis;
    private static Sprite coinSprite3;
    private static Sprite continuePrompt;
    private static Sprite backButton2;
    private static int confirmState;
    private static String playerName;
    private static SpriteSheet[] sprites3;
    private static int subState;
    /**
     * When true, the results screen skips its four stat rows.
     */
    private static boolean hardMode2;
    /**
     * Every draw call here goes through this field, so it must be set before any draw method runs.
     */
    public static Graphics screenGraphics = null;
    /**
     * Time elapsed since the previous update, added to every timer in this class.
     */
    private static int frameDelta;
    /**
     * Row 11 column 1 receives pauseTimer while the results screen draws its phase 1 or 2 icon.
     */
    static int[][] colorGrid;

    /**
     * Draws the results screen from current state, changing nothing except colorGrid[11][1] in
     * phases 1 and 2; its branches mirror updateTransition's flashing flag and gamePhase.
     */
    private static void drawResultsScreen() {
        drawHeader(50);
        drawText(2, 0, new StringBuffer().append(getString(152)).append(" ").append(playerName).toString(), 15, 50, 20);
        drawHeader(135);
        drawText(2, 0, getString(100), 15, 135, 20);
        // The four stat rows sit 13 pixels apart, each icon drawn 5 pixels below its text
        // baseline.
        if (!hardMode2) {
            sprites3[5].drawSprite(screenGraphics, 19, 20, 161, 0, 0, 0);
            drawText(2, 0, new StringBuffer().append(getString(153)).append(" ").append(gridWidth).toString(), 35, 156, 20);
            sprites3[5].drawSprite(screenGraphics, 73, 20, 174, 0, 0, 0);
            drawText(2, 0, new StringBuffer().append(getString(154)).append(" ").append(gridHeight).toString(), 35, 169, 20);
            sprites3[5].drawSprite(screenGraphics, 72, 20, 187, 0, 0, 0);
            drawText(2, 0, new StringBuffer().append(getString(244)).append(" ").append(formatThousands(bonusTime)).toString(), 35, 182, 20);
            sprites3[5].drawSprite(screenGraphics, 97, 20, 200, 0, 0, 0);
            drawText(2, 0, new StringBuffer().append(getString(243)).append(" ").append(gridDepth).toString(), 35, 195, 20);
        }
        // The level is stored zero-based, so level 0 displays as 1, and string 159 + level gives
        // each level its own line.
        drawText(2, 0, new StringBuffer().append(getString(157)).append(" ").append(level + 1).append("\n").append(getString(159 + level)).toString(), 20, 90, 20);

        sprites3[5].drawSprite(screenGraphics, 70, 90, 125, 0, 0, 0);
        // Left edge of frame 71 centred at x 90, used as an x coordinate despite its name; for
        // example a width of 100 gives 40.
        int scoreColumnY = 90 - (sprites3[5].widthOf(71) >> 1);

        // On level 19 the bar is drawn whole without a clip and string 179 replaces 158.
        if (level == 19) {
            sprites3[5].drawSprite(screenGraphics, 71, 90, 125, 0, 0, 0);
            sprites3[5].drawSprite(screenGraphics, 21, 47, 125, 0, 0, 0);
            drawText(2, 0, getString(179), 90, 125, 3);
        } else {
            if (enemyTimer != 0) {
                // The clip width mapX controls how much of frame 71 shows over the empty frame 70.
                setClipRect(scoreColumnY, 0, mapX, 222);
                sprites3[5].drawSprite(screenGraphics, 71, 90, 125, 0, 0, 0);
                // Cancels any horizontal translation so drawFrame draws unshifted, then the offset
                // is reapplied for the rest of the screen.
                screenGraphics.translate(0 - screenGraphics.getTranslateX(), 0);
                drawFrame();
                if (animLimit == 2) {
                    screenGraphics.translate(enemyTimer * animStep2, 0);
                } else {
                    // For example, enemyTimer 1 with animStep2 100 and animLimit other than 2
                    // shifts by -(320 - 100) = -220.
                    screenGraphics.translate(enemyTimer * (-1 * (320 - animStep2)), 0);
                }
            } else {
                setClipRect(scoreColumnY, 0, mapX, 222);
                sprites3[5].drawSprite(screenGraphics, 71, 90, 125, 0, 0, 0);
                drawFrame();
            }
            sprites3[5].drawSprite(screenGraphics, 21, 47, 125, 0, 0, 0);
            drawText(2, 0, getString(158), 90, 125, 3);
        }

        // While flashing, the icon and sliding panel are drawn and the method returns at every
        // scrollTick value.
        if (flashing) {
            sprites3[5].drawSprite(screenGraphics, 25, 195, 100, 0, 0, 0);
            hudLabelPanel.draw();

            if (scrollTick == 0) {
                return;
            } else if (scrollTick == 1) {
                return;
            } else if (scrollTick == 2) {
                return;
            }
        } else if (gamePhase == 0 || gamePhase == 4) {
            sprites3[5].drawSprite(screenGraphics, 25, 195, 100, 0, 0, 0);
        } else if (gamePhase == 2 || gamePhase == 1) {
            raiseFlag(11, false);
            colorGrid[11][1] = pauseTimer;
            sprites3[5].drawSprite(screenGraphics, 23, 195, 100, 0, 0, 0);
            clearFlag(11, false);
        } else {
            hudLabelPanel.draw();
            return;
        }

    }

    /**
     * Advances the results screen one frame: a pending stage end or input takes priority, then the
     * ending countdown, the panel slide, the pause countdown, and finally round updates.
     */
    private static void updateTransition() {
        if (isStageDone()) {
            return;
        }

        // Pending input ends the round at once, skipping every timer below.
        if (isInputPending()) {
            finishRound();
            return;
        }

        // Each call moves endingStep on by one, so startLevel(31) runs on the third call after
        // endingStep becomes 1.
        if (endingStep > 0) {
            if (endingStep == 1) {
                endingStep++;
                return;
            }

            if (endingStep == 2) {
                endingStep++;
                return;
            }

            if (endingStep == 3) {
                startLevel(31);
                endingStep = 0;
                return;
            }
        } else if (flashing) {
            setSoftKeys(-1, -1, false);

            // The first call only arms the slide, so the panel stays still for one frame.
            if (scrollTick == 0) {
                scrollTick = 1;
                return;
            }
            if (scrollTick == 1) {
                // Moves 4 pixels per call regardless of frameDelta, so the slide speed follows the
                // call rate.
                scrollStart += 4;
                hudLabelPanel.x = scrollStart;
                hudLabelPanel.y = 100;
                if (scrollStart > 370) {
                    scrollTick = 2;
                    scrollEnd = 1000;
                    return;
                }
            } else if (scrollTick == 2) {
                scrollEnd -= frameDelta;
                // The sequence only ends when pendingAction2 is 24; with any other value the
                // countdown keeps running below zero and the method keeps returning here.
                if (scrollEnd < 0 && pendingAction2 == 24) {
                    hudLabelPanel.x = 195;
                    hudLabelPanel.y = 100;
                    if (confirmState == 1) {
                        coinSprite3.setFrame(1, 1);
                        coinSprite3.x = 0;
                        coinSprite3.y = 210;
                        confirmState = 0;
                    }
                    flashing = false;
                    pendingAction2 = -1;
                    resetSelection();
                    setState2(0);
                    extraCount = 0;
                    return;
                }
            }
            return;
        } else if (gamePhase < 3) {
            phaseTimer3 += frameDelta;
            // Once more than 1000 units have gone by, the phase is set to 1 and the timer
            // restarts.
            if (phaseTimer3 > 1000) {
                gamePhase = 1;
                phaseTimer3 = 0;
            }
            if (gamePhase == 1) {
                // pauseTimer falls from 500 as phaseTimer3 grows and is clamped at 300 when phase
                // 2 starts.
                pauseTimer = 500 - scaleDown(phaseTimer3 * 102);
                if (pauseTimer <= 300) {
                    playSound(1, 22, false);
                    pauseTimer = 300;
                    phaseTimer3 = 0;
                    gamePhase = 2;
                }
            }

            if (gamePhase == 2) {
                // Same pattern as phase 1, from 300 down to a floor of 100, after which bonusReady
                // allows the bonus step.
                pauseTimer = 300 - scaleDown(phaseTimer3 << 10);
                if (pauseTimer <= 100) {
                    playSound(1, 22, false);
                    pauseTimer = 100;
                    phaseTimer3 = 0;
                    gamePhase = 3;
                    bonusReady = true;
                }
            }

            return;
        } else {

            hudLabelPanel.update(frameDelta);
            if (isInputPending()) {
                finishRound();
                return;
            } else {
                updateRound();
            }
            return;
        }
    }

    /**
     * Adds amount to distanceTravelled, then marks the stage failed when the total passes the
     * current level's threshold.
     */
    private static void addDistance(int amount) {
        distanceTravelled += amount;
        // The threshold test is skipped when scoring is disabled or in hardMode, but the distance
        // is still added.
        if (isScoringDisabled() || hardMode) {
            return;
        }
        // For example, a threshold of 500 and a total of 520 give -20, so stageFailed is set;
        // nothing here clears it again.
        amount = cellOffsets[level] - distanceTravelled;
        if (amount < 0) {
            stageFailed = true;
        }
    }

    // Also fills actionType for each entry of the returned table.
    private static int[] createLevelTable() {
        // The table length comes from levelData[37], which must be at least 4 for type 4 and at
        // least 5 for types 5 to 7, or the writes throw.
        int[] table;
        int firstLegible = (int) levelData[0];
        table = new int[levelData[37]];
        // Only types 4 to 7 are filled; any other value returns a table of zeros and leaves
        // actionType unchanged.
        switch (firstLegible) {
            case 4:
                table[1] = 161;
                actionType[1] = 3;
                table[0] = 1663;
                actionType[0] = 25;
                table[2] = -1 - 98;
                actionType[2] = -1;
                table[3] = 470;
                actionType[3] = 6;
                break;
            case 5:
                table[0] = -1 - 98;
                actionType[0] = -1;
                table[3] = 1358;
                actionType[3] = 26;
                table[1] = 1632 + 11;
                actionType[1] = 25;
                table[4] = 1357;
                actionType[4] = 26;
                table[2] = 1538;
                actionType[2] = 27;
                break;
            case 6:
                table[0] = 1546;
                actionType[0] = 22;
                table[1] = -1 - 98;
                actionType[1] = 18;
                table[2] = 434;
                actionType[2] = 1;
                table[3] = 485;
                actionType[3] = 20;
                table[4] = 182;
                actionType[4] = 4;
                break;
            case 7:
                table[0] = 486;
                actionType[0] = 20;
                table[1] = -1 - 98;
                actionType[1] = 19;
                table[2] = 1613;
                actionType[2] = 25;
                table[3] = 195;
                actionType[3] = 2;
                table[4] = 468;
                actionType[4] = 5;
                break;
        }
        return table;
    }

    /**
     * Picks one of the four message-code arrays by levelData[0], returning the shared array
     * itself, or null for any type other than 4 to 7.
     */
    private static int[] selectLevelTable() {
        int[] table = null;

        switch ((int) levelData[0]) {
            case 4:
                table = messageCodesB;
                break;
            case 5:
                table = messageCodesD;
                break;
            case 6:
                table = messageCodesA;
                break;
            case 7:
                table = messageCodesC;
                break;
        }

        return table;
    }

    /**
     * Finds the current stage slot in levelData, sets each slot sprite's frame from that slot's
     * column, then places the bar.
     */
    private static void layoutSlots() {
        // The last slot whose byte equals 60 wins; if none match, currentStageSlot keeps its
        // earlier value.
        for (int slot = 0; slot < levelData[37]; ++slot) {
            if (levelData[39 + slot] == 60) {
                currentStageSlot = slot;
            }
        }

        // Only currentAnimation is checked, so the six other slot sprites must exist whenever it
        // does.
        if (currentAnimation != null) {
            // Each sprite reads its frame from its own block of levelData, indexed by slot, for
            // example levelData[65 + slot] for slotSprite2.
            currentAnimation.setFrame(levelData[119 + currentStageSlot], -1);
            slotSprite2.setFrame(levelData[65 + currentStageSlot], -1);
            slotSprite3.setFrame(levelData[83 + currentStageSlot], -1);
            slotSprite4.setFrame(levelData[77 + currentStageSlot], -1);
            slotSprite5.setFrame(levelData[131 + currentStageSlot], -1);
            slotSprite6.setFrame(levelData[95 + currentStageSlot], -1);
            slotSprite7.setFrame(levelData[107 + currentStageSlot], -1);
        }
        setBarPositions(194, 210);
    }

    /**
     * Draws the tally screen: item text revealed up to selectedItem, four value rows, and the bar
     * clipped to barValue, with extras chosen by fireMode.
     */
    private static void drawMenuScreen() {
        drawMainMenu();
        screenGraphics.setColor(16759880);
        fillRectangle(8, 9, 225, 20);
        drawText(2, 2, getString(205), 120, 19, 3);

        drawHeader(30);
        drawText(2, 5, getString(97), 13, 36, 6);

        screenGraphics.setColor(1121578);
        fillRectangle(8, 42, 225, 50);

        // A -1 limit makes drawText draw the whole item text, so both branches pass selectedItem
        // through unchanged.
        if (selectedItem != -1) {
            sprites3[2].drawText(screenGraphics, itemNamesText, xCoords, 13, 47, 0, 10, 20, selectedItem);
        } else {
            sprites3[2].drawText(screenGraphics, itemNamesText, xCoords, 13, 47, 0, 10, 20, -1);
        }

        drawHeader(100);
        drawText(2, 5, getString(210), 13, 106, 6);
        screenGraphics.setColor(2111311);
        fillRectangle(8, 112, 225, 78);
        drawText(2, 0, getString(206), 120, 118, 24);
        drawText(2, 0, getString(207), 120, 131, 24);
        drawText(2, 0, getString(208), 120, 144, 24);
        drawText(2, 0, getString(209), 120, 157, 24);
        // Rows are 13 pixels apart from y 118, so row 2 sits at 144.
        for (int i = 0; i < itemsShown; ++i) {
            if (fireMode > 1) {
                drawText(2, 1, itemNames[i], 190, 118 + i * 13, 24);
                drawText(2, 4, new StringBuffer().append("+").append(itemValues[i]).toString(), 195, 118 + i * 13, 20);
            } else if (i != itemsShown - 1) {
                drawText(2, 1, itemNames[i], 190, 118 + i * 13, 24);
                drawText(2, 4, new StringBuffer().append("+").append(itemValues[i]).toString(), 195, 118 + i * 13, 20);
            } else {
                if (hitCount2 > -1) {
                    drawText(2, 1, itemNames[i], 190, 118 + i * 13, 24);
                }
                if (hitCount2 > 0) {
                    drawText(2, 4, new StringBuffer().append("+").append(itemValues[i]).toString(), 195, 118 + i * 13, 20);
                }
            }
        }
        // Left edge of frame 71 centred at x 120, shared by the clip and the step 5 text.
        int barX = 120 - (sprites3[5].widthOf(71) >> 1);

        if (level == 19) {
            sprites3[5].drawSprite(screenGraphics, 70, 120, 200, 0, 0, 0);
            sprites3[5].drawSprite(screenGraphics, 71, 120, 200, 0, 0, 0);
            drawText(2, 1, getString(179), 120, 195, 17);
            clearScreen();
        } else {
            sprites3[5].drawSprite(screenGraphics, 70, 120, 200, 0, 0, 0);
            // Only barValue pixels of the filled frame show, so the bar grows as
            // updateStateMachine raises barValue.
            setClipRect(barX, 0, barValue, 222);
            sprites3[5].drawSprite(screenGraphics, 71, 120, 200, 0, 0, 0);
            clearScreen();
            drawText(2, 1, getString(158), 120, 195, 17);
        }

        if (fireMode == 2) {
            backButton2.draw();
        }
        if (fireMode == 5) {
            drawText(2, 1, getString(201), barX + sprites3[5].widthOf(71), 180, 24);
        }
        if (fireMode == 6) {
            continuePrompt.x = 120;
            continuePrompt.y = 207;
            continuePrompt.draw();
        }
        clearScreen();

    }

    /**
     * Advances the tally one frame: adds frameDelta to rankBase, lets a skip action jump ahead,
     * then runs the timed step for fireMode.
     */
    private static void updateStateMachine() {
        int i;

        rankBase += frameDelta;
        i = findLastNegative();

        if (fireMode == 4 || fireMode == 5) {
            setSoftKeys(6, -1, false);
        } else {
            setSoftKeys(4, -1, false);
        }

        // Actions 11, 19 and 5 skip ahead in every step except 4; in step 6 they leave the screen,
        // and in step 5 they do nothing.
        if ((i == 11 || i == 19 || i == 5) && fireMode != 4) {
            if (fireMode == 6) {
                if (pendingAction2 == 4) {
                    pendingAction2 = -1;
                }
                setState2(0);
            } else if (fireMode < 5) {
                if (fireMode == 0) {
                    selectedItem = -1;
                    fireMode = 1;
                }
                if (fireMode == 1) {
                    // The shown item's value was already added when hitCount2 reached 1, so it is
                    // removed here before the loop adds it back with the rest.
                    if (hitCount2 == 1) {
                        distanceTravelled -= itemValues[itemsShown - 1];

                    }
                    for (int m = itemsShown - 1; m < 4; ++m) {
                        addDistance(itemValues[m]);
                    }

                    int barWidth = sprites3[5].widthOf(71);
                    // Fills the bar by the part of the level span covered; for example offsets
                    // 1000 and 2000 with a total of 1500 give 500 of a 1000 span, made into pixels
                    // by percentOf and applyPercent.
                    barTarget = applyPercent(barWidth, percentOf(distanceTravelled - (level == 0 ? 0 : cellOffsets[level - 1]), cellOffsets[level] - (level == 0 ? 0 : cellOffsets[level - 1])));
                    if (barTarget >= barWidth) {
                        barTarget = barWidth;
                        fullStageFlag = 1;
                    }
                    barValue = barTarget;

                    hitCount2 = 0;
                    itemsShown = 4;
                    fireMode = 2;
                }
                // Steps 2 and 3 fall straight through to 4 in the same call, skipping their
                // 750-unit waits.
                if (fireMode == 2) {
                    fireMode = 3;
                }
                if (fireMode == 3) {
                    fireMode = 4;
                }
                rankBase = 0;
            }
        }

        if (fireMode == 0) {
            if (selectedItem == -1) {
                fireMode = 1;
                rankBase = 0;
                return;
            }
            // One character is revealed per 20 units, keeping the remainder; for example rankBase
            // 45 reveals 2 characters and leaves 5.
            i = rankBase / 20;
            rankBase %= 20;
            selectedItem += i;
            if (selectedItem > itemNamesText.length()) {
                selectedItem = -1;
                return;
            }
        } else if (fireMode == 1) {
            if (barValue < barTarget) {
                int barWidth = sprites3[5].widthOf(71);
                // The width is shifted left 8 bits before dividing by 1800 so small per-unit steps
                // are not lost before scaleDown.
                int step = (barWidth << 8) / 1800;
                step *= frameDelta;
                barValue += scaleDown(step);
                if (barValue > barTarget) {
                    barValue = barTarget;
                    return;
                }

            } else if (rankBase > 400) {
                rankBase = 0;
                ++hitCount2;

                if (hitCount2 == 1) {
                    int barWidth = sprites3[5].widthOf(71);
                    int progress;
                    int range;
                    progress = distanceTravelled - (level == 0 ? 0 : cellOffsets[level - 1]);
                    range = cellOffsets[level] - (level == 0 ? 0 : cellOffsets[level - 1]);
                    barValue = applyPercent(barWidth, percentOf(progress, range));
                    addDistance(itemValues[itemsShown - 1]);
                    barTarget = applyPercent(barWidth, percentOf(distanceTravelled - (level == 0 ? 0 : cellOffsets[level - 1]), range));
                    if (barTarget >= barWidth) {
                        barTarget = barWidth;
                        fullStageFlag = 1;
                    }
                }
                if (hitCount2 > 1) {
                    hitCount2 = 0;
                    ++itemsShown;
                    // Past 4 items the tally ends in step 2 with a sound.
                    if (itemsShown > 4) {
                        itemsShown = 4;
                        fireMode = 2;
                        rankBase = 0;
                        playSound(0, 14, false);
                        return;
                    }
                }
            }
        } else if (fireMode == 2) {
            backButton2.update(frameDelta);
            if (rankBase > 750) {
                fireMode = 3;
                rankBase = 0;
                return;
            }
        } else if (fireMode == 3) {
            if (rankBase > 750) {
                fireMode = 4;
                rankBase = 0;
                return;
            }
        } else if (fireMode == 4) {
            if (rankBase > 400) {
                fireMode = 5;
                rankBase = 0;
                // Step 5 is only used when the bar filled and the level is not 19; otherwise step
                // 6 comes straight after.
                if (fullStageFlag == 0 || level == 19) {
                    fireMode = 6;
                    setSoftKeys(6, -1, false);
                }
            }
            return;
        } else if (fireMode == 5) {
            if (rankBase > 750) {
                fireMode = 6;
                rankBase = 0;
                setSoftKeys(6, -1, false);
                return;
            }
        }
    }

    /**
     * Keeps the shop panel animating until action 11 or 5, then releases sound 16 and returns to
     * state 0.
     */
    private static void updateShopState() {
        setSoftKeys(-1, -1, false);
        hudLabelPanel.update(frameDelta);
        int action = findLastNegative();
        if (action == 11 || action == 5) {
            if (pendingAction2 == 5) {
                pendingAction2 = -1;
            }
            releaseSound(16);
            setState2(0);
        }
    }

    /**
     * Sets up the diagram panel and records the current level as completed, also unlocking extras
     * for certain levels.
     */
    private static void unlockFeature() {
        // The panel is created only once, on the first call, and reused afterwards.
        if (diagramPanel == null) {
            diagramPanel = new Sprite(sprites3[42], 0, 0);
            diagramPanel.setFrame(1, 1);
            diagramPanel.x = 120;
            diagramPanel.y = 124;
        }
        playSound(1, 10, false);
        // With forcedExit set, the sound still plays but no bits are recorded.
        if (!forcedExit) {
            byte levelCopy = level;
            // For example, level 3 sets bit 3, giving deadline | 8; with level at most 19 the
            // shift fits in an int.
            deadline |= 1 << levelCopy;
            if (levelCopy == 2) {
                markUnlocked(1);
            }
            if (levelCopy == 3) {
                markUnlocked(2);
            }
            if (levelCopy == 6) {
                markUnlocked(4);
            }
            if (levelCopy == 4) {
                setFlag(1);
            } else if (levelCopy == 7) {
                setFlag(2);
            } else if (levelCopy == 9) {
                setFlag(3);
            }
        }
    }

    /**
     * Keeps the diagram panel animating until action 11 or 5, so unlockFeature must have created
     * the panel first.
     */
    private static void updateUpgradeState() {
        setSoftKeys(-1, -1, false);
        diagramPanel.update(frameDelta);
        int action = findLastNegative();
        if (action == 11 || action == 5) {
            // forcedExit is cleared only when this request is the pending one.
            if (pendingAction2 == 6) {
                forcedExit = false;
                pendingAction2 = -1;
            }
            setState2(0);
        }
    }

    /**
     * Tests bit flag of deadline; Java uses only the low 5 bits of the shift count, so flag 32
     * tests bit 0.
     */
    private static boolean isFlagSet3(int flag) {
        if ((deadline & (1 << flag)) == (1 << flag)) {
            return true;
        }
        return false;
    }

    /**
     * Setting a bit that is already set leaves difficulty unchanged.
     */
    private static void setFlag(int flag) {
        difficulty |= 1 << flag;
    }

    /**
     * Mode 0 starts a fade with a 4000 delay and picks subState 15 when difficulty2 is 4 or 8,
     * else 0; any other mode has no delay, resets cursorX and uses subState 5.
     */
    private static void setMode(int mode) {
        gameMode = mode;
        if (gameMode == 0) {
            startFade(255, -16777216, 0);
            if (difficulty2 == 4 || difficulty2 == 8) {
                delayMillis = 4000;
                subState = 15;
            } else {
                delayMillis = 4000;
                subState = 0;
            }
        } else {
            delayMillis = 0;
            cursorX = 0;
            subState = 5;
        }
    }
}
