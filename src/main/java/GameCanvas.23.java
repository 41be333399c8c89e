/*
 * Runs the per-frame logic and drawing for a few game screens, all through static methods that
 * share static state. A choice screen (updateMain/paintMain, and the reduced updateAlternate) lets
 * the player confirm the candidate at choiceIndex3, which is checked against chunkA. A reveal
 * screen (updateReveal/paintReveal) types out text, fades in a picture, adds pieces with an unlock
 * animation and can run a finale that records a new entry. Level sprites must be loaded by
 * loadLevelSprites before setupSprites wraps them in animations. Every timer advances by
 * frameDelta, and update methods do nothing while advanceTransition2 returns true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private static int menuState;
	private static int tickCount;
	private static boolean paused;
	private static int level;
	private static int lives2;
	private static int combo;
	private static int[] soundIds;
	private static int selectedItem;
	private static int loadedLevel;
	private static int currentY;
	private static int phaseTimer;
	private static int currentIndex;
	private static int currentScore;
	private static int cursorX5;
	private static String[] labels5;
	private static int[] indexTable;
	/**
	 * One row per candidate: columns 0–4 are string ids shown in the detail panel, and columns
	 * 7–19 hold the sprite animation/variant values read by loadLevelSprites and setupSprites.
	 */
	private static short[][] gridLayouts;
	private static short[] xCoords;
	private static int animTimer;
	private static int animStep;
	private static int menuBottom;
	private static int pageSize;
	private static int flashCount;
	private static int flashTimer;
	private static int flashPhase;
	private static int pulseCount;
	private static short[] keyCodes;
	private static boolean dirty2;
	private static int phase;
	private static short[] gridCells2;
	private static byte bitmapData;
	private static int animStep2;
	private static int animLimit;
	private static int enemyTimer;
	/**
	 * Ids the player pages through; the entry at choiceIndex3 is compared with chunkA to decide
	 * whether a confirmation is right.
	 */
	private static int[] candidateList;
	private static int candidateCount;
	private static boolean choiceMade;
	private static int[] levelNames;
	private static String[] cityTexts;
	private static String[] areaLabels;
	private static String[] clueTexts;
	private static byte[] continentCodes;
	private static int[] countryIds;
	private static byte entryCount;
	private static boolean detailIsInfo;
	private static int choiceIndex3;
	/**
	 * While this is non-negative it is the elapsed time of the confirmation sequence, and the
	 * update methods skip all input handling.
	 */
	private static int confirmIndex;
	/**
	 * Stage of the confirmation sequence: 0 while confirmLimit falls, then 1 while waiting out
	 * 1000 more units.
	 */
	private static int confirmTimer;
	private static int confirmLimit;
	private static AnimSprite briefingMenu;
	private static AnimSprite backButton;
	private static int briefingTick;
	private static String briefingText;
	private static AnimSprite sparkSprite;
	private static AnimSprite menuAnim;
	private static AnimSprite spriteDoorB;
	private static AnimSprite overlayAnim;
	private static AnimSprite gemSprite;
	private static AnimSprite coinSprite;
	private static boolean altSpriteActive;
	private static AnimSprite promptSprite;
	private static int revealFade;
	/**
	 * Reveal stages: 0 and 4 show the typed text, 1 waits, 2 fades the picture in, 3 waits for a
	 * confirm key.
	 */
	private static byte revealStage;
	private static int revealTimer;
	private static String revealText;
	private static int typeTimer;
	/**
	 * Number of characters shown so far; -1 means typing has finished.
	 */
	private static int typePos;
	private static int pageIndex;
	private static byte pageCount;
	private static boolean unlockOnTypeEnd;
	/**
	 * Unlock sequence: 0 idle, 1 fade in the new piece, 2 animation, 3 hold, 4 finale animation, 5
	 * wait for confirmation.
	 */
	private static int unlockStep;
	private static int unlockTimer;
	private static int unlockFade;
	private static AnimSprite unlockSprite;
	private static AnimSprite finaleSprite;
	private static boolean finalePending;
	/**
	 * One-frame highlight flags for the paging arrows; paintReveal clears them after drawing.
	 */
	private static int prevHighlight;
	private static int nextHighlight;
	private static boolean bonusReady;
	private static AnimSprite altSprite;
	private static int pendingEvent;
	private static int chunkA;
	private static int flagMask;
	private static AnimSprite confirmSprite;
	private static boolean confirmHidden;
	/**
	 * Sprite sheets by slot; slots 50–55 hold the per-candidate sheets filled by loadLevelSprites.
	 */
	private static SpriteSheet[] sprites3;
	public static Graphics gfx = null;
	private static int screenWidth = 320;
	/**
	 * Elapsed time of the current frame, added to every timer here.
	 */
	private static int frameDelta;
	static int[][] effectParams;

	/**
	 * The transition check comes first, so while a transition runs no keys, timers or sprites
	 * advance on this screen.
	 */
	private static void updateMain() {
		if (!advanceTransition2()) {
			int v1 = findLastNegative();
			if (pauseRequested()) {
				handlePending();
			} else if (v1 == 18) {
				requestScreen(8);
			} else {
				updateSprites();
				// Input below is reached only when confirmIndex is negative; a running
				// confirmation ignores keys except pause and key 18.
				if (confirmIndex >= 0) {
					confirmIndex += frameDelta;
					// confirmLimit starts at 200 and falls as confirmIndex grows. Once it would
					// drop below 100 it is clamped to 100 and the timer restarts for a second
					// stage.
					confirmLimit = 200 - scaleDown((confirmIndex * 85));
					if (confirmLimit < 100 && confirmTimer == 0) {
						confirmLimit = 100;
						confirmIndex = 0;
						++confirmTimer;
					} else if (confirmTimer == 1 && confirmIndex >= 1000) {
						confirmTimer = 0;
						confirmIndex = 0;
						bonusReady = false;
						resetSelection();
						setState2(0);
						flagMask = 0;
						triggerEvent(6);
					}
				} else if (v1 == 11 || v1 == 5) {
					// briefingTick 0 means the confirm option is highlighted, 1 means the back
					// option is; see the toggle below.
					if (briefingTick == 0) {
						if (candidateList[choiceIndex3] == chunkA) {
							playSound(1, 13, false);
							confirmIndex = 0;
							confirmLimit = 200;
							choiceMade = true;
						} else {
							// A wrong choice shows a message built from the candidate's own string
							// (538 plus its id) followed by string 245.
							showPrompt(-1, (new StringBuffer()).append("")
									.append(getString(538 + candidateList[choiceIndex3])).append(" ")
									.append(getString(245)).toString(),
									0, 7);
						}
					} else {
						phase = 7;
						setState2(3);
						updateCursor();
						beginTransition(6, 7, -1);
					}
				} else if (v1 == 19) {
					// With a single candidate the screen goes to phase 4, not to the paging screen
					// in phase 5.
					if (candidateCount > 1) {
						phase = 5;
						setState2(3);
						updateCursor();
						beginTransition(6, 5, 1);
					} else {
						phase = 4;
						setState2(3);
						updateCursor();
						beginTransition(6, 4, 1);
					}
				} else if (v1 == 14 || v1 == 2 || v1 == 8 || v1 == 1) {
					// Any of the four direction keys flips between the two options, swapping which
					// of the two sprites plays animation 1 or 2.
					if (briefingTick == 0) {
						briefingMenu.play(1, -1);
						backButton.play(2, -1);
						briefingTick = 1;
					} else {
						briefingMenu.play(2, -1);
						backButton.play(1, -1);
						briefingTick = 0;
					}
				}

				briefingMenu.update(frameDelta);
				backButton.update(frameDelta);
			}
		}
	}

	/**
	 * Each of the six slots loads only when its animation column is not -1 and the loaded resource
	 * has more than one byte; otherwise sprites3[50 + i] is left as it was. Slot i reads column 7
	 * + 2i and variant column 8 + 2i: for i = 2 that is columns 11 and 12, stored in sprites3[52].
	 */
	private static void loadLevelSprites(int layout, boolean unused) {
		// Each layout row keeps (animation, variant) pairs from column 7 on, one pair per sprite sheet
		for (int i = 0; i < 6; i++) {
			if (gridLayouts[layout][7 + (i << 1)] > -1) {
				SpriteSheet sheet = new SpriteSheet();
				byte[] data;
				if ((data = loadResource(i + 0)).length > 1) {
					sheet.load(data, 0);
					short variant = gridLayouts[layout][7 + (i << 1) + 1];
					// Only the sheet in slot 1 gets prepareVariant before the variant is set.
					if (i + 0 == 1) {
						sheet.prepareVariant(variant);
					}
					sprites3[i + 50] = sheet;
					sprites3[i + 50].setVariant(variant);
				}
			}
		}
	}

	/**
	 * Sheets 50, 51, 52, 53 and 55 play the animations in columns 7, 9, 11, 13 and 17. Column 19,
	 * when not -1, adds a second animation on sheet 55. Sprites whose sheet is null are not
	 * created here.
	 */
	private static void setupSprites(int v0) {
		if (sprites3[50] != null) {
			sparkSprite = new AnimSprite(sprites3[50], 53, 154);
			sparkSprite.play(gridLayouts[v0][7], -1);
		}

		if (sprites3[52] != null) {
			spriteDoorB = new AnimSprite(sprites3[52], 53, 154);
			spriteDoorB.play(gridLayouts[v0][11], -1);
		}

		if (sprites3[51] != null) {
			menuAnim = new AnimSprite(sprites3[51], 53, 154);
			menuAnim.play(gridLayouts[v0][9], -1);
		}

		if (sprites3[53] != null) {
			overlayAnim = new AnimSprite(sprites3[53], 53, 154);
			overlayAnim.play(gridLayouts[v0][13], -1);
		}

		if (sprites3[55] != null) {
			gemSprite = new AnimSprite(sprites3[55], 53, 154);
			gemSprite.play(gridLayouts[v0][17], -1);
			if (gridLayouts[v0][19] > -1) {
				coinSprite = new AnimSprite(sprites3[55], 53, 154);
				coinSprite.play(gridLayouts[v0][19], -1);
			}
		}

	}

	private static void updateSprites() {
		if (sparkSprite != null) {
			sparkSprite.update(frameDelta);
		}
		if (menuAnim != null) {
			menuAnim.update(frameDelta);
		}
		if (spriteDoorB != null) {
			spriteDoorB.update(frameDelta);
		}
		if (overlayAnim != null) {
			overlayAnim.update(frameDelta);
		}
		if (gemSprite != null) {
			gemSprite.update(frameDelta);
		}
		if (coinSprite != null) {
			coinSprite.update(frameDelta);
		}
	}

	/**
	 * Draws in a fixed order, so later sprites paint over earlier ones; all are placed at the same
	 * point.
	 */
	private static void positionSprites(int x, int y) {
		if (spriteDoorB != null) {
			spriteDoorB.x = x;
			spriteDoorB.y = y;
			spriteDoorB.paint();
		}
		if (sparkSprite != null) {
			sparkSprite.x = x;
			sparkSprite.y = y;
			sparkSprite.paint();
		}
		if (menuAnim != null) {
			menuAnim.x = x;
			menuAnim.y = y;
			menuAnim.paint();
		}
		if (overlayAnim != null) {
			overlayAnim.x = x;
			overlayAnim.y = y;
			overlayAnim.paint();
		}
		if (gemSprite != null) {
			gemSprite.x = x;
			gemSprite.y = y;
			gemSprite.paint();
		}
		if (coinSprite != null) {
			coinSprite.x = x;
			coinSprite.y = y;
			coinSprite.paint();
		}
	}

	private static void paintMain() {
		gfx.setColor(2111311);
		fillPanel(8, 49, 225, 201);
		sprites3[5].drawFrame(gfx, 86, 18, 51, 0, 0, 0);
		if (enemyTimer != 0) {
			// During a slide the clip width is computed against the current translation, so that
			// the clip reaches screenWidth - 25 on screen.
			setViewport(18, 51, 0 - gfx.getTranslateX() + (screenWidth - 25), 73);
			if (!altSpriteActive) {
				positionSprites(53, 154);
			} else {
				altSprite.paint();
			}
			gfx.translate(0 - gfx.getTranslateX(), 0);
			resetViewport();
			// Shift the rest of the screen by the current slide offset
			if (animLimit == 7) {
				gfx.translate(enemyTimer * animStep2, 0);
			} else {
				// enemyTimer multiplies the slide offset; any other animLimit slides from the
				// opposite side, offset by 320 - animStep2.
				gfx.translate(enemyTimer * (-1 * (320 - animStep2)), 0);
			}
		} else {
			setViewport(18, 51, 70, 73);
			if (!altSpriteActive) {
				positionSprites(53, 154);
			} else {
				altSprite.paint();
			}
			resetViewport();
		}
		try {
			// Exceptions thrown while drawing the text box are swallowed so the rest of the screen
			// still paints.
			drawTextBox(2, 1, briefingText, 123, 87, 6, 105);
		} catch (Exception ignored) {
		}
		if (choiceMade && candidateList[choiceIndex3] == chunkA) {
			// During the first confirmation stage the picture is drawn through effect 11 with the
			// falling confirmLimit; afterwards it is drawn plainly.
			if (confirmTimer == 0 && confirmIndex >= 0) {
				beginEffect(11, false);
				effectParams[11][1] = confirmLimit;
				sprites3[5].drawFrame(gfx, 24, 197, 100, 0, 0, 0);
				endEffect(11, false);
			} else {
				sprites3[5].drawFrame(gfx, 24, 197, 100, 0, 0, 0);
			}
		}
		gfx.setColor(1121578);
		fillPanel(8, 129, 225, 61);
		// Five rows 11 pixels apart: a label on the left of x 110 and the candidate's value from
		// gridLayouts columns 0–4 on the right.
		for (int row = 0; row < 5; row++) {
			drawText(2, 4, getString(levelNames[row]), 110, 129 + row * 11, 24);
			drawText(2, 1, getString(gridLayouts[candidateList[choiceIndex3]][row]), 120, 129 + row * 11, 20);
		}
		promptSprite.paint();
		drawText(2, 0, getString(121), 120, 195, 3);
	}

	/**
	 * Same confirmation logic as updateMain, but without the option toggle. Key 19 returns to
	 * phase 6 through transition 7 to 6.
	 */
	private static void updateAlternate() {
		if (!advanceTransition2()) {
			int key = findLastNegative();
			if (pauseRequested()) {
				handlePending();
				return;
			}
			if (key == 18) {
				requestScreen(8);
				return;
			}
			if (confirmIndex >= 0) {
				confirmIndex += frameDelta;
				if ((confirmLimit = 200 - scaleDown(confirmIndex * 85)) < 100 && confirmTimer == 0) {
					confirmLimit = 100;
					confirmIndex = 0;
					confirmTimer++;
				} else if (confirmTimer == 1 && confirmIndex >= 1000) {
					confirmTimer = 0;
					confirmIndex = 0;
					bonusReady = false;
					resetSelection();
					setState2(0);
					flagMask = 0;
					triggerEvent(6);
				}
			} else if (key != 11 && key != 5) {
				if (key == 19) {
					phase = 6;
					setState2(3);
					updateCursor();
					beginTransition(7, 6, 1);
				}
			} else if (candidateList[choiceIndex3] == chunkA) {
				playSound(1, 13, false);
				confirmIndex = 0;
				confirmLimit = 200;
				choiceMade = true;
			} else {
				showPrompt(-1, (new StringBuffer()).append("")
						.append(getString(538 + candidateList[choiceIndex3])).append(" ")
						.append(getString(245)).toString(),
						0, 7);
			}
			// The prompt sprite advances every frame here, including during confirmation.
			promptSprite.update(frameDelta);
		}
	}

	private static void paintReveal() {
		drawSectionBar(50);
		drawText(2, 5, getString(97), 13, 50, 20);
		// Text is hidden while an unlock runs. A typePos of -1 passes -1 to drawString; otherwise
		// only the typed prefix is passed.
		if ((revealStage == 0 || revealStage == 4) && unlockStep == 0) {
			if (typePos != -1) {
				sprites3[2].drawString(gfx, revealText, gridCells2, 10, 61, 0, 10, 20, typePos);
			} else {
				sprites3[2].drawString(gfx, revealText, gridCells2, 10, 61, 0, 10, 20, -1);
			}
		}
		drawSectionBar(93);
		drawText(2, 5, getString(98), 15, 93, 20);
		// Steps 4 and 5 of the finale replace the whole lower section.
		if (finalePending && unlockStep > 3) {
			if (unlockStep == 4) {
				finaleSprite.paint();
				return;
			}
			if (unlockStep == 5) {
				drawLabel(gfx, 120, 111, getString(487), true);
				confirmSprite.x = 120;
				confirmSprite.y = 195;
				confirmSprite.paint();
				return;
			}
		} else {
			// Frame 9 is the picture before it appears, and frame 0 is the full picture, faded in
			// with revealFade during stage 2.
			if (revealStage > 0) {
				if (revealStage == 1) {
					sprites3[30].drawFrame(gfx, 9, 120, 150, 0, 0, 0);
				} else if (revealStage == 2) {
					beginEffect(11, false);
					effectParams[11][1] = revealFade;
					sprites3[30].drawFrame(gfx, 0, 120, 150, 0, 0, 0);
					endEffect(11, false);
				} else {
					sprites3[30].drawFrame(gfx, 0, 120, 150, 0, 0, 0);
				}
			} else {
				sprites3[30].drawFrame(gfx, 9, 120, 150, 0, 0, 0);
			}
			if (revealStage == 3 && !confirmHidden) {
				prepareHint();
				confirmSprite.x = 120;
				confirmSprite.y = 207;
				confirmSprite.paint();
			}
			if (revealStage != 0) {
				// Collected pieces are frames 1 to pageCount of sheet 30, layered at the same
				// origin.
				for (int piece = 0; piece < pageCount; piece++) {
					sprites3[30].drawFrame(gfx, piece + 1, 120, 150, 0, 0, 0);
				}
				if (unlockStep == 1) {
					beginEffect(11, false);
					effectParams[11][1] = unlockFade;
					// The piece being unlocked is frame pageCount + 1, because frame 0 is the base
					// picture; its caption uses sheet 68 frame pageCount and string 112 +
					// pageCount.
					sprites3[30].drawFrame(gfx, 1 + pageCount, 120, 150, 0, 0, 0);
					endEffect(11, false);
					return;
				}
				if (unlockStep == 2) {
					unlockSprite.paint();
					sprites3[68].drawFrame(gfx, 0 + pageCount, 120, 150, 0, 0, 0);
					drawText(2, 0, getString(112 + pageCount), 120, 198, 17);
					return;
				}
				if (unlockStep == 3) {
					sprites3[68].drawFrame(gfx, 0 + pageCount, 120, 150, 0, 0, 0);
					drawText(2, 0, getString(112 + pageCount), 120, 198, 17);
					return;
				}
				if (pageCount > 0) {
					sprites3[68].drawFrame(gfx, 0 + pageIndex, 120, 150, 0, 0, 0);
					drawText(2, 0, getString(112 + pageIndex), 120, 198, 17);
					if (pageCount > 1) {
						// Paging arrows on both sides, highlighted for the frame after a key press
						sprites3[5].drawFrame(gfx, 11 + (prevHighlight == 1 ? 1 : 0), 18, 190, 0, 0, 0);
						sprites3[5].drawFrame(gfx, 13 + (nextHighlight == 1 ? 1 : 0), 18, 205, 0, 0, 0);
						sprites3[5].drawFrame(gfx, 11 + (prevHighlight == 1 ? 1 : 0), 223, 190, 0, 0, 0);
						sprites3[5].drawFrame(gfx, 13 + (nextHighlight == 1 ? 1 : 0), 223, 205, 0, 0, 0);
						prevHighlight = 0;
						nextHighlight = 0;
					}
				}
			}
		}
	}

	private static void updateReveal() {
		if (!advanceTransition2()) {
			int key = findLastNegative();
			if (pauseRequested()) {
				handlePending();
				return;
			}
			// Key 18 cannot leave while event 7 or 16 is pending or a finale is due.
			if (key == 18 && pendingEvent != 7 && pendingEvent != 16 && !finalePending) {
				requestScreen(8);
				return;
			}
			// Stages 1 and 2 ignore input. Stage 1 waits 1000 units, and stage 2 ends with a sound
			// once revealFade reaches 100.
			if (revealStage > 0 && revealStage < 3) {
				revealTimer += frameDelta;
				if (revealStage == 1 && revealTimer > 1000) {
					revealStage = 2;
					revealTimer = 0;
				}
				if (revealStage == 2 && (revealFade = 200 - scaleDown(revealTimer * 51)) <= 100) {
					playSound(1, 22, false);
					revealFade = 100;
					revealStage = 3;
				}
				return;
			}
			if (revealStage == 3) {
				if (key == 11 || key == 5) {
					if (pendingEvent == 7) {
						pendingEvent = -1;
					}
					revealStage = 4;
					setState2(0);
					return;
				}
			} else {
				if (unlockStep > 0) {
					setSoftKeys(-1, -1, false);
					switch (unlockStep) {
						case 1:
							unlockTimer += frameDelta;
							if ((unlockFade = 200 - scaleDown(unlockTimer * 51)) <= 100) {
								unlockFade = 100;
								unlockTimer = 0;
								unlockStep = 2;
								unlockSprite.start(0, 1, true);
								// Center the unlock animation on the newly added piece
								int x = 120 + (sprites3[30].frameOffsetX(1 + pageCount, 0) + (sprites3[30].frameWidth(1 + pageCount, 0) >> 1));
								int y = 150 + (sprites3[30].frameOffsetY(1 + pageCount, 0) + (sprites3[30].frameHeight(1 + pageCount, 0) >> 1));
								unlockSprite.x = x;
								unlockSprite.y = y;
								return;
							}
							break;
						case 2:
							unlockTimer += frameDelta;
							unlockSprite.update(frameDelta);
							if (unlockTimer > 1000) {
								unlockStep = 3;
								unlockTimer = 0;
								return;
							}
							break;
						case 3:
							if ((unlockTimer += frameDelta) > 1000) {
								// The piece is committed only here, after the hold, so paintReveal
								// uses pageCount + 1 during the earlier steps.
								pageCount++;
								unlockTimer = 0;
								unlockStep = 0;
								if (pendingEvent == 16) {
									pendingEvent = -1;
									setState2(0);
									return;
								}
								if (finalePending) {
									unlockStep = 4;
									finaleSprite.start(0, 1, true);
									return;
								}
							}
							break;
						case 4:
							finaleSprite.update(frameDelta);
							if (finaleSprite.isFinished()) {
								unlockStep = 5;
								return;
							}
							break;
						case 5:
							if (key != 11 && key != 5) {
								break;
							}
							if (pendingEvent == 30) {
								pendingEvent = -1;
							}
							// The finale appends an entry at entryCount in all five parallel
							// arrays, then increments the count.
							cityTexts[entryCount] = getString(487);
							detailIsInfo = true;
							areaLabels[entryCount] = getString(226);
							clueTexts[entryCount] = getString(224);
							continentCodes[entryCount] = 1;
							countryIds[entryCount] = 498;
							entryCount++;
							finalePending = false;
							unlockStep = 0;
							setState2(0);
							break;
						default:
							break;
					}
					return;
				}
				advanceTyping();
				if (typePos == -1) {
					if (revealStage == 4 && pageCount > 0) {
						if (key == 14 || key == 2) {
							// Paging wraps around: with pageCount 3, going next from index 2 gives
							// 0.
							pageIndex = (pageIndex + 1) % pageCount;
							nextHighlight = 1;
						}
						if (key == 8 || key == 1) {
							// Java's % keeps the sign, so (0 - 1) % 3 is -1, which is mapped to
							// the last page, 2.
							if ((pageIndex = (pageIndex - 1) % pageCount) < 0) {
								pageIndex = pageCount - 1;
							}
							prevHighlight = 1;
						}
					}
					updateSoftKeys();
					return;
				}
				if (key == 19) {
					// Skip the typing effect and show the whole text at once
					typePos = revealText.length();
					advanceTyping();
					updateSoftKeys();
					setSoftKeys(2, 9, false);
				}
			}
		}
	}

	private static void advanceTyping() {
		if (typePos != -1) {
			// One character every 20 ms of elapsed time
			int step = (typeTimer += frameDelta) / 20;
			typeTimer %= 20;
			// Typing ends only once typePos passes the length; it then switches the soft keys and,
			// if unlockOnTypeEnd is set, marks the bonus as ready.
			if ((typePos += step) > revealText.length()) {
				typePos = -1;
				setSoftKeys(2, 9, false);
				if (unlockOnTypeEnd) {
					bonusReady = true;
				}
			}
		}
	}

	/**
	 * Restarts typing from the first character; typeTimer keeps its leftover remainder.
	 */
	private static void resetTyping() {
		typePos = 0;
	}

}
