/*
 * Drives one running game through eight tests by key presses, then checks CluedoGame's static
 * fields after each step. The tests run in @Order sequence and share that game's state, so each
 * one starts where the one before it stopped. Test 2 seats the players for tests 3 to 7, test 7
 * quits that quick game, and test 8 starts a full game from the main menu. Running one test alone,
 * or reordering them, breaks that chain. newGame and handOver are step sequences that several
 * tests reuse.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** New game, set-up, hand-over, pause, help, hidden state and saved games, in one MIDlet. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SetupTest {

    /**
     * Key codes passed to Host.press; STAR is 42, the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, HELP = -6, BACK = -7, STAR = 42;

    @BeforeAll
    static void start() {
        // Runs once for the class, so all eight tests act on the same game.
        Host.start();
    }

    /** Main menu > New game > full (0) or quick (1), up to the players screen. */
    static void newGame(int difficulty) {
        Host.press(SELECT);
        // subState 11 is the difficulty list, which starts on full (0), so one DOWN picks quick
        // (1).
        assertEquals(11, CluedoGame.subState);
        if (difficulty == 1) {
            Host.press(DOWN);
        }
        Host.press(SELECT);
        // This step is waited for, while the other steps are asserted right after the press.
        Host.waitFor(() -> CluedoGame.state == 2 && CluedoGame.screen == 14, "the rules pages");
        assertEquals(difficulty, CluedoGame.difficulty);
        // BACK leaves the rules pages straight for screen 15, the players screen that callers
        // continue from.
        Host.press(BACK);
        assertEquals(15, CluedoGame.screen);
    }

    /** The hand-over: "pass the phone", then the greeting, each dismissed with select. */
    static void handOver() {
        assertEquals(1, CluedoGame.handOverPending);
        Host.press(SELECT);
        assertEquals(0, CluedoGame.handOverPending);
        assertEquals(1, CluedoGame.greetingPending);
        Host.press(SELECT);
        assertEquals(0, CluedoGame.greetingPending);
    }

    @Test
    @Order(1)
    void backOnTheFirstSetUpStepReturnsToTheMenu() {
        newGame(1);
        // BACK on the players screen goes back to the main menu with its first item (subState 0)
        // selected.
        Host.press(BACK);
        Host.waitFor(() -> CluedoGame.state == 1, "the main menu");
        assertEquals(0, CluedoGame.subState);
    }

    @Test
    @Order(2)
    void quickGameWithThreeHumansDealsSeatsAndHandsOver() {
        newGame(1);
        // the rules pages turn with select before the players screen
        assertTrue(CluedoGame.cardDeal[0] < 4 && CluedoGame.cardDeal[1] < 3 && CluedoGame.cardDeal[2] < 4);
        // Three UPs read 4 and one DOWN reads 3, so the count moves by one per key.
        Host.press(UP, UP, UP);
        assertEquals(4, CluedoGame.humanCount);
        Host.press(DOWN, SELECT);
        assertEquals(3, CluedoGame.humanCount);
        Host.press(UP, UP);
        assertEquals(1, CluedoGame.computerCount);
        Host.press(DOWN, SELECT);
        assertEquals(16, CluedoGame.screen);
        assertEquals(3, CluedoGame.playerCount);
        // RIGHT then three SELECTs fill the seats in turn; the fourth stays -1 because only three
        // players were chosen.
        Host.press(RIGHT, SELECT, SELECT, SELECT);
        assertArrayEquals(new int[] {1, 2, 3, -1}, CluedoGame.seatOrder);
        Host.press(SELECT);
        assertEquals(0, CluedoGame.screen);
        // Character 0 holds no seat, so play opens on character 1, and character 0 is marked in
        // eliminated.
        assertEquals(1, CluedoGame.currentPlayer);
        assertEquals(1, CluedoGame.eliminated[0]);
        int dealt = 0;
        for (int c = 1; c < 4; c++) {
            assertEquals(0, CluedoGame.detectiveState[c][3]);
            for (int s = 0; s < 4; s++) {
                // A character c marks its own cards with 9 + c, e.g. 10 for character 1 and 12 for
                // character 3.
                dealt += CluedoGame.suspectMarks[c][s] == 9 + c ? 1 : 0;
            }
            for (int w = 0; w < 3; w++) {
                dealt += CluedoGame.weaponMarks[c][w] == 9 + c ? 1 : 0;
            }
            for (int r = 0; r < 4; r++) {
                dealt += CluedoGame.roomMarks[c][r] == 9 + c ? 1 : 0;
            }
        }
        assertEquals(4, dealt);
        handOver();
    }

    @Test
    @Order(3)
    void helpOpensThePagesOfTheScreenAndReturns() {
        Host.press(HELP);
        assertEquals(5, CluedoGame.overlayMode);
        Host.press(SELECT);
        assertEquals(0, CluedoGame.overlayMode);
        assertEquals(0, CluedoGame.screen);
        // Selection 4 is left on the board for test 4, whose SELECT opens screen 5 from it.
        assertEquals(4, CluedoGame.selection);
    }

    @Test
    @Order(4)
    void holdingStarOnTheSuspectNotesShowsTheHiddenState() {
        Host.press(SELECT);
        assertEquals(5, CluedoGame.screen);
        // Calls keyPressed without keyReleased, so the star key stays held until the hidden-state
        // view appears.
        GameCanvas.instance.keyPressed(STAR);
        Host.waitFor(() -> CluedoGame.screen == 13, "the hidden-state view");
        GameCanvas.instance.keyReleased(STAR);
        Host.press(DOWN, DOWN);
        assertEquals(2, CluedoGame.listIndex);
        // A full press and release of star closes the view and returns to the notes.
        Host.press(STAR);
        assertEquals(5, CluedoGame.screen);
        Host.press(BACK);
        assertEquals(0, CluedoGame.screen);
    }

    @Test
    @Order(5)
    void interruptionInPlayOpensThePauseMenu() {
        // An empty action is enough; the interruption itself opens the pause overlay.
        Host.interrupt(() -> { });
        assertEquals(1, CluedoGame.overlayMode);
        assertEquals(3, CluedoGame.optionCount);
        // The third of the three options closes the overlay and stays in play (state 2).
        Host.press(DOWN, DOWN, SELECT);
        assertEquals(0, CluedoGame.overlayMode);
        assertEquals(2, CluedoGame.state);
    }

    @Test
    @Order(6)
    void theNextHumanIsHandedThePhoneWhenATurnEnds() {
        int first = CluedoGame.currentPlayer;
        // Starts from player 1, who was seated by test 2, and plays one turn through PlayTest's
        // steps.
        PlayTest.enter(3);
        PlayTest.search();
        PlayTest.readEvents();
        PlayTest.choose(6);
        Host.waitFor(() -> CluedoGame.currentPlayer != first, "the next player");
        // Seat order is 1, 2, 3, so the turn passes to 2, who must be handed the phone again.
        assertEquals(2, CluedoGame.currentPlayer);
        handOver();
    }

    @Test
    @Order(7)
    void pauseMenuSoundAndQuitAQuickGameUnsaved() {
        Host.press(BACK);
        assertEquals(1, CluedoGame.overlayMode);
        Host.press(DOWN, SELECT);
        // DOWN, SELECT opens subState 3; the two SELECTs below change soundMode to 0 and then to
        // 2.
        assertEquals(3, CluedoGame.subState);
        Host.press(SELECT);
        assertEquals(0, CluedoGame.soundMode);
        Host.press(SELECT);
        assertEquals(2, CluedoGame.soundMode);
        Host.press(BACK);
        assertEquals(1, CluedoGame.overlayMode);
        Host.press(UP, SELECT);
        assertEquals(3, CluedoGame.overlayMode);
        Host.press(SELECT);
        assertEquals(1, CluedoGame.overlayMode);
        // Quitting a quick game leaves hasSave at 0.
        Host.press(SELECT, DOWN, SELECT);
        assertEquals(1, CluedoGame.state);
        assertEquals(0, CluedoGame.hasSave);
    }

    @Test
    @Order(8)
    void fullGameIsSavedAndContinued() {
        newGame(0);
        Host.press(DOWN, SELECT, UP, SELECT);
        assertEquals(3, CluedoGame.playerCount);
        // The full game opens on character 0, and one SELECT clears the greeting, where handOver
        // needs two.
        Host.press(SELECT, SELECT);
        assertEquals(0, CluedoGame.currentPlayer);
        Host.press(SELECT);
        assertEquals(0, CluedoGame.greetingPending);
        int[] deal = CluedoGame.cardDeal.clone();
        // Snapshots of all nine characters' states, compared after Continue.
        int[][] slots = new int[9][];
        for (int c = 0; c < 9; c++) {
            slots[c] = CluedoGame.characterState[c].clone();
        }
        Host.press(BACK, SELECT, DOWN, SELECT);
        assertEquals(1, CluedoGame.state);
        // Quitting a full game sets hasSave.
        assertEquals(1, CluedoGame.hasSave);
        // starting a full game over the saved one asks first; No keeps it
        Host.press(DOWN, SELECT, SELECT);
        assertEquals(13, CluedoGame.subState);
        Host.press(SELECT);
        assertEquals(0, CluedoGame.subState);
        assertEquals(1, CluedoGame.hasSave);
        // Continue restores the game
        for (int c = 0; c < 9; c++) {
            // Clearing these in memory makes the later equality prove that Continue reloads them
            // instead of keeping them.
            CluedoGame.characterState[c][0] = 0;
        }
        Host.press(UP, SELECT);
        Host.waitFor(() -> CluedoGame.state == 2, "the restored game");
        assertArrayEquals(deal, CluedoGame.cardDeal);
        for (int c = 0; c < 9; c++) {
            assertArrayEquals(slots[c], CluedoGame.characterState[c]);
        }
        assertEquals(0, CluedoGame.difficulty);
        assertEquals(0, CluedoGame.currentPlayer);
        assertEquals(0, CluedoGame.screen);
    }
}
