/*
 * Starts the game once, checks that every image field is loaded and that text entry 218 is the
 * version string, then tries two keys on the main menu. It stands apart from SetupTest's ordered
 * chain.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startReachesTheMainMenuWithEveryImageLoaded() {
        Host.start();
        for (int i = 0; i < 4; i++) {
            assertNotNull(CluedoGame.playerSprites[i]);
            assertNotNull(CluedoGame.searchSprites[i]);
        }
        for (int i = 0; i < 3; i++) {
            assertNotNull(CluedoGame.categorySheets[i]);
            assertNotNull(CluedoGame.tileSheets[i]);
            assertNotNull(CluedoGame.fontImages[i]);
            assertNotNull(CluedoGame.hudFrames[i]);
        }
        // Sprites with no counterpart are checked in one loop, so a failure here does not name the
        // field.
        Sprite[] others = {CluedoGame.charSprites, CluedoGame.animParts, CluedoGame.horseAnim, CluedoGame.sleeveSprite,
            CluedoGame.windowsSheet, CluedoGame.titleImg, CluedoGame.titleHeadImg, CluedoGame.gradient};
        for (Sprite s : others) {
            assertNotNull(s);
        }
        assertEquals("Version 0.0.47", StringTable.text(218));
        // Down moves the selection; the right soft key opens the exit confirmation.
        Host.press(-2);
        assertEquals(1, CluedoGame.selection);
        Host.press(-7);
        assertEquals(4, CluedoGame.subState);
    }
}
