/*
 * Prepares the shared static state for a round. Unless `initialized` is already set, it does the
 * following in order. It picks `startPosition` from `bodyColor` and resets the queue, the stage
 * slots and the script buffers. It then either takes the fixed `initialCodes` script or builds a
 * short code script from two tables read from archive "/6", along with a per-row tile colour
 * layout. The tail that resets heading, phase and round counters runs on every call. Fields such
 * as `scriptCodes`, `startAnimE`, `startAnimF`, `hintCode` and `lengths` must be set before the
 * call.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean paused;
    private static int score;
    private static boolean initialized;
    private static boolean isPhaseOneMarked;
    private static int bestScore;
    private static int queueHead;
    private static int queueTail;
    private static int bonusCount1;
    private static int bonusCount2;
    private static int defaultHeading;
    private static byte[] script;
    private static int scriptPos;
    private static int scriptMark;
    private static short[] tileHeights;
    private static byte[] tileColors;
    private static byte[] tileFlags;
    private static int initialMode;
    private static byte[] stageTable;
    private static int[] mapOffsets;
    private static byte[] lengths;
    private static int compassHeading;
    private static byte hintCode;
    private static int[][] countdownTable;
    private static int bonusCount3;
    private static byte[] scriptBuffer;
    private static int scriptEnd;
    private static int phase;
    private static byte[] flagBytes;
    private static boolean choiceMade;
    private static int waitTimer;
    private static int timeLimit;
    private static byte lostId;
    private static short gridWidth;
    private static boolean introPlayed;
    private static byte[] initialCodes;
    private static boolean bonusReady;
    private static byte[] scriptCodes;
    private static int startAnimE;
    private static int startAnimF;
    private static int startAnimH;
    private static int startPosition;
    private static int startRotation;
    private static long flags;
    private static int aimSlot;
    private static int extraCount;
    private static int bodyColor;
    private static int handColor;
    private static int sceneIndex;
    private static int footColor;
    private static int headColor;
    private static boolean freePlay;
    static boolean ready;
    static int currentIndex;
    private static MIDlet midlet;
    private static Random random;

    private static void initGame2() {
        if (!initialized) {
            sceneIndex = random.nextInt();
            // `introPlayed` is assigned here and is true only when `bodyColor` is 0. It later
            // chooses the fixed `initialCodes` script over building one from the archive tables.
            if (introPlayed = bodyColor == 0) {
                startPosition = 0;
                pushRingC(0);
                flags = 0L;
                footColor = getBonusLevel();
                headColor = 0;
            } else if (bodyColor == 10) {
                startPosition = 249;
            } else {
                // Adding 127 shifts the ring byte so that a value of -127 gives position 0 and 122
                // gives 249, the same value the `bodyColor` 10 branch uses.
                pushRingC(startPosition = readRingByte(-127, 122, 23, startAnimH, 1) + 127);
            }
            startTimer(0);
            scriptPos = -1;
            scriptMark = -1;
            initialMode = 0;
            // Moving the head onto the tail empties the queue without touching its contents.
            queueHead = queueTail;
            for (int i = 0; i <= 35; i++) {
                stageTable[i] = -1;
            }
            loadArchive("/6");
            short[][] tableA = null;
            short[][] tableB = null;
            // The tables are read only when a script will be built; the intro path never
            // dereferences them, so leaving them null there is harmless.
            if (!introPlayed) {
                tableA = (short[][]) readObject(0);
                tableB = (short[][]) readObject(1);
            }
            closeStream();
            for (int i = 0; i < 72; i++) {
                scriptBuffer[i] = -99;
            }
            if (introPlayed) {
                writeRingBytes(script = initialCodes);
                pushRingA(script[1]);
                tileColors = null;
                startRotation = 354;
            } else {
                int codeCount;
                int count = codeCount = readCodeCount();
                // Room for the `startAnimF` leading codes, up to `startAnimE` appended codes, and
                // one extra slot at `writeIndex` that is pushed below.
                byte[] codeBytes = new byte[startAnimE + startAnimF + 1];
                if (startAnimF > 0) {
                    copyArray(scriptCodes, 5, codeBytes, 0, startAnimF);
                }
                // append codes not already present
                int writeIndex = startAnimF;
                // Each `scriptCodes[0..startAnimE)` entry is compared with the leading codes only.
                // For example, leading {3,4} and candidates {4,7,3} append only 7, leaving
                // `writeIndex` at 3.
                for (int scanIdx = 0; scanIdx < startAnimE; scanIdx++) {
                    int found = 0;
                    for (int k = 0; k < startAnimF; k++) {
                        if (scriptCodes[scanIdx + 0] == codeBytes[k]) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0) {
                        codeBytes[writeIndex++] = scriptCodes[scanIdx + 0];
                    }
                }
                copyBytesScaled(4, count, codeBytes, writeIndex, 2);
                byte lastByte;
                // The byte just past the appended codes is pushed and also becomes `lastCode`, the
                // seed for the generated sequence.
                pushRingA(lastByte = codeBytes[writeIndex]);
                short[][] tableBRef = tableB;
                short[][] tableARef = tableA;
                byte lastCode = (byte) lastByte;
                int scanStart = 5;
                byte[] result;
                // `hintCode` 1 and 2 give fixed two-byte scripts {0,1} and {0,3} that are not
                // written to the ring; any other value builds a six-byte script that is.
                if (hintCode == 1) {
                    byte[] tmp;
                    (tmp = new byte[2])[0] = 0;
                    tmp[1] = 1;
                    result = tmp;
                } else if (hintCode == 2) {
                    byte[] tmp;
                    (tmp = new byte[2])[0] = 0;
                    tmp[1] = 3;
                    result = tmp;
                } else {
                    int countValue = readCodeCount();
                    // Layout: `scriptCodes` first, then `lastCode` at index `startAnimE`, then
                    // generated codes from `found` to the end.
                    byte[] tmp = new byte[6 + startAnimE];
                    if (startAnimE > 0) {
                        copyArray(scriptCodes, 0, tmp, 0, startAnimE);
                    }
                    int found = startAnimE + 1;
                    tmp[startAnimE] = lastCode;
                    copyBytesScaled(4, countValue, tmp, found, 1);
                    for (int k = found; k < tmp.length - 1; k++) {
                        short value = tableBRef[tableARef[tmp[k - 1]][1]][3];
                        // A code whose table value equals the previous code's is refilled while
                        // `step` runs 127, 31, 7. That allows at most three retries, so a repeat
                        // can survive.
                        for (int step = 127; value == tableBRef[tableARef[tmp[k]][1]][3] && step > 1; step /= 4) {
                            copyBytesScaled(4, countValue, tmp, k, 1);
                        }
                    }
                    byte[] packed = new byte[6];
                    // Copies `lastCode` and the next four codes behind a leading 0; the final byte
                    // of `tmp` is never used.
                    copyArray(tmp, found - 1, packed, 1, packed.length - 1);
                    packed[0] = 0;
                    writeRingBytes(packed);
                    result = packed;
                }
                script = result;
                byte firstCode = result[1];
                short[] rowEntry = tableA[script[1]];
                byte firstCodeCopy = firstCode;
                short rot;
                // The archive row's value at index 11 is used only when this code's bit is not yet
                // set in `flags` and the value is non-negative; otherwise `randomRange(390, 430)`
                // is used.
                startRotation = ((flags & 1L << firstCode) != 0L ? 1 : 0) == 0 && (rot = rowEntry[11]) >= 0 ? (int) rot : randomRange(390, 430);
                lostId = 0;
                int len = script.length;
                // Three rows of `len` bytes. Row i fills indices `1+len*i` to `len*i+len-1`, so
                // the first byte of each row stays 0; with `len` 6, row 0 fills 1 to 5.
                byte[] tmp = new byte[len * 3];
                seedRandom((long) sceneIndex);
                for (int i = 0; i < lengths.length; i++) {
                    int k = 0;
                    byte[] packed;
                    if (i == 0) {
                        // Size comes from `handColor` in free play, else `bodyColor`: below 2
                        // gives 3, below 4 gives 4, below 8 gives 5, otherwise 6. So `bodyColor` 5
                        // gives 5.
                        packed = new byte[freePlay ? handColor < 2 ? 3 : handColor < 4 ? 4 : handColor < 8 ? 5 : 6
                                : bodyColor < 2 ? 3 : bodyColor < 4 ? 4 : bodyColor < 8 ? 5 : 6];
                    } else {
                        packed = new byte[lengths[i]];
                        // Row 1 pins 7 and 0 in its first two slots, and `k` moves past them so
                        // they are neither shuffled nor picked as padding.
                        if (i == 1) {
                            k++;
                            packed[0] = 7;
                            k++;
                            packed[1] = 0;
                        }
                    }
                    int len1 = packed.length;
                    int start = k;
                    byte[] buf = packed;
                    int limit = len1;
                    int pad = 0;
                    shuffleRange(0, limit, buf, start, -1);
                    int pos = k;
                    for (int j = 0; j < len - 1; j++) {
                        int target = 1 + len * i + j;
                        // Once `packed` runs out, row 2 pads with 3 and the other rows repeat a
                        // random entry from index `k` onward.
                        if (pos < packed.length) {
                            tmp[target] = packed[pos++];
                        } else if (i == 2) {
                            tmp[target] = 3;
                        } else {
                            tmp[target] = packed[randomRange(k, packed.length)];
                        }
                    }
                }
                // The layout loop runs between a seed from `sceneIndex` and a reseed from the
                // clock.
                seedRandom(System.currentTimeMillis());
                tileColors = tmp;
            }
            tileHeights = new short[script.length];
            tileFlags = new byte[script.length];
            // -99 fills empty slots here, as it does in `scriptBuffer`.
            for (int i = 0; i < tileFlags.length; i++) {
                tileFlags[i] = -99;
            }
            // Intro scripts start with `scriptEnd` 0 and built scripts with 5.
            scriptEnd = introPlayed ? 0 : 5;
            byte firstId = script[1];
            // Sets the bit that the `startRotation` choice tests on later rounds. `flags` is
            // cleared only on the `bodyColor` 0 path, so bits otherwise build up across rounds.
            flags |= 1L << firstId;
            for (int i = 0; i < 5; i++) {
                flagBytes[i] = -1;
            }
            choiceMade = false;
        }
        // From here on the steps run even when `initialized` is set, resetting per-entry state.
        compassHeading = defaultHeading;
        aimSlot = -1;
        // Event 21 is checked before 22, so when both are done `phase` is 0.
        if (isEventDone(21)) {
            phase = 0;
        } else if (isEventDone(22)) {
            phase = 1;
        } else {
            phase = 2;
        }
        // Passing -1 goes through `applyChoice` after the round counters and phase are known.
        applyChoice(-1);
        boolean z1 = false;
        bonusReady = false;
        extraCount = 0;
        boolean z2 = false;
        isPhaseOneMarked = false;
        initTables();
    }

}
