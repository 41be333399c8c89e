/*
 * Stand-in for the outside component's in-game hooks: pollInput() answers -1 (nothing pending),
 * and drawIcon draws the menu row's icon image itself and reports it drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game {
    static int pollInput() {
        return -1;
    }

    static boolean drawIcon(Graphics g, Image image, int x, int y, int anchor) {
        if (image == null) {
            return false;
        }
        g.drawImage(image, x, y, anchor);
        return true;
    }
}
