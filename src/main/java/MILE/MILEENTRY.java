package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

/**
 * MIDlet entry point; the static instance lets the game thread reach this MIDlet when it exits.
 */
public class MILEENTRY extends MIDlet {

    // Reference to the main MIDlet instance
    public static MILEENTRY instance = null;

    /**
     * Called when the MIDlet is started.
     * Initializes the main game canvas and sets it as the current display.
     * @throws MIDletStateChangeException if the MIDlet cannot be started
     */
    public void startApp() throws MIDletStateChangeException {
        // Set before the thread starts so exitApp can find this MIDlet once the game loop ends.
        instance = this;
        GameCanvas.instance.startThread();
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    /**
     * Called when the MIDlet is destroyed.
     * @param unconditional true if the destruction is unconditional
     * @throws MIDletStateChangeException if the MIDlet cannot be destroyed
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Called when the MIDlet is paused.
     */
    public void pauseApp() {
    }

    /**
     * Exits the application by destroying the MIDlet and notifying the system.
     */
    public static void exitApp() {
        // Exceptions from destroyApp are ignored so notifyDestroyed always runs.
        try {
            instance.destroyApp(true);
        } catch (Exception exception) {
        }
        instance.notifyDestroyed();
        instance = null;
    }
}
