/*
 * Draws one frame of whichever screen the static screen field selects, into the shared
 * screenGraphics. paintScreen is the single entry point. It branches on screen, and inside a
 * branch on subScreen, page, quizState or dialogStep, then draws that screen's background,
 * captions, sprites, badges and popups from static fields prepared elsewhere. On most screens it
 * finishes by laying the foreground, pointer and top layer on top. It mostly reads state, but a
 * few paths write back: the document view can switch screen through setScreen, bits are set in
 * redrawFlags, and some sprites are moved or created just before they are painted.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements Runnable. Every field is static, and all but screenGraphics are
 * private, so all instances share one set of screen, menu, quiz, dialog and popup state that
 * paintScreen reads on every frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int displayMode;
    private static int frameCount;
    private static boolean dirty;
    private static int gameMode;
    private static int highScore;
    private static ByteArrayInputStream[] resourceStreams;
    private static byte[] resourceData;
    private static Sprite cursorSprite;
    private static int menuIndex;
    private static int nextState;
    private static int questionTimer;
    private static boolean soundEnabled;
    private static byte[] saveData;
    private static int volume;
    private static int scrollX;
    private static int scrollY;
    private static String[] menuItems;
    private static int[] scores;
    private static boolean vibrationEnabled;
    private static int fadeLevel;
    private static boolean running;
    /**
     * Colour slot for fillTranslucent calls; paintScreen always assigns it right before each
     * fillTranslucent call, because neighbouring fills use different values.
     */
    private static int fillColor;
    private static boolean loaded;
    private static int scrollOffset;
    private static int pageMode;
    private static boolean keyLocked;
    private static int timer;
    private static byte[] levelData;
    private static int unlockedCount;
    private static Sprite hintSprite;
    private static int cameraY;
    private static int zoom;
    private static int animationTick;
    private static boolean paused;
    /**
     * clockNow and clockEnd share one unit; paintScreen treats their difference as milliseconds,
     * at 3600000 per hour and 86400000 per day. The time badge appears only while clockShown and
     * clockEnd are positive and clockEnd is not behind clockNow.
     */
    private static int clockNow;
    private static int clockEnd;
    private static int clockShown;
    /**
     * Added to 240 to give the time badge's x on each frame; its label is drawn 53 pixels right of
     * that x.
     */
    private static int timeBadgeOffset;
    private static int rewardTimer;
    /**
     * Added to 320 to give the reward badge's x; its label is drawn 59 pixels right of the badge.
     */
    private static int rewardBadgeOffset;
    private static Sprite timeBadge;
    private static Sprite rewardBadge;
    private static int rewardAmount;
    private static short[] mapCoords;
    private static int optionIndex;
    private static int[] itemCounts;
    private static Image backgroundImage;
    private static int attempts;
    private static short[] pathPoints;
    private static int cardSlot;
    private static int availableCount;
    /**
     * Flat table of five shorts per location. The first four are left, top, width and height;
     * paintScreen never reads the fifth. Record n starts at index 5 * n.
     */
    private static short[] locationRects;
    /**
     * Flat byte table read at fixed offsets: counts at 37 and 38, per-actor values from 39 and 51,
     * a kind at 57, a selection at 58, avatar parts and palettes from 65 onward, an actor order
     * from 365, and picture frames at 403 and 404.
     */
    private static byte[] state;
    /**
     * Text table; the document view reads entry 42 + currentObject, and the loading panel reads
     * entries 0 and 13.
     */
    private static String[] texts;
    private static short[] layoutX;
    private static int areaX;
    private static short[] layoutY;
    /**
     * Type code per object. Indexed by actor on the map, it picks the marker icon; indexed by
     * currentObject in the document view, it picks the layout.
     */
    private static byte[] objectTypes;
    /**
     * Image id per object; type 5 documents subtract 467 from it to get a frame in module 28.
     */
    private static int[] objectImages;
    private static short[] widthTable;
    private static int activeCount;
    private static int bonusCount;
    private static int itemCount;
    private static int keyCount;
    private static int orderCount;
    private static int roundCount;
    private static int selectedIndex;
    private static int waveCount;
    private static int zoneCount;
    private static Sprite avatarHair;
    private static Sprite avatarFace;
    private static Sprite avatarBody;
    private static Sprite avatarHead;
    private static Sprite avatarMouth;
    private static Sprite avatarLeftEye;
    private static Sprite avatarRightEye;
    /**
     * Actor sprites, indexed the same way as the state table's per-actor entries; null slots get
     * no map marker.
     */
    private static Sprite[] actors;
    private static int fadeStep;
    private static int currentObject;
    private static int bubbleX;
    private static String bubbleText;
    private static int bubbleTimer;
    /**
     * Line table from splitLines. Element 0 is the line count, which sets both the bubble frame
     * and the text height. When it is null the bubble is drawn as a single line.
     */
    private static short[] bubbleLines;
    private static int hudState;
    private static int introStep;
    private static int pendingPrompt;
    private static int bonusKind;
    private static int panelIndex;
    private static Sprite pointerSprite;
    private static Sprite mapCursor;
    /**
     * One row per scan line: [0] is the row's y on the map panel, and [3] is the inset from each
     * panel edge where its two guide lines start. Only the first scanLineCount rows are drawn.
     */
    private static int[][] scanLines;
    private static int scanLineCount;
    private static int page;
    /**
     * How far the page slide has moved. With direction d, the old page is shifted by d *
     * slideOffset and the new one by -d * (320 - slideOffset), so the two meet edge to edge.
     */
    private static int slideOffset;
    /**
     * The page sliding out, or -1 when there is none; in that case only the menu background
     * occupies that side.
     */
    private static int previousPage;
    private static int nextPage;
    /**
     * 0 when no slide is running; any other value is multiplied into both page offsets to set the
     * slide direction.
     */
    private static int slideDirection;
    private static boolean selectionShown;
    private static int promptState;
    /**
     * Swaps the arrow frames on the two option rows: 0 gives the upper row frame 43 and the lower
     * row 42, and 1 gives the reverse.
     */
    private static int arrowOffset;
    /**
     * 0 draws firstOption above secondOption; any other value swaps their rows.
     */
    private static byte optionOrder;
    private static int dialogStep;
    private static String dialogText;
    private static String questionText;
    private static String firstOption;
    private static String secondOption;
    /**
     * Line tables for dialogText and questionText; questionLines[0] is the line count that places
     * the two options below the question.
     */
    private static short[] dialogLines;
    private static short[] questionLines;
    private static int dialogMode;
    private static int dialogBoxHeight;
    private static boolean alternateIcon;
    /**
     * Left origin of the quiz choice grid; getChoiceX adds each choice's own offset to it.
     */
    private static int choicesX;
    private static int timeLeft;
    private static int quizState;
    private static int selectedChoice;
    /**
     * Frame in module 33 for each choice, indexed by choice number like choiceLabels below.
     */
    private static int[] choiceIcons;
    private static String[] choiceLabels;
    private static int highlightedChoice;
    private static String quizMessage;
    private static boolean showLabels;
    private static int choiceCount;
    private static int questionIndex;
    private static boolean quizFinished;
    private static SpriteSheet choiceSheet;
    private static int quizPhase;
    private static boolean transitioning;
    private static boolean noticeFlag;
    private static Sprite levelPreview;
    private static byte level;
    private static boolean storyMode;
    private static int avatarArrowOffset;
    private static String avatarText;
    private static short[] avatarLines;
    private static int avatarStep;
    private static int avatarIndex;
    private static Sprite levelPicture;
    private static boolean bonusLevel;
    private static Sprite popupSprite;
    private static Sprite leftPopupSprite;
    private static Sprite rightPopupSprite;
    private static int popupTimer;
    private static int leftPopupTimer;
    private static int rightPopupTimer;
    private static int tutorialStep;
    private static boolean popupForced;
    private static Sprite alertSprite;
    private static boolean alertShown;
    private static Sprite readySprite;
    private static Sprite progressSprite;
    private static byte chapter;
    private static Sprite coinSprite;
    private static int coinTimer;
    private static int coinAmount;
    private static Sprite pauseSprite;
    private static Sprite newSprite;
    private static int newFlag;
    private static boolean popupPinned;
    private static int eventId;
    private static boolean loadingShown;
    private static int bubbleShown;
    private static int sidePanelShown;
    private static Sprite bubbleSprite;
    private static Sprite leftFrame;
    private static Sprite rightFrame;
    private static Sprite okButton;
    private static Sprite nextButton;
    private static int marker;
    /**
     * Bits set while painting: drawing the new marker ORs in 2, and the avatar screen's full fill
     * ORs in 3.
     */
    private static int redrawFlags;
    /**
     * Sprite sheets addressed by fixed module numbers; paintScreen checks for a null slot only at
     * module 29.
     */
    private static SpriteSheet[] modules;
    /**
     * Scratch rectangle shared by all map markers; after conversion in the map branch it holds
     * left, top, right, bottom.
     */
    private static int[] bounds;
    /**
     * Top-level screen id that paintScreen branches on; subScreen selects the layer drawn inside
     * screen 4.
     */
    private static int screen;
    private static int subScreen;
    /**
     * Target of every draw in paintScreen. It starts as null, so it has to be assigned before a
     * frame is painted.
     */
    public static Graphics screenGraphics = null;
    /**
     * When set, the menu-page branch clips to the full 320 by 222 area, fills it and redraws the
     * background before drawing the page.
     */
    private static boolean clearBackground;
    /**
     * Device capability bits; paintScreen tests 0x40, which chooses full fills over fades, and
     * 0x200, which adds an extra frame at the right edge.
     */
    private static int deviceFlags;

    /**
     * Draws one complete frame. The chain on screen is exclusive: screens 5, 13, 14, 15, 16, 21
     * and 25 share the menu-page branch, the other ids each have their own branch, and an id with
     * no branch gets only the final layers. Within a branch, calls run back to front, so each
     * later call covers the earlier ones.
     */
    private static void paintScreen() {
        if (screen == 0) {
            // Screen 0 is the main scene; a scene override replaces the plain background.
            if (hasSceneOverride()) {
                drawScene(0);
            } else {
                drawBackground();
            }
            // In the zoomed view the two frames are clipped to the 210-pixel-high play area, so
            // they never cover the strip below it.
            if (isZoomed()) {
                clip(0, 0, 320, 210);
                if (leftFrame != null) {
                    leftFrame.paint();
                }
                if (rightFrame != null) {
                    rightFrame.paint();
                }
                resetClip();
                // Marker values 0 to 3 draw the matching marker; every other value draws none.
                if (marker >= 0) {
                    switch (marker) {
                        case 0:
                            drawMarker(0);
                            break;
                        case 1:
                            drawMarker(1);
                            break;
                        case 2:
                            drawMarker(2);
                            break;
                        case 3:
                            drawMarker(3);
                            break;
                        default:
                            break;
                    }
                }
            }
            // && binds tighter than ||. The popup therefore counts as visible either when zoomed
            // with the popup sprite sitting at x 194, or when not zoomed with popupTimer still
            // running.
            boolean popupVisible = isZoomed() && popupSprite != null && popupSprite.x == 194 || !isZoomed() && popupTimer > 0;
            // Captions in priority order: the dialog popup text, a blank caption when zoomed, then
            // the selected object's name. With nothing selected, caption stays null for
            // drawCaption.
            String caption = null;
            if (popupVisible && hasDialog()) {
                caption = getText(501);
            } else if (isZoomed()) {
                caption = "";
            } else if (selectedIndex != -1) {
                // A locked selection that has not been shown yet gets a blank caption, so its name
                // stays hidden. In story mode from chapter 3 on, an object whose state entry is 14
                // shows text 326 instead of its name.
                if (isSelectionLocked() && state[58] == selectedIndex && !selectionShown) {
                    caption = "";
                } else if (storyMode && state[39 + selectedIndex] == 14 && chapter >= 3) {
                    caption = getText(326);
                } else {
                    caption = getName(selectedIndex);
                }
            }
            drawCaption(caption, true);
            int remaining;
            // remaining is assigned inside the condition, so it is computed only after clockShown
            // and clockEnd pass. A negative value means the clock is already past its end, and the
            // badge is hidden.
            if (clockShown > 0 && clockEnd > 0 && (remaining = clockEnd - clockNow) >= 0) {
                String prefix = "";
                String label;
                // up to one day the remaining time is shown in hours, beyond that in days
                if (remaining <= 86400000) {
                    // Hours are truncated: 7,200,000 gives 2 with plural text 58, 3,600,000 gives
                    // 1 with text 57, and anything under an hour shows 0 with text 58.
                    int hours = remaining / 3600000;
                    label = new StringBuffer().append(prefix).append(hours).append(" ").append(getText(hours == 1 ? 57 : 58))
                            .toString();
                } else {
                    // Days round up because one day minus one is added before dividing: 90,000,000
                    // becomes 176,399,999 / 86,400,000 = 2 days.
                    int days = (remaining + 86400000 - 1) / 86400000;
                    label = new StringBuffer().append(prefix).append(days).append(" ").append(getText(59)).toString();
                }
                // The label's x comes from the same badgeX as the sprite, so badge and text slide
                // together as timeBadgeOffset changes.
                int badgeX = 240 + timeBadgeOffset;
                timeBadge.x = badgeX;
                timeBadge.paint();
                drawText(2, 0, label, badgeX + 53, 36, 3);
            }
            // The reward badge follows the same pattern as the time badge, showing rewardAmount
            // followed by text 62.
            if (rewardTimer > 0) {
                int badgeX = 320 + rewardBadgeOffset;
                rewardBadge.x = badgeX;
                rewardBadge.paint();
                StringBuffer buffer = new StringBuffer().append(Integer.toString(rewardAmount)).append(" ");
                drawText(2, 0, buffer.append(getText(62)).toString(), badgeX + 59, 172, 3);
            }
            if (alertShown) {
                alertSprite.paint();
            }
            // chapter is a byte, so the progress sprite appears only in chapter 2.
            if (chapter > 1 && chapter < 3 && progressSprite != null) {
                progressSprite.paint();
            }
            // The ready sprite waits until both the main and the right popup timers have run out.
            if (readySprite != null && isReady() && popupTimer <= 0 && rightPopupTimer <= 0) {
                readySprite.paint();
            }
            if (isPauseAvailable() && pauseSprite != null) {
                pauseSprite.paint();
            }
            // The loading panel takes the place of popups and dialog. loadFont(1) runs before
            // modules[1] gets its palette and splits the message to 170 pixels.
            if (loadingShown) {
                modules[10].drawFrame(screenGraphics, 15, 120, 105, 0, 0, 0);
                drawText(2, 0, texts[0], 120, 73, 17);
                String message = texts[13];
                loadFont(1);
                modules[1].setPalette(0);
                short[] lines = modules[1].splitLines(message, 170);
                modules[1].drawLines(screenGraphics, message, lines, 120, 105, 0, 4, 3, -1);
            } else {
                // The main popup needs a running timer plus a reason to show (a dialog, a tutorial
                // step, popupForced or event 43), unless popupPinned keeps it up regardless. Like
                // the zoom frames, it is clipped to the play area.
                if (popupTimer > 0 && (hasDialog() || tutorialStep != 0 || popupForced || eventId == 43) || popupPinned) {
                    clip(0, 0, 320, 210);
                    popupSprite.paint();
                    resetClip();
                }
                // The side popups follow the same rule, but without the event 43 and pin
                // exceptions.
                if (leftPopupTimer > 0 && (hasDialog() || tutorialStep != 0 || popupForced)) {
                    leftPopupSprite.paint();
                }
                if (rightPopupTimer > 0 && (hasDialog() || tutorialStep != 0 || popupForced)) {
                    rightPopupSprite.paint();
                }
                drawDialog();
            }
            // bubbleShown is an int flag; only the value 1 shows the speech bubble.
            if (bubbleShown == 1) {
                screenGraphics.setColor(29909);
                // Without a line table the bubble uses frame 1 and a single text line, and label
                // text 148 sits 30 pixels left of bubbleX.
                if (bubbleLines == null) {
                    bubbleSprite.setFrame(1, 1, true);
                    bubbleSprite.x = bubbleX;
                    bubbleSprite.y = 210;
                    bubbleSprite.paint();
                    drawText(2, 0, bubbleText, bubbleX + 16, 190, 0);
                    drawText(2, 5, getText(148), bubbleX - 30, 191, 0);
                } else {
                    // With a line table the frame number equals the line count, and the text block
                    // rises 15 pixels per extra line: 3 lines start at y 167 and put the label at
                    // y 161.
                    short lineCount = bubbleLines[0];
                    bubbleSprite.setFrame(lineCount + 1 - 1, 1, true);
                    bubbleSprite.x = bubbleX;
                    bubbleSprite.y = 210;
                    bubbleSprite.paint();
                    modules[2].setPalette(0);
                    modules[2].drawLines(screenGraphics, bubbleText, bubbleLines, bubbleX + 10, 197 - (lineCount - 1) * 15, 0,
                            lineCount, 20, -1);
                    drawText(2, 5, getText(148), bubbleX - 30, 198 - (lineCount - 1) * 15 - 7, 0);
                }
            }
            if (sidePanelShown == 1) {
                drawSidePanel();
            }
            if (coinTimer > 0) {
                coinSprite.paint();
                StringBuffer buffer = new StringBuffer().append(coinAmount).append(" ");
                // The amount and text 156 are drawn 30 pixels right of the coin sprite, at the
                // sprite's y.
                drawText(2, 1, buffer.append(getText(156)).toString(), coinSprite.x + 30, coinSprite.y, 36);
            }
            // Each frame that draws the new marker also ORs 2 into redrawFlags.
            if (newFlag == 1 && screen == 0) {
                newSprite.paint();
                redrawFlags |= 2;
            }
            // Outside story mode the hint shows whenever isHintAllowed is true; in story mode flag
            // 50 must also be set.
            if ((!storyMode || isFlagSet(50)) && isHintAllowed()) {
                hintSprite.paint();
            }
        } else if (screen == 1) {
            drawMenu();
        } else if (screen == 2) {
            drawBackground();
            drawCaption(getText(502), false);
            if (mapCursor.animation == 1) {
                clip(0, 0, 240, 210);
                int panelX = getPanelX(panelIndex);
                // The panel is 60 pixels wide and full height. fillColor is set again before each
                // translucent fill because the bands below use a different value.
                fillColor = -2130771968;
                fillTranslucent(panelX, 0, 60, 210);
                // Each scan row draws two guide lines from the panel's inset edges to a point 2
                // pixels above the cursor. They start at row y + 3, the middle of the 6-pixel band
                // drawn next, and a 2-pixel band is then laid at y + 2 inside that band.
                for (int row = 0; row < scanLineCount; row++) {
                    screenGraphics.setColor(16711680);
                    drawLine(panelX + scanLines[row][3], scanLines[row][0] + 3, mapCursor.x, mapCursor.y - 2);
                    drawLine(panelX + 60 - scanLines[row][3], scanLines[row][0] + 3, mapCursor.x, mapCursor.y - 2);
                    fillColor = -2130771968;
                    fillTranslucent(panelX, scanLines[row][0], 60, 6);
                    fillColor = -65536;
                    fillTranslucent(panelX, scanLines[row][0] + 2, 60, 2);
                }
                // The clip narrows to the panel's right edge, so markers right of the sweep are
                // not drawn.
                clip(0, 0, getPanelX(panelIndex) + 60, 210);
                if (!isZoomed()) {
                    boolean hasDetector;
                    // hasDetector is read once here and reused by the marker switch below.
                    if ((hasDetector = hasItem(6)) && locationRects != null) {
                        // mark the last location that is not done yet
                        for (int i = locationRects.length - 5; i >= 0; i -= 5) {
                            // i / 5 turns the array offset into a record number; with 15 entries
                            // the loop tests records 2, 1 and 0, and stops at the first one not
                            // done.
                            if (!isLocationDone(i / 5)) {
                                // The centre is the left edge plus half the width, taken with a
                                // shift: a rect at 40 with width 30 gives x 55. y is derived the
                                // same way from top and height.
                                int centerX = locationRects[i] + (locationRects[i + 2] >> 1);
                                int centerY = 0 + locationRects[i + 1] + (locationRects[i + 3] >> 1);
                                modules[5].drawFrame(screenGraphics, 93, centerX, centerY, 0, 0, 0);
                                break;
                            }
                        }
                    }
                    if (isMapTrackingOn()) {
                        // Walks state[37] + state[38] entries of the order table at 365. Only
                        // entries whose actor index is below state[37], that have a sprite, and
                        // whose state at 39 + actor is not negative get a marker.
                        for (int i = 0; i < state[37] + state[38]; i++) {
                            byte actor;
                            if ((actor = state[i + 365]) < state[37] && actors[actor] != null && state[actor + 39] >= 0) {
                                SpriteSheet sheet = actors[actor].sheet;
                                int animation = actors[actor].animation;
                                byte flip = state[actor + 51];
                                // When the frame has a box, it is made absolute: a box at (-4,
                                // -10) sized 8 by 20 on an actor at (100, 50) becomes left 96, top
                                // 40, right 104, bottom 60. Otherwise getFrameBounds fills bounds
                                // from the frame at the actor's position.
                                if (sheet.getBoxCount(sheet.getFrameIndex(animation, 0)) > 0) {
                                    sheet.getBox(animation, 0, 0, bounds, flip, true);
                                    bounds[0] += actors[actor].x;
                                    bounds[1] += actors[actor].y;
                                    bounds[2] += bounds[0];
                                    bounds[3] += bounds[1];
                                } else {
                                    sheet.getFrameBounds(bounds, animation, 0, actors[actor].x, actors[actor].y, flip);
                                }
                                // + binds tighter than >>, so this is the midpoint of left and
                                // right: 96 and 104 give 100.
                                int centerX = bounds[0] + bounds[2] >> 1;
                                int centerY = bounds[1] + bounds[3] >> 1;
                                int icon = -1;
                                // The actor held in state[58] always gets icon 78. Every other
                                // actor gets an icon from its type, and the detector icons are
                                // used only when item 6 is held.
                                if (state[58] != actor) {
                                    switch (objectTypes[actor]) {
                                        case -1:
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
                                        case 15:
                                        case 18:
                                            icon = hasDetector ? 94 : 78;
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                        case 16:
                                        case 25:
                                            icon = hasDetector ? 95 : 78;
                                            break;
                                        // Type 19 switches between two detector icons through
                                        // alternateIcon.
                                        case 19:
                                            if (hasDetector) {
                                                icon = alternateIcon ? 95 : 94;
                                                break;
                                            }
                                            icon = 78;
                                            break;
                                        case 20:
                                            icon = hasDetector ? 96 : 78;
                                            break;
                                        // Type 21 ignores the detector and picks by state[57]: 1
                                        // and 2 each have their own icon, 3 and 4 share one, and
                                        // every other value falls back to 90.
                                        case 21:
                                            {
                                                byte kind;
                                                if ((kind = state[57]) == 1) {
                                                    icon = 91;
                                                    break;
                                                }
                                                if (kind == 2) {
                                                    icon = 89;
                                                    break;
                                                }
                                                if (kind != 3 && kind != 4) {
                                                    icon = 90;
                                                    break;
                                                }
                                                icon = 92;
                                                break;
                                            }
                                        // Type 22 shows icon 96 with or without the detector.
                                        case 22:
                                            icon = 96;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    icon = 78;
                                }
                                // Types not listed leave icon at -1 and get no marker.
                                if (icon >= 0) {
                                    modules[5].drawFrame(screenGraphics, icon, centerX, centerY, 0, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
            // The cursor is clipped to the full 240-pixel map width, not the narrower panel clip
            // set above.
            clip(0, 0, 240, 210);
            mapCursor.paint();
            resetClip();
        } else if (screen == 4) {
            // Screen 4 views the selected object, and subScreen picks what is drawn over it.
            drawBackground();
            String caption = null;
            // subScreen 2, and subScreen 1 with pageMode 2, are captioned with the object's title.
            // Non-positive subScreens use the main scene's name rules, and the other positive ones
            // get a null caption.
            if (subScreen != 2 && (subScreen != 1 || pageMode != 2)) {
                if (subScreen <= 0) {
                    if (isSelectionLocked() && state[58] == selectedIndex && !selectionShown) {
                        caption = "";
                    } else if (storyMode && state[39 + selectedIndex] == 14 && chapter >= 3) {
                        caption = getText(326);
                    } else {
                        caption = getName(selectedIndex);
                    }
                }
            } else {
                caption = getTitle(selectedIndex);
            }
            drawCaption(caption, false);
            if (subScreen == 0) {
                if (pageMode == 2) {
                    drawButtons(false);
                }
            } else if (subScreen == 1 && pageMode == 2) {
                drawButtons(false);
            }
            if (subScreen == 4) {
                // pendingPrompt is clamped to 1 whenever the prompt is drawn here.
                if (pendingPrompt > 0) {
                    pendingPrompt = 1;
                    drawPrompt();
                }
            } else if (subScreen == 2 || subScreen == 7) {
                drawButtons(true);
            } else if (subScreen == 10) {
                drawButtons(true);
                // While fadeStep is positive, devices with bit 0x40 outside display mode 8 get a
                // plain black fill, and all other devices get nothing more. Once fadeStep is zero
                // or less, fadeOut covers the area instead.
                if (fadeStep > 0) {
                    if ((deviceFlags & 0x40) != 0 && displayMode != 8) {
                        screenGraphics.setColor(0);
                        fillRect(0, 0, 320, 222);
                    }
                } else {
                    fadeOut(0, 0, 320, 222);
                }
            } else if (subScreen == 8) {
                drawDialog();
            } else if (subScreen != 9 && subScreen == 3) {
                byte type = objectTypes[currentObject];
                boolean showButton = true;
                switch (type) {
                    case 1:
                        // Type 1 shows the card stored at state[23 + cardSlot].
                        drawCard(120, 105, state[23 + cardSlot], true);
                        break;
                    case 2:
                        {
                            String text = texts[42 + currentObject];
                            modules[24].drawFrame(screenGraphics, 0, 120, 105, 0, 0, 0);
                            drawTextOn(screenGraphics, 1, 0, modules[1].wrapText(text, 130), 120, 107, 3);
                            break;
                        }
                    case 3:
                        {
                            String text = texts[42 + currentObject];
                            byte picture;
                            // Type 3 needs a picture frame in state[404]; a negative value skips
                            // the whole labelled picture.
                            if ((picture = state[404]) >= 0) {
                                modules[23].drawFrame(screenGraphics, picture, 120, 105, 0, 0, 0);
                                int separator;
                                // The text before the first backslash is dropped, along with the
                                // backslash and the character after it.
                                if ((separator = text.indexOf(92)) >= 0) {
                                    text = text.substring(separator + 2);
                                }
                                // one comma-separated label per anchor of the picture
                                int[] anchors = modules[23].getAnchors(picture);
                                int start = 0;
                                int end = 0;
                                // Anchors come as x, y pairs. Each comma-separated label is
                                // trimmed, wrapped to 66 pixels and drawn at its anchor. For "a,
                                // b, c" with four anchor values only "a" and "b" are drawn,
                                // because the loop stops when either anchors or text run out.
                                for (int i = 0; i < anchors.length && end < text.length(); i += 2) {
                                    if ((end = text.indexOf(44, start)) == -1) {
                                        end = text.length();
                                    }
                                    drawTextOn(screenGraphics, 1, 0, modules[1].wrapText(text.substring(start, end).trim(), 66),
                                            120 + anchors[i], 105 + anchors[i + 1], 33);
                                    start = end + 1;
                                }
                            }
                            break;
                        }
                    case 4:
                        {
                            String text = texts[42 + currentObject];
                            // The portrait is clipped to the 91 by 81 box, so a larger frame stays
                            // inside the form.
                            clip(27, 28, 91, 81);
                            drawBox(screenGraphics, 27, 28, 90, 80, 5011676, 0);
                            byte portrait = state[403];
                            if (modules[29] != null && portrait >= 0) {
                                modules[29].drawFrame(screenGraphics, portrait, 72, 108, 0, 0, 0);
                            }
                            resetClip();
                            modules[26].drawFrame(screenGraphics, 0, 120, 105, 0, 0, 0);
                            drawTextOn(screenGraphics, 2, 0, getText(312), 129, 44, 20);
                            drawTextOn(screenGraphics, 2, 1, modules[2].wrapText(text, 164), 44, 120, 20);
                            // For a non-negative product the serial label falls in 100 to 999:
                            // serial 3 gives 2997 % 900 + 100 = 397.
                            drawTextOn(screenGraphics, 1, 0,
                                    new StringBuffer().append("#").append(getSerial() * 999 % 900 + 100).toString(), 208, 197,
                                    40);
                            break;
                        }
                    case 5:
                        {
                            // objectImages values sit 467 above the matching frames in module 28.
                            int frame = objectImages[currentObject] - 467;
                            String text = texts[42 + currentObject];
                            modules[28].drawFrame(screenGraphics, frame, 120, 105, 0, 0, 0);
                            // The backslash and the character after it are cut out and the two
                            // halves joined. Module 2's shadow flag is turned on only around this
                            // one draw and switched off again afterwards.
                            int separator = text.indexOf(92);
                            String joined = new StringBuffer().append(text.substring(0, separator))
                                    .append(text.substring(separator + 2)).toString();
                            modules[2].shadow = true;
                            drawTextOn(screenGraphics, 2, 2, joined, 120, 133, 3);
                            modules[2].shadow = false;
                            break;
                        }
                    case 6:
                        {
                            String text = texts[42 + currentObject];
                            StringBuffer buffer = new StringBuffer();
                            // Type 6 puts text 313 and a blank line in front of the letter body.
                            drawLetter(screenGraphics, 120, 105, buffer.append(getText(313)).append("\n\n").append(text).toString(), 0);
                            break;
                        }
                    case 8:
                        {
                            String text = texts[42 + currentObject];
                            modules[36].drawFrame(screenGraphics, 0, 120, 105, 0, 0, 0);
                            drawTextOn(screenGraphics, 1, 0, modules[1].wrapText(text, 160), 120, 113, 3);
                            break;
                        }
                    case 9:
                        {
                            String text = texts[42 + currentObject];
                            modules[40].drawFrame(screenGraphics, 0, 120, 105, 0, 0, 0);
                            drawTextOn(screenGraphics, 1, 0, modules[1].wrapText(text, 96), 120, 139, 3);
                            break;
                        }
                    case 10:
                        drawLetter(screenGraphics, 120, 105, texts[42 + currentObject], 0);
                        break;
                    case 11:
                        {
                            String text = texts[42 + currentObject];
                            drawLetter(screenGraphics, 120, 105, text, 2);
                            break;
                        }
                    case 12:
                        {
                            String text = texts[42 + currentObject];
                            modules[38].drawFrame(screenGraphics, 0, 120, 105, 0, 0, 0);
                            // Three line breaks separate the body from the closing text 316 before
                            // the whole block is wrapped to 152 pixels.
                            StringBuffer buffer = new StringBuffer().append(text).append("\n\n\n");
                            String body = buffer.append(getText(316)).toString();
                            drawTextOn(screenGraphics, 1, 1, modules[1].wrapText(body, 152), 120, 55, 17);
                            break;
                        }
                    case 13:
                        drawLetter(screenGraphics, 120, 105, texts[42 + currentObject], 2);
                        break;
                    case 14:
                        {
                            String text = texts[42 + currentObject];
                            drawLetter(screenGraphics, 120, 105, text, 0);
                            break;
                        }
                    // Types 16, 18 and 19 switch to screens 9, 19 and 17 from inside paint and
                    // hide the OK button. For 9 and 19, promptState is set to 0 so that those
                    // screens open on their prompt.
                    case 16:
                        showButton = false;
                        setScreen(9);
                        promptState = 0;
                        break;
                    case 18:
                        showButton = false;
                        setScreen(19);
                        promptState = 0;
                        break;
                    case 19:
                        showButton = false;
                        setScreen(17);
                        // startQuiz runs only after the screen has been switched to 17.
                        startQuiz();
                        break;
                    case 20:
                        drawNotice(screenGraphics, 120, 105, texts[42 + currentObject], noticeFlag);
                        break;
                    default:
                        break;
                }
                if (showButton) {
                    // The OK button is repositioned on every use because the same sprite is drawn
                    // at other positions on screens 22 and 23.
                    okButton.x = 120;
                    okButton.y = 198;
                    okButton.paint();
                }
                // The prompt overlays the document while promptState is 0 or 1.
                if (promptState == 0 || promptState == 1) {
                    drawPrompt();
                }
            }
            if (promptState == 0) {
                drawPrompt();
            }
        } else if (screen != 5 && screen != 13 && screen != 14 && screen != 21 && screen != 25 && screen != 15 && screen != 16) {
            // Screen 17 shows either a text page (dialogMode 1) or a two-option question; at
            // dialogStep 1 only the buttons remain.
            if (screen == 17) {
                drawBackground();
                drawCaption("", false);
                if (dialogStep == 0) {
                    drawDialogBox(7, 3, dialogBoxHeight);
                    if (dialogMode == 1) {
                        modules[1].drawLines(screenGraphics, dialogText, dialogLines, 20, 9, 0, getDialogLineCount(), 20, -1);
                        drawButtons(true);
                    } else {
                        modules[1].drawLines(screenGraphics, questionText, questionLines, 20, 9, 0, 2, 20, -1);
                        drawButtons(true);
                        // The options take the two 15-pixel rows after the question's lines. A
                        // 2-line question puts them at y 39 and 54, with their arrows 3 pixels
                        // lower.
                        short lineCount = questionLines[0];
                        if (optionOrder == 0) {
                            drawText(2, 0, firstOption, 30, 9 + lineCount * 15, 20);
                            drawText(2, 0, secondOption, 30, 9 + (lineCount + 1) * 15, 20);
                        } else {
                            drawText(2, 0, secondOption, 30, 9 + lineCount * 15, 20);
                            drawText(2, 0, firstOption, 30, 9 + (lineCount + 1) * 15, 20);
                        }
                        modules[10].drawFrame(screenGraphics, 43 - arrowOffset, 21, 9 + lineCount * 15 + 3, 0, 0, 0);
                        modules[10].drawFrame(screenGraphics, 42 + arrowOffset, 21, 9 + (lineCount + 1) * 15 + 3, 0, 0, 0);
                    }
                } else if (dialogStep == 1) {
                    drawButtons(true);
                }
                // With device bit 0x200, frame 16 is added at the right edge while a text page or
                // step 1 is showing.
                if ((dialogStep == 1 || dialogMode == 1) && (deviceFlags & 0x200) != 0) {
                    modules[10].drawFrame(screenGraphics, 16, 224, 63, 0, 0, 0);
                }
                // The title caption is drawn last, over the empty caption drawn at the start.
                drawCaption(getTitle(currentObject), false);
            } else if (screen == 20) {
                drawBackground();
                drawCaption("", false);
                // Screen 20 is the avatar question. With fewer than 3 question lines the two
                // answers sit at y 39 and 54; otherwise they move one row lower, to 54 and 69.
                if (avatarStep == 0) {
                    drawDialogBox(7, 3, 2);
                    modules[1].drawLines(screenGraphics, avatarText, avatarLines, 20, 9, 0, 2, 20, -1);
                    if (avatarLines[0] < 3) {
                        drawText(2, 0, getText(250), 30, 39, 20);
                        drawText(2, 0, getText(251), 30, 54, 20);
                        modules[10].drawFrame(screenGraphics, 43 - avatarArrowOffset, 21, 42, 0, 0, 0);
                        modules[10].drawFrame(screenGraphics, 42 + avatarArrowOffset, 21, 57, 0, 0, 0);
                    } else {
                        drawText(2, 0, getText(250), 30, 54, 20);
                        drawText(2, 0, getText(251), 30, 69, 20);
                        modules[10].drawFrame(screenGraphics, 43 - avatarArrowOffset, 21, 57, 0, 0, 0);
                        modules[10].drawFrame(screenGraphics, 42 + avatarArrowOffset, 21, 72, 0, 0, 0);
                    }
                    // A negative state[65 + avatarIndex] skips the avatar. Each part's sheet gets
                    // its palette just before it is painted. Head and body share palette state[89
                    // + avatarIndex], and module 15 is given a new palette between the eyes
                    // because both eyes use it.
                    if (state[65 + avatarIndex] >= 0) {
                        modules[13].setPalette(state[89 + avatarIndex]);
                        avatarHead.paint();
                        modules[49].setPalette(state[71 + avatarIndex]);
                        avatarFace.paint();
                        modules[12].setPalette(state[89 + avatarIndex]);
                        avatarBody.paint();
                        modules[69].setPalette(state[125 + avatarIndex]);
                        avatarHair.paint();
                        modules[14].setPalette(state[137 + avatarIndex]);
                        avatarMouth.paint();
                        modules[15].setPalette(state[101 + avatarIndex]);
                        avatarLeftEye.paint();
                        modules[15].setPalette(state[113 + avatarIndex]);
                        avatarRightEye.paint();
                    }
                    if ((deviceFlags & 0x200) != 0) {
                        modules[10].drawFrame(screenGraphics, 16, 224, 63, 0, 0, 0);
                    }
                } else if ((deviceFlags & 0x40) != 0 && displayMode != 8) {
                    screenGraphics.setColor(16777215);
                    fillRect(0, 0, 320, 222);
                    redrawFlags |= 3;
                }
            } else if (screen == 9) {
                // Screen 9 opens on its prompt while promptState is 0.
                if (promptState == 0) {
                    drawPrompt();
                } else {
                    drawSubScreen();
                }
            } else if (screen == 19) {
                // Screen 19 also opens on its prompt while promptState is 0; quizState 7 then
                // shows the normal scene with buttons instead of the quiz board.
                if (promptState == 0) {
                    drawPrompt();
                } else if (quizState == 7) {
                    drawBackground();
                    drawForeground();
                    drawCaption("", false);
                    drawButtons(true);
                } else if (transitioning) {
                    drawTransition(19, questionIndex);
                } else {
                    // The quiz board: a black fill, the board background, the question number as
                    // text 958 followed by questionIndex + 1, and, while the quiz runs, a
                    // countdown of timeLeft against 5000.
                    screenGraphics.setColor(0);
                    fillRect(0, 0, 320, 222);
                    drawQuizBackground();
                    modules[10].drawFrame(screenGraphics, 10, 160, 0, 0, 0, 0);
                    if (!quizFinished) {
                        StringBuffer buffer = new StringBuffer();
                        String title = buffer.append(getText(958)).append(" ").append(questionIndex + 1).toString();
                        modules[2].setPalette(0);
                        modules[2].drawString(screenGraphics, title, 40, 10, 6, true);
                    }
                    if (!quizFinished) {
                        drawCountdown(timeLeft, 5000, 160, 18);
                    }
                    // Before the choices appear (quizPhase below 2 and questionTimer negative),
                    // only the HUD is drawn, plus the dialog in phase 1.
                    if (quizPhase < 2 && questionTimer < 0) {
                        drawQuizHud();
                        switch (quizPhase) {
                            case 1:
                                drawDialog();
                                break;
                            default:
                                break;
                        }
                    } else {
                        // quizState 0 and 4 draw the choices with no selection; 1 to 3 mark
                        // selectedChoice; 5 and 6 show the next button instead.
                        switch (quizState) {
                            case 0:
                            case 4:
                                drawChoices(choiceCount, 140, -1, showLabels);
                                break;
                            case 1:
                            case 2:
                                drawChoices(choiceCount, 140, selectedChoice, showLabels);
                                break;
                            case 3:
                                drawChoices(choiceCount, 140, selectedChoice, showLabels);
                                if (selectedChoice != highlightedChoice) {
                                    // redraw the highlighted choice on top of the others
                                    int icon = choiceIcons[highlightedChoice];
                                    String label = choiceLabels[highlightedChoice];
                                    int choice = highlightedChoice;
                                    int centerX = choicesX + getChoiceX(highlightedChoice);
                                    int centerY = 140 + getChoiceY(highlightedChoice);
                                    // Frame 14 is used when labels are shown and frame 10 when
                                    // they are not; the icon is centred on the tile either way.
                                    int frame = showLabels ? 14 : 10;
                                    boolean withLabel = showLabels;
                                    choiceSheet.drawFrame(screenGraphics, frame, centerX, centerY, 0, 0, 0);
                                    if (withLabel) {
                                        modules[33].drawFrame(screenGraphics, icon, centerX - modules[33].getFrameWidth(icon) / 2,
                                                centerY - modules[33].getFrameHeight(icon) / 2, 0, 0, 0);
                                        modules[1].drawString(screenGraphics, label, centerX, centerY + 15, 3, true);
                                    } else {
                                        modules[33].drawFrame(screenGraphics, icon, centerX - modules[33].getFrameWidth(icon) / 2,
                                                centerY - modules[33].getFrameHeight(icon) / 2, 0, 0, 0);
                                    }
                                    modules[2].setPalette(1);
                                    // The letter comes from the choice index (choice 0 gives "A.",
                                    // choice 2 gives "C.") and is placed 8 pixels in from the
                                    // tile's top-left corner.
                                    String letter = new StringBuffer().append("").append((char) (choice + 65)).append(".")
                                            .toString();
                                    modules[2].drawString(screenGraphics, letter, centerX - choiceSheet.getFrameWidth(frame) / 2 + 8,
                                            centerY - choiceSheet.getFrameHeight(frame) / 2 + 8, 20, true);
                                }
                                break;
                            case 5:
                            case 6:
                                if (!quizFinished) {
                                    nextButton.paint();
                                }
                                break;
                            default:
                                break;
                        }
                        // quizMessage is split to 310 pixels after loadFont(2) and drawn across
                        // the board, then the HUD is drawn over it again.
                        if (quizMessage != null) {
                            loadFont(2);
                            modules[2].setPalette(0);
                            short[] lines = modules[2].splitLines(quizMessage, 310);
                            modules[2].drawLines(screenGraphics, quizMessage, lines, 160, 56, 0, 3, 3, -1);
                        }
                        drawQuizHud();
                    }
                }
            } else if (screen == 10) {
                drawInventory();
            } else if (screen == 24) {
                drawArchive();
            } else if (screen == 11) {
                drawStatus();
            } else if (screen == 22) {
                drawMenuBackground();
                screenGraphics.setColor(2111311);
                fillRect(8, 40, 225, 60);
                levelPreview.x = 120;
                levelPreview.y = 65;
                levelPreview.paint();
                drawText(2, 1, getText(199), 120, 20, 17);
                StringBuffer buffer = new StringBuffer();
                drawText(2, 1, buffer.append(getText(200)).append("  ").append(level + 1).append(" :").toString(), 120, 110, 17);
                drawText(2, 1, getText(159 + level), 120, 124, 17);
                try {
                    drawTextBox(2, 1, getText(180 + (level - 1)), 120, 150, 17, 180);
                } catch (Exception e) {}
                resetClip();
                okButton.x = 120;
                okButton.y = 207;
                okButton.paint();
            } else if (screen == 23) {
                drawMenuBackground();
                screenGraphics.setColor(2111311);
                fillRect(8, 22, 225, 141);
                // The level picture sprite is created on first use, set to animation 1 at the
                // centre of the box, and then kept.
                if (levelPicture == null) {
                    (levelPicture = new Sprite(modules[42], 0, 0)).setAnimation(1, 1);
                    levelPicture.x = 120;
                    levelPicture.y = 124;
                }
                levelPicture.paint();
                drawText(2, 1, getText(267), 120, 7, 17);
                // Bonus levels use the fixed texts 279 and 290 in place of the per-level texts 269
                // + level - 1 and 280 + level - 1.
                if (!bonusLevel) {
                    drawText(2, 1, getText(269 + level - 1), 120, 151, 17);
                } else {
                    drawText(2, 1, getText(279), 120, 151, 17);
                }
                drawText(2, 1, getText(268), 12, 164, 20);
                try {
                    if (!bonusLevel) {
                        drawTextBox(2, 1, getText(280 + level - 1), 12, 176, 20, 215);
                    } else {
                        drawTextBox(2, 1, getText(290), 12, 176, 20, 215);
                    }
                } catch (Exception e) {}
                resetClip();
                okButton.x = 120;
                okButton.y = 207;
                okButton.paint();
            } else if (screen == 12) {
                drawSettings();
            } else if (screen == 26) {
                drawGallery();
            } else if (screen == 27) {
                PopupScreen.draw(screenGraphics);
            }
        } else {
            // Menu pages: when clearBackground is set, the clip is reset to the whole screen and
            // filled before the background is drawn.
            if (clearBackground) {
                screenGraphics.setClip(0, 0, 320, 222);
                screenGraphics.fillRect(0, 0, 320, 222);
                drawBackground();
            }
            // With no slide running, the current page is drawn, then dimmed by a translucent fill
            // beneath any open dialog.
            if (slideDirection == 0) {
                drawMenuBackground();
                switch (page) {
                    case 0:
                        drawTitlePage();
                        break;
                    case 1:
                        drawStoryPage();
                        break;
                    case 2:
                        drawHelpPage();
                        break;
                    case 4:
                        drawRecordsPage();
                        break;
                    case 5:
                        drawAboutPage();
                        break;
                    case 6:
                        drawSoundPage();
                        break;
                    case 7:
                        drawLanguagePage();
                        break;
                    default:
                        break;
                }
                if (hasDialog()) {
                    fillColor = -1442840576;
                    fillTranslucent(0, 0, 320, 222);
                    drawDialog();
                }
            } else {
                if (previousPage > -1) {
                    drawMenuBackground();
                }
                // translate is cumulative, so translate(-getTranslateX(), 0) returns x to 0 before
                // each new offset. With direction 1 and slideOffset 80, the old page is drawn 80
                // pixels right and the new one at -240, together filling the 320-pixel width.
                if (slideDirection != 0) {
                    // slide the previous page out and the next page in
                    drawPageFrame();
                    screenGraphics.translate(slideDirection * slideOffset, 0);
                    switch (previousPage) {
                        case 0:
                            drawTitlePage();
                            break;
                        case 1:
                            drawStoryPage();
                            break;
                        case 2:
                            drawHelpPage();
                            break;
                        case 4:
                            drawRecordsPage();
                            break;
                        case 5:
                            drawAboutPage();
                            break;
                        case 6:
                            drawSoundPage();
                            break;
                        case 7:
                            drawLanguagePage();
                            break;
                        default:
                            break;
                    }
                    screenGraphics.translate(0 - screenGraphics.getTranslateX(), 0);
                    screenGraphics.translate(slideDirection * (-1 * (320 - slideOffset)), 0);
                    // With no previous page, the menu background is drawn at the incoming page's
                    // offset, so it slides in along with that page.
                    if (previousPage == -1) {
                        drawMenuBackground();
                    }
                    screenGraphics.translate(0 - screenGraphics.getTranslateX(), 0);
                    drawPageFrame();
                    screenGraphics.translate(slideDirection * (-1 * (320 - slideOffset)), 0);
                    switch (nextPage) {
                        case 0:
                            drawTitlePage();
                            break;
                        case 1:
                            drawStoryPage();
                            break;
                        case 2:
                            drawHelpPage();
                            break;
                        case 4:
                            drawRecordsPage();
                            break;
                        case 5:
                            drawAboutPage();
                            break;
                        case 6:
                            drawSoundPage();
                            break;
                        case 7:
                            drawLanguagePage();
                            break;
                        default:
                            break;
                    }
                    // Frame 83 slides in with the new page when there was no previous page;
                    // otherwise it is drawn at rest after the translation is cleared.
                    if (previousPage == -1) {
                        modules[5].drawFrame(screenGraphics, 83, 160, 111, 0, 0, 0);
                    }
                    screenGraphics.translate(0 - screenGraphics.getTranslateX(), 0);
                }
                resetClip();
                screenGraphics.setColor(0);
                fillRect(0, 307, 320, -85);
                if (previousPage > -1) {
                    modules[5].drawFrame(screenGraphics, 83, 160, 111, 0, 0, 0);
                }
            }
            // At rest, pages 0, 6 and 7 also get frame 83.
            if (slideDirection == 0 && (page == 0 || page == 6 || page == 7)) {
                modules[5].drawFrame(screenGraphics, 83, 160, 111, 0, 0, 0);
            }
            resetClip();
        }
        // The foreground, pointer and top layer cover every screen except 8, 9, 10, 12, 18, 19, 26
        // and 27.
        if (screen != 12 && screen != 18 && screen != 9 && screen != 8 && screen != 19 && screen != 10 && screen != 26 && screen != 27) {
            drawForeground();
            // The pointer is skipped at x 330, which lies right of the 320-pixel width the
            // full-screen fills use.
            if (pointerSprite.x != 330) {
                pointerSprite.paint();
            }
            drawTopLayer();
        }
    }
}
