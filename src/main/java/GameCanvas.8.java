/*
 * Part of the game's main canvas. It draws the speech dialog with a timed character reveal, moves
 * an on-screen pointer with direction keys, tests what lies under that pointer (scene objects,
 * hotspots, buttons), and runs a game clock that wraps every week and carries an alarm. All state
 * is static and shared, so the canvas acts as one instance. Each frame, updateCursor reads key
 * state and frameTime, moves cursorX/cursorY, asks the hit tests what is beneath, and switches the
 * pointer animation. The hit tests leave their rectangle in the shared hitRect, which
 * snapCursorToHitRect reads, so a test must run before a snap in the same frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements Runnable; the members shown are all static helpers working on the
 * shared fields below.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int tickCount;
    private static boolean paused;
    private static boolean repaintNeeded;
    private static int menuIndex;
    private static int menuSize;
    private static int scrollX;
    private static int scrollY;
    private static boolean soundEnabled;
    private static boolean vibraEnabled;
    private static boolean keysLocked;
    private static boolean loading;
    private static int loadStep;
    private static byte[] resourceBytes;
    private static int resourcePos;
    private static int screenWidth;
    private static int screenHeight;
    private static int originX;
    private static int originY;
    private static String[] strings;
    private static int[] stringOffsets;
    private static int[] savedInts;
    private static int[] settingValues;
    private static int[] scoreValues;
    private static boolean demoMode;
    private static boolean tutorialMode;
    private static boolean hintMode;
    private static int fillMode;
    private static int soundId;
    /**
     * Line start offsets into the current dialog text; counting and drawing both take a window of
     * them beginning at dialogFirstLine.
     */
    private static short[] dialogLineStarts;
    private static boolean dialogHidden;
    private static int dialogFirstLine;
    private static int dialogIndex;
    private static byte[] dialogPositions;
    private static byte[] dialogStyles;
    private static String[] dialogTexts;
    private static int[] dialogColors;
    /**
     * Leftover milliseconds not yet turned into revealed characters, always below 20 after
     * drawDialog runs.
     */
    private static int revealTime;
    /**
     * Number of characters shown so far; -1 means the whole text is shown and the reveal is over.
     */
    private static int revealedChars;
    private static SpriteInstance cursor;
    // cursor position in 24.8 fixed point
    private static int cursorX;
    private static int cursorY;
    /**
     * Current pointer speed in the same 1/256-pixel units as cursorX, added once per frame.
     */
    private static int cursorSpeed;
    private static int cursorMaxSpeed;
    private static int cursorDirection;
    /**
     * Clamp limits in fixed point: index 0 and 2 bound x, 1 and 3 bound y, all inclusive.
     */
    private static int[] cursorBounds;
    private static boolean cursorEnabled;
    /**
     * In the menu column, 0 means free movement and 1 means stepping between items by key;
     * elsewhere, 1 means a snap toward the hovered target may still happen.
     */
    private static int cursorMode;
    // game time in milliseconds within one week
    private static int gameTime;
    /**
     * Absolute game time at which the alarm is due; 0 or less means no alarm, since isTimePassed
     * rejects such values.
     */
    private static int alarmTime;
    private static int clockPopupTimer;
    private static int clockPopupFrame;
    private static int timeShiftTimer;
    private static int timeShiftFrame;
    /**
     * Bitmask; setAlarm sets bits 1 and 2, and they are tested and cleared one by one through
     * hasAlarmFlag and clearAlarmFlags.
     */
    private static int alarmFlags;
    private static SpriteInstance timeShiftSprite;
    private static int timeShiftHours;
    private static int[] eventValues;
    // hotspots as groups of five shorts: x, y, width, height, extra
    private static short[] hotspots;
    private static byte[] stateBytes;
    private static Image[] images;
    private static byte[] keyQueue;
    private static short[] layoutData;
    private static short[] layoutX;
    private static short[] layoutY;
    private static int hoveredObject;
    private static SpriteInstance selectionMarker;
    private static SpriteInstance[] sceneObjects;
    private static int focusedObject;
    private static boolean anyObjectUsable;
    private static SpriteInstance rightPortrait;
    private static int rightPortraitState;
    private static SpriteInstance closeButton;
    private static boolean closeButtonVisible;
    private static boolean leftPortraitShown;
    private static int roomId;
    private static int selectedMenuItem;
    private static SpriteInstance menuHighlight;
    private static boolean cutsceneRunning;
    private static SpriteInstance leftPortrait;
    private static SpriteInstance backButton;
    private static int leftPortraitState;
    private static int dirtyFlags;
    private static Sprite[] sprites;
    /**
     * Shared rectangle as left, top, right, bottom, inclusive on all sides; every hit test
     * overwrites it.
     */
    private static int[] hitRect;
    private static int[] moduleRect;
    /**
     * Keeps the first coarse hit from findObjectAtCursor so it can be put back into hitRect if no
     * finer test succeeds.
     */
    private static int[] savedHitRect;
    private static int screenId;
    public static Graphics graphics = null;
    /**
     * Milliseconds since the previous frame, used by the reveal timer and sprite updates.
     */
    private static int frameTime;
    private static int dialogFlags;

    /**
     * Draws the current dialog each frame and advances its typewriter reveal. Nothing is drawn
     * while no dialog is shown or while it is hidden.
     */
    private static void drawDialog() {
        byte style = dialogStyles[dialogIndex];
        if (isDialogShown() && !dialogHidden) {
            if (isDialogShown() && !dialogHidden && revealedChars != -1) {
                // reveal one character every 20 ms
                int steps = (revealTime += frameTime) / 20;
                revealTime %= 20;
                revealedChars += steps;
                // An empty text counts as zero characters, so its reveal ends as soon as the count
                // passes zero and isRevealDone agrees.
                int totalChars = dialogTexts[dialogIndex].length() > 0
                        ? Sprite.countChars(dialogLineStarts, dialogFirstLine, getDialogLineCount()) : 0;
                // Ending the reveal sets -1 so this block is skipped from then on. A portrait in
                // state 1 starts its entry animation (1 left, 4 right) once. A portrait already in
                // animation 2 or 5 moves on to 3 or 6 and triggers onPortraitHidden.
                if (revealedChars > totalChars && isRevealDone()) {
                    revealedChars = -1;
                    if (leftPortraitState == 1) {
                        leftPortrait.setAnimation(1, 1);
                        leftPortrait.x = 0;
                        leftPortrait.y = 210;
                        leftPortraitState = 0;
                        playSound(2);
                        leftPortraitShown = true;
                    } else if (leftPortraitState == 0 && leftPortrait != null && leftPortrait.animation == 2) {
                        leftPortrait.setAnimation(3, 1);
                        onPortraitHidden();
                    }
                    if (rightPortraitState == 1) {
                        rightPortrait.setAnimation(4, 1);
                        rightPortraitState = 0;
                        playSound(2);
                    } else if (rightPortraitState == 0 && rightPortrait != null && rightPortrait.animation == 5) {
                        rightPortrait.setAnimation(6, 1);
                        onPortraitHidden();
                    }
                }
            }
            int lineCount = getDialogLineCount();
            int top;
            // The vertical placement comes from the dialog position code: 5 gives top 78, 7 gives
            // top 36, any other code gives 3. The same code indexes dialogColors, so that array
            // needs an entry for every code used.
            switch (dialogPositions[dialogIndex]) {
                case 5:
                    top = 78;
                    break;
                case 7:
                    top = 36;
                    break;
                default:
                    top = 3;
                    break;
            }
            int color = dialogColors[dialogPositions[dialogIndex]];
            // A positive style draws frame style-1 of sprite 56 instead of a box, always at y 3.
            // The text still uses top, so it lines up only when top is 3.
            if (style > 0) {
                // Screens 9, 10 and 19 shift the whole dialog right: the box moves from x 7 to 47,
                // the text from x 22 to 50, and the indicator is placed inside the box.
                if (screenId != 9 && screenId != 10 && screenId != 19) {
                    drawDialogSprite(7, 3, style);
                } else {
                    drawDialogSprite(47, 3, style);
                }
            } else {
                if (screenId != 9 && screenId != 10 && screenId != 19) {
                    drawDialogBox(7, top, 226, 55, color);
                } else {
                    drawDialogBox(47, top, 226, 55, color);
                }
                // A nonzero style here adds a speech tail under the box: the triangle is filled in
                // the box color, then outlined in black on two sides so it merges with the box
                // edge.
                if (style != 0) {
                    // speech pointer below the box
                    int edgeX;
                    int cornerX;
                    if (style == 2) {
                        edgeX = 197;
                        cornerX = 185;
                    } else {
                        edgeX = 123;
                        cornerX = 135;
                    }
                    graphics.setColor(color);
                    graphics.fillTriangle(edgeX, 58, cornerX, 58, edgeX, 72);
                    graphics.setColor(0);
                    drawLine(edgeX, 58, edgeX, 72);
                    drawLine(cornerX, 58, edgeX, 72);
                }
            }
            String text = dialogTexts[dialogIndex];
            setFont(1);
            sprites[1].setPalette(0);
            // Passing revealedChars limits the text drawn to the characters revealed so far; -1
            // draws every line in the window.
            if (revealedChars != -1) {
                if (screenId != 9 && screenId != 10 && screenId != 19) {
                    sprites[1].drawText(graphics, text, dialogLineStarts, 22, top + 6, dialogFirstLine, lineCount, 20, revealedChars);
                } else {
                    sprites[1].drawText(graphics, text, dialogLineStarts, 50, top + 6, dialogFirstLine, lineCount, 20, revealedChars);
                }
            } else if (screenId != 9 && screenId != 10 && screenId != 19) {
                sprites[1].drawText(graphics, text, dialogLineStarts, 22, top + 6, dialogFirstLine, lineCount, 20, -1);
            } else {
                sprites[1].drawText(graphics, text, dialogLineStarts, 50, top + 6, dialogFirstLine, lineCount, 20, -1);
            }
            // "more text" indicator
            if ((dialogFlags & 0x200) != 0) {
                if (screenId == 9 || screenId == 10 || screenId == 19) {
                    sprites[10].paintFrame(graphics, 16, 264, top + 55 - 11, 0, 0, 0);
                    return;
                }
                sprites[10].paintFrame(graphics, 16, 224, top + 55 + 5, 0, 0, 0);
            }
        }
    }

    private static void drawDialogSprite(int x, int y, int style) {
        sprites[56].paintFrame(graphics, style - 1, x, 3, 0, 0, 0);
    }

    /**
     * Fills the interior inset by one pixel, resets fillMode to 0, then draws the black rounded
     * outline last so the fill cannot cover it.
     */
    private static void drawDialogBox(int x, int y, int width, int height, int color) {
        setFillColors(255, -436207616, color);
        fillDialogArea(x + 1, y + 1, width - 1, height - 1);
        fillMode = 0;
        graphics.setColor(0);
        graphics.drawRoundRect(x, y, width, height, 8, 8);
    }

    /**
     * Moves the pointer once per frame with acceleration, in 1/256-pixel units. From rest the
     * first moving frame gives 256, which is raised to the 512 floor, so 2 px. Each later frame
     * adds 256 (1 px) up to cursorMaxSpeed, or up to 2304 (9 px) while a menu item is selected. On
     * release, speed drops by 2816, or 5632 with a selection, so the pointer stops within a frame
     * or two.
     */
    private static void updateCursor() {
        // Zeroing the speed here stops leftover momentum from carrying over when the pointer
        // becomes active again.
        if (!isCursorActive()) {
            cursorSpeed = 0;
            return;
        }
        int pressed;
        // Key codes 11 and 5 are handled alike: pressing either sends the command through
        // handleCommandKey.
        if ((pressed = getPressedKey()) == 11 || pressed == 5) {
            handleCommandKey(1, 12, false);
        }
        int held = getHeldKey();
        boolean moving = false;
        boolean menuSelected = selectedMenuItem != -1;
        // In the menu column (x at least 250), direction keys move between items instead of moving
        // freely, so vertical motion is blocked there except on screens 18 and 8.
        boolean verticalAllowed = !(isCursorInMenu() && screenId != 18 && screenId != 8);
        if (held == -1) {
            if ((cursorSpeed -= menuSelected ? 5632 : 2816) <= 0) {
                cursorSpeed = 0;
                cursorDirection = -1;
            }
        } else if (held == 11 || held == 5) {
            cursorSpeed = 0;
            cursorDirection = -1;
            if (selectedMenuItem != 0) {
                cursor.setAnimation(7, 1);
            }
        } else if (moving = held >= 7 && held <= 15 || held == 3 || held == 4 || held == 1 || held == 2) {
            // diagonals from two held directions
            if (isKeyDown(3) && isKeyDown(1)) {
                cursorDirection = 7;
            } else if (isKeyDown(3) && isKeyDown(2)) {
                cursorDirection = 13;
            } else if (isKeyDown(4) && isKeyDown(1)) {
                cursorDirection = 9;
            } else if (isKeyDown(4) && isKeyDown(2)) {
                cursorDirection = 15;
            } else {
                cursorDirection = held;
            }
        } else {
            cursorDirection = -1;
        }
        if (moving) {
            int maxSpeed = menuSelected ? 2304 : cursorMaxSpeed;
            // Example: speed 2200 with a menu selection gives min(2304, 2456) = 2304; the next
            // line then lifts any result below 512 up to 512.
            cursorSpeed = maxSpeed < cursorSpeed + 256 ? maxSpeed : cursorSpeed + 256;
            cursorSpeed = 512 > cursorSpeed ? 512 : cursorSpeed;
        }
        int dx = 0;
        int dy = 0;
        if (verticalAllowed && (cursorDirection == 8 || cursorDirection == 1)) {
            dy = -cursorSpeed;
        } else if (verticalAllowed && (cursorDirection == 14 || cursorDirection == 2)) {
            dy = cursorSpeed;
        }
        if (cursorDirection != 10 && cursorDirection != 3) {
            if (cursorDirection == 12 || cursorDirection == 4) {
                dx = cursorSpeed;
            }
        } else {
            dx = -cursorSpeed;
        }
        // Diagonals set both axes to the full speed, so diagonal motion is faster than straight
        // motion. They also ignore verticalAllowed.
        if (cursorDirection == 7) {
            dx = -cursorSpeed;
            dy = -cursorSpeed;
        } else if (cursorDirection == 9) {
            dx = cursorSpeed;
            dy = -cursorSpeed;
        } else if (cursorDirection == 13) {
            dx = -cursorSpeed;
            dy = cursorSpeed;
        } else if (cursorDirection == 15) {
            dx = cursorSpeed;
            dy = cursorSpeed;
        }
        cursorX += dx;
        cursorY += dy;
        // Clamping after the move keeps the pointer inside cursorBounds whatever speed was
        // applied.
        cursorX = cursorBounds[0] > cursorX ? cursorBounds[0] : cursorX;
        cursorX = cursorBounds[2] < cursorX ? cursorBounds[2] : cursorX;
        cursorY = cursorBounds[1] > cursorY ? cursorBounds[1] : cursorY;
        cursorY = cursorBounds[3] < cursorY ? cursorBounds[3] : cursorY;
        // The branches below choose the hover target and animation by region: the right-hand panel
        // (x at least 240), zone screens, panel screens, or the scene.
        if (isCursorInPanel()) {
            if (isCursorInMenu() && screenId != 18 && screenId != 8) {
                if (cursorMode == 0) {
                    // pick the menu item nearest to the cursor
                    int nearest;
                    if (isCursorActive() && isCursorInPanel() && sprites[10] != null) {
                        int bestDistance = 9999;
                        int best = -1;
                        int y = fromFixed(cursorY);
                        int itemHeight = sprites[10].getFrameHeight(1);
                        int itemY = 60;
                        for (int i = 0; i < 3; i++) {
                            int distance;
                            if ((distance = y - itemY < 0 ? -(y - itemY) : y - itemY) < bestDistance) {
                                best = i;
                                bestDistance = distance;
                            }
                            itemY += itemHeight + 10;
                        }
                        nearest = best;
                    } else {
                        nearest = -1;
                    }
                    if (nearest >= 0) {
                        // Finding an item switches to mode 1, where keys step between items and
                        // the pointer jumps onto each one.
                        cursorMode = 1;
                        menuHighlight.setAnimation(nearest, 1, true);
                        moveCursorToMenuItem(nearest);
                    }
                    selectedMenuItem = nearest;
                } else {
                    int key = getPressedKey();
                    boolean up = key == 8 || key == 1;
                    boolean down = key == 14 || key == 2;
                    if (!up && !down) {
                        int last;
                        // Any key other than 11 or 5 drops back to free movement.
                        if ((last = getLastKey()) != -1 && last != 11 && last != 5) {
                            cursorMode = 0;
                        }
                    } else {
                        int item = selectedMenuItem;
                        if (up) {
                            // Adding 2 modulo 3 steps up with wraparound (item 0 goes to 2);
                            // adding 1 steps down (item 2 goes to 0).
                            item = (item + 2) % 3;
                        }
                        if (down) {
                            item = (item + 1) % 3;
                        }
                        selectedMenuItem = item;
                        menuHighlight.setAnimation(selectedMenuItem, 1, true);
                        moveCursorToMenuItem(selectedMenuItem);
                    }
                }
            } else {
                cursorMode = 0;
                selectedMenuItem = -1;
            }
            if (cursor.animation == 12 || cursor.animation == 13) {
                cursor.setAnimation(6, 1);
            }
            // In the panel no scene object can be hovered, so hover animations 12 and 13 go back
            // to 6.
            hoveredObject = -1;
        } else if (isZoneScreen()) {
            int hotspot = findHotspot(fromFixed(cursorX), fromFixed(cursorY));
            if (isCursorOnBackButton()) {
                // The snap runs only in mode 1 and then clears it, so the pointer is pulled once
                // each time it enters the button. It uses the hitRect that isCursorOnBackButton
                // has just filled.
                if (cursorMode == 1) {
                    snapCursorToHitRect(false);
                    cursorMode = 0;
                }
                if (cursor.animation == 6 || cursor.isAnimationFinished()) {
                    cursor.setAnimation(13, 1);
                }
            } else if (hotspot == 0 && isEventDone(3) || hotspot == 1 && isEventDone(5)
                    || hotspot == 2 && isEventDone(8) || hotspot == 3 && isEventDone(10)) {
                if (cursor.animation == 6 || cursor.isAnimationFinished()) {
                    cursor.setAnimation(13, 1);
                }
            } else {
                cursorMode = 1;
                if (cursor.isAnimationFinished()) {
                    cursor.setAnimation(6, 1);
                }
            }
        } else if (isPanelScreen()) {
            if (isCursorOnCloseButton()) {
                if (cursorMode == 1) {
                    snapCursorToHitRect(false);
                    cursorMode = 0;
                }
                if (cursor.animation == 6 || cursor.isAnimationFinished()) {
                    cursor.setAnimation(13, 1);
                }
            } else {
                cursorMode = 1;
                if (cursor.isAnimationFinished()) {
                    cursor.setAnimation(6, 1);
                }
            }
        } else {
            // Scene objects take priority over hotspots. An object is not highlighted on screens
            // 18 and 8, nor when it is the one stored in stateBytes[58] while an item is selected
            // and no object is usable.
            hoveredObject = findObjectAtCursor();
            if (screenId != 18 && screenId != 8 && hoveredObject != -1
                    && (!isItemSelected() || stateBytes[58] != hoveredObject || anyObjectUsable)) {
                // Snapping waits until no key is held, so the pointer settles onto an object only
                // after the player lets go. Passing true cancels the snap if the new point falls
                // on a different object.
                if (getHeldKey() == -1 && cursorMode == 1) {
                    snapCursorToHitRect(true);
                    cursorMode = 0;
                }
                if (cursor.animation == 6 || cursor.isAnimationFinished()) {
                    cursor.setAnimation(13, 1);
                }
            } else if (hoveredObject == -1) {
                int hotspot;
                if ((hotspot = findHotspot(fromFixed(cursorX), fromFixed(cursorY))) >= 0) {
                    if (cursor.animation == 6 || cursor.isAnimationFinished()) {
                        // Hotspot highlight rules by screen: ordinary screens highlight any
                        // hotspot; restricted screens only hotspot 0, or hotspot 1 in room 12;
                        // panel screens only hotspot 2.
                        if (!isPanelScreen() && !isRestrictedScreen()) {
                            cursor.setAnimation(13, 1);
                        } else if (isRestrictedScreen()) {
                            if (hotspot == 0 || hotspot == 1 && roomId == 12) {
                                cursor.setAnimation(13, 1);
                            }
                        } else if (isPanelScreen() && hotspot == 2) {
                            cursor.setAnimation(13, 1);
                        }
                    }
                } else if (cursor.animation == 12 || cursor.animation == 13) {
                    cursor.setAnimation(6, 1);
                }
            }
            // Leaving every object re-arms the snap for the next object the pointer reaches.
            if (screenId != 18 && screenId != 8 && hoveredObject == -1) {
                cursorMode = 1;
            }
            selectedMenuItem = -1;
        }
        if ((hoveredObject != -1 || isCursorInPanel()) && cursor.animation == 12) {
            cursor.setAnimation(6, 1);
        }
        int screenX = fromFixed(cursorX);
        int screenY = fromFixed(cursorY);
        cursor.x = screenX;
        cursor.y = screenY;
        // While animation 7 plays, holding 11 or 5 keeps it on frame 0. If either key was the last
        // one seen, the animation restarts. Otherwise it advances normally.
        if (cursor.animation == 7) {
            if (!isKeyDown(11) && !isKeyDown(5)) {
                if (getLastKey() != 11 && getLastKey() != 5) {
                    cursor.update(frameTime);
                    return;
                }
                cursor.setAnimation(7, 1, true);
                return;
            }
            cursor.setFrame(0);
            return;
        }
        cursor.update(frameTime);
    }

    /**
     * The pointer works on screen 0 only with no visible dialog, no cutscene and stateBytes[401]
     * at zero. On screens 18 and 8 it only has to be enabled.
     */
    private static boolean isCursorActive() {
        if (cursorEnabled && (!isDialogShown() || dialogHidden) && screenId == 0 && !cutsceneRunning && stateBytes[401] == 0
                || cursorEnabled && screenId == 18 || cursorEnabled && screenId == 8) {
            return true;
        }
        return false;
    }

    private static boolean isCursorInPanel() {
        if (fromFixed(cursorX) >= 240) {
            return true;
        }
        return false;
    }

    private static boolean isCursorInMenu() {
        if (fromFixed(cursorX) >= 250) {
            return true;
        }
        return false;
    }

    /**
     * The scene area is x from 0 up to but not including 240, so it borders the panel column with
     * no overlap.
     */
    private static boolean isCursorInScene() {
        int x;
        if ((x = fromFixed(cursorX)) >= 0 && x < 240) {
            return true;
        }
        return false;
    }

    /**
     * 71680 is 280 shifted left by 8, so the pointer goes to x 280. The y formula matches the item
     * spacing in updateCursor's nearest-item search, which will then find this same item.
     */
    private static void moveCursorToMenuItem(int item) {
        if (item >= 0 && item < 3) {
            cursorX = 71680;
            cursorY = (60 + item * (10 + sprites[10].getFrameHeight(1))) << 8;
            int screenX = fromFixed(cursorX);
            int screenY = fromFixed(cursorY);
            cursor.x = screenX;
            cursor.y = screenY;
        }
    }

    /**
     * Animation 0 counts as a hidden button. On a hit, hitRect keeps the button's bounds for a
     * following snapCursorToHitRect.
     */
    private static boolean isCursorOnBackButton() {
        if (backButton != null && backButton.animation != 0 && isCursorActive() && isCursorInScene()) {
            int x = fromFixed(cursorX);
            int y = fromFixed(cursorY);
            sprites[41].getFrameBounds(hitRect, backButton.animation, 0, backButton.x, backButton.y, 0);
            if (x >= hitRect[0] && x <= hitRect[2] && y >= hitRect[1] && y <= hitRect[3]) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isCursorOnCloseButton() {
        if (closeButtonVisible && closeButton != null && isCursorActive() && isCursorInScene()) {
            int x = fromFixed(cursorX);
            int y = fromFixed(cursorY);
            sprites[66].getFrameBounds(hitRect, closeButton.animation, 0, closeButton.x, closeButton.y, 0);
            if (x >= hitRect[0] && x <= hitRect[2] && y >= hitRect[1] && y <= hitRect[3]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the topmost object under the pointer, or -1. The draw-order list at stateBytes[365]
     * holds stateBytes[37] + stateBytes[38] entries, but only entries below stateBytes[37] are
     * objects. Walking it backwards lets later-drawn objects win. An object with hit boxes counts
     * on its box alone. Otherwise the frame bounds give a coarse hit, and the frame's modules
     * decide a precise one.
     */
    private static int findObjectAtCursor() {
        byte found = -1;
        if (isCursorActive() && isCursorInScene()) {
            int x = fromFixed(cursorX);
            int y = fromFixed(cursorY);
            // topmost objects first
            for (int i = stateBytes[37] + stateBytes[38] - 1; i >= 0; i--) {
                byte object;
                if ((object = stateBytes[i + 365]) < stateBytes[37] && sceneObjects[object] != null) {
                    Sprite sprite = sceneObjects[object].sprite;
                    int animation = sceneObjects[object].animation;
                    byte flags = stateBytes[object + 51];
                    boolean hasHitBoxes;
                    if (hasHitBoxes = sprite.getHitBoxCount(sprite.getFrameIndex(animation, 0)) > 0) {
                        // The hit box comes back as offset and size. Example: box 4, 6, 10, 20 on
                        // an object at (100, 50) becomes the corners 104, 56, 114, 76.
                        sprite.getHitBox(animation, 0, 0, hitRect, flags, true);
                        hitRect[0] += sceneObjects[object].x;
                        hitRect[1] += sceneObjects[object].y;
                        hitRect[2] += hitRect[0];
                        hitRect[3] += hitRect[1];
                    } else {
                        sprite.getFrameBounds(hitRect, animation, 0, sceneObjects[object].x, sceneObjects[object].y, flags);
                    }
                    if (x >= hitRect[0] && x <= hitRect[2] && y >= hitRect[1] && y <= hitRect[3]) {
                        if (hasHitBoxes) {
                            return object;
                        }
                        // The first coarse hit is kept as a fallback along with its rectangle,
                        // since a later, lower object may still have a module under the pointer.
                        if (found == -1) {
                            found = object;
                            copyInts(hitRect, 0, savedHitRect, 0, 4);
                        }
                        // inside the bounds: test each part of the frame
                        int frame = sprite.getFrameIndex(animation, 0);
                        int partCount = sprite.getModuleCount(frame);
                        int top = hitRect[1] - sprite.getFrameOffsetY(frame);
                        int left;
                        // Flag bit 1 mirrors the frame, so the module origin is measured from the
                        // right edge instead of the left.
                        if ((flags & 1) != 0) {
                            left = hitRect[2] + sprite.getFrameOffsetX(frame);
                        } else {
                            left = hitRect[0] - sprite.getFrameOffsetX(frame);
                        }
                        for (int part = 0; part < partCount; part++) {
                            sprite.getModuleBounds(moduleRect, frame, part, left, top, flags);
                            if (x >= moduleRect[0] && x <= moduleRect[2] && y >= moduleRect[1] && y <= moduleRect[3]) {
                                return object;
                            }
                        }
                    }
                }
            }
        }
        // When only the fallback matched, hitRect is restored to that object's bounds so a caller
        // snapping to it sees the right rectangle.
        if (found != -1) {
            copyInts(savedHitRect, 0, hitRect, 0, 4);
        }
        return found;
    }

    /**
     * Each hotspot takes five shorts. Groups are scanned from the last, so later entries win where
     * hotspots overlap. Right and bottom edges are exclusive here, unlike the inclusive hitRect
     * tests.
     */
    private static int findHotspot(int x, int y) {
        if (hotspots == null) {
            return -1;
        }
        int result = -1;
        for (int i = hotspots.length - 5; i >= 0; i -= 5) {
            if (x >= hotspots[i] && x < hotspots[i] + hotspots[i + 2] && y >= hotspots[i + 1] && y < hotspots[i + 1] + hotspots[i + 3]) {
                result = i / 5;
                break;
            }
        }
        return result;
    }

    /**
     * Moves the pointer toward the centre of hitRect but at most 20 px along each axis. Example:
     * pointer x 100 and centre 150 is a distance of 50, so 30 is taken off and the pointer lands
     * at 120. Speed is zeroed so the snap is not undone by momentum.
     */
    private static void snapCursorToHitRect(boolean keepOnObject) {
        int x = fromFixed(cursorX);
        int y = fromFixed(cursorY);
        int centerX = hitRect[0] + (hitRect[2] - hitRect[0]) / 2;
        int centerY = hitRect[1] + (hitRect[3] - hitRect[1]) / 2;
        int distanceX = centerX - x < 0 ? -(centerX - x) : centerX - x;
        int distanceY = centerY - y < 0 ? -(centerY - y) : centerY - y;
        // move no farther than 20 pixels from the cursor toward the center
        if (distanceX > 20) {
            distanceX -= 20;
            if (centerX > x) {
                centerX -= distanceX;
            } else {
                centerX += distanceX;
            }
        }
        if (distanceY > 20) {
            distanceY -= 20;
            if (centerY > y) {
                centerY -= distanceY;
            } else {
                centerY += distanceY;
            }
        }
        int oldX = cursorX;
        int oldY = cursorY;
        cursorX = centerX << 8;
        cursorY = centerY << 8;
        // findObjectAtCursor overwrites hitRect, so the rectangle used for this snap is lost once
        // this check runs.
        if (keepOnObject && hoveredObject != findObjectAtCursor()) {
            cursorX = oldX;
            cursorY = oldY;
        }
        cursorSpeed = 0;
    }

    /**
     * Places the pointer just outside the focused object. A tall object (height at least width)
     * gets it on the left or right side, by its centre against x 160. A wide object gets it above
     * or below, by its centre against y 111. Example: x 200..220 and y 50..120 is tall with centre
     * x 210, so the pointer goes to (199, 85). The move is skipped if the point falls outside
     * 0..315 by 0..200.
     */
    private static void moveCursorBesideFocusedObject() {
        if (focusedObject != -1 && sceneObjects[focusedObject] != null) {
            cursorSpeed = 0;
            Sprite sprite = sceneObjects[focusedObject].sprite;
            sprite.getFrameBounds(hitRect, sceneObjects[focusedObject].animation, 0, sceneObjects[focusedObject].x, sceneObjects[focusedObject].y, 0);
            int centerX = hitRect[0] + (hitRect[2] - hitRect[0]) / 2;
            int centerY = hitRect[1] + (hitRect[3] - hitRect[1]) / 2;
            int width = hitRect[2] - hitRect[0];
            int height;
            if ((height = hitRect[3] - hitRect[1]) >= width) {
                if (centerX > 160) {
                    centerX = hitRect[0] - 1;
                } else {
                    centerX = hitRect[0] + (hitRect[2] - hitRect[0] + 1);
                }
            } else if (centerY > 111) {
                centerY = hitRect[1] - 1;
            } else {
                centerY = hitRect[1] + (hitRect[3] - hitRect[1] + 1);
            }
            if (centerX >= 0 && centerX <= 315 && centerY >= 0 && centerY <= 200) {
                cursorX = centerX << 8;
                cursorY = centerY << 8;
            }
        }
    }

    /**
     * A delay of 0 or less clears the alarm. Otherwise gameTime is first reduced into one week,
     * and the alarm may lie past the week's end; advanceTime shifts it back when the clock wraps.
     */
    private static void setAlarm(int delay) {
        if (delay <= 0) {
            alarmTime = 0;
            return;
        }
        alarmFlags = 3;
        // 604800000 ms = one week
        alarmTime = (gameTime %= 604800000) + delay;
    }

    private static void advanceTime(int delta) {
        // Bit 2 of dirtyFlags marks the clock as changed on every call.
        dirtyFlags |= 2;
        // wrap the clock around one week, keeping the alarm relative to it
        if ((gameTime += delta) > 604800000) {
            gameTime -= 604800000;
            if (alarmTime > 0) {
                alarmTime -= 604800000;
                return;
            }
        } else if (gameTime < 0) {
            gameTime += 604800000;
            if (alarmTime > 0) {
                alarmTime += 604800000;
            }
        }
    }

    /**
     * A time of 0 or less never counts as passed, which keeps a cleared alarm from firing.
     */
    private static boolean isTimePassed(int time) {
        if (time > 0 && gameTime > time) {
            return true;
        }
        return false;
    }

    /**
     * 86400000 ms is one day, 25200000 is 7 h and 68400000 is 19 h. From 7 h up to but not
     * including 19 h the result is 1; every other hour gives 3. Example: 8 h gives 1; 3 h and 20 h
     * give 3.
     */
    private static int getDayPeriod(int time) {
        int timeOfDay;
        if ((timeOfDay = time % 86400000) >= 25200000) {
            if (timeOfDay >= 25200000) {
                if (timeOfDay >= 68400000) {
                    if (timeOfDay >= 68400000) {
                        return 3;
                    }
                    return 2;
                }
                return 1;
            }
            return 0;
        }
        return 3;
    }

    private static void showClockPopup() {
        clockPopupTimer = 3200;
        clockPopupFrame = 0;
    }

    /**
     * Hours are whole and truncated toward zero: a shift of 5400000 ms (1.5 h) shows 1. A negative
     * shift uses animation 6; zero or positive uses 7.
     */
    private static void showTimeShift(int delta) {
        timeShiftTimer = 3200;
        timeShiftFrame = 0;
        timeShiftHours = (delta < 0 ? -delta : delta) / 3600000;
        timeShiftSprite.setAnimation(delta < 0 ? 6 : 7, -1, true);
    }

    private static void clearAlarmFlags(int mask) {
        alarmFlags &= ~mask;
    }

    private static boolean hasAlarmFlag(int mask) {
        if ((alarmFlags & mask) != 0) {
            return true;
        }
        return false;
    }
}
