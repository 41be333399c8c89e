/*
 * Draws the list menus and title text of a canvas game, and packs its static game state into one
 * saved record. Every method is static and works on the shared static fields, so screenGraphics
 * must be set and sprites3 and images2 loaded before any drawing method runs. drawListFrame draws
 * the panel and the scroll arrows, and drawListEntries then fills that panel with rows taken from
 * listEntries. saveGame asks computeChecksum for the record size and lays the fixed fields out at
 * set offsets. It then calls computeChecksum again to append the texts, writes the record and
 * calls finishSave. Small helpers cover number formatting, percentages, weighted and distinct
 * random draws, and a fixed-point distance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int gameScreen;
    private static boolean screenReady;
    private static int menuState;
    private static int menuCursor;
    private static boolean isMale;
    private static boolean isFemale;
    private static byte[] rawData;
    private static Sprite pointerSprite;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int scrollStep;
    private static int activeSlot;
    private static boolean dirty;
    private static byte[] extraBytes;
    private static short[] shortData;
    private static int optionsPage;
    private static int[] intData;
    private static int[] listSource;
    private static int[] listEntries;
    private static int selectedIndex;
    private static int firstVisible;
    private static int itemCount;
    private static int visibleRows;
    private static Sprite menuAnimator;
    private static Sprite activeAnimation;
    private static int titleMode;
    private static int endTimer;
    private static String title;
    private static int titleOffset2;
    private static boolean showInterstitial;
    private static int mulFactor;
    private static int currentIndex2;
    private static int currentColor;
    private static boolean gameOver3;
    private static int bonusCount;
    private static boolean dialogOpen2;
    private static int currentIndex;
    private static int currentScore;
    private static short[] bonusTable;
    private static byte[] cellFlags;
    private static byte[] cellLevels;
    private static String[] labels3;
    private static int startTime;
    private static int alarmMs;
    private static int comboCount;
    private static int offsetY;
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
    private static byte[] actionType;
    private static int[] actionParam;
    private static Sprite leftArrow;
    private static Sprite rightArrow;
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
    private static byte language;
    private static String introName;
    private static String mapName;
    private static String choiceA;
    private static String choiceB;
    private static String caseName;
    private static String suspectName;
    private static String witnessName;
    private static boolean altFlag;
    private static byte bestLap;
    private static byte animTick;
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
    private static int lastKey;
    private static int bestDistance;
    private static int bestCost;
    private static int flags;
    private static int spanCount;
    private static byte itemPhase;
    private static byte hintFlags;
    private static byte[] ringBuffer;
    private static int keyA;
    private static int keyB;
    private static int keyC;
    private static int keyD;
    private static int keyE;
    private static int keyF;
    private static int fontSize;
    private static int keyH;
    private static int chunkA;
    private static int chunkB;
    private static long bitmask;
    private static int flagMask;
    private static int difficulty2;
    private static byte keyCode;
    private static int extraLevel;
    private static int randomSeed;
    private static int cityCount;
    private static int blockedCount;
    private static int colIndex;
    private static boolean extraFlag;
    private static byte bannerStep;
    private static byte codeS;
    private static byte codeT;
    private static byte codeU;
    private static byte[] blockD;
    private static byte routeO;
    private static byte clearedMask;
    private static Image[] images2;
    private static Sprite2[] sprites3;
    private static String wrappedTitle;
    private static long elapsedMs;
    private static boolean hardMode2;
    private static boolean iconDrawn;
    /**
     * Shared target of every drawing call here; it stays null until something outside these
     * methods sets it.
     */
    public static Graphics screenGraphics = null;
    static boolean debugMode;
    /**
     * Full-screen size used for clipping and for the opening bar width; the drawing code also
     * hard-codes positions for this 320x222 layout.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 222;
    /**
     * computeDistance returns this value, and zero, without running the square-root loop.
     */
    private static int circleUnits = 256;

    /**
     * The clip is a band centred on the screen whose width grows with elapsedMs, so the panel is
     * revealed from the middle outward. For example, elapsedMs 150 gives barWidth 320*150/300 =
     * 160 and a clip starting at x = (320-160)>>1 = 80. The fill colour comes from color, and the
     * third argument is never read.
     */
    private static void drawListFrame(int baseY, int color, int unused, boolean withHeader) {
        int barWidth = (int) (screenWidth * elapsedMs / 300);
        setClipRect(screenWidth - barWidth >> 1, 0, barWidth, screenHeight);
        // The 156x132 panel is centred on x 160 (82 + 156/2) and on baseY (66 is half of 132).
        int panelTop = baseY - 66;
        int panelLeft = 82;
        int panelWidth = 156;
        int panelHeight = 132;

        screenGraphics.setColor(color);
        fillRectangle(panelLeft, panelTop, panelWidth, panelHeight);
        screenGraphics.setColor(0);
        drawRectangle(panelLeft, panelTop, panelWidth, panelHeight);

        // The header strip is 20 pixels tall and sits directly above the panel, overlapping its
        // top edge by one pixel.
        if (withHeader) {
            int headerHeight = 20;
            int cornerOffset = 1;
            drawPanelFrame(panelTop - headerHeight + cornerOffset, panelLeft + 1, panelWidth - 2, headerHeight - 1, 13925385, 14198800, 12479488);
            screenGraphics.setColor(0);
            drawRectangle(panelLeft, panelTop - headerHeight, panelWidth, headerHeight);
        }

        int visibleItems = visibleRows;
        int totalItems = itemCount;
        // The two arrow sprites appear only when more items exist than rows can show. They are
        // centred on x 160 just above the panel (or above the header) and just below it.
        if (totalItems > visibleItems) {
            Sprite topAnim = menuAnimator;
            int topY = panelTop - (withHeader ? 20 : 0) - 1;
            topAnim.x = 160;
            topAnim.y = topY;
            topAnim.layout();

            Sprite bottomAnim = activeAnimation;
            int bottomY = panelTop + panelHeight + 1;
            bottomAnim.x = 160;
            bottomAnim.y = bottomY;
            bottomAnim.layout();
        }
    }

    /**
     * Rows are spaced 15 pixels apart, and the block is shifted up by 7 pixels per extra row so it
     * sits roughly centred on startY. With 5 visible rows, y runs from startY-28 to startY+32.
     * Each listEntries value carries flags in its top two bits and a string id in the low 28 bits.
     * When extra is given, extra[i] is appended to row i.
     */
    private static void drawListEntries(Graphics gfx, int startY, String[] extra) {
        // visible is the smaller of itemCount and visibleRows. With itemCount 0 the loop never
        // runs, so the modulo by zero below is never reached.
        int visible = (itemCount < visibleRows) ? itemCount : visibleRows;
        int y = startY - (visible - 1) * 7;
        String text;
        Sprite2 fontSprite;
        Sprite2 cursorSprite;

        int startIndex = 0;
        while (startIndex < visible) {
            // The index wraps modulo itemCount, so scrolling past the last item continues from the
            // first. A negative firstVisible can give a negative i; that row is skipped, but y
            // still advances.
            int i = (firstVisible + startIndex) % itemCount;
            if (i >= 0) {
                // Build label text
                if (listSource != null) {
                    int nameMask = 268435455;
                    text = getString(listEntries[i] & nameMask);
                } else {
                    StringBuffer sb = new StringBuffer();
                    int indexMin = 0;
                    sb.append(getString(indexMin)).append(" ").append(i + 1);
                    text = sb.toString();
                }

                // Convert and measure text
                fontSprite = sprites3[2];
                String label = text.toUpperCase();
                fontSprite.setText(label, null);
                int textW = Sprite2.textWidth;
                int textH = Sprite2.textHeight;

                // Choose font style based on the entry flags and the selection
                int gamePhase1 = -2147483648;
                // The top bit wins over selection: an entry with bit 31 set always uses style 2
                // and gets no highlight bar.
                if ((listEntries[i] & gamePhase1) == gamePhase1) {
                    sprites3[2].setStyle(2);
                } else {
                    // Selection compares the unwrapped position firstVisible + startIndex with
                    // selectedIndex, not the wrapped index i.
                    if (startIndex + firstVisible == selectedIndex) {
                        sprites3[2].setStyle(1);
                        int gamePhase2 = 1073741824;
                        // Bit 30 replaces the plain or selected style with style 3 and also adds
                        // the icon drawn below.
                        if ((listEntries[i] & gamePhase2) == gamePhase2) {
                            sprites3[2].setStyle(3);
                        }
                        screenGraphics.setColor(114);
                        fillRectangle(83, y - (textH >> 1) - 1, 155, textH + 2);
                        screenGraphics.setColor(11184810);
                        drawRectangle(83, y - (textH >> 1) - 2, 154, textH + 3);
                    } else {
                        sprites3[2].setStyle(0);
                        int gamePhase3 = 1073741824;
                        if ((listEntries[i] & gamePhase3) == gamePhase3) {
                            sprites3[2].setStyle(3);
                        }
                    }
                }

                // Check for special icon flag
                if ((listEntries[i] & 1073741824) == 1073741824) {
                    // The icon is anchored by its top-right corner at x 236, just inside the
                    // panel's right edge.
                    iconDrawn = Game.drawIcon(gfx, images2[1], 236, y - 4, Graphics.TOP | Graphics.RIGHT);
                }

                // X position left of the centered text
                int baseX = 142;
                int textX;
                if (extra == null) {
                    fontSprite = sprites3[2];
                    String upperLabel = text.toUpperCase();
                    fontSprite.drawText(gfx, upperLabel, 160, y, Graphics.VCENTER | Graphics.HCENTER, true);
                    // textX marks a point 18 pixels left of where the centred label begins, and
                    // the cursor sprite is drawn there.
                    textX = baseX - (textW >> 1);
                } else {
                    fontSprite = sprites3[2];
                    StringBuffer combined = new StringBuffer();
                    combined.append(text.toUpperCase()).append(" ").append(extra[i]);
                    String combinedLabel = combined.toString();
                    fontSprite.drawText(gfx, combinedLabel, 160, y, Graphics.VCENTER | Graphics.HCENTER, true);
                    // Here the width is read after drawText, so it is the width of the combined
                    // label rather than the one measured earlier.
                    textX = baseX - (Sprite2.textWidth >> 1);
                }

                // Clamp X position for cursor sprite
                int minX = 83 + (sprites3[5].getWidth(74) >> 1);
                int cursorX = textX > minX ? textX : minX;

                if (startIndex + firstVisible == selectedIndex) {
                    cursorSprite = sprites3[5];
                    int spriteY = y;
                    int spriteX = cursorX;
                    cursorSprite.drawSprite(gfx, 74, spriteX, spriteY, 0, 0, 0);
                }
            }
            y += 15;
            startIndex++;
        }
    }

    private static void drawTitleScreen2() {
        // The background image is optional; the title text box is drawn either way.
        if (images2[0] != null) {
            Image img = images2[0];
            screenGraphics.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        String title = getString(29);
        drawTextBox(2, 2, title, 160, 222, 33);
    }

    /**
     * Only option pages 0 and 1 change anything, and only for the ids listed here. Every other
     * entry of labels keeps its old value. Example: on page 0 with isMale true, id 15 gets string
     * 18; with isMale false it gets string 19.
     */
    private static void loadMenuLabels(int[] ids, String[] labels) {
        for (int i = 0; i < ids.length; i++) {
            int id;

            if (optionsPage == 0) {
                if (ids[i] == 15) {
                    id = isMale ? 18 : 19;
                } else if (ids[i] == 16) {
                    id = isFemale ? 18 : 19;
                } else {
                    continue;
                }
            } else if (optionsPage == 1) {
                if (ids[i] == 25) {
                    id = isMale ? 28 : 29;
                } else if (ids[i] == 26) {
                    id = isFemale ? 28 : 29;
                } else {
                    continue;
                }
            } else {
                continue;
            }

            labels[i] = getString(id);
        }
    }

    /**
     * Stores the title's string id in endTimer and alpha in both titleOffset2 and currentIndex2.
     * The text is wrapped to 270 pixels, and mulFactor is set to the height of the wrapped block.
     * skipWrap only sets showInterstitial; it does not change the wrapping.
     */
    private static void setTitle(int id, int alpha, boolean skipWrap) {
        titleMode = 1;
        showInterstitial = skipWrap;
        endTimer = id;
        title = getString(id);
        titleOffset2 = alpha;
        currentIndex2 = alpha;
        wrappedTitle = sprites3[2].wrapText(title, 270);

        Sprite2 fontSprite = sprites3[2];
        String wrapped = wrappedTitle;
        fontSprite.setText(wrapped, null);
        mulFactor = Sprite2.textHeight;
    }

    /**
     * Only resets the clip to the whole 320x222 screen; nothing is drawn.
     */
    private static void clearScreen() {
        int screenX = 0;
        int screenY = 0;
        int screenW = 320;
        int screenH = 222;
        setClipRect(screenX, screenY, screenW, screenH);
    }

    /**
     * A negative frame means nothing is shown, so the width is 0. Otherwise the width is that of
     * glyph 0 of the current frame.
     */
    private static int measureItemWidth(Sprite spr) {
        int frameIndex = spr.frame;
        if (frameIndex >= 0) {
            Sprite2 spr2 = spr.view;
            int glyphIndex = 0;
            return spr2.getWidth(spr2.getGlyph(frameIndex, glyphIndex));
        } else {
            return 0;
        }
    }

    // Drops every openChar, then the sections enclosed by pairs of closeChar
    private static String unwrapMarkers(String s, int token) {
        if (s == null) {
            return null;
        } else {
            String openMarker = "";
            char closeChar = 43;
            char openChar = 126;
            if (token == 510) {
                openChar = 126;
                closeChar = 43;
            } else if (token == 509) {
                openChar = 43;
                closeChar = 126;
            } else {
                return null;
            }

            int start = 0;
            int end = -1;
            int idx = s.indexOf(openChar, start);
            // Appends each piece between successive openChar positions and skips the character
            // itself. The tail after the last one is added below.
            if (idx != -1) {
                do {
                    String prefix = s.substring(end + 1, idx);
                    StringBuffer sb = new StringBuffer();
                    openMarker = sb.append(openMarker).append(prefix).toString();
                    end = idx;
                    idx = s.indexOf(openChar, end + 1);
                } while (idx != -1);
            }

            openMarker = openMarker + s.substring(end + 1, s.length());
            String closeMarker = "";
            end = -1;
            idx = openMarker.indexOf(closeChar, 0);
            // Text before the first closeChar is kept. Then each pair of closeChar marks a section
            // that is skipped, and the text between one pair's end and the next pair's start is
            // kept.
            if (idx != -1) {
                String before = openMarker.substring(0, idx);
                closeMarker = closeMarker + before;
                do {
                    if (idx == -1) {
                        break;
                    }
                    end = openMarker.indexOf(closeChar, idx + 1);
                    idx = openMarker.indexOf(closeChar, end + 1);
                    if (idx != -1) {
                        String between = openMarker.substring(end + 1, idx);
                        closeMarker = closeMarker + between;
                    }
                } while (end != -1);
            }

            // end is the last closing delimiter found, or -1 if there were none, so this appends
            // everything after it.
            closeMarker = closeMarker + openMarker.substring(end + 1, openMarker.length());
            return closeMarker;
        }
    }

    /**
     * Groups from the right in threes. Adding 1000 before taking the substring keeps leading
     * zeros, so 5 becomes "005". Example: 1234567 becomes ",567", then ",234,567", then
     * "1,234,567". Values below 1000, including all negative ones, are returned unchanged.
     */
    private static String formatThousands(int i) {
        String result = "";

        while (i > 999) {
            int v = i % 1000;
            String sep = Integer.toString(1000 + v);
            String part = sep.substring(1);
            result = "," + part + result;
            i /= 1000;
        }

        result = "" + i + result;
        return result;
    }

    private static String getLabelText(int idx) {
        String text = getString(idx);
        return text;
    }

    /**
     * Fills range from index warmup onward with random draws and keeps the first warmup entries as
     * given. If seed is not -1, the generator is seeded from it first and reseeded from the clock
     * at the end.
     */
    private static void shuffleRange(int min, int max, byte[] range, int warmup, int seed) {
        int range_len = max - warmup;
        boolean bUseSeed = seed != -1;
        if (bUseSeed) {
            long seedL = seed;
            seedRandom(seedL);
        }

        // Lowers each preset value by one for every earlier entry that does not exceed it. This
        // puts the presets into the same compact form as the draws, which the final pass then
        // expands.
        for (int i = 1; i < warmup; i++) {
            for (int j = 0; j < i; j++) {
                if (range[j] <= range[i]) {
                    range[i] -= 1;
                }
            }
        }

        for (int i = warmup; i < range.length; i++) {
            // The upper bound starts at max - warmup and drops by one per draw, so each later draw
            // has one fewer value to choose from.
            int upper = range_len--;
            range[i] = (byte) randomRange(min, upper);
        }

        // Working from the last entry back, raises each value by one for every earlier entry that
        // does not exceed it. This pushes values past the ones already taken. Example: [1,0,0]
        // becomes [1,0,2].
        for (int i = range.length - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (range[j] <= range[i]) {
                    range[i] += 1;
                }
            }
        }

        if (bUseSeed) {
            seedRandom(System.currentTimeMillis());
        }
    }

    /**
     * The random target is mapped onto running weight totals taken from the end. With weights
     * [2,0,3] (sum 5), targets 2 to 4 give index 2 and targets 0 to 1 give index 0. The
     * zero-weight index 1 is never returned. The result is -1 when the weights sum to zero or
     * less.
     */
    private static int pickWeightedIndex(byte[] weights) {
        int sum = 0;

        for (int i = 0; i < weights.length; i++) {
            sum += weights[i];
        }

        if (sum > 0) {
            int targetSum = randomRange(0, sum);

            for (int i = weights.length - 1; i >= 0; i--) {
                sum -= weights[i];
                if (targetSum >= sum) {
                    return i;
                }
            }
        }

        return -1;
    }

    private static int computeDistance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The squared length is built with mulScaled and addScaled, so it is in their fixed-point
        // scale.
        int distSq = addScaled(mulScaled(dx, dx), mulScaled(dy, dy));

        if (distSq != 0 && distSq != circleUnits) {
            // Bitwise integer square root of the fixed-point squared length
            long rest = distSq;
            long mask = 1L << 30;
            long num2 = 0L;

            // Bit-by-bit square root: each pass tries adding the current mask to num2 and keeps
            // the bit when the remainder covers it. mask is halved and rest doubled every pass
            // until mask falls below 256. The final shift by 12 scales num2 down by 4096.
            while (mask >= 256) {
                long num3 = num2 + mask;
                if (rest >= num3) {
                    rest -= num3;
                    num2 = num3 + mask;
                }
                rest <<= 1;
                mask >>= 1;
            }

            return (int) (num2 >> 12);
        } else {
            return distSq;
        }
    }

    /**
     * Returns the first index at or after start whose value lies in lo..hi, both ends included, or
     * -1 if there is none. A start at or past the end also returns -1.
     */
    private static int findShortInRange(int lo, int hi, short[] values, int start) {
        int result = -1;

        for (int i = start; i < values.length; i++) {
            if (values[i] >= lo && values[i] <= hi) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Any exception from System.arraycopy, such as a null array or a range past an end, is caught
     * and ignored. The rest of saveGame then continues with the bytes that were written.
     */
    private static void copyArray(Object src, int srcPos, Object dest, int destPos, int len) {
        try {
            System.arraycopy(src, srcPos, dest, destPos, len);
        } catch (Exception ex) {
        }
    }

    /**
     * Integer percentage, truncated: 1 of 3 gives 33. A zero part or zero total returns 0, which
     * also avoids dividing by zero. part*100 fits in an int only while part is at most 21,474,836.
     */
    private static int percentOf(int part, int total) {
        if (part == 0) {
            return 0;
        }

        if (total == 0) {
            return 0;
        }

        int pct = (part * 100) / total;
        return pct;
    }

    /**
     * Truncating scale: 250 at 40 percent gives 100. At 100 percent the rate is returned as is,
     * and a zero rate or zero percent gives 0.
     */
    private static int applyPercent(int rate, int percent) {
        if (rate != 0 && percent != 0) {
            if (percent == 100) {
                return rate;
            }

            return (rate * percent) / 100;
        } else {
            return 0;
        }
    }

    /**
     * Fills with currentColor, not the colour last set on screenGraphics.
     */
    private static void fillBox(int x, int y, int width, int height) {
        screenGraphics.setColor(currentColor);
        screenGraphics.fillRect(x, y, width, height);
    }

    private static void saveGame() {
        // Returns without writing anything while activeSlot is 0 or more; a save happens only when
        // it is -1 or lower.
        if (activeSlot > -1) {
            return;
        }

        // Each value is stored at a fixed offset of the record
        byte[] dataBuffer = new byte[computeChecksum((byte[]) null)];
        writeInt(dataBuffer, 0, randomSeed);
        writeShort(dataBuffer, 4, (short) chunkA);
        writeShort(dataBuffer, 6, (short) chunkB);
        copyArray(ringBuffer, 0, dataBuffer, 8, 33);
        dataBuffer[41] = (byte) keyA;
        dataBuffer[42] = (byte) keyB;
        dataBuffer[43] = (byte) keyC;
        dataBuffer[44] = (byte) keyD;
        dataBuffer[45] = (byte) keyE;
        dataBuffer[46] = (byte) keyF;
        dataBuffer[47] = (byte) fontSize;
        dataBuffer[48] = (byte) keyH;
        dataBuffer[49] = (byte) (bitmask & 255L);
        dataBuffer[50] = (byte) (bitmask >>> 8 & 255L);
        dataBuffer[51] = (byte) (bitmask >>> 16 & 255L);
        dataBuffer[52] = (byte) (bitmask >>> 24 & 255L);
        dataBuffer[53] = (byte) (bitmask >>> 32 & 255L);
        dataBuffer[54] = (byte) (bitmask >>> 40 & 255L);
        dataBuffer[55] = (byte) (bitmask >>> 48 & 255L);
        dataBuffer[56] = (byte) (bitmask >>> 56 & 255L);
        writeInt(dataBuffer, 53, flagMask);
        dataBuffer[57] = hardMode ? (byte) 1 : (byte) 0;
        dataBuffer[58] = (byte) cityCount;
        dataBuffer[59] = (byte) difficulty2;
        dataBuffer[60] = (byte) blockedCount;
        dataBuffer[61] = (byte) colIndex;
        dataBuffer[62] = (byte) extraLevel;
        dataBuffer[63] = dirty ? (byte) 1 : (byte) 0;
        dataBuffer[64] = altFlag ? (byte) 1 : (byte) 0;
        dataBuffer[65] = language;
        writeInt(dataBuffer, 66, startTime);
        writeInt(dataBuffer, 70, alarmMs);
        // Byte 74 holds the code length. When codeBytes2 is null it is 0, and flagBits2, codeB and
        // actionData are left out as well.
        if (codeBytes2 == null) {
            dataBuffer[74] = 0;
        } else {
            dataBuffer[74] = (byte) codeBytes2.length;
            copyArray(codeBytes2, 0, dataBuffer, 75, codeBytes2.length);

            for (int i = 0; i < flagBits2.length; i++) {
                writeShort(dataBuffer, 510 + (i << 1), flagBits2[i]);
            }

            copyArray(codeB, 0, dataBuffer, 522, codeBytes2.length);
            copyArray(actionData, 0, dataBuffer, 528, 3 * codeBytes2.length);
        }

        dataBuffer[81] = (byte) elapsed;
        dataBuffer[82] = (byte) animFrame;
        copyArray(codeC, 0, dataBuffer, 83, 20);
        dataBuffer[103] = (byte) detailIndex;
        copyArray(levelData, 0, dataBuffer, 104, 406);
        dataBuffer[546] = (byte) bonusCount4;
        // levelData[37] sets how many actionType bytes are stored, so levelData must be loaded
        // before any save.
        byte mapLen = levelData[37];
        dataBuffer[547] = itemPhase;
        if (actionType != null) {
            copyArray(actionType, 0, dataBuffer, 548, mapLen);

            for (int i = 0; i < actionParam.length; i++) {
                writeInt(dataBuffer, 554 + (i << 2), actionParam[i]);
            }
        }

        if (resultCells != null) {
            for (int i = 0; i < resultCells.length; i++) {
                writeShort(dataBuffer, 578 + (i << 1), resultCells[i]);
            }
        }

        writeInt(dataBuffer, 674, activeMask);
        writeInt(dataBuffer, 678, retryTicks);
        copyArray(bitmapBytes, 0, dataBuffer, 682, 72);
        dataBuffer[754] = (byte) blinkTicks;
        dataBuffer[755] = (byte) currentIndex;
        dataBuffer[756] = (byte) currentScore;
        dataBuffer[757] = dialogOpen2 ? (byte) 1 : (byte) 0;

        // bonusTable must have at least 16 entries, because all 16 are written as shorts at 758 to
        // 788.
        for (int i = 0; i < 16; i++) {
            writeShort(dataBuffer, 758 + (i << 1), bonusTable[i]);
        }

        copyArray(cellFlags, 0, dataBuffer, 790, 16);
        copyArray(cellLevels, 0, dataBuffer, 806, 16);
        dataBuffer[822] = (byte) comboCount;
        dataBuffer[823] = (byte) offsetY;
        dataBuffer[824] = (byte) lastKey;
        writeInt(dataBuffer, 825, bestDistance);
        writeInt(dataBuffer, 829, bestCost);
        writeInt(dataBuffer, 833, flags);
        writeShort(dataBuffer, 837, (short) spanCount);
        dataBuffer[839] = codeU;
        dataBuffer[840] = hintFlag;
        dataBuffer[841] = difficulty3;
        dataBuffer[842] = letterCount;
        dataBuffer[843] = gamePhase;
        writeShort(dataBuffer, 844, cursorIndex);
        writeShort(dataBuffer, 848, bonusValue);
        writeShort(dataBuffer, 852, aimY);
        writeInt(dataBuffer, 856, distanceTravelled);
        writeInt(dataBuffer, 860, bonusTime);
        dataBuffer[864] = level;
        dataBuffer[865] = bestLap;
        dataBuffer[866] = animTick;
        writeInt(dataBuffer, 867, offsetD);
        writeInt(dataBuffer, 871, deadline);
        dataBuffer[875] = routeO;
        dataBuffer[876] = clearedMask;
        dataBuffer[877] = barDone ? (byte) 1 : (byte) 0;
        dataBuffer[878] = mode;
        dataBuffer[879] = extraFlag ? (byte) 1 : (byte) 0;
        dataBuffer[880] = bannerStep;
        dataBuffer[881] = codeS;
        dataBuffer[882] = codeT;
        dataBuffer[883] = hintFlags;
        dataBuffer[884] = activeFlag ? (byte) 1 : (byte) 0;
        dataBuffer[885] = keyCode;
        copyArray(codeInput, 0, dataBuffer, 886, 5);
        dataBuffer[891] = choiceMade ? (byte) 1 : (byte) 0;
        dataBuffer[932] = bonusA;
        dataBuffer[933] = bonusB;
        dataBuffer[934] = bonusC;
        copyArray(countryCodes, 0, dataBuffer, 935, 10);
        copyArray(currencyCodes, 0, dataBuffer, 945, 15);
        copyArray(continentCodes, 0, dataBuffer, 960, 30);

        // The countryIds ints start at 990 and take 4 bytes each. Every fixed offset must stay
        // below 1122, where computeChecksum starts the texts.
        for (int i = 0; i < countryIds.length; i++) {
            writeInt(dataBuffer, 990 + (i << 2), countryIds[i]);
        }

        copyArray(blockD, 0, dataBuffer, 892, 40);
        // Writes the texts from offset 1122 on. The return value is not needed here because the
        // size was fixed when the buffer was made.
        computeChecksum(dataBuffer);
        // Free play and a normal game use separate record names. After writing, free play sets
        // bonusCount to 2 and a normal game sets gameOver3.
        String recordId = hardMode2 ? "Carmen_freeplay" : "Carmen_game";
        writeRecord(recordId, dataBuffer);
        if (hardMode2) {
            bonusCount = 2;
        } else {
            gameOver3 = true;
        }

        finishSave();
    }

    // Returns the record size; writes the texts into the buffer when one is given
    private static int computeChecksum(byte[] buffer) {
        int offset = 1122;
        boolean bWrite = buffer != null;

        for (int i = 0; i < 75; i++) {
            offset += writeText(labels5[i], buffer, offset, bWrite);
        }

        // Writes labels3 as a circular queue of 16 from currentIndex up to, but not including,
        // currentScore. For example, 14 and 2 give entries 14, 15, 0 and 1, and equal values give
        // none.
        for (int i = currentIndex; i != currentScore; i = (i + 1) % 16) {
            offset += writeText(labels3[i], buffer, offset, bWrite);
        }

        // Each country contributes three texts in a row, and currencies and cities below follow
        // the same pattern. The counts 10, 15 and 30 match the code arrays copied in saveGame.
        for (int i = 0; i < 10; i++) {
            offset += writeText(countryNames[i], buffer, offset, bWrite);
            offset += writeText(caseTexts[i], buffer, offset, bWrite);
            offset += writeText(countryNamesShort[i], buffer, offset, bWrite);
        }

        for (int i = 0; i < 15; i++) {
            offset += writeText(currencyNames[i], buffer, offset, bWrite);
            offset += writeText(menuLabelsB[i], buffer, offset, bWrite);
            offset += writeText(currencyNamesShort[i], buffer, offset, bWrite);
        }

        for (int i = 0; i < 30; i++) {
            offset += writeText(cityTexts[i], buffer, offset, bWrite);
            offset += writeText(areaLabels[i], buffer, offset, bWrite);
            offset += writeText(clueTexts[i], buffer, offset, bWrite);
        }

        offset += writeText(introName, buffer, offset, bWrite);
        offset += writeText(mapName, buffer, offset, bWrite);
        offset += writeText(choiceA, buffer, offset, bWrite);
        offset += writeText(choiceB, buffer, offset, bWrite);
        offset += writeText(witnessName, buffer, offset, bWrite);
        offset += writeText(caseName, buffer, offset, bWrite);
        offset += writeText(suspectName, buffer, offset, bWrite);
        offset += writeText(labelA, buffer, offset, bWrite);
        offset += writeText(footerText2, buffer, offset, bWrite);
        return offset;
    }
}
