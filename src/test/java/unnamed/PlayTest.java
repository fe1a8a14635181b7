/*
 * Plays one scripted game through the real key path, a human against a computer player. start goes
 * from the menu through the rules pages and the set-up screens to the first greeting. The ordered
 * tests then walk, enter rooms, look at notes, question, suggest, search, end turns and finally
 * accuse wrongly. Each test starts where the previous one left off, so both the order and the
 * game's random deal matter. For that reason the helpers read the live position and screen to
 * choose keys instead of assuming fixed coordinates.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Play, in one full game of a human (character 0) against a computer player. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest {

    /**
     * Canvas key codes; ZERO is the character code of the 0 key, which enters a room from its
     * door.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7, ZERO = 48;

    @BeforeAll
    static void start() {
        Host.start();
        // Two selects open the first menu entry, and the game reaches screen 14, where initState
        // leaves it.
        Host.press(SELECT, SELECT);
        Host.waitFor(() -> CluedoGame.state == 2 && CluedoGame.screen == 14, "the rules pages");
        // Back leaves the rules; down lowers the human count to one, as choosePlayers does in
        // SetupRulesTest, and the selects accept the remaining choices.
        Host.press(BACK, DOWN, SELECT, SELECT, SELECT, SELECT);
        Host.waitFor(() -> CluedoGame.greetingPending == 1 && CluedoGame.screen == 0, "the first turn");
        Host.press(SELECT);
    }

    static int x() {
        return CluedoGame.detectivePos[CluedoGame.currentPlayer][0];
    }

    static int y() {
        return CluedoGame.detectivePos[CluedoGame.currentPlayer][1];
    }

    static void hold(int key, BooleanSupplier until) {
        GameCanvas.instance.keyPressed(key);
        // held for a frame at least, so the detective turns even where it cannot step
        Host.frames(2);
        // The condition is only checked after those frames and times out after 60 seconds if the
        // walk never gets there.
        Host.waitFor(until, "a walk");
        GameCanvas.instance.keyReleased(key);
        Host.frames(2);
    }

    /** Walks the hub to the door of a room and faces it. */
    static void walkTo(int room) {
        // door[2] and door[4] bound the doorway in x and door[3] and door[5] in y; door[6] picks
        // the approach.
        int[] door = CluedoGame.roomData[room];
        if (door[6] == 2) {
            // Facing 2 is reached vertically first and then by walking left, upward only for room
            // 4.
            hold(room == 4 ? UP : DOWN, () -> room == 4 ? y() <= door[5] : y() >= door[3]);
            hold(LEFT, () -> x() <= door[4]);
            return;
        }
        if (door[6] == 0) {
            hold(RIGHT, () -> x() >= door[2]);
            return;
        }
        // The detective is first brought inside the doorway's x range and then walks up for facing
        // 1 or down otherwise.
        if (x() < door[2]) {
            hold(RIGHT, () -> x() >= door[2]);
        } else if (x() > door[4]) {
            hold(LEFT, () -> x() <= door[4]);
        }
        hold(door[6] == 1 ? UP : DOWN, () -> door[6] == 1 ? y() <= door[5] : y() >= door[3]);
    }

    static void enter(int room) {
        walkTo(room);
        Host.press(ZERO);
        assertEquals(room, CluedoGame.currentRoom);
        // moveStep returns to 0 when the walk into the room ends, and only then is the action bar
        // read.
        Host.waitFor(() -> CluedoGame.moveStep == 0, "the walk-in");
    }

    /** The option the strip shows first: on the action bar, disabled options are passed over. */
    static int shown() {
        int option = CluedoGame.selection;
        // If every option from the selection on is disabled, this returns 7, and choose then fails
        // its assertion.
        while (CluedoGame.screen == 0 && option < 7 && CluedoGame.isOptionDisabled(option) == 1) {
            option++;
        }
        return option;
    }

    /** Moves the action bar or a list's option strip to an option and selects it. */
    static void choose(int option) {
        // At most eight right presses are made, and each waits for scrollState 0 so that the strip
        // has stopped before it is read again.
        for (int i = 0; i < 8 && shown() != option; i++) {
            Host.press(RIGHT);
            Host.waitFor(() -> CluedoGame.scrollState == 0, "the strip");
        }
        assertEquals(option, shown());
        Host.press(SELECT);
    }

    /** Events still to show; showEvents puts screen back to 0 after every frame, so screen 11 is passing. */
    static boolean eventsPending() {
        return CluedoGame.eventCursor < CluedoGame.eventCount;
    }

    static void readEvents() {
        Host.frames(2);
        // Up to 60 selects are allowed, enough for the queue's cap of 50.
        for (int i = 0; i < 60 && eventsPending(); i++) {
            Host.press(SELECT);
        }
        assertTrue(!eventsPending());
        assertEquals(0, CluedoGame.screen);
    }

    static void search() {
        choose(1);
        Host.waitFor(PlayTest::eventsPending, "the search event");
    }

    static void endTurn() {
        choose(6);
        // Control comes back only after the computer's turn, when seat 0's greeting is up.
        Host.waitFor(() -> CluedoGame.currentPlayer == 0 && CluedoGame.greetingPending == 1, "the human's next turn");
        Host.press(SELECT);
        readEvents();
    }

    @Test
    @Order(1)
    void walkingTheHubMovesTheCameraAndNamesTheDoor() {
        assertEquals(0, CluedoGame.currentRoom);
        hold(RIGHT, () -> x() >= 160);
        // While walking right the camera keeps the detective 88 pixels from the left edge, half
        // the 176-pixel screen.
        assertEquals(x() - 88, GameCanvas.instance.camX);
        hold(UP, () -> y() <= 114);
        assertEquals(1, CluedoGame.detectiveState[0][1]);
        assertEquals(1, GameCanvas.instance.pendingSound);
        hold(DOWN, () -> y() >= 144);
        hold(LEFT, () -> x() <= 24);
        // The left walk stops above 20, the hub's left bound, and the camera is clamped at 0.
        assertTrue(x() > 20);
        assertEquals(0, GameCanvas.instance.camX);
    }

    @Test
    @Order(2)
    void enteringARoomPlacesItsCharactersAndOffersTheActionBar() {
        enter(3);
        int found = 0;
        // A room has three character slots, and -1 marks an empty one.
        for (int s = 0; s < 3; s++) {
            int c = CluedoGame.roomSlots[s];
            if (c != -1) {
                assertEquals(3, CluedoGame.characterState[c][0]);
                found++;
            }
        }
        // Every filled slot holds a character whose room is 3, and the filled count must equal
        // roomCounts[3].
        assertEquals(CluedoGame.roomCounts[3], found);
        assertEquals(1, CluedoGame.isOptionDisabled(6));
        assertEquals(0, CluedoGame.isOptionDisabled(3));
        assertEquals(1, CluedoGame.isOptionDisabled(0));
    }

    @Test
    @Order(3)
    void notesTurnPagesAndReturn() {
        choose(4);
        assertEquals(5, CluedoGame.screen);
        Host.press(RIGHT);
        assertEquals(6, CluedoGame.screen);
        // A second right reaches screen 7, and down moves its list to entry 1.
        Host.press(RIGHT, DOWN);
        assertEquals(7, CluedoGame.screen);
        assertEquals(1, CluedoGame.listIndex);
        Host.press(BACK);
        assertEquals(0, CluedoGame.screen);
    }

    @Test
    @Order(4)
    void leavingWalksOutAndTheRoomJustLeftIsRefused() {
        choose(3);
        // Leaving walks out to the hub and records room 3 as the one just left.
        Host.waitFor(() -> CluedoGame.currentRoom == 0 && CluedoGame.moveStep == 0, "the hub");
        assertEquals(3, CluedoGame.startRoom);
        walkTo(3);
        Host.press(ZERO);
        assertEquals(0, CluedoGame.currentRoom);
    }

    @Test
    @Order(5)
    void questioningShowsTheCardAndMarksItSeen() {
        // a room other than the one just left where a character stands in sight
        int c = 0;
        // Skips hidden characters and the refused room; the loop relies on the deal having at
        // least one such character.
        while (CluedoGame.characterState[c][2] == 1 || CluedoGame.characterState[c][0] == CluedoGame.startRoom) {
            c++;
        }
        enter(CluedoGame.characterState[c][0]);
        c = CluedoGame.foundCharacter;
        // On entry the action bar jumps to option 5, questioning, for the found character.
        assertEquals(5, CluedoGame.selection);
        Host.press(SELECT);
        assertEquals(8, CluedoGame.screen);
        Host.press(SELECT);
        Host.waitFor(() -> CluedoGame.screen == 10, "the card");
        Host.press(SELECT);
        assertEquals(1, CluedoGame.detectiveState[0][4 + c]);
        // the next character with an unseen card is offered
        if (CluedoGame.foundCharacter != -1) {
            // If another character with an unseen card remains, it is offered next.
            assertEquals(5, CluedoGame.selection);
        }
    }

    @Test
    @Order(6)
    void suggestionAsksTheOtherPlayer() {
        choose(2);
        assertEquals(2, CluedoGame.screen);
        // The suggestion's room is preset from the current room, counted from 0.
        assertEquals(CluedoGame.currentRoom - 1, CluedoGame.guess[2]);
        Host.press(SELECT);
        choose(2);
        assertEquals(3, CluedoGame.screen);
        Host.press(SELECT);
        assertEquals(9, CluedoGame.screen);
        int owner = CluedoGame.guess[4];
        // The only other player either shows a card with mark 9 plus its character or has none,
        // which gives -1.
        assertTrue(owner == -1 || owner == 9 + CluedoGame.seatOrder[1]);
        Host.press(SELECT);
        assertEquals(0, CluedoGame.screen);
        // One suggestion per turn: option 2 stays disabled afterwards.
        assertEquals(1, CluedoGame.isOptionDisabled(2));
    }

    @Test
    @Order(7)
    void endTurnLetsTheComputerPlayAndMovesTheCharacters() {
        int rounds = CluedoGame.rounds;
        endTurn();
        // One human turn plus the computer's turn add 2 to rounds.
        assertEquals(rounds + 2, CluedoGame.rounds);
        assertEquals(0, CluedoGame.currentRoom);
        // Sized 100 because characters left out of the deal sit in room 99.
        int[] counts = new int[100];
        for (int c = 0; c < 4; c++) {
            assertTrue(++counts[CluedoGame.characterState[c][0]] <= 3);
        }
    }

    @Test
    @Order(8)
    void searchEndsInAnEventAndLocksTheTurn() {
        // Picks room 5 unless it was just left.
        enter(CluedoGame.startRoom == 5 ? 6 : 5);
        search();
        int type = CluedoGame.eventTypes[CluedoGame.eventCursor];
        // A search ends in event 174 or in one of the types from 153 to 160.
        assertTrue(type == 174 || type >= 153 && type < 161);
        readEvents();
        assertEquals(1, CluedoGame.isOptionDisabled(1));
        assertEquals(1, CluedoGame.isOptionDisabled(3));
        assertEquals(0, CluedoGame.isOptionDisabled(6));
    }

    @Test
    @Order(10)
    void wrongAccusationPutsTheHumanOutAndTheGameEndsWithTheSolution() {
        endTurn();
        enter(CluedoGame.startRoom == 6 ? 7 : 6);
        search();
        readEvents();
        endTurn();
        // By now at least five rounds have passed, the point at which the inspector is relied on
        // below.
        assertTrue(CluedoGame.rounds >= 5);
        // Extra turns are played while the inspector stands in the room just left, since that room
        // cannot be entered.
        for (int i = 0; i < 5 && CluedoGame.characterState[8][0] == CluedoGame.startRoom; i++) {
            enter(CluedoGame.startRoom == 7 ? 8 : 7);
            search();
            readEvents();
            endTurn();
        }
        enter(CluedoGame.characterState[8][0]);
        assertEquals(1, CluedoGame.inspectorPresent);
        choose(0);
        assertEquals(2, CluedoGame.screen);
        assertEquals(1, CluedoGame.accuseStage);
        // Adding 1 modulo 4 always differs from the solution suspect and needs at most three down
        // presses; for example 3 gives 0, and 5 gives 2.
        int wrong = (CluedoGame.cardDeal[0] + 1) % 4;
        for (int i = 0; i < wrong; i++) {
            Host.press(DOWN);
        }
        Host.press(SELECT);
        assertEquals(wrong, CluedoGame.guess[0]);
        choose(2);
        assertEquals(3, CluedoGame.screen);
        Host.press(SELECT);
        choose(3);
        assertEquals(4, CluedoGame.screen);
        Host.press(SELECT);
        assertEquals(9, CluedoGame.screen);
        assertEquals(2, CluedoGame.accuseStage);
        // The select is sent only after the reveal's timer has run below 30.
        Host.waitFor(() -> CluedoGame.timer < 30, "the reveal");
        Host.press(SELECT);
        assertEquals(1, CluedoGame.eliminated[0]);
        // With the human out and only the computer left, the game moves to stage 4.
        assertEquals(4, CluedoGame.accuseStage);
        Host.press(SELECT);
        assertEquals(5, CluedoGame.accuseStage);
        Host.press(SELECT);
        assertEquals(1, CluedoGame.state);
    }
}
