/*
 * A full-screen canvas keeps all of its state in static fields that its methods share. updateGame
 * runs once per frame and switches on phaseId. In phase 0 the player edits five digit slots and
 * confirms on a sixth cursor position; confirming matches the digits against the rows of
 * gridLayouts and builds a candidate list. Phase 1 then plays an animation for five pages, and
 * phase 2 waits before branching on how many candidates survived. initLevel builds three reel
 * columns of decks, records and per-slot arrays, loading each frame set between a loadArchive and
 * a closeStream call. The drawing helpers paint onto screenGraphics, which must be set before they
 * run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{

	private static boolean ready;
	private static int screenState;
	private static int pendingState;
	private static Player player;
	private static int nextMode;
	private static int nextScreen;
	private static boolean paused;
	private static int selectedIndex;
	private static int tickCount;
	private static int[] valueTable;
	private static int counter;
	private static int total;
	private static int limit;
	private static int marker;
	private static int position;
	private static int amount;
	private static int span;
	private static int delay;
	private static int interval;
	private static int progress;
	private static int threshold;
	private static int extent;
	private static int quota;
	private static int measure;
	private static int tally;
	private static Image bgImageB;
	private static Image backgroundImage;
	private static short[] keyCodes;
	private static short[] frameIds;
	private static String[] labels5;
	private static int[] indexTable;
	private static short[][] gridLayouts;
	private static int activeFlag2;
	private static short[] codeTable;
	private static boolean busy;
	private static int barPosition;
	private static int titleIndex;
	private static int offsetX;
	private static int offsetY;
	private static int phase;
	private static int codeCursor;
	private static byte[] codeInput;
	private static byte[] codeStatus;
	private static int phaseId;
	private static int pageOffset;
	private static int pageChoice;
	private static int[] candidateList;
	private static int candidateCount;
	private static boolean choiceMade;
	private static int cursorY;
	private static Sprite cursorSprite5;
	private static Sprite codeSprite;
	private static Sprite detailMenu;
	private static int bonusCount3;
	private static Sprite2[] fontBank;
	private static boolean dirty2;
	private static String[] dialogTexts;
	private static int highlightIndex;
	private static int animFrame2;
	private static int animTimer2;
	private static boolean extraAttempt;
	private static int[] damageTable2;
	private static byte[] levelCaps;
	private static boolean[] enabledFlags;
	private static byte[] fontOrder;
	private static short[] bonusIds;
	private static byte[] columnOffsets;
	private static byte[][] cardDeck;
	private static byte[][] records;
	private static byte[] startIndex;
	private static int[][] colorGrid2;
	private static int[][] reelYs;
	private static int[][] reelAngles;
	private static byte[] reelChoices;
	private static int itemIndex;
	private static int countA;
	private static int speed;
	private static int roundIndex;
	private static int rowCount;
	private static int[][] markGrid;
	private static Sprite2[] reelSprites;
	private static Sprite ballSprite;
	private static int baseY;
	private static String[] hints;
	private static int choiceIndex;
	private static int dialogStyle;
	private static int bonusTimer;
	private static int deckSizeA;
	private static int deckSizeB;
	private static int deckSizeC;
	private static boolean bonusMode;
	private static int[] categoryIds;
	private static int textCount;
	private static short[][] altGrid;
	private static String[][] cardLabels;
	private static String[] cardNames;
	private static Sprite2 fontCache;
	private static int choiceIndex3;
	private static int answerIndex;
	private static int flags;
	private static Sprite exitPanel;
	private static int startPosition;
	private static int extraCount;
	private static int bodyColor;
	private static int sceneIndex;
	private static Sprite backButton2;
	private static Sprite bonusSprite;
	private static Sprite2[] modules;
	public static Graphics screenGraphics = null;
	static boolean featureFlag;
	static int currentIndex2;
	/**
	 * Time added each frame to every timer here: pageOffset, animTimer2 and the sprite updates.
	 * The thresholds 300, 650, 750 and 1500 are in the same unit.
	 */
	private static int frameDelta;

	/**
	 * Returns early when blocked, on an exit request, or on key 18. Otherwise it dispatches on
	 * phaseId: 2 is the final wait, 1 is the page animation and 0 is code entry.
	 */
	private static void updateGame() {

		if(isBlocked()){
			return;
		}

		int key = getKey();
		boolean redrawScreen = false;

		if(isExitRequested()) {
			handleExit();
			return;
		}

		if(key == 18){
			requestScreen(8);
			return;
		}

		// Phase 2 waits 1500 units and then resets to phase 0. It then branches: no candidate
		// fires event 5, one candidate goes to phase 6, and several go to phase 5.
		if(phaseId == 2) {
			setSoftKeys(-1, 9, false);

			pageOffset += frameDelta;
			if(pageOffset >= 1500) {
				setSoftKeys(2, 9, false);
				pageChoice = 0;
				phaseId = 0;
				pageOffset = 0;
				if(candidateCount == 0) {
					triggerEvent(5);
				} else if(candidateCount == 1) {
					choiceIndex3 = 0;
					// When exactly one candidate is left, slot 0 is overwritten with startPosition
					// before the transition.
					candidateList[choiceIndex3] = startPosition;
					phase = 6;
					setState2(3);
					updateCursor();
					beginTransition(4, 6, -1);
				} else {
					choiceIndex3 = 0;
					phase = 5;
					setState2(3);
					updateCursor();
					beginTransition(4, 5, -1);
				}
				return;
			}
		} else if(phaseId == 1) {
			setSoftKeys(-1, 9, false);

			pageOffset += frameDelta;
			detailMenu.update(frameDelta);

			// Animation 12 plays once, and when it finishes the looping animation 13 replaces it.
			if(detailMenu.isFinished() && detailMenu.animationId == 12) {
				detailMenu.setAnimation(13, -1, true);
			}

			if(pageOffset >= 300) {
				pageOffset = 0;
				pageChoice+= 1;
				if(pageChoice >= 5) {
					stopSound();
					pageChoice = 0;
					phaseId = 2;
					return;
				}
			}

		} else if(phaseId == 0) {

			// Decrements the digit under the cursor and marks its status -1. Going below 0 wraps
			// to that slot's maximum of 2, 5, 3, 5 or 5; for example, slot 2 at 0 becomes 3.
			if(key == 10 || key == 3){
				if(codeCursor < 5) {
					codeInput[codeCursor]-= 1;
					codeStatus[codeCursor] = -1;
					if(codeInput[codeCursor] < 0) {
						switch(codeCursor) {
						case 0:
							codeInput[codeCursor] = 2;
							break;
						case 1:
							codeInput[codeCursor] = 5;
							break;
						case 2:
							codeInput[codeCursor] = 3;
							break;
						case 3:
						case 4:
							codeInput[codeCursor] = 5;
							break;
						}
					}
				}
			} else if(key == 11 || key == 5 || key == 12 || key == 4) {
				// Increments the digit and wraps past the slot's maximum back to 0, so slot 0 at 2
				// becomes 0. Cursor position 5 is the confirm position, where only keys 11 and 5
				// act.
				if(codeCursor < 5) {
					codeInput[codeCursor]+= 1;
					codeStatus[codeCursor] = -1;
					int maxValue = 0;
					switch(codeCursor) {
					case 0:
						maxValue = 2;
						break;
					case 1:
						maxValue = 5;
						break;
					case 2:
						maxValue = 3;
						break;
					case 3:
					case 4:
						maxValue = 5;
						break;
					}
					if(codeInput[codeCursor] > maxValue) {
						codeInput[codeCursor] = 0;
					}
				} else if(codeCursor == 5 && (key == 11 || key == 5)) {
					// Confirming requires that no slot holds 0, and a -1 slot passes this check.
					// If any slot is 0, message string 252 is shown instead.
					int filledBars = 1;
					int i = 0;
					for(i = 0; i < 5; i++) {
						if(codeInput[i] == 0) {
							filledBars = 0;
						}
					}
					if(filledBars == 1) {
						playSound(1, 13, false);
						// filledBars is reused to count the slots holding a value above zero. That
						// count later decides how many candidates are kept.
						filledBars = 0;
						for(i = 0; i < 5; i++) {
							if(codeInput[i] > 0) {
								++filledBars;
							}
						}
						// Each status becomes -2 for a -1 digit, -1 for 0, and 0 otherwise. The
						// row-matching loop raises a status to 1 when its slot matches the
						// startPosition row.
						for(i = 0; i < codeStatus.length; i++) {
							if(codeInput[i] == -1) {
								codeStatus[i] = -2;
							} else if(codeInput[i] == 0) {
								codeStatus[i] = -1;
							} else {
								codeStatus[i] = 0;
							}
						}
						int count = gridLayouts.length;
						int curTimer = 0;
						candidateCount = 0;
						choiceMade = false;
						// Fills candidateList with 0..count-1 first, so candidateList must hold at
						// least gridLayouts.length entries.
						for(i = 0; i < count; i++) {
							candidateList[i] = i;
						}
						// A row matches when every slot with a positive digit equals that row's
						// offset; slots at 0 or -1 act as wildcards. Row 249 only counts when
						// bodyColor is 10.
						for(i = 0; i < count; i++) {
							curTimer = 1;
							for(int j = 0; j < 5; j++) {
								// Offset of the stored entry from the base value of its column
								int query = -1;
								switch(j) {
								case 0:
									query = gridLayouts[i][j] - 508;
									break;
								case 1:
									query = gridLayouts[i][j] - 512;
									break;
								case 2:
									query = gridLayouts[i][j] - 519;
									break;
								case 3:
									query = gridLayouts[i][j] - 524;
									break;
								case 4:
									query = gridLayouts[i][j] - 531;
									break;
								}
								if(codeInput[j] > 0 && codeInput[j] != query) {
									curTimer = 0;
								}
								if(i == startPosition && codeInput[j] == query) {
									codeStatus[j] = 1;
								}
							}
							if(curTimer == 1 && (i != 249 || bodyColor == 10)) {
								candidateList[candidateCount] = i;
								++candidateCount;
							}
						}
						// From here curTimer holds the number of candidates to keep, and it is 0
						// unless a branch below sets it.
						curTimer = 0;
						// With several matches, the result fails (count 0) unless startPosition is
						// among them. The random generator is seeded from sceneIndex, so the same
						// scene picks the same subset. More than three filled slots keep only
						// startPosition; three keep 2, two keep 5, and fewer keep 9, capped at the
						// match count.
						if(candidateCount > 1) {
							boolean hasStar = false;
							for(i = 0; i < candidateCount; i++) {
								if(candidateList[i] == startPosition) {
									hasStar = true;
								}
							}
							if(!hasStar) {
								candidateCount = 0;
							} else {
								seedRandom((long)sceneIndex);
								if(filledBars > 3) {
									curTimer = 1;
									candidateCount = 1;
									candidateList[0] = startPosition;
								} else if(filledBars == 3){
									curTimer = 2;
								} else if(filledBars == 2){
									curTimer = 5;
								} else {
									curTimer = 9;
								}

								if(curTimer > 1) {
									if(curTimer > candidateCount) {
										curTimer = candidateCount;
									}
									// Swaps every entry of the first size entries with the one at
									// index randomRange(0, size). Here size is always
									// candidateCount, because the count is never negative.
									int[] list = candidateList;
									int size = candidateCount > -1 ? candidateCount : list.length;
									for(i = 0; i < size; i++) {
										int other = randomRange(0, size);
										int swap = list[i];
										list[i] = list[other];
										list[other] = swap;
									}
									hasStar = false;
									// Keeps the first curTimer shuffled entries. If startPosition
									// is not among them, it overwrites a random kept slot, so the
									// kept set always contains it. For example, 7 matches with two
									// filled slots keep 5, and one of those 5 is startPosition.
									int[] newArray = new int[curTimer];
									for(i = 0; i < curTimer; i++) {
										newArray[i] = candidateList[i];
										if(newArray[i] == startPosition) {
											hasStar = true;
										}
									}

									if(!hasStar) {
										newArray[randomRange(0, curTimer)] = startPosition;
									}

									copyArray(newArray, 0, candidateList, 0, curTimer);
								}
								// Reseeds from the clock so that later random choices no longer
								// depend on sceneIndex.
								seedRandom(System.currentTimeMillis());
							}
						}
						// A single match only counts when it is startPosition itself.
						if(candidateCount == 1) {
							if(candidateList[0] != startPosition) {
								candidateCount = 0;
							} else {
								curTimer = 1;
							}
						}
						// bonusCount3 becomes 1, together with sound 11, only when no candidate
						// survived.
						bonusCount3 = 0;
						if(candidateCount == 0) {
							bonusCount3 = 1;
							playSound(1, 11, false);
						}
						// The kept count replaces candidateCount: 0 on failure, 1 for a single
						// correct match, or the trimmed subset size.
						candidateCount = curTimer;
						answerIndex = curTimer;
						phaseId = 1;
						detailMenu.setAnimation(12, 1, true);
					} else {
						showMessage(-1, getString(252), 0, 5);
					}
				}
			} else if(key == 19) {
				resetSelection();
				setState2(0);
				extraCount = 0;
			} else if(key == 8 || key == 1) {
				// Skip positions whose digit is disabled
				while(--codeCursor >= 0 && codeInput[codeCursor] == -1) {
				}
				// Moving left from slot 0, or past disabled slots at the start, wraps to confirm
				// position 5.
				if(codeCursor < 0) {
					codeCursor = 5;
				}
				redrawScreen = true;
			} else if(key == 14 || key == 2) {
				// Skip positions whose digit is disabled
				while(++codeCursor < 5 && codeInput[codeCursor] == -1) {
				}
				// Moving right from position 5 lands on 6, which wraps to slot 0. Disabled slots
				// are skipped on the way.
				if(codeCursor > 5) {
					codeCursor = 0;
				}
				redrawScreen = true;
			}

			cursorSprite5.update(frameDelta);
			codeSprite.update(frameDelta);

			if(redrawScreen == true) {
				// The cursor sits 17 pixels lower per position, starting at 67; for example,
				// position 5 is at 152. Animation 2 marks the confirm position and 1 marks a
				// digit.
				cursorY = 62 + 17 * codeCursor + 5;
				cursorSprite5.x = 154;
				cursorSprite5.y = cursorY;
				codeSprite.playAnimation(codeCursor == 5 ? 2 : 1, -1);
			}

		}

	}

	/**
	 * Runs only when selectedIndex is negative. Each activeFlag2 case picks one of five
	 * consecutive strings at random into dialogTexts[1]. Case 18 also builds label triples from
	 * columns 0, 2 and 3 of the first textCount altGrid rows, and names from categoryIds.
	 */
	private static void loadStrings() {
		if(selectedIndex < 0) {
			int i = 0;
			switch(activeFlag2) {
			case 16:
				dialogTexts = new String[2];
				dialogTexts[1] = getString(921 + randomRange(0, 5));
				break;
			case 18:
				dialogTexts = new String[2];
				dialogTexts[1] = getString(957 + randomRange(0, 5));
				cardLabels = new String[textCount][3];
				for(i = 0; i < cardLabels.length; i++) {
					cardLabels[i][0] = getString(altGrid[i][0]);
					cardLabels[i][1] = getString(altGrid[i][2]);
					cardLabels[i][2] = getString(altGrid[i][3]);
				}
				cardNames = new String[categoryIds.length];
				for(i = 0; i < cardNames.length; i++) {
					cardNames[i] = getString(categoryIds[i]);
				}
				break;
			}
		}
	}

	/**
	 * Frame sets are created while archive "/20" is open, and closeStream ends the loading.
	 * fontBank[1] gets frame set 0 if it is still empty after the archive is loaded.
	 */
	private static void loadFonts(){
		fontBank = new Sprite2[3];
		loadArchive("/20");
		if(fontBank[1] == null){
			fontBank[1] = createFrameSet(0, 1, false, false);
		}

		if(selectedIndex < 0) {
			switch(activeFlag2) {
			case 16:
				reelSprites = new Sprite2[5];
				reelSprites[fontOrder[1]] = createFrameSet(4, 1, false, false);
				break;
			case 18:
				if(fontCache == null) {
					fontCache = createFrameSet(5, 1, false, false);
				}
				break;
			}
		}
		closeStream();
	}

	/**
	 * Stores mode 2 and screen 11 as the next targets before requesting screen 4.
	 */
	private static void resetState(){
		paused = false;
		nextMode = 2;
		nextScreen = 11;
		requestScreen(4);
	}

	private static void drawHud(){
		clearScreen();

		Sprite2 lb = modules[5];
		lb.paint(screenGraphics, 109, 160, 111, 0, 0, 0);
	}

	/**
	 * Always paints frame 0 of fontBank[1] at (160, 18), and a negative score draws only that
	 * frame. Otherwise the score is divided by 1000 and drawn right to left from x 160, using
	 * glyph frames 2 to 11.
	 */
	private static void drawScore(int score, int timer, int glyphY, int stringY){
		int x = 160;
		if(fontBank[1] == null){
			loadArchive("/20");
			fontBank[1] = createFrameSet(0, 1, true, true);
			closeStream();
		}

		fontBank[1].paint(screenGraphics, 0, 160, 18, 0, 0, 0);
		if(score < 0) {
			return;
		}

		// The step between digits is the width of frame 2 plus a tenth of it; for example, width
		// 20 gives 22, so 12345 draws 2 at 160 and 1 at 138.
		int offset = fontBank[1].getFrameWidth(2);
		offset+= offset / 10;

		// The digits blink until the value passes the limit
		if((score > timer) || ((score % 750) < 375)) {
			// While score is not above timer, the digits appear only when score % 750 is below
			// 375, which is half of each 750 cycle.
			score/= 1000;
			do {
				int rest = score % 10;
				score/= 10;

				fontBank[1].paint(screenGraphics, rest + 2, x, 18, 0, 0, 0);
				x-= offset;
			} while(score > 0);
		}

	}

	/**
	 * Ids 0 to 3 map to the same animation id, and any other id passes -1. The sprite is placed at
	 * screen centre (160, 111).
	 */
	private static void drawArrowButton(int id){
		int animId = -1;
		switch(id) {
		case 0:
			animId = 0;
			break;
		case 1:
			animId = 1;
			break;
		case 2:
			animId = 2;
			break;
		case 3:
			animId = 3;
			break;
		}

		bonusSprite.setAnimation(animId, 2, true);

		bonusSprite.x = 160;
		bonusSprite.y = 111;
	}

	private static void drawTitleScreen(){
		blinkTicks();
		drawDateTime();

		drawMenuPanel("", false);

		// A 180×60 frame at (70, 81) is centred on (160, 111), the same point where the text is
		// anchored.
		drawFrame(70, 81, 180, 60, 8297961);

		drawText(1, 0, getString(960), 160, 111, 3);

	  	setSoftKeys(-1, -1, false);
	}

	private static void updateSprites2() {
		setSoftKeys(-1, -1, false);

		exitPanel.update(frameDelta);
	  	backButton2.update(frameDelta);
	}

	/**
	 * Clears a 320×222 area to black, then moves exitPanel through four corners, one every 650
	 * units, cycling frames 0 to 3. When extraAttempt is set, the shown count j is one higher.
	 */
	private static void drawResultPanel(int i, int j) {
		String s = "";

		if(extraAttempt) {
			j+= 1;
		}
		screenGraphics.setColor(0);
		fillRectangle(0, 0, 320, 222);

		animTimer2+= frameDelta;
		if(animTimer2 >= 650) {
			animTimer2 = 0;
			animFrame2+= 1;
			if(animFrame2 > 3) {
				animFrame2 = 0;
			}
		}

		switch(animFrame2) {
		case 0:
			exitPanel.x = 40;
			exitPanel.y = 50;
			exitPanel.draw();
			break;

		case 1:
			exitPanel.x = 280;
			exitPanel.y = 50;
			exitPanel.draw();
			break;

		case 2:
			exitPanel.x = 40;
			exitPanel.y = 172;
			exitPanel.draw();
			break;

		case 3:
			exitPanel.x = 280;
			exitPanel.y = 172;
			exitPanel.draw();
			break;
		}

		backButton2.x = 160;
		backButton2.y = 166;
		backButton2.draw();

		// The heading depends on i, which may be 9, 10 or 19; any other i leaves the heading empty
		// before the count line and string 92.
		switch(i) {
		case 9:
			s = s + getString(87);
			break;

		case 10:
			s = s + getString(89);
			break;

		case 19:
			s = s + getString(88);
			break;
		}

		s = s + "\n";
		s = s + getString(91) + j + " " + getString(90);
		s = s + "\n\n";
		s = s + getString(92);

		drawText(2, 0, s, 160, 111, 3);
	}

	/**
	 * Returns howMany values from randomRange(0, shuffleMax), cast to byte and starting at -1.
	 * When repeats are not allowed, a value is redrawn until it differs from avoid and from every
	 * earlier value.
	 */
	private static byte[] generateShuffle(int howMany, int shuffleMax, int avoid, boolean allowRepeats) {
		byte[] arr = new byte[howMany];
		int curTimer = 0;

		for(int i = 0; i < arr.length; i++) {
			arr[i] = -1;
		}
		curTimer = -1;

		for(int i = 0; i < arr.length; i++) {
			boolean set = false;
			while(!set) {
				curTimer = randomRange(0, shuffleMax);
				set = true;
				// Without repeats every value is unique and differs from avoid
				if(!allowRepeats) {
					if(curTimer == avoid) {
						set = false;
						continue;
					}
					for(int j = 0; j < i; j++) {
						if(arr[j] == curTimer) {
							set = false;
							break;
						}
					}
				}
			}
			arr[i] = (byte)curTimer;
		}

		return arr;
	}

	/**
	 * Builds one round of three reel columns. Each frame set is loaded between its own loadArchive
	 * and closeStream.
	 */
	private static void initLevel(int iLevel) {
		int i = 0;
		int j = 0;
		int k = 0;

		if(selectedIndex >= 0) {
			reelSprites = new Sprite2[5];
		}

		bonusMode = false;

		// roundIndex is max(0, iLevel / 2 - 1); for example, iLevel 5 gives 1 and iLevel 1 gives
		// 0. When selectedIndex is not negative, bonusTimer replaces it.
		roundIndex = (0 > (iLevel / 2 - 1) ? 0 : (iLevel / 2 - 1));
		if(selectedIndex >= 0) {
			roundIndex = bonusTimer;
		}
		rowCount = levelCaps[roundIndex];

		loadArchive("/12");
		reelSprites[3] = createFrameSet(0, 1, false, false);
		closeStream();

		loadArchive("/12");
		reelSprites[4] = createFrameSet(6, 1, false, false);
		closeStream();

		startIndex = new byte[3];
		columnOffsets = new byte[3];
		reelChoices = new byte[3];
		cardDeck = new byte[3][];
		records = new byte[3][];

		// The three column sizes are rowCount capped at 13, 6 and 4; for example, rowCount 5 gives
		// 5, 5 and 4.
		deckSizeA = rowCount < 13 ? rowCount : 13;
		deckSizeB = rowCount < 6 ? rowCount : 6;
		deckSizeC = rowCount < 4 ? rowCount : 4;

		k = deckSizeA;

		loadArchive("/12");
		reelSprites[fontOrder[0]] = createFrameSet(3, 1, false, false);
		closeStream();

		cardDeck[0] = new byte[k];
		shuffleRange(0, 13, cardDeck[0], 0, -1);

		k = deckSizeB;

		if(selectedIndex >= 0) {
			loadArchive("/20");
			reelSprites[fontOrder[1]] = createFrameSet(4, 1, true, true);
			closeStream();

		}

		cardDeck[1] = new byte[k];
		shuffleRange(0, 6, cardDeck[1], 0, -1);
		k = deckSizeC;

		loadArchive("/12");
		reelSprites[fontOrder[2]] = createFrameSet(1, 69905, false, false);
		closeStream();

		cardDeck[2] = new byte[k];
		shuffleRange(0, 4, cardDeck[2], 0, -1);
		// Gives each slot of column 2 a random frame below frameCount - 1, and repeats are
		// allowed.
		records[2] = generateShuffle(k, reelSprites[fontOrder[2]].frameCount - 1, -1, true);

		colorGrid2 = new int[3][];
		colorGrid2[0] = new int[deckSizeA];
		colorGrid2[1] = new int[deckSizeB];
		colorGrid2[2] = new int[deckSizeC];

		reelYs = new int[3][];
		reelYs[0] = new int[deckSizeA];
		reelYs[1] = new int[deckSizeB];
		reelYs[2] = new int[deckSizeC];

		reelAngles = new int[3][];
		reelAngles[0] = new int[deckSizeA];
		reelAngles[1] = new int[deckSizeB];
		reelAngles[2] = new int[deckSizeC];

		markGrid = new int[3][];
		markGrid[0] = new int[deckSizeA];
		markGrid[1] = new int[deckSizeB];
		markGrid[2] = new int[deckSizeC];

		ballSprite = new Sprite(modules[5], 0, 0);
		ballSprite.playAnimation(11, -1);
		baseY = 111 + reelSprites[fontOrder[1]].getFrameHeight(6) / 2;

		// Flag bit 8 marks that the first round has happened. The first call uses dialogStyle 0
		// and later calls use 2, and choiceIndex ends at 0 either way.
		if((flags & 8) != 8) {
			choiceIndex = 1;
			flags |= 8;
		} else {
			choiceIndex = 0;
		}

		if(choiceIndex == 1) {
			dialogStyle = 0;
			choiceIndex = 0;
		} else {
			dialogStyle = 2;
		}

		hints = new String[bonusIds.length];
		for(i = 0; i < hints.length; i++) {
			hints[i] = getString(bonusIds[i]);
		}

		// For a negative selectedIndex, dialogTexts must already exist, as loadStrings builds it
		// for activeFlag2 16 or 18.
		if(selectedIndex >= 0) {
			dialogTexts = new String[2];
			loadResource(2);
			dialogTexts[1] = getString(921 + randomRange(0, 5));
			loadResource(1);
		}

		if(selectedIndex < 0) {
			dialogTexts[0] = labels5[42 + titleIndex];
		}

		if(selectedIndex < 0) {
			// The bar x is 46 or 194, depending on which half of the 320-pixel screen barPosition
			// is in.
			setBarPositions(barPosition < 160 ? 46 : 194, 210);
		}

		dirty2 = false;
		itemIndex = 0;
		countA = 3;

		speed = damageTable2[roundIndex];
		for(i = 0; i < reelChoices.length; i++) {
			reelChoices[i] = -1;
		}

		// Each column gets a random start slot within its size. The offset loop below redraws
		// until it differs from that slot, so each column needs at least two entries for the loop
		// to end.
		for(i = 0; i < 3; i++) {
			if(i == 0) {  
				j = deckSizeA;
			}
			if(i == 1) {
				j = deckSizeB;
			}
			if(i == 2) {
				j = deckSizeC;
			}
			startIndex[i] = (byte)randomRange(0, j);
		}

		j = 0;
		for(i = 0; i < 3; i++) {
			if(i == 0) {  
				j = deckSizeA;
			}
			if(i == 1) {
				j = deckSizeB;
			}
			if(i == 2) {
				j = deckSizeC;
			}

			boolean set = false;
			while(!set) {
				if((k = randomRange(0, j)) != startIndex[i]) {
					columnOffsets[i] = (byte)k;
					set = true;
				}
			}
		}

		// In an enabled round, column 2 copies its start card to another slot and gives that copy
		// a face frame different from the start card's record.
		if(enabledFlags[roundIndex]) {
			for(i = 0; i < 3; i++) {
				if(i == 2) {
					byte target = generateShuffle(1, levelCaps[2], startIndex[2], false)[0];
					byte face = generateShuffle(1, reelSprites[fontOrder[2]].frameCount - 1, records[2][startIndex[2]], false)[0];
					cardDeck[2][target] = cardDeck[2][startIndex[2]];
					records[2][target] = (byte)face;
				}
			}
		}

		fillColorGrid();
		resetReelAngles();
		updateReelSprites();

		setState(0, 750);

		setupScreen();

		restartSound(3, false);

		initTables();

		highlightIndex = -1;
	}

	private static void resetTimer(){
		refreshSound(false);
		extraCount = 0;
	}

	/**
	 * Shifts i by the column's offset, modulo that column's deck length; for example, offset 3,
	 * length 5 and i 2 give 0. A negative i first adds the length of cardDeck[itemIndex].
	 */
	private static int wrapIndex(int i, int j){
		int index = 0;
		if(i >= 0) {
			index = (columnOffsets[j] + i) % cardDeck[j].length;
		} else {
			index = (columnOffsets[j] + cardDeck[itemIndex].length + i) % cardDeck[j].length;
		}

		return index;
	}

	/**
	 * For each column, the slots at shifts 0, 1 and 2 from columnOffsets get circleX(160, 150,
	 * 240), the fixed 160, and circleX(160, 150, 300).
	 */
	private static void fillColorGrid(){
		int index = 0;

		for(int i = 0; i < 3; i++) {
			index = wrapIndex(0, i);
			colorGrid2[i][index] = circleX(160, 150, 240);

			index = wrapIndex(1, i);
			colorGrid2[i][index] = 160;

			index = wrapIndex(2, i);
			colorGrid2[i][index] = circleX(160, 150, 300);
		}
	}

}
