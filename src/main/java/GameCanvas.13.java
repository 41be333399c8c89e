/*
 * Builds the text panel for a game screen and a row of seven bar sprites, all from shared static
 * tables. drawItem chooses the label for the entry at currentPos from its type in mapIds and from
 * flag and stat lookups. It hands labels that carry a marker to parseDescriptor, shows the line
 * and returns a result code. parseDescriptor removes the slash marker and adds the entry to one of
 * three groups of parallel menu arrays, each filled through its own counter. initBars must build
 * the bar sprites before setBarPositions, updateBars or refreshSprites use them, and the painting
 * helpers draw through the shared globalGraphics or a Graphics passed in.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Common y for all seven bar sprites. setBarPositions resets every bar to it, and it matches
     * the y that initBars builds them with.
     */
    private static final int BAR_Y   = 210;

    private static int tickCount;
    private static boolean running;
    private static int keyState;
    private static boolean dirty;
    private static int cursorX;
    private static int cursorY;
    private static int scrollX;
    private static int scrollY;
    private static int timer;
    private static short[] scaleTable;
    private static String[] statNames;
    private static int[] flagBits;
    private static short[] pointLabelIds;
    private static int[] itemValues;
    private static int[] rangeBounds;
    private static Image backgroundImage;
    private static byte[] keyMap;
    private static byte[] tileColors;
    /**
     * Byte table read at fixed offsets: 0 for the stage switch in parseDescriptor, 39 + currentPos
     * (cleared to -1 in drawItem), and 65, 71, 89, 101, 113, 125 and 137 plus choiceIndex for the
     * bar frames.
     */
    private static byte[] stageTable;
    /**
     * Strings read at 36 + position for plain labels, at 42 + position for marker bodies, and at
     * 48 + choiceIndex for the prompt.
     */
    private static String[] labels2;
    /**
     * Per-position type codes. The values -1 and 0 to 27 select branches in drawItem and
     * parseDescriptor.
     */
    private static byte[] mapIds;
    private static int[] mapOffsets;
    private static short[] codeTableA;
    private static boolean doorOpen;
    private static byte readMode;
    private static int currentPos;
    /**
     * The seven bar sprites share one position. slotSprite6 and slotSprite7 both draw modules[15],
     * so refreshSprites sets that module's frame right before each of their refreshes.
     */
    private static Sprite slotSprite1;
    private static Sprite slotSprite2;
    private static Sprite slotSprite3;
    private static Sprite slotSprite4;
    private static Sprite slotSprite5;
    private static Sprite slotSprite6;
    private static Sprite slotSprite7;
    private static Sprite[] sprites;
    private static int choiceIndex;
    private static int bestScore;
    private static String promptText;
    private static int frameTicks;
    private static short[] lineWidths;
    private static int labelX;
    private static int hintCount;
    private static String[] menuLabels;
    private static String[] menuHints;
    private static String[] menuNotes;
    private static String[] menuIcons;
    private static String[] menuShort;
    private static String[] menuLong;
    private static String[] menuKeys;
    private static String[] menuAlt;
    private static String[] menuExtra;
    private static byte[] paletteB;
    private static byte[] paletteC;
    private static int[] countryIds;
    /**
     * Next free slot in each of the three menu list groups. parseDescriptor writes the parallel
     * arrays at the slot and then increments it.
     */
    private static byte introId;
    private static byte outroId;
    private static byte creditsId;
    private static boolean detailIsInfo;
    private static String startMessage;
    private static boolean introPlayed;
    private static int cityCount;
    private static int deathCount;
    private static Sprite backButton2;
    private static int footColor;
    private static int handColor;
    /**
     * Drawable modules indexed by fixed slot: 2 holds the prompt text, 25 the panel and button
     * backgrounds, 33 the centred images, and 1 supplies measureText for buttons and labels.
     */
    private static Sprite2[] modules;
    /**
     * Graphics target used by drawCenteredImage and showDialog. It starts null, so both need it
     * assigned before they run.
     */
    public static Graphics globalGraphics = null;
    static boolean ready;
    private static int dt;

// Shows the text for the current position and returns a result code.
private static int drawItem() {
    int result = -1;
    String label = "";
    // flagged sends the entry to the random or formatted text branches. The stat lookup also
    // records whether a stat exists, meaning a non-negative value.
    boolean flagged = isFlagSet2(currentPos);
    int stat;
    boolean hasStat = (stat = getStat(currentPos)) >= 0;
    // Type 22 is tested before the general flagged case, so it keeps its own formatted or plain
    // text even when flagged.
    if (mapIds[currentPos] == 22) {
        if (flagged) {
            int textId = 319;
            label = format(getString(319), startMessage);
        } else {
            label = labels2[36 + currentPos];
        }
    } else if (flagged) {
        int rollId;
        // Flagged entries of any other type show a string whose id randomRange draws between 854
        // and 950.
        label = getString(rollId = randomRange(854, 950));
    } else {
        // Unflagged entries pick their text by type. Types 0 to 10 prefix the body with /L, 11 to
        // 14 with /V, and 20 with /R or /C, so parseDescriptor can file them. The other listed
        // types take the plain label or none.
        switch (mapIds[choiceIndex]) {
            case -1:
                label = labels2[36 + currentPos];
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                label = new StringBuffer().append("/L").append(labels2[42 + currentPos]).toString();
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                label = new StringBuffer().append("/V").append(labels2[42 + currentPos]).toString();
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                label = "";
                break;
            case 19:
                label = "";
                break;
            case 20:
                // Keeps the range check result in detailIsInfo. A map offset in range C selects
                // the /R marker instead of /C.
                detailIsInfo = isRangeC(mapOffsets[currentPos]);
                label = new StringBuffer().append(detailIsInfo ? "/R" : "/C").append(labels2[42 + currentPos]).toString();
                playSound(0, 8, false);
                // Increments handColor but caps it at footColor: with handColor 4 and footColor 5
                // it becomes 5, and it stays 5 on later calls.
                handColor = ++handColor < footColor ? handColor : footColor;
                // The entry is used up here: its sprite is dropped and its stageTable slot at 39 +
                // currentPos is set to -1.
                sprites[currentPos] = null;
                stageTable[39 + currentPos] = -1;
                break;
            case 21:
                label = "";
                break;
            case 25:
                label = labels2[36 + currentPos];
                break;
            case 26:
            case 27:
                label = labels2[36 + currentPos];
        }
    }
    int slashPos = -1;
    // Only non-empty labels of unflagged entries are parsed, and only for types other than 19, 22,
    // 26 and 27. In every other case slashPos stays -1.
    if (!flagged && label != "" && mapIds[currentPos] != 19 && mapIds[currentPos] != 22 && mapIds[currentPos] != 26 && mapIds[currentPos] != 27) {
        slashPos = parseDescriptor(label);
    }
    // An unflagged entry with no stat shows nothing. Otherwise its label is rebuilt from the plain
    // string at 36 + currentPos.
    if (!hasStat && !flagged) {
        label = "";
    } else if (!flagged) {
        // Cuts out the slash and its marker letter: substring(0, slashPos - 1) ends before the
        // slash, and substring(slashPos + 1) starts after the letter. For "abcd/Lxyz", slashPos is
        // 5, which gives "abcd" + "xyz".
        if (mapIds[currentPos] == 25 && slashPos != -1) {
            label = new StringBuffer().append(labels2[36 + currentPos].substring(0, slashPos - 1)).append(labels2[36 + currentPos].substring(slashPos + 1)).toString();
        } else if (mapIds[currentPos] != -1 && hasStat) {
            if (mapIds[currentPos] == 19) {
                label = "";
            } else {
                label = labels2[36 + currentPos];
            }
        } else if (slashPos != -1) {
            label = new StringBuffer().append(labels2[36 + currentPos].substring(0, slashPos - 1)).append(labels2[36 + currentPos].substring(slashPos + 1)).toString();
        } else {
            label = labels2[36 + currentPos];
        }
    }
    // Entries with no stat, or flagged entries whose stat is in range B, use the plain style 0, 1.
    // Others pass 1 when slotSprite1.x is below 160, else 2, with style 2.
    if (label != null && label != "") {
        if (!hasStat || flagged && isRangeB(stat)) {
            showLine(-1, label, 0, 1);
        } else {
            showLine(-1, label, slotSprite1.x < 160 ? 1 : 2, 2);
        }
    }
    // A flagged entry returns 8 when it has no stat or the stat is in range B, else 2. An
    // unflagged entry returns 3 when it has no stat or is type 19, and 2 in all other cases.
    if (flagged) {
        if (!hasStat || isRangeB(stat)) {
            result = 8;
        } else {
            result = 2;
        }
    } else if (!hasStat || mapIds[currentPos] == 19) {
        // Sets flag 3 for the position unless it is type 15 to 19 or a door tile.
        if (mapIds[currentPos] != 19 && mapIds[currentPos] != 15 && mapIds[currentPos] != 16 && mapIds[currentPos] != 17 && mapIds[currentPos] != 18 && !isDoorTile()) {
            setFlag3(currentPos);
        }
        result = 3;
    } else {
        result = 2;
    }
    return result;
}

// Looks for a "/L", "/V", "/C" or "/R" marker in the label and records the entry
// in the matching list; returns the position after the slash, or -1.
private static int parseDescriptor(String label) {
    String label1 = label;
    // The point label and the type-dependent title are read first, so every list entry stored
    // below gets them next to its body.
    String pointLabel = getPointLabel(choiceIndex);
    label = "";
    // Types with no case here, such as 0, 7, 15 and 17, leave the title as the empty string.
    switch (mapIds[choiceIndex]) {
        case -1: {
            int stringId = 217;
            label = getString(217);
            break;
        }
        case 1: {
            int stringId = 213;
            label = getString(213);
            break;
        }
        case 2: {
            int stringId = 221;
            label = getString(221);
            break;
        }
        case 3: {
            int stringId = 216;
            label = getString(216);
            break;
        }
        case 4: {
            int stringId = 215;
            label = getString(215);
            break;
        }
        case 5: {
            int stringId = 222;
            label = getString(222);
            break;
        }
        case 6: {
            int stringId = 236;
            label = getString(236);
            break;
        }
        case 8: {
            int stringId = 235;
            label = getString(235);
            break;
        }
        case 9: {
            int stringId = 232;
            label = getString(232);
            break;
        }
        case 10: {
            int stringId = 237;
            label = getString(237);
            break;
        }
        case 11: {
            int stringId = 233;
            label = getString(233);
            break;
        }
        case 12: {
            int stringId = 238;
            label = getString(238);
            break;
        }
        case 13: {
            int stringId = 239;
            label = getString(239);
            break;
        }
        case 14: {
            int stringId = 240;
            label = getString(240);
            break;
        }
        case 16: {
            int stringId = 217;
            label = getString(217);
            break;
        }
        case 18: {
            int stringId = 217;
            label = getString(217);
            break;
        }
        case 19: {
            int stringId = 220;
            label = getString(220);
            break;
        }
        case 20: {
            int stringId = 214;
            label = getString(214);
            break;
        }
        case 25: {
            int stringId = 217;
            label = getString(217);
        }
    }
    int markerPos = -1;
    int searchPos = 0;
    // Scans label1 for '/' (char 47) and stops once a marker has been taken. The body after the
    // marker letter then replaces label1.
    while (searchPos + 1 < label1.length() && markerPos == -1 && (searchPos = label1.indexOf(47, searchPos)) != -1) {
        if (searchPos + 1 < label1.length()) {
            char marker;
            if ((marker = label1.charAt(searchPos + 1)) == 'L') {
                markerPos = searchPos + 1;
                label1 = label1.substring(markerPos + 1);
                // L entries fill menuLabels, menuIcons and menuKeys at the same introId slot,
                // which keeps the three arrays parallel.
                menuLabels[introId] = label1;
                menuIcons[introId] = label;
                menuKeys[introId] = pointLabel;
                introId++;
            } else if (marker == 'V') {
                markerPos = searchPos + 1;
                label1 = label1.substring(markerPos + 1);
                // V entries fill menuHints, menuShort and menuAlt at outroId, and also store a
                // palette index in paletteB.
                menuHints[outroId] = label1;
                menuShort[outroId] = label;
                menuAlt[outroId] = pointLabel;
                int paletteIndex = -1;
                // After the intro, stageTable[0] values 4, 5 and 7 map to palettes 3, 2 and 1, and
                // any other value maps to -1. Before it, magic types use codeTableA ranges and all
                // other types use readIntAt(tileColors, 0) + 1.
                if (introPlayed) {
                    switch (stageTable[0]) {
                        case 4:
                            paletteIndex = 3;
                            break;
                        case 5:
                            paletteIndex = 2;
                            break;
                        case 7:
                            paletteIndex = 1;
                            break;
                        default:
                            paletteIndex = -1;
                            break;
                    }
                } else if (isMagicType(mapIds[choiceIndex])) {
                    int scaled = scaleValue(mapIds[choiceIndex]);
                    int scaledCopy = scaled;
                    int value = scaled;
                    // The inclusive codeTableA bound pairs are tested in this order: 22-23 gives
                    // 1, 26-27 gives 2, 28-29 gives 3, 24-25 gives 4. A value outside all of them
                    // gives -1, and the first matching pair wins.
                    paletteIndex = scaled >= codeTableA[22] && value <= codeTableA[23] ? 1 : (value >= codeTableA[26] && value <= codeTableA[27] ? 2 : (value >= codeTableA[28] && value <= codeTableA[29] ? 3 : (value >= codeTableA[24] && value <= codeTableA[25] ? 4 : -1)));
                } else if ((paletteIndex = readIntAt(tileColors, 0) + 1) > 4) {
                    markUnlocked(0);
                    paletteIndex = -1;
                }
                paletteB[outroId] = (byte)paletteIndex;
                outroId++;
            } else if (marker == 'C' || marker == 'R') {
                markerPos = searchPos + 1;
                label1 = label1.substring(markerPos + 1);
                menuNotes[creditsId] = label1;
                menuExtra[creditsId] = marker == 'C' ? getString(223) : getString(224);
                // paletteC is 0 for C and 1 for R. Only C entries keep their map offset in
                // countryIds; R entries store -1.
                paletteC[creditsId] = (byte)(marker == 'C' ? 0 : 1);
                if (paletteC[creditsId] == 0) {
                    countryIds[creditsId] = mapOffsets[choiceIndex];
                } else {
                    countryIds[creditsId] = -1;
                }
                // Offset counted from 485, starting at 1: offset 485 gives #1 and 490 gives #6. R
                // entries take getString(226) for menuLong, so the number only appears for C.
                int countryNumber = countryIds[creditsId] - 485 + 1;
                menuLong[creditsId] = marker == 'C' ? new StringBuffer().append(label).append(" #").append(countryNumber).toString() : getString(226);
                creditsId++;
            }
        }
    }
    // When dirty, the prompt state is reset and labels2[48 + choiceIndex] is laid out with six
    // leading spaces, with cityCount and deathCount set to 1. Otherwise both are set to 99.
    if (isDirty()) {
        cityCount = 1;
        bestScore = 320;
        labelX = 0;
        hintCount = 0;
        promptText = new StringBuffer().append("      ").append(labels2[48 + choiceIndex]).toString();
        modules[2].setText(promptText, null);
        // frameTicks takes Sprite2.lastWidth right after setText. Above 150, the prompt is wrapped
        // to 150 and the returned widths are copied into a new lineWidths array; otherwise
        // lineWidths is null.
        if ((frameTicks = Sprite2.lastWidth) > 150) {
            modules[2].setFrame(0);
            short[] wrapped;
            lineWidths = new short[(wrapped = modules[2].wrapText(promptText, 150)).length];
            copyArray(wrapped, 0, lineWidths, 0, lineWidths.length);
        } else {
            lineWidths = null;
        }
        deathCount = 1;
    } else {
        cityCount = 99;
        deathCount = 99;
    }
    return markerPos;
}

/**
 * Builds the seven bars at x 194, y 210. These module indexes must match the ones refreshSprites
 * sets frames on, with slotSprite6 and slotSprite7 sharing modules[15].
 */
private static void initBars() {
    slotSprite2 = new Sprite(modules[49], 194, 210);
    slotSprite4 = new Sprite(modules[13], 194, 210);
    slotSprite3 = new Sprite(modules[12], 194, 210);
    slotSprite1 = new Sprite(modules[69], 194, 210);
    slotSprite5 = new Sprite(modules[14], 194, 210);
    slotSprite6 = new Sprite(modules[15], 194, 210);
    slotSprite7 = new Sprite(modules[15], 194, 210);
}

/**
 * Moves all seven bars to one x and back to BAR_Y through chained assignment.
 */
private static void setBarPositions(int x, int unused) {
    slotSprite1.x = (slotSprite2.x = (slotSprite3.x = (slotSprite4.x = (slotSprite5.x = (slotSprite6.x = (slotSprite7.x = x)))))); 
    slotSprite1.y = (slotSprite2.y = (slotSprite3.y = (slotSprite4.y = (slotSprite5.y = (slotSprite6.y = (slotSprite7.y = BAR_Y)))))); 
}

/**
 * Advances every bar by the shared dt. If initBars has not run, the first call throws a
 * NullPointerException.
 */
private static void updateBars() {
    slotSprite1.update(dt);
    slotSprite2.update(dt);
    slotSprite3.update(dt);
    slotSprite4.update(dt);
    slotSprite5.update(dt);
    slotSprite6.update(dt);
    slotSprite7.update(dt);
}

/**
 * Maps key code 6 to 0, 9 to 1 and 13 to 2; any other code gives -1.
 */
private static int mapKeyCode(int code) {
    if (code == 6) {
        return 0;
    } else if (code == 9) {
        return 1;
    } else {
        return code == 13 ? 2 : -1;
    }
}

/**
 * Does nothing when stageTable[65 + choiceIndex] is negative. Each frame is set just before its
 * sprite refreshes, so the shared modules[15] shows offset 101 for slotSprite6 and offset 113 for
 * slotSprite7.
 */
private static void refreshSprites(boolean updateAfter) {
    if (stageTable[65 + choiceIndex] >= 0) {
        modules[13].setFrame(stageTable[89 + choiceIndex]);
        slotSprite4.refresh();
        modules[49].setFrame(stageTable[71 + choiceIndex]);
        slotSprite2.refresh();
        modules[12].setFrame(stageTable[89 + choiceIndex]);
        slotSprite3.refresh();
        modules[69].setFrame(stageTable[125 + choiceIndex]);
        slotSprite1.refresh();
        modules[14].setFrame(stageTable[137 + choiceIndex]);
        slotSprite5.refresh();
        modules[15].setFrame(stageTable[101 + choiceIndex]);
        slotSprite6.refresh();
        modules[15].setFrame(stageTable[113 + choiceIndex]);
        slotSprite7.refresh();
        if (updateAfter) {
            updateDialog();
        }
    }
}

/**
 * Centres a frame of modules[33] on x 120 and y, halving its size with shifts: a 40 by 20 frame at
 * y 100 is painted at 100, 90. A negative frame draws nothing, including the background.
 */
private static void drawCenteredImage(int unusedX, int y, int frame, boolean withBackground) {
    if (frame >= 0) {
        if (withBackground) {
            modules[25].paint(globalGraphics, 3, 120, y, 0, 0, 0);
        }
        int width = modules[33].getWidth(frame);
        int height = modules[33].getHeight(frame);
        modules[33].paint(globalGraphics, frame, 120 - (width >> 1), y - (height >> 1), 0, 0, 0);
    }
}

/**
 * Paints background frame style of modules[25] at x, y, then draws text through measureText. Style
 * 0 measures at width 94 with no offset; any other style measures at 100 and shifts the text 15
 * right and 14 up.
 */
private static void drawButton(Graphics g, int x, int y, String text, int style) {
    modules[25].paint(g, style, x, y, 0, 0, 0);
    int textWidth;
    int offsetX;
    int offsetY;
    if (style == 0) {
        textWidth = 94;
        offsetX = 0;
        offsetY = 0;
    } else {
        textWidth = 100;
        offsetX = 30;
        offsetY = 28;
    }
    drawText(g, 1, 0, modules[1].measureText(text, textWidth), x + (offsetX >> 1), y - (offsetY >> 1), 3);
}

/**
 * Wide labels paint modules[23] frame 44 and measure the text at width 136 at x 120. Narrow labels
 * reuse drawButton with style 1 at x 120.
 */
private static void drawLabel(Graphics g, int x, int y, String text, boolean wide) {
    if (wide) {
        modules[23].paint(g, 44, 120, y, 0, 0, 0);
        drawText(g, 1, 0, modules[1].measureText(text, 136), 120, y, 3);
    } else {
        drawButton(g, 120, y, text, 1);
    }
}

/**
 * Paints the dialog panel at 120, 110, draws wrapped text for string id index + 291, and places
 * backButton2 at 120, 198. An exception from the text lookup or drawing is caught, so the button
 * is still placed and refreshed.
 */
private static void showDialog(int index) {
    modules[25].paint(globalGraphics, 2, 120, 110, 0, 0, 0);
    try {
        int textId;
        drawWrapped(1, 0, getString(textId = index + 291), 72, 110, 6, 100);
    } catch (Exception e) {}
    backButton2.x = 120;
    backButton2.y = 198;
    backButton2.refresh();
}

}
