/*
 * Static helpers over GameCanvas's shared state: a 16-slot ring of queued messages whose head
 * entry is split into a layout and revealed step by step, and a cursor kept in fixed point with 8
 * fractional bits that accelerates, clamps and snaps onto objects or three bottom menu cells. They
 * also keep a game clock that wraps weekly together with its timer, and write a settings record
 * with length-prefixed strings. loadQueue must build textLayout for the head entry before
 * tickMovement reads it. findTouchedIndex leaves the hit box in tempRect, which updateGameLoop
 * reads afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class GameHelper
{
  private static boolean isBottomReached()
  {
    // Pixel row 122 is where findTouchedIndex stops testing objects and the bottom menu handling
    // in updateGameLoop takes over.
    return GameCanvas.toPixel(GameCanvas.cursorY) >= 122;
  }
  
  static void drawIcon(int paramInt1, int paramInt2, int paramInt3)
  {
    GameCanvas.sprites[56].drawFrame(GameCanvas.graphics, paramInt3 - 1, 1, 45, 0, 0, 0);
  }
  
  private static boolean isBottomBoundary()
  {
    return GameCanvas.toPixel(GameCanvas.cursorY) >= 122;
  }
  
  static int percentOf(int paramInt1, int paramInt2)
  {
    if ((paramInt1 == 0) || (paramInt2 == 0)) {
      return 0;
    }
    if (paramInt2 == 100) {
      return paramInt1;
    }
    return paramInt1 * paramInt2 / 100;
  }
  
  static boolean hasFlag(int paramInt)
  {
    // True when any bit of the mask is set.
    return (GameCanvas.timerFlags & paramInt) != 0;
  }
  
  static int indexOfValueInRange(int min, int max, short[] data, int startIndex)
  {
    int result = -1;
    // Bounds are inclusive; a startIndex at or past the end gives -1.
    for (int i = startIndex; i < data.length; i++) {
      if ((data[i] >= min) && (data[i] <= max))
      {
        result = i;
        break;
      }
    }
    return result;
  }
  
  static boolean hasQueue()
  {
    return GameCanvas.queueHead != GameCanvas.queueTail;
  }
  
  static void applyCurrentEntry()
  {
    GameCanvas.runAction(GameCanvas.queueActions[GameCanvas.queueHead]);
  }
  
  static int countEntries(short[] data, int startIndex)
  {
    // Values from -9999 to -9995 end a run, so data {5, 6, -9997, 8} from index 0 counts 2, and a
    // run with no marker counts to the array end.
    int endIndex = indexOfValueInRange(-9999, -9995, data, startIndex);
    if (endIndex == -1) {
      endIndex = data.length;
    }
    return endIndex - startIndex;
  }
  
  static void updateFlagBits()
  {
    // Bit 0 is cleared and then set again only when the cursor shows frame 2 or 3 or sits at pixel
    // row 101 or lower.
    GameCanvas.cursorFlags &= 0xFFFFFFFE;
    if ((GameCanvas.cursor.frameIndex == 3) || (GameCanvas.cursor.frameIndex == 2) || (GameCanvas.toPixel(GameCanvas.cursorY) >= 101)) {
      GameCanvas.cursorFlags |= 1;
    }
  }
  
  static void advanceQueue()
  {
    if (isQueueEmpty()) {
      return;
    }
    // The text and layout of the finished entry are dropped before the head moves, and the layout
    // is rebuilt only when another entry is waiting.
    GameCanvas.queueTexts[GameCanvas.queueHead] = null;
    GameCanvas.textLayout = null;
    // The head wraps with the 16-slot ring, so slot 15 is followed by slot 0.
    GameCanvas.queueHead = ((GameCanvas.queueHead + 1) % 16);
    if (!isQueueEmpty()) {
      loadQueue();
    }
    // Both countdowns drop by one for each message advanced, never going below zero.
    if (GameCanvas.hintCountdown > 0)
    {
      GameCanvas.hintCountdown -= 1;
      if ((GameCanvas.gameMode == 1) && (!GameController.isAchievementUnlocked(2)) && (GameCanvas.hintLevel == 1)) {
    	  GameController.requestAction(2);
      }
    }
    if (GameCanvas.messageCountdown > 0) {
      GameCanvas.messageCountdown -= 1;
    }
  }
  
  static int previousValue()
  {
    // Adding 16 keeps the dividend non-negative, because Java's % keeps the dividend's sign; head
    // 0 gives slot 15.
    int result = (GameCanvas.queueHead - 1 + 16) % 16;
    return GameCanvas.queueValues[result];
  }
  
  static boolean isMenuOpen()
  {
    // In subStates 18 and 8 only cursorEnabled matters; otherwise the queue must be idle or
    // paused, subState 0, not busy and levelData[353] zero.
    return ((GameCanvas.cursorEnabled) && ((!hasQueue()) || (GameCanvas.textPaused)) && (GameCanvas.subState == 0) && (!GameCanvas.busy) && (GameCanvas.levelData[353] == 0)) || ((GameCanvas.cursorEnabled) && (GameCanvas.subState == 18)) || ((GameCanvas.cursorEnabled) && (GameCanvas.subState == 8));
  }
  
  static void setTimer(int paramInt)
  {
    if (paramInt <= 0)
    {
      GameCanvas.timerEnd = 0;
    }
    else
    {
      GameCanvas.timerFlags = 3;
       // gameTime is reduced modulo a week in place before the delay is added, so timerEnd lies on
       // the same wrapped clock that advanceTime keeps; timerFlags becomes bits 0 and 1.
       GameCanvas.timerEnd = (GameCanvas.gameTime %= 604800000) + paramInt;
    }
  }
  
  private static int findTouchedIndex()
  {
    if (!isMenuOpen()) {
      return -1;
    }
    int screenY = GameCanvas.toPixel(GameCanvas.cursorY);
    // Rows above 11 or from 122 down never hit an object.
    if ((screenY < 11) || (screenY >= 122)) {
      return -1;
    }
    int touchX = GameCanvas.toPixel(GameCanvas.cursorX);
    int touchY = GameCanvas.toPixel(GameCanvas.cursorY);
    // Walks the draw-order list at levelData[323] backwards, so the last-listed object wins when
    // boxes overlap.
    for (int i = GameCanvas.levelData[37] + GameCanvas.levelData[38] - 1; i >= 0; i--)
    {
      byte index = GameCanvas.levelData[i + 323];
      if ((index < GameCanvas.levelData[37]) && (GameCanvas.objectAnims[index] != null))
      {
        Sprite sprite = GameCanvas.objectAnims[index].tileMap;
        int frame = GameCanvas.objectAnims[index].frameIndex;
        byte animation = GameCanvas.levelData[index + 51];
        boolean hasSubFrames = sprite.getFrameRectCount(sprite.getFrameId(frame, 0)) > 0;
        // Sprite-relative frame rectangles are moved by the object position and their size entries
        // turned into right and bottom edges, giving the same layout that getAnimRect fills.
        if (hasSubFrames)
        {
          sprite.getFrameRect(frame, 0, 0, GameCanvas.tempRect, animation, true);
          GameCanvas.tempRect[0] += GameCanvas.objectAnims[index].posX;
          GameCanvas.tempRect[1] += GameCanvas.objectAnims[index].posY;
          GameCanvas.tempRect[2] += GameCanvas.tempRect[0];
          GameCanvas.tempRect[3] += GameCanvas.tempRect[1];
        }
        else
        {
          sprite.getAnimRect(GameCanvas.tempRect, frame, 0, GameCanvas.objectAnims[index].posX, GameCanvas.objectAnims[index].posY, animation);
        }
        if ((touchX >= GameCanvas.tempRect[0]) && (touchX <= GameCanvas.tempRect[2]) && (touchY >= GameCanvas.tempRect[1]) && (touchY <= GameCanvas.tempRect[3])) {
          return index;
        }
      }
    }
    return -1;
  }
  
  static void advanceTime(int delta)
  {
    // game time wraps around once per week (in milliseconds)
    int weekMs = 604800000;
    // Only gameTime wraps; totalTime keeps growing. A set timerEnd moves by the same week, so
    // gameTime 604800100 with timerEnd 604800500 becomes 100 and 500.
    GameCanvas.gameTime += delta;
     GameCanvas.totalTime += delta;
    if (GameCanvas.gameTime > weekMs)
    {
      GameCanvas.gameTime -= weekMs;
      if (GameCanvas.timerEnd > 0) {
        GameCanvas.timerEnd -= weekMs;
      }
    }
    else if (GameCanvas.gameTime < 0)
    {
      GameCanvas.gameTime += weekMs;
      if (GameCanvas.timerEnd > 0) {
        GameCanvas.timerEnd += weekMs;
      }
    }
  }
  
  static void clearFlag(int flag)
  {
    // XOR with all ones inverts the mask, so only the given bits are cleared.
    GameCanvas.timerFlags &= (flag ^ 0xFFFFFFFF);
  }
  
  static boolean isTimerPast(int paramInt)
  {
    // A timer of zero or less counts as unset and is never past.
    return (paramInt > 0) && (GameCanvas.gameTime > paramInt);
  }
  
  static void sendSafely(Object paramObject1, int paramInt1, Object paramObject2, int paramInt2, int paramInt3)
  {
    try
    {
      // Any exception from the copy is discarded and the call returns normally.
      GameCanvas.arrayCopy(paramObject1, paramInt1, paramObject2, paramInt2, paramInt3);
    }
    catch (Exception localException) {}
  }
  
  static int computeDelay()
  {
    int i = 51;
    // Text steps by the rows of font height plus spacing that fit in 51 pixels: height 10 and
    // spacing 3 give 51 / 13 = 3.
    return i / (GameCanvas.sprites[1].getFontHeight() + GameCanvas.sprites[1].getLineSpacing());
  }
  
  public static void fillBackground(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    paramGraphics.setColor(GameCanvas.backgroundColor);
    paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
  }
  
  static int ratioAsPercent(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 0) {
      return 0;
    }
    if (paramInt2 == 0) {
      return 0;
    }
    // The result truncates: 3 of 4 gives 300 / 4 = 75.
    return paramInt1 * 100 / paramInt2;
  }
  
  static boolean isQueueEmpty()
  {
    return GameCanvas.queueHead == GameCanvas.queueTail;
  }
  
  static void drawText(int paramInt1, int paramInt2, String paramString, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    // The text is wrapped to paramInt6 with sprite 2 before being drawn.
    drawLabel(2, paramInt2, GameCanvas.sprites[2].wrapText(paramString, paramInt6), paramInt3, paramInt4, paramInt5);
  }
  
  static void drawLabel(int paramInt1, int paramInt2, String paramString, int paramInt3, int paramInt4, int paramInt5)
  {
    GameCanvas.drawString(GameCanvas.graphics, paramInt1, paramInt2, paramString, paramInt3, paramInt4, paramInt5);
  }
  
  static void snapToTarget()
  {
    if ((GameCanvas.targetObject == -1) || (GameCanvas.objectAnims[GameCanvas.targetObject] == null)) {
      return;
    }
    GameCanvas.cursorSpeed = 0;
    GameCanvas.objectAnims[GameCanvas.targetObject].tileMap.getAnimRect(GameCanvas.tempRect, GameCanvas.objectAnims[GameCanvas.targetObject].frameIndex, 0, GameCanvas.objectAnims[GameCanvas.targetObject].posX, GameCanvas.objectAnims[GameCanvas.targetObject].posY, 0);
    int i = GameCanvas.tempRect[0] + (GameCanvas.tempRect[2] - GameCanvas.tempRect[0]) / 2;
    int j = GameCanvas.tempRect[1] + (GameCanvas.tempRect[3] - GameCanvas.tempRect[1]) / 2;
    // place the cursor beside the target along its shorter side
    if (GameCanvas.tempRect[3] - GameCanvas.tempRect[1] >= GameCanvas.tempRect[2] - GameCanvas.tempRect[0]) {
      // Taking a box from x 10 to 20 and y 30 to 60, it is taller, its centre x is 15 (at most
      // 64), so x becomes 10 + 11 = 21 and y stays 45.
      if (i > 64) {
        i = GameCanvas.tempRect[0] - 1;
      } else {
        i = GameCanvas.tempRect[0] + (GameCanvas.tempRect[2] - GameCanvas.tempRect[0] + 1);
      }
    } else if (j > 80) {
      j = GameCanvas.tempRect[1] - 1;
    } else {
      j = GameCanvas.tempRect[1] + (GameCanvas.tempRect[3] - GameCanvas.tempRect[1] + 1);
    }
    // A spot outside x 0 to 123 or y 11 to 143 leaves the cursor where it is, though its speed is
    // already zero.
    if ((i < 0) || (i > 123) || (j < 11) || (j > 143)) {
      return;
    }
     // Shifting by 8 turns pixels into the cursor's fixed-point units.
     GameCanvas.cursorX = (i << 8);
     GameCanvas.cursorY = (j << 8);
  }
  
  static void dimBytes(byte[] sortedPairIndexMap, int currentType, short[][] pairs, short[][] records)
  {
    sortedPairIndexMap[currentType] = 0;
    int i = records[pairs[currentType][1]][4];
    for (int j = sortedPairIndexMap.length - 1; j >= 0; j--) {
      // Every entry whose paired record shares field 4 with currentType's record is divided by 4
      // with a floor of 1: 10 becomes 2, 3 becomes 1, and values of zero or less become 0.
      // currentType itself matches and stays 0.
      if (i == records[pairs[j][1]][4]) {
        sortedPairIndexMap[j] = (sortedPairIndexMap[j] <= 0 ? 0 : (byte)(1 > sortedPairIndexMap[j] / 4 ? 1 : sortedPairIndexMap[j] / 4));
      }
    }
  }
  
  static boolean isNearEnd()
  {
    // True when one more step would reach or pass the end of the layout.
    return GameCanvas.textPosition + computeDelay() >= GameCanvas.textLength;
  }
  
  static int readByteAt(byte[] paramArrayOfByte, int paramInt)
  {
    // Returns -1 until data is loaded; otherwise it reads at GameCanvas.dataOffset.
    if (!GameCanvas.isDataLoaded()) {
      return -1;
    }
    return paramArrayOfByte[GameCanvas.dataOffset];
  }
  
  static boolean tickMovement()
  {
    if (!hasQueue()) {
      return false;
    }
    if (GameCanvas.textPaused) {
      return false;
    }
    int i = computeDelay();
    int j = GameCanvas.getLastKey();
    // While a pause is running it counts down by frameTime and ends at -1; only then is a key
    // checked.
    if (GameCanvas.pauseTimer >= 0)
    {
       GameCanvas.pauseTimer -= GameCanvas.frameTime;
      if ( GameCanvas.pauseTimer < 0) {
         GameCanvas.pauseTimer = -1;
      }
    }
    else
    {
      // Only keys 5 and 11 move the text on; any other key returns without clearing input.
      if ((j == 5) || (j == 11) || (j == 5)) {
        GameCanvas.clearKeys();
      } else {
        return false;
      }
      // An empty message has no pause points, so 0 is used.
      int k = GameCanvas.queueTexts[GameCanvas.queueHead].length() > 0 ? Sprite.findPauseIndex(GameCanvas.textLayout, GameCanvas.textPosition, i) : 0;
      // A pause point ahead of the last one stops here and holds for 200 units of frameTime before
      // the next key is accepted.
      if ((GameCanvas.pauseIndex != -1) && (GameCanvas.pauseIndex < k))
      {
         GameCanvas.pauseIndex = k;
         GameCanvas.pauseTimer = 200;
      }
      else
      {
        if (isNearEnd())
        {
          // At the end the entry is advanced; true is returned only when that empties the queue,
          // so the caller sees the last message finish.
          advanceQueue();
          if (hasQueue()) {
            return false;
          }
          return true;
        }
        GameCanvas.textPosition += i;
        // A pauseIndex of -1 turns pause points off; otherwise it restarts from 0 after each step.
        if ( GameCanvas.pauseIndex != -1) {
           GameCanvas.pauseIndex = 0;
        }
      }
    }
    return false;
  }
  
  static void drawFramedBox(int x, int y, int width, int height, int fillColor)
  {
    // Background fill
    GameCanvas.graphics.setColor(fillColor);
    // The fill is inset one pixel on each side so it does not cover the black outline drawn next.
    GameCanvas.fillRect(x + 1, y + 1, width - 2, height - 2);
    
    // Rounded outline
    GameCanvas.graphics.setColor(0);
    GameCanvas.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
  }
  
  static String readString(byte[] data, int offset)
  {
    String result = null;
    // A negative length marks a null string and uses only the 2 length bytes, which matches what
    // writeString stores for null.
    short length = GameCanvas.readShort(data, offset);
    if (length >= 0) {
      result = new String(data, offset + 2, length);
    } else {
      length = 0;
    }
    // readOffset points just past the string, so reads can chain: length 5 at offset 7 leaves it
    // at 14.
    GameCanvas.readOffset = (offset + 2 + length);
    return result;
  }
  
  static void updateGameLoop()
  {
    updateFlagBits();
    if (!isMenuOpen())
    {
      // With no interaction allowed the speed is reset, so movement does not resume at old speed.
      GameCanvas.cursorSpeed = 0;
      return;
    }
    
    int i;
    
    int prevKey = GameCanvas.getHeldKey();
    int snapToTarget = 0;
    
    int keyCode = 0;
    // With a menu cell focused, deceleration doubles to 5632 and the speed cap becomes 2304
    // instead of maxCursorSpeed.
    if ( GameCanvas.menuFocus != -1) {
      keyCode = 1;
    }
    // horizontal movement is blocked while the cursor sits in the bottom menu
    int horizontalMove = 1;
    if ((isBottomReached()) && (GameCanvas.subState != 18) && (GameCanvas.subState != 8)) {
      horizontalMove = 0;
    }
    // With no key held the speed decays every frame: 4000 becomes 1184 and then 0, and at zero the
    // direction is cleared.
    if (prevKey == -1)
    {
      if (keyCode != 0) {
        i = 5632;
      } else {
        i = 2816;
      }
      GameCanvas.cursorSpeed -= i;
      if (GameCanvas.cursorSpeed <= 0)
      {
        GameCanvas.cursorSpeed = 0;
        GameCanvas.moveDirection = -1;
      }
    }
    else if ((prevKey == 11) || (prevKey == 5))
    {
      // Keys 11 and 5 select: the cursor stops and plays animation 1, and when that ends
      // handleAction(1, 13) runs and animation 0 resumes.
      GameCanvas.cursorSpeed = 0;
      GameCanvas.moveDirection = -1;
      GameCanvas.cursor.play(1, 1);
      if (GameCanvas.cursor.isAtEnd()) {
        GameCanvas.handleAction(1, 13);
        GameCanvas.cursor.play(0, 1);
      }
    }
    else
    {
      // Keys 1 to 4 and 7 to 15 steer; any other key clears the direction without moving.
      if (((prevKey < 7) || (prevKey > 15)) && (prevKey != 3) && (prevKey != 4) && (prevKey != 1) && (prevKey != 2)) {
        snapToTarget = 0;
      } else {
        snapToTarget = 1;
      }
      if (snapToTarget != 0)
      {
        GameCanvas.moveDirection = prevKey;
      }
      else
      {
        GameCanvas.moveDirection = -1;
      }
    }
    if (snapToTarget != 0)
    {
      if (keyCode != 0) {
        i = 2304;
      } else {
        i = GameCanvas.maxCursorSpeed;
      }
      // Speed grows by 256 a frame up to the cap but never below 1536, so the first frame moves 6
      // pixels.
      GameCanvas.cursorSpeed = (i < GameCanvas.cursorSpeed + 256 ? i : GameCanvas.cursorSpeed + 256);
      
      GameCanvas.cursorSpeed = (1536 > GameCanvas.cursorSpeed ? 1536 : GameCanvas.cursorSpeed);
    }
    int deltaX = 0;
    int deltaY = 0;
    // Codes 8 or 1 go up, 14 or 2 down, 10 or 3 left and 12 or 4 right; the diagonal codes below
    // replace both deltas.
    if ((GameCanvas.moveDirection == 8) || (GameCanvas.moveDirection == 1)) {
      deltaY = -GameCanvas.cursorSpeed;
    } else if ((GameCanvas.moveDirection == 14) || (GameCanvas.moveDirection == 2)) {
      deltaY = GameCanvas.cursorSpeed;
    }
    if ((horizontalMove != 0) && ((GameCanvas.moveDirection == 10) || (GameCanvas.moveDirection == 3))) {
      deltaX = -GameCanvas.cursorSpeed;
    } else if ((horizontalMove != 0) && ((GameCanvas.moveDirection == 12) || (GameCanvas.moveDirection == 4))) {
      deltaX = GameCanvas.cursorSpeed;
    }
    if (GameCanvas.moveDirection == 7)
    {
      deltaX = -GameCanvas.cursorSpeed;
      deltaY = -GameCanvas.cursorSpeed;
    }
    else if (GameCanvas.moveDirection == 9)
    {
      deltaX = GameCanvas.cursorSpeed;
      deltaY = -GameCanvas.cursorSpeed;
    }
    else if (GameCanvas.moveDirection == 13)
    {
      deltaX = -GameCanvas.cursorSpeed;
      deltaY = GameCanvas.cursorSpeed;
    }
    else if (GameCanvas.moveDirection == 15)
    {
      deltaX = GameCanvas.cursorSpeed;
      deltaY = GameCanvas.cursorSpeed;
    }
     GameCanvas.cursorX += deltaX;
     GameCanvas.cursorY += deltaY;
    
     // cursorBounds holds min x, min y, max x and max y in the same fixed-point units.
     GameCanvas.cursorX  = (GameCanvas.cursorBounds[0] > GameCanvas.cursorX ? GameCanvas.cursorBounds[0] : GameCanvas.cursorX);
     GameCanvas.cursorX  = (GameCanvas.cursorBounds[2] < GameCanvas.cursorX ? GameCanvas.cursorBounds[2] : GameCanvas.cursorX);
     GameCanvas.cursorY  = (GameCanvas.cursorBounds[1] > GameCanvas.cursorY ? GameCanvas.cursorBounds[1] : GameCanvas.cursorY);
     GameCanvas.cursorY  = (GameCanvas.cursorBounds[3] < GameCanvas.cursorY ? GameCanvas.cursorBounds[3] : GameCanvas.cursorY);
    if (isBottomBoundary())
    {
      if ((isBottomReached()) && (GameCanvas.subState != 18) && (GameCanvas.subState != 8))
      {
        if ( GameCanvas.menuMode == 0)
        {
          int focusIndex = -1;
          if ((isMenuOpen()) && (isBottomBoundary()) && (GameCanvas.sprites[8] != null))
          {
            int bestDist = 9999;
            focusIndex = -1;
            int menuCenterX = GameCanvas.toPixel(GameCanvas.cursorX);
            int cellWidth = GameCanvas.sprites[8].getModuleWidth(1);
            // The three cell centres are 64 - (w + 4), 64 and 64 + (w + 4), the same spots
            // placeCursor uses; with w 20 they are 40, 64 and 88, so a cursor at x 70 picks cell
            // 1.
            int cellX = 64 - (cellWidth + 4);
            for (int idx = 0; idx < 3; idx++)
            {
              int dist = menuCenterX - cellX < 0 ? -(menuCenterX - cellX) : menuCenterX - cellX;
              if (dist < bestDist)
              {
                bestDist = dist;
                focusIndex = idx;
              }
              cellX += cellWidth + 4;
            }
          }
          else
          {
            focusIndex = -1;
          }
          int key = focusIndex;
          if (focusIndex >= 0)
          {
             // menuMode 1 makes later frames step between cells by key instead of searching by
             // distance.
             GameCanvas.menuMode = 1;
            GameCanvas.menuCursor.restart(0 + key, 1, true);
            placeCursor(key);
          }
           GameCanvas.menuFocus = key;
        }
        else
        {
          int key = GameCanvas.getKeyPressed();
          boolean upPressed = (key == 10) || (key == 3);
          boolean downPressed = (key == 12) || (key == 4);
          int cursorIdx;
          
          if ((upPressed) || (downPressed))
          {
            cursorIdx = GameCanvas.menuFocus;
            if (upPressed) {
              // Adding 2 modulo 3 steps back with wrap, so cell 0 goes to cell 2.
              cursorIdx = (cursorIdx + 2) % 3;
            }
            if (downPressed) {
              cursorIdx = (cursorIdx + 1) % 3;
            }
             GameCanvas.menuFocus = cursorIdx;
            GameCanvas.menuCursor.restart(0 + GameCanvas.menuFocus, 1, true);
            placeCursor(GameCanvas.menuFocus);
          }
          else if (GameCanvas.getLastKey() != -1)
          {
             // Any other key drops back to distance search on the next frame.
             GameCanvas.menuMode = 0;
          }
        }
      }
      else
      {
         // Outside the menu rows, or in subState 18 or 8, the cell focus is cleared.
         GameCanvas.menuMode = 0;
         GameCanvas.menuFocus = -1;
      }
      if ((GameCanvas.cursor.frameIndex == 2) || (GameCanvas.cursor.frameIndex == 3)) {
        GameCanvas.cursor.play(0, 1);
      }
       GameCanvas.hoveredObject = -1;
    } else {
    	 // A hit also leaves that object's box in tempRect for the pull below.
    	 GameCanvas.hoveredObject = findTouchedIndex();
      // No pull happens in subState 18 or 8, over empty space, or over the final-stop object when
      // finalStopAllowed is false.
      if ((GameCanvas.subState == 18) || (GameCanvas.subState == 8) || (GameCanvas.hoveredObject == -1) || ((RouteScreen.isFinalStopActive()) && (GameCanvas.levelData[58] == GameCanvas.hoveredObject) && (!GameCanvas.finalStopAllowed)))
      {
        if ( GameCanvas.hoveredObject == -1)
        {
          int distX = GameCanvas.toPixel(GameCanvas.cursorX);
          int distY = GameCanvas.toPixel(GameCanvas.cursorY);
          if (-1 >= 0)
          {
            if ((GameCanvas.cursor.frameIndex == 0) || (GameCanvas.cursor.isAtEnd())) {
              GameCanvas.cursor.play(3, 1);
            }
          }
          else if ((GameCanvas.cursor.frameIndex == 2) || (GameCanvas.cursor.frameIndex == 3)) {
            GameCanvas.cursor.play(0, 1);
          }
        }
      }
      else
      {
        // With an object centre at x 100 and the cursor at 70, dx is 30 and the target becomes 100
        // - 16 = 84, exactly 14 away.
        if ((GameCanvas.getHeldKey() == -1) && ( GameCanvas.menuMode == 1))
        {
          int k = 1;
          int x = GameCanvas.toPixel(GameCanvas.cursorX);
          int y = GameCanvas.toPixel(GameCanvas.cursorY);
          int targetCenterX = GameCanvas.tempRect[0] + (GameCanvas.tempRect[2] - GameCanvas.tempRect[0]) / 2;
          int targetCenterY = GameCanvas.tempRect[1] + (GameCanvas.tempRect[3] - GameCanvas.tempRect[1]) / 2;
          int dx = targetCenterX - x < 0 ? -(targetCenterX - x) : targetCenterX - x;
          int dy = targetCenterY - y < 0 ? -(targetCenterY - y) : targetCenterY - y;
          // pull the cursor to within 14 pixels of the hovered object's centre
          if (dx > 14)
          {
            dx -= 14;
            if (targetCenterX > x) {
              targetCenterX -= dx;
            } else {
              targetCenterX += dx;
            }
          }
          if (dy > 14)
          {
            dy -= 14;
            if (targetCenterY > y) {
              targetCenterY -= dy;
            } else {
              targetCenterY += dy;
            }
          }
          int curXf = GameCanvas.cursorX;
          int curYf = GameCanvas.cursorY;
          int curXint = targetCenterX;
           GameCanvas.cursorX = (targetCenterX << 8);
          int curYint = targetCenterY;
           GameCanvas.cursorY = (targetCenterY << 8);
          // The pull is undone if the new point no longer hits the same object.
          if (GameCanvas.hoveredObject != findTouchedIndex())
          {
             GameCanvas.cursorX = curXf;
             GameCanvas.cursorY = curYf;
          }
          GameCanvas.cursorSpeed = 0;
           // Clearing menuMode makes the pull happen once; it is armed again only over empty
           // space.
           GameCanvas.menuMode = 0;
        }
        if ((GameCanvas.cursor.frameIndex == 0) || (GameCanvas.cursor.isAtEnd())) {
          GameCanvas.cursor.play(3, 1);
        }
      }
      if ((GameCanvas.subState != 18) && (GameCanvas.subState != 8) && ( GameCanvas.hoveredObject == -1)) {
         GameCanvas.menuMode = 1;
      }
       GameCanvas.menuFocus = -1;
    }
    if (((GameCanvas.hoveredObject != -1) || (isBottomBoundary())) && (GameCanvas.cursor.frameIndex == 2)) {
      GameCanvas.cursor.play(0, 1);
    }
    // The sprite's drawn position follows the fixed-point cursor, converted to pixels.
    GameCanvas.cursor.posX = GameCanvas.toPixel(GameCanvas.cursorX);
    GameCanvas.cursor.posY = GameCanvas.toPixel(GameCanvas.cursorY);
    if (GameCanvas.cursor.frameIndex == 1)
    {
      // While frame 1 shows and key 11 or 5 is held, the cursor stays on frame 1 without
      // advancing; releasing restarts animation 0.
      if ((GameCanvas.isKeyDown(11)) || (GameCanvas.isKeyDown(5)))
      {
        GameCanvas.cursor.seekFrame(1);
        return;
      }
      GameCanvas.cursor.restart(0, 1, true);
    }
    GameCanvas.cursor.advanceTicks(GameCanvas.frameTime);
  }
  
  static void loadQueue()
  {
    short[] layoutData = GameCanvas.sprites[1].splitText(GameCanvas.queueTexts[GameCanvas.queueHead], 86);
    
    // The layout's first short is the item count and each item takes 3 shorts, so 4 items need 13
    // entries.
    GameCanvas.textLength = layoutData[0];
      GameCanvas.textLayout = new short[1 + GameCanvas.textLength * 3];
    
    sendSafely(layoutData, 0, GameCanvas.textLayout, 0, GameCanvas.textLayout.length);      
    
    // The reveal starts again from the top of the new message.
    GameCanvas.textPosition = 0;
  }
  
  static void placeCursor(int paramInt)
  {
    if ((paramInt < 0) || (paramInt >= 3)) {
      return;
    }
    // cursor coordinates are stored as 8-bit fixed point
     GameCanvas.cursorY = 36608;
     // 36608 is row 143 in fixed point; x uses the same cell centres as the nearest-cell search,
     // so cell 0 is 64 - (w + 4).
     GameCanvas.cursorX = ((64 + (paramInt - 1) * (GameCanvas.sprites[8].getModuleWidth(1) + 4)) << 8);
    GameCanvas.cursor.posX = GameCanvas.toPixel(GameCanvas.cursorX);
    GameCanvas.cursor.posY = GameCanvas.toPixel(GameCanvas.cursorY);
  }
  
  static void saveState()
  {
    // Bytes 3 and 5 stay zero; the name starts at byte 7 with a 2-byte length, leaving room for 22
    // bytes of text.
    byte[] arrayOfByte = new byte[31];
    arrayOfByte[0] = ((byte) GameCanvas.language);
    arrayOfByte[1] = ((byte)( GameCanvas.soundEnabled ? 1 : 0));
    arrayOfByte[2] = ((byte) GameCanvas.volume);
    arrayOfByte[4] = ((byte) (GameCanvas.vibrationEnabled ? 1 : 0));
    arrayOfByte[6] = ((byte) GameCanvas.difficulty);
    
    writeString(GameCanvas.playerName, arrayOfByte, 7, true);
    
    GameCanvas.saveRecord("Carmen_main", arrayOfByte);
  }
  
  static int writeString(String paramString, byte[] paramArrayOfByte, int paramInt, boolean paramBoolean)
  {
    // The result is the encoded size, 2 length bytes plus the string's bytes: a 3-byte name gives
    // 5 and null gives 2. With paramBoolean false nothing is written, so the call only measures.
    int i = 2;
    if (paramString == null)
    {
      if (paramBoolean) {
        // A length of -1 marks null, and readString turns it back into null.
        GameCanvas.writeShort(paramArrayOfByte, paramInt, (short)-1);
      }
    }
    else
    {
      byte[] arrayOfByte = paramString.getBytes();
      if (paramBoolean)
      {
        GameCanvas.writeShort(paramArrayOfByte, paramInt, (short)arrayOfByte.length);
        sendSafely(arrayOfByte, 0, paramArrayOfByte, paramInt + 2, arrayOfByte.length);
      }
      i += arrayOfByte.length;
    }
    return i;
  }
}
