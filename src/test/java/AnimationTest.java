import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Animations played on a sheet the game loaded at boot (slot 5, archive "/8"): the step advances after its duration,
 * a looped animation wraps and never ends, a one-shot stops on its last step, and a forced restart starts over.
 */
public class AnimationTest {
    /** Runs the animation in 40 ms updates (the game's frame time) until its step changes; returns the ms taken. */
    private static int untilStepChanges(Animation a) {
        int step = a.frameIndex, ms = 0;
        while (a.frameIndex == step && ms < 5000) {
            a.update(40);
            ms += 40;
        }
        return ms;
    }

    @Test
    public void loopOneShotAndForcedRestart() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitFor("menuState", 3, 15000));
        Sprite sheet = ((Sprite[]) GameDriver.get("spriteSheets"))[5];
        int steps = sheet.getFrameCount(0);
        assertTrue("animation 0 has several steps", steps > 1);

        Animation loop = new Animation(sheet, 10, 20);
        loop.setAnimation(0, -1);
        assertEquals(0, loop.frameIndex);
        for (int i = 0; i < steps; i++) {
            int duration = sheet.getFrameDuration(0, i) * 40;
            int ms = untilStepChanges(loop);
            assertTrue("step " + i + " lasts its duration, took " + ms, ms >= duration && ms <= duration + 40);
        }
        assertEquals("the loop wraps to the first step", 0, loop.frameIndex);
        assertFalse(loop.isAnimationDone());

        Animation once = new Animation(sheet, 0, 0);
        once.setAnimation(1, 1);
        for (int i = 0; i < 50; i++) {
            once.update(40);
        }
        assertTrue("the one-shot ended", once.isAnimationDone());
        assertEquals("it stays on its last step", sheet.getFrameCount(1) - 1, once.frameIndex);

        untilStepChanges(loop);
        assertEquals(1, loop.frameIndex);
        loop.setAnimation(0, -1);
        assertEquals("asking for the running animation changes nothing", 1, loop.frameIndex);
        loop.setAnimation(0, -1, true);
        assertEquals("a forced restart starts over", 0, loop.frameIndex);
        assertEquals(0, loop.animation);
    }
}
