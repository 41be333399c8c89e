/*
 * Loads the game's resources in small steps, so that each call does a bounded amount of work.
 * runStage picks its work from loadPhase and loadStep. Phase 0 prepares the startup images, fonts
 * and strings, phase 1 builds a level with its map, monsters and interface sprites, and phase 2
 * frees that level and restores the startup images. After each step loadStep moves on until it
 * reaches loadStepCount, and then loadFinished is set; a step that must wait lowers loadStep so it
 * runs again on the next call. Frame sets are read from archive chunks by createFrameSet,
 * createLayeredFrameSet and buildFrameSet, and are kept in spriteSheets slots that later steps
 * build sprites from.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static int soundId;
    private static int soundFlags;
    private static boolean paused;
    private static int pressedKey;
    private static int heldKeys;
    private static String[] messageLines;
    /**
     * Chooses the step sequence runStage runs: 0, 1 or 2; any other value runs no step but still
     * advances loadStep.
     */
    private static int loadPhase;
    /**
     * Index of the next step to run. Waiting steps decrement it, which cancels the increment at
     * the end of runStage, so the same step repeats.
     */
    private static int loadStep;
    /**
     * Number of steps in the current phase; loadStep reaching it sets loadFinished.
     */
    private static int loadStepCount;
    /**
     * Once true, runStage no longer advances loadStep, because the && test stops before the
     * increment.
     */
    private static boolean loadFinished;
    /**
     * Picks between resuming saved data and starting fresh throughout phase 1: it chooses the
     * level chunk, whether footer and layer data are read, and whether the menu items and start
     * mode are set up.
     */
    private static boolean continueGame;
    /**
     * Negative means no target state; otherwise step 20 of phase 1 prepares states 9, 10, 19 or 24
     * and then switches to it.
     */
    private static int nextState;
    /**
     * Level chunk read at step 3 of phase 1; it is parsed at step 14 and dropped there.
     */
    private static byte[] levelData;
    private static int mapEntryCount;
    private static int mapImageId;
    /**
     * Holds the index of the pack that assignFrameSlots has open; -1 makes its next call reopen a
     * pack.
     */
    private static int timer;
    /**
     * Index of the last string resource that loadResource loaded without an exception.
     */
    private static int cursorX7;
    /**
     * Pack archive paths, indexed by the value passed to assignFrameSlots divided by 8.
     */
    private static String[] packPaths;
    private static int[] bonusPosition;
    private static int spriteTotal;
    private static int monsterCount;
    private static Sprite logoSprite;
    private static Sprite logoShineSprite;
    private static int screenIndex;
    private static int tileIndex;
    private static int levelIndex;
    private static boolean soundOn;
    private static int levelNumber;
    private static int barValue;
    private static int stageNumber;
    private static int cursorX2;
    private static boolean redrawAll;
    private static int textWidth;
    private static Sprite pointerSprite;
    /**
     * posX and posY use the same scale as moveBounds, which are shifted left by 8; step 11 sets
     * them to 120<<8 and 105<<8.
     */
    private static int posX;
    private static int posY;
    private static int angle;
    private static int speed;
    private static int[] moveBounds;
    private static boolean moveEnabled;
    private static int direction;
    private static int ticks;
    private static int tickCount;
    private static int idleTicks;
    private static int elapsedTicks;
    private static Sprite topPanelSprite;
    private static Sprite sidePanelSprite;
    private static int bonusX;
    private static int bonusY;
    private static Image backgroundImage;
    private static int menuIndex;
    private static int startPause;
    private static short[] textBuffer;
    private static String[] textLines;
    /**
     * Element 0 selects the level chunk when continuing, and element 37 is how many
     * levelObjectTypes entries step 4 scans.
     */
    private static byte[] saveData;
    private static String[] strings;
    private static short[][] layerTable;
    private static short[] tileBuffer;
    private static short[] tileFlags;
    private static short[] screenData;
    private static Image[] images;
    private static short[][] propTable;
    private static byte[] levelObjectTypes;
    private static int[] eventFlags;
    /**
     * Last of types 15 to 18 found among the scanned level objects, or 0 if none of them appears.
     */
    private static int specialObjectType;
    private static short[] chunkOffsets;
    private static Sprite titleSprite;
    private static Sprite overlaySprite;
    private static Sprite highlightSprite;
    private static String introText;
    private static short[] introTextLines;
    private static Sprite footerSprite;
    private static Sprite effectSprite;
    private static short[] mapIndex;
    private static Sprite itemSprite;
    private static Sprite bonusSprite;
    private static Sprite scoreSprite;
    private static Sprite arrowSprite;
    private static Sprite starSprite;
    private static Sprite sparkSprite;
    private static Sprite hintSprite;
    private static Sprite loadingSprite;
    private static Sprite progressSprite;
    private static Sprite[] levelSprites;
    private static Sprite[] objectSprites;
    private static int bonusTimer;
    private static Sprite markerSprite;
    private static boolean loadingInProgress;
    private static Sprite buttonSprite;
    private static byte currentPack;
    private static int openChunk;
    private static Sprite2[] labelSets;
    private static int stringCount;
    private static boolean levelActive;
    private static int subLevel;
    private static boolean stageCleared;
    private static short[][] specialTable;
    private static int stageProgress;
    private static Sprite buttonPressedSprite;
    private static boolean firstLaunch;
    private static boolean skipIntro;
    private static Sprite frameSprite;
    private static Sprite cornerSprite;
    private static Sprite borderSprite;
    private static Sprite borderAltSprite;
    private static Sprite rightKeySprite;
    private static Sprite centerKeySprite;
    private static Sprite centerKeyAltSprite;
    private static Sprite centerKeyPressedSprite;
    private static Sprite lightSprite;
    private static Sprite leftPanelSprite;
    private static Sprite2 extraSheet;
    private static Sprite extraSprite;
    private static Sprite popupSprite;
    private static Sprite rightPanelSprite;
    private static Sprite scrollSprite;
    private static Sprite frameGlowSprite;
    private static Sprite backdropSprite;
    private static short[][] pathTable;
    private static Sprite digitSprite;
    private static int selectedItem;
    private static Sprite counterSprite;
    private static Sprite statusSprite;
    private static int gameMode;
    /**
     * Set to 0 when the intro text is skipped or hidden, otherwise to 3000.
     */
    private static int introDelay;
    private static boolean showIntroText;
    private static Sprite bottomSprite;
    private static Sprite menuBarSprite;
    private static Sprite hintBarSprite;
    private static Sprite waitSprite;
    private static Sprite dialogSprite;
    private static Sprite dialogAltSprite;
    private static Sprite tabSprite;
    /**
     * Colour read back from a 1x1 image at step 5 of phase 0, so it may differ from the value that
     * was requested.
     */
    private static int backgroundColor;
    private static byte extraAnim;
    private static Image[] images2;
    /**
     * Frame sets indexed by fixed slot numbers. Phase 2 clears slots 10 to 106, so only slots 0 to
     * 9 from phase 0 outlive a level.
     */
    private static Sprite2[] spriteSheets;
    private static short[] mapBuffer;
    private static boolean introShown;
    static int archiveIndex;
    /**
     * screenWidth and screenHeight are passed to DisplaySetup.init at the end of phase 0.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 222;
    private static MIDlet midlet;
    private static int frameTime;
    private static GameCanvas instance;
    /**
     * Open stream that the string table is read from directly when stringsInArchive is false.
     */
    private static InputStream resourceStream;
    private static boolean stringsInArchive;
    /**
     * Prefix of the string archive path built in loadResource.
     */
    private static String language = "EN";

    // Runs one step of the current loading phase; sets loadFinished after the last step.
    private static void runStage() {
        // Phase 0: startup images, fonts and the display setup.
        if (loadPhase == 0) {
        	switch (loadStep) {
            case 0:
                loadResource(0);
                break;

            case 1:
                // Chunks 0 to 4 of this archive fill slots 5 to 9, and the stream is closed before
                // the logo sprites are made from slot 5.
                loadArchive("/8");
                spriteSheets[5] = createFrameSet(0, 1, false, false);
                spriteSheets[6] = createLayeredFrameSet(1, 1, 2, 0, false, false);
                spriteSheets[7] = createFrameSet(2, 3, false, false);
                spriteSheets[8] = createFrameSet(3, 1, false, false);
                spriteSheets[9] = createLayeredFrameSet(4, 1, 2, 0, false, false);
                closeStream();
                logoSprite = new Sprite(spriteSheets[5], 0, 0);
                logoSprite.setAnim(9, -1, true);
                logoShineSprite = new Sprite(spriteSheets[5], 0, 0);
                logoShineSprite.setAnim(10, -1, true);
                break;

            case 2:
                // This archive stays open through steps 3 and 4: step 3 reads one more object from
                // it, and only step 4 closes it.
                loadArchive("/2");
                spriteSheets[2] = createFrameSet(0, 127, false, false);
                spriteSheets[1] = createFrameSet(1, 15, false, false);
                spriteSheets[3] = createFrameSet(2, 3, false, false);
                spriteSheets[4] = createFrameSet(3, 3, false, false);
                break;

            case 3:
                {
                    // One character map is shared by the four frame sets built in step 2, so those
                    // four must already exist.
                    short charMap[] = (short[])readObject(4);
                    spriteSheets[1].setCharMap(charMap);
                    spriteSheets[2].setCharMap(charMap);
                    spriteSheets[3].setCharMap(charMap);
                    spriteSheets[4].setCharMap(charMap);
                    break;
                }

            case 4:
                closeStream();
                break;

            case 5:
                {
                    loadArchive("/5");
                    byte imageData[] = readChunk(0);
                    images2[0] = Image.createImage(imageData, 0, imageData.length);
                    imageData = readChunk(1);
                    images2[1] = Image.createImage(imageData, 0, imageData.length);
                    closeStream();
                    // cursorX2 keeps the requested colour, and backgroundColor is replaced with
                    // the pixel actually stored in the sample image.
                    backgroundColor = 0xffff00ff;
                    Image sample = Image.createImage(1, 1);
                    cursorX2 = backgroundColor;
                    // Read the colour back as the device actually renders it
                    paintSample(sample.getGraphics(), 0, 0, 1, 1);
                    int pixel[] = new int[1];
                    sample.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                    backgroundColor = pixel[0];
                    break;
                }

            case 6:
                // Runs last in phase 0, after the fonts and images it may rely on have been
                // loaded.
                DisplaySetup.init(GloftCARM.instance, instance, screenWidth, screenHeight);
                break;
            default:
                break;
            }
        } else if (loadPhase == 1) {
        	switch (loadStep) {
            case 0:
                // Phase 1 starts by dropping the startup images, sound 0, the loading sprites and
                // text buffers, and by zeroing the tick counters. It collects garbage before
                // initGame2 builds new game state.
                images2[0] = null;
                images2[1] = null;
                releaseSound(0);
                loadingSprite = null;
                progressSprite = null;
                textBuffer = null;
                textLines = null;
                tickCount = 0;
                ticks = 0;
                idleTicks = 0;
                elapsedTicks = 0;
                System.gc();
                initGame2();
                break;

            case 1:
                // Chunks 0 to 6 fill slots 19, 20, 22, 47, 48, 57 and 58; the title and footer
                // sprites draw from slots 20 and 48.
                loadArchive("/15");
                spriteSheets[19] = createFrameSet(0, 1, true, true);
                spriteSheets[20] = createFrameSet(1, 1, false, false);
                spriteSheets[22] = createFrameSet(2, 1, false, false);
                spriteSheets[47] = createFrameSet(3, 1, true, true);
                spriteSheets[48] = createFrameSet(4, 1, false, false);
                spriteSheets[57] = createFrameSet(5, 0, false, false);
                spriteSheets[58] = createFrameSet(6, 1, false, false);
                closeStream();
                titleSprite = new Sprite(spriteSheets[20], 160, 7);
                titleSprite.setAnim(-1, -1, true);
                footerSprite = new Sprite(spriteSheets[48], 275, 256);
                footerSprite.setAnim(0, -1, true);
                break;

            case 2:
                loadArchive("/16");
                spriteSheets[21] = createLayeredFrameSet(1, 1, 1, 144, true, true);
                closeStream();
                break;

            case 3:
                loadArchive("/19");
                // When continuing, saveData[0] selects the chunk; a new game always uses chunk 0.
                levelData = loadChunk(continueGame ? (int)saveData[0] : 0);
                closeStream();
                break;

            case 4:
                specialObjectType = 0;
                // A later match overwrites an earlier one, so with types 16 and then 18 in the
                // list the result is 18.
                for (int i = 0; i < saveData[37]; i++) {
                    if (levelObjectTypes[i] == 15 || levelObjectTypes[i] == 16 || levelObjectTypes[i] == 17 || levelObjectTypes[i] == 18) {
                        specialObjectType = levelObjectTypes[i];
                    }
                }

                if (continueGame) {
                    // A resumed game computes its start pause, while a new game builds the menu
                    // items from 0.
                    startPause = resolveStartPause();
                } else {
                    buildMenuItems(0);
                }
                loadLabels(levelData);
                loadArchive("/6");
                // Objects are read from the open "/6" archive while it is open; object 1 is read
                // only when no target state is pending and the special type is 18.
                propTable = (short[][])readObject(7);
                if (nextState < 0) {
                    switch (specialObjectType) {
                    case 18:
                        specialTable = (short[][])readObject(1);
                        break;
                    }
                }
                // Object 0 is read before object 4; the footer is set up from object 0 and
                // layerTable is kept for parseMap at step 14.
                if (continueGame) {
                    short[][] footer = (short[][])readObject(0);
                    layerTable = (short[][])readObject(4);
                    setupFooter(footer);
                }
                closeStream();
                // The stream is closed before loadResource, which opens and closes a string
                // archive of its own.
                loadResource(2);
                loadStrings();
                break;

            case 5:
                {
                    loadResource(1);
                    // A first new game with no target state shows string 503, then " 1" and a line
                    // break, then string 504; every other case takes pickMessage.
                    if (!continueGame && !introShown && nextState < 0) {
                        StringBuffer buffer = new StringBuffer();
                        buffer = buffer.append(getString(503)).append(" 1\n");
                        introText = buffer.append(getString(504)).toString();
                    } else {
                        introText = pickMessage();
                    }
                    spriteSheets[1].setPalette(2);
                    // Wraps the text to a width of 280 using palette 2 of the slot 1 font, then
                    // copies the line table into introTextLines.
                    short lines[] = spriteSheets[1].wrapText(introText, 280);
                    introTextLines = new short[lines.length];
                    copyArray(lines, 0, introTextLines, 0, introTextLines.length);
                    // The intro text is shown unless isPaused2 is true and it has been shown
                    // already.
                    showIntroText = !isPaused2() || !introShown;
                    if (showIntroText) {
                        redrawAll = true;
                        selectedItem = -1;
                    }
                    // The delay is 0 either when isPaused2 and skipIntro are both true or when the
                    // text is hidden; for example, if isPaused2 is false and introShown is false,
                    // the text shows and the delay is 3000.
                    if ((isPaused2() && skipIntro) || !showIntroText) {
                        introDelay = 0;
                    } else {
                        introDelay = 3000;
                    }
                    break;
                }

            case 6:
                // The "/9" archive stays open through steps 7, 8 and 9, which read chunks 9, 4 and
                // 5 to 14 from it; step 9 closes it.
                loadArchive("/9");
                spriteSheets[33] = createLayeredFrameSet(0, 1, 2, 0, false, false);
                spriteSheets[10] = createFrameSet(1, 1, false, false);
                // Calls cacheFrame on sheet 10 for indices 0 to 9 right after the sheet is built,
                // before the digit and counter sprites use it.
                for (int j = 0; j < 10; j++) {
                    spriteSheets[10].cacheFrame(0, j, -1);
                }

                spriteSheets[31] = createFrameSet(2, 1, false, false);
                spriteSheets[32] = createLayeredFrameSet(3, 1, 2, 0, false, false);
                spriteSheets[41] = createFrameSet(7, 1, false, false);
                spriteSheets[42] = createFrameSet(8, 1, false, false);
                break;

            case 7:
                // Still reading the "/9" archive opened in step 6.
                spriteSheets[56] = createFrameSet(9, 1, false, false);
                digitSprite = new Sprite(spriteSheets[10], 0, 0);
                digitSprite.setAnim(-1, 1, true);
                counterSprite = new Sprite(spriteSheets[10], 320, 180);
                counterSprite.startAnim(-1, 1);
                bottomSprite = new Sprite(spriteSheets[31], 160, 210);
                bottomSprite.startAnim(-1, 1);
                statusSprite = new Sprite(spriteSheets[31], 320, 180);
                statusSprite.startAnim(7, 1);
                rightPanelSprite = new Sprite(spriteSheets[31], 320, 100);
                rightPanelSprite.startAnim(8, 1);
                topPanelSprite = new Sprite(spriteSheets[31], 320, 44);
                topPanelSprite.startAnim(0, -1);
                sidePanelSprite = new Sprite(spriteSheets[31], 320, 180);
                sidePanelSprite.startAnim(6, -1);
                menuBarSprite = new Sprite(spriteSheets[32], 0, 210);
                menuBarSprite.startAnim(0, 1);
                hintBarSprite = new Sprite(spriteSheets[41], 0, 210);
                // The hint bar uses animation 1 on a first launch before event 0 is done;
                // otherwise animation 3 at (28, 172) in mode 6 with skipIntro; otherwise animation
                // 0.
                if (firstLaunch && !isEventDone(0)) {
                    hintBarSprite.setAnim(1, -1, true);
                    hintBarSprite.x = 0;
                    hintBarSprite.y = 210;
                } else if (gameMode == 6 && skipIntro) {
                    hintBarSprite.setAnim(3, -1, true);
                    hintBarSprite.x = 28;
                    hintBarSprite.y = 172;
                } else if (hintBarSprite != null) {
                    hintBarSprite.setAnim(0, -1, true);
                }
                markerSprite = new Sprite(spriteSheets[10], 330, 166);
                markerSprite.startAnim(23, 1);
                break;

            case 8:
                // Chunk 4 of the "/9" archive; because both flags are true, buildFrameSet caches
                // the images and then calls freeData.
                spriteSheets[46] = createFrameSet(4, 1, true, true);
                waitSprite = new Sprite(spriteSheets[46], 0, 0);
                waitSprite.startAnim(11, -1);
                dialogSprite = new Sprite(spriteSheets[46], 120, 105);
                dialogSprite.startAnim(14, -1);
                dialogAltSprite = new Sprite(spriteSheets[46], 120, 105);
                dialogAltSprite.startAnim(15, -1);
                break;

            case 9:
                // Slot 8, used by the button sprites, was filled in phase 0 and is kept from
                // there.
                spriteSheets[30] = createFrameSet(5, 1, false, false);
                spriteSheets[68] = createFrameSet(6, 1, false, false);
                spriteSheets[62] = createLayeredFrameSet(10, 1, 2, 0, false, false);
                spriteSheets[63] = createFrameSet(11, 1, false, false);
                spriteSheets[43] = createLayeredFrameSet(12, 1, 2, 0, false, false);
                spriteSheets[67] = createFrameSet(13, 1, true, true);
                spriteSheets[70] = createLayeredFrameSet(14, 1, 2, 0, false, false);
                backdropSprite = new Sprite(spriteSheets[70], 0, 0);
                backdropSprite.setAnim(0, 1, true);
                lightSprite = new Sprite(spriteSheets[63], 0, 0);
                lightSprite.startAnim(1, -1);
                buttonSprite = new Sprite(spriteSheets[8], 120, 210);
                buttonSprite.startAnim(0, -1);
                buttonPressedSprite = new Sprite(spriteSheets[8], 120, 210);
                buttonPressedSprite.startAnim(0, -1);
                tabSprite = new Sprite(spriteSheets[43], 0, 210);
                leftPanelSprite = new Sprite(spriteSheets[32], 0, 130);
                leftPanelSprite.startAnim(7, 1);
                scrollSprite = new Sprite(spriteSheets[9], -30, 195);
                scrollSprite.setAnim(3, -1, true);
                closeStream();
                break;

            case 10:
                highlightSprite = new Sprite(spriteSheets[46], 0, 0);
                highlightSprite.startAnim(5, -1);
                overlaySprite = new Sprite(spriteSheets[46], 0, 0);
                overlaySprite.startAnim(4, -1);
                effectSprite = new Sprite(spriteSheets[7], 0, 0);
                effectSprite.startAnim(-1, -1);
                break;

            case 11:
                // The movement limits below are 315<<8 and 200<<8, and speed 2816 is 11<<8, on the
                // same scale.
                posX = 30720;
                posY = 26880;
                pointerSprite = new Sprite(spriteSheets[46], 160, 111);
                pointerSprite.startAnim(6, -1);
                moveBounds[0] = 0;
                moveBounds[1] = 0;
                moveBounds[2] = 315 << 8;
                moveBounds[3] = 200 << 8;
                speed = 2816;
                angle = 0;
                moveEnabled = false;
                direction = 1;
                // Movement starts enabled once event 50 is done or a target state is pending;
                // otherwise it starts disabled.
                if (isEventDone(50) || nextState > -1) {
                    moveEnabled = true;
                } else {
                    moveEnabled = false;
                }
                break;

            case 12:
                {
                    // Slots 16, 59 and 64 each get a palette built with colour 0xff000000, and
                    // that palette is selected; slot 60 keeps its default palette.
                    loadArchive("/12");
                    spriteSheets[16] = createFrameSet(7, 0, false, false);
                    int i1 = spriteSheets[16].addPalette(0, 0xff000000, 0, false, true);
                    spriteSheets[16].setPalette(i1);
                    spriteSheets[59] = createFrameSet(8, 0, false, false);
                    int j1 = spriteSheets[59].addPalette(0, 0xff000000, 0, false, true);
                    spriteSheets[59].setPalette(j1);
                    spriteSheets[64] = createFrameSet(10, 0, false, false);
                    int k1 = spriteSheets[64].addPalette(0, 0xff000000, 0, false, true);
                    spriteSheets[64].setPalette(k1);
                    spriteSheets[60] = createFrameSet(9, 0, false, false);
                    closeStream();
                    break;
                }

            case 13:
                // Uses slot 6 from phase 0 and slots 16, 59, 60 and 64 from step 12, so step 12
                // must run first.
                frameSprite = new Sprite(spriteSheets[6], 0, 0);
                frameSprite.startAnim(0, -1);
                frameGlowSprite = new Sprite(spriteSheets[6], 0, 0);
                frameGlowSprite.startAnim(4, -1);
                cornerSprite = new Sprite(spriteSheets[6], 320, 222);
                cornerSprite.startAnim(3, -1);
                borderSprite = new Sprite(spriteSheets[6], 0, 0);
                borderSprite.startAnim(0, -1);
                borderAltSprite = new Sprite(spriteSheets[6], 0, 0);
                borderAltSprite.startAnim(1, -1);
                rightKeySprite = new Sprite(spriteSheets[16], 398, 209);
                rightKeySprite.startAnim(0, -1);
                centerKeySprite = new Sprite(spriteSheets[64], 194, 209);
                centerKeySprite.startAnim(0, -1);
                centerKeyAltSprite = new Sprite(spriteSheets[59], 194, 209);
                centerKeyAltSprite.startAnim(0, -1);
                centerKeyPressedSprite = new Sprite(spriteSheets[60], 194, 209);
                centerKeyPressedSprite.startAnim(0, -1);
                loadFonts();
                break;

            case 14:
                // parseMap fills mapBuffer using mapIndex and layerTable, and returns how many
                // entries it wrote. levelData and layerTable are not needed after this and are
                // released.
                mapEntryCount = parseMap(levelData, mapIndex, layerTable, mapBuffer);
                levelData = null;
                layerTable = null;
                break;

            case 15:
                // Builds from the entry count of step 14; step 16 then makes that result
                // transparent.
                mapImageId = buildMapLayer(mapBuffer, mapEntryCount);
                break;

            case 16:
                makeTransparent(mapImageId);
                break;

            case 17:
                // The bonus position is set before buildMonsters runs, and pathTable is loaded
                // from "/6" object 8 before it as well.
                setBonusPosition(bonusX, bonusY);
                loadArchive("/6");
                pathTable = (short[][])readObject(8);
                closeStream();
                loadArchive("/21");
                spriteSheets[23] = createFrameSet(6, 1, false, false);
                spriteSheets[25] = createFrameSet(7, 1, false, false);
                closeStream();
                buildMonsters();
                // tileBuffer and tileFlags are released right after buildMonsters, so no later
                // step may read them.
                tileBuffer = null;
                tileFlags = null;
                break;

            case 18:
                updateSoundMask();
                // Only a new game sets mode 0 here; a resumed game keeps its mode.
                if (!continueGame) {
                    setMode(0);
                }
                break;

            case 19:
                // A new game stays on this step until runLoadStep returns true, because the
                // decrement cancels the increment at the end of runStage.
                if (!continueGame && !runLoadStep()) {
                    loadStep--;
                }
                break;

            case 20:
                // With no target state, a resumed game moves straight on, while a new game waits
                // until findLastNegative returns 5 or 11 and then sets state 12.
                if (nextState < 0) {
                    if (continueGame) {
                        break;
                    }
                    int j2 = findLastNegative();
                    if (j2 == 5 || j2 == 11) {
                        setState2(12);
                    } else {
                        loadStep--;
                        // The wait sprite keeps animating by frameTime while this step repeats.
                        waitSprite.update(frameTime);
                    }
                } else {
                    boolean handled = false;
                    // With a target state, the step waits for the same 5 or 11 result, then
                    // prepares the matching state before switching to it.
                    int i2 = findLastNegative();
                    if (i2 == 5 || i2 == 11) {
                        switch (nextState) {
                        case 10:
                            handled = true;
                            levelActive = false;
                            stageProgress = 0;
                            loadLevel2(0);
                            break;

                        case 19:
                            stageCleared = false;
                            handled = true;
                            levelActive = false;
                            loadLevel(0);
                            break;

                        case 24:
                            handled = true;
                            initMenu();
                            break;

                        case 9:
                            subLevel = 0;
                            levelActive = false;
                            handled = true;
                            initLevel(subLevel);
                            break;
                        }
                    } else {
                        loadStep--;
                        waitSprite.update(frameTime);
                        break;
                    }
                    // A target state other than 9, 10, 19 or 24 sets no state here, and the step
                    // still advances.
                    if (handled) {
                        setState2(nextState);
                    }
                }
                break;

            case 21:
                // The "/12" archive stays open through steps 22 to 24, which build slots 12, 69,
                // 14 and 15 from it; step 24 closes it.
                loadArchive("/12");
                spriteSheets[13] = buildMap(2);
                spriteSheets[49] = buildMap(0);
                break;

            case 22:
                spriteSheets[11] = null;
                spriteSheets[12] = buildMap(1);
                break;

            case 23:
                spriteSheets[69] = buildMap(6);
                break;

            case 24:
                spriteSheets[14] = buildMap(3);
                spriteSheets[15] = buildMap(5);
                closeStream();
                initBars();
                break;

            case 25:
                buildSprites();
                break;

            case 27:
                // Steps 27 and 28 both read the open stream, which step 28 closes before
                // screenData is released.
                setupScreen(17);
                break;

            case 28:
                setupScreen(18);
                closeStream();
                screenData = null;
                break;

            case 29:
                loadTiles();
                break;

            case 30:
                {
                    // The last step waits like step 20; once the result is 5 or 11 it resets the
                    // game, shows the intro text and sets state 0.
                    int k2 = findLastNegative();
                    if (k2 == 5 || k2 == 11) {
                        resetGame(true);
                        showIntroText = true;
                        if (isPaused2() && skipIntro) {
                            introDelay = 0;
                        } else {
                            introDelay = 3000;
                        }
                        setState2(0);
                    } else {
                        waitSprite.update(frameTime);
                        loadStep--;
                    }
                    break;
                }
            default:
                break;
            }
        } else if (loadPhase == 2) {
        	switch (loadStep) {
            case 0:
                // Phase 2 drops every sprite and frame set made for the level, so the garbage
                // collector can reclaim them.
                clearScreens();
                propTable = null;
                backgroundImage = null;
                counterSprite = null;
                digitSprite = null;
                overlaySprite = null;
                highlightSprite = null;
                titleSprite = null;
                effectSprite = null;
                footerSprite = null;
                itemSprite = null;
                bonusSprite = null;
                scoreSprite = null;
                arrowSprite = null;
                starSprite = null;
                sparkSprite = null;
                hintSprite = null;
                loadingSprite = null;
                progressSprite = null;
                menuBarSprite = null;
                topPanelSprite = null;
                sidePanelSprite = null;
                bottomSprite = null;
                hintBarSprite = null;
                markerSprite = null;
                buttonSprite = null;
                buttonPressedSprite = null;
                tabSprite = null;
                lightSprite = null;
                leftPanelSprite = null;
                frameSprite = null;
                cornerSprite = null;
                borderSprite = null;
                borderAltSprite = null;
                rightKeySprite = null;
                centerKeySprite = null;
                centerKeyAltSprite = null;
                centerKeyPressedSprite = null;
                popupSprite = null;
                // Clears slots 101 to 106 with levelSprites 0 to 5, and slots 71 to 100 with
                // objectSprites 0 to 29.
                for (int l1 = 0; l1 < 6; l1++) {
                    spriteSheets[l1 + 101] = null;
                    levelSprites[l1] = null;
                }

                for (int i2 = 0; i2 < 30; i2++) {
                    spriteSheets[i2 + 71] = null;
                    objectSprites[i2] = null;
                }

                for (int j1 = 0; j1 < 12; j1++) {
                    images[j1] = null;
                }

                // Covers slots 10 to 106, which also includes the ranges cleared above; slots 0 to
                // 9 survive.
                for (int k1 = 10; k1 <= 106; k1++) {
                    spriteSheets[k1] = null;
                }

                pointerSprite = null;
                updateSounds(1L);
                System.gc();
                break;

            case 1:
                // String resource 0 is reloaded before sound 0 is restarted.
                loadResource(0);
                restartSound(0, false);
                break;

            case 2:
                // Restores the two images from "/5" in the same way as step 5 of phase 0.
                loadArchive("/5");
                byte imageData[] = readChunk(0);
                images2[0] = Image.createImage(imageData, 0, imageData.length);
                imageData = readChunk(1);
                images2[1] = Image.createImage(imageData, 0, imageData.length);
                closeStream();
                break;
            default:
                break;
            }
        }
        // The increment happens after the step's work, so a step that decremented loadStep ends on
        // the same index and runs again next call.
        if (!loadFinished && ++loadStep >= loadStepCount) {
            loadFinished = true;
        }
    }

    /**
     * Reads one chunk of the open archive into a frame set without building images, so only
     * caching and freeData can take effect.
     */
    private static Sprite2 createFrameSet(int chunk, int extraColors, boolean makeTransparent, boolean setTransform) {
        byte[] chunkData = readChunk(chunk);
        Sprite2 frameSet = buildFrameSet(chunkData, extraColors, 0, 0, makeTransparent, setTransform);
        return frameSet;
    }

    /**
     * Builds images for the frame set from one chunk of the open archive: mode 1 uses
     * paletteColors, and mode 2 builds RGB images.
     */
    private static Sprite2 createLayeredFrameSet(int chunk, int extraColors, int initialColor1, int paletteColors, boolean makeTransparent, boolean setTransform) {
        byte[] chunkData = readChunk(chunk);
        Sprite2 frameSet = buildFrameSet(chunkData, 1, initialColor1, paletteColors, makeTransparent, setTransform);
        return frameSet;
    }

    // Each set bit n of extraColors prepares palette n of the frame set
    private static Sprite2 buildFrameSet(byte[] chunkData, int extraColors, int initialColor1, int paletteColors, boolean makeTransparent, boolean setTransform) {
        // With extraColors 5 (binary 101), palettes 0 and 2 are prepared, and the loop stops at b1
        // 3 once the shift reaches zero; with 0 the loop does not run.
        Sprite2 frameSet = new Sprite2();
        frameSet.load(chunkData, 0);
        for (int b1 = 0; extraColors >> b1 != 0; b1++) {
            if ((1 & extraColors >> b1) != 0) {
                switch (initialColor1) {
                case 0:
                default:
                    break;

                case 1:
                    frameSet.buildImages(b1, paletteColors);
                    break;

                case 2:
                    frameSet.buildRgbImages(b1);
                    break;
                }
                // Each prepared palette is cached right after its images are built, and
                // initialColor1 0 only caches.
                if (makeTransparent) {
                    frameSet.cacheImages(b1, 0, -1, -1);
                }
            }
        }

        // freeData is called only when both flags are set, and only after every palette has been
        // cached.
        if (makeTransparent && setTransform) {
            frameSet.freeData();
        }
        return frameSet;
    }

    private static void loadResource(int scenceIndex) {
        int i = scenceIndex;
        try {
            // With language "EN", index 2 opens "/EN" and every other index opens "/EN2".
            String s = (new StringBuffer()).append("/").append(language).toString();
            if (i != 2) {
                s = (new StringBuffer()).append(s).append("2").toString();
            }
            int k = i;
            String s1 = s;
            // The table is cleared before the archive is opened, so a failed load leaves the
            // previous strings cleared.
            clearStringTable();
            loadArchive(s1);
            seekTo(k);
            // Index k selects the chunk or position: the data is either copied out of a chunk or
            // read in place from the open stream.
            if (stringsInArchive) {
                byte stringData[] = readChunk(k);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(stringData);
                loadStringTable(bytearrayinputstream);
            } else {
                loadStringTable(resourceStream);
            }
            closeStream();
            cursorX7 = i;

            return;
        } catch (Exception exception) {
            return;
        }
    }

    // Entries are 11 shorts apart starting at index 13; loads the frame sets each entry refers to
    private static void assignFrameSlots(short[] tileIds, int startRow, int rows, int value, Sprite2[] outSprites, int initialColor1) {
        // Value 21 bypasses packs: it reuses slot 33 when initialColor1 is 1, or else loads chunk
        // 0 of "/9" and sets timer to -1 so the next call reopens a pack.
        if (value == 21) {
            Sprite2 sprite2;
            if (initialColor1 == 1) {
                sprite2 = spriteSheets[33];
            } else {
                closeStream();
                loadArchive("/9");
                sprite2 = createFrameSet(0, 0, false, false);
                closeStream();
                timer = -1;
            }
            for (int i1 = startRow; i1 <= rows; i1 += 11) {
                // Maps array index to output slot: 13 gives 0, 24 gives 1, 35 gives 2.
                int j1 = (i1 - 13) / 11;
                if (tileIds[i1] == 21) {
                    outSprites[j1] = sprite2;
                }
            }

            return;
        }
        // timer holds the open pack, so consecutive calls with values in the same group of 8 reuse
        // it without reopening.
        int k = value / 8;
        if (timer != k) {
            closeStream();
            timer = k;
            loadArchive(packPaths[timer]);
            // The pack at path "/18" also gets an extra frame set from its chunk 1 and a sprite at
            // (190, 150).
            if (packPaths[timer] == "/18") {
                extraSheet = createFrameSet(1, 1, true, true);
                extraSprite = new Sprite(extraSheet, 190, 150);
                extraSprite.setAnim(extraAnim, 1, true);
            }
        }
        // The first id in the pack; for example, value 19 gives pack 2 and startId 16, so its
        // chunks are ids minus 16.
        int startId = value / 8 << 3;
        int next;
        do {
            next = value;
            // Finds the smallest id in the range startId to value among entries that have no frame
            // set yet; the strict < means value itself is taken only when no smaller id is left.
            for (int i = startRow; i <= rows; i += 11) {
                int j = (i - 13) / 11;
                short nextTileId = tileIds[i];
                if ((nextTileId < next) && nextTileId >= startId && nextTileId <= value && outSprites[j] == null) {
                    next = nextTileId;
                }
            }
            // One frame set per id is shared by every entry with that id. For example, with value
            // 19 and unassigned ids 17 and 19, chunk 1 is loaded first and then chunk 3, and the
            // loop stops once next equals value.
            Sprite2 sprite = createFrameSet(next - startId, 0, false, false);
            for (int i2 = startRow; i2 <= rows; i2 += 11) {
                if (tileIds[i2] == next) {
                    int j2 = (i2 - 13) / 11;
                    outSprites[j2] = sprite;
                }
            }
        } while (next < value);
    }
}
