/*
 * Keeps one shared game state in static fields and restores it from a saved byte record that uses
 * fixed offsets followed by a chain of length-prefixed strings. It also draws vertical gradients
 * and alpha-faded fills, and runs a 16-slot circular queue of dialog messages that are split into
 * pages. layoutText lays out text and stores it at queueTail, and loadEntry computes the line
 * layout of the entry at queueHead into tileWidths. updateReveal then turns pages and calls
 * advanceQueue to drop finished entries. The fade helpers keep a running alpha in the top byte of
 * cursorX and a color in currentY. readStringAt and loadGame share loadedLevel as a read cursor,
 * so strings must be read strictly in sequence.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method here is static, so all instances share one game state and one message
 * queue.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int frameCount2;
    private static boolean paused;
    private static int cursorX7;
    private static boolean isMale;
    private static boolean isFemale;
    private static int cursorPixelY;
    private static int bestDistance;
    private static int bestCost;
    private static int lastScore;
    private static int levelLength;
    private static boolean dirty;
    private static int levelIndex;
    private static int overlayIndex;
    private static int itemCount;
    private static int ammoCount;
    private static String[] labels;
    private static String[] labels2;
    private static int[] scoreTable;
    private static int[] menuIdsB;
    private static int[] targetX2;
    private static String currentTitle;
    private static boolean paused2;
    private static int currentColor;
    private static boolean gameOver3;
    private static int difficulty;
    private static int bonusCount;
    // End offset of the last string read by readStringAt
    private static int loadedLevel;
    /**
     * Fade color: the top byte is the running alpha, which startFade and fadeStep change, and the
     * low 24 bits keep their RGB value.
     */
    private static int cursorX;
    /**
     * RGB that fillWithFadeColor pairs with the fade alpha from cursorX.
     */
    private static int currentY;
    private static int fillColor;
    /**
     * Line count of the entry at queueHead, as computed by loadEntry.
     */
    private static int cursorX3;
    /**
     * Layout of the head entry: a line count followed by three shorts per line, 1 + 3 * lines
     * entries in all.
     */
    private static short[] tileWidths;
    private static boolean isPhaseOneMarked;
    /**
     * Index of the first line on the page shown now; it steps by pageWidth().
     */
    private static int pagePos;
    /**
     * Queue ring indices modulo 16; they are equal when the queue is empty, and slots run from
     * head up to, but not including, tail.
     */
    private static int queueHead;
    private static int queueTail;
    /**
     * One slot per queue entry holding the message id; lastAnswer reads it after the entry is
     * dequeued.
     */
    private static short[] bonusTable;
    private static byte[] cellFlags;
    private static byte[] cellLevels;
    private static String[] labels3;
    private static int lastMarkA;
    private static int lastMarkB;
    /**
     * Countdown that frameDelta lowers each update; updateReveal acts only while it is negative.
     */
    private static int waitTimer;
    private static int startTime;
    private static int alarmMs;
    private static int comboCount;
    private static int offsetY;
    private static Image bgImageA;
    private static byte[] codeBytes2;
    private static int elapsed;
    private static int animFrame;
    private static short[] flagBits2;
    private static byte[] actionData;
    private static byte[] codeB;
    private static byte[] codeC;
    private static int detailIndex;
    private static byte[] levelData;
    private static String[] labels5;
    private static short[][] segmentTable;
    private static byte[] actionType;
    private static int[] actionParam;
    private static short[] speedData;
    private static boolean barDone;
    private static byte mode;
    private static short[] resultCells;
    private static int activeMask;
    private static int retryTicks;
    private static byte[] bitmapBytes;
    private static int blinkTicks;
    private static int bonusCount4;
    private static byte[] codeInput;
    private static boolean choiceMade;
    private static int spanCount;
    private static byte language;
    private static String introName;
    private static String mapName;
    private static String choiceA;
    private static String choiceB;
    private static String caseName;
    private static String suspectName;
    private static String witnessName;
    private static short[] titleWidthsA;
    private static short[] titleWidthsB;
    private static boolean altSpriteFlag;
    private static byte bestLap;
    private static byte musicVolume;
    private static String[] countryNames;
    private static String[] currencyNames;
    private static String[] cityTexts;
    private static String[] caseTexts;
    private static String[] menuLabelsB;
    private static String[] areaLabels;
    private static String[] countryNamesShort;
    private static String[] currencyNamesShort;
    private static String[] clueTexts;
    private static byte[] countryCodes;
    private static byte[] currencyCodes;
    private static byte[] continentCodes;
    private static int[] countryIds;
    private static byte bonusA;
    private static byte bonusB;
    private static byte bonusC;
    private static byte hintFlag;
    private static byte difficulty3;
    private static String labelA;
    private static String footerText2;
    private static byte letterCount;
    private static byte gamePhase;
    private static short cursorIndex;
    private static short bonusValue;
    private static short aimY;
    private static int distanceTravelled;
    private static int bonusTime;
    private static byte level;
    private static boolean hardMode;
    private static boolean activeFlag;
    private static int offsetD;
    private static int deadline;
    private static int currentStage;
    private static int bonusMode;
    private static int rewardA;
    private static int rewardB;
    private static int rewardC;
    private static int rewardD;
    private static AnimatedSprite dialogText;
    private static int coinsA;
    private static int coinsB;
    private static int blueCount;
    private static int flagA;
    private static byte itemPhase;
    private static byte hintFlags;
    private static boolean menuActive;
    private static int pendingAction2;
    private static byte[] ringBuffer;
    private static int keyA;
    private static int keyB;
    private static int keyC;
    private static int keyD;
    private static int keyE;
    private static int keyF;
    private static int fontSize;
    private static int keyH;
    private static int lockedStage;
    private static int chunkA;
    private static long bitmask;
    private static int flagMask;
    private static int difficulty2;
    private static byte keyCode;
    private static int extraLevel;
    private static int randomSeed;
    private static AnimatedSprite coinSprite3;
    private static int blockedCount;
    private static int colIndex;
    private static int confirmState;
    private static boolean altFlag;
    private static byte bannerStep;
    private static byte codeS;
    private static byte codeT;
    private static byte codeU;
    private static byte[] blockD;
    private static byte routeO;
    private static byte clearedMask;
    private static String playerName;
    private static BitmapFont[] sprites3;
    private static boolean hardMode2;
    /**
     * The current drawing target; drawTextOn draws here, and drawGradientRect swaps it out and
     * back through setGraphics.
     */
    public static Graphics screenGraphics = null;
    private static int frameDelta;
    private static Random random;
    static int[][] colorGrid;

    // Restores the saved game state from the record store.
    private static void loadGame() {
        // The free-play record and the normal game record are kept apart, and hardMode2 chooses
        // between them.
        String mapName2 = hardMode2 ? "Carmen_freeplay" : "Carmen_game";
        byte[] bArr = readRecord(mapName2);
        // With no stored record, saveGame is called instead, and every field keeps its current
        // value.
        if (bArr == null) {
            saveGame();
            return;
        }
        // Fixed header: an int at 0, shorts at 4 and 6, 33 ring bytes at 8 to 40, then single
        // bytes 41 to 48.
        randomSeed = readIntAt(bArr, 0);
        // Both stage fields take the same stored short.
        currentStage = lockedStage = readShortAt(bArr, 4);
        chunkA = readShortAt(bArr, 6);
        copyArray(bArr, 8, ringBuffer, 0, 33);
        keyA = bArr[41];
        keyB = bArr[42];
        keyC = bArr[43];
        keyD = bArr[44];
        keyE = bArr[45];
        keyF = bArr[46];
        fontSize = bArr[47];
        keyH = bArr[48];
        int i = 49;
        // Little-endian 64-bit value
        bitmask = ((long) (bArr[i] & 255)) | (((long) (bArr[i + 1] & 255)) << 8) | (((long) (bArr[i + 2] & 255)) << 16) | (((long) (bArr[i + 3] & 255)) << 24) | (((long) (bArr[i + 4] & 255)) << 32) | (((long) (bArr[i + 5] & 255)) << 40) | (((long) (bArr[i + 6] & 255)) << 48) | (((long) (bArr[i + 7] & 255)) << 56);
        flagMask = readIntAt(bArr, 53);
        hardMode = bArr[57] == 1;
        difficulty2 = bArr[59];
        blockedCount = bArr[60];
        colIndex = bArr[61];
        extraLevel = bArr[62];
        dirty = bArr[63] == 1;
        altSpriteFlag = bArr[64] == 1;
        language = bArr[65];
        startTime = readIntAt(bArr, 66);
        alarmMs = readIntAt(bArr, 70);
        // Code count; zero sets all four per-code arrays to null. Otherwise codes start at 75,
        // flags are shorts from 510 (n = 2 reads 510 and 512), codeB starts at 522, and actionData
        // (three bytes per code) starts at 528 only when not in hard mode.
        int n = bArr[74];
        if (n == 0) {
            codeBytes2 = null;
            flagBits2 = null;
            codeB = null;
            actionData = null;
        } else {
            codeBytes2 = new byte[n];
            copyArray(bArr, 75, codeBytes2, 0, n);
            flagBits2 = new short[n];
            for (int j = 0; j < n; j++) {
                flagBits2[j] = readShortAt(bArr, 510 + (j << 1));
            }
            codeB = new byte[n];
            copyArray(bArr, 522, codeB, 0, n);
            if (hardMode) {
                actionData = null;
            } else {
                actionData = new byte[n * 3];
                copyArray(bArr, 528, actionData, 0, actionData.length);
            }
        }
        elapsed = bArr[81];
        animFrame = bArr[82];
        copyArray(bArr, 83, codeC, 0, 20);
        detailIndex = bArr[103];
        copyArray(bArr, 104, levelData, 0, 406);
        bonusCount4 = bArr[546];
        // Map count is byte 37 of levelData, which is record byte 141. Zero or less clears the map
        // arrays and both counters and leaves itemPhase untouched.
        int mapCount = levelData[37];
        if (mapCount <= 0) {
            actionType = null;
            actionParam = null;
            resultCells = null;
            activeMask = 0;
            retryTicks = 0;
        } else {
            itemPhase = bArr[547];
            actionType = new byte[mapCount];
            copyArray(bArr, 548, actionType, 0, mapCount);
            actionParam = new int[mapCount];
            for (int k = 0; k < actionParam.length; k++) {
                actionParam[k] = readIntAt(bArr, 554 + (k << 2));
            }
            // Eight shorts per map, so 2 maps read 16 shorts from 578 to 609.
            resultCells = new short[mapCount << 3];
            for (int l = 0; l < resultCells.length; l++) {
                resultCells[l] = readShortAt(bArr, 578 + (l << 1));
            }
            activeMask = readIntAt(bArr, 674);
            retryTicks = readIntAt(bArr, 678);
        }
        copyArray(bArr, 682, bitmapBytes, 0, 72);
        blinkTicks = bArr[754];
        // Queue indices and the per-slot id, duration and speaker tables are restored here, so the
        // pending text below can be read into the matching slots.
        queueHead = bArr[755];
        queueTail = bArr[756];
        isPhaseOneMarked = bArr[757] == 1;
        for (int m = 0; m < 16; m++) {
            bonusTable[m] = readShortAt(bArr, 758 + (m << 1));
        }
        copyArray(bArr, 790, cellFlags, 0, 16);
        copyArray(bArr, 806, cellLevels, 0, 16);
        comboCount = bArr[822];
        offsetY = bArr[823];
        bonusMode = bArr[824];
        rewardA = readIntAt(bArr, 825);
        rewardB = readIntAt(bArr, 829);
        rewardC = readIntAt(bArr, 833);
        rewardD = readShortAt(bArr, 837);
        codeU = bArr[839];
        hintFlag = bArr[840];
        difficulty3 = bArr[841];
        letterCount = bArr[842];
        gamePhase = bArr[843];
        cursorIndex = readShortAt(bArr, 844);
        bonusValue = readShortAt(bArr, 848);
        aimY = readShortAt(bArr, 852);
        distanceTravelled = readIntAt(bArr, 856);
        bonusTime = readIntAt(bArr, 860);
        level = bArr[864];
        bestLap = bArr[865];
        musicVolume = bArr[866];
        offsetD = readIntAt(bArr, 867);
        deadline = readIntAt(bArr, 871);
        routeO = bArr[875];
        clearedMask = bArr[876];
        barDone = bArr[877] == 1;
        mode = bArr[878];
        altFlag = bArr[879] == 1;
        bannerStep = bArr[880];
        codeS = bArr[881];
        codeT = bArr[882];
        hintFlags = bArr[883];
        activeFlag = bArr[884] == 1;
        keyCode = bArr[885];
        copyArray(bArr, 886, codeInput, 0, 5);
        choiceMade = bArr[891] == 1;
        copyArray(bArr, 892, blockD, 0, 40);
        bonusA = bArr[932];
        bonusB = bArr[933];
        bonusC = bArr[934];
        // The table sizes 10, 15 and 30 match the counts of the string groups read below.
        copyArray(bArr, 935, countryCodes, 0, 10);
        copyArray(bArr, 945, currencyCodes, 0, 15);
        copyArray(bArr, 960, continentCodes, 0, 30);
        // One int per existing element, four bytes apart, from 990; the string section still
        // starts at the fixed offset 1122.
        for (int b = 0; b < countryIds.length; b++) {
            countryIds[b] = readIntAt(bArr, 990 + (b << 2));
        }
        // Each readStringAt leaves loadedLevel just past the string it read, so a2 moves through
        // the strings back to back.
        int a2 = 1122;
        for (int i3 = 0; i3 < 75; i3++) {
            labels5[i3] = readStringAt(bArr, a2);
            a2 = loadedLevel;
        }
        // Only the occupied slots carry saved text, read in ring order with wrapping; head 14 and
        // tail 1 read slots 14, 15 and 0. loadEntry then rebuilds the layout and starts again at
        // the first page.
        if (!isQueueEmpty()) {
            int i4 = queueHead;
            while (i4 != queueTail) {
                labels3[i4] = readStringAt(bArr, a2);
                a2 = loadedLevel;
                i4 = (i4 + 1) % 16;
            }
            loadEntry();
        }
        // Three strings per country, interleaved as name, case text and short name; currencies and
        // cities below follow the same pattern.
        for (int i5 = 0; i5 < 10; i5++) {
            countryNames[i5] = readStringAt(bArr, a2);
            caseTexts[i5] = readStringAt(bArr, loadedLevel);
            countryNamesShort[i5] = readStringAt(bArr, loadedLevel);
            a2 = loadedLevel;
        }
        for (int i6 = 0; i6 < 15; i6++) {
            currencyNames[i6] = readStringAt(bArr, a2);
            menuLabelsB[i6] = readStringAt(bArr, loadedLevel);
            currencyNamesShort[i6] = readStringAt(bArr, loadedLevel);
            a2 = loadedLevel;
        }
        for (int i7 = 0; i7 < 30; i7++) {
            cityTexts[i7] = readStringAt(bArr, a2);
            areaLabels[i7] = readStringAt(bArr, loadedLevel);
            clueTexts[i7] = readStringAt(bArr, loadedLevel);
            a2 = loadedLevel;
        }
        introName = readStringAt(bArr, a2);
        mapName = readStringAt(bArr, loadedLevel);
        choiceA = readStringAt(bArr, loadedLevel);
        choiceB = readStringAt(bArr, loadedLevel);
        witnessName = readStringAt(bArr, loadedLevel);
        caseName = readStringAt(bArr, loadedLevel);
        suspectName = readStringAt(bArr, loadedLevel);
        int a1 = loadedLevel;
        // These width tables are set to null rather than loaded.
        titleWidthsA = null;
        titleWidthsB = null;
        labelA = readStringAt(bArr, a1);
        footerText2 = readStringAt(bArr, loadedLevel);
    }

    private static void saveSettings() {
        // Fixed 26-byte settings record: bytes 0 to 5 hold flags and small values, and the player
        // name starts at 6 with its 2-byte length header.
        byte[] data = new byte[26];
        data[0] = (byte) (isMale ? 1 : 0);
        data[1] = 60;
        data[2] = (byte) (isFemale ? 1 : 0);
        data[3] = (byte) (gameOver3 ? 1 : 0);
        // Cast to byte, so only the low 8 bits are stored.
        data[4] = (byte) difficulty;
        data[5] = (byte) bonusCount;
        writeOptionalString(playerName, data, 6, true);
        writeRecord("Carmen_main", data);
    }

    // Writes a length-prefixed string (length -1 for null) and returns its encoded size.
    private static int writeOptionalString(String text, byte[] buf, int offset, boolean write) {
        // Passing write as false only measures the size: "abc" in a single-byte encoding returns 5
        // and touches nothing in buf.
        if (text == null) {
            if (write) {
                writeShort(buf, offset, (short) -1);
            }
            return 2;
        } else {
            // The length is a count of encoded bytes from the default charset, not of chars, and
            // readStringAt decodes with the same default.
            byte[] textBytes = text.getBytes();
            if (write) {
                writeShort(buf, offset, (short) textBytes.length);
                copyArray(textBytes, 0, buf, offset + 2, textBytes.length);
            }
            return 2 + textBytes.length;
        }
    }

    /**
     * Reads a signed 2-byte length. A negative length gives null and skips only the header. A
     * length of 3 at offset 100 decodes bytes 102 to 104 and sets loadedLevel to 105.
     */
    private static String readStringAt(byte[] bArr, int i) {
        short len = readShortAt(bArr, i);
        String str = null;
        if (len >= 0) {
            str = new String(bArr, i + 2, len);
        } else {
            len = 0;
        }
        loadedLevel = i + 2 + len;
        return str;
    }

    private static void drawGradientRect(Graphics g, int x, int y, int w, int h, int startColor, int endColor) {
        // The caller's target is saved so it can be put back after drawing on g.
        Graphics graphics = screenGraphics;
        setGraphics(g);
        // Equal colors need no interpolation, so one plain fill is drawn.
        if (startColor == endColor) {
            screenGraphics.setColor(startColor);
            fillRectangle(x, y, w, h);
            return;
        }
        int startR = (startColor >> 16) & 255;
        int startG = (startColor >> 8) & 255;
        int startB = startColor & 255;
        int endR = (endColor >> 16) & 255;
        int endG = (endColor >> 8) & 255;
        int endB = endColor & 255;
        int deltaR = endR - startR;
        int deltaG = endG - startG;
        int deltaB = endB - startB;
        int right = x + w;
        int bottom = y + h;
        int dy = 0;
        // Equals h; when h is zero or less the loop never runs, so there is no division by zero.
        int height = bottom - y;
        for (int py = y; py < bottom; py++) {
            // Each channel is start + delta * row / height with integer division. Red going from 0
            // to 255 over 4 rows gives 0, 63, 127 and 191, so the last row stays below the end
            // color. The masks keep each channel in its own byte.
            screenGraphics.setColor((((startR + ((deltaR * dy) / height)) << 16) & 16711680) | (((startG + ((deltaG * dy) / height)) << 8) & 65280) | ((startB + ((deltaB * dy) / height)) & 255));
            drawLineSegment(x, py, right, py);
            dy++;
        }
        setGraphics(graphics);
    }

    /**
     * Stores color as the fade RGB and raises the alpha by delta toward the alpha of target,
     * capped there, unless the alphas already match. The RGB kept in cursorX is its own, not
     * color's.
     */
    private static void startFade(int delta, int target, int color) {
        currentY = color;
        if (!alphaMatches(target)) {
            cursorX = combineAlpha(cursorX, delta, target);
        }
    }

    /**
     * Lowers the alpha by fadeAlpha and stops at zero; passing cursorX as the cap keeps the alpha
     * from ever rising.
     */
    private static void fadeStep(int fadeAlpha) {
        if (!isFadeZero()) {
            cursorX = combineAlpha(cursorX, -fadeAlpha, cursorX);
        }
    }

    private static void resetFade() {
        cursorX = 0;
    }

    private static boolean isFadeZero() {
        // Tests only the alpha byte; the RGB bits do not matter.
        return ((cursorX & -16777216) == 0);
    }

    private static boolean alphaMatches(int color) {
        return ((cursorX & -16777216) == (color & -16777216));
    }

    private static void fillWithFadeColor(int x, int y, int w, int h) {
        // Pairs the fade alpha with the RGB stored in currentY.
        currentColor = (cursorX & -16777216) | (currentY & 16777215);
        fillBox(x, y, w, h);
    }

    public static void paintFill(Graphics g, int x, int y, int w, int h) {
        // Uses the color last given to setFillColor.
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
    }

    public static void setFillColor(int c) {
        fillColor = c;
    }

    // Adds startAlpha to the alpha byte of accumulated, clamped to [0, alpha of targetAlpha].
    private static int combineAlpha(int accumulated, int startAlpha, int targetAlpha) {
        // The unsigned shift reads the alpha as 0 to 255. Alpha 64 plus 100 with a target alpha of
        // 128 gives 164, which is clamped to 128, and the low 24 bits are kept.
        int clamped = (accumulated >>> 24) + startAlpha;
        int maxAlpha = targetAlpha >>> 24;
        if (clamped > maxAlpha) {
            clamped = maxAlpha;
        }
        if (clamped < 0) {
            clamped = 0;
        }
        return (clamped << 24) | (accumulated & 16777215);
    }

    private static void drawTextAt(int i, int color, String text, int x, int y, int anchor, int wrapWidth) {
        // The font wraps the text to wrapWidth before it is drawn on the current target.
        drawTextOn(i, color, sprites3[i].wrapText(text, wrapWidth), x, y, anchor);
    }

    private static void drawTextOn(int i, int color, String text, int x, int y, int anchor) {
        drawTextWith(screenGraphics, i, color, text, x, y, anchor);
    }

    private static void drawTextWith(Graphics g, int i, int color, String text, int x, int y, int anchor) {
        // Any exception from the font, including a bad index, is caught and ignored, so nothing is
        // drawn.
        try {
            sprites3[i].setColor(color);
            sprites3[i].drawText(g, text, x, y, anchor, true);
        } catch (Exception e) {
        }
    }

    private static void resetSprite(int i) {
        BitmapFont sprite = sprites3[i];
        // Clears both style flags before dialog text is laid out with this font.
        sprite.highlighted = false;
        sprites3[i].underlined = false;
    }

    private static void printMessage(String message, int speaker, int duration) {
        // An id of -1 marks a message that has no label id.
        layoutText(-1, message, speaker, duration);
    }

    private static void showLabel(int i, int j, int k) {
        // Queues the label's own string with speaker 0 and duration 0.
        layoutText(i, getString(i), 0, 0);
    }

    // Queues a message; "/E" plus two digits is a prefix code, and "|" starts a new page
    // padded with line breaks to a whole number of pages.
    private static void layoutText(int id, String message, int speaker, int duration) {
        String pageLabel;
        String remaining;
        String allText;
        menuActive = false;
        resetSprite(1);
        sprites3[1].setColor(0);
        // The prefix is checked only for messages of at least two chars. The two digits after "/E"
        // select a menu item, so "/E07Hi" selects item 7 and keeps "Hi". Other messages select
        // item 0, and messages shorter than two chars leave the item unchanged.
        if (message != null && message.length() >= 2) {
            if (message.charAt(0) == '/' && message.charAt(1) == 'E') {
                selectMenuItem(Integer.parseInt("" + message.charAt(2)) * 10 + Integer.parseInt("" + message.charAt(3)));
                remaining = message.substring(4, message.length());
            } else {
                selectMenuItem(0);
                remaining = message;
            }
        } else {
            remaining = message;
        }
        String pending = remaining;
        allText = "";
        int pageWidth = pageWidth();
        // Each "|" segment is laid out separately at width 196 with font 1; the first layout entry
        // is its line count.
        while (pending.length() > 0) {
            int pipe = pending.indexOf(124);
            if (pipe == -1) {
                pageLabel = pending;
                pending = "";
            } else {
                pageLabel = pending.substring(0, pipe);
                pending = pipe == pending.length() - 1 ? "" : pending.substring(pipe + 1);
            }
            short[] widths = sprites3[1].layoutLines(pageLabel, 196);
            short[] marks = widths;
            int lineCount = widths[0];
            // Avoid a page holding a single orphaned line
            if (lineCount > pageWidth
                    && pageWidth > 1
                    && lineCount % pageWidth == 1) {
                // Takes the first stored value of the third-from-last line as a char position,
                // steps back one if that char is not a line break, and turns it into two breaks.
                // With 3 lines per page and 4 lines, 4 % 3 == 1 triggers this.
                int breakPos = marks[1 + ((lineCount - 3) * 3)];
                if (pageLabel.charAt(breakPos) != '\n') {
                    breakPos--;
                }
                pageLabel = pageLabel.substring(0, breakPos) + "\n\n" + pageLabel.substring(breakPos + 1);
                short[] widths2 = sprites3[1].layoutLines(pageLabel, 196);
                marks = widths2;
            }
            allText += pageLabel;
            if (pending.length() > 0) {
                short[] widths3 = marks;
                // Fills the last page out with blank lines: 4 lines on 3-line pages need padding
                // 2, so three breaks are appended, one ending the text and two blank. padding + 1
                // can reach at most pageWidth, so pages must hold no more than 8 lines.
                int padding = widths3[0] % pageWidth == 0 ? 0 : pageWidth - (widths3[0] % pageWidth);
                allText += "\n\n\n\n\n\n\n\n".substring(0, padding + 1);
                // A break right after the pipe is dropped, so the next page does not begin with a
                // blank line.
                if (pending.length() > 0 && pending.charAt(0) == '\n') {
                    pending = pending.substring(1);
                }
            }
        }
        bonusTable[queueTail] = pending.length() > 0 ? (short) -1 : (short) id;
        cellFlags[queueTail] = (byte) duration;
        // Durations 2, 3 and 4 turn on the reveal marks at 0; any other value sets them to -1,
        // which updateReveal takes as no mark waiting.
        if (duration == 2 || duration == 3 || duration == 4) {
            lastMarkB = 0;
            lastMarkA = 0;
        } else {
            lastMarkB = -1;
            lastMarkA = -1;
        }
        labels3[queueTail] = allText;
        cellLevels[queueTail] = (byte) speaker;
        // Checked before tail moves: if the queue was empty, this new entry is the head and needs
        // its layout now.
        if (isQueueEmpty()) {
            loadEntry();
        }
        queueTail = (queueTail + 1) % 16;
    }

    private static void loadEntry() {
        // Lays the head text out again at width 196 and keeps only the first 1 + 3 * lines
        // entries, then goes back to the first page.
        short[] widths = sprites3[1].layoutLines(labels3[queueHead], 196);
        cursorX3 = widths[0];
        tileWidths = new short[1 + (cursorX3 * 3)];
        copyArray(widths, 0, tileWidths, 0, tileWidths.length);
        pagePos = 0;
    }

    private static int lastAnswer() {
        // Slot just before head, which is the most recently dequeued entry; adding 16 keeps the
        // index non-negative when head is 0.
        int idx = (queueHead - 1 + 16) % 16;
        return bonusTable[idx];
    }

    private static boolean phaseMarked() {
        return isPhaseOneMarked;
    }

    private static boolean hasQueue() {
        return (queueHead != queueTail);
    }

    private static void advanceQueue() {
        if (!isQueueEmpty()) {
            // Frees the finished text and layout before the head moves on; the next entry, if any,
            // is laid out at once.
            labels3[queueHead] = null;
            tileWidths = null;
            queueHead = (queueHead + 1) % 16;
            if (!isQueueEmpty()) {
                loadEntry();
            }
            // Each dismissed message lowers these counters by one, never below zero, and turns a
            // pendingAction2 of 1 into -1.
            if (coinsA > 0) {
                coinsA--;
            }
            if (blueCount > 0) {
                blueCount--;
            }
            if (coinsB > 0) {
                coinsB--;
            }
            if (pendingAction2 == 1) {
                pendingAction2 = -1;
            }
        }
    }

    private static void clearQueue() {
        // Drops every pending entry by moving head to tail; the slot contents and tileWidths are
        // left as they are.
        queueHead = queueTail;
    }

    private static boolean isPageEnd() {
        // True once the page shows the last line: with 7 lines and 3 per page, pagePos 0 and 3 are
        // false and 6 is true.
        return ((pagePos + pageWidth()) >= cursorX3);
    }

    private static boolean isQueueEmpty() {
        return (queueHead == queueTail);
    }

    // Number of text lines that fit on one page
    private static int pageWidth() {
        // Integer division of 43 pixels by the line pitch; height 12 with gap 2 gives 3 lines.
        return 43 / (sprites3[1].getLineHeight() + sprites3[1].getLineGap());
    }

    // Advances the text reveal; returns true once the last queued message has been dismissed.
    private static boolean updateReveal() {
        // Does nothing while the queue is empty or the phase flag is set.
        if (hasQueue() && !isPhaseOneMarked) {
            int pageWidth = pageWidth();
            int replyId = findLastNegative();
            if (waitTimer < 0) {
                // Acts only when findLastNegative returns 5 or 11, and clears the keys first.
                if (replyId == 5 || replyId == 11 || replyId == 5) {
                    clearKeys();
                    // Counts the chars on the current page; an empty message counts as zero.
                    int visibleChars = (labels3[queueHead].length() > 0) ? BitmapFont.countChars(tileWidths, pagePos, pageWidth) : 0;
                    // While marks are on and below the visible count, the mark is raised and a 200
                    // wait starts, so this call neither turns the page nor dequeues.
                    if (lastMarkB != -1 && lastMarkB < visibleChars) {
                        lastMarkB = visibleChars;
                        waitTimer = 200;
                        if (isInMenu() && coinSprite3 != null) {
                            // At the last page with confirmState 1, the menu sprite takes
                            // animation 1 at (0, 210), confirmState drops to 0, menu item 2 is
                            // selected and the menu becomes active. Otherwise it switches to
                            // animation 3 and stops the sound.
                            if (confirmState == 1 && isPageEnd()) {
                                coinSprite3.setAnimation(1, 1);
                                coinSprite3.x = 0;
                                coinSprite3.y = 210;
                                confirmState = 0;
                                selectMenuItem(2);
                                menuActive = true;
                            } else if ((confirmState == 0 && coinSprite3.animation == 2) || (coinSprite3.animation == 1 && isPageEnd())) {
                                coinSprite3.setAnimation(3, 1);
                                stopSound();
                            }
                        }
                        if (dialogText != null) {
                            // Mirrors the menu sprite logic for the dialog sprite, using flagA and
                            // animations 4 to 6.
                            if (flagA == 1 && isPageEnd()) {
                                dialogText.setAnimation(4, 1);
                                flagA = 0;
                                selectMenuItem(2);
                            } else if ((flagA == 0 && dialogText.animation == 5) || (dialogText.animation == 4 && isPageEnd())) {
                                dialogText.setAnimation(6, 1);
                                stopSound();
                            }
                        }
                    } else if (isPageEnd()) {
                        // The last page was shown, so the entry is dropped; true is returned only
                        // when no entry is left.
                        advanceQueue();
                        if (!hasQueue()) {
                            return true;
                        }
                    } else {
                        // Moves to the next page and restarts the marks at 0 if they are on.
                        pagePos += pageWidth;
                        if (lastMarkB != -1) {
                            lastMarkA = 0;
                            lastMarkB = 0;
                        }
                    }
                }
            } else {
                // Counts the wait down by the frame time; any negative result is set to -1 so the
                // next call acts.
                int remaining = waitTimer - frameDelta;
                waitTimer = remaining;
                if (remaining < 0) {
                    waitTimer = -1;
                }
            }
        }
        return false;
    }
}
