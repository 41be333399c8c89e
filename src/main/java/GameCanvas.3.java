/*
 * Static sound, vibration and help-menu code for the canvas, all working on shared static fields.
 * Sound resources are read from archive "/3" into per-id byte streams: a fixed preload set at
 * startup, the rest loaded or dropped as the enable bits from setupSound change. sound() then
 * plays a stream through one shared Player, so starting any sound first shuts down the previous
 * one. The menu side draws one page of a nine-page help screen, turns pages from key input and
 * prepares the dialog's selection state.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Number of sound slots; ids 0..22 are valid, and the stream and type arrays are sized to
     * match.
     */
    private static final int SOUND_RANGE = 23;
    /**
     * Keeps the low 23 bits, one per sound id, so bits past the last slot are dropped from
     * s_soundEnable.
     */
    private static final long MASK_SOUND_RANGE = 0x7FFFFFL;
    // Sounds that stay loaded all the time (equals 0x40ff00)
    private static final long SOUND_PRELOAD_MASK = 4259584L;

    // Picks the MIME type from the header bytes of a sound resource
    private static String get_type(byte[] type) {
        if (type[0] == 82 && type[1] == 73 && type[2] == 70 && type[3] == 70) {
            return "audio/x-wav";
        }
        else if (type[0] == 35 && type[1] == 33 && type[2] == 65 && type[3] == 77 && type[4] == 82) {
            return "audio/amr";
        }
        else if (type[0] == 99 && type[1] == 109 && type[2] == 105 && type[3] == 100) {
            return "audio/pmd";
        }
        return "audio/midi";
    }

    /**
     * shutDown runs while s_bSoundOn is still true, because it does nothing once sound is off;
     * turning sound on only sets the flag.
     */
    private static void activeSound(boolean bOn) {
        if (!bOn) {
            shutDown();
            shutDown();
        }

        s_bSoundOn = bOn;
    }

    /**
     * Plays only when sound is on, the id is in range, at least 250 ms have passed since the last
     * start and the shared player is not in state 400. Ids 17, 8, 14, 15 and 3 skip both of the
     * last two checks. Example: a sound started at t=1000 and a request for id 5 at t=1200 is
     * dropped because 200 < 250, while id 8 at t=1200 stops it and plays. Failures are swallowed.
     */
    private static void sound(int timer, int id, boolean loop) {
        long syncCounts = System.currentTimeMillis();
        boolean pmdFlag = false;
        
        // These sounds may interrupt the one that is playing
        if (id == 17 || id == 8 || id == 14 || id == 15 || id == 3)
            pmdFlag = true;

        if (s_bSoundOn && id >= 0 && id < SOUND_RANGE && (syncCounts - s_soundBeginTime >= 250 || pmdFlag) && 
            (s_musicPlayer == null || s_musicPlayer.getState() != 400 || pmdFlag)) {
            // Runs before the null-stream check, so an id with no loaded stream still stops
            // whatever was playing.
            shutDown();
            
            try {
                if (s_soundStream[id] != null) {
                    // Rewinds the shared stream so a sound played before starts again from its
                    // first byte.
                    s_soundStream[id].reset();
                    s_musicPlayer = Manager.createPlayer(s_soundStream[id], s_soundType[id]);
                    s_musicPlayer.start();
                    s_soundBeginTime = System.currentTimeMillis();
                }
            } catch(Exception _e) {}
        }
    }

    /**
     * Stops, deallocates and closes the player in that order, then clears the reference so later
     * calls see no player.
     */
    private static void shutDown() {
        if (s_bSoundOn) {
            try {
                if (s_musicPlayer != null) {
                    s_musicPlayer.stop();
                    s_musicPlayer.deallocate();
                    s_musicPlayer.close();
                    s_musicPlayer = null;
                }
            } catch(Exception _e) {}
        }
    }

    /**
     * Applies the stored volume to an existing player, builds the 23-slot arrays, then loads every
     * preload id in one pass over the archive. An exception stops the pass and leaves later slots
     * null, but id 0 is still loaded afterwards.
     */
    private static void initSound() {
        try {
            int volume = s_playerVolume;

            try {
                if (s_musicPlayer != null) {
                    VolumeControl wrappedVC = (VolumeControl)((Controllable)s_musicPlayer).getControl("VolumeControl");
                    wrappedVC.setLevel(volume);
                }
            } catch(Exception _e) {}

            s_soundStream = new ByteArrayInputStream[0x17];
            s_soundType = new String[0x17];

            try {
                loadArchive("/3");

                for (int i = 0; i < SOUND_RANGE; i++) {
                    // The preload mask 0x40ff00 has bits 8..15 and 22 set, so those nine ids are
                    // read here.
                    if ((SOUND_PRELOAD_MASK >> i & 1L) != 0L) {
                        byte[] byte_s = readChunk(i);
                        s_soundStream[i] = new ByteArrayInputStream(byte_s);
                        s_soundType[i] = get_type(byte_s);
                        System.out.println("s_soundType[i] = " + s_soundType[i]);
                    }
                }

                closeStream();
            }
            catch(Exception _e) {}

            loadSound(0);
        } catch(Exception _e) {}
    }

    /**
     * Loads one non-preload sound on demand. Preload ids, out-of-range ids, uninitialised arrays
     * and slots that already hold a stream are skipped, so repeat calls cost nothing.
     */
    private static void loadSound(int id) {
        if (id < 0 || id >= SOUND_RANGE || (SOUND_PRELOAD_MASK >> id & 1L) != 0L || s_soundStream == null || s_soundStream[id] != null)
            return;

        try {
            loadArchive("/3");
            byte[] byte_s = readChunk(id);
            s_soundStream[id] = new ByteArrayInputStream(byte_s);
            s_soundType[id] = get_type(byte_s);
            closeStream();
        } catch(Exception _e) {}
    }

    /**
     * Always stops the current player, but drops the stream only for a non-preload id whose bit is
     * clear in s_soundEnable. The type entry is kept; loadSound overwrites it on reload.
     */
    private static void freeSound(int id) {
        if (id < 0 || id >= SOUND_RANGE)
            return;

        shutDown();

        if ((SOUND_PRELOAD_MASK >> id & 1L) == 0L && (s_soundEnable & 1L << id) == 0L) {
            try {
                s_soundStream[id] = null;
            } catch(Exception _e) {}
        }
    }

    /**
     * mask1 holds enabled non-preload ids and mask2 disabled ones; preload ids appear in neither,
     * so they are never loaded or freed here. Example: enable = 1<<3 loads id 3 and frees ids
     * 0..2, 4..7 and 16..21. Bits above 22 are ignored by the loop.
     */
    private static void changeSound(long enable) {
        long mask1 = enable & ~SOUND_PRELOAD_MASK;
        long mask2 = ~enable & ~SOUND_PRELOAD_MASK;

        for (int i = 0; i < SOUND_RANGE; i++) {
            if ((mask1 >> i & 1L) != 0L) {
                loadSound(i);
                continue;
            }
            if ((mask2 >> i & 1L) != 0L) {
                freeSound(i);
            }
        }
    }

    private static void enableSound(int id, boolean loop) {
        loadSound(id);
        sound(0, id, loop);
    }

    /**
     * A negative entry at index 36 gives 24, which is outside SOUND_RANGE, so sound() refuses it
     * and changeSound ignores its bit.
     */
    private static int getSoundID() {
        return g_playerData[36] >= 0 ? g_objEffect[g_playerData[36]] : 24;
    }

    /**
     * Replays the current id unless Sprite.getFrame(0) already equals it; passing true forces the
     * replay.
     */
    private static void soundUpdate(boolean loop) {
        int id = getSoundID();

        if (loop || Sprite.getFrame(0) != id)
            sound(0, id, false);
    }

    /**
     * Builds the enabled set from the current id plus bit 17 when finished and bit 19 in the menu.
     */
    private static void setupSound() {
        long enable = 1L << getSoundID();

        if (isFinished())
            enable |= 131072L;

        if (inMenu())
            enable |= 524288L;

        // Set before changeSound, because freeSound reads s_soundEnable to decide what to keep.
        s_soundEnable = enable & MASK_SOUND_RANGE;
        // Bit 21 is removed from the set passed on, so id 21 is never loaded here and is freed
        // unless s_soundEnable still holds it.
        long mask1 = enable & ~0x200000L;
        changeSound(mask1);
    }

    private static void deInitSound() {
        // Flips the sound state: when on it stops the player and turns off, when off it turns back
        // on.
        activeSound(!s_bSoundOn);
    }

    /**
     * Vibrates for 500 ms, then blocks further vibration until s_frameTime passes the current
     * frame time plus 200.
     */
    private static void vibrate(int timer) {
        if (s_vibrateEnable) {
            int delay = 500;

            try {
                if (s_lastVibrate < s_frameTime) {
                    display.vibrate(delay);
                    s_lastVibrate = s_frameTime + 200L;
                }
            } catch(Exception _e) {}
        }
    }

    /**
     * Sheets 10 and 46 load together from archive "/9" only when sheet 10 is missing; the two
     * sprites are built once from sheets 5 and 6, which must already exist. The page always resets
     * to 1.
     */
    private static void InitMenuSprite() {
        if (s_sprite[10] == null) {
            loadArchive("/9");
            s_sprite[10] = createFrameSet(1, 1, true, true);
            s_sprite[46] = createFrameSet(4, 1, true, true);
            closeStream();
        }

        if (s_loadingSprite == null) {
            s_loadingSprite = new Sprite(s_sprite[5], 0, 0);
            s_loadingSprite.setFrame(5, -1);
        }

        if (s_cursorSprite == null) {
            s_cursorSprite = new Sprite(s_sprite[6], 0, 0);
            s_cursorSprite.setFrame(1, -1);
        }

        s_menuSelect = 1;
    }

    /**
     * Clears a 320x222 area, draws the header, the page title and an "n/9" counter, then the
     * content of the current page. Example: page 1 uses title string 48 + 1 = 49 and the counter
     * "1/9".
     */
    private static void paintMenu() {
        s_graphics.setColor(0);
        fillRectangle(0, 0, 320, 222);
        s_sprite[5].paint(s_graphics, 82, 160, 111, 0, 0, 0);
        drawHeader(21);
        drawText(2, 4, getString(TXT_D_MAINMENU), 160, 13, 3);
        String title = getString(TXT_D_MAIN + s_menuSelect);
        drawText(2, 0, title, 16, 26, 6);
        String indexStr = String.valueOf(s_menuSelect) + '/' + String.valueOf(MAX_MENU_PAGES);
        drawText(1, 2, indexStr, 160, 196, 3);
        s_loadingSprite.x = 160;
        s_loadingSprite.y = 196;
        s_loadingSprite.refresh();

        switch (s_menuSelect) {
            default:
                break;

            case 1:
                drawLabelAt(46, 79, TXT_MENU_ONE_1, 70, 20);
                drawLabelAt(46, 97, TXT_MENU_ONE_2, 140, 20);
                break;

            case 2:
                drawLabel(10, 2, TXT_MENU_TWO_ANIM_1, 63);
                drawLabel(10, 8, TXT_MENU_TWO_ANIM_2, 116);
                drawLabel(10, 5, TXT_MENU_TWO_ANIM_3, 165);
                break;

            case 3:
                drawLabel(-1, -1, TXT_MENU_THREE_1, 80);
                s_cursorSprite.x = 53;
                s_cursorSprite.y = 80;
                s_cursorSprite.refresh();
                drawLabel(5, 3, TXT_MENU_THREE_3, 150);
                break;

            case 4:
                String sound = getString(TXT_MENU_FOUR);
                drawArcShape(1, 2, s_sprite[1].measureText(sound, 288), 160, 50, 17);
                drawLabel(5, 1, TXT_MENU_FOUR_1, 90);
                drawLabel(5, 5, TXT_MENU_FOUR_2, 130);
                drawLabel(5, 3, TXT_MENU_FOUR_3, 170);
                break;

            case 5:
                drawLabel(5, 72, TXT_MENU_FIVE_1, 75);
                drawLabel(5, 73, TXT_MENU_FIVE_2, 125);
                drawLabel(5, 74, TXT_MENU_FIVE_3, 175);
                break;

            case 6:
                int swapID = 7;
                int whiteOn = 11;
                s_sprite[swapID].setVariant(0);
                drawLabel(7, whiteOn, TXT_MENU_SIX_1, 75);
                s_sprite[swapID].setVariant(1);
                drawLabel(7, whiteOn, TXT_MENU_SIX_2, 155);
                break;

            case 7:
                s_sprite[5].paint(s_graphics, 9, 45, 60, 0, 0, 0);
                String arrows = getString(TXT_ARROWS);
                drawArcShape(1, 2, s_sprite[1].measureText(arrows, 224), 80, 48, 20);
                String fire = getString(TXT_FIRE_BUTTON);
                drawArcShape(1, 2, s_sprite[1].measureText(fire, 288), 160, 132, 33);
                s_sprite[5].paint(s_graphics, 70, 160, 170, 0, 0, 0);
                // Limits drawing to the left 130 pixels so that frame 71 appears only in that
                // strip; clearScreen follows.
                setClipRect(0, 0, 130, 222);
                s_sprite[5].paint(s_graphics, 71, 160, 170, 0, 0, 0);
                clearScreen();
                break;

            case 8:
                String help = getString(TXT_HELP);
                drawArcShape(1, 2, s_sprite[1].measureText(help, 288), 16, 111, 6);
                break;

            case 9:
                String option = getString(TXT_OPTIONS);
                drawArcShape(1, 2, s_sprite[1].measureText(option, 288), 16, 111, 6);
                break;
        }
    }

    /**
     * Uses 6 as the last argument passed to drawArcShape.
     */
    private static void drawLabel(int spriteID, int frameID, int textID, int posY) {
        int arcCenterText = 6;
        drawLabelAt(spriteID, frameID, textID, posY, arcCenterText);
    }

    /**
     * A negative spriteID skips the icon. Icons go at x = 53 and the text is drawn at x = 96 on
     * the same row.
     */
    private static void drawLabelAt(int spriteID, int frameID, int textID, int posY, int arcCenterText) {
        if (spriteID >= 0) {
            // The two texts of page 6 have their icon drawn lower
            if (textID == 72 || textID == 73)
                s_sprite[spriteID].paint(s_graphics, frameID, 53, posY + 13, 0, 0, 0);
            else
                s_sprite[spriteID].paint(s_graphics, frameID, 53, posY, 0, 0, 0);
        }

        String text = getString(textID);
        drawArcShape(1, 2, s_sprite[1].measureText(text, 208), 96, posY, arcCenterText);
    }

    /**
     * Codes 4 and 12 advance a page and wrap 9 to 1; codes 3 and 10 go back and wrap 1 to 9. Code
     * 19 plays sound 12 and requests screen 6 when s_menuCMD is 14, otherwise screen 8. Both
     * sprites animate on every call, whatever the key.
     */
    private static void HandleKey() {
        int keyCode = findLastNegative();

        if (keyCode != 4 && keyCode != 12) {
            if (keyCode == 3 || keyCode == 10)
                s_menuSelect = s_menuSelect > 1 ? s_menuSelect - 1 : MAX_MENU_PAGES;
            else if (keyCode == 19) {
                sound(1, 12, false);
                requestScreen(s_menuCMD == 14 ? 6 : 8);
                // Sets the two low bits of the redraw flags so the next frame repaints after the
                // screen request.
                s_redrawFlags |= 3;
            }
        } else
            s_menuSelect = s_menuSelect < MAX_MENU_PAGES ? s_menuSelect + 1 : 1;

        s_cursorSprite.update(s_frameDelta);
        s_loadingSprite.update(s_frameDelta);
    }

    /**
     * Type 0 restores the last selection; other types start at entry 0. Types other than 0..2 keep
     * the previous item mask.
     */
    private static void initDialog(int type) {
        s_dialogClosing = false;
        s_dialogActive = true;
        s_dialogType = type;

        if (type == 0)
            s_dialogSelect = s_lastDialogSelect;
        else
            s_dialogSelect = 0;

        s_dialogScroll = 0;

        // Bit mask of the entries shown for each dialog type
        switch (s_dialogType) {
            case 0:
                s_dialogItemMask = 7;
                break;

            case 1:
                // 31 shows entries 0..4; 21 (bits 0, 2, 4) hides entries 1 and 3.
                s_dialogItemMask = s_extraOptions ? 31 : 21;
                break;

            case 2:
                s_dialogItemMask = 3;
                break;

            default:
                break;
        }

        s_dialogRefresh = true;
        s_dialogRepaint = true;
        s_dialogText = null;
    }

    private static final int TXT_D_MAINMENU = 37;
    private static final int TXT_D_MAIN = 48;
    private static final int TXT_ARROWS = 74;
    private static final int TXT_HELP = 76;
    private static final int TXT_OPTIONS = 77;
    private static final int TXT_FIRE_BUTTON = 75;
    private static final int TXT_MENU_ONE_1 = 58;
    private static final int TXT_MENU_ONE_2 = 59;
    private static final int TXT_MENU_TWO_ANIM_1 = 60;
    private static final int TXT_MENU_TWO_ANIM_2 = 61;
    private static final int TXT_MENU_TWO_ANIM_3 = 62;
    private static final int TXT_MENU_THREE_1 = 63;
    private static final int TXT_MENU_THREE_3 = 64;
    private static final int TXT_MENU_FOUR = 65;
    private static final int TXT_MENU_FOUR_1 = 66;
    private static final int TXT_MENU_FOUR_2 = 67;
    private static final int TXT_MENU_FOUR_3 = 68;
    private static final int TXT_MENU_FIVE_1 = 69;
    private static final int TXT_MENU_FIVE_2 = 70;
    private static final int TXT_MENU_FIVE_3 = 71;
    private static final int TXT_MENU_SIX_1 = 72;
    private static final int TXT_MENU_SIX_2 = 73;
    private static final int MAX_MENU_PAGES = 9;

    private static int s_menuCMD;
    private static int s_stateParam;
    private static boolean s_stateChanged;
    private static int s_stateTimer;
    private static int s_stateStep;
    private static boolean s_bSoundOn;
    private static boolean s_vibrateEnable;
    /**
     * One bit per sound id that setupSound wants kept; freeSound will not drop a stream whose bit
     * is set.
     */
    private static long s_soundEnable;
    private static int s_playerVolume;
    /**
     * Indexed by sound id; a null slot means the sound is not loaded and cannot play.
     */
    private static ByteArrayInputStream[] s_soundStream;
    private static String[] s_soundType;
    /**
     * The only player; every new sound replaces it after shutDown.
     */
    private static Player s_musicPlayer;
    /**
     * Start time of the last sound, used for the 250 ms gap in sound().
     */
    private static long s_soundBeginTime;
    private static byte[] g_objEffect;
    private static int s_menuSelect;
    private static Sprite s_loadingSprite;
    private static Sprite s_cursorSprite;
    private static int s_dialogType;
    private static int s_dialogSelect;
    private static int s_dialogItemMask;
    private static int s_dialogOffset;
    private static int s_lastDialogSelect;
    private static boolean s_dialogActive;
    private static boolean s_dialogClosing;
    private static boolean s_dialogRepaint;
    private static boolean s_dialogRefresh;
    private static boolean s_extraOptions;
    private static boolean s_bFinished;
    private static int s_headerIndex;
    private static boolean s_bInMenu;
    private static byte[] g_playerData;
    private static String[] s_strings;
    private static String s_dialogText;
    private static short[] s_keyBuffer;
    private static byte s_chunkFlag;
    private static int s_streamOffset;
    private static int s_dialogScroll;
    private static int s_redrawFlags;
    private static SpriteSheet[] s_sprite;
    public static Graphics s_graphics = null;
    static int s_archiveID;
    private static long s_frameTime;
    private static Display display;
    private static int s_frameDelta;
    /**
     * Frame time after which the next vibration is allowed.
     */
    private static long s_lastVibrate;
}
