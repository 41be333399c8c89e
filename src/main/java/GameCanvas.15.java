/*
 * Runs a tabbed menu screen on a Canvas, with every piece of state held in static fields that all
 * the methods share. enterScreen sets up the fields for the current phase, handleKeyInput changes
 * phase and starts a slide transition, and advanceTransition2 moves that transition forward.
 * drawMainMenu and drawOptionsScreen paint the result. Phases 0 to 2 are three tabs. Phases 4 to 7
 * are detail pages. When the phase changes, enterScreen has to run before the new page is drawn.
 * Every drawing call goes through globalGraphics, so it must be set before any draw method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method here is static, so all instances share one menu state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int menuState;
    private static int previousMenuState;
    private static boolean isPaused;
    private static int tickCount;
    private static int frameCount;
    private static int loadProgress;
    private static byte[] resourceData;
    private static int keyCode;
    private static int keyRepeat;
    private static boolean soundEnabled;
    private static int stageNumber;
    private static int scoreValue;
    private static int livesLeft;
    private static int bonusScore;
    private static int timeLeft;
    private static int highScore;
    private static int menuTimer;
    private static int animFrame;
    private static int stateTicks;
    private static boolean vibrationEnabled;
    private static int[] flagWords;
    private static String[] stringTable;
    private static int[] eventTriggers;
    private static short[][] gridLayouts;
    private static int[] eventFlags;
    private static int selectionIndex;
    private static short[] lookupTable;
    private static int listScroll;
    private static short[] keyBuffer;
    private static boolean transitionActive;
    private static int blinkTimer;
    /**
     * Current page: 0 to 2 are the tabs that handleKeyInput cycles through, and 4 to 7 are pages
     * that enterScreen prepares. drawMainMenu draws the tab strip only while this is below 4.
     */
    private static int phase;
    private static short[] gridCells2;
    private static byte bitmapData;
    private static byte downIconState;
    private static Sprite mainMenu;
    /**
     * Time accumulated from frameDelta since beginTransition; advanceTransition2 scales it into
     * animStep2.
     */
    private static int bombX;
    /**
     * Transition progress; the transition ends once this reaches 320.
     */
    private static int animStep2;
    /**
     * Phase the running transition started from.
     */
    private static int animLimit;
    /**
     * Phase the running transition is moving to.
     */
    private static int enemyCount2;
    /**
     * Transition direction: 0 means no transition, -1 means moving to the next tab, 1 means moving
     * to the previous tab. While it is nonzero, handleKeyInput ignores keys.
     */
    private static int enemyTimer;
    /**
     * Selected row on the options page: 0 to 4 are entry rows and 5 is the button row. enterScreen
     * phase 4 steps it back by 10.
     */
    private static int codeCursor;
    /**
     * Value per options row: a negative value draws a locked box with no text, 0 draws string 130,
     * and a positive value v draws string levelNames[row] + v.
     */
    private static byte[] codeInput;
    /**
     * Result marker per row, shown as an outline only when bonusCount3 is 1: a value of 1 uses one
     * outline colour, and any other non-negative value uses the other.
     */
    private static byte[] codeStatus;
    /**
     * Options sub-page: 0 is the row list, 1 is the progress bar, 2 is the result count message.
     */
    private static int phaseId;
    private static int pageOffset;
    private static int pageChoice;
    /**
     * Index map into gridLayouts. It is filled with 0..n-1 the first time phase 4 is entered and
     * is kept afterwards.
     */
    private static int[] candidateList;
    private static int candidateCount;
    private static int cursorPixelY;
    private static Sprite cursorSprite5;
    private static Sprite codeSprite;
    private static Sprite detailMenu;
    private static int detailKind;
    private static int bonusCount3;
    private static int[] levelNames;
    private static byte[] currencyCodes;
    private static byte coinCount;
    private static byte currencyCount;
    private static byte gemCount;
    private static int scoreDelta;
    private static int totalCurrency;
    private static int idleTimer2;
    private static int menuSubMode;
    private static Sprite listCursor;
    private static int waitTicks;
    private static boolean optionFlag;
    private static int menuMode;
    private static int entryIndex;
    private static int selectedLevel;
    private static Sprite levelMenu;
    private static int answerIndex;
    private static int choiceIndex3;
    private static int confirmIndex;
    private static int confirmTimer;
    private static int confirmLimit;
    private static String bodyText;
    private static Sprite briefingMenu;
    private static Sprite backButton;
    private static int briefingTick;
    private static int briefingLevel;
    private static String footerText;
    private static boolean doorsReady;
    private static Sprite endMenu;
    private static int introTimer;
    private static byte wonId;
    private static int introOffset;
    private static String inputText;
    private static byte creditsId;
    private static String startMessage;
    private static String endMessage;
    private static int caretTick;
    private static int itemTimer;
    private static boolean hasMore;
    private static int inputStage;
    private static int dialogTimer;
    private static int dialogFade;
    private static Sprite noticeMenu;
    private static int noticeTimer;
    private static Sprite endSprite;
    private static boolean crossFlag;
    private static int noticeOffset;
    private static int noticeStep;
    private static Sprite hudLabelPanel;
    private static int barDelay;
    private static int barTick;
    private static byte scrollMode;
    private static int distanceTravelled;
    private static byte soundBank;
    private static boolean flashing;
    private static int scrollStart;
    private static int scrollEnd;
    private static int scrollTick;
    private static int[] cellOffsets;
    private static int rankStep;
    private static int rankGap;
    private static int mapX;
    private static int exitCode;
    private static boolean bonusReady;
    private static Sprite earlyPanel;
    private static int pendingAction2;
    private static int flagMask;
    private static int difficulty2;
    private static SpriteSheet[] sprites3;
    private static int screenState;
    /**
     * Shared Graphics used by every draw helper; it must be non-null before any drawing method is
     * called.
     */
    public static Graphics globalGraphics = null;
    static int archiveIndex;
    /**
     * Elapsed time for the current frame; it is added into the transition time and passed to
     * sprite updates.
     */
    private static int frameDelta;

    private static void drawMainMenu() {
        clearScreen();
        drawMenuPanel("", false);
        clearScreen();
        // Draws frame 0 of sheet 5 centred at x 120 as the page background.
        sprites3[5].paintFrame(globalGraphics, 0, 120, 105, 0, 0, 0);
        // Restricts later drawing to the inner panel, x 7 to 234 and y 7 to 208.
        drawFrame();
        String label;
        // The tab strip and title appear only for these screen states; in any other state only the
        // background is drawn.
        if (screenState == 5 || screenState == 13 || screenState == 14 || screenState == 21 || screenState == 25 || screenState == 15 || screenState == 16) {
            if (phase < 4) {
                globalGraphics.setColor(1121578);

                // Unselected tabs get a box plus the even icon frame 2*tab+2, at x = 31 + 75*tab,
                // which gives 31, 106 and 181. Tab 0 appears only after event 21 and tab 1 only
                // after event 22, the same rules handleKeyInput uses when cycling.
                for(int tab = 0; tab < 3; ++tab) {
                    if (tab != phase && (tab != 0 || isEventDone(21)) && (tab != 1 || isEventDone(22))) {
                        fillRectangle(31 + tab * 75, 7, 24, 24);
                        sprites3[5].paintFrame(globalGraphics, 1 + ((tab << 1) + 1), 31 + tab * 75 + 12, 19, 0, 0, 0);
                    }
                }

                // The selected tab is drawn at its centre, for example phase 1 gives 31 + 75 + 12
                // = 118. It uses highlight frame 75 and the odd icon frame 1 + 2*phase, so
                // selected and unselected icons come from neighbouring frames.
                int tabX = 31 + phase * 75 + 12;
                sprites3[5].paintFrame(globalGraphics, 75, tabX, 19, 0, 0, 0);
                sprites3[5].paintFrame(globalGraphics, 1 + (phase << 1), tabX, 19, 0, 0, 0);
                sprites3[5].paintFrame(globalGraphics, 76, 120, 31, 0, 0, 0);
                drawSeparator(44);
                drawText(4, 1, getString(93 + phase), 120, 38, 3);
                // The mainMenu cursor is drawn only when tab switching is possible; handleKeyInput
                // moves it over the selected tab.
                if (isEventDone(22)) {
                    mainMenu.draw();
                }
            } else {
                // Detail pages (phase 4 and above) draw a header line instead of tabs.
                drawSeparator(44);
                label = "";
                // Kinds 1 and 2 add a left-pointing marker, a box with a triangle tip, labelled
                // 144 or 145. Kind 2 uses 144 only when exactly one candidate exists.
                if (detailKind == 1 || detailKind == 2) {
                    globalGraphics.setColor(29909);
                    fillRectangle(25, 13, 50, 30);
                    globalGraphics.fillTriangle(25, 13, 25, 42, 17, 28);
                    if (detailKind == 1) {
                        label = getString(144);
                    } else if (candidateCount == 1) {
                        label = getString(144);
                    } else {
                        label = getString(145);
                    }

                    drawText(2, 1, label, 25, 28, 6);
                }

                if (detailKind == 0) {
                    label = getString(141);
                } else if (detailKind == 1) {
                    label = getString(142);
                } else if (detailKind == 2) {
                    label = getString(143);
                }

                // Any exception from drawing the title is discarded, so the icon below is still
                // painted.
                try {
                    drawText(2, 1, label, 120, 28, 3, 100);
                } catch (Exception ignored) {
                }

                sprites3[10].paintFrame(globalGraphics, 56, 200, 28, 0, 0, 0);
            }
        }
    }

    private static void tickMenuPanel() {
        // mainMenu is created outside this method and can still be null when ticks begin.
        if (mainMenu != null) {
            mainMenu.update(frameDelta);
        }
    }

    private static void enterScreen() {
        // Each case switches state with setState2 and resets that page's fields. Phase 3 and any
        // value above 7 do nothing.
        switch(phase) {
            case 0:
                setState2(13);
                optionFlag = argbBlockD(6);
                menuMode = 0;
                // Sum of the three byte counters, for example 2 + 3 + 1 gives 6.
                totalCurrency = coinCount + currencyCount + gemCount;
                scoreDelta = 0;
                waitTicks = 60;
                loadSelection();
                bitmapData = 0;
                downIconState = 0;
                idleTimer2 = -1;
                menuSubMode = 0;
                // The list cursor sprite is created once and reused on later entries.
                if (listCursor == null) {
                    listCursor = new Sprite(sprites3[5], 120, 162);
                    listCursor.setAnim(2, -1);
                }

                triggerEvent(15);
                return;
            case 1: {
                setState2(15);
                itemTimer = 0;
                introTimer = 200;
                introOffset = 0;
                noticeTimer = 0;
                dialogTimer = 0;
                dialogFade = 200;
                noticeOffset = 0;
                noticeStep = 0;
                // The first matching condition decides the message. For difficulty 4 with event 12
                // not done, string 320 wins even when a cheat is active.
                if (difficulty2 == 4 && !isEventDone(12)) {
                    inputText = getString(320);
                } else if (isCheatActive() && difficulty2 == 4) {
                    inputText = getString(323);
                } else if (difficulty2 == 11 && !isEventDone(27)) {
                    inputText = getString(321);
                } else if (difficulty2 == 12 && !isEventDone(29)) {
                    inputText = getString(324);
                } else if (difficulty2 == 8 && !isEventDone(26)) {
                    inputText = getString(322);
                } else if (isPhaseThree()) {
                    inputText = getString(325);
                } else if (creditsId == 1) {
                    // format inserts startMessage when creditsId is 1; otherwise endMessage goes
                    // into string 317.
                    inputText = format(getString(318), startMessage);
                } else {
                    inputText = format(getString(317), endMessage);
                }

                sprites3[1].setLabel(0);
                // The message is wrapped to width 219 and copied into a new gridCells2 of exactly
                // the returned length.
                short[] lines = sprites3[2].loadText(inputText, 219);
                gridCells2 = new short[lines.length];
                copyArray(lines, 0, gridCells2, 0, gridCells2.length);
                caretTick = 0;
                inputStage = 0;
                // Pending action 16 or crossFlag hides the soft keys and starts the input stage at
                // 1. crossFlag also creates an end animation.
                if (pendingAction2 == 16) {
                    setSoftKeys(-1, -1, false);
                    inputStage = 1;
                }

                if (crossFlag) {
                    setSoftKeys(-1, -1, false);
                    inputStage = 1;
                    endSprite = new Sprite(sprites3[30], 120, 150);
                    endSprite.setAnim(1, 1, true);
                }

                if (wonId == 1) {
                    setSoftKeys(-1, -1, false);
                }

                noticeMenu = new Sprite(sprites3[62], 0, 0);
                noticeMenu.setAnim(0, 1, true);
                // hasMore is set only when triggerEvent returns true; it is not cleared here, so a
                // true value from an earlier entry remains.
                if (triggerEvent(19)) {
                    hasMore = true;
                }
                return;
            }
            case 2:
                setState2(16);
                bitmapData = 0;
                downIconState = 0;
                barDelay = 500;
                barTick = 0;
                hudLabelPanel = new Sprite(sprites3[5], 0, 0);
                hudLabelPanel.setAnim(0, -1);
                hudLabelPanel.posX = 195;
                hudLabelPanel.posY = 100;
                // rankGap is the distance still needed to reach the current bank's offset. For
                // bank 19 it is left unclamped and the bar is drawn at the full measured width.
                rankGap = cellOffsets[soundBank] - distanceTravelled;
                if (soundBank == 19) {
                    mapX = sprites3[5].measure(71);
                } else {
                    if (rankGap < 0) {
                        rankGap = 0;
                    }

                    // rankStep is the width of the current band: for bank 0 it is the first
                    // offset, otherwise the difference from the previous offset.
                    if (soundBank == 0) {
                        rankStep = cellOffsets[soundBank];
                    } else {
                        rankStep = cellOffsets[soundBank] - cellOffsets[soundBank - 1];
                    }

                    // Progress within the band is passed to percentOf. For example, offsets {100,
                    // 250}, bank 1 and distance 175 give percentOf(75, 150) and rankGap 75. The
                    // resulting mapX is capped at the frame width.
                    int maxWidth = sprites3[5].measure(71);
                    int previousOffset = soundBank == 0 ? 0 : cellOffsets[soundBank - 1];
                    mapX = searchAngle(maxWidth, percentOf(distanceTravelled - previousOffset, rankStep));
                    if (mapX > maxWidth) {
                        mapX = maxWidth;
                    }
                }

                triggerEvent(20);
                // When flashing, a mode-4 scroll from 195 to 0 starts from tick 0.
                if (flashing) {
                    scrollTick = 0;
                    scrollMode = 4;
                    scrollStart = 195;
                    scrollEnd = 0;
                }
                break;
            case 4:
                setState2(5);
                bonusCount3 = 0;
                detailKind = 0;
                // Steps the cursor back by 10 when it is at least 10, otherwise resets it to 0: 13
                // becomes 3 and 7 becomes 0.
                if (codeCursor >= 10) {
                    codeCursor -= 10;
                } else {
                    codeCursor = 0;
                }

                phaseId = 0;
                pageChoice = 0;
                pageOffset = 0;
                candidateCount = 0;
                if (candidateList == null) {
                    // The identity map is built only once, with one entry per gridLayouts element.
                    candidateList = new int[gridLayouts.length];

                    for(int index = 0; index < candidateList.length; ++index) {
                        candidateList[index] = index;
                    }
                }

                // Matches the row y of 62 + 17*row in drawOptionsScreen, shifted down 5; row 2
                // gives 101.
                cursorPixelY = 62 + 17 * codeCursor + 5;
                cursorSprite5 = new Sprite(sprites3[5], 304, 186);
                cursorSprite5.setAnim(8, -1);
                cursorSprite5.posX = 154;
                cursorSprite5.posY = cursorPixelY;
                codeSprite = new Sprite(sprites3[5], 120, 162);
                codeSprite.setAnim(1, -1);
                // Row 0 is always unlocked when it was -1; other negative rows stay locked.
                if (codeInput[0] == -1) {
                    codeInput[0] = 0;
                }

                // Each positive currency code unlocks the codeInput row it indexes by raising
                // values at or below 0 to 0, so every code must be a valid index into codeInput.
                for(int index = 0; index < currencyCount; ++index) {
                    if (currencyCodes[index] > 0 && codeInput[currencyCodes[index]] <= 0) {
                        codeInput[currencyCodes[index]] = 0;
                    }
                }

                detailMenu = new Sprite(sprites3[5], 120, 110);
                detailMenu.setAnim(12, 1, true);
                // A fresh status array with one entry per entry row, starting at 0.
                codeStatus = new byte[5];

                for(int index = 0; index < codeStatus.length; ++index) {
                    codeStatus[index] = 0;
                }

                triggerEvent(16);
                return;
            case 5:
                setState2(14);
                detailKind = 1;
                choiceIndex3 = 142;
                updateListScroll();
                // gridLayouts.length is used as the default when answerIndex is unset (-1).
                // selectedLevel then always takes answerIndex.
                selectedLevel = gridLayouts.length;
                levelMenu = new Sprite(sprites3[10], 0, 0);
                levelMenu.posX = 205;
                levelMenu.posY = 76;
                levelMenu.setAnim(5, -1);
                if (answerIndex == -1) {
                    answerIndex = selectedLevel;
                }

                selectedLevel = answerIndex;
                // Event 4 fires only for a level from 2 up to one below the layout count.
                if (selectedLevel > 1 && selectedLevel < gridLayouts.length) {
                    triggerEvent(4);
                }

                triggerEvent(17);
                return;
            case 6: {
                setState2(21);
                // Level 249 sets doorsReady, which skips the archive loading below and shows
                // earlyPanel instead.
                briefingLevel = candidateList[entryIndex];
                if (briefingLevel == 249) {
                    doorsReady = true;
                } else {
                    doorsReady = false;
                }

                briefingTick = 0;
                detailKind = 2;
                if (briefingMenu == null) {
                    briefingMenu = new Sprite(sprites3[5], 160, 181);
                }

                briefingMenu.posX = 120;
                briefingMenu.posY = 181;
                briefingMenu.setAnim(2, -1);
                if (backButton == null) {
                    backButton = new Sprite(sprites3[5], 120, 198);
                }

                backButton.setAnim(1, -1);
                confirmIndex = -1;
                confirmLimit = 200;
                confirmTimer = 0;
                // Label 1 is in effect while the body text is assembled, and label 5 while it is
                // wrapped to width 214.
                sprites3[2].setLabel(1);
                // The body joins column 5 of the briefing level and column 6 of the entry with a
                // newline; column 0 of the entry is passed to unwrapMarkers.
                bodyText = unwrapMarkers(getString(gridLayouts[briefingLevel][5]) + "\n" + getString(gridLayouts[candidateList[entryIndex]][6]), gridLayouts[candidateList[entryIndex]][0]);
                sprites3[2].setLabel(5);
                short[] lines = sprites3[2].loadText(bodyText, 214);
                gridCells2 = new short[lines.length];
                copyArray(lines, 0, gridCells2, 0, gridCells2.length);
                // The footer is string 538 plus the level index, in upper case.
                footerText = getString(candidateList[entryIndex] + 538).toUpperCase();
                if (!doorsReady) {
                    // The archive is opened, the level's frames are read, and the stream is closed
                    // before setupSprites uses them.
                    loadArchive("/12");
                    loadSpriteFrames(briefingLevel, false);
                    closeStream();
                    setupSprites(briefingLevel);
                    break;
                }

                if (earlyPanel == null) {
                    earlyPanel = new Sprite(sprites3[59], 53, 154);
                    earlyPanel.setAnim(0, -1, true);
                }

                earlyPanel.posX = 53;
                earlyPanel.posY = 154;
                return;
            }
            case 7:
                setState2(25);
                if (endMenu == null) {
                    endMenu = new Sprite(sprites3[5], 120, 195);
                }

                endMenu.setAnim(2, -1);
                sprites3[2].setLabel(1);
                return;
            default:
                break;
        }
    }

    private static void handleKeyInput() {
        // Keys are ignored while a transition runs; advanceTransition2 clears enemyTimer when it
        // finishes.
        if (enemyTimer == 0) {
            int key = findLastNegative();
            int previousPhase;
            // Keys 10 and 3 select the previous tab, 12 and 4 the next tab, 19 leaves the menu,
            // and 18 requests screen 8.
            if (key != 10 && key != 3) {
                if (key == 12 || key == 4) {
                    if (isEventDone(22)) {
                        previousPhase = phase;
                        // Steps forward and skips tab 0 once when event 21 is not done, for
                        // example 2 goes to 0 and then 1. One skip is enough because tab 1 already
                        // requires event 22.
                        phase = (phase + 1) % 3;
                        if (phase == 0 && !isEventDone(21)) {
                            phase = (phase + 1) % 3;
                        }

                        // Nothing happens unless the phase actually changed. enterScreen runs
                        // first so the new page's fields exist before the cursor moves, for
                        // example to 193 for phase 2.
                        if (previousPhase != phase) {
                            enterScreen();
                            mainMenu.posX = 31 + phase * 75 + 12;
                            mainMenu.posY = 19;
                            beginTransition(previousPhase, phase, -1);
                        }
                    }
                } else if (key == 19) {
                    if (isEventDone(22)) {
                        triggerEvent(49);
                    }

                    if (pendingAction2 == 9) {
                        pendingAction2 = -1;
                    }

                    bonusReady = false;
                    // Exit codes 1 and 2 also call leaveScreen(-1) before the state reset.
                    if (exitCode == 2 || exitCode == 1) {
                        leaveScreen(-1);
                    }

                    // The tab is reset before returning to state 0, so the next visit opens on the
                    // first unlocked tab.
                    resetSelection();
                    setState2(0);
                    flagMask = 0;
                } else if (key == 18) {
                    requestScreen(8);
                }
            } else if (isEventDone(22)) {
                previousPhase = phase;
                // Adding 3 before subtracting keeps the modulo non-negative: phase 0 goes to 2,
                // not -1.
                phase = (phase + 3 - 1) % 3;
                if (phase == 0 && !isEventDone(21)) {
                    phase = (phase + 3 - 1) % 3;
                }

                if (previousPhase != phase) {
                    enterScreen();
                    mainMenu.posX = 31 + phase * 75 + 12;
                    mainMenu.posY = 19;
                    beginTransition(previousPhase, phase, 1);
                }
            }

        }
    }

    private static void resetSelection() {
        // Picks the lowest unlocked tab: 0 after event 21, 1 after event 22, otherwise 2, which
        // needs no event.
        if (isEventDone(21)) {
            phase = 0;
        } else if (isEventDone(22)) {
            phase = 1;
        } else {
            phase = 2;
        }

    }

    private static void drawSeparator(int y) {
        // A 4-pixel dark band with a 2-pixel inner line, spanning the same x range as the
        // drawFrame clip.
        globalGraphics.setColor(0);
        fillRectangle(7, y, 227, 4);
        globalGraphics.setColor(11711154);
        fillRectangle(7, y + 1, 227, 2);
    }

    private static void drawHeader(int y) {
        int width = 225;
        // Menu states 14 and 10 use a wider 303-pixel header; otherwise it is 225 pixels.
        if (menuState == 14 || menuState == 10) {
            width = 303;
        }

        drawPanelFrame(y, 8, width, 9, 2376806, 3829413, 2111311);
    }

    private static void drawPanelFrame(int y, int x, int width, int height, int startColor, int endColor, int lineColor) {
        // The two halves use gradient modes 8 and 4. The right half is one pixel wider so odd
        // widths are fully covered: width 225 gives 112 on the left and 113 starting at x + 112.
        fillGradient(x, y, width >> 1, height, startColor, endColor, 8);
        fillGradient(x + (width >> 1), y, (width >> 1) + 1, height, startColor, endColor, 4);
        globalGraphics.setColor(lineColor);

        // horizontal scanlines every second pixel
        for(int line = 0; line < (height >> 1) + 1; ++line) {
            // (height >> 1) + 1 lines are drawn, so height 9 gives 5 lines from y to y + 8.
            drawLineSegment(x, y + (line << 1), x + width, y + (line << 1));
        }

    }

    private static void beginTransition(int fromPhase, int toPhase, int direction) {
        // Resets elapsed time and records the direction; a nonzero direction is what marks the
        // transition as running.
        bombX = 0;
        enemyTimer = direction;
        animLimit = fromPhase;
        enemyCount2 = toPhase;
    }

    private static boolean advanceTransition2() {
        if (enemyTimer == 0) {
            return false;
        } else {
            // animStep2 is scaleDown(409 * elapsed); once it reaches 320 the transition ends.
            // Clearing enemyTimer then re-enables handleKeyInput, and blinkTicks is called.
            bombX += frameDelta;
            animStep2 = scaleDown(409 * bombX);
            if (animStep2 >= 320) {
                enemyTimer = 0;
                animStep2 = 0;
                blinkTicks();
                return false;
            } else {
                return true;
            }
        }
    }

    private static void drawFrame() {
        setClipRect(7, 7, 227, 201);
    }

    private static void drawOptionsScreen() {
        globalGraphics.setColor(2111311);
        fillRectangle(8, 48, 225, 125);
        // The cursor sprite is shown only on an entry row; on row 5 the button text is highlighted
        // instead.
        if (phaseId == 0 && codeCursor < 5) {
            cursorSprite5.draw();
        }

        if (phaseId == 0) {
            // The loop runs rows 0 to 6. Rows 0 to 4 are entries, row 5 draws nothing of its own,
            // and row 6 draws the button. The footer string 126 is drawn on every pass.
            for(int row = 0; row <= 6; ++row) {
                int rowY = 62 + row * 17;
                if (row < 5) {
                    // Unlocked rows show their name to the left of a box that alternates between
                    // two fills by row parity; locked rows get a plain box with no name.
                    if (codeInput[row] >= 0) {
                        drawText(2, codeCursor == row ? 1 : 0, getString(levelNames[row]), 91, rowY, 24);
                        globalGraphics.setColor(0);
                        drawRectangle(111, rowY - 2, 86, 15);
                        int rowColor = row % 2 == 0 ? 29909 : 21189;
                        globalGraphics.setColor(rowColor);
                        fillRectangle(112, rowY - 1, 85, 14);
                    } else {
                        globalGraphics.setColor(0);
                        drawRectangle(111, rowY - 2, 86, 15);
                        globalGraphics.setColor(1121578);
                        fillRectangle(112, rowY - 1, 85, 14);
                    }
                }

                // The selected entry row is overdrawn with the highlight fill before its value
                // text.
                if (row == codeCursor && row < 5) {
                    globalGraphics.setColor(0);
                    drawRectangle(111, rowY - 2, 86, 15);
                    globalGraphics.setColor(16759880);
                    fillRectangle(112, rowY - 1, 85, 14);
                }

                if (row < 5) {
                    // Value text depends on codeInput: a positive value shows the name offset by
                    // that value, 0 shows string 130, and a negative value shows nothing.
                    if (codeInput[row] > 0) {
                        drawText(2, codeCursor == row ? 1 : 0, getString(levelNames[row] + codeInput[row]), 154, rowY, 17);
                    } else if (codeInput[row] == 0) {
                        drawText(2, codeCursor == row ? 1 : 0, getString(130), 154, rowY, 17);
                    }
                }

                if (bonusCount3 == 1 && row < 5 && codeStatus[row] >= 0) {
                    int statusColor = codeStatus[row] == 1 ? 65280 : 16711680;
                    globalGraphics.setColor(statusColor);
                    drawRectangle(112, rowY - 1, 85, 13);
                }

                if (row > 5) {
                    codeSprite.draw();
                    drawText(2, codeCursor == 5 ? 1 : 0, getString(134), 120, 162, 3);
                }

                drawText(2, 1, getString(126), 120, 188, 3);
            }
        }

        String message;
        if (phaseId == 1) {
            detailMenu.draw();
            // The bar grows 38 pixels per page and is capped at 190, so pageChoice 4 fills the
            // whole 190-pixel track.
            int barWidth = 0 + (pageChoice + 1) * 38;
            if (barWidth >= 190) {
                barWidth = 190;
            }

            globalGraphics.setColor(0);
            fillRectangle(25, 193, 190, 7);
            globalGraphics.setColor(29909);
            fillRectangle(25, 193, barWidth, 7);
            message = getString(127) + " " + getString(levelNames[pageChoice]) + "...";
            drawText(2, 0, message, 120, 183 - 5, 17);
        } else if (phaseId == 2) {
            // The message is singular for 1, a fixed string for 0, and the number followed by
            // string 133 otherwise.
            if (candidateCount == 1) {
                message = getString(131);
            } else if (candidateCount == 0) {
                message = getString(132);
            } else {
                message = candidateCount + " " + getString(133);
            }

            drawText(2, 0, message, 120, 95, 17);
            drawText(2, 0, getString(128), 120, 183 - 5, 17);
            globalGraphics.setColor(29909);
            fillRectangle(25, 193, 190, 7);
        }

    }
}
