import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless device (320x240, records in
 * memory) and drives it: key presses through the canvas, frames counted by the game's own
 * counter, state read from GameCanvas's static fields.
 */
final class GameDriver {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_5 = 53;
    static GameCanvas canvas;

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "320", "240", "--appclassloader", "system",
                "--propertiesjad", "GloftCARM.jad", "GloftCARM"});
        long end = System.currentTimeMillis() + 10000;
        while ((canvas = (GameCanvas) get("activeInstance")) == null || getInt("renderedTicks") < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game drew no frame");
            }
            Thread.sleep(20);
        }
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean getBool(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Waits until the game has run n more frames; fails if it stops drawing. */
    static void frames(int n) throws Exception {
        int target = getInt("renderedTicks") + n;
        long end = System.currentTimeMillis() + 10000 + 100L * n;
        while (getInt("renderedTicks") < target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game stopped drawing");
            }
            Thread.sleep(5);
        }
    }

    /** Waits up to ms for the named int field to take the value. */
    static boolean waitFor(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** A press the game sees for two frames, then the release. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    /**
     * From the start: the sound question (yes), the main menu's new game, a one-letter name, the
     * case loading (fire at its two waits), the hub; then the first case's tutorial message is
     * closed, after which its script switches the pointer on.
     */
    static void startCase() throws Exception {
        reachHub();
        closeMessage();
    }

    /** From the start to the first case's hub: the sound question (yes), new game, a one-letter name, the loading. */
    static void reachHub() throws Exception {
        start();
        org.junit.Assert.assertTrue(waitFor("menuState", 3, 15000));
        frames(3);
        press(FIRE);
        frames(3);
        press(FIRE);
        org.junit.Assert.assertTrue(waitFor("menuState", 6, 3000));
        frames(5);
        press(FIRE);
        org.junit.Assert.assertTrue(waitFor("menuState", 17, 3000));
        press(FIRE);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(RIGHT);
        press(FIRE);
        for (int i = 0; i < 400 && getInt("menuState") != 12; i++) {
            frames(2);
            int step = getInt("loadStep");
            if (getInt("menuState") == 4 && (step == 20 || step == 30)) {
                press(FIRE);
            }
        }
        org.junit.Assert.assertEquals(12, getInt("menuState"));
        org.junit.Assert.assertEquals(0, getInt("screen"));
    }

    /** Waits for the message that the case's first frames queue and closes it with fire. */
    static void closeMessage() throws Exception {
        for (int i = 0; i < 20 && getInt("queueHead") == getInt("queueTail"); i++) {
            frames(2);
        }
        for (int i = 0; i < 20 && getInt("queueHead") != getInt("queueTail"); i++) {
            press(FIRE);
            frames(6);
        }
        frames(10);
    }
}
