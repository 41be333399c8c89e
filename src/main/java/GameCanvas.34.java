/*
 * Provides static helpers for a Canvas-based game: little-endian packing of shorts and ints in
 * byte arrays and streams, a recursive reader that rebuilds typed array trees from a stream, a
 * string table with its own UTF-8 decoder and "%sN" formatting, single-record RMS persistence, and
 * a pixel renderer driven by effect flags, plus a fixed-point gradient fill. The stream helpers
 * share the running counter bytesRead2, and getString only works after loadStringTable has filled
 * the offset and data arrays. renderPixels reads rows 10 and 11 of colorGrid, so initTables must
 * run before any drawing; setFlag and clearFlag then choose which branch renderPixels takes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{

    private static int frameCount;
    private static boolean paused;
    private static int frameCount2;
    private static int bonus;
    private static String labels4[];
    private static String labels5[];
    private static int activeCountry;
    private static int animFrame2;
    private static int animTimer2;
    private static byte records[][];
    private static Hashtable cache;
    private static Random random;
    private static InputStream resourceStream;

    /**
     * Builds the Image by passing data and length to Image.createImage, which decodes a
     * platform-supported image format from the array starting at index 0.
     */
    public static final Image loadImage(byte data[], int offset, int length)
    {
        return Image.createImage(data, 0, length);
    }

    /**
     * Stores value little-endian, low byte first, and returns the position after the two bytes so
     * calls can be chained; 0x1234 at pos 0 writes 0x34, 0x12 and returns 2.
     */
    private static int writeShort(byte buffer[], int pos, short value)
    {
        buffer[pos++] = (byte) value;
        buffer[pos++] = (byte) (value >>> 8);
        return pos;
    }

    /**
     * Same little-endian order over four bytes: 0x12345678 at pos 0 writes 0x78, 0x56, 0x34, 0x12
     * and returns 4.
     */
    private static int writeInt(byte buffer[], int pos, int value)
    {
        buffer[pos++] = (byte) value;
        buffer[pos++] = (byte) (value >>> 8);
        buffer[pos++] = (byte) (value >>> 16);
        buffer[pos++] = (byte) (value >>> 24);
        return pos;
    }

    /**
     * Inverse of writeShort: each byte is masked with 0xff so its sign does not spread, and the
     * cast to short restores the sign, so bytes 0xFF, 0xFF read back as -1.
     */
    private static short readShortAt(byte buffer[], int pos)
    {
        return (short) ((buffer[pos++] & 0xff) | (buffer[pos] & 0xff) << 8);
    }

    /**
     * The fourth byte shifted by 24 lands in the sign bit, so no cast is needed to get negative
     * ints back.
     */
    private static int readIntAt(byte buffer[], int pos)
    {
        return (buffer[pos++] & 0xff) |
                (buffer[pos++] & 0xff) << 8 |
                (buffer[pos++] & 0xff) << 16 |
                (buffer[pos] & 0xff) << 24;
    }

    // Reads a typed array (or nested arrays) whose header byte gives element size, type and count width
    private static Object readValue(InputStream in)
    {
        Object result = null;
        try
        {
            // Header layout: the upper four bits are sizeCode, the low three bits are the type and
            // bit 3 selects a 16-bit count instead of an 8-bit one; header 0x1A gives sizeCode 1,
            // type 2 and a wide count, that is an int array whose values are stored as signed
            // 16-bit numbers.
            int header = readUnsignedByte(in);
            int sizeCode = header >> 4;
            int type = header & 7;
            boolean wideCount = (header & 8) != 0;
            // With the one-byte count, end of stream returns -1, so the array allocation below
            // throws and the catch turns the whole call into null.
            int count = wideCount ? readStreamShort(in) : readUnsignedByte(in);
            switch (type)
            {
                case 0:
                    byte bytes[] = new byte[count];
                    for (int k = 0; k < count; k++)
                    {
                        // The byte cast keeps the stored bit pattern, so a stored 0xF0 becomes
                        // -16.
                        bytes[k] = (byte) readUnsignedByte(in);
                    }
                    result = bytes;
                    break;

                case 1:
                    short shorts[] = new short[count];
                    // sizeCode 0 packs each element as one signed byte; any other sizeCode reads
                    // two bytes little-endian.
                    if (sizeCode == 0)
                    {
                        for (int k = 0; k < count; k++)
                        {
                            shorts[k] = (byte) readUnsignedByte(in);
                        }
                    }
                    else
                    {
                        for (int k = 0; k < count; k++)
                        {
                            shorts[k] = (short) readStreamShort(in);
                        }
                    }
                    result = shorts;
                    break;

                case 2:
                    int ints[] = new int[count];
                    // For ints, sizeCode 0 is one signed byte, 1 is a signed 16-bit value and
                    // anything else is a full four-byte value.
                    if (sizeCode == 0)
                    {
                        for (int k = 0; k < count; k++)
                        {
                            ints[k] = (byte) readUnsignedByte(in);
                        }
                    }
                    else if (sizeCode == 1)
                    {
                        for (int k = 0; k < count; k++)
                        {
                            ints[k] = (short) readStreamShort(in);
                        }
                    }
                    else
                    {
                        for (int k = 0; k < count; k++)
                        {
                            ints[k] = readStreamInt(in);
                        }
                    }
                    result = ints;
                    break;

                // Types 3 to 7 hold nested arrays; type & 3 picks the leaf type (0 byte, 1 short,
                // 2 or 3 int), so type 5 gives shorts, and sizeCode 2 means each child is a flat
                // array while any other sizeCode means each child is itself an array of arrays.
                default:
                    int elementType = type & 3;
                    Object items[];
                    switch (elementType)
                    {
                        case 0:
                            if (sizeCode == 2)
                            {
                                items = new byte[count][];
                            }
                            else
                            {
                                items = new byte[count][][];
                            }
                            break;

                        case 1:
                            if (sizeCode == 2)
                            {
                                items = new short[count][];
                            }
                            else
                            {
                                items = new short[count][][];
                            }
                            break;

                        default:
                            if (sizeCode == 2)
                            {
                                items = new int[count][];
                            }
                            else
                            {
                                items = new int[count][][];
                            }
                            break;
                    }
                    // Each child is read recursively with its own header; a failed child read
                    // yields a null element rather than failing this level, but a child of the
                    // wrong array type makes the store throw, which nulls the whole result.
                    for (int k = 0; k < count; k++)
                    {
                        items[k] = readValue(in);
                    }
                    result = items;
                    break;
            }
        }
        catch (Exception exception)
        {
            // Any failure, from I/O or a malformed header, makes this call return null instead of
            // throwing.
            result = null;
        }
        return result;
    }

    /**
     * Running total of bytes consumed by the stream helpers; readUnsignedByte counts only real
     * bytes, readFully adds the requested length.
     */
    private static int bytesRead2 = 0;
    private static int stringCount;
    /**
     * getString uses the built-in decodeUtf8 only while this equals "UTF-8"; any other name goes
     * through the String charset constructor.
     */
    private static String encoding = "UTF-8";
    private static byte stringData[];
    /**
     * Holds stringCount + 1 entries: entry i is where string i starts in stringData and entry i +
     * 1 is where it ends, with entry 0 left at 0.
     */
    private static int stringOffsets[];
    private static String stringCache[];

    private static int readUnsignedByte(InputStream in)
            throws IOException
    {
        // InputStream.read returns -1 at end of stream; that value is passed back but not counted.
        int value = in.read();
        if (value >= 0)
        {
            bytesRead2++;
        }
        return value;
    }

    private static int readStreamShort(InputStream in)
            throws IOException
    {
        // Little-endian and unsigned, giving 0 to 65535; callers cast to short when they need the
        // signed value.
        return (readUnsignedByte(in) & 0xff) |
                (readUnsignedByte(in) & 0xff) << 8;
    }

    private static int readStreamInt(InputStream in)
            throws IOException
    {
        return (readUnsignedByte(in) & 0xff) |
                (readUnsignedByte(in) & 0xff) << 8 |
                (readUnsignedByte(in) & 0xff) << 16 |
                (readUnsignedByte(in) & 0xff) << 24;
    }

    /**
     * Loops on InputStream.read until length bytes have been requested in total, then adds length
     * to bytesRead2 and returns it.
     */
    private static int readFully(InputStream in, byte buffer[], int offset, int length)
    {
        int pos = 0;
        int remaining = length;
        try
        {
            while (remaining > 0)
            {
                int read = in.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }

        }
        catch (Exception exception) { }
        bytesRead2 += length;
        return length;
    }

    private static int loadStringTable(InputStream in)
    {
        try
        {
            // Table format: a four-byte count, then one four-byte end offset per string, then the
            // concatenated string bytes, whose size equals the last end offset.
            stringCount = readStreamInt(in);
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++)
            {
                stringOffsets[i] = readStreamInt(in);
            }

            // The last end offset is the total byte size because strings are stored back to back
            // from offset 0.
            stringData = new byte[stringOffsets[stringCount]];
            readFully(in, stringData, 0, stringData.length);
        }
        catch (Exception exception) { }
        // Returns the bytes the table occupies: data plus four per offset slot, where the extra
        // slot stands for the count field; two strings ending at 3 and 7 give 7 + 12 = 19, which
        // is 4 + 8 + 7.
        return stringData.length + ((stringCount + 1) << 2);
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences; a chars array of length entries always
     * suffices because every char consumes at least one byte.
     */
    private static String decodeUtf8(byte data[], int offset, int length)
    {
        char chars[] = new char[length];
        int count = 0;
        int pos = offset;
        int end = offset + length;
        while (pos < end)
        {
            if ((data[pos] & 0x80) == 0)
            {
                // A byte with the high bit clear is plain ASCII and maps directly to a char.
                chars[count++] = (char) data[pos++];
            }
            else if ((data[pos] & 0xe0) == 224 &&
                    pos + 2 < end &&
                    (data[pos + 1] & 0xc0) == 128 &&
                    (data[pos + 2] & 0xc0) == 128)
            {
                chars[count++] = (char) ((data[pos] & 0xf) << 12 |
                        (data[pos + 1] & 0x3f) << 6 |
                        data[pos + 2] & 0x3f);
                pos += 3;
            }
            else if ((data[pos] & 0xc0) == 192 &&
                    pos + 1 < end &&
                    (data[pos + 1] & 0xc0) == 128)
            {
                // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                chars[count++] = (char) ((data[pos] & 0x1f) << 6 |
                        data[pos + 1] & 0x3f);
                pos += 2;
            }
            else
            {
                // Any other lead byte, such as a four-byte sequence or a stray continuation byte,
                // discards the whole string and returns an empty one.
                return "";
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * index must lie in 0..stringCount-1; an index out of range or a table that was never loaded
     * throws inside the try, so the result is null.
     */
    private static String getString(int index)
    {
        String s = null;
        try
        {
            int length;
            // A zero-length entry yields null rather than an empty string.
            if ((length = stringOffsets[index + 1] - stringOffsets[index]) == 0)
            {
                s = null;
            }
            else if (!encoding.equals("UTF-8"))
            {
                s = new String(stringData, stringOffsets[index], length, encoding);
            }
            else
            {
                s = decodeUtf8(stringData, stringOffsets[index], length);
            }
        }
        catch (Exception exception) { }
        return s;
    }

    /**
     * Clears the cache slots and drops the arrays, so getString returns null until loadStringTable
     * runs again.
     */
    private static void clearStringTable()
    {
        if (stringCache != null)
        {
            for (int i = 0; i < stringCount; i++)
            {
                stringCache[i] = null;
            }

            stringCache = null;
        }
        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    /**
     * Wraps a single argument, so pattern may only refer to it as %s0; %s1 or higher would index
     * past the one-element array.
     */
    private static String format(String pattern, String arg)
    {
        return formatArgs(pattern, new String[]{
            arg
        });
    }

    // Replaces each "%sN" (N a digit) with args[N]
    private static String formatArgs(String pattern, String args[])
    {
        String result = "";
        // Fast path: a pattern without '%' is returned as the same object.
        if (pattern.indexOf('%') < 0)
        {
            return pattern;
        }
        int start = 0;
        int pos = 0;
        do
        {
            // Ends the scan and copies the rest when no '%' remains or the '%' is the last
            // character.
            if ((pos = pattern.indexOf('%', pos)) >= 0 && pos != pattern.length() - 1)
            {
                if (pattern.charAt(pos + 1) == 's')
                {
                    int digit = -1;
                    if (pos + 2 < pattern.length())
                    {
                        // Converts the character after "%s" to a digit; any non-digit, or none at
                        // all, leaves the text as written.
                        digit = pattern.charAt(pos + 2) - 48;
                    }
                    if (digit >= 0 && digit <= 9)
                    {
                        // Example: "Score %s0 of %s1" with {"5", "9"} first appends "Score 5",
                        // then " of 9", and the tail copy adds nothing, giving "Score 5 of 9".
                        result = result + pattern.substring(start, pos) + args[digit];
                        // Skips the three characters of "%sN" and starts the next literal run
                        // after them.
                        pos = start = pos + 3;
                    }
                    else
                    {
                        // A lone "%s" or another '%' sequence stays in the output because start is
                        // not moved; the scan just steps past the '%'.
                        pos++;
                    }
                }
                else
                {
                    pos++;
                }
            }
            else
            {
                result = result + pattern.substring(start);
                pos = -1;
            }
        }
        while (pos >= 0);
        return result;
    }

    /**
     * Open only between openStore and closeStore within one read or write; every other time it is
     * null.
     */
    private static RecordStore recordStore;

    private static void closeStore()
    {
        if (recordStore == null)
        {
            return;
        }
        try
        {
            // Errors while closing are swallowed, and the field is cleared either way so the next
            // open starts fresh.
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) { }
        recordStore = null;
    }

    private static void openStore(String name)
            throws RecordStoreException
    {
        // The true argument creates the store if it does not exist yet.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * All saved data for a name lives in record id 1; the result is null when the store is empty
     * or opening fails, and the store is always closed afterwards.
     */
    private static byte[] readRecord(String name)
    {
        byte data[] = null;
        try
        {
            openStore(name);
            if (recordStore.getNumRecords() > 0)
            {
                data = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException e)
        {
            "ERROR! Failed reading from RMS: ".concat(String.valueOf(String.valueOf(e)));
            data = null;
        }
        closeStore();
        return data;
    }

    private static void writeRecord(String name, byte data[])
    {
        int length = data.length;
        int offset = 0;
        byte bytes[] = data;
        String storeName = name;
        try
        {
            openStore(storeName);
            // Overwrites record 1 when it exists, otherwise adds it; the first record added to a
            // new store gets id 1, so later reads find it.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, bytes, 0, length);
            }
            else
            {
                recordStore.addRecord(bytes, 0, length);
            }
        }
        catch (RecordStoreException e) { }
        closeStore();
    }

    /**
     * Bit 0x800 selects scaled drawing, 0x400 selects alpha recolouring, and any bit in 0xd80
     * (bits 7, 8, 10 and 11) makes renderPixels transform the pixels first.
     */
    static int effectFlags;
    /**
     * Only rows 10 and 11 are allocated: row 10 holds {alpha mode, alpha level} and row 11 holds
     * {alpha mode, scale percent, alpha level}.
     */
    static int colorGrid[][];
    /**
     * Set by renderPixels to the caller's transparent flag, and forced true when the returned
     * pixels carry alpha.
     */
    static boolean alphaBlend;
    /**
     * Width and height of the pixels renderPixels works on, swapped when the transform rotates by
     * a quarter turn.
     */
    static int scratchWidth;
    static int scratchHeight;

    /**
     * Must run before renderPixels, which reads colorGrid rows 10 and 11; other rows stay null.
     */
    private static void initTables()
    {
        effectFlags = 0;
        colorGrid = new int[12][];
        colorGrid[10] = new int[2];
        // Defaults: row 10 gets level 255 with mode -1 (keep the caller's alpha flag), and row 11
        // gets 100 percent with alpha -1, which makes scaled drawing return the pixels untouched.
        configureMode(10);
        colorGrid[11] = new int[3];
        configureMode(11);
        dirtyMinX = 0;
        helpOpen = true;
    }

    private static void configureMode(int mode)
    {
        switch (mode)
        {
            case 0:
            case 1:
            case 7:
            case 8:
            case 9:
            default:
                break;

            case 10:
                colorGrid[10][1] = 255;
                colorGrid[10][0] = -1;
                break;

            case 11:
                colorGrid[11][1] = 100;
                colorGrid[11][2] = -1;
                colorGrid[11][0] = -1;
                break;
        }
    }

    /**
     * Sets the bit, but when it falls inside 0x27f (bits 0 to 6 and 9) that whole group is cleared
     * again, so only bits outside it stay set; bits 0 to 4 are also collected in dirtyMinX.
     */
    static final void setFlag(int bit, boolean value)
    {
        effectFlags |= 1 << bit;
        if ((1 << bit & 0x27f) != 0)
        {
            effectFlags &= ~0x27f;
        }
        if ((1 << bit & 0x1f) != 0)
        {
            dirtyMinX |= 1 << bit;
        }
    }

    private static void clearFlag(int bit, boolean value)
    {
        // Turns off scaled drawing, bit 0x800.
        effectFlags &= ~0x800;
    }

    static final boolean isFlagSet(int bit)
    {
        // Reports only the scaled-drawing bit 0x800.
        if ((effectFlags & 0x800) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Bitmask that collects flag bits 0 to 4 from setFlag; initTables resets it to 0.
     */
    private static int dirtyMinX;
    private static boolean helpOpen;

    /**
     * Mode 1 forces false, mode 2 forces true, and any other value, such as the -1 defaults, keeps
     * the caller's flag.
     */
    private static final boolean resolveFlag(boolean fallback, int mode)
    {
        if (mode == 1)
        {
            return false;
        }
        if (mode == 2)
        {
            return true;
        }
        else
        {
            return fallback;
        }
    }

    static final int[] drawScaledImage(Graphics g, Image image, int x, int y, int width, int height, int transform, boolean transparent, boolean useAlpha)
    {
        // The buffer from Sprite2.getPixelBuffer must hold at least width × height ints, since
        // getRGB fills it with scanline length width.
        int pixels[] = Sprite2.getPixelBuffer((int[]) null);
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return renderPixels(g, pixels, x, y, width, height, transform, transparent, useAlpha);
    }

    /**
     * Returns the pixels themselves when scaling is at 100 percent with no alpha, null when it
     * drew them itself or no effect bit is set, and a new ARGB array after alpha recolouring.
     */
    static final int[] renderPixels(Graphics g, int pixels[], int x, int y, int width, int height, int transform, boolean transparent,
            boolean useAlpha)
    {
        scratchWidth = width;
        scratchHeight = height;
        alphaBlend = transparent;
        if ((effectFlags & 0xd80) != 0)
        {
            // Transform bit 4 swaps width and height, so rotated images keep their dimensions in
            // scratchWidth and scratchHeight.
            if ((transform & 4) != 0)
            {
                scratchWidth = height;
                scratchHeight = width;
                width = scratchWidth;
                height = scratchHeight;
            }
            pixels = Sprite2.transformPixels(pixels, width, height, transform);
        }
        // The output array doubles as the staging buffer for scaled drawing, holding rows until
        // they are flushed.
        int output[] = new int[width * height];
        if ((effectFlags & 0x800) != 0)
        {
            boolean resolvedAlpha = resolveFlag(useAlpha, colorGrid[11][0]);
            // 100 percent with alpha -1 leaves nothing to do, so the possibly transformed pixels
            // go back for the caller to draw.
            if (colorGrid[11][1] == 100 && colorGrid[11][2] == -1)
            {
                return pixels;
            }
            int scalePercent = colorGrid[11][1];
            int alphaLevel = colorGrid[11][2];
            boolean useSourceAlpha = resolvedAlpha;
            boolean transparentOut = transparent;
            int alpha = alphaLevel;
            int percent = scalePercent;
            int srcHeight = height;
            int srcWidth = width;
            int startY = y;
            int drawX = x;
            int lineBuffer[] = output;
            int source[] = pixels;
            Graphics graphics = g;
            int sourceLength = source.length;
            int bufferPos = 0;
            // The +1 always keeps at least one row and column: 40 pixels at 50 percent give 21
            // columns.
            int scaledWidth = srcWidth * percent / 100 + 1;
            int scaledHeight = srcHeight * percent / 100 + 1;
            int rowsPerChunk;
            // Scaled rows are buffered and drawn in chunks of as many rows as fit; a 40×30 buffer
            // with 21 scaled columns holds 1200 / 21 = 57 rows.
            int rowsLeft = rowsPerChunk = lineBuffer.length / scaledWidth;
            int drawY = startY;
            // A negative alpha copies pixels unchanged and draws them with the caller's
            // transparent flag.
            if (alpha < 0)
            {
                for (int row = 0; row < scaledHeight; row++)
                {
                    int rowCopy = row;
                    // Nearest-neighbour sampling: with 30 source rows scaled to 16, scaled row 10
                    // reads source row 10 × 30 / 16 = 18.
                    int rowStart = row * srcHeight / scaledHeight * srcWidth;
                    for (int col = 0; col < scaledWidth; col++)
                    {
                        int colCopy = col;
                        int srcIndex;
                        // Samples past the end of the source, possible on the extra +1 row, become
                        // 0, fully transparent.
                        if ((srcIndex = rowStart + col * srcWidth / scaledWidth) < sourceLength)
                        {
                            lineBuffer[bufferPos++] = source[srcIndex];
                        }
                        else
                        {
                            lineBuffer[bufferPos++] = 0;
                        }
                    }

                    // Once a chunk is full it is drawn, drawY moves down by the chunk height and
                    // the buffer refills from the start.
                    if (--rowsLeft == 0)
                    {
                        drawRgbClipped(graphics, lineBuffer, 0, scaledWidth, drawX, drawY, scaledWidth, rowsPerChunk, transparentOut);
                        drawY += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        bufferPos = 0;
                    }
                }

            }
            else if (!useSourceAlpha && !transparentOut)
            {
                transparentOut = true;
                int alphaBits = alpha << 24;
                for (int row = 0; row < scaledHeight; row++)
                {
                    int rowCopy = row;
                    int rowStart = row * srcHeight / scaledHeight * srcWidth;
                    for (int col = 0; col < scaledWidth; col++)
                    {
                        int colCopy = col;
                        int srcIndex = rowStart + col * srcWidth / scaledWidth;
                        if (srcIndex < sourceLength)
                        {
                            lineBuffer[bufferPos++] = alphaBits | source[srcIndex] & 0xffffff;
                        }
                        else
                        {
                            lineBuffer[bufferPos++] = 0;
                        }
                    }

                    if (--rowsLeft == 0)
                    {
                        drawRgbClipped(graphics, lineBuffer, 0, scaledWidth, drawX, drawY, scaledWidth, rowsPerChunk, true);
                        drawY += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        bufferPos = 0;
                    }
                }

            }
            else if (!useSourceAlpha && transparentOut)
            {
                transparentOut = true;
                int alphaBits = alpha << 24;
                for (int row = 0; row < scaledHeight; row++)
                {
                    int rowCopy = row;
                    int rowStart = row * srcHeight / scaledHeight * srcWidth;
                    for (int col = 0; col < scaledWidth; col++)
                    {
                        int colCopy = col;
                        int srcIndex = rowStart + col * srcWidth / scaledWidth;
                        if (srcIndex < sourceLength)
                        {
                            int rgb;
                            // magenta is the transparent key colour
                            if ((rgb = source[srcIndex] & 0xffffff) != 0xff00ff)
                            {
                                lineBuffer[bufferPos++] = alphaBits | rgb;
                            }
                            else
                            {
                                lineBuffer[bufferPos++] = 0;
                            }
                        }
                        else
                        {
                            lineBuffer[bufferPos++] = 0;
                        }
                    }

                    if (--rowsLeft == 0)
                    {
                        drawRgbClipped(graphics, lineBuffer, 0, scaledWidth, drawX, drawY, scaledWidth, rowsPerChunk, true);
                        drawY += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        bufferPos = 0;
                    }
                }

            }
            else
            {
                transparentOut = true;
                for (int row = 0; row < scaledHeight; row++)
                {
                    int rowCopy = row;
                    int rowStart = row * srcHeight / scaledHeight * srcWidth;
                    for (int col = 0; col < scaledWidth; col++)
                    {
                        int colCopy = col;
                        int srcIndex = rowStart + col * srcWidth / scaledWidth;
                        if (srcIndex < sourceLength)
                        {
                            int sourceAlpha;
                            int scaledAlpha;
                            // Source alpha is scaled by the level: alpha 255 with level 128 gives
                            // 255 × 128 >> 8 = 127.
                            int alphaBits = ((scaledAlpha = (sourceAlpha = source[srcIndex] >>> 24) * alpha >> 8) & 0xff) << 24;
                            lineBuffer[bufferPos++] = alphaBits | source[srcIndex] & 0xffffff;
                        }
                        else
                        {
                            lineBuffer[bufferPos++] = 0;
                        }
                    }

                    if (--rowsLeft == 0)
                    {
                        drawRgbClipped(graphics, lineBuffer, 0, scaledWidth, drawX, drawY, scaledWidth, rowsPerChunk, true);
                        drawY += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        bufferPos = 0;
                    }
                }

            }
            // Draws the rows of a last, partly filled chunk; 57-row chunks with 20 rows left over
            // draw 20.
            if (rowsLeft != rowsPerChunk)
            {
                boolean lastTransparent = transparentOut;
                int lastRows = rowsPerChunk - rowsLeft;
                drawRgbClipped(graphics, lineBuffer, 0, scaledWidth, drawX, drawY, scaledWidth, lastRows, lastTransparent);
            }
            // The image has already been drawn here, so nothing is returned to draw.
            return null;
        }
        // Recolours into a new array without scaling; the caller draws the result.
        if ((effectFlags & 0x400) != 0)
        {
            boolean resolvedAlpha = resolveFlag(useAlpha, colorGrid[10][0]);
            int level = colorGrid[10][1];
            boolean useSourceAlpha = resolvedAlpha;
            boolean keyTransparent = transparent;
            int requested = level;
            int index = width * height;
            // Clamps the level to 0..255, so 300 becomes 255 and -5 becomes 0.
            int clamped = requested >= 0 ? requested <= 255 ? requested : 255 : 0;
            int alpha = clamped & 0xff;
            if (useSourceAlpha)
            {
                // Walks backwards from width × height; each pixel keeps its colour and gets its
                // own alpha scaled by the level.
                while (index > 0)
                {
                    index--;
                    int sourceAlpha;
                    int scaledAlpha;
                    int alphaBits = ((scaledAlpha = (sourceAlpha = pixels[index] >>> 24) * alpha >> 8) & 0xff) << 24;
                    output[index] = pixels[index] & 0xffffff | alphaBits;
                }
            }
            else if (keyTransparent)
            {
                int alphaBits = alpha << 24;
                while (index > 0)
                {
                    index--;
                    if ((pixels[index] & 0xffffff) != 0xff00ff)
                    {
                        output[index] = pixels[index] & 0xffffff | alphaBits;
                    }
                    else
                    {
                        output[index] = 0;
                    }
                }
            }
            else
            {
                int alphaBits = alpha << 24;
                while (index > 0)
                {
                    index--;
                    output[index] = pixels[index] & 0xffffff | alphaBits;
                }
            }
            // Tells the caller the returned pixels carry alpha.
            alphaBlend = true;
            return output;
        }
        else
        {
            // Neither 0x800 nor 0x400 set: returns null, while scratchWidth, scratchHeight and
            // alphaBlend keep the values set above.
            return null;
        }
    }

    // direction: 4 right-to-left, 8 left-to-right, 16 bottom-to-top, 32 top-to-bottom
    private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor,
            int direction)
    {
        // Splits both colours into 0..255 channels; the alpha byte is ignored.
        int startR = fromColor >> 16 & 0xff;
        int startG = fromColor >> 8 & 0xff;
        int startB = fromColor & 0xff;
        int endR = toColor >> 16 & 0xff;
        int endG = toColor >> 8 & 0xff;
        int endB = toColor & 0xff;
        int deltaR = endR - startR;
        int deltaG = endG - startG;
        int deltaB = endB - startB;
        int right = x + width;
        int bottom = y + height;
        // Channels run in 16.16 fixed point so fractional steps add up: black to red over width 4
        // steps by 63.75 and gives reds 0, 63, 127 and 191.
        int red = startR << 16;
        int green = startG << 16;
        int blue = startB << 16;
        if (direction == 4)
        {
            // The step divides the channel difference by the number of columns, so the last column
            // stops one step short of toColor.
            int span = right - x;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            // Direction 4 starts at the right edge, so fromColor appears on the right and toColor
            // is approached towards x.
            for (int column = right - 1; column >= x; column--)
            {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLineSegment(column, y, column, bottom);
                red += stepR;
                green += stepG;
                blue += stepB;
            }

        }
        else if (direction == 8)
        {
            int span = right - x;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            for (int column = x; column < right; column++)
            {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLineSegment(column, y, column, bottom);
                red += stepR;
                green += stepG;
                blue += stepB;
            }

        }
        else if (direction == 16)
        {
            int span = bottom - y;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            // Direction 16 starts at the bottom line and moves up; any direction value other than
            // 4, 8, 16 or 32 draws nothing.
            for (int line = bottom - 1; line >= y; line--)
            {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLineSegment(x, line, right, line);
                red += stepR;
                green += stepG;
                blue += stepB;
            }

        }
        else if (direction == 32)
        {
            int span = bottom - y;
            int stepR = (deltaR << 16) / span;
            int stepG = (deltaG << 16) / span;
            int stepB = (deltaB << 16) / span;
            for (int line = y; line < bottom; line++)
            {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLineSegment(x, line, right, line);
                red += stepR;
                green += stepG;
                blue += stepB;
            }

        }
    }

}
