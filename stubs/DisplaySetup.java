/*
 * Stand-in for the outside component's set-up call at the end of boot loading: it keeps the
 * MIDlet, the canvas and the screen size it is handed, and the extras stand-in reads nothing else.
 */
final class DisplaySetup {
    static Object midlet;
    static Object canvas;
    static int width;
    static int height;

    static void init(Object m, Object c, int w, int h) {
        midlet = m;
        canvas = c;
        width = w;
        height = h;
    }
}
