/*
 * Runs a small script interpreter and keeps a set of byte ring buffers, with every piece of state
 * held in static fields that all methods share. runScript steps through one row of animTable,
 * picked by pendingKey, starting at scriptPos. Each instruction is an opcode followed by zero, one
 * or two operands, and most opcodes change sprites, counters, flags or the screen state directly.
 * An instruction that has to wait stores a wait code in pendingAction2, which stops the loop, so
 * runScript has to be called again and again until it returns true. The ring helpers each write
 * into their own fixed region of ringBuffer with their own write index and fill count.
 * readRingByte passes a slice of that buffer to transformByte.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Every field and method is static, so all instances share one script position, one ring buffer
 * and one set of counters.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int ticks;
    private static boolean paused;
    private static int quality;
    private static String[] textLines;
    private static int startY;
    private static int lineEnd;
    private static byte[] frameData;
    private static short[] shortData;
    private static int scrollY;
    private static int bonusCount;
    private static int scrollX;
    private static int selection;
    private static int menuIndex;
    private static int elapsed;
    private static int delay;
    private static int holdTime;
    /**
     * Takes the two operands of opcode 2 through setAnim.
     */
    private static Sprite angleDelta;
    private static int gameState;
    private static boolean dialogDone;
    private static int startTime;
    private static int menuState;
    private static byte[] levelData;
    private static String[] stringTable;
    private static int unlockStep;
    private static boolean barDone;
    private static byte mode;
    /**
     * A -1 in pendingKey or scriptPos means no script is running; runScript then returns true at
     * once.
     */
    private static int[][] gridTable;
    private static Sprite[] sprites2;
    private static int cursorState;
    private static int phase;
    private static short[] gridCells2;
    private static int loadingStep;
    private static boolean scriptRunning;
    private static boolean autoPlay;
    private static boolean gameOver;
    private static byte bestLap;
    private static byte animTick;
    private static byte hintFlag;
    private static String startMessage;
    private static String footerText2;
    private static boolean crossFlag;
    private static Sprite hudLabelPanel;
    private static byte resumeId;
    private static short cursorIndex;
    private static short bonusValue;
    private static int distanceTravelled;
    private static byte level;
    private static boolean flashing;
    private static int[] cellOffsets;
    private static boolean bonusActive;
    private static boolean hasWon;
    private static boolean hasLost;
    private static int fireMode;
    private static int hitCount2;
    private static String itemNamesText;
    private static int missCount;
    private static int itemsShown;
    private static int rankBase;
    private static int[] itemValues;
    private static String[] itemNames;
    private static int fullStageFlag;
    private static int barValue;
    private static int barTarget;
    private static int offsetD;
    private static boolean forcedExit;
    private static Sprite hudCoins;
    private static Sprite coinSprite2;
    private static Sprite earlyPanel;
    private static Sprite blueSprite;
    private static int cooldown;
    private static int hintTimer;
    private static int flashTimer;
    private static int flashTimer2;
    private static int lastSelected;
    private static int flagA;
    private static int flagB;
    private static int iconIndex;
    private static int animPhase;
    private static int alpha;
    private static boolean bagOpen;
    private static int dialogState;
    private static boolean menuActive;
    /**
     * One row per script. Each row is a flat run of opcodes, each followed by its operands, read
     * from scriptPos onward.
     */
    private static short[][] animTable;
    /**
     * Selects the animTable row that runScript executes.
     */
    private static int pendingKey;
    /**
     * Index of the next opcode in the current row. The loop advances it by one plus the operand
     * count of each instruction.
     */
    private static int scriptPos;
    /**
     * Wait code. -1 means the script is free to run. Any other value stops the instruction loop
     * until it goes back to -1.
     */
    private static int pendingAction2;
    /**
     * Countdown for wait code 0. Opcode 12 sets it and runScript reduces it by frameDelta on each
     * call.
     */
    private static int tapIndexD;
    /**
     * Holds four ring regions: 0..4, 5..14, 15..22 and 23..32. It must be at least 33 bytes long
     * before pushRingC writes at index 32.
     */
    private static byte[] ringBuffer;
    /**
     * Write indices of the four rings. keyB, keyC and keyD must already lie inside their own
     * region, because the wrap formulas only map an in-range index to the next one.
     */
    private static int keyA;
    private static int keyB;
    private static int keyC;
    private static int keyD;
    /**
     * Fill counts of the four rings, each capped at its ring size. fontSize serves as the count
     * for the 8-byte ring.
     */
    private static int keyE;
    private static int keyF;
    private static int fontSize;
    private static int keyH;
    /**
     * Bit mask. Opcodes 4 and 13 set every bit, opcode 54 clears all of them, and opcode 5 clears
     * a single bit.
     */
    private static int flagMask;
    private static int difficulty2;
    private static byte keyCode;
    private static Sprite bottomPanel;
    private static Sprite bonusSprite;
    private static int colIndex;
    private static int gamePhase;
    private static boolean altFlag;
    private static boolean musicPlaying;
    private static byte arrowRight;
    private static byte arrowDown;
    private static String playerName;
    private static Sprite2[] sprites3;
    private static int subState;
    static boolean enabled;
    private static int frameDelta;

    // Runs the current script until it finishes or has to wait; returns true once it is done
    private static boolean runScript() {
        // Checking this first keeps the animTable lookups below from ever using -1 as an index.
        if (pendingKey == -1 || scriptPos == -1) return true;
        int advance;
        // Deals with a pending wait before any new instruction runs. Only wait code 0 can end
        // here. Every other code keeps this method returning false until the code is cleared
        // elsewhere.
        if (pendingAction2 != -1) {
            switch (pendingAction2) {
                case 0:
                    setSoftKeys(-1, 9, false);
                    // Example: tapIndexD is 30 and frameDelta is 10. Calls one and two leave 20
                    // and then 10, and both return false. Call three reaches 0, so the wait ends
                    // and the script carries on in the same call.
                    tapIndexD -= frameDelta;
                    if (tapIndexD > 0) return false;
                    break;
                default:
                    return false;
            }
            // Both fields are reset together so that the loop below can run again.
            tapIndexD = -1;
            pendingAction2 = -1;
        }
        
        if (animTable == null) return false;
        
        // The loop stops at the end of the row, or as soon as an opcode sets a wait code, so one
        // call can run many instructions in a row. Operands are read with no bounds check, so a
        // row has to hold every operand of its last instruction, or the read throws
        // ArrayIndexOutOfBoundsException.
        while (scriptPos < animTable[pendingKey].length && pendingAction2 == -1) {
            // Opcodes that never set advance take no operands. Opcodes with no case, such as 18,
            // 26 and 42, are skipped as single-slot instructions.
            advance = 0;
            switch (animTable[pendingKey][scriptPos]) {
                case 0:
                    advance = 1;
                    pendingAction2 = animTable[pendingKey][scriptPos + 1];
                    // If wait code 6 is requested when level is above 10, the wait is dropped and
                    // the script keeps running.
                    if (pendingAction2 == 6 && level > 10 && pendingAction2 == 6) {
                        pendingAction2 = -1;
                    }
                    break;
                case 1: {
                    advance = 2;
                    int textId1 = animTable[pendingKey][scriptPos + 1];
                    short style = animTable[pendingKey][scriptPos + 2];
                    byte boxStyleIdx;
                    // Box style depends on the style operand: 0 for styles 0 and 7, 1 for styles 5
                    // and 6, and 2 for every other style.
                    if (style == 0 || style == 7) {
                        boxStyleIdx = 0;
                    } else if (style == 5 || style == 6) {
                        boxStyleIdx = 1;
                    } else {
                        boxStyleIdx = 2;
                    }
                    byte boxAnimIdx;
                    if (style == 0) {
                        boxAnimIdx = 0;
                    } else if (style == 1 || style == 5) {
                        boxAnimIdx = 3;
                        menuActive = false;
                        cooldown++;
                        int spriteAnimRow = (style == 1) ? 194 : 46;
                        Sprite icon = hudCoins;
                        icon.x = spriteAnimRow;
                        icon.y = 209;
                    } else if (style == 3 || style == 6) {
                        boxAnimIdx = 3;
                        flashTimer++;
                        int spriteAnimRow = (style == 3) ? 194 : 46;
                        Sprite icon = earlyPanel;
                        icon.x = spriteAnimRow;
                        icon.y = 209;
                    } else if (style == 4) {
                        boxAnimIdx = 3;
                        hintTimer++;
                        Sprite icon = coinSprite2;
                        icon.x = 194;
                        icon.y = 209;
                    } else if (style == 7) {
                        boxAnimIdx = 5;
                    } else {
                        boxAnimIdx = 2;
                    }
                    // Show popup message box with optional item icon and text
                    showMessage(-1, formatArgs(getString(textId1), new String[] {playerName, startMessage, footerText2}), boxStyleIdx, boxAnimIdx);
                    // Wait code 1 holds the script here while the message box is showing.
                    pendingAction2 = 1;
                    break;
                }
                case 2: {
                    advance = 2;
                    int dx = animTable[pendingKey][scriptPos + 1];
                    int dy = animTable[pendingKey][scriptPos + 2];
                    angleDelta.setAnim(dx, dy);
                    break;
                }
                case 3: {
                    advance = 2;
                    int animIdx = animTable[pendingKey][scriptPos + 1];
                    int animDuration = animTable[pendingKey][scriptPos + 2];
                    bottomPanel.playAnim(animIdx, animDuration, true);
                    break;
                }
                case 4:
                    flagMask = -1;
                    break;
                case 5: {
                    advance = 1;
                    int shift = animTable[pendingKey][scriptPos + 1];
                    // Example: shift 3 clears bit 8, so a flagMask of -1 becomes -9.
                    flagMask &= ~(1 << shift);
                    break;
                }
                case 6: {
                    advance = 1;
                    int phaseId1 = animTable[pendingKey][scriptPos + 1];
                    setStage(phaseId1);
                    break;
                }
                case 7: {
                    advance = 1;
                    int stageId = animTable[pendingKey][scriptPos + 1];
                    markDone(stageId);
                    break;
                }
                // Sets up the results screen: it resets the stage counters, fills the progress
                // bar, builds the four result rows in itemValues and itemNames, and picks the
                // result animation.
                case 8: {
                    setState2(11);
                    setFlag(0);
                    levelData[401] = 0;
                    flagMask = -1;
                    fireMode = 0;
                    hitCount2 = 0;
                    fullStageFlag = 0;
                    missCount = 0;
                    barValue = 0;
                    barTarget = 0;
                    // Distance at the start of the stage. level 0 uses 0 so that cellOffsets is
                    // never read at index -1.
                    int targetDist = level == 0 ? 0 : cellOffsets[level - 1];
                    int currentStageDist = distanceTravelled - targetDist;
                    int distDiff = cellOffsets[level] - targetDist;
                    // Example: level 2, cellOffsets {50, 100, 300} and distanceTravelled 150. The
                    // stage covers 50 of 200, and percentOf and applyPercent scale that share
                    // against sprites3[5].getValue(71).
                    barTarget = barValue = applyPercent(sprites3[5].getValue(71), percentOf(currentStageDist, distDiff));
                    fullStageFlag = 0;
                    hasWon = false;
                    hasLost = false;
                    itemsShown = 1;
                    rankBase = 0;
                    int textId = 318;
                    itemNamesText = format(getString(textId), startMessage);
                    sprites3[2].setMode(1);
                    short[] textLayout = sprites3[2].loadLayout(itemNamesText, 219);
                    // gridCells2 gets a fresh array sized to the layout, so the copy below always
                    // fits exactly.
                    gridCells2 = new short[textLayout.length];
                    copyArray(textLayout, 0, gridCells2, 0, gridCells2.length);
                    ++cursorIndex;
                    if (animTick == 1) {
                        hasLost = true;
                        ++bonusValue;
                    }
                    // hasWon is set to true at this point, so the anim chosen next is 0 when
                    // animTick was 1 and 1 otherwise.
                    hasWon = true;
                    if (hasLost) {
                        bonusSprite.playAnim(0, -1, true);
                    } else if (!hasWon && !hasLost) {
                        bonusSprite.playAnim(2, -1, true);
                    } else {
                        bonusSprite.playAnim(1, -1, true);
                    }
                    Sprite resultSprite = bonusSprite;
                    resultSprite.x = 120;
                    resultSprite.y = 151;
                    itemValues = new int[4];
                    int timeUsed = offsetD - startTime;
                    int maxTime = 604800000;
                    int remainingTime = maxTime - timeUsed;
                    // Both the remaining time and 6048000 are scaled down by 100 from maxTime, so
                    // the share fed to percentOf is remainingTime against maxTime. The result is
                    // then inverted by subtracting it from 100.
                    int timePercent = applyPercent(100, 100 - percentOf(remainingTime / 100, 6048000));
                    // Keeps the time row at no more than 100.
                    int timeBonusValue = Math.min(timePercent, 100);
                    itemValues[0] = hasWon ? 100 : 0;
                    itemValues[1] = hasLost ? 100 : 0;
                    itemValues[2] = timeBonusValue;
                    itemValues[3] = bestLap;
                    itemNames = new String[4];
                    String wonLabel;
                    if (hasWon) {
                        wonLabel = getString(7);
                    } else {
                        wonLabel = getString(8);
                    }
                    itemNames[0] = wonLabel;
                    String lostLabel;
                    if (hasLost) {
                        lostLabel = getString(7);
                    } else {
                        lostLabel = getString(8);
                    }
                    itemNames[1] = lostLabel;
                    // Elapsed time within the week, as days and hours
                    int weekTime = timeUsed % 604800000;
                    // Example: timeUsed 90000000 gives days 1 and hours (90000000 - 86400000) /
                    // 3600000 = 1.
                    int days = weekTime / 86400000;
                    int hours = (weekTime - days * 86400000) / 3600000;
                    itemNames[2] = new StringBuffer().append(days).append(" ").append(getString(211)).append(" ").append(hours).append(" ").append(getString(212)).toString();
                    // Example: bestLap 25 is not above 40 but is above 20, so the row uses string
                    // 203.
                    if (bestLap > 40) {
                        itemNames[3] = getString(202);
                    } else if (bestLap > 20) {
                        itemNames[3] = getString(203);
                    } else {
                        itemNames[3] = getString(204);
                    }
                    // While bonusActive, the time row is raised to one more than the distance left
                    // before cellOffsets[0], less the other three row values, whenever that amount
                    // is larger.
                    if (bonusActive) {
                        int maxScore = cellOffsets[0] - distanceTravelled;
                        maxScore = maxScore - itemValues[0] - itemValues[1] - itemValues[3];
                        if (maxScore > itemValues[2]) {
                            itemValues[2] = maxScore + 1;
                        }
                    }
                    subState = 0;
                    break;
                }
                case 9:
                    setState2(22);
                    // The panel is built once and reused, so running this opcode again only
                    // restarts its anim.
                    if (hudLabelPanel == null) {
                        hudLabelPanel = new Sprite(sprites3[5], 0, 0);
                    }
                    hudLabelPanel.setAnim(0, -1);
                    pendingAction2 = 5;
                    break;
                case 10:
                    // Above level 10 this opcode does nothing and the script continues without
                    // waiting.
                    if (level <= 10) {
                        setState2(23);
                        unlockFeature();
                        pendingAction2 = 6;
                    }
                    break;
                case 11:
                    phase = 1;
                    hintFlag = 1;
                    setState2(3);
                    updateCursor();
                    break;
                case 12: {
                    advance = 1;
                    // The delay is counted down at the top of this method under wait code 0.
                    int tapDelay = animTable[pendingKey][scriptPos + 1];
                    tapIndexD = tapDelay;
                    pendingAction2 = 0;
                    break;
                }
                case 13:
                    gamePhase = 1;
                    flagMask = -1;
                    break;
                case 14:
                    // level stops at 19, and the sound only restarts when level actually rose.
                    if (level < 19) {
                        ++level;
                        restartSound(16, false);
                    }
                    break;
                case 15:
                    ++keyCode;
                    break;
                case 16:
                    ++difficulty2;
                    // difficulty2 stops at 20.
                    if (difficulty2 > 20) {
                        difficulty2 = 20;
                    }
                    break;
                case 17:
                    pendingAction2 = 16;
                    phase = 1;
                    setState2(3);
                    updateCursor();
                    break;
                case 19:
                    mode = 1;
                    break;
                case 20:
                    mode = 2;
                    break;
                case 21:
                    bottomPanel.playAnim(0, -1, true);
                    break;
                case 22:
                    musicPlaying = true;
                    break;
                case 23:
                    flashTimer2++;
                    blueSprite.playAnim(0, 1, true);
                    break;
                case 24:
                    startCursorA();
                    setCursorPos(28, 172);
                    break;
                case 25:
                    startCursorA();
                    setCursorPos(195, 183);
                    break;
                case 27:
                    pendingAction2 = 18;
                    autoPlay = true;
                    setState2(19);
                    // Loads the level given by the current difficulty2, so any earlier opcode 16
                    // steps take effect here.
                    loadLevel(difficulty2);
                    break;
                case 28:
                    setState2(24);
                    initMenu();
                    break;
                case 29:
                    dialogDone = false;
                    break;
                case 30:
                    dialogDone = true;
                    break;
                case 31:
                    lastSelected = 500;
                    pendingAction2 = 23;
                    break;
                case 32:
                    flashing = true;
                    phase = 2;
                    setState2(3);
                    updateCursor();
                    pendingAction2 = 24;
                    break;
                case 33:
                    flagA = 1;
                    break;
                case 34:
                    resumeId = 0;
                    phase = 2;
                    setState2(3);
                    updateCursor();
                    break;
                case 35:
                    sprites2[0].playAnim(2, 1, true);
                    pendingAction2 = 28;
                    break;
                case 36:
                    sprites2[0].playAnim(3, 1, true);
                    pendingAction2 = 28;
                    break;
                case 37:
                    sprites2[0].playAnim(4, 1, true);
                    pendingAction2 = 28;
                    break;
                case 38:
                    flagB = 1;
                    pendingAction2 = 29;
                    break;
                case 39:
                    crossFlag = true;
                    pendingAction2 = 30;
                    phase = 1;
                    setState2(3);
                    updateCursor();
                    break;
                case 40:
                    hintFlag = 0;
                    break;
                case 41:
                    gameOver = true;
                    setState2(24);
                    initMenu();
                    break;
                case 43:
                    sprites2[0].playAnim(1, 1, true);
                    pendingAction2 = 35;
                    break;
                case 44:
                    sprites2[0].playAnim(3, 1, true);
                    pendingAction2 = 36;
                    break;
                case 45:
                    sprites2[0].playAnim(6, 1, true);
                    pendingAction2 = 37;
                    break;
                case 46: {
                    // Opcodes 46 to 48 do the same thing for different sprites: they move one icon
                    // to x 480, y 210, set an alpha of 255 on one sprites3 entry, and wait on code
                    // 39.
                    animPhase = -1;
                    iconIndex = 480;
                    Sprite coinIcon = hudCoins;
                    coinIcon.x = iconIndex;
                    coinIcon.y = 210;
                    pendingAction2 = 39;
                    menuActive = false;
                    cooldown++;
                    alpha = 255;
                    sprites3[16].setAlpha(alpha);
                    break;
                }
                case 47: {
                    animPhase = -1;
                    iconIndex = 480;
                    Sprite panelIcon = earlyPanel;
                    panelIcon.x = iconIndex;
                    panelIcon.y = 210;
                    pendingAction2 = 39;
                    flashTimer++;
                    alpha = 255;
                    sprites3[59].setAlpha(alpha);
                    break;
                }
                case 48: {
                    animPhase = -1;
                    iconIndex = 480;
                    Sprite coinIcon2 = coinSprite2;
                    coinIcon2.x = iconIndex;
                    coinIcon2.y = 210;
                    pendingAction2 = 39;
                    hintTimer++;
                    alpha = 255;
                    sprites3[64].setAlpha(alpha);
                    break;
                }
                case 49:
                    bagOpen = true;
                    pendingAction2 = 40;
                    break;
                case 50:
                    dialogState = 1;
                    pendingAction2 = 42;
                    break;
                case 51:
                    altFlag = true;
                    break;
                case 52:
                    barDone = true;
                    break;
                case 53:
                    altFlag = false;
                    break;
                case 54:
                    flagMask = 0;
                    break;
                case 55:
                    setSoftKeys(-1, 9, false);
                    arrowDown = 0;
                    break;
                case 56:
                    setSoftKeys(10, 9, false);
                    arrowDown = 1;
                    break;
                case 57:
                    clearSlot(1);
                    clearSlot(2);
                    clearSlot(3);
                    // bonusCount only changes from 0 to 1, so refreshState runs only when the
                    // count was 0 before.
                    if (bonusCount == 0) {
                        bonusCount = 1;
                        refreshState();
                    }
                    break;
                case 58: {
                    int result = Platform.pattern();
                    // A result of -1 from Platform.pattern leaves the state as it is and the
                    // script continues.
                    if (result != -1) {
                        setState2(27);
                        showLoading();
                    }
                    break;
                }
                case 59:
                    keyCode = 4;
                    break;
                case 60: {
                    menuActive = false;
                    cooldown++;
                    Sprite coinIcon = hudCoins;
                    coinIcon.x = 194;
                    coinIcon.y = 209;
                    String[] rndCardParams = new String[] {playerName, startMessage, footerText2};
                    // The text id is 257 plus whatever randomRange returns for the range 0 to 4.
                    int textId1 = 257 + randomRange(0, 4);
                    String msg1 = formatArgs(getString(textId1), rndCardParams);
                    showMessage(-1, msg1, 2, 3);
                    pendingAction2 = 1;
                    break;
                }
                case 61:
                    saveGame();
                    refreshState();
                    break;
                case 62:
                    colIndex = 0;
                    break;
                case 63:
                    forcedExit = true;
                    setState2(23);
                    // Does the same as opcode 10 but ignores level, and also sets forcedExit.
                    unlockFeature();
                    pendingAction2 = 6;
                    break;
                case 64:
                    sprites2[0].playAnim(16, 1, true);
                    // Stores the sprite's frame right after anim 16 starts, cut down to a byte.
                    arrowRight = (byte) sprites2[0].frame;
                    cooldown++;
                    hudCoins.playAnim(5, 1, true);
                    pendingAction2 = 43;
                    break;
                case 65: {
                    menuActive = false;
                    cooldown++;
                    Sprite coinIcon = hudCoins;
                    coinIcon.x = 194;
                    coinIcon.y = 209;
                    String[] rndCardParams2 = new String[] {playerName, startMessage, footerText2};
                    int textId1 = 263 + randomRange(0, 2);
                    String msg2 = formatArgs(getString(textId1), rndCardParams2);
                    showMessage(-1, msg2, 2, 3);
                    pendingAction2 = 1;
                    break;
                }
                case 66: {
                    menuActive = false;
                    cooldown++;
                    Sprite coinIcon = hudCoins;
                    coinIcon.x = 194;
                    coinIcon.y = 209;
                    String[] rndCardParams3 = new String[] {playerName, startMessage, footerText2};
                    String msg3 = formatArgs(getString(266), rndCardParams3);
                    showMessage(-1, msg3, 2, 3);
                    pendingAction2 = 1;
                    break;
                }
                default:
                    break;
            }
            
            // The extra 1 steps past the opcode itself. Example: opcode 1 has two operands, so
            // scriptPos moves on by 3.
            scriptPos += advance + 1;
        }
        
        // When the row is used up, both indices go back to -1 so that later calls return true
        // straight away.
        if (scriptPos >= animTable[pendingKey].length) {
            pendingKey = -1;
            scriptPos = -1;
            menuActive = false;
            return true;
        } else {
            return false;
        }
    }

    // Ring of 5 bytes at the start of the buffer; zero bytes are skipped
    private static void writeRingBytes(byte[] data) {
        // Writes each non-zero byte into slots 0..4 in order and overwrites the oldest once the
        // ring is full. Example: {3, 0, 7} writes 3 and 7 and moves keyA on by 2.
        for (int idx = 0; idx < data.length; idx++) {
            if (data[idx] != 0) {
                ringBuffer[keyA] = data[idx];
                keyA = (keyA + 1) % 5;
                keyE = Math.min(5, keyE + 1);
            }
        }
    }

    // Ring of 10 bytes starting at index 5
    private static void pushRingA(int val) {
        ringBuffer[keyB] = (byte) val;
        // Example: keyB 14 gives (14 + 1 - 5) % 10 + 5 = 5, so it wraps back to the start of the
        // region.
        keyB = (keyB + 1 - 5) % 10 + 5;
        keyF = Math.min(10, keyF + 1);
    }

    // Ring of 8 bytes starting at index 15
    private static void pushRingB(int val) {
        ringBuffer[keyC] = (byte) val;
        // Example: keyC 22 gives (22 + 1 - 15) % 8 + 15 = 15, back at the start of the region.
        keyC = (keyC + 1 - 15) % 8 + 15;
        fontSize = Math.min(8, fontSize + 1);
    }

    // Ring of 10 bytes starting at index 23, stored shifted by 127
    private static void pushRingC(int val) {
        // Values from 0 to 254 map to -127..127 with no byte wraparound. Example: 200 is stored as
        // 73.
        ringBuffer[keyD] = (byte) (val - 127);
        // Example: keyD 32 gives (32 + 1 - 23) % 10 + 23 = 23.
        keyD = (keyD + 1 - 23) % 10 + 23;
        keyH = Math.min(10, keyH + 1);
    }

    /**
     * Copies length bytes of ringBuffer, starting at index remaining, into a new array that has
     * one extra slot, and passes that array to transformByte with field, bufStart and adj. It
     * returns the extra last slot. That slot starts at 0, and when length is 0 nothing is copied
     * and it is the only slot.
     */
    private static byte readRingByte(int field, int bufStart, int remaining, int length, int adj) {
        byte[] partialBytes = new byte[length + 1];
        if (length > 0) {
            copyArray(ringBuffer, remaining, partialBytes, 0, length);
        }
        transformByte(field, bufStart, partialBytes, length, adj);
        return partialBytes[partialBytes.length - 1];
    }
}
