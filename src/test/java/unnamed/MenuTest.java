/*
 * Plays the main menu with real key presses in a single MIDlet instance. The order is fixed
 * because each test starts where the previous one left the menu, and the last one ends the MIDlet.
 * open moves down from the top entry and selects, so it needs the cursor on entry 0. musicPlaying
 * reads the player state through the canvas's music field.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import MILE.MILEENTRY;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** What the main menu offers, in one MIDlet: the last test exits it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {

    /**
     * Key codes passed to keyPressed, not the slot indexes that Idle.edge sets.
     */
    static final int UP = -1, DOWN = -2, SELECT = -5, BACK = -7;

    @BeforeAll
    static void start() {
        Host.start();
    }

    static boolean musicPlaying() {
        GameCanvas canvas = GameCanvas.instance;
        return canvas.music != null && canvas.music.player != null && canvas.music.player.getState() == Player.STARTED;
    }

    static void open(int entry) {
        for (int i = 0; i < entry; i++) {
            Host.press(DOWN);
        }
        Host.press(SELECT);
    }

    @Test
    @Order(1)
    void soundToggleStopsAndRestartsTheMusic() {
        Host.waitFor(MenuTest::musicPlaying, "the menu music");
        open(1);
        assertEquals(3, CluedoGame.subState);
        // One select steps soundMode from 2 to 0 and the next back to 2; stopping is checked at
        // once, but restarting is awaited.
        Host.press(SELECT);
        assertEquals(0, CluedoGame.soundMode);
        assertTrue(!musicPlaying());
        Host.press(SELECT);
        assertEquals(2, CluedoGame.soundMode);
        Host.waitFor(MenuTest::musicPlaying, "the music again");
        Host.press(DOWN, SELECT);
        assertEquals(0, CluedoGame.subState);
    }

    @Test
    @Order(2)
    void rulesPagesTurnWithSelectAndLeaveWithBack() {
        open(2);
        assertEquals(6, CluedoGame.subState);
        // Two selects turn two pages, so pageIndex counts from 0.
        Host.press(SELECT, SELECT);
        assertEquals(2, CluedoGame.pageIndex);
        Host.press(BACK);
        assertEquals(0, CluedoGame.subState);
        open(2);
        // rulesPages is (85 - 25) / 10 = 6, so six selects pass every page, and the last returns
        // to the menu.
        for (int i = 0; i < StringTable.rulesPages; i++) {
            assertEquals(6, CluedoGame.subState);
            Host.press(SELECT);
        }
        assertEquals(0, CluedoGame.subState);
    }

    @Test
    @Order(3)
    void creditsShowTheVersion() {
        open(3);
        assertEquals(10, CluedoGame.subState);
        // Each credits page spans 11 entries from text(215); the fourth entry of the current page
        // holds the version line.
        assertEquals("Version 0.0.47", StringTable.text(215 + CluedoGame.pageIndex * 11 + 3));
        for (int i = 0; i < StringTable.creditsPages; i++) {
            Host.press(SELECT);
        }
        assertEquals(0, CluedoGame.subState);
    }

    @Test
    @Order(4)
    void interruptionOpensTheOneOptionPauseAndResumesTheMusic() {
        // The music must stop while the canvas is hidden; on return the pause overlay offers a
        // single option.
        Host.interrupt(() -> Host.waitFor(() -> !musicPlaying(), "the music to stop"));
        assertEquals(1, CluedoGame.overlayMode);
        assertEquals(1, CluedoGame.optionCount);
        Host.press(SELECT);
        assertEquals(0, CluedoGame.overlayMode);
        Host.waitFor(MenuTest::musicPlaying, "the music to resume");
    }

    @Test
    @Order(5)
    void exitNoReturnsAndYesWritesTheSettingsAndEndsTheMidlet() throws Exception {
        open(4);
        assertEquals(4, CluedoGame.subState);
        // The prompt's first option returns to the menu, and back on the menu reopens the prompt.
        Host.press(SELECT);
        assertEquals(0, CluedoGame.subState);
        Host.press(BACK);
        assertEquals(4, CluedoGame.subState);
        // sound off first, so the record shows the setting
        CluedoGame.soundMode = 0;
        Host.press(DOWN);
        // the loop ends on this key, so no frame follows to release it
        GameCanvas.instance.keyPressed(SELECT);
        Host.waitFor(() -> MILEENTRY.instance == null, "exitApp");
        assertEquals(1, GameCanvas.instance.exiting);
        // The settings record is one int, the sound mode, written on exit.
        RecordStore store = RecordStore.openRecordStore("CluedoSFX", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(4, record.length);
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(record)).readInt());
    }
}
