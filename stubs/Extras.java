/*
 * Stand-in for the outside extras component that the game links to and that cannot be had here:
 * it is not the game's own logic. It reports the extras entry as available (status 0) and shows a
 * plain page while it is active; the game's own glue (initExtras/updateExtras) drives it.
 */
import javax.microedition.lcdui.Graphics;

final class Extras {
    static boolean active;

    /** -1 disables the main menu's extras entry; 0, 1 and 2 pick its label. */
    static int getStatus() {
        return 0;
    }

    static void setActive(boolean on) {
        active = on;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xFFFFFF);
        g.drawRect(8, 8, 303, 223);
    }
}
