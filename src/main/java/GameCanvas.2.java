/*
 * Runs every screen of the game as a state machine whose logic lives in handleState. The static
 * iActualState picks the screen, and the phase argument picks whether that screen is entered,
 * updated, painted, left, hidden or shown. Screens flow from boot (1) through the splash and
 * background loading (2, 4) to the title with its sound question (3) and then the main menu (6).
 * The main menu branches to options, modes, practice, extras, the about and text screens and name
 * entry, and play runs in screen 12 with the pause menu (8) and its sub-screens 9 and 10 over it.
 * All state is static and shared, so values one screen sets in its enter or update phase, such as
 * nextState, loadingKind, selectedMode or menuSelection, are read by the next screen. Dialog
 * results come back through dialogAnswered, dialogId and dialogChoice, which each update checks
 * before it reads keys.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so screen data outlives any single instance, and each screen reads what
 * earlier screens left behind.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The screen that handleState runs. The switch handles 1 to 4, 6 to 14 and 17 to 19, and any
     * other value does nothing.
     */
    private static int iActualState;
    private static int stateStep;
    private static boolean started;
    private static int frameTime;
    /**
     * The splash compares this with 3400. Below it, the first logo frame is shown and stateTime
     * stands still. Above it, the second frame is shown and stateTime starts counting.
     */
    private static int splashTime;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    /**
     * Byte 1 of the main settings record, copied in when the splash finds that record.
     */
    private static int savedSetting;
    /**
     * Set in the options screen when a sound toggle leaves sound off. It decides which of two
     * sounds plays when the screen is left with the back key.
     */
    private static boolean soundToggled;
    private static ByteArrayInputStream[] soundStreams;
    private static Player player;
    private static byte[] soundBytes;
    private static int currentSound;
    private static Animation primaryAnimation;
    private static Animation secondaryAnimation;
    /**
     * Picks the progress-bar formula on the loading screen. Value 0 measures from loadStart to
     * loadTotal, and any other value divides by a step count based on loadTotal minus one. In mode
     * 1 the last step shows loadingAnimation instead of a bar.
     */
    private static int loadingMode;
    /**
     * Loading progress counter, compared with loadTotal after each loadNextStep call. The splash
     * treats loading as finished once loadStep reaches loadTotal.
     */
    private static int loadStep;
    private static int loadTotal;
    /**
     * Argument passed to startLoading when the loading screen is entered. The splash sets 0, the
     * mode menu sets 1, and both the game screen and leaving the loading screen set 3.
     */
    private static int loadingKind;
    /**
     * Screen to switch to once loading or a menu transition ends. The value -1 means none is
     * pending, and the splash and loading screens restore -1 after switching.
     */
    private static int nextState;
    /**
     * Progress value the mode-0 bar counts from. The splash keeps it equal to loadStep, so a later
     * loading screen shows only the remaining part as a full bar.
     */
    private static int loadStart;
    /**
     * The loading screen switches to nextState only when this and loadDone are both true. It is
     * cleared again right after the switch.
     */
    private static boolean loadRequested;
    private static boolean loadDone;
    private static boolean loadingScreenVisible;
    /**
     * When true, the loading screen clears the whole 320x222 area before drawing the bar.
     */
    private static boolean loadingClear;
    /**
     * In the non-zero loading modes this takes one step off the bar's denominator, instead of mode
     * 1 adding six.
     */
    private static boolean loadingShort;
    /**
     * Holds -1 for normal play. The mode menu sets 10, 19 or 9 from items 47, 46 and 42. The pause
     * menu uses it to pick mode-specific dialogs and to disable items 13 and 14, and the loading
     * bar is forced full at step 20 while it is set.
     */
    private static int selectedMode;
    private static byte[] resourceBytes;
    private static short[] textOffsets;
    /**
     * Cursor positions saved when a menu is left. Index 0 is for the main menu, index 1 is shared
     * by options, game options and practice, and index 3 is for the pause menu.
     */
    private static int[] menuSelection;
    /**
     * Entries of the menu on screen. Only the low 28 bits (mask 0xfffffff) are compared with item
     * ids, so the upper bits never change which item a selection picks.
     */
    private static int[] menuItems;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    /**
     * Set together with nextState before updateTransition runs. The menus use 4 when moving to
     * another screen and 2 when opening a dialog.
     */
    private static int transitionType;
    private static String[] menuLabels;
    private static int[] mainMenuItems;
    private static int[] pauseMenuItems;
    private static int[] optionsItems;
    private static int[] gameOptionsItems;
    private static int[] practiceMenuItems;
    private static int[] modeMenuItems;
    private static boolean dialogVisible;
    /**
     * Set once a shown dialog is answered. Each update clears it before branching on dialogId and
     * dialogChoice, so one answer is handled once. In every branch shown, choice 1 carries out the
     * action asked about.
     */
    private static boolean dialogAnswered;
    private static int dialogId;
    private static String messageText;
    private static int dialogChoice;
    private static boolean missionComplete;
    /**
     * Byte 3 of the settings record. It enables the continue item and routes a new game through
     * dialog 48 first, and it is cleared when that dialog is accepted.
     */
    private static boolean hasSavedGame;
    /**
     * Byte 4 of the settings record. When it is zero, the main menu disables item 43, the entry to
     * the mode menu.
     */
    private static int modesUnlocked;
    /**
     * Byte 5 of the settings record. Value 0 disables practice item 32, 1 opens the practice menu,
     * and 2 offers dialog 78 instead.
     */
    private static int practiceState;
    private static int inputDelay;
    /**
     * Colour read by fillTranslucent, so it is assigned right before each call.
     */
    private static int fillColor;
    private static boolean demoMode;
    /**
     * Reset to startScore on a new game, on practice and on a restart from the pause menu.
     */
    private static int score;
    private static int startScore;
    private static int cameraY;
    private static int cameraX;
    private static boolean hintsEnabled;
    private static int scrollOffset;
    private static int scrollSpeed;
    private static byte[] progressFlags;
    private static String[] texts;
    private static short[] textIds;
    private static String loadingText;
    private static short[] loadingTextLayout;
    private static boolean caseSolved;
    private static byte clueCount;
    private static boolean resumeGame;
    private static Animation cursorAnimation;
    private static Animation[] animations;
    private static int viewX;
    private static int viewY;
    private static int travelTime;
    private static int travelTarget;
    private static int clueIndex;
    private static int suspectIndex;
    private static int cityIndex;
    private static int citySelection;
    private static int warrantIndex;
    private static int rankIndex;
    private static int creditsOffset;
    private static int creditsTimer;
    private static int bootTimer;
    private static int challengeStage;
    private static int timeTrialStage;
    private static boolean timeTrialStarted;
    private static byte hudState;
    private static byte gadgetCount;
    private static byte gadgetIndex;
    private static byte itemCount;
    private static byte energy;
    private static byte bonusLevel;
    private static byte timeLimit;
    private static boolean cutscenePlaying;
    private static byte attempts;
    private static short statMoves;
    private static short statTime;
    private static short statCatches;
    private static int totalScore;
    private static int bonusScore;
    private static byte rank;
    private static boolean inTransit;
    /**
     * Set true by a new game, because currentCase has just been zeroed. While it stays true, the
     * pause menu in story play disables item 13.
     */
    private static boolean isFirstCase;
    private static boolean endingSeen;
    private static boolean tutorialDone;
    private static int bestTotalTime;
    private static int loadExtraSteps;
    private static int bestCaseTime;
    private static int bestChaseTime;
    private static int casesSolved;
    private static int playerState;
    private static byte unlockedLevels;
    private static int sceneId;
    private static int challengeTimer;
    private static int currentCase;
    private static byte hintCount;
    private static int practiceCase;
    private static int practiceTime;
    /**
     * Last key read on the name-entry screen, used by the on-screen keyboard logic.
     */
    private static int keyCode;
    private static boolean inDialog;
    private static Animation loadingAnimation;
    private static boolean warrantIssued;
    private static byte disguises;
    private static byte traps;
    private static byte tools;
    /**
     * Bit 0 is set when the pause menu is entered and when game options is entered or left.
     */
    private static int dirtyFlags;
    private static byte difficulty;
    /**
     * Replaced with a fresh 40-byte array on every new game.
     */
    private static byte[] visitedCities;
    private static byte unlockedGadgets;
    private static byte equippedGadgets;
    /**
     * Banner on the title screen. State 0 is hidden, 1 slides in, 2 and 3 hold for 2000 each, and
     * 4 slides out.
     */
    private static int bannerState;
    /**
     * Left edge of the 56-pixel banner. It runs from -56, fully off screen, to 0, fully shown.
     */
    private static int bannerX;
    private static int bannerTimer;
    private static String playerName;
    /**
     * Editable copy of the player name. It is created once with capacity 10, then emptied and
     * refilled from playerName on each visit to name entry.
     */
    private static StringBuffer nameBuffer;
    /**
     * Index of the last character in nameBuffer, or -1 when it is empty. Appends require it to be
     * below 9, so a typed name holds at most ten characters.
     */
    private static int nameCursor;
    private static boolean lowerCase;
    private static boolean pauseMenuOpen;
    private static Image[] images;
    private static GameSprite[] sprites;
    private static int menuAnimStep;
    /**
     * Time counted in the current screen. The splash adds frameDelta to it, and menus reset it to
     * 0 on entry and after each dialog answer.
     */
    private static long stateTime;
    /**
     * Cursor on the name-entry keyboard. Values 0 to 26 are letters in rows of nine, and -1, -2
     * and -3 are the three buttons below them.
     */
    private static int keyboardIndex;
    /**
     * Set to -1 by the main menu. During name entry it runs 0 (fade in), 1 (typing), then 2 (fade
     * out). The pause menu compares it with many values to decide which items are allowed.
     */
    private static int subState;
    private static int missionPhase;
    private static boolean practiceMode;
    private static boolean menuRedraw;
    public static Graphics screenGraphics = null;
    /**
     * Set to -1 right after exitGame on every quit path.
     */
    static int quitRequest;
    /**
     * Logical screen size. Most drawing uses the literal values 320, 222, and 160 and 111 for the
     * centre.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 222;
    /**
     * Time elapsed since the last update. It is added to stateTime and bannerTimer and sets the
     * banner's sliding speed.
     */
    private static int frameDelta;
    /**
     * Bits of this counter make things blink: bit 0x200 drives the title prompt and bit 0x100
     * drives the name cursor.
     */
    private static int tickCounter;
    private static String encoding = "UTF-8";
    static int[][] tables;

    /**
     * Runs one phase of the current state: 0 enters it, 1 updates it, 2 paints it,
     * 3 leaves it, 4 and 5 handle hiding and showing.
     */
    private void handleState(int phase) {
        // Each case tests the phase with separate if statements, so their order (for example 0, 3,
        // 1, 2 in the loading screen) does not matter: only the branch matching phase runs.
        switch (iActualState) {
            case 1:
                {
                    if (phase == 0) {
                        // Boot allocates the two-image array and the 107 sprite slots that later
                        // screens index (slots 0, 1, 2, 10 and 46 appear below). It starts with
                        // sound off, before any settings are read.
                        loadPackage("/1", 0, 1);
                        encoding = "UTF-8";
                        images = new Image[2];
                        sprites = new GameSprite[107];
                        setSoundEnabled(false);
                        pauseMenuOpen = false;
                    }
                    if (phase == 1) {
                        // The boot screen only sets up, so its first update moves straight on to
                        // the splash.
                        requestScreen(2);
                    }
                    return;
                }
            case 2:
                {
                    if (phase == 0) {
                        // Sprite 0 holds the splash logo and is released when the splash is left.
                        // Resources and fonts are loaded here so that later screens can draw text.
                        loadResources("/4");
                        sprites[0] = createSprite(0, 1, true, true);
                        initFonts();
                        loadPackage("/1", 0, 1);
                        byte[] record;
                        // Record layout: byte 0 is sound (1 means on), byte 1 is savedSetting,
                        // byte 2 is vibration (1 means on), byte 3 is the saved-game flag, byte 4
                        // is modes unlocked, byte 5 is practice state, and the name starts at
                        // offset 6. With no record, saveSettings writes one from the current
                        // defaults.
                        if ((record = loadRecord("Carmen_main")) == null) {
                            saveSettings();
                        } else {
                            setSoundEnabled(record[0] == 1);
                            savedSetting = record[1];
                            vibrationEnabled = record[2] == 1;
                            hasSavedGame = record[3] != 0;
                            modesUnlocked = record[4];
                            practiceState = record[5];
                            playerName = readString(record, 6);
                        }
                        // Loading starts here with loadStart at 0 and kind 0, so assets keep
                        // loading one step per update while the logo is on screen.
                        loadStart = 0;
                        loadingKind = 0;
                        startLoading(0);
                    }
                    if (phase == 1) {
                        // After 3400 of stateTime, finished loading goes straight to the title.
                        // Otherwise the loading screen takes over with nextState 3, so the rest of
                        // the loading is shown with a bar before the title appears.
                        if (stateTime >= 3400L) {
                            if (loadStep >= loadTotal) {
                                requestScreen(3);
                                loadRequested = false;
                                nextState = -1;
                            } else {
                                nextState = 3;
                                loadingKind = 0;
                                requestScreen(4);
                            }
                            stateTime = 0L;
                        } else {
                            // stateTime only counts once splashTime has passed 3400, so its own
                            // 3400 wait starts after the first logo frame is over.
                            if (splashTime > 3400) {
                                stateTime += (long) frameDelta;
                            }
                            // One step per update while the splash shows. loadStart follows
                            // loadStep so a loading screen that takes over measures only what is
                            // left. For example, at loadStep 7 of 10 a mode-0 bar is
                            // 160*(loadStep-7)/(10-7) wide.
                            if (loadStep < loadTotal) {
                                loadNextStep();
                                loadStart = loadStep;
                            }
                        }
                    }
                    if (phase == 2) {
                        // Before 3400 of splashTime, frame 0 is drawn on one background colour,
                        // and after it frame 1 on another. Both are centred at 160,111, the middle
                        // of the 320x222 screen.
                        boolean early = splashTime < 3400;
                        int color = early ? -1 : 15474735;
                        screenGraphics.setColor(color);
                        fillRect(0, 0, 320, 222);
                        sprites[0].drawFrame(screenGraphics, early ? 0 : 1, 160, 111, 0, 0, 0);
                    }
                    if (phase == 3) {
                        sprites[0] = null;
                    }
                    return;
                }
            case 3:
                {
                    if (phase == 0) {
                        // The title opens with dialog 14, the sound question, and puts the banner
                        // off screen at x -56 in state 0.
                        showDialog(14, 0, false);
                        dialogVisible = true;
                        menuAnimStep = 1;
                        stateTime = 0L;
                        bannerState = 0;
                        bannerX = -56;
                        bannerTimer = 0;
                    }
                    if (phase == 1) {
                        // The answer to dialog 14 sets sound and applies it. Choosing 1 also plays
                        // sound 0 and starts the banner sliding in, so the banner only ever
                        // appears with sound on.
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 14) {
                                boolean enable = dialogChoice == 1;
                                setSoundEnabled(enable);
                                applySoundSetting();
                                if (enable) {
                                    playSound(0, 0, false);
                                }
                                if (enable) {
                                    bannerState = 1;
                                }
                            }
                        } else if (bannerState > 0) {
                            // the banner slides in, stays for two intervals and slides out
                            switch (bannerState) {
                                case 1:
                                    // The step is 56 pixels per 400 of elapsed time, scaled by 256
                                    // before fromFixed converts it back. For frameDelta 50, this
                                    // is (50*56)<<8 = 716800, and divided by 400 that gives 1792.
                                    // Overshooting is clamped to 0 and moves the banner to state
                                    // 2.
                                    if ((bannerX += fromFixed(((frameDelta * 56) << 8) / 400)) >= 0) {
                                        bannerX = 0;
                                        bannerState = 2;
                                    }
                                    break;
                                case 2:
                                    // The banner holds 2000 in state 2 with text 23, then another
                                    // 2000 in state 3 with text 24, and the timer is reset between
                                    // them.
                                    if ((bannerTimer += frameDelta) >= 2000) {
                                        bannerTimer = 0;
                                        bannerState = 3;
                                    }
                                    break;
                                case 3:
                                    if ((bannerTimer += frameDelta) >= 2000) {
                                        bannerTimer = 0;
                                        bannerState = 4;
                                    }
                                    break;
                                case 4:
                                    // Slides out at the same speed as it came in. It is clamped at
                                    // -56 and returns to state 0, which hides it.
                                    if ((bannerX -= fromFixed(((frameDelta * 56) << 8) / 400)) <= -56) {
                                        bannerX = -56;
                                        bannerState = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        int key;
                        // Keys 5 or 11 leave the title for the main menu. This is checked on every
                        // update, including the one that handles the sound answer.
                        if ((key = getKey()) == 5 || key == 11) {
                            requestScreen(6);
                        }
                    }
                    if (phase == 2) {
                        drawBackground();
                        // The prompt blinks with bit 0x200 of tickCounter, on for 512 ticks and
                        // off for 512, and is hidden while a dialog is open.
                        if (!dialogVisible && (tickCounter & 0x200) != 0) {
                            screenGraphics.setColor(33023);
                            fillRect(0, screenHeight - 30, 320, 16);
                            drawString(2, 1, getText(26), 160, 205, 33);
                        }
                        if (!dialogVisible && bannerState > 0) {
                            try {
                                // States 3 and 4 draw the shorter 32-pixel box with text 24, and
                                // states 1 and 2 draw the 43-pixel box with text 23. The early
                                // return is harmless because nothing follows in the paint phase.
                                if (bannerState >= 3) {
                                    fillColor = -1728053248;
                                    fillTranslucent(screenGraphics, bannerX, 0, 56, 32);
                                    screenGraphics.setColor(0);
                                    drawRect(bannerX, 0, 56, 32);
                                    drawStringInWidth(2, 1, getText(24), bannerX + 2, 2, 20, 54);
                                    return;
                                }
                                fillColor = -1728053248;
                                fillTranslucent(screenGraphics, bannerX, 0, 56, 43);
                                screenGraphics.setColor(0);
                                drawRect(bannerX, 0, 56, 43);
                                drawStringInWidth(2, 1, getText(23), bannerX + 2, 2, 20, 54);
                            } catch (Exception e1) {
                                // a failed banner paint is skipped
                            }
                        }
                    }
                    return;
                }
            case 4:
                {
                    if (phase == 0) {
                        // Soft keys are cleared, and loading starts with the kind set by whoever
                        // requested this screen: 0 from the splash and 1 from the mode menu.
                        setSoftKeys(-1, -1, false);
                        startLoading(loadingKind);
                    }
                    if (phase == 3) {
                        // Leaving sets kind 3, the same value the game screen sets on entry.
                        loadingKind = 3;
                    }
                    if (phase == 1) {
                        // One load step per update. The screen switches only when loading is done
                        // and a switch was requested, and then clears the request and nextState so
                        // the switch happens once.
                        loadNextStep();
                        if (loadDone && (loadRequested && loadDone)) {
                            requestScreen(nextState);
                            loadRequested = false;
                            nextState = -1;
                        }
                    }
                    if (phase == 2 && loadingScreenVisible) {
                        drawSoftKeys();
                        if (loadingClear) {
                            screenGraphics.setColor(0);
                            fillRect(0, 0, 320, 222);
                        }
                        // In mode 1 the loading animation, placed at 160,166 where the bar would
                        // be, replaces the bar from the second-to-last step on, if it exists.
                        if (loadingMode == 1 && loadStep >= loadTotal - 1 && loadingAnimation != null) {
                            loadingAnimation.x = 160;
                            loadingAnimation.y = 166;
                            loadingAnimation.draw();
                        } else if (loadingScreenVisible) {
                            screenGraphics.setColor(16777215);
                            drawRect(80, 166, 160, 14);
                            int barWidth;
                            // Mode 0 measures progress since loadStart. For loadStart 4, loadTotal
                            // 12 and loadStep 8, the width is 160*4/8 = 80.
                            if (loadingMode == 0) {
                                barWidth = 160 * (loadStep - loadStart) / (loadTotal - loadStart);
                            } else {
                                // Other modes divide by loadTotal-1, one less when loadingShort,
                                // or six more in mode 1, and add loadExtraSteps to the count. For
                                // loadTotal 21 in mode 1, that is 26 steps, so loadStep 13 gives
                                // 80 pixels.
                                int steps = loadTotal - 1;
                                if (loadingShort) {
                                    steps--;
                                } else if (loadingMode == 1) {
                                    steps += 6;
                                }
                                barWidth = 160 * (loadStep + loadExtraSteps) / steps;
                            }
                            // At step 20 with a mode selected, the bar is forced full. Any width
                            // over 160 is capped, since the extra steps can push the count past
                            // the denominator.
                            if (loadStep == 20 && selectedMode >= 0) {
                                barWidth = 160;
                            }
                            if (barWidth > 160) {
                                barWidth = 160;
                            }
                            screenGraphics.setColor(9437184);
                            // The fill sits one pixel inside the 160x14 outline. A zero width
                            // gives a fillRect width of -2, which draws nothing.
                            fillRect(81, 167, barWidth - 2, 12);
                        }
                        if (loadingText != null) {
                            // Any loading text is drawn wrapped with sprite 1 in style 2, centred
                            // on the screen, using the layout kept in loadingTextLayout.
                            sprites[1].setStyle(2);
                            sprites[1].drawWrappedText(screenGraphics, loadingText, loadingTextLayout, 160, 111, 0, 99, 3, -1);
                        }
                    }
                    return;
                }
            case 6:
                {
                    if (phase == 0) {
                        // Items are disabled by availability. Item 31 needs a saved game, and with
                        // one the cursor starts at index 1. Item 32 needs practiceState above 0,
                        // and item 43 needs unlocked modes.
                        buildMenu(0, mainMenuItems, 6);
                        setSoftKeys(-1, 0, false);
                        menuAnimStep = 1;
                        stateTime = 0L;
                        if (!hasSavedGame) {
                            disableMenuItem(31, false);
                        } else {
                            menuIndex = 1;
                        }
                        if (practiceState == 0) {
                            disableMenuItem(32, false);
                        }
                        if (modesUnlocked == 0) {
                            disableMenuItem(43, false);
                        }
                        // The label of item 33 follows Extras.getStatus(): -1 disables the item,
                        // and statuses 0, 1 and 2 each pick their own label value.
                        switch (Extras.getStatus()) {
                            case -1:
                                disableMenuItem(33, true);
                                break;
                            case 0:
                                setMenuItemLabel(33, 1073741857);
                                break;
                            case 1:
                                setMenuItemLabel(33, 1073741859);
                                break;
                            case 2:
                                setMenuItemLabel(33, 1073741858);
                                break;
                            default:
                                break;
                        }
                        subState = -1;
                        if (hasSavedGame) {
                            menuTop = 0;
                        }
                    }
                    if (phase == 3) {
                        // Leaving stores the cursor so the main menu can be reopened at the same
                        // place.
                        menuSelection[0] = menuIndex;
                    }
                    if (phase == 1) {
                        // Dialog answers are handled instead of menu input for that update. Dialog
                        // 27 confirms quitting and returns at once, so no transition runs
                        // afterwards.
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            stateTime = 0L;
                            menuAnimStep = 1;
                            if (dialogId == 27 && dialogChoice == 1) {
                                exitGame();
                                quitRequest = -1;
                                return;
                            }
                            // Accepting dialog 48 discards the saved game, saves that at once,
                            // then goes to name entry.
                            if (dialogId == 48 && dialogChoice == 1) {
                                hasSavedGame = false;
                                saveSettings();
                                requestScreen(17);
                            } else if (dialogId == 78 && dialogChoice == 1) {
                                startBonus();
                            } else if (dialogId == 78 && dialogChoice == 0) {
                                showDialog(79, 0, true);
                                dialogVisible = true;
                            } else if (dialogId == 79 && dialogChoice == 1) {
                                transitionType = 4;
                                nextState = 18;
                            } else if (dialogId == 79 && dialogChoice == 0) {
                                showDialog(78, 1, true);
                                dialogVisible = true;
                            }
                        } else {
                            updateMenu();
                            int key;
                            // Keys 18, 5 and 11 all select, and every selection plays sound 1 with
                            // 12.
                            if ((key = getKey()) == 18 || key == 5 || key == 11) {
                                playSound(1, 12, false);
                                int item;
                                // Item 32 depends on practiceState: state 1 moves to the practice
                                // menu and state 2 asks dialog 78. Both cases are caught here
                                // before the later checks for item 32.
                                if ((item = menuItems[menuIndex] & 0xfffffff) == 32 && practiceState == 1) {
                                    transitionType = 4;
                                    nextState = 18;
                                } else if (item == 32 && practiceState == 2) {
                                    transitionType = 2;
                                    showDialog(78, 1, true);
                                } else if (item == 30) {
                                    // A new game resets every progress counter and the
                                    // visited-city array. isFirstCase comes out true because
                                    // currentCase has just been set to 0.
                                    practiceMode = false;
                                    warrantIssued = false;
                                    disguises = 0;
                                    traps = 0;
                                    tools = 0;
                                    casesSolved = 0;
                                    bestCaseTime = 0;
                                    bestChaseTime = 0;
                                    bestTotalTime = 0;
                                    unlockedLevels = 0;
                                    attempts = 0;
                                    currentCase = 0;
                                    timeLimit = 0;
                                    attempts = 0;
                                    statMoves = 0;
                                    statTime = 0;
                                    statCatches = 0;
                                    totalScore = 0;
                                    bonusScore = 0;
                                    rank = 0;
                                    energy = 0;
                                    bonusLevel = 0;
                                    itemCount = 0;
                                    gadgetIndex = 0;
                                    gadgetCount = 0;
                                    caseSolved = false;
                                    clueCount = 0;
                                    isFirstCase = currentCase == 0;
                                    tutorialDone = false;
                                    endingSeen = false;
                                    hintCount = 0;
                                    unlockedGadgets = 0;
                                    equippedGadgets = 0;
                                    visitedCities = new byte[40];
                                    score = startScore;
                                    resetGame();
                                    // With a saved game on record, dialog 48 asks before anything
                                    // is overwritten. Without one, the game goes straight to name
                                    // entry.
                                    if (hasSavedGame) {
                                        transitionType = 2;
                                        showDialog(48, 0, true);
                                    } else {
                                        transitionType = 4;
                                        nextState = 17;
                                    }
                                } else if (item == 32 && practiceState == 1) {
                                    transitionType = 4;
                                    nextState = 18;
                                } else if (item == 31) {
                                    continueGame();
                                } else if (item == 32 && practiceState == 2) {
                                    startBonus();
                                } else if (item != 33 && item != 34 && item != 35) {
                                    if (item == 36) {
                                        transitionType = 4;
                                        nextState = 7;
                                        // Options always open at the top because its saved cursor
                                        // is reset here.
                                        menuSelection[1] = 0;
                                    } else if (item == 37) {
                                        transitionType = 4;
                                        nextState = 14;
                                    } else if (item == 39) {
                                        transitionType = 4;
                                        nextState = 13;
                                    } else if (item == 41) {
                                        transitionType = 2;
                                        showDialog(27, 0, true);
                                    } else if (item == 43) {
                                        transitionType = 4;
                                        nextState = 11;
                                    }
                                } else {
                                    transitionType = 4;
                                    nextState = 19;
                                    stopSound();
                                }
                            }
                        }
                        // Runs on every update after input, whether or not an item was chosen.
                        updateTransition(true);
                    }
                    if (phase == 2) {
                        if (menuRedraw) {
                            menuRedraw = false;
                        }
                        drawBackground();
                        // While a dialog is open only the background is painted here, without the
                        // menu or soft keys.
                        if (!dialogVisible) {
                            drawMenuFrame(116, -1610612481, 0, false);
                            drawMenu(screenGraphics, 116, null);
                            drawSoftKeys();
                        }
                    }
                    return;
                }
            case 7:
                {
                    if (phase == 0) {
                        // The labels get a fresh array sized to the items and are rebuilt after
                        // every toggle, so they always show the current on and off values.
                        buildMenu(1, optionsItems, 6);
                        menuLabels = new String[optionsItems.length];
                        buildLabels(optionsItems, menuLabels);
                        setSoftKeys(2, 0, false);
                        soundToggled = false;
                        menuAnimStep = 1;
                        stateTime = 0L;
                    }
                    if (phase == 3) {
                        menuSelection[1] = menuIndex;
                    }
                    if (phase == 1) {
                        updateMenu();
                        int key;
                        // Anything other than keys 18, 5 and 11 is checked only for 19, the back
                        // key. Settings are saved only on that exit, not on each toggle.
                        if ((key = getKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                if (soundToggled) {
                                    playSound(0, 0, false);
                                } else {
                                    playSound(1, 12, false);
                                }
                                saveSettings();
                                transitionType = 4;
                                nextState = 6;
                            }
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 15) {
                            // Item 15 toggles sound and item 16 flips vibration and vibrates for
                            // 500, so the player feels the new setting at once.
                            toggleSound();
                            if (!soundEnabled) {
                                soundToggled = true;
                            }
                            playSound(1, 12, false);
                            buildLabels(optionsItems, menuLabels);
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 16) {
                            vibrationEnabled = !vibrationEnabled;
                            vibrate(500);
                            buildLabels(optionsItems, menuLabels);
                        }
                        updateTransition(true);
                    }
                    if (phase == 2) {
                        drawBackground();
                        drawMenuFrame(116, -1610612481, 0, true);
                        sprites[2].setStyle(1);
                        sprites[2].drawLabel(screenGraphics, getText(36), 160, 40, 3, true);
                        drawMenu(screenGraphics, 116, menuLabels);
                        drawSoftKeys();
                    }
                    return;
                }
            case 8:
                {
                    if (phase == 0) {
                        // Entering pause marks the menu open, sets dirty bit 0, stops sound and
                        // releases animation groups 1 and 0.
                        pauseMenuOpen = true;
                        dirtyFlags |= 1;
                        stopSound();
                        stopSound();
                        Animation.releaseGroup(1);
                        Animation.releaseGroup(0);
                        buildMenu(3, pauseMenuItems, 6);
                        boolean optionsAllowed;
                        // Whether the pause options are allowed depends on the play underneath.
                        // Some subState values never allow them. Value 4 allows them only in
                        // missionPhase 3. Value 15 needs a scene other than 7 or 16, no cutscene
                        // and nothing busy.
                        switch (subState) {
                            case 0:
                                optionsAllowed = !(isBusy() && !demoMode || inDialog || progressFlags[401] != 0 || playerState != 0 && playerState != 5);
                                break;
                            case 1:
                            case 2:
                            case 11:
                            case 12:
                            case 17:
                            case 22:
                            case 23:
                            case 26:
                            case 27:
                                optionsAllowed = false;
                                break;
                            case 3:
                            case 5:
                            case 13:
                                optionsAllowed = !isBusy();
                                break;
                            case 4:
                                optionsAllowed = missionPhase == 3;
                                break;
                            case 15:
                                optionsAllowed = sceneId != 7 && sceneId != 16 && !cutscenePlaying && !isBusy();
                                break;
                            case 16:
                                optionsAllowed = !inTransit && !isBusy();
                                break;
                            default:
                                optionsAllowed = true;
                                break;
                        }
                        // When not allowed, every item except index 0 is disabled, leaving only
                        // the first entry usable.
                        if (!optionsAllowed) {
                            for (int i = 1; i < pauseMenuItems.length; i++) {
                                disableMenuItem(pauseMenuItems[i], false);
                            }
                        }
                        // Items 13 and 14 are limited. With a mode selected, both are disabled. In
                        // story play (subState other than 9 and 19), item 14 is disabled, and so
                        // is item 13 while chasing, talking, traveling, arresting or on the first
                        // case.
                        if (selectedMode >= 0) {
                            disableMenuItem(13, true);
                            disableMenuItem(14, true);
                        } else if (subState != 9 && subState != 19) {
                            disableMenuItem(14, true);
                            if (isChasing() || isFirstCase || isTalking() || isTraveling() || isArresting()) {
                                disableMenuItem(13, false);
                            }
                        } else {
                            // In modes 9 and 19, item 13 is disabled, and item 14 is disabled once
                            // the time trial has started or at the last stage (7 for mode 19, 12
                            // for mode 9).
                            disableMenuItem(13, true);
                            if (subState == 19 && timeTrialStarted) {
                                disableMenuItem(14, false);
                            }
                            if (subState == 19 && timeTrialStage == 7 || subState == 9 && challengeStage == 12) {
                                disableMenuItem(14, false);
                            }
                        }
                        setSoftKeys(2, 0, false);
                        // The pause menu always opens with the cursor on the first item and no
                        // scroll.
                        menuIndex = 0;
                        scrollSpeed = 0;
                        scrollOffset = 0;
                        menuAnimStep = 1;
                        stateTime = 0L;
                    }
                    if (phase == 3) {
                        menuSelection[3] = menuIndex;
                    }
                    if (phase == 1) {
                        setSoftKeys(2, 0, false);
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            stateTime = 0L;
                            menuAnimStep = 1;
                            // Accepting dialog 23 restarts play. Score, hints (10), resume mode
                            // and level are reset, and the game screen is requested directly, not
                            // through a transition.
                            if (dialogId == 23 && dialogChoice == 1) {
                                score = startScore;
                                resetGame();
                                bonusLevel = 0;
                                hintCount = 10;
                                tutorialDone = true;
                                prepareRestart();
                                resumeGame = true;
                                setResumeMode(1);
                                resetLevel(true);
                                hudState = 0;
                                gadgetIndex = 0;
                                pauseMenuOpen = false;
                                requestScreen(12);
                            } else if (dialogId == 24 && dialogChoice == 1) {
                                if (subState == 19) {
                                    challengeTimer = 0;
                                    resetModeState(false);
                                } else if (subState == 9) {
                                    resetModeState(false);
                                    challengeTimer = 0;
                                }
                                setTimeLimit(14400000);
                                setTimeRemaining(14400000);
                                setResumeMode(0);
                                pauseMenuOpen = false;
                                requestScreen(12);
                            } else {
                                // Dialogs 19 and 20 save before going to the main menu or
                                // quitting. Dialogs 21 and 22 are the mode versions and leave or
                                // quit without saving; 21 also clears selectedMode.
                                if (dialogId == 19 && dialogChoice == 1) {
                                    saveGame();
                                    pauseMenuOpen = false;
                                    exitToMainMenu();
                                    return;
                                }
                                if (dialogId == 20 && dialogChoice == 1) {
                                    saveGame();
                                    exitGame();
                                    quitRequest = -1;
                                    return;
                                }
                                if (dialogId == 21 && dialogChoice == 1) {
                                    selectedMode = -1;
                                    exitToMainMenu();
                                } else if (dialogId == 22 && dialogChoice == 1) {
                                    exitGame();
                                    quitRequest = -1;
                                    return;
                                }
                            }
                        } else {
                            updateMenu();
                            int key;
                            if ((key = getKey()) == 18 || key == 5 || key == 11 || key == 19) {
                                // Item 12 or the back key resumes. subState 0 resets mode state,
                                // and subStates 1 and 10 restart sounds 9 and 2 before returning
                                // to the game screen.
                                if ((menuItems[menuIndex] & 0xfffffff) != 12 && key != 19) {
                                    if ((menuItems[menuIndex] & 0xfffffff) == 13) {
                                        transitionType = 2;
                                        showDialog(23, 0, true);
                                    } else if ((menuItems[menuIndex] & 0xfffffff) == 14) {
                                        transitionType = 2;
                                        showDialog(24, 0, true);
                                    } else if ((menuItems[menuIndex] & 0xfffffff) == 15) {
                                        transitionType = 4;
                                        nextState = 9;
                                    } else if ((menuItems[menuIndex] & 0xfffffff) == 16) {
                                        transitionType = 4;
                                        nextState = 10;
                                    } else if ((menuItems[menuIndex] & 0xfffffff) == 17) {
                                        // Items 17 and 18 pick the mode dialog when a mode is
                                        // selected and the saving dialog otherwise.
                                        transitionType = 2;
                                        if (selectedMode >= 0) {
                                            showDialog(21, 0, true);
                                        } else {
                                            showDialog(19, 0, true);
                                        }
                                    } else if ((menuItems[menuIndex] & 0xfffffff) == 18) {
                                        transitionType = 2;
                                        if (selectedMode >= 0) {
                                            showDialog(22, 0, true);
                                        } else {
                                            showDialog(20, 0, true);
                                        }
                                    }
                                } else {
                                    if (subState == 0) {
                                        resetModeState(true);
                                    } else if (subState == 1) {
                                        playSound(0, 9, true);
                                    } else if (subState == 10) {
                                        playSound(0, 2, true);
                                    }
                                    transitionType = 4;
                                    nextState = 12;
                                    pauseMenuOpen = false;
                                }
                            }
                            updateTransition(true);
                        }
                    }
                    if (phase == 2) {
                        // The game is painted first, so the menu appears over the frozen play
                        // field.
                        drawGame();
                        if (!dialogVisible) {
                            drawMenuFrame(111, -1610612481, 0, true);
                            sprites[2].setStyle(1);
                            sprites[2].drawLabel(screenGraphics, getText(11), 160, 35, 3, true);
                            drawMenu(screenGraphics, 111, null);
                            drawSoftKeys();
                        }
                    }
                    return;
                }
            case 9:
                {
                    if (phase == 0) {
                        // Game options work like the main options screen, with items 25 and 26 in
                        // place of 15 and 16. The back key returns to the pause menu without
                        // saving.
                        buildMenu(1, gameOptionsItems, 6);
                        menuLabels = new String[gameOptionsItems.length];
                        buildLabels(gameOptionsItems, menuLabels);
                        setSoftKeys(2, 0, false);
                        menuAnimStep = 1;
                        stateTime = 0L;
                        // Dirty bit 0 is set on both entry and exit, just as when entering the
                        // pause menu.
                        dirtyFlags |= 1;
                    }
                    if (phase == 3) {
                        menuSelection[1] = menuIndex;
                        dirtyFlags |= 1;
                    }
                    if (phase == 1) {
                        updateMenu();
                        int key;
                        if ((key = getKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                transitionType = 4;
                                nextState = 8;
                            }
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 25) {
                            toggleSound();
                            playSound(1, 12, false);
                            buildLabels(gameOptionsItems, menuLabels);
                        } else if ((menuItems[menuIndex] & 0xfffffff) == 26) {
                            vibrationEnabled = !vibrationEnabled;
                            vibrate(500);
                            buildLabels(gameOptionsItems, menuLabels);
                        }
                        updateTransition(true);
                    }
                    if (phase == 2) {
                        drawGame();
                        drawMenuFrame(111, -1610612481, 0, true);
                        sprites[2].setStyle(1);
                        sprites[2].drawLabel(screenGraphics, getText(15), screenWidth >> 1, 35, 3, true);
                        drawMenu(screenGraphics, 111, menuLabels);
                        drawSoftKeys();
                    }
                    return;
                }
            case 10:
                {
                    if (phase == 0) {
                        setSoftKeys(2, -1, false);
                        // Help is prepared with 0 on entry and 1 on exit, around a shared text
                        // screen.
                        prepareHelp(0);
                        initTextScreen();
                    }
                    if (phase == 3) {
                        prepareHelp(1);
                    }
                    if (phase == 1) {
                        updateTextScreen();
                    }
                    if (phase == 2) {
                        drawTextScreen();
                    }
                    return;
                }
            case 11:
                {
                    if (phase == 0) {
                        buildMenu(5, modeMenuItems, 6);
                        setSoftKeys(2, 0, false);
                        // Each mode item is disabled until its mode is unlocked: 47 needs mode 1,
                        // 46 mode 2 and 42 mode 3.
                        if (!isModeUnlocked(1)) {
                            disableMenuItem(47, false);
                        }
                        if (!isModeUnlocked(2)) {
                            disableMenuItem(46, false);
                        }
                        if (!isModeUnlocked(3)) {
                            disableMenuItem(42, false);
                        }
                        // selectedMode goes back to -1 on entry, so backing out leaves normal play
                        // selected.
                        selectedMode = -1;
                        menuAnimStep = 1;
                        stateTime = 0L;
                    }
                    if (phase == 1) {
                        updateMenu();
                        int key;
                        if ((key = getKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                transitionType = 4;
                                nextState = 6;
                            }
                        } else {
                            // Any selection goes through the loading screen with kind 1 and then
                            // the game screen. selectedMode is assigned after the loading request
                            // in the same update: 10 for item 47, 19 for item 46 and 9 for item
                            // 42.
                            nextState = 12;
                            loadingKind = 1;
                            startLoading(1);
                            requestScreen(4);
                            int item;
                            if ((item = menuItems[menuIndex] & 0xfffffff) == 47) {
                                selectedMode = 10;
                            } else if (item == 46) {
                                selectedMode = 19;
                            } else if (item == 42) {
                                selectedMode = 9;
                            }
                        }
                        updateTransition(true);
                    }
                    if (phase == 2) {
                        drawBackground();
                        drawMenuFrame(116, -1610612481, 0, true);
                        sprites[2].setStyle(1);
                        sprites[2].drawLabel(screenGraphics, getText(43), 160, 40, 3, true);
                        drawMenu(screenGraphics, 116, null);
                        drawSoftKeys();
                    }
                    return;
                }
            case 12:
                {
                    if (phase == 0) {
                        // Kind 3 is stored so that a loading screen entered from play uses it.
                        loadingKind = 3;
                    }
                    if (phase == 1) {
                        updateGame();
                    }
                    if (phase == 2) {
                        drawGame();
                    }
                    return;
                }
            case 13:
                {
                    if (phase == 0) {
                        initAbout();
                    }
                    if (phase == 1) {
                        updateAbout();
                    }
                    if (phase == 2) {
                        drawAbout();
                    }
                    return;
                }
            case 14:
                {
                    if (phase == 0) {
                        setSoftKeys(2, -1, false);
                        initTextScreen();
                    }
                    if (phase == 3) {
                        // On leaving, sprites 10 and 46 and both animations are dropped so they
                        // can be freed.
                        if (iActualState == 14) {
                            sprites[10] = null;
                            sprites[46] = null;
                        }
                        secondaryAnimation = null;
                        primaryAnimation = null;
                    }
                    if (phase == 1) {
                        updateTextScreen();
                    }
                    if (phase == 2) {
                        drawTextScreen();
                    }
                    return;
                }
            case 17:
                {
                    if (phase == 0) {
                        setSoftKeys(2, -1, false);
                        // The buffer is refilled from the stored name, with the cursor on its last
                        // character. lowerCase starts true only when that name is not empty.
                        nameCursor = -1;
                        lowerCase = false;
                        if (nameBuffer == null) {
                            nameBuffer = new StringBuffer(10);
                        } else {
                            nameBuffer.delete(0, nameBuffer.length());
                        }
                        if (playerName != null) {
                            nameBuffer.append(playerName);
                            nameCursor = nameBuffer.length() - 1;
                            lowerCase = playerName.length() > 0;
                        }
                        keyboardIndex = 0;
                        subState = 0;
                        // Name entry starts with a fade: subState 0 steps it by 12 until it
                        // finishes, 1 takes key input, and 2 fades out.
                        setFade(255, -16777216, 0);
                    }
                    if (phase == 3) {
                        inputDelay = 0;
                    }
                    if (phase == 1) {
                        if (subState == 0) {
                            stepFade(12);
                            if (isFadeFinished()) {
                                subState++;
                            }
                        }
                        if (subState != 0 && subState != 1) {
                            if (subState == 2) {
                                setFade(12, -536870912, 0);
                                if (isFadeDone(-536870912)) {
                                    // Once fade-out completes, the name is trimmed, saved with the
                                    // settings, and the case starts.
                                    playerName = playerName.trim();
                                    saveSettings();
                                    startCase();
                                }
                            }
                        } else if (getKey() == 19) {
                            playSound(1, 12, false);
                            requestScreen(6);
                        } else {
                            keyCode = getKey();
                            boolean changed;
                            // letters are indexes 0..26 in rows of nine, the buttons are -1..-3
                            handled: {
                                if (keyboardIndex >= 0) {
                                    // Up (1 or 8) moves one row of nine back only from the second
                                    // row on, and does nothing in the top row. Down (2 or 14) adds
                                    // nine. Left (3 or 10) stops at index 0, and right (4 or 12)
                                    // adds one.
                                    if (keyCode != 1 && keyCode != 8 || keyboardIndex < 9) {
                                        if (keyCode != 2 && keyCode != 14) {
                                            if (keyCode != 3 && keyCode != 10 || keyboardIndex <= 0) {
                                                if (keyCode != 4 && keyCode != 12) {
                                                    if (keyCode == 5 || keyCode == 11) {
                                                        char letter = keyboardChar(keyboardIndex);
                                                        // A letter is appended only while fewer than ten
                                                        // characters are held, and never as a leading space.
                                                        // Typing the first letter turns lowerCase on.
                                                        if (nameCursor < 9 && (nameCursor >= 0 || letter != ' ')) {
                                                            if (nameCursor < 0) {
                                                                lowerCase = true;
                                                            }
                                                            nameCursor++;
                                                            nameBuffer.append(letter);
                                                            changed = true;
                                                            break handled;
                                                        }
                                                        changed = false;
                                                        break handled;
                                                    }
                                                } else {
                                                    keyboardIndex++;
                                                }
                                            } else {
                                                keyboardIndex--;
                                            }
                                        } else {
                                            keyboardIndex += 9;
                                        }
                                    } else {
                                        keyboardIndex -= 9;
                                    }
                                    // Moving past the last letter, for example down from 20 to 29
                                    // or right from 26 to 27, lands on button -2.
                                    if (keyboardIndex >= 27) {
                                        keyboardIndex = -2;
                                    }
                                } else if (keyCode != 1 && keyCode != 8) {
                                    if (keyCode != 3 && keyCode != 10) {
                                        if (keyCode != 4 && keyCode != 12) {
                                            if (keyCode == 5 || keyCode == 11) {
                                                // Button -1 confirms only a name with non-space text
                                                // and moves to the fade-out. Button -2 flips
                                                // lowerCase. Button -3 deletes the last character,
                                                // and when empty it only sets lowerCase to false.
                                                if (keyboardIndex == -1) {
                                                    if (nameCursor >= 0 && nameBuffer.toString().trim().length() > 0) {
                                                        playSound(1, 12, false);
                                                        subState++;
                                                    }
                                                } else {
                                                    if (keyboardIndex != -2) {
                                                        if (nameCursor >= 0) {
                                                            nameBuffer.deleteCharAt(nameCursor);
                                                            nameCursor--;
                                                        }
                                                        if (nameCursor < 0) {
                                                            lowerCase = false;
                                                        }
                                                        changed = true;
                                                        break handled;
                                                    }
                                                    lowerCase = !lowerCase;
                                                }
                                            }
                                        } else if (++keyboardIndex > -1) {
                                            keyboardIndex = -3;
                                        }
                                    } else if (--keyboardIndex < -3) {
                                        keyboardIndex = -1;
                                    }
                                } else if (keyboardIndex == -1) {
                                    keyboardIndex = 26;
                                } else if (keyboardIndex == -2) {
                                    keyboardIndex = 22;
                                } else {
                                    keyboardIndex = 18;
                                }
                                changed = false;
                            }
                            // playerName is copied from the buffer only after a change, so plain
                            // cursor moves leave it untouched.
                            if (changed) {
                                playerName = nameBuffer.toString();
                            }
                        }
                    }
                    if (phase == 2) {
                        drawBackground();
                        screenGraphics.setColor(5011676);
                        fillRect(0, 10, 320, 20);
                        drawString(2, 1, getText(12), 160, 20, 3);
                        String name = playerName == null ? "" : playerName;
                        screenGraphics.setColor(16777215);
                        fillRect(61, 64, 197, 136);
                        screenGraphics.setColor(255);
                        drawRect(61, 64, 197, 136);
                        drawRect(63, 66, 193, 132);
                        screenGraphics.setColor(5011676);
                        fillRect(85, 77, 150, 28);
                        screenGraphics.setColor(13623295);
                        drawRect(85, 77, 150, 28);
                        drawRect(87, 79, 146, 24);
                        // A name of up to nine characters is drawn 4 pixels left of centre to
                        // leave room for the blinking block. A ten-character name is centred
                        // without it.
                        boolean full = name.length() > 9;
                        drawString(2, 0, name, 160 - (full ? 0 : 4), 92, 3);
                        if (!full && (tickCounter & 0x100) != 0) {
                            // blinking cursor behind the name just drawn
                            screenGraphics.setColor(12644544);
                            fillRect(160 + (GameSprite.textWidth >> 1) - 1, 93 - (GameSprite.textHeight >> 1), 9, GameSprite.textHeight - 3);
                        }
                        drawKeyboard(123);
                    }
                    return;
                }
            case 18:
                {
                    if (phase == 0) {
                        buildMenu(1, practiceMenuItems, 6);
                        setSoftKeys(2, 0, false);
                        menuAnimStep = 1;
                        stateTime = 0L;
                    }
                    if (phase == 3) {
                        menuSelection[1] = menuIndex;
                    }
                    if (phase == 1) {
                        updateMenu();
                        int key;
                        if ((key = getKey()) != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                playSound(1, 12, false);
                                transitionType = 4;
                                nextState = 6;
                            }
                        } else {
                            playSound(1, 12, false);
                            // The chosen row number becomes the practice level, so row 0 gives
                            // level 1. Practice uses case 20 and a fixed kit: 3 attempts, limit 8,
                            // rank 19, energy 4, 20 hints, levels 127 and gadgets 31.
                            int level = menuIndex + 1;
                            score = startScore;
                            practiceMode = true;
                            practiceCase = level;
                            currentCase = 20;
                            warrantIssued = false;
                            disguises = 0;
                            traps = 0;
                            tools = 0;
                            // Best times start at Integer.MAX_VALUE here, where a new game starts
                            // them at 0.
                            bestCaseTime = Integer.MAX_VALUE;
                            bestChaseTime = Integer.MAX_VALUE;
                            bestTotalTime = Integer.MAX_VALUE;
                            unlockedLevels = 127;
                            timeLimit = 8;
                            attempts = 3;
                            statMoves = 0;
                            statTime = 0;
                            statCatches = 0;
                            totalScore = 0;
                            bonusScore = 0;
                            rank = 19;
                            energy = 4;
                            bonusLevel = 0;
                            itemCount = 0;
                            gadgetIndex = 0;
                            gadgetCount = 0;
                            caseSolved = false;
                            clueCount = 0;
                            difficulty = 1;
                            isFirstCase = false;
                            endingSeen = false;
                            tutorialDone = true;
                            hintCount = 20;
                            unlockedGadgets = 31;
                            equippedGadgets = 31;
                            score = startScore;
                            resetGame();
                            practiceTime = 3000;
                            // Practice starts the case directly, without name entry or a loading
                            // request.
                            startCase();
                        }
                        updateTransition(true);
                    }
                    if (phase == 2) {
                        drawBackground();
                        drawMenuFrame(116, -1610612481, 0, true);
                        sprites[2].setStyle(1);
                        sprites[2].drawLabel(screenGraphics, getText(32), 160, 40, 3, true);
                        drawMenu(screenGraphics, 116, null);
                        drawSoftKeys();
                    }
                    return;
                }
            case 19:
                {
                    if (phase == 0) {
                        initExtras();
                    }
                    if (phase == 1) {
                        updateExtras();
                    }
                    if (phase == 2) {
                        // The extras screen is fully handed to Extras, which is deactivated when
                        // hidden and reactivated when shown.
                        Extras.paint(screenGraphics);
                    }
                    if (phase == 4) {
                        Extras.setActive(false);
                    }
                    if (phase == 5) {
                        Extras.setActive(true);
                    }
                    return;
                }
            default:
                {
                    // Any other state value leaves without changing anything.
                    new StringBuffer().append("State [").append(iActualState).append("] is undefined.");
                    break;
                }
        }
    }
}
