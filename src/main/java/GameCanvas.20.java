/*
 * Runs a canvas game whose state lives entirely in static fields, so every method reads and writes
 * the same shared variables. The memory mini-game is driven by updateMemoryGame once per frame: it
 * adds frameTime to stepTimer, steps the memoryState machine and places the cursor through
 * moveCursorToPad. initFindGame builds a hidden-object scene. It frees earlier sprite sheets and
 * sprites, picks a scene and five distinct items from the scene sheet's modules, and loads their
 * names from a resource file. It then sets up the lens, panel and text state that later frames
 * read. Both depend on spriteSheets, the text table and the sprites they touch being loaded first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static int gameState;
    private static int nextGameState;
    private static boolean running;
    private static int stateTimer;
    /**
     * Practice selection. -1 means a normal game, 10 makes initFindGame use fixedSceneIndex, and
     * any value of 0 or more makes the memory game restart after its final round instead of
     * leaving.
     */
    private static int practiceGame;
    private static byte[] resourceData;
    private static int[] palette;
    private static int pressedKey;
    private static int heldKeys;
    private static int releasedKeys;
    private static int score;
    private static int totalScore;
    private static int bestScore;
    private static int frameCounter;
    private static String[] texts;
    private static Image[] images;
    private static short[][] levelParams;
    private static short[] levelOrder;
    private static Sprite[] actors;
    private static Sprite[] effects;
    private static int menuIndex;
    /**
     * Memory-game state. 0 is promoted to 1 on the next update; 1 shows the sequence, 2 takes
     * input, 3 follows a wrong cell, 5 blanks the entered cells one by one, 6 ends a round and 11
     * ends the game.
     */
    private static int memoryState;
    /**
     * Cells shown beyond the round number: a round shows round + sequenceExtra + 1 cells.
     */
    private static int sequenceExtra;
    private static int[] sequence;
    /**
     * Cells entered so far. The array is reallocated to sequence.length at the start of each input
     * phase and blanked back to -1 entry by entry in state 5.
     */
    private static int[] inputSequence;
    /**
     * Time spent in the current memoryState step. It grows by frameTime each frame and is reset on
     * every state change.
     */
    private static int stepTimer;
    /**
     * Pad cell 0 to 7 under the cursor or currently shown; -1 before the first cell of a showing
     * phase.
     */
    private static int cursorCell;
    /**
     * Position within the sequence. It starts at -1 so the first tick of state 1 reveals index 0.
     */
    private static int sequenceIndex;
    private static Sprite hostSprite;
    private static Sprite progressSprite;
    /**
     * Completed rounds of the memory game; reaching 6 ends it.
     */
    private static int round;
    private static Sprite cursorSprite;
    /**
     * When set, input is checked against challengeSequence with challengeExtra, there is no retry,
     * and the game ends on the first mistake or the first full match.
     */
    private static boolean challengeMode;
    private static int challengeExtra;
    private static int[] challengeSequence;
    private static int lensX;
    private static int lensY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int itemsFound;
    private static int itemCount;
    private static int[] itemX;
    private static int[] itemY;
    private static String[] itemNames;
    private static int hintTimer;
    private static int panelMode;
    private static int messageTimer;
    private static byte hintState;
    private static Sprite lensSprite;
    private static Sprite sceneSprite;
    private static Sprite sparkleSprite;
    private static Sprite panelSprite;
    private static Sprite topBarSprite;
    private static int panelState;
    private static int panelY;
    private static int countdown;
    private static int panelOffset;
    private static String descriptionText;
    private static byte zoomState;
    private static int[] itemIds;
    private static int itemIconHeight;
    private static short[] descriptionLines;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int introStep;
    private static boolean descriptionShown;
    private static String promptText;
    private static String statusText;
    private static int foundCount;
    private static int sceneIndex;
    /**
     * Five shorts per eligible module, in this order: module index, width, height, x, y.
     */
    private static short[] candidateItems;
    private static int fixedSceneIndex;
    private static int countdownStart;
    private static boolean sceneCleared;
    /**
     * Per-scene module width that an item candidate must match exactly.
     */
    private static int[] sceneFilter;
    private static boolean tutorialEnabled;
    private static int lastKeyEvent;
    private static int currentLevel;
    private static int transitionTimer;
    private static Sprite titleSprite;
    private static SpriteSheet[] spriteSheets;
    static boolean soundOn;
    static int volume;
    private static MIDlet midlet;
    /**
     * Duration of the current frame, added to stepTimer and passed to the sprite updates.
     */
    private static int frameTime;

    // Memory game: a sequence of pad cells is shown, then the player repeats it with the cursor.
    private static void updateMemoryGame() {
        int key = readKey();
        // The pause check comes before any key handling, and key 18 opens screen 8 from either
        // mode.
        if (isPauseRequested()) {
            pauseGame();
            return;
        }
        if (key == 18) {
            openScreen(8);
            return;
        }
        if (challengeMode) {
            // Only the cursor sprite animates in challenge mode; the host and progress sprites are
            // not updated here.
            stepTimer += frameTime;
            cursorSprite.update(frameTime);
            if (memoryState == 0) {
                memoryState = 1;
            }
            switch (memoryState) {
                case 2:
                    // Keys 11 and 5 submit the cell under the cursor. Any other key, including no
                    // key, can only move the cursor, and the cursor is re-centred every frame.
                    if (key != 11 && key != 5) {
                        // The moves form a cross of eight cells. Cells 0 and 1 sit over 3 and 4,
                        // the middle row runs 2, 3, 4, 5, and cells 6 and 7 sit under 3 and 4.
                        // Keys 14/2 and 8/1 move between rows, keys 12/4 and 10/3 move along a
                        // row, and a key with no neighbour that way leaves the cell unchanged.
                        switch (cursorCell) {
                            case 0:
                                if (key == 14 || key == 2) {
                                    cursorCell = 3;
                                } else if (key == 12 || key == 4) {
                                    cursorCell = 1;
                                }
                                break;
                            case 1:
                                if (key == 14 || key == 2) {
                                    cursorCell = 4;
                                } else if (key == 10 || key == 3) {
                                    cursorCell = 0;
                                }
                                break;
                            case 2:
                                if (key == 12 || key == 4) {
                                    cursorCell = 3;
                                }
                                break;
                            case 3:
                                if (key == 12 || key == 4) {
                                    cursorCell = 4;
                                } else if (key == 10 || key == 3) {
                                    cursorCell = 2;
                                } else if (key == 14 || key == 2) {
                                    cursorCell = 6;
                                } else if (key == 8 || key == 1) {
                                    cursorCell = 0;
                                }
                                break;
                            case 4:
                                if (key == 12 || key == 4) {
                                    cursorCell = 5;
                                } else if (key == 10 || key == 3) {
                                    cursorCell = 3;
                                } else if (key == 14 || key == 2) {
                                    cursorCell = 7;
                                } else if (key == 8 || key == 1) {
                                    cursorCell = 1;
                                }
                                break;
                            case 5:
                                if (key == 10 || key == 3) {
                                    cursorCell = 4;
                                }
                                break;
                            case 6:
                                if (key == 8 || key == 1) {
                                    cursorCell = 3;
                                } else if (key == 12 || key == 4) {
                                    cursorCell = 7;
                                }
                                break;
                            case 7:
                                if (key == 8 || key == 1) {
                                    cursorCell = 4;
                                } else if (key == 10 || key == 3) {
                                    cursorCell = 6;
                                }
                                break;
                            default:
                                break;
                        }
                        moveCursorToPad(cursorCell);
                        break;
                    }
                    // A match advances sequenceIndex. Once it passes round + challengeExtra, the
                    // whole sequence has been entered, so the index steps back onto the last entry
                    // before state 5 blanks entries downward. Example: round 2 with challengeExtra
                    // 1 needs four matches, at indices 0 to 3.
                    inputSequence[sequenceIndex] = cursorCell;
                    if (inputSequence[sequenceIndex] == challengeSequence[sequenceIndex]) {
                        if (++sequenceIndex > round + challengeExtra) {
                            moveCursorToPad(0);
                            sequenceIndex--;
                            memoryState = 5;
                            stepTimer = 0;
                            return;
                        }
                        break;
                    }
                    // One wrong cell ends the challenge on the next frame through state 3, with no
                    // replay.
                    memoryState = 3;
                    stepTimer = 0;
                    return;
                case 3:
                    // A failed challenge leaves challenge mode and shows result 28 without adding
                    // score.
                    transitionTimer = 0;
                    setScreen(0);
                    challengeMode = false;
                    showResult(28);
                    return;
                case 5:
                    // Every 250 units one entered cell is blanked, from the last back to index 0.
                    // Once the index drops below 0, the sequence is cleared.
                    if (stepTimer >= 250) {
                        stepTimer = 0;
                        inputSequence[sequenceIndex] = -1;
                        if (--sequenceIndex < 0) {
                            memoryState = 6;
                            return;
                        }
                    }
                    break;
                case 6:
                    // Unlike the normal game, the challenge skips the progress animation and goes
                    // straight to the closing wait.
                    stepTimer = 0;
                    memoryState = 11;
                    return;
                case 11:
                    // After a wait of 1000 the challenge closes, adds 40 points and shows result
                    // 29.
                    if (stepTimer >= 1000) {
                        transitionTimer = 0;
                        setScreen(0);
                        challengeMode = false;
                        addScore(40);
                        showResult(29);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Key 19 leaves a practice session. This check comes after the challenge branch, so it has
        // no effect during a challenge.
        if (key == 19 && practiceGame >= 0) {
            practiceGame = -1;
            exitPractice();
            return;
        }
        stepTimer += frameTime;
        hostSprite.update(frameTime);
        progressSprite.update(frameTime);
        cursorSprite.update(frameTime);
        if (memoryState == 0) {
            memoryState = 1;
        }
        switch (memoryState) {
            case 1:
                // Show the sequence one cell per second
                if (stepTimer >= 1000) {
                    // Each tick reveals the next cell through cursorCell. After the last shown
                    // index, input begins with the cursor on cell 0 and a fresh inputSequence.
                    // Example: round 1 with sequenceExtra 2 shows indices 0 to 3 and switches to
                    // input on the fifth tick.
                    sequenceIndex++;
                    stepTimer = 0;
                    if (sequenceIndex > round + sequenceExtra) {
                        sequenceIndex = 0;
                        cursorCell = 0;
                        memoryState = 2;
                        inputSequence = new int[sequence.length];
                        return;
                    }
                    cursorCell = sequence[sequenceIndex];
                    return;
                }
                break;
            case 2:
                if (key != 11 && key != 5) {
                    // Same cross-shaped move table as in the challenge branch.
                    switch (cursorCell) {
                        case 0:
                            if (key == 14 || key == 2) {
                                cursorCell = 3;
                            } else if (key == 12 || key == 4) {
                                cursorCell = 1;
                            }
                            break;
                        case 1:
                            if (key == 14 || key == 2) {
                                cursorCell = 4;
                            } else if (key == 10 || key == 3) {
                                cursorCell = 0;
                            }
                            break;
                        case 2:
                            if (key == 12 || key == 4) {
                                cursorCell = 3;
                            }
                            break;
                        case 3:
                            if (key == 12 || key == 4) {
                                cursorCell = 4;
                            } else if (key == 10 || key == 3) {
                                cursorCell = 2;
                            } else if (key == 14 || key == 2) {
                                cursorCell = 6;
                            } else if (key == 8 || key == 1) {
                                cursorCell = 0;
                            }
                            break;
                        case 4:
                            if (key == 12 || key == 4) {
                                cursorCell = 5;
                            } else if (key == 10 || key == 3) {
                                cursorCell = 3;
                            } else if (key == 14 || key == 2) {
                                cursorCell = 7;
                            } else if (key == 8 || key == 1) {
                                cursorCell = 1;
                            }
                            break;
                        case 5:
                            if (key == 10 || key == 3) {
                                cursorCell = 4;
                            }
                            break;
                        case 6:
                            if (key == 8 || key == 1) {
                                cursorCell = 3;
                            } else if (key == 12 || key == 4) {
                                cursorCell = 7;
                            }
                            break;
                        case 7:
                            if (key == 8 || key == 1) {
                                cursorCell = 4;
                            } else if (key == 10 || key == 3) {
                                cursorCell = 6;
                            }
                            break;
                        default:
                            break;
                    }
                    moveCursorToPad(cursorCell);
                    break;
                }
                // A correct cell moves on to the next index. Finishing the whole sequence
                // increments round and moves the cursor back to cell 0.
                inputSequence[sequenceIndex] = cursorCell;
                if (inputSequence[sequenceIndex] == sequence[sequenceIndex]) {
                    if (++sequenceIndex > round + sequenceExtra) {
                        moveCursorToPad(0);
                        if (++round >= 6) {
                            // sequenceIndex is stepped back only once round reaches 6. In earlier
                            // rounds it stays one past the last entered cell, so state 5's first
                            // step lands there before reaching entered cells.
                            sequenceIndex--;
                        }
                        memoryState = 5;
                        stepTimer = 0;
                        return;
                    }
                    break;
                }
                // A wrong cell plays host animation 10. After state 3's wait the same round is
                // replayed, because round is unchanged.
                memoryState = 3;
                hostSprite.setAnimation(10, 1, true);
                stepTimer = 0;
                return;
            case 3:
                if (stepTimer >= 1000) {
                    // The replay restarts from index -1 so the showing phase begins at index 0,
                    // and host animation 11 is played.
                    stepTimer = 0;
                    memoryState = 1;
                    sequenceIndex = -1;
                    cursorCell = -1;
                    hostSprite.setAnimation(11, 1, true);
                    return;
                }
                break;
            case 5:
                if (stepTimer >= 250) {
                    stepTimer = 0;
                    inputSequence[sequenceIndex] = -1;
                    if (--sequenceIndex < 0) {
                        memoryState = 6;
                        // Advancing progressSprite's animation by one marks the finished round;
                        // state 6 waits for that animation to end.
                        progressSprite.setAnimation(progressSprite.animation + 1, 1, true);
                        return;
                    }
                }
                break;
            case 6:
                if (progressSprite.isAnimationFinished()) {
                    stepTimer = 0;
                    // After six rounds the game moves to its closing state with host animation 9.
                    // Otherwise the next, longer sequence is shown from index 0.
                    if (round >= 6) {
                        memoryState = 11;
                        hostSprite.setAnimation(9, 1, true);
                        return;
                    }
                    memoryState = 1;
                    sequenceIndex = -1;
                    cursorCell = -1;
                    return;
                }
                break;
            case 11:
                if (stepTimer >= 1000) {
                    // In practice mode the game starts over
                    if (practiceGame >= 0) {
                        // A practice game resets round and the progress animation and starts
                        // showing the sequence again.
                        stepTimer = 0;
                        round = 0;
                        sequenceIndex = -1;
                        cursorCell = -1;
                        memoryState = 1;
                        progressSprite.resetAnimation(0, 1);
                        return;
                    }
                    // Clears a pending key-19 event before returning to screen 0.
                    if (lastKeyEvent == 19) {
                        lastKeyEvent = -1;
                    }
                    transitionTimer = 0;
                    setScreen(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Centers the cursor sprite on the given pad cell.
    private static void moveCursorToPad(int pad) {
        // The pad's module rectangle in sheet 68 is offset by (120, 145), and the cursor goes to
        // its centre. Example: a module at x 10 with width 30 gives cursorSprite.x = 120 + 10 + 15
        // = 145.
        int x = 120 + spriteSheets[68].moduleX(pad + 0, 0);
        int y = 145 + spriteSheets[68].moduleY(pad + 0, 0);
        int width = spriteSheets[68].moduleWidth(pad + 0, 0);
        int height = spriteSheets[68].moduleHeight(pad + 0, 0);
        cursorSprite.x = x + (width >> 1);
        cursorSprite.y = y + (height >> 1);
    }

    /**
     * Builds a fresh hidden-object scene for the given level. Every field it sets is read by later
     * frames, so it must finish before the scene is updated or drawn.
     */
    private static void initFindGame(int level) {
        // Frees image slots 0 to 11, sprite sheets 101 to 106 with actors 0 to 5, and sheets 71 to
        // 100 with effects 0 to 29. The sheet slots are cleared only when the sheet table exists.
        for (int i = 0; i < 12; i++) {
            images[i] = null;
        }
        releaseImages();
        for (int i = 0; i < 6; i++) {
            if (spriteSheets != null) {
                spriteSheets[i + 101] = null;
            }
            actors[i] = null;
        }
        for (int i = 0; i < 30; i++) {
            if (spriteSheets != null) {
                spriteSheets[i + 71] = null;
            }
            effects[i] = null;
        }
        // The random bound grows by one every four levels: levels 0 to 3 call randomInt(0, 1),
        // levels 4 to 7 call randomInt(0, 2). Practice 10 replaces the result with
        // fixedSceneIndex.
        sceneIndex = randomInt(0, level / 4 + 1);
        if (practiceGame == 10) {
            sceneIndex = fixedSceneIndex;
        }
        sceneCleared = false;
        foundCount = 0;
        hintState = 0;
        zoomState = 0;
        // The lens starts at (160, 111) with no scroll, and five items are hidden per scene.
        lensX = 160;
        lensY = 111;
        scrollX = 0;
        scrollSpeed = 0;
        scrollY = 0;
        itemCount = 5;
        itemsFound = 0;
        itemX = new int[itemCount];
        itemY = new int[itemCount];
        itemIds = new int[itemCount];

        // Collect the modules of the scene sheet that can be hidden items
        SpriteSheet sceneSheet = spriteSheets[57];
        // The minimum and maximum widths are the same value, so a candidate must have exactly
        // sceneFilter[sceneIndex] as its width, a height from 0 to 100, and module type 5.
        int minValue = sceneFilter[sceneIndex];
        int maxValue = sceneFilter[sceneIndex];
        int moduleCount = sceneSheet.moduleCount(0);
        short[] candidates = new short[moduleCount << 2];
        int length = 0;
        for (int i = 0; i < moduleCount; i++) {
            if (sceneSheet.moduleType(sceneSheet.moduleId(0, i)) == 5) {
                int width = sceneSheet.moduleWidth(0, i);
                int height = sceneSheet.moduleHeight(0, i);
                if (width >= minValue && width <= maxValue && height >= 0 && height <= 100) {
                    candidates[length++] = (short) i;
                    candidates[length++] = (short) width;
                    candidates[length++] = (short) height;
                    candidates[length++] = (short) sceneSheet.moduleX(0, i);
                    candidates[length++] = (short) sceneSheet.moduleY(0, i);
                }
            }
        }
        // The filled part is copied into an exactly sized array, so candidateItems.length / 5 is
        // the candidate count.
        short[] trimmed = new short[length];
        copyShorts(candidates, 0, trimmed, 0, length);
        candidateItems = trimmed;

        // Pick distinct items at random
        int picked = 0;
        int candidateCount = candidateItems.length / 5;
        // Random candidates are drawn until five different module indices are stored; a repeat is
        // simply redrawn. The loop therefore ends only if the scene offers at least five distinct
        // candidates.
        while (picked < itemCount) {
            int choice = randomInt(0, candidateCount);
            boolean unique = true;
            short id = candidateItems[choice * 5];
            for (int j = 0; j < picked; j++) {
                if (itemIds[j] == id) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                itemIds[picked] = id;
                // Offset 3 of a record is x and offset 4 is y; the stored y is 15 greater than the
                // module's y.
                int offset = choice * 5 + 3;
                itemX[picked] = candidateItems[offset];
                itemY[picked] = candidateItems[offset + 1];
                itemY[picked] += 15;
                picked++;
            }
        }

        // Item names come from entry 10 of resource file /6. Row itemIds[i], column 0 holds a text
        // id that getText resolves. The file is closed before the text lookups, which run between
        // loading stages 2 and 1.
        openResourceFile("/6");
        short[][] nameTable = (short[][]) readResourceEntry(10);
        closeResourceFile();
        setLoadingStage(2);
        itemNames = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemNames[i] = getText(nameTable[itemIds[i]][0]);
        }
        setLoadingStage(1);

        // The lens, top bar and panel all come from sheet 22, the scene from sheet 58 and the
        // sparkle from sheet 46.
        lensSprite = new Sprite(spriteSheets[22], lensX, lensY);
        lensSprite.setAnimation(1, -1, true);
        sceneSprite = new Sprite(spriteSheets[58], 0, 0);
        sceneSprite.setAnimation(0, 1, true);
        sparkleSprite = new Sprite(spriteSheets[46], 0, 0);
        sparkleSprite.setAnimation(5, -1, true);
        // The shared titleSprite is reused rather than recreated, reset to (160, 100) with
        // animation 0.
        titleSprite.x = 160;
        titleSprite.y = 100;
        titleSprite.setAnimation(0, 1, true);
        panelSprite = new Sprite(spriteSheets[22], 0, 0);
        panelSprite.setAnimation(3, 1, true);
        panelSprite.x = 160;
        panelSprite.y = 111;
        topBarSprite = new Sprite(spriteSheets[22], 0, 0);
        topBarSprite.setAnimation(2, 1, true);
        topBarSprite.x = 160;
        topBarSprite.y = 0;

        hintTimer = 0;
        promptText = getText(77);
        statusText = getText(78);
        messageTimer = 0;
        // The countdown and its starting value both begin at 200.
        countdown = 200;
        countdownStart = 200;
        itemIconHeight = spriteSheets[22].frameHeight(13);
        panelOffset = 0;
        panelY = 120;
        panelState = 0;
        zoomState = 0;
        textBoxWidth = spriteSheets[22].frameWidth(58);
        textBoxHeight = spriteSheets[22].frameHeight(58);
        panelMode = 1;
        // The scene's description is text 71 + sceneIndex, filled in with the current level's
        // first parameter. It is wrapped to the text box width minus 4 using font sheet 2 with
        // palette 5, and the wrapped line data is copied into descriptionLines.
        descriptionText = getText(71 + sceneIndex);
        descriptionText = formatText(descriptionText, levelParams[currentLevel][0]);
        spriteSheets[2].setPalette(5);
        short[] lines = spriteSheets[2].wrapText(descriptionText, textBoxWidth - 4);
        descriptionLines = new short[lines.length];
        copyShorts(lines, 0, descriptionLines, 0, descriptionLines.length);
        descriptionShown = false;
        loadSound(21);
        loadSound(24);
        playMusic(2, true);
        // With the tutorial on, the intro starts at step 0, otherwise at step 2; practice 10
        // always starts at step 2.
        if (tutorialEnabled) {
            introStep = 0;
        } else {
            introStep = 2;
        }
        if (practiceGame == 10) {
            introStep = 2;
            topBarSprite.setAnimation(2, 1, true);
        }
    }
}
