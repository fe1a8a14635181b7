/*
 * Starts the emulator with a MIDlet whose lifecycle does nothing, so tests call the game's methods
 * directly on the test thread. setUp waits for startApp, wires the canvas and a 176 by 208
 * offscreen graphics context, then loads the assets. edge stands in for one frame of newly pressed
 * key slots.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * A MIDlet that starts no game loop: the rule tests run it in the emulator's Headless host, so the
 * record store and images work, and call the game's own methods on one thread. loadAssets gives
 * the game every string, image and table, as at the start.
 */
public class Idle extends MIDlet {

    static volatile boolean started;

    public void startApp() {
        started = true;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void setUp() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.Idle"});
        Host.waitFor(() -> started, "the idle MIDlet");
        CluedoGame.canvas = GameCanvas.instance;
        GameCanvas.instance.graphics = Image.createImage(176, 208).getGraphics();
        CluedoGame.loadAssets();
    }

    /** Runs one frame of a screen with the given key slots newly pressed. */
    public static void edge(Runnable screen, int... slots) {
        // All 29 slots are cleared first, so no press from an earlier call carries over.
        for (int i = 0; i < 29; i++) {
            GameCanvas.pressedEdge[i] = 0;
        }
        for (int slot : slots) {
            GameCanvas.pressedEdge[slot] = 1;
        }
        screen.run();
    }
}
