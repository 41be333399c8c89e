/*
 * Runs one aiming-and-travel screen on a 400-pixel strip that scrolls sideways and wraps around.
 * updateGame advances a phase counter, pendingFlag, through aiming (0), launch delay (1),
 * scrolling to the goal (2), goal reveal (3), travelling along an arc while fuel drains (4) and
 * showing the result (5). drawScene paints the same shared static state each frame. The strip's
 * scroll position and its target stay within 0..400, and setMoveDelay is the single entry that
 * sets the target with wrapping.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
  private static int menuState;
  private static int frameCount;
  private static boolean paused;
  private static int frameCount2;
  private static Player musicPlayer;
  private static Sprite currentAnimation;
  private static int barMode;
  private static int combo;
  private static int phase2;
  private static int selectedIndex;
  private static int viewOffset;
  private static int[] bonusX;
  private static int entryTotal;
  private static int[] scoreTable;
  private static int bonusCount;
  private static int cursorX5;
  private static int bonus;
  private static int alarmMs;
  private static short[] tileHeights;
  private static int detailIndex;
  private static byte[] levelData;
  private static String[] labels5;
  private static short[] bitmapIndices;
  private static int homeIndex;
  private static byte[] indexCodes;
  private static short[] xCoords;
  private static short[] yCoords;
  private static Sprite headSprite;
  private static Sprite bannerAnimation;
  private static short[] keyCodes;
  private static byte mode;
  private static boolean dialogOpen;
  private static Sprite cursorSprite4;
  private static boolean autoSpin;
  private static int originX;
  private static int originY;
  private static int pathRow;
  private static int moveDelay;
  private static int moveCount;
  private static int pathLength;
  private static int[] pathX;
  private static int[] pathY;
  private static String[] mapNames;
  /**
   * Phase of the current shot: 0 aiming, 1 to 3 timed set-up, 4 travelling along the arc, 5
   * showing the result; drawScene draws more sprites as it rises.
   */
  private static int pendingFlag;
  private static int stage;
  private static int fadeStep;
  private static byte bestLap;
  private static Sprite buttonA;
  private static Sprite buttonB;
  private static Sprite buttonC;
  private static Sprite buttonD;
  private static Sprite buttonE;
  /**
   * Millisecond accumulator fed by frameDelta; it times the power drain in phase 0 and the waits
   * in phases 1 and 3.
   */
  private static int hitOffset;
  private static int hudY;
  private static int fuel;
  private static int distance;
  private static String dataPath;
  private static int laneCount;
  private static int itemCursor;
  private static int itemOffset;
  /**
   * Fixed-point distance covered along the arc, capped at pathTotal; 0 means the travel has not
   * started.
   */
  private static int pathProgress;
  private static int pathTotal;
  /**
   * Fixed-point centre of the arc circle, set at the start of phase 4.
   */
  private static int targetX;
  private static int targetY;
  private static byte musicVolume;
  private static int barWidth;
  private static short[] collisionData;
  private static int hintStage;
  private static boolean braking;
  private static String hintA;
  private static String hintB;
  private static int bonusTimer2;
  private static int mapIndex;
  private static int baseMapIndex;
  private static int lastFuel;
  private static boolean loaded;
  private static int[] itemCodes;
  private static byte outroId;
  private static boolean hardMode;
  private static boolean bonusActive;
  private static boolean activeFlag;
  private static int spawnRate;
  private static Sprite hudCoins;
  private static Sprite exitPanel;
  private static int bodyColor;
  private static byte extraFlag;
  private static Sprite backButton2;
  private static Sprite bonusSprite;
  private static Sprite2[] modules;
  public static Graphics globalGraphics = null;
  private static int frameDelta;
  private static int drawFlags;
  private static int fullAngle = 90 * ((GameCanvas) null).angleUnits / 360;

  /**
   * Draws the whole screen from static state in back-to-front order: background and headers, the
   * wrapping strip, the phase-dependent markers and arc, the clipped fuel gauge, then the bottom
   * panel and any overlays.
   */
  private static void drawScene() {
    clearScreen();
    globalGraphics.setColor(0);
    fillRectangle(0, 0, 320, 210);
    modules[22].paint(globalGraphics, 14, 160, 0, 0, 0, 0);
    modules[22].paint(globalGraphics, 15 + itemOffset, 80, 7, 0, 0, 0);
    modules[22].paint(globalGraphics, 15 + itemCursor, 240, 7, 0, 0, 0);
    if (stage == 0) {
      globalGraphics.setColor(14730360);
      fillRectangle(99, 1, 122, 10);
      drawText(2, 4, mapNames[moveCount], 160, 0, 17);
    }
    // The power bar shrinks with hudY; once it is below 24 it shows only while bit 256 of
    // drawFlags is clear.
    if (pendingFlag == 0 && (hudY >= 24 || (drawFlags & 256) == 0)) {
      globalGraphics.setColor(16711680);
      fillRectangle(99, 12, hudY, 2);
    }
    if (!buttonE.isPlaying()) {
      buttonE.draw();
    }
    // The strip is drawn shifted left by pathRow, and a second copy fills the right edge once the
    // offset passes 80; for pathRow 100 the copies start at x -100 and x 300.
    modules[19].paint(globalGraphics, 1, 0 - pathRow, 15, 0, 0, 0);
    modules[19].paint(globalGraphics, 0, 0 - pathRow, 15, 0, 0, 0);
    if (pathRow > 80) {
      modules[19].paint(globalGraphics, 1, 320 - (pathRow - 80), 15, 0, 0, 0);
      modules[19].paint(globalGraphics, 0, 320 - (pathRow - 80), 15, 0, 0, 0);
    }
    if (pendingFlag == 0 && stage == 0) buttonA.draw();
    if (pendingFlag >= 3) buttonC.draw();
    if (pendingFlag >= 1) buttonB.draw();
    // Draws the travel arc only in phase 4 with a non-zero length; a short shot gets pathTotal 0
    // and shows no arc.
    if (pendingFlag >= 4 && pathTotal > 0) {
      int ax1, ay1, bx1, by1, ax2, ay2, bx2, by2, dxs, dys, px, py, hdg, ang1, ang2, ang3;
      ay1 = (ax1 = (bx1 = buttonB.x)) << 8;
      by1 = (bx1 = (bx2 = buttonB.y)) << 8;
      ay2 = (ax1 = (ax2 = buttonC.x)) << 8;
      by2 = (bx2 = (bx2 = buttonC.y)) << 8;
      dxs = ay2 - ay1;
      dys = by2 - by1;
      px = ay1 + mulScaled(divScaled(dxs, scaleDown(pathProgress)), scaleDown(pathTotal));
      py = by1 + mulScaled(divScaled(dys, scaleDown(pathProgress)), scaleDown(pathTotal));
      // Sprite frame = ((2 - nearer-end distance / (pathTotal/6)) << 3) + heading octant; the
      // angle is treated as 256 units per turn, so 64 units gives 90 degrees, plus 22 gives 112,
      // and 112/45 gives octant 2. At either end the first part is 16, and at the middle it is
      // (2-3)<<3 = -8.
      hdg = (2 - (pathProgress < pathTotal - pathProgress ? pathProgress : pathTotal - pathProgress) / (pathTotal / 6) << 3) + ((ang3 = ((ang2 = (ang1 = atan2Angle(dxs, -dys)) * 360 >> 8) + 22) % 360) / 45);
      modules[46].paint(globalGraphics, hdg + 49, scaleDown(px), scaleDown(py), 0, 0, 0);
      // tr is the radius, ha the angle from the centre to the start point and hb the angle to the
      // current point, so dh is the swept part of the arc.
      int tr = scaleDown(pathTotal), ha = atan2Angle(ay1 - targetX, targetY - by1), hb = atan2Angle(px - targetX, targetY - py), hc = hb, dh = (hc - ha);
      int ia = ha, ib = (ha * 360 >> 8);
      dh = dh * 360 >> 8;
      // Takes the shorter way round, so a sweep of 300 degrees becomes -60.
      if ((dh < 0 ? -dh : dh) > 180) dh -= (dh < 0 ? -1 : 1) * 360;
      // The clip band runs along the main axis of travel, so the arc is cut off beyond the two
      // endpoints on that axis only.
      int horiz = ((dxs < 0 ? -dxs : dxs) >= (dys < 0 ? -dys : dys)) ? 1 : 0;
      int sk1 = scaleDown(ay1), sk2 = scaleDown(by1), sk3 = scaleDown(ay2), sk4 = scaleDown(by2);
      int cx, cy, cw, ch;
      if (horiz != 0) { cx = sk1 < sk3 ? sk1 : sk3; cy = 15; cw = sk3 - sk1 < 0 ? -(sk3 - sk1) : (sk3 - sk1); ch = 195; } else { cx = 0; cy = sk2 < sk4 ? sk2 : sk4; cw = 320; ch = sk4 - sk2 < 0 ? -(sk4 - sk2) : (sk4 - sk2); }
      setClipRect(cx, cy, cw, ch);
      // The bounding square of the circle of radius tr around the centre, as the arc call takes
      // it.
      int ex1 = scaleDown(targetX) - tr, ey1 = scaleDown(targetY) - tr, dsz = (tr << 1), col = 16724016;
      globalGraphics.setColor(col);
      drawArcShape(ex1, ey1, dsz, dsz, ib, dh);
      int ex2 = ex1, ey2 = ey1;
      // widen the arc by one pixel on each side in a lighter shade
      for (int pass = 0; pass < 1; pass++) {
        if (horiz != 0) { ey1--; ey2++; } else { ex1--; ex2++; }
        // Moves the colour a share of the way towards white, so the two extra one-pixel-offset
        // arcs read as a softer edge.
        col += (16777215 - (col & 16777215)) >> 2 & 4144959;
        globalGraphics.setColor(col);
        drawArcShape(ex1, ey1, dsz, dsz, ib, dh);
        drawArcShape(ex2, ey2, dsz, dsz, ib, dh);
      }
      clearScreen();
      // Marker point on the circle at angle hc; the cosine comes from the sine of the
      // complementary angle, since fullAngle is 90/360 of angleUnits.
      int tx = targetX + tr * sinOf(hc), ty = targetY - tr * sinOf(fullAngle - hc);
      modules[46].paint(globalGraphics, hdg + 25, scaleDown(tx), scaleDown(ty), 0, 0, 0);
      // Fuel spent on this shot so far, since lastFuel is stored when a shot ends.
      int shown = lastFuel - fuel;
      {
        StringBuffer buffer = new StringBuffer();
        drawText(2, 4, buffer.append(getString(65)).append(" : ").append(shown).toString(), scaleDown(tx), scaleDown(ty) + 4, 17);
      }
    }
    if (pendingFlag >= 5) {
      bonusSprite.draw();
    }
    if (stage == 1) {
      buttonD.draw();
      modules[2].paintText(globalGraphics, dataPath, collisionData, 162, 96, 0, 10, 17, -1);
      (backButton2).x = 160;
      (backButton2).y = 166;
      backButton2.draw();
    }
    modules[47].paint(globalGraphics, 1, 160, 15, 0, 0, 0);
    // The gauge is drawn twice: first the frame 13 background and its number, then, clipped to the
    // bottom barWidth rows, frame 12 with the number in another colour. With a height of 60 and
    // barWidth 15, the clip starts at y 45 and is 15 rows high.
    int w1 = modules[22].width(13), h1 = modules[22].height(13);
    modules[22].paint(globalGraphics, 13, 320, 0, 0, 0, 0);
    drawText(2, 3, formatThousands(fuel), 320 - w1 / 2 - 7, 0 + h1 / 2, 20);
    setClipRect(320 - w1, 0 + (h1 - barWidth), w1, barWidth);
    modules[22].paint(globalGraphics, 12, 320, 0, 0, 0, 0);
    drawText(2, 0, formatThousands(fuel), 320 - w1 / 2 - 7, 0 + h1 / 2, 20);
    clearScreen();
    globalGraphics.setColor(0);
    fillRectangle(0, 290, 320, 31);
    if (loaded) drawResultPanel(10, mapIndex);
    if (isFinished()) drawFrame3();
  }

  /**
   * Per-frame logic: it reads keys, advances the menus, hints and the shot phase machine, then
   * scrolls the strip towards moveDelay and drives the timed phase changes. drawScene relies on
   * the fields set here.
   */
  private static void updateGame() {
    int key1 = findLastNegative(), key2 = findLastPositive();
    setSoftKeys(-1, -1, false);
    // Once the screen is finished and nothing is selected, only the timers and the hint sprite
    // keep running.
    if (isFinished() && selectedIndex == -1) {
      updateTimers();
      if (hintStage == 1) buttonE.update(frameDelta);
    } else {
      if (!loaded) {
        if (key1 == 18) {
          requestScreen(8);
        } else setSoftKeys(-1, 9, false);
        if ((pendingFlag == 0 && stage == 0 && hintStage > 1) || pendingFlag == 1 || pendingFlag == 3) {
          hitOffset += frameDelta;
          if (!buttonE.isPlaying()) buttonE.update(frameDelta);
        }
        // fadeStep 1 marks a finished round; the sounds started in phase 4 and on failure are
        // released before the next level or reset.
        if (fadeStep == 1) {
          releaseSound(21);
          releaseSound(24);
          fadeStep = 0;
          if (selectedIndex > -1) {
            fadeStep = 0;
            // musicVolume is set to 1 on success and 0 when the fuel runs out, so only a
            // successful round moves on to the next entry.
            if (musicVolume == 1) baseMapIndex++;
            // Past the last item code, the result panel opens if mapIndex is positive, and
            // otherwise the state is reset.
            if (baseMapIndex >= itemCodes.length) {
              if (mapIndex > 0) {
                if (musicVolume == 1) autoSpin = true; else autoSpin = false;
                loaded = true;
                exitPanel.setAnimation(0, -1, true);
              } else { selectedIndex = -1; resetState(); }
            } else {
              loadLevel2(baseMapIndex);
            }
          } else {
            // bodyColor counts up to at most 21, and the values 4, 8 and 11 select a different
            // mode for the restarted level.
            if (bodyColor <= 20) bodyColor++;
            if (bodyColor == 4 || bodyColor == 11) mode = 1; else if (bodyColor == 8) mode = 2;
            spawnRate = alarmMs; startTimer(0); outroId = 0; levelData[401] = 0; resetLevelState();
            dialogOpen = true;
            if (hardMode) {
              hardMode = false; bonusActive = true;
              Sprite coins = hudCoins;
              int newX = 194, newY = hudCoins.y;
              coins.x = newX; coins.y = newY;
            }
            extraFlag = 0; activeFlag = true; setState2(1); initLevel(false);
          }
        } else if (stage == 1) {
          if (key1 == 11 || key1 == 5) { stage = 0; buttonE.setAnimation(2, 1, true); }
        } else if (hintStage == 0) { hintStage = 1; showText(-1, hintA, 0, 7); buttonE.setAnimation(2, 1, true); }
        else if (hintStage == 1) { hintStage = 2; showText(-1, hintB, 0, 7); buttonE.setAnimation(2, 1, true); }
        else {
          if (pendingFlag == 0) {
            // Two held directions are merged into diagonal codes 7, 9, 13 and 15, which the chain
            // below handles as a combined vertical and horizontal move.
            if (isPositive(3) && isPositive(1)) key2 = 7;
            else if (isPositive(3) && isPositive(2)) key2 = 13;
            else if (isPositive(4) && isPositive(1)) key2 = 9;
            else if (isPositive(4) && isPositive(2)) key2 = 15;
            if (key1 != 11 && key1 != 5) {
              // Vertical keys move the cursor 4 pixels and cycle itemCursor modulo laneCount;
              // horizontal keys move the scroll target through setMoveDelay and cycle itemOffset.
              if (key2 == 2 || key2 == 14) { originY += 4; itemCursor = (itemCursor + laneCount - 1) % laneCount; }
              else if (key2 == 1 || key2 == 8) { originY -= 4; itemCursor = (itemCursor + 1) % laneCount; }
              else if (key2 == 4 || key2 == 12) { setMoveDelay(pathRow + 4, originY); itemOffset = (itemOffset + 1) % laneCount; }
              else if (key2 == 3 || key2 == 10) { setMoveDelay(moveDelay - 4, originY); itemOffset = (itemOffset + laneCount - 1) % laneCount; }
              else if (key2 == 7) { originY -= 4; setMoveDelay(pathRow - 4, originY); itemOffset = (itemOffset + laneCount - 1) % laneCount; itemCursor = (itemCursor + 1) % laneCount; }
              else if (key2 == 9) { originY -= 4; setMoveDelay(pathRow + 4, originY); itemOffset = (itemOffset + 1) % laneCount; itemCursor = (itemCursor + 1) % laneCount; }
              else if (key2 == 13) { originY += 4; setMoveDelay(pathRow - 4, originY); itemOffset = (itemOffset + laneCount - 1) % laneCount; itemCursor = (itemCursor + laneCount - 1) % laneCount; }
              else if (key2 == 15) { originY += 4; setMoveDelay(pathRow + 4, originY); itemOffset = (itemOffset + 1) % laneCount; itemCursor = (itemCursor + laneCount - 1) % laneCount; }
            } else {
              // Fire key: the marker is placed at the cursor, the current power hudY is added to
              // distance, and phase 1 starts with a fresh timer.
              playSound(1, 12, false);
              pendingFlag = 1; buttonB.setAnimation(0, 1, true); Sprite marker = buttonB; int markerX = originX, markerY = originY; marker.x = markerX; marker.y = markerY;
              distance += hudY; hitOffset = 0;
            }
            // Keeps the cursor between y 22 and 216.
            if (originY < 22) originY = 22; else if (originY >= 216) originY = 216;
            Sprite cursor = buttonA; int cursorX = originX, cursorY = originY; cursor.x = cursorX; cursor.y = cursorY;
            // Power drains one unit every 83 ms from 120, reaching 0 at 9960 ms; at 10000 ms the
            // shot fires on its own with zero power.
            hudY = 120 - hitOffset / 83;
            if (hitOffset >= 10000) { hudY = 0; hitOffset = 0; pendingFlag = 1; buttonB.setAnimation(0, 1, true); Sprite marker = buttonB; int markerX = originX, markerY = originY; marker.x = markerX; marker.y = markerY; }
          } else if (pendingFlag == 5) {
            // After 1250 ms of result display the next shot begins, and lastFuel is stored as the
            // baseline for the spent-fuel label.
            if ((bonusTimer2 += frameDelta) >= 1250) {
              pendingFlag = 0; hitOffset = 0; bonusTimer2 = 0; lastFuel = fuel;
              // After the last move the index is held on the final entry and the round ends as a
              // success, with bestLap set from a quarter of the remaining fuel.
              if (++moveCount >= pathLength) { moveCount = pathLength - 1; fadeStep = 1; musicVolume = 1; stage = 0; playSound(0, 14, false); bestLap = (byte) (fuel / 4); }
              hudY = 120; if (moveCount < pathLength) buttonE.setAnimation(2, 1, true);
            }
          }
        }
      } else {
        updateSprites2();
        int key = findLastNegative();
        // On the result panel, keys 5 or 11 go back to the first entry and reset.
        if (key == 5 || key == 11) { baseMapIndex = 0; selectedIndex = -1; resetState(); }
      }
    }
    // scroll the strip the short way round towards the target position
    if (pathRow != moveDelay) {
      // Distances both ways round the 400 ring; with pathRow 380 and target 20, backward is 360
      // and forward is 40, so the strip scrolls forward.
      int forward, backward; if (pathRow < moveDelay) { forward = moveDelay - pathRow; backward = pathRow + (400 - moveDelay); }
      else { backward = pathRow - moveDelay; forward = moveDelay + (400 - pathRow); }
      // Positions 0 and 400 are the same place, so that pair snaps both values to 0 instead of
      // scrolling a full turn.
      if ((backward == 400 && forward == 0) || (backward == 0 && forward == 400)) { backward = 0; forward = 0; moveDelay = 0; pathRow = 0; }
      if (backward < forward) {
        // At most 320 pixels per 1500 ms; at a frameDelta of 50 that is 10 pixels, and the step
        // never overshoots the remaining distance.
        int maxStep = (frameDelta * 320 / 1500), step = (backward < 0 ? -1 : 1) * ((maxStep < (backward < 0 ? -backward : backward) ? maxStep : (backward < 0 ? -backward : backward)));
        // Wraps to 400 rather than 0, since both mark the same spot.
        pathRow -= step; if (pathRow < 0) pathRow = 400;
        // The markers move against the scroll so they stay fixed to the strip.
        Sprite first = buttonB; int firstX = buttonB.x + step, firstY = buttonB.y; first.x = firstX; first.y = firstY;
        Sprite second = buttonC; int secondX = buttonC.x + step, secondY = buttonC.y; second.x = secondX; second.y = secondY;
      } else {
        int maxStep = (frameDelta * 320 / 1500), step = (forward < 0 ? -1 : 1) * ((maxStep < (forward < 0 ? -forward : forward) ? maxStep : (forward < 0 ? -forward : forward)));
        pathRow += step; if (pathRow > 400) pathRow = 0;
        Sprite first = buttonB; int firstX = buttonB.x - step, firstY = buttonB.y; first.x = firstX; first.y = firstY;
        Sprite second = buttonC; int secondX = buttonC.x - step, secondY = buttonC.y; second.x = secondX; second.y = secondY;
      }
    }
    if (pendingFlag >= 1) buttonB.update(frameDelta);
    if (pendingFlag >= 3) buttonC.update(frameDelta);
    if (pendingFlag == 1) {
      // After 750 ms the distance between the marker's strip position and the goal
      // pathX[moveCount] becomes a new scroll target, wrapped into 0..400.
      if (hitOffset >= 750) {
        pendingFlag = 2; buttonB.setAnimation(2, 1, true);
        int current = originX + pathRow, goal = pathX[moveCount], gap;
        if (current > goal) gap = current - goal; else gap = goal - current;
        if (current > goal) { int newTarget; if ((newTarget = moveDelay - gap) < 0) newTarget += 400; setMoveDelay(newTarget, originY); }
        else { int newTarget; if ((newTarget = moveDelay + gap) > 400) newTarget -= 400; setMoveDelay(newTarget, originY); }
      }
    } else if (pendingFlag == 2) {
      // Phase 2 waits until the scroll reaches its target, then shows the goal at the screen
      // centre and the goal's row.
      if (pathRow == moveDelay) {
        hitOffset = 0; pendingFlag = 3; buttonC.setAnimation(5, -1, true); Sprite goalSprite = buttonC; int goalY = pathY[moveCount]; goalSprite.x = 160; goalSprite.y = goalY;
      }
    } else if (pendingFlag == 3) {
      // After 500 ms the arc is set up in 8-bit fixed point: the centre is offset perpendicular to
      // the chord from its midpoint, on a side chosen by the sign of dx.
      if (hitOffset > 500) {
        pendingFlag = 4; playSound(1, 21, false);
        int fromX = buttonB.x << 8, fromY = buttonB.y << 8;
        int toX = buttonC.x << 8, toY = buttonC.y << 8;
        int dx = toX - fromX, dy = toY - fromY, side = 1, midX = (fromX + toX) >> 1, midY = (fromY + toY) >> 1;
        if (dx >= 0) side = -1; pathProgress = 0; pathTotal = computeDistance(fromX, fromY, toX, toY);
        targetX = midX + side * (221 * scaleDown(dy)); targetY = midY - side * (221 * scaleDown(dx));
        // A chord under 10 pixels gets no arc; phase 4 then ends at once, since progress already
        // equals the total.
        if (scaleDown(pathTotal) < 10) { pathTotal = 0; pathProgress = 0; }
      }
    } else if (pendingFlag == 4) {
      if (key1 == 11 || key2 == 5) braking = true;
      if (pathTotal > 0) {
        // The advance grows with the distance from the nearer end, capped at a third of the total,
        // and braking halves the divisor. With a total of 25600 at the midpoint, the advance is
        // (8533<<8)/2560 = 853, plus a constant 256.
        int ease, advance = (((ease = pathTotal / 3 < (pathProgress < pathTotal - pathProgress ? pathProgress : pathTotal - pathProgress) ? pathTotal / 3 : (pathProgress < pathTotal - pathProgress ? pathProgress : pathTotal - pathProgress)) << 8) / (pathTotal / (braking ? 20 : 10)));
        if ((pathProgress += advance + 256) > pathTotal) pathProgress = pathTotal;
        int percent, shifted;
        // Each fixed-point advance costs scaled-down fuel, and barWidth follows the remaining fuel
        // against 200 for the gauge clip in drawScene.
        if ((shifted = (percent = percentOf(fuel -= scaleDown(advance), 200)) + 50) >= 100) percent = 100 - applyPercent(100 - percent, shifted);
        barWidth = applyPercent(modules[22].height(13), percent);
      }
      // Running out of fuel ends the round as a failure; musicVolume 0 stops the level from
      // advancing.
      if (fuel <= 0) {
        braking = false; fuel = 0; fadeStep = 1; pendingFlag = 0; musicVolume = 0; playSound(0, 15, false); playSound(1, 24, false); vibrateDevice(500); bestLap = 0;
      } else if (pathProgress >= pathTotal) {
        braking = false; pendingFlag = 5;
        // The result animation depends on the shot length: under 10, under 100 or longer.
        if (scaleDown(pathTotal) < 10) { playSound(1, 10, false); bonusSprite.setAnimation(0, 1, true); }
        else if (scaleDown(pathTotal) < 100) { playSound(1, 10, false); bonusSprite.setAnimation(1, 1, true); }
        else { playSound(1, 11, false); bonusSprite.setAnimation(2, 1, true); }
      }
    } else if (pendingFlag == 5) {
      bonusSprite.update(frameDelta);
    }
  }

  // sets the scroll target, wrapping it around the 400-wide strip
  private static void setMoveDelay(int target, int y) {
    // An out-of-range target moves both the current and the target position to the wrapped end, so
    // no scrolling follows.
    moveDelay = target; if (target < 0) { moveDelay = 400; pathRow = 400; return; }
    else if (moveDelay > 400) { moveDelay = 0; pathRow = 0; }
  }

}
