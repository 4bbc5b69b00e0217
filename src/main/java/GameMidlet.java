/*
 * Runs the game as a MIDlet. Construction publishes the instance statically and creates the
 * canvas. Pausing hides the canvas, and exitApp destroys the instance and releases it.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static GameCanvas controller;

    public GameMidlet() {
        instance = this;
        controller = new GameCanvas();
    }

    public void startApp() {
    }

    public void pauseApp() {
        controller.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
