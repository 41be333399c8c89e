/*
 * Draws and steps two scrolling list screens and a result panel on a MIDP canvas, using static
 * state that the paint and tick methods share. Each tick method first gives way to
 * advanceTransition2. It then reads one key code from findLastNegative and moves a selection
 * index. The matching paint method turns that index into a highlighted row, a visible window and a
 * scroll-thumb position. The first list groups its entries into three consecutive blocks sized
 * bonusA, bonusB and bonusC. Picking an entry either starts a transition or opens a detail view,
 * whose road animation tickMenu advances in 8.8 fixed point and paintMenu and drawObstacles draw.
 * loadSelection and updateScroll must run after every selection change so the detail text and the
 * thumb follow it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static int menuState;
    private static int frameCount;
    private static boolean paused;
    private static int frameCount2;
    private static int lives2;
    private static Player musicPlayer;
    private static int combo;
    private static int stateCounter;
    private static int[] scoreTable;
    private static int selectedItem;
    private static int currentColor;
    private static int currentY;
    private static int roundIndex;
    private static int queueTail;
    private static int cursorX5;
    private static int fontOffset;
    private static byte[] levelData;
    private static String[] labels5;
    private static int focusIndex;
    private static int layerCount;
    private static int barX;
    private static int activeFlag2;
    private static byte[] lengths;
    private static short[] xCoords;
    private static int headingAngle;
    private static int menuCursor;
    private static int panelWidth;
    private static int lastHighlight;
    private static int hudAlpha;
    private static short[] keyCodes;
    private static boolean dirty2;
    private static int phase;
    private static short[] gridCells2;
    /**
     * Set to 1 in the tick where the selection moved up, so the up arrow uses its pressed frame
     * (12 instead of 11). Cleared at the start of each handled tick.
     */
    private static byte bitmapData;
    /**
     * Same as bitmapData but for the down arrow, which switches frame 13 to 14.
     */
    private static byte downIconState;
    private static int animStep2;
    private static int animLimit;
    private static int enemyTimer;
    private static int codeCursor;
    private static int[] candidateList;
    private static boolean choiceMade;
    private static String[] countryNames;
    private static String[] currencyNames;
    private static String[] cityTexts;
    private static String[] caseTexts;
    private static String[] menuLabelsB;
    private static String[] areaLabels;
    private static String[] countryNamesShort;
    private static String[] currencyNamesShort;
    private static String[] clueTexts;
    private static byte[] currencyCodes;
    private static byte[] continentCodes;
    private static int[] countryIds;
    /**
     * Sizes of the three consecutive groups in the first list. Entry i is in group A when i <
     * bonusA, in B when i < bonusA + bonusB, and in C while i < bonusA + bonusB + bonusC.
     */
    private static byte bonusA;
    private static byte bonusB;
    private static byte bonusC;
    /**
     * Selected entry of the first list, kept within 0..totalBonus-1 by the wrap-around in
     * tickMenu.
     */
    private static int scoreDelta;
    /**
     * Entry count of the first list; zero hides the highlight, the rows and the detail title.
     */
    private static int totalBonus;
    /**
     * Blink clock in milliseconds. tickMenu counts it up from 0 and wraps it after 1500, and the
     * highlight shows only while it is below 750. A negative value freezes it with the highlight
     * on.
     */
    private static int idleTimer2;
    /**
     * Line widths from wrapping detailText to 213 pixels, which paintText uses to lay out the
     * detail lines.
     */
    private static short[] detailWidths;
    private static String detailText;
    private static String detailTitle;
    private static boolean detailIsInfo;
    private static int menuMode;
    private static Sprite listCursor;
    /**
     * Y of the first list's scroll thumb, from 60 at the top to 71 at the bottom, set by
     * updateScroll.
     */
    private static int scrollOffset;
    private static boolean hasSave;
    /**
     * Road edge x in 8.8 fixed point. Its pixel value splits the screen between the old and new
     * labels during the road animation.
     */
    private static int roadOffsetA;
    /**
     * Marker x in 8.8 fixed point; mapMarker.x follows its pixel value.
     */
    private static int roadOffsetB;
    private static Sprite mapMarker;
    /**
     * Stage of the detail view: 0 idle, 2 road animation running, 4 finished. tickMenu sets 1 only
     * for a moment before 2.
     */
    private static int rowAnim;
    private static int obstacleCount;
    /**
     * One row per obstacle: [0] y, [1] y direction ±1, [2] y speed, [3] inset 0..12, [4] inset
     * direction ±1, [5] inset speed.
     */
    private static int[][] obstacleRows;
    /**
     * Selected row of the seven-row list, wrapped within 0..selectedLevel-1.
     */
    private static int choiceIndex3;
    /**
     * Entry count of the seven-row list.
     */
    private static int selectedLevel;
    private static Sprite levelMenu;
    private static int answerIndex;
    /**
     * Thumb y of the seven-row list, from 142 to 225, set by updateListScroll.
     */
    private static int scrollOffset2;
    private static int confirmIndex;
    private static int confirmTimer;
    private static int confirmLimit;
    private static String bodyText;
    private static Sprite briefingMenu;
    private static Sprite backButton;
    private static String footerText;
    private static boolean doorsReady;
    private static Sprite earlyPanel;
    private static Sprite backButton2;
    private static Sprite leftArrow;
    private static String playerName;
    private static Sprite2[] sprites3;
    /**
     * Every paint helper here draws into this without a null check, so it must be set before any
     * paint method runs.
     */
    public static Graphics screenGraphics = null;
    static boolean debugMode;
    private static int frameDelta;
    /**
     * drawResultScreen writes confirmLimit into [11][1] between setFlag and clearFlag for slot 11.
     */
    static int[][] colorGrid;

    /**
     * Paints the view that menuMode selects. Mode 0 is the three-row entry list with its detail
     * pane and scroll bar. Any other mode is a detail view chosen by rowAnim and hasSave.
     */
    private static void paintMenu() {
        if (menuMode == 0) {
            // Alternating row backgrounds, 13 pixels tall, starting at y 50.
            for (int i6 = 0; i6 < 3; ++i6) {
                if (i6 % 2 == 0) {
                    screenGraphics.setColor(0x52C5);
                } else {
                    screenGraphics.setColor(0x74D5);
                }
                fillRectangle(8, 49 + i6 * 13 + 1, 225, 13);
            }
            // The highlight blinks with idleTimer2. While the selection is within the first
            // totalBonus-3 entries, the window scrolls and keeps it on the top row. Past that
            // point the window is pinned to the end and the highlight moves down instead; e.g.
            // totalBonus 5 and scoreDelta 4 give row 3+(4-5)=2.
            if (idleTimer2 < 750 && totalBonus > 0) {
                screenGraphics.setColor(0xFFBC48);
                if (scoreDelta > 0 && totalBonus > 3) {
                    if (scoreDelta <= totalBonus - 3) {
                        fillRectangle(8, 50, 225, 13);
                    } else {
                        fillRectangle(8, 49 + (3 + (scoreDelta - totalBonus)) * 13 + 1, 225, 13);
                    }
                } else {
                    fillRectangle(8, 49 + scoreDelta * 13 + 1, 225, 13);
                }
            }
            int n;
            if (totalBonus > 0) {
                // first visible row of the three-line list
                if (scoreDelta > 0 && totalBonus > 3) {
                    // Follows the same rule as the highlight so the text window matches it; e.g.
                    // totalBonus 5 and scoreDelta 4 give n 2, showing entries 2 to 4.
                    if (scoreDelta <= totalBonus - 3) {
                        n = scoreDelta;
                    } else {
                        n = totalBonus - 3;
                    }
                } else {
                    n = 0;
                }
                // Each visible row takes its icon frame and text array from its group: 72 with
                // caseTexts, 73 with menuLabelsB, 74 with areaLabels. Indices past the last group
                // leave the row blank.
                for (int k = 0; k < 3; ++k) {
                    if (n + k < bonusA) {
                        sprites3[5].paintFrame(screenGraphics, 72, 20, 49 + k * 13 + 7, 0, 0, 0);
                        drawText(2, 1, caseTexts[n + k], 45, 49 + k * 13 + 2, 20);
                    } else if (n + k < bonusA + bonusB) {
                        sprites3[5].paintFrame(screenGraphics, 73, 20, 49 + k * 13 + 7, 0, 0, 0);
                        drawText(2, 1, menuLabelsB[n + k - bonusA], 45, 49 + k * 13 + 2, 20);
                    } else if (n + k < bonusA + bonusB + bonusC) {
                        sprites3[5].paintFrame(screenGraphics, 74, 20, 49 + k * 13 + 7, 0, 0, 0);
                        drawText(2, 1, areaLabels[n + k - bonusA - bonusB], 45, 49 + k * 13 + 2, 20);
                    }
                }
            }
            drawSeparator(88);
            drawHeader(92);
            screenGraphics.setColor(0x20374F);
            fillRectangle(8, 106, 225, 119);
            if (totalBonus > 0) {
                StringBuffer sb4 = new StringBuffer();
                drawText(2, 0, sb4.append(getString(101)).append(" ").append(detailTitle).toString(), 8, 92, 20);
                if (detailText != null) {
                    // Detail text starting with "/F" shows an image picked from levelData instead
                    // of text. Group C entries show listCursor with string 99. Other entries are
                    // drawn as wrapped lines using detailWidths.
                    if (detailText.length() > 1 && detailText.charAt(0) == '/' && detailText.charAt(1) == 'F') {
                        drawCenteredImage(120, 152, levelData[23 + fontOffset], false);
                    } else if (scoreDelta >= bonusA + bonusB) {
                        listCursor.draw();
                        drawText(2, 0, getString(99), listCursor.x, listCursor.y, 3);
                    } else {
                        sprites3[2].paintText(screenGraphics, detailText, detailWidths, 10, 106, 0, 8, 20, -1);
                    }
                }
            }
            // Scroll bar: the track, then the up arrow at y 49 and the down arrow at y 88, each in
            // its pressed frame when its flag is 1, then a three-layer thumb at scrollOffset.
            screenGraphics.setColor(0x111D2A);
            fillRectangle(223, 49, 10, 39);
            sprites3[5].paintFrame(screenGraphics, 11 + (bitmapData == 1 ? 1 : 0), 228, 49, 0, 0, 0);
            sprites3[5].paintFrame(screenGraphics, 13 + (downIconState == 1 ? 1 : 0), 228, 88, 0, 0, 0);
            screenGraphics.setColor(0xC56002);
            fillRectangle(224, scrollOffset, 9, 14);
            screenGraphics.setColor(0xFFEA2B);
            fillRectangle(225, scrollOffset + 1, 7, 12);
            screenGraphics.setColor(0xFFBC48);
            fillRectangle(225, scrollOffset + 7, 7, 6);
        }
        else if (rowAnim == 0 && hasSave && getLevelIndex() > -1) {
            drawLabel(screenGraphics, 120, 111, detailText, detailIsInfo);
            leftArrow.x = 120;
            leftArrow.y = 195;
            leftArrow.draw();
        }
        else if (rowAnim == 0) {
            drawLabel(screenGraphics, 120, 111, detailText, detailIsInfo);
            backButton2.x = 120;
            backButton2.y = 195;
            backButton2.draw();
        }
        else if (rowAnim == 2) {
            // Animation 1 splits the screen at the road x. The current detail text goes right of
            // it and the level string formatted with playerName goes left of it. The obstacles are
            // then drawn clipped to the play area.
            if (mapMarker.animation == 1) {
                int roadPixelX = scaleDown(roadOffsetA);
                setClipRect(roadPixelX, 0, 320, 222);
                drawLabel(screenGraphics, 120, 111, detailText, detailIsInfo);
                setClipRect(0, 0, roadPixelX, 222);
                drawLabel(screenGraphics, 120, 111, format(getString(295 + getLevelIndex()), playerName), detailIsInfo);
                setClipRect(8, 10, 225, 180);
                drawObstacles();
            }
            else if (mapMarker.animation == 2) {
                // Animation 2 shows only the new level string.
                drawLabel(screenGraphics, 120, 111, format(getString(295 + getLevelIndex()), playerName), detailIsInfo);
            }
            // The marker is drawn last, with the clip limited to the top 210 rows.
            setClipRect(0, 0, 320, 210);
            mapMarker.draw();
            clearScreen();
        }
        else if (rowAnim == 4) {
            // Finished stage: the level string stays up with backButton2.
            drawLabel(screenGraphics, 120, 111, format(getString(295 + getLevelIndex()), playerName), detailIsInfo);
            backButton2.x = 120;
            backButton2.y = 195;
            backButton2.draw();
        }
    }

    /**
     * Steps the first list or its detail view once per frame. It does nothing while
     * advanceTransition2 reports a transition in progress.
     */
    private static void tickMenu() {
        if (!advanceTransition2()) {
            listCursor.update(frameDelta);
            backButton2.update(frameDelta);
            int n1 = findLastNegative();
            if (idleTimer2 > -1) {
                idleTimer2 += frameDelta;
                if (idleTimer2 > 1500) {
                    idleTimer2 = 0;
                }
            }
            // Abort wins over every other key in this tick.
            if (checkAbort()) {
                handleBack();
                return;
            }
            if (rowAnim == 2) {
                setSoftKeys(-1, -1, false);
                // road offsets are 8.8 fixed point
                if (rowAnim >= 2) {
                    // The road edge moves 320 pixels per 3600 ms; e.g. frameDelta 45 gives
                    // (45*320<<8)/3600 = 1024, which is 4 pixels.
                    roadOffsetA += (frameDelta * 320 << 8) / 3600;
                }
                // The marker moves at half that speed and stops once its pixel x reaches 240.
                if (rowAnim >= 2 && scaleDown(roadOffsetB) < 240) {
                    roadOffsetB += (frameDelta * 320 << 8) / 3600 / 2;
                }
                mapMarker.x = scaleDown(roadOffsetB);
                mapMarker.y = 210;
                mapMarker.update(frameDelta);
                // Each obstacle bounces between y 10 and 190, snapped to 190 once it reaches 184,
                // and its inset swings between 0 and 12. Both move by their speed once per tick,
                // not scaled by frameDelta.
                for (int i22 = 0; i22 < obstacleCount; ++i22) {
                    obstacleRows[i22][0] += obstacleRows[i22][1] * obstacleRows[i22][2];
                    if (obstacleRows[i22][0] <= 10 && obstacleRows[i22][1] == -1) {
                        obstacleRows[i22][0] = 10;
                        obstacleRows[i22][1] = 1;
                    }
                    else if (obstacleRows[i22][0] >= 184 && obstacleRows[i22][1] == 1) {
                        obstacleRows[i22][0] = 190;
                        obstacleRows[i22][1] = -1;
                    }
                    obstacleRows[i22][3] += obstacleRows[i22][4] * obstacleRows[i22][5];
                    if (obstacleRows[i22][3] >= 12 && obstacleRows[i22][4] == 1) {
                        obstacleRows[i22][3] = 12;
                        obstacleRows[i22][4] = -1;
                    }
                    else if (obstacleRows[i22][3] <= 0 && obstacleRows[i22][4] == -1) {
                        obstacleRows[i22][3] = 0;
                        obstacleRows[i22][4] = 1;
                    }
                }
                // Marker animations chain: the end of 0 starts 1, and 1 becomes 2 once the road
                // passes 81920, which is 320 pixels. The end of 2 sets rowAnim 4 and restores the
                // soft keys.
                if (mapMarker.isFinished()) {
                    if (mapMarker.animation == 0) {
                        mapMarker.setAnimation(1, 1, true);
                        rowAnim = 2;
                    }
                    else if (mapMarker.animation == 2) {
                        rowAnim = 4;
                        setSoftKeys(2, 9, false);
                    }
                }
                if (roadOffsetA > 81920 && mapMarker.animation == 1) {
                    mapMarker.setAnimation(2, 1, true);
                    return;
                }
                return;
            }
            else {
                // Pressed-arrow flags last only one tick.
                bitmapData = 0;
                downIconState = 0;
                if (menuMode == 1) {
                    if (n1 == 18) {
                        requestScreen(8);
                    }
                    // Keys 11, 5 and 19 return from the detail view to the list and reset its
                    // stage.
                    if (n1 == 11 || n1 == 5 || n1 == 19) {
                        rowAnim = 0;
                        menuMode = 0;
                    }
                    if (n1 == 6 && hasSave && rowAnim == 0 && getLevelIndex() > -1) {
                        // Starts the road animation with the road edge at -25 pixels (-6400) and
                        // the marker at 80 pixels (20480). It also creates at least two obstacles
                        // with random positions, directions and speeds.
                        roadOffsetA = -6400;
                        roadOffsetB = 20480;
                        mapMarker.x = 80;
                        mapMarker.y = 210;
                        mapMarker.setAnimation(0, 1, true);
                        rowAnim = 1;
                        obstacleRows = new int[obstacleCount = randomRange(2, 5)][6];
                        for (int j = 0; j < obstacleCount; ++j) {
                            obstacleRows[j][0] = randomRange(16, 184);
                            obstacleRows[j][1] = ((randomRange(0, 2) == 1) ? 1 : -1);
                            obstacleRows[j][2] = randomRange(4, 9);
                            obstacleRows[j][3] = randomRange(0, 12);
                            obstacleRows[j][4] = ((randomRange(0, 2) == 1) ? 1 : -1);
                            obstacleRows[j][5] = randomRange(1, 4);
                        }
                        rowAnim = 2;
                    }
                }
                else if (n1 == 14 || n1 == 2) {
                    // Down wraps from the last entry to 0. With a single entry the selection can't
                    // change, so the detail text and thumb are not recomputed.
                    if (++scoreDelta >= totalBonus) {
                        scoreDelta = 0;
                    }
                    if (totalBonus != 1) {
                        loadSelection();
                        updateScroll();
                    }
                    downIconState = 1;
                }
                else if (n1 == 8 || n1 == 1) {
                    if (--scoreDelta < 0) {
                        // Up wraps from 0 to the last entry, or stays at 0 when the list is empty.
                        scoreDelta = ((totalBonus - 1 > 0) ? (totalBonus - 1) : 0);
                    }
                    if (totalBonus != 1) {
                        loadSelection();
                        updateScroll();
                    }
                    bitmapData = 1;
                }
                else if (n1 == 11 || n1 == 5) {
                    // A group B entry acts only when group B has at least three entries and no
                    // choice is made yet. It preloads codeCursor from currencyCodes plus 10,
                    // skipped for negative codes, and starts a transition to phase 4. A group C
                    // entry opens the detail view, and group A entries do nothing.
                    if (scoreDelta >= bonusA) {
                        if (scoreDelta < bonusA + bonusB) {
                            if (bonusB >= 3 && !choiceMade) {
                                if (currencyCodes[scoreDelta - bonusA] > -1) {
                                    codeCursor = currencyCodes[scoreDelta - bonusA] + 10;
                                }
                                phase = 4;
                                setState2(3);
                                updateCursor();
                                beginTransition(0, 4, 1);
                            }
                        }
                        else if (scoreDelta < bonusA + bonusB + bonusC) {
                            menuMode = 1;
                            backButton2.x = 120;
                            backButton2.y = 195;
                        }
                    }
                }
                else {
                    // Every other value of n1 falls through to resetRound.
                    resetRound();
                }
            }
        }
    }

    /**
     * Fills detailTitle and detailText for the entry at scoreDelta from its group's arrays and
     * wraps the text. Both stay null when the list is empty or the index lies beyond the groups.
     */
    private static void loadSelection() {
        detailTitle = (detailText = null);
        if (totalBonus > 0) {
            if (scoreDelta < bonusA) {
                detailTitle = countryNamesShort[scoreDelta];
                detailText = countryNames[scoreDelta];
            }
            else if (scoreDelta < bonusA + bonusB) {
                detailTitle = currencyNamesShort[scoreDelta - bonusA];
                detailText = currencyNames[scoreDelta - bonusA];
            }
            else if (scoreDelta < bonusA + bonusB + bonusC) {
                detailTitle = clueTexts[scoreDelta - bonusA - bonusB];
                detailText = cityTexts[scoreDelta - bonusA - bonusB];
                // Only group C entries update detailIsInfo; other groups leave the previous value.
                detailIsInfo = (continentCodes[scoreDelta - bonusA - bonusB] == 1);
            }
            if (detailText != null) {
                sprites3[2].setTextMode(0);
                // Wraps in text mode 0 to 213 pixels, which fits the detail pane starting at x 10.
                short[] lineWidths = sprites3[2].wrapText(detailText, 213);
                detailWidths = new short[lineWidths.length];
                copyArray(lineWidths, 0, detailWidths, 0, detailWidths.length);
            }
        }
    }

    /**
     * Maps scoreDelta to a thumb y from 60 to 71, splitting the 11-pixel travel (2816 in 8.8) into
     * totalBonus-2 steps; e.g. totalBonus 5 and scoreDelta 1 give 2816/3 = 938, scaled down to 3,
     * so y 63. The middle branch needs 0 <= scoreDelta <= totalBonus-3, so its divisor is at least
     * 1, and lists shorter than three take the bottom branch.
     */
    private static void updateScroll() {
        if (scoreDelta < 0) {
            scrollOffset = 60;
        }
        else if (scoreDelta > totalBonus - 3) {
            scrollOffset = 71;
        }
        else {
            scrollOffset = 60;
            int n = 2816 / (1 + (totalBonus - 3));
            int n2 = scoreDelta;
            scrollOffset += scaleDown(n * n2);
        }
    }

    /**
     * Draws the road strip at the road edge in translucent green (0x8000FF00). For each obstacle
     * it then draws two lines toward the marker, a translucent box from the obstacle downward, and
     * an opaque 2-pixel stripe (0xFF00FF00).
     */
    private static void drawObstacles() {
        int scaleDown = scaleDown(roadOffsetA);
        // currentColor holds the ARGB fill used by fillBox
        currentColor = -2147418368;
        fillBox(scaleDown, 10, 25, 180);
        for (int i = 0; i < obstacleCount; ++i) {
            screenGraphics.setColor(65280);
            // The inset narrows the 25-pixel strip evenly on both sides: the left end is at
            // x+inset and the right end at x+25-inset.
            drawLineSegment(scaleDown + obstacleRows[i][3], obstacleRows[i][0] + 3, mapMarker.x, mapMarker.y - 2);
            drawLineSegment(scaleDown + 25 - obstacleRows[i][3], obstacleRows[i][0] + 3, mapMarker.x, mapMarker.y - 2);
            currentColor = -2147418368;
            fillBox(scaleDown, obstacleRows[i][0], 25, 180);
            currentColor = -16711936;
            fillBox(scaleDown, obstacleRows[i][0] + 2, 25, 2);
        }
    }

    /**
     * Maps the countryIds entry for the current selection to a level index: ids 485 to 498 give 0
     * to 13, and anything else gives -1, which callers treat as no level. The array index is
     * scoreDelta - bonusA + bonusB and must lie inside countryIds.
     */
    private static int getLevelIndex() {
        int n = -1;
        int n2 = scoreDelta - bonusA + bonusB;
        if (countryIds[n2] >= 485 && countryIds[n2] <= 497) {
            n = countryIds[n2] - 485;
        }
        else if (countryIds[n2] == 498) {
            n = countryIds[n2] - 485;
        }
        return n;
    }

    /**
     * Paints the seven-row candidate list. It uses the same windowing rule as paintMenu with rows
     * 20 pixels lower, puts levelMenu as a cursor on the highlighted row, and draws its own scroll
     * bar.
     */
    private static void drawListScreen() {
        // The heading uses string 131 for a count of one, otherwise the count followed by string
        // 133.
        drawText(2, 0, (answerIndex == 1) ? getString(131) : (new StringBuffer().append(answerIndex).append(" ").append(getString(133)).toString()), 120, 100, 17);
        for (int i = 0; i < 7; ++i) {
            if (i % 2 == 0) {
                screenGraphics.setColor(0x52C5);
            }
            else {
                screenGraphics.setColor(0x74D5);
            }
            fillRectangle(8, 49 + i * 13 + 20, 225, 13);
        }
        int n;
        if (selectedLevel > 0) {
            screenGraphics.setColor(0xFFBC48);
            // The cursor sits at x 205, centred on the highlighted row (+7); e.g. selectedLevel 10
            // and choiceIndex3 9 put the highlight on row 7+(9-10)=6.
            if (selectedLevel > 7 && choiceIndex3 > 0) {
                if (choiceIndex3 <= selectedLevel - 7) {
                    fillRectangle(8, 49 + 20, 225, 13);
                    levelMenu.x = 205;
                    levelMenu.y = 76;
                }
                else {
                    fillRectangle(8, 49 + (7 + (choiceIndex3 - selectedLevel)) * 13 + 20, 225, 13);
                    levelMenu.x = 205;
                    levelMenu.y = 49 + (7 + (choiceIndex3 - selectedLevel)) * 13 + 7 + 20;
                }
            }
            else {
                fillRectangle(8, 49 + choiceIndex3 * 13 + 20, 225, 13);
                levelMenu.x = 205;
                levelMenu.y = 49 + choiceIndex3 * 13 + 7 + 20;
            }
        }
        if (selectedLevel > 0) {
            if (choiceIndex3 > 0 && selectedLevel > 7) {
                if (choiceIndex3 <= selectedLevel - 7) {
                    n = choiceIndex3;
                }
                else {
                    n = selectedLevel - 7;
                }
            }
            else {
                n = 0;
            }
            for (int j = 0; j < 7; ++j) {
                if (j < selectedLevel) {
                    // Row text is string 538 plus the candidate id; rows past selectedLevel stay
                    // empty.
                    drawText(2, 0, getString(538 + candidateList[j + n]), 45, 49 + j * 13 + 20, 20);
                }
            }
        }
        if (selectedLevel > 0) {
            levelMenu.draw();
        }
        screenGraphics.setColor(0x111D2A);
        fillRectangle(223, 69, 10, 92);
        sprites3[5].paintFrame(screenGraphics, 11 + (bitmapData == 1 ? 1 : 0), 228, 69, 0, 0, 0);
        sprites3[5].paintFrame(screenGraphics, 13 + (downIconState == 1 ? 1 : 0), 228, 159, 0, 0, 0);
        screenGraphics.setColor(0xC56002);
        fillRectangle(224, scrollOffset2, 9, 20);
        screenGraphics.setColor(0xFFEA2B);
        fillRectangle(225, scrollOffset2 + 1, 7, 18);
        screenGraphics.setColor(0xFFBC48);
        fillRectangle(225, scrollOffset2 + 10, 7, 9);
        drawText(2, 1, getString(125), 120, 188, 3);
    }

    /**
     * Handles keys for the seven-row list. Keys 11/5 and 19 start transitions to phases 6 and 4
     * with opposite direction arguments, and up and down wrap choiceIndex3. levelMenu animates
     * only on ticks that don't return early.
     */
    private static void tickListScreen() {
        if (!advanceTransition2()) {
            int n1 = findLastNegative();
            if (checkAbort()) {
                handleBack();
                return;
            }
            if (n1 == 18) {
                requestScreen(8);
                return;
            }
            bitmapData = 0;
            downIconState = 0;
            if (n1 == 11 || n1 == 5) {
                phase = 6;
                setState2(3);
                updateCursor();
                beginTransition(5, 6, -1);
            }
            else if (n1 == 19) {
                phase = 4;
                setState2(3);
                updateCursor();
                beginTransition(5, 4, 1);
            }
            else if (n1 == 14 || n1 == 2) {
                if (++choiceIndex3 >= selectedLevel) {
                    choiceIndex3 = 0;
                }
                downIconState = 1;
                updateListScroll();
            }
            else if (n1 == 8 || n1 == 1) {
                if (--choiceIndex3 < 0) {
                    choiceIndex3 = ((selectedLevel - 1 > 0) ? (selectedLevel - 1) : 0);
                }
                bitmapData = 1;
                updateListScroll();
            }
            levelMenu.update(frameDelta);
        }
    }

    /**
     * Maps choiceIndex3 to a thumb y from 142 to 225, splitting the 83-pixel travel (21248 in 8.8)
     * into selectedLevel-6 steps; e.g. selectedLevel 10 and choiceIndex3 2 give 21248/4*2 = 10624,
     * scaled down to 41, so y 183. Selections in the last window pin the thumb at 225.
     */
    private static void updateListScroll() {
        if (choiceIndex3 < 0) {
            scrollOffset2 = 142;
        }
        else if (choiceIndex3 > selectedLevel - 7) {
            scrollOffset2 = 225;
        }
        else {
            scrollOffset2 = 142;
            int n = 21248 / (1 + (selectedLevel - 7));
            int n2 = choiceIndex3;
            scrollOffset2 += scaleDown(n * n2);
        }
    }

    /**
     * Paints the result panel: a clipped portrait area, footer text, an optional confirm mark, the
     * wrapped body text and two labelled buttons.
     */
    private static void drawResultScreen() {
        screenGraphics.setColor(0x20374F);
        fillRectangle(8, 49, 226, 201);
        sprites3[5].paintFrame(screenGraphics, 86, 18, 51, 0, 0, 0);
        // While enemyTimer is nonzero the panel slides. The clip is set relative to the current
        // translation, and the portrait and frame are drawn with the x translation reset to zero.
        // A new x offset then applies to the rest of the panel: enemyTimer*animStep2 when
        // animLimit is 6, otherwise enemyTimer*-(320-animStep2).
        if (enemyTimer != 0) {
            setClipRect(7 - screenGraphics.getTranslateX(), 51, 77, 73);
            if (!doorsReady) {
                setSpritePositions(53, 154);
            }
            else {
                earlyPanel.draw();
            }
            screenGraphics.translate(0 - screenGraphics.getTranslateX(), 0);
            drawFrame();
            if (animLimit == 6) {
                int n = enemyTimer * animStep2;
                screenGraphics.translate(n, 0);
            }
            else {
                int n = enemyTimer * (-1 * (320 - animStep2));
                screenGraphics.translate(n, 0);
            }
        }
        else {
            setClipRect(18, 51, 70, 73);
            if (!doorsReady) {
                setSpritePositions(53, 154);
            }
            else {
                earlyPanel.draw();
            }
            drawFrame();
        }
        // Exceptions from drawing the footer are ignored, so the rest of the panel still paints.
        try {
            drawText(2, 1, footerText, 123, 87, 6, 105);
        }
        catch (Exception ex) {}
        if (choiceMade) {
            // Once the confirm timer reaches zero with a valid index, flag slot 11 is set, with
            // confirmLimit in colorGrid[11][1], only around this draw.
            if (confirmTimer != 0 || confirmIndex < 0) {
                sprites3[5].paintFrame(screenGraphics, 24, 197, 100, 0, 0, 0);
            }
            else {
                setFlag(11, false);
                colorGrid[11][1] = confirmLimit;
                sprites3[5].paintFrame(screenGraphics, 24, 197, 100, 0, 0, 0);
                clearFlag(11, false);
            }
        }
        screenGraphics.setColor(0x111D2A);
        fillRectangle(8, 129, 225, 46);
        // The body text is drawn in text mode 5 with gridCells2 as its line widths.
        sprites3[2].setTextMode(5);
        sprites3[2].paintText(screenGraphics, bodyText, gridCells2, 13, 129, 0, 10, 20, -1);
        briefingMenu.draw();
        drawText(2, 0, getString(121), 120, 181, 3);
        backButton.draw();
        drawText(2, 0, getString(124), 120, 198, 3);
    }
}
