/**
 * Plays one animation of a Sprite at a fixed position, advancing frames from elapsed ticks and
 * drawing the current frame to GameCanvas.screenGraphics. setAnimation starts an index, restarting
 * it only when the animation is stopped or the index changes. update consumes accumulated ticks
 * frame by frame and handles looping, and isAnimationDone reports completion to callers. An
 * animation index below zero means nothing is playing, so paint, update and seekFrame do nothing.
 */
final class Animation
  implements Runnable
{
  int x;
  int y;
  Sprite model;
  private int flipped;
  int animation;
  int frameIndex;
  private int tickAccumulator;
  /**
   * Repeats left after the current pass: zero stops on the last frame and a negative value repeats
   * forever.
   */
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
    this.x = x;
    this.y = y;
    this.model = sprite;
    setAnimation(-1, -1);
  }
  
  private void resetState()
  {
    this.x = 0;
    this.y = 0;
    this.animation = -1;
    this.frameIndex = 0;
    this.model = null;
    this.flipped = 0;
    this.tickAccumulator = 0;
    this.loopsLeft = 1;
    this.stopped = true;
  }
  
  /**
   * When force is true, playing -1 first marks the animation stopped, so the next play always
   * resets even for the same index.
   */
  final void setAnimation(int paramInt1, int loopCount, boolean force)
  {
    if (force) {
      setAnimation(-1, 1);
    }
    setAnimation(paramInt1, loopCount);
  }
  
  final void setAnimation(int newAnimation, int loopCount)
  {
    // A call with the index already playing is ignored, so repeating it every frame does not
    // rewind the animation.
    if ((this.stopped) || (newAnimation != this.animation))
    {
      this.animation = newAnimation;
      seekFrame(0);
      // A loopCount of 1 gives one pass and 3 gives three passes; 0 or less makes loopsLeft
      // negative, which update never decrements.
      this.loopsLeft = (loopCount - 1);
      this.stopped = false;
    }
  }
  
  final int seekFrame(int targetFrame)
  {
    if (this.animation < 0) {
      return -1;
    }
    // A frame at or past the count wraps by subtraction; with 4 frames, target 9 becomes 5 and
    // then 1, and target 4 becomes 0.
    int frameMax = this.animation >= 0 ? this.model.getFrameCount(this.animation) : -1;
    while ((frameMax > 0) && (targetFrame >= frameMax)) {
      targetFrame -= frameMax;
    }
    this.frameIndex = targetFrame;
    this.tickAccumulator = 0;
    return targetFrame;
  }
  
  final void enableFlip(int paramInt)
  {
    this.flipped = 1;
  }
  
  private int frameTicks()
  {
    return this.animation >= 0 ? this.model.getFrameDuration(this.animation, this.frameIndex) * ticksPerFrame : 0;
  }
  
  final boolean isAnimationDone()
  {
    if (this.animation < 0) {
      return true;
    }
    // An endless animation never reports its end, so callers waiting on isAnimationDone would
    // wait forever.
    if (this.loopsLeft < 0) {
      return false;
    }
    return this.stopped;
  }
  
  final void paint()
  {
    if (this.animation < 0) {
      return;
    }
    this.model.drawAnimFrame(GameCanvas.screenGraphics, this.animation, this.frameIndex, this.x, this.y, this.flipped, 0, 0);
  }
  
  final void update(int paramInt)
  {
    if ((this.stopped) || (this.animation < 0)) {
      return;
    }
    // Each frame lasts its sprite duration times ticksPerFrame; a duration of 2 gives 80 ticks, so
    // an accumulator of 170 steps two frames and keeps 10.
    for (int i = frameTicks(); this.tickAccumulator >= i; i = frameTicks())
    {
      this.tickAccumulator -= i;
      if (this.frameIndex < this.model.getFrameCount(this.animation) - 1) {
        this.frameIndex += 1;
      } else {
        if (this.loopsLeft == 0)
        {
          this.stopped = true;
          break;
        }
        if (this.loopsLeft > 0) {
          this.loopsLeft -= 1;
        }
        this.frameIndex = 0;
      }
    }
    // The delta is added after stepping, so time passed in this call only moves frames on the next
    // update.
    this.tickAccumulator += paramInt;
  }
  
  public final void run()
  {
  }
  
  static void pauseAll()
  {
  }
  
  static void endFrame()
  {
    try
    {
      for (int i = 0; i < LOOP_LIMIT; i++) {}
    }
    catch (Exception localException) {}
  }
}
