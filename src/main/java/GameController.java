/*
 * Runs per-frame game logic and drawing on the static fields of GameCanvas. update() reads the key
 * and dispatches on currentScreen, render() draws the same screen, and setScreen switches screens,
 * forces a redraw and sets the soft keys. Methods share no state of their own and talk only by
 * changing GameCanvas fields: updateMenuInput fills matchList and matchCount, which
 * drawFilterScreen, drawResultScreen and the screen-21 input then read. initNewGame builds a case
 * from randomness seeded with gameSeed so the same seed repeats it, then reseeds from the clock.
 * Achievement bits live in two 32-bit words and are set through requestAction and
 * flushPendingAction, which also queue a notice message.
 */
import javax.microedition.lcdui.Image;

public final class GameController {
   /**
    * Restarts noticeAnim from the given frame when it is below 5, otherwise from frame 0, so
    * larger requests fall back to the start. Does nothing while noticeAnim is null; update()
    * creates it on the arrest path of screen 4.
    */
   static void updateSelection(int frame) {
      if (GameCanvas.noticeAnim != null) {
         if (frame < 5) {
            GameCanvas.noticeAnim.playFrom(frame, -1, true);
         } else {
            GameCanvas.noticeAnim.playFrom(0, -1, true);
         }

      }
   }

   /**
    * Adds points to the running total with no cap; updateTimedPhase calls it once per bonus slot
    * and then recomputes the bar from the new total.
    */
   static void addScore(int points) {
      GameCanvas.scoreTotal += points;
   }

   private static void drawBanner(int x, int y) {
      GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 15, 64, 66, 0, 0, 0);
      GameHelper.drawIcon(2, 0, GameCanvas.labels[0], 64, 42, 17);
      String text = GameCanvas.labels[13];
      GameCanvas.sprites[1].reset(0);
      short[] lines = GameCanvas.sprites[1].wrapText(text, 100);
      GameCanvas.sprites[1].drawText(GameCanvas.graphics, text, lines, 64, 66, 0, 4, 3, -1);
   }

   /**
    * Sets the colour and fills through GameCanvas.fillArea, leaving that colour set for later
    * draws.
    */
   public static void fillRect(int x, int y, int width, int height, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.fillArea(x, y, width, height);
   }

   /**
    * Ids 0 to 31 live in lowFlags and higher ids in highFlags at bit id − 32; id 34 sets bit 2 of
    * highFlags. Ids of 64 or more wrap because Java masks int shift counts to five bits. Clearing
    * pendingAction marks the request as consumed.
    */
   private static void unlockAchievement(int id) {
      if (id < 32) {
         GameCanvas.lowFlags |= 1 << id;
      } else {
         id -= 32;
         GameCanvas.highFlags |= 1 << id;
      }

      GameCanvas.pendingAction = -1;
   }

   /**
    * Uses the same split as unlockAchievement; the test (flags & mask) == mask is true only when
    * that single bit is set.
    */
   static boolean isAchievementUnlocked(int id) {
      int mask;
      if (id < 32) {
         mask = 1 << id;
         if ((GameCanvas.lowFlags & mask) == mask) {
            return true;
         }
      } else {
         id -= 32;
         mask = 1 << id;
         if ((GameCanvas.highFlags & mask) == mask) {
            return true;
         }
      }

      return false;
   }

   /**
    * For each of three layers, profile columns 7 + 2·layer and the one after hold the frame and
    * palette values, and frame > -1 enables the layer; layer 1 reads columns 9 and 10. When
    * readSpriteData returns one byte or fewer the layer is skipped and its sprites slot keeps
    * whatever it held before.
    */
   static void loadSprites(int profile, boolean reload) {
      for(int layer = 0; layer < 3; ++layer) {
         if (GameCanvas.profiles[profile][7 + (layer << 1)] > -1) {
            Sprite sprite = new Sprite();
            byte[] data;
            if ((data = GameCanvas.readSpriteData(layer + 0)).length > 1) {
               sprite.load(data, 0);
               short palette = GameCanvas.profiles[profile][7 + (layer << 1) + 1];
               short frame = GameCanvas.profiles[profile][7 + (layer << 1)];
               sprite.setRange(palette, frame, -1);
               if (layer == 5 && GameCanvas.profiles[profile][7 + (layer + 1 << 1)] > -1) {
                  short extraFrame = GameCanvas.profiles[profile][7 + (layer + 1 << 1)];
                  sprite.setRange(palette, extraFrame, -1);
               }

               // Loaded layers land in sprites[50], sprites[51] and sprites[52].
               GameCanvas.sprites[layer + 50] = sprite;
               GameCanvas.sprites[layer + 50].reset(palette);
            }
         }
      }

   }

   /**
    * Runs the filter screen as three phases in selectPhase: 0 edits the filter rows and starts a
    * search, 1 steps progressStep on a timer as a scan animation, 2 waits and then routes on
    * matchCount. A queued message takes the frame first, and key code 18 requests the pause screen
    * before any phase runs.
    */
   static void updateMenuInput() {
      int key = GameCanvas.getKey();
      boolean moved = false;
      if (GameHelper.hasQueue()) {
         GameHelper.tickMovement();
      } else if (key == 18) {
         GameCanvas.exitRequested = true;
         MenuScreen.setPendingScreen(8);
      } else if (GameCanvas.selectPhase == 2) {
         // Phase 2: after 1500 accumulated ticks the phase resets to 0 so a later visit starts
         // fresh. No match asks for action 5, one match writes the culprit into matchList[0] and
         // opens subScreen 6, several open the list in subScreen 5 at index 0.
         GameCanvas.phaseTimer += GameCanvas.deltaTicks;
         if (GameCanvas.phaseTimer >= 1500) {
            GameCanvas.progressStep = 0;
            GameCanvas.selectPhase = 0;
            GameCanvas.phaseTimer = 0;
            if (GameCanvas.matchCount == 0) {
               requestAction(5);
               return;
            }

            if (GameCanvas.matchCount == 1) {
               GameCanvas.resultIndex = 0;
               GameCanvas.matchList[GameCanvas.resultIndex] = GameCanvas.culpritIndex;
               GameCanvas.subScreen = 6;
               setScreen(3);
               RouteScreen.showCursorAtSlot();
               return;
            }

            GameCanvas.resultIndex = 0;
            GameCanvas.subScreen = 5;
            setScreen(3);
            RouteScreen.showCursorAtSlot();
            return;
         }
      } else if (GameCanvas.selectPhase == 1) {
         // Phase 1 advances progressStep once per 300 ticks; on reaching 5, one step per filter
         // row, it stops the music and enters phase 2, so the scan takes about 1500 ticks.
         GameCanvas.phaseTimer += GameCanvas.deltaTicks;
         if (GameCanvas.phaseTimer >= 300) {
            GameCanvas.phaseTimer = 0;
            ++GameCanvas.progressStep;
            if (GameCanvas.progressStep >= 5) {
               MenuScreen.stopMusic();
               GameCanvas.progressStep = 0;
               GameCanvas.selectPhase = 2;
               return;
            }
         }
      } else if (GameCanvas.selectPhase == 0) {
         // Key codes 11, 5, 12, 4, 10 and 3 change a value or confirm; 19 leaves to screen 0; 8 or
         // 1 move up and 14 or 2 move down. Rows 0 to 4 are filters and row 5 is the confirm row.
         if (key != 11 && key != 5 && key != 12 && key != 4 && key != 10 && key != 3) {
            if (key == 19) {
               setScreen(0);
               GameCanvas.statusFlags = 0;
            } else if (key != 8 && key != 1) {
               if (key == 14 || key == 2) {
                  // Moving down skips rows whose value is -1. The loop stops at 5 at most, so from
                  // rows 0 to 4 the cursor can reach the confirm row; from row 5 the pre-increment
                  // gives 6, which wraps to row 0.
                  while (++GameCanvas.selectedRow < 5 && GameCanvas.filterValues[GameCanvas.selectedRow] == -1) {
                  }

                  if (GameCanvas.selectedRow > 5) {
                     GameCanvas.selectedRow = 0;
                  }

                  moved = true;
               }
            } else {
               // Moving up skips -1 rows too; stepping past row 0 gives -1, which wraps to the
               // confirm row 5.
               while (--GameCanvas.selectedRow >= 0 && GameCanvas.filterValues[GameCanvas.selectedRow] == -1) {
               }

               if (GameCanvas.selectedRow < 0) {
                  GameCanvas.selectedRow = 5;
               }

               moved = true;
            }
         } else if (GameCanvas.selectedRow < 5) {
            // Key codes 10 and 3 decrement; the other value keys increment.
            if (key != 10 && key != 3) {
               GameCanvas.filterValues[GameCanvas.selectedRow]++;
            } else {
               GameCanvas.filterValues[GameCanvas.selectedRow]--;
            }

            // Editing a row hides its previous match marker, since drawFilterScreen outlines only
            // entries of 0 or more.
            GameCanvas.filterMatches[GameCanvas.selectedRow] = -1;
            int maxValue = 0;
            // Each row cycles through 0..maxValue with 0 as unset: row 0 has 2 choices, row 2 has
            // 3, rows 1, 3 and 4 have 5.
            switch(GameCanvas.selectedRow) {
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
               maxValue = 5;
               break;
            case 4:
               maxValue = 5;
               break;
            default:
               break;
            }

            // Wraps in both directions: on row 0, 2 incremented to 3 becomes 0, and 0 decremented
            // to -1 becomes 2.
            if (GameCanvas.filterValues[GameCanvas.selectedRow] > maxValue) {
               GameCanvas.filterValues[GameCanvas.selectedRow] = 0;
            }

            if (GameCanvas.filterValues[GameCanvas.selectedRow] < 0) {
               GameCanvas.filterValues[GameCanvas.selectedRow] = (byte)maxValue;
            }
         } else if (GameCanvas.selectedRow == 5 && (key == 11 || key == 5)) {
            // A search needs no row left at 0; disabled rows (-1) pass this test, so only an
            // enabled but unset row blocks it and text 245 is shown instead.
            boolean allSet = true;

            for(int row = 0; row < 5; ++row) {
               if (GameCanvas.filterValues[row] == 0) {
                  allSet = false;
               }
            }

            if (allSet) {
               GameCanvas.showMessageId(1, 14);
               // setCount is the number of rows with a chosen value; fewer chosen filters lead to
               // more suspects shown below.
               int setCount = 0;

               for(int row = 0; row < 5; ++row) {
                  if (GameCanvas.filterValues[row] > 0) {
                     ++setCount;
                  }
               }

               // filterMatches is primed per row: -2 disabled, -1 unset, 0 set. Rows the culprit
               // satisfies are raised to 1 below, and drawFilterScreen outlines 0 and 1 in two
               // colours when showMatches is 1. The loop runs to filterMatches.length, so
               // filterValues must be at least that long.
               for(int row = 0; row < GameCanvas.filterMatches.length; ++row) {
                  if (GameCanvas.filterValues[row] == -1) {
                     GameCanvas.filterMatches[row] = -2;
                  } else if (GameCanvas.filterValues[row] == 0) {
                     GameCanvas.filterMatches[row] = -1;
                  } else {
                     GameCanvas.filterMatches[row] = 0;
                  }
               }

               int profileCount = GameCanvas.profiles.length;
               GameCanvas.matchCount = 0;
               GameCanvas.warrantIssued = false;

               // matchList is first filled with the identity order for every profile, then
               // overwritten from the front with matching indices; it must hold at least
               // profiles.length entries.
               for(int profile = 0; profile < profileCount; ++profile) {
                  GameCanvas.matchList[profile] = profile;
               }

               for(int profile = 0; profile < profileCount; ++profile) {
                  boolean matches = true;

                  for(int row = 0; row < 5; ++row) {
                     int value = -1;
                     // Each profile column 0 to 4 stores its value offset by a per-row base (481,
                     // 485, 492, 497, 504); subtracting it gives a number comparable with the
                     // row's choice. If column 1 holds 487, value is 2 and matches filterValues[1]
                     // == 2.
                     switch(row) {
                     case 0:
                        value = GameCanvas.profiles[profile][row] - 481;
                        break;
                     case 1:
                        value = GameCanvas.profiles[profile][row] - 485;
                        break;
                     case 2:
                        value = GameCanvas.profiles[profile][row] - 492;
                        break;
                     case 3:
                        value = GameCanvas.profiles[profile][row] - 497;
                        break;
                     case 4:
                        value = GameCanvas.profiles[profile][row] - 504;
                        break;
                     default:
                        break;
                     }

                     // Unset (0) and disabled (-1) rows never exclude a profile; only rows with a
                     // chosen value must agree.
                     if (GameCanvas.filterValues[row] > 0 && GameCanvas.filterValues[row] != value) {
                        matches = false;
                     }

                     // Records which chosen rows the culprit's own profile satisfies, whether or
                     // not that profile matched overall.
                     if (profile == GameCanvas.culpritIndex && GameCanvas.filterValues[row] == value) {
                        GameCanvas.filterMatches[row] = 1;
                     }
                  }

                  // Profile 19 becomes a candidate only in case 10, the same case in which
                  // initNewGame forces culpritIndex to 19.
                  if (matches && (profile != 19 || GameCanvas.caseCount == 10)) {
                     GameCanvas.matchList[GameCanvas.matchCount] = profile;
                     ++GameCanvas.matchCount;
                  }
               }

               int pickCount = 0;
               // With several candidates the culprit must be among them, or the search ends with
               // no match. Otherwise the count shown depends on how many filters were chosen and
               // is drawn with the case seed, so the same search in the same case gives the same
               // count: more than 3 filters shows only the culprit, 3 gives 2 plus nextRandom(0,
               // 2), 2 gives 5 plus, fewer gives 9 plus.
               if (GameCanvas.matchCount > 1) {
                  boolean culpritListed = false;

                  for(int index = 0; index < GameCanvas.matchCount; ++index) {
                     if (GameCanvas.matchList[index] == GameCanvas.culpritIndex) {
                        culpritListed = true;
                     }
                  }

                  if (!culpritListed) {
                     GameCanvas.matchCount = 0;
                  } else {
                     GameCanvas.setSeed((long)GameCanvas.gameSeed);
                     if (setCount > 3) {
                        pickCount = 1;
                        GameCanvas.matchCount = 1;
                        GameCanvas.matchList[0] = GameCanvas.culpritIndex;
                     } else if (setCount == 3) {
                        pickCount = 2 + GameCanvas.nextRandom(0, 2);
                     } else if (setCount == 2) {
                        pickCount = 5 + GameCanvas.nextRandom(0, 2);
                     } else {
                        pickCount = 9 + GameCanvas.nextRandom(0, 2);
                     }

                     if (pickCount > 1) {
                        // The count is capped at the candidates available; pickCount 10 with 6
                        // matches becomes 6.
                        if (pickCount > GameCanvas.matchCount) {
                           pickCount = GameCanvas.matchCount;
                        }

                        // After the shuffle, the first pickCount entries form the shown subset.
                        GameCanvas.shuffle(GameCanvas.matchList, GameCanvas.matchCount);
                        int[] picked = new int[pickCount];
                        boolean hasCulprit = false;

                        for(int index = 0; index < pickCount; ++index) {
                           picked[index] = GameCanvas.matchList[index];
                           if (picked[index] == GameCanvas.culpritIndex) {
                              hasCulprit = true;
                           }
                        }

                        // the culprit always stays among the shown suspects
                        if (!hasCulprit) {
                           // Overwrites one random position, so the shown count stays pickCount.
                           picked[GameCanvas.nextRandom(0, pickCount)] = GameCanvas.culpritIndex;
                        }

                        GameHelper.copyInts(picked, 0, GameCanvas.matchList, 0, pickCount);
                     }

                     // Reseeds from the clock so later randomness is no longer tied to the case
                     // seed.
                     GameCanvas.setSeed(System.currentTimeMillis());
                  }
               }

               // A single candidate counts only if it is the culprit. pickCount carries the final
               // count because matchCount is replaced by it below, so a result without the culprit
               // ends at 0.
               if (GameCanvas.matchCount == 1) {
                  if (GameCanvas.matchList[0] != GameCanvas.culpritIndex) {
                     GameCanvas.matchCount = 0;
                  } else {
                     pickCount = 1;
                  }
               }

               // showMatches becomes 1 only when nothing matched, which lets drawFilterScreen draw
               // the per-row match outlines.
               GameCanvas.showMatches = 0;
               if (GameCanvas.matchCount == 0) {
                  GameCanvas.showMatches = 1;
                  GameCanvas.showMessageId(1, 12);
               }

               GameCanvas.matchCount = pickCount;
               GameCanvas.shownMatchCount = pickCount;
               // Starts the scan animation; routing to the result screens waits for phase 2 to
               // expire.
               GameCanvas.selectPhase = 1;
            } else {
               GameCanvas.showText(-1, GameCanvas.getText(245), 0, 5);
            }
         }

         // Animations advance every frame in phase 0, with or without a key.
         GameCanvas.cursorAnim.update(GameCanvas.deltaTicks);
         GameCanvas.confirmAnim.update(GameCanvas.deltaTicks);
         GameCanvas.arrowAnim.update(GameCanvas.deltaTicks);
         if (moved) {
            // Rows are 10 pixels apart from y 50, so row 2 puts the cursor at y 75; the confirm
            // animation plays 2 on the confirm row and 1 on filter rows.
            GameCanvas.cursorY = 50 + 10 * GameCanvas.selectedRow + 5;
            GameCanvas.cursorAnim.x = 80;
            GameCanvas.cursorAnim.y = GameCanvas.cursorY;
            GameCanvas.confirmAnim.play(GameCanvas.selectedRow == 5 ? 2 : 1, -1);
         }
      }

   }

   /**
    * Resolves clueIndex across two lists: indices below baseCount read clueTexts, the next
    * extraCount read extraTexts, anything beyond leaves selectedText null. With baseCount 3 and
    * extraCount 2, clueIndex 4 reads extraTexts[1]. The line table from wrapText at width 112 is
    * copied into a new array of exactly its length.
    */
   static void loadSelectedText() {
      GameCanvas.selectedText = null;
      if (GameCanvas.clueCount > 0) {
         if (GameCanvas.clueIndex < GameCanvas.baseCount) {
            GameCanvas.selectedText = GameCanvas.clueTexts[GameCanvas.clueIndex];
         } else if (GameCanvas.clueIndex < GameCanvas.baseCount + GameCanvas.extraCount) {
            GameCanvas.selectedText = GameCanvas.extraTexts[GameCanvas.clueIndex - GameCanvas.baseCount];
         }

         if (GameCanvas.selectedText != null) {
            GameCanvas.sprites[2].reset(1);
            short[] lines;
            GameCanvas.selectedLines = new short[(lines = GameCanvas.sprites[2].wrapText(GameCanvas.selectedText, 112)).length];
            GameHelper.copyShorts(lines, 0, GameCanvas.selectedLines, 0, GameCanvas.selectedLines.length);
         }
      }

   }

   /**
    * Draws the detail page for the chosen match (subScreen 6): portrait layers clipped into a
    * 30×35 box, caption, warrant stamp and a scrollable description. While a warrant is issued it
    * counts drawn frames in warrantTicks; past 10 it sets warrantShown, which update() on screen
    * 21 turns into a return to screen 0 and action 6.
    */
   static void drawInfoScreen() {
      GameCanvas.graphics.setColor(16777215);
      GameCanvas.fillArea(17, 42, 30, 35);
      GameCanvas.setClipArea(17, 42, 30, 35);
      if (!GameCanvas.portraitHidden) {
         if (GameCanvas.portraitBase != null) {
            // All three layers share the anchor (32, 77) and draw base, hair, extra in that order,
            // so later layers cover earlier ones.
            GameCanvas.portraitBase.x = 32;
            GameCanvas.portraitBase.y = 77;
            GameCanvas.portraitBase.draw();
         }

         if (GameCanvas.portraitHair != null) {
            GameCanvas.portraitHair.x = 32;
            GameCanvas.portraitHair.y = 77;
            GameCanvas.portraitHair.draw();
         }

         if (GameCanvas.portraitExtra != null) {
            GameCanvas.portraitExtra.x = 32;
            GameCanvas.portraitExtra.y = 77;
            GameCanvas.portraitExtra.draw();
         }
      } else {
         GameCanvas.portraitPlaceholder.draw();
      }

      drawPanelFrame();

      // Any exception from drawing the caption is swallowed so the rest of the page still draws.
      try {
         GameHelper.drawWrapped(2, 1, GameCanvas.portraitCaption, 52, 59, 6, 74);
      } catch (Exception e) {
      }

      if (GameCanvas.warrantIssued) {
         GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 14, 70, 66, 0, 0, 0);
         ++GameCanvas.warrantTicks;
         if (GameCanvas.warrantTicks > 10) {
            GameCanvas.warrantShown = true;
         }
      }

      GameCanvas.graphics.setColor(1121578);
      GameCanvas.fillArea(7, 79, 114, 36);
      GameCanvas.sprites[2].reset(1);
      GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 21, 9, 97, 0, 0, 0);
      GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 20, 119, 97, 0, 0, 0);
      // Four times scrollOffset is passed as the text offset; scrollOffset 2 gives 8.
      int offset = GameCanvas.scrollOffset << 2;
      GameCanvas.sprites[2].drawText(GameCanvas.graphics, GameCanvas.descriptionText, GameCanvas.textLines, 64, 97, offset, 4, 3, -1);
      GameCanvas.scrollAnim.draw();
      GameHelper.drawIcon(2, 0, GameCanvas.getText(114), 64, 119, 3);
   }

   /**
    * Turns pendingAction into an achievement unlock plus a message text. noticeCount is raised up
    * front and lowered again in the default branch, so ids without a case leave it unchanged but
    * still set redraw bit 1 and move noticeAnim. Cases 51, 52 and 53 all unlock bit 51 with
    * different texts, and case 8 also unlocks bit 21.
    */
   private static void flushPendingAction() {
      int textId = -1;
      ++GameCanvas.noticeCount;
      GameCanvas.noticeAnim.x = 113;
      GameCanvas.noticeAnim.y = 122;
      GameCanvas.redrawFlags |= 1;
      // In the default branch pendingAction stays set, since only unlockAchievement clears it.
      switch(GameCanvas.pendingAction) {
      case 0:
         textId = 309;
         unlockAchievement(0);
         break;
      case 2:
         textId = 320;
         unlockAchievement(2);
         break;
      case 3:
         textId = 321;
         unlockAchievement(3);
         break;
      case 6:
         textId = 344;
         unlockAchievement(6);
         break;
      case 8:
         textId = 322;
         unlockAchievement(8);
         unlockAchievement(21);
         break;
      case 9:
         textId = 315;
         unlockAchievement(9);
         break;
      case 11:
         unlockAchievement(11);
         textId = 319;
         break;
      case 34:
         textId = 316;
         unlockAchievement(34);
         break;
      case 49:
         unlockAchievement(49);
         textId = 325;
         break;
      case 51:
         unlockAchievement(51);
         textId = 374;
         break;
      case 52:
         unlockAchievement(51);
         textId = 375;
         break;
      case 53:
         unlockAchievement(51);
         textId = 376;
         break;
      default:
         --GameCanvas.noticeCount;
         break;
      }

      // Only a recognised action shows text, built by formatText from the chosen text and
      // playerName.
      if (textId >= 0) {
         String message = GameCanvas.formatText(GameCanvas.getText(textId), GameCanvas.playerName);
         GameCanvas.showText(-1, message, 2, 4);
      }

   }

   /**
    * Draws the end-of-case tally (screen 11): heading, wrapped caseSummary, the first slotIndex
    * bonus rows with their costs, and the rank bar. The filled bar frame is clipped to tallyA
    * pixels from barX, which updateTimedPhase animates; at stageIndex 19 the full bar and text 172
    * are drawn instead. Stages 5 and 6 add extra text.
    */
   static void drawSubMenuScreen() {
      if (GameCanvas.fullRedraw) {
         drawMainMenu();
      }

      RouteScreen.drawHud();
      MenuScreen.clearScreen();
      GameCanvas.graphics.setColor(16759880);
      GameCanvas.fillArea(7, 16, 114, 10);
      GameHelper.drawIcon(2, 2, GameCanvas.getText(198), 64, 21, 3);
      drawSectionBackground(27);
      GameHelper.drawIcon(2, 5, GameCanvas.getText(90), 12, 31, 6);
      GameCanvas.sprites[2].drawText(GameCanvas.graphics, GameCanvas.caseSummary, GameCanvas.textLines, 12, 39, 0, 10, 20, -1);
      drawSectionBackground(72);
      GameHelper.drawIcon(2, 5, GameCanvas.getText(203), 12, 76, 6);
      GameHelper.drawIcon(2, 0, GameCanvas.getText(199), 8, 83, 20);
      GameHelper.drawIcon(2, 0, GameCanvas.getText(200), 8, 91, 20);
      GameHelper.drawIcon(2, 0, GameCanvas.getText(201), 8, 99, 20);

      // Rows are 8 pixels apart from y 83 and only the first slotIndex are listed, so rows appear
      // one at a time as updateTimedPhase advances slotIndex.
      for(int row = 0; row < GameCanvas.slotIndex; ++row) {
         GameHelper.drawIcon(2, 1, GameCanvas.bonusLabels[row], 99, 83 + (row << 3), 24);
         GameHelper.drawIcon(2, 4, "+" + GameCanvas.slotCosts[row], 101, 83 + (row << 3), 20);
      }

      // barX is the left edge of the bar frame when centred on x 64: half its width left of
      // centre.
      int barX = 64 - (GameCanvas.sprites[5].frameWidth(36) >> 1);
      if (GameCanvas.stageIndex == 19) {
         GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 35, 64, 113, 0, 0, 0);
         GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 36, 64, 113, 0, 0, 0);
         GameHelper.drawIcon(2, 1, GameCanvas.getText(172), 64, 109, 17);
      } else {
         GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 35, 64, 113, 0, 0, 0);
         // the filled bar is clipped to the current progress
         GameCanvas.setClipArea(barX, 0, GameCanvas.tallyA, 160);
         GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 36, 64, 113, 0, 0, 0);
         MenuScreen.clearScreen();
         GameHelper.drawIcon(2, 1, GameCanvas.getText(151), 64, 109, 17);
      }

      if (GameCanvas.stage == 5) {
         GameHelper.drawIcon(2, 1, GameCanvas.getText(194), barX + GameCanvas.sprites[5].frameWidth(36), 72, 24);
      }

      if (GameCanvas.stage == 6) {
         GameHelper.drawIcon(2, 0, "PRESS 5 TO CONTINUE", 64, 122, 3);
      }

      GameCanvas.fullRedraw = false;
      MenuScreen.clearScreen();
   }

   /**
    * Lists matchList entries four at a time in rows 10 pixels apart from y 67 with alternating
    * fills, highlighting resultIndex. The window keeps the highlight on the third visible row
    * while it can: with 7 results, index 3 gives first 1 and highlight at y 87, index 5 gives
    * first 3 at y 87, index 6 gives first 3 with the highlight on row 3.
    */
   static void drawResultScreen() {
      String title;
      // Title is text 124 for one shown match, otherwise the count followed by text 126.
      if (GameCanvas.shownMatchCount == 1) {
         title = GameCanvas.getText(124);
      } else {
         title = GameCanvas.shownMatchCount + " " + GameCanvas.getText(126);
      }

      GameHelper.drawIcon(2, 0, title, 64, 45, 17);

      for(int row = 0; row < 4; ++row) {
         if (row % 2 == 0) {
            GameCanvas.graphics.setColor(21189);
         } else {
            GameCanvas.graphics.setColor(29909);
         }

         GameCanvas.fillArea(7, 39 + row * 10 + 28, 114, 10);
      }

      if (GameCanvas.resultCount > 0) {
         GameCanvas.graphics.setColor(11911369);
         // The highlight row mirrors the window chosen below; the last branch places it at row 4 +
         // (resultIndex − resultCount), which is row 3 for the last entry.
         if (GameCanvas.resultCount <= 4 || GameCanvas.resultIndex <= 2) {
            GameCanvas.fillArea(7, 39 + GameCanvas.resultIndex * 10 + 28, 114, 10);
         } else if (GameCanvas.resultIndex <= GameCanvas.resultCount - 4 + 2) {
            GameCanvas.fillArea(7, 87, 114, 10);
         } else {
            GameCanvas.fillArea(7, 39 + (4 + (GameCanvas.resultIndex - GameCanvas.resultCount)) * 10 + 28, 114, 10);
         }
      }

      if (GameCanvas.resultCount > 0) {
         int first;
         if (GameCanvas.resultIndex > 2 && GameCanvas.resultCount > 4) {
            if (GameCanvas.resultIndex <= GameCanvas.resultCount - 4 + 2) {
               first = GameCanvas.resultIndex - 2;
            } else {
               first = GameCanvas.resultCount - 4;
            }
         } else {
            first = 0;
         }

         for(int row = 0; row < 4; ++row) {
            if (row < GameCanvas.resultCount) {
               // Names come from text 511 plus the profile index, the same scheme the warrant
               // message on screen 0 uses.
               GameHelper.drawIcon(2, 0, GameCanvas.getText(511 + GameCanvas.matchList[row + first]), 64, 39 + row * 10 + 28, 17);
            }
         }
      }

      GameCanvas.graphics.setColor(1121578);
      GameCanvas.fillArea(114, 67, 7, 40);
      // upPressed and downPressed, set by update() on screens 13 and 14, pick the frame one above
      // each arrow's normal frame.
      GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 10 + (GameCanvas.upPressed == 1 ? 1 : 0), 118, 67, 0, 0, 0);
      GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 11 + (GameCanvas.downPressed == 1 ? 1 : 0), 118, 105, 0, 0, 0);
      String hint = GameCanvas.getText(118);
      short[] lines = GameCanvas.sprites[2].wrapText(hint, 105);
      GameCanvas.sprites[2].drawText(GameCanvas.graphics, hint, lines, 64, 116, 0, 3, 3, -1);
   }

   /**
    * Redraws the bottom action bar only while redraw bit 1 is pending, then clears it. The label
    * is text, or text 29 + selectedAction when text is null and an action is selected. Three slots
    * are spaced iconWidth + 4 apart, starting so the middle slot sits at x 64.
    */
   static void drawHudText(String text, boolean animated) {
      if ((GameCanvas.redrawFlags & 1) != 0) {
         GameCanvas.redrawFlags &= ~1;
         GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 0, 64, 160, 0, 0, 0);
         // While a queued message cannot be skipped, slots 0 and 2 draw only their plain frames
         // and never the animated cursor.
         boolean locked = GameHelper.hasQueue() && !GameCanvas.messageSkippable;
         String label;
         if (text == null && GameCanvas.selectedAction != -1) {
            label = GameCanvas.getText(29 + GameCanvas.selectedAction);
         } else {
            label = text;
         }

         if (label != null) {
            GameHelper.drawIcon(2, 0, label, 64, 127, 3);
         }

         int iconWidth = GameCanvas.sprites[8].frameWidth(1);
         int x = 64 - (iconWidth + 4);

         for(int slot = 0; slot < 3; ++slot) {
            if (slot != 0 && slot != 2) {
               if (slot == 1) {
                  // Slot 1 shows frame 6 while fewer than 3 extras exist, frame 19 once a warrant
                  // is issued, else the animated cursor when selected or frame 4. The counter
                  // below it uses frame 20 + min(extraCount, 3).
                  if (GameCanvas.extraCount < 3) {
                     GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 6, x, 143, 0, 0, 0);
                  } else if (GameCanvas.warrantIssued) {
                     GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 19, x, 143, 0, 0, 0);
                  } else if (slot == GameCanvas.selectedAction && animated) {
                     GameCanvas.menuCursor.x = x;
                     GameCanvas.menuCursor.y = 143;
                     GameCanvas.menuCursor.draw();
                  } else {
                     GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 4, x, 143, 0, 0, 0);
                  }

                  byte shown = GameCanvas.extraCount < 3 ? GameCanvas.extraCount : (byte)3;
                  int counterY = 143 + GameCanvas.sprites[8].frameHeight(1);
                  GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 20 + shown, x + 1, counterY, 33, 0, 0);
               }
            } else if (isBitClear(slot) && !locked) {
               if (slot == GameCanvas.selectedAction && animated) {
                  GameCanvas.menuCursor.x = x;
                  GameCanvas.menuCursor.y = 143;
                  GameCanvas.menuCursor.draw();
               } else {
                  GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 1 + slot * 3, x, 143, 0, 0, 0);
               }
            } else {
               GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 1 + slot * 3, x, 143, 0, 0, 0);
            }

            x += iconWidth + 4;
         }
      }

   }

   /**
    * Drives the tally screen through stage: 1 pays out bonus slots one at a time and animates the
    * bar, 4 holds, 5 appears only after a rank-up below stageIndex 19, 6 waits for a key. Each
    * hold counts idleTicks, reset at every stage change: 600 ticks in stages 1 and 4, 750 in stage
    * 5.
    */
   static void updateTimedPhase() {
      GameCanvas.idleTicks += GameCanvas.deltaTicks;
      int key = GameCanvas.getKey();
      // Key codes 11, 19 or 5 skip ahead except in stage 4. In stage 6 they leave: without a
      // rank-up play restarts through resetGameState(1, false); with one stageIndex rises, capped
      // at 19, and screen 22 opens.
      if ((key == 11 || key == 19 || key == 5) && GameCanvas.stage != 4) {
         if (GameCanvas.stage == 6) {
            if (GameCanvas.tallyFlag == 0) {
               resetGameState(1, false);
            } else {
               if (GameCanvas.stageIndex < 19) {
                  ++GameCanvas.stageIndex;
                  GameCanvas.showMessageId(0, 20);
               }

               setScreen(22);
            }

            GameCanvas.refreshHud();
         } else if (GameCanvas.stage < 5) {
            // Skipping stage 1 pays every remaining slot at once. When menuMode is 1 the current
            // slot's cost was already added, so it is subtracted first and the loop adds it back;
            // slotIndex 2 with menuMode 1 removes slotCosts[1], then adds slotCosts[1] and
            // slotCosts[2].
            if (GameCanvas.stage == 1) {
               if (GameCanvas.menuMode == 1) {
                  GameCanvas.scoreTotal -= GameCanvas.slotCosts[GameCanvas.slotIndex - 1];
               }

               for(int slot = GameCanvas.slotIndex - 1; slot < 3; ++slot) {
                  addScore(GameCanvas.slotCosts[slot]);
               }

               int barWidth = GameCanvas.sprites[5].frameWidth(36);
               // Bar fill is progress inside the current rank: score minus the previous threshold,
               // over this threshold minus the previous one, with the previous taken as 0 at
               // stageIndex 0. Thresholds 200 and 500 with score 350 give 150 over 300. Reaching
               // the full bar width sets tallyFlag, marking a rank-up.
               int percent = GameHelper.ratioAsPercent(GameCanvas.scoreTotal - (GameCanvas.stageIndex == 0 ? 0 : GameCanvas.stageScores[GameCanvas.stageIndex - 1]), GameCanvas.stageScores[GameCanvas.stageIndex] - (GameCanvas.stageIndex == 0 ? 0 : GameCanvas.stageScores[GameCanvas.stageIndex - 1]));
               GameCanvas.tallyB = GameHelper.percentOf(barWidth, percent);
               if (GameCanvas.tallyB >= barWidth) {
                  GameCanvas.tallyB = barWidth;
                  GameCanvas.tallyFlag = 1;
               }

               GameCanvas.tallyA = GameCanvas.tallyB;
               GameCanvas.menuMode = 0;
               GameCanvas.slotIndex = 3;
               GameCanvas.stage = 4;
            }

            // Any skip before stage 5 lands in stage 4 with a fresh timer.
            GameCanvas.stage = 4;
            GameCanvas.idleTicks = 0;
         }
      }

      if (GameCanvas.stage == 1) {
         // The bar grows toward tallyB at barWidth/2100 per tick, computed with the width shifted
         // left 8 bits so the division keeps fractional precision, then passed through
         // scaleByTicks; overshoot is clamped to tallyB.
         if (GameCanvas.tallyA < GameCanvas.tallyB) {
            int barWidth = GameCanvas.sprites[5].frameWidth(36);
            int step = ((barWidth << 8) / 2100) * GameCanvas.deltaTicks;
            GameCanvas.tallyA += GameCanvas.scaleByTicks(step);
            if (GameCanvas.tallyA > GameCanvas.tallyB) {
               GameCanvas.tallyA = GameCanvas.tallyB;
            }

         } else {
            // Once the bar has caught up and 600 ticks pass, menuMode counts 1 then 2 per slot: at
            // 1 the slot's cost is added and the bar runs from the old to the new progress, at 2
            // the next slot is shown. After slot 3 the stage moves to 4.
            if (GameCanvas.idleTicks > 600) {
               GameCanvas.idleTicks = 0;
               ++GameCanvas.menuMode;
               if (GameCanvas.menuMode == 1) {
                  int barWidth = GameCanvas.sprites[5].frameWidth(36);
                  int progress = GameCanvas.scoreTotal - (GameCanvas.stageIndex == 0 ? 0 : GameCanvas.stageScores[GameCanvas.stageIndex - 1]);
                  int range = GameCanvas.stageScores[GameCanvas.stageIndex] - (GameCanvas.stageIndex == 0 ? 0 : GameCanvas.stageScores[GameCanvas.stageIndex - 1]);
                  int percent = GameHelper.ratioAsPercent(progress, range);
                  GameCanvas.tallyA = GameHelper.percentOf(barWidth, percent);
                  addScore(GameCanvas.slotCosts[GameCanvas.slotIndex - 1]);
                  progress = GameCanvas.scoreTotal - (GameCanvas.stageIndex == 0 ? 0 : GameCanvas.stageScores[GameCanvas.stageIndex - 1]);
                  percent = GameHelper.ratioAsPercent(progress, range);
                  GameCanvas.tallyB = GameHelper.percentOf(barWidth, percent);
                  if (GameCanvas.tallyB >= barWidth) {
                     GameCanvas.tallyB = barWidth;
                     GameCanvas.tallyFlag = 1;
                  }
               }

               if (GameCanvas.menuMode > 1) {
                  GameCanvas.menuMode = 0;
                  ++GameCanvas.slotIndex;
                  if (GameCanvas.slotIndex > 3) {
                     GameCanvas.slotIndex = 3;
                     GameCanvas.stage = 4;
                     GameCanvas.idleTicks = 0;
                     GameCanvas.showMessageId(0, 11);
                  }
               }
            }

         }
      } else if (GameCanvas.stage == 4) {
         if (GameCanvas.idleTicks > 600) {
            GameCanvas.stage = 5;
            GameCanvas.idleTicks = 0;
            // Without a rank-up, or at the top rank, stage 5 is skipped straight to 6.
            if (GameCanvas.tallyFlag == 0 || GameCanvas.stageIndex == 19) {
               GameCanvas.stage = 6;
            }

         }
      } else if (GameCanvas.stage == 5 && GameCanvas.idleTicks > 750) {
         GameCanvas.stage = 6;
         GameCanvas.idleTicks = 0;
      }

   }

   /**
    * Returns the run to the start of a case; with full true it also wipes what carries across
    * cases: case count, visited mask, routes, both achievement words, solved and perfect counts,
    * score, travel minutes and rank. It ends by setting nextState 11 and queuing screen 4 through
    * MenuScreen.
    */
   static void resetGameState(int mode, boolean full) {
      GameCanvas.screen = GameCanvas.defaultScreen;
      GameCanvas.resultFlag = 0;
      GameCanvas.needsRedraw = true;
      GameCanvas.timeLeft = 0;
      if (full) {
         GameCanvas.caseCount = 1;
         GameCanvas.travelFlag = 0;
         GameCanvas.visitedMask = 0;
         RouteScreen.resetRoutes();
      }

      GameCanvas.hintActive = false;
      GameCanvas.bonusCount = 0;
      GameCanvas.penaltyCount = 0;
      GameCanvas.actionCount = 0;
      if (full) {
         GameCanvas.lowFlags = 0;
         GameCanvas.highFlags = 0;
      }

      GameCanvas.pendingIndex = -1;
      GameCanvas.itemLimit = 8;
      GameCanvas.retryLimit = 3;
      if (full) {
         GameCanvas.casesSolved = 0;
         GameCanvas.perfectCases = 0;
         GameCanvas.scoreTotal = 0;
         GameCanvas.travelMinutes = 0;
         GameCanvas.stageIndex = 0;
      }

      GameCanvas.clueSlots = 4;
      GameCanvas.warningShown = 0;
      GameCanvas.foundCount = 0;
      GameCanvas.extraCount = 0;
      GameCanvas.baseCount = 0;
      GameCanvas.tutorialMode = 0;
      GameCanvas.noticeCount = 0;
      GameCanvas.menuEnabled = 1;
      GameCanvas.firstCase = false;
      GameCanvas.replayFlag = false;
      GameCanvas.freshStart = true;
      GameCanvas.screen = GameCanvas.defaultScreen;
      GameCanvas.bonusState = 0;
      GameCanvas.travelState = 0;
      GameCanvas.skipInit = false;
      // history buffer regions: clues start at 0, cities at 5, items at 15, suspects at 23
      GameCanvas.clueHistoryPos = 0;
      GameCanvas.cityHistoryPos = 5;
      GameCanvas.itemHistoryPos = 15;
      GameCanvas.suspectHistoryPos = 23;
      // Counts reset to 0 so initNewGame reads no history for the new run.
      GameCanvas.clueHistoryCount = 0;
      GameCanvas.cityHistoryCount = 0;
      GameCanvas.itemHistoryCount = 0;
      GameCanvas.suspectHistoryCount = 0;
      // startTime is a random whole number of hours, nextRandom(0, 168) times 3,600,000; render
      // takes it modulo 604,800,000 to get the day and hour shown.
      GameCanvas.startTime = GameCanvas.nextRandom(0, 168) * 3600000;
      GameCanvas.nextState = 11;
      GameCanvas.transitionMode = 1;
      MenuScreen.enterMode(1);
      MenuScreen.setPendingScreen(4);
   }

   /**
    * Draws the filter screen for each phase updateMenuInput runs. Phase 0 draws five rows 10
    * pixels apart from y 50, each with label, boxed value, selection highlight and optional match
    * outline, then the confirm control and footer. Phase 1 draws a growing bar and the name of the
    * row being scanned; phase 2 the result count over a full bar.
    */
   static void drawFilterScreen() {
      if (GameCanvas.selectPhase == 0 && GameCanvas.selectedRow < 5) {
         GameCanvas.cursorAnim.draw();
      }

      if (GameCanvas.selectPhase == 0) {
         // The loop runs rows 0 to 6: row 5 draws nothing of its own, row 6 draws the confirm
         // animation and text 127, highlighted when selectedRow is 5. Footer text 119 is redrawn
         // on every pass.
         for(int row = 0; row <= 6; ++row) {
            int y = 50 + row * 10;
            if (row < 5) {
               // Enabled rows (value 0 or more) get their label and an alternating fill; disabled
               // rows get a box with a flat fill and no label.
               if (GameCanvas.filterValues[row] >= 0) {
                  GameHelper.drawIcon(2, GameCanvas.selectedRow == row ? 1 : 0, GameCanvas.getText(GameCanvas.filterTextIds[row]), 41, y - 1, 24);
                  GameCanvas.graphics.setColor(0);
                  GameCanvas.outlineArea(50, y - 2, 60, 10);
                  int color = row % 2 == 0 ? 29909 : 21189;
                  GameCanvas.graphics.setColor(color);
                  GameCanvas.fillArea(51, y - 1, 59, 9);
               } else {
                  GameCanvas.graphics.setColor(0);
                  GameCanvas.outlineArea(50, y - 2, 60, 10);
                  GameCanvas.graphics.setColor(1121578);
                  GameCanvas.fillArea(51, y - 1, 59, 9);
               }
            }

            if (row == GameCanvas.selectedRow && row < 5) {
               GameCanvas.graphics.setColor(0);
               GameCanvas.outlineArea(50, y - 2, 60, 10);
               GameCanvas.graphics.setColor(11911369);
               GameCanvas.fillArea(51, y - 1, 59, 9);
            }

            if (row < 5) {
               // A chosen value shows text filterTextIds[row] + value; 0 shows text 123.
               if (GameCanvas.filterValues[row] > 0) {
                  GameHelper.drawIcon(2, GameCanvas.selectedRow == row ? 1 : 0, GameCanvas.getText(GameCanvas.filterTextIds[row] + GameCanvas.filterValues[row]), 80, y - 1, 17);
               } else if (GameCanvas.filterValues[row] == 0) {
                  GameHelper.drawIcon(2, GameCanvas.selectedRow == row ? 1 : 0, GameCanvas.getText(123), 80, y - 1, 17);
               }
            }

            // After a failed search, rows the culprit satisfies get one outline colour and the
            // other set rows another; entries of -1 and -2 get none.
            if (GameCanvas.showMatches == 1 && row < 5 && GameCanvas.filterMatches[row] >= 0) {
               int color = GameCanvas.filterMatches[row] == 1 ? 65280 : 16711680;
               GameCanvas.graphics.setColor(color);
               GameCanvas.outlineArea(51, y - 1, 59, 8);
            }

            if (row > 5) {
               GameCanvas.confirmAnim.draw();
               GameHelper.drawIcon(2, GameCanvas.selectedRow == 5 ? 1 : 0, GameCanvas.getText(127), 64, 106, 3);
            }

            GameHelper.drawIcon(2, 1, GameCanvas.getText(119), 64, 121, 3);
         }
      }

      if (GameCanvas.selectPhase == 1) {
         int barWidth;
         // Bar width is 18 per step up to 92: progressStep 0 gives 18, step 4 gives 90.
         if ((barWidth = 0 + (GameCanvas.progressStep + 1) * 18) >= 92) {
            barWidth = 92;
         }

         GameCanvas.graphics.setColor(0);
         GameCanvas.fillArea(18, 98, 92, 7);
         GameCanvas.graphics.setColor(29909);
         GameCanvas.fillArea(18, 98, barWidth, 7);
         // progressStep also indexes filterTextIds to name the row being scanned; it stays below 5
         // here because phase 1 ends when it reaches 5.
         GameHelper.drawIcon(2, 0, GameCanvas.getText(120) + " " + GameCanvas.getText(GameCanvas.filterTextIds[GameCanvas.progressStep]) + "...", 64, 85, 17);
         return;
      }

      if (GameCanvas.selectPhase == 2) {
         String result;
         // matchCount now holds the shown count stored at the end of the search.
         if (GameCanvas.matchCount == 1) {
            result = GameCanvas.getText(124);
         } else if (GameCanvas.matchCount == 0) {
            result = GameCanvas.getText(125);
         } else {
            result = GameCanvas.matchCount + " " + GameCanvas.getText(126);
         }

         GameHelper.drawIcon(2, 0, result, 64, 69, 17);
         GameHelper.drawIcon(2, 0, GameCanvas.getText(121), 64, 85, 17);
         GameCanvas.graphics.setColor(29909);
         GameCanvas.fillArea(18, 98, 92, 7);
      }

   }

   /**
    * Maps key codes in pairs to the action codes Minigame.handleKey takes, with 0 for any other
    * key. When the key was handled, minigameState 11 returns to screen 0 and 17 queues screen 6
    * with nextState 6.
    */
   static void updateMinigame() {
      int key = GameCanvas.getKey();
      int action;
      switch(key) {
      case 1:
      case 8:
         action = 21;
         break;
      case 2:
      case 14:
         action = 32;
         break;
      case 3:
      case 10:
         action = 23;
         break;
      case 4:
      case 12:
         action = 24;
         break;
      case 5:
      case 11:
      case 18:
         action = 25;
         break;
      case 19:
         action = 26;
         break;
      default:
         action = 0;
         break;
      }

      boolean handled;
      if ((handled = Minigame.handleKey(action)) && GameCanvas.minigameState == 11) {
         setScreen(0);
         return;
      }

      if (handled && GameCanvas.minigameState == 17) {
         GameCanvas.nextState = 6;
         MenuScreen.setPendingScreen(6);
         GameCanvas.showMessageId(0, 0);
      }

   }

   /**
    * Title is text 99 + titleIndex; index 0 also gets the MIDlet-Version application property
    * substituted through formatText.
    */
   static void updateTitleText() {
      GameCanvas.titleText = GameCanvas.getText(99 + GameCanvas.titleIndex);
      if (GameCanvas.titleIndex == 0) {
         GameCanvas.titleText = GameCanvas.formatText(GameCanvas.titleText, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
      }

   }

   /**
    * Draws a 116-pixel strip 4 pixels tall at y with a 2-pixel band in a second colour one pixel
    * below its top.
    */
   static void drawSoftKeyBar(int y) {
      GameCanvas.graphics.setColor(0);
      GameCanvas.fillArea(6, y, 116, 4);
      GameCanvas.graphics.setColor(13421772);
      GameCanvas.fillArea(6, y + 1, 116, 2);
   }

   /**
    * Per-frame logic dispatched on currentScreen: 0 main play view, 1 destination choice and
    * flight, 4 a location visit run by dialogState, 5 filter, 13 clue list, 14 result list, 21
    * match detail, 15 and 16 lists, 20 arrest prompt, 10 a one-frame case-end setup, 11 tally, 22
    * rank-up page, 27 minigame. After dispatch menuCursor advances, a notice keeps redraw bit 1
    * set, and a pending pause becomes the pause screen except on screen 1.
    */
   static void update() {
      // inputDelay is a one-shot countdown: -1 is idle, positive values count down by deltaTicks,
      // and on dropping below zero it is held at 0 for one frame so the == 0 branch below runs
      // exactly once before it returns to -1.
      if (GameCanvas.inputDelay >= 0) {
         if (GameCanvas.inputDelay == 0) {
            GameCanvas.inputDelay = -1;
         } else if ((GameCanvas.inputDelay -= GameCanvas.deltaTicks) < 0) {
            GameCanvas.inputDelay = 0;
         }
      }

      if (GameCanvas.currentScreen == 0) {
         if (GameCanvas.splashActive) {
            // The splash closes when the delay is idle or on any key code other than -1, 18 or 19,
            // then arms an 800-tick delay. When that delay reaches 0, messageSkippable is cleared
            // and, unless gameVars[353] is set, the cursor restarts on the selected action.
            if (GameCanvas.inputDelay < 0 || GameCanvas.getKey() != -1 && GameCanvas.getKey() != 18 && GameCanvas.getKey() != 19) {
               GameCanvas.splashActive = false;
               GameCanvas.inputDelay = 800;
            }
         } else if (GameCanvas.inputDelay >= 0) {
            if (GameCanvas.inputDelay == 0) {
               GameCanvas.messageSkippable = false;
               if (GameCanvas.gameVars[353] == 0) {
                  GameCanvas.statusFlags = 0;
                  GameCanvas.menuCursor.playFrom(0 + GameCanvas.selectedAction, 1, true);
               }
            }
         } else {
            if (GameCanvas.travelState > 0) {
               boolean finished;
               // travelState 99 finishes at once; any other positive value shows the banner at x 5
               // for 1000 ticks.
               if (GameCanvas.travelState == 99) {
                  finished = true;
               } else {
                  GameCanvas.bannerX = 5;
                  if ((GameCanvas.bannerTimer += GameCanvas.deltaTicks) > 1000) {
                     GameCanvas.bannerTimer = 0;
                     finished = true;
                  } else {
                     finished = false;
                  }
               }

               if (finished) {
                  // Unless bonusState is 99 the clock advances by 14,400,000, four hours at
                  // 3,600,000 per hour, and the top bar is flagged for redraw.
                  if (GameCanvas.bonusState != 99) {
                     GameHelper.advanceTime(14400000);
                     GameCanvas.redrawFlags |= 2;
                  }

                  GameCanvas.travelState = 0;
                  GameCanvas.bonusState = 0;
                  GameCanvas.statusFlags = 0;
                  // At the start stop the current location's bit joins visitedMask, and action 11
                  // fires once every bit below gameVars[37] is set: gameVars[37] of 3 needs a mask
                  // of at least 7. The assignment sits inside the condition, so it runs only when
                  // isAtStartStop() is true.
                  if (RouteScreen.isAtStartStop() && (GameCanvas.visitedMask |= 1 << GameCanvas.currentLocation) >= (1 << GameCanvas.gameVars[37]) - 1 && !isAchievementUnlocked(11)) {
                     requestAction(11);
                  }

                  if (!isAchievementUnlocked(3) && GameCanvas.extraCount >= 3) {
                     requestAction(3);
                  }

                  // Action 8 comes first: action 2 can only fire once bit 8 is unlocked.
                  if (!isAchievementUnlocked(8)) {
                     if (GameCanvas.travelFlag == 1) {
                        requestAction(8);
                     }
                  } else if (!isAchievementUnlocked(2) && GameCanvas.extraCount == 1) {
                     requestAction(2);
                  }

                  // The first arrival at a type-22 location in a case opens subScreen 1 of screen
                  // 3 and sets warningShown, which later gates moving and action 0.
                  if (GameCanvas.locationTypes[GameCanvas.currentLocation] == 22 && GameCanvas.warningShown == 0) {
                     GameCanvas.warningShown = 1;
                     GameCanvas.subScreen = 1;
                     setScreen(3);
                     RouteScreen.showCursorAtSlot();
                     GameHelper.clearInputs(604800000);
                     GameCanvas.showMessageId(1, 14);
                  }

                  GameCanvas.currentLocation = -1;
               }
            }

            // When tickMovement reports true and the last message was 465 a fresh case starts
            // through enterPlayMode; 464 only restores the default screen.
            boolean messageClosed = GameHelper.tickMovement();
            int key = GameCanvas.getKey();
            if (messageClosed && GameHelper.lastMessageId() == 465) {
               GameCanvas.screen = GameCanvas.defaultScreen;
               GameCanvas.extraCount = 0;
               GameCanvas.resultFlag = 1;
               GameCanvas.refreshHud();
               enterPlayMode();
            } else if (messageClosed && GameHelper.lastMessageId() == 464) {
               GameCanvas.screen = GameCanvas.defaultScreen;
               GameHelper.clearInputs(604800000);
            } else if (!GameHelper.hasQueue() && GameHelper.isTimePast(GameCanvas.deadline)) {
               GameCanvas.showText(465, GameCanvas.getText(463) + GameCanvas.formatText(GameCanvas.getText(465), GameCanvas.playerName), 0, 4);
            } else if (!GameHelper.hasQueue() && GameHelper.hasReminder(2) && GameHelper.isTimePast(GameCanvas.deadline - 86400000)) {
               GameCanvas.showText(467, GameCanvas.getText(463) + GameCanvas.formatText(GameCanvas.getText(467), GameCanvas.playerName), 0, 4);
               GameHelper.markReminder(3);
            } else if (!GameHelper.hasQueue() && GameHelper.hasReminder(1) && GameHelper.isTimePast(GameCanvas.deadline - 172800000)) {
               GameCanvas.showText(466, GameCanvas.getText(463) + GameCanvas.formatText(GameCanvas.getText(466), GameCanvas.playerName), 0, 4);
               GameHelper.markReminder(1);
            } else if (!GameHelper.hasQueue() && GameCanvas.gameVars[353] == 1) {
               GameCanvas.showMessageId(0, 9);
               GameCanvas.gameVars[353] = 0;
               GameCanvas.statusFlags = 0;
               MenuScreen.setSoftKeys(GameCanvas.menuEnabled == 1 ? 10 : -1, 9, false);
               GameCanvas.menuCursor.playFrom(0 + GameCanvas.selectedAction, 1, true);
            } else if (GameCanvas.travelState == 0 && GameCanvas.currentScreen != 18) {
               // Key code 11 or 5 on an idle view acts on selectedAction: 0 opens the notebook on
               // screen 1, blocked by message 324 until warningShown; 1 opens the filter once 3
               // extras exist and no warrant is out; 2 opens screen 3 at its last subScreen below
               // 4; a selected location starts a visit.
               if (GameHelper.isIdle() && (key == 11 || key == 5)) {
                  GameCanvas.menuCursor.play(-1, 1);
                  GameHelper.selectAction(GameCanvas.selectedAction);
                  if (GameCanvas.selectedAction == 0 && isBitClear(0)) {
                     if (GameCanvas.warningShown == 0) {
                        GameCanvas.showMessageBox(324, 0, 0);
                     } else {
                        GameCanvas.selectedAction = 0;
                        setScreen(1);
                        RouteScreen.openNotebook();
                     }
                  } else if (GameCanvas.selectedAction == 1) {
                     if (GameCanvas.extraCount < 3) {
                        GameCanvas.showText(-1, GameCanvas.getText(237), 0, 0);
                     } else if (GameCanvas.warrantIssued) {
                        GameCanvas.showText(-1, GameCanvas.formatText(GameCanvas.getText(238), GameCanvas.getText(511 + GameCanvas.culpritIndex)), 0, 0);
                     } else {
                        GameCanvas.subScreen = 4;
                        setScreen(3);
                        RouteScreen.showCursorAtSlot();
                     }
                  } else if (GameCanvas.selectedAction == 2 && isBitClear(2)) {
                     GameCanvas.showMessageId(1, 13);
                     GameCanvas.selectedAction = 2;
                     if (GameCanvas.subScreen >= 4) {
                        GameCanvas.subScreen = 0;
                     }

                     setScreen(3);
                     RouteScreen.showCursorAtSlot();
                  } else if (GameCanvas.selectedLocation != -1 && (!RouteScreen.isFinalStopActive() || GameCanvas.gameVars[58] != GameCanvas.selectedLocation || GameCanvas.warrantIssued) && GameCanvas.moveCooldown <= 0) {
                     // Before warningShown is set, only locations whose gameVars[39 + index] is 6
                     // can be entered; others are deselected and message 324 is shown.
                     if (GameCanvas.gameVars[39 + GameCanvas.selectedLocation] != 6 && GameCanvas.warningShown == 0) {
                        GameCanvas.currentLocation = GameCanvas.selectedLocation;
                        GameHelper.clearRoute();
                        GameCanvas.selectedLocation = -1;
                        GameCanvas.currentLocation = -1;
                        GameCanvas.showMessageBox(324, 0, 0);
                     } else {
                        if (GameCanvas.gameVars[39 + GameCanvas.selectedLocation] == 6 && GameCanvas.locationAnims[GameCanvas.selectedLocation].currentAnim == 0) {
                           GameCanvas.locationAnims[GameCanvas.selectedLocation].play(1, -1);
                        }

                        // Entering sets statusFlags bits 0 and 2, disabling HUD slots 0 and 2, and
                        // picks the first dialogState: a new dialog from nextDialog when the place
                        // has no dialog index but is visited, else 0.
                        GameCanvas.currentLocation = GameCanvas.selectedLocation;
                        GameCanvas.selectedAction = -1;
                        setScreen(4);
                        GameCanvas.cursorTarget = 113;
                        RouteScreen.moveCursor(113, 121);
                        setStatusFlag(0);
                        setStatusFlag(2);
                        if (RouteScreen.getDialogIndex(GameCanvas.currentLocation) < 0 && RouteScreen.isVisited(GameCanvas.currentLocation)) {
                           GameCanvas.dialogState = RouteScreen.nextDialog();
                        } else {
                           GameCanvas.dialogState = 0;
                        }
                     }
                  }

                  GameCanvas.menuCursor.play(GameCanvas.selectedAction, 1);
               } else if ((key == 11 || key == 5) && GameCanvas.pendingIndex > -1) {
                  GameCanvas.pendingIndex = -1;
                  GameCanvas.actionConfirmed = true;
               }

               if (key == 18 && (!GameHelper.hasQueue() || GameCanvas.messageSkippable)) {
                  GameCanvas.exitRequested = true;
                  MenuScreen.setPendingScreen(8);
               }

               // Key code 19 opens screen 3 only when slot 2 is enabled, the menu is on and no
               // unskippable message is queued.
               if (key == 19 && isBitClear(2) && GameCanvas.menuEnabled == 1 && (!GameHelper.hasQueue() || GameCanvas.messageSkippable)) {
                  if (GameCanvas.subScreen >= 4) {
                     GameCanvas.subScreen = 0;
                  }

                  setScreen(3);
                  RouteScreen.showCursorAtSlot();
               }
            }
         }

         // moveCooldown runs down on every screen-0 frame, including while messages are queued.
         if (GameCanvas.moveCooldown > 0) {
            GameCanvas.moveCooldown -= GameCanvas.deltaTicks;
         }

         GameHelper.updateEffects();
      } else if (GameCanvas.currentScreen == 1) {
         if (GameHelper.hasQueue()) {
            GameHelper.tickMovement();
         } else if (GameCanvas.flightStep == -1) {
            if (GameCanvas.tutorialMode != 0) {
               GameCanvas.tutorialMode = 0;
            } else {
               int key;
               // Key code 17 toggles the map; 19 closes an open map, or else leaves through
               // startFlight(false).
               if ((key = GameCanvas.getKey()) == 17) {
                  GameCanvas.mapVisible = !GameCanvas.mapVisible;
               } else if (key == 19) {
                  if (GameCanvas.mapVisible) {
                     GameCanvas.mapVisible = false;
                  } else {
                     GameCanvas.mapScale = 0;
                     RouteScreen.startFlight(false);
                  }
               } else if (key != 11 && key != 18 && key != 5) {
                  if (GameCanvas.tutorialMode == 0) {
                     if (key != 8 && key != 1) {
                        if (key == 14 || key == 2) {
                           // Down moves destinationIndex forward modulo the gameVars[34] choices,
                           // so 3 of 4 becomes 0. The slide starts one destination frame height
                           // away, shifted into 8-bit fixed point; with two or fewer choices,
                           // moving down from the last one slides the other way.
                           int direction = GameCanvas.gameVars[34] <= 2 && GameCanvas.destinationIndex >= GameCanvas.gameVars[34] - 1 ? -1 : 1;
                           GameCanvas.destinationIndex = (GameCanvas.destinationIndex + 1) % GameCanvas.gameVars[34];
                           GameCanvas.slideOffset = direction * GameCanvas.sprites[20].frameHeight(5) << 8;
                           RouteScreen.previewDestination();
                        }
                     } else {
                        int direction = GameCanvas.gameVars[34] <= 2 && GameCanvas.destinationIndex <= 0 ? 1 : -1;
                        // Up adds gameVars[34] before the modulo so index 0 wraps to the last
                        // choice instead of going negative.
                        GameCanvas.destinationIndex = (GameCanvas.destinationIndex - 1 + GameCanvas.gameVars[34]) % GameCanvas.gameVars[34];
                        GameCanvas.slideOffset = direction * GameCanvas.sprites[20].frameHeight(5) << 8;
                        RouteScreen.previewDestination();
                     }
                  }
               } else {
                  // Confirm: the current destination just runs startFlight(false); another
                  // destination costs flightHours at 3,600,000 per hour, adds travel minutes,
                  // starts flightStep at 0 and builds travelTimeText from timeLeft.
                  GameCanvas.mapVisible = false;
                  GameCanvas.mapScale = 0;
                  if (GameCanvas.destinationIndex == GameCanvas.currentDestination) {
                     RouteScreen.startFlight(false);
                  } else {
                     GameHelper.advanceTime((int)(RouteScreen.flightHours() * 3600000L));
                     GameCanvas.travelMinutes += 60 * GameCanvas.scaleByTicks(GameCanvas.flightDuration);
                     GameCanvas.flightStep = 0;
                     int remaining;
                     String timeText;
                     // Negative timeLeft shows nothing; up to one day shows whole hours, so
                     // 7,200,000 gives 2 with text 62 (61 only for exactly 1); longer shows days
                     // rounded up, so 90,000,000 gives 2.
                     if ((remaining = GameCanvas.timeLeft) < 0) {
                        timeText = "";
                     } else if (remaining <= 86400000) {
                        int hours = remaining / 3600000;
                        timeText = "" + hours + " " + GameCanvas.getText(hours == 1 ? 61 : 62);
                     } else {
                        int days = (remaining + 86400000 - 1) / 86400000;
                        timeText = "" + days + " " + GameCanvas.getText(63);
                     }

                     GameCanvas.travelTimeText = timeText;
                  }
               }

               if (GameCanvas.slideOffset > 0) {
                  // slideOffset eases to zero: each frame removes the larger of minSlideSpeed and
                  // 2·offset·deltaTicks/500, clamped so it never crosses zero. Offset 2560 with
                  // deltaTicks 50 removes 512 when minSlideSpeed is smaller.
                  int step = GameCanvas.minSlideSpeed > (GameCanvas.slideOffset << 1) * GameCanvas.deltaTicks / 500 ? GameCanvas.minSlideSpeed : (GameCanvas.slideOffset << 1) * GameCanvas.deltaTicks / 500;
                  GameCanvas.slideOffset = 0 > GameCanvas.slideOffset - step ? 0 : GameCanvas.slideOffset - step;
               } else if (GameCanvas.slideOffset < 0) {
                  int step = GameCanvas.minSlideSpeed > (-GameCanvas.slideOffset << 1) * GameCanvas.deltaTicks / 500 ? GameCanvas.minSlideSpeed : (-GameCanvas.slideOffset << 1) * GameCanvas.deltaTicks / 500;
                  GameCanvas.slideOffset = 0 < GameCanvas.slideOffset + step ? 0 : GameCanvas.slideOffset + step;
               }

               if (GameCanvas.mapVisible) {
                  // The map zoom eases toward 10 while shown and toward 0 while hidden, moving 10
                  // units per 1000 ticks. The min and max comparisons clamp the result at the
                  // bound.
                  GameCanvas.mapScale = 10 < GameCanvas.mapScale + 10 * GameCanvas.deltaTicks / 1000 ? 10 : GameCanvas.mapScale + 10 * GameCanvas.deltaTicks / 1000;
               } else {
                  GameCanvas.mapScale = 0 > GameCanvas.mapScale - 10 * GameCanvas.deltaTicks / 1000 ? 0 : GameCanvas.mapScale - 10 * GameCanvas.deltaTicks / 1000;
               }
            }
         } else {
            // The flight is advanced; once isFlying() is false, flightStep returns to -1 and play
            // goes back to screen 0.
            RouteScreen.updateFlight();
            if (!RouteScreen.isFlying()) {
               GameCanvas.flightStep = -1;
               setScreen(0);
            }
         }
      } else if (GameCanvas.currentScreen == 4) {
         // The visit runs on dialogState: 0 sets up the person animations and picks the next
         // state, 1 waits for the cursor at 113, 2 waits on a message, 7 decides how the visit
         // ends, 8 waits out a message, 3 passes to 9, 9 records the visit and returns to screen
         // 0, 4 plays the arrest, 6 ends an expired visit.
         if (GameCanvas.dialogState == 0) {
            GameCanvas.dialogState = 1;
            if (GameCanvas.personAnim != null) {
               GameCanvas.personAnim.play(GameCanvas.gameVars[65 + GameCanvas.selectedLocation], -1);
               GameCanvas.personHeadAnim.play(GameCanvas.gameVars[83 + GameCanvas.selectedLocation], -1);
               GameCanvas.personEyesAnim.play(GameCanvas.gameVars[131 + GameCanvas.selectedLocation], -1);
            }

            // Past the deadline outside the first case the visit goes to state 6; at the
            // gameVars[58] location a warrant leads to the arrest prompt on screen 20 and its
            // absence cancels the visit; elsewhere the next dialog is chosen.
            if (GameHelper.isTimePast(GameCanvas.deadline) && !GameCanvas.firstCase) {
               GameCanvas.nextDialogState = 6;
            } else if (GameCanvas.gameVars[58] == GameCanvas.selectedLocation) {
               if (GameCanvas.warrantIssued) {
                  GameCanvas.arrestChoice = 0;
                  GameCanvas.confirmTimer = 0;
                  // noticeAnim is created on first use here; flushPendingAction and render draw it
                  // without a null check.
                  if (GameCanvas.noticeAnim == null) {
                     GameCanvas.noticeAnim = new Animation(GameCanvas.sprites[16], 113, 122);
                  }

                  GameCanvas.noticeAnim.play(0, -1);
                  GameCanvas.noticeAnim.x = 113;
                  GameCanvas.noticeAnim.y = 122;
                  GameCanvas.arrestText = MenuScreen.applyGender(GameCanvas.getText(241), GameCanvas.profiles[GameCanvas.culpritIndex][0]) + GameCanvas.getText(511 + GameCanvas.culpritIndex) + MenuScreen.applyGender(GameCanvas.getText(242), GameCanvas.profiles[GameCanvas.culpritIndex][0]);
                  GameCanvas.sprites[1].reset(0);
                  short[] lines;
                  // The arrest text wraps at 86 pixels and its line table is copied into an array
                  // of exactly its length.
                  GameCanvas.arrestLines = new short[(lines = GameCanvas.sprites[1].wrapText(GameCanvas.arrestText, 86)).length];
                  GameHelper.copyShorts(lines, 0, GameCanvas.arrestLines, 0, GameCanvas.arrestLines.length);
                  setScreen(20);
               } else {
                  GameCanvas.statusFlags = 0;
                  setScreen(0);
               }
            } else {
               GameCanvas.nextDialogState = RouteScreen.nextDialog();
            }
         } else if (GameCanvas.dialogState == 1) {
            // With no dialog index the state advances at once; otherwise moveCursor runs toward
            // 113 and the state advances when cursorTarget still reads 113 afterwards.
            if (RouteScreen.getDialogIndex(GameCanvas.currentLocation) < 0) {
               GameCanvas.dialogState = GameCanvas.nextDialogState;
            } else {
               GameCanvas.cursorTarget = 113;
               RouteScreen.moveCursor(113, 121);
               if (GameCanvas.cursorTarget == 113) {
                  GameCanvas.dialogState = GameCanvas.nextDialogState;
               }
            }
         } else if (GameCanvas.dialogState == 2) {
            if (GameHelper.tickMovement()) {
               GameCanvas.cursorTarget = 113;
               GameCanvas.dialogState = 7;
            }
         } else if (GameCanvas.dialogState == 7) {
            GameCanvas.cursorTarget = 113;
            RouteScreen.moveCursor(113, 121);
            if (GameCanvas.cursorTarget == 113) {
               // A visited place on an unfinished route gets a 1000-tick move cooldown and returns
               // to screen 0. Otherwise the place type decides: 22 and 23 go to state 9, with 23
               // forcing travelState 99; 26 and 27 return at once; -1 or 25 go to 9; others wait
               // in state 3 with the continue soft key.
               if (!RouteScreen.isFinished() && RouteScreen.isVisited(GameCanvas.currentLocation)) {
                  GameCanvas.moveCooldown = 1000;
                  GameHelper.clearRoute();
                  GameHelper.updateEffects();
                  GameCanvas.statusFlags = 0;
                  setScreen(0);
               } else if (GameCanvas.locationTypes[GameCanvas.selectedLocation] > -1 && GameCanvas.locationTypes[GameCanvas.selectedLocation] != 25) {
                  switch(GameCanvas.locationTypes[GameCanvas.currentLocation]) {
                  case 22:
                     GameCanvas.dialogState = 9;
                     break;
                  case 23:
                     GameCanvas.travelState = 99;
                     GameCanvas.dialogState = 9;
                     break;
                  case 26:
                     GameCanvas.statusFlags = 0;
                     setScreen(0);
                     break;
                  case 27:
                     GameCanvas.statusFlags = 0;
                     setScreen(0);
                     break;
                  default:
                     GameCanvas.dialogState = 3;
                     MenuScreen.setSoftKeys(6, 9, false);
                     break;
                  }
               } else {
                  GameCanvas.dialogState = 9;
               }
            }
         } else if (GameCanvas.dialogState == 8) {
            if (GameHelper.tickMovement()) {
               GameCanvas.statusFlags = 0;
               setScreen(0);
            }
         } else if (GameCanvas.dialogState == 9) {
            GameCanvas.moveCooldown = 1000;
            GameHelper.clearRoute();
            GameHelper.updateEffects();
            byte type = GameCanvas.locationTypes[GameCanvas.currentLocation];
            // Unvisited ordinary places only clear statusFlags; visited ones, forced travel and
            // types 22, 23, 26, 27 set travelState 99 so the arrival block on screen 0 runs next,
            // and bonusState becomes 99 unless it is 1, which skips the clock advance there.
            if (!RouteScreen.isVisited(GameCanvas.currentLocation) && GameCanvas.travelState != 99 && type != 22 && type != 27 && type != 23 && type != 26) {
               GameCanvas.statusFlags = 0;
            } else {
               GameCanvas.travelState = 99;
               if (GameCanvas.bonusState != 1) {
                  GameCanvas.bonusState = 99;
               }
            }

            // Unless the route is finished, or a type-19 place under forced travel, the location's
            // bit is added to the current stop's visit mask, and only when hasSaveSlot() allows
            // it.
            if (!RouteScreen.isFinished() && (type != 19 || GameCanvas.travelState != 99)) {
               int location = GameCanvas.currentLocation;
               if (GameCanvas.hasSaveSlot()) {
                  GameCanvas.visitMasks[GameCanvas.currentStop] |= 1 << location;
               }
            }

            setScreen(0);
         } else if (GameCanvas.dialogState == 3) {
            GameCanvas.dialogState = 9;
         } else if (GameCanvas.dialogState == 4) {
            // State 4: the first time tickMovement reports true, text 362 is shown; after that,
            // key code 18, 5 or 11 while tickMovement reports true ends the case on screen 10.
            GameCanvas.arrestAnim.update(GameCanvas.deltaTicks);
            int key = GameCanvas.getKey();
            if (!GameCanvas.arrestAnnounced && GameHelper.tickMovement()) {
               GameCanvas.arrestAnnounced = true;
               GameHelper.resetEffects();
               GameCanvas.showText(-1, GameCanvas.getText(362), 0, 5);
            }

            if (GameCanvas.arrestAnnounced && GameHelper.tickMovement() && (key == 18 || key == 5 || key == 11)) {
               GameCanvas.caseRunning = false;
               setScreen(10);
            }
         } else if (GameCanvas.dialogState == 6) {
            GameHelper.resetEffects();
            GameCanvas.statusFlags = 0;
            setScreen(0);
         }
      } else if (GameCanvas.currentScreen == 5) {
         RouteScreen.updateList();
         updateMenuInput();
      } else if (GameCanvas.currentScreen == 13) {
         RouteScreen.updateList();
         GameCanvas.textAnchor.update(GameCanvas.deltaTicks);
         int key = GameCanvas.getKey();
         if (GameHelper.hasQueue()) {
            GameHelper.tickMovement();
         } else {
            GameCanvas.upPressed = 0;
            GameCanvas.downPressed = 0;
            if (key != 14 && key != 2) {
               if (key != 8 && key != 1) {
                  RouteScreen.handleListInput();
               } else {
                  // Clue list: up from 0 wraps to the last clue, or 0 for an empty list; down past
                  // the end wraps to 0. Text reloads only when the count is not 1, since one clue
                  // leaves clueIndex at 0.
                  if (--GameCanvas.clueIndex < 0) {
                     GameCanvas.clueIndex = GameCanvas.clueCount - 1 > 0 ? GameCanvas.clueCount - 1 : 0;
                  }

                  if (GameCanvas.clueCount != 1) {
                     loadSelectedText();
                  }

                  GameCanvas.upPressed = 1;
               }
            } else {
               if (++GameCanvas.clueIndex >= GameCanvas.clueCount) {
                  GameCanvas.clueIndex = 0;
               }

               if (GameCanvas.clueCount != 1) {
                  loadSelectedText();
               }

               GameCanvas.downPressed = 1;
            }
         }
      } else if (GameCanvas.currentScreen == 14) {
         RouteScreen.updateList();
         int key = GameCanvas.getKey();
         if (GameHelper.hasQueue()) {
            GameHelper.tickMovement();
         } else {
            GameCanvas.upPressed = 0;
            GameCanvas.downPressed = 0;
            // Result list: confirm opens the selected match in subScreen 6, 19 returns to the
            // filter in subScreen 4, up and down wrap like the clue list.
            if (key != 11 && key != 5) {
               if (key == 19) {
                  GameCanvas.subScreen = 4;
                  setScreen(3);
                  RouteScreen.showCursorAtSlot();
               } else if (key != 14 && key != 2) {
                  if (key == 8 || key == 1) {
                     if (--GameCanvas.resultIndex < 0) {
                        GameCanvas.resultIndex = GameCanvas.resultCount - 1 > 0 ? GameCanvas.resultCount - 1 : 0;
                     }

                     GameCanvas.upPressed = 1;
                  }
               } else {
                  if (++GameCanvas.resultIndex >= GameCanvas.resultCount) {
                     GameCanvas.resultIndex = 0;
                  }

                  GameCanvas.downPressed = 1;
               }
            } else {
               GameCanvas.subScreen = 6;
               setScreen(3);
               RouteScreen.showCursorAtSlot();
            }
         }
      } else if (GameCanvas.currentScreen == 21) {
         RouteScreen.updateList();
         // warrantShown, set by drawInfoScreen more than 10 frames after the warrant, returns to
         // screen 0 and fires action 6.
         if (GameCanvas.warrantShown) {
            setScreen(0);
            GameCanvas.statusFlags = 0;
            requestAction(6);
         }

         int key = GameCanvas.getKey();
         if (GameHelper.hasQueue()) {
            GameHelper.tickMovement();
         } else if (key == 18) {
            GameCanvas.exitRequested = true;
            MenuScreen.setPendingScreen(8);
         } else {
            if (key != 11 && key != 5) {
               // Back goes to the result list when more than one match was shown, else to the
               // filter.
               if (key == 19) {
                  if (GameCanvas.matchCount > 1) {
                     GameCanvas.subScreen = 5;
                     setScreen(3);
                     RouteScreen.showCursorAtSlot();
                  } else {
                     GameCanvas.subScreen = 4;
                     setScreen(3);
                     RouteScreen.showCursorAtSlot();
                  }
               } else if (key != 10 && key != 3) {
                  // Key codes 12 or 4 scroll forward and 10 or 3 back through scrollCount pages,
                  // wrapping at both ends.
                  if ((key == 12 || key == 4) && ++GameCanvas.scrollOffset > GameCanvas.scrollCount - 1) {
                     GameCanvas.scrollOffset = 0;
                  }
               } else if (--GameCanvas.scrollOffset < 0) {
                  GameCanvas.scrollOffset = GameCanvas.scrollCount - 1;
               }
            } else if (GameCanvas.matchList[GameCanvas.resultIndex] == GameCanvas.culpritIndex) {
               GameCanvas.showMessageId(1, 14);
               GameCanvas.warrantIssued = true;
               GameCanvas.warrantTicks = 0;
            } else {
               GameCanvas.showText(-1, "" + GameCanvas.getText(511 + GameCanvas.matchList[GameCanvas.resultIndex]) + " " + GameCanvas.getText(236), 0, 5);
            }

            GameCanvas.scrollAnim.update(GameCanvas.deltaTicks);
         }
      } else if (GameCanvas.currentScreen == 15) {
         RouteScreen.updateList();
         int key = GameCanvas.getKey();
         if (GameHelper.hasQueue()) {
            GameHelper.tickMovement();
         } else if (key == 18) {
            GameCanvas.exitRequested = true;
            MenuScreen.setPendingScreen(8);
         } else {
            RouteScreen.handleListInput();
         }
      } else if (GameCanvas.currentScreen == 16) {
         RouteScreen.updateList();
         if (GameHelper.hasQueue()) {
            GameHelper.tickMovement();
         } else if (GameCanvas.pageStep > 0) {
            // pageStep walks 1, 2, 3, 0, one step per frame, and list input waits until it is back
            // at 0.
            if (GameCanvas.pageStep == 1) {
               ++GameCanvas.pageStep;
            } else if (GameCanvas.pageStep == 2) {
               ++GameCanvas.pageStep;
            } else if (GameCanvas.pageStep == 3) {
               GameCanvas.pageStep = 0;
            }
         } else if (GameHelper.hasQueue()) {
            GameHelper.tickMovement();
         } else {
            RouteScreen.handleListInput();
         }
      } else if (GameCanvas.currentScreen == 20) {
         int key = GameCanvas.getKey();
         // After a confirm, confirmTimer runs 500 ticks, then screen 4 resumes with
         // nextDialogState 4. dialogState is still 1 from the visit, so state 1 moves to 4, and
         // render plays arrestAnim for 4000 ms from arrestStartTime.
         if (GameCanvas.confirmTimer > 0) {
            if ((GameCanvas.confirmTimer -= GameCanvas.deltaTicks) <= 0) {
               setScreen(4);
               GameCanvas.nextDialogState = 4;
               GameCanvas.arrestStartTime = System.currentTimeMillis();
               GameCanvas.showText(-1, GameCanvas.getText(459), 0, 5);
               GameCanvas.arrestAnnounced = false;
               GameCanvas.showMessageId(0, 18);
            }
         } else if (key != 11 && key != 5 && key != 18) {
            if (key != 8 && key != 1) {
               if (key == 14 || key == 2) {
                  // Up and down both toggle arrestChoice between 0 and 1.
                  GameCanvas.arrestChoice = GameCanvas.arrestChoice == 0 ? 1 : 0;
               }
            } else {
               GameCanvas.arrestChoice = GameCanvas.arrestChoice == 0 ? 1 : 0;
            }
         } else if (GameCanvas.arrestChoice == 0) {
            GameCanvas.showMessageId(1, 23);
            GameCanvas.confirmTimer = 500;
         } else {
            GameCanvas.statusFlags = 0;
            setScreen(0);
         }
      } else if (GameCanvas.currentScreen == 10) {
         // Screen 10 lasts one frame: it counts the case, with caseCount stopping at 21, clears
         // inputs and flags, sets the tally bar to the current score, builds the summary and bonus
         // rows, then switches to screen 11. statusFlags -1 sets every bit, so isBitClear is false
         // for all HUD slots.
         if (GameCanvas.caseCount <= 20) {
            ++GameCanvas.caseCount;
         }

         GameHelper.clearInputs(0);
         GameCanvas.bonusFlag = 1;
         GameCanvas.extraCount = 0;
         GameCanvas.gameVars[353] = 0;
         GameCanvas.resultFlag = 1;
         GameCanvas.freshStart = true;
         GameCanvas.refreshHud();
         setScreen(11);
         GameHelper.clearInputs(0);
         GameCanvas.gameVars[353] = 0;
         GameCanvas.statusFlags = -1;
         GameCanvas.stage = 1;
         GameCanvas.menuMode = 0;
         GameCanvas.tallyFlag = 0;
         GameCanvas.tallyA = 0;
         GameCanvas.tallyB = 0;
         // Both bar ends start at the current progress, so nothing animates until a slot is paid.
         GameCanvas.tallyB = GameCanvas.tallyA = GameHelper.percentOf(GameCanvas.sprites[5].frameWidth(36), GameHelper.ratioAsPercent(GameCanvas.scoreTotal - (GameCanvas.stageIndex == 0 ? 0 : GameCanvas.stageScores[GameCanvas.stageIndex - 1]), GameCanvas.stageScores[GameCanvas.stageIndex] - (GameCanvas.stageIndex == 0 ? 0 : GameCanvas.stageScores[GameCanvas.stageIndex - 1])));
         GameCanvas.tallyFlag = 0;
         GameCanvas.firstBonus = false;
         GameCanvas.secondBonus = false;
         GameCanvas.slotIndex = 1;
         GameCanvas.idleTicks = 0;
         GameCanvas.caseSummary = GameCanvas.formatText(GameCanvas.getText(301), GameCanvas.caseName);
         GameCanvas.sprites[2].reset(1);
         short[] lines;
         GameCanvas.textLines = new short[(lines = GameCanvas.sprites[2].wrapText(GameCanvas.caseSummary, 108)).length];
         GameHelper.copyShorts(lines, 0, GameCanvas.textLines, 0, GameCanvas.textLines.length);
         ++GameCanvas.casesSolved;
         if (GameCanvas.bonusFlag == 1) {
            GameCanvas.secondBonus = true;
            ++GameCanvas.perfectCases;
            GameCanvas.bonusFlag = 0;
            GameCanvas.firstBonus = true;
         }

         // Slots 0 and 1 are worth 100 only with their bonus flags, slot 2 always 100; their
         // labels use text 7 or 8 by the same flags.
         GameCanvas.slotCosts = new int[3];
         GameCanvas.slotCosts[0] = GameCanvas.firstBonus ? 100 : 0;
         GameCanvas.slotCosts[1] = GameCanvas.secondBonus ? 100 : 0;
         GameCanvas.slotCosts[2] = 100;
         String[] bonusTexts = GameCanvas.bonusLabels = new String[3];
         bonusTexts[0] = GameCanvas.firstBonus ? GameCanvas.getText(7) : GameCanvas.getText(8);
         GameCanvas.bonusLabels[1] = GameCanvas.secondBonus ? GameCanvas.getText(7) : GameCanvas.getText(8);
         // The third label is deadline minus startTime modulo one week (604,800,000), split into
         // days and hours: 100,800,000 gives 1 day and 4 hours.
         int remaining = (GameCanvas.deadline - GameCanvas.startTime) % 604800000;
         int days = remaining / 86400000;
         int hours = (remaining - days * 86400000) / 3600000;
         GameCanvas.bonusLabels[2] = days + " " + GameCanvas.getText(204) + " " + hours + " " + GameCanvas.getText(205);
         GameCanvas.dialogState = 0;
      } else if (GameCanvas.currentScreen == 11) {
         updateTimedPhase();
      } else if (GameCanvas.currentScreen == 22) {
         int key;
         if ((key = GameCanvas.getKey()) == 11 || key == 5) {
            resetGameState(1, false);
         }
      } else if (GameCanvas.currentScreen == 27) {
         updateMinigame();
      }

      GameCanvas.menuCursor.update(GameCanvas.deltaTicks);
      // While a notice is up and the splash is gone the bottom bar redraws every frame;
      // tickMovement reporting true clears the notice.
      if (!GameCanvas.splashActive && GameCanvas.noticeCount > 0) {
         GameCanvas.redrawFlags |= 1;
         if (GameHelper.tickMovement()) {
            GameCanvas.noticeCount = 0;
         }
      }

      // A pause request becomes the pause screen once, since exitRequested blocks repeats, and
      // screen 1 holds it back.
      if (GameCanvas.pauseRequested && !GameCanvas.exitRequested && GameCanvas.currentScreen != 1) {
         GameCanvas.exitRequested = true;
         MenuScreen.setPendingScreen(8);
      }

   }

   /**
    * Draws the frame for currentScreen, mirroring update(). Screens 0 and 4 share the map view
    * from drawMainMenu and the bottom bar; screens 5, 13, 14, 15, 16, 21 and 25 share a panel
    * drawn per subScreen with a dimmed overlay for messages; others draw their own page. The clock
    * bar, splash and notice come last so they sit on top.
    */
   static void render() {
      // A pause forces a full redraw and both bar bits so the whole view is repainted.
      if (GameCanvas.pauseRequested) {
         GameCanvas.fullRedraw = true;
         GameCanvas.redrawFlags |= 3;
      }

      if (GameCanvas.currentScreen == 0) {
         if (GameCanvas.firstFrame) {
            GameCanvas.redrawFlags |= 3;
            GameCanvas.firstFrame = false;
         }

         drawMainMenu();
         String label = null;
         if (GameCanvas.selectedLocation != -1) {
            // The gameVars[58] location shows an empty label while the final stop is active and no
            // warrant exists.
            if (RouteScreen.isFinalStopActive() && GameCanvas.gameVars[58] == GameCanvas.selectedLocation && !GameCanvas.warrantIssued) {
               label = "";
            } else {
               label = RouteScreen.getLocationName(GameCanvas.selectedLocation);
            }
         }

         drawHudText(label, true);
         if (GameCanvas.splashActive) {
            drawBanner(64, 66);
         } else {
            GameHelper.drawMessage();
         }

         if (GameCanvas.travelState == 1) {
            GameCanvas.graphics.setColor(29909);
            if (GameCanvas.bannerLines == null) {
               GameHelper.drawIcon(2, 1, GameCanvas.bannerText, GameCanvas.bannerX + 6, 111, 0);
               GameHelper.drawIcon(2, 5, GameCanvas.getText(141), GameCanvas.bannerX, 101, 0);
            } else {
               short lineCount = GameCanvas.bannerLines[0];
               int textX = GameCanvas.bannerX + 6;
               // Multi-line banners rise 14 pixels per extra line, less 3 for exactly 3 lines: 2
               // lines draw at y 101, 3 lines at y 90. bannerLines[0] holds the line count.
               int textY = 115 - ((lineCount - 1) * 14 - (lineCount == 3 ? 3 : 0));
               GameCanvas.sprites[2].drawText(GameCanvas.graphics, GameCanvas.bannerText, GameCanvas.bannerLines, textX, textY, 0, lineCount, 20, -1);
               GameHelper.drawIcon(2, 5, GameCanvas.getText(141), GameCanvas.bannerX, 114 - (lineCount - 1) * 14 - 7, 0);
            }
         }

         if (GameCanvas.bonusState == 1 && (GameCanvas.currentScreen == 0 || GameCanvas.currentScreen == 4)) {
            MenuScreen.clearScreen();
            // The icon sits left of the right-aligned text: its x is 128 minus the width
            // measureText left in Sprite.lastTextWidth, plus 45.
            String bonus = "+" + 4 + " " + GameCanvas.getText(66);
            GameCanvas.sprites[2].measureText(bonus.toUpperCase(), null);
            GameCanvas.sprites[20].drawFrame(GameCanvas.graphics, 9, 128 - Sprite.lastTextWidth + 45, 34, 0, 0, 0);
            GameHelper.drawIcon(2, 1, bonus, 128, 30, 24);
         }

         // bonusBannerTicks drops by one per render, so it counts drawn frames.
         if (GameCanvas.bonusBannerTicks > 0) {
            --GameCanvas.bonusBannerTicks;
            if (GameCanvas.currentScreen == 0 || GameCanvas.currentScreen == 4) {
               MenuScreen.clearScreen();
               String bonus = "+10 " + GameCanvas.getText(203);
               GameCanvas.sprites[2].measureText(bonus.toUpperCase(), null);
               GameCanvas.sprites[20].drawFrame(GameCanvas.graphics, 9, 128 - Sprite.lastTextWidth + 35, 49, 0, 0, 0);
               GameHelper.drawIcon(2, 1, bonus, 128, 45, 24);
            }
         }

         // The hint shows when idle outside the first case, or inside it once achievement 50 is
         // set.
         if ((!GameCanvas.firstCase || isAchievementUnlocked(50)) && GameHelper.isIdle()) {
            GameCanvas.hintAnim.draw();
            GameHelper.drawTutorialHint();
         }
      } else if (GameCanvas.currentScreen == 1) {
         GameCanvas.setClipArea(0, 11, 128, 149);
         GameCanvas.graphics.setColor(2663667);
         GameCanvas.fillArea(0, 11, 128, 149);
         // Screen 1 shows the map with routes and markers, the flight scene when not flying, or
         // while flying a panel with time text and progress.
         if (GameCanvas.mapVisible) {
            RouteScreen.drawMap();
            RouteScreen.drawRoutes();
            RouteScreen.drawMarkers();
         } else if (!RouteScreen.isFlying()) {
            RouteScreen.drawFlightScene();
            RouteScreen.drawRoutes();
         } else {
            GameHelper.drawIcon(1, 4, GameCanvas.travelTimeText, 64, 151, 3);
            GameHelper.drawPanel(10, 30, 108, 100, 8297961);
            if (GameCanvas.flightInfoLines != null) {
               GameCanvas.sprites[1].reset(0);
               GameCanvas.sprites[1].drawText(GameCanvas.graphics, GameCanvas.flightInfoText, GameCanvas.flightInfoLines, 64, 39, 0, 99, 17, -1);
            }

            // After arrival past step 21 the prompt blinks with bit 9 of frameCounter; before that
            // the bar fills 92·flightStep/20 pixels, so step 10 gives 46.
            if (GameCanvas.arrivalReady && GameCanvas.flightStep >= 21) {
               if ((GameCanvas.frameCounter & 0x200) != 0) {
                  GameHelper.drawIcon(2, 0, "PRESS 5 TO CONTINUE", 64, 113, 3);
               }
            } else {
               GameHelper.drawIcon(1, 4, GameCanvas.flightText, 64, 113, 3);
               int progress = GameCanvas.flightStep * 92 / 20;
               GameCanvas.graphics.setColor(0);
               GameCanvas.fillArea(18, 123, 92, 2);
               GameCanvas.graphics.setColor(16711680);
               GameCanvas.fillArea(18, 123, progress, 2);
               GameCanvas.graphics.setColor(16777215);
               GameCanvas.outlineArea(17, 122, 93, 3);
            }
         }
      } else if (GameCanvas.currentScreen == 4) {
         drawMainMenu();
         String label = null;
         // During the dialog (state 2, or state 1 heading to 2) the bar shows the dialog text; in
         // states 0 and below the place name with the same hiding rule as screen 0; otherwise no
         // label.
         if (GameCanvas.dialogState != 2 && (GameCanvas.dialogState != 1 || GameCanvas.nextDialogState != 2)) {
            if (GameCanvas.dialogState <= 0) {
               if (RouteScreen.isFinalStopActive() && GameCanvas.gameVars[58] == GameCanvas.selectedLocation && !GameCanvas.warrantIssued) {
                  label = "";
               } else {
                  label = RouteScreen.getLocationName(GameCanvas.selectedLocation);
               }
            }
         } else {
            label = RouteScreen.getDialogText(GameCanvas.selectedLocation);
         }

         drawHudText(label, false);
         if (GameCanvas.dialogState == 0) {
            if (GameCanvas.nextDialogState == 2) {
               RouteScreen.drawDialog(false);
            }
         } else if (GameCanvas.dialogState == 1 && GameCanvas.nextDialogState == 2) {
            RouteScreen.drawDialog(false);
         }

         if (GameCanvas.dialogState == 4) {
            // The arrest animation plays for 4000 ms of wall-clock time from arrestStartTime, then
            // the placeholder portrait or, once announced, noticeAnim.
            if (System.currentTimeMillis() - GameCanvas.arrestStartTime >= 4000L) {
               GameCanvas.resetClip(0);
               if (!GameCanvas.arrestAnnounced) {
                  GameCanvas.portraitPlaceholder.draw();
               } else {
                  GameCanvas.noticeAnim.draw();
               }
            } else {
               GameCanvas.arrestAnim.draw();
            }
         } else if (GameCanvas.dialogState != 2 && GameCanvas.dialogState != 7) {
            if (GameCanvas.dialogState == 8) {
               GameHelper.drawMessage();
            } else if (GameCanvas.dialogState != 9 && GameCanvas.dialogState == 3) {
               GameHelper.drawIcon(2, 0, "PRESS 5 TO CONTINUE", 64, 182, 3);
            }
         } else {
            RouteScreen.drawDialog(true);
         }
      } else if (GameCanvas.currentScreen != 5 && GameCanvas.currentScreen != 13 && GameCanvas.currentScreen != 14 && GameCanvas.currentScreen != 21 && GameCanvas.currentScreen != 25 && GameCanvas.currentScreen != 15 && GameCanvas.currentScreen != 16) {
         if (GameCanvas.currentScreen == 20) {
            drawMainMenu();
            drawHudText("", false);
            // confirmTimer 0 means the prompt is open; frames 29 − choice and 28 + choice swap as
            // arrestChoice toggles. During the countdown the screen flashes with bit 6 of
            // frameCounter.
            if (GameCanvas.confirmTimer == 0) {
               GameHelper.drawBox(1, 45, 2);
               GameCanvas.sprites[1].drawText(GameCanvas.graphics, GameCanvas.arrestText, GameCanvas.arrestLines, 14, 48, 0, 2, 20, -1);
               GameHelper.drawIcon(2, 0, GameCanvas.getText(243), 24, 72, 20);
               GameHelper.drawIcon(2, 0, GameCanvas.getText(244), 24, 84, 20);
               GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 29 - GameCanvas.arrestChoice, 17, 77, 0, 0, 0);
               GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 28 + GameCanvas.arrestChoice, 17, 89, 0, 0, 0);
               GameCanvas.noticeAnim.draw();
            } else if ((GameCanvas.frameCounter & 0x40) != 0) {
               GameCanvas.graphics.setColor(16777215);
               GameCanvas.fillArea(0, 0, 128, 160);
            }
         } else if (GameCanvas.currentScreen == 11) {
            drawSubMenuScreen();
         } else if (GameCanvas.currentScreen == 22) {
            RouteScreen.drawHud();
            GameHelper.drawIcon(2, 1, GameCanvas.getText(192), 64, 20, 17);
            GameHelper.drawIcon(2, 1, GameCanvas.getText(193) + "  " + GameCanvas.stageIndex + " :", 64, 40, 17);
            GameHelper.drawIcon(2, 1, GameCanvas.getText(152 + GameCanvas.stageIndex), 64, 55, 17);

            try {
               GameHelper.drawWrapped(2, 1, GameCanvas.getText(173), 64, 75, 17, 100);
            } catch (Exception e) {
            }

            MenuScreen.clearScreen();
            GameHelper.drawIcon(2, 0, "PRESS 5 TO CONTINUE", 64, 117, 3);
         } else if (GameCanvas.currentScreen == 27) {
            Minigame.draw(GameCanvas.graphics);
         }
      } else {
         if (GameCanvas.fullRedraw) {
            drawMainMenu();
         }

         RouteScreen.drawHud();
         // subScreen picks the page: 0 clues, 1 briefing, 2 rank and stats, 4 filter, 5 results, 6
         // match detail. Page 2 clips its bar to rankProgress the same way the tally screen clips
         // to tallyA.
         switch(GameCanvas.subScreen) {
         case 0:
            drawListItems();
            break;
         case 1:
            drawSectionBackground(40);
            GameHelper.drawIcon(2, 5, GameCanvas.getText(90), 13, 40, 20);
            GameCanvas.sprites[2].drawText(GameCanvas.graphics, GameCanvas.caseBriefing, GameCanvas.textLines, 9, 53, 0, 10, 20, -1);
            break;
         case 2:
            drawSectionBackground(75);
            GameHelper.drawIcon(2, 0, GameCanvas.getText(93), 15, 75, 20);
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 12, 15, 91, 0, 0, 0);
            GameHelper.drawIcon(2, 0, GameCanvas.getText(146) + " " + GameCanvas.casesSolved, 23, 86, 20);
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 38, 15, 100, 0, 0, 0);
            GameHelper.drawIcon(2, 0, GameCanvas.getText(147) + " " + GameCanvas.perfectCases, 23, 95, 20);
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 37, 15, 109, 0, 0, 0);
            GameHelper.drawIcon(2, 0, GameCanvas.getText(235) + MenuScreen.formatNumber(GameCanvas.travelMinutes), 23, 104, 20);
            GameHelper.drawIcon(2, 0, GameCanvas.getText(150) + " " + GameCanvas.stageIndex + "\n" + GameCanvas.getText(152 + GameCanvas.stageIndex), 20, 42, 20);
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 35, 64, 67, 0, 0, 0);
            int barX = 64 - (GameCanvas.sprites[5].frameWidth(36) >> 1);
            if (GameCanvas.stageIndex == 19) {
               GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 36, 64, 67, 0, 0, 0);
               GameHelper.drawIcon(2, 0, GameCanvas.getText(172), 64, 67, 3);
               break;
            }

            GameCanvas.setClipArea(barX, 0, GameCanvas.rankProgress, 160);
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 36, 64, 67, 0, 0, 0);
            drawPanelFrame();
            GameHelper.drawIcon(2, 0, GameCanvas.getText(151), 64, 67, 3);
            break;
         case 4:
            drawFilterScreen();
            break;
         case 5:
            drawResultScreen();
            break;
         case 6:
            drawInfoScreen();
            break;
         default:
            break;
         }

         // A queued message dims the whole 128×160 screen with overlayColor before the message
         // draws.
         if (GameHelper.hasQueue()) {
            GameCanvas.overlayColor = -1442840576;
            GameHelper.dimArea(GameCanvas.graphics, 0, 0, 128, 160);
            GameHelper.drawMessage();
         }

         GameCanvas.fullRedraw = false;
         MenuScreen.clearScreen();
      }

      if ((GameCanvas.redrawFlags & 2) != 0) {
         GameCanvas.redrawFlags &= ~2;
         GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 10, 64, 0, 0, 0, 0);
         GameHelper.drawIcon(2, 0, GameCanvas.labels[0], 2, 4, 6);
         // Clock: startTime modulo one week splits into day and hour; hour12 = (hour + 11) % 12 +
         // 1 maps 0 to 12 and 13 to 1, and hour < 12 picks the first of the two suffix texts.
         // languageMode 1 uses texts from 52 and 59 or 60, others from 1109 and 1116 or 1117.
         int weekTime = GameCanvas.startTime % 604800000;
         int day = weekTime / 86400000;
         int hour = (weekTime - day * 86400000) / 3600000;
         int hour12 = (hour + 11) % 12 + 1;
         GameHelper.drawIcon(2, 0, GameCanvas.languageMode == 1 ? GameCanvas.getText(day + 52) + ", " + hour12 + " " + GameCanvas.getText(hour < 12 ? 59 : 60) : GameCanvas.getText(day + 1109) + ", " + hour12 + " " + GameCanvas.getText(hour < 12 ? 1116 : 1117), 126, 4, 10);
      }

      if (GameCanvas.splashActive) {
         drawBanner(64, 66);
      }

      if (!GameCanvas.splashActive && GameCanvas.noticeCount > 0) {
         GameCanvas.messageSkippable = false;
         GameCanvas.resetClip(0);
         GameCanvas.noticeAnim.draw();
      }

   }

   /**
    * Switches currentScreen, forces a full redraw with both bar bits, and sets soft keys for the
    * new screen. Screen 0 with gameVars[353] equal to 1 falls through into the screen-22 case and
    * clears the soft keys. Entering screen 1 fires action 34 until it is unlocked. Screens without
    * a case keep their previous soft keys.
    */
   static void setScreen(int screenId) {
      GameCanvas.currentScreen = screenId;
      GameCanvas.fullRedraw = true;
      GameCanvas.redrawFlags |= 3;
      switch(GameCanvas.currentScreen) {
      case 0:
         if (GameCanvas.gameVars[353] != 1) {
            MenuScreen.setSoftKeys(10, 9, false);
            return;
         }
      case 22:
         MenuScreen.setSoftKeys(-1, -1, false);
         break;
      case 1:
         if (!isAchievementUnlocked(34)) {
            requestAction(34);
         }

         MenuScreen.setSoftKeys(2, 0, false);
         break;
      case 3:
      case 5:
      case 13:
      case 14:
      case 15:
      case 16:
      case 21:
         MenuScreen.setSoftKeys(2, 9, false);
         break;
      case 4:
         if (GameCanvas.dialogState == 3) {
            MenuScreen.setSoftKeys(6, 9, false);
         } else {
            MenuScreen.setSoftKeys(-1, -1, false);
         }
         break;
      case 11:
         if (GameCanvas.stage != 4 && GameCanvas.stage != 5) {
            MenuScreen.setSoftKeys(4, -1, false);
         } else {
            MenuScreen.setSoftKeys(6, -1, false);
         }
         break;
      case 20:
         MenuScreen.setSoftKeys(-1, 0, false);
      }

   }

   /**
    * Draws the map view: clips to the 128×111 area under the top bar, clears it, draws background
    * at (0, 11) with anchor 20 (Graphics.TOP | Graphics.LEFT), then refreshes sprites for layer 0
    * and each of sectionCount sections.
    */
   static void drawMainMenu() {
      GameCanvas.setClipArea(0, 11, 128, 111);
      GameCanvas.graphics.setColor(0);
      GameCanvas.fillArea(0, 11, 128, 111);
      Image map = GameCanvas.background;
      GameCanvas.graphics.drawImage(map, 0, 11, 20);
      RouteScreen.refreshSprites(true, 0);

      for(int section = 0; section < GameCanvas.sectionCount; ++section) {
         RouteScreen.refreshSprites(true, section + 1);
      }

      MenuScreen.clearScreen();
   }

   /**
    * Only sets the clip to the panel area from (6, 15); callers use it to widen the clip again
    * after drawing inside a smaller one.
    */
   static void drawPanelFrame() {
      GameCanvas.setClipArea(6, 15, 116, 179);
   }

   /**
    * Clue list page: three alternating rows from y 40, a scrolling window like drawResultScreen
    * but three rows tall, frame 37 for base clues and 38 for extras, then the selected text under
    * a bar at y 71 and the scroll arrows. Five clues at index 4 start the window at 2 with the
    * highlight on the third row at y 60.
    */
   static void drawListItems() {
      for(int row = 0; row < 3; ++row) {
         if (row % 2 == 0) {
            GameCanvas.graphics.setColor(21189);
         } else {
            GameCanvas.graphics.setColor(29909);
         }

         GameCanvas.fillArea(7, 39 + row * 10 + 1, 114, 10);
      }

      if (GameCanvas.clueCount > 0) {
         GameCanvas.graphics.setColor(11911369);
         if (GameCanvas.clueIndex <= 2 || GameCanvas.clueCount <= 3) {
            GameCanvas.fillArea(7, 39 + GameCanvas.clueIndex * 10 + 1, 114, 10);
         } else if (GameCanvas.clueIndex <= GameCanvas.clueCount - 3 + 2) {
            GameCanvas.fillArea(7, 60, 114, 10);
         } else {
            GameCanvas.fillArea(7, 39 + (3 + (GameCanvas.clueIndex - GameCanvas.clueCount)) * 10 + 1, 114, 10);
         }
      }

      if (GameCanvas.clueCount > 0) {
         int first;
         if (GameCanvas.clueIndex > 2 && GameCanvas.clueCount > 3) {
            if (GameCanvas.clueIndex <= GameCanvas.clueCount - 3 + 2) {
               first = GameCanvas.clueIndex - 2;
            } else {
               first = GameCanvas.clueCount - 3;
            }
         } else {
            first = 0;
         }

         for(int row = 0; row < 3; ++row) {
            if (first + row < GameCanvas.baseCount) {
               GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 37, 15, 39 + row * 10 + 5, 0, 0, 0);
               GameHelper.drawIcon(2, 1, GameCanvas.clueTitles[first + row], 24, 39 + row * 10 + 1, 20);
            } else if (first + row < GameCanvas.baseCount + GameCanvas.extraCount) {
               GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 38, 15, 39 + row * 10 + 5, 0, 0, 0);
               GameHelper.drawIcon(2, 1, GameCanvas.extraTitles[first + row - GameCanvas.baseCount], 24, 39 + row * 10 + 1, 20);
            }
         }
      }

      drawSoftKeyBar(71);
      if (GameCanvas.clueCount > 0 && GameCanvas.selectedText != null) {
         // Text starting with "/F" is not drawn as prose; labels[14 + pageIndex] is shown at
         // textAnchor instead.
         if (GameCanvas.selectedText.length() > 1 && GameCanvas.selectedText.charAt(0) == '/' && GameCanvas.selectedText.charAt(1) == 'F') {
            GameHelper.drawIcon(2, 0, GameCanvas.labels[14 + GameCanvas.pageIndex], GameCanvas.textAnchor.x, GameCanvas.textAnchor.y, 3);
         } else if (GameCanvas.clueIndex >= GameCanvas.baseCount + GameCanvas.extraCount) {
            GameHelper.drawIcon(2, 0, GameCanvas.getText(92), GameCanvas.textAnchor.x, GameCanvas.textAnchor.y, 3);
         } else {
            GameCanvas.sprites[2].drawText(GameCanvas.graphics, GameCanvas.selectedText, GameCanvas.selectedLines, 9, 75, 0, 8, 20, -1);
         }
      }

      GameCanvas.graphics.setColor(1121578);
      GameCanvas.fillArea(114, 39, 7, 31);
      GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 10, 117, 43, 0, 0, 0);
      GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 11, 117, 68, 0, 0, 0);
   }

   /**
    * Builds a new case unless skipInit is set: culpritIndex, a start city and a route of stops,
    * steered away from recent history in historyBuffer, then per-stop clue values, all drawn from
    * gameSeed. The clock, selection, subScreen and status flags are reset in either case,
    * including when skipInit keeps the old case.
    */
   static void initNewGame() {
      if (!GameCanvas.skipInit) {
         // A new seed per case; every seeded draw below derives from it.
         GameCanvas.gameSeed = GameCanvas.random.nextInt();
         GameCanvas.firstCase = GameCanvas.caseCount == 0;
         // Case 10 always uses profile 19, matching the filter rule that admits profile 19 only
         // then.
         if (GameCanvas.caseCount == 10) {
            GameCanvas.culpritIndex = 19;
         } else {
            // pick the culprit while avoiding the recently used ones
            int count = GameCanvas.suspectHistoryCount;
            // picks holds count recent culprits, read from offset 23 and stored minus 10, followed
            // by one slot for fillSeededBytes; the new culprit is that last byte plus 10.
            byte[] picks = new byte[count + 1];
            if (count > 0) {
               GameHelper.readByteAt(GameCanvas.historyBuffer, 23, picks, 0, count);
            }

            fillSeededBytes(-10, 9, picks, count, 1);
            int culprit = GameCanvas.culpritIndex = picks[picks.length - 1] + 10;
            GameCanvas.historyBuffer[GameCanvas.suspectHistoryPos] = (byte)(culprit - 10);
            // Ring over offsets 23 to 32: position 32 advances to 23, and the count stops at 10.
            GameCanvas.suspectHistoryPos = (GameCanvas.suspectHistoryPos + 1 - 23) % 10 + 23;
            GameCanvas.suspectHistoryCount = 10 < GameCanvas.suspectHistoryCount + 1 ? 10 : GameCanvas.suspectHistoryCount + 1;
         }

         GameHelper.clearInputs(0);
         GameCanvas.currentStop = -1;
         GameCanvas.previousStop = -1;
         GameCanvas.stopIndex = 0;
         GameCanvas.screen = GameCanvas.defaultScreen;

         // gameVars 0 to 35 are set to -1 before the board is set up.
         for(int index = 0; index <= 35; ++index) {
            GameCanvas.gameVars[index] = -1;
         }

         GameCanvas.loadAsset("/6");
         short[][] cityTable = null;
         short[][] countryTable = null;
         // The first case leaves both tables null; the hint below checks cityInfo for null before
         // reading it.
         if (!GameCanvas.firstCase) {
            cityTable = (short[][])GameCanvas.loadTable(0);
            countryTable = (short[][])GameCanvas.loadTable(1);
         }

         GameCanvas.initBoard();

         // All 72 cellStates start at -99.
         for(int index = 0; index < 72; ++index) {
            GameCanvas.cellStates[index] = -99;
         }

         int rowLimit = RouteScreen.getRowLimit();
         // excluded gathers recent start cities from offset 5 and recent stops from offset 0 not
         // already listed, plus one free slot. With 2 cities and 3 stops of which 1 repeats,
         // filled is 4 and the new start city is written to index 4.
         byte[] excluded = new byte[GameCanvas.clueHistoryCount + GameCanvas.cityHistoryCount + 1];
         if (GameCanvas.cityHistoryCount > 0) {
            GameHelper.readByteAt(GameCanvas.historyBuffer, 5, excluded, 0, GameCanvas.cityHistoryCount);
         }

         int filled = GameCanvas.cityHistoryCount;

         for(int recent = 0; recent < GameCanvas.clueHistoryCount; ++recent) {
            boolean seen = false;

            for(int index = 0; index < GameCanvas.cityHistoryCount; ++index) {
               if (GameCanvas.historyBuffer[recent + 0] == excluded[index]) {
                  seen = true;
                  break;
               }
            }

            if (!seen) {
               excluded[filled++] = GameCanvas.historyBuffer[recent + 0];
            }
         }

         fillSeededBytes(4, rowLimit, excluded, filled, 2);
         byte startCity = excluded[filled];
         GameCanvas.historyBuffer[GameCanvas.cityHistoryPos] = startCity;
         // City ring over offsets 5 to 14, count capped at 10.
         GameCanvas.cityHistoryPos = (GameCanvas.cityHistoryPos + 1 - 5) % 10 + 5;
         GameCanvas.cityHistoryCount = 10 < GameCanvas.cityHistoryCount + 1 ? 10 : GameCanvas.cityHistoryCount + 1;
         byte[] route;
         // tutorialMode 1 and 2 use fixed two-entry routes, 0 then 1 and 0 then 3, instead of
         // generating one.
         if (GameCanvas.tutorialMode == 1) {
            route = new byte[2];
            route[0] = 0;
            route[1] = 1;
         } else if (GameCanvas.tutorialMode == 2) {
            route = new byte[2];
            route[0] = 0;
            route[1] = 3;
         } else {
            int limit = RouteScreen.getRowLimit();
            // path starts with the recent stops, then startCity, then new stops from
            // fillSeededBytes; with clueHistoryCount 0, startCity is path[0] and stops fill from
            // index 1.
            byte[] path = new byte[6 + GameCanvas.clueHistoryCount];
            if (GameCanvas.clueHistoryCount > 0) {
               GameHelper.readByteAt(GameCanvas.historyBuffer, 0, path, 0, GameCanvas.clueHistoryCount);
            }

            int start = GameCanvas.clueHistoryCount + 1;
            path[GameCanvas.clueHistoryCount] = startCity;
            fillSeededBytes(4, limit, path, start, 1);

            // avoid two consecutive stops in the same country
            for(int step = start; step < path.length - 1; ++step) {
               short country = countryTable[cityTable[path[step - 1]][1]][4];

               // Each clash refills from this step on, at most three times as tries goes 127, 31,
               // 7, 1; a clash still left after that is kept.
               for(int tries = 127; country == countryTable[cityTable[path[step]][1]][4] && tries > 1; tries /= 4) {
                  fillSeededBytes(4, limit, path, step, 1);
               }
            }

            byte[] stops = new byte[6];
            // stops[1..5] take startCity and the four entries after it, and stops[0] is 0, so
            // every generated route begins with city 0.
            GameHelper.readByteAt(path, start - 1, stops, 1, stops.length - 1);
            stops[0] = 0;

            for(int index = 0; index < stops.length; ++index) {
               // Stop ids other than 0 go into the five-entry ring at offsets 0 to 4, which the
               // next case reads back.
               if (stops[index] != 0) {
                  GameCanvas.historyBuffer[GameCanvas.clueHistoryPos] = stops[index];
                  GameCanvas.clueHistoryPos = (GameCanvas.clueHistoryPos + 1) % 5;
                  GameCanvas.clueHistoryCount = 5 < GameCanvas.clueHistoryCount + 1 ? 5 : GameCanvas.clueHistoryCount + 1;
               }
            }

            route = stops;
         }

         GameCanvas.route = route;
         byte firstCity = route[1];
         short[] cityInfo = cityTable == null ? null : cityTable[GameCanvas.route[1]];
         short hint;
         // hintTextId uses the first city's own hint from column 11 only when that city is not yet
         // in visitedCities and the value is 0 or more; otherwise a random text from
         // nextRandom(387, 427).
         GameCanvas.hintTextId = (GameCanvas.visitedCities & 1L << firstCity) == 0L && cityInfo != null && (hint = cityInfo[11]) >= 0 ? (int)hint : GameCanvas.nextRandom(387, 427);
         GameCanvas.warningShown = 0;
         int stopCount = GameCanvas.route.length;
         // clueData has stopCount bytes per category; category c fills slots stopCount·c + 1 to
         // stopCount·c + stopCount − 1, so with 6 stops category 0 uses 1 to 5, category 1 uses 7
         // to 11, and slots 0, 6 and 12 stay 0.
         byte[] clueData = new byte[stopCount * 3];
         // Seeding with gameSeed makes the clue values repeat for the same case.
         GameCanvas.setSeed((long)GameCanvas.gameSeed);

         for(int category = 0; category < GameCanvas.categorySizes.length; ++category) {
            int fixed = 0;
            byte[] values;
            if (category == 0) {
               // Category 0 grows with caseCount: 3 values before case 2, 4 before case 4, 5
               // before case 8, then 6.
               values = new byte[GameCanvas.caseCount < 2 ? 3 : (GameCanvas.caseCount < 4 ? 4 : (GameCanvas.caseCount < 8 ? 5 : 6))];
            } else {
               values = new byte[GameCanvas.categorySizes[category]];
               // Category 1 fixes its first two values to 7 and 0; fillSeeded fills from index 2,
               // and the random fallback below never picks the fixed entries.
               if (category == 1) {
                  ++fixed;
                  values[0] = 7;
                  ++fixed;
                  values[1] = 0;
               }
            }

            GameCanvas.fillSeeded(0, values.length, values, fixed, -1);
            int next = fixed;

            for(int stop = 0; stop < stopCount - 1; ++stop) {
               int slot = 1 + stopCount * category + stop;
               // Stops take values in order; once they run out category 2 uses 3 and the others
               // reuse a random non-fixed value.
               if (next < values.length) {
                  clueData[slot] = values[next++];
               } else if (category == 2) {
                  clueData[slot] = 3;
               } else {
                  clueData[slot] = values[GameCanvas.nextRandom(fixed, values.length)];
               }
            }
         }

         GameCanvas.setSeed(System.currentTimeMillis());
         GameCanvas.clues = clueData;
         // visitMasks and routeMarks are sized to the route; routeMarks start at -99.
         GameCanvas.visitMasks = new short[GameCanvas.route.length];
         GameCanvas.routeMarks = new byte[GameCanvas.route.length];

         for(int index = 0; index < GameCanvas.routeMarks.length; ++index) {
            GameCanvas.routeMarks[index] = -99;
         }

         byte homeCity = GameCanvas.route[1];
         GameCanvas.visitedCities |= 1L << homeCity;

         for(int row = 0; row < 5; ++row) {
            // All five filter rows start disabled at -1, so updateMenuInput skips them until they
            // hold 0 or more.
            GameCanvas.filterValues[row] = -1;
         }

         GameCanvas.warrantIssued = false;
      }

      // Runs even with skipInit, so keeping an old case still resets the clock to startTime.
      GameCanvas.clockTime = GameCanvas.startTime;
      GameCanvas.selectedAction = -1;
      GameCanvas.subScreen = 1;
      GameCanvas.statusFlags = 0;
      GameCanvas.messageSkippable = false;
   }

   static void drawSectionBackground(int top) {
      GameCanvas.drawGradientPanel(top, 7, 114, 9, 2376806, 3829413, 2111311);
   }

   /**
    * Clears skipInit so initNewGame builds a new case, then queues screen 4 with nextState 6 and
    * transitionMode 2.
    */
   static void enterPlayMode() {
      GameCanvas.skipInit = false;
      GameCanvas.transitionMode = 2;
      GameCanvas.nextState = 6;
      MenuScreen.setPendingScreen(4);
   }

   /**
    * Same queuing as the end of resetGameState but keeps the case: failures in reloadData are
    * ignored, and skipInit true makes initNewGame keep the current case.
    */
   static void resetToTitle() {
      GameCanvas.pendingIndex = -1;
      GameCanvas.needsRedraw = true;

      try {
         GameCanvas.reloadData();
      } catch (Exception e) {
      }

      GameCanvas.screen = GameCanvas.defaultScreen;
      GameCanvas.bonusState = 0;
      GameCanvas.travelState = 0;
      GameCanvas.skipInit = true;
      GameCanvas.nextState = 11;
      GameCanvas.transitionMode = 1;
      MenuScreen.enterMode(1);
      MenuScreen.setPendingScreen(4);
   }

   /**
    * Fires at most one action by position: 0 at the start stop until unlocked, 9 where
    * hasSaveSlot() holds before the final stop, 51 at the final stop.
    */
   static void checkStateTransition() {
      if (RouteScreen.isAtStartStop()) {
         if (!isAchievementUnlocked(0)) {
            requestAction(0);
         }
      } else if (GameCanvas.hasSaveSlot() && !RouteScreen.isFinalStopActive()) {
         requestAction(9);
      } else if (RouteScreen.isFinalStopActive()) {
         requestAction(51);
      }
   }

   /**
    * Deterministic draw: seeds with gameSeed × salt, multiplied as int and wrapping on overflow
    * before widening to long, takes one value, then reseeds from the clock.
    */
   static int seededRandomInRange(int min, int max, int salt) {
      long seed = GameCanvas.gameSeed * salt;
      GameCanvas.setSeed(seed);
      int value = GameCanvas.nextRandom(min, max);
      GameCanvas.setSeed(System.currentTimeMillis());
      return value;
   }

   /**
    * True when the bit is 0 in statusFlags; setStatusFlag sets one bit, statusFlags 0 clears all
    * and -1 sets all.
    */
   static boolean isBitClear(int bit) {
      return (GameCanvas.statusFlags & 1 << bit) == 0;
   }

   /**
    * Always returns true; the unlock and message happen at once through flushPendingAction.
    */
   static boolean requestAction(int action) {
      GameCanvas.pendingAction = action;
      flushPendingAction();
      return true;
   }

   static void setStatusFlag(int bit) {
      GameCanvas.statusFlags |= 1 << bit;
   }

   /**
    * Salted form of fillSeeded with the same salting as seededRandomInRange: salt 1 for the
    * culprit and route stops, 2 for the start city.
    */
   static void fillSeededBytes(int min, int max, byte[] data, int count, int salt) {
      GameCanvas.fillSeeded(min, max, data, count, GameCanvas.gameSeed * salt);
   }
}
