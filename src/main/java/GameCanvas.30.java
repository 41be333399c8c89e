/*
 * Advances the game by one frame: a single static routine reads the shared static fields, the key
 * returned by getPressedKey and the elapsed deltaTime, then changes that same state. The integer
 * screen picks the branch. The map screen (0) handles fades, a sliding return banner, deadline
 * reminders, the hub menu, flights, location visits and a tutorial phase machine. Screen 4 runs a
 * visit state machine that hands off to mini-games, a reward dialog (20) or a level (10), and most
 * other screens call their own update routine. Values written in one frame, such as returnState,
 * departureState, pendingVisitState and tutorialPhase, decide which branch runs in later frames.
 * After the screen work, shared sprites, effects, weather and notifications advance every frame,
 * and queued tutorial and pause requests are handled last.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state lives in static fields, so every method of the class reads and writes the same
 * single copy, and updateLogic depends on values left there by earlier frames.
 */
public final class GameCanvas extends Canvas implements Runnable {
        private static int frameCount;
        private static int frameTime;
        private static boolean paused;
        private static Player musicPlayer;
        private static int soundVolume;
        private static int musicVolume;
        private static int vibrationTime;
        private static int keyState;
        private static int keyPressed;
        private static boolean keyRepeatEnabled;
        private static boolean soundEnabled;
        private static boolean musicEnabled;
        private static int lastKey;
        private static boolean pointerDown;
        private static byte[] saveData;
        private static int loadStep;
        private static int loadProgress;
        private static int loadTotal;
        private static String[] menuLabels;
        private static int menuIndex;
        private static int menuOffset;
        private static boolean menuOpen;
        private static int scrollOffset;
        private static int scrollTarget;
        private static int scrollSpeed;
        private static int dialogIndex;
        private static int[] cloudX;
        private static int[] cloudY;
        private static int[] cloudSpeed;
        private static int[] cloudType;
        private static boolean cloudsVisible;
        private static String dialogText;
        private static int dialogLine;
        private static boolean dialogWaiting;
        private static int dialogTimer;
        private static int textSpeed;
        private static boolean textComplete;
        private static int textLength;
        private static int textPosition;
        private static int textLines;
        private static int lineHeight;
        private static int textWidth;
        /**
         * Visit state to enter once the character has finished walking in; it is chosen in visit
         * state 0 and applied from visit state 1, or set to 4 by the reward dialog.
         */
        private static int pendingVisitState;
        private static boolean actionPending;
        private static int popupX;
        private static int popupY;
        private static int popupTimer;
        private static String[] itemNames;
        private static int[] itemCounts;
        private static int itemCursor;
        /** pointer position in fixed point */
        private static int pointerX;
        /**
         * Pointer Y in the same fixed point form as pointerX; both are passed through fromFixed
         * before any hitTest or bounds comparison.
         */
        private static int pointerY;
        private static int[] itemPrices;
        private static boolean inputEnabled;
        /**
         * Game clock; the night branch takes it modulo 86400000 to get a position within a
         * repeating cycle.
         */
        private static int gameTime;
        /**
         * Deadline compared through isTimeElapsed; the final notice fires at this value and two
         * earlier reminders fire at deadlineTime minus 86400000 and minus 172800000.
         */
        private static int deadlineTime;
        /**
         * Remaining time for the notice slide; the slide only runs while this is positive and
         * deadlineTime is positive, and noticeOffset snaps back to 0 when it runs out.
         */
        private static int noticeTimer;
        /**
         * Vertical offset of the notice sprite, from 0 down to a floor of -89.
         */
        private static int noticeOffset;
        /**
         * Remaining time for the alert slide, handled like noticeTimer but without a deadline
         * condition.
         */
        private static int alertTimer;
        /**
         * Vertical offset of the alert sprite, from 0 down to a floor of -95.
         */
        private static int alertOffset;
        private static int alertType;
        private static Actor noticeSprite;
        private static Actor alertSprite;
        private static int weatherType;
        private static int[] statValues;
        private static int[] statLimits;
        private static int[] statRates;
        private static Image backgroundImage;
        private static byte[] mapData;
        private static int mapWidth;
        private static byte[] tileData;
        private static int mapHeight;
        private static String[] activityMessages;
        /**
         * Flat byte table of game state read at fixed offsets: index 0 selects the current story
         * stage, 37 and 38 hold the location and visitor counts used by the sprite loops, 39 plus
         * a location holds that location's status, and 401 flags a pending event animation.
         */
        private static byte[] gameState;
        private static int cameraX;
        private static int cameraY;
        private static int[] effectTimers;
        private static short[][] rewardTable;
        /**
         * Event code for each location; the visit machine branches on it, for example 16, 18 and
         * 19 start mini-games and 21 rolls a reward.
         */
        private static byte[] locationEvents;
        private static int[] effectX;
        private static short[] effectY;
        private static int effectCount;
        private static int particleCount;
        private static int particleTimer;
        private static boolean particlesActive;
        private static int introStep;
        private static int introTimer;
        private static int scoreValue;
        private static int highScore;
        private static int bonusScore;
        private static short[] scoreDigits;
        private static int comboCount;
        private static boolean comboActive;
        private static boolean resumeAfterScene;
        private static boolean sceneFromEvent;
        /**
         * Location under the pointer on the map, or -1 for none; the visit code also indexes the
         * appearance tables in gameState with it.
         */
        private static int hoveredLocation;
        private static short[] pathPoints;
        private static int pathLength;
        private static Actor bodySprite;
        private static Actor headSprite;
        private static Actor eyesSprite;
        private static Actor mouthSprite;
        private static Actor hatSprite;
        private static Actor armsSprite;
        private static Actor tailSprite;
        private static Actor eventSprite;
        private static Actor travelSprite;
        private static Actor[] locationSprites;
        private static Actor[] visitorSprites;
        /**
         * Character X during a visit; it starts at -160 or 480 and walks to a rest position of 46
         * or 194.
         */
        private static int characterX;
        /**
         * Countdown before the visit transition is requested in visit state 10; also cleared by
         * reward cases 3 and 4.
         */
        private static int transitionTimer;
        /**
         * Location being visited, or -1 when no visit is in progress; the map branch sets it back
         * to -1 after the return path finishes.
         */
        private static int currentLocation;
        /**
         * Delay after a visit before another location can be entered; it is reduced by deltaTime
         * every map frame and set to 1000 when a visit ends.
         */
        private static int visitCooldown;
        /**
         * Screen Y of the return banner: 320 while hidden and 155 when fully shown.
         */
        private static int bannerY;
        /**
         * Banner phase: 0 rising, 1 holding, 2 sinking; it goes back to 0 once the banner drops
         * below 320.
         */
        private static int bannerState;
        /**
         * Time spent in the current banner phase; cleared on each phase change.
         */
        private static int bannerTimer;
        /**
         * Travel progress in visit state 4: negative while the travel sprite is moving, 3 once it
         * has left the left edge, and 1 to start the level.
         */
        private static int travelState;
        /**
         * Stored flight uses, kept from 0 to 5; each flight uses one and reward case 1 adds one,
         * capped at 5.
         */
        private static int flightCharges;
        /** flight distance in fixed point */
        private static int flightDistance;
        private static Actor flightSprite;
        /**
         * Flight progress: 1 once the take-off animation ends and cruising starts, 3 once the
         * landing animation ends, which returns to the map.
         */
        private static int flightStage;
        /**
         * star structure [index][y, y direction, y speed, phase, phase direction, phase speed]
         */
        private static int[][] stars;
        /**
         * Horizontal flight sprite position in fixed point; it advances at half the distance rate
         * until fromFixed gives 160.
         */
        private static int flightX;
        /**
         * Number of entries in stars that the flight screen animates each frame.
         */
        private static int starCount;
        private static int menuPage;
        private static int starSpeed;
        private static int starTimer;
        private static boolean allCollected;
        private static boolean collectionShown;
        /**
         * Mini-game state: 0 means the game still has to be started this frame, negative means it
         * is running and is updated each frame, and positive values are left alone here.
         */
        private static int miniGameState;
        private static boolean cutsceneActive;
        private static byte questStage;
        private static String[] newsTitles;
        private static String[] newsSenders;
        private static String[] newsBodies;
        private static byte[] newsRead;
        private static int[] newsIds;
        private static byte rank;
        /**
         * Next free slot in the parallel news arrays; appending writes at this index before
         * incrementing it, so the arrays need room at newsCount.
         */
        private static byte newsCount;
        private static boolean newsViewed;
        private static byte specialEventState;
        private static short activityCount;
        private static int experience;
        private static byte level;
        private static int[] levelThresholds;
        private static boolean pendingTutorial;
        private static boolean storyMode;
        private static boolean tutorialShown;
        private static boolean tutorialActive;
        private static byte[] settings;
        /**
         * Selected button in the reward dialog: 0 accepts and 1 declines; both navigation key
         * pairs flip it.
         */
        private static int dialogChoice;
        private static String rewardText;
        /**
         * Wrapped line data for rewardText, copied from the result of wrapText at width 196.
         */
        private static short[] rewardLines;
        /**
         * Delay after accepting the reward dialog before the screen changes; 0 means the dialog is
         * still waiting for input.
         */
        private static int confirmTimer;
        private static int rewardScroll;
        private static boolean levelCleared;
        private static boolean levelFailed;
        private static boolean levelPaused;
        /**
         * When set, tutorial phase 4 always calls computeScore even if the level was not cleared;
         * it is cleared right after use.
         */
        private static boolean forceScore;
        private static boolean routeHintPending;
        private static boolean skyHintPending;
        /**
         * One bit per location visited while collecting; complete once it reaches (1 <<
         * settings[1]) - 1.
         */
        private static int visitedMask;
        /**
         * Progress of the hub hint: the pointer is cleared while it is 1 or 2, and the first scene
         * entry moves it from 0 to 1.
         */
        private static int hintStep;
        private static boolean autoAction;
        private static Actor targetSprite;
        private static boolean targetActive;
        private static int targetState;
        private static int overlayState;
        private static Actor stackSprite;
        private static Actor gateSprite;
        private static byte gateState;
        private static Actor cursorSprite;
        private static int bonusActive;
        private static int actionTimer;
        private static int actionDuration;
        private static Actor toggleSprite;
        /**
         * Cumulative tool bits: choosing tool n sets bits 0 to n, so tool 2 gives 7 and tool 3
         * gives 0xf.
         */
        private static byte unlockedTools;
        private static Actor tapEffectSprite;
        private static int tapActive;
        private static int tapTarget;
        /**
         * Toggle cycle in challenge mode: a touch moves 0 to 1 or 2 to 3 and starts the matching
         * animation; touches in states 1 and 3 are ignored here.
         */
        private static int toggleState;
        /**
         * Tutorial currently shown, or -1 for none; several messages are only shown when it is -1.
         */
        private static int currentTutorial;
        /**
         * Task the player is expected to do next, or -1 once it is done; matching inputs clear it
         * or move it to the next task.
         */
        private static int pendingTask;
        private static int rewardIndex;
        /**
         * Hub option highlighted by the menu sprite; 0 starts the scene, 1 opens the collection
         * page and 2 opens the menu screen, and a visit sets it to -1.
         */
        private static int menuSelection;
        private static Actor menuSprite;
        private static int idleTimer;
        private static int stageNumber;
        /**
         * Step of the training tutorial machine: 0 to 4 run in order, and 10, 15 and 20 each show
         * one tutorial.
         */
        private static byte tutorialPhase;
        private static int specialStage;
        /**
         * Fade countdown: positive while fading, 0 for exactly one frame when the fade ends, and
         * -1 when idle.
         */
        private static int fadeTimer;
        /**
         * While set, the map ignores input until the fade ends or a key other than 18 or 19 is
         * pressed, and then starts an 800 fade.
         */
        private static boolean fadingOut;
        /**
         * Return path state after a visit: 0 none, 99 skips the banner, and any other positive
         * value shows the banner before finishing.
         */
        private static int returnState;
        /**
         * Companion to returnState: 99 skips the canFinishVisit check and the shiftFeedTime call
         * when the return finishes.
         */
        private static int departureState;
        private static Actor highlightSprite;
        private static Actor guideSprite;
        private static Actor arrowSprite;
        private static Actor sparkleSprite;
        private static Actor glowSprite;
        /**
         * Score for the current stage, set in tutorial phase 4 from computeScore, reduced by
         * penalty, or zeroed above stage 12.
         */
        private static int stageScore;
        /**
         * Amount taken off stageScore in phase 4 when the stage was not cleared; phase 2 clears
         * it.
         */
        private static int penalty;
        /**
         * Training tool in use, or -1; while a tool is selected, input is off until the player
         * confirms again.
         */
        private static int selectedTool;
        private static boolean nightAvailable;
        private static boolean extraUnlocked;
        private static byte stackCount;
        private static int shownFlags;
        private static byte shortcutMode;
        /** one bit per activity and location that has been tried */
        private static byte[] discoveredMask;
        private static String playerName;
        private static Asset[] assets;
        /**
         * Scratch array filled by getBounds; the toggle hit test reads it as left, top, right,
         * bottom.
         */
        private static int[] bounds;
        /**
         * Active screen id; updateLogic branches on it, and setScreen changes it.
         */
        private static int screen;
        /**
         * Step of the location visit on screen 4, for example 0 setup, 1 walk in, 2 scene, 7
         * outcome, 9 finish.
         */
        private static int visitState;
        private static boolean bonusStageActive;
        static boolean suspended;
        /**
         * Time elapsed since the last frame; every timer and movement speed in updateLogic scales
         * by it.
         */
        private static int deltaTime;

        /**
         * Advances the game by one frame for the current screen.
         */
        private static void updateLogic() {
                // A fade that passes below zero is held at 0 for one frame and only becomes -1 on
                // the next, so screen code sees fadeTimer == 0 exactly once and can run its
                // end-of-fade actions once.
                if (fadeTimer >= 0) {
                        if (fadeTimer == 0) {
                                fadeTimer = -1;
                        } else if ((fadeTimer -= deltaTime) < 0) {
                                fadeTimer = 0;
                        }
                }
                // Map screen: the fade branches take priority, and the main hub logic runs only
                // when no fade is active.
                if (screen == 0) {
                        // The left soft key is shown only in shortcut mode 1 with option 2
                        // enabled; -1 hides it.
                        setSoftKeys(shortcutMode == 1 && isOptionEnabled(2) ? 10 : -1, 9, false);
                        if (fadingOut) {
                                setSoftKeys(-1, -1, false);
                                // getPressedKey is called up to three times here and must return
                                // the same value within a frame; keys 18 and 19 do not break the
                                // fade-out.
                                if (fadeTimer < 0 || getPressedKey() != -1 && getPressedKey() != 18 && getPressedKey() != 19) {
                                        fadingOut = false;
                                        fadeTimer = 800;
                                        noticeTimer = 0;
                                }
                        } else if (fadeTimer >= 0) {
                                setSoftKeys(-1, -1, false);
                                // Training mode cuts any fade short, so the fadeTimer == 0 step
                                // below runs in this same frame.
                                if (isTrainingActive()) {
                                        fadeTimer = 0;
                                }
                                // Runs once per fade, on the single frame where fadeTimer is
                                // exactly 0.
                                if (fadeTimer == 0) {
                                        actionPending = false;
                                        // idleTimer is only cleared when no event animation is
                                        // pending and either story mode is off or flag 0 is
                                        // already set.
                                        if (gameState[401] == 0 && (!storyMode || hasFlag(0))) {
                                                idleTimer = 0;
                                        }
                                }
                        } else {
                                // A pending return is processed before any map input in the same
                                // frame.
                                if (returnState > 0) {
                                        boolean finished = false;
                                        boolean fullReturn = false;
                                        boolean bannerDone;
                                        // returnState 99 skips the banner entirely and counts it
                                        // as done.
                                        if (returnState != 99) {
                                                boolean bannerHidden = false;
                                                if (bannerState == 0) {
                                                        // At the very start of the rise, the running music
                                                        // is stopped unless it is already the track
                                                        // currentMusic picks, and the banner sound plays.
                                                        if (bannerY == 320) {
                                                                int music = currentMusic();
                                                                if (Actor.getPlayingId(0) != music) {
                                                                        stopMusic();
                                                                }
                                                                playSound(1, 13, false);
                                                        }
                                                        bannerTimer += deltaTime;
                                                        // The rise is derived from the phase timer rather
                                                        // than added to step by step, so the position
                                                        // depends only on elapsed time; it clamps at 155 and
                                                        // moves to the hold phase.
                                                        if ((bannerY = 320 - fromFixed(56 * bannerTimer)) <= 155) {
                                                                bannerY = 155;
                                                                bannerState = 1;
                                                        }
                                                } else if (bannerState == 1) {
                                                        // The banner holds at 155 until bannerTimer passes
                                                        // 2000, then the timer restarts for the sinking
                                                        // phase.
                                                        if ((bannerTimer += deltaTime) > 2000) {
                                                                bannerTimer = 0;
                                                                bannerState = 2;
                                                        }
                                                } else if (bannerState == 2) {
                                                        bannerTimer += deltaTime;
                                                        // The sinking uses multiplier 84 against 56 for the
                                                        // rise, again derived from the phase timer and
                                                        // starting at 155.
                                                        bannerY = 155 + fromFixed(84 * bannerTimer);
                                                }
                                                // Once the banner drops past 320 it is hidden and
                                                // reset to phase 0, and bannerHidden marks the
                                                // banner as done for this frame.
                                                if (bannerState == 2 && bannerY > 320) {
                                                        bannerY = 320;
                                                        bannerState = 0;
                                                        bannerTimer = 0;
                                                        bannerHidden = true;
                                                }
                                                bannerDone = bannerHidden;
                                                int pressed;
                                                // Keys 11, 5, 18 and 19 skip the rest of the banner,
                                                // but the return still waits for the ready check
                                                // below.
                                                if ((pressed = getPressedKey()) == 11 || pressed == 5 || pressed == 18 || pressed == 19) {
                                                        bannerDone = true;
                                                }
                                        } else {
                                                bannerDone = true;
                                        }
                                        boolean ready;
                                        // departureState 99 bypasses canFinishVisit; otherwise the
                                        // return waits for it.
                                        if (departureState == 99) {
                                                ready = true;
                                        } else {
                                                ready = canFinishVisit();
                                        }
                                        if (bannerDone && ready) {
                                                finished = true;
                                        }
                                        // Both the banner and the ready check must pass in the
                                        // same frame before the return path finishes.
                                        if (finished) {
                                                if (departureState != 99) {
                                                        // shiftFeedTime(14400000) is skipped when
                                                        // departureState is 99, which visit state 9 sets for
                                                        // event locations.
                                                        shiftFeedTime(14400000);
                                                }
                                                // fullReturn is only true when the banner was
                                                // actually shown, and the story achievements below
                                                // depend on that.
                                                if (returnState != 99) {
                                                        fullReturn = true;
                                                }
                                                returnState = 0;
                                                departureState = 0;
                                                // returnState and departureState are cleared before
                                                // the achievement checks, so a new return cannot
                                                // start from stale values.
                                                resetInteraction();
                                                if (storyMode) {
                                                        // In story mode the checks use the pair of stage
                                                        // gameState[0] and the location just visited, for
                                                        // example stage 6 with location 3 unlocks
                                                        // achievement 10.
                                                        if (gameState[0] == 6 && currentLocation == 3) {
                                                                unlockAchievement(10);
                                                        }
                                                        if ((gameState[0] == 4 && currentLocation == 0 || gameState[0] == 7 && currentLocation == 2
                                                                        || gameState[0] == 5 && currentLocation == 1) && fullReturn) {
                                                                // If unlockAchievement(2) returns false and rank is
                                                                // at least 3, achievement 3 is tried instead.
                                                                if (!unlockAchievement(2) && rank >= 3) {
                                                                        unlockAchievement(3);
                                                                }
                                                        } else if (wasSuccessful()) {
                                                                if (storyMode && gameState[0] == 6 && currentLocation == 0) {
                                                                        // Location event 22 at stage 6, location 0 sets flag
                                                                        // 22 and, the first time, starts the special event,
                                                                        // opens menu page 1, shifts the event time and
                                                                        // saves.
                                                                        if (locationEvents[currentLocation] == 22) {
                                                                                if (!hasFlag(22)) {
                                                                                        setFlag(22);
                                                                                }
                                                                                if (specialEventState == 0) {
                                                                                        specialEventState = 1;
                                                                                        startSpecialEvent();
                                                                                        menuPage = 1;
                                                                                        setScreen(3);
                                                                                        openMenuScreen();
                                                                                        shiftEventTime(604800000);
                                                                                        saveState();
                                                                                }
                                                                        }
                                                                } else {
                                                                        unlockAchievement(8);
                                                                }
                                                        }
                                                        // The visited bit is only added while isCollecting
                                                        // is true, because the || short-circuits; with
                                                        // settings[1] = 4 the target is 15, meaning
                                                        // locations 0 to 3 are all visited.
                                                        if (isCollecting() && (visitedMask |= 1 << currentLocation) >= (1 << settings[1]) - 1) {
                                                                unlockAchievement(11);
                                                        }
                                                } else if (locationEvents[currentLocation] == 22 && specialEventState == 0) {
                                                        specialEventState = 1;
                                                        startSpecialEvent();
                                                        menuPage = 1;
                                                        setScreen(3);
                                                        openMenuScreen();
                                                        shiftEventTime(604800000);
                                                        saveState();
                                                        playSound(1, 13, false);
                                                }
                                                // Cleared only when the return finishes, so
                                                // currentLocation stays valid while the banner is
                                                // still showing.
                                                currentLocation = -1;
                                        }
                                }
                                // Only one branch of this else-if chain runs per frame, so
                                // deadline messages, reminders, event animations and hub input
                                // never act in the same frame.
                                boolean messageClosed = isMessageClosed();
                                int key = getPressedKey();
                                // Closing message 492, the non-story deadline notice, restarts
                                // progress: it resets the scene, enters the intro screen, zeroes
                                // questStage and rank, and queues tutorial phase 10.
                                if (messageClosed && getMessageId() == 492) {
                                        closeMessage();
                                        resetScene();
                                        sceneFromEvent = true;
                                        setScreen(1);
                                        prepareScene(true);
                                        questStage = 0;
                                        rank = 0;
                                        resetProgress();
                                        tutorialPhase = 10;
                                        tutorialActive = true;
                                } else if (messageClosed && getMessageId() == 491) {
                                        closeMessage();
                                        shiftEventTime(604800000);
                                } else if (!isMessageShowing() && isTimeElapsed(deadlineTime) && !isTrainingActive()) {
                                        if (storyMode) {
                                                showMessage(491, new StringBuffer().append(getString(490)).append(getString(491)).toString(), 0, 4);
                                        } else {
                                                showMessage(492, new StringBuffer().append(getString(490)).append(insertText(getString(492), playerName)).toString(), 0, 4);
                                        }
                                } else if (!isMessageShowing() && needsReminder(2) && isTimeElapsed(deadlineTime - 86400000) && !isTrainingActive()) {
                                        showMessage(494, new StringBuffer().append(getString(490)).append(insertText(getString(494), playerName)).toString(), 0, 4);
                                        markReminder(3);
                                } else if (!isMessageShowing() && needsReminder(1) && isTimeElapsed(deadlineTime - 172800000) && !isTrainingActive()) {
                                        showMessage(493, new StringBuffer().append(getString(490)).append(insertText(getString(493), playerName)).toString(), 0, 4);
                                        markReminder(1);
                                } else if (!isMessageShowing() && gameState[401] == 1) {
                                        setSoftKeys(-1, -1, false);
                                        if (eventSprite.frameIndex == 0) {
                                                playSound(0, 8, false);
                                        }
                                        eventSprite.update(deltaTime);
                                        // gameState[401] is cleared before eventSprite is set to
                                        // null, so later frames do not re-enter this branch and
                                        // read the null sprite.
                                        if (eventSprite.isFinished()) {
                                                unlockAchievement(9);
                                                gameState[401] = 0;
                                                // On the final story stage the ending achievement
                                                // depends on the result: 51 if everything was
                                                // collected, else 52 at rank 3 or higher, else 53.
                                                if (isFinalStage() && storyMode) {
                                                        if (allCollected) {
                                                                unlockAchievement(51);
                                                        } else if (rank >= 3) {
                                                                unlockAchievement(52);
                                                        } else {
                                                                unlockAchievement(53);
                                                        }
                                                }
                                                resetInteraction();
                                                setSoftKeys(shortcutMode == 1 && isOptionEnabled(2) ? 10 : -1, 9, false);
                                                // The event sprite's asset slot, the sprite and
                                                // resource 8 are released together, then the map
                                                // music restarts.
                                                assets[17] = null;
                                                eventSprite = null;
                                                unloadResource(8);
                                                playMusic(currentMusic(), false);
                                        }
                                } else if (returnState == 0 && screen != 18) {
                                        // When outside screens 3 and 15, not in training, past
                                        // level 1 and flag 33 is still unset, this branch handles
                                        // only the key 6 flight for tutorial 24 and skips normal
                                        // hub input.
                                        if (screen != 3 && screen != 15 && (!isCollecting() || specialEventState != 0) && !isTrainingActive() && hasLevel(1) && !hasFlag(33)) {
                                                unlockAchievement(33);
                                                if (currentTutorial == 24 && key == 6) {
                                                        autoAction = false;
                                                        cancelAction();
                                                        inputEnabled = true;
                                                        // flightCharges is raised to at least one, so the
                                                        // tutorial flight can always start.
                                                        if (flightCharges <= 0) {
                                                                flightCharges = 1;
                                                        }
                                                        if (flightCharges > 0) {
                                                                setFlightMode(3);
                                                                // The course number falls as charges rise: (5 -
                                                                // flightCharges) << 1 added to 13 gives 13 for 5
                                                                // charges and 21 for 1.
                                                                setFlightCourse(13 + (5 - flightCharges << 1));
                                                                flightCharges--;
                                                                setScreen(2);
                                                                startFlight();
                                                        } else {
                                                                setFlightCourse(22);
                                                        }
                                                }
                                        } else if (isIdle() && key == 6) {
                                                if (!hasLevel(1)) {
                                                        if (currentTutorial == -1) {
                                                                showText(getString(365), 0, 4);
                                                        }
                                                } else if (isTrainingActive()) {
                                                        if (currentTutorial == -1) {
                                                                showText(getString(253), 0, 4);
                                                        }
                                                } else if (isChallengeActive()) {
                                                        if (currentTutorial == -1) {
                                                                showText(getString(254), 0, 4);
                                                        }
                                                } else if (isJourneyActive()) {
                                                        if (pendingTask != 0) {
                                                                showText(getString(255), 0, 4);
                                                        }
                                                } else if (isNightActive()) {
                                                        if (currentTutorial == -1) {
                                                                showText(getString(256), 0, 4);
                                                        }
                                                } else if (flightCharges > 0) {
                                                        setFlightCourse(13 + (5 - flightCharges << 1));
                                                        flightCharges--;
                                                        setScreen(2);
                                                        startFlight();
                                                } else {
                                                        setFlightCourse(22);
                                                }
                                        }
                                        // Keys 11 and 5 confirm the hub option or act on the
                                        // pointer position, depending on the active mode.
                                        if (isIdle() && (key == 11 || key == 5)) {
                                                menuSprite.setAnimation(-1, 1);
                                                highlightOption(menuSelection);
                                                // Option 0 enters the scene, but first runs a list
                                                // of guards, and each failing guard shows a message
                                                // instead.
                                                if (menuSelection == 0 && isOptionEnabled(0)) {
                                                        // With no special event and none of the four modes
                                                        // active, message 342 is shown and the scene is not
                                                        // entered.
                                                        if (specialEventState == 0 && !isTrainingActive() && !isJourneyActive() && !isChallengeActive() && !isNightActive()) {
                                                                showMessageById(342, 0, 0);
                                                        } else if (storyMode && !hasFlag(8) && !isTrainingActive()) {
                                                                showText(getString(385), 0, 0);
                                                        } else if (isJourneyActive() && stageNumber == 4 && !hasFlag(12)) {
                                                                showMessageById(350, 0, 0);
                                                        } else if (isTrainingActive() && stageNumber == 6 && !hasFlag(37)) {
                                                                showMessageById(351, 0, 0);
                                                        } else if (isChallengeActive() && !hasFlag(26)) {
                                                                showMessageById(352, 0, 0);
                                                        } else if (isNightActive() && !hasFlag(27) && !hasFlag(41)) {
                                                                if (visitorSprites[0].animation != 1 && visitorSprites[0].animation != 2) {
                                                                        showMessageById(354, 0, 0);
                                                                } else {
                                                                        showMessageById(353, 0, 0);
                                                                }
                                                        } else if (isNightActive() && !hasFlag(27)) {
                                                                showMessageById(356, 0, 0);
                                                        } else if (isJourneyActive() && stageNumber == 11 && !hasFlag(28)) {
                                                                showMessageById(355, 0, 0);
                                                        } else {
                                                                // All guards passed: the highlight resets and the
                                                                // scene is prepared, and which prepareScene form
                                                                // runs depends on the mode and flags below.
                                                                if (highlightSprite != null) {
                                                                        highlightSprite.setAnimation(0, 1);
                                                                }
                                                                menuSelection = 0;
                                                                if (isJourneyActive() && stageNumber == 4 && hasFlag(12)) {
                                                                        resumeAfterScene = true;
                                                                        sceneFromEvent = true;
                                                                        setScreen(1);
                                                                        prepareScene(false);
                                                                } else if (isChallengeActive() && hasFlag(26)) {
                                                                        resumeAfterScene = true;
                                                                        sceneFromEvent = true;
                                                                        setScreen(1);
                                                                        prepareScene(false);
                                                                } else if (!isJourneyActive() && !isNightActive() || !hasFlag(27) || stageNumber != 12 || hasFlag(29)) {
                                                                        sceneFromEvent = false;
                                                                        setScreen(1);
                                                                        prepareScene(true);
                                                                } else {
                                                                        sceneFromEvent = true;
                                                                        setScreen(1);
                                                                        prepareScene(false);
                                                                }
                                                                // The first scene entry moves the hint from step 0
                                                                // to 1, and steps 1 and 2 clear the pointer.
                                                                if (hintStep == 0) {
                                                                        setPointer(-1);
                                                                        setHintStep(1);
                                                                }
                                                                if (hintStep == 1 || hintStep == 2) {
                                                                        setPointer(-1);
                                                                }
                                                        }
                                                } else if (menuSelection == 1) {
                                                        if (hintStep == 1) {
                                                                setPointer(-1);
                                                        }
                                                        // The collection page needs rank 3; once everything
                                                        // is collected, the text names the reward from
                                                        // string 538 plus rewardIndex instead.
                                                        if (rank < 3) {
                                                                showText(getString(246), 0, 0);
                                                        } else if (allCollected) {
                                                                showText(insertText(getString(247), getString(538 + rewardIndex)), 0, 0);
                                                        } else {
                                                                menuPage = 4;
                                                                setScreen(3);
                                                                openMenuScreen();
                                                        }
                                                } else if (menuSelection == 2 && isOptionEnabled(2)) {
                                                        menuSelection = 2;
                                                        if (hintStep == 2) {
                                                                setPointer(-1);
                                                        }
                                                        // Menu pages 4 and above are reserved for the
                                                        // collection page, so opening the menu here falls
                                                        // back to page 0.
                                                        if (menuPage >= 4) {
                                                                menuPage = 0;
                                                        }
                                                        setScreen(3);
                                                        openMenuScreen();
                                                } else if (isTrainingActive()) {
                                                        if (guideSprite != null && guideSprite.animation == 2 && isTargetTouched()) {
                                                                if (pendingTask == 3) {
                                                                        pendingTask = -1;
                                                                }
                                                                guideSprite.playAnimation(0, -1, true);
                                                        } else if (guideSprite != null && guideSprite.animation == 3 && isTargetTouched()) {
                                                                guideSprite.playAnimation(4, 1, true);
                                                                completeTask();
                                                        } else if (guideSprite != null && guideSprite.animation == 4 && isTargetTouched()) {
                                                                if (pendingTask == 13) {
                                                                        pendingTask = -1;
                                                                } else if (currentTutorial == -1) {
                                                                        showTutorial(35);
                                                                }
                                                        } else if (selectedTool == -1) {
                                                                // A tool can only be picked when its level is
                                                                // reached: tool 0 needs level 3, 1 needs 5, 2 needs
                                                                // 8 and 3 needs 10.
                                                                int index;
                                                                if ((index = hitTest(fromFixed(pointerX), fromFixed(pointerY))) >= 0) {
                                                                        switch (index) {
                                                                                case 0:
                                                                                        if (hasLevel(3)) {
                                                                                                unlockedTools |= 1;
                                                                                                selectedTool = index;
                                                                                                inputEnabled = false;
                                                                                        }
                                                                                        break;
                                                                                case 1:
                                                                                        if (hasLevel(5)) {
                                                                                                unlockedTools |= 3;
                                                                                                selectedTool = index;
                                                                                                inputEnabled = false;
                                                                                        }
                                                                                        break;
                                                                                case 2:
                                                                                        if (hasLevel(8)) {
                                                                                                unlockedTools |= 7;
                                                                                                selectedTool = index;
                                                                                                inputEnabled = false;
                                                                                        }
                                                                                        break;
                                                                                case 3:
                                                                                        if (hasLevel(10)) {
                                                                                                unlockedTools |= 0xf;
                                                                                                selectedTool = index;
                                                                                                inputEnabled = false;
                                                                                        }
                                                                                        break;
                                                                                default:
                                                                                        break;
                                                                        }
                                                                }
                                                        } else {
                                                                // Confirming again while a tool is selected drops
                                                                // the tool.
                                                                selectedTool = -1;
                                                        }
                                                } else if (isJourneyActive()) {
                                                        int index;
                                                        if ((index = hitTest(fromFixed(pointerX), fromFixed(pointerY))) >= 0) {
                                                                if (index == 0) {
                                                                        if (!hasFlag(40) && stageNumber == 11) {
                                                                                pendingTask = 38;
                                                                        }
                                                                        // stackCount mirrors the stack animation index,
                                                                        // which stops at 3.
                                                                        if (stackSprite.animation < 3) {
                                                                                stackSprite.setAnimation(stackSprite.animation + 1, -1);
                                                                                stackCount = (byte) stackSprite.animation;
                                                                        } else if (pendingTask == 11) {
                                                                                pendingTask = -1;
                                                                        } else if (pendingTask == 38) {
                                                                                pendingTask = -1;
                                                                                cutsceneActive = true;
                                                                                setScreen(24);
                                                                                prepareCutscene();
                                                                        } else if (hasFlag(28) && !extraUnlocked) {
                                                                                extraUnlocked = true;
                                                                        }
                                                                }
                                                                if (index == 1 && pendingTask == 12) {
                                                                        completeTask();
                                                                        pendingTask = -1;
                                                                }
                                                        }
                                                } else if (isNightActive()) {
                                                        if (targetActive && targetSprite != null && isTargetReached()) {
                                                                targetActive = false;
                                                                targetState = 2;
                                                                inputEnabled = false;
                                                                // The five parallel news arrays are filled at the
                                                                // same index before newsCount moves on, so they stay
                                                                // aligned.
                                                                newsTitles[newsCount] = insertText(getString(309), playerName);
                                                                newsViewed = false;
                                                                newsSenders[newsCount] = getString(242);
                                                                newsBodies[newsCount] = getString(223);
                                                                newsRead[newsCount] = 0;
                                                                newsIds[newsCount] = 497;
                                                                newsCount++;
                                                        } else {
                                                                int index;
                                                                if ((index = hitTest(fromFixed(pointerX), fromFixed(pointerY))) >= 0 && index == 2) {
                                                                        if (pendingTask == 33) {
                                                                                pendingTask = -1;
                                                                        }
                                                                        if (pendingTask == 34) {
                                                                                pendingTask = -1;
                                                                        }
                                                                }
                                                        }
                                                } else if (isChallengeActive()) {
                                                        int index;
                                                        if ((index = hitTest(fromFixed(pointerX), fromFixed(pointerY))) >= 0) {
                                                                if (index == 0 && pendingTask == 14) {
                                                                        pendingTask = -1;
                                                                }
                                                        } else {
                                                                boolean touched;
                                                                if (toggleSprite != null && isIdle() && isTargetHeld()) {
                                                                        int px = fromFixed(pointerX);
                                                                        int py = fromFixed(pointerY);
                                                                        // getBounds fills bounds for the toggle's current
                                                                        // animation at its position, and the touch counts
                                                                        // only if the pointer lies inside that box, edges
                                                                        // included.
                                                                        assets[9].getBounds(bounds, toggleSprite.animation, 0, toggleSprite.x, toggleSprite.y, 0);
                                                                        touched = px >= bounds[0] && px <= bounds[2] && py >= bounds[1] && py <= bounds[3];
                                                                } else {
                                                                        touched = false;
                                                                }
                                                                if (touched) {
                                                                        switch (toggleState) {
                                                                                case 0:
                                                                                        toggleState = 1;
                                                                                        toggleSprite.playAnimation(1, 1, true);
                                                                                        break;
                                                                                case 2:
                                                                                        toggleState = 3;
                                                                                        toggleSprite.playAnimation(0, 1, true);
                                                                                        break;
                                                                                default:
                                                                                        break;
                                                                        }
                                                                }
                                                        }
                                                } else if (hoveredLocation != -1 && (!isFinalStage() || targetSlot() != hoveredLocation || allCollected)) {
                                                        if (visitCooldown <= 0) {
                                                                // A location whose status is not 6, with no special
                                                                // event, is only recorded: currentLocation is set
                                                                // just for recordVisit and cleared right after.
                                                                if (gameState[39 + hoveredLocation] != 6 && specialEventState == 0) {
                                                                        currentLocation = hoveredLocation;
                                                                        recordVisit();
                                                                        hoveredLocation = -1;
                                                                        currentLocation = -1;
                                                                        showMessageById(342, 0, 0);
                                                                } else if (storyMode && gameState[39 + hoveredLocation] == 14 && gateState < 3) {
                                                                        if (gateState == 1) {
                                                                                gateSprite.setAnimation(1, 1);
                                                                                locationSprites[hoveredLocation].setAnimation(3, 1);
                                                                                gateState = 2;
                                                                        }
                                                                } else {
                                                                        // A status 6 location still at animation 0 switches
                                                                        // to animation 1 as the visit starts.
                                                                        if (gameState[39 + hoveredLocation] == 6 && locationSprites[hoveredLocation].animation == 0) {
                                                                                locationSprites[hoveredLocation].setAnimation(1, -1);
                                                                        }
                                                                        currentLocation = hoveredLocation;
                                                                        menuSelection = -1;
                                                                        setScreen(4);
                                                                        // the character walks in from the left or the right edge
                                                                        boolean fromLeft = randomRange(0, 16) < 4;
                                                                        // -160 and 480 place the character outside the 0 to
                                                                        // 320 range, so it always walks in.
                                                                        setCharacterPosition(characterX = fromLeft ? -160 : 480, 210);
                                                                        resetCharacter();
                                                                        clearLayer(0);
                                                                        clearLayer(2);
                                                                        prepareVisit();
                                                                        // A negative visit distance on a known location
                                                                        // starts straight in the next visit state; otherwise
                                                                        // setup begins at state 0.
                                                                        if (getVisitDistance(currentLocation) < 0 && isKnownLocation(currentLocation)) {
                                                                                visitState = nextVisitState();
                                                                        } else {
                                                                                visitState = 0;
                                                                        }
                                                                }
                                                        }
                                                } else {
                                                        int index;
                                                        if ((index = hitTest(fromFixed(pointerX), fromFixed(pointerY))) >= 0) {
                                                                // An available activity starts a tap action of
                                                                // duration 10 at the pointer position and counts it;
                                                                // an unavailable one shows its message instead.
                                                                if (!isUnavailable(index) && !bonusStageActive) {
                                                                        startCooldown(10);
                                                                        activityCount++;
                                                                        tapActive = 1;
                                                                        int px = fromFixed(pointerX);
                                                                        int py = fromFixed(pointerY);
                                                                        tapEffectSprite.x = px;
                                                                        tapEffectSprite.y = py;
                                                                        tapEffectSprite.playAnimation(0, 1, true);
                                                                        tapTarget = index;
                                                                        actionTimer = 0;
                                                                        actionDuration = 10;
                                                                        cursorSprite.x = 320;
                                                                } else {
                                                                        showMessage(index, activityMessages[index], 0, 6);
                                                                }
                                                                // The discovery bit is set whether or not the
                                                                // activity was available, with six bits per stage:
                                                                // stage 2, index 3 gives bit 15, so byte 1 bit 7.
                                                                int bit = index + gameState[0] * 6;
                                                                discoveredMask[bit / 8] |= 1 << bit % 8;
                                                        }
                                                }
                                                // menuSelection may be -1 here after a location
                                                // visit started.
                                                menuSprite.setAnimation(menuSelection, 1);
                                        } else if ((key == 11 || key == 5) && selectedTool > -1) {
                                                selectedTool = -1;
                                                inputEnabled = true;
                                        }
                                        // Key 18 opens menu 8 unless a message that cannot be
                                        // dismissed is showing or overlayState is 1 or 4.
                                        if (key == 18 && (!isMessageShowing() || isMessageDismissable()) && overlayState != 1 && overlayState != 4) {
                                                openMenu(8);
                                        }
                                        // Key 19 is a shortcut to the menu screen, only in
                                        // shortcut mode 1 with option 2, and only while
                                        // overlayState is 0 or 5.
                                        if (key == 19 && isOptionEnabled(2) && shortcutMode == 1 && (!isMessageShowing() || isMessageDismissable())
                                                        && (overlayState == 0 || overlayState == 5)) {
                                                if (menuPage >= 4) {
                                                        menuPage = 0;
                                                }
                                                setScreen(3);
                                                openMenuScreen();
                                        }
                                        // Tutorial checks run every frame after input handling,
                                        // and each mode queues its own tutorial or hint.
                                        if (isTrainingActive()) {
                                                if (storyMode) {
                                                        if (!hasFlag(0)) {
                                                                showTutorial(0);
                                                        }
                                                } else if (!hasFlag(1)) {
                                                        if (!hasFlag(1)) {
                                                                showTutorial(4);
                                                                tutorialPhase = 4;
                                                        } else {
                                                                tutorialShown = false;
                                                                tutorialActive = false;
                                                        }
                                                } else if (tutorialActive) {
                                                        // The phase machine moves from 0 to 4; moving to the
                                                        // next phase mostly happens outside this block, and
                                                        // phases that have nothing to show advance
                                                        // themselves.
                                                        if (tutorialPhase == 0) {
                                                                showTutorial(1);
                                                                resetInteraction();
                                                        } else if (tutorialPhase == 1) {
                                                                // Tutorial 2 needs experience above the threshold
                                                                // for the current level and a level below 19;
                                                                // otherwise the phase moves on, and an active bonus
                                                                // stage jumps to phase 15.
                                                                if (levelThresholds[level] - experience < 0 && level < 19) {
                                                                        showTutorial(2);
                                                                } else {
                                                                        tutorialPhase = 2;
                                                                }
                                                                if (bonusStageActive) {
                                                                        tutorialPhase = 15;
                                                                }
                                                        } else if (tutorialPhase == 2) {
                                                                // Stages above 12 skip straight to phase 15 with no
                                                                // score; a cleared stage gets its stage tutorial,
                                                                // where stages 4, 6 and 11 pick a different one if
                                                                // their flag is set.
                                                                if (stageNumber > 12) {
                                                                        tutorialPhase = 15;
                                                                        stageScore = 0;
                                                                } else if (levelCleared) {
                                                                        if (stageNumber != 6 && stageNumber != 4 && stageNumber != 11) {
                                                                                // For the other stages the tutorial index is 4 plus
                                                                                // stage minus 1, so stage 2 shows tutorial 5.
                                                                                showTutorial(4 + (stageNumber - 1));
                                                                        } else if (stageNumber == 4) {
                                                                                if (!hasFlag(39)) {
                                                                                        showTutorial(7);
                                                                                } else {
                                                                                        showTutorial(33);
                                                                                }
                                                                        } else if (stageNumber == 6) {
                                                                                if (!hasFlag(38)) {
                                                                                        showTutorial(9);
                                                                                } else {
                                                                                        showTutorial(32);
                                                                                }
                                                                        } else if (stageNumber == 11) {
                                                                                if (!hasFlag(42)) {
                                                                                        showTutorial(14);
                                                                                } else {
                                                                                        showTutorial(36);
                                                                                }
                                                                        }
                                                                } else if (stageNumber == 6 && hasFlag(38)) {
                                                                        showTutorial(32);
                                                                } else if (stageNumber == 4 && hasFlag(39) && !hasFlag(12)) {
                                                                        showTutorial(33);
                                                                } else if (stageNumber == 11 && hasFlag(42)) {
                                                                        showTutorial(36);
                                                                } else if (stageNumber == 4 && !hasFlag(13)) {
                                                                        showTutorial(18);
                                                                } else if (stageNumber == 8 && !hasFlag(25)) {
                                                                        showTutorial(20);
                                                                } else if (stageNumber == 12 && !hasFlag(29)) {
                                                                        showTutorial(15);
                                                                } else {
                                                                        tutorialPhase = 3;
                                                                }
                                                                penalty = 0;
                                                        } else if (tutorialPhase == 3) {
                                                                if (stageNumber != 6 && stageNumber != 7 && stageNumber != 10 && stageNumber != 11
                                                                                && (stageNumber != 4 || hasFlag(13))
                                                                                && (stageNumber != 8 || hasFlag(25))) {
                                                                        showTutorial(3);
                                                                } else {
                                                                        tutorialPhase = 4;
                                                                }
                                                        } else if (tutorialPhase == 4) {
                                                                resetInteraction();
                                                                inputEnabled = true;
                                                                tutorialActive = false;
                                                                tutorialPhase = 0;
                                                                if (stageNumber > 12) {
                                                                        stageScore = 0;
                                                                } else if (!levelCleared && !forceScore) {
                                                                        if (penalty > 0) {
                                                                                stageScore -= penalty;
                                                                        }
                                                                } else {
                                                                        stageScore = computeScore();
                                                                }
                                                                forceScore = false;
                                                                resumeAfterScene = false;
                                                        } else if (tutorialPhase == 10) {
                                                                showTutorial(37);
                                                        } else if (tutorialPhase == 15) {
                                                                showTutorial(38);
                                                        } else if (tutorialPhase == 20) {
                                                                showTutorial(39);
                                                        }
                                                }
                                        } else if (isJourneyActive()) {
                                                if (stageNumber == 4) {
                                                        if (!hasFlag(12)) {
                                                                showTutorial(17);
                                                        } else {
                                                                resetScene();
                                                                sceneFromEvent = true;
                                                                tutorialActive = true;
                                                                tutorialPhase = 2;
                                                                levelCleared = false;
                                                                levelFailed = false;
                                                                forceScore = true;
                                                        }
                                                } else if (stageNumber == 11) {
                                                        if (!hasFlag(28)) {
                                                                showTutorial(21);
                                                        }
                                                } else if (!hasFlag(29)) {
                                                        // Until flag 29 is set, journey stages other than 4
                                                        // and 11 queue the route hint, and stages 12 and
                                                        // above then queue the sky hint.
                                                        routeHintPending = true;
                                                } else if (stageNumber >= 12) {
                                                        skyHintPending = true;
                                                }
                                        } else if (isChallengeActive()) {
                                                if (!hasFlag(26)) {
                                                        showTutorial(19);
                                                } else {
                                                        resetScene();
                                                        sceneFromEvent = true;
                                                        tutorialActive = true;
                                                        tutorialPhase = 2;
                                                        levelCleared = false;
                                                        levelFailed = false;
                                                        forceScore = true;
                                                }
                                        } else if (isNightActive()) {
                                                if (!hasFlag(27)) {
                                                        if (!hasFlag(41)) {
                                                                showTutorial(22);
                                                        } else {
                                                                showTutorial(34);
                                                        }
                                                } else if (nightAvailable) {
                                                        // between one and three o'clock
                                                        int timeOfDay;
                                                        if ((timeOfDay = gameTime % 86400000) > 3600000 && timeOfDay < 10800000) {
                                                                showTutorial(30);
                                                        }
                                                        skyHintPending = true;
                                                } else if (hasFlag(29)) {
                                                        skyHintPending = true;
                                                } else {
                                                        resetScene();
                                                        tutorialActive = true;
                                                        tutorialPhase = 2;
                                                        levelCleared = false;
                                                        levelFailed = false;
                                                        routeHintPending = true;
                                                }
                                        }
                                }
                        }
                        // The cooldown counts down every map frame, including during fades, and
                        // may go below zero.
                        if (visitCooldown > 0) {
                                visitCooldown -= deltaTime;
                        }
                        // The notice only slides while no message is showing or during a fade-out.
                        if (noticeTimer > 0 && deadlineTime > 0) {
                                if (!isMessageShowing() || fadingOut) {
                                        // The offset moves toward -89 by at least 1 per frame:
                                        // with deltaTime 50 the step is 4450 / 600 = 7, so it
                                        // reaches the floor in 13 frames, and it jumps to 0 when
                                        // noticeTimer runs out.
                                        noticeOffset = (noticeTimer -= deltaTime) <= 0 ? 0
                                                        : -89 > noticeOffset - (1 > deltaTime * 89 / 600 ? 1 : deltaTime * 89 / 600) ? -89
                                                        : noticeOffset - (1 > deltaTime * 89 / 600 ? 1 : deltaTime * 89 / 600);
                                }
                                noticeSprite.update(deltaTime);
                        }
                        if (alertTimer > 0) {
                                if (!isMessageShowing()) {
                                        // Same slide as the notice with floor -95: deltaTime 50
                                        // gives a step of 4750 / 600 = 7.
                                        alertOffset = (alertTimer -= deltaTime) <= 0 ? 0
                                                        : -95 > alertOffset - (1 > deltaTime * 95 / 600 ? 1 : deltaTime * 95 / 600) ? -95
                                                        : alertOffset - (1 > deltaTime * 95 / 600 ? 1 : deltaTime * 95 / 600);
                                }
                                alertSprite.update(deltaTime);
                        }
                        // Location state is refreshed on every map frame, after all input and
                        // return handling.
                        refreshLocations();
                } else if (screen == 1) {
                        updateIntro();
                } else if (screen == 2) {
                        // Flight screen: input is blocked and the sprite runs take-off, cruise and
                        // landing animations.
                        setSoftKeys(-1, -1, false);
                        if (flightStage >= 1) {
                                // Distance grows only after take-off: (deltaTime * 240) << 8 then
                                // / 3600, so deltaTime 50 adds 853.
                                flightDistance += (deltaTime * 240 << 8) / 3600;
                        }
                        // flightX moves at half that rate (426 for deltaTime 50) until
                        // fromFixed(flightX) reaches 160.
                        if (flightStage >= 1 && fromFixed(flightX) < 160) {
                                flightX += (deltaTime * 240 << 8) / 3600 / 2;
                        }
                        flightSprite.x = fromFixed(flightX);
                        flightSprite.y = 210;
                        flightSprite.update(deltaTime);
                        // Each star bounces its Y between 0 and 210 and its phase between 0 and
                        // 30, flipping direction at each end.
                        for (int i = 0; i < starCount; i++) {
                                stars[i][0] += stars[i][1] * stars[i][2];
                                // Moving up (direction -1) and at or below 0: clamp to 0 and move
                                // down.
                                if (stars[i][0] <= 0 && stars[i][1] == -1) {
                                        stars[i][0] = 0;
                                        stars[i][1] = 1;
                                } else if (stars[i][0] >= 204 && stars[i][1] == 1) {
                                        stars[i][0] = 210;
                                        stars[i][1] = -1;
                                }
                                // The phase only flips when it reaches 30 while rising or 0 while
                                // falling, so it stays between 0 and 30.
                                stars[i][3] += stars[i][4] * stars[i][5];
                                if (stars[i][3] >= 30 && stars[i][4] == 1) {
                                        stars[i][3] = 30;
                                        stars[i][4] = -1;
                                } else if (stars[i][3] <= 0 && stars[i][4] == -1) {
                                        stars[i][3] = 0;
                                        stars[i][4] = 1;
                                }
                        }
                        // The end of take-off (animation 0) starts the cruise loop and stage 1;
                        // the end of landing (animation 2) sets stage 3.
                        if (flightSprite.isFinished()) {
                                if (flightSprite.animation == 0) {
                                        flightSprite.playAnimation(1, 1, true);
                                        flightStage = 1;
                                } else if (flightSprite.animation == 2) {
                                        flightStage = 3;
                                }
                        }
                        // 61440 is 240 shifted left by 8, the same scale as the distance step;
                        // about 73 frames at deltaTime 50 pass before landing starts.
                        if (flightDistance > 61440 && flightSprite.animation == 1) {
                                flightSprite.playAnimation(2, 1, true);
                        }
                        // Landing done: task 20 is cleared if pending, and control returns to the
                        // map.
                        if (flightStage == 3) {
                                if (pendingTask == 20) {
                                        pendingTask = -1;
                                }
                                resetInteraction();
                                setScreen(0);
                        }
                } else if (screen != 3) {
                        // Visit screen: visitState steps through setup, walk in, scene, optional
                        // transition, outcome and finish.
                        if (screen == 4) {
                                int key = getPressedKey();
                                // Setup runs once: it applies the location's appearance and
                                // chooses the state to enter after the walk.
                                if (visitState == 0) {
                                        setVisitState(1);
                                        // Each part takes its animation from a per-location table
                                        // in gameState at offsets 119, 65, 83, 77, 131, 95 and
                                        // 107, indexed by hoveredLocation.
                                        if (bodySprite != null) {
                                                bodySprite.setAnimation(gameState[119 + hoveredLocation], -1);
                                                headSprite.setAnimation(gameState[65 + hoveredLocation], -1);
                                                eyesSprite.setAnimation(gameState[83 + hoveredLocation], -1);
                                                mouthSprite.setAnimation(gameState[77 + hoveredLocation], -1);
                                                hatSprite.setAnimation(gameState[131 + hoveredLocation], -1);
                                                armsSprite.setAnimation(gameState[95 + hoveredLocation], -1);
                                                tailSprite.setAnimation(gameState[107 + hoveredLocation], -1);
                                        }
                                        // Outside story mode a passed deadline ends the visit
                                        // through state 6.
                                        if (isTimeElapsed(deadlineTime) && !storyMode) {
                                                pendingVisitState = 6;
                                        } else if (targetSlot() == hoveredLocation) {
                                                if (allCollected) {
                                                        dialogChoice = 0;
                                                        confirmTimer = 0;
                                                        rewardScroll = -1;
                                                        // The dialog text is the reward amount inserted into
                                                        // string 248, the reward name from string 538 plus
                                                        // rewardIndex, and the same amount inserted into
                                                        // string 249.
                                                        rewardText = new StringBuffer().append(insertNumber(getString(248), rewardTable[rewardIndex][0])).append(getString(538 + rewardIndex))
                                                                        .append(insertNumber(getString(249), rewardTable[rewardIndex][0])).toString();
                                                        assets[1].selectStyle(0);
                                                        // Text is wrapped at width 196 in style 0, and the
                                                        // line data is copied into an array of exactly the
                                                        // same length.
                                                        short[] lines = assets[1].wrapText(rewardText, 196);
                                                        rewardLines = new short[lines.length];
                                                        copyArray(lines, 0, rewardLines, 0, rewardLines.length);
                                                        prepareDialog();
                                                        // Bit 0 of shownFlags marks that the reward dialog
                                                        // has been shown.
                                                        shownFlags |= 1;
                                                        setScreen(20);
                                                } else {
                                                        resetInteraction();
                                                        setScreen(0);
                                                }
                                        } else {
                                                pendingVisitState = nextVisitState();
                                        }
                                } else if (visitState == 1) {
                                        if (getVisitDistance(currentLocation) < 0) {
                                                setVisitState(pendingVisitState);
                                        } else {
                                                // The side is inferred from position: starting at
                                                // -160 means from the left and 480 from the right.
                                                boolean fromLeft = characterX < 160;
                                                if (fromLeft) {
                                                        // From the left the step is 206 * deltaTime / 120:
                                                        // deltaTime 60 gives 103, so -160 becomes -57, then
                                                        // 46 after clamping.
                                                        if ((characterX += 206 * deltaTime / 120) >= 46) {
                                                                characterX = 46;
                                                        }
                                                } else if ((characterX -= 286 * deltaTime / 120) <= 194) {
                                                        characterX = 194;
                                                }
                                                setCharacterPosition(characterX, 210);
                                                if (fromLeft ? characterX == 46 : characterX == 194) {
                                                        setVisitState(pendingVisitState);
                                                }
                                        }
                                } else if (visitState == 2) {
                                        // Scene: runs until the visit message closes, then snaps
                                        // the character to the rest position on the side of the
                                        // body sprite.
                                        updateVisitScene();
                                        if (isMessageClosed()) {
                                                characterX = bodySprite.x < 160 ? 46 : 194;
                                                // The fade transition only runs for a new or unknown
                                                // visit to an event 21 location whose rolled reward
                                                // is valid; every other case goes straight to the
                                                // outcome state.
                                                if (!isRevisit() && isKnownLocation(currentLocation) || locationEvents[currentLocation] != 21 || !isRewardValid(rollReward())) {
                                                        setVisitState(7);
                                                } else {
                                                        // transitionTimer and the fade duration are both
                                                        // 500, so the transition request and the fade start
                                                        // together.
                                                        transitionTimer = 500;
                                                        startFade(255, -16777216, 0);
                                                        setVisitState(10);
                                                        playSound(1, 22, false);
                                                        setFadeDuration(500);
                                                }
                                        }
                                } else if (visitState == 10) {
                                        // After the delay, transition 9 is requested once and then
                                        // advanced every frame until the fade finishes.
                                        if (transitionTimer <= 0) {
                                                requestTransition(9);
                                                advanceTransition();
                                        } else {
                                                transitionTimer -= deltaTime;
                                        }
                                        // The fade ending, not the transition, decides when the
                                        // outcome state starts.
                                        if (isFadeDone()) {
                                                setVisitState(7);
                                        }
                                } else if (visitState == 7) {
                                        // Outcome: waits until advanceTransition returns true,
                                        // then acts on the location's event code.
                                        updateVisitScene();
                                        if (advanceTransition()) {
                                                resetCharacter();
                                                // A first visit to a known location only records the
                                                // visit, starts the cooldown and returns to the map.
                                                if (!isRevisit() && isKnownLocation(currentLocation)) {
                                                        visitCooldown = 1000;
                                                        recordVisit();
                                                        refreshLocations();
                                                        resetInteraction();
                                                        setScreen(0);
                                                } else if (locationEvents[hoveredLocation] > -1 && locationEvents[hoveredLocation] != 25) {
                                                        switch (locationEvents[currentLocation]) {
                                                                // Events 16, 18 and 19 start the catch, fishing and
                                                                // puzzle mini-games on screens 9, 19 and 17.
                                                                case 16:
                                                                        setScreen(9);
                                                                        miniGameState = 0;
                                                                        break;
                                                                case 18:
                                                                        setScreen(19);
                                                                        miniGameState = 0;
                                                                        break;
                                                                case 19:
                                                                        setScreen(17);
                                                                        startPuzzleGame();
                                                                        break;
                                                                case 21:
                                                                        {
                                                                                // rollReward picks the reward: 0 moves feed and play
                                                                                // time back, 1 adds a flight charge, 2 starts a
                                                                                // bonus action, 3 and 4 move both times forward.
                                                                                switch (rollReward()) {
                                                                                        case 0:
                                                                                                shiftFeedTime(-36000000);
                                                                                                shiftPlayTime(-36000000);
                                                                                                break;
                                                                                        case 1:
                                                                                                // The course uses the charge count before the
                                                                                                // increment: with 3 charges it is 11 + (2 << 1) =
                                                                                                // 15, with 5 it is 23, and the count stays capped at
                                                                                                // 5.
                                                                                                setFlightCourse(flightCharges == 5 ? 23 : 11 + (5 - flightCharges << 1));
                                                                                                flightCharges = flightCharges + 1 < 5 ? flightCharges + 1 : 5;
                                                                                                break;
                                                                                        case 2:
                                                                                                startCooldown(10);
                                                                                                actionDuration = 10;
                                                                                                bonusActive = 1;
                                                                                                break;
                                                                                        case 3:
                                                                                        case 4:
                                                                                                shiftFeedTime(14400000);
                                                                                                transitionTimer = 0;
                                                                                                shiftPlayTime(14400000);
                                                                                                break;
                                                                                        default:
                                                                                                break;
                                                                                }
                                                                                // The reward location is marked done and the visit
                                                                                // returns to the map without going through the
                                                                                // finish state.
                                                                                markLocationDone(currentLocation);
                                                                                resetInteraction();
                                                                                setScreen(0);
                                                                                break;
                                                                        }
                                                                // Event 22 goes to the finish state, which then
                                                                // routes through the return path with returnState
                                                                // 99.
                                                                case 22:
                                                                        setVisitState(9);
                                                                        break;
                                                                case 26:
                                                                        resetInteraction();
                                                                        setScreen(0);
                                                                        break;
                                                                case 27:
                                                                        resetInteraction();
                                                                        setScreen(0);
                                                                        break;
                                                                // Other events wait in state 3 for a key; the
                                                                // location is marked done now unless this is a
                                                                // revisit.
                                                                default:
                                                                        if (!isRevisit()) {
                                                                                markLocationDone(currentLocation);
                                                                        }
                                                                        setVisitState(3);
                                                                        setSoftKeys(6, 9, false);
                                                                        break;
                                                        }
                                                } else {
                                                        setVisitState(9);
                                                }
                                        }
                                } else if (visitState == 8) {
                                        // State 8 simply returns to the map once its message
                                        // closes.
                                        if (isMessageClosed()) {
                                                resetInteraction();
                                                setScreen(0);
                                        }
                                } else if (visitState == 9) {
                                        // Finish: the cooldown starts, the visit is recorded and
                                        // locations refresh before the return path is chosen.
                                        visitCooldown = 1000;
                                        recordVisit();
                                        refreshLocations();
                                        byte event = locationEvents[currentLocation];
                                        // Events 22, 26 and 27, or an existing returnState 99,
                                        // keep the interaction open and make the map run the
                                        // return path without the banner.
                                        if (returnState != 99 && event != 22 && event != 27 && event != 26) {
                                                resetInteraction();
                                        } else {
                                                // departureState becomes 99, which skips the finish
                                                // check on the map, unless it is already 1.
                                                returnState = 99;
                                                if (departureState != 1) {
                                                        departureState = 99;
                                                }
                                        }
                                        // The location is marked done unless this is a revisit, or
                                        // it is a puzzle location (event 19) finishing through the
                                        // return path.
                                        if (!isRevisit() && (event != 19 || returnState != 99)) {
                                                markLocationDone(currentLocation);
                                        }
                                        setScreen(0);
                                } else if (visitState == 3) {
                                        // State 3 waits: key 18 opens menu 8, and keys 11, 19 or 5
                                        // finish the visit.
                                        setSoftKeys(6, 9, false);
                                        if (key == 18) {
                                                openMenu(8);
                                        }
                                        if (key == 11 || key == 19 || key == 5) {
                                                setVisitState(9);
                                        }
                                } else if (visitState == 4) {
                                        if (travelState < 0) {
                                                travelSprite.update(deltaTime);
                                                int extent = getSpriteExtent(travelSprite);
                                                boolean leaving = travelSprite.animation == 2;
                                                // The step is deltaTime * 320 / 1600, so deltaTime
                                                // 50 moves the sprite 10 each frame.
                                                int step = deltaTime * 320 / 1600;
                                                if (leaving) {
                                                        // Once the sprite's left side passes 320 it switches
                                                        // to animation 3 and is placed just beyond the right
                                                        // edge using the extent of the new animation.
                                                        if (travelSprite.x - extent > 320) {
                                                                travelSprite.setAnimation(3, -1);
                                                                travelSprite.x = getSpriteExtent(travelSprite) + 320;
                                                        } else {
                                                                travelSprite.x += step;
                                                        }
                                                } else if (travelSprite.x + extent < 0) {
                                                        travelState = 3;
                                                } else {
                                                        travelSprite.x -= step;
                                                }
                                        }
                                        // travelState 1 frees resource 17 and starts the level for
                                        // the special stage or the current stage; it then returns
                                        // to -1.
                                        if (travelState == 1) {
                                                unloadResource(17);
                                                levelPaused = false;
                                                setScreen(10);
                                                if (bonusStageActive) {
                                                        startLevel(specialStage);
                                                } else {
                                                        startLevel(stageNumber);
                                                }
                                                travelState = -1;
                                        }
                                } else if (visitState == 6) {
                                        cancelAction();
                                        resetInteraction();
                                        setScreen(0);
                                }
                        } else if (screen == 5) {
                                updateMenuInput();
                                updateShop();
                        } else if (screen == 13) {
                                updateMenuInput();
                                updateInventory();
                        } else if (screen == 14) {
                                updateMenuInput();
                                updateAlbum();
                        } else if (screen == 21) {
                                updateMenuInput();
                                updateSettings();
                        } else if (screen == 25) {
                                updateMenuInput();
                                updateRecords();
                        } else if (screen == 15) {
                                updateMenuInput();
                                updateGallery();
                        } else if (screen == 16) {
                                updateMenuInput();
                                updateHelp();
                        } else if (screen == 17) {
                                // The puzzle runs entirely in its own update.
                                updatePuzzleGame();
                        } else if (screen == 20) {
                                setSoftKeys(-1, -1, false);
                                int key = getPressedKey();
                                // When the 500 delay runs out, the visit screen resumes with
                                // pendingVisitState 4, the travel state.
                                if (confirmTimer > 0) {
                                        if ((confirmTimer -= deltaTime) <= 0) {
                                                setScreen(4);
                                                pendingVisitState = 4;
                                                playSound(0, 17, false);
                                                setFadeDuration(500);
                                        }
                                } else if (key != 11 && key != 5) {
                                        if (key != 8 && key != 1) {
                                                if (key == 14 || key == 2) {
                                                        dialogChoice = dialogChoice == 0 ? 1 : 0;
                                                }
                                        } else {
                                                dialogChoice = dialogChoice == 0 ? 1 : 0;
                                        }
                                } else if (dialogChoice == 0) {
                                        playSound(1, 22, false);
                                        confirmTimer = 500;
                                } else {
                                        resetInteraction();
                                        setScreen(0);
                                }
                        } else if (screen == 9) {
                                if (miniGameState == 0) {
                                        if (bonusStageActive) {
                                                startCatchGame(specialStage);
                                        } else {
                                                startCatchGame(stageNumber);
                                        }
                                } else if (miniGameState < 0) {
                                        updateCatchGame();
                                }
                        } else if (screen == 19) {
                                if (miniGameState == 0) {
                                        if (bonusStageActive) {
                                                startFishingGame(specialStage);
                                        } else {
                                                startFishingGame(stageNumber);
                                        }
                                } else if (miniGameState < 0) {
                                        updateFishingGame();
                                }
                        } else if (screen == 10) {
                                updateLevel();
                        } else if (screen == 24) {
                                updateCutscene();
                        } else if (screen == 11) {
                                updateTitle();
                        } else if (screen == 22) {
                                updateOptions();
                        } else if (screen == 23) {
                                updateCredits();
                        } else if (screen == 12) {
                                updateLoading();
                        } else if (screen == 26) {
                                updateDataTransfer();
                        } else if (screen == 27) {
                                updateNameEntry();
                        }
                }
                // Shared sprites advance on every screen; the arrow freezes on frame 3 while key
                // 11 or 5 is held.
                menuSprite.update(deltaTime);
                if (!isKeyHeld(11) && !isKeyHeld(5)) {
                        arrowSprite.update(deltaTime);
                } else {
                        arrowSprite.setFrame(3);
                }
                sparkleSprite.update(deltaTime);
                glowSprite.update(deltaTime);
                // Location and visitor sprites are skipped on the intro and loading screens; the
                // counts come from gameState[37] and gameState[38].
                if (screen != 1 && screen != 12) {
                        for (int i = 0; i < gameState[37]; i++) {
                                if (locationSprites[i] != null) {
                                        locationSprites[i].update(deltaTime);
                                        // locationSprites[3] is read on each pass while flag 23 is
                                        // unset, so it must exist then; its first finished
                                        // animation sets the flag and resets it to animation 0.
                                        if (!hasFlag(23) && locationSprites[3].isFinished()) {
                                                setFlag(23);
                                                locationSprites[3].setAnimation(0, -1);
                                        }
                                }
                        }
                        // Per-visitor updates need the visitor array, but updateVisitors runs
                        // either way.
                        if (visitorSprites != null) {
                                for (int i = 0; i < gameState[38]; i++) {
                                        updateVisitor(i);
                                }
                        }
                        updateVisitors();
                }
                // Effects, weather and notifications advance after all screen logic, whatever the
                // screen.
                updateEffects();
                updateWeather();
                updateNotifications();
                // A queued tutorial 31 waits until the map is free: no message showing, screen 0
                // and no return or departure in progress.
                if (pendingTutorial && !isMessageShowing() && screen == 0 && returnState == 0 && departureState == 0) {
                        pendingTutorial = false;
                        showTutorial(31);
                }
                // A pause request opens menu 8, except on name entry and during the intro unless
                // introStep is -1.
                if (pauseRequested && (screen != 1 || introStep == -1) && screen != 27) {
                        openMenu(8);
                }
        }
}
