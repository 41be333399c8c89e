/*
 * A Java ME Canvas whose shown code runs one screen's per-frame logic: choosing a destination
 * slot, loading that slot's data in steps, then animating the trip to it. All state lives in
 * static fields that updateLoop reads and writes on every frame. While stateCounter is -1, key
 * input moves a highlighted slot around a 400-unit circle and confirms a choice. Confirming sets
 * stateCounter to 0; each later frame then runs one loading step until step 23 saves, exits to the
 * menu and sets stateCounter back to -1. The helpers below convert angles, drive timers and format
 * text for the same screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int frameCount;
    private static int tickCount;
    private static boolean paused;
    private static int resourceState;
    private static int transparentIndex;
    private static String[] messagePool;
    private static AnimatedSprite pointerSprite;
    private static int saveSlot;
    private static int clockValue;
    private static boolean twoStateFlag;
    private static byte[] buffer;
    private static short[] frameData;
    private static int layoutCount;
    private static int currentIndex2;
    private static int scrollOffset;
    private static int unlockCount;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int[] distanceTable;
    private static int[] offsetTable;
    private static int spriteCount;
    private static int monsterCount;
    private static int[] viewColors;
    private static int screenCount;
    private static int tileCount;
    private static boolean guidedFlag;
    private static int selectedItem;
    private static int highlightedItem;
    private static int barCount;
    private static boolean specialFlagOne;
    private static int modeValue;
    private static short[] tileTable;
    private static boolean resumeFlag;
    private static int ringValue;
    private static int markerValue;
    private static int stringCount;
    private static AnimatedSprite arrowSprite;
    private static int flagBits;
    private static int cursorY5;
    private static boolean specialFlagThree;
    private static int startTime;
    private static int afterCount;
    private static int delayMillisLocal;
    private static int coinCount;
    private static int aimTime;
    private static short[] labelOffsets;
    private static int offsetY2;
    private static int offsetX2;
    private static int[] softKeyTable;
    private static Image logoImage;
    private static byte[] levelData2;
    private static byte[] levelFlags;
    private static short[] enemyData;
    private static String[] labels4;
    private static byte[] levelData;
    private static String[] labels5;
    private static short[][] layoutRows;
    private static short[] bitmapIndices;
    private static short[] auxData;
    private static short[] extraData;
    private static int[] eventValues;
    private static byte[] actionType;
    private static int[] eventFlags;
    private static int activeFlag2;
    private static short[] scaleTable;
    /**
     * Current view angle on the 400-unit circle; updateLoop eases it toward menuCursorStart by the
     * shorter way around.
     */
    private static int headingAngle;
    /**
     * Target view angle in the range 0 to 399, set by setMenuAngle so that the chosen slot ends up
     * at relative angle 160.
     */
    private static int menuCursorStart;
    /**
     * Horizontal slide offset in 8-bit fixed point; a selection change sets it to plus or minus
     * one frame width, and each frame pulls it back to zero.
     */
    private static int panelWidth;
    /**
     * Slot the player has highlighted, always kept in the range 0 to levelData[34] - 1 by modulo
     * arithmetic.
     */
    private static int lastHighlight;
    private static AnimatedSprite headSprite;
    private static int currentSlot;
    private static int animTimer;
    private static int animStep;
    private static int menuBottom;
    /**
     * Vertical offset of the alert panel, kept between -195 (fully open) and 0 (closed).
     */
    private static int menuCursor;
    private static boolean alertOpen;
    private static short[] ammoTable;
    private static AnimatedSprite starSprite;
    private static AnimatedSprite robotSprite;
    /**
     * -1 means the selection menu is idle; 0 to 23 are the loading and trip steps run by the
     * switch in updateLoop.
     */
    private static int stateCounter;
    private static int actionDataIndex;
    private static int pulseCount;
    /**
     * Distance covered so far on the trip, in the same fixed-point units as budgetMax; it is
     * clamped so it never passes budgetMax.
     */
    private static int budgetUsed;
    /**
     * Total trip length from computeDistance on the two 8-bit fixed-point endpoints.
     */
    private static int budgetMax;
    /**
     * Point set off the midpoint of the trip, along the perpendicular to its direction; centerY
     * below is its other coordinate.
     */
    private static int centerX;
    private static int centerY;
    private static String headerText2;
    private static String labelOff;
    private static boolean hasBudget;
    private static String titleText;
    private static String messageText;
    private static int idleTimer;
    private static short[] messageLines;
    private static int difficultyRank;
    private static String messageC;
    /**
     * True while the loading message is shown and not yet dismissed; it keeps isTransitionActive
     * true and holds the sequence at step 23.
     */
    private static boolean confirmed2;
    private static int compassHeading;
    private static AnimatedSprite angleAnimation;
    private static AnimatedSprite bannerAnimation;
    private static byte mode;
    private static boolean firstVisit;
    /**
     * 25 rows; column 0 is a fixed-point position that updateCountdowns advances, and column 2
     * divides the speed for that row.
     */
    private static int[][] activityTable;
    private static boolean dialogOpen;
    private static short[] layoutTable;
    private static AnimatedSprite slotSprite1;
    private static AnimatedSprite slotSprite2;
    private static AnimatedSprite slotSprite3;
    private static AnimatedSprite slotSprite4;
    private static AnimatedSprite dialogScreen;
    private static AnimatedSprite cursorSprite4;
    private static AnimatedSprite[] sprites;
    private static AnimatedSprite[] sprites2;
    private static int gameStage;
    private static int travelStage;
    private static boolean loadStepFlag;
    private static int streamOffset;
    private static SpriteSheet[] labelSheets;
    private static boolean transitionFlag;
    private static short[][] altGrid;
    private static AnimatedSprite menuAnim;
    private static AnimatedSprite overlayAnim;
    private static int timeBonus;
    private static boolean introPlayed;
    private static boolean activeFlag;
    private static boolean bonusUnlocked;
    private static boolean exitPending;
    private static boolean skipIntro;
    private static int currentPosition;
    private static int bonusCount5;
    private static boolean travelFlag;
    private static int markerIndex;
    private static AnimatedSprite hudCoins;
    private static boolean hasPrev;
    private static int pendingKey;
    private static int promptState;
    private static int startPosition;
    private static int extraFlagValue;
    private static int difficulty2;
    private static byte keyCode;
    private static int extraLevel;
    private static int delayMillis;
    private static boolean blockedFlag;
    private static AnimatedSprite coinSprite3;
    private static AnimatedSprite bottomPanel;
    private static AnimatedSprite backButton2;
    private static SpriteSheet[] spriteSheets;
    private static short[] scratch;
    private static int screenState;
    private static boolean hardMode2;
    static int resourceIndex;
    /**
     * Elapsed time of the current frame; the rate formulas treat it as milliseconds, e.g. -195 *
     * frameDelta / 1000 moves 195 units per 1000.
     */
    private static int frameDelta;
    /**
     * Despite its name, updateLoop uses this as the smallest per-frame step (256, one whole unit
     * in 8-bit fixed point) when it eases panelWidth back to zero.
     */
    private static int circleUnits = 256;
    private static int gcCounter;

    /**
     * Runs one frame of logic. If another view is shown, only the alert keys are handled.
     * Otherwise it runs either the idle selection menu (stateCounter == -1) or one loading step,
     * then the trip animation. Heading easing and countdowns run last, but only while no
     * transition is active.
     */
    private static void updateLoop() {
        // Latest key code, or -1 for none. In the menu, 17 toggles the alert, 19 backs out, 11, 18
        // and 5 confirm, 8, 1, 10 and 3 step back, and 14, 2, 12 and 4 step forward.
        int soft = findLastNegative();
        if (isOtherViewShown()) {
            updateOtherView();
            // Alert keys count here only when soft key slot 2 is present and pendingKey is 25.
            if (hasSoftKey(2) && pendingKey == 25) {
                setSoftKeys(-1, -1, false);
                if (soft == 17) {
                    hasPrev = false;
                    setSoftKeys(2, -1, false);
                    clearKeyState();
                    alertOpen = !alertOpen;
                    // Closing the alert also clears a pending prompt 21, so the prompt does not
                    // come back after the alert is gone.
                    if (!alertOpen && promptState == 21) {
                        promptState = -1;
                    }
                } else if (soft == 19 && alertOpen) {
                    alertOpen = false;
                    if (promptState == 21) {
                        promptState = -1;
                    }
                    setSoftKeys(2, 0, false);
                }
            }
        } else {
            if (stateCounter == -1) {
                setSoftKeys(2, 0, false);
                // Closing the dialog starts travel at once. If the highlight is still the current
                // slot, it is moved to a neighbour first, so the trip never goes to where the
                // player already is. For example, with 3 slots and both values at 2, the highlight
                // becomes 1.
                if (dialogOpen) {
                    dialogOpen = false;
                    if (lastHighlight == currentSlot) {
                        if (lastHighlight < levelData[34] - 1) {
                            lastHighlight++;
                        } else {
                            lastHighlight--;
                        }
                    }
                    prepareTravel();
                    stateCounter = 0;
                } else if (mode != 0) {
                    mode = 0;
                } else {
                    // Steps the intro animation forward. animTimer gains frameDelta * 26 / 400 per
                    // frame, and each time it reaches 90 it drops back to 65 and animStep
                    // advances. With frameDelta 100 it gains 6 per frame, so one step takes 5
                    // frames (65 to 95).
                    if (animStep <= menuBottom) {
                        animTimer += frameDelta * 26 / 400;
                        if (animTimer >= 90) {
                            animTimer = 65;
                            animStep++;
                        }
                        // Any key, or running past menuBottom, jumps straight to the end and
                        // switches headSprite to animation 1.
                        if (soft != -1 || animStep > menuBottom) {
                            animStep = menuBottom + 1;
                            headSprite.setAnimation(1, -1);
                        }
                    }
                    // Handled only once: markEventDone(34) stops this branch from running again,
                    // and later presses go to the ordinary key handling below.
                    if (hasSoftKey(2) && !isEventDone(34)) {
                        if (alertOpen) {
                            setSoftKeys(2, -1, false);
                        } else {
                            setSoftKeys(-1, -1, false);
                        }
                        markEventDone(34);
                        if (soft == 17) {
                            hasPrev = false;
                            setSoftKeys(2, -1, false);
                            alertOpen = !alertOpen;
                            if (!alertOpen && promptState == 21) {
                                promptState = -1;
                            }
                        } else if (soft == 19 && alertOpen) {
                            alertOpen = false;
                            if (promptState == 21) {
                                promptState = -1;
                            }
                            setSoftKeys(2, 0, false);
                        }
                    } else {
                        // Back first closes an open alert; only when no alert is open does it
                        // leave the screen.
                        if (soft == 19) {
                            if (alertOpen) {
                                alertOpen = false;
                            } else {
                                menuCursor = 0;
                                exitToMenu(false);
                            }
                        } else if (soft == 11 || soft == 18 || soft == 5) {
                            alertOpen = false;
                            menuCursor = 0;
                            if (lastHighlight == currentSlot) {
                                exitToMenu(false);
                                if (markerIndex != -1) {
                                    placeMarker(-1);
                                    pushRingC(0);
                                }
                            } else {
                                placeMarker(-1);
                                pushRingC(-1);
                                travelFlag = false;
                                prepareTravel();
                                stateCounter = 0;
                            }
                        } else if (soft == 17 && hasSoftKey(2)) {
                            alertOpen = !alertOpen;
                            if (alertOpen) {
                                setSoftKeys(2, -1, false);
                            } else {
                                setSoftKeys(2, 0, false);
                            }
                        } else if (soft == 19 && alertOpen) {
                            alertOpen = false;
                            setSoftKeys(2, 0, false);
                        } else if (mode == 0) {
                            // Steps back with wrap-around: for 4 slots, (0 - 1 + 4) % 4 turns 0
                            // into 3. The slide normally runs in the -1 direction, but with at
                            // most 2 slots at the first slot it runs +1, so the movement matches
                            // the short list.
                            if (soft == 8 || soft == 1 || soft == 10 || soft == 3) {// move selection back
                                int direction = levelData[34] <= 2
                                                && lastHighlight <= 0 ? 1 : -1;
                                lastHighlight = (lastHighlight - 1 + levelData[34]) % levelData[34];
                                panelWidth = (direction * spriteSheets[20].getFrameWidth(4)) << 8;
                                centerOnSlot(lastHighlight);
                            } else if (soft == 14 || soft == 2 || soft == 12 || soft == 4) {// move selection forward
                                // Steps forward modulo the slot count. With at most 2 slots at the
                                // last slot, the slide runs -1 instead of +1.
                                int direction = levelData[34] <= 2
                                                && lastHighlight >= levelData[34] - 1 ? -1 : 1;
                                lastHighlight = (lastHighlight + 1) % levelData[34];
                                panelWidth = (direction * spriteSheets[20].getFrameWidth(4)) << 8;
                                centerOnSlot(lastHighlight);
                            }
                        }
                    }
                    // Shrinks panelWidth toward zero by the larger of 256 and 2 * |panelWidth| *
                    // frameDelta / 500, and never lets it cross zero. For example, 10240 with
                    // frameDelta 50 loses 2048 and becomes 8192, so the slide slows down as it
                    // settles.
                    if (panelWidth > 0) {
                        panelWidth = 0 > panelWidth - (circleUnits > (panelWidth << 1) * frameDelta / 500 ? circleUnits : (panelWidth << 1) * frameDelta / 500) ? 0 : panelWidth - (circleUnits > (panelWidth << 1) * frameDelta / 500 ? circleUnits : (panelWidth << 1) * frameDelta / 500);
                    } else if (panelWidth < 0) {
                        panelWidth = 0 < panelWidth + (circleUnits > (-panelWidth << 1) * frameDelta / 500 ? circleUnits : (-panelWidth << 1) * frameDelta / 500) ? 0 : panelWidth + (circleUnits > (-panelWidth << 1) * frameDelta / 500 ? circleUnits : (-panelWidth << 1) * frameDelta / 500);
                    }
                    // Slides the alert panel at 195 units per 1000 of frameDelta, toward -195
                    // while open and back to 0 while closed, clamped at each end. With frameDelta
                    // 100 it moves 19 per frame.
                    if (alertOpen) {
                        menuCursor = -195 > menuCursor + -195 * frameDelta / 1000 ? -195 : menuCursor + -195 * frameDelta / 1000;
                    } else {
                        menuCursor = 0 < menuCursor - -195 * frameDelta / 1000 ? 0 : menuCursor - -195 * frameDelta / 1000;
                    }
                }
                headSprite.update(frameDelta);
                robotSprite.update(frameDelta);
                starSprite.update(frameDelta);
            } else {
                // Soft keys stay hidden for the whole sequence.
                setSoftKeys(-1, -1, false);
                // Leaving this block with break loading skips the stateCounter increment and the
                // idle-text and dismiss code. Step -1 and the end of step 23 use that, so
                // stateCounter stays at -1.
                loading: {
                    // Each case is one step per frame; the increment after the switch moves on to
                    // the next step. A case that decrements stateCounter gets run again on the
                    // next frame.
                    switch (stateCounter) {
                        case -1:
                            break loading;
                        case 0: {
                            setSoftKeys(-1, -1, false);
                            confirmed2 = true;
                            delayMillisLocal = 0;
                            afterCount = 0;
                            coinCount = 0;
                            aimTime = 0;
                            titleText = getString(37);
                            // The message is string 45, a newline, then pickMessage(). It is
                            // wrapped at width 204, and the wrapped line table is copied into
                            // messageLines.
                            StringBuffer b = new StringBuffer();
                            b.append(getString(45));
                            b.append("\n");
                            b.append(pickMessage());
                            messageText = b.toString();
                            spriteSheets[1].selectStyle(0);
                            short[] lines = spriteSheets[1].wrapText(messageText, 204);
                            messageLines = new short[lines.length];
                            copyArray(lines, 0, messageLines, 0, messageLines.length);
                            // Reads per-slot data for the target: difficulty from levelData[23 +
                            // slot], the data chunk index from levelData[1 + slot], and labels
                            // from labels5 at offsets 14 and 1.
                            difficultyRank = levelData[23 + lastHighlight];
                            messageC = labels5[14 + lastHighlight];
                            logoImage = null;
                            actionDataIndex = levelData[1 + lastHighlight];
                            headerText2 = labels5[0];
                            labelOff = labels5[lastHighlight + 1];
                            int px1, py1, px2, py2;
                            // ammoTable holds x,y pairs: pair 0 is the start and pair slot + 1 is
                            // the destination. Both are shifted into 8-bit fixed point.
                            px1 = ammoTable[0] << 8;
                            py1 = ammoTable[1] << 8;
                            px2 = ammoTable[(lastHighlight + 1) << 1] << 8;
                            py2 = ammoTable[((lastHighlight + 1) << 1) + 1] << 8;
                            // take the shorter way around the wrapping x axis
                            if (px1 < px2
                                            && px1 + 400 * 256 - px2 < px2 - px1) {
                                px1 += 400 * 256;
                            } else if (px2 < px1
                                            && px2 + 400 * 256 - px1 < px1 - px2) {
                                px2 += 400 * 256;
                            }
                            int dx = px2 - px1;
                            int dy = py2 - py1;
                            // The centre point lies 221 times the scaled length away from the
                            // midpoint, along (dy, -dx), which is perpendicular to the trip. The
                            // sign of dx decides which side of the line it falls on.
                            int sign = 1;
                            int mx = (px1 + px2) >> 1;
                            int my = (py1 + py2) >> 1;
                            if (dx >= 0) {
                                sign = -1;
                            }
                            budgetUsed = 0;
                            budgetMax = computeDistance(px1, py1,
                                            px2, py2);
                            // Arrival time: startTime plus scaleDown(budgetMax) * 3600000 / 11,
                            // i.e. the trip length at 11 units per hour, in milliseconds.
                            compassHeading = startTime
                                            + (int) (scaleDown(budgetMax)
                                                            * 3600000L / 11L);
                            centerX = mx + sign * (221 * scaleDown(dy));
                            centerY = my - sign * (221 * scaleDown(dx));
                            // Drops the previous slot's sheets, sprites and tables so their memory
                            // can be reclaimed before new data loads in the following steps.
                            spriteSheets[17] = null;
                            spriteSheets[18] = null;
                            spriteSheets[29] = null;
                            spriteSheets[49] = null;
                            spriteSheets[13] = null;
                            spriteSheets[12] = null;
                            spriteSheets[69] = null;
                            dialogScreen = null;
                            cursorSprite4 = null;
                            slotSprite4 = null;
                            slotSprite3 = null;
                            slotSprite2 = null;
                            slotSprite1 = null;
                            clearScreens();
                            for (int i = 0; i < 6; i++) {
                                spriteSheets[i + 101] = null;
                                sprites[i] = null;
                            }
                            for (int i = 0; i < 30; i++) {
                                spriteSheets[i + 71] = null;
                                sprites2[i] = null;
                            }
                            enemyData = null;
                            labels4 = null;
                            currentPosition = startPosition;
                            bonusCount5 = 0;
                            menuAnim = null;
                            overlayAnim = null;
                            spriteSheets[31] = null;
                            spriteSheets[50] = null;
                            spriteSheets[51] = null;
                            spriteSheets[52] = null;
                            spriteSheets[53] = null;
                            spriteSheets[54] = null;
                            spriteSheets[55] = null;
                            spriteSheets[54] = null;
                            System.gc();
                            System.gc();
                            break;
                        }
                        case 1:
                            // Sets the target angle for the current slot, and copies it straight
                            // into headingAngle so the view starts there without easing.
                            centerOnSlot(currentSlot);
                            headingAngle = menuCursorStart;
                            break;
                        case 2: {
                            // Reads chunk actionDataIndex from resource "/19". Chunk 0 has no
                            // entries, so frameData stays null. Otherwise collectEntries fills
                            // scratch with count records of 6 shorts each.
                            openResource("/19");
                            buffer = loadChunk(actionDataIndex);
                            closeStream();
                            if (actionDataIndex == 0) {
                                frameData = null;
                                if (!skipIntro) {
                                    initGame2();
                                }
                            } else {
                                int count = collectEntries(
                                                buffer,
                                                4,
                                                new int[] {
                                                                5,
                                                                7,
                                                                2,
                                                                3,
                                                                8,
                                                                1 },
                                                scratch);
                                frameData = new short[count * 6];
                                copyArray(scratch, 0, frameData, 0, frameData.length);
                            }
                            // buildMenuItems reads frameData, so frameData can only be cleared
                            // after this call.
                            buildMenuItems(actionDataIndex);
                            frameData = null;
                            activeFlag2 = 0;
                            // Scans the first levelData[37] action types. The last one of types 15
                            // to 18 wins, and altGrid is kept only when that type is 18.
                            for (int i = 0; i < levelData[37]; i++) {
                                if (actionType[i] == 15
                                                || actionType[i] == 16
                                                || actionType[i] == 17
                                                || actionType[i] == 18) {
                                    activeFlag2 = actionType[i];
                                }
                            }
                            if (activeFlag2 != 18) {
                                altGrid = null;
                            }
                            loadStrings();
                            break;
                        }
                        case 3:
                            loadLabels(buffer);
                            loadResource(1);
                            break;
                        case 4:
                            // Once the layout is built, the raw chunk and the row table are no
                            // longer read, so both are dropped.
                            layoutCount = buildLayout(buffer, layoutTable,
                                            layoutRows, scratch);
                            buffer = null;
                            layoutRows = null;
                            break;
                        case 5:
                            currentIndex2 = createLayerImages(scratch, layoutCount);
                            break;
                        case 6:
                            makeTransparent(currentIndex2);
                            break;
                        case 7:
                            // Opens "/12"; steps 7 to 12 read successive maps from this one
                            // stream, so their order must not change, and step 12 closes it.
                            openResource("/12");
                            spriteSheets[13] = buildMap(2);
                            break;
                        case 8:
                            spriteSheets[49] = buildMap(0);
                            break;
                        case 9:
                            spriteSheets[11] = null;
                            spriteSheets[12] = buildMap(1);
                            break;
                        case 10:
                            spriteSheets[69] = buildMap(6);
                            break;
                        case 11:
                            spriteSheets[14] = buildMap(3);
                            break;
                        case 12:
                            spriteSheets[15] = buildMap(5);
                            closeStream();
                            break;
                        case 13:
                            initBars();
                            break;
                        case 14:
                            buildSprites();
                            break;
                        case 15:
                            buildMonsters();
                            bitmapIndices = null;
                            auxData = null;
                            break;
                        case 16:
                            loadTiles();
                            break;
                        case 17:
                            // This case has no break, so step 17 also runs setupScreen(17) before
                            // stateCounter moves on to 18.
                            updateSoundMask();
                        case 18:
                            setupScreen(17);
                            break;
                        case 19:
                            setupScreen(18);
                            closeStream();
                            extraData = null;
                            // In guided mode with no exit or skip pending, the first visit starts
                            // mode 0 and later visits start mode 1.
                            if (isGuidedMode()) {
                                if (firstVisit && !exitPending && !skipIntro) {
                                    firstVisit = false;
                                    setMode(0);
                                } else if (!exitPending && !skipIntro) {
                                    setMode(1);
                                }
                            }
                            break;
                        case 20:
                            if (isGuidedMode()) {
                                if (!exitPending && !skipIntro) {
                                    // Repeats this step on later frames until runLoadStep returns
                                    // true.
                                    if (!runLoadStep()) {
                                        stateCounter--;
                                    }
                                }
                            }
                            break;
                        case 21:
                            // Loads sound 21 only when there is a trip to animate. If the message
                            // is already dismissed, it restarts sound 21 at once, since the
                            // dismiss code at step 21 or later will not run for it.
                            if (hasBudget) {
                                loadSound(21);
                                if (!confirmed2) {
                                    stopSound();
                                    playSound(1, 21, false);
                                }
                            }
                            break;
                        case 22: {
                            computeOffset(offsetY2, offsetX2);
                            int tile;
                            // A positive tile for levelData[35] starts the banner animation and
                            // stores pulseCount into levelData2 at that tile.
                            if ((tile = lookupTile(levelData[35])) > 0) {
                                bannerAnimation.startAnimation(0, 1, true);
                                levelData2[tile] = (byte) pulseCount;
                            }
                            break;
                        }
                        case 23:
                            // stay on this step until the trip is over and the message is confirmed
                            if (hasBudget && budgetUsed < budgetMax || confirmed2) {
                                stateCounter--;
                                break;
                            }
                            // The trip is over: stop its sound, save, and set the resume delay
                            // (none in guided mode, 3000 otherwise) before going back to the menu.
                            releaseSound(21);
                            headerText2 = null;
                            labelOff = null;
                            saveGame();
                            if (isGuidedMode()) {
                                blockedFlag = false;
                                delayMillis = 0;
                            } else {
                                blockedFlag = true;
                                delayMillis = 3000;
                            }
                            exitToMenu(true);
                            stateCounter = -1;
                            // Resets two 8-bit fixed-point positions to 160 and 209.
                            flagBits = 160 << 8;
                            cursorY5 = 209 << 8;
                            titleText = "";
                            messageText = "";
                            messageLines = null;
                            messageC = "";
                            confirmed2 = false;
                            if (isGuidedMode()) {
                                // Chooses the bottom panel animation in guided mode. Animation 1
                                // at (0, 210) shows when event 0 is not yet done after the intro;
                                // animation 3 at (28, 172) shows for difficulty2 6 while
                                // activeFlag is set; animation 0 shows otherwise. Key code 10
                                // rules out the first two.
                                if (keyCode != 10 && introPlayed && !isEventDone(0)) {
                                    bottomPanel.startAnimation(1, -1, true);
                                    bottomPanel.x = 0;
                                    bottomPanel.y = 210;
                                } else {
                                    if (keyCode != 10 && difficulty2 == 6 && activeFlag) {
                                        bottomPanel.startAnimation(3, -1, true);
                                        bottomPanel.x = 28;
                                        bottomPanel.y = 172;
                                    } else {
                                        bottomPanel.startAnimation(0, -1, true);
                                    }
                                }
                            }
                            loadFonts();
                            if (isGuidedMode()) {
                                if (bonusUnlocked && (difficulty2 == 4
                                                || difficulty2 == 8)) {
                                    delayMillis = 4000;
                                } else {
                                    delayMillis = 4000;
                                }
                            }
                            bonusUnlocked = false;
                            exitPending = false;
                            skipIntro = false;
                            // Leaves with stateCounter at -1, so the next frame runs the selection
                            // menu.
                            break loading;
                        default:
                            break;
                    }
                    stateCounter++;
                    // idleTimer adds up loading time, to decide when the title text changes.
                    idleTimer += frameDelta;

                    // Every 2000 of idleTimer while unlockCount is 1, the title becomes string 37
                    // + 4 * (stateCounter + bonusCount5) / divisor, capped at 41. For example, at
                    // step 9 with no bonus and divisor 18 it shows string 39; guided mode uses 26,
                    // so the title moves more slowly.
                    if (idleTimer > 2000 && unlockCount == 1) {
                        int divisor = 18 + (isGuidedMode() ? 8 : 0);
                        int idx = 41 < 37 + ((stateCounter + bonusCount5) << 2) / divisor ? 41 : 37 + ((stateCounter + bonusCount5) << 2) / divisor;
                        titleText = getString(idx);
                        idleTimer = 0;
                    }
                    // From step 21 on, key 5 or 11 dismisses the message and restarts sound 21 if
                    // there is a trip. Until then the back button keeps animating.
                    if (confirmed2 && stateCounter >= 21) {
                        int key2 = findLastNegative();
                        if (key2 == 5 || key2 == 11) {
                            confirmed2 = false;
                            stopSound();
                            if (hasBudget) {
                                playSound(1, 21, false);
                            }
                        } else {
                            backButton2.update(frameDelta);
                        }
                    }
                }
                // The trip moves only once the loading steps are done and the message is
                // dismissed, since isTransitionActive is true before that.
                if (!isTransitionActive() && hasBudget) {
                    int last = budgetUsed;
                    // Per-frame step: (min(budgetMax / 3, distance to the nearer end) << 8) /
                    // (budgetMax / 10), plus 256. Example with budgetMax 30000: at the start the
                    // step is 0 + 256, and at the midpoint it is 10000 * 256 / 3000 = 853, giving
                    // 1109.
                    int remaining = budgetUsed < budgetMax - budgetUsed ? budgetUsed : budgetMax - budgetUsed;
                    // speed up towards the middle of the trip, slow down near its ends
                    int step = ((budgetMax / 3 < remaining ? budgetMax / 3 : remaining) << 8)
                                    / (budgetMax / 10);
                    timeBonus += 60 * scaleDown(step);
                    budgetUsed += step + 256;
                    if (budgetUsed > budgetMax) {
                        budgetUsed = budgetMax;
                    }
                    // Moves the clock forward by the distance covered this frame, at the same rate
                    // used for compassHeading. Since the sum of the steps is clamped to budgetMax,
                    // the clock reaches the arrival time.
                    advanceClock((int) (scaleDown(budgetUsed - last)
                                    * 3600000L / 11L));
                    bannerAnimation.update(frameDelta);
                    advanceTransition();
                }
            }
        }
        if (!isTransitionActive()) {
            if (headingAngle != menuCursorStart) {
                // Picks the shorter of the direct and wrapped routes around the 400-unit circle.
                // Each frame it moves at most frameDelta * 240 / 1500, then wraps the result into
                // 0 to 399. Example: heading 390 and target 10 gives diff -380 but change 20. With
                // frameDelta 50 the heading moves 8 to 398, then to 406, which wraps to 6.
                int diff = menuCursorStart - headingAngle;
                int change = headingAngle > menuCursorStart ? menuCursorStart
                                + (400 - headingAngle)
                        : -(headingAngle + (400 - menuCursorStart));
                int absChange = change < 0 ? -change : change;
                change = absChange < (diff < 0 ? -diff : diff) ? change
                                : diff;
                int ndiff = frameDelta * 240 / 1500;
                headingAngle += (change < 0 ? -1 : 1)
                                * (ndiff < (change < 0 ? -change
                                                : change) ? ndiff
                                                : (change < 0 ? -change
                                                                : change));
                headingAngle = (headingAngle + 400) % 400;
            }
            updateCountdowns();
            angleAnimation.update(frameDelta);
        }
    }

    /**
     * Returns angle a relative to the current heading. It adds or subtracts 400 only when that
     * keeps the result near the visible range. Example: with heading 200 and a = 50, rel is -150,
     * which becomes 250.
     */
    private static int toRelativeAngle(int a) {
        int rel = 0 - headingAngle + a;
        // bring the result back onto the visible part of the 400-unit circle
        if (rel < 0 && headingAngle >= 160) {
            rel += 400;
        } else if (rel >= 400 && headingAngle < 240) {
            rel -= 400;
        }
        return rel;
    }

    private static void setMenuAngle(int a) {
        // Subtracts 160 so that toRelativeAngle puts this slot at 160 once the heading arrives.
        // Example: a = 100 gives 340, and toRelativeAngle(100) with heading 340 is -240 + 400 =
        // 160.
        menuCursorStart = a - 160;
        menuCursorStart = (menuCursorStart + 400) % 400;
    }

    private static void centerOnSlot(int mapID) {
        // Uses the slot's x coordinate from ammoTable as its angle; both wrap at 400.
        setMenuAngle(ammoTable[(mapID + 1) << 1]);
    }

    private static boolean hasBudgetLeft() {
        // updateLoop clamps budgetUsed to budgetMax, so this still returns true once the trip has
        // reached its end.
        return budgetUsed <= budgetMax;
    }

    private static void updateCountdowns() {
        // Each row gains (400 * frameDelta << 8) / row[2] per call. With frameDelta 50 and row[2]
        // 1000, that is 5120. A value that has gone negative from int overflow is reset to 400 <<
        // 8.
        int speed = 400 * frameDelta;
        for (int i = 0; i < 25; i++) {
            activityTable[i][0] += ((speed << 8) / activityTable[i][2]);
            if (activityTable[i][0] < 0) {// wrap around
                activityTable[i][0] = (400 << 8);
            }
        }
    }

    private static boolean isTransitionActive() {
        // True while the message is pending or while loading steps 0 to 20 are running. While it
        // is true, updateLoop pauses trip movement, heading easing and the countdowns.
        return confirmed2 || (stateCounter >= 0 && stateCounter < 21);
    }

    private static String describeEntry(short[] entry, short[] coord) {
        // Starts with string coord[3]. An entry[5] of 0 or more adds three lines: entry[3] as a
        // time, entry[4] * 10 with unit string 1528, and string entry[5].
        String s = new StringBuffer().append(getString(coord[3])).append(
                        '\n').toString();
        if (entry[5] >= 0) {
            s = new StringBuffer().append(s).append(formatTime(entry[3], true)).append('\n').toString();
            s = new StringBuffer().append(s).append(formatThousands((int) (entry[4] * 10))).append(" ").append(getString(1528)).append('\n').toString();
            s = new StringBuffer().append(s).append(getString(entry[5])).toString();
        }
        return s;
    }

    private static String formatTime(int seconds, boolean decimal) {
        // Values under 1000 return formatThousands(value * 1000) with no unit. Otherwise the whole
        // part is value / 1000, followed by an optional '.' and (value % 1000) / 10, then string
        // 1527. For example, 1250 gives "1.25" plus the unit.
        if (seconds < 1000) {
            return formatThousands((int) (seconds * 1000));
        }
        String time = formatThousands((int) (seconds / 1000));
        if (decimal) {
            time = new StringBuffer().append(time).append('.').append(seconds % 1000 / 10).toString();
        }
        return new StringBuffer().append(time).append(" ").append(
                        getString(1527)).toString();
    }

    /**
     * Leaves the screen: releases sounds 9 and 2, picks the next state, and refreshes sound unless
     * the new screenState is 12 or levelData[401] is set.
     */
    private static void exitToMenu(boolean confirm) {
        releaseSound(9);
        releaseSound(2);
        // After a non-guided trip, blockedFlag asks for a resume with extraFlagValue cleared.
        if (blockedFlag) {
            resumeFlag = true;
            extraFlagValue = -1;
        }
        if (isGuidedMode()) {
            // A confirmed guided exit moves hudCoins to (398, 209) and goes to state 12. This is
            // skipped for difficulty2 11 or when an exit or skip is pending.
            if (confirm && difficulty2 != 11 && !exitPending && !skipIntro) {
                hudCoins.x = 398;
                hudCoins.y = 209;
                setState2(12);
            } else {
                // Otherwise a coin sprite on animation 2 plays sound 19 and vibrates for 500
                // before returning to state 0.
                if (coinSprite3 != null && coinSprite3.animation == 2) {
                    playSound(1, 19, true);
                    vibrateDevice(500);
                }
                setState2(0);
            }
        } else {
            if (!confirm || (isTwoState() && introPlayed) || isSpecialOne() || isSpecialTwo() || isSpecialThree()) {
                setState2(0);
            } else {
                // A confirmed non-guided exit shows message labels5[12] first, unless one of the
                // special or two-state modes applies.
                showMessage(-1, labels5[12], 0, 1);
                setState2(0);
            }
        }
        if (screenState != 12 && levelData[401] == 0) {
            refreshSound(true);
        }
    }

    /**
     * Size rises with difficulty2: 24 at 0 or below, 27 at 1, 30 at 2, then 30 + 9 * (d - 2) / 3
     * (33 at 3, 36 at 4), and 39 from 5 up.
     */
    private static int sizeForDifficulty() {
        if (difficulty2 >= 5) {
            return 39;
        }
        if (difficulty2 >= 3) {
            return 30 + 9 * (difficulty2 - 2) / 3;
        }
        if (difficulty2 == 2) {
            return 30;
        }
        return difficulty2 == 1 ? 27 : 24;
    }

    private static int maxCountForDifficulty() {
        // Grows linearly as 50 + 46 * level / 19 and is capped at 96 (3 * 32) from level 19. For
        // example, level 10 gives 74. Hard mode takes its level from extraLevel instead of
        // difficulty2.
        if (hardMode2) {
            return extraLevel >= 19 ? (3 * 32) : (50 + 46 * extraLevel / 19);
        }
        return difficulty2 >= 19 ? (3 * 32) : (50 + (difficulty2) * 46 / 19);
    }

    private static String getLabelAt(int collision) {
        // Labels for this lookup start at index 66 of labels5, so collision must be at least 0 and
        // inside the table.
        return labels5[66 + collision];
    }
}
