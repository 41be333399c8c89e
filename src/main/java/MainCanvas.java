/*
 * Sets up a stage: it records how the player reached it, picks the list of stages shown from it,
 * fills its item slots and builds every display string for them. setupStage first updates the
 * sequence position, or the detour history for stages outside the sequence. It then loads resource
 * "/6" and reads its object tables, writes the stage list into stageState[1..], and places items
 * either from fixed scripted choices or by a seeded weighted shuffle. Last it fills texts[] from
 * those results. All of this goes through shared static arrays at fixed offsets, mainly stageState
 * and texts, so each step relies on values an earlier step has already stored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
	private static boolean running;
	private static int frameCounter;
	private static Entity firstEntity;
	private static boolean backAllowed;
	private static boolean specialItemFound;
	private static byte[] resourceBytes;
	private static short[] recordTable;
	private static int selectedIndex;
	private static boolean altRules;
	private static Entity secondEntity;
	private static boolean lastStage;
	private static boolean finalStage;
	private static boolean tutorialStage;
	private static boolean bonusStage;
	private static short[] stageOffsets;
	private static boolean challengeStage;
	private static byte[] partnerBytes;
	private static String[] textLines;
	private static int[] slotStates;
	private static int speakerId;
	private static int totalPlayTime;
	private static Entity thirdEntity;
	private static Entity fourthEntity;
	private static int[] collectedIds;
	private static Image backgroundImage;
	private static byte[] actionTable;
	private static byte[] stageSequence;
	private static int stageIndex;
	private static int furthestStageIndex;
	private static byte[] baseBytes;
	private static int cachedState;
	/**
	 * Stages visited off the main sequence, in order; detourCount is how many leading entries are
	 * in use, and the history wraps to index 0 when full.
	 */
	private static byte[] detourHistory;
	private static int detourCount;
	/**
	 * Per-stage byte state at fixed offsets: [0] current stage, [1..] listed stages with their
	 * count in [34], [35] the previous stage, [37] the slot count, and blocks of six from [39] up
	 * holding per-slot fields.
	 */
	private static byte[] stageState;
	/**
	 * Display strings at fixed offsets: [0..35] stage and list labels, then blocks of six per slot
	 * from [36] (main line), [42], [48], [54] and [66], with [72..74] used for partner extras.
	 */
	private static String[] texts;
	private static short[][] secondaryTable;
	private static short[][] formatTables;
	private static byte[] slotTypes;
	private static int[] slotValues;
	private static int currentAttribute;
	private static String statusText;
	private static String titleText;
	private static boolean includeExtraEntry;
	private static byte setupVariant;
	/**
	 * Eight shorts per placed slot: record index, slot, record fields 2 and 3, the chosen 0/1
	 * flag, record field 5 and item fields 0 and 1.
	 */
	private static short[] slotRecords;
	private static int activeSlotMask;
	private static int markedSlotMask;
	private static int filterFlags;
	private static int filterLimit;
	/**
	 * The first 12 bytes are a ring of recently placed item ids starting at recentHead; a 12-byte
	 * snapshot for each sequence index is stored after them, at index times 12.
	 */
	private static byte[] recentItems;
	private static int recentHead;
	private static int layoutMode;
	private static boolean[] unlockedFlags;
	private static boolean variantText;
	private static short[][] linkTable;
	private static Sprite2 currentSprite;
	private static byte progressStep;
	private static String partnerName;
	private static String hintText;
	private static short bonusValue;
	private static boolean scriptedMode;
	private static byte[] fixedSlotCounts;
	private static int bonusParam;
	private static int formatIndex;
	private static int nameTextId;
	private static int difficulty;
	private static int randomSeed;
	private static int specialCount;
	private static String playerName;
	private static Sprite2[] sprites;
	private static short[] commonBuffer;
	private static short[] candidateBuffer;
	private static byte[] orderBuffer;
	private static boolean specialDone;
	static boolean soundEnabled;
	static int elapsedTicks;
	private static MIDlet midlet;

	/**
	 * stageId must index the stage table read from resource "/6", and sequence stage ids must stay
	 * below the size of the weights array built below, or the array writes go out of bounds.
	 */
	private static void setupStage(int stageId) {
		int stage = stageId;
		byte stageByte = (byte) stageId;
		int sequenceIndex = indexOfStage(stage);
		// Keeps the stage being left in [35] before [0] is overwritten; it is offered again later
		// as an entry in the new list.
		stageState[35] = stageState[0];
		stageState[0] = stageByte;
		if (sequenceIndex >= 0) {
			stageIndex = sequenceIndex;
			// advanced is 1 only the first time an index beyond the furthest one reached is
			// entered; furthestStageIndex then becomes the larger of the two.
			int advanced = furthestStageIndex < stageIndex ? 1 : 0;
			furthestStageIndex = furthestStageIndex > stageIndex ? furthestStageIndex : stageIndex;
			detourCount = 0;
			if (advanced != 0) {
				progressStep = 0;
			}
			if (advanced != 0) {
				// save the ring of recent items for the stage being left
				int target = sequenceIndex;
				// Unrolls the ring into linear order from the head: with recentHead 3, bytes 3..11
				// go to target*12+0..8 and bytes 0..2 go to target*12+9..11.
				copyBytes(recentItems, recentHead, recentItems, target * 12, 12 - recentHead);
				if (recentHead > 0) {
					copyBytes(recentItems, 0, recentItems, target * 12 + (12 - recentHead), recentHead);
				}
			} else {
				// Revisiting an index reloads its snapshot into the ring and resets the head to 0,
				// so the snapshot's first byte becomes the newest entry.
				copyBytes(recentItems, sequenceIndex * 12, recentItems, 0, 12);
				recentHead = 0;
			}
		} else if (stageByte != stageSequence[stageIndex]) {
			int found = 0;
			// Only entries before the last one are searched, so returning to an earlier detour
			// stage cuts the history back to just after it instead of adding a duplicate.
			for (int i = 0; i <= detourCount - 2; i++) {
				if ((found = stageByte == detourHistory[i] ? 1 : 0) != 0) {
					detourCount = i + 1;
					break;
				}
			}
			if (found == 0) {
				if (detourCount >= detourHistory.length) {
					detourCount = 0;
				}
				detourHistory[detourCount] = stageByte;
				detourCount++;
			}
		} else {
			// Coming back to the sequence's current stage ends any detour.
			detourCount = 0;
		}
		loadResource("/6");
		short[][] stages = (short[][]) readObject(0);
		short[][] groups = (short[][]) readObject(1);
		short[] stageRecord = stages[stageId];
		short[][] slotTable = null;
		// Number of list entries grows with difficulty: 0 gives 6, 10 gives 6 + 50/19 = 8, 18
		// gives 10, and 19 or more gives 11.
		int optionCount = difficulty >= 19 ? 11 : 6 + difficulty * 5 / 19;
		short[][] groupTable = groups;
		short[][] stageTable = stages;
		int entryCount = optionCount;
		// Positions come in pairs per stage id; the even element, at index id*2, is the value the
		// list is sorted by.
		int[] positions = sprites[19].getPositions(0);
		// The random list is built except on tutorial stages and on challenge or bonus stages at
		// difficulty 12 or more, which take one of the fixed two- or three-entry layouts below.
		if (!isTutorialStage() && (!isChallenge() && !isBonusStage() || difficulty < 12)) {
			// The weights array covers stage ids 0 to limit-1, with limit the smaller of 39 and
			// baseCount()+10.
			int limit = 39 < baseCount() + 10 ? 39 : baseCount() + 10;
			int count = 0;
			byte[] chosen;
			// Once the last sequence stage has been reached, the list is simply every sequence
			// stage after index 0.
			if ((furthestStageIndex == stageSequence.length - 1 ? 1 : 0) != 0) {
				stageState[34] = (byte) (stageSequence.length - 1);
				chosen = new byte[stageState[34]];
				for (int i = 1; i < stageSequence.length; i++) {
					chosen[count++] = stageSequence[i];
				}
			} else {
				stageState[34] = (byte) entryCount;
				chosen = new byte[stageState[34]];
				// Every id starts at weight 127. Ids 0 to 3 and all sequence stages get weight 0,
				// so random picks never repeat them; the sequence stages needed are added
				// explicitly below.
				byte[] weights = new byte[limit];
				for (int i = 1; i < weights.length; i++) {
					weights[i] = 127;
				}
				weights[0] = 0;
				weights[1] = 0;
				weights[2] = 0;
				weights[3] = 0;
				for (int i = 1; i < stageSequence.length; i++) {
					weights[stageSequence[i]] = 0;
				}
				// At most five entries are fixed before the random fill (the current stage, the
				// current or previous sequence stage, the next one, the stage just left and a
				// detour return), so they always fit in the at least six entries chosen.
				count++;
				chosen[0] = stageState[0];
				excludeNeighbours(weights, stageState[0], stageTable, groupTable);
				if (!inMenu()) {
					count++;
					chosen[1] = stageSequence[stageIndex];
					excludeNeighbours(weights, stageSequence[stageIndex], stageTable, groupTable);
				}
				if (!isLastStage()) {
					chosen[count++] = stageSequence[stageIndex + 1];
					excludeNeighbours(weights, stageSequence[stageIndex + 1], stageTable, groupTable);
				}
				if (inMenu() && stageIndex > 1) {
					chosen[count++] = stageSequence[stageIndex - 1];
					excludeNeighbours(weights, stageSequence[stageIndex - 1], stageTable, groupTable);
				}
				// The stage just left is offered only if it is a real id, is not already listed as
				// the current, next or previous sequence stage, and is not 1 or 2.
				if (stageState[35] > 0 && (isLastStage() || stageState[35] != stageSequence[stageIndex + 1])
						&& (stageIndex <= 1 || stageState[35] != stageSequence[stageIndex - 1])
						&& stageState[35] != stageSequence[stageIndex] && stageState[35] != 1 && stageState[35] != 2) {
					chosen[count++] = stageState[35];
					excludeNeighbours(weights, stageState[35], stageTable, groupTable);
				}
				if (detourCount > 0) {
					// The way back from a detour is the detour before the last one, or the
					// sequence stage if there was only one detour. It is set to -1 when already
					// chosen, and the positive check then skips it, which also skips stage 0.
					byte previous = detourCount == 1 ? stageSequence[stageIndex] : detourHistory[detourCount - 2];
					for (int i = count - 1; i >= 0; i--) {
						if (previous == chosen[i]) {
							previous = -1;
							break;
						}
					}
					if (previous > 0) {
						chosen[count++] = previous;
						excludeNeighbours(weights, previous, stageTable, groupTable);
					}
				}
				// Remaining entries are drawn by weight from pickWeighted, and each pick is passed
				// to excludeNeighbours with the same weights before the next draw.
				for (int i = count; i < chosen.length; i++) {
					chosen[i] = (byte) pickWeighted(weights);
					excludeNeighbours(weights, chosen[i], stageTable, groupTable);
				}
			}
			// order the chosen stages by their position
			for (int i = 0; i < chosen.length; i++) {
				for (int j = chosen.length - 1; j > i; j--) {
					if (positions[chosen[j - 1] << 1] > positions[chosen[j] << 1]) {
						byte swap = chosen[j];
						chosen[j] = chosen[j - 1];
						chosen[j - 1] = swap;
					}
				}
			}
			// The sorted ids go to stageState[1..count], matching the count already stored in
			// [34].
			copyBytes(chosen, 0, stageState, 1, chosen.length);
		} else if (setupVariant == 1) {
			stageState[34] = 2;
			stageState[1] = 0;
			stageState[2] = 1;
		} else if (setupVariant == 2) {
			stageState[34] = 2;
			stageState[1] = 0;
			stageState[2] = 3;
		} else {
			// Fixed list of stage 0 and the first sequence stage, plus stage 1 when
			// includeExtraEntry is set, ordered by comparing position values.
			stageState[34] = 2;
			if (includeExtraEntry) {
				stageState[34]++;
			}
			byte first = stageSequence[1];
			if (positions[0] < positions[first << 1]) {
				stageState[1] = 0;
				if (includeExtraEntry) {
					if (positions[first << 1] < positions[1]) {
						stageState[2] = first;
						stageState[3] = 1;
					} else {
						stageState[2] = 1;
						stageState[3] = first;
					}
				} else {
					stageState[2] = first;
				}
			} else {
				stageState[1] = first;
				if (includeExtraEntry) {
					if (positions[first << 1] < positions[1]) {
						stageState[2] = 0;
						stageState[3] = 1;
					} else {
						stageState[2] = 1;
						stageState[3] = 0;
					}
				} else {
					stageState[2] = 0;
				}
			}
		}
		// Taken only after the stage list in stageState has been written.
		cachedState = computeState();
		stageState[36] = (byte) stageRecord[2];
		activeSlotMask = 0;
		markedSlotMask = 0;
		// Stays 0 until totalPlayTime exceeds the limit; after that it comes from timedLookup over
		// 1 to 5, keyed on twice the stage id.
		stageState[57] = (byte) (totalPlayTime <= 172800000 ? 0 : timedLookup(1, 5, stageId << 1));
		short[][] itemTable;
		// Tutorial stages read tables 2 to 4, discarding table 3, and set no item slots.
		if (isTutorialStage()) {
			itemTable = (short[][]) readObject(2);
			readObject(3);
			secondaryTable = (short[][]) readObject(4);
			prepareLayout();
			stageState[37] = 0;
			setPhase(2);
		} else {
			itemTable = (short[][]) readObject(2);
			short[][] linkLists = (short[][]) readObject(3);
			secondaryTable = (short[][]) readObject(4);
			short[][] filterTable = (short[][]) readObject(5);
			slotTable = (short[][]) readObject(6);
			linkTable = (short[][]) readObject(1);
			prepareLayout();
			setPhase(2);
			byte[] state = stageState;
			int currentStage = stageId;
			int fixedIndex;
			// In scripted mode a sequence stage within fixedSlotCounts uses its fixed count; every
			// other stage gets a timedLookup value between 5 and 7 keyed on the stage id.
			state[37] = (byte) (scriptedMode && (fixedIndex = indexOfStage(currentStage)) != -1
					&& fixedIndex < fixedSlotCounts.length ? (int) fixedSlotCounts[fixedIndex]
							: timedLookup(5, 7, currentStage));
			// Per-slot fields in stageState and texts use blocks of six, so slot indexes run from
			// 0 to 5.
			slotTypes = new byte[stageState[37]];
			if (scriptedMode && inMenu()) {
				short[] records = recordTable;
				short[][] items = itemTable;
				stageState[58] = (byte) (isFinalStage() ? 0 : -1);
				byte slotCount;
				short[] result;
				// With no slots or no recordTable, slotRecords becomes null and nothing is placed.
				if ((slotCount = stageState[37]) != 0 && records != null) {
					specialItemFound = false;
					byte current = stageState[0];
					int item = 0;
					int link = 0;
					int skip = 0;
					short[] built = new short[slotCount << 3];
					// item and link are declared outside the loop, so a stage or slot without a
					// case keeps the previous slot's values, or 0 for the first slot.
					for (int slot = 0; slot < slotCount; slot++) {
						// fixed item and link per scripted stage and slot
						switch (current) {
						case 4:
							switch (slot) {
							case 0:
								item = 2;
								link = 3;
								break;
							case 1:
								item = 1;
								link = 38;
								break;
							case 2:
								item = 7;
								link = 10;
								break;
							case 3:
								item = 3;
								link = -1;
								break;
							default:
								break;
							}
							break;
						case 5:
							switch (slot) {
							case 0:
								item = 9;
								link = -1;
								break;
							case 1:
								item = 21;
								link = 5;
								break;
							case 2:
								item = 60;
								link = 13;
								break;
							case 3:
								item = 64;
								link = 59;
								break;
							case 4:
								item = 45;
								link = 12;
								break;
							default:
								break;
							}
							break;
						case 6:
							switch (slot) {
							case 0:
								item = 6;
								link = 11;
								break;
							case 1:
								item = 9;
								link = 22;
								break;
							case 2:
								item = 5;
								link = 6;
								break;
							case 3:
								item = 14;
								link = -1;
								break;
							case 4:
								item = 4;
								link = 5;
								break;
							default:
								break;
							}
							break;
						case 7:
							switch (slot) {
							case 0:
								item = 29;
								link = -1;
								break;
							case 1:
								item = 34;
								link = 12;
								break;
							case 2:
								item = 30;
								link = 84;
								break;
							case 3:
								item = 0;
								link = -1;
								break;
							case 4:
								item = 12;
								link = 42;
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
						int offset;
						// Records are six shorts each, and field 4 is their kind. skip carries
						// over between slots, so each slot takes the next kind-4 record after the
						// one used before; if none is left the index runs past the array.
						while (true) {
							offset = (slot + skip) * 6;
							if (records[offset + 4] == 4) {
								break;
							}
							skip++;
						}
						stageState[slot + 39] = (byte) item;
						// A negative field 1 means the flag is chosen by timedLookup as 0 or 1
						// keyed on the item; otherwise its low bit is used.
						if (records[offset + 1] < 0) {
							stageState[slot + 51] = (byte) timedLookup(0, 2, item);
						} else {
							stageState[slot + 51] = (byte) (records[offset + 1] & 1);
						}
						if (isSpecialItem(item)) {
							specialItemFound = true;
						}
						int out = slot << 3;
						built[out++] = (short) (slot + skip);
						built[out++] = (short) slot;
						built[out++] = records[offset + 2];
						built[out++] = records[offset + 3];
						built[out++] = (short) stageState[slot + 51];
						built[out++] = records[offset + 5];
						built[out++] = items[item][0];
						built[out] = items[item][1];
						// Stores the slot's link, which slotLink(slot) returns later when the
						// texts are built.
						assignSlotLink(slot, link);
					}
					result = built;
				} else {
					result = null;
				}
				slotRecords = result;
			} else {
				short[] allRecords = recordTable;
				short[][] filters = filterTable;
				short[] records = allRecords;
				short[][] links = linkLists;
				short[][] items = itemTable;
				short[][] groupData = groups;
				short[][] stageData = stages;
				byte slotCount;
				short[] result;
				if ((slotCount = stageState[37]) != 0 && records != null) {
					specialItemFound = false;
					int stageLinkCount;
					// The stage's filtered link list is copied out because candidateBuffer is
					// overwritten for every candidate tested below.
					short[] stageLinks = new short[stageLinkCount = collectLinks(stageData[stageState[0]], 20, filters,
							candidateBuffer)];
					copyShorts(candidateBuffer, 0, stageLinks, 0, stageLinkCount);
					short[] built = new short[slotCount << 3];
					int recordCount;
					// order holds record indexes as bytes, so this relies on at most 128 records,
					// at six shorts per record.
					byte[] order = new byte[recordCount = records.length / 6];
					int placed = 0;
					slotValues = new int[slotCount];
					stageState[58] = -1;
					// filterFlags and filterLimit are set before any collectLinks call for
					// candidates. In the menu path bit 0x40 is added when the current index is one
					// of specialCount indexes from fillRandom over 2 to the last sequence index.
					if (inMenu()) {
						if (isAltRules()) {
							filterFlags = 131;
						} else if (isFinalStage()) {
							filterFlags = 61;
						} else {
							filterFlags = 35;
							if (specialCount > 0 && !specialDone) {
								byte[] specialStages = new byte[specialCount];
								fillRandom(2, stageSequence.length - 1, specialStages, 0, 1);
								for (int i = 0; i < specialCount; i++) {
									if (stageIndex == specialStages[i]) {
										filterFlags |= 0x40;
										break;
									}
								}
							}
						}
						filterLimit = 31;
					} else {
						filterFlags = 256;
						filterLimit = 8;
					}
					// Records unusable here are collected at the front of order. The layout is
					// then excluded records, placed records, and the remaining ones from
					// excluded+placed on.
					int excluded = 0;
					for (int r = 0; r < recordCount; r++) {
						short kind;
						int availability;
						// Kind rules: 1 needs non-scripted mode; 2 needs non-scripted mode with
						// alt rules; 3 is off under alt rules; 4 needs scripted menu mode; 5 needs
						// non-scripted mode on the final stage; 6 is off on the final stage; any
						// other kind is always usable. Values 1 and 2 are treated alike here.
						if ((kind = records[r * 6 + 4]) == 1) {
							availability = scriptedMode ? 0 : 1;
						} else if (kind == 2) {
							availability = scriptedMode ? 0 : isAltRules() ? 1 : 0;
						} else if (kind == 3) {
							if (isAltRules()) {
								availability = 0;
							} else {
								availability = 2;
							}
						} else if (kind == 4) {
							availability = scriptedMode && inMenu() ? 1 : 0;
						} else if (kind == 5) {
							availability = scriptedMode ? 0 : isFinalStage() ? 1 : 0;
						} else if (kind == 6 && isFinalStage()) {
							availability = 0;
						} else {
							availability = 2;
						}
						// A record whose link list starts with a negative value has no items and
						// is excluded as well.
						if (availability == 0 || links[records[r * 6]][0] < 0) {
							order[excluded++] = (byte) r;
						}
					}
					byte[] weights = new byte[recordCount];
					while (placed < slotCount && excluded + placed < recordCount && filterFlags != 0) {
						int start = excluded + placed;
						// Each pass refills order from the first unplaced position, with
						// stageState[0] passed as the last argument to fillRandom.
						fillRandom(0, recordCount, order, start, stageState[0]);
						short[] weightRecords = records;
						short[][] weightLinks = links;
						int weightStart = start;
						byte[] weightOrder = order;
						byte[] weightValues = weights;
						// Excluded and placed positions get weight 0 so pickWeighted cannot return
						// them; each other record weighs its link count, capped at 127 to fit a
						// byte.
						for (int i = 0; i < weightStart; i++) {
							weightValues[i] = 0;
						}
						for (int i = weightStart; i < weightOrder.length; i++) {
							short linkId = weightRecords[weightOrder[i] * 6];
							weightValues[i] = (byte) (127 < countEntries(weightLinks[linkId], 0) ? 127
									: countEntries(weightLinks[linkId], 0));
						}
						int shuffleStart = start;
						byte[] shuffleOrder = order;
						byte[] shuffleWeights = weights;
						// Reseeding with randomSeed makes this shuffle the same for a given seed;
						// the generator is reseeded from the clock right after.
						reseed((long) randomSeed);
						// Weighted shuffle: the picked record moves to position i and takes i's
						// weight with it, then i's weight is cleared. With weights [0,3,5] at i=1
						// and pick 2, the entries swap and the weights become [0,0,3].
						for (int i = shuffleStart; i < shuffleOrder.length; i++) {
							int pick = pickWeighted(shuffleWeights);
							byte swap = shuffleOrder[i];
							shuffleOrder[i] = shuffleOrder[pick];
							shuffleOrder[pick] = swap;
							shuffleWeights[pick] = shuffleWeights[i];
							shuffleWeights[i] = 0;
						}
						reseed(System.currentTimeMillis());
						boolean done = false;
						for (int r = start; r < recordCount && placed < slotCount && !done; r++) {
							int offset = order[r] * 6;
							short linkId = records[offset];
							int linkCount = countEntries(links[linkId], 0);
							int freshCount = 0;
							int recentCount = 0;
							// recently used items go to the end of the buffer
							for (int i = 0; i < linkCount; i++) {
								short linkItem;
								short value = linkItem = links[linkId][i + 0];
								int k = 0;
								int isRecent;
								while (true) {
									if (k >= 12) {
										isRecent = 0;
										break;
									}
									if (recentItems[k] == value) {
										isRecent = 1;
										break;
									}
									k++;
								}
								if (isRecent != 0) {
									orderBuffer[linkCount - 1 - recentCount] = (byte) linkItem;
									recentCount++;
								} else {
									orderBuffer[freshCount++] = (byte) linkItem;
								}
							}
							// Only the fresh part is shuffled, with a seed taken from the record
							// offset so the same record gives the same order. freshCount is never
							// negative, so the -1 test always keeps it.
							reseed((long) offset);
							byte[] buffer = orderBuffer;
							int limitCount = freshCount;
							byte[] shuffled = buffer;
							int shuffleCount = limitCount > -1 ? limitCount : shuffled.length;
							for (int i = 0; i < shuffleCount; i++) {
								int pick = randomBetween(0, shuffleCount);
								byte swap = shuffled[i];
								shuffled[i] = shuffled[pick];
								shuffled[pick] = swap;
							}
							reseed(System.currentTimeMillis());
							int c = 0;
							while (c < linkCount && !done) {
								byte candidate = orderBuffer[c];
								int candidateCount = collectLinks(items[candidate], 6, filters, candidateBuffer);
								short[] candidates = candidateBuffer;
								short[] common = commonBuffer;
								int stageCount = stageLinkCount;
								int stageStart = 0;
								short[] stageSide = stageLinks;
								int candidateTotal = candidateCount;
								int candidateStart = 0;
								short[] candidateSide = candidates;
								int commonCount = 0;
								int ci = 0;
								int si = 0;
								int candidateEnd = candidateTotal + 0;
								int stageEnd = stageCount + 0;
								// intersect the two sorted link lists
								while (ci < candidateEnd && si < stageEnd) {
									if (candidateSide[ci] == stageSide[si]) {
										common[commonCount++] = candidateSide[ci];
										ci++;
										si++;
										continue;
									}
									if (candidateSide[ci] < stageSide[si]) {
										ci++;
										continue;
									}
									si++;
								}
								// The final argument is true only for the last candidate of the
								// last record, when nothing else is left to try.
								if (!(done = tryPlaceItem(candidate, commonBuffer, commonCount, items[candidate], stageData,
										groupData, placed, r == recordCount - 1 && c == linkCount - 1))) {
									c++;
									continue;
								}
								int linked = slotLink(placed);
								if (records[offset + 1] < 0) {
									stageState[placed + 51] = (byte) timedLookup(0, 2, candidate);
								} else {
									stageState[placed + 51] = (byte) (records[offset + 1] & 1);
								}
								if (isSpecialItem(candidate)) {
									specialItemFound = true;
								}
								int out = placed << 3;
								built[out++] = (short) order[r];
								built[out++] = (short) placed;
								built[out++] = records[offset + 2];
								built[out++] = records[offset + 3];
								built[out++] = (short) stageState[placed + 51];
								built[out++] = records[offset + 5];
								built[out++] = items[candidate][0];
								built[out] = items[candidate][1];
								byte recent = candidate;
								// The head steps back one place with wrap-around (0 becomes 11),
								// so the newest item overwrites the oldest.
								recentHead = (recentHead - 1 + 12) % 12;
								recentItems[recentHead] = (byte) recent;
								// A link used by this slot is removed from the stage's list by a
								// backward search and a left shift of the tail, so later slots
								// cannot share it.
								if (linked >= 0) {
									int pos = stageLinkCount;
									do {
										pos--;
									} while (stageLinks[pos] != linked && pos > 0);
									if (pos >= 0 && stageLinks[pos] == linked) {
										int tail;
										if ((tail = stageLinkCount - pos - 1) > 0) {
											copyShorts(stageLinks, pos + 1, stageLinks, pos, tail);
										}
										stageLinkCount--;
									}
								}
								// Copies the placed record into the first unplaced position,
								// extending the placed prefix before the next pass.
								order[start] = order[r];
								placed++;
								// done stays true, which also ends the record loop, so the outer
								// loop starts a new pass with fresh weights.
								break;
							}
						}
					}
					// If fewer slots were filled than planned, the slot count shrinks, so the text
					// loop below only visits filled slots.
					if (placed < slotCount) {
						stageState[37] = (byte) placed;
					}
					result = built;
				} else {
					slotValues = null;
					result = null;
				}
				slotRecords = result;
			}
		}
		// The record table is used by one setup only; a later call finds it null and places no
		// slots unless it has been set again.
		recordTable = null;
		texts[0] = getLabelText(stageRecord[0]);
		// Entries past the list count are cleared. For listed ones, the current stage gets label
		// 1525 instead of its own name, group label and description go to [i+13] and [i+24], and
		// the group's field 1 goes to stageState[i+22].
		for (int i = 1; i <= 11; i++) {
			if (i >= 1 + stageState[34]) {
				texts[i] = null;
				texts[i + 13] = null;
				texts[i + 24] = null;
				stageState[i + 11] = -1;
				stageState[i + 22] = -1;
			} else {
				if (stageState[i] == stageId) {
					texts[i] = getLabelText(1525);
				} else {
					texts[i] = getLabelText(stages[stageState[i]][0]);
				}
				short group = stages[stageState[i]][1];
				texts[i + 13] = getLabelText(groups[group][0]);
				texts[i + 24] = describeEntry(stages[stageState[i]], groups[group]);
				stageState[i + 11] = -1;
				stageState[i + 22] = (byte) groups[group][1];
			}
		}
		// A negative stageRecord[6] means no extra line; otherwise label 1526 is joined with a
		// random label from the range [6] to [7].
		if (stageRecord[6] >= 0) {
			texts[12] = isTutorialStage() ? ""
					: new StringBuffer().append(getLabelText(1526)).append('\n')
							.append(getLabelText(randomBetween(stageRecord[6], stageRecord[7] + 1))).toString();
		} else {
			texts[12] = "";
		}
		texts[13] = getLabelText(stageRecord[8]).trim();
		applyStageData(stageId, stageRecord);
		texts[72] = "";
		stageState[403] = -1;
		// Tutorial stages only pick a hint and return, so no partner or slot texts are built. With
		// two entries the hint argument is 1 when the first entry is stage 0, and 0 otherwise.
		if (isTutorialStage()) {
			stageState[401] = 0;
			if (stageState[34] == 2) {
				hintText = hintFor(stageState[1] == 0 ? 1 : 0);
				return;
			}
			if (stageState[1] != 0 && stageState[1] != 1) {
				hintText = hintFor(0);
				return;
			}
			if (stageState[2] != 0 && stageState[2] != 1) {
				hintText = hintFor(1);
				return;
			}
			hintText = hintFor(2);
			return;
		}
		int usePartnerValue = 0;
		String partnerText = "";
		String partnerExtra = "";
		int hasPartner = 0;
		int partner = currentPartner();
		int useStage;
		int labelBase;
		int optionLength;
		// Menu mode allows going back only past index 1. The final stage uses label base 1356 with
		// 20 options. Otherwise the partner's texts are used, with 12 options plus the token count
		// of the partner extra.
		if (inMenu()) {
			stageState[401] = (byte) (stageIndex > 1 && canGoBack() ? 1 : 0);
			if (isFinalStage()) {
				useStage = 0;
				usePartnerValue = 0;
				labelBase = 1356;
				optionLength = 20;
			} else {
				short group = stages[partner][1];
				partnerText = describeEntry(stages[partner], groups[group]);
				partnerExtra = getLabelText(stages[partner][5] + 1);
				labelBase = 0;
				optionLength = 12 + countTokens(partnerExtra);
				currentAttribute = stages[partner][3];
				hasPartner = 1;
				useStage = 1;
				usePartnerValue = 1;
				if (groups[group][2] >= 0) {
					texts[72] = getLabelText(groups[group][2]);
				}
				if (stages[partner][14] >= 0) {
					texts[73] = substitute(getLabelText(927), getLabelText(stages[partner][14]));
				}
				if (stages[partner][15] >= 0) {
					texts[74] = getLabelText(stages[partner][15]);
				}
			}
		} else {
			stageState[401] = 0;
			labelBase = 1539;
			optionLength = 7;
			useStage = 1;
		}
		int[] slotTextIds = null;
		String stageText = hasPartner != 0 ? describeEntry(stages[stageId], groups[stages[stageId][1]]) : null;
		byte[] options;
		// buildOptions returns where usable option ids start; the per-slot choices are taken from
		// there, so the start plus the slot count must not exceed optionLength.
		int optionStart = buildOptions(options = new byte[optionLength], partnerText, partnerExtra, stageText);
		fillRandom(0, optionLength, options, optionStart, stageId);
		byte[] slotOptions = new byte[stageState[37]];
		copyBytes(options, optionStart, slotOptions, 0, slotOptions.length);
		// Extra data is prepared only once, while sprites[29] is still unset, and only for a
		// partner whose field 12 is not negative.
		if (partner > -1 && sprites[29] == null && stages[partner][12] >= 0) {
			stageState[403] = (byte) stages[partner][13];
			prepareExtra(stages);
		}
		if (scriptedMode && inMenu()) {
			slotValues = scriptedValues();
			slotTextIds = scriptedTextIds();
		}
		// stageRecord holds a list of variant offsets after a -9999 marker, searched from index
		// 21.
		int variantStart = findMarker(-9999, stageRecord, 21) + 1;
		int variantCount = countEntries(stageRecord, variantStart);
		for (int slot = 0; slot < stageState[37]; slot++) {
			// A type-20 slot that is already done or has a negative value is marked with item -1
			// and gets no text.
			if (slotTypes[slot] == 20 && (isSlotDone(slot) || slotValues[slot] < 0)) {
				stageState[slot + 39] = -1;
			} else {
				byte item = stageState[slot + 39];
				String intro = "";
				int linked;
				int hasLink;
				if ((hasLink = (linked = slotLink(slot)) >= 0 ? 1 : 0) != 0) {
					intro = composeIntro(useStage != 0 ? stageId : -1, usePartnerValue != 0 ? linked : -1, stageRecord,
							slotTable[linked]);
					short[] entry = slotTable[linked];
					int pos = findMarker(-9998, entry, 13) + 1;
					int markerCount;
					int step;
					// After the -9998 marker there are either exactly four values, read one after
					// another, or columns of five. A variant offset of 2 from position p reads
					// p+2, p+7, p+12 and p+17.
					if ((markerCount = countEntries(entry, pos)) == 4) {
						step = 1;
					} else {
						pos += stageRecord[variantStart + timedLookup(0, variantCount, linked + stageId)];
						step = 5;
					}
					stageState[slot + 65] = (byte) entry[pos];
					int next = pos + step;
					stageState[slot + 71] = (byte) entry[next];
					int third = next + step;
					stageState[slot + 83] = (byte) entry[third];
					stageState[slot + 89] = (byte) entry[third + step];
					byte action = stageState[slot + 83];
					stageState[slot + 77] = (byte) actionFor(action);
					stageState[slot + 143] = (byte) entry[3];
					stageState[slot + 95] = (byte) entry[4];
					stageState[slot + 101] = (byte) entry[5];
					stageState[slot + 107] = (byte) entry[6];
					stageState[slot + 113] = (byte) entry[7];
					stageState[slot + 119] = (byte) entry[8];
					int choices = countEntries(entry, 9);
					// One value is picked from the list at entry[9], and another from the list
					// after the -9999 marker found from entry[10], each keyed on the link so the
					// choice is repeatable.
					stageState[slot + 125] = (byte) entry[9 + timedLookup(0, choices, linked)];
					int extra = findMarker(-9999, entry, 10) + 1;
					stageState[slot + 131] = (byte) entry[extra++];
					int extraCount = countEntries(entry, extra);
					stageState[slot + 137] = (byte) entry[extra + timedLookup(0, extraCount, linked << 1)];
				}
				// The third text is cleared first so that a slot type which sets nothing does not
				// keep a value from an earlier stage.
				texts[slot + 48] = null;
				if (slotTextIds != null && slotTextIds[slot] > -1) {
					texts[slot + 48] = getLabelText(slotTextIds[slot]);
				}
				// Per slot type, [36+slot] is the main line built on the intro, [42+slot] a second
				// value and [48+slot] a third; most types pick their label from a two-entry range
				// keyed on the stage id.
				switch (slotTypes[slot]) {
				case -1:
					if (hasLink != 0) {
						String line;
						if (hasPartner != 0) {
							line = composeLine(slotOptions[slot], partnerText, partnerExtra, stageId + slot, false);
							texts[slot + 48] = applyFormat(
									composeLine(slotOptions[slot], partnerText, partnerExtra, stageId + slot, true),
									formatTables[formatIndex][0]);
						} else {
							line = getLabelText(labelBase + slotOptions[slot]);
						}
						texts[slot + 36] = new StringBuffer().append(intro).append(inMenu() ? "/L" : "").append(line)
								.toString();
						break;
					}
					texts[slot + 36] = null;
					break;
				case 1:
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(433)).toString();
					texts[slot + 42] = "/F";
					texts[slot + 48] = getLabelText(1993);
					break;
				case 2: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(435, 437, stageId)))
							.toString();
					String line = composeValue(slotValues[slot], partnerText, partnerExtra);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 48] = getLabelText(1995);
					break;
				}
				case 3:
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(437, 439, stageId)))
							.toString();
					texts[slot + 42] = new StringBuffer().append(getLabelText(480)).append(" \\1")
							.append(getLabelText(slotValues[slot])).toString();
					texts[slot + 48] = texts[slot + 42];
					break;
				case 4: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(439, 441, stageId)))
							.toString();
					String line = composeValue(slotValues[slot], partnerText, partnerExtra);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 48] = getLabelText(1996);
					break;
				}
				case 5:
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(441, 443, stageId)))
							.toString();
					texts[slot + 42] = new StringBuffer().append(getLabelText(slotValues[slot])).append(" \\1")
							.append(texts[72]).toString();
					texts[slot + 48] = texts[slot + 42];
					break;
				case 6: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(445, 447, stageId)))
							.toString();
					String line = composeValue(slotValues[slot], partnerText, partnerExtra);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]).toUpperCase();
					texts[slot + 48] = getLabelText(1998);
					break;
				}
				case 8: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(449, 451, stageId)))
							.toString();
					String line = composeValue(slotValues[slot], partnerText, partnerExtra);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 48] = getLabelText(2000);
					break;
				}
				case 9: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(455, 457, stageId)))
							.toString();
					String line = composeValue(slotValues[slot], partnerText, partnerExtra);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 48] = getLabelText(2007);
					break;
				}
				case 10: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(453, 455, stageId)))
							.toString();
					String line = composeValue(slotValues[slot], partnerText, partnerExtra);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 48] = getLabelText(2006);
					break;
				}
				case 11: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(451, 453, stageId)))
							.toString();
					String line = formatMessage(slotValues[slot], formatTables[formatIndex]);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 48] = getLabelText(2002);
					break;
				}
				case 12: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(457, 459, stageId)))
							.toString();
					String line = formatMessage(slotValues[slot], formatTables[formatIndex]);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 48] = getLabelText(2003);
					break;
				}
				case 13: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(459, 461, stageId)))
							.toString();
					String line = formatMessage(slotValues[slot], formatTables[formatIndex]);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 48] = getLabelText(2004);
					break;
				}
				case 14: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(461, 463, stageId)))
							.toString();
					String line = formatMessage(slotValues[slot], formatTables[formatIndex]);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 48] = getLabelText(2005);
					break;
				}
				case 16: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(916, 921, stageId)))
							.toString();
					String line = formatMessage(slotValues[slot], formatTables[formatIndex]);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					String detail = formatDetail(slotValues[slot], formatTables[formatIndex]);
					texts[slot + 48] = applyFormat(detail, formatTables[formatIndex][0]);
					break;
				}
				case 18: {
					texts[slot + 36] = new StringBuffer().append(intro).append(getLabelText(timedLookup(952, 957, stageId)))
							.toString();
					String line = composeLine(slotOptions[slot], partnerText, partnerExtra, stageId + slot, false);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 48] = applyFormat(
							composeLine(slotOptions[slot], partnerText, partnerExtra, stageId + slot, true),
							formatTables[formatIndex][0]);
					break;
				}
				case 19: {
					texts[slot + 36] = null;
					String line = composeValue(slotValues[slot], partnerText, partnerExtra);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					if (scriptedMode) {
						// In scripted mode a fixed label is queued for speaker 0 in place of the
						// chosen speaker and bonus text.
						queueMessage(0, new StringBuffer().append("/L").append(getLabelText(198)).toString(),
								timedLookup(0, 2, stageId));
						setSpeaker(0);
						break;
					}
					byte speaker;
					setSpeaker(speaker = chooseSpeaker(0, speakerCount(), 15, bonusParam, stageId));
					String message;
					if (variantText) {
						message = new StringBuffer().append("/V")
								.append(formatMessage(currentBonusId(), formatTables[formatIndex])).toString();
						texts[slot + 48] = applyFormat(formatDetail(currentBonusId(), formatTables[formatIndex]),
								formatTables[formatIndex][0]);
					} else {
						message = new StringBuffer().append("/L")
								.append(composeLine(slotOptions[slot], partnerText, partnerExtra, stageId + slot, false))
								.toString();
						texts[slot + 48] = applyFormat(
								composeLine(slotOptions[slot], partnerText, partnerExtra, stageId + slot, true),
								formatTables[formatIndex][0]);
					}
					queueMessage(speaker, applyFormat(message, formatTables[formatIndex][0]), timedLookup(0, 2, stageId));
					break;
				}
				case 20:
					texts[slot + 48] = getLabelText(isCollected(slotValues[slot]) ? 2010 : 1994);
					texts[slot + 42] = slotValues[slot] >= 0 ? substitute(getLabelText(slotValues[slot]), playerName)
							: texts[slot + 48];
					break;
				case 21:
					texts[slot + 36] = substitute(getLabelText(slotValues[slot]), playerName);
					texts[slot + 42] = texts[slot + 36];
					break;
				case 22: {
					partnerName = getLabelText(nameTextId);
					if (scriptedMode) {
						texts[slot + 36] = getLabelText(1546);
						break;
					}
					texts[slot + 36] = substitute(getLabelText(timedLookup(1547, 1550, stageId)), playerName);
					StringBuffer buffer = new StringBuffer();
					String[] targetTexts = texts;
					int index = slot + 36;
					targetTexts[index] = buffer.append(targetTexts[index]).append(" ")
							.append(substitute(getLabelText(timedLookup(1550, 1553, stageId << 1)), partnerName)).toString();
					StringBuffer suffixBuffer = new StringBuffer();
					String[] suffixTexts = texts;
					int suffixIndex = slot + 36;
					suffixTexts[suffixIndex] = suffixBuffer.append(suffixTexts[suffixIndex]).append(" ")
							.append(getLabelText(timedLookup(1553, 1556, stageId << 2))).toString();
					break;
				}
				case 25: {
					String line = formatMessage(slotValues[slot], formatTables[formatIndex]);
					texts[slot + 42] = applyFormat(line, formatTables[formatIndex][0]);
					texts[slot + 36] = new StringBuffer().append(intro).append("/V").append(texts[slot + 42]).toString();
					String detail = formatDetail(slotValues[slot], formatTables[formatIndex]);
					texts[slot + 48] = applyFormat(detail, formatTables[formatIndex][0]);
					break;
				}
				case 26:
					texts[slot + 36] = getLabelText(labelBase + slotOptions[slot]);
					break;
				case 27:
					texts[slot + 36] = getLabelText(1538);
					break;
				default:
					texts[slot + 36] = null;
					texts[slot + 42] = null;
					texts[slot + 48] = null;
					break;
				}
				// Unlinked slots never keep a main line, and every linked line passes once through
				// the current format table's first entry.
				if (hasLink == 0) {
					texts[slot + 36] = null;
				} else if (texts[slot + 36] != null) {
					texts[slot + 36] = applyFormat(texts[slot + 36], formatTables[formatIndex][0]);
				}
				texts[slot + 54] = new StringBuffer().append(getLabelText(itemTable[item][5])).append(" ")
						.append(getLabelText(itemTable[item][4])).toString();
				// Slot bits are 1 shifted by the slot, so slot 2 sets bit 4. activeSlotMask is set
				// only for linked slots.
				if (itemTable[item][3] == 1) {
					markedSlotMask |= 1 << slot;
				}
				if (hasLink != 0) {
					if (itemTable[item][2] == 1) {
						activeSlotMask |= 1 << slot;
					}
					texts[slot + 66] = getLabelText(slotTable[linked][0]);
					// prefix a label when the text has no comma yet
					if (texts[slot + 66].indexOf(44) < 0) {
						// Picks one of five labels from stageRecord[19], moved up by five when the
						// link's field 1 is 0; a base of 100 then gives 105 to 109.
						int primary = slotTable[linked][1] == 0 ? 1 : 0;
						int labelId = stageRecord[19];
						if (primary != 0) {
							labelId += 5;
						}
						int chosenLabel = labelId + timedLookup(0, 5, stageId + linked);
						texts[slot + 66] = new StringBuffer().append(getLabelText(chosenLabel)).append(", ")
								.append(texts[slot + 66]).toString();
					}
				} else {
					texts[slot + 66] = "";
				}
			}
		}
		stageState[404] = partner >= 0 ? (byte) stages[partner][17] : (byte) -1;
		// Stored as field 18 minus 127, so 130 becomes 3 and 127 becomes 0.
		stageState[405] = (byte) (stages[stageId][18] - 127);
	}
}
