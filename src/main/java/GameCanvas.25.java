/*
 * Runs a staged, timed screen sequence and a table of one-shot event prompts, all on static state.
 * runLoadStep is called repeatedly, one step per call. Its steps read an object table into
 * scratchB, render the entries into a 176x61 backdrop image, and load the sprite and sound the
 * sequence needs; it returns true once the last step has run. After that, updateState moves
 * subState forward on timers, animation completion and a key check, and drawStateScreen paints the
 * current subState from the same delayMillis countdown. triggerEvent, drawPrompt, markDone and
 * isEventDone share a 64-bit completion set, split across bestDistance and bestCost, plus the
 * pending event in lastKey.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method shown is static, so all screens and steps read and write one shared set
 * of values, not per-instance state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final String BG_TITLE = "/14";
    /**
     * Shared vertical position for hudCoins. Every drawPrompt case that adds to coinsA places
     * hudCoins at (194, HUD_Y).
     */
    private static final int HUD_Y = 209;

    private static int menuScroll;
    private static int buttonSpacing;
    private static boolean isPaused;
    private static int cursorIndex;
    private static int levelCount;
    private static boolean canContinue;
    private static int totalLoadCount;
    private static int currentIndex;
    private static byte[] codeBytes;
    /**
     * Holds the end index that step 0 of runLoadStep leaves in scratchB. Step 1 reads it to know
     * how many 11-short entries follow the 13 reserved slots.
     */
    private static int busyFlags;
    private static int endIndex;
    private static String[] textLines;
    private static Sprite activeAnimation;
    private static String messageText;
    private static boolean paused;
    private static int frameCount;
    private static int pageChoice;
    /**
     * Countdown that both updateState and drawStateScreen read. A negative value means the current
     * stage's timer is over. It is set to 600 for a slide, 4000 for a text page, and 0 or 3000 on
     * leaving.
     */
    private static int gameTime;
    private static int combo;
    private static int bonusCount4;
    private static Sprite angleDelta;
    private static int pageIndex2;
    private static Image splashImage;
    private static byte[] resourceIds;
    private static byte[] levelData;
    private static String[] labels5;
    private static int[] counters;
    private static int[] offsets;
    private static int pageCount;
    private static short[] keyCodes;
    private static boolean dialogOpen;
    private static int itemCount;
    private static int bonusCount3;
    private static int itemCount3;
    private static Sprite cursorSprite4;
    private static Sprite[] sprites;
    private static int actionMask;
    private static boolean paused2;
    private static int selectorSlot;
    private static byte bitmapData;
    private static Sprite mainMenu;
    private static int retryTicks;
    private static byte musicVolume;
    private static Sprite sparkSprite;
    private static Sprite bulletSprite;
    private static Sprite menuAnim;
    private static Sprite spriteDoorB;
    private static Sprite overlayAnim;
    private static Sprite gemSprite;
    private static Sprite coinSprite;
    private static boolean blockedFlag;
    private static boolean activeFlag;
    private static int gameMode;
    private static int lastScore;
    /**
     * Step counter for runLoadStep. Each call handles the step with this number and then adds one.
     */
    private static int bonusCount5;
    private static Image backdropImage;
    private static Sprite secondCursor;
    private static int lastKey;
    /**
     * Low half of the event completion set: bit n is set once event n (0 to 31) has been shown.
     */
    private static int bestDistance;
    /**
     * High half of the event completion set: bit n-32 belongs to event n, for n from 32 up.
     */
    private static int bestCost;
    private static Sprite hudCoins;
    private static int coinsA;
    private static boolean hasNext;
    private static boolean hasPrev;
    private static Sprite fadeSprite;
    private static byte itemPhase;
    private static int difficulty2;
    private static int delayMillis;
    private static boolean introPlayed;
    private static String playerName;
    private static Sprite2[] sprites3;
    private static short[] scratchB;
    /**
     * Stage number of the sequence. updateState changes it and drawStateScreen only reads it. 15
     * is the opening text page, 0 to 4 one path, 5 to 9 the other, and any other value makes
     * updateState tear down.
     */
    private static int subState;
    public static Graphics screenGraphics = null;
    static int currentIndex2;
    private static int frameDelta;
    private static Random random;

    /**
     * Clears a 320x222 area to black, then draws only what the current subState needs. Slide
     * positions are derived from delayMillis, which falls toward zero over a 600 count. For
     * example, 72 - 72*300/600 puts a panel at x 36 halfway through its slide, and at 72 once the
     * count is zero or below.
     */
    private static void drawStateScreen() {
        screenGraphics.setColor(0);
        fillRectangle(0, 0, 320, 222);
        // Only difficulty2 values 4 and 8 have a page here. For any other value, delayMillis is
        // forced to -1 so the next updateState leaves stage 15 at once.
        if (subState == 15) {
            if (difficulty2 == 4) {
                drawText(2, 0, (new StringBuffer()).append(getString(503)).append(" 2").toString(), 160, (110 - Sprite2.lineHeight) - sprites3[2].getHeight(), 33);
                drawText(2, 0, getString(505), 160, 110, 33);
                return;
            }
            if (difficulty2 == 8) {
                drawText(2, 0, (new StringBuffer()).append(getString(503)).append(" 3").toString(), 160, (110 - Sprite2.lineHeight) - sprites3[2].getHeight(), 33);
                drawText(2, 0, getString(506), 160, 110, 33);
                return;
            } else {
                delayMillis = -1;
                return;
            }
        }
        if (subState == 0) {
            final String s = (new StringBuffer()).append(getString(497)).append(" ").toString();
            // The label depends on whether the first two bytes of levelData are equal.
            final String s2 =
                (levelData[0] == levelData[1]) ? labels5[2] : labels5[1];
            // setLabel is called on the combined string so that the Sprite2.textWidth read just
            // after reflects the full line, which decides whether it fits.
            sprites3[2].setLabel((new StringBuffer()).append(s).append(s2).toString(), null);
            // too wide for one line: split it in two
            if (Sprite2.textWidth > 288) {
                drawText(2, 0, s2, 160, 110, 33);
                drawText(2, 0, s, 160, (110 - Sprite2.lineHeight) - sprites3[2].getHeight(), 33);
            } else {
                drawText(2, 0, (new StringBuffer()).append(s).append(s2).toString(), 160, 110, 33);
            }
            // Stage 0 starts at 4000, so this second line appears once the countdown has fallen by
            // 667. updateState runs a fade over the same window, from 3333 down to 2666.
            if (delayMillis <= 3333)
                drawText(2, 0, getString(498), 160, 112, 17);
            return;
        }
        if (subState == 1) {
            sprites3[18].setFrame(0);
            if (delayMillis > 0) {
                // The backdrop slides in from the left: at 600 it starts at x -320, at 300 it is
                // at -160, and it rests at 1 once the countdown ends.
                drawBackdrop((-delayMillis * 320) / 600, 77, null);
                return;
            } else {
                drawBackdrop(1, 77, cursorSprite4);
                return;
            }
        }
        if (subState == 2) {
            sprites3[18].setFrame(1);
            drawBackdrop(1, 77, null);
            sprites3[18].setFrame(0);
            // The panel slides from x 0 to 72 over the 600 count, lining up with the second row
            // that updateState sets by moving y down 65.
            cursorSprite4.x = delayMillis > 0 ? 72 - ((72 * delayMillis) / 600) : 72;
            cursorSprite4.advance();
            return;
        }
        if (subState == 3) {
            sprites3[18].setFrame(1);
            drawBackdrop(1, 77, null);
            sprites3[18].draw(screenGraphics, 150, 72, 142, 0, 0, 0);
            // Frame 0 is shown while the panel is still sliding, while hasNextFlag is set, or
            // while the animation runs; frame 1 appears only when all three have settled.
            sprites3[18].setFrame(((delayMillis > 0) || hasNextFlag() || !cursorSprite4.isDone()) ? 0 : 1);
            cursorSprite4.x = delayMillis > 0 ? 144 - ((144 * delayMillis) / 600) : 144;
            cursorSprite4.advance();
            return;
        }
        if (subState == 4) {
            drawText(2, 0, getString(499), 160, 110, 33);
            drawText(2, 0, getString(500), 160, 112, 17);
            return;
        }
        // These two stages draw nothing beyond the black clear. Stage 5 lasts one update, and
        // stage 9 holds until the key or the timer.
        if ((subState == 5) || (subState == 9)) {
            return;
        }
        if (subState == 6) {
            sprites3[18].setFrame(0);
            cursorSprite4.x = delayMillis > 0 ? ((-320 * delayMillis) / 600) : 0;
            cursorSprite4.advance();
            return;
        }
        if (subState == 7) {
            sprites3[18].setFrame(1);
            // The x passed to draw depends on whether a save slot exists, so each branch shows a
            // different part of the same sprite set.
            sprites3[18].draw(screenGraphics, hasSaveSlot() ? 292 : 388, 0, 77, 0, 0, 0);
            sprites3[18].setFrame(0);
            // The clip is a stripe just above the cursor's y. The slot icon and secondCursor below
            // are drawn inside a clip one pixel lower and 59 high, so they stay within the panel's
            // border.
            setClipRect(0, cursorSprite4.y - 61, 320, 62);
            setClipRect(0, cursorSprite4.y - 61, 320, 63);
            cursorSprite4.x = delayMillis > 0 ? 72 - ((72 * delayMillis) / 600) : 72;
            sprites3[18].draw(screenGraphics, 389, cursorSprite4.x, cursorSprite4.y, 0, 0, 0);

            if (hasSaveSlot()) {
                setClipRect(0, (cursorSprite4.y - 61) + 1, 320, 59);
                drawSlotIcon(84 + cursorSprite4.x, 28 + cursorSprite4.y);
            }
            setClipRect(0, cursorSprite4.y - 61, 320, 62);
            cursorSprite4.advance();
            // secondCursor is only created in runLoadStep when hasSaveSlot is true, so the same
            // test guards every use of it here.
            if (hasSaveSlot() && cursorSprite4.isDone()) {
                setClipRect(0, (cursorSprite4.y - 61) + 1, 320, 59);
                secondCursor.x = 84 + cursorSprite4.x;
                secondCursor.y = cursorSprite4.y;
                secondCursor.advance();
            }
            clearScreen();
            return;
        }
        // Final stage of the save-slot path. It redraws the earlier rows at fixed positions
        // (72,142 and icon at 156,170) rather than from cursorSprite4, then slides the last panel
        // in from x 0 to 144.
        if (subState == 8) {
            sprites3[18].setFrame(1);
            sprites3[18].draw(screenGraphics, hasSaveSlot() ? 292 : 388, 0, 77, 0, 0, 0);
            setClipRect(0, 82, 320, 59);
            sprites3[18].draw(screenGraphics, 389, 72, 142, 0, 0, 0);
            if (hasSaveSlot()) {
                setClipRect(0, 82, 320, 59);
                drawSlotIcon(156, 170);
            }
            setClipRect(0, 81, 320, 63);
            sprites3[18].draw(screenGraphics, 302, 72, 142, 0, 0, 0);
            if (hasSaveSlot()) {
                setClipRect(0, 82, 320, 59);
                secondCursor.x = 156;
                secondCursor.y = 142;
                secondCursor.advance();
            }
            clearScreen();
            sprites3[18].setFrame(((delayMillis > 0) || hasNextFlag() || !cursorSprite4.isDone()) ? 0 : 1);
            cursorSprite4.x = delayMillis > 0 ? 144 - ((144 * delayMillis) / 600) : 144;
            cursorSprite4.advance();
        }
    }

    /**
     * Advances the sequence once per call. Each stage waits for its delayMillis timer or its
     * animation, and a bPressed result ends the current stage early. Two paths run to one
     * teardown: 15 -> 0 -> 1 -> 2 -> 3 -> fade -> 4 -> 10, and 5 -> 6 -> 7 -> 8 -> fade -> 9 ->
     * 10. Any stage outside 0 to 9 and 15 frees the sequence's sprites and sounds and hands over
     * through setState2(0).
     */
    private static void updateState() {
        setSoftKeys(-1, 5, false);
        boolean bPressed = (findLastNegative() == 18);
        if (subState == 15) {
            if (delayMillis < 0) {
                // Leaving the opening page starts stage 0 with a 4000 countdown, which
                // drawStateScreen uses to time its second text line.
                delayMillis = 4000;
                subState = 0;
                return;
            }
            if (bPressed)
                delayMillis = -1;
            return;
        }
        if (subState == 0) {
            setScene(12);
            if (delayMillis < 0) {
                pageChoice = 0;
                subState = 1;
                delayMillis = 600;
                playSound(0, 7, false);
                return;
            }
            if (bPressed) {
                delayMillis = -1;
                return;
            }
            if ((delayMillis <= 3333) && (delayMillis > 2666)) {
                drawFade(255, -16777216, 0);
                return;
            }
        } else if ((subState >= 1) && (subState <= 3)) {

            if (delayMillis < 0) {
                // The panel animation only steps once the 600 slide countdown has run out, so it
                // does not play while the panel is still moving in.
                cursorSprite4.update(frameDelta);
            }
            if (bPressed || cursorSprite4.isDone()) {

                // A bPressed result or the last panel starts a fade. The jump to stage 4 waits
                // until isFadeDone reports it finished, unless bPressed is true, which skips the
                // wait.
                if (bPressed || (subState == 3)) {
                    drawFade(12, -0x40000000, 0);
                    if (bPressed || isFadeDone(-0x40000000)) {
                        delayMillis = 4000;
                        pageChoice = 0;
                        subState = 4;
                        return;
                    }
                } else {

                    // Starts the next panel: it resets to the left edge one row lower (65 pixels),
                    // restarts the 600 slide, and plays animation subState-1 after the increment.
                    // So stage 2 plays animation 1 and stage 3 plays animation 2.
                    cursorSprite4.x = 0;
                    cursorSprite4.y = cursorSprite4.y + 65;
                    delayMillis = 600;
                    if (subState == 1) {
                        // convert the backdrop to grayscale
                        final int[] pixels;
                        final int w = backdropImage.getWidth();
                        final int h = backdropImage.getHeight();
                        pixels = new int[w * h];
                        backdropImage.getRGB(pixels, 0, w, 0, 0, w, h);
                        for (int i = (w * h) - 1; i >= 0; --i) {
                            // The shifts scale the channels to R*32, G*64 and B*16 before the sum
                            // is shifted right by 7. That weights them 1/4, 1/2 and 1/8. White
                            // gives (8160+16320+4080)>>>7 = 223, so the result never exceeds 223,
                            // and alpha is dropped from each pixel.
                            final int r = ((pixels[i] & 0xff0000) >>> 11);
                            final int g = ((pixels[i] & 0xff00) >>> 2);
                            final int b = ((pixels[i] & 0xff) << 4);
                            final int avg = (r + g + b) >>> 7 & 0xff;
                            pixels[i] = (avg << 16) | (avg << 8) | avg;
                        }
                        backdropImage = createImageFromRgb(pixels, w, h, false);
                    }
                    subState++;
                    cursorSprite4.setAnimLoop(subState - 1, 1, true);
                    return;
                }
            }
        } else {
            if (subState == 5) {
                // Stage 5 only starts the 600 slide and a sound, then moves straight to stage 6 on
                // the same update.
                delayMillis = 600;
                playSound(0, 0, false);
                subState = 6;
                return;
            }
            if ((subState >= 6) && (subState <= 8)) {
                if (delayMillis < 0) {
                    cursorSprite4.update(frameDelta);
                }
                if (((subState == 6) && hasSaveSlot() && cursorSprite4.isDone())) {
                    vibrateDevice(500);
                }
                if (((subState == 7) && hasSaveSlot() && cursorSprite4.isDone())) {
                    updateSprites();
                    secondCursor.update(frameDelta);
                }

                // On the save-slot path, stage 7 also waits for secondCursor to finish before
                // moving on. On the other path only cursorSprite4 matters.
                if (bPressed || (cursorSprite4.isDone() && !((subState == 7) && hasSaveSlot() && !secondCursor.isDone()))) {
                    if (bPressed || (subState == 8)) {
                        drawFade(12, -0x40000000, 0);
                        if (bPressed || isFadeDone(-0x40000000)) {
                            pageChoice = 0;
                            subState = 9;
                            return;
                        }
                    } else {
                        cursorSprite4.x = 0;
                        cursorSprite4.y = cursorSprite4.y + 65;
                        delayMillis = 600;
                        subState++;
                        // With a save slot, stages 7 and 8 play animations 4 and 5; without one
                        // they play 7 and 8. This matches the 3 or 6 that runLoadStep chose for
                        // the first panel.
                        cursorSprite4.setAnimLoop(3 + (hasSaveSlot() ? 0 : 3) + subState - 6, 1, true);
                        return;
                    }
                }
            } else {
                if ((subState == 4) || (subState == 9)) {
                    if (bPressed || (delayMillis < 0)) {
                        subState = 10;
                        setSoftKeys(-1, -1, false);
                        return;
                    }
                    return;
                }
                // Teardown drops every reference the sequence used and releases its two sounds, so
                // the load steps must run again before the sequence can be replayed.
                sprites3[18] = null;
                cursorSprite4 = null;
                backdropImage = null;
                sparkSprite = null;
                bulletSprite = null;
                menuAnim = null;
                spriteDoorB = null;
                overlayAnim = null;
                gemSprite = null;
                coinSprite = null;
                sprites3[50] = null;
                sprites3[54] = null;
                sprites3[52] = null;
                sprites3[51] = null;
                sprites3[53] = null;
                sprites3[55] = null;
                secondCursor = null;
                releaseSound(7);
                releaseSound(0);
                pageChoice = 0;
                if (gameMode == 0) {
                    restartSound(1, false);
                }

                // delayMillis is 0 when the menu is active or the intro has not been played,
                // unless blockedFlag is set; otherwise it is 3000.
                if (((isInMenu() && activeFlag) || !introPlayed) && !blockedFlag) {
                    delayMillis = 0;
                } else {
                    delayMillis = 3000;
                }
                setState2(0);
            }
        }
    }

    /**
     * Draws the backdrop with its bottom-left corner at (x, 77), then a white outline 176x61
     * starting at y 16. 16+61 = 77, so the outline's lower edge meets the image's lower edge, and
     * 176x61 is the image size built in runLoadStep.
     */
    private static void drawBackdrop(final int x, final int y, final Sprite scrollY) {
        screenGraphics.drawImage(backdropImage, x, 77,
                                 Graphics.BOTTOM | Graphics.LEFT);
        if (scrollY != null) {
            scrollY.advance();
        }
        screenGraphics.setColor(0xffffff);
        drawRectangle(x, 16, 176, 61);
    }

    /**
     * True only when musicVolume is nonzero and lastScore is not 0xf9. This choice decides which
     * animation set and positions the second path uses.
     */
    private static boolean hasSaveSlot() {
        if (musicVolume != 0 && lastScore != 0xf9) {
            return true;
        }
        return false;
    }

    /**
     * Runs one loading step per call, chosen by bonusCount5, and advances the counter every time.
     * Steps 3 to 6 do nothing but advance. Only step 7 returns true, so callers keep calling until
     * true, and the counter must be reset before another load.
     */
    private static boolean runLoadStep() {
        switch (bonusCount5) {
            default:
                break;
            case 0: // read the object table
                if (gameMode == 0) {
                    final byte[] data;
                    // The first 13 shorts of scratchB are left alone. Entries are written from
                    // index 13 in blocks of 11 shorts, and step 1 relies on that layout.
                    final int base = 13;
                    final byte tableId = resourceIds[1];
                    final short[] table = scratchB;
                    loadArchive("/19");
                    data = readTable(tableId);
                    closeStream();
                    int ptr = base;
                    boolean bonus = true;
                    for (int i = 0; i < data.length; ) {
                        final short type = readShort(data, i);
                        // Records are measured in shorts: 5 plus the count stored at byte offset
                        // 8. For example, a count of 6 makes an 11-short record, and i advances 22
                        // bytes.
                        final int tsize = 5 + readShort(data, i + 8);
                        if (type == 2) {
                            final short powerup = readShort(data, i + 10);
                            // A type-2 record is copied only while the last type-1 record left
                            // bonus set, and only if its value at byte 10 is neither 18 nor 19.
                            if (bonus && powerup != 18 && powerup != 19) {
                                for (int p = 0; p < 11; ++p) {
                                    table[ptr++] =
                                        readShort(data, i + (p << 1));
                                }
                            }
                        } else if ((type == 1)) {
                            final short done = readShort(data, i + 10);
                            if (done < 0) {
                                bonus = true;
                            } else {
                                final short xadj = readShort(data, i + 6);
                                final short xpos = xadj < 0 ? 0 : xadj;
                                // The type-1 span is clipped at the left: xpos is xadj floored at
                                // 0, and the width at byte 12 loses whatever lay left of 0. With
                                // xadj -20 and width 160, 0+140 >= 129 and 0 < 190, so later
                                // records are kept.
                                if (xpos + (readShort(data, i + 12) -
                                            (0 > -xadj ? 0 : -xadj)) >=
                                    129 && xpos < 190)
                                    bonus = true;
                                else
                                    bonus = false;
                            }
                        } else if (type == 6) {
                            // A type-6 record ends the table, even if bytes remain.
                            break;
                        }
                        i += (tsize << 1);
                    }
                    // ptr is the index just past the last copied entry. 13 means nothing was
                    // copied, and step 1 then draws no entries.
                    busyFlags = ptr;
                }
                break;
            case 1: // render the table entries into the backdrop image

                if (gameMode == 0) {
                    final short[] data = scratchB;

                    final int length = busyFlags;
                    // The number of entries comes from the end index step 0 stored. For example,
                    // an end index of 46 gives (46-13)/11 = 3 entries.
                    final int total = (length - 13) / 11;
                    final Sprite2[] sprs = new Sprite2[total];
                    Image image;
                    final Graphics g;
                    final int cwid = 176;
                    final int chei = 61;

                    image = Image.createImage(cwid, chei);
                    g = image.getGraphics();
                    g.setColor(0);
                    g.fillRect(0, 0, cwid, chei);
                    g.setClip(0, 0, cwid, chei);
                    endIndex = -1;

                    for (int i = 13, tmp = 0; i < length;
                            i += 11, ++tmp) {
                        Sprite2 spr = sprs[tmp];
                        if (spr == null) {
                            // The next lines dereference sprs[tmp], so this call must leave that
                            // slot filled. Each slot is cleared after drawing, so every entry gets
                            // its own fill.
                            assignFrameSlots(data, i + 5, length - 6, data[i + 5],
                                             sprs, 3);
                        }
                        spr = sprs[tmp];

                        final short id = data[i + 6];

                        final int x = data[i + 2];
                        // Entry rows are shifted up by 129 so they land in the 61-pixel-high
                        // image. Entries whose frame lies fully above 0 or at or below 61 are
                        // skipped.
                        final int y = (data[i + 3] - 129);

                        final int y0 = (y + spr.getOffsetY(id));
                        final boolean view =
                            ((y0 + spr.getFrameHeight(id)) >= 0) && (y0 < chei);

                        if (view) {
                            final int pal =
                                clampIndex(data[i + 9], spr.frame, 3, false);
                            if (isWrapIndex(spr.frame)) {
                                spr.setPalette(pal, spr.frame - 1);
                            }
                            final int flip = data[i + 10] & 1;

                            spr.setFrame(pal);

                            spr.draw(g, id, x, y, flip, 0, 0);
                        }
                        sprs[tmp] = null;
                    }
                    closeStream();

                    backdropImage = image;

                }
                break;
            case 2: // load the title sprites
                // Loads the sprite set kept in sprites3[18] and builds cursorSprite4 from it.
                // cursorSprite4 starts at (0, 77), the bottom edge of the backdrop.
                loadArchive(BG_TITLE);
                Sprite2 spr = new Sprite2();
                spr.load(readBitmap(0), 0);
                closeStream();

                final Sprite anim = new Sprite(spr, 160, 111);
                cursorSprite4 = anim;
                anim.x = 0;
                anim.y = 77;
                sprites3[18] = spr;

                break;

            case 7:

                // Picks the first panel's animation by path: 0 when gameMode is 0; otherwise 3
                // with a save slot (which also loads the second cursor's frames at animation 31)
                // or 6 without one. Each path loads the sound that updateState plays and later
                // releases.
                if (gameMode == 0) {
                    cursorSprite4.setAnim(0, 1);
                    loadSound(7);
                } else {
                    if (hasSaveSlot()) {
                        cursorSprite4.setAnim(3, 1);

                        loadArchive("/12");
                        loadSpriteFrames(lastScore, true);
                        closeStream();
                        setupSprites(lastScore);
                        secondCursor = new Sprite(sprites3[50], 0, 0);
                        secondCursor.setAnimLoop(31, 1, true);
                    } else {
                        cursorSprite4.setAnim(6, 1);
                    }
                    loadSound(0);
                }
                bonusCount5++;
                return true;
        }

        bonusCount5++;
        return false;
    }

    /**
     * Handles the pending event in lastKey. Most cases pick a text index, mark the event done and,
     * for many, add to coinsA and move hudCoins. A value with no case leaves nIndex at -1, so
     * nothing is shown and lastKey stays set.
     */
    private static void drawPrompt() {
        int nIndex = -1;
        switch (lastKey) {
            case 2:
                nIndex = 338;
                coinsA++;
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;
                markDone(2);
                break;
            case 3:
                stopSound(1);
                nIndex = 339;
                coinsA++;
                resetState2();
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;
                markDone(3);
                break;
            case 4:
                nIndex = 328;
                markDone(4);
                break;
            case 5:
                nIndex = 329;
                markDone(5);
                break;
            case 6:
                nIndex = 334;
                markDone(6);
                coinsA++;
                resetState2();
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;
                break;
            case 7:
                nIndex = 330;
                markDone(7);
                break;
            case 8:
                nIndex = 340;
                markDone(8);
                coinsA++;
                resetState2();
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;

                selectorSlot = 0;
                if (mainMenu == null) {
                    mainMenu = new Sprite(sprites3[5], 0, 0);
                    mainMenu.setAnim(5, -1);
                }
                // selectorSlot was just set to 0, so this places mainMenu at 31 + 0*75 + 12 = 43.
                mainMenu.x = 31 + selectorSlot * 75 + 12;
                mainMenu.y = 19;
                stopSound(2);
                markDone(21);
                sprites[3].setAnim(6, 1);
                itemPhase = 1;
                // fadeSprite copies the frame set and position of sprites[3] at the moment its
                // animation switches to 6, then plays animation 2 on its own.
                fadeSprite = new Sprite(sprites[3].frameSet,
                                        sprites[3].x,
                                        sprites[3].y);
                fadeSprite.setAnim(2, 1);

                break;
            case 9:
                nIndex = 333;
                markDone(9);
                coinsA++;
                resetState2();
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;
                markDone(23);
                break;
            case 10:
                nIndex = 335;
                coinsA++;
                resetState2();
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;
                markDone(10);
                itemPhase = 4;
                break;
            case 11:
                markDone(11);
                nIndex = 337;
                coinsA++;
                resetState2();
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;
                stopSound(0);
                break;
            case 15:
                markDone(15);
                nIndex = 379;
                break;
            case 16:
                markDone(16);
                nIndex = 380;
                break;
            case 17:
                markDone(17);
                nIndex = 381;
                break;
            case 18:
                markDone(18);
                nIndex = 382;
                break;
            case 19:
                markDone(19);
                nIndex = 383;
                break;
            case 0x14:
                markDone(0x14);
                nIndex = 384;
                break;

            // The hint cases do not call markDone. lastKey keeps the event number, so triggerEvent
            // refuses this same event again while it is pending.
            case 33:
                nIndex = -1;
                hasNext = true;
                scheduleHint(24);
                break;
            case 34:
                nIndex = -1;
                hasPrev = true;
                scheduleHint(25);
                break;
            case 35:
                nIndex = -1;
                scheduleHint(26);
                break;
            case 49:
                markDone(49);
                nIndex = 343;
                coinsA++;
                resetState2();
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;
                break;
            case 50:
                markDone(50);
                angleDelta.setAnim(8, 1);
                break;
            case 51:
                markDone(51);
                nIndex = 387;
                coinsA++;
                resetState2();
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;
                break;
            case 52:
                markDone(51);
                stopSound(1);
                nIndex = 388;
                coinsA++;
                resetState2();
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;
                break;
            case 53:
                markDone(51);
                nIndex = 389;
                coinsA++;
                resetState2();
                hudCoins.x = 194;
                hudCoins.y = HUD_Y;
                break;

        }

        // Every case that adds to coinsA runs before this check, so those events always take the
        // (2, 4) form. Only events that leave coinsA untouched can show the (0, 5) form, and only
        // while coinsA is still zero.
        if (nIndex >= 0) {
            if (coinsA != 0) {
                showPrompt(-1, format(getString(nIndex), playerName), 2, 4);

            } else {
                showPrompt(-1, format(getString(nIndex), playerName), 0, 5);
            }
        }
    }

    /**
     * Sets the event's bit and clears the pending event. n must stay below 64, since Java uses
     * only the low five bits of a shift count: 64 would set bit 0 of bestCost, the same bit as 32.
     * For example, 49 sets bit 17 of bestCost.
     */
    private static void markDone(final int n) {
        if (n < 32) {
            bestDistance |= (1 << (n));
        } else {
            bestCost |= (1 << (n - 32));
        }
        lastKey = -1;

    }

    /**
     * Fires an event only if it is not already pending and its bit is not yet set. It then runs
     * drawPrompt right away and returns true. Repeated calls for a completed event do nothing and
     * return false.
     */
    private static boolean triggerEvent(final int n) {
        boolean set = false;
        if ((n != lastKey)) {
            if (n < 32) {
                if ((bestDistance & (1 << n)) != (1 << n)) {
                    lastKey = n;
                    drawPrompt();
                    set = true;
                }
            } else {
                if ((bestCost & (1 << (n - 32))) != (1 << (n - 32))) {
                    lastKey = n;
                    drawPrompt();
                    set = true;
                }
            }
        }
        return set;
    }

    /**
     * Reports whether the event's completion bit is set, using the same split as markDone: below
     * 32 in bestDistance, from 32 up in bestCost at bit n-32.
     */
    private static boolean isEventDone(final int n) {

        if (n < 32) {
            if ((bestDistance & (1 << (n))) == (1 << (n))) {
                return true;
            }
        } else {
            if ((bestCost & (1 << (n - 32))) == (1 << (n - 32))) {
                return true;
            }
        }
        return false;
    }

}
