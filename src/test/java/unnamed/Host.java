/*
 * Drives the real game from tests. start launches the MIDlet in the emulator's headless host and
 * blocks until the main menu. Every helper then polls static game fields rather than waiting on
 * callbacks. press and frames synchronise with the game loop through the canvas frame counter, so
 * each key change is seen by at least one frame. interrupt swaps the displayed screen to trigger
 * the canvas's hide and show handling.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import MILE.MILEENTRY;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in the emulator's Headless host, one per test JVM, and plays it with the
 * canvas's key methods.
 */
public class Host {

    public static void start() {
        // Record stores live in memory and the app is loaded by the system class loader, so the
        // test reads the same static fields the game writes.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MILE.MILEENTRY"});
        waitFor(() -> CluedoGame.state == 1 && CluedoGame.subState == 0, "the main menu");
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        // Polls every 5 ms and fails after 60 seconds, the one limit every wait shares.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                fail(e);
            }
        }
    }

    /** Waits until n more frames have been drawn. */
    public static void frames(int n) {
        // The start count is captured before waiting, so the n frames are counted from this call.
        int start = GameCanvas.instance.frameCount;
        waitFor(() -> GameCanvas.instance.frameCount >= start + n, n + " frames");
    }

    /** Holds a key for at least one frame, then releases it for at least one. */
    public static void press(int... keyCodes) {
        for (int key : keyCodes) {
            GameCanvas.instance.keyPressed(key);
            frames(2);
            GameCanvas.instance.keyReleased(key);
            frames(2);
        }
    }

    /** The host hides the canvas behind another screen, runs during(), then shows it again. */
    public static void interrupt(Runnable during) {
        Display display = Display.getDisplay(MILEENTRY.instance);
        // Showing any other screen hides the canvas; the game's hidden flag is then polled, not
        // assumed.
        display.setCurrent(new Form("call"));
        waitFor(() -> GameCanvas.hidden == 1, "hideNotify");
        during.run();
        display.setCurrent(GameCanvas.instance);
        waitFor(() -> GameCanvas.hidden == 0, "showNotify");
        frames(2);
    }
}
