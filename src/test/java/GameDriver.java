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

    /** The game's record read from the store whose name ends in "_" + part ("main", "game", "freeplay"); null if none. */
    static byte[] record(String part) throws Exception {
        for (String name : javax.microedition.rms.RecordStore.listRecordStores()) {
            if (name.endsWith("_" + part)) {
                return (byte[]) call("readRecord", new Class<?>[] {String.class}, name);
            }
        }
        return null;
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Waits until the game has run n more frames and the last one has ended (the count rises as a
     * frame begins), so what is read next is not half-way through a frame; fails if it stops drawing.
     */
    static void frames(int n) throws Exception {
        int target = getInt("renderedTicks") + n;
        long end = System.currentTimeMillis() + 10000 + 100L * n;
        while (getInt("renderedTicks") < target || getBool("firstPaint")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game stopped drawing");
            }
            Thread.sleep(1);
        }
    }

    /**
     * From now on, for up to n frames: the screen (0xRRGGBB pixels, row by row) after the first
     * frame that ends with the named int field at value (null if none). The game paints on the
     * display's event thread, so a look queued there runs between two frames; it queues itself again.
     */
    static java.util.concurrent.CompletableFuture<int[]> shootWhen(final String name, final int value, int n) throws Exception {
        final int last = getInt("renderedTicks") + n;
        final java.util.concurrent.CompletableFuture<int[]> shot = new java.util.concurrent.CompletableFuture<int[]>();
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) get("midlet"));
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    if (getInt(name) == value) {
                        int[] rgb = new int[320 * 240];
                        ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                                .getDisplayImage().getRGB(rgb, 0, 320, 0, 0, 320, 240);
                        shot.complete(rgb);
                    } else if (getInt("renderedTicks") < last) {
                        Thread.sleep(1);
                        display.callSerially(this);
                    } else {
                        shot.complete(null);
                    }
                } catch (Exception e) {
                    shot.completeExceptionally(e);
                }
            }
        });
        return shot;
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
        reachHub(0, 0);
    }

    /** As reachHub, a later case: the case number and the mode that the end of the case before sets. */
    static void reachHub(int caseNumber, int mode) throws Exception {
        toMainMenu();
        newGame(caseNumber, mode);
    }

    /** On the main menu: new game (yes to overwriting a saved game), a one-letter name, the loading of the case, the hub. */
    static void newGame(int caseNumber, int mode) throws Exception {
        selectItem(30);
        frames(10);
        if (getBool("dialogVisible")) {
            answer(48, 1);
        }
        org.junit.Assert.assertTrue(waitFor("menuState", 17, 3000));
        press(FIRE);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(RIGHT);
        set("caseNumber", caseNumber);
        set("mode", Byte.valueOf((byte) mode));
        if (caseNumber > 0) {
            // The first case's HQ tutorial (script row 0) has marked events 50 (the pointer on) and
            // 1 (without it HQ runs row 4, BonusOfferTest, and leaves phase 4: no tally at the case end).
            call("markDone", new Class<?>[] {int.class}, 50);
            call("markDone", new Class<?>[] {int.class}, 1);
        }
        press(FIRE);
        loadToPlay();
        skipCaseIntro();
        org.junit.Assert.assertEquals(0, getInt("screen"));
    }

    /** From the start: the title, yes to its sound question. */
    static void answerSoundYes() throws Exception {
        start();
        org.junit.Assert.assertTrue(waitFor("menuState", 3, 15000));
        frames(3);
        press(FIRE);
        frames(3);
    }

    /** From the start: the sound question (yes), the main menu. */
    static void toMainMenu() throws Exception {
        answerSoundYes();
        press(FIRE);
        org.junit.Assert.assertTrue(waitFor("menuState", 6, 3000));
        frames(5);
    }

    /** From the start, practice unlocked, main menu item 32: the practice list (state 18). */
    static void openPracticeList() throws Exception {
        answerSoundYes();
        // Practice is unlocked by the end-of-story script (opcode 57 sets settings byte 5 to 1),
        // which needs the whole story: set that byte before the main menu reads it on entry.
        set("bonusCount", Integer.valueOf(1));
        press(FIRE);
        org.junit.Assert.assertTrue(waitFor("menuState", 6, 3000));
        selectItem(32);
        org.junit.Assert.assertTrue("item 32 opens the practice list", waitFor("menuState", 18, 3000));
        frames(5);
    }

    /** On a menu: moves to the item and confirms it. */
    static void selectItem(int id) throws Exception {
        frames(5);
        for (int i = 0; i < 12 && menuItem() != id; i++) {
            press(DOWN);
        }
        org.junit.Assert.assertEquals(id, menuItem());
        press(FIRE);
    }

    /** Waits for the yes/no dialog id, moves to choice (up/down toggle it) and confirms. */
    static void answer(int id, int choice) throws Exception {
        frames(10);
        org.junit.Assert.assertTrue(getBool("dialogVisible"));
        org.junit.Assert.assertEquals(id, getInt("dialogId"));
        if (getInt("dialogChoice") != choice) {
            press(DOWN);
        }
        press(FIRE);
        frames(10);
    }

    /** The case loading to play, with fire at its waits (step 20 of a new game, 30 of a continued one). */
    static void loadToPlay() throws Exception {
        for (int i = 0; i < 400 && getInt("menuState") != 12; i++) {
            frames(2);
            int step = getInt("loadStep");
            if (getInt("menuState") == 4 && (step == 20 || step == 30)) {
                press(FIRE);
            }
        }
        org.junit.Assert.assertEquals(12, getInt("menuState"));
    }

    /** In play: pause, the pause menu's main menu item (17), yes to saving first (dialog 19): the main menu. */
    static void saveToMainMenu() throws Exception {
        press(SOFT_LEFT);
        org.junit.Assert.assertTrue(waitFor("menuState", 8, 2000));
        selectItem(17);
        frames(10);
        org.junit.Assert.assertEquals(19, getInt("dialogId"));
        press(UP);
        press(FIRE);
        org.junit.Assert.assertTrue("back to the main menu", waitFor("menuState", 6, 5000));
        frames(5);
    }

    /** A new case opens with its intro (screen 12): the left soft key (key 18) skips each part; then the hub's start delay runs out. */
    static void skipCaseIntro() throws Exception {
        for (int i = 0; i < 20 && getInt("screen") == 12; i++) {
            press(SOFT_LEFT);
        }
        for (int i = 0; i < 200 && getInt("fadeTimer") >= 0; i++) {
            frames(2);
        }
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

    /** A key held down for the given frames, then released. */
    static void hold(int key, int frames) throws Exception {
        canvas.keyPressed(key);
        frames(frames);
        canvas.keyReleased(key);
        frames(2);
    }

    static boolean messageShown() throws Exception {
        return getInt("queueHead") != getInt("queueTail");
    }

    /** Fire turns the pages of the messages on show and closes them. */
    static void dismissMessages() throws Exception {
        for (int i = 0; i < 20; i++) {
            frames(4);
            if (!messageShown()) {
                return;
            }
            press(FIRE);
        }
        org.junit.Assert.assertFalse("message closed", messageShown());
    }

    /** The item under the cursor of the menu on show. */
    static int menuItem() throws Exception {
        int[] items = (int[]) get("entryFlags");
        return items[getInt("menuIndex")] & 0xfffffff;
    }

    /** Item ids on the open menu; a disabled item is negative. */
    static int[] menuItems() throws Exception {
        int[] flags = (int[]) get("entryFlags");
        int[] ids = new int[getInt("menuCount")];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = flags[i] < 0 ? -(flags[i] & 0xfffffff) : flags[i];
        }
        return ids;
    }

    /** From the start to the modes menu (main menu item 43), the modes unlocked. */
    static void openModesMenu() throws Exception {
        answerSoundYes();
        // The modes are unlocked by story progress (settings byte 4, bits 1 to 3); set them here.
        set("difficulty", 14);
        press(FIRE);
        org.junit.Assert.assertTrue(waitFor("menuState", 6, 3000));
        selectItem(43);
        org.junit.Assert.assertTrue("the modes menu opens", waitFor("menuState", 11, 3000));
        frames(3);
    }

    /** On the modes menu: selects the item and confirms; the loading starts. */
    static void chooseMode(int item) throws Exception {
        selectItem(item);
        org.junit.Assert.assertTrue(waitFor("menuState", 4, 3000));
    }

    /** Runs the loading to play, with a key at its last step (20), which starts the game. */
    static void finishLoading() throws Exception {
        for (int i = 0; i < 200 && getInt("menuState") != 12; i++) {
            if (getInt("loadStep") >= 20) {
                press(FIRE);
            } else {
                frames(2);
            }
        }
        org.junit.Assert.assertEquals(12, getInt("menuState"));
    }

    /** Hub: the pointer onto side button n (0 travel, 1 warrant, 2 notebook), fire. */
    static void pressHubButton(int n) throws Exception {
        frames(10);
        dismissMessages();
        hold(RIGHT, 4);
        for (int i = 0; i < 10 && getInt("selectedMenuItem") == -1; i++) {
            hold(RIGHT, 6);
        }
        for (int i = 0; i < 6 && getInt("selectedMenuItem") != n; i++) {
            press(DOWN);
            frames(2);
        }
        org.junit.Assert.assertEquals(n, getInt("selectedMenuItem"));
        press(FIRE);
        frames(3);
    }

    /** Hub: the travel button, the destination chooser (screen 1). */
    static void openTravel() throws Exception {
        pressHubButton(0);
        for (int i = 0; i < 30 && getInt("screen") != 1; i++) {
            frames(2);
        }
        org.junit.Assert.assertEquals(1, getInt("screen"));
    }

    /** On the chooser: confirms the destination on show; the trip up to its landing (the chooser closes). */
    static void trip() throws Exception {
        press(FIRE);
        for (int i = 0; i < 600 && getInt("screen") == 1; i++) {
            frames(2);
            if (getInt("stateCounter") >= 21 && getBool("confirmed2")) {
                press(FIRE);
            }
        }
    }

    /** On the chooser: the trip, the arrival and its messages, the hub. */
    static void fly() throws Exception {
        trip();
        for (int i = 0; i < 900 && (getInt("screen") != 0 || getInt("fadeTimer") >= 0); i++) {
            frames(2);
        }
        // the arrival's messages; at a newly reached stop of the route its event overlay too
        byte[] level = (byte[]) get("levelData");
        for (int i = 0; i < 400 && (messageShown() || level[401] != 0); i++) {
            frames(2);
            if (messageShown()) {
                press(FIRE);
            }
        }
        dismissMessages();
    }

    /** Hub: travel to the stage, one of the chooser's destinations. */
    static void flyTo(int stage) throws Exception {
        openTravel();
        chooseAndFly(stage);
    }

    /** On the chooser: the highlight onto the stage, one of its destinations; the flight there. */
    static void chooseAndFly(int stage) throws Exception {
        frames(10);
        byte[] level = (byte[]) get("levelData");
        for (int i = 0; i < 8 && level[1 + getInt("lastHighlight")] != stage; i++) {
            press(RIGHT);
        }
        fly();
        org.junit.Assert.assertEquals(stage, ((byte[]) get("levelData"))[0]);
    }

    /** From a new case's hub: travel to the first destination (stage 6), the trip, the arrival, the hub. */
    static void travelToFirstCity() throws Exception {
        flyTo(6);
        frames(5);
        // the week's deadline notice of the first city
        dismissMessages();
    }

    /** Hub: the pointer onto the location slot, fire, its messages closed, until the screen its event opens. */
    static void visitUntil(int slot, int screen) throws Exception {
        dismissMessages();
        frames(30);
        pointAndFire(slot);
        for (int i = 0; i < 150 && getInt("screen") != screen; i++) {
            frames(2);
            if (messageShown()) {
                press(FIRE);
            }
        }
        org.junit.Assert.assertEquals("the location's event opens its screen", screen, getInt("screen"));
    }

    /**
     * From a new game's hub, the first case: its three clues, the search with the culprit's
     * traits, his dossier, the warrant (SuspectSearchTest, WarrantTest); the culprit's location,
     * the arrest question. Returns the location's slot.
     */
    static int toArrest() throws Exception {
        SuspectSearchTest.collectClues();
        return arrest();
    }

    /** Hub, three trait clues filed: the search, the dossier (from the list if several match), the warrant, the arrest question. Returns the location's slot. */
    static int arrest() throws Exception {
        int slot = ((byte[]) get("levelData"))[58];
        SuspectSearchTest.open();
        SuspectSearchTest.search(SuspectSearchTest.traits());
        if (getInt("screen") == 14) {
            // several match (a later case's clues open fewer slots): the culprit's entry in the list
            dismissMessages();
            WarrantTest.openDossier(getInt("startPosition"));
        }
        org.junit.Assert.assertEquals("the dossier", 21, getInt("screen"));
        WarrantTest.confirm();
        askArrest(slot);
        return slot;
    }

    /** The notebook (screen 16): its messages, then the right soft key, until the hub. */
    static void closeNotebook() throws Exception {
        for (int i = 0; i < 10 && getInt("screen") != 0; i++) {
            dismissMessages();
            press(SOFT_RIGHT);
            frames(10);
        }
    }

    /** The pointer onto the culprit's location, fire: the visit, then the question (screen 20). */
    static void askArrest(int slot) throws Exception {
        pointAndFire(slot);
        for (int i = 0; i < 300 && getInt("screen") != 20; i++) {
            frames(2);
        }
        org.junit.Assert.assertEquals("the arrest question", 20, getInt("screen"));
    }

    /** Steers the pointer with the arrow keys onto the hub's location slot and presses fire. */
    static void pointAndFire(int slot) throws Exception {
        Animation spot = ((Animation[]) get("sprites"))[slot];
        // the middle of the location's drawn frame, where the hub's hit test finds it
        int[] box = new int[4];
        spot.model.getFrameBounds(box, spot.animation, 0, spot.x, spot.y, ((byte[]) get("levelData"))[slot + 51]);
        pointAt((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, slot);
        org.junit.Assert.assertEquals("the pointer is on the location", slot, getInt("hoveredObject"));
        press(FIRE);
    }

    /** Steers the pointer with the arrow keys to the scene's point, until it hovers the slot (-1: until it is there). */
    static void pointAt(int tx, int ty, int slot) throws Exception {
        // off the side buttons first, then towards it
        hold(LEFT, 10);
        for (int i = 0; i < 200 && (slot < 0 || getInt("hoveredObject") != slot); i++) {
            int dx = tx - (getInt("cursorFixedX") >> 8);
            int dy = ty - (getInt("cursorY") >> 8);
            if (Math.abs(dx) > 1) {
                hold(dx > 0 ? RIGHT : LEFT, Math.min(6, 1 + Math.abs(dx) / 12));
            } else if (slot < 0 && Math.abs(dy) <= 1) {
                return;
            } else {
                hold(dy > 0 ? DOWN : UP, Math.min(6, 1 + Math.abs(dy) / 12));
            }
        }
    }
}
