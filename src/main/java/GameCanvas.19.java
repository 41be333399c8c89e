/*
 * Runs a timed multiple-choice quiz and draws a region map, keeping all state in static fields
 * that the per-frame update and paint routines share. updateQuiz is called once per frame with
 * frameDelta already set. It first plays an intro dialog, then steps quizState through several
 * states: panel slide-in (0), answer input (1), host reaction (2 and 3), a hold before input (4),
 * win (5), loss (6) and a closing dialog (7). setupQuestion builds each new question by filling
 * answerLabels, answerIcons and correctAnswer, after resetPanel has moved the panel back to its
 * start. initMap must run before paintMap, because it creates the map sheet and the animations
 * that paintMap draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so the quiz and map routines read and write one shared set of state
 * rather than per-instance state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean paused;
    private static int frameCount;
    private static int gameTime;
    private static int keyState;
    // Index of the running challenge, negative outside of one
    private static int challengeIndex;
    private static int lastKey;
    private static int[] keyBuffer;
    private static int tickCount;
    private static int overlayColor;
    private static int score;
    private static int fadeColor;
    private static String[] menuLabels;
    private static int menuIndex;
    private static int menuCount;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineHeight;
    private static int lineCount;
    private static String[] levelFiles;
    private static short[][] levelData;
    private static short[] tileData;
    private static int levelIndex;
    private static SpriteAnimation player;
    private static int stage;
    private static int money;
    private static int experience;
    private static boolean quizWon;
    private static String[] unlockMessages;
    private static boolean endingWon;
    private static byte[][] itemSets;
    /**
     * Number of answer choices for each round, indexed by round; its length also sets how many
     * rounds a challenge has, since updateQuiz finishes the challenge once round + 1 reaches it.
     */
    private static int[] roundAnswerCounts;
    /**
     * Percent chance per round, compared against randomInt(0, 100), that a stat or category
     * question becomes a bonus question limited to four answers.
     */
    private static int[] bonusChances;
    /**
     * Category values matched against column 3 of itemStats; categoryNames holds the display text
     * at the same index.
     */
    private static int[] categoryIds;
    private static int itemCount;
    /**
     * Final y of the question panel; panelY slides here from panelStartY while panelTimer counts
     * down from 350 in state 0.
     */
    private static int panelRestY;
    private static int panelStartY;
    private static String[] questionPrompts;
    /**
     * Countdown in frameDelta units, reused as the slide time in state 0 and as the hold before
     * input in state 4.
     */
    private static int panelTimer;
    /**
     * Time left to answer; state 1 cuts it by frameDelta, and so does state 3 after a wrong
     * answer, but never in practice mode.
     */
    private static int timeLeft;
    private static int quizState;
    private static int answerCount;
    private static int selectedAnswer;
    /**
     * Set when more than three answers are shown; left and right keys then jump by half the answer
     * count.
     */
    private static boolean twoColumnLayout;
    private static int[] answerIcons;
    private static String[] answerLabels;
    /**
     * Index into answerLabels and answerIcons of the right choice, compared with selectedAnswer on
     * confirm.
     */
    private static int correctAnswer;
    private static String questionText;
    private static int questionType;
    private static boolean bonusQuestion;
    private static int questionLimit;
    private static int questionsAsked;
    private static int questionsNeeded;
    private static int correctCount;
    /**
     * Indexed by correctCount; state 2 writes 1 here for a right answer, and state 3 reads the
     * slot back before counting it.
     */
    private static int[] answerResults;
    private static int panelY;
    private static int round;
    private static boolean practiceMode;
    /**
     * Per-item rows: the code reads column 1 as the answer icon, column 3 as the category and
     * columns 4 and 5 as the values compared by stat questions.
     */
    private static short[][] itemStats;
    /**
     * Column 0 of each row is the label shown for that item as an answer or as a question target.
     */
    private static String[][] itemNames;
    private static String[] categoryNames;
    private static SpriteAnimation hostAnimation;
    private static boolean showIntro;
    private static int introStep;
    private static boolean showingEnding;
    /**
     * Map phase read by paintMap: 1 highlights the selected region on the hidden map, 2 and 5 draw
     * visited regions, and 2 also draws the marker.
     */
    private static int mapState;
    private static int[] regionIds;
    private static int[] visitedRegions;
    private static int selectedRegion;
    private static int visitedCount;
    private static SpriteSheet mapSheet;
    private static SpriteAnimation mapOverlayAnimation;
    private static SpriteAnimation mapBaseAnimation;
    private static int mapTimer;
    private static SpriteAnimation markerAnimation;
    private static boolean mapRevealed;
    private static SpriteAnimation endingAnimation;
    private static int tutorialStep;
    private static SpriteAnimation resultAnimation;
    private static SpriteSheet[] spriteSheets;
    private static int currentScreen;
    private static int nextScreen;
    public static Graphics graphics = null;
    static boolean soundEnabled;
    static int volume;
    /**
     * Time elapsed since the previous frame, subtracted from every timer here and passed to each
     * animation update.
     */
    private static int frameDelta;

    // Runs one frame of the quiz
    private static void updateQuiz() {
        playMusic(-1, 9, false);
        // Outside a challenge the intro runs first: step 0 opens the dialog with questionsNeeded
        // filled into text 393, step 1 waits until updateDialog reports it done, and only step 2
        // lets the quiz continue. In a challenge, where challengeIndex is 0 or more, the intro is
        // skipped.
        if (introStep < 2 && challengeIndex < 0) {
            switch (introStep) {
                case 0:
                    showDialog(-1, formatText(getText(393), "" + questionsNeeded), 0, 7);
                    introStep = 1;
                    return;
                case 1:
                    if (updateDialog()) {
                        introStep = 2;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // While a challenge ending shows, only the ending animation runs; key 5 or 11 clears
        // challengeIndex and leaves the quiz.
        if (showingEnding) {
            updateEnding();
            int key;
            if ((key = readKey()) == 5 || key == 11) {
                challengeIndex = -1;
                leaveQuiz();
                return;
            }
        } else if (quizState == 7) {
            updateEffects();
            updateDialog();
            if (!isDialogVisible()) {
                if (quizWon) {
                    loadNextLevel();
                    finishVictory();
                    return;
                }
                finishDefeat();
                setScreen(0);
                return;
            }
        } else {
            switch (quizState) {
                case 0:
                    {
                        // Question panel slides in
                        if ((panelTimer -= frameDelta) > 0) {
                            panelY = panelRestY - panelTimer * (panelRestY - panelStartY) / 350;
                            return;
                        }
                        // Only while showIntro is set does the quiz pass through state 4, adding
                        // an 800 hold with the panel already at rest before answers are accepted.
                        if (showIntro) {
                            showIntro = false;
                            panelY = panelRestY;
                            panelTimer = 800;
                            quizState = 4;
                            return;
                        }
                        panelTimer = 0;
                        panelY = panelRestY;
                        quizState = 1;
                        return;
                    }
                case 1:
                    {
                        // Waiting for an answer
                        if (!practiceMode) {
                            timeLeft -= frameDelta;
                        }
                        // A timeout ends the whole quiz as a loss: state 6 plays the losing
                        // result, with or without a challenge.
                        if (timeLeft <= 0) {
                            timeLeft = 0;
                            if (challengeIndex >= 0) {
                                playSound(0, 15, false);
                                quizState = 6;
                                startResult(2);
                                return;
                            }
                            playSound(0, 15, false);
                            quizState = 6;
                            startResult(2);
                            return;
                        }
                        int key = readKey();
                        if (readKey() == 18) {
                            openMenu(8);
                            return;
                        }
                        // Keys 11 or 5 confirm, 14 or 2 select the next answer and 8 or 1 the
                        // previous one, both wrapping; in two-column layout keys 10 or 3 and 12 or
                        // 4 jump by half the count.
                        if (key != 11 && key != 5) {
                            if (key != 14 && key != 2) {
                                if (key != 8 && key != 1) {
                                    if (twoColumnLayout && (key == 10 || key == 3)) {
                                        // Adding answerCount before the modulo keeps the index
                                        // non-negative: with 6 answers and selectedAnswer 1, (1 -
                                        // 3 + 6) % 6 = 4.
                                        selectedAnswer = (selectedAnswer - answerCount / 2 + answerCount) % answerCount;
                                        return;
                                    }
                                    if (twoColumnLayout && (key == 12 || key == 4)) {
                                        selectedAnswer = (selectedAnswer + answerCount / 2) % answerCount;
                                        return;
                                    }
                                    break;
                                }
                                if (--selectedAnswer < 0) {
                                    selectedAnswer = answerCount - 1;
                                    return;
                                }
                                break;
                            }
                            if (++selectedAnswer >= answerCount) {
                                selectedAnswer = 0;
                                return;
                            }
                            break;
                        }
                        // The answer is judged here, but it is only counted after the host
                        // reaction in states 2 and 3.
                        panelTimer = 1000;
                        if (selectedAnswer == correctAnswer) {
                            playSound(1, 10, false);
                            // A right answer plays host animation 4 on a bonus question and 2
                            // otherwise.
                            hostAnimation.setAnimation(bonusQuestion ? 4 : 2, 1);
                        } else {
                            playSound(1, 11, false);
                            // A wrong answer sets bonusQuestion first, so the ternary below always
                            // yields animation 5.
                            bonusQuestion = true;
                            hostAnimation.setAnimation(bonusQuestion ? 5 : 3, 1);
                        }
                        quizState = 2;
                        return;
                    }
                case 2:
                    // State 2 waits for the reaction to finish, then records a right answer at
                    // answerResults[correctCount] and queues animation 0, or 1 after a miss, for
                    // state 3.
                    hostAnimation.update(frameDelta);
                    if (hostAnimation.isFinished()) {
                        hostAnimation.setAnimation(1, 1);
                        if (selectedAnswer == correctAnswer) {
                            answerResults[correctCount] = 1;
                            hostAnimation.setAnimation(0, 1);
                        }
                        quizState = 3;
                        return;
                    }
                    break;
                case 3:
                    // After a wrong answer the clock keeps running during the host animation,
                    // except in practice mode.
                    if (!practiceMode && selectedAnswer != correctAnswer) {
                        timeLeft -= frameDelta;
                    }
                    hostAnimation.update(frameDelta);
                    if (hostAnimation.isFinished()) {
                        hostAnimation.setAnimation(-1, 1);
                        if (answerResults[correctCount] == 1) {
                            correctCount++;
                        }
                        // questionsAsked counts every answer, while correctCount advances only
                        // when the slot holds 1.
                        questionsAsked++;
                        if (correctCount >= questionsNeeded) {
                            if (challengeIndex >= 0) {
                                // On the last round, a challenge that got past round 0 plays the
                                // winning ending; one still at round 0 just leaves the quiz.
                                if (round + 1 >= roundAnswerCounts.length) {
                                    if (round > 0) {
                                        showingEnding = true;
                                        endingAnimation.play(0, -1, true);
                                        endingWon = true;
                                        return;
                                    }
                                    challengeIndex = -1;
                                    leaveQuiz();
                                    return;
                                }
                                // For the next challenge round, prepareRound sets it up, the panel
                                // is reset and play restarts at the slide-in state.
                                round++;
                                prepareRound();
                                resetPanel();
                                playSound(0, 14, false);
                                quizState = 0;
                                return;
                            }
                            playSound(0, 14, false);
                            quizState = 5;
                            startResult(0);
                            return;
                        }
                        // When the question limit is reached outside practice mode, the counter
                        // resets and no new question is set up on this frame, so quizState stays
                        // at 3.
                        if (questionsAsked >= questionLimit && !practiceMode) {
                            questionsAsked = 0;
                            return;
                        }
                        // Otherwise a new question with this round's answer count slides in from
                        // panelStartY.
                        setupQuestion(roundAnswerCounts[round]);
                        resetPanel();
                        quizState = 0;
                        return;
                    }
                    break;
                case 4:
                    // State 4 only holds the panel still until panelTimer runs out, then opens
                    // answer input.
                    if ((panelTimer -= frameDelta) <= 0) {
                        panelTimer = 0;
                        panelY = panelRestY;
                        quizState = 1;
                        return;
                    }
                    break;
                case 5:
                    {
                        // Quiz won
                        resultAnimation.update(frameDelta);
                        // Outside practice mode the win animation must finish first; practice mode
                        // moves on at once.
                        if (!resultAnimation.isFinished() && !practiceMode) {
                            break;
                        }
                        if (challengeIndex >= 0) {
                            if (round > 0) {
                                showingEnding = true;
                                endingAnimation.play(0, -1, true);
                                endingWon = true;
                                return;
                            }
                            challengeIndex = -1;
                            leaveQuiz();
                            return;
                        }
                        if (practiceMode) {
                            // Winning the practice quiz at tutorial step 18 clears practiceMode
                            // and ends the tutorial.
                            if (tutorialStep == 18) {
                                practiceMode = false;
                                tutorialStep = -1;
                            }
                            finishVictory();
                            setScreen(0);
                            return;
                        }
                        // When findUnlock reports an entry for this stage, the win message opens
                        // at position 1 if player.x is below 160 and at position 2 otherwise, and
                        // state 7 loads the next level after it closes.
                        if (findUnlock(stage) >= 0) {
                            quizWon = true;
                            showDialog(-1, unlockMessages[0], player.x < 160 ? 1 : 2, 2);
                            quizState = 7;
                            return;
                        }
                        // Without an unlock entry the next level loads straight away.
                        loadNextLevel();
                        return;
                    }
                case 6:
                    {
                        // Quiz lost
                        resultAnimation.update(frameDelta);
                        if (resultAnimation.isFinished()) {
                            if (challengeIndex >= 0) {
                                if (round > 0) {
                                    showingEnding = true;
                                    endingAnimation.play(0, -1, true);
                                    endingWon = false;
                                    return;
                                }
                                challengeIndex = -1;
                                leaveQuiz();
                                return;
                            }
                            // A loss outside a challenge passes the same 14400000 value to both
                            // startCooldown and startRecharge before the defeat path runs.
                            startCooldown(14400000);
                            startRecharge(14400000);
                            // As on a win, an unlock entry shows a message first
                            // (unlockMessages[1] here), and state 7 runs the defeat path after it
                            // closes.
                            if (findUnlock(stage) >= 0) {
                                quizWon = false;
                                showDialog(-1, unlockMessages[1], player.x < 160 ? 1 : 2, 2);
                                quizState = 7;
                                return;
                            }
                            finishDefeat();
                            setScreen(0);
                            return;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Puts the panel at its start with the full 350 slide time, so state 0 animates it to
     * panelRestY; callers set quizState to 0 right after.
     */
    private static void resetPanel() {
        panelTimer = 350;
        panelY = panelStartY;
    }

    // Picks random items of the given category, or of all other categories
    private static byte[] pickItems(int count, int categoryColumn, int category, boolean otherCategories) {
        // Collects every item index except 33 and 44 whose column-3 category equals category, or
        // differs from it when otherCategories is set.
        byte[] candidates = new byte[itemCount];
        int found = 0;
        for (int i = 0; i < itemCount; i++) {
            if (i != 33 && i != 44 && (!otherCategories && itemStats[i][3] == category || otherCategories && itemStats[i][3] != category)) {
                candidates[found++] = (byte) i;
            }
        }
        // Returns null when fewer than count items match; setupQuestion then retries with new
        // random choices.
        if (found < count) {
            return null;
        }
        // picks holds count positions below found, which map back through candidates to item
        // indexes. Indexes are stored as bytes, so this holds only while itemCount stays below
        // 128.
        byte[] picks = randomSelection(count, found, -1, false);
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            result[i] = candidates[picks[i]];
        }
        return result;
    }

    // Builds a new question with its answers
    private static void setupQuestion(int count) {
        // count is this round's answer count; the bonus rule in types 0 to 3 may replace
        // answerCount with 4.
        answerCount = count;
        // More than three answers switch to the two-column layout that the left and right keys
        // use.
        if (count > 3) {
            twoColumnLayout = true;
        } else {
            twoColumnLayout = false;
        }
        selectedAnswer = 0;
        int done;
        // Loops until a question is built: a branch sets done to 0 and continues when too few
        // items fit, which draws a new type, and every finished branch reaches done = 1.
        do {
            // Practice mode always asks type 4, which names an item; otherwise the type is random.
            if (!practiceMode) {
                questionType = randomInt(0, 5);
            } else {
                questionType = 4;
            }
            switch (questionType) {
                case 0:
                case 1:
                    {
                        // Types 0 and 1 ask which item has the highest value in stat column 4 or
                        // 5; the right answer is the first item holding that maximum.
                        int statColumn = -1;
                        if (questionType == 0) {
                            statColumn = 4;
                        } else if (questionType == 1) {
                            statColumn = 5;
                        }
                        questionText = questionPrompts[questionType] + "?";
                        int choices;
                        // bonusQuestion is set with bonusChances[round] percent chance, and then
                        // limits the choices to 4 when the round has more. For example, a round of
                        // 6 answers becomes 4, while a round of 3 stays 3 even though
                        // bonusQuestion is set.
                        answerCount = choices = (bonusQuestion = randomInt(0, 100) < bonusChances[round]) && roundAnswerCounts[round] > 4 ? 4 : roundAnswerCounts[round];
                        byte[] items;
                        // Items are drawn from all itemCount entries, with 33 passed as
                        // randomSelection's third argument; if choices exceeds itemCount, the
                        // attempt is retried.
                        if ((items = choices > itemCount ? null : randomSelection(choices, itemCount, 33, false)) == null) {
                            done = 0;
                            continue;
                        }
                        // best starts at -1, so any non-negative stat wins the first comparison;
                        // because the test is strictly greater, a tie keeps the earlier item, so
                        // stats 5, 9, 9 give index 1.
                        short best = -1;
                        int bestIndex = -1;
                        for (int i = 0; i < items.length; i++) {
                            if (itemStats[items[i]][statColumn] > best) {
                                best = itemStats[items[i]][statColumn];
                                bestIndex = i;
                            }
                        }
                        correctAnswer = bestIndex;
                        answerIcons = new int[choices];
                        answerLabels = new String[choices];
                        for (int i = 0; i < items.length; i++) {
                            answerIcons[i] = itemStats[items[i]][1];
                            answerLabels[i] = itemNames[items[i]][0];
                        }
                        break;
                    }
                case 2:
                case 3:
                    {
                        // Type 2 asks for the one item in the named category among wrong items
                        // from other categories; type 3 asks for the one item outside it among
                        // items inside it.
                        boolean inCategory = false;
                        if (questionType == 2) {
                            inCategory = false;
                        } else if (questionType == 3) {
                            inCategory = true;
                        }
                        int choices;
                        answerCount = choices = (bonusQuestion = randomInt(0, 100) < bonusChances[round]) && roundAnswerCounts[round] > 4 ? 4 : roundAnswerCounts[round];
                        int category = randomInt(0, categoryIds.length);
                        byte[] wrongItems;
                        // Either pick returning null retries the whole question, with a new type
                        // and category.
                        if ((wrongItems = pickItems(choices - 1, 3, categoryIds[category], !inCategory)) == null) {
                            done = 0;
                            continue;
                        }
                        byte[] rightItem;
                        if ((rightItem = pickItems(1, 3, categoryIds[category], inCategory)) == null) {
                            done = 0;
                            continue;
                        }
                        // The category name sits between backslash-1 and backslash-0, the same
                        // wrapping type 4 uses for its item name.
                        questionText = questionPrompts[questionType] + "\n\\" + 1 + categoryNames[category]
                                + "\\" + 0 + " ?";
                        // The right item goes in a random slot, and the wrong items fill the other
                        // slots in order, so wrongIndex ends at choices - 1.
                        correctAnswer = randomInt(0, choices);
                        answerIcons = new int[choices];
                        answerLabels = new String[choices];
                        int wrongIndex = 0;
                        for (int i = 0; i < choices; i++) {
                            if (i == correctAnswer) {
                                answerIcons[i] = itemStats[rightItem[0]][1];
                                answerLabels[i] = itemNames[rightItem[0]][0];
                            } else {
                                answerIcons[i] = itemStats[wrongItems[wrongIndex]][1];
                                answerLabels[i] = itemNames[wrongItems[wrongIndex]][0];
                                wrongIndex++;
                            }
                        }
                        break;
                    }
                case 4:
                    // Type 4 names one target item and asks for it among roundAnswerCounts[round]
                    // choices, never limited by the bonus rule, and bonusQuestion is cleared at
                    // the end.
                    pickTarget: while (true) {
                        int target = -1;
                        // Drawing item 33 restarts the outer loop, so the target is never 33; any
                        // other value leaves the inner loop after one draw.
                        while (target == -1) {
                            if ((target = randomInt(0, itemCount)) == 33) {
                                continue pickTarget;
                            }
                        }
                        questionText = questionPrompts[questionType] + "\n\\" + 1 + itemNames[target][0]
                                + "\\" + 0 + " ?";
                        // target is passed as randomSelection's third argument, and the whole set
                        // is drawn again while it contains item 33.
                        byte[] others = randomSelection(roundAnswerCounts[round] - 1, itemCount, target, false);
                        int retry = 0;
                        for (int i = 0; i < others.length; i++) {
                            if (others[i] == 33) {
                                retry = 1;
                            }
                        }
                        while (retry == 1) {
                            others = randomSelection(roundAnswerCounts[round] - 1, itemCount, target, false);
                            retry = 0;
                            for (int i = 0; i < others.length; i++) {
                                if (others[i] == 33) {
                                    retry = 1;
                                }
                            }
                        }
                        correctAnswer = randomInt(0, roundAnswerCounts[round]);
                        answerIcons = new int[roundAnswerCounts[round]];
                        answerLabels = new String[roundAnswerCounts[round]];
                        int otherIndex = 0;
                        for (int i = 0; i < roundAnswerCounts[round]; i++) {
                            if (i == correctAnswer) {
                                answerIcons[i] = itemStats[target][1];
                                answerLabels[i] = itemNames[target][0];
                            } else {
                                answerIcons[i] = itemStats[others[otherIndex]][1];
                                answerLabels[i] = itemNames[others[otherIndex]][0];
                                otherIndex++;
                            }
                        }
                        // This break leaves only pickTarget; the break after the loop leaves the
                        // switch.
                        bonusQuestion = false;
                        break;
                    }
                    break;
                default:
                    break;
            }
            done = 1;
        } while (done == 0);
    }

    /**
     * Level names start at entry 42 of levelFiles, offset by levelIndex: levelIndex 3 loads "/L"
     * plus levelFiles[45]. nextScreen holds 9 once loading returns.
     */
    private static void loadNextLevel() {
        setScreen(4);
        loadLevel("/L" + levelFiles[42 + levelIndex]);
        nextScreen = 9;
    }

    /**
     * Loads the map sheet from resource "/20" between openResource and closeResource, then builds
     * the animations that paintMap draws. A revealed map starts in state 2 with region 0 selected
     * and an empty visitedRegions sized to regionIds; a hidden one keeps visitedCount at -1, so
     * paintMap's visited loop draws nothing. The opening dialog is text 395 when revealed and 396
     * otherwise.
     */
    private static void initMap() {
        fadeColor = 0xAA000000;
        mapState = 0;
        selectedRegion = -1;
        visitedCount = -1;
        mapTimer = 0;
        openResource("/20");
        mapSheet = loadSpriteSheet(6, 1, true, true);
        closeResource();
        (mapOverlayAnimation = new SpriteAnimation(mapSheet, 120, 111)).setAnimation(11, 1);
        (mapBaseAnimation = new SpriteAnimation(mapSheet, 120, 111)).setAnimation(0, 1);
        (markerAnimation = new SpriteAnimation(spriteSheets[46], 160, 111)).setAnimation(6, -1);
        if (mapRevealed) {
            mapState = 2;
            selectedRegion = 0;
            visitedCount = 0;
            visitedRegions = new int[regionIds.length];
        }
        if (mapRevealed) {
            showDialog(-1, getText(395), 0, 7);
            return;
        }
        showDialog(-1, getText(396), 0, 7);
    }

    /**
     * A revealed map draws the game scene under a translucent black overlay (alpha 0xAA); a hidden
     * map draws a black background with the two map animations. Both then draw frames 0 to 8 of
     * sheet 30 at (120, 145), with region frames from sheet 68 at the same point.
     */
    private static void paintMap() {
        if (mapRevealed) {
            paintBackground();
            if (currentScreen == 24) {
                paintHud();
            }
            overlayColor = 0xAA000000;
            fillOverlay(0, 0, 320, 222);
        } else {
            graphics.setColor(0);
            fillArea(0, 0, 320, 222);
        }
        if (mapRevealed) {
            spriteSheets[30].drawFrame(graphics, 0, 120, 145, 0, 0, 0);
            for (int i = 0; i < 8; i++) {
                spriteSheets[30].drawFrame(graphics, i + 1, 120, 145, 0, 0, 0);
            }
            if (mapState == 2 || mapState == 5) {
                // visitedCount bounds the loop, and entries below 0 are skipped.
                for (int i = 0; i < visitedCount; i++) {
                    int region;
                    if ((region = visitedRegions[i]) > -1) {
                        spriteSheets[68].drawFrame(graphics, region, 120, 145, 0, 0, 0);
                    }
                }
            }
            if (mapState == 2) {
                markerAnimation.paint();
            }
            if (currentScreen == 24) {
                // The label is text 112 plus selectedRegion, which initMap sets to 0 whenever the
                // map is revealed, so the index is never 111 on this path.
                drawText(2, 0, getText(112 + selectedRegion), 120, 198, 17);
            } else {
                drawText(2, 0, getText(112 + selectedRegion), 120, 198, 17);
            }
        } else {
            mapBaseAnimation.paint();
            mapOverlayAnimation.paint();
            spriteSheets[30].drawFrame(graphics, 0, 120, 145, 0, 0, 0);
            for (int i = 0; i < 8; i++) {
                spriteSheets[30].drawFrame(graphics, i + 1, 120, 145, 0, 0, 0);
            }
            // On the hidden map, state 1 highlights only the region currently selected.
            if (mapState == 1 && selectedRegion != -1) {
                spriteSheets[68].drawFrame(graphics, selectedRegion, 120, 145, 0, 0, 0);
            }
            if (mapState == 2 || mapState == 5) {
                for (int i = 0; i < visitedCount; i++) {
                    int region;
                    if ((region = visitedRegions[i]) > -1) {
                        spriteSheets[68].drawFrame(graphics, region, 120, 145, 0, 0, 0);
                    }
                }
            }
            if (mapState == 2) {
                markerAnimation.paint();
            }
        }
        // The dialog is painted last, so it covers the map.
        if (isDialogVisible()) {
            paintDialog();
        }
    }
}
