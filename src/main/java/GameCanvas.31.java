/*
 * Draws the game's screens on a 320-pixel-wide canvas and keeps all their state in static fields
 * that every method shares: a clock readout, a three-button side menu, an about screen revealed
 * behind a moving marker, the play scene with its falling-drop or flame effects, and a sliding
 * score box. setState2Local stores a new stage, and a per-stage pair of values is passed to
 * setFlag2. tickStateAnimation, advanceTransition and drawScoreBox then read stage to decide which
 * sprite to start, step and draw. resetState2 restores the round counters before startGame2Local
 * or startPractice enter stage 4. All drawing goes through globalGraphics, which must be set
 * before any draw method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int frameCounter;
    private static int tickCount;
    private static boolean running;
    private static int keyState;
    private static int keyPressed;
    private static int speed;
    private static int stepCount;
    private static int nextState;
    private static boolean isFinished;
    private static int clockStyle;
    private static boolean redrawPending;
    private static int fillColor;
    private static int optionFlags;
    private static int lastKey;
    private static boolean menuOverride;
    private static int enemyScore;
    private static int enemyLevelScore;
    private static int cursorX;
    private static int cursorY;
    private static int actionCounter;
    /**
     * Game clock in milliseconds; drawClock reduces it modulo one week, so only the position
     * within the week is shown.
     */
    private static int gameTimeMillis;
    private static int afterCount;
    private static int coinCount;
    private static int backgroundEffect;
    private static int dropCount;
    /**
     * Drop positions read by drawScene in pairs, x then y, each stored with four fractional bits;
     * only the first dropCount pairs are used.
     */
    private static short[] points;
    private static Image logoImage;
    private static Image bgImageB;
    private static Image background;
    private static Image backgroundImage;
    private static Image flameImage;
    private static byte[] stageTable;
    private static String[] stringTable;
    private static Image[] images;
    /**
     * drawScene reads this in groups of four per image layer, with x at index 4i and y at 4i+1.
     */
    private static short[] glyphHeights;
    private static int layerCount;
    /**
     * The first six entries give the backdrop clip and drawing arguments in drawScene; a negative
     * first entry turns the backdrop off.
     */
    private static int[] indexTable;
    private static short[] scaleTable;
    private static boolean hasNext;
    private static int budgetUsed;
    private static String statusText;
    private static int pendingAction;
    private static short[] effectData;
    private static Sprite markerSprite;
    private static Sprite pointerSprite;
    private static int queuedAction;
    private static int bannerY;
    private static short[] roundInfo;
    private static int bannerMode;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int targetX;
    private static int targetY;
    private static int moveTimer;
    private static int moveDelay;
    private static int roundTimer;
    private static int roundState;
    private static boolean rankLocked;
    private static boolean slideFinished;
    /**
     * Values of 3 or more are drawn as rank 3 by drawSideMenu, and below 3 the middle button uses
     * its own frame.
     */
    private static byte rankLevel;
    private static int aimSlot;
    private static int currentPos;
    private static int iconIndex;
    private static int fireMode;
    private static int exitState;
    private static int hintTimer;
    private static int labelX;
    private static int blinkTicks;
    private static int eventTimer;
    private static boolean dialogOpen;
    private static boolean dialogClosing;
    private static int noticeTimer;
    private static int boardWidth;
    private static boolean bonusActive;
    private static int bonusMode;
    private static int bonusTimer;
    private static int screenMode;
    private static int hintCount;
    private static int dialogStage;
    private static int messageTimer;
    private static int counterTicks;
    private static int timeLimit;
    private static int animTimer;
    private static int animStep2;
    private static int choiceIndex;
    private static int flagBits;
    private static int intensity;
    private static int selectedMenuButton;
    private static Sprite menuCursor;
    /**
     * One bit per side-menu button; a set bit makes drawSideMenu show that button in its inactive
     * frame.
     */
    private static int flagMask;
    private static Sprite TOB4;
    private static Sprite TOB3;
    private static int shakeXOffset;
    private static int shakeOffset;
    private static int slideInX;
    private static int randomSeed;
    private static int bonusCount;
    private static int bonusScore;
    private static int cursorX5;
    private static byte hintsEnabled;
    private static byte[] textBytes;
    private static int cityCount;
    private static int unlockCount;
    private static String currentLevelName;
    private static Sprite scrollSprite;
    private static int scrollTime;
    private static int aboutPhase;
    private static int lineCount;
    /**
     * Per reveal line, entry 0 is the line's y and entry 3 an x offset from the reveal edge; only
     * the first lineCount rows are read.
     */
    private static int[][] lineMarks;
    private static Sprite[] categoryX;
    private static String[] levelNames;
    private static int textBoxTop;
    private static int titleBoxWidth;
    /**
     * Copy of the wrap result for currentLevelName; element 0 is multiplied by the line height to
     * size the text box.
     */
    private static short[] glyphWidths;
    private static String currentStateName;
    private static int textPage;
    /**
     * Renderers at fixed slots: 1 draws wrapped text, 8 and 9 back the about-screen sprites, and
     * 10 holds the side-menu and score-box frames.
     */
    private static FontRenderer[] modules;
    /**
     * Current stage as written by setState2Local; stages 0, 1 and 4 choose the animations in
     * tickStateAnimation, advanceTransition and drawScoreBox.
     */
    private static int stage;
    private static int gameMode;
    private static boolean freePlay;
    public static Graphics globalGraphics = null;
    static boolean assetsLoaded;
    private static MIDlet midlet;
    /**
     * Elapsed time passed to sprite updates; advanceTransition scales its slide step by it.
     */
    private static int frameDelta;

    private static void drawClock()
    {
        drawText(2, 0, stringTable[0], 280, 10, 3);
        // Split the game time into day of the week and hour of the day
        int weekTime = gameTimeMillis % 604800000;
        // For gameTimeMillis 90,000,000, day is 1 and hour is (90,000,000 - 86,400,000) /
        // 3,600,000 = 1.
        int day = weekTime / 86400000;
        int hour = (weekTime - day * 86400000) / 3600000;
        // Maps 0..23 to 12-hour form: hour 0 gives 12, hour 12 gives 12, hour 13 gives 1.
        int hour12 = (hour + 11) % 12 + 1;
        String text;
        // Style 1 takes day names from strings 48 onward and the before/after-noon suffix from 55
        // or 56; any other style uses 1529 onward and 1536 or 1537. Only the first three
        // characters of each day name are kept, so every name must be at least three long or
        // substring throws.
        if (clockStyle == 1)
        {
            text = new StringBuffer().append(getString(day + 48).substring(0, 3)).append(".").append(", ").append(hour12)
                    .append(" ").append(getString(hour < 12 ? 55 : 56)).toString();
        }
        else
        {
            text = new StringBuffer().append(getString(day + 1529).substring(0, 3)).append(".").append(", ").append(hour12)
                    .append(" ").append(getString(hour < 12 ? 1536 : 1537)).toString();
        }

        drawText(2, 0, text, 280, 22, 3);
    }

    private static void drawSideMenu(String caption, boolean animateSelection)
    {
        // Clears the 320x222 area with frame 0, then draws a black caption strip at y 210 with a
        // one-pixel grey top line.
        setClipRect(0, 0, 320, 222);
        modules[10].drawFrame(globalGraphics, 0, 320, 111, 0, 0, 0);
        globalGraphics.setColor(0);
        fillRectangle(0, 210, 320, 12);
        globalGraphics.setColor(12829635);
        fillRectangle(0, 210, 320, 1);
        fillRectangle(0, 210, 320, 1);
        globalGraphics.setColor(0);
        // In demo mode, buttons 0 and 2 are drawn inactive unless menuOverride is set.
        boolean sideButtonsDisabled = isDemoMode() && !menuOverride;
        String text;
        // A null caption falls back to the selected button's label, string 33 plus its index; with
        // no caption and no selection nothing is written.
        if (caption == null && selectedMenuButton != -1)
        {
            text = getString(33 + selectedMenuButton);
        }
        else
        {
            text = caption;
        }

        if (text != null)
        {
            drawText(2, 0, text, 160, 216, 3);
        }

        // Buttons stack from y 60 at x 280, each frameHeight + 10 below the last.
        int frameHeight = modules[10].getFrameHeight(1);
        int y = 60;
        for (int i = 0; i < 3; i++)
        {
            if (i == 1)
            {
                // Middle button shows the current rank
                if (rankLevel < 3)
                {
                    modules[10].drawFrame(globalGraphics, 6, 280, y, 0, 0, 0);
                }
                else if (rankLocked)
                {
                    modules[10].drawFrame(globalGraphics, 34, 280, y, 0, 0, 0);
                }
                else if (i == selectedMenuButton && animateSelection)
                {
                    menuCursor.x = 280;
                    menuCursor.y = y;
                    menuCursor.draw();
                }
                else
                {
                    modules[10].drawFrame(globalGraphics, 4, 280, y, 0, 0, 0);
                }

                // The rank badge is clamped to 3 and drawn as frame 35 + rank below the second
                // button; with frameHeight 40 it sits at y 60 + 80 + 10 = 150.
                byte shownRank = rankLevel < 3 ? rankLevel : (byte) 3;
                modules[10].drawFrame(globalGraphics, 35 + shownRank, 280, 60 + (frameHeight << 1) + 10, 33, 0, 0);
            }
            else if (isFlagClearOnly(i) && !sideButtonsDisabled)
            {
                if (i == selectedMenuButton && animateSelection)
                {
                    menuCursor.x = 280;
                    menuCursor.y = y;
                    menuCursor.draw();
                }
                else
                {
                    modules[10].drawFrame(globalGraphics, 1 + i * 3, 280, y, 0, 0, 0);
                }
            }
            else
            {
                modules[10].drawFrame(globalGraphics, 3 + i * 3, 280, y, 0, 0, 0);
            }

            y += frameHeight + 10;
        }
    }

    /**
     * The result depends only on randomSeed and timeModifier, so the same pair gives the same
     * value on every call.
     */
    private static int GetTimedLookup(int min, int max, int timeModifier)
    {
        // Draw from a reproducible seed, then reseed from the clock
        long seed = randomSeed * timeModifier;
        SeedRandom(seed);
        int result = RandomRange(min, max);
        // Reseeding from the time keeps later RandomRange callers off the fixed sequence.
        SeedRandom(System.currentTimeMillis());
        return result;
    }

    private static void copyBytesScaled(int srcIndex, int dstIndex, byte[] source, int count, int scale)
    {
        // The last argument is randomSeed times scale, tying the copy to the same seed as
        // GetTimedLookup.
        copyRange(srcIndex, dstIndex, source, count, randomSeed * scale);
    }

    private static void clearFlagsAll()
    {
        flagMask = 0;
    }

    private static void setFlagBit(int bit)
    {
        // For example, setFlagBit(2) sets flagMask to 4, and isFlagClearOnly(2) then returns
        // false.
        flagMask |= 1 << bit;
    }

    private static boolean isFlagClearOnly(int bit)
    {
        boolean result = ((flagMask & (1 << bit)) == 0);
        return result;
    }

    private static void resetGame()
    {
        isFinished = false;
        // Enters stage 4 with speed 2 and stepCount 6, unlike the two new-game paths, which use 1
        // and 12 and also reset the round counters.
        speed = 2;
        stepCount = 6;
        setState2(4);
    }

    private static void setState2Local(int state)
    {
        // Leaving stage 0 for any other stage zeroes coinCount and afterCount before the new stage
        // is stored.
        if (stage == 0 && state != 0)
        {
            coinCount = 0;
            afterCount = 0;
        }

        stage = state;

        // Stages not listed here, such as 2, 6, 7 and 18, make no setFlag2 call.
        switch (stage)
        {
            case 0:
                // When stageTable entry 401 is 1, it overrides the hint check and both values are
                // -1.
                if (stageTable[401] == 1)
                {
                    setFlag2(-1, -1, false);
                }
                else if (hintsEnabled == 1 && isFlagClearOnly(2))
                {
                    setFlag2(10, 9, false);
                }
                else
                {
                    setFlag2(-1, 9, false);
                }

                break;
            case 1:
                if (hasNext)
                {
                    setFlag2(2, -1, false);
                }
                else
                {
                    setFlag2(2, 0, false);
                }

                break;
            case 3:
                setFlag2(-1, -1, false);
                break;
            case 4:
                if (gameMode == 3)
                {
                    setFlag2(6, 9, false);
                }
                else
                {
                    setFlag2(-1, -1, false);
                }

                break;
            case 5:
            case 14:
            case 21:
            case 25:
                setFlag2(2, 9, false);
                break;
            case 8:
            case 9:
            case 10:
            case 19:
                setFlag2(-1, 9, false);
                break;
            case 12:
                setFlag2(-1, 5, false);
                break;
            case 13:
            case 16:
                setFlag2(2, 9, false);
                break;
            case 15:
                // Only at iconIndex 0 and currentPos 0 do intensity and aimSlot choose the first
                // value; intensity 7 gives -1 for both.
                if (iconIndex == 0 && currentPos == 0)
                {
                    if (intensity == 7)
                    {
                        setFlag2(-1, -1, false);
                    }
                    else if (aimSlot != -1)
                    {
                        setFlag2(5, 9, false);
                    }
                    else
                    {
                        setFlag2(2, 9, false);
                    }
                }
                else
                {
                    setFlag2(-1, 9, false);
                }

                break;
            case 22:
            case 23:
                setFlag2(-1, -1, false);
                break;
            case 11:
                // fireMode 4 or 5 passes 6 instead of 4.
                if (fireMode != 4 && fireMode != 5)
                {
                    setFlag2(4, -1, false);
                }
                else
                {
                    setFlag2(6, -1, false);
                }

                break;
            case 17:
            case 20:
                setFlag2(-1, -1, false);
                break;
            case 24:
                setFlag2(-1, 9, false);
                break;
            default:
                break;
        }
    }

    private static boolean isBitSetOnly(int state)
    {
        // Six bits are reserved per stageTable[0] value. For example, stageTable[0] = 2 and state
        // 3 give index 15, byte 1 and mask 128.
        int index = state + stageTable[0] * 6;
        int byteIndex = index >> 3;
        int bit = 1 << (index & 7);
        boolean result = ((textBytes[byteIndex] & bit) == bit);
        return result;
    }

    private static void startGame2Local()
    {
        // freePlay is the only difference between this method and startPractice.
        freePlay = false;
        // Exceptions from cleanup are discarded, so the restart always continues.
        try
        {
            cleanup();
        }
        catch (Exception ex)
        {
        }

        // The score restarts from enemyLevelScore and the counters are reset before speed,
        // stepCount and sound are set, and only then is stage 4 entered.
        enemyScore = enemyLevelScore;
        resetState2();
        isFinished = true;
        stepCount = 12;
        speed = 1;
        setSoundEnabled(1);
        setState2(4);
    }

    private static void startPractice()
    {
        freePlay = true;
        try
        {
            cleanup();
        }
        catch (Exception ex)
        {
        }

        enemyScore = enemyLevelScore;
        resetState2();
        isFinished = true;
        stepCount = 12;
        speed = 1;
        setSoundEnabled(1);
        setState2(4);
    }

    private static void resetState2()
    {
        // Resets the round state before a new game
        exitState = -1;
        dialogStage = 0;
        messageTimer = 10;
        hintCount = 0;
        counterTicks = 0;
        timeLimit = 5;
        animTimer = 4000;
        animStep2 = 4000;
        cursorX5 = -1;
        hintTimer = 0;
        labelX = 0;
        blinkTicks = 0;
        eventTimer = 0;
        noticeTimer = 480;
        boardWidth = 0;
        bonusActive = false;
        bonusMode = 0;
        bonusTimer = 0;
        flagBits = -1;
        choiceIndex = -1;
        intensity = -1;
        dialogOpen = false;
        dialogClosing = false;
        bonusScore = 0;
        bonusCount = 0;
        pendingAction = -1;
        queuedAction = -1;
        // A value of -1 means no selected button, so drawSideMenu draws no cursor and, without a
        // caption, no label.
        selectedMenuButton = -1;
        actionCounter = 0;
    }

    private static boolean isOptionSetOnly(int option)
    {
        // True only when that exact bit is set; for example, optionFlags 5 gives true for options
        // 0 and 2.
        boolean result = ((optionFlags & (1 << option)) == (1 << option));
        return result;
    }

    private static void initResources()
    {
        // Level names come from strings 100 to 126, which is 27 entries because the loop includes
        // unlockCount.
        unlockCount = 26;
        cityCount = 0;
        // Screen mode 3 brackets the setup with loading steps 0 and 1 and passes (5, 4) to
        // setFlag2 instead of (2, 4).
        if (screenMode == 3)
        {
            setLoadingStep(0);
        }

        if (screenMode == 3)
        {
            setFlag2(5, 4, false);
        }
        else
        {
            setFlag2(2, 4, false);
        }

        levelNames = new String[unlockCount + 1];
        for (int i = 0; i <= unlockCount; i++)
        {
            levelNames[i] = getString(i + 100);
        }

        // Entry 0 gets the MIDlet-Version application property through formatPrompt, and since
        // cityCount is 0 it becomes the shown text.
        levelNames[0] = formatPrompt(levelNames[0], midlet.getAppProperty("MIDlet-Version"));
        currentLevelName = levelNames[cityCount];
        currentStateName = getString(39);

        modules[1].setStyle(1);
        short[] wrapped = modules[1].wrapText(currentLevelName, 320);
        glyphWidths = new short[wrapped.length];
        copyShorts(wrapped, 0, glyphWidths, 0, glyphWidths.length);

        // The box height is lines times line height plus 20, centred on y 111 with a 3-pixel
        // margin, then widened by 6. With 3 lines of 16 pixels: 68, top 111 - 34 - 3 = 74, final
        // 74, textPage 74 / 14 = 5.
        titleBoxWidth = glyphWidths[0] * modules[1].getLineHeight() + 20;
        textBoxTop = 111 - titleBoxWidth / 2 - 3;
        titleBoxWidth += 6;
        // textPage indexes categoryX, which holds 16 sprites, so it must not exceed 16.
        textPage = titleBoxWidth / 14;

        scrollSprite = new Sprite(modules[8], 160, 210);

        categoryX = new Sprite[16];
        for (int i = 0; i < 16; i++)
        {
            categoryX[i] = new Sprite(modules[9], 0, 0);
            // Even and odd stripe sprites play animations 3 and 2, matching the left and right
            // covers in drawAboutScreen.
            categoryX[i].playAnimation(i % 2 == 0 ? 3 : 2, -1, true);
        }

        initRound();
        layoutItems();

        if (screenMode == 3)
        {
            setLoadingStep(1);
        }
    }

    private static void drawAboutScreen()
    {
        globalGraphics.setColor(0);
        fillRectangle(0, 0, 320, 222);
        drawTextOn(globalGraphics, 1, 4, currentStateName, 160, 6, 17);
        // Phases other than 5 and 6 draw the reveal; phase 6 shows only the black background and
        // the heading.
        if (aboutPhase != 5 && aboutPhase != 6)
        {
            // In sprite state 1 the clip width follows scaleDown(scrollTime), so only text left of
            // the marker shows, edged by a 6-pixel translucent bar; state 2 shows the whole text.
            if (scrollSprite.state == 1)
            {
                // Text is revealed up to the scrolling marker
                setClipRect(0, 0, scaleDown(scrollTime), 222);
                modules[1].drawWrappedText(globalGraphics, currentLevelName, glyphWidths, 160, 111, 0, 20, 3, -1);
                setClipRect(0, 0, 320, 208);
                int revealX = scaleDown(scrollTime);
                fillColor = -2147418368;
                fillTranslucentRect(revealX, textBoxTop, 6, titleBoxWidth);
                // Each line gets a green connector from its mark at the reveal edge to two pixels
                // above the scroll sprite.
                for (int i = 0; i < lineCount; i++)
                {
                    globalGraphics.setColor(65280);
                    drawLine(revealX + lineMarks[i][3], lineMarks[i][0] + 3, scrollSprite.x, scrollSprite.y - 2);
                    fillColor = -16711936;
                    fillTranslucentRect(revealX, lineMarks[i][0] + 2, 6, 2);
                }
            }
            else if (scrollSprite.state == 2)
            {
                resetClip();
                modules[1].drawWrappedText(globalGraphics, currentLevelName, glyphWidths, 160, 111, 0, 20, 3, -1);
            }

            setClipRect(0, 0, 320, 208);
            scrollSprite.draw();
            resetClip();
        }

        if (aboutPhase == 5)
        {
            resetClip();
            modules[1].drawWrappedText(globalGraphics, currentLevelName, glyphWidths, 160, 111, 0, 20, 3, -1);
            globalGraphics.setColor(0);
            // Alternating stripes cover the text from the left and from the right
            for (int i = 0; i < textPage; i++)
            {
                // Even stripes fill from x 0 up to the sprite's x, and odd stripes start at the
                // sprite's x. Each is 33 tall and starts 10 above the sprite.
                if (i % 2 == 0)
                {
                    fillRectangle(0, categoryX[i].y - 10, categoryX[i].x, 33);
                }
                else
                {
                    fillRectangle(categoryX[i].x, categoryX[i].y - 10, 320, 33);
                }
            }

            for (int i = 0; i < textPage; i++)
            {
                categoryX[i].draw();
            }
        }
    }

    private static void drawScene()
    {
        globalGraphics.setColor(0);
        fillRectangle(0, 0, 320, 210);
        if (indexTable[0] >= 0)
        {
            setClipRect(indexTable[0], 0 + indexTable[1], indexTable[2], indexTable[3]);
            // The backdrop height is at least 105 and reaches the clip's bottom edge if that is
            // lower; for example, top 50 and height 80 give 130.
            drawBackdrop(globalGraphics, indexTable[0], 0, indexTable[2],
                         105 > (indexTable[1] + indexTable[3]) ? 105 : (indexTable[1] + indexTable[3]),
                         indexTable[4],
                         indexTable[5]);
            resetClip();
        }

        // Sprite row 0 is drawn under all image layers, and row i + 1 over layer i, so each layer
        // sits between its own rows.
        drawSpriteRow(true, true, false, 0);
        for (int i = 0; i < layerCount; i++)
        {
            // A null image leaves only the sprite row for that layer.
            if (images[i] != null)
                globalGraphics.drawImage(images[i], glyphHeights[i << 2], 0 + glyphHeights[(i << 2) + 1], 20);
            drawSpriteRow(true, true, false, 1 + i);
        }

        if (isBitSetHelper())
        {
            drawPlayFieldOverlay();
        }

        // Effects are clipped to the left 240 columns.
        setClipRect(0, 0, 240, 210);

        switch (backgroundEffect)
        {
            case 0:
                return;
            case 1:
            case 2:
            {
                Image img1;
                Image img2;

                if (backgroundEffect == 1)
                {
                    img1 = logoImage;
                    img2 = bgImageB;
                }
                else
                {
                    img1 = background;
                    img2 = backgroundImage;
                }

                // Falling drops, repeated in eight columns with wrap-around
                int signals = dropCount << 1;
                for (int i = 0; i < 8; i++)
                {
                    int start = i * 26;
                    for (int j = 0; j < signals; j += 2)
                    {
                        // Shifting right by four gives pixels. The y wraps through 210 with an
                        // offset of 26 per column; for example, stored y 3200 is 200, and in
                        // column 1 it becomes (200 + 26 + 210) % 210 = 16.
                        int shaft = points[j] >> 4;
                        int py = ((points[j + 1] >> 4) + start + 210) % 210;
                        // The low two bits of the x value shorten the drop's range by 0, 12, 24 or
                        // 36 pixels.
                        if (py < 210 - (shaft & 3) * 12)
                        {
                            int px = shaft + i * 40;
                            // img1 is used when py minus the low five bits of px is below 105,
                            // which makes a ragged split between the two images.
                            Image img = py - (px & 0x1f) < 105 ? img1 : img2;
                            globalGraphics.drawImage(img, px, py, 20);
                        }
                    }
                }

                break;
            }
            case 3:
                setClipRect(0, 0, 240, 210);
                // Flame tiles are laid in 40-pixel steps; tiles past column 240 are cut off by the
                // clip.
                for (int j = 0; j < 210; j += 40)
                {
                    for (int i = 0; i < 320; i += 40)
                    {
                        globalGraphics.drawImage(flameImage, i, j, 20);
                    }
                }

                resetClip();
                break;
            default:
                break;
        }
    }

    private static void tickStateAnimation()
    {
        // Stage 1 restarts animation 6 on TOB4, starts shakeOffset at 240 and the slide counters
        // at 0, then takes one advanceTransition step so the sprite takes its slide position at
        // once.
        if (stage == 1)
        {
            TOB4.playAnimation(6, -1, true);
            shakeOffset = 240;
            slideInX = 0;
            shakeXOffset = 0;
            TOB4.x = 0;
            TOB4.y = 17;
            advanceTransition();
            return;
        }

        if (stage == 0 || stage == 4)
        {
            TOB3.setAnimation(7, 1);
        }
    }

    private static boolean advanceTransition()
    {
        // Returns true when the slide is done or no slide applies. In stage 1 each call moves 120
        // * frameDelta / 600 pixels, so frameDelta 50 gives 10 pixels and 12 calls; a frameDelta
        // under 5 rounds the step to 0.
        if (stage == 1)
        {
            int begin = 0;
            int end = 0;
            int duration = 0;
            int delta = 0;
            int offsetY = 0;
            if (stage == 1) { begin = 120; end = 120; duration = 600; delta = 120; offsetY = 17; }
            TOB4.update(frameDelta);
            if (shakeXOffset != delta)
            {
                int change = delta * frameDelta / duration;
                shakeXOffset += change;
                shakeOffset -= change;
                // shakeOffset falls from 240 to no less than 120 and TOB4 follows it, while
                // slideInX grows to at most 120.
                if (shakeOffset < begin) shakeOffset = begin;
                if (stage == 1)
                {
                    TOB4.x = shakeOffset;
                    TOB4.y = offsetY;
                }
                slideInX += change;
                if (slideInX > end) slideInX = end;
                if (shakeXOffset >= delta) shakeXOffset = delta;
                // When shakeXOffset reaches 120 this returns true, and later calls skip the block
                // and also return true.
                if (shakeXOffset == delta)
                {
                    return true;
                }

                return false;
            }
        }
        else if (stage == 0 || stage == 4)
        {
            TOB3.update(frameDelta);
        }

        return true;
    }

    private static void drawScoreBox()
    {
        // Stage 1 draws frame 17 at slideInX with TOB4, then a label 75 pixels to the left: string
        // 60, the count scaleDown(budgetUsed) / 11, and string 61 when the count is 1, otherwise
        // 62.
        if (stage == 1)
        {
            modules[10].drawFrame(globalGraphics, 17, slideInX, TOB4.y, 0, 0, 0);
            TOB4.draw();
            int integerReal = 0;
            if (stage == 1)
                integerReal = (scaleDown(budgetUsed) / 11);
            StringBuffer mb = new StringBuffer();
            drawText(1, 0, mb.append(getString(60)).append(": ").append(integerReal).append(" ").append((integerReal == 1) ? getString(61) : getString(62)).toString(), slideInX - 75, TOB4.y, 6);
            return;
        }

        // In stages 0 and 4 the banner shows only in mode 1 while bannerY is under 160.
        if ((stage == 0 || stage == 4) && bannerMode == 1 && bannerY < 160)
        {
            short height = 1;
            if (roundInfo != null)
            {
                height = roundInfo[0];
            }

            if (roundInfo != null)
                height = roundInfo[0];

            // roundInfo[0] gives the row count, defaulting to 1, and each extra row lifts the
            // banner 15 pixels. With one row the icon sits at y 184 and the text at 170; with two
            // rows they sit at 172 and 158.
            int iconOffset = height == 1 ? 4 : 7;
            int textOffset = height == 1 ? 10 : 7;
            TOB3.x = 160;
            TOB3.y = 180 - (height - 1) * 15 + iconOffset;
            TOB3.draw();
            drawText(2, 1, "4 " + getString(62), 189, 180 - (height - 1) * 15 - textOffset, 20);
        }
    }

}
