/*
 * Stand-in for the outside component's in-game popup (in-game screen 27): draws its page through
 * Extras, the same plain page.
 */
import javax.microedition.lcdui.Graphics;

final class PopupScreen {
    static void draw(Graphics g) {
        Extras.paint(g);
    }
}
