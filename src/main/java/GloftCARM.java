/*
 * Acts as the MIDlet entry point: the first startApp builds and starts one shared GameCanvas, and
 * every startApp then resumes it. Pausing goes to GameCanvas's static pauseGame, and destroyApp
 * works only once that canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCARM extends MIDlet {
    private static GameCanvas gameScreen = null;
    public static GloftCARM instance;

    public GloftCARM() {
        instance = this;
    }

    public final void startApp() {
        // The platform calls startApp again after each pause, so the canvas is created and started
        // only on the first call.
        if (GloftCARM.gameScreen == null) {
            GloftCARM.gameScreen = new GameCanvas(this, Display.getDisplay(this));
            GloftCARM.gameScreen.startGame();
        }
        GloftCARM.gameScreen.resumeGame();
    }

    public final void pauseApp() {
        GameCanvas.pauseGame();
    }

    public final void destroyApp(final boolean b) {
        if (GloftCARM.gameScreen != null) {
            // A negative currentIndex ends the frame loop, which then calls notifyDestroyed.
            GameCanvas.currentIndex = -1;
        }
    }
}
