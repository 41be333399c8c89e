final class Animation
  implements Runnable
{
  int posX;
  int posY;
  Sprite tileMap;
  private int flipped;
  int frameIndex;
  private int frame;
  private int tickAccumulator;
  private int loopsLeft;
  private boolean stopped;
  private static int ticksPerFrame = 40;
  private static boolean preloaded;
    
  static {
	  preloaded = false;
  }

  private static final int LOOP_LIMIT = 2;
  
  Animation()
  {
    resetState();
  }
  
  Animation(Sprite sprite, int x, int y)
  {
    resetState();
    this.posX = x;
    this.posY = y;
    this.tileMap = sprite;
    play(-1, -1);
  }
  
  private void resetState()
  {
    this.posX = 0;
    this.posY = 0;
    this.frameIndex = -1;
    this.frame = 0;
    this.tileMap = null;
    this.flipped = 0;
    this.tickAccumulator = 0;
    this.loopsLeft = 1;
    this.stopped = true;
  }
  
  /**
   * Playing -1 first marks the animation stopped, so the next play always resets even for the same
   * index.
   */
  final void restart(int paramInt1, int loopCount, boolean paramBoolean)
  {
    play(-1, 1);
    play(paramInt1, loopCount);
  }
  
  final void play(int newFrameIndex, int loopCount)
  {
    // A running animation keeps its frame and loop count when asked to play the index it is
    // already on.
    if ((this.stopped) || (newFrameIndex != this.frameIndex))
    {
      this.frameIndex = newFrameIndex;
      seekFrame(0);
      // loopCount 1 gives loopsLeft 0, a single pass; loopCount -1 gives -2, which loops forever.
      this.loopsLeft = (loopCount - 1);
      this.stopped = false;
    }
  }
  
  final int seekFrame(int targetFrame)
  {
    if (this.frameIndex < 0) {
      return -1;
    }
    // A frame past the count wraps by subtraction; with 4 frames, target 9 becomes 5 and then 1.
    int frameMax = this.frameIndex >= 0 ? this.tileMap.getFrameCount(this.frameIndex) : -1;
    while (targetFrame > frameMax) {
      targetFrame -= frameMax;
    }
    this.frame = targetFrame;
    this.tickAccumulator = 0;
    return targetFrame;
  }
  
  final void enableFlip(int paramInt)
  {
    this.flipped = 1;
  }
  
  private int frameTicks()
  {
    return this.frameIndex >= 0 ? this.tileMap.getFrameDuration(this.frameIndex, this.frame) * ticksPerFrame : 0;
  }
  
  final boolean isAtEnd()
  {
    if (this.frameIndex < 0) {
      return true;
    }
    // An endless animation never reports its end, so callers waiting on isAtEnd would wait
    // forever.
    if (this.loopsLeft < 0) {
      return false;
    }
    return this.stopped;
  }
  
  final void drawFrame()
  {
    if (this.frameIndex < 0) {
      return;
    }
    this.tileMap.drawAnimFrame(GameCanvas.graphics, this.frameIndex, this.frame, this.posX, this.posY, this.flipped, 0, 0);
  }
  
  final void advanceTicks(int paramInt)
  {
    if ((this.stopped) || (this.frameIndex < 0)) {
      return;
    }
    // Several frames can pass in one call when ticks build up; the new delta is added only after
    // stepping.
    for (int i = frameTicks(); this.tickAccumulator >= i; i = frameTicks())
    {
      this.tickAccumulator -= i;
      if (this.frame < this.tileMap.getFrameCount(this.frameIndex) - 1) {
        this.frame += 1;
      } else {
        // On the last frame with no loops left the animation stops and stays on that last frame.
        if (this.loopsLeft == 0)
        {
          this.stopped = true;
          break;
        }
        if (this.loopsLeft > 0) {
          this.loopsLeft -= 1;
        }
        this.frame = 0;
      }
    }
    this.tickAccumulator += paramInt;
  }
  
  public final void run()
  {
  }
  
  static void preload()
  {
    try
    {
      for (int i = 0; i < LOOP_LIMIT; i++) {}
      boolean enabled = GameCanvas.preloadEnabled;
    }
    catch (Exception localException) {}
  }
}
