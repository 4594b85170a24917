/*
 * Creates one GameScreen on the first startApp and starts its loop with event 0; later startApp
 * calls resume it with event 5, pauseApp pauses it with 1, and destroyApp stops the loop with 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Builds the game screen and turns the MIDlet life cycle into its events. */
public class GameMIDlet extends MIDlet {

    private GameScreen screen;
    private boolean destroyed;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            screen.dispatchEvent(0);
        } else {
            screen.dispatchEvent(5);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.dispatchEvent(1);
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null && !destroyed) {
            // Set before dispatching, so repeated destroyApp calls send event 3 only once.
            destroyed = true;
            screen.dispatchEvent(3);
        }
    }
}
