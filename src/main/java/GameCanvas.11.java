/*
 * Renders one frame of a map-and-menu screen onto the shared screenGraphics. It draws, in order: a
 * scrolling map with destination markers and labels, a travel animation along an arc, a scrolling
 * list header, a help panel, then a modal box or score box. The pass reads static state and
 * changes no game data. screenGraphics must be set before renderFrame runs, and each clipped
 * section ends with clearScreen before the next one draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private static int menuState;
	private static boolean paused;
	private static int frameCount2;
	private static int lives2;
	private static int barMode;
	private static int combo;
	private static int viewOffset;
	private static int fadeAlpha;
	private static boolean paused2;
	private static short[] tileWidths;
	private static Sprite angleDelta;
	private static int[] argbBlockD;
	private static byte[] codeBytes2;
	private static int animFrame;
	private static byte[] codeB;
	private static byte[] levelData;
	private static String[] labels5;
	private static short[] xCoords;
	private static short[] yCoords;
	private static int headingAngle;
	private static int panelWidth;
	private static int lastHighlight;
	private static Sprite headSprite;
	private static int animTimer;
	private static int animStep;
	private static int menuBottom;
	private static int pageSize;
	private static int flashCount;
	/**
	 * Holds x,y pairs. Pair 0 is the current position and pairs from index 2 on are destinations,
	 * so pair k sits at indices 2k and 2k+1.
	 */
	private static short[] ammoTable;
	private static Sprite exitMarker;
	private static Sprite bannerAnimation;
	private static int flashTimer;
	private static int pulseCount;
	private static int budgetUsed;
	private static int budgetMax;
	private static int centerX;
	private static int centerY;
	private static String headerText2;
	private static String labelOff;
	private static boolean hasBudget;
	private static String titleText;
	private static String messageText;
	private static short[] keyCodes;
	private static int difficultyRank;
	private static String messageC;
	private static boolean confirmed2;
	private static Sprite compassAnimation;
	private static Sprite cartMarker;
	private static byte mode;
	/**
	 * Each of the 25 rows holds a scaled x in column 0, a y in column 1, a draw argument in column
	 * 3 and a frame in column 4.
	 */
	private static int[][] countdownTable;
	private static boolean dialogOpen;
	private static int bonusCount4;
	private static boolean activeFlag;
	private static int bonusCount5;
	private static Sprite backButton2;
	private static Sprite2[] sprites3;
	public static Graphics screenGraphics = null;
	/**
	 * A quarter of turnUnits. It lets sinOf(fullAngle - h63) give the second coordinate of the arc
	 * point alongside sinOf(h63).
	 */
	private static int fullAngle = 90 * ((GameCanvas) null).turnUnits / 360;

	/** Draws one complete frame with the active menu and dialog state. */
	private static void renderFrame() {
		screenGraphics.setColor(0);
		fillRectangle(0, 210, 320, 12);
		// A flashCount of -195 or less hides the map area entirely, and any other value shortens
		// or lengthens the clip height.
		if (195 + flashCount > 0) {
			setClipRect(0, 15, 240, 195 + flashCount);
			// Scrolling background
			sprites3[19].draw(screenGraphics, 1, 0 - headingAngle, 15, 0, 0, 0);
			// The background is 400 pixels wide and the screen 240. Once headingAngle passes 160,
			// for example 200, the first copy ends at x=200, so a second copy drawn at
			// 400-headingAngle fills the rest.
			sprites3[19].draw(screenGraphics, 0, 0 - headingAngle, 15, 0, 0, 0);
			if (headingAngle > 160) {
				sprites3[19].draw(screenGraphics, 1, 400 - headingAngle, 15, 0, 0, 0);
				sprites3[19].draw(screenGraphics, 0, 400 - headingAngle, 15, 0, 0, 0);
			}
			int length = ammoTable.length;
			if (mode > 0) {
				// When mode is positive, only the first destination pair is drawn and labelled.
				length = 4;
			}
			for (int i3 = 2; i3 < length; i3 += 2) {
				int screenX = scaleX(ammoTable[i3]);
				int screenY = 15 + ammoTable[i3 + 1];
				// A destination at the same coordinates as pair 0 is drawn with frame 1.
				int isZero = ammoTable[0] == ammoTable[i3] && ammoTable[1] == ammoTable[i3 + 1] ? 1 : 0;
				int i6;
				// Shift binds after addition, so the highlighted entry lies at index
				// (lastHighlight+1)*2. For example, lastHighlight 0 gives index 2.
				if ((i6 = lastHighlight + 1 << 1 == i3 ? 1 : 0) != 0) {
					bannerAnimation.x = screenX;
					bannerAnimation.y = screenY;
					bannerAnimation.show();
				} else {
					sprites3[46].draw(screenGraphics, isZero != 0 ? 1 : 0, screenX, screenY, 0, 0, 0);
				}
			}
			if (hasBudget) {
				Sprite2 sprite11 = sprites3[2];
				sprite11.helpTexts = true;
				// The walk starts at the highlighted entry, so that entry is met first when i6 is
				// 1.
				int i3 = lastHighlight + 1 << 1;
				int i4 = 0;
				int i5 = 0;
				String s1 = "";
				for (int i6 = 1; i6 < length >> 1; i6++) {
					int i7 = ammoTable[0] == ammoTable[i3] && ammoTable[1] == ammoTable[i3 + 1] ? 1 : 0;
					int i8 = lastHighlight + 1 << 1 == i3 ? 1 : 0;
					String s2 = null;
					String text;
					if (isBudgetOn()) {
						if (i7 != 0) {
							text = headerText2;
							s2 = text;
						} else if (i8 != 0) {
							text = labelOff;
							s2 = text;
						}
					} else {
						text = i7 != 0 ? labels5[0] : labels5[(i3 >> 1) - 1 + 1];
						s2 = text;
					}
					if (s2 != null) {
						int i9 = scaleX(ammoTable[i3] + 160) - 160 + 7;
						int i10 = 15 + ammoTable[i3 + 1] - 4;
						if (i9 < 320 && i10 < 210) {
							// The first label's text and position are saved and drawn after the
							// loop with a different style, which puts it above the other labels.
							if (i6 == 1) {
								i4 = i9;
								i5 = i10;
								s1 = s2;
							} else {
								drawText(2, 4, s2, i9, i10, 36);
							}
						}
					}
					// This steps through even indices 2..length-2 with wrap-around. With length 8,
					// the sequence 6 → 6%6+2 gives 2.
					i3 = i3 % (length - 2) + 2;
				}
				drawText(2, 1, s1, i4, i5, 36);
				sprites3[2].helpTexts = false;
				if (levelData[35] != 0 && !inMenu()) {
					if (isBudgetOn()) {
						int screenX = scaleX(ammoTable[0]);
						int i6 = 15 + ammoTable[1];
						sprites3[7].setFrame(pulseCount > 0 ? 0 : 1);
						cartMarker.x = screenX;
						cartMarker.y = i6;
						cartMarker.show();
					} else {
						for (int i6 = 1; i6 < length >> 1; i6++) {
							int tileIdx;
							// Only entries whose tileIndex is positive get a marker. A codeB value
							// of -99 gives no tick, and a positive codeB selects frame 0.
							if ((tileIdx = tileIndex(levelData[i6 + 0])) > 0) {
								int screenX = scaleX(ammoTable[i6 << 1]);
								int i7 = 15 + ammoTable[(i6 << 1) + 1];
								int i8 = codeB[tileIdx] != -99 ? 1 : 0;
								int i9 = codeB[tileIdx] > 0 ? 1 : 0;
								if (tileIdx == animFrame && tileIdx == codeBytes2.length - 1) {
									sprites3[5].draw(screenGraphics, 73, screenX, i7, 0, 0, 0);
								} else if (i8 != 0 && tileIdx <= animFrame) {
									sprites3[7].setFrame(i9 != 0 ? 0 : 1);
									sprites3[7].draw(screenGraphics, 11, screenX, i7, 0, 0, 0);
								}
							}
						}
					}
				}
			}
			if (flashTimer == -1) {
				if (!dialogOpen) {
					// While idle (flashTimer -1), the exit marker sits on the highlighted
					// destination unless a dialog is open.
					int screenX = scaleX(ammoTable[lastHighlight + 1 << 1]);
					int i3 = 15 + ammoTable[(lastHighlight + 1 << 1) + 1];
					exitMarker.x = screenX;
					exitMarker.y = i3;
					exitMarker.show();
				}
			} else if (budgetUsed > 0) {
				short s1;
				int i3 = (s1 = ammoTable[0]) << 8;
				short s2;
				int i4 = (s2 = ammoTable[1]) << 8;
				short s3;
				int i5 = (s3 = ammoTable[lastHighlight + 1 << 1]) << 8;
				short s4;
				int i6 = (s4 = ammoTable[(lastHighlight + 1 << 1) + 1]) << 8;
				// X coordinates wrap at 400 pixels, which is 102400 after the 8-bit shift. The
				// shorter way round is chosen: with a start of 10 and a target of 390, the start
				// becomes 410, so the trip is 20 pixels to the left.
				if (i3 < i5 && i3 + 102400 - i5 < i5 - i3) {
					i3 += 102400;
				} else if (i5 < i3 && i5 + 102400 - i3 < i3 - i5) {
					i5 += 102400;
				}
				int i7 = i5 - i3;
				int i8 = i6 - i4;
				// The start is interpolated toward the target by the fraction
				// budgetUsed/budgetMax.
				int i9 = i3 + divScaled(mulScaled(i7, scaleDown(budgetUsed)), scaleDown(budgetMax));
				int i10 = i4 + divScaled(mulScaled(i8, scaleDown(budgetUsed)), scaleDown(budgetMax));
				int i11 = i9;
				int i12 = i10;
				setViewX(scaleDown(i9));
				// The result is 2 minus the distance to the nearer end divided by a sixth of
				// budgetMax, with 0 as the floor, so it is largest near the start and end. With
				// budgetMax 60: used 5 gives 2, and used 30 gives 3, which floors at 0. A
				// budgetMax below 6 makes the divisor zero.
				int i13 = 0 > 2 - (budgetUsed < budgetMax - budgetUsed ? budgetUsed : budgetMax - budgetUsed) / (budgetMax / 6) ? 0
						: 2 - (budgetUsed < budgetMax - budgetUsed ? budgetUsed : budgetMax - budgetUsed) / (budgetMax / 6);
				int h61;
				int i14;
				// The heading is converted with *360>>8 into degrees. Adding 22 centres eight
				// 45-degree sectors on the compass directions: 350° becomes 12 and falls in sector
				// 0.
				int i15 = ((i14 = (h61 = atan2Angle(i7, -i8)) * 360 >> 8) + 22) % 360;
				int i16 = (i13 << 3) + (7 < i15 / 45 ? 7 : i15 / 45);
				int screenX = scaleX(scaleDown(i9));
				sprites3[46].draw(screenGraphics, 49 + i16, screenX, 15 + scaleDown(i12), 0, 0, 0);
				int kPanel = scaleDown(budgetMax);
				int h62 = atan2Angle(i3 - centerX, centerY - i4);
				int h63;
				int i20;
				int i21 = (i20 = (h63 = atan2Angle(i11 - centerX, centerY - i12)) - h62) * 360 >> 8;
				int i22 = h62;
				int i23 = h62 * 360 >> 8;
				// Folding the sweep into ±180 makes the arc take the short way between the two
				// angles.
				if ((i21 < 0 ? -i21 : i21) > 180) {
					i21 -= (i21 < 0 ? -1 : 1) * 360;
				}
				// Headings within 45° of straight up or down give 1. Such moves clip to a
				// full-height column between the start x and the arc point's x; other moves clip
				// to a full-width row.
				int i24 = i15 > 45 && i15 < 315 && (i15 < 135 || i15 > 225) ? 0 : 1;
				int i25 = centerX + kPanel * sinOf(h63);
				int i26 = centerY - kPanel * sinOf(fullAngle - h63);
				int i27;
				int i28;
				int i29;
				int i30;
				if (i24 != 0) {
					int i31 = screenX + scaleDown(i3 - i9);
					int i32 = screenX + scaleDown(i25 - i9);
					i27 = i31 < i32 ? i31 : i32;
					i28 = 15;
					i29 = i31 - i32 < 0 ? -(i31 - i32) : i31 - i32;
					i30 = 195;
				} else {
					i27 = 0;
					i28 = scaleDown(i4 < i26 ? i4 : i26) + 15;
					i29 = 240;
					i30 = scaleDown(i26 - i4) < 0 ? -scaleDown(i26 - i4) : scaleDown(i26 - i4);
				}
				setClipRect(i27, i28, i29, i30);
				int i31 = screenX + scaleDown(centerX - i9) - kPanel;
				int i32 = 15 + scaleDown(centerY) - kPanel;
				int i33 = kPanel << 1;
				int i34 = 16724016;
				screenGraphics.setColor(16724016);
				drawArcShape(i31, i32, i33, i33, i23, i21);
				int i35 = i31;
				int i36 = i32;
				for (int i37 = 0; i37 < 1; i37++) {
					if (i24 != 0) {
						i32--;
						i36++;
					} else {
						i31--;
						i35++;
					}
					// Each channel moves about a quarter of the way toward white. The 0x3f3f3f
					// mask keeps bits shifted from one channel out of the next. The loop runs
					// once, drawing one lighter arc on each side of the first.
					int i38 = i34 += 16777215 - (i34 & 0xffffff) >> 2 & 0x3f3f3f;
					screenGraphics.setColor(i38);
					drawArcShape(i31, i32, i33, i33, i23, i21);
					drawArcShape(i35, i36, i33, i33, i23, i21);
				}
				clearScreen();
				int e52 = scaleX(scaleDown(i25));
				sprites3[46].draw(screenGraphics, 25 + i16, e52, 15 + scaleDown(i26), 0, 0, 0);
			}
			for (int i3 = 0; i3 < 25; i3++) {
				int i4 = sprites3[21].frameWidth(countdownTable[i3][4]) >> 1;
				// Half the frame width is added before scaleX and removed afterwards, so the
				// scaling applies to the sprite's centre rather than its left edge.
				int i5 = scaleX(scaleDown(countdownTable[i3][0]) + i4) - i4;
				int i6 = 15 + countdownTable[i3][1];
				sprites3[21].draw(screenGraphics, countdownTable[i3][4], i5, i6, countdownTable[i3][3], 0, 0);
			}
			sprites3[47].draw(screenGraphics, 0, 120, 15, 0, 0, 0);
			clearScreen();
		}
		sprites3[20].draw(screenGraphics, 0, 120, 0, 0, 0, 0);
		if (flashTimer == -1) {
			int i1;
			// When animStep is past menuBottom, the arrow frames depend on the sign of panelWidth.
			int i2 = (i1 = animStep <= menuBottom ? 1 : 0) == 0 && panelWidth >= 0 ? 7 : 5;
			sprites3[20].draw(screenGraphics, i2, 9, 5, 0, 0, 0);
			sprites3[20].draw(screenGraphics, i2, 231, 5, 0, 0, 0);
			int i5 = i1 == 0 && panelWidth <= 0 ? 10 : 8;
			sprites3[20].draw(screenGraphics, i5, 9, 11, 0, 0, 0);
			sprites3[20].draw(screenGraphics, i5, 231, 11, 0, 0, 0);
			setClipRect(20, 0, 201, 15);
			int d1 = sprites3[20].frameWidth(4);
			int e1 = sprites3[20].frameHeight(4);
			// Gives an odd number of rows that covers the 15-pixel strip around a centred row.
			// With a row height of 5: (5+4)/5 is 1, so there are 3 rows starting at y 0, 5 and 10.
			int i8 = 1 + (((15 - e1 >> 1) + e1 - 1) / e1 << 1);
			int i9 = 7 - (i8 >> 1) * e1 - (e1 >> 1);
			// Enough tile columns to span the 201-pixel clip, rounded up.
			int i10 = (d1 + 201 - 1) / d1;
			byte b1 = levelData[34];
			if (mode > 0) {
				b1 = 1;
			}
			int i11 = lastHighlight - (i8 >> 1);
			if (b1 > 2) {
				// Adding eight times b1 before the modulo keeps the wrapped index non-negative for
				// offsets down to -8·b1.
				i11 = (i11 + (b1 << 3)) % b1;
			}
			int i12 = 0 < i11 + (pageSize - 1 >> 1) ? 0 : i11 + (pageSize - 1 >> 1);
			int i13 = i11 - i12;
			int kPanel = scaleDown(panelWidth);
			String s1 = null;
			for (int i14 = 0; i14 < i8; i14++) {
				int i15;
				if ((i15 = i13 >= 0 && i13 < b1 ? 1 : 0) != 0) {
					String s2;
					s1 = (s2 = labels5[i13 + 1]).toUpperCase();
				}
				int i16 = 20;
				for (int i17 = 0; i17 < i10; i17++) {
					// In the row being revealed, tiles under characters whose code exceeds
					// animTimer are left out, and headSprite is shown there instead. A row outside
					// the list fails the check on i15 before s1 is read.
					if (i1 == 0 || i15 == 0 || i14 != animStep || i17 >= s1.length() || s1.charAt(i17) <= animTimer) {
						sprites3[20].draw(screenGraphics, 4, i16, i9 + kPanel, 0, 0, 0);
					}
					i16 += d1;
				}
				if (i14 <= animStep && i15 != 0) {
					drawText(3, i14 - i12 == i8 >> 1 ? 1 : 0, s1, 20, i9 + (e1 >> 1) + kPanel - 1, 6);
					if (i1 != 0 && i14 == animStep) {
						int i17 = 20;
						for (int i18 = 0; i18 < i10; i18++) {
							if (i18 < s1.length() && s1.charAt(i18) > animTimer) {
								headSprite.x = i17;
								headSprite.y = i9;
								headSprite.show();
							}
							i17 += d1;
						}
					}
				}
				i13++;
				if (b1 > 2) {
					i13 %= b1;
				}
				i9 += e1;
			}
			clearScreen();
		}
		sprites3[20].draw(screenGraphics, 1, 240, 111, 0, 0, 0);
		screenGraphics.setColor(0);
		fillRectangle(0, 210, 320, 12);
		int aT1;
		String f81;
		if (flashTimer != -1 && messageC.length() != 0) {
			aT1 = difficultyRank;
			f81 = messageC;
		} else {
			aT1 = levelData[23 + lastHighlight];
			f81 = labels5[14 + lastHighlight];
		}
		if (aT1 > -1) {
			sprites3[33].draw(screenGraphics, aT1, 268, 70, 0, 0, 0);
		}
		drawText(2, 2, f81, 160, 216 + flashCount, 3);
		if (flashTimer == -1 && flashCount < 0) {
			int i1 = 214 + flashCount;
			int i2 = sprites3[1].lineCount() + sprites3[1].lineSpacing();
			// The panel height leaves room for 11 lines of help text before y 210.
			int i3 = 191 - i2 * 11;
			screenGraphics.setColor(9753819);
			fillRectangle(0, i1, 240, i3);
			screenGraphics.setColor(5750215);
			drawRectangle(0, i1, 239, i3 - 1);
			int i4 = i1 + (i3 >> 1);
			int i5 = 46;
			drawText(2, 4, getString(46), 120, i4, 3);
			int i6 = 13035756;
			for (int i7 = i1 + i3; i7 < 210; i7 += i2) {
				// Consecutive help rows alternate between the two stripe colours.
				int i8 = i6 = i6 != 13035756 ? 13035756 : 15529977;
				screenGraphics.setColor(i8);
				fillRectangle(0, i7, 240, i2);
			}
			int i7 = i1 + i3;
			int i8 = 47;
			String s1 = getString(47);
			Sprite2 sprite42;
			(sprite42 = sprites3[1]).helpTexts = true;
			drawText(1, 0, s1, 10, i7, 20);
			Sprite2 sprite43;
			(sprite43 = sprites3[1]).helpTexts = false;
			String s2 = labels5[25 + lastHighlight];
			int i9 = 0;
			int indexOf;
			do {
				// Splits the text on newline characters. The do-while draws at least one line even
				// for empty text, and a trailing newline adds no empty line.
				if ((indexOf = s2.indexOf(10, i9)) < 0) {
					indexOf = s2.length();
				}
				drawText(1, 1, s2.substring(i9, indexOf), 230, i7, 24);
				i7 += i2;
			} while ((i9 = indexOf + 1) < s2.length());
			// Blacks out the footer strip again from wherever the panel ends, covering help rows
			// that ran past 210.
			int i10 = i1 > 210 ? i1 : 210;
			screenGraphics.setColor(0);
			fillRectangle(0, i10, 320, 12);
		}
		if (flashCount >= 0 && isFlagSet3(2) && flashTimer == -1) {
			compassAnimation.x = 275;
			compassAnimation.y = 256 + flashCount;
			compassAnimation.show();
		}
		if (isConfirmed()) {
			drawFrame(52, 46, 216, 132, 8297961);
			if (keyCodes != null) {
				sprites3[1].setFrame(0);
				sprites3[1].draw(screenGraphics, messageText, keyCodes, 160, 60, 0, 99, 17, -1);
			}
			// The back button appears once flashTimer reaches 21. Until then a progress bar is
			// shown.
			if (confirmed2 && flashTimer >= 21) {
				backButton2.x = 160;
				backButton2.y = 151;
				backButton2.show();
			} else {
				drawText(1, 1, titleText, 160, 151, 3);
				int i1 = inMenu() ? 8 : 0;
				// For example, flashTimer 10 and bonusCount5 0 outside a menu fill 10·170/20 = 85
				// of the 170 pixels. Inside a menu the bar fills over 28 steps.
				int i2 = (flashTimer + bonusCount5) * 170 / (20 + i1);
				screenGraphics.setColor(0);
				fillRectangle(75, 165, 170, 2);
				screenGraphics.setColor(16711680);
				fillRectangle(75, 165, i2, 2);
				screenGraphics.setColor(16777215);
				drawRectangle(74, 164, 171, 3);
			}
		} else if (isBudgetOn() && !activeFlag && !dialogOpen) {
			drawScoreBox();
		}
		// A pending dialog is updated after everything else has drawn, so it overlays the frame.
		if (needsRedraw()) {
			updateDialog();
		}
	}
}
