/*
 * Runs a landscape-only game on a MIDP canvas. A worker thread calls repaint and serviceRepaints
 * in a loop. Each paint advances per-key counters, measures elapsed milliseconds into frameDelta
 * and calls drawFrame3, which passes phase codes to handleState and switches screens only at the
 * end of a frame. Platform key events touch only keyPressedNow, and paint copies it into keyDown
 * once per frame. Nearly all state is static, shared by both threads and the screen helpers: a
 * story sequence with a sliding text box, a walking hero and bouncing sparkles, an on-screen
 * letter keyboard and a menu key mapper.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Replaced by nextScreen only at the end of drawFrame3 when screenChangePending is set, so a
   * screen never changes partway through a frame.
   */
  private static int currentScreen;
  private static int nextScreen;
  private static boolean screenChangePending;
  /**
   * Set at construction and after every screen change; the next drawFrame3 clears it, zeroes
   * frameCount2 and lives2, and calls handleState(0) once.
   */
  private static boolean loaded2;
  private static int frameCount2;
  private static int lives2;
  private static ByteArrayInputStream[] soundStreams;
  private static Player musicPlayer;
  private static int gameLevel;
  private static int menuReturnScreen;
  private static boolean gameCompleted;
  private static byte[] resourceData;
  private static int rightSoftKey;
  private static int leftSoftKey;
  private static boolean softKeyOverlay;
  private static int[] primaryTable;
  private static int[] secondaryTable;
  private static int scrollY;
  private static boolean scrollState;
  private static boolean pauseClosing;
  private static int lastPointer;
  private static int scrollX;
  private static boolean paused2;
  private static int lineEnd;
  private static int resumeSelection;
  private static int pendingAction;
  private static int selectorIndex;
  private static int clockMs;
  private static String[] texts;
  private static short[] frameTable;
  private static short[] animTable;
  private static Actor[] sprites;
  private static int[][] spriteData;
  private static int tempX;
  private static int tempY;
  private static int tempZ;
  private static int tempW;
  private static int tempH;
  private static int tempStart;
  private static int tempEnd;
  private static int tempStep;
  private static int tempLimit;
  private static int storyMode;
  private static int eventStage;
  private static int thresholdLow;
  private static int thresholdMid;
  private static int thresholdHigh;
  private static int scoreTotal;
  private static int scoreBonus;
  private static int scorePenalty;
  private static int scoreStreak;
  private static int redrawMask;
  private static int lineIndex;
  private static int lastLineIndex;
  private static int phaseTimer;
  private static String currentLine;
  private static Actor hero;
  /**
   * scrollPos and heroPos use the 8-fractional-bit fixed point noted in updateStory; 20480 is 80
   * pixels.
   */
  private static int scrollPos;
  private static int heroPos;
  private static int introPhase;
  private static int sparkleCount;
  // per sparkle: y, y direction, speed, frame, frame direction, frame step
  private static int[][] sparkles;
  private static Actor[] lineSprites;
  private static String[] storyLines;
  private static int boxTop;
  private static int boxHeight;
  /**
   * Copied from wrapLines; element 0 is multiplied by the line height to size the box and also
   * chooses the sparkle count.
   */
  private static short[] lineLayout;
  private static int slideOffset;
  private static int rowCount;
  private static StringBuffer inputBuffer;
  private static boolean lowerCase;
  private static GameCanvas activeInstance;
  private static BitmapFont[] sprites3;
  private static String title;
  private static int pauseAnimTime;
  private static long elapsedMs;
  private static int keyboardCursor;
  private static boolean aboutOpen;
  public static Graphics screenGraphics = null;
  private static Graphics defaultGraphics = null;
  /**
   * True while paused: run then sleeps without repainting, and paint returns at once.
   */
  static boolean debugMode;
  /**
   * Negative means the frame loop has stopped or not started; startGame sets it to 0, and any
   * exception in run or in a frame sets it to -1, ending the loop.
   */
  static int currentIndex;
  private static long vibrateDeadline;
  private static boolean justResumed;
  private static int screenWidth = 320;
  private static int screenHeight = 222;
  private static Display display;
  /**
   * Also a guard: it stays true until run starts and while a frame is painting, so paint does
   * nothing before the thread runs and resumeGame skips repaint then.
   */
  private static boolean firstPaint;
  private static MIDlet midlet;
  /**
   * Target frame length; 40 ms aims at 25 frames per second.
   */
  private static int frameDelayMs = 40;
  private long lastFrameMs;
  /**
   * Milliseconds since the previous frame, clamped to 0..1000 in paint; all movement steps scale
   * by it.
   */
  private static int frameDelta;
  private static long prevMs;
  private static int drawFlags;
  private static int renderedTicks;
  private static GameCanvas interstitialInstance;
  /**
   * keyDown is the per-frame copy the game reads; keyPressedNow is the live state per key index
   * 0..19: 0 idle, positive the frames held (stops at 126), negative a release not yet seen.
   */
  private static byte[] keyDown;
  private static byte[] keyPressedNow;
  /**
   * While positive, paint clears all keys every frame; Integer.MAX_VALUE stops it counting down.
   */
  private static int shakeTimer;
  /**
   * Main key code to key index table; mapKey later overwrites codes 50, 52, 54, 56 and 53 with
   * indices 8, 10, 12, 14 and 11.
   */
  private static Hashtable cache;
  /**
   * Read only when cache has no entry; maps the negative codes -1 to -5 to indices 1 to 5.
   */
  private static Hashtable altKeyMap;
  private static byte[][] savedData;

  /**
   * Per-frame story handler. Key index 19 leaves in story mode 3; in any other mode it opens a
   * popup and requests screen 6. Unless key 18 is seen or phase 6 is reached, it animates the
   * current line through phases 1, 2, 4 and 5. Otherwise it moves to the next line and rebuilds
   * the box and animation for it. Past the last line it wraps to 0, except in mode 3, which leaves
   * instead.
   */
  private static void updateStory() {
    int key = findLastNegative();
    if (storyMode == 3) {
      setSoftKeys(5, 4, false);
    } else {
      setSoftKeys(2, 4, false);
    }
    if (key == 19) {
      if (storyMode == 3) {
        storyMode = 4;
        leaveScreen(0);
        return;
      }
      showPopup(1, 12, false);
      requestScreen(6);
      return;
    }
    if (key != 18 && introPhase != 6) {
      if (introPhase < 4) {
        // positions are fixed point with 8 fractional bits
        if (introPhase >= 2) {
          // At frameDelta 40 this adds (40*320<<8)/2500 = 1310, about 5.1 pixels, so a full 320
          // pixels scroll in 2.5 seconds; capping frameDelta at 1000 keeps the product within int
          // range.
          scrollPos += ((frameDelta * 320) << 8) / 2500;
        }
        if (introPhase >= 2 && fromFixed(heroPos) < 240) {
          // The hero moves at half the scroll speed and stops once its pixel position reaches 240.
          heroPos += ((frameDelta * 320) << 8) / 2500 / 2;
        }
        hero.x = fromFixed(heroPos);
        hero.y = 208;
        hero.update(frameDelta);
        for (int i = 0; i < sparkleCount; i++) {
          // y moves by direction times speed; reaching the box top or bottom while heading that
          // way clamps it and flips the direction.
          sparkles[i][0] += sparkles[i][1] * sparkles[i][2];
          if (sparkles[i][0] <= boxTop && sparkles[i][1] == -1) {
            sparkles[i][0] = boxTop;
            sparkles[i][1] = 1;
          } else if (sparkles[i][0] >= boxTop + boxHeight - 6 && sparkles[i][1] == 1) {
            sparkles[i][0] = boxTop + boxHeight;
            sparkles[i][1] = -1;
          }
          // The frame index ping-pongs between 0 and 3 in the same way, stepping by the frame
          // step.
          sparkles[i][3] += sparkles[i][4] * sparkles[i][5];
          if (sparkles[i][3] >= 3 && sparkles[i][4] == 1) {
            sparkles[i][3] = 3;
            sparkles[i][4] = -1;
          } else if (sparkles[i][3] <= 0 && sparkles[i][4] == -1) {
            sparkles[i][3] = 0;
            sparkles[i][4] = 1;
          }
        }
        // Animation 0 finishing starts animation 1 and phase 2 (movement); animation 2 finishing
        // starts a 1000 ms hold in phase 4.
        if (hero.isAnimationDone()) {
          if (hero.animation == 0) {
            hero.setAnimation(1, 1, true);
            introPhase = 2;
          } else if (hero.animation == 2) {
            introPhase = 4;
            phaseTimer = 1000;
          }
        }
        // 81920 is 320 pixels in fixed point, so once the scroll passes a screen width the hero
        // switches to animation 2, whose end later starts phase 4.
        if (scrollPos > 81920 && hero.animation == 1) {
          hero.setAnimation(2, 1, true);
          return;
        }
      } else if (introPhase == 4) {
        // phaseTimer counts down by frameDelta; when it runs out, the slide (phase 5) starts on
        // the next frame.
        if ((phaseTimer -= frameDelta) <= 0) {
          introPhase = 5;
          return;
        }
      } else if (introPhase == 5) {
        // The extra halving makes the slide cover 320 pixels in 3000 ms; at frameDelta 40 that is
        // 1092 per frame. Past 320 pixels, phase 6 makes the next frame advance the line.
        if (fromFixed(slideOffset += ((frameDelta * 320) << 8) / 1500 / 2) >= 320) {
          slideOffset = 0;
          introPhase = 6;
          return;
        }
        for (int i = 0; i < lineSprites.length; i++) {
          lineSprites[i].update(frameDelta);
          // Even rows slide in from the left and odd rows from the right, matching their start
          // positions in resetLineSprites.
          if (i % 2 == 0) {
            lineSprites[i].x = fromFixed(slideOffset);
          } else {
            lineSprites[i].x = 320 - fromFixed(slideOffset);
          }
        }
      }
      return;
    }
    // Reached on key 18 or in phase 6.
    if (++lineIndex > lastLineIndex) {
      if (storyMode == 3) {
        storyMode = 4;
        leaveScreen(0);
        return;
      }
      lineIndex = 0;
    }
    currentLine = storyLines[lineIndex];
    sprites3[1].setStyle(1);
    short[] layout = sprites3[1].wrapLines(currentLine, 320);
    lineLayout = new short[layout.length];
    copyShorts(layout, 0, lineLayout, 0, lineLayout.length);
    // The box fits the wrapped text plus 20 pixels and is centred on y 111, half of 222. For
    // example, 3 lines at 16 pixels give 68, a top of 111-34-3 = 74, then a height of 74 and
    // rowCount 74/14+1 = 6.
    boxHeight = lineLayout[0] * sprites3[1].getLineHeight() + 20;
    boxTop = 111 - boxHeight / 2 - 3;
    rowCount = (boxHeight += 6) / 14 + 1;
    // Must follow the sizing above, because both resets read boxTop, boxHeight and lineLayout.
    resetIntro();
    resetLineSprites();
  }

  /**
   * Places row sprites off screen at x -30 (even) or 350 (odd), 14 pixels apart starting one row
   * below boxTop, and rewinds the slide.
   */
  private static void resetLineSprites() {
    slideOffset = 0;
    for (int i = 0; i < lineSprites.length; i++) {
      lineSprites[i].x = i % 2 == 0 ? -30 : 350;
      lineSprites[i].y = boxTop + i * 14 + 14;
    }
  }

  /**
   * Restarts the per-line animation: scrollPos at -1536 (-6 pixels), the hero at 80 pixels playing
   * animation 0, phase 1, and a new sparkle set.
   */
  private static void resetIntro() {
    scrollPos = -1536;
    heroPos = 20480;
    hero.x = 80;
    hero.y = 208;
    hero.setAnimation(0, 1, true);
    introPhase = 1;
    sparkleCount = randomInt(2, 5);
    short lines = lineLayout[0];
    // More wrapped lines get more sparkles: over 6 lines a random count, 5 or 6 lines two,
    // otherwise one.
    if (lines > 6) {
      sparkleCount = randomInt(2, 5);
    } else if (lines > 4) {
      sparkleCount = 2;
    } else {
      sparkleCount = 1;
    }
    sparkles = new int[sparkleCount][6];
    for (int i = 0; i < sparkleCount; i++) {
      // Each sparkle starts inside the box with a random direction, speed, frame and frame
      // direction; a lone sparkle gets a slower speed range.
      sparkles[i][0] = randomInt(boxTop + 6, boxTop + boxHeight - 6);
      sparkles[i][1] = randomInt(0, 2) == 1 ? 1 : -1;
      if (sparkleCount == 1) {
        sparkles[i][2] = randomInt(1, 3);
      } else {
        sparkles[i][2] = randomInt(3, 7);
      }
      sparkles[i][3] = randomInt(0, 3);
      sparkles[i][4] = randomInt(0, 2) == 1 ? 1 : -1;
      sparkles[i][5] = randomInt(1, 2);
    }
  }

  /**
   * Resets progress and scores, picks a random clock start, initialises level 1, sets 12 as the
   * menu return screen and requests screen 4.
   */
  private static void startNewGame() {
    gameCompleted = false;
    eventStage = 0;
    thresholdLow = 5;
    thresholdMid = 15;
    thresholdHigh = 23;
    scoreTotal = 0;
    scoreBonus = 0;
    scorePenalty = 0;
    scoreStreak = 0;
    // random start within 168 hours, in milliseconds
    clockMs = randomInt(0, 168) * 3600000;
    menuReturnScreen = 12;
    gameLevel = 1;
    initLevel(1);
    requestScreen(4);
  }

  /**
   * Draws 27 cells in three rows of nine, centred 16 pixels apart from x 96 to 224, starting 8
   * pixels below y. The cell at keyboardCursor is highlighted and the space cell is a filled
   * square. Below them are three buttons centred at 96, 160 and 224, which the cursor selects with
   * -3, -2 and -1.
   */
  private static void drawKeyboard(int y) {
    y += 8;
    for (int row = 0; row < 27; row += 9) {
      int x = 96;
      for (int col = 0; col < 9; col++) {
        int index = row + col;
        char ch = keyboardChar(index);
        if (index == keyboardCursor) {
          screenGraphics.setColor(8421504);
          fillRectangle(x - 8, y - 8, 16, 16);
        }
        if (ch == ' ') {
          screenGraphics.setColor(10535072);
          fillRectangle(x - 5, y - 5, 10, 10);
        } else {
          drawText(2, 0, "" + ch, x, y, 3);
        }
        x += 16;
      }
      y += 16;
    }
    y += 8;
    if (keyboardCursor == -3) {
      screenGraphics.setColor(8421504);
      fillRectangle(72, y - 8, 48, 16);
    }
    drawText(2, 0, getText(13), 96, y, 3);
    if (keyboardCursor == -2) {
      screenGraphics.setColor(8421504);
      fillRectangle(136, y - 8, 48, 16);
    }
    drawText(2, 0, getText(11), 160, y, 3);
    if (keyboardCursor == -1) {
      screenGraphics.setColor(8421504);
      fillRectangle(200, y - 8, 48, 16);
    }
    drawText(2, 0, getText(6), 224, y, 3);
  }

  // 0..25 are letters, 26 is the space key
  private static char keyboardChar(int index) {
    char ch;
    if (index == 26) {
      ch = ' ';
    } else if (lowerCase) {
      // 97 and 65 are ASCII a and A, so index 0 gives a or A and index 25 gives z or Z.
      ch = (char) (index + 97);
    } else {
      ch = (char) (index + 65);
    }
    return ch;
  }

  /**
   * Clears both soft keys, shows the loading message and stops sound.
   */
  private static void showLoading() {
    setSoftKeys(-1, -1, false);
    Menu.showMessage("Loading ", 0);
    stopSound();
  }

  /**
   * Arrow indices 1 to 5 and the digit indices 8, 14, 10, 12 and 11 give the same menu actions in
   * pairs, so both key sets navigate alike; index 18 also gives action 25, and 19 gives 26.
   */
  private static void handleMenuKeys() {
    int action;
    switch (findLastNegative()) {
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
    boolean handled = Menu.handleInput(action);
    // A handled input leaves screen 12, or on screen 19 moves to screen 6 and makes 6 the menu
    // return screen.
    if (handled && currentScreen == 12) {
      leaveScreen(0);
      return;
    }
    if (handled && currentScreen == 19) {
      menuReturnScreen = 6;
      requestScreen(6);
      showPopup(0, 0, false);
    }
  }

  /**
   * Builds the key tables and timestamps and starts on screen 1. loaded2 makes the first frame run
   * handleState(0), and firstPaint set to true keeps paint idle until run begins.
   */
  GameCanvas(Object midletObj, Object displayObj) {
    interstitialInstance = this;
    currentIndex = -1;
    firstPaint = true;

    midlet = (MIDlet)midletObj;
    display = (Display)displayObj;

    enterFullScreen();

    altKeyMap = new Hashtable();
    cache = new Hashtable();

    // Digit codes 48 to 57, 35 and 42 as MIDP reports keypad keys, plus -6 and -7 mapped to 18 and
    // 19, the indices paint turns into a one-frame press.
    cache.put(new Integer(48), new Integer(6));
    cache.put(new Integer(49), new Integer(7));
    cache.put(new Integer(50), new Integer(1));
    cache.put(new Integer(51), new Integer(9));
    cache.put(new Integer(52), new Integer(3));
    cache.put(new Integer(53), new Integer(5));
    cache.put(new Integer(54), new Integer(4));
    cache.put(new Integer(55), new Integer(13));
    cache.put(new Integer(56), new Integer(2));
    cache.put(new Integer(57), new Integer(15));
    cache.put(new Integer(35), new Integer(17));
    cache.put(new Integer(42), new Integer(16));
    cache.put(new Integer(-6), new Integer(18));
    cache.put(new Integer(-7), new Integer(19));

    altKeyMap.put(new Integer(-5), new Integer(5));
    altKeyMap.put(new Integer(-1), new Integer(1));
    altKeyMap.put(new Integer(-2), new Integer(2));
    altKeyMap.put(new Integer(-3), new Integer(3));
    altKeyMap.put(new Integer(-4), new Integer(4));

    // Starting both timestamps now keeps the first frameDelta small.
    prevMs = System.currentTimeMillis();
    lastFrameMs = prevMs;

    // Overrides the cache entries just put for keys 2, 4, 6, 8 and 5.
    mapKey(false, 50, 8);
    mapKey(false, 52, 10);
    mapKey(false, 54, 12);
    mapKey(false, 56, 14);
    mapKey(false, 53, 11);

    nextScreen = -1;
    screenChangePending = false;
    loaded2 = true;
    frameCount2 = 0;
    lives2 = 0;
    currentScreen = 1;
    activeInstance = this;
  }

  /**
   * Runs one frame: a portrait check, the enter pass, then either the dialog path or the normal
   * passes, resume fix-ups and a deferred screen switch. handleState gets 0 once after a screen
   * change, 1 and 2 each frame, and 3 just before the switch.
   */
  private void drawFrame3() {
    try {
      // A display taller than wide shows a fixed notice and skips the frame. aboutOpen records
      // this, so returning to landscape runs pauseGame then resumeGame, which resets timestamps
      // and sets justResumed.
      if (getWidth() < getHeight()) {
        aboutOpen = true;
        stopSound();
        stopSound();

        Graphics g = screenGraphics;
        try {
          g.setColor(0);
          int width = getWidth();
          int height = getHeight();
          g.setClip(0, 0, width, height);
          g.fillRect(0, 0, width, height);
          g.setColor(0xFFFFFF);
          int centreX = width >> 1;
          int centreY = height >> 1;

          g.drawString("The game is not", centreX, centreY - 50, 17);
          g.drawString("supported in", centreX, centreY - 30, 17);
          g.drawString("portrait mode.", centreX, centreY - 10, 17);
          g.drawString("Please switch your", centreX, centreY + 10, 17);
          g.drawString("phone to", centreX, centreY + 30, 17);
          g.drawString("landscape mode.", centreX, centreY + 50, 17);
        } catch (Exception e) {}
        return;
      }
      if (aboutOpen) {
        aboutOpen = false;
        pauseGame();
        resumeGame();
      }
    } catch (Exception e) {}

    if (loaded2) {
      loaded2 = false;
      frameCount2 = 0;
      lives2 = 0;
      handleState(0);
    }

    // scrollState means a dialog covers the screen. lastPointer 0 draws a message box, and 1 a
    // two-option prompt whose selection scrollX toggles between 1 and 0 on key 1, 2, 8 or 14; 2
    // means no option.
    if (scrollState) {
      int key = findLastNegative();
      if (lastPointer == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
        scrollX = (scrollX + 1) % 2;
      }

      // Keys 18, 5 and 11 close the dialog through scrollY 3; key 19 closes it with no option
      // selected, but only when paused2 is set.
      if (key == 18 || key == 5 || key == 11) {
        scrollY = 3;
        pauseClosing = true;
      }

      if (lastPointer == 1 && paused2 && key == 19) {
        pauseClosing = true;
        scrollY = 3;
        scrollX = 2;
      }

      updateTransition(true);

      if (justResumed) {
        scrollX = resumeSelection;
      }

      handleState(2);
      if (scrollState) {
        Graphics graphics = screenGraphics;
        // The clip widens from the centre over 300 ms; at elapsedMs 150 and width 320, clipX is
        // 160 starting at x 80.
        int clipX = (int)(screenWidth * elapsedMs / 300L);
        setClipRect(screenWidth - clipX >> 1, 0, clipX, screenHeight);

        // Height follows lineEnd plus margins, centred on y 111; the prompt adds 62 pixels for its
        // two option rows, 15 pixels apart.
        int boxH = lineEnd + 32;
        if (lastPointer == 0) {
          screenGraphics.setColor(-1610612481);
          fillRectangle(15, 111 - (boxH >> 1), 290, boxH);
          screenGraphics.setColor(0);
          drawRectangle(15, 111 - (boxH >> 1), 290, boxH);
          sprites3[2].drawString(graphics, title, screenWidth >> 1, 111, 3);
        } else if (lastPointer == 1) {
          boxH = boxH + 62;
          screenGraphics.setColor(-1610612481);
          fillRectangle(15, 111 - (boxH >> 1), 290, boxH);
          screenGraphics.setColor(0);
          drawRectangle(15, 111 - (boxH >> 1), 290, boxH);

          int y = 111 - (boxH >> 1);
          int textY = y + 16 + (lineEnd >> 1);
          sprites3[2].setStyle(0);
          sprites3[2].drawString(graphics, title, screenWidth >> 1, textY, 3);
          textY += (lineEnd >> 1) + 16 + 15;

          sprites3[2].measure(getText(7), null);
          int h = BitmapFont.lastHeight;

          // The highlight bar sits on the first option row when scrollX is 1 and 15 pixels lower
          // when it is 0.
          if (scrollX != 2) {
            screenGraphics.setColor(114);
            fillRectangle(16, textY - (h >> 1) + (scrollX == 1 ? 0 : 15), 289, h);
            screenGraphics.setColor(0xAAAAAA);
            drawRectangle(16, textY - (h >> 1) - 2 + (scrollX == 1 ? 0 : 15), 288, h + 3);
          }

          sprites3[2].setStyle(scrollX == 1 ? 1 : 0);
          sprites3[2].drawString(graphics, getText(7), 160, textY, 3, true);
          if (scrollX == 1) {
            int iw = BitmapFont.lastWidth;
            sprites3[5].drawGlyph(graphics, 74, 142 - (iw >> 1), textY, 0, 0, 0);
          }
          textY += 15;

          sprites3[2].setStyle(scrollX == 0 ? 1 : 0);
          sprites3[2].drawString(graphics, getText(8), 160, textY, 3, true);
          if (scrollX == 0) {
            int iw = BitmapFont.lastWidth;
            sprites3[5].drawGlyph(graphics, 74, 142 - (iw >> 1), textY, 0, 0, 0);
          }
        }

        Graphics g = screenGraphics;
        // The current soft key values are saved, swapped for the dialog's while painting, then
        // restored so the screen below keeps its own.
        int id1 = rightSoftKey;
        int txt = leftSoftKey;
        boolean pause = softKeyOverlay;

        if (lastPointer == 1) {
          if (paused2) {
            setSoftKeys(2, 0, true);
          } else {
            setSoftKeys(-1, 0, true);
          }
        } else {
          setSoftKeys(-1, 1, true);
        }

        paintSoftKeys(g);
        setSoftKeys(txt, id1, pause);
      }

      // If the dialog closed this frame, keys are cleared so the closing press does not reach the
      // screen, then the update pass runs.
      if (!scrollState) {
        clearKeys();
        handleState(1);
      }
    } else {
      handleState(1);
      if (!scrollState) {
        handleState(2);
        paintSoftKeys(screenGraphics);
      }
    }

    // After a resume, redrawMask bits 0 and 1 are set, both actor layers are reset, and screen 8
    // with scrollY 4 is restarted with the dialog dropped.
    if (justResumed) {
      redrawMask |= 3;
      stopSound();
      stopSound();

      Actor.resetLayer(1);
      Actor.resetLayer(0);

      if (currentScreen == 8 && scrollY == 4) {
        scrollState = false;
        pauseAnimTime = 0;
        elapsedMs = 0L;
        scrollY = 0;
        requestScreen(8);
      }
    }

    // The switch runs after all passes so the old screen finishes its frame, and handleState(3)
    // sees currentScreen before it changes.
    if (screenChangePending) {
      handleState(3);
      screenChangePending = false;
      loaded2 = true;

      currentScreen = nextScreen;
      nextScreen = -1;
    }

    frameCount2++;
    lives2 = lives2 + frameDelta;
    Actor.endFrame();
  }

  /**
   * Runs once: later calls return while currentIndex is 0 or more. The key arrays hold 20 entries,
   * covering the highest index, 19.
   */
  protected final void startGame() {
    if (currentIndex >= 0) return;
    screenWidth = 320;
    screenHeight = 222;
    keyDown = new byte[20];
    keyPressedNow = new byte[20];
    seedRandom(System.currentTimeMillis());
    currentIndex = 0;
    new Thread(this).start();
  }

  /**
   * Repeated calls do nothing while already paused.
   */
  protected static void pauseGame() {
    if (!debugMode) {
      debugMode = true;
      Actor.pauseAll();
    }
  }

  /**
   * Setting prevMs and lastFrameMs to now keeps the paused time out of the next frameDelta;
   * clearing keys drops presses made during the pause.
   */
  protected final void resumeGame() {
    if (debugMode) {
      long now = System.currentTimeMillis();
      vibrateDeadline = now;
      prevMs = now;
      lastFrameMs = now;
      debugMode = false;
      enterFullScreen();
      justResumed = true;

      if (!firstPaint) repaint();

      clearKeys();
    }
  }

  public final void hideNotify() {
    pauseGame();
  }

  public final void showNotify() {
    resumeGame();
  }

  /**
   * Only stores the size; drawFrame3 compares getWidth and getHeight itself.
   */
  public final void sizeChanged(int width, int height) {
    screenWidth = width;
    screenHeight = height;
  }

  /**
   * Makes this canvas the displayed one if it is not already, then requests full screen.
   */
  private void enterFullScreen() {
    if (display.getCurrent() != this) {
      display.setCurrent(this);
    }
    setFullScreenMode(true);
  }

  /**
   * Repaints synchronously each frame, then sleeps whatever remains of frameDelayMs, at least 1
   * ms; a 15 ms frame sleeps 25 ms. While paused it only sleeps 1 ms. After the loop it drops the
   * key and saved arrays and ends the MIDlet.
   */
  public final void run() {
    try {
      enterFullScreen();
      firstPaint = false;
      while (currentIndex >= 0) {

        if (!debugMode) {
          repaint();
          serviceRepaints();

          long now = System.currentTimeMillis();
          // If the clock went backwards, min resets the base to now, so the sleep is the full
          // frame length and not longer.
          lastFrameMs = Math.min(lastFrameMs, now);
          long sleepTime = frameDelayMs - (now - lastFrameMs);

          Thread.sleep(Math.max(1, sleepTime));

          lastFrameMs = System.currentTimeMillis();
        } else {
          lastFrameMs = Math.min(lastFrameMs, System.currentTimeMillis());

          Thread.sleep(1);
        }
      }
    } catch (Exception e) {
      currentIndex = -1;
    }
    keyDown = null;
    keyPressedNow = null;
    savedData = null;
    System.gc();

    midlet.notifyDestroyed();
  }

  /**
   * Does nothing while paused or while firstPaint is set (before run starts and during a frame).
   */
  public final void paint(Graphics graphics) {
    Graphics g = graphics;

    if (debugMode) {
      return;
    }

    if (!firstPaint) {
      firstPaint = true;

      // Copies, then advances: a release seen this frame becomes 0, a held key counts up to 126,
      // and indices 18 and 19 are negated after their first frame. So a soft key pressed once
      // reads 1, then -2, then 0, even if still held.
      for (int i = 0; i < 20; i++) {
        keyDown[i] = keyPressedNow[i];
        if (keyPressedNow[i] != 0) {
          if (keyPressedNow[i] < 0) {
            keyPressedNow[i] = 0;
          } else if (keyPressedNow[i] < 126) {
            keyPressedNow[i] += 1;
            if (i >= 18) {
              keyPressedNow[i] = (byte) -keyPressedNow[i];
            }
          }
        }
      }

      if (shakeTimer > 0) {
        if (shakeTimer != Integer.MAX_VALUE) shakeTimer -= frameDelta;
        clearKeys();
      }

      long afterUpdate = System.currentTimeMillis();
      vibrateDeadline = afterUpdate;
      // vibrateDeadline and prevMs take the same timestamp, so the next delta is measured from
      // here.
      frameDelta = (int)(afterUpdate - prevMs);
      if (frameDelta < 0) frameDelta = 0;
      if (frameDelta > 1000) frameDelta = 1000;
      prevMs = vibrateDeadline;

      drawFlags += frameDelta;
      renderedTicks++;

      // Any exception in a frame stops the loop in run.
      try {
        defaultGraphics = g;
        screenGraphics = g;
        drawFrame3();
      } catch (Exception e) {
        currentIndex = -1;
      }

      justResumed = false;
      firstPaint = false;
    }
  }

  /**
   * Ignored while the key already counts as held, so platform auto-repeat does not restart it; a
   * release not yet seen is dropped and the count restarts at 1.
   */
  protected final void keyPressed(int keyCode) {
    int index = keyIndex(keyCode);
    if (keyPressedNow == null) {
      return;
    }
    if (keyPressedNow[index] > 0) {
      return;
    }
    if (keyPressedNow[index] < 0) {
      keyPressedNow[index] = 0;
    }
    if (keyPressedNow[index] < 126) {
      keyPressedNow[index] += 1;
    }
  }

  protected final void keyReleased(int keyCode) {
    int key = keyIndex(keyCode);
    if (keyPressedNow == null) {
      return;
    }
    // Negating marks the release and keeps the hold length in the magnitude.
    if (keyPressedNow[key] > 0) {
      keyPressedNow[key] = (byte) -keyPressedNow[key];
    }
  }

  /**
   * Replaces any existing entry for keyCode with keyAction.
   */
  private static void mapKey(boolean unused, int keyCode, int keyAction) {
    Integer p = new Integer(keyCode);
    Integer prev = (Integer)cache.get(p);
    if (prev != null) {
      cache.remove(p);
    }
    cache.put(p, new Integer(keyAction));
  }

  /**
   * Codes in neither table return 0, so all unmapped keys share index 0; 0 is also returned before
   * the tables exist.
   */
  private static byte keyIndex(int keyCode) {
    Integer p = new Integer(keyCode);
    Integer val = null;
    if (cache == null) {
      return 0;
    }
    val = (Integer)cache.get(p);
    if (val != null) {
      return val.byteValue();
    }
    val = (Integer)altKeyMap.get(p);
    if (val != null) {
      return val.byteValue();
    }
    return 0;
  }

  /**
   * Clears both the copy and the live state; does nothing until startGame allocates the arrays.
   */
  private static void clearKeys() {
    if (keyDown == null || keyPressedNow == null) {
      return;
    }
    for (int i = 0; i < 20; i++) {
      keyDown[i] = 0;
      keyPressedNow[i] = 0;
    }
  }
}
