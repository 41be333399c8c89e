/*
 * Holds static helpers for a game canvas: queries on a key-state array, fixed-point arithmetic
 * with 256 as one, lookup-table trigonometry, an index sort, a reader for a resource archive split
 * over several files, and thin drawing wrappers over a shared Graphics. The archive reader is the
 * main path. loadArchive opens a file and reads its header and offset table, and seekTo moves the
 * single open stream to an entry and reads its flag byte. readObject or readChunk then return the
 * entry, decoding compressed ones in memory with a range decoder. All state is static and shared,
 * so loadArchive must run before seekTo or readObject, resourceStream and bytesRead must stay in
 * step, and sinTable must be loaded (loadLevel does this) before sinOf, tanOf or atan2Angle are
 * used.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	private static int menuState;
	private static int frameCount;
	private static boolean paused;
	private static int item;
	private static int lives;
	private static int currentLevel;
	private static int lastX;
	private static int lastY;
	private static int cursor;
	private static int ammo;
	private static int gravity;
	private static String[] labels;
	private static byte[] indexCodes;
	private static short[] xCoords;
	private static short[] yCoords;
	private static short[] codeTableA;
	private static short[] codeTableB;
	private static short[] paletteTable;
	private static Sprite slotSprite;
	private static short[] damageTable;
	private static Sprite exitMarker;
	private static Sprite bannerAnimation;
	private static short[] ammoTable;
	private static Sprite cursorSprite;
	private static Sprite overlaySprite;
	private static int[] gridValues;
	private static short[] gridCells;
	private static byte bitmapData;
	private static int detailKind;
	private static int bonusCount;
	public static Graphics screenGraphics = null;
	private static Graphics defaultGraphics = null;
	static boolean debugMode;
	static int stars;
	private static int screenWidth = 320;
	private static int screenHeight = 222;
	private static Display display;
	private static MIDlet midlet;
	/**
	 * Per-key state read by the finders below; they scan only indices 0 to 19, so the array needs
	 * at least 20 entries.
	 */
	private static byte[] keyDown;
	/**
	 * Fixed-point scale where 256 stands for 1.0, which is why the helpers shift by 8 and add 128
	 * (UNITS >> 1) to round.
	 */
	private static int UNITS = 256;
	private static Random random;
	private static int stride;
	private static int strideOffset;
	private static int[] sortIndex;
	private static int[] sortKeys;
	private static int[] sinTable;
	private static int[] angleTable;
	/**
	 * sinOf wraps angles with fullTurn - 1 as a bit mask, so the turn size must be a power of two
	 * for the wrap and these quarter marks to agree.
	 */
	private static int quarterTurn = 90 * anglesPerTurn / 360;
	private static int halfTurn = 180 * anglesPerTurn / 360;
	private static int threeQuarterTurn = 270 * anglesPerTurn / 360;
	private static int fullTurn = 360 * anglesPerTurn / 360;
	private static String resourceName;
	private static InputStream resourceStream;
	/**
	 * Byte position in the open stream, header bytes included; seekTo compares it with entry
	 * offsets to decide between skipping forward and reopening, so every read must keep it in
	 * step.
	 */
	private static int bytesRead;
	/**
	 * Total entry count from the archive header; loadSegment uses it as the end of the last
	 * segment.
	 */
	private static short segmentBase;
	/**
	 * Start offset of each entry in the open segment file plus one end offset, so entry e spans
	 * offsets[e] to offsets[e+1].
	 */
	private static int[] segmentOffsets;
	private static short segmentTotal;
	/**
	 * First global entry index held by each segment file; segment 0 is the named file, and segment
	 * n is the name plus "." plus n.
	 */
	private static short[] segmentStarts;
	private static int segmentNumber;
	private static int chunkByte;
	private static boolean compressed;
	private static byte[] skipBuffer;
	private static byte[] inputBuffer;
	private static int inputLength;
	/**
	 * Range decoder state is kept in long so unsigned 32-bit values and the shift by 8 on
	 * normalisation do not overflow.
	 */
	private static long rangeRange;
	private static long rangeCode;
	private static byte[] outputBuffer;
	private static int inputPos;
	private static short[] probs;
	private static int bytesRead2 = 0;

	/**
	 * Scans down from 19, so the highest positive index wins; -1 when none is positive.
	 */
	private static int findLastPositive() {
		int i = 20;
		while (--i >= 0) {
			if (keyDown[i] > 0) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isPositive(int i) {
		if (keyDown[i] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Same downward scan, matching only entries exactly equal to 1.
	 */
	private static int findLastOne() {
		int i = 20;
		while (--i >= 0) {
			if (keyDown[i] == 1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same downward scan, matching negative entries.
	 */
	private static int findLastNegative() {
		int i = 20;
		while (--i >= 0) {
			if (keyDown[i] < 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Entry 0 of the archive becomes the sine table used by sinOf, entry 1 is read and discarded,
	 * and the stream is closed, so later reads reopen the file.
	 */
	private static void loadLevel(String path, int levelMode, int w) {
		loadArchive(path);
		sinTable = (int[]) readObject(0);
		readObject(1);
		closeStream();
	}

	/**
	 * Converts fixed point to a whole number, rounding half up: 383 gives (383+128)>>8 = 1, and
	 * 384 gives 512>>8 = 2.
	 */
	private static int scaleDown(int i) {
		return i + (UNITS >> 1) >> 8;
	}

	/**
	 * Reuses one Random, so reseeding with the same value replays the same sequence from
	 * randomRange.
	 */
	private static void seedRandom(long l) {
		if (random == null) {
			random = new Random(l);
		} else {
			random.setSeed(l);
		}
	}

	/**
	 * Returns a value from min up to but not including max; min 3 and max 7 give 3 + r % 4, that
	 * is 3 to 6. Equal bounds return that value without touching random, which otherwise must
	 * already exist through seedRandom.
	 */
	static int randomRange(int min, int max) {
		if (min == max) {
			return max;
		}
		int i;
		// Negating keeps the remainder non-negative, so the result stays at or above min.
		if ((i = random.nextInt()) < 0) {
			i = -i;
		}
		return min + i % (max - min);
	}

	/**
	 * Folds any angle into the first quadrant by symmetry, so sinTable needs entries only from 0
	 * to quarterTurn; the angle's sign is dropped before folding.
	 */
	private static int sinOf(int i) {
		if (i < 0) {
			i = -i;
		}

		int j;
		if ((j = i & fullTurn - 1) <= quarterTurn) {
			return sinTable[j];
		}

		if (j < halfTurn) {
			j = halfTurn - j;
			return -sinTable[j];
		}

		if (j <= threeQuarterTurn) {
			j = j - halfTurn;
			return -sinTable[j];
		}

		j = fullTurn - j;

		return sinTable[j];
	}

	/**
	 * Returns sinOf(quarterTurn - i) * 256 / sinOf(i) in fixed point, with Integer.MAX_VALUE when
	 * the divisor is zero.
	 */
	private static int tanOf(int i) {
		int j;
		if ((j = sinOf(i)) == 0) {
			return Integer.MAX_VALUE;
		}
		int k;
		return ((k = sinOf(quarterTurn - i)) << 8) / j;
	}

	/**
	 * Linear search for the first angle i in [j, k) whose tanOf values at i and i + 1 bracket l;
	 * if none does, it returns quarterTurn, threeQuarterTurn or 0, depending on which bound it was
	 * given.
	 */
	private static int searchAngle(int j, int k, int l) {
		for (int i = j; i < k; i++) {
			if (tanOf(i) <= l && l < tanOf(i + 1)) {
				return i;
			}
		}
		if (j != quarterTurn && k != quarterTurn) {
			if (j != threeQuarterTurn && k != threeQuarterTurn) {
				return 0;
			}
			return threeQuarterTurn;
		}
		return quarterTurn;
	}

	/**
	 * Returns the angle of vector (j, k) in sinOf's units by reducing each case to a ratio from 0
	 * to 1 in fixed point, looking it up in angleTable and placing the result in the right octant;
	 * j = k = 100 gives index 100*256/100 = 256.
	 */
	private static int atan2Angle(int j, int k) {
		int i, l;
		// Built once on first use; since l is UNITS and positive, each entry is searchAngle(0,
		// quarterTurn, i) for i above 0, and 0 at i = 0.
		if (angleTable == null) {
			angleTable = new int[UNITS + 1];
			for (i = 0; i < UNITS + 1; i++) {
				angleTable[i] = (((l = UNITS) > 0) ? ((i > 0) ? searchAngle(0, quarterTurn, i * UNITS / l)
						: (i == 0) ? 0
								: searchAngle(threeQuarterTurn, fullTurn, i * UNITS / l))
						: (l == 0) ? ((i > 0) ? quarterTurn : (i == 0) ? 0 : threeQuarterTurn)
								: ((i > 0)
										? searchAngle(quarterTurn, halfTurn, i * UNITS / l)
										: (i == 0) ? halfTurn
												: searchAngle(halfTurn, threeQuarterTurn,
														i * UNITS / l)));
			}
		}
		// Vectors with j of 0 are handled first so the divisions below never divide by zero.
		if (j == 0) {
			if (k > 0) {
				return quarterTurn;
			}
			if (k == 0) {
				return 0;
			}
			return threeQuarterTurn;
		}
		if (j > 0) {
			if (k >= 0) {
				// Dividing the smaller magnitude by the larger keeps every index between 0 and
				// 256, within the table.
				if (j >= k) {
					return angleTable[(k * UNITS / j)];
				}
				return quarterTurn - angleTable[(j * UNITS / k)];
			}
			if (j >= (i = -k)) {
				return fullTurn - angleTable[(i * UNITS / j)];
			}
			return threeQuarterTurn + angleTable[(j * UNITS / i)];
		}
		i = -j;
		if (k >= 0) {
			if (i >= k) {
				return halfTurn - angleTable[(k * UNITS / i)];
			}
			return quarterTurn + angleTable[(i * UNITS / k)];
		}
		if (i >= (l = -k)) {
			return halfTurn + angleTable[(l * UNITS / i)];
		}
		return threeQuarterTurn - angleTable[(i * UNITS / l)];
	}

	/**
	 * Returns indices 0..n-1 ordered so their keys ascend, leaving keys unchanged; the result
	 * array is shared and reused while the length matches, so a caller that keeps it must copy it
	 * before the next call.
	 */
	private static int[] sortedIndices(int[] keys, int strideArg, int offset) {
		stride = 1;
		strideOffset = 0;
		sortKeys = keys;
		int count = keys.length / stride;

		if (sortIndex != null) {
			if (sortIndex.length != count) {
				// The old array is dropped before a new one of a different length is allocated.
				sortIndex = null;
				System.gc();
			}
		}

		if (sortIndex == null) {
			sortIndex = new int[count];
		}

		for (int i = 0; i < count; i++) {
			sortIndex[i] = i;
		}
		// Keys must be non-empty, since the first pivot reads sortIndex[0].
		quickSortIndices(0, count - 1);
		return sortIndex;
	}

	/**
	 * Quicksort using the first index as pivot: entries are moved into the hole left by the pivot
	 * from alternate ends, then the pivot fills the last hole, splitting the range into keys no
	 * greater and no smaller than the pivot key.
	 */
	private static void quickSortIndices(int lo, int hi) {
		int i = 0, j = 0, tmp = 0, tmp2 = 0;
		j = hi;
		i = lo;
		tmp = sortIndex[lo];
		tmp2 = sortKeys[tmp * stride + strideOffset];
		while (i < j) {
			while (sortKeys[sortIndex[j] * stride + strideOffset] >= tmp2 && i < j) {
				--j;
			}
			if (i != j) {
				sortIndex[i] = sortIndex[j];
				++i;
			}
			while (sortKeys[sortIndex[i] * stride + strideOffset] <= tmp2 && i < j) {
				++i;
			}
			if (i != j) {
				sortIndex[j] = sortIndex[i];
				--j;
			}
		}
		sortIndex[i] = tmp;
		if (lo < i) {
			quickSortIndices(lo, i - 1);
		}
		if (hi > i) {
			quickSortIndices(i + 1, hi);
		}
	}

	/**
	 * The sum is formed in long and cast back, so overflow wraps exactly as int addition would.
	 */
	private static int addScaled(int a, int b) {
		long l = (long) a + b;
		return (int) l;
	}

	/**
	 * Rounded fixed-point product: 384 (1.5) times 512 (2.0) is 196608, plus 128, shifted right by
	 * 8 to 768 (3.0).
	 */
	private static int mulScaled(int a, int b) {
		long l = (long) a * b + (UNITS >> 1);
		return (int) (l >> 8);
	}

	/**
	 * Rounded fixed-point quotient: the dividend is scaled by 512, then 1 is added and the result
	 * halved; 256 / 512 gives (256 + 1) >> 1 = 128, that is 0.5. b must be nonzero.
	 */
	private static int divScaled(int a, int b) {
		long l = (long) a << 8 << 1;
		return (int) (l / b + 1L) >> 1;
	}

	/**
	 * Reads the header only when the name differs from the open archive, so repeated calls keep
	 * the current position. The header holds the entry total, the segment count and each segment's
	 * first entry, followed by segment 0's offset table.
	 */
	private static void loadArchive(String filename) {
		int i;
		if (resourceName == null || filename.compareTo(resourceName) != 0) {
			closeStream();
			resourceName = filename;

			resourceStream = openStream(filename);

			segmentBase = (short) readShort();
			segmentStarts = new short[segmentTotal = (short) readShort()];
			for (i = 0; i < segmentTotal; i++) {
				segmentStarts[i] = (short) readShort();
			}
			segmentNumber = 0;
			loadSegment();
		}
	}

	private static InputStream openStream(String filename) {
		InputStream inputStream;
		return inputStream = "".getClass().getResourceAsStream(filename);
	}

	/**
	 * The entry count is the next segment's start minus this one, or the entry total minus this
	 * start for the last segment; one extra offset is read so each length is a difference.
	 */
	private static void loadSegment() {
		int i = (segmentNumber == segmentTotal - 1) ? (segmentBase - segmentStarts[segmentNumber])
				: (segmentStarts[segmentNumber + 1] - segmentStarts[segmentNumber]);
		segmentOffsets = new int[i + 1];
		for (int j = 0; j < i + 1; j++) {
			// Each offset is a little-endian 32-bit value.
			segmentOffsets[j] = readByte() & 0xFF | (readByte() & 0xFF) << 8
					| (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
		}
	}

	/**
	 * Resetting bytesRead to 0 matches the position of a freshly opened stream.
	 */
	private static void closeStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
		}
		bytesRead = 0;
		System.gc();
	}

	/**
	 * Positions the stream at entry index and returns its length after the flag byte, setting
	 * compressed and chunkByte from that byte.
	 */
	private static int seekTo(int index) {
		int segment;
		// Walks back to the last segment whose first entry is at or below index.
		for (segment = segmentTotal - 1; segment >= 0 && segmentStarts[segment] > index; segment--) {
		}
		if (segmentNumber != segment) {
			segmentNumber = segment;
			closeStream();
			// Segment 0 carries the archive header, so it is reopened through loadArchive, with
			// resourceName cleared to force the reload.
			if (segmentNumber == 0) {
				String string = resourceName;
				resourceName = null;
				loadArchive(string);
			} else {
				resourceStream = openStream(resourceName + "." + segmentNumber);
				loadSegment();
			}
		} else if (resourceStream == null) {
			if (segmentNumber == 0) {
				String string = resourceName;
				resourceName = null;
				loadArchive(string);
			} else {
				resourceStream = openStream(resourceName + "." + segmentNumber);
			}
		}
		int entry = index - segmentStarts[segmentNumber];
		int offset = segmentOffsets[entry];
		int length = segmentOffsets[entry + 1] - segmentOffsets[entry];
		int skip = offset;
		// A stream only moves forward, so an earlier offset needs a reopen and a skip from the
		// start, while a later one skips only the difference.
		if (bytesRead != skip) {
			if (bytesRead > skip) {
				closeStream();
				if (segmentNumber == 0) {
					resourceStream = openStream(resourceName);
				} else {
					resourceStream = openStream(resourceName + "." + segmentNumber);
				}
			} else {
				skip -= bytesRead;
			}
			skipBytes(skip);
		}
		compressed = false;
		// An empty entry has no flag byte and reads as uncompressed with length 0.
		if (length > 0) {
			chunkByte = readByte() & 0xFF;
			// A flag byte of 130 marks the entry compressed and leaves chunkByte at 3; 126 leaves
			// it uncompressed with chunkByte 126.
			if (chunkByte >= 127) {
				chunkByte -= 127;
				compressed = true;
			}
			length--;
		}
		return length;
	}

	// Compressed entries start with a 13-byte header and are range-decoded in memory.
	private static byte[] readChunk(int fileOffset) {
		// After the header's five property bytes comes a little-endian output size, and the
		// payload is range-decoded into a new array of that size. Any exception is swallowed, and
		// the method then returns null.
		int count = seekTo(fileOffset);
		byte[] data = null;
		if (compressed) {
			try {
				InputStream inputStream = resourceStream;
				byte[] header = new byte[13];
				byte[] packed = new byte[count - 13];
				readStreamFully(inputStream, header, 0, 13);
				readStreamFully(inputStream, packed, 0, count - 13);
				int[] properties = new int[5];
				for (int i = 0; i < 5; i++) {
					properties[i] = header[i] & 0xFF;
				}
				int size = 0;
				for (int i = 0; i < 4; i++) {
					size += (header[i + 5] & 0xFF) << (i << 3);
				}
				int property = properties[0];
				// The first property byte packs pb*45 + lp*9 + lc; 93 gives pb 2, lp 0 and lc 3.
				int pb = property / 45;
				int remainder = property % 45;
				int lp = remainder / 9;
				int lc = remainder % 9;
				// With lc 3 and lp 0 this is 1846 + 768*8 = 7990 probabilities.
				int probCount = 1846 + (768 << lc + lp);
				outputBuffer = new byte[size];
				probs = new short[probCount];
				int probBytes = probCount << 1;
				int probTotal = 1846 + (768 << lc + lp);
				int state = 0;
				int afterMatch = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				int posStateMask = (1 << pb) - 1;
				int literalPosMask = (1 << lp) - 1;
				if (probBytes >= probTotal << 1) {
					for (int i = 0; i < probTotal; i++) {
						// Every probability starts at 1024, half the 2048 scale used by decodeBit.
						probs[i] = 1024;
					}
					inputBuffer = packed;
					inputLength = packed.length;
					inputPos = 0;
					rangeCode = 0L;
					rangeRange = 0xFFFFFFFFL;
					// Five payload bytes prime the code value before any bit is decoded.
					for (int i = 0; i < 5; i++) {
						rangeCode = rangeCode << 8 | nextInputByte();
					}

					while (outPos < size) {
						int posState = outPos & posStateMask;
						// A 0 here means the next byte is a literal; otherwise a match or repeat
						// follows.
						if (decodeBit(0 + (state << 4) + posState) == 0) {
							// Literal probabilities are picked by the low position bits and the
							// top lc bits of the previous byte, 768 per context.
							int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
							// Right after a match, the literal is decoded against the byte at
							// distance rep0 until a bit differs, and the remaining bits are then
							// decoded as a plain literal.
							if (afterMatch != 0) {
								byte matchByte = outputBuffer[outPos - rep0];
								int symbol = 1;
								do {
									int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) {
										for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {
										}
										break;
									}
								} while (symbol < 256);
								prevByte = symbol & 0xFF;
								afterMatch = 0;
							} else {
								int symbol = 1;
								while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {
								}
								prevByte = symbol & 0xFF;
							}
							outputBuffer[outPos++] = (byte) prevByte;
							continue;
						}

						afterMatch = 1;
						int length;
						// For a repeat, 0 at state + 204 followed by 0 at the position bit copies
						// a single byte from rep0; otherwise rep1, rep2 or rep3 moves to the front
						// of the distance list.
						if (decodeBit(state + 192) == 1) {
							if (decodeBit(state + 204) == 0) {
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									state = (state < 7) ? 9 : 11;
									prevByte = outputBuffer[outPos - rep0] & 0xFF;
									outputBuffer[outPos++] = (byte) prevByte;
									continue;
								}
							} else {
								int distance;
								if (decodeBit(state + 216) == 0) {
									distance = rep1;
								} else {
									if (decodeBit(state + 228) == 0) {
										distance = rep2;
									} else {
										distance = rep3;
										rep3 = rep2;
									}
									rep2 = rep1;
								}
								rep1 = rep0;
								rep0 = distance;
							}
							length = decodeLength(1332, posState);
							state = (state < 7) ? 8 : 11;
						} else {
							// For a new match, the distance history shifts down and a 6-bit slot
							// is decoded, chosen by the length capped at 3.
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = (state < 7) ? 7 : 10;
							length = decodeLength(818, posState);
							int posSlot;
							if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
								// Slot 9 gives directBits 3 and base (2|1) << 3 = 24, so the
								// distance is 24 plus three more bits.
								int directBits = (posSlot >> 1) - 1;
								int base = (2 | posSlot & 1) << directBits;
								if (posSlot < 14) {
									rep0 = base + decodeReverse(base + 688 - posSlot - 1, directBits);
								} else {
									// The middle bits of large distances are taken at even odds by
									// halving the range, and only the low 4 bits are modelled.
									long rR = rangeRange;
									long rC = rangeCode;
									int direct = 0;
									for (int i = directBits - 4; i > 0; i--) {
										rR >>= 1;
										direct <<= 1;
										if (rC >= rR) {
											rC -= rR;
											direct |= 1;
										}
										if (rR < 16777216L) {
											rR <<= 8;
											rC = rC << 8 | nextInputByte();
										}
									}
									rangeRange = rR;
									rangeCode = rC;
									rep0 = base + (direct << 4) + decodeReverse(802, 4);
								}
							} else {
								rep0 = posSlot;
							}
							// Distances are stored one less than the actual distance back.
							rep0++;
						}

						// Lengths are stored minus 2, and the copy stops at the declared size.
						length += 2;
						do {
							prevByte = outputBuffer[outPos - rep0] & 0xFF;
							outputBuffer[outPos++] = (byte) prevByte;
						} while (--length > 0 && outPos < size);
					}
				}

				probs = null;
				inputBuffer = null;

				System.gc();

				// The compressed bytes came straight from the stream, so the position advances by
				// the entry length for later seeks.
				bytesRead += count;
				data = outputBuffer;
				outputBuffer = null;
			} catch (Exception exception) {
			}
		} else {
			data = new byte[count];
			readFully(data, 0, data.length);
		}
		return data;
	}

	/**
	 * Discards bytes through a reused 256-byte buffer, advancing bytesRead through readFully.
	 */
	private static void skipBytes(int i) {
		if (i == 0) {
			return;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		for (; i > 256; i -= 256) {
			readFully(skipBuffer, 0, 256);
		}
		if (i > 0) {
			readFully(skipBuffer, 0, i);
		}
	}

	/**
	 * Counts the byte even if the read fails; an exception leaves 0, and end of stream gives -1,
	 * which callers mask to 0xFF.
	 */
	private static int readByte() {
		int j = 0;
		try {
			j = resourceStream.read();
		} catch (Exception exception) {
		}
		bytesRead++;
		return j;
	}

	/**
	 * Little-endian 16-bit value.
	 */
	private static int readShort() {
		return readByte() & 0xFF | (readByte() & 0xFF) << 8;
	}

	/**
	 * Loops because a stream read may return fewer bytes than asked; bytesRead grows by len in
	 * every case.
	 */
	private static int readFully(byte[] buf, int off, int len) {
		int j = 0;
		int remaining = len;
		try {
			while (remaining > 0) {
				int k = resourceStream.read(buf, j, remaining);
				remaining -= k;
				j += k;
			}
		} catch (Exception exception) {
		}
		bytesRead += len;
		return len;
	}

	/**
	 * Compressed entries are decoded to memory before readValue sees them; otherwise readValue
	 * reads the stream directly, and whatever it leaves in bytesRead2 is added to bytesRead.
	 */
	private static Object readObject(int i) {
		Object obj;
		seekTo(i);
		bytesRead2 = 0;
		if (compressed) {
			byte[] data = readChunk(i);
			ByteArrayInputStream dataStream;
			obj = readValue(dataStream = new ByteArrayInputStream(data));
		} else {
			obj = readValue(resourceStream);
			bytesRead += bytesRead2;
		}
		return obj;
	}

	/**
	 * Past the end of the input, the decoder is fed 255 instead of failing.
	 */
	private static int nextInputByte() {
		return (inputPos == inputLength) ? 255 : inputBuffer[inputPos++] & 0xFF;
	}

	/**
	 * Splits the range by probs[index] out of 2048: a code below the bound is a 0 and moves the
	 * probability 1/32 of the way toward 2048, otherwise a 1 lowers it by 1/32. When the range
	 * falls below 2^24, another input byte is shifted in.
	 */
	private static int decodeBit(int index) {
		long l = (rangeRange >> 11) * probs[index];
		int bit;
		if (rangeCode < l) {
			rangeRange = l;
			probs[index] += (2048 - probs[index]) >> 5;
			bit = 0;
		} else {
			rangeRange -= l;
			rangeCode -= l;
			probs[index] -= probs[index] >> 5;
			bit = 1;
		}
		if (rangeRange < 16777216) {
			rangeCode = (rangeCode << 8) | nextInputByte();
			rangeRange <<= 8;
		}
		return bit;
	}

	/**
	 * Reads j bits, most significant first, with each probability picked by the path so far; bits
	 * 1,0,1 take k from 1 to 3, 6 and 13, and subtracting 8 leaves 5.
	 */
	private static int decodeBitTree(int i, int j) {
		int k = 1, l = j;
		while (l > 0) {
			k = (k << 1) + decodeBit(i + k);
			l--;
		}
		return k - (1 << j);
	}

	/**
	 * Lengths come in three bands: 0-7 and 8-15 from 3-bit trees picked by position state j, and
	 * 16-271 from a shared 8-bit tree.
	 */
	private static int decodeLength(int i, int j) {
		if (decodeBit(i) == 0) {
			return decodeBitTree(i + 2 + (j << 3), 3);
		}
		if (decodeBit(i + 1) == 0) {
			return 8 + decodeBitTree(i + 2 + 128 + (j << 3), 3);
		}
		return 16 + decodeBitTree(i + 2 + 256, 8);
	}

	/**
	 * Tree walk as in decodeBitTree, but the bits build the result least significant first: bits
	 * 1,1,0 give 3 rather than 6.
	 */
	private static int decodeReverse(int i, int j) {
		int k = 1, l = 0;
		for (int bitIndex = 0; bitIndex < j; bitIndex++) {
			int bit = decodeBit(i + k);
			k = (k << 1) + bit;
			l |= bit << bitIndex;
		}
		return l;
	}

	/**
	 * Selects the graphics to draw on; null selects the default graphics.
	 */
	private static void setGraphics(Graphics g) {
		if (g == null) {
			screenGraphics = defaultGraphics;
		} else {
			screenGraphics = g;
		}
	}

	/**
	 * Sets an opaque colour from its red, green and blue parts.
	 */
	private static void setRgbColor(int red, int green, int blue) {
		screenGraphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
	}

	private static void setClipRect(int x, int y, int w, int h) {
		screenGraphics.setClip(x, y, w, h);
	}

	private static void drawLineSegment(int x1, int y1, int x2, int y2) {
		screenGraphics.drawLine(x1, y1, x2, y2);
	}

	private static void fillRectangle(int x, int y, int w, int h) {
		screenGraphics.fillRect(x, y, w, h);
	}

	private static void drawRectangle(int x, int y, int w, int h) {
		screenGraphics.drawRect(x, y, w, h);
	}

	private static void drawArcShape(int x, int y, int w, int h, int startAngle, int arcAngle) {
		screenGraphics.drawArc(x, y, w, h, startAngle, arcAngle);
	}

	final static Image createImageFromRgb(int[] rgb, int width, int height, boolean processAlpha) {
		Image image;
		return image = Image.createRGBImage(rgb, width, height, processAlpha);
	}

	/**
	 * Draws a pixel block to g, trimmed to screenWidth by screenHeight, and returns early when the
	 * block or the clip of screenGraphics lies fully off screen. Left and top overhang is cut by
	 * advancing the start index: x = -5 with w = 20 gives start 5, w 15 and x 0.
	 */
	final static void drawRgbClipped(Graphics g, int[] argb24BitData, int offset, int scanLength, int x, int y, int w, int h, boolean processAlpha) {
		int column = 0 % scanLength;
		int row = 0 / scanLength;
		int start = column + row * scanLength;
		if (x >= screenWidth || x + w <= 0 || y >= screenHeight || y + h <= 0) {
			return;
		}
		int cX = screenGraphics.getClipX();
		int cY = screenGraphics.getClipY();
		int cW = screenGraphics.getClipWidth();
		int cH = screenGraphics.getClipHeight();
		if (cX >= screenWidth || cX + cW <= 0 || cY >= screenHeight || cY + cH <= 0) {
			return;
		}
		if (x <= 0) {
			start -= x;
			w += x;
			x = 0;
		}
		if (x + w >= screenWidth) {
			w = screenWidth - x;
		}
		if (y + h >= screenHeight) {
			h = screenHeight - y;
		}
		if (y <= 0) {
			start -= y * scanLength;
			h += y;
			y = 0;
		}
		// drawRGB always gets offset 0 here, so a positive start shifts the caller's array left in
		// place.
		if (start > 0) {
			int length = argb24BitData.length;
			int target = 0;
			for (int source = start; source < length; source++) {
				argb24BitData[target++] = argb24BitData[source];
			}
			start = 0;
		}
		g.drawRGB(argb24BitData, start, scanLength, x, y, w, h, processAlpha);
	}
}
