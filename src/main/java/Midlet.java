/*
 * Shows the game canvas on start and lets static code end the MIDlet through quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    static Midlet midlet;
    private GameCanvas canvas;

    protected void startApp() {
        midlet = this;
        // A second startApp call reuses the canvas built the first time, so its state is kept.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        midlet.notifyDestroyed();
    }
}
