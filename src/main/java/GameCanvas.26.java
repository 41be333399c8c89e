/*
 * Keeps all game HUD and overlay state in static fields shared by a draw pass (drawHud2) and a
 * per-frame update pass (updateAnimations), plus small helpers that start or place individual HUD
 * sprites. The update pass moves timers and sprites forward by frameDelta, steps several small
 * state machines (flagB, counterTicks, gravity, dialogState, messageTimer) and sets pendingAction2
 * back to -1 when the step it names finishes. The draw pass reads the same fields to choose which
 * overlays to paint through screenGraphics, so screenGraphics must be assigned before drawHud2
 * runs. A state set by key input in the update pass is shown by the draw pass on the next paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private static int menuState;
	private static int frameCount;
	private static boolean paused;
	private static int ticks;
	private static boolean bossAlive;
	private static int levelIndex;
	private static int levelIndex2;
	private static String currentTitle;
	private static boolean paused2;
	private static int cursorX;
	private static int cursorY2;
	private static int cursorX2;
	private static int cursorY3;
	private static byte[] cellLevels;
	private static int cursorX5;
	private static boolean dialogDone;
	private static int[] argbBlockD;
	/**
	 * Read in groups of four starting at offsets 0, 5, 10 or 15: the hint x is the first value
	 * plus half the third, and the hint y is the second value plus the fourth.
	 */
	private static short[] enemyData;
	private static String[] labels4;
	private static byte[] levelData;
	private static String[] labels5;
	private static int headingAngle;
	private static short[] ammoTable;
	private static short[] keyCodes;
	private static byte mode;
	private static int actionMaskExtra;
	private static Sprite[] sprites;
	private static int barPosition;
	private static int busyFlags;
	private static int fadeStep;
	private static int choiceIndex;
	private static int pollSkip;
	private static boolean hardMode;
	private static Sprite hudLeft;
	private static int exitCode;
	private static Sprite hudRight;
	private static boolean bonusReady;
	private static Sprite banner;
	private static int bannerId;
	private static Sprite hudBottom;
	private static int markerIndex;
	private static Sprite hudCoins;
	private static Sprite coinSprite2;
	private static Sprite earlyPanel;
	private static Sprite blueSprite;
	private static Sprite cursorSprite;
	private static Sprite dialogText;
	private static int coinsA;
	private static int coinsB;
	private static int blueCount;
	private static int flashTimer2;
	private static boolean hasNext;
	private static boolean hasPrev;
	private static int lastSelected;
	/**
	 * Fade sequence: 1 starts a fade and waits for black, 2 waits for the blueSprite flash to end,
	 * 3 fades back, and 0 is idle.
	 */
	private static int flagB;
	private static int iconIndex;
	private static int animPhase;
	private static boolean fading;
	private static int alpha;
	private static Sprite bagSprite;
	private static boolean bagOpen;
	private static int messageTimer;
	private static int dialogState;
	private static Sprite bannerSprite;
	private static Sprite fadeSprite;
	private static byte itemPhase;
	private static Sprite counterPanel;
	/**
	 * Side panel phases: 0 idle, 1 sliding in, 2 holding, 3 sliding out.
	 */
	private static int counterTicks;
	private static int jumpState;
	private static Sprite menuPanel;
	private static Sprite cursorSprite2;
	/**
	 * Bits 0x1, 0x2, 0x4 and 0x8 each hide the hint for one flag stage once they are set.
	 */
	private static byte hintFlags;
	private static Sprite exitPanel;
	private static int exitState;
	private static int pendingIndex;
	/**
	 * State of the menuPanel patrol: 0 moves right, 2 moves left, 4 and 5 wait for maxHeight to
	 * run out, 1 and 3 wait for the animation to end.
	 */
	private static int gravity;
	private static int maxHeight;
	private static int maxSpeed;
	private static boolean hasTimer;
	private static short[][] animTable;
	private static int pendingKey;
	private static int scriptPos;
	/**
	 * Code of the step currently awaited; the update pass resets it to -1 when that step
	 * completes, and startLevel also resets it.
	 */
	private static int pendingAction2;
	private static int flagMask;
	private static boolean blockedFlag;
	private static Sprite coinSprite3;
	private static Sprite bottomPanel;
	private static Sprite backButton2;
	private static Sprite leftArrow;
	private static Sprite cancelButton;
	private static int pendingFlags;
	private static String playerName;
	private static Sprite2[] sprites3;
	private static int screenState;
	public static Graphics screenGraphics = null;
	private static int frameDelta;
	private static int drawFlags;

	/**
	 * Paints overlays in a fixed order, so dialogs and the hint cursor land on top of the HUD
	 * sprites.
	 */
	private static void drawHud2() {
		if (flagB > 0) {
			clearRect(0, 0, 320, 222);
		}
		// Full-screen white fill shows while the lastSelected countdown runs, drawFlags bit 0x40
		// is set and hasTimer is off.
		if (lastSelected > 0 && !hasTimer && (drawFlags & 0x40) != 0
				&& menuState != 8) {
			screenGraphics.setColor(16777215);
			fillRectangle(0, 0, 320, 222);
		}
		// On these screen states only hudRight is drawn, and only when bonusReady is set and no
		// transition is running.
		if (screenState == 3 || screenState == 13 || screenState == 5
				|| screenState == 14 || screenState == 21 || screenState == 25
				|| screenState == 15 || screenState == 16) {
			if (!isTransitioning() && bonusReady) {
				hudRight.paint();
			}
		} else {
			// exitCode -1 means setExitCode has not chosen a row, so the selection marker is
			// hidden.
			if ((exitCode != -1) && (screenState != 1)) {
				hudLeft.paint();
			}

			if (cursorSprite.state == 0) {
				cursorSprite.paint();
			}

			if (hasNext && !isTransitioning()) {
				leftArrow.paint();

				if ((menuState == 12)) {
					// This branch only runs when menuState is 12, so the first argument is always
					// -1.
					setSoftKeys(menuState == 8 ? 2 : -1, 9, false);
				}
			}
			if (hasPrev && !isTransitioning()) {
				setSoftKeys(-1, -1, false);
				cancelButton.paint();
			}
		}
		if (bannerId != -1) {
			banner.paint();
		}
		if (flashTimer2 > 0) {
			blueSprite.paint();
		}

		if (dialogText != null) {
			dialogText.paint();
		}
		if (messageTimer > 0) {
			drawLabel(screenGraphics, 120, 111, format(getString(309), playerName),
					false);

			backButton2.x = 120;
			backButton2.y = 195;
			backButton2.paint();
		}
		if (dialogState > 0) {
			// Case 1 draws a black screen with text 310. Case 4 draws only when pollInput returns
			// something other than -1, but it sets hasTimer on every frame. Other states draw
			// nothing here.
			switch (dialogState) {
			case 1:
				screenGraphics.setColor(0);
				fillRectangle(0, 0, 320, 222);
				try {
					drawTextLine(2, 1, getString(310), 160, 111, 3, 160);
				} catch (Exception e) {
				}

				backButton2.x = 160;
				backButton2.y = 195;
				backButton2.paint();
				break;

			case 4:
				int input;
				if ((input = Game.pollInput()) != -1) {
					setSoftKeys(-1, -1, false);
					screenGraphics.setColor(0);
					fillRectangle(0, 0, 320, 222);
					try {
						drawTextLine(2, 0, getString(311), 160, 111, 3, 240);
					} catch (Exception e) {
					}

					backButton2.x = 160;
					backButton2.y = 195;
					backButton2.paint();
				}
				hasTimer = true;
			}
		}

		// The hint cursor shows only while no key is pending and input is not blocked.
		if (isPaused2()
				&& !isTransitioning() && screenState == 0
				&& cursorSprite2 != null) {
			if (!blockedFlag && pendingKey == -1) {
				int x = -1;
				int y = -1;
				int index = -1;

				// Stages are tested from highest to lowest, so the latest stage wins. Once a
				// stage's flag is set, lower stages are not tried even if its hint bit hides it.
				// Example: flag 8 set and bit 0x4 clear gives index 10, so x = enemyData[10] +
				// enemyData[12]/2 and y = enemyData[11] + enemyData[13].
				if (isFlagSet3(10)
						&& (hintFlags & 0x8) != 8) {
					index = 15;
				} else if (isFlagSet3(8)) {
					if ((hintFlags & 0x4) != 4) {
						index = 10;
					}
				} else if (isFlagSet3(5)) {
					if ((hintFlags & 0x2) != 2) {
						index = 5;
					}
				} else if ((isFlagSet3(3)
						&& (hintFlags & 0x1) != 1)) {
					index = 0;
				}

				if (index != -1) {
					x = enemyData[index]
							+ enemyData[(index + 2)] / 2;

					y = enemyData[(index + 1)]
							+ enemyData[(index + 3)];
				}

				// The -1 defaults mean nothing is painted when no stage applies.
				if ((x != -1) && (y != -1)) {
					cursorSprite2.x = x;
					cursorSprite2.y = (y - 10);
					cursorSprite2.paint();
				}
			}
		}
	}

	/**
	 * Runs once per frame. Key codes 5 and 11 confirm, and 18 and 19 also dismiss the message and
	 * the side panel.
	 */
	private static void updateAnimations() {
		int keyCode = findLastNegative();
		int nx;
		if (dialogState > 0) {
			if (dialogState == 1) {
				setSoftKeys(-1, -1, false);
			}
			// Only dialogState 1 reacts to confirm: it moves to 3 and switches the game state.
			if ((keyCode == 5) || (keyCode == 11)) {
				switch (dialogState) {
				case 1:
					dialogState = 3;
					setState2(26);
					initResources();
					break;
				}
			}
		}
		// dialogState 4 closes at once when pollInput returns -1 and otherwise waits for confirm.
		// Either way, action 42 is cleared.
		if (dialogState == 4) {
			int input;
			if ((input = Game.pollInput()) != -1) {
				if ((keyCode == 5) || (keyCode == 11)) {
					dialogState = 0;
					if (pendingAction2 == 42) {
						pendingAction2 = -1;
					}
				}
			}
			else {
				dialogState = 0;
				if (pendingAction2 == 42) {
					pendingAction2 = -1;
				}
			}
		}

		// Dismissal takes two steps: a press while the timer is above 1 drops it to 1, and the
		// next press closes the message, sets dialogDone and clears action 41.
		if (messageTimer > 0 && ((keyCode == 18) || (keyCode == 19) || (keyCode == 5) || (keyCode == 11))) {
			if (messageTimer > 1) {
				messageTimer = 1;
			} else {
				dialogDone = true;
				messageTimer = 0;
				if (pendingAction2 == 41) {
					pendingAction2 = -1;
				}
			}
		}
		if (flagB > 0) {
			if (flagB == 1) {
				startFade(12, -16777216, 16777215);
				if (reachedColor(-16777216)) {
					flagB = 2;
					flashTimer2 = 1;
					blueSprite.play(0, 1, true);
				}
			}
			else if (flagB == 2) {
			} else if (flagB == 3) {
				// Phase 3 is entered from the blueSprite block below once the flash animation
				// ends.
				stepFade(12);
				if (isFadeDone()) {
					flagB = 0;
					flashTimer2 = 0;
					if (pendingAction2 == 29) {
						pendingAction2 = -1;
						// Sets the low two bits of pendingFlags when the fade that action 29
						// waited for is done.
						pendingFlags |= 3;
					}
				}
			}
		}

		if (lastSelected > 0) {
			// Counts down by frameDelta. After reaching zero or below, the block no longer runs
			// until lastSelected is set again.
			if ((lastSelected -= frameDelta) <= 0) {
				if (pendingAction2 == 23) {
					pendingAction2 = -1;
					hasTimer = false;

					pendingFlags |= 3;
				}
			}
		}

		if (hudLeft != null) {
			hudLeft.update(frameDelta);
		}
		if (hudRight != null) {
			hudRight.update(frameDelta);
		}
		if (banner != null) {
			banner.update(frameDelta);
		}
		if (hudBottom != null) {
			hudBottom.update(frameDelta);
		}
		if (dialogText != null) {
			dialogText.update(frameDelta);

			// When the state 4 animation ends, plays a sound, vibrates for 500 and switches to
			// looping animation 5. Action 26 clears then, and action 27 clears once state 5 is
			// reached.
			if (dialogText.state == 4) {
				if (dialogText.isAnimationDone()) {
					playSound(1, 19, true);
					vibrateDevice(500);

					dialogText.setAnimation(5, -1);

					if (pendingAction2 == 26) {
						pendingAction2 = -1;
					}
				}
			}

			if ((pendingAction2 == 27) && (dialogText.state == 5)) {
				pendingAction2 = -1;
			}
		}
		if (coinSprite3 != null) {
			coinSprite3.update(frameDelta);

			if (coinSprite3.state == 1) {
				if (coinSprite3.isAnimationDone()) {
					playSound(1, 19, true);
					vibrateDevice(500);

					coinSprite3.setAnimation(2, -1);

					if (pendingAction2 == 25) {
						pendingAction2 = -1;
					}
				}
			}

			// Action 8 is cleared on any frame where coinSprite3 exists.
			if (pendingAction2 == 8) {
				pendingAction2 = -1;
			}
		}

		if (bottomPanel != null) {
			bottomPanel.update(frameDelta);

			if ((bottomPanel.state == 3) || (bottomPanel.state == 4)) {
				flagMask = -1;
			}
		}

		if (blueSprite != null) {
			blueSprite.update(frameDelta);

			if (flashTimer2 > 0) {
				if (blueSprite.state == 0) {
					if (blueSprite.isAnimationDone()) {
						if (pendingAction2 == 15) {
							pendingAction2 = -1;
							flashTimer2 = 0;
						}

						if (flagB == 2) {
							flagB = 3;
						}
					}
				}
			}
		}
		if (cursorSprite != null) {
			cursorSprite.update(frameDelta);
		}
		if (bagSprite != null && !blockedFlag) {
			bagSprite.update(frameDelta);

			// Slides right by frameDelta*50/500 per frame; for example, frameDelta 40 moves it 4.
			// It clamps at 30, where action 40 clears. At exactly 30 the test still passes, so the
			// clamp repeats each frame.
			if ((bagOpen) && (bagSprite.x <= 30)) {
				int x = bagSprite.x
						+ frameDelta * 50 / 500;

				if (x >= 30) {
					x = 30;

					if (pendingAction2 == 40) {
						pendingAction2 = -1;
					}
				}

				bagSprite.x = x;
				bagSprite.y = 50;
			}
		}
		if ((hardMode) && (levelData[0] == 6)) {
			// A copy of sprites[3] is made only once, while itemPhase is 1 to 3. Its animation
			// ending in phase 2 moves the item to phase 3.
			if ((fadeSprite == null) && (itemPhase > 0) && (itemPhase < 4) && (sprites[3] != null)) {
				fadeSprite = new Sprite(
						sprites[3].image, sprites[3].x, sprites[3].y);

				fadeSprite.play(2, 1, true);
			}

			if ((itemPhase > 1)
					&& (fadeSprite != null) && (!blockedFlag)) {
				fadeSprite.update(frameDelta);

				if ((itemPhase == 2)
						&& (fadeSprite.isAnimationDone())) {
					itemPhase = 3;

					sprites[3].setAnimation(4, 1);
				}
			}
		}

		if (bannerSprite != null) {
			bannerSprite.update(frameDelta);
		}

		if (animPhase != 0) {
			// Moves by frameDelta*204/1100 in the direction of animPhase; frameDelta 55 gives 10,
			// and anything below 6 gives 0. Stopping at 194 going down or 46 going up starts a
			// fade from alpha 255.
			iconIndex += animPhase
					* (frameDelta * 204 / 1100);

			if ((iconIndex <= 194) && (animPhase == -1)) {
				iconIndex = 194;
				animPhase = 0;
				fading = true;
				alpha = 255;
			}
			if ((iconIndex >= 46) && (animPhase == 1)) {
				iconIndex = 46;
				animPhase = 0;
				fading = true;
				alpha = 255;
			}

			int iconX = iconIndex;
			// Only the first nonzero counter among coinsA, coinsB and blueCount has its icon
			// moved; the fade below uses the same priority.
			if (coinsA > 0) {
				hudCoins.x = iconX;
				hudCoins.y = 210;
			}
			else if (coinsB > 0) {
				coinSprite2.x = iconX;
				coinSprite2.y = 210;
			}
			else if (blueCount > 0) {
				earlyPanel.x = iconX;
				earlyPanel.y = 210;
			}
		}

		if (fading) {
			// Alpha drops by frameDelta*255/1000, capped at 255; frameDelta 100 gives 25, about
			// ten frames from full. At zero, fading stops only if action 39 is pending, which also
			// removes one from the chosen counter.
			alpha -= (255 < frameDelta * 255 / 1000 ? 255 : frameDelta * 255 / 1000);

			if (alpha <= 0) {
				alpha = 0;

				if (pendingAction2 == 39) {
					pendingAction2 = -1;

					if (coinsA > 0) {
						coinsA -= 1;
					} else if (coinsB > 0) {
						coinsB -= 1;
					} else if (blueCount > 0)
						blueCount -= 1;
					fading = false;
				}
			}

			if (coinsA > 0) {
				sprites3[16].setAlpha(alpha);
			} else if (coinsB > 0) {
				sprites3[64].setAlpha(alpha);
			} else if (blueCount > 0) {
				sprites3[59].setAlpha(alpha);
			}
		}
		if (counterTicks > 0) {
			if (counterPanel.x < 320) {
				// Any dismiss key while the panel is on screen ends the sequence at once.
				if ((keyCode == 18) || (keyCode == 19) || (keyCode == 5) || (keyCode == 11)) {
					counterTicks = 0;
				}
			}
			if ((counterTicks == 1) && (!isTransitioning())) {
				if (counterPanel.x > 225) {
					// Step is 95*frameDelta/600; for example, frameDelta 60 slides 9. At 225 the
					// panel holds for 1000 time units, then slides back to 320 and goes idle.
					int step = 95 * frameDelta / 600;

					if ((nx = counterPanel.x - step) <= 225) {
						nx = 225;
						counterTicks = 2;
						jumpState = 1000;
					}

					counterPanel.x = nx;
					counterPanel.y = counterPanel.y;
				}
			}
			else if (counterTicks == 2) {
				if ((jumpState -= frameDelta) <= 0) {
					counterTicks = 3;
				}
			} else if (counterTicks == 3 &&
					counterPanel.x < 320) {
				int step = 95 * frameDelta / 600;

				if ((nx = counterPanel.x + step) >= 320) {
					nx = 320;
					counterTicks = 0;
				}

				counterPanel.x = nx;
				counterPanel.y = counterPanel.y;
			}
		}
		if ((exitState == 1) && (screenState == 0)) {
			exitPanel.update(frameDelta);

			if (exitPanel.isAnimationDone()) {
				exitState = 0;

				// The exit animation ending shows label pendingIndex and starts the side panel
				// sliding in.
				showLabelAt(pendingIndex, labels4[pendingIndex], 0, 6);

				counterTicks = 1;
			}
		}
		if (isPaused2()
				&& (!isTransitioning()) && (cursorSprite2 != null)) {
			cursorSprite2.update(frameDelta);
		}

		if ((coinsA > 0) && (hudCoins != null)
				&& (hudCoins.state == 5)) {
			hudCoins.update(frameDelta);

			if ((hudCoins.isAnimationDone())
					&& (pendingAction2 == 43)) {
				pendingAction2 = -1;
				// One coinsA is spent when the state 5 animation ends while action 43 is pending.
				coinsA -= 1;
			}
		}

		if (isPhaseThree() &&
				(menuPanel != null)) {
			menuPanel.update(frameDelta);

			// maxSpeed must be nonzero here. Example: frameDelta 50 with maxSpeed 4000 gives a
			// step of 3. The waiting states 4 and 5 reset maxSpeed to 4000.
			int step = 240 * frameDelta / maxSpeed;
			switch (gravity) {
			case 0:
				menuPanel.x += step;
				menuPanel.y = menuPanel.y;

				if (menuPanel.x > 210) {
					gravity = 4;
					maxHeight = 4000;

					menuPanel.play(2, -1, true);
				}

				break;
			case 2:
				menuPanel.x -= step;
				menuPanel.y = menuPanel.y;

				if (menuPanel.x < -30) {
					gravity = 5;
					maxHeight = 4000;

					menuPanel.play(3, -1, true);
				}

				break;
			case 4:
				maxHeight -= frameDelta;
				maxSpeed = 4000;

				if (maxHeight <= 0) {
					gravity = 2;
				}

				break;
			case 5:
				maxHeight -= frameDelta;
				maxSpeed = 4000;

				if (maxHeight <= 0) {
					gravity = 0;
				}

				break;
			case 1:
				if (menuPanel.isAnimationDone()) {
					gravity = 2;

					menuPanel.play(2, -1, true);

					// Each turn after an animation cuts maxSpeed by 500 until it reaches 1000,
					// which makes the step larger.
					if (maxSpeed > 1000) {
						maxSpeed -= 500;
					}
				}

				break;
			case 3:
				if (menuPanel.isAnimationDone()) {
					gravity = 0;

					menuPanel.play(3, -1, true);

					if (maxSpeed > 1000) {
						maxSpeed -= 500;
					}
				}

				break;
			}
		}
	}

	private static void clearMenuSelection() {
		if (hudCoins != null) {
			hudCoins.setAnimation(0, -1);
		}
	}

	private static void selectMenuItem(int index) {
		if (hudCoins != null) {
			// Indexes 9 and above fall back to animation 0.
			if (index < 9) {
				hudCoins.play(index, -1, true);
			} else {
				hudCoins.play(0, -1, true);
			}
		}
	}

	/**
	 * Places hudLeft at x 280 in one of three rows: 60, 60+h+10 and 60+2(h+10), where h is the
	 * height of frame 1 of sprites3[10]. For example, h 30 gives 60, 100 and 140. Other codes only
	 * store exitCode.
	 */
	private static void setExitCode(int code) {
		exitCode = code;

		switch (code) {
		case 0:
			sprites3[10].setFrame(1);

			hudLeft.setAnimation(0, -1);
			hudLeft.x = 280;
			hudLeft.y = 60;

			break;
		case 1:
			hudLeft.setAnimation(0, -1);
			hudLeft.x = 280;
			hudLeft.y = (60 + sprites3[10].getHeight(1) + 10);

			break;
		case 2:
			sprites3[10].setFrame(1);

			hudLeft.setAnimation(0, -1);
			hudLeft.x = 280;
			hudLeft.y = (60 + 2 * (sprites3[10].getHeight(1) + 10));
		}
	}

	private static void placeMarker(int index) {
		// Acts only in mode 0; index -1 is stored without moving the marker.
		if (mode == 0) {
			markerIndex = index;
			if (index != -1) {
				int code;
				if ((code = currentLevelCode()) >= 0) {
					int i = 1;

					// Find the slot of the current level code in the level table
					while ((i < 1 + levelData[34])
							&& (code != levelData[i])) {
						i++;
					}

					// The decrement and increment cancel, so i stays at the 1-based slot that was
					// found. If the code is missing, i is 1+levelData[34].
					i--;

					i++;
					// Reads the coordinate pair at ammoTable[2i]; for example, a code found at
					// levelData[3] uses ammoTable[6] and ammoTable[7].
					int x = 0 - headingAngle + ammoTable[(i << 1)];
					int y = 15 + ammoTable[((i << 1) + 1)];

					hudBottom.x = x;
					hudBottom.y = y;
				}
			}
		}
	}

	private static void startCursorA() {
		cursorSprite.play(0, -1, true);
	}

	private static void startCursorB() {
		cursorSprite.play(1, -1, true);
	}

	private static void setCursorPos(int x, int y) {
		cursorSprite.x = x;
		cursorSprite.y = y;
	}

	private static void startLevel(int key) {
		// A key is accepted only when no script is running, no key is pending and the key is
		// within animTable. Other calls are ignored. A pending key also hides the hint cursor in
		// drawHud2.
		if ((scriptPos == -1) && (pendingKey == -1) && (key >= 0) && (key < animTable.length)) {
			pendingKey = key;
			scriptPos = 0;
			pendingAction2 = -1;
		}
	}
}
