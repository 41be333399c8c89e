/*
 * GameCanvas keeps all of its game state in static fields and drives command assignment, per-frame
 * drawing and sprite movement from them. handleCommand reads the pending bits in commandMask and
 * optionMask against the actions an actor allows, then writes a command code and parameter for a
 * slot into slotCommands and slotParams and picks a target. updateItems draws actors and
 * background sprites in the order listed in stageTable and inserts an overlay at the focused
 * position. moveSprite scrolls, parks and re-enters sprites using findSpriteLimit so they stop
 * short of their neighbours. The remaining methods animate a sliding bar, a score panel, a bonus
 * round setup and a menu cursor, each advancing by frameDelta.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so all methods read and write one shared set of fields and no method
 * needs an instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static int screenMode;
	private static boolean screenChanged;
	private static int tickCount;
	private static int scrollY;
	private static int scrollSpeed;
	private static int menuSelection;
	private static int menuSize;
	private static boolean busy;
	private static boolean menuOpen;
	private static boolean cheatActive;
	private static int keyCode;
	private static int keyStates;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int screenTimer;
	private static boolean phaseOneFlag;
	private static int currentRow;
	private static short[] itemTable;
	private static byte[] characterData;
	private static int[] slotFlags;
	private static int flagMask;
	private static int[] skillTable;
	private static Sprite cursorSprite;
	private static int[] slotTimers;
	private static int[] slotOrder;
	private static Image backgroundImage;
	private static Image barImage;
	private static Image frameImage;
	private static byte[] saveData;
	private static byte[] memberIds;
	private static byte[] commandData;
	/**
	 * Read at fixed offsets: [0] feeds pickInRange, [37] counts actors, [38] counts sprites2
	 * entries, [39+slot] holds a slot's target, [57] the current skill, [58] the selected slot,
	 * and blocks from 179, 209, 239, 269, 299, 329, 335 and 365 hold per-sprite or per-actor
	 * values.
	 */
	private static byte[] stageTable;
	private static String[] texts;
	private static int homeIndex;
	private static int focusIndex;
	/**
	 * Per-slot command code and parameter; handleCommand resets them to -1 and -99 before it
	 * decides, so a rejected command leaves those values.
	 */
	private static byte[] slotCommands;
	private static int[] slotParams;
	private static short[] coordTable;
	private static short[] skillRanges;
	private static String statusText;
	private static boolean barShown;
	private static byte commandIndex;
	private static int currentPos;
	/**
	 * Pending command bits; handleCommand serves one per call and clears it once it is accepted or
	 * dropped.
	 */
	private static int commandMask;
	/**
	 * Option bits 1, 2 and 4 are tried in turn under command bits 1 and 2; bit 0x10 gates that
	 * option path under command bit 1.
	 */
	private static int optionMask;
	private static Sprite dialogScreen;
	private static Sprite cursorSprite4;
	private static Sprite[] sprites;
	private static Sprite[] sprites2;
	/**
	 * Horizontal positions of sprites2 in fixed point with 8 fractional bits, so 80 pixels is
	 * stored as 20480.
	 */
	private static int[] orderList;
	/**
	 * Per-sprite countdown while parked off screen; it is set to a random count times 1000 and
	 * reduced by frameDelta.
	 */
	private static int[] scanlines;
	private static int barPosition;
	private static int bonusTimer;
	private static int bonusCount4;
	private static int bonusX2;
	private static Sprite scoreBoard;
	private static boolean canContinue;
	private static Sprite resultPanel;
	private static int bonusScore;
	private static int[][] bounceState;
	private static int cameraX;
	private static int enemyCount;
	private static int phase;
	private static byte bodyColor;
	private static byte footColor;
	private static Sprite mainMenu;
	private static boolean choiceMade;
	private static int resourceCount;
	private static boolean groupAction;
	private static boolean introPlayed;
	private static int exitCode;
	private static int exit;
	private static int sceneId;
	private static int delayMillis;
	private static boolean blockedFlag;
	private static int homeLocation;
	private static int location;
	private static byte arrowRight;
	private static Sprite2[] sprites3;
	private static int subState;
	private static boolean travelLocked;
	static boolean initialized;
	static int resourceId;
	private static MIDlet midlet;
	/**
	 * Elapsed-time step used by every movement and countdown, in the same units as delayMillis.
	 */
	private static int frameDelta;

	// Tries to assign the pending command (first set bit of commandMask) to the given slot.
	private static boolean handleCommand(int target, short[] targets, int targetCount, short[] actorData,
			short[][] characters, short[][] classes, int slot, boolean force) {
		// Each value in the actorData entry becomes a bit in allowed; for example, entry values 1
		// and 4 give allowed = 0x12.
		int allowed = 0;
		int start = indexOfEntry(-9999, -9999, actorData, 7) + 1;
		int length = entryLength(actorData, start);
		for (int i = start; i < start + length; i++) {
			allowed |= 1 << actorData[i];
		}
		int handledBit = -1;
		boolean accepted = false;
		boolean clearBit = false;
		boolean needsTarget = false;
		slotCommands[slot] = -1;
		slotParams[slot] = -99;
		int forcedTarget = -1;
		boolean keepBit = false;

		// Bits are checked in fixed priority 0x80, 8, 0x10, 0x40, 1, 0x20, 2, 4, 0x100, and only
		// the first one set is examined, so a mask of 0x0A serves bit 8 and leaves bit 2 for a
		// later call.
		if ((commandMask & 0x80) != 0) {
			handledBit = 0x80;
			if ((allowed & 0x200) != 0 && targetCount > 0) {
				clearBit = true;
				needsTarget = true;
				slotCommands[slot] = 22;
				accepted = true;
			}
		} else if ((commandMask & 8) != 0) {
			handledBit = 8;
			if ((allowed & 0x80) != 0 || force) {
				clearBit = true;
				accepted = true;
				// The slot is recorded where selectedSlot reads it back; needsTarget stays false,
				// so the slot's target becomes -1.
				stageTable[58] = (byte) slot;
			}
		} else if ((commandMask & 0x10) != 0) {
			handledBit = 0x10;
			if ((allowed & 0x40) != 0) {
				clearBit = true;
				needsTarget = true;
				slotCommands[slot] = 27;
				accepted = true;
			}
		} else if ((commandMask & 0x40) != 0) {
			handledBit = 0x40;
			if ((allowed & 0x10) != 0) {
				clearBit = true;
				needsTarget = false;
				slotCommands[slot] = 20;
				short destination;
				// A route is looked up only in scenes below 11 when travel is not locked and the
				// party is away from home; load, read and release must run in that order, and the
				// table is indexed by sceneId then location.
				if (sceneId < 11 && !travelLocked && location != homeLocation) {
					loadResource("/6");
					short[][] routes = (short[][]) readResource(9);
					releaseResource();
					destination = routes[sceneId][location];
				} else {
					destination = -1;
				}
				slotParams[slot] = destination;
				accepted = true;
				// A blocked slot or a negative destination stores -1 as the target in
				// stageTable[slot + 39].
				if (isSlotBlocked(slot) || slotParams[slot] < 0) {
					target = -1;
				}
			}
		} else if ((commandMask & 1) != 0) {
			handledBit = 1;
			if ((optionMask & 0x10) != 0) {
				// The command is 15 plus the field value, so the codes compared below fall in 15
				// to 18.
				int itemCommand = 15 + readField(commandData, 2);
				int skillCommand = readField(commandData, 1);
				boolean useOnTarget = (allowed & 2) != 0 && targetCount > 0 && itemCommand == 16;
				boolean specialOnTarget = skillCommand == 14 && (allowed & 2) != 0 && targetCount > 0
						&& itemCommand == 17;
				boolean specialSelf = skillCommand == 14 && (allowed & 4) != 0 && itemCommand == 17;
				if (itemCommand == 17) {
					optionMask &= ~1;
				}
				// Options are tried as bit 1, then bit 4, then bit 2; each accepted option clears
				// its own bit, so repeated calls with the same command walk through the remaining
				// options.
				if ((optionMask & 1) != 0 && (useOnTarget || specialOnTarget || specialSelf)) {
					needsTarget = useOnTarget || specialOnTarget;
					accepted = true;
					clearBit = true;
					optionMask &= ~1;
					slotCommands[slot] = (byte) itemCommand;
					if (useOnTarget) {
						slotParams[slot] = pickTarget();
					}
				}
				if (!accepted && (optionMask & 4) != 0
						&& ((allowed & 2) != 0 && targetCount > 0 || (allowed & 4) != 0
								|| (allowed & 0x4000) != 0 && skillCommand == 13
								|| (allowed & 0x1000) != 0 && skillCommand == 14)
						&& isMagicType(skillCommand)) {
					needsTarget = targetCount > 0;
					accepted = true;
					clearBit = true;
					optionMask &= ~4;
					slotCommands[slot] = (byte) skillCommand;
					// Skills 11 to 14 pass isMagicType, and their parameter is the item id that
					// itemIdFor maps from the skill.
					slotParams[slot] = itemIdFor(skillCommand);
				}
				if (!accepted && (optionMask & 2) != 0) {
					// If the value from pickInRange is 2 or more and the skill or item qualifies,
					// option bit 2 is dropped without being accepted.
					if (pickInRange(0, memberIds.length - 1, stageTable[0]) >= 2 && (isMagicType(skillCommand)
							|| itemCommand == 16 || itemCommand == 17 && skillCommand == 14)) {
						optionMask &= ~2;
					} else if ((allowed & 2) != 0 && targetCount > 0) {
						needsTarget = true;
						accepted = true;
						clearBit = true;
						optionMask &= ~2;
						slotCommands[slot] = 19;
						groupAction = true;
					}
				}
				// With nothing accepted and either force set or options 1, 2 and 4 all used up,
				// 0x10 is cleared; keepBit stops command bit 1 from being cleared, so the next
				// call takes the plain branch below.
				if (!accepted && (force || (optionMask & 7) == 0)) {
					optionMask &= ~0x10;
					keepBit = true;
				}
			} else if ((allowed & 2) != 0 && targetCount > 0) {
				clearBit = true;
				needsTarget = true;
				slotCommands[slot] = 25;
				slotParams[slot] = pickTarget();
				accepted = true;
			}
		} else if ((commandMask & 0x20) != 0) {
			// Bit 0x20 is dropped rather than served when bit 2 is also pending and slot + 3
			// reaches the actor count in stageTable[37]; handledBit then stays -1.
			boolean available = !((commandMask & 2) != 0 && slot + 3 >= stageTable[37]);
			if (available) {
				handledBit = 0x20;
				if (targetCount > 0) {
					byte skill = stageTable[57];
					boolean special = isSpecialSkill(skill);
					if (special && (allowed & 0x20) != 0 || !special && (allowed & 2) != 0) {
						if (isSpecialSkill(skill)) {
							// A special skill overrides the target choice with a value from
							// pickInRange between 138 and 148, which setSlotTarget receives in
							// place of an entry of targets.
							forcedTarget = pickInRange(138, 148, stageTable[0] * target);
						}
						clearBit = true;
						needsTarget = true;
						accepted = true;
						slotCommands[slot] = 21;
						// skillRanges stores a low and a high bound per skill; for example, skill
						// 3 reads entries 6 and 7.
						int rangeIndex = stageTable[57] << 1;
						slotParams[slot] = pickInRange(skillRanges[rangeIndex], skillRanges[rangeIndex + 1] + 1,
								stageTable[0]);
					}
				}
			} else {
				commandMask &= ~0x20;
			}
		} else if ((commandMask & 2) != 0) {
			handledBit = 2;
			if ((optionMask & 7) != 0) {
				int skillCommand = readField(commandData, 1);
				boolean usable = true;
				int member = selectedCharacter();
				// Skills 0 and 4 need characters[member][13] to be non-negative, skill 3 needs
				// entries 16 and 17 to be non-negative, and other skills always pass this test.
				if (skillCommand != 0 && skillCommand != 4
						? skillCommand == 3 && (characters[member][16] < 0 || characters[member][17] < 0)
						: characters[member][13] < 0) {
					usable = false;
				}
				int itemId = itemIdFor(skillCommand);
				// A non-magic skill with an item id is usable only if findItem locates that item
				// in the member's equipment.
				if (usable && itemId >= 0 && !isMagicType(skillCommand)
						&& findItem(itemId, equipmentOf(characters[member], classes[characters[member][1]]),
								textAt(characters[member][5] + 1)) == null) {
					usable = false;
				}
				if ((optionMask & 1) != 0) {
					int itemCommand = 15 + readField(commandData, 2);
					boolean useSelf = (allowed & 4) != 0 && itemCommand == 15;
					boolean useOnTarget = (allowed & 2) != 0 && targetCount > 0
							&& (itemCommand == 15 || itemCommand == 18);
					if (itemCommand == 15 || itemCommand == 17) {
						optionMask &= ~1;
						useSelf = false;
						useOnTarget = false;
					}
					if (useSelf || useOnTarget) {
						needsTarget = !useSelf;
						accepted = true;
						optionMask &= ~1;
						slotCommands[slot] = (byte) itemCommand;
						if (itemCommand == 18) {
							slotParams[slot] = 0;
						}
					}
				}
				if (!accepted && (optionMask & 4) != 0) {
					if (!isMagicType(skillCommand) && usable) {
						if ((allowed & 2) != 0 && skillCommand != 0 && targetCount > 0
								|| (allowed & 4) != 0 && skillCommand != 0
								|| (allowed & 8) != 0 && skillCommand == 0
								|| (allowed & 0x400) != 0 && skillCommand == 2
								|| (allowed & 0x800) != 0 && skillCommand == 2
								|| (allowed & 0x2000) != 0 && skillCommand == 9
								|| (allowed & 0x8000) != 0 && skillCommand == 6) {
							needsTarget = targetCount > 0;
							accepted = true;
							optionMask &= ~4;
							slotCommands[slot] = (byte) skillCommand;
							if (skillCommand == 3) {
								slotParams[slot] = characters[selectedCharacter()][16];
							} else {
								slotParams[slot] = itemIdFor(skillCommand);
								if (skillCommand == 5 && slotParams[slot] != 467) {
									// The label joins the item text and the class text with a
									// space; layoutText sets Sprite2.lastTextWidth, so it must run
									// before the width check.
									String label = new StringBuffer().append(textAt(slotParams[slot])).append(" ")
											.append(textAt(classes[characters[selectedCharacter()][1]][2]))
											.toString();
									Sprite2 font = sprites3[2];
									font.layoutText(label, null);
									// label too wide to show: use the fallback entry
									if (Sprite2.lastTextWidth > 120) {
										slotParams[slot] = 467;
									}
								}
							}
						}
					} else {
						optionMask &= ~4;
					}
				}
				if (!accepted && (optionMask & 2) != 0 && (allowed & 2) != 0 && targetCount > 0) {
					needsTarget = true;
					accepted = true;
					optionMask &= ~2;
					slotCommands[slot] = 19;
					groupAction = false;
				}
				if (!accepted && force) {
					// When force is set and no option was accepted, optionMask is reset to 8 and
					// keepBit leaves command bit 2 pending.
					optionMask = 8;
					keepBit = true;
				}
			} else if ((allowed & 2) != 0 && targetCount > 0) {
				needsTarget = true;
				accepted = true;
			}
		} else if ((commandMask & 4) != 0) {
			handledBit = 4;
			if ((allowed & 2) != 0 && targetCount > 0) {
				needsTarget = true;
				accepted = true;
				slotCommands[slot] = 26;
			}
		} else if ((commandMask & 0x100) != 0) {
			handledBit = 0x100;
			if ((allowed & 2) != 0 && targetCount > 0) {
				needsTarget = true;
				accepted = true;
			}
		} else if (force) {
			commandMask = 0;
		}

		if (accepted) {
			// The caller's target is stored even when it was replaced by -1 in the 0x40 branch.
			stageTable[slot + 39] = (byte) target;
			if (needsTarget) {
				if (forcedTarget >= 0) {
					setSlotTarget(slot, forcedTarget);
				} else {
					// pickInRange chooses an index into targets between 0 and targetCount, driven
					// by target.
					setSlotTarget(slot, targets[pickInRange(0, targetCount, target)]);
				}
			} else {
				setSlotTarget(slot, -1);
			}
		} else if (force && !keepBit) {
			clearBit = true;
		}
		// When handledBit is still -1, ~handledBit is 0, so a forced clear empties commandMask
		// entirely, the same result as the final else branch.
		if (clearBit) {
			commandMask &= ~handledBit;
		}
		return accepted;
	}

	/**
	 * Text entries from index 54 onward serve as labels, so label 0 is texts[54].
	 */
	private static String labelText(int index) {
		return texts[index + 54];
	}

	/**
	 * Returns the slot that the command bit 8 branch stored.
	 */
	private static int selectedSlot() {
		return stageTable[58];
	}

	/**
	 * The phase argument hides the static field phase; -1 draws every item regardless of its
	 * phase.
	 */
	private static void updateItems(boolean hasAction, boolean isPhaseOne, boolean selectionMode, int phase) {
		boolean allPhases;
		if (phase == -1) {
			allPhases = true;
		} else {
			allPhases = false;
		}
		// At most one of these overlays is drawn per call; the flag is cleared once the overlay is
		// drawn.
		boolean skillsMode = !blockedFlag && !isAnimating()
				&& stageTable[401] == 1 && homeIndex == phase
				&& !isBusy();
		
		boolean overlayShown = cursorSprite4 != null && isBusy() && subState == 4
				&& homeIndex == phase;

		int i = 0;
		// The loop runs over actors plus sprites2 entries in the draw order held from
		// stageTable[365]; codes below 6 are actors, and higher codes are sprites2 indices offset
		// by 6.
		while (i < (stageTable[36 + 1] + stageTable[38])) {
			byte b = stageTable[i + 329 + 36];

			// The overlay is drawn just before the focused item so that item appears above it; if
			// focusIndex is never reached, the checks after the loop draw it last.
			if (skillsMode && focusIndex == i) {
				
				drawOverlay();
				skillsMode = false;
			} else if (overlayShown && focusIndex == i) {
				
				cursorSprite4.draw();
				overlayShown = false;
			}

			if (b < 6) {
				if (allPhases || stageTable[b + 329] == phase) {
					// While busy and before a choice is made, the actor at currentPos matching the
					// selected slot is drawn without palette cycling.
					if (isBusy() && stageTable[58] == currentPos && !choiceMade) {
						playActor(b, false);
					} else {
						playActor(b, currentPos == b);
					}
				}
			} else {
				int si = b - 6;

				if (allPhases || stageTable[si + 335] == phase) {
					// Sprite 0 is not drawn while cheatOn returns true.
					if (!cheatOn() || si != 0) {
						animateSprite(si);
					}
				}
			}

			i++;
		}

		if (skillsMode) {
			drawOverlay();
		} else if (overlayShown) {
			cursorSprite4.draw();
		}
	}

	private static void drawOverlay() {
		if (dialogScreen != null) {
			// The clip is limited to the 320 by 210 area above the bar before the dialog is drawn.
			setClipRect(0, 0, 320, 210);
			dialogScreen.draw();
			clearScreen();
		}
	}

	private static void animateSprite(int index) {
		
			Sprite cha = sprites2[index];

			// The palette for each sprites2 entry comes from stageTable[179 + index].
			cha.model.setPalette(stageTable[179 + index]);

			sprites2[index].draw();
	}

	private static void moveSprite(int index) {
		
			Sprite cha = sprites2[index];

			if (cha != null) {
				// stageTable[209 + index] is the direction; a sprite with direction 0 is only
				// updated, never moved.
				if (stageTable[20 * 10 + 9 + index] != 0) {
					Sprite2 model = cha.model;
					int frame = model.frameIndex(cha.animation, 0);
					int imageWidth = model.frameWidth(frame);
					// imageHeight holds the frame's x offset, so the visible span runs from x +
					// imageHeight to x + imageHeight + imageWidth.
					int imageHeight = model.frameOffsetX(frame);

					// A sprite fully outside the 320-pixel width is parked at -320 or 640 until
					// its countdown runs out.
					if (cha.x + imageHeight + imageWidth < 0
							|| cha.x + imageHeight > 320) {
						int moveTo = 0;
						int dir = stageTable[20 * 10 + 9 + index];

						if (dir > 0) {
							moveTo = -320;
						} else {
							moveTo = 640;
						}

						if (scanlines[index] <= 0) {
							int pos = findSpriteLimit(index);

							// Re-entry waits for room: for example, with direction 1, width 40 and
							// offset 0, a limit of 100 exceeds 20, so the sprite is placed at -39,
							// just off the left edge.
							if (dir > 0 && pos > (imageWidth >> 1)) {
								moveTo = 0 - imageWidth + 1 - imageHeight;
							} else if (dir < 0 && pos < 320 - (imageWidth >> 1)) {
								moveTo = 320 - 1 - imageHeight;
							}

							scanlines[index] = (randomRange(stageTable[239 + index], stageTable[269 + index] + 1)) * 1000;
						} else {
							scanlines[index] -= frameDelta;
						}

						cha.x = moveTo;
						orderList[index] = (moveTo) << 8;
					} else {
						int dir = stageTable[20 * 10 + 9 + index];
						// (dir << 2) - 3 gives 1 for direction 1 and -7 for direction -1; with
						// frameDelta 30 and direction 1, range is 9600 and move is 8, which is
						// 8/256 of a pixel.
						int range = frameDelta * ((dir << 2) - 3) * 320;
						int move = (range << 8) / 300000;

						orderList[index] += move;
						// The position is clamped so the sprite stops just short of the nearest
						// sprite ahead, as reported by findSpriteLimit.
						if (dir > 0) {
							orderList[index] = orderList[index] < ((((findSpriteLimit(index))
									+ imageHeight - 2)) << 8) ? orderList[index]
									: ((((findSpriteLimit(index))
											+ imageHeight - 2)) << 8);
						} else {
							orderList[index] = orderList[index] > (((findSpriteLimit(index))
									- imageHeight + 2) << 8) ? orderList[index]
									: (((findSpriteLimit(index))
											- imageHeight + 2) << 8);
						}

						cha.x = scaleDown(orderList[index]);
					}
				}

				cha.update(frameDelta);

				// Sprite 0 in scene 11 chains its animations when each one finishes and resets
				// exit codes 28, 35, 36 and 37 once the matching animation completes.
				if (index == 0) {
					if (inMenu() && sceneId == 11 && cha.isAnimationDone()) {
						if (cha.animation == 2) {
							if (exit == 28) {
								exit = -1;
							}
							cha.setAnimation(0, 1, true);
						} else if (cha.animation == 3) {
							if (exit == 28) {
								exit = -1;
							}
							cha.setAnimation(0, 1, true);
						} else if (cha.animation == 4) {
							if (exit == 28) {
								exit = -1;
							}
							cha.setAnimation(1, 1, true);
						}
					}
					if (sceneId == 11 && phaseOneMarked()) {
						if (cha.isAnimationDone() && cha.animation == 1) {
							cha.setAnimation(2, 1, true);
							if (exit == 35) {
								exit = -1;
							}
						} else if (cha.isAnimationDone() && cha.animation == 3 && exit == 36) {
							cha.setAnimation(3, -1, true);
							exit = -1;
						} else if (cha.isAnimationDone() && cha.animation == 6) {
							cha.setAnimation(7, 1, true);
						} else if (cha.isAnimationDone() && cha.animation == 7) {
							cha.setAnimation(8, 1, true);
						} else if (cha.isAnimationDone() && cha.animation == 8 && exit == 37) {
							cha.setAnimation(8, -1, true);
							exit = -1;
							// The final looping animation number is recorded in arrowRight.
							arrowRight = (byte) cha.animation;
						}
					}
				}
			}
	}

	/**
	 * Finds the nearest edge of another moving sprite on the same layer in the direction of
	 * travel: the smallest left edge to the right, or the largest right edge to the left, with 640
	 * or -320 when none is found.
	 */
	private static int findSpriteLimit(int index) {
		byte dir = stageTable[index + 209];
		byte layer = stageTable[20 * 14 + 19 + index];
		int limit = 0;
		int curX = sprites2[index].x;

		if (dir > 0) {
			limit = 640;
		} else {
			limit = -320;
		}

		int i = 0;
		while (i < stageTable[38]) {
			if (stageTable[i + 209] != 0
					&& stageTable[i + 299] == layer && i != index) {
				Sprite cha = sprites2[i];
				Sprite2 model = cha.model;
				int frame = model.frameIndex(cha.animation, 0);
				int imageWidth = cha.x
						+ model.frameOffsetX(frame);

				if (dir > 0 && cha.x > curX) {
					if (limit >= imageWidth) {
						limit = imageWidth;
					}
				} else if (dir < 0 && cha.x < curX) {
					int rightEdge = imageWidth + model.frameWidth(frame);
					if (limit <= rightEdge) {
						limit = rightEdge;
					}
				}
			}
			i++;
		}

		return limit;
	}

	private static void playActor(int index, boolean playAll) {
		int sNo = 0;
		int offset = 0;

		// Indices at or beyond the actor count, or with no sprite, draw nothing.
		if (index >= stageTable[36 + 1] || sprites[index] == null) {
			return;
		}
		sNo = stageTable[index + 45];
		Sprite cha = sprites[index];
		Sprite2 model = cha.model;

		if (playAll) {
			// In playAll mode the palette is computed by computeStep from the stored value and the
			// model's palette count; otherwise the stored value is used directly.
			offset = computeStep(sNo, model.paletteCount);

		} else {
			offset = sNo;
		}

		model.setPalette(offset);

		try {
			sprites[index].draw();
		} catch (Exception e) {
			
			return;
		}
	}

	private static boolean slideBar() {
		// Left of centre the bar slides left to -160, otherwise right to 480; with frameDelta 60
		// the steps are 103 and 143 pixels, and true is returned once the end is reached.
		boolean moving = barPosition < 320 / 2;
		if (moving) {
			barPosition -= 206 * frameDelta / 120;
			if (barPosition <= -(320 / 2)) {
				barPosition = -(320 / 2);
			}
		} else {
			barPosition += 286 * frameDelta / 120;
			if (barPosition >= (320 * 3) / 2) {
				barPosition = (320 * 3) / 2;
			}
		}

		setBarPositions(barPosition, 210);

		if (moving) {
			if (barPosition == -(320 / 2)) {
				return true;
			}
		} else {
			if (barPosition == (320 * 3) / 2) {
				return true;
			}
		}

		return false;
	}

	private static boolean isMagicType(int type) {
		// Types 11 to 14 take the separate magic handling in handleCommand.
		if (!(type == 11 || type == 12 || type == 13 || type == 14)) {
			return false;
		}
		return true;
	}

	private static boolean isRangeB(int type) {
		if (type < 138 || type > 147) {
			return false;
		}
		return true;
	}

	private static boolean isRangeC(int type) {
		if (type < 499 || type > 510) {
			return false;
		}
		return true;
	}

	private static void setState(int newState) {
		subState = newState;
	}

	private static void initGame() {
		bonusLevel();
		flagBits(0);
		flagBits(2);
		// Both values are in 1/256 pixel units, so the stored values represent -60 and 80 pixels.
		bonusX2 = -60 << 8;
		cameraX = 80 << 8;
		resultPanel.x = (80);
		resultPanel.y = (210);
		resultPanel.setAnimation(0, 1, true);
		bonusScore = 0;

		enemyCount = randomRange(2, 5);
		// Each enemy row holds six values, and columns 1 and 4 are signs of either 1 or -1.
		bounceState = new int[enemyCount][6];
		int i = 0;
		while (i < enemyCount) {
			bounceState[i][0] = (randomRange(6, 204));
			bounceState[i][1] = (1 == randomRange(0, 2) ? 1 : -1);
			bounceState[i][2] = (randomRange(4, 9));
			bounceState[i][3] = (randomRange(0, 30));
			bounceState[i][4] = (1 == randomRange(0, 2) ? 1 : -1);
			bounceState[i][5] = (randomRange(1, 4));
			i++;
		}
	}

	private static void updateSlider() {
		int speed = 0;

		// A hidden panel at x 330 with nothing to show costs no work.
		if (!canContinue && scoreBoard.x == 330) {
			return;
		}

		// For example, frameDelta 50 moves the panel 20 pixels per call, clamped between 210 and
		// 330.
		speed = frameDelta * 120 / 300;

		if (canContinue) {
			scoreBoard.x = 210 > (scoreBoard.x - (speed)) ? 210 : scoreBoard.x
					- (speed);
		} else {
			scoreBoard.x = 330 < (scoreBoard.x + (speed)) ? 330 : scoreBoard.x
					+ (speed);
		}

		if (scoreBoard.x == 210) {
			scoreBoard.update(frameDelta);
			delayMillis -= frameDelta;
			if (scoreBoard.isAnimationDone()) {
				// Once an animation ends, the next one is chosen from bonusCount4; for example, a
				// count of 3 plays 16.
				scoreBoard
						.playAnimation(12 + (5 - bonusCount4) * 2,
								1);
			}

			// When the 3500 countdown from startSlider runs out, canContinue is cleared and the
			// panel slides back to 330.
			if (delayMillis <= 0) {
				canContinue = false;
			}
		}
	}

	/**
	 * Must be called to bring the panel in, since updateSlider only moves it while canContinue is
	 * set.
	 */
	private static void startSlider(int row) {
		scoreBoard.playAnimation(row, 1);
		canContinue = true;
		delayMillis = 3500;
	}

	private static void updateCursor() {
		bodyColor = 0;
		footColor = 0;

		if (mainMenu == null) {
			// The cursor sprite is created once from sprites3[5] and reused afterwards.
			mainMenu = new Sprite(sprites3[5], 0, 0);
			mainMenu.playAnimation(5, -1);
		}

		// Each phase column is 75 pixels apart starting at 43; for example, phase 2 gives x 193.
		mainMenu.x = 31 + phase * 75 + 12;
		mainMenu.y = 19;

		// After the intro, the event checks override phase to 2 or 1 and reposition the cursor to
		// match.
		if (introPlayed && !isEventDone(20)) {
			phase = 2;
			mainMenu.x = 31 + phase * 75 + 12;
			mainMenu.y = 19;

		} else if (introPlayed && isEventDone(22)
				&& !isEventDone(49)) {
			phase = 1;
			mainMenu.x = 31 + phase * 75 + 12;
			mainMenu.y = 19;
		}
		if (exitCode == 2 && phase < 4) {
			setRow(-1);
		}

		if (exitCode == 1 && phase >= 4) {
			setRow(-1);
		}

		// The screen is entered before the transition to the chosen phase begins.
		enterScreen();
		beginTransition(-1, phase, -1);
	}
}
