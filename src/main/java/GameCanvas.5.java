/*
 * Builds and shows a game screen on a MIDP Canvas, with all state kept in static fields that every
 * method reads and writes. Level data is a run of records made of 16-bit values, each holding a
 * tag and a length. buildLayout parses these records into layer rectangles, per-object tables in
 * levelData, and sprite entries packed into an f6 array. createLayerImages then paints each
 * layer's sprites into an offscreen image and crops it to the painted area, and makeTransparent
 * clears the background colour from those images; the three must run in that order. The same state
 * also drives a scrolling menu list, the soft-key labels, bit flags that pick a one-time message,
 * and a timed fade that switches screens.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{

    private static int menuState;

    private static int tickCount;

    private static boolean stateFlag;

    private static boolean auxFlag;

    private static boolean holdFlag;

    private static int stepIndex;

    private static ByteArrayInputStream[] soundStreams;

    private static String[] menuLabels;

    private static Player musicPlayer;

    private static int currentTrack;

    private static Animator animator;

    private static int slotIndex;

    private static int subIndex;

    private static int score;

    private static boolean dirty;

    private static int timer;

    private static int cursorX7;

    /**
     * Indexed by the levelType argument of loadPalette to choose which palette row is read.
     */
    private static byte[] codeBytes;

    // text id of the left soft key (-1 none, -2 arrow)
    private static int cursorY3;

    // text id of the right soft key (-1 none, -2 arrow)
    private static int lastPointer;

    /**
     * Set from the overlay argument of setSoftKeys.
     */
    private static boolean gameOver2;

    /**
     * Maps the offset argument of setItems to the entry that starts out selected.
     */
    private static int[] bonusX;

    /**
     * Holds the items array last passed to setItems.
     */
    private static int[] bonusY;

    // menu entries; the top bit marks a disabled entry
    private static int[] entryFlags;

    /**
     * Index of the highlighted entry in entryFlags.
     */
    private static int currentEntry;

    /**
     * Index of the first row of the scrolling window; moveCursor keeps currentEntry inside
     * dragTarget .. dragTarget + actionCount - 1.
     */
    private static int dragTarget;

    /**
     * Number of live entries in entryFlags; removeItem can lower it.
     */
    private static int entryTotal;

    /**
     * Rows visible at once in the menu window; setItems sets it to 6.
     */
    private static int actionCount;

    /**
     * Pending transition request. A nonzero value while idle starts a fade-out, and
     * updateTransition acts on the value once elapsedMs reaches 0.
     */
    private static int cameraY;

    private static Animator menuAnimator;

    private static Animator activeAnimation;

    private static boolean fadingIn;

    private static boolean blockedFlag;

    private static int savedState;

    /**
     * Read by checkCondition cases 7 to 10.
     */
    private static int comboCount;

    /**
     * Byte tables at fixed offsets: [0] seeds timedLookup, [37] counts the 8-short rows of the f
     * argument, [38] receives the object count, 30-wide per-object tables start at 149, 179, 209,
     * 239, 269, 299 and 335, and the placement order list starts at 365.
     */
    private static byte[] levelData;

    private static String[] strings;

    /**
     * One entry per object: the short at byte 14 of its record, or -1 when the short at byte 12 is
     * zero.
     */
    private static short[] objectLinks;

    /**
     * Three shorts per object (x, y and the short at byte 16), so slot s uses indices 3s to 3s+2.
     */
    private static short[] auxData;

    /**
     * The first eight shorts of the type 6 record, or defaults of 160 and 200 at indices 2 and 3
     * when no such record exists.
     */
    private static short[] extraData;

    /**
     * Layer count at the time the type 6 record was read; -1 while none has been seen.
     */
    private static int homeIndex;

    /**
     * Length of the placement order list when homeIndex was set.
     */
    private static int focusIndex;

    /**
     * One offscreen image per layer, at most 12; null when a layer painted nothing.
     */
    private static Image[] images;

    // x, y, width and height of each layer
    private static short[] layerBounds;

    /**
     * Number of layers that buildLayout opened (f6[0]).
     */
    private static int layerCount;

    /**
     * Clip rectangle from the type 0 record at [0..3] and a colour pair at [4] and [5]; [0] is -1
     * when no type 0 record was read.
     */
    private static int[] indexTable;

    private static String titleText;

    private static short[] keyCodes;

    /**
     * Passed to getDayPeriod, which selects colours, frame sets and conditions.
     */
    private static int compassHeading;

    private static byte modeByte;

    private static int loadCounter;

    private static boolean dialogOpen;

    /**
     * Fill colour for new layer images, and the pixel value that makeTransparent clears.
     */
    private static int backgroundColor;

    /**
     * Bit set of unlocked ids, written by markUnlocked.
     */
    private static byte currentValue;

    /**
     * Bit set of ids whose message has already been shown, written by markCleared.
     */
    private static byte bitmapData;

    /**
     * Entry 1 draws the soft-key text and must be non-null for any soft key to be painted.
     */
    private static Sprite[] sprites3;

    // transition direction: 1 fading in, -1 fading out, 0 idle
    private static int matchCount;

    /**
     * Fade progress in milliseconds, kept between 0 and 300.
     */
    private static long elapsedMs;

    private static int screenState;

    /**
     * Target of the arrow triangles in paintSoftKeys; it must be set before soft keys are painted.
     */
    public static Graphics screenGraphics = null;

    static boolean debugMode;

    private static int screenWidth = 320;

    private static int screenHeight = 222;

    /**
     * Milliseconds for the current frame; it advances the fade and the two menu animators.
     */
    private static int frameDelta;

    private static Random random;

    /**
     * Clamps index to at most 39, and falls back to chunk 39 when the chunk has one byte or less.
     * For example, index 50 reads chunk 39, and index 5 with a 1-byte chunk also ends up with
     * chunk 39.
     */
    private static byte[] loadChunk(int index)
    {
        int baseIdx = index < 39 ? index : 39;
        byte[] chunk = readChunk(baseIdx);
        if (chunk.length <= 1)
        {
            chunk = readChunk(39);
        }
        return chunk;
    }

    // copies the selected fields of every record tagged id; returns the record count
    private static int collectEntries(byte[] data, int id, int[] r, short[] f2)
    {
        // Offsets are in bytes: the tag is short 0 and the length field is short 4 (byte 8). A
        // record spans five header shorts plus that length, so a length of 3 advances the cursor
        // by 16 bytes. f2 must hold count * r.length shorts, packed row by row.
        int cursor = 0;
        int count = 0;
        while (cursor < data.length)
        {
            int tagVal = readShortAt(data, cursor);
            int lenVal = 5 + readShortAt(data, cursor + 8);
            if (tagVal == id)
            {
                int dstOffset = count * r.length;
                for (int k = 0; k < r.length; k++)
                {
                    // r holds short indices, so shifting by one turns each into a byte offset
                    // within the record.
                    f2[dstOffset++] = readShortAt(data, cursor + (r[k] << 1));
                }
                count++;
            }
            cursor += lenVal << 1;
        }
        return count;
    }

    private static boolean isActionCode(int val)
    {
        return val == 6 || val == 83 || val == 71 || val == 61;
    }

    /**
     * Walks the records once and dispatches on the tag: 0 sets the screen clip and colours, 1 sets
     * the clip for the next layer, 2 adds a sprite entry, 3 places an object, 4 links a numbered
     * entry of f, and 6 marks the home position. In f6, [0] is the layer count, [1..12] hold each
     * layer's first entry index, and entries of 11 shorts start at 13. The method returns the end
     * offset of those entries, 13 + 11 * entries.
     */
    private static int buildLayout(byte[] data, short[] f, short[][] frames, short[] f6)
    {
        byte maxLvl = levelData[37];
        f6[0] = 0;

        indexTable[0] = -1;
        int palStartA = 0;

        int offset = 0;
        int fileOffset = 13;
        short prevX = 0;
        short prevY = 0;
        int prevW = -1;
        int prevH = 0;
        // While true, the next accepted sprite opens a new layer. It starts true so that the first
        // sprite opens layer 0, and placing an object or link sets it again, so objects split the
        // sprite list into layers.
        boolean nextCmd = true;
        int xPos2 = 0;
        int objectCount = 0;

        objectLinks = new short[30];
        auxData = new short[90];
        extraData = new short[8];
        homeIndex = -1;
        int rC;
        for (; offset < data.length; offset += rC << 1)
        {
            short cmd = readShortAt(data, offset);
            short a1 = readShortAt(data, offset + 4);
            short a2 = readShortAt(data, offset + 6);
            rC = 5 + readShortAt(data, offset + 8);

            if (cmd == 2)
            {
                short frameSel = readShortAt(data, offset + 10);
                // Sprites with selector 18 or 19 are dropped entirely.
                if (frameSel != 18 && frameSel != 19)
                {
                    int bumpTest = 0;
                    short yss = readShortAt(data, offset + 14);
                    if (yss > 0)
                    {
                        // When the short at byte 14 matches column 5 of any row of f, the frame
                        // value is read from byte 16 instead of byte 12.
                        for (int f6b = 0; f6b < maxLvl; f6b++)
                            if (f[(f6b << 3) + 5] == yss)
                            {
                                bumpTest = 1;
                                break;
                            }
                    }

                    short fVal = readShortAt(data, offset + (bumpTest != 0 ? 16 : 12));

                    // A negative frame value drops the sprite.
                    if (fVal >= 0)
                    {
                        // start a new layer with the last seen clip rectangle
                        if (nextCmd && f6[0] < 12)
                        {
                            short dVal = f6[0];
                            // Stores the entry index where this layer starts; for example,
                            // fileOffset 35 gives (35 - 13) / 11 = 2. At most 12 layers are
                            // opened, and after that sprites join the last open layer.
                            f6[dVal + 1] = (short) ((fileOffset - 13) / 11);
                            int fmItr = dVal << 2;
                            layerBounds[fmItr] = prevX;
                            layerBounds[fmItr + 1] = prevY;
                            layerBounds[fmItr + 2] = (short) prevW;
                            layerBounds[fmItr + 3] = (short) prevH;
                            f6[0]++;
                            nextCmd = false;
                        }

                        for (int seder30 = 0; seder30 < 11; seder30++)
                        {
                            f6[fileOffset++] = readShortAt(data, offset + (seder30 << 1));
                        }

                        // The copied record's slot 6 is replaced by the frame chosen above;
                        // createLayerImages reads slot 6 as the frame to paint.
                        f6[fileOffset - 11 + 6] = fVal;
                    }
                }
            }

            else if (cmd == 3)
            {
                short lastDir2 = readShortAt(data, offset + 10);
                boolean cond1 = checkCondition(readShortAt(data, offset + 20)) && checkCondition(readShortAt(data, offset + 22));
                boolean cond3 = frames[lastDir2][0] >= 0;

                // An object needs a free slot (under 30), both conditions at bytes 20 and 22, and
                // a non-empty frame list for its kind. Its timedLookup(1, 100, ...) value must
                // also be below the short at byte 18. Because the lookup is seeded with
                // levelData[0] plus the slot, the same level places the same objects each time.
                if (objectCount < 30 && cond1 && cond3
                    && timedLookup(1, 100, levelData[0] + objectCount) < readShortAt(data, offset + 18))
                {
                    int slot = objectCount;
                    int choices = countFrames(frames[lastDir2], 0);
                    // Picks one of the kind's frame choices through a second seeded lookup over
                    // the countFrames range.
                    levelData[slot + 149] = (byte) frames[lastDir2][0 + timedLookup(0, choices, levelData[0] + slot)];

                    if (readShortAt(data, offset + 12) == 0)
                        objectLinks[slot] = -1;
                    else
                        objectLinks[slot] = readShortAt(data, offset + 14);
                    int auxIdx = slot * 3;
                    auxData[auxIdx++] = a1;
                    auxData[auxIdx++] = a2;
                    auxData[auxIdx] = readShortAt(data, offset + 16);

                    levelData[slot + 179] = (byte) readShortAt(data, offset + 24);
                    levelData[slot + 209] = (byte) readShortAt(data, offset + 26);
                    levelData[slot + 239] = (byte) readShortAt(data, offset + 28);
                    // Stores the larger of the slot + 239 value and the short at byte 30.
                    levelData[slot + 269] = (byte) (levelData[slot + 239] > readShortAt(data, offset + 30)
                        ? (short) levelData[slot + 239]
                        : readShortAt(data, offset + 30));
                    levelData[slot + 299] = (byte) readShortAt(data, offset + 32);
                    // Ties the object to the layer count at this point, and appends slot + 6 to
                    // the placement order list at 365.
                    levelData[slot + 335] = (byte) f6[0];
                    levelData[xPos2 + 365] = (byte) (slot + 6);
                    xPos2++;
                    objectCount++;
                    nextCmd = true;
                }
            }
            else if (cmd == 4)
            {
                // palStartA counts type 4 records, including unmatched ones. The record links to
                // the row of f whose column 0 equals that count, and the row's column 1 gives the
                // id.
                short rver = -1;
                for (int abet = 0; abet < maxLvl; abet++)
                {
                    if (f[abet << 3] == palStartA)
                    {
                        rver = f[(abet << 3) + 1];
                        break;
                    }
                }

                if (rver >= 0)
                {
                    nextCmd = true;
                    levelData[rver + 329] = (byte) f6[0];
                    levelData[xPos2 + 365] = (byte) rver;
                    xPos2++;
                }
                palStartA++;
            }

            else if (cmd == 1)
            {
                nextCmd = true;
                // Negative origins are clamped to 0 and the size shrinks by the part that was off
                // screen. For example, x = -5 with width 40 gives x 0 and width 35. A width of 0
                // or less is left alone, and createLayerImages treats it as full screen.
                prevX = a1 < 0 ? (short) 0 : a1;
                prevY = a2 < 0 ? (short) 0 : a2;
                prevW = readShortAt(data, offset + 10);
                if (prevW > 0)
                {
                    prevW -= 0 > -a1 ? 0 : -a1;
                }
                prevH = readShortAt(data, offset + 12) - (0 > -a2 ? 0 : -a2);
            }

            else if (cmd == 0)
            {
                indexTable[0] = a1 < 0 ? 0 : a1;
                indexTable[1] = a2 < 0 ? 0 : a2;

                int itr3 = offset + 10;
                indexTable[2] = readShortAt(data, itr3) - (0 > -a1 ? 0 : -a1);
                indexTable[3] = readShortAt(data, itr3 + 2) - (0 > -a2 ? 0 : -a2);

                // The colour pair at [4] and [5] depends on whether getDayPeriod returns 1.
                int eming = getDayPeriod(compassHeading);

                if (eming == 1)
                {
                    if (comboCount == 1 && comboCount >= 50)
                    {
                        indexTable[4] = 10197915;
                        indexTable[5] = 13164517;
                    }
                    else
                    {
                        indexTable[4] = 8180479;
                        indexTable[5] = 16777215;
                    }
                }
                else
                {
                    indexTable[4] = 923174;
                    indexTable[5] = 6772383;
                }
            }
            else if (cmd == 6)
            {
                for (int lizm10 = 0; lizm10 < 8; lizm10++)
                {
                    extraData[lizm10] = readShortAt(data, offset + (lizm10 << 1));
                }
                extraData[3] = (short) extraData[3];
                // Remembers the layer and order-list positions at the home marker; a new layer is
                // forced only when matchesCurrent is true.
                homeIndex = f6[0];
                focusIndex = (short) xPos2;
                if (matchesCurrent())
                {
                    nextCmd = true;
                }
            }
        }

        levelData[38] = (byte) objectCount;
        layerCount = f6[0];

        // Without a type 6 record, home falls after the last layer, with default coordinates 160
        // and 200.
        if (homeIndex == -1)
        {
            extraData[2] = 160;
            extraData[3] = 200;
            homeIndex = f6[0];
            focusIndex = (short) xPos2;
        }
        return fileOffset;
    }


    // renders every layer into its own image and crops it to the drawn area; returns the largest area
    private static int createLayerImages(short[] f6, int maxOffset)
    {
        int maxArea = 0;
        // Per-entry sprite cache. assignFrameSlots fills it lazily from the current entry onward,
        // and each slot is cleared after its entry is painted.
        Sprite[] oldStyle = new Sprite[(maxOffset - 13) / 11];
        for (int j = 0; j < 12; j++)
        {
            images[j] = null;
        }
        int currentLayer = -1;
        // These sentinels start the bounding box inverted, so the first sprite painted in a layer
        // sets all four sides.
        int left = 320, top = 210;
        int right = 0,
            bottom = 0;

        short cellX = 0;
        int cellRight = 319;
        short cellY = 0;
        int cellBottom2 = 209;

        timer = -1;

        int f5 = getDayPeriod(compassHeading);
        int offset = 13;
        int num = 0;
        while (offset < maxOffset)
        {
            if (oldStyle[num] == null)
            {
                assignFrameSlots(f6, offset + 5, maxOffset - 6, f6[offset + 5], oldStyle, f5);
            }
            Sprite sprite4 = oldStyle[num];

            // A new layer starts at the first entry, then each time num reaches the first entry
            // index stored for the following layer (f6[currentLayer + 2]).
            if (currentLayer < layerCount - 1 && (currentLayer < 0 || num >= f6[currentLayer + 2]))
            {

                currentLayer++;

                short movem = layerBounds[(currentLayer << 2) + 2];

                // Layers with no positive width use the full 320 x 210 cell. Otherwise the cell
                // spans the stored rectangle; for example, (40, 20, 100, 50) gives columns 40..139
                // and rows 20..69.
                if (movem <= 0)
                {
                    cellX = 0;
                    cellY = 0;
                    cellRight = 319;
                    cellBottom2 = 209;
                }
                else
                {
                    cellX = layerBounds[currentLayer << 2];
                    cellY = layerBounds[(currentLayer << 2) + 1];
                    cellRight = cellX + movem - 1;
                    cellBottom2 = cellY + layerBounds[(currentLayer << 2) + 3] - 1;
                }
                int w10 = cellRight - cellX + 1;
                int h10 = cellBottom2 - cellY + 1;

                images[currentLayer] = Image.createImage(w10, h10);
                Graphics g = images[currentLayer].getGraphics();
                g.setColor(backgroundColor);
                g.fillRect(0, 0, w10, h10);
                g.setClip(cellX, cellY, w10, h10);
                left = 320;
                top = 210;
                right = 0;
                bottom = 0;
            }
            short frame = f6[offset + 6];
            // Limits the entry's frame-set index (slot 9) to the sprite's frame count, shifting it
            // for day period 3.
            int a1x = clampIndex(f6[offset + 9], sprite4.frameCount, f5, false);
            // Kind 21 in frame set 0 keeps its frames untouched; other sprites with a wrapping
            // frame count have frame a1x set to their last frame.
            boolean zaz = (f6[offset + 5] == 21 && a1x == 0);
            if (zaz == false)
            {
                if (isWrapIndex(sprite4.frameCount))
                {
                    int f6ff9 = (sprite4.frameCount - 1);
                    sprite4.setFrame(a1x, f6ff9);
                }
            }
            int f6flip1 = f6[offset + 10] & 1;

            sprite4.setFrameSet(a1x);
            Graphics g = images[currentLayer].getGraphics();
            // Sprites are painted relative to the cell origin, because the image covers only the
            // cell.
            int x3 = f6[offset + 2] - cellX,
                y3 = f6[offset + 3] - cellY;
            sprite4.paintFrame(g, frame, x3, y3, f6flip1, 0, 0);

            int fwidth = sprite4.frameWidth(frame), fheight = sprite4.frameHeight(frame);
            // When slot 10's low bit mirrors the sprite, the horizontal offset is applied
            // leftward. For example, x 100, offsetX 4 and width 20 gives left edge 76 instead of
            // 104.
            int x = ((f6flip1 & 1) != 0 ? f6[offset + 2] - sprite4.offsetX(frame) - fwidth : f6[offset + 2] + sprite4.offsetX(frame));

            int y = f6[offset + 3] + sprite4.offsetY(frame);
            // Grows the layer's painted box, never beyond the cell edges.
            if (x < left)
            {
                left = (cellX > x ? cellX : x);
            }
            if (x + fwidth - 1 > right)
            {
                right = (cellRight < x + fwidth - 1 ? cellRight : x + fwidth - 1);
            }
            if (y < top)
            {
                top = (cellY > y ? cellY : y);
            }
            if (y + fheight - 1 > bottom)
            {
                bottom = (cellBottom2 < y + fheight - 1 ? cellBottom2 : y + fheight - 1);
            }
            oldStyle[num] = null;

            // Finishes the layer at the last entry overall, or just before the next layer's first
            // entry.
            if (currentLayer >= 0 && (offset + 11 >= maxOffset || (currentLayer < layerCount - 1 && num + 1 >= f6[currentLayer + 2])))
            {

                int w = right - left + 1;
                int h = bottom - top + 1;
                // A layer that painted nothing keeps no image.
                if (left > right || top > bottom)
                {
                    images[currentLayer] = null;

                }

                else
                {

                    // Crops to the painted box only when it differs from the full image.
                    if (left != cellX || top != cellY || w != images[currentLayer].getWidth() || h != images[currentLayer].getHeight())
                    {
                        images[currentLayer] = Image.createImage(images[currentLayer], left - cellX, top - cellY, w, h, 0);
                    }

                    if (w * h > maxArea)
                    {
                        maxArea = w * h;
                    }
                }

                // Moves the stored layer origin to the cropped corner so the image can be drawn at
                // screen coordinates. For example, painting over 10..49 by 5..24 in a full-screen
                // cell gives a 40 x 20 image at (10, 5), which counts 800 toward maxArea.
                layerBounds[currentLayer << 2] = (short) left;
                layerBounds[(currentLayer << 2) + 1] = (short) top;
            }

            offset += 11;
            num++;
        }

        closeStream();
        return maxArea;
    }

    // turns the background colour of every layer image transparent
    private static void makeTransparent(int renderedBitmapHeight)
    {
        // The argument sizes one shared pixel buffer, so it must be at least the largest width *
        // height among the layer images, which is the value createLayerImages returns.
        int[] triggerWords = new int[renderedBitmapHeight];
        for (int r = 0; r < layerCount; r++)
            if (images[r] != null)
            {
                int rw = images[r].getWidth();
                int rh = images[r].getHeight();
                images[r].getRGB(triggerWords, 0, rw, 0, 0, rw, rh);
                // Pixels equal to backgroundColor become 0, a fully transparent value in the alpha
                // image created next.
                for (int j = rw * rh - 1; j >= 0; j--)
                    if (triggerWords[j] == backgroundColor)
                        triggerWords[j] = 0;
                images[r] = Image.createRGBImage(triggerWords, rw, rh, true);
            }
    }


    /**
     * Gate for object records: 0 and unknown codes always pass; 1 to 4 each require one day period
     * (1, 3, 0 and 2 in turn); 5 allows periods 0 or 2; 6 allows 0, 2 or 3; 7 to 10 test
     * comboCount; and 11 requires dirty to be false.
     */
    private static boolean checkCondition(int a)
    {

        switch (a)
        {
            case 0:
                return (true);
            case 1:
                if (getDayPeriod(compassHeading) == 1)
                    return (true);
                return (false);
            case 2:
                if (getDayPeriod(compassHeading) == 3)
                    return (true);
                return (false);
            case 3:
                if (getDayPeriod(compassHeading) == 0)
                    return (true);
                return (false);
            case 4:
                if (getDayPeriod(compassHeading) == 2)
                    return (true);
                return (false);
            case 5:
                int mtr = getDayPeriod(compassHeading);
                if (mtr == 0 || mtr == 2)
                    return (true);
                return (false);
            case 6:
                mtr = getDayPeriod(compassHeading);
                if (mtr == 0 || mtr == 2 || mtr == 3)
                    return (true);
                return (false);
            case 7:
                if (comboCount == 0)
                    return (true);
                return (false);
            case 8:
                if (comboCount != 1 && comboCount != 2)
                    return (true);
                return (false);
            case 9:
                if (comboCount == 1)
                    return (true);
                return (false);
            case 10:
                if (comboCount == 2)
                    return (true);
                return (false);
            case 11:
                if (dirty == false)
                    return (true);
                return (false);
            default:
                return (true);
        }
    }


    /**
     * In period 3, counts of at least 3 (4 when nly) shift the index by a third of max. The result
     * is then capped at max - 1, or at max - 2 for wrapping counts or when nly. For example, off
     * 1, max 9 and dir 3 give 4, capped at 8, so 4; max 7 wraps, so its cap is 5.
     */
    private static int clampIndex(int off, int max, int dir, boolean nly)
    {
        if (max >= 3 + (nly ? 1 : 0))
        {
            if (dir == 3)
            {
                off += max / 3;
            }
        }
        return (off < max - (!nly && !isWrapIndex(max) ? 1 : 2) ? off : max - (!nly && !isWrapIndex(max) ? 1 : 2));
    }


    /**
     * True for 2 and for 4, 7, 10 and so on (three times n plus one).
     */
    private static boolean isWrapIndex(int max)
    {

        return (max == 2 || (max >= 3 && max % 3 == 1));
    }


    /**
     * Counts below 4 give 0. Otherwise clampIndex(0, 4, dir, true) gives 1 in period 3 and 0
     * elsewhere, since its cap is 2.
     */
    private static int computeOffset(int dir, int max)
    {
        if (max < 4)
            return (0);
        return clampIndex(0, 4, dir, true);
    }


    /**
     * Counts below 4 give 1; otherwise the result is (dir + max / 3) mod (max - 1). For example,
     * dir 2 and max 9 give (2 + 3) % 8 = 5.
     */
    private static int computeStep(int dir, int max)
    {
        if (max < 4)
            return (1);
        return ((dir + max / 3) % (max - 1));
    }


    // reads max * 5 RGB triples of the given palette row as opaque colours
    private static int[] loadPalette(int index, int k, int max, int levelType)
    {

        byte[] paletteData = (byte[]) readChunk(index);
        // Each palette row holds max * 5 RGB triples. With max 4 a row is 60 bytes, so row 2
        // starts at byte 120.
        int offset3 = codeBytes[levelType] * (max * 5 * 3);
        int[] animationColors = new int[max * 5];
        for (int j = 0; j < animationColors.length; j++)
        {
            animationColors[j] =
                (0xFF << 24) | ((paletteData[offset3] & 0xFF) << 16) |
                ((paletteData[offset3 + 1] & 0xFF) << 8) |
                ((paletteData[offset3 + 2] & 0xFF));

            offset3 += 3;
        }
        return (animationColors);
    }


    /**
     * Copies row min(left, 4) of mut, where rows are middle values wide, into the sprite's pixels
     * starting at column down. It stops at the sprite's column count. For example, left 7, middle
     * 10, 12 columns and down 5 copy mut[40..46] into columns 5..11.
     */
    private static void drawSpriteRow(Sprite sprite4, int frame, int left, int right, int middle, int down, int mut[])
    {
        int shiftLeft = 4 < left ? 4 : left;
        int cols = sprite4.columns(frame);
        int cols2 = cols - down < middle ? cols - down : middle;
        for (int j = 0; j < cols2; j++)
        {
            sprite4.setPixel(frame, j + down, mut[shiftLeft * middle + j]);
        }
    }


    private static String pickMessage()
    {
        // The first id from 0 to 4 that is unlocked and not yet cleared wins, and it is marked
        // cleared so its message appears only once. After that the message is random, with a wider
        // range when currentValue is 31 (bits 0 to 4 all set).
        int pick = -1;
        if (isUnlocked(0) == true && isNotCleared(0) == true)
        {
            markCleared(0);
            pick = 838;
        }
        else if (isUnlocked(1) == true && isNotCleared(1) == true)
        {
            markCleared(1);
            pick = 839;
        }
        else if (isUnlocked(2) == true && isNotCleared(2) == true)
        {
            markCleared(2);
            pick = 841;
        }
        else if (isUnlocked(3) == true && isNotCleared(3) == true)
        {
            markCleared(3);
            pick = 842;
        }
        else if (isUnlocked(4) == true && isNotCleared(4) == true)
        {
            markCleared(4);
            pick = 843;
        }
        else if (currentValue == 31)
        {

            pick = randomRange(838, 950);
        }
        else
        {

            pick = randomRange(854, 950);
        }
        int value = pick;
        return (getString(value));
    }


    /**
     * Ids index bits of a byte, so they must be in 0..7; pickMessage uses 0 to 4.
     */
    private static void markUnlocked(int id)
    {
        int flip = 1 << id;
        currentValue = (byte) (currentValue | flip);
    }


    private static void markCleared(int id)
    {
        int flip = 1 << id;
        bitmapData = (byte) (bitmapData | flip);
    }


    private static boolean isUnlocked(int id)
    {

        int flip = 1 << id;

        int pass = currentValue & flip;

        if (pass == flip)
            return (true);
        return (false);
    }


    private static boolean isNotCleared(int id)
    {

        int flip = 1 << id;

        int pass = bitmapData & flip;

        if (pass == flip)
        {
            return (false);
        }
        return (true);
    }


    /**
     * The selection id goes to the right key and the cancel id to the left key.
     */
    private static void setSoftKeys(int selection, int cancel, boolean overlay)
    {
        cursorY3 = cancel;
        lastPointer = selection;
        gameOver2 = overlay;
    }


    private static void paintSoftKeys(Graphics g)
    {
        // Soft keys are painted only when sprites3[1] is loaded, cursorX7 is 0 or 1, and the menu
        // and screen states allow it.
        if (sprites3[1] != null
            && (menuState != 12 && tickCount != 12 || (!isMenuReady() || blockedFlag) && (!dialogOpen || screenState != 0))
            && (cursorX7 == 1 || cursorX7 == 0)
            && (menuState != 12 || screenState != 27))
        {
            sprites3[1].setFrameSet(2);

            if (cursorY3 != -1)
            {
                if (cursorY3 == -2)
                {
                    // A -2 id draws a 10-pixel downward triangle in the bottom corner instead of
                    // text.
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillTriangle(0,
                        screenHeight - 10 + 1,
                        10,
                        screenHeight - 10 + 1,
                        5,
                        screenHeight - 1);
                }
                else
                    sprites3[1].drawText(
                        g,
                        getString(cursorY3),
                        3,
                        screenHeight - 1,
                        36, true);
            }

            if (lastPointer != -1)
            {
                if (lastPointer == -2)
                {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillTriangle(screenWidth - 10 + 1,
                        screenHeight - 10 + 1,
                        screenWidth - 1,
                        screenHeight - 10 + 1,
                        screenWidth - 5 + 1,
                        screenHeight - 1);
                    return;
                }
                else
                    sprites3[1].drawText(
                        g,
                        getString(lastPointer),
                        screenWidth - 3,
                        screenHeight - 1,
                        40, true);
            }
        }
    }


    /**
     * entryFlags must already hold at least items.length entries. The start entry comes from
     * bonusX[offset], or is 0 for a negative offset. The window scrolls so the start entry shows;
     * for example, entry 8 with 6 rows gives dragTarget 3, showing rows 3 to 8.
     */
    private static void setItems(int offset, int[] items, int maxCurrent)
    {

        bonusY = items;
        entryTotal = items.length;
        for (int j = 0; j < entryTotal; j++)
        {
            entryFlags[j] = items[j];
        }
        actionCount = 6;
        dragTarget = 0;

        currentEntry = offset < 0 ? 0 : bonusX[offset];

        if (currentEntry > entryTotal)
        {
            currentEntry = 0;
        }

        if (currentEntry > actionCount - 1)
            dragTarget = currentEntry - (actionCount - 1);
    }


    /**
     * Every matching entry gets the top bit, which moveCursor treats as disabled. When isMenu is
     * true, later entries also shift down one place and the count drops, and the selection and
     * window are then pulled back into range.
     */
    private static void removeItem(int item, boolean isMenu)
    {
        boolean mikel = false;
        for (int j = 0; j < entryTotal; j++)
        {
            if (entryFlags[j] == item)
            {
                entryFlags[j] = entryFlags[j] | (1 << 31);
                if (isMenu == true)
                    mikel = true;
            }
            if (mikel == true)
            {
                entryFlags[j] = entryFlags[j + 1];
            }
        }
        if (mikel == true)
        {
            entryTotal--;
            if (currentEntry > entryTotal)
            {
                currentEntry = 0;
            }

            if (currentEntry > actionCount - 1)
            {
                dragTarget = currentEntry - (actionCount - 1);
            }
        }
    }


    /**
     * Replaces only the first entry equal to 0x21; nothing changes when none matches.
     */
    private static void replaceItem(int max, int k)
    {
        for (int j = 0; j < entryTotal; j++)
        {
            if (entryFlags[j] == 0x21)
            {
                entryFlags[j] = k;
                return;
            }
        }
    }


    // moves the selection up or down, skipping disabled entries and wrapping around
    private static void moveCursor()
    {

        // Directions 1 or 8 move up and 2 or 14 move down.
        int dir = findLastNegative();

        if (dir == 1 || dir == 8)
        {
            do
            {
                currentEntry--;
                if (currentEntry < dragTarget)
                {
                    dragTarget--;
                }
                if (currentEntry < 0)
                {
                    currentEntry = entryTotal - 1;
                    // Wrapping up lands on the last entry with the window at the end; for example,
                    // 10 entries and 6 rows give entry 9 and dragTarget 4.
                    dragTarget = 0 > entryTotal - actionCount ? 0 : entryTotal - actionCount;
                }
            }
            while ((entryFlags[currentEntry] & (1 << 31)) == (1 << 31));
        }
        if (dir == 2 || dir == 14)
        {
            do
            {
                currentEntry++;
                if (currentEntry > dragTarget + actionCount - 1)
                {
                    dragTarget++;
                }
                if (currentEntry == entryTotal)
                {
                    currentEntry = 0;
                    dragTarget = 0;
                }
            }
            while ((entryFlags[currentEntry] & (1 << 31)) == (1 << 31));
        }

        // Both animators advance on every call, whether or not the selection moved.
        menuAnimator.update(frameDelta);
        activeAnimation.update(frameDelta);
    }


    /**
     * Returns true only on the frame a fade finishes. For example, with frameDelta 50 a fade-out
     * from 300 ms completes on the sixth call.
     */
    private static boolean updateTransition(boolean canceled)
    {

        // A pending request while idle starts a fade-out.
        if (cameraY != 0 && matchCount == 0)
        {
            matchCount = -1;
        }
        if (matchCount > 0)
        {

            elapsedMs += frameDelta;
            if (elapsedMs > 300L)
            {
                elapsedMs = 300L;
                matchCount = 0;
                return true;
            }
        }

        else if (matchCount < 0)
        {

            elapsedMs -= frameDelta;
            if (elapsedMs <= 0L)
            {
                elapsedMs = 0L;
                matchCount = 0;

                // Once faded out, the request chooses the next step: 4 restores screenState and
                // opens screen score, 1 opens screen 4, 2 and 5 fade in with fadingIn true, and 3
                // fades in with fadingIn false.
                if (cameraY == 4)
                {
                    setState2(screenState);
                    requestScreen(score);
                }
                else if (cameraY == 1)
                    requestScreen(4);
                else if (cameraY == 2)
                {
                    fadingIn = true;
                    matchCount = 1;
                }
                else if (cameraY == 5)
                {
                    fadingIn = true;
                    matchCount = 1;
                }
                else if (cameraY == 3)
                {
                    fadingIn = false;
                    matchCount = 1;
                }
                // The request is consumed, so it is handled only once.
                cameraY = 0;
                return true;
            }
        }
        return false;
    }

}
