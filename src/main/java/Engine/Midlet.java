/*
 * Starts and ends the game for the host. startApp builds one UiCanvas, makes it the current
 * display and starts it, and destroyApp stops it and drops it. The static exit lets game code end
 * the MIDlet through the instance saved in startApp: it destroys the MIDlet first and then
 * notifies the host.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.UiCanvas;

/**
 * The MIDlet the host starts: it shows the game canvas and ends it.
 */
public class Midlet extends MIDlet {
    /**
     * The running instance, so the game can quit through the static exit().
     */
    private static Midlet instance;
    private UiCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas is made and started only once.
        if (this.canvas == null) {
            instance = this;
            this.canvas = new UiCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // UiCanvas.stop may run once only, so the canvas is dropped after it.
        if (this.canvas != null) {
            this.canvas.stop();
            this.canvas = null;
        }
    }

    /**
     * Does nothing before the first startApp, because instance is set only there.
     */
    public static void exit() {
        if (instance != null) {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
    }
}
