/*
 * Builds each city's destination list, item placements and clue texts, runs the step-by-step
 * loading sequence between cities, and draws the travel HUD, destination chooser, header and item
 * sprites. State lives in static fields of GameCanvas, chiefly the byte array routeData, whose
 * fixed index bands hold the current city, the stop list, per-item sites, palettes and level
 * values. updateLoadingState is called repeatedly. Its phase 0 saves the chosen destination before
 * wiping routeData, phase 2 calls buildRouteTables, and later phases build sprites and animations
 * from the tables it filled. handleSelection later reads the "/L" and "/V" markers that
 * buildRouteTables puts at the front of item texts, and it also handles "/C" and "/R".
 */
import javax.microedition.lcdui.Graphics;

public final class RouteScreen {
   /**
    * Draws the shared HUD frame. The tabs and mode label appear only on screens 5, 13, 14, 15, 16
    * and 21, which are the screens openSelectedScreen switches to, and on screen 25.
    */
   static void drawHud() {
      MenuScreen.resetClip();
      GameController.drawHudText("", false);
      MenuScreen.resetClip();
      GameCanvas.sprites[5].drawModule(GameCanvas.screen, 1, 64, 71, 0, 0, 0);
      GameController.drawPanelFrame();
      if (GameCanvas.screenId == 5 || GameCanvas.screenId == 13 || GameCanvas.screenId == 14 || GameCanvas.screenId == 21 || GameCanvas.screenId == 25 || GameCanvas.screenId == 15 || GameCanvas.screenId == 16) {
         // Values 0 to 2 draw the three tabs. Any value of 4 or more skips the tabs and draws the
         // mode label instead.
         if (GameCanvas.selectedSlot < 4) {
            MenuScreen.resetClip();
            GameCanvas.screen.setColor(1121578);

            for(int slot = 0; slot < 3; ++slot) {
               if (slot != GameCanvas.selectedSlot) {
                  // Tabs sit 38 pixels apart from x 15, so slots 0, 1 and 2 start at 15, 53 and 91
                  // and centre at 27, 65 and 103. Each unselected tab gets a filled box and the
                  // odd module 2 + 2 * slot + 1, e.g. module 5 for slot 1.
                  int slotX = 15 + slot * 38;
                  GameCanvas.fillRect(slotX, 18, 24, 15);
                  GameCanvas.sprites[5].drawModule(GameCanvas.screen, 2 + (slot << 1) + 1, slotX + 12, 25, 0, 0, 0);
               }
            }

            // The selected tab gets module 40 behind it and the even module 2 + 2 * slot, e.g.
            // module 4 for slot 1. It is drawn at the same centre x that the cursor animation is
            // given.
            int x = 15 + GameCanvas.selectedSlot * 38 + 12;
            GameCanvas.sprites[5].drawModule(GameCanvas.screen, 40, x, 23, 0, 0, 0);
            GameCanvas.sprites[5].drawModule(GameCanvas.screen, 2 + (GameCanvas.selectedSlot << 1), x, 25, 0, 0, 0);
            GameCanvas.sprites[5].drawModule(GameCanvas.screen, 41, 64, 36, 0, 0, 0);
            // The caption under the tabs is text 86 + slot.
            GameHelper.drawLabel(4, 1, GameCanvas.getText(86 + GameCanvas.selectedSlot), 64, 39, 33);
            GameCanvas.cursorAnim.drawFrame();
            return;
         }

         // The label is text 134, 135 or 136 for mode 0, 1 or 2, and stays empty for any other
         // mode. Any exception from drawText is ignored so the rest of the HUD still draws.
         GameController.loadSprites(39);
         MenuScreen.resetClip();
         String mode = "";
         if (GameCanvas.mode == 0) {
            mode = GameCanvas.getText(134);
         } else if (GameCanvas.mode == 1) {
            mode = GameCanvas.getText(135);
         } else if (GameCanvas.mode == 2) {
            mode = GameCanvas.getText(136);
         }

         try {
            GameHelper.drawText(2, 1, mode, 34, 25, 3, 48);
         } catch (Exception e) {
         }

         GameCanvas.sprites[8].drawModule(GameCanvas.screen, 30, 84, 25, 0, 0, 0);
      }

   }

   /**
    * Draws up to five destination names around cursor, arrows while more stops lie above or below,
    * and the flight time to the stop under the cursor. The list and arrows are drawn only while
    * phase is -1, so they are hidden during a loading sequence.
    */
   static void drawDestinationChooser() {
      GameCanvas.setClip(0, 11, 128, 129);
      GameCanvas.screen.setColor(2663667);
      GameCanvas.fillRect(0, 11, 128, 129);
      GameCanvas.sprites[20].drawModule(GameCanvas.screen, 8, 64, 18, 0, 0, 0);
      GameHelper.drawLabel(2, 0, "Choose Your Destination", 64, 18, 3);
      GameCanvas.setClip(0, 25, 128, GameCanvas.sprites[20].getFrameHeight(1));
      GameCanvas.sprites[20].drawModule(GameCanvas.screen, 1, 64, 25, 0, 0, 0);
      if (GameCanvas.phase == -1) {
         if (GameCanvas.cursor > 0) {
            GameCanvas.sprites[20].drawModule(GameCanvas.screen, 3, 5, 53, 0, 0, 0);
            GameCanvas.sprites[20].drawModule(GameCanvas.screen, 3, 122, 53, 0, 0, 0);
         }

         // routeData[34] holds the stop count, so the down arrows show unless the cursor is on the
         // last stop.
         if (GameCanvas.cursor < GameCanvas.routeData[34] - 1) {
            GameCanvas.sprites[20].drawModule(GameCanvas.screen, 4, 5, 63, 0, 0, 0);
            GameCanvas.sprites[20].drawModule(GameCanvas.screen, 4, 122, 63, 0, 0, 0);
         }

         GameCanvas.setClip(12, 25, 102, 60);
         byte routeCount = GameCanvas.routeData[34];
         // At most five rows are shown, and y is the first row's top. Five rows give y = 55 - 2 *
         // 11 - 5 = 28, so the middle row starts at 50, inside the highlight box drawn from y 49.
         int max = routeCount <= 5 ? routeCount : 5;
         int y = 55 - (max >> 1) * 11 - 5;
         // first is the stop in the top row, max / 2 above the cursor. With more than two stops it
         // wraps, and adding 8 * routeCount keeps the remainder positive: six stops with cursor 0
         // give (-2 + 48) % 6 = 4.
         int first = GameCanvas.cursor - (max >> 1);
         if (routeCount > 2) {
            first = (first + (routeCount << 3)) % routeCount;
         }

         // visibleRows is 5 as set by initRoute, so the half-height is 2. rowShift becomes first +
         // 2 only when that is not above 0. It lowers the start index and moves the highlighted
         // row and the box by that many rows.
         int rowShift = 0 < first + (GameCanvas.visibleRows - 1 >> 1) ? 0 : first + (GameCanvas.visibleRows - 1 >> 1);
         int i = first - rowShift;
         // subCursor is a fixed-point scroll offset. Its integer part shifts every row while the
         // list scrolls, and the box is drawn only once it is back at 0.
         int offset = GameCanvas.fixedToInt(GameCanvas.subCursor);
         String routeName = null;

         for(int j = 0; j < max; ++j) {
            // For one or two stops there is no wrap, so an index before 0 or past the end leaves
            // its row blank. Two stops with cursor 0 give first -1, a blank top row, and stop 0
            // highlighted in the middle row.
            boolean inRange = i >= 0 && i < routeCount;
            if (inRange) {
               // texts[1..] hold the stop names written by buildRouteTables, in the same order as
               // the stop ids in routeData[1..].
               routeName = GameCanvas.texts[i + 1].toUpperCase();
            }

            if (inRange) {
               GameHelper.drawLabel(2, j - rowShift == max >> 1 ? 1 : 0, routeName, 64, y + 5 + offset - 1, 3);
            }

            ++i;
            if (routeCount > 2) {
               i %= routeCount;
            }

            y += 11;
         }

         MenuScreen.resetClip();
         if (GameCanvas.subCursor == 0) {
            GameCanvas.screen.setColor(14198800);
            GameCanvas.drawRect(12, 49 + rowShift * 11, 102, 11);
         }
      }

      GameCanvas.sprites[20].drawModule(GameCanvas.screen, 9, 64, 128, 0, 0, 0);
      // computeFlightHours also stores the distance in routeLength. The label says "hour" for
      // values of 1 or less and "hours" above that.
      int hours = computeFlightHours();
      String s3 = "Flight Time : " + hours + " " + (hours > 1 ? "hours" : "hour");
      GameHelper.drawLabel(2, 0, s3, 64, 128, 3);
   }

   /**
    * Switches to the screen for selectedSlot and prepares that screen's state. handleMenuKeys only
    * cycles through slots 0 to 2, and a slot value without a case does nothing.
    */
   private static void openSelectedScreen() {
      switch (GameCanvas.selectedSlot) {
         case 0:
            GameController.setScreen(13);
            // Screen 13 lists the route labels followed by the values, so its entry total is the
            // sum of both counters. Browsing starts at the first entry and page.
            GameCanvas.totalEntries = GameCanvas.routeLabelCount + GameCanvas.valueCount;
            GameCanvas.scrollOffset = 0;
            GameController.loadSelectedText();
            GameCanvas.selectedEntry = 0;
            GameCanvas.selectedLine = 0;
            GameCanvas.pageIndex = 0;
            // headAnim is created only once and reused on later visits.
            if (GameCanvas.headAnim == null) {
               GameCanvas.headAnim = new Animation(GameCanvas.sprites[5], 64, 106);
               GameCanvas.headAnim.play(2, -1);
            }

            GameController.requestAction(15);
            return;
         case 1:
            GameController.setScreen(15);
            // routeMode picks both the template (text 301 or 300) and the name that fills it. The
            // text is wrapped to 108 pixels and copied into a fresh textBuffer of the wrapped
            // result's length.
            if (GameCanvas.routeMode == 1) {
               GameCanvas.routeText = GameCanvas.formatText(GameCanvas.getText(301), GameCanvas.routeName);
            } else {
               GameCanvas.routeText = GameCanvas.formatText(GameCanvas.getText(300), GameCanvas.altName);
            }

            GameCanvas.sprites[1].setPalette(0);
            short[] routeLines = GameCanvas.sprites[2].wrapText(GameCanvas.routeText, 108);
            GameCanvas.textBuffer = new short[routeLines.length];
            GameHelper.copyShorts(routeLines, 0, GameCanvas.textBuffer, 0, GameCanvas.textBuffer.length);
            return;
         case 2:
            GameController.setScreen(16);
            GameCanvas.selectedEntry = 0;
            GameCanvas.selectedLine = 0;
            // scrollY is how far scrollBase still lies below the current threshold, clamped at 0.
            // Route index 19 skips the clamp and shows the slider at full frame width.
            GameCanvas.scrollY = GameCanvas.progressThresholds[GameCanvas.routeIndex] - GameCanvas.scrollBase;
            if (GameCanvas.routeIndex == 19) {
               GameCanvas.sliderMax = GameCanvas.sprites[5].getFrameWidth(36);
               return;
            }

            if (GameCanvas.scrollY < 0) {
               GameCanvas.scrollY = 0;
            }

            // scrollRange is the width of the current threshold band, or the first threshold
            // itself at index 0. The slider length is the progress inside that band scaled to the
            // frame width k, capped at k. For example, thresholds 100 and 250 with routeIndex 1
            // and scrollBase 175 pass a progress of 75 out of 150 to ratioAsPercent.
            if (GameCanvas.routeIndex == 0) {
               GameCanvas.scrollRange = GameCanvas.progressThresholds[GameCanvas.routeIndex];
            } else {
               GameCanvas.scrollRange = GameCanvas.progressThresholds[GameCanvas.routeIndex] - GameCanvas.progressThresholds[GameCanvas.routeIndex - 1];
            }

            int k = GameCanvas.sprites[5].getFrameWidth(36);
            if ((GameCanvas.sliderMax = GameHelper.percentOf(k, GameHelper.ratioAsPercent(GameCanvas.scrollBase - (GameCanvas.routeIndex == 0 ? 0 : GameCanvas.progressThresholds[GameCanvas.routeIndex - 1]), GameCanvas.scrollRange))) > k) {
               GameCanvas.sliderMax = k;
            }
            break;
         case 4:
            GameController.setScreen(5);
            GameCanvas.pendingAction = 0;
            GameCanvas.mode = 0;
            // Entering screen 5 costs 10 coins and never drops the total below zero. coinTarget is
            // then 55 + 10 * coins: 13 coins become 3 and give 85, which is also the scroll
            // animation's y.
            if (GameCanvas.coins >= 10) {
               GameCanvas.coins -= 10;
            } else {
               GameCanvas.coins = 0;
            }

            GameCanvas.coinDelta = 0;
            GameCanvas.flagA = 0;
            GameCanvas.flagB = 0;
            GameCanvas.flagC = 0;
            // orderList starts as the identity order over dataRows and is built only once.
            if (GameCanvas.orderList == null) {
               GameCanvas.orderList = new int[GameCanvas.dataRows.length];

               for(int i = 0; i < GameCanvas.orderList.length; ++i) {
                  GameCanvas.orderList[i] = i;
               }
            }

            GameCanvas.coinTarget = 50 + 10 * GameCanvas.coins + 5;
            GameCanvas.scrollAnim = new Animation(GameCanvas.sprites[5], 112, 143);
            GameCanvas.scrollAnim.play(8, -1);
            GameCanvas.scrollAnim.posX = 80;
            GameCanvas.scrollAnim.posY = GameCanvas.coinTarget;
            GameCanvas.leftAnim = new Animation(GameCanvas.sprites[5], 64, 106);
            GameCanvas.leftAnim.play(1, -1);
            GameCanvas.rightAnim = new Animation(GameCanvas.sprites[5], 64, 121);
            GameCanvas.rightAnim.play(1, -1);
            GameCanvas.bottomAnim = new Animation(GameCanvas.sprites[5], 64, 160);
            GameCanvas.bottomAnim.play(2, -1);
            // A lock flag of -1 for slot 0 is raised to 0. For each value whose type is positive,
            // a lock flag at or below 0 becomes 0, and flags above 0 are left alone.
            if (GameCanvas.lockFlags[0] == -1) {
               GameCanvas.lockFlags[0] = 0;
            }

            for(int i = 0; i < GameCanvas.valueCount; ++i) {
               if (GameCanvas.valueTypes[i] > 0 && GameCanvas.lockFlags[GameCanvas.valueTypes[i]] <= 0) {
                  GameCanvas.lockFlags[GameCanvas.valueTypes[i]] = 0;
               }
            }

            GameCanvas.itemCounts = new byte[5];

            for(int i = 0; i < GameCanvas.itemCounts.length; ++i) {
               GameCanvas.itemCounts[i] = 0;
            }

            GameController.requestAction(16);
            return;
         case 5:
            GameController.setScreen(14);
            GameCanvas.mode = 1;
            // The list length shown is the saved one, which is saved as the full dataRows length
            // the first time. Action 4 is requested only when the restored length lies between 2
            // and one less than the full size.
            GameCanvas.listLength = GameCanvas.dataRows.length;
            if (GameCanvas.savedListLength == -1) {
               GameCanvas.savedListLength = GameCanvas.listLength;
            }

            if ((GameCanvas.listLength = GameCanvas.savedListLength) > 1 && GameCanvas.listLength < GameCanvas.dataRows.length) {
               GameController.requestAction(4);
            }

            GameController.requestAction(17);
            return;
         case 6:
            GameController.setScreen(21);
            // currentRoute is the orderList entry at selectedOrder. Route 19 takes the last-route
            // branch below, which uses sprite 59 instead of loading pack /11.
            GameCanvas.isLastRoute = (GameCanvas.currentRoute = GameCanvas.orderList[GameCanvas.selectedOrder]) == 19;
            GameCanvas.isAltRoute = false;
            GameCanvas.extraMode = 0;
            GameCanvas.mode = 2;
            if (GameCanvas.bottomSprite == null) {
               GameCanvas.bottomSprite = new Animation(GameCanvas.sprites[5], 64, 119);
            }

            GameCanvas.bottomSprite.posX = 64;
            GameCanvas.bottomSprite.posY = 119;
            GameCanvas.bottomSprite.play(2, -1);
            GameCanvas.sprites[2].setPalette(1);
            // The status text joins the texts named by columns 5 and 6 of the route's data row,
            // fills in the number from column 0, and is then wrapped to 106 pixels.
            GameCanvas.statusMessage = MenuScreen.formatNumberText(GameCanvas.getText(GameCanvas.dataRows[GameCanvas.currentRoute][5]) + "\n" + GameCanvas.getText(GameCanvas.dataRows[GameCanvas.orderList[GameCanvas.selectedOrder]][6]), GameCanvas.dataRows[GameCanvas.orderList[GameCanvas.selectedOrder]][0]);
            short[] lines = GameCanvas.sprites[2].wrapText(GameCanvas.statusMessage, 106);
            GameCanvas.textBuffer = new short[lines.length];
            GameHelper.copyShorts(lines, 0, GameCanvas.textBuffer, 0, GameCanvas.textBuffer.length);
            GameCanvas.routeTitle = GameCanvas.getText(GameCanvas.orderList[GameCanvas.selectedOrder] + 511).toUpperCase();
            if (!GameCanvas.isLastRoute) {
               GameCanvas.loadPack("/11");
               GameController.drawSubMenu(GameCanvas.currentRoute, false);
               GameCanvas.refreshView();
               int route = GameCanvas.currentRoute;
               // Sprites 50, 51 and 53 may be null after the pack loads. Each one that is present
               // gets an animation playing the sequence from column 7, 9 or 13 of the route row.
               if (GameCanvas.sprites[50] != null) {
                  GameCanvas.anim50 = new Animation(GameCanvas.sprites[50], 32, 77);
                  GameCanvas.anim50.play(GameCanvas.dataRows[route][7], -1);
               }

               if (GameCanvas.sprites[51] != null) {
                  GameCanvas.anim51 = new Animation(GameCanvas.sprites[51], 32, 77);
                  GameCanvas.anim51.play(GameCanvas.dataRows[route][9], -1);
               }

               if (GameCanvas.sprites[53] != null) {
                  GameCanvas.anim53 = new Animation(GameCanvas.sprites[53], 32, 77);
                  GameCanvas.anim53.play(GameCanvas.dataRows[route][13], -1);
               }
            } else {
               if (GameCanvas.lastAnim == null) {
                  GameCanvas.lastAnim = new Animation(GameCanvas.sprites[59], 32, 77);
                  GameCanvas.lastAnim.play(0, -1, true);
               }

               GameCanvas.lastAnim.posX = 32;
               GameCanvas.lastAnim.posY = 77;
            }

            GameCanvas.scrollIndex = 0;
            // four wrapped lines per page
            int pages = lines[0] / 4;
            // The first entry of the wrapped result is split into pages, rounding up: 9 gives 2
            // full pages plus 1, so 3.
            GameCanvas.scrollPages = lines[0] % 4 == 0 ? pages : pages + 1;
            return;
         default:
            break;
      }

   }

   /**
    * True when routeIndexCurrent is the last index of routeList; in that case getNextStop returns
    * -1.
    */
   static boolean isAtLastStop() {
      return GameCanvas.routeIndexCurrent == GameCanvas.routeList.length - 1;
   }

   /**
    * visitFlags has 39 entries indexed by the id in routeData[0]. It is allocated on first use,
    * and every later call zeroes it in place.
    */
   static void clearVisitFlags() {
      if (GameCanvas.visitFlags == null) {
         GameCanvas.visitFlags = new short[39];
      }

      for(int i = 0; i < GameCanvas.visitFlags.length; ++i) {
         GameCanvas.visitFlags[i] = 0;
      }

   }

   /**
    * buildRouteTables adds this count to 12 to size the symbol array that covers the lines of the
    * second clue text.
    */
   private static int countEquals(String name) {
      int count = 0;
      int len = name.length();

      for(int i = 0; i < len; ++i) {
         if (name.charAt(i) == '=') {
            ++count;
         }
      }

      return count;
   }

   /**
    * Records once per current city whether name choice 0 (bit 1) or the other choice (bit 2) was
    * shown; if both route names are equal, both choices use bit 1. Setting a bit also draws framed
    * box 10 and starts statusTimer at 15.
    */
   private static void markItemFlag(int choice) {
      int flagBit = choice == 0 ? 1 : 2;
      if (GameCanvas.routeNames[0].equals(GameCanvas.routeNames[1])) {
         flagBit = 1;
      }

      // hasFlag returns false when visitFlags is null or the game is inactive, so in those cases
      // the box is shown again on every call.
      if (!hasFlag((short)flagBit)) {
         GameController.drawFramedBox(10);
         GameCanvas.statusTimer = 15;
         if (GameCanvas.visitFlags == null) {
            clearVisitFlags();
         }

         GameCanvas.visitFlags[GameCanvas.routeData[0]] |= flagBit;
      }

   }

   /**
    * Moves the three layered animations built by createSprites to the same point (x, 121), so
    * drawItemList draws them stacked.
    */
   static void setCursorPositions(int x, int unused) {
      GameCanvas.firstAnim.posX = x;
      GameCanvas.firstAnim.posY = 121;
      GameCanvas.secondAnim.posX = x;
      GameCanvas.secondAnim.posY = 121;
      GameCanvas.thirdAnim.posX = x;
      GameCanvas.thirdAnim.posY = 121;
   }

   /**
    * Advances the horizontal scroll of each line of the stop label under the cursor by one step
    * per call. drawHeader draws each line at 64 - lineOffsets[line] inside a 64-pixel clip, so the
    * offsets kept here control what it shows.
    */
   static void drawWrappedText() {
      String text = GameCanvas.texts[25 + GameCanvas.cursor];
      int start = 0;
      int line = 0;

      do {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }

         GameCanvas.sprites[1].measureText(text.substring(start, end), null);
         int w = Sprite.lastTextWidth;
         // Only lines wider than the 64-pixel window scroll. When an increment takes the offset
         // past the line's width it jumps to -64. A 100-pixel line moves left one pixel per call
         // until the offset reaches 101, then re-enters from x 128.
         if (w > 64) {
            ++GameCanvas.lineOffsets[line];
         }

         if (w < GameCanvas.lineOffsets[line]) {
            GameCanvas.lineOffsets[line] = -64;
         }

         // Lines are split at '\n'. The loop stops once start passes the last character, so a
         // trailing newline adds no empty line.
         start = end + 1;
         ++line;
      } while(start < text.length());

   }

   /**
    * Clears the entry and line selection and places the cursor animation on the selected tab's
    * centre, using the same x formula as drawHud. The animation is created once, playing sequence
    * 5. It then opens that tab's screen.
    */
   static void showCursorAtSlot() {
      GameCanvas.selectedEntry = 0;
      GameCanvas.selectedLine = 0;
      if (GameCanvas.cursorAnim == null) {
         GameCanvas.cursorAnim = new Animation(GameCanvas.sprites[5], 0, 0);
         GameCanvas.cursorAnim.play(5, -1);
      }

      GameCanvas.cursorAnim.posX = 15 + GameCanvas.selectedSlot * 38 + 12;
      GameCanvas.cursorAnim.posY = 23;
      openSelectedScreen();
   }

   /**
    * Per-item info texts start at texts[66]; buildRouteTables sets them to "" for each item it
    * keeps.
    */
   static String getInfoText(int index) {
      return GameCanvas.texts[index + 66];
   }

   /**
    * Grows from 14 at level 0 to 39 at level 12 and above. Levels 3 to 11 add 19 * (level - 2) /
    * 10 to 20 with integer division, so level 3 gives 21 and level 7 gives 29. buildRouteTables
    * uses this plus 5, capped at 39, as the size of its stop weight pool.
    */
   static int getRowLimit() {
      if (GameCanvas.level >= 12) {
         return 39;
      } else if (GameCanvas.level >= 3) {
         return 20 + 19 * (GameCanvas.level - 2) / 10;
      } else if (GameCanvas.level == 2) {
         return 20;
      } else {
         return GameCanvas.level == 1 ? 17 : 14;
      }
   }

   /**
    * Returns 1 when value equals none of the first count entries of list, else 0. handleSelection
    * relies on this to avoid filing the same note twice.
    */
   private static int isNewEntry(int count, String value, String[] list) {
      for(int i = 0; i < count; ++i) {
         if (list[i].equals(value)) {
            return 0;
         }
      }

      return 1;
   }

   /**
    * Runs one step of the loading sequence per call. It returns true only when idle (phase -1) or
    * when the sequence completes at phase 23. Phases without a case, such as 1, 6 and 15 to 21,
    * just advance the counter, which spreads the loading work over several calls.
    */
   static boolean updateLoadingState() {
      switch (GameCanvas.phase) {
         case -1:
            return true;
         case 0:
            MenuScreen.setSoftKeys(-1, -1, false);
            GameCanvas.loadingActive = true;
            GameCanvas.statusText = "LOADING...";
            GameCanvas.loadingText = GameCanvas.getText(49) + "\n" + MenuScreen.pickRandomString();
            GameCanvas.sprites[1].setPalette(0);
            short[] lines = GameCanvas.sprites[1].wrapText(GameCanvas.loadingText, 100);
            GameCanvas.loadedRows = new short[lines.length];
            GameHelper.copyShorts(lines, 0, GameCanvas.loadedRows, 0, GameCanvas.loadedRows.length);
            // The chosen stop's region value, info text and id must be read before
            // routeData[1..357] is wiped just below. The wipe leaves routeData[0] untouched.
            GameCanvas.destinationCode = GameCanvas.routeData[23 + GameCanvas.cursor];
            GameCanvas.infoText = GameCanvas.texts[14 + GameCanvas.cursor];
            GameCanvas.destinationId = GameCanvas.routeData[1 + GameCanvas.cursor];

            for(int page = 1; page < 358; ++page) {
               GameCanvas.routeData[page] = -99;
            }

            // Drops the sprites and animations tied to the old city: sprites 9, 12, 29, 68 to 91
            // and the item sprites 92 to 97, plus their animations and temp rows. System.gc then
            // asks the VM to reclaim them before the next packs load.
            GameCanvas.sprites[29] = null;
            GameCanvas.sprites[9] = null;
            GameCanvas.sprites[12] = null;
            GameCanvas.secondAnim = null;
            GameCanvas.firstAnim = null;

            for(int page = 0; page < 6; ++page) {
               GameCanvas.sprites[page + 92] = null;
               GameCanvas.animations[page] = null;
            }

            for(int page = 0; page < 24; ++page) {
               GameCanvas.sprites[page + 68] = null;
               GameCanvas.tempRows[page] = null;
            }

            GameCanvas.tempRow = null;
            System.gc();
            break;
         case 2:
            // Loads the destination's data. For any destination other than 0 it builds itemTable
            // from records of six shorts; destination 0 starts a new game instead.
            // buildRouteTables then reads itemTable, which is cleared again afterwards.
            GameCanvas.loadPack("/17");
            GameCanvas.loadedData = MenuScreen.loadData(GameCanvas.destinationId);
            GameCanvas.refreshView();
            if (GameCanvas.destinationId == 0) {
               GameCanvas.itemTable = null;
               GameController.initNewGame();
            } else {
               int count = MenuScreen.parseLevel(GameCanvas.loadedData, 4, new int[]{5, 7, 2, 3, 8, 1}, GameCanvas.tempShorts);
               GameCanvas.itemTable = new short[count * 6];
               GameHelper.copyShorts(GameCanvas.tempShorts, 0, GameCanvas.itemTable, 0, GameCanvas.itemTable.length);
            }

            buildRouteTables(GameCanvas.destinationId);
            GameCanvas.itemTable = null;
            break;
         case 3:
            GameCanvas.loadPackPart(1);
            break;
         case 4:
            GameCanvas.loadedMap = MenuScreen.loadMap(GameCanvas.loadedData, GameCanvas.itemRows, GameCanvas.tempShorts);
            GameCanvas.loadedData = null;
            break;
         case 5:
            MenuScreen.drawSplash();
            break;
         case 7:
            GameCanvas.loadPack("/11");
            break;
         case 8:
            // Phases 8, 9 and 11 build text sprites 9, 12 and 14, which createSprites in phase 13
            // wraps in animations, so this order must hold.
            GameCanvas.sprites[9] = createTextSprite(0);
            break;
         case 9:
            GameCanvas.sprites[11] = null;
            GameCanvas.sprites[12] = createTextSprite(1);
            break;
         case 11:
            GameCanvas.sprites[14] = createTextSprite(2);
            break;
         case 12:
            GameCanvas.refreshView();
            break;
         case 13:
            createSprites();
            break;
         case 14:
            // Item sprites are built from the itemRows that buildRouteTables filled in phase 2.
            buildItemSprites();
            break;
         case 22:
            // routeData[35] holds the city just left, as set by buildRouteTables. If that city is
            // on routeList at an index above 0, its itemFlags entry takes the current itemCount.
            int index = findRouteIndex(GameCanvas.routeData[35]);
            if (index > 0) {
               GameCanvas.itemFlags[index] = (byte)GameCanvas.itemCount;
            }
            break;
         case 23:
            // While loadingActive is still set, phase stays at 23 because this decrement cancels
            // the increment after the switch.
            if (GameCanvas.loadingActive) {
               GameCanvas.phase--;
               break;
            }

            // On completion the HUD is redrawn and finishScreen switches to screen 0. Phase then
            // returns to -1, and the loading texts and state are cleared.
            MenuScreen.endLoading(23);
            GameCanvas.drawHud();
            finishScreen(true);
            GameCanvas.phase = -1;
            GameCanvas.scrollLimitA = 16384;
            GameCanvas.scrollLimitB = 30976;
            GameCanvas.statusText = "";
            GameCanvas.loadingText = "";
            GameCanvas.loadedRows = null;
            GameCanvas.infoText = "";
            GameCanvas.loadingActive = false;
            return true;
         default:
            break;
      }

      GameCanvas.phase++;
      GameCanvas.elapsed += GameCanvas.elapsedStep;
      int stage;
      // From phase 21 on, loadingActive is cleared early only when the stage type is 5 or 11. In
      // that case the HUD is drawn, delayTimer is set to 3000 and pendingFlag is set; finishScreen
      // later turns pendingFlag into pendingHandled.
      if (GameCanvas.loadingActive && GameCanvas.phase >= 21 && ((stage = GameCanvas.getStageType()) == 5 || stage == 11)) {
         GameCanvas.loadingActive = false;
         GameController.drawHud();
         GameCanvas.drawHud();
         GameCanvas.delayTimer = 3000;
         GameCanvas.pendingFlag = true;
      }

      return false;
   }

   /**
    * Zeroes every line scroll offset used by drawWrappedText and drawHeader, which puts each label
    * line back at its start.
    */
   static void resetVisitCounts() {
      for(int i = 0; i < GameCanvas.lineOffsets.length; ++i) {
         GameCanvas.lineOffsets[i] = 0;
      }

   }

   /**
    * Tests the given bit of the routeMasks entry for the current route index, and returns false
    * whenever the game is not active. initRoute and handleSelection treat a set bit as an item
    * already taken.
    */
   static boolean isBitSet(int bit) {
      if (GameCanvas.isActive()) {
         return (GameCanvas.routeMasks[GameCanvas.routeIndexCurrent] >>> bit & 1) != 0;
      } else {
         return false;
      }
   }

   // merges the sorted lists named by indices[offset..] into out, dropping duplicates
   private static int mergeSortedUnique(short[] indices, int offset, short[][] lists, short[] out) {
      // The lists are named by indices from offset on, and each list is expected in ascending
      // order. Each pass merges the next list with the result so far into out, reading that result
      // from tempShorts, so out must be a different array. For example, a previous result of [2,
      // 5] and a list of [1, 5, 7] give [1, 2, 5, 7], merged 4.
      int count = GameHelper.countEntries(indices, offset);
      int merged = 0;

      for(int n = 0; n < count; ++n) {
         short[] list = lists[indices[offset + n]];
         int listLen = GameHelper.countEntries(list, 0);
         short[] previous = GameCanvas.tempShorts;
         int last = -1;
         int listPos = 0;
         int prevPos = 0;

         // When one side runs out, the other side is copied with duplicates dropped. Otherwise
         // heads equal to the last value written are skipped first, then the smaller head is
         // taken; on a tie the previous result's head is taken.
         while(listPos < listLen || prevPos < merged) {
            if (listPos >= listLen) {
               if (last < 0 || out[last] != previous[prevPos]) {
                  ++last;
                  out[last] = previous[prevPos];
               }

               ++prevPos;
            } else if (prevPos >= merged) {
               if (last < 0 || out[last] != list[listPos]) {
                  ++last;
                  out[last] = list[listPos];
               }

               ++listPos;
            } else if (last >= 0 && out[last] == list[listPos]) {
               ++listPos;
            } else if (last >= 0 && out[last] == previous[prevPos]) {
               ++prevPos;
            } else if (list[listPos] < previous[prevPos]) {
               ++last;
               out[last] = list[listPos];
               ++listPos;
            } else {
               ++last;
               out[last] = previous[prevPos];
               ++prevPos;
            }
         }

         // last indexes the final value written, so the count is last + 1. That result is copied
         // back into tempShorts for the next pass, and zero lists give 0.
         ++last;
         merged = last;
         GameHelper.copyShorts(out, 0, GameCanvas.tempShorts, 0, merged);
      }

      return merged;
   }

   /**
    * Stage types 10 and 3 move the tab left and 12 and 4 move it right, cycling over 0 to 2 and
    * skipping slot 0 unless flag 21 is set. Type 19 leaves to screen 0, and 18 asks for help.
    */
   static void handleMenuKeys() {
      int action = GameCanvas.getStageType();
      if (action != 10 && action != 3) {
         if (action != 12 && action != 4) {
            if (action == 19) {
               if (!GameController.isFlagSet(49)) {
                  GameController.requestAction(49);
               }

               GameController.setScreen(0);
               GameCanvas.menuState = 0;
               return;
            }

            if (action == 18) {
               GameCanvas.helpRequested = true;
               MenuScreen.setSoftKey(8);
            }
         } else {
            int previous = GameCanvas.selectedSlot;
            // Moving right from slot 2 gives 0, and without flag 21 it steps on to 1. The screen
            // is reopened and the cursor moved only if the slot actually changed.
            if ((GameCanvas.selectedSlot = (GameCanvas.selectedSlot + 1) % 3) == 0 && !GameController.isFlagSet(21)) {
               GameCanvas.selectedSlot = (GameCanvas.selectedSlot + 1) % 3;
            }

            if (previous != GameCanvas.selectedSlot) {
               openSelectedScreen();
               GameCanvas.cursorAnim.posX = 15 + GameCanvas.selectedSlot * 38 + 12;
               GameCanvas.cursorAnim.posY = 23;
            }
         }
      } else {
         int previous = GameCanvas.selectedSlot;
         // (slot + 2) % 3 steps left: from 1 it reaches 0, which without flag 21 steps on to 2.
         if ((GameCanvas.selectedSlot = (GameCanvas.selectedSlot + 3 - 1) % 3) == 0 && !GameController.isFlagSet(21)) {
            GameCanvas.selectedSlot = (GameCanvas.selectedSlot + 3 - 1) % 3;
         }

         if (previous != GameCanvas.selectedSlot) {
            openSelectedScreen();
            GameCanvas.cursorAnim.posX = 15 + GameCanvas.selectedSlot * 38 + 12;
            GameCanvas.cursorAnim.posY = 23;
         }
      }

   }

   /**
    * True for an active game at the last route stop. buildRouteTables uses this for the final-stop
    * item mask and clue texts.
    */
   static boolean isFinalStopActive() {
      return GameCanvas.isActive() && isAtLastStop();
   }

   /**
    * Line height is the font height plus the line spacing. The stop label under the cursor is
    * drawn one line at a time into a 64-pixel-wide clip at x 64, each line shifted left by its
    * offset from drawWrappedText.
    */
   static void drawHeader() {
      int i = GameCanvas.sprites[1].getFontHeight() + GameCanvas.sprites[1].getLineSpacing();
      GameCanvas.screen.setColor(9753819);
      GameCanvas.fillRect(0, 11, 128, 92);
      int y = 15;
      GameHelper.drawLabel(2, 4, GameCanvas.getText(50), 64, y, 3);
      y += 5;
      GameHelper.drawLabel(1, 0, GameCanvas.getText(51), 1, 20, 20);
      String text = GameCanvas.texts[25 + GameCanvas.cursor];
      int start = 0;
      int line = 0;

      do {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }

         GameCanvas.setClip(64, y, 64, i);
         GameHelper.drawLabel(1, 4, text.substring(start, end), 64 - GameCanvas.lineOffsets[line], y, 20);
         y += i;
         start = end + 1;
         ++line;
      } while(start < text.length());

      MenuScreen.resetClip();
   }

   /**
    * Returns the routeList id after the current index, or -1 at the last one.
    */
   private static int getNextStop() {
      return GameCanvas.routeIndexCurrent == GameCanvas.routeList.length - 1 ? -1 : GameCanvas.routeList[GameCanvas.routeIndexCurrent + 1];
   }

   /**
    * Walks the draw order stored in routeData[323..] over routeData[37] + routeData[38] entries
    * and draws those below 6. Items go to the back buffer only while redrawPending is false, and
    * only on the given layer, or on any layer when it is -1. Items on site 6 are drawn straight to
    * the screen on every call. redrawPending is set afterwards, so the back buffer is painted once
    * until something clears it.
    */
   static void drawSpriteList(boolean flag, int layer) {
      boolean draw = layer == -1;
      Graphics g = GameCanvas.backBuffer.getGraphics();

      for(int x = 0; x < GameCanvas.routeData[37] + GameCanvas.routeData[38]; ++x) {
         byte animIndex = GameCanvas.routeData[x + 323];
         if (animIndex < 6 && !GameCanvas.redrawPending && (draw || GameCanvas.routeData[animIndex + 293] == layer)) {
            drawItem(animIndex, g);
         }

         if (animIndex < 6 && GameCanvas.routeData[animIndex + 39] == 6) {
            drawItem(animIndex, GameCanvas.screen);
         }
      }

      GameCanvas.redrawPending = true;
   }

   /**
    * Measures from the current city (coordinate pair 0) to the stop under the cursor (pair cursor
    * + 1), with both scaled by 256. It keeps the fixed-point distance in routeLength and returns
    * its integer part divided by 5.
    */
   static int computeFlightHours() {
      int x1 = GameCanvas.coordinates[0] << 8;
      int y1 = GameCanvas.coordinates[1] << 8;
      int x2 = GameCanvas.coordinates[GameCanvas.cursor + 1 << 1] << 8;
      int y2 = GameCanvas.coordinates[(GameCanvas.cursor + 1 << 1) + 1] << 8;
      // the map wraps around horizontally
      if (x1 < x2 && x1 + 45056 - x2 < x2 - x1) {
         x1 += 45056;
      } else if (x2 < x1 && x2 + 45056 - x1 < x1 - x2) {
         x2 += 45056;
      }

      int dx = x2 - x1;
      int dy = y2 - y1;
      GameCanvas.routeLength = GameCanvas.fixedSqrt(GameCanvas.fixedAdd(GameCanvas.fixedMul(dx, dx), GameCanvas.fixedMul(dy, dy)));
      return (int)(GameCanvas.fixedToInt(GameCanvas.routeLength) / 5L);
   }

   /**
    * labelRanges holds groups of four: lowest id, highest id, a base, and an index into table,
    * which is a dataRows row. The scan stops at the group whose bounds contain id. offset is
    * table's value at that index minus the base minus 1, and it selects among the texts that
    * follow each id band: id 1196 reads text 1198 + 5 + offset.
    */
   private static String buildLabel(int id, short[] table) {
      int range;
      // find the range that contains id
      for(range = 0; range < GameCanvas.labelRanges.length && (id < GameCanvas.labelRanges[range] || id > GameCanvas.labelRanges[range + 1]); range += 4) {
      }

      int offset = table[GameCanvas.labelRanges[range + 3]] - GameCanvas.labelRanges[range + 2] - 1;
      String result;
      if (id >= 1195 && id <= 1197) {
         result = GameCanvas.getText(1198 + (id - 1195) * 5 + offset);
      } else if (id >= 1223 && id <= 1225) {
         result = GameCanvas.getText(1226 + (id - 1223) * 3 + offset);
      } else if (id >= 1241 && id <= 1245) {
         result = GameCanvas.getText(1246 + (id - 1241) * 5 + offset);
      } else if (id >= 1271 && id <= 1273) {
         result = GameCanvas.getText(1274 + (id - 1271) * 5 + offset);
      } else if (id >= 1299 && id < 1309) {
         result = GameCanvas.getText(1299 + (id - 1299 + offset));
      } else {
         result = GameCanvas.getText(1332 + (id - 1321 + offset));
      }

      return result;
   }

   /**
    * Returns the position of the next route stop within the stop list routeData[1..count], or -1
    * when there is no next stop or it is not listed.
    */
   static int findNextStopIndex() {
      int target = getNextStop();

      for(int i = 0; i < GameCanvas.routeData[34]; ++i) {
         if (target == GameCanvas.routeData[i + 1]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * While a loading phase runs and infoText is non-empty, shows the region text saved in phase 0.
    * Otherwise it shows texts[14 + cursor] for the stop under the cursor.
    */
   static void drawFooter() {
      GameCanvas.sprites[20].drawModule(GameCanvas.screen, 2, 64, 160, 0, 0, 0);
      String text;
      if (GameCanvas.phase != -1 && GameCanvas.infoText.length() != 0) {
         text = GameCanvas.infoText;
      } else {
         text = GameCanvas.texts[14 + GameCanvas.cursor];
      }

      GameHelper.drawLabel(2, 2, text, 11, 144, 6);
      GameCanvas.hintAnim.drawFrame();
   }

   /**
    * A pending flag from the loading sequence is marked handled and resets menuState. Text 12,
    * built by buildRouteTables, is shown unless the game is active in title mode. The screen then
    * returns to 0.
    */
   static void finishScreen(boolean showText) {
      if (GameCanvas.pendingFlag) {
         GameCanvas.pendingHandled = true;
         GameCanvas.menuState = -1;
      }

      if (showText && (!GameCanvas.isActive() || !GameCanvas.isTitleMode)) {
         GameCanvas.showMessage(-1, GameCanvas.texts[12], 0, 1);
      }

      GameController.setScreen(0);
   }

   /**
    * Writes into out the symbol numbers of clue lines that may not be used and returns how many
    * there are; it returns 0 when inactive or when text is null or empty. Each line of text is
    * keyed by the character '0' + its number, and each line of extra, numbered from 12, by its
    * first character. A line is blocked when its key is missing from the symbol string or sits at
    * or past the level's limit; a line of text is also blocked when it appears inside key.
    */
   private static int encodeSymbols(byte[] out, String text, String extra, String key) {
      if (GameCanvas.isActive() && text != null && text.length() != 0) {
         if (key != null) {
            key = key.toUpperCase();
         }

         int symbol = 0;
         int len = 0;
         int base = 0;
         String current = text;
         // limit covers the whole 29-character symbol string from level 13 up, and otherwise is 12
         // + level * 17 / 13: 12 at level 0 and 19 at level 6.
         int limit = GameCanvas.level >= 13 ? "03Y56G789DNMC1F2ASWHIEOUXZR<>".length() : 12 + GameCanvas.level * ("03Y56G789DNMC1F2ASWHIEOUXZR<>".length() - 12) / 13;

         for(int pass = 0; pass < 2; ++pass) {
            int end;
            do {
               end = current.indexOf(10, base);
               if (end == -1) {
                  end = current.length();
               }

               int index = "03Y56G789DNMC1F2ASWHIEOUXZR<>".indexOf(current == text ? (int)(char)(symbol + 48) : (int)current.charAt(base));
               boolean excluded = current == text && key != null && key.indexOf(current.substring(base, end).toUpperCase()) != -1;
               if (excluded || index == -1 || index >= limit) {
                  out[len++] = (byte)symbol;
               }

               ++symbol;
            } while((base = end + 1) <= current.length());

            // The pass over extra runs only when extra contains '='. symbol restarts at 12 to
            // match buildDescription, which numbers extra's lines from 12.
            if (extra.indexOf(61) < 0) {
               break;
            }

            current = extra;
            symbol = 12;
            base = 0;
         }

         if ("03Y56G789DNMC1F2ASWHIEOUXZR<>".indexOf(60) >= limit) {
            out[len++] = 10;
         }

         if ("03Y56G789DNMC1F2ASWHIEOUXZR<>".indexOf(62) >= limit) {
            out[len++] = 11;
         }

         return len;
      } else {
         return 0;
      }
   }

   /**
    * Builds coordinates from sprite 19's frame offsets, two shorts per entry: entry 0 for the
    * current city routeData[0], then one entry per listed stop, so computeFlightHours can read
    * pair cursor + 1. The cursor starts on the stop equal to the current city, or 0 if no stop
    * matches.
    */
   static void initRoute() {
      GameCanvas.routeFlag = false;
      int[] offsets = GameCanvas.sprites[19].getFrameOffsets(0);
      GameCanvas.coordinates = new short[GameCanvas.routeData[34] + 1 << 1];
      int j = 0;

      for(int i = 0; i < 1 + GameCanvas.routeData[34]; ++i) {
         GameCanvas.coordinates[j++] = (short)offsets[GameCanvas.routeData[i] << 1];
         GameCanvas.coordinates[j++] = (short)offsets[(GameCanvas.routeData[i] << 1) + 1];
      }

      GameCanvas.routeLength = -1;
      GameCanvas.cursor = 0;

      for(int i = 1; i < 1 + GameCanvas.routeData[34]; ++i) {
         if (GameCanvas.routeData[i] == GameCanvas.routeData[0]) {
            GameCanvas.originCursor = GameCanvas.cursor = i - 1;
         }
      }

      GameCanvas.subCursor = 0;
      // tallFont is true for font heights above 9. tallHalf parses as 2 > (11 - h) >> 1 and is
      // true above 7. atEnd is the smaller of 6 or 5 and the number of stops after the cursor plus
      // 2: height 8, 8 stops and cursor 3 give min(6, 7) = 6.
      boolean tallFont = 2 > 11 - GameCanvas.sprites[2].getFontHeight();
      boolean tallHalf = 2 > 11 - GameCanvas.sprites[2].getFontHeight() >> 1;
      GameCanvas.atStart = tallFont && GameCanvas.cursor != 0 ? 0 : 1;
      GameCanvas.atEnd = 7 - (tallHalf ? 1 : 2) < 3 + GameCanvas.routeData[34] - 1 - GameCanvas.cursor ? 7 - (tallHalf ? 1 : 2) : 3 + GameCanvas.routeData[34] - 1 - GameCanvas.cursor;
      GameCanvas.visibleRows = 5;
      GameCanvas.statusText = "";
      GameCanvas.loadingText = "";
      GameCanvas.loadedRows = null;
      GameCanvas.elapsed = 0;
      GameCanvas.infoText = "";
      // While active, counts the items of kind 25 not yet taken and stores that count in itemFlags
      // for this route index, unless the entry there is -99.
      if (GameCanvas.isActive()) {
         int count = 0;

         for(int i = 0; i < GameCanvas.routeData[37]; ++i) {
            if (!isBitSet(i) && GameCanvas.itemKinds[i] == 25) {
               ++count;
            }
         }

         GameCanvas.itemCount = count;
         if (GameCanvas.itemFlags[GameCanvas.routeIndexCurrent] != -99) {
            GameCanvas.itemFlags[GameCanvas.routeIndexCurrent] = (byte)GameCanvas.itemCount;
         }
      }

   }

   /**
    * Wraps the three text sprites from loading phases 8, 9 and 11 in animations at one point;
    * sprites 9, 12 and 14 must exist first.
    */
   static void createSprites() {
      GameCanvas.firstAnim = new Animation(GameCanvas.sprites[9], 113, 121);
      GameCanvas.secondAnim = new Animation(GameCanvas.sprites[12], 113, 121);
      GameCanvas.thirdAnim = new Animation(GameCanvas.sprites[14], 113, 121);
   }

   /**
    * Loads sprite data entry index into a new Sprite.
    */
   static Sprite createTextSprite(int index) {
      Sprite s = new Sprite();
      s.load(GameCanvas.getSpriteData(index), 0);
      return s;
   }

   /**
    * Handles choosing item selectedItem: picks its message, files any marker note it carries,
    * shows the message and returns an action code. The code is 6 for a taken ordinary item, 2 or 8
    * for a taken special item with or without a level, 2 for an untaken item with a level unless
    * its kind is 19, and 3 otherwise.
    */
   static int handleSelection() {
      String message = "";
      boolean collected = isBitSet(GameCanvas.selectedItem);
      boolean hasLevel = getLevelValue(GameCanvas.selectedItem) >= 0;
      // nameIndex picks routeNames[0] when routeNames is null or for group 8 items, and
      // routeNames[1] otherwise. itemRows[9 * item + 8] is the candidate group that
      // buildRouteTables stored.
      int nameIndex = GameCanvas.routeNames == null ? 0 : GameCanvas.itemRows[GameCanvas.selectedItem * 9 + 8] == 8 ? 0 : 1;
      if (GameCanvas.itemKinds[GameCanvas.selectedItem] == 22) {
         if (collected) {
            // isSpecialType means group 8 or 5. For those, a taken item shows the route name text
            // and marks the name choice for this city.
            if (isSpecialType() && GameCanvas.routeNames != null) {
               message = GameCanvas.formatText(GameCanvas.routeNames[nameIndex], GameCanvas.routeName);
               markItemFlag(nameIndex);
            }
         } else {
            message = GameCanvas.texts[36 + GameCanvas.selectedItem];
         }
      } else if (collected) {
         if (isSpecialType() && GameCanvas.routeNames != null) {
            message = GameCanvas.formatText(GameCanvas.routeNames[nameIndex], GameCanvas.routeName);
            markItemFlag(nameIndex);
         }
      } else if (!collected) {
         // For untaken items of kinds other than 22, the item text is used only when the kind at
         // selectedSlotIdx is -1, 25, 26 or 27.
         switch (GameCanvas.itemKinds[GameCanvas.selectedSlotIdx]) {
            case -1:
            case 25:
            case 26:
            case 27:
               message = GameCanvas.texts[36 + GameCanvas.selectedItem];
               break;
            default:
               break;
         }
      }

      int markerPos = -1;
      // Marker notes are filed only for untaken items that have a message and whose kind is not
      // 19, 22, 23, 26 or 27.
      if (!collected && message != "" && GameCanvas.itemKinds[GameCanvas.selectedItem] != 19 && GameCanvas.itemKinds[GameCanvas.selectedItem] != 22 && GameCanvas.itemKinds[GameCanvas.selectedItem] != 23 && GameCanvas.itemKinds[GameCanvas.selectedItem] != 26 && GameCanvas.itemKinds[GameCanvas.selectedItem] != 27) {
         String rest = message;
         String slotInfo = getInfoText(GameCanvas.selectedSlotIdx);
         String source = "";
         // Kinds -1 and 25 at selectedSlotIdx record text 210 as the note's source; other kinds
         // leave the source empty.
         switch (GameCanvas.itemKinds[GameCanvas.selectedSlotIdx]) {
            case -1:
               source = GameCanvas.getText(210);
               break;
            case 25:
               source = GameCanvas.getText(210);
               break;
            default:
               break;
         }

         int markerEnd = -1;
         int pos = 0;
         int isNew = 1;
         char tag = 'X';

         // a "/L", "/V", "/C" or "/R" marker introduces a new note entry
         while(pos + 1 < rest.length() && markerEnd == -1 && (pos = rest.indexOf(47, pos)) != -1) {
            // Only the first recognised marker is taken, because setting markerEnd stops the scan;
            // rest becomes the text after the tag. For example, "/Lclue" gives tag 'L', markerEnd
            // 1 and rest "clue". Any other character after '/' is skipped.
            if (pos + 1 < rest.length()) {
               if ((tag = rest.charAt(pos + 1)) == 'L') {
                  markerEnd = pos + 1;
                  rest = rest.substring(markerEnd + 1);
                  if ((isNew = isNewEntry(GameCanvas.routeLabelCount, rest, GameCanvas.routeLabels)) == 1) {
                     GameCanvas.routeLabels[GameCanvas.routeLabelCount] = rest;
                     GameCanvas.routeLabelExtra[GameCanvas.routeLabelCount] = source;
                     GameCanvas.routeLabelSuffix[GameCanvas.routeLabelCount] = slotInfo;
                     // When the tenth label is added the count drops back to 9, so each later new
                     // label overwrites the last slot.
                     if (++GameCanvas.routeLabelCount >= 10) {
                        GameCanvas.routeLabelCount = 9;
                     }
                  }
                  continue;
               }

               if (tag == 'V') {
                  markerEnd = pos + 1;
                  rest = rest.substring(markerEnd + 1);
                  if ((isNew = isNewEntry(GameCanvas.valueCount, rest, GameCanvas.valueNames)) == 1) {
                     GameCanvas.valueNames[GameCanvas.valueCount] = rest;
                     GameCanvas.valueExtra[GameCanvas.valueCount] = source;
                     GameCanvas.valueSuffix[GameCanvas.valueCount] = slotInfo;
                     int valueType;
                     // A value's type is one more than the number of entries counted in
                     // valueFlags, or -1 once that would exceed 4. The value list caps at 14
                     // entries in the same way as the labels.
                     if ((valueType = GameHelper.countEntries(GameCanvas.valueFlags, 0) + 1) > 4) {
                        valueType = -1;
                     }

                     GameCanvas.valueTypes[GameCanvas.valueCount] = (byte)valueType;
                     GameCanvas.valueCount++;
                     GameCanvas.setScrollPosition(1, 14);
                     if (GameCanvas.valueCount >= 15) {
                        GameCanvas.valueCount = 14;
                     }
                  }
                  continue;
               }

               if (tag != 'C' && tag != 'R') {
                  ++pos;
                  continue;
               }

               markerEnd = pos + 1;
               rest = rest.substring(markerEnd + 1);
               if ((isNew = isNewEntry(GameCanvas.choiceCount, rest, GameCanvas.choiceNames)) == 1) {
                  GameCanvas.choiceNames[GameCanvas.choiceCount] = rest;
                  // 'C' notes take the source and text 216 and point at the item's offset; 'R'
                  // notes take texts 219 and 217 and target -1. The choice list caps at 29
                  // entries.
                  GameCanvas.choiceLabels[GameCanvas.choiceCount] = tag == 'C' ? source : GameCanvas.getText(219);
                  GameCanvas.choiceSuffixes[GameCanvas.choiceCount] = tag == 'C' ? GameCanvas.getText(216) : GameCanvas.getText(217);
                  GameCanvas.choiceKinds[GameCanvas.choiceCount] = (byte)(tag == 'C' ? 0 : 1);
                  if (GameCanvas.choiceKinds[GameCanvas.choiceCount] == 0) {
                     GameCanvas.choiceTargets[GameCanvas.choiceCount] = GameCanvas.itemOffsets[GameCanvas.selectedSlotIdx];
                  } else {
                     GameCanvas.choiceTargets[GameCanvas.choiceCount] = -1;
                  }

                  if (++GameCanvas.choiceCount >= 30) {
                     GameCanvas.choiceCount = 29;
                  }
               }
            }
         }

         // A new note in an active game starts a notice; noticeCount goes from 10 to 11 and then
         // wraps to 2. The focus text is the newest entry's source or label, wrapped to 90 pixels
         // when wider than that, with focusRows null otherwise.
         if (isNew == 1 && GameCanvas.isActive()) {
            GameCanvas.noticeState = 1;
            GameCanvas.noticeCount = ++GameCanvas.noticeCount > 10 ? 2 : GameCanvas.noticeCount;
            GameCanvas.scrollRangeX = 128;
            GameCanvas.scrollOffsetY = 0;
            if (tag == 'L') {
               GameCanvas.focusText = GameCanvas.routeLabelExtra[GameCanvas.routeLabelCount - 1];
            } else if (tag == 'V') {
               GameCanvas.focusText = GameCanvas.valueExtra[GameCanvas.valueCount - 1];
            } else if (tag == 'C' || tag == 'R') {
               GameCanvas.focusText = GameCanvas.choiceLabels[GameCanvas.choiceCount - 1];
            }

            GameCanvas.sprites[2].measureText(GameCanvas.focusText, null);
            if ((GameCanvas.focusWidth = Sprite.lastTextWidth) > 90) {
               GameCanvas.sprites[2].setPalette(1);
               short[] lines = GameCanvas.sprites[2].wrapText(GameCanvas.focusText, 90);
               GameCanvas.focusRows = new short[lines.length];
               GameHelper.copyShorts(lines, 0, GameCanvas.focusRows, 0, GameCanvas.focusRows.length);
            } else {
               GameCanvas.focusRows = null;
            }

            GameCanvas.noticeStatus = 1;
         } else {
            GameCanvas.noticeState = 99;
            GameCanvas.noticeStatus = 99;
         }

         // markerPos keeps the tag position so the shown message can drop the two marker
         // characters.
         markerPos = markerEnd;
      }

      if (!hasLevel && !collected) {
         message = "";
      } else if (!collected) {
         // substring(0, markerPos - 1) + substring(markerPos + 1) cuts the '/' and the tag:
         // "/Vabc" with markerPos 1 becomes "abc".
         if (GameCanvas.itemKinds[GameCanvas.selectedItem] == 25 && markerPos != -1) {
            message = GameCanvas.texts[36 + GameCanvas.selectedItem].substring(0, markerPos - 1) + GameCanvas.texts[36 + GameCanvas.selectedItem].substring(markerPos + 1);
         } else if (GameCanvas.itemKinds[GameCanvas.selectedItem] != -1 && hasLevel) {
            if (GameCanvas.itemKinds[GameCanvas.selectedItem] == 19) {
               message = "";
            } else {
               message = GameCanvas.texts[36 + GameCanvas.selectedItem];
            }
         } else if (markerPos != -1) {
            message = GameCanvas.texts[36 + GameCanvas.selectedItem].substring(0, markerPos - 1) + GameCanvas.texts[36 + GameCanvas.selectedItem].substring(markerPos + 1);
         } else {
            message = GameCanvas.texts[36 + GameCanvas.selectedItem];
         }
      }

      // Items with a level show the message with style 2, 2; the others use 0, 1.
      if (message != null && message != "") {
         if (hasLevel) {
            GameCanvas.showMessage(-1, message, 2, 2);
         } else {
            GameCanvas.showMessage(-1, message, 0, 1);
         }
      }

      if (collected) {
         if (isSpecialType()) {
            return hasLevel ? 2 : 8;
         } else {
            return 6;
         }
      } else if (hasLevel && GameCanvas.itemKinds[GameCanvas.selectedItem] != 19) {
         return 2;
      } else {
         return 3;
      }
   }

   /**
    * Searches routeList from the end and returns the last index holding value, or -1 if none does.
    */
   private static int findRouteIndex(int value) {
      for(int i = GameCanvas.routeList.length - 1; i >= 0; --i) {
         if (GameCanvas.routeList[i] == value) {
            return i;
         }
      }

      return -1;
   }

   /**
    * True for items whose stored group, column 8 of the item row, is 8 or 5.
    */
   private static boolean isSpecialType() {
      return GameCanvas.itemRows[GameCanvas.selectedItem * 9 + 8] == 8 || GameCanvas.itemRows[GameCanvas.selectedItem * 9 + 8] == 5;
   }

   /**
    * Returns false when visitFlags is null, when the game is inactive, or when indexing throws.
    */
   private static boolean hasFlag(short flag) {
      try {
         if (GameCanvas.visitFlags == null) {
            return false;
         } else if (!GameCanvas.isActive()) {
            return false;
         } else {
            return (GameCanvas.visitFlags[GameCanvas.routeData[0]] & flag) != 0;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Values under 1000 are passed to formatNumber multiplied by 1000. Larger values print the
    * thousands and, when withDecimal is set, the remainder divided by 10: 2345 gives "2.34", then
    * a space and text 1107.
    */
   private static String formatDistance(int distance, boolean withDecimal) {
      if (distance < 1000) {
         return MenuScreen.formatNumber(distance * 1000);
      } else {
         String numPart = MenuScreen.formatNumber(distance / 1000);
         if (withDecimal) {
            numPart = numPart + "." + distance % 1000 / 10;
         }

         return numPart + " " + GameCanvas.getText(1107);
      }
   }

   /**
    * Stores value - 120 in a byte so that getLevelValue can add 120 back. Values from -8 to 247
    * survive the round trip, and -1, meaning no level, is stored as -121.
    */
   private static void setLevelOffset(int index, int value) {
      GameCanvas.routeData[index + 59] = (byte)(value - 120);
   }

   private static String buildDescription(int line, String firstClues, String secondClues, int seed, boolean unused) {
      String source = null;
      int firstLine = 0;
      boolean inFirst = line < 10;
      boolean isDistance = !inFirst && line < 12;
      if (inFirst) {
         source = firstClues;
      } else if (!isDistance) {
         source = secondClues;
         firstLine = 12;
      }

      char symbol;
      String value;
      if (isDistance) {
         int distance;
         if (line == 10) {
            symbol = '<';
            distance = (GameCanvas.distanceBase + (GameCanvas.distanceBase >> 2) + 999) / 1000 * 1000;
         } else {
            symbol = '>';
            if ((distance = GameCanvas.distanceBase - (GameCanvas.distanceBase >> 2)) > 1000) {
               distance = distance / 1000 * 1000;
            }
         }

         value = formatDistance(distance, false);
      } else {
         int start = 0;

         // Finds the start of the wanted line by counting '\n' from firstLine. Values from
         // secondClues drop their first two characters.
         for(int n = firstLine; n < line; ++n) {
            start = source.indexOf(10, start) + 1;
         }

         int end = source.indexOf(10, start);
         value = source.substring(inFirst ? start : start + 2, end < 0 ? source.length() : end);
         if (inFirst) {
            symbol = (char)(line + 48);
         } else {
            symbol = source.charAt(start);
         }
      }

      int index = "03Y56G789DNMC1F2ASWHIEOUXZR<>".indexOf(symbol);
      if (index < 0) {
         return "";
      } else {
         String template = GameCanvas.getText(GameController.seededRandomInRange(GameCanvas.itemRanges[index], GameCanvas.itemRanges[index + 1], seed));
         int placeholder;
         // For language 0 and hint 632, "a " or "an " is inserted before the %s0 placeholder,
         // depending on whether value starts with a vowel.
         if (GameCanvas.languageId == 0 && GameCanvas.itemHints[index] == 632 && (placeholder = template.indexOf("%s0")) >= 0) {
            boolean vowel = "AEIOUaeiou".indexOf(value.charAt(0)) >= 0;
            template = template.substring(0, placeholder) + (vowel ? "an " : "a ") + template.substring(placeholder);
         }

         return GameCanvas.formatText(template, value);
      }
   }

   /**
    * Moves to city routeId and rebuilds everything for it: history and recent-city bookkeeping,
    * the stop list, the items placed on its sites, and every text the screens show. routeData[35]
    * keeps the previous city and routeData[0] the new one. It loads pack /6 and pack part 2 itself
    * and needs itemTable from the loading phase. Many random picks are keyed on the city id
    * through seededRandomInRange or seededShuffle; others use the current random state.
    */
   static void buildRouteTables(int routeId) {
      byte route = (byte)routeId;
      int stopIndex = findRouteIndex(routeId);
      GameCanvas.routeData[35] = GameCanvas.routeData[0];
      GameCanvas.routeData[0] = route;
      if (stopIndex >= 0) {
         GameCanvas.routeIndexCurrent = stopIndex;
         // advanced means this stop index lies beyond the furthest one reached so far; only then
         // are the route labels reset.
         boolean advanced = GameCanvas.routeIndexMax < GameCanvas.routeIndexCurrent;
         GameCanvas.routeIndexMax = GameCanvas.routeIndexMax > GameCanvas.routeIndexCurrent ? GameCanvas.routeIndexMax : GameCanvas.routeIndexCurrent;
         GameCanvas.recentCount = 0;
         if (advanced) {
            GameCanvas.routeLabelCount = 0;
         }

         if (advanced) {
            // historyRows begins with a 12-entry ring of recently used sites, newest at
            // historyHead, followed by one 12-byte row per stop. Reaching a new stop saves the
            // ring into that stop's row in order from its head; revisiting a stop restores its row
            // and resets the head to 0. A head of 3 copies entries 3 to 11, then 0 to 2.
            GameHelper.copyBytes(GameCanvas.historyRows, GameCanvas.historyHead, GameCanvas.historyRows, stopIndex * 12, 12 - GameCanvas.historyHead);
            if (GameCanvas.historyHead > 0) {
               GameHelper.copyBytes(GameCanvas.historyRows, 0, GameCanvas.historyRows, stopIndex * 12 + (12 - GameCanvas.historyHead), GameCanvas.historyHead);
            }
         } else {
            GameHelper.copyBytes(GameCanvas.historyRows, stopIndex * 12, GameCanvas.historyRows, 0, 12);
            GameCanvas.historyHead = 0;
         }
      } else if (route != GameCanvas.routeList[GameCanvas.routeIndexCurrent]) {
         boolean found = false;

         for(int i = 0; i <= GameCanvas.recentCount - 2; ++i) {
            if (found = route == GameCanvas.recentRoutes[i]) {
               GameCanvas.recentCount = i + 1;
               break;
            }
         }

         if (!found) {
            if (GameCanvas.recentCount >= GameCanvas.recentRoutes.length) {
               GameCanvas.recentCount = 0;
            }

            GameCanvas.recentRoutes[GameCanvas.recentCount] = route;
            GameCanvas.recentCount++;
         }
      } else {
         GameCanvas.recentCount = 0;
      }

      GameCanvas.loadPack("/6");
      short[][] cities = (short[][])GameCanvas.getDataTable(0);
      short[][] regions = (short[][])GameCanvas.getDataTable(1);
      short[] city = cities[routeId];
      // stopCount grows from 6 at level 0 to 11 at level 19: level 10 gives 6 + 50 / 19 = 8.
      int stopCount = GameCanvas.level >= 19 ? 11 : 6 + GameCanvas.level * 5 / 19;
      int[] offsets = GameCanvas.sprites[19].getFrameOffsets(0);
      // City 0 gets exactly two stops, itself and routeList[1], with the one further left on the
      // map listed first.
      if (GameCanvas.routeData[0] == 0) {
         GameCanvas.routeData[34] = 2;
         byte firstStop = GameCanvas.routeList[1];
         if (offsets[0] < offsets[firstStop << 1]) {
            GameCanvas.routeData[1] = 0;
            GameCanvas.routeData[2] = firstStop;
         } else {
            GameCanvas.routeData[1] = firstStop;
            GameCanvas.routeData[2] = 0;
         }
      } else {
         int poolSize = 39 < getRowLimit() + 5 ? 39 : getRowLimit() + 5;
         int filled = 0;
         byte[] stops;
         // Once the final route index has been reached, every route stop after index 0 is listed.
         if (GameCanvas.routeIndexMax == GameCanvas.routeList.length - 1) {
            GameCanvas.routeData[34] = (byte)(GameCanvas.routeList.length - 1);
            stops = new byte[GameCanvas.routeData[34]];

            for(int i = 1; i < GameCanvas.routeList.length; ++i) {
               stops[filled++] = GameCanvas.routeList[i];
            }
         } else {
            GameCanvas.routeData[34] = (byte)stopCount;
            stops = new byte[GameCanvas.routeData[34]];
            // Otherwise stops are drawn by weight. Ids 0 to 3 and all route stops start at weight
            // 0 and the rest at 127, and each stop added calls excludeNearby on the weights. Fixed
            // picks come first: the current city, the current route stop when inactive, the next
            // stop, the previous stop when active past index 1, the previous city if not already
            // one of those, and one recent city.
            byte[] stopWeights = new byte[poolSize];

            for(int i = 1; i < stopWeights.length; ++i) {
               stopWeights[i] = 127;
            }

            stopWeights[0] = 0;
            stopWeights[1] = 0;
            stopWeights[2] = 0;
            stopWeights[3] = 0;

            for(int i = 1; i < GameCanvas.routeList.length; ++i) {
               stopWeights[GameCanvas.routeList[i]] = 0;
            }

            ++filled;
            stops[0] = GameCanvas.routeData[0];
            GameHelper.excludeNearby(stopWeights, GameCanvas.routeData[0], cities, regions);
            if (!GameCanvas.isActive()) {
               ++filled;
               stops[1] = GameCanvas.routeList[GameCanvas.routeIndexCurrent];
               GameHelper.excludeNearby(stopWeights, GameCanvas.routeList[GameCanvas.routeIndexCurrent], cities, regions);
            }

            if (!isAtLastStop()) {
               stops[filled++] = GameCanvas.routeList[GameCanvas.routeIndexCurrent + 1];
               GameHelper.excludeNearby(stopWeights, GameCanvas.routeList[GameCanvas.routeIndexCurrent + 1], cities, regions);
            }

            if (GameCanvas.isActive() && GameCanvas.routeIndexCurrent > 1) {
               stops[filled++] = GameCanvas.routeList[GameCanvas.routeIndexCurrent - 1];
               GameHelper.excludeNearby(stopWeights, GameCanvas.routeList[GameCanvas.routeIndexCurrent - 1], cities, regions);
            }

            if (GameCanvas.routeData[35] > 0 && (isAtLastStop() || GameCanvas.routeData[35] != GameCanvas.routeList[GameCanvas.routeIndexCurrent + 1]) && (GameCanvas.routeIndexCurrent <= 1 || GameCanvas.routeData[35] != GameCanvas.routeList[GameCanvas.routeIndexCurrent - 1]) && GameCanvas.routeData[35] != GameCanvas.routeList[GameCanvas.routeIndexCurrent]) {
               stops[filled++] = GameCanvas.routeData[35];
               GameHelper.excludeNearby(stopWeights, GameCanvas.routeData[35], cities, regions);
            }

            if (GameCanvas.recentCount > 0) {
               // With one recent entry the way back is the current route stop; otherwise it is the
               // recent city before the newest. It is skipped when already listed or when its id
               // is 0 or negative.
               byte recent = GameCanvas.recentCount == 1 ? GameCanvas.routeList[GameCanvas.routeIndexCurrent] : GameCanvas.recentRoutes[GameCanvas.recentCount - 2];

               for(int i = filled - 1; i >= 0; --i) {
                  if (recent == stops[i]) {
                     recent = -1;
                     break;
                  }
               }

               if (recent > 0) {
                  stops[filled++] = recent;
                  GameHelper.excludeNearby(stopWeights, recent, cities, regions);
               }
            }

            // The remaining places are filled by weighted picks, each one excluding its neighbours
            // in turn.
            for(int i = filled; i < stops.length; ++i) {
               stops[i] = (byte)MenuScreen.pickWeighted(stopWeights);
               GameHelper.excludeNearby(stopWeights, stops[i], cities, regions);
            }
         }

         // order the stops from left to right on the map
         for(int i = 0; i < stops.length; ++i) {
            // Bubble sort on each stop's x offset, so routeData[1..] runs left to right, the order
            // drawDestinationChooser lists and initRoute's coordinates follow.
            for(int j = stops.length - 1; j > i; --j) {
               if (offsets[stops[j - 1] << 1] > offsets[stops[j] << 1]) {
                  byte swap = stops[j];
                  stops[j] = stops[j - 1];
                  stops[j - 1] = swap;
               }
            }
         }

         GameHelper.copyBytes(stops, 0, GameCanvas.routeData, 1, stops.length);
      }

      GameCanvas.nextStopIndex = findNextStopIndex();
      GameCanvas.routeData[36] = (byte)city[2];
      GameCanvas.extraFlagA = 0;
      GameCanvas.extraFlagB = 0;
      // routeData[57] is 0 until playTime exceeds 86400000, then a value drawn with a seed derived
      // from the city id.
      GameCanvas.routeData[57] = (byte)(GameCanvas.playTime <= 86400000 ? 0 : GameController.seededRandomInRange(1, 2, routeId << 1));
      short[][] sites = (short[][])GameCanvas.getDataTable(2);
      short[][] siteLists = (short[][])GameCanvas.getDataTable(3);
      short[][] tagLists = (short[][])GameCanvas.getDataTable(4);
      short[][] levelData = (short[][])GameCanvas.getDataTable(5);
      GameCanvas.refreshView();
      GameCanvas.loadPackPart(2);
      // The item count is a city-seeded draw between 5 and 7. itemKinds is sized for it and keeps
      // that size even when fewer items end up placed.
      GameCanvas.routeData[37] = (byte)GameController.seededRandomInRange(5, 7, routeId);
      GameCanvas.itemKinds = new byte[GameCanvas.routeData[37]];
      short[] table = GameCanvas.itemTable;
      byte itemTotal;
      short[] items;
      if ((itemTotal = GameCanvas.routeData[37]) != 0 && table != null) {
         GameCanvas.hasSpecialItem = false;
         int tagCount;
         // cityTags is the sorted union of the tag lists named by the city row from index 20. Each
         // placed item removes its tag, so later items pick others.
         short[] cityTags = new short[tagCount = mergeSortedUnique(cities[GameCanvas.routeData[0]], 20, tagLists, GameCanvas.mergeBuffer)];
         GameHelper.copyShorts(GameCanvas.mergeBuffer, 0, cityTags, 0, tagCount);
         short[] rows = new short[itemTotal * 9];
         int candidateCount;
         byte[] candidates = new byte[candidateCount = table.length / 6];
         int placed = 0;
         GameCanvas.itemOffsets = new int[itemTotal];
         GameCanvas.routeData[58] = -1;
         // stateMask holds the item types still to place, one bit each: 128, 2 and 1 at the start
         // stop (131), 8, 4 and 1 at the final stop (13), 2 and 1 at other active stops (3), and
         // 256 when inactive. Each site attempt serves only the first set bit, in the order 128,
         // 8, 1, 2, 4, 256.
         if (GameCanvas.isActive()) {
            if (isAtStartStop()) {
               GameCanvas.stateMask = 131;
            } else if (isFinalStopActive()) {
               GameCanvas.stateMask = 13;
            } else {
               GameCanvas.stateMask = 3;
            }
         } else {
            GameCanvas.stateMask = 256;
         }

         int fixedCount = 0;

         // Column 4 of each table row is a condition that turns into a state, and only state 0
         // matters here. Those rows, and rows whose group's site list begins with a negative
         // entry, are packed at the front of candidates, before every draw's start. For example,
         // condition 1 in title mode gives state 0.
         for(int n = 0; n < candidateCount; ++n) {
            short condition;
            int state;
            if ((condition = table[n * 6 + 4]) == 1) {
               state = GameCanvas.isTitleMode ? 0 : 1;
            } else if (condition == 2) {
               state = isAtStartStop() ? 1 : 0;
            } else if (condition == 3) {
               if (isAtStartStop()) {
                  state = 0;
               } else {
                  state = 2;
               }
            } else if (condition == 4) {
               state = GameCanvas.isTitleMode && GameCanvas.isActive() ? 1 : 0;
            } else if (condition == 5) {
               state = GameCanvas.isTitleMode ? 0 : isFinalStopActive() ? 1 : 0;
            } else if (condition == 6 && isFinalStopActive()) {
               state = 0;
            } else {
               state = 2;
            }

            if (state == 0 || siteLists[table[n * 6]][0] < 0) {
               candidates[fixedCount++] = (byte)n;
            }
         }

         byte[] candidateWeights = new byte[candidateCount];

         // Each round ends after one placement. start = fixedCount + placed marks the first open
         // candidate, because each placed candidate is moved to start.
         while(placed < itemTotal && fixedCount + placed < candidateCount && GameCanvas.stateMask != 0) {
            int start = fixedCount + placed;
            GameController.seededShuffle(0, candidateCount, candidates, start, GameCanvas.routeData[0]);

            for(int n = 0; n < start; ++n) {
               candidateWeights[n] = 0;
            }

            // Open candidates are weighted by their group's site count, capped at 127 to fit a
            // byte; positions before start weigh 0.
            for(int n = start; n < candidates.length; ++n) {
               short group = table[candidates[n] * 6];
               candidateWeights[n] = (byte)(127 < GameHelper.countEntries(siteLists[group], 0) ? 127 : GameHelper.countEntries(siteLists[group], 0));
            }

            // With the random state seeded by frameSeed, repeated weighted draws reorder the open
            // candidates. Each pick is swapped into position n and its weight zeroed, and the
            // displaced candidate's weight moves with it. The state is then reseeded from the
            // clock.
            GameCanvas.seedRandom((long)GameCanvas.frameSeed);

            for(int n = start; n < candidates.length; ++n) {
               int pick = MenuScreen.pickWeighted(candidateWeights);
               byte swap = candidates[n];
               candidates[n] = candidates[pick];
               candidates[pick] = swap;
               candidateWeights[pick] = candidateWeights[n];
               candidateWeights[n] = 0;
            }

            GameCanvas.seedRandom(System.currentTimeMillis());
            boolean done = false;

            for(int c = start; c < candidateCount && placed < itemTotal && !done; ++c) {
               int rowStart = candidates[c] * 6;
               short group = table[rowStart];
               int siteCount = GameHelper.countEntries(siteLists[group], 0);
               int front = 0;
               int back = 0;

               // recently used sites go to the back of the list
               for(int s = 0; s < siteCount; ++s) {
                  short site = siteLists[group][s + 0];
                  boolean recent = false;

                  for(int h = 0; h < 12; ++h) {
                     if (GameCanvas.historyRows[h] == site) {
                        recent = true;
                        break;
                     }
                  }

                  // Sites found in the 12-entry history fill shuffleBuffer from the end, the
                  // others from the front. Only the front part is shuffled, with a seed of the row
                  // start, so fresh sites are tried first and recent ones last.
                  if (recent) {
                     GameCanvas.shuffleBuffer[siteCount - 1 - back] = (byte)site;
                     ++back;
                  } else {
                     GameCanvas.shuffleBuffer[front++] = (byte)site;
                  }
               }

               GameCanvas.seedRandom((long)rowStart);
               int shuffleCount = front > -1 ? front : GameCanvas.shuffleBuffer.length;

               for(int s = 0; s < shuffleCount; ++s) {
                  int pick = GameCanvas.randomInRange(0, shuffleCount);
                  byte swap = GameCanvas.shuffleBuffer[s];
                  GameCanvas.shuffleBuffer[s] = GameCanvas.shuffleBuffer[pick];
                  GameCanvas.shuffleBuffer[pick] = swap;
               }

               GameCanvas.seedRandom(System.currentTimeMillis());
               int s = 0;

               while(s < siteCount && !done) {
                  byte site = GameCanvas.shuffleBuffer[s];
                  // For each site, its tags are merged, intersected with the remaining city tags
                  // into tempShorts, and its flag bits collected from the entries after the -9999
                  // value searched from index 7.
                  int siteTagCount = mergeSortedUnique(sites[site], 6, tagLists, GameCanvas.mergeBuffer);
                  int shared = GameCanvas.intersectSorted(GameCanvas.mergeBuffer, 0, siteTagCount, cityTags, 0, tagCount, GameCanvas.tempShorts);
                  short[] sharedTags = GameCanvas.tempShorts;
                  short[] siteRow = sites[site];
                  // lastChance marks the final site of the final candidate, where type 8 accepts
                  // any site and the other types give up their bit.
                  boolean lastChance = c == candidateCount - 1 && s == siteCount - 1;
                  int slot = placed;
                  int siteFlags = 0;
                  int flagStart = GameHelper.indexOfValueInRange(-9999, -9999, siteRow, 7) + 1;
                  int flagCount = GameHelper.countEntries(siteRow, flagStart);

                  for(int f = flagStart; f < flagStart + flagCount; ++f) {
                     siteFlags |= 1 << siteRow[f];
                  }

                  int stateBit = -1;
                  boolean accepted = false;
                  boolean clearBit = false;
                  boolean withTag = false;
                  GameCanvas.itemKinds[slot] = -1;
                  GameCanvas.itemOffsets[slot] = -99;
                  // Bit 128 needs site flag 512 and a shared tag and makes a kind 22 item. Bit 8
                  // takes a site with flag 128, or the last chance, and records its slot in
                  // routeData[58]. Bit 1 makes a kind 25 item with a value offset. Bits 2, 4 and
                  // 256 need flag 2 and a shared tag, with 4 making kind 26. Bits 128, 8 and 1 are
                  // cleared once served; the others stay set until the last chance fails.
                  if ((GameCanvas.stateMask & 128) != 0) {
                     stateBit = 128;
                     if ((siteFlags & 512) != 0 && shared > 0) {
                        clearBit = true;
                        withTag = true;
                        GameCanvas.itemKinds[slot] = 22;
                        accepted = true;
                     }
                  } else if ((GameCanvas.stateMask & 8) != 0) {
                     stateBit = 8;
                     if ((siteFlags & 128) != 0 || lastChance) {
                        clearBit = true;
                        accepted = true;
                        GameCanvas.routeData[58] = (byte)slot;
                     }
                  } else if ((GameCanvas.stateMask & 1) != 0) {
                     stateBit = 1;
                     if ((siteFlags & 2) != 0 && shared > 0) {
                        clearBit = true;
                        withTag = true;
                        GameCanvas.itemKinds[slot] = 25;
                        // The range is the labelRanges group chosen by the number of entries in
                        // valueFlags. spread widens with level for the bands starting at 1195,
                        // 1223, 1241 and 1271. The offset is drawn from rangeStart up to
                        // rangeStart plus at least 1, seeded by the city.
                        int rangeIndex = GameHelper.countEntries(GameCanvas.valueFlags, 0) << 2;
                        short rangeStart = GameCanvas.labelRanges[rangeIndex];
                        int spread = 1;
                        switch (rangeStart) {
                           case 1195:
                           case 1223:
                              if (GameCanvas.level >= 9) {
                                 spread = 3;
                              } else if (GameCanvas.level >= 6) {
                                 spread = 2;
                              } else if (GameCanvas.level >= 3) {
                                 spread = 1;
                              } else if (GameCanvas.level >= 1) {
                                 spread = 0;
                              }
                              break;
                           case 1241:
                              if (GameCanvas.level >= 10) {
                                 spread = 5;
                              } else if (GameCanvas.level >= 7) {
                                 spread = 4;
                              } else if (GameCanvas.level >= 4) {
                                 spread = 3;
                              } else if (GameCanvas.level >= 2) {
                                 spread = 2;
                              }
                              break;
                           case 1271:
                              if (GameCanvas.level >= 12) {
                                 spread = 3;
                              } else if (GameCanvas.level >= 9) {
                                 spread = 2;
                              } else if (GameCanvas.level >= 6) {
                                 spread = 1;
                              } else if (GameCanvas.level >= 4) {
                                 spread = 0;
                              }
                              break;
                           default:
                              break;
                        }

                        GameCanvas.itemOffsets[slot] = GameController.seededRandomInRange(rangeStart, rangeStart + (1 > spread ? 1 : spread), GameCanvas.routeData[0]);
                        accepted = true;
                     }
                  } else if ((GameCanvas.stateMask & 2) != 0) {
                     stateBit = 2;
                     if ((siteFlags & 2) != 0 && shared > 0) {
                        withTag = true;
                        accepted = true;
                     }
                  } else if ((GameCanvas.stateMask & 4) != 0) {
                     stateBit = 4;
                     if ((siteFlags & 2) != 0 && shared > 0) {
                        withTag = true;
                        accepted = true;
                        GameCanvas.itemKinds[slot] = 26;
                     }
                  } else if ((GameCanvas.stateMask & 256) != 0) {
                     stateBit = 256;
                     if ((siteFlags & 2) != 0 && shared > 0) {
                        withTag = true;
                        accepted = true;
                     }
                  } else if (lastChance) {
                     GameCanvas.stateMask = 0;
                  }

                  if (accepted) {
                     GameCanvas.routeData[slot + 39] = site;
                     if (withTag) {
                        // An item with shared tags stores one of them, picked with a seed of the
                        // site, as its level value; the others store -1, meaning no level.
                        setLevelOffset(slot, sharedTags[GameController.seededRandomInRange(0, shared, site)]);
                     } else {
                        setLevelOffset(slot, -1);
                     }
                  } else if (lastChance) {
                     clearBit = true;
                  }

                  if (clearBit) {
                     GameCanvas.stateMask &= ~stateBit;
                  }

                  done = accepted;
                  if (!accepted) {
                     ++s;
                     continue;
                  }

                  int tag = getLevelValue(placed);
                  // A negative flip column gets a site-seeded draw, otherwise its low bit;
                  // buildItemSprites flips items whose value is odd.
                  if (table[rowStart + 1] < 0) {
                     GameCanvas.routeData[placed + 51] = (byte)GameController.seededRandomInRange(0, 2, site);
                  } else {
                     GameCanvas.routeData[placed + 51] = (byte)(table[rowStart + 1] & 1);
                  }

                  if (site == 6) {
                     GameCanvas.hasSpecialItem = true;
                  }

                  // Each placed item gets a row of 9 shorts: candidate, slot, x, y, flip, table
                  // column 5, the site's sprite id and animation, and the candidate group that
                  // isSpecialType and handleSelection read at offset 8.
                  int r = placed * 9;
                  rows[r++] = (short)candidates[c];
                  rows[r++] = (short)placed;
                  rows[r++] = table[rowStart + 2];
                  rows[r++] = table[rowStart + 3];
                  rows[r++] = (short)GameCanvas.routeData[placed + 51];
                  rows[r++] = table[rowStart + 5];
                  rows[r++] = sites[site][0];
                  rows[r++] = sites[site][1];
                  rows[r] = table[rowStart];
                  // The site is pushed as the newest history entry by moving the head back one
                  // place, so head 0 becomes 11.
                  GameCanvas.historyHead = (GameCanvas.historyHead - 1 + 12) % 12;
                  GameCanvas.historyRows[GameCanvas.historyHead] = site;
                  if (tag >= 0) {
                     int t = tagCount;

                     // The used tag is found by scanning cityTags from the end and removed by
                     // shifting the tail down one place.
                     do {
                        --t;
                     } while(cityTags[t] != tag && t > 0);

                     if (t >= 0 && cityTags[t] == tag) {
                        int tail;
                        if ((tail = tagCount - t - 1) > 0) {
                           GameHelper.copyShorts(cityTags, t + 1, cityTags, t, tail);
                        }

                        --tagCount;
                     }
                  }

                  // The placed candidate is moved to start, and the accepted site ends both inner
                  // loops so the next round begins.
                  candidates[start] = candidates[c];
                  ++placed;
                  break;
               }
            }
         }

         // If the candidates ran out before itemTotal items were placed, routeData[37] shrinks to
         // the placed count.
         if (placed < itemTotal) {
            GameCanvas.routeData[37] = (byte)placed;
         }

         items = rows;
      } else {
         GameCanvas.itemOffsets = null;
         items = null;
      }

      GameCanvas.itemRows = items;
      GameCanvas.itemTable = null;
      // texts[0] is the city name. For each stop n up to the count, texts[n] is its name (text
      // 1105 for the city itself), texts[n + 13] its region name and texts[n + 24] its label
      // lines, with the region's value in routeData[n + 22]. Unused stops up to 11 are set to null
      // and -1.
      GameCanvas.texts[0] = GameCanvas.getText(city[0]);

      for(int n = 1; n <= 11; ++n) {
         if (n >= 1 + GameCanvas.routeData[34]) {
            GameCanvas.texts[n] = null;
            GameCanvas.texts[n + 13] = null;
            GameCanvas.texts[n + 24] = null;
            GameCanvas.routeData[n + 11] = -1;
            GameCanvas.routeData[n + 22] = -1;
         } else {
            if (GameCanvas.routeData[n] == routeId) {
               GameCanvas.texts[n] = GameCanvas.getText(1105);
            } else {
               GameCanvas.texts[n] = GameCanvas.getText(cities[GameCanvas.routeData[n]][0]);
            }

            short region = cities[GameCanvas.routeData[n]][1];
            GameCanvas.texts[n + 13] = GameCanvas.getText(regions[region][0]);
            GameCanvas.texts[n + 24] = buildItemLabel(cities[GameCanvas.routeData[n]], regions[region]);
            GameCanvas.routeData[n + 11] = -1;
            GameCanvas.routeData[n + 22] = (byte)regions[region][2];
         }
      }

      if (city[6] >= 0) {
         // texts[12], the message finishScreen shows, is text 1106 plus a random text from city[6]
         // to city[7] inclusive. routeNames keeps both ends of that range.
         GameCanvas.texts[12] = GameCanvas.getText(1106) + '\n' + GameCanvas.getText(GameCanvas.randomInRange(city[6], city[7] + 1));
         GameCanvas.routeNames = null;
         GameCanvas.routeNames = new String[]{GameCanvas.getText(city[6]), GameCanvas.getText(city[7])};
      } else {
         GameCanvas.texts[12] = "";
      }

      GameCanvas.texts[13] = GameCanvas.getText(city[8]).trim();
      GameCanvas.texts[72] = "";
      GameCanvas.routeData[355] = -1;
      String clues = "";
      String extraClues = "";
      boolean hasNext = false;
      int next = getNextStop();
      int textBase;
      int symbolCount;
      // While active and not at the final stop, the clues describe the next stop: distanceBase
      // comes from its row and texts[72] from its region. The final stop uses texts from 935 and
      // an inactive game texts from 1121, four of each.
      if (GameCanvas.isActive()) {
         GameCanvas.routeData[353] = (byte)(GameCanvas.routeIndexCurrent > 1 && GameCanvas.routeData[0] == GameCanvas.routeList[GameCanvas.routeIndexMax] ? 1 : 0);
         if (isFinalStopActive()) {
            textBase = 935;
            symbolCount = 4;
         } else {
            short region = cities[next][1];
            clues = buildItemLabel(cities[next], regions[region]);
            extraClues = GameCanvas.getText(cities[next][5] + 1);
            textBase = 0;
            symbolCount = 12 + countEquals(extraClues);
            GameCanvas.distanceBase = cities[next][3];
            hasNext = true;
            if (regions[region][3] >= 0) {
               GameCanvas.texts[72] = GameCanvas.getText(regions[region][3]);
            }
         }
      } else {
         GameCanvas.routeData[353] = 0;
         textBase = 1121;
         symbolCount = 4;
      }

      // Lines matching the current city's own label are excluded from the clues. The blocked lines
      // go first in symbols, the shuffle starts after them, and items read their symbols from that
      // same point.
      String excluded = hasNext ? buildItemLabel(cities[routeId], regions[cities[routeId][1]]) : null;
      byte[] symbols = new byte[symbolCount];
      int fixedSymbols = encodeSymbols(symbols, clues, extraClues, excluded);
      GameController.seededShuffle(0, symbolCount, symbols, fixedSymbols, routeId);
      byte[] itemSymbols = new byte[GameCanvas.routeData[37]];
      GameHelper.copyBytes(symbols, fixedSymbols, itemSymbols, 0, itemSymbols.length);
      int variantStart = GameHelper.indexOfValueInRange(-9999, -9999, city, 21) + 1;
      int variantCount = GameHelper.countEntries(city, variantStart);

      for(int i = 0; i < GameCanvas.routeData[37]; ++i) {
         if (GameCanvas.itemKinds[i] == 20 && (isBitSet(i) || GameCanvas.itemOffsets[i] < 0)) {
            GameCanvas.routeData[i + 39] = -1;
         } else {
            byte site = GameCanvas.routeData[i + 39];
            String prefix = "";
            int sceneIndex;
            boolean hasLevel;
            if (hasLevel = (sceneIndex = getLevelValue(i)) >= 0) {
               short[] scene = levelData[sceneIndex];
               // Items with a level read scene values after the -9998 value searched from index
               // 13. With four entries the values are one apart; otherwise a city-seeded variant
               // offset is added and the values are five apart. They fill routeData[65 + i], [71 +
               // i], [83 + i] and [89 + i]; routeData[131 + i], plus a seeded pick for [137 + i],
               // come after the -9999 value searched from index 10.
               int pos = GameHelper.indexOfValueInRange(-9998, -9998, scene, 13) + 1;
               int step;
               if (GameHelper.countEntries(scene, pos) == 4) {
                  step = 1;
               } else {
                  pos += city[variantStart + GameController.seededRandomInRange(0, variantCount, sceneIndex + routeId)];
                  step = 5;
               }

               GameCanvas.routeData[i + 65] = (byte)scene[pos];
               pos += step;
               GameCanvas.routeData[i + 71] = (byte)scene[pos];
               pos += step;
               GameCanvas.routeData[i + 83] = (byte)scene[pos];
               GameCanvas.routeData[i + 89] = (byte)scene[pos + step];
               int q = GameHelper.indexOfValueInRange(-9999, -9999, scene, 10) + 1;
               GameCanvas.routeData[i + 131] = (byte)scene[q++];
               int count = GameHelper.countEntries(scene, q);
               GameCanvas.routeData[i + 137] = (byte)scene[q + GameController.seededRandomInRange(0, count, sceneIndex << 1)];
            }

            GameCanvas.texts[i + 48] = null;
            switch (GameCanvas.itemKinds[i]) {
               case -1:
                  // Kind -1 items with a level carry a clue: a built description while a next stop
                  // exists, else the fixed text for their symbol. The "/L" prefix, added only
                  // while active, makes handleSelection file the clue as a route label.
                  if (hasLevel) {
                     String clue;
                     if (hasNext) {
                        clue = buildDescription(itemSymbols[i], clues, extraClues, routeId + i, true);
                        GameCanvas.texts[i + 48] = MenuScreen.formatNumberText(buildDescription(itemSymbols[i], clues, extraClues, routeId + i, true), GameCanvas.dataRows[GameCanvas.currentCase][0]);
                     } else {
                        clue = GameCanvas.getText(textBase + itemSymbols[i]);
                     }

                     GameCanvas.texts[i + 36] = prefix + (GameCanvas.isActive() ? "/L" : "") + clue;
                     break;
                  }

                  GameCanvas.texts[i + 36] = null;
                  break;
               case 22:
                  GameCanvas.routeName = GameCanvas.getText(GameCanvas.routeNameId);
                  GameCanvas.texts[i + 36] = GameCanvas.formatText(GameCanvas.getText(1129), GameCanvas.extraText);
                  GameCanvas.texts[i + 36] = GameCanvas.texts[i + 36] + " " + GameCanvas.formatText(GameCanvas.getText(1132), GameCanvas.routeName);
                  GameCanvas.texts[i + 36] = GameCanvas.texts[i + 36] + " " + GameCanvas.getText(1135);
                  break;
               case 25:
                  // Kind 25 items get the label for their value offset, prefixed "/V" so
                  // handleSelection files it as a value.
                  String label = buildLabel(GameCanvas.itemOffsets[i], GameCanvas.dataRows[GameCanvas.currentCase]);
                  GameCanvas.texts[i + 42] = MenuScreen.formatNumberText(label, GameCanvas.dataRows[GameCanvas.currentCase][0]);
                  GameCanvas.texts[i + 36] = prefix + "/V" + GameCanvas.texts[i + 42];
                  String fullLabel = buildLabel(GameCanvas.itemOffsets[i], GameCanvas.dataRows[GameCanvas.currentCase]);
                  GameCanvas.texts[i + 48] = MenuScreen.formatNumberText(fullLabel, GameCanvas.dataRows[GameCanvas.currentCase][0]);
                  break;
               case 26:
                  GameCanvas.texts[i + 36] = GameCanvas.getText(textBase + itemSymbols[i]);
                  break;
               case 27:
                  GameCanvas.texts[i + 36] = GameCanvas.getText(1120);
                  break;
               default:
                  GameCanvas.texts[i + 36] = null;
                  GameCanvas.texts[i + 42] = null;
                  GameCanvas.texts[i + 48] = null;
                  break;
            }

            if (!hasLevel) {
               GameCanvas.texts[i + 36] = null;
            } else if (GameCanvas.texts[i + 36] != null) {
               GameCanvas.texts[i + 36] = MenuScreen.formatNumberText(GameCanvas.texts[i + 36], GameCanvas.dataRows[GameCanvas.currentCase][0]);
            }

            // Sites whose type text reads "BUILDING" put that word in their label and the others
            // "MUSEUM". Sites with column 3 equal to 1 set their bit in extraFlagB.
            String kind = GameCanvas.getText(sites[site][4]).toUpperCase().compareTo("BUILDING") == 0 ? "BUILDING" : "MUSEUM";
            GameCanvas.texts[i + 54] = "INVESTIGATE " + kind;
            if (sites[site][3] == 1) {
               GameCanvas.extraFlagB |= 1 << i;
            }

            GameCanvas.texts[i + 66] = "";
         }
      }

      // routeData[356] takes column 17 of the next city, or -1 when there is none, and
      // routeData[357] takes column 18 of this city.
      GameCanvas.routeData[356] = next >= 0 ? (byte)cities[next][17] : (byte)-1;
      GameCanvas.routeData[357] = (byte)cities[routeId][18];
   }

   /**
    * Advances the cursor animation by the frame step and snaps it to the selected tab's centre
    * once when routeFlagPending is set.
    */
   static void updateCursorAnimation() {
      if (GameCanvas.cursorAnim != null) {
         GameCanvas.cursorAnim.advanceTicks(GameCanvas.elapsedStep);
         if (GameCanvas.routeFlagPending) {
            GameCanvas.cursorAnim.posX = 15 + GameCanvas.selectedSlot * 38 + 12;
            GameCanvas.cursorAnim.posY = 23;
            GameCanvas.routeFlagPending = false;
         }
      }

   }

   /**
    * Returns the value stored by setLevelOffset. A negative result means the item has no level,
    * which is the test handleSelection and buildRouteTables apply.
    */
   static int getLevelValue(int index) {
      return GameCanvas.routeData[index + 59] + 120;
   }

   /**
    * True when the item at selectedSlotIdx is of kind 26 or 27.
    */
   static boolean isAltType() {
      byte kind = GameCanvas.itemKinds[GameCanvas.selectedSlotIdx];
      return kind == 26 || kind == 27;
   }

   /**
    * Creates the item sprites and animations after loading palettes for the current time phase.
    * Items are visited in the order sortedOrder gives for their sprite ids. An item whose sprite
    * id matches an earlier one, and which has no overlay, shares that item's sprite slot, counted
    * from 92.
    */
   static void buildItemSprites() {
      byte count;
      if ((count = GameCanvas.routeData[37]) > 0) {
         int[] spriteIds = new int[count];

         for(int i = 0; i < count; ++i) {
            spriteIds[i] = GameCanvas.itemRows[i * 9 + 6];
         }

         int[] order = GameCanvas.sortedOrder(spriteIds, 1, 0);
         int nextSlot = 0;
         int[] slotOf = new int[count];
         // The remainder of nowMs by 86400000 is compared with fixed thresholds to pick the phase
         // passed to loadDayPalette.
         int timeOfDay = GameCanvas.nowMs % 86400000;
         int dayPhase;
         if (timeOfDay >= 25200000) {
            if (timeOfDay < 25200000) {
               dayPhase = 0;
            } else if (timeOfDay < 68400000) {
               dayPhase = 1;
            } else if (timeOfDay < 68400000) {
               dayPhase = 2;
            } else {
               dayPhase = 3;
            }
         } else {
            dayPhase = 3;
         }

         GameCanvas.loadPack("/7");
         MenuScreen.loadDayPalette(0, 5, 6, dayPhase);
         MenuScreen.loadDayPalette(1, 5, 4, dayPhase);
         GameCanvas.refreshView();
         GameCanvas.loadPack("/10");

         for(int n = 0; n < count; ++n) {
            int item = order[n];
            short spriteId = GameCanvas.itemRows[item * 9 + 6];
            if (GameCanvas.routeData[item + 39] >= 0 && spriteId >= 0) {
               boolean shared = false;
               int p = item * 9 + 2;
               short x = GameCanvas.itemRows[p++];
               int y = 11 + GameCanvas.itemRows[p++];
               // An item is flipped exactly when the low bit of its stored flip value is set.
               boolean flipped = !((GameCanvas.itemRows[p] & 1) == 0 && (GameCanvas.itemRows[p] != -1 || GameCanvas.randomInRange(0, 2) != 0));
               byte overlay = -1;
               // An item with a level whose bit in extraFlagA is set takes routeData[71 + item] as
               // an overlay, and an overlay keeps it from sharing a sprite.
               if (getLevelValue(item) >= 0 && (GameCanvas.extraFlagA & 1 << item) != 0) {
                  overlay = GameCanvas.routeData[item + 71];
               }

               // reuse the sprite of an earlier item with the same image
               for(int k = 0; k < n; ++k) {
                  if (GameCanvas.itemRows[order[k] * 9 + 6] == spriteId && overlay < 0) {
                     Sprite sprite = GameCanvas.sprites[92 + slotOf[order[k]]];
                     GameCanvas.animations[item] = new Animation(sprite, x, y);
                     slotOf[item] = slotOf[order[k]];
                     GameCanvas.routeData[item + 45] = 0;
                     shared = true;
                     break;
                  }
               }

               if (!shared) {
                  Sprite sprite = new Sprite();
                  sprite.load(GameCanvas.getSpriteData(spriteId), 0);
                  int frames = sprite.frameCount;
                  // The variant palette index comes from the frame count: 9 frames give (9 / 3) %
                  // 8 = 3, and fewer than 4 frames give 1. Palette 0 is cloned into that variant,
                  // both are cached, and the source data is released.
                  int variant = frames < 4 ? 1 : (0 + frames / 3) % (frames - 1);
                  sprite.clonePalette(0, variant);
                  sprite.buildFrameCache(variant, 0, -1, -1);
                  sprite.mixPalette(0, sprite.frameCount - 1);
                  sprite.buildFrameCache(0, 0, -1, -1);
                  sprite.releaseSource();
                  GameCanvas.sprites[nextSlot + 92] = sprite;
                  GameCanvas.routeData[item + 45] = 0;
                  GameCanvas.animations[item] = new Animation(GameCanvas.sprites[nextSlot + 92], x, y);
                  slotOf[item] = nextSlot;
                  ++nextSlot;
               }

               if (flipped) {
                  GameCanvas.animations[item].enableFlip(2);
               }

               // Site 6 items play sequence 0 or 1 depending on routeMode; the others play the
               // sequence in item row column 7.
               if (GameCanvas.routeData[item + 39] == 6) {
                  GameCanvas.animations[item].play(GameCanvas.routeMode == 0 ? 0 : 1, -1);
               } else {
                  GameCanvas.animations[item].play(GameCanvas.itemRows[item * 9 + 7], -1);
               }
            } else {
               GameCanvas.animations[item] = null;
            }
         }

         GameCanvas.refreshView();
      }

   }

   /**
    * Draws item index if it exists, with its palette from routeData[45 + index]. Site 6 items are
    * advanced and drawn as animations; the others draw their current frame 11 pixels higher. Items
    * with posY above 55 move to fixed columns: x 29 minus half the width left of centre, or 99
    * plus half the width right of it. Exceptions while drawing are ignored.
    */
   private static void drawItem(int index, Graphics gfx) {
      if (index < GameCanvas.routeData[37] && GameCanvas.animations[index] != null) {
         byte palette = GameCanvas.routeData[index + 45];
         GameCanvas.animations[index].tileMap.setPalette(palette);

         try {
            int frame = GameCanvas.animations[index].frameIndex;
            if (GameCanvas.routeData[index + 39] == 6) {
               GameCanvas.animations[index].advanceTicks(GameCanvas.elapsedStep);
               GameCanvas.animations[index].drawFrame();
               return;
            }

            int width = GameCanvas.animations[index].tileMap.getFrameWidth(GameCanvas.animations[index].tileMap.getAnimFrame(frame, 0));
            int x = GameCanvas.animations[index].posX;
            if (GameCanvas.animations[index].posY - 11 > 44) {
               x = GameCanvas.animations[index].posX < 64 ? 29 - width / 2 : 99 + width / 2;
            }

            if (frame >= 0) {
               GameCanvas.animations[index].tileMap.drawFrame(gfx, frame, 0, x, GameCanvas.animations[index].posY - 11, 0, 0, 0);
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Returns the "INVESTIGATE ..." label that buildRouteTables stored for item index.
    */
   static String getLabel(int index) {
      return GameCanvas.texts[index + 54];
   }

   /**
    * True when the current city is routeList[1], the first stop after index 0.
    */
   static boolean isAtStartStop() {
      return GameCanvas.routeData[0] == GameCanvas.routeList[1];
   }

   /**
    * Builds a city's label lines: the region text first, then, when city[5] is not negative, its
    * distance with decimals, city[4] * 10 followed by text 1108, and text city[5]. These are the
    * lines that encodeSymbols and buildDescription number from 0.
    */
   private static String buildItemLabel(short[] city, short[] region) {
      String label = GameCanvas.getText(region[4]) + '\n';
      if (city[5] >= 0) {
         String withDistance = label + formatDistance(city[3], true) + '\n';
         String withTime = withDistance + MenuScreen.formatNumber(city[4] * 10) + " " + GameCanvas.getText(1108) + '\n';
         label = withTime + GameCanvas.getText(city[5]);
      }

      return label;
   }

   /**
    * True while loadingActive is set or while the phase is between 0 and 20.
    */
   static boolean isScreenActive() {
      return GameCanvas.loadingActive ? true : GameCanvas.phase >= 0 && GameCanvas.phase < 21;
   }

   /**
    * When soft keys are requested and the item at selectedSlotIdx has a scene value in
    * routeData[65 + slot], draws the three stacked layer sprites. Their palettes come from
    * routeData[71], [89] and [137] at that slot, as set by buildRouteTables.
    */
   static void drawItemList(boolean withSoftKeys) {
      if (withSoftKeys) {
         GameHelper.setSoftKeysFromState();
      }

      MenuScreen.resetClip();
      if (withSoftKeys && GameCanvas.routeData[65 + GameCanvas.selectedSlotIdx] >= 0) {
         GameCanvas.sprites[9].setPalette(GameCanvas.routeData[71 + GameCanvas.selectedSlotIdx]);
         GameCanvas.firstAnim.drawFrame();
         GameCanvas.sprites[12].setPalette(GameCanvas.routeData[89 + GameCanvas.selectedSlotIdx]);
         GameCanvas.secondAnim.drawFrame();
         GameCanvas.sprites[14].setPalette(GameCanvas.routeData[137 + GameCanvas.selectedSlotIdx]);
         GameCanvas.thirdAnim.drawFrame();
      }

   }
}
