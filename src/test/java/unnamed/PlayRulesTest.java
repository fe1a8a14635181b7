/*
 * Checks game rules by calling CluedoGame's static methods directly in the idle MIDlet, with no
 * game loop running. Before each test, deal reinitialises a full game and rewrites four seats:
 * none eliminated, each seat mapped to the character of the same number, index 3 set, and every
 * mark and sighting cleared. A test then sets only the fields its case reads and calls one step.
 * frame and Idle.edge stand in for the canvas by writing the held and newly pressed key slots
 * before running one frame of a screen handler.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Rules the play rests on. Each test starts from a dealt full game of four computer-free seats,
 * in the hub, the state chooseCharacters leaves, and sets marks and guesses as the game itself writes them.
 */
class PlayRulesTest {

    @BeforeAll
    static void setUp() {
        Idle.setUp();
    }

    @BeforeEach
    void deal() {
        // Difficulty 0 before initState gives the full deal: eight suspects, six weapons and nine
        // rooms.
        CluedoGame.difficulty = 0;
        GameCanvas.instance.game.initState(0);
        CluedoGame.playerCount = 4;
        for (int p = 0; p < 4; p++) {
            CluedoGame.eliminated[p] = 0;
            // Every seat starts with index 3 set; humanInTheHub and the tests that drive a seat by
            // keys clear it for that seat.
            CluedoGame.detectiveState[p][3] = 1;
            CluedoGame.seatOrder[p] = p;
            CluedoGame.playerSeat[p] = p;
            CluedoGame.turnMarks[p] = 0;
            CluedoGame.detectiveState[p][2] = 0;
            for (int s = 0; s < 8; s++) {
                CluedoGame.suspectMarks[p][s] = 0;
                CluedoGame.detectiveState[p][4 + s] = 0;
            }
            for (int w = 0; w < 6; w++) {
                CluedoGame.weaponMarks[p][w] = 0;
            }
        }
        CluedoGame.currentPlayer = 0;
        CluedoGame.eventCount = 0;
    }

    @Test
    void actionBarOptionsAreDisabledByRoomInspectorLockAndMove() {
        // In the hub, room 0, only option 4, the notes, stays available.
        CluedoGame.currentRoom = 0;
        for (int o = 0; o < 7; o++) {
            assertEquals(o == 4 ? 0 : 1, CluedoGame.isOptionDisabled(o));
        }
        CluedoGame.currentRoom = 2;
        CluedoGame.inspectorPresent = 0;
        CluedoGame.actionsLocked = 0;
        CluedoGame.searchLocked = 0;
        CluedoGame.moveDone = 0;
        CluedoGame.foundCharacter = -1;
        // Option 0 waits for the inspector and option 5 for a found character; option 6 stays
        // disabled until actionsLocked is set below.
        assertEquals(1, CluedoGame.isOptionDisabled(0));
        assertEquals(0, CluedoGame.isOptionDisabled(3));
        assertEquals(1, CluedoGame.isOptionDisabled(5));
        assertEquals(1, CluedoGame.isOptionDisabled(6));
        CluedoGame.inspectorPresent = 1;
        assertEquals(0, CluedoGame.isOptionDisabled(0));
        // after a search or suggestion only notes, questions and ending the turn remain
        CluedoGame.actionsLocked = 1;
        for (int o = 0; o < 4; o++) {
            assertEquals(1, CluedoGame.isOptionDisabled(o));
        }
        assertEquals(0, CluedoGame.isOptionDisabled(6));
    }

    @Test
    void theFirstOtherPlayerHoldingACardDisprovesAndTheMarkIsStored() {
        // Marks are 9 plus the holder's number, so 11 says seat 2 holds suspect 3 and 10 says seat
        // 1 holds weapon 1.
        CluedoGame.suspectMarks[2][3] = 11;
        CluedoGame.weaponMarks[1][1] = 10;
        CluedoGame.clearGuess();
        CluedoGame.guess[0] = 3;
        CluedoGame.guess[1] = 1;
        CluedoGame.guess[2] = 0;
        CluedoGame.accuseStage = 0;
        CluedoGame.resolveGuess();
        // Seat 1 is asked first and shows the weapon: guess[3] is 1 for the weapon slot, guess[4]
        // carries the holder's mark, and the mark is copied into seat 0's notes.
        assertEquals(1, CluedoGame.guess[3]);
        assertEquals(10, CluedoGame.guess[4]);
        assertEquals(10, CluedoGame.weaponMarks[0][1]);
        CluedoGame.weaponMarks[1][1] = 0;
        // With seat 1 holding nothing, seat 2 disproves with the suspect, so guess[3] becomes 0
        // and seat 0 receives mark 11.
        CluedoGame.resolveGuess();
        assertEquals(0, CluedoGame.guess[3]);
        assertEquals(11, CluedoGame.suspectMarks[0][3]);
        CluedoGame.suspectMarks[2][3] = 0;
        CluedoGame.resolveGuess();
        // When no other seat holds a card, the owner mark is -1.
        assertEquals(-1, CluedoGame.guess[4]);
    }

    @Test
    void accusationIsComparedWithTheSolution() {
        for (int i = 0; i < 3; i++) {
            // cardDeal[0..2] is the solution, so copying it makes a right accusation.
            CluedoGame.guess[i] = CluedoGame.cardDeal[i];
        }
        CluedoGame.accuseStage = 1;
        CluedoGame.resolveGuess();
        assertEquals(3, CluedoGame.accuseStage);
        // Adding 1 modulo 6 always changes the weapon and stays in range; for example 5 becomes 0.
        CluedoGame.guess[1] = (CluedoGame.cardDeal[1] + 1) % 6;
        CluedoGame.accuseStage = 1;
        CluedoGame.resolveGuess();
        assertEquals(2, CluedoGame.accuseStage);
        // guess[3] then matches the index of the changed weapon slot.
        assertEquals(1, CluedoGame.guess[3]);
    }

    @Test
    void theGameEndsWhenOnePlayerOrOnlyComputersAreLeft() {
        // Seats 2 and 3 are out and seat 0 goes out now, leaving seat 1 alone.
        CluedoGame.eliminated[2] = CluedoGame.eliminated[3] = 1;
        CluedoGame.detectiveState[0][3] = 0;
        CluedoGame.detectiveState[1][3] = 0;
        CluedoGame.eliminated[0] = 1;
        CluedoGame.nextTurn();
        assertEquals(9, CluedoGame.screen);
        assertEquals(4, CluedoGame.accuseStage);
        deal();
        // With only seat 0 out, seats 1 to 3 all keep index 3 set, so only computers remain, and
        // the game also ends.
        CluedoGame.eliminated[0] = 1;
        CluedoGame.nextTurn();
        assertEquals(4, CluedoGame.accuseStage);
    }

    @Test
    void charactersMoveBetweenTurnsNeverMoreThanThreeInARoom() {
        // Seats 0 and 2 are cleared to take keys, while 1 and 3 keep index 3.
        CluedoGame.detectiveState[0][3] = 0;
        CluedoGame.detectiveState[2][3] = 0;
        for (int turn = 0; turn < 40; turn++) {
            CluedoGame.accuseStage = 0;
            CluedoGame.nextTurn();
            int[] inRoom = new int[10];
            for (int c = 0; c < 8; c++) {
                // Index 0 is the room, which must stay within 1 to 9 for the eight movable
                // characters.
                int room = CluedoGame.characterState[c][0];
                assertTrue(room >= 1 && room <= 9);
                assertTrue(++inRoom[room] <= 3);
            }
            // Character 8 must never have its index 2 set, the flag the deal counts as hidden.
            assertEquals(0, CluedoGame.characterState[8][2]);
        }
        assertEquals(20, CluedoGame.rounds);
    }

    @Test
    void eventQueueHoldsFiftyAgesAndKeepsTheInspectorsArrival() {
        // Sixty additions against a capacity of 50 show that the count stops at 50 rather than
        // overflowing.
        for (int i = 0; i < 60; i++) {
            CluedoGame.addEvent(122, i % 8, 1);
        }
        assertEquals(50, CluedoGame.eventCount);
        assertEquals(4, CluedoGame.eventTimers[0]);
        CluedoGame.eventCount = 0;
        // The arrival is added before the sightings so that it sits at index 0 for clearEventsFor
        // below.
        CluedoGame.addEvent(171, 8, 0);
        CluedoGame.recordSighting(3, 2, 0);
        CluedoGame.recordSighting(8, 2, 0);
        // Character 3's sighting is added, but character 8's is not, so the count is 2, not 3.
        assertEquals(2, CluedoGame.eventCount);
        // recordLeave rewrites character 3's entry in place rather than adding one.
        CluedoGame.recordLeave(3, 2);
        assertEquals(2, CluedoGame.eventCount);
        assertEquals(132, CluedoGame.eventTypes[1]);
        CluedoGame.clearEventsFor(8);
        // clearEventsFor(8) keeps the arrival entry, as the test name requires.
        assertEquals(171, CluedoGame.eventTypes[0]);
        CluedoGame.addSearchEvent(-1);
        // The search entry is appended at index 2 with timer 1, and the cursor moves to it.
        assertEquals(1, CluedoGame.eventTimers[2]);
        assertEquals(2, CluedoGame.eventCursor);
        CluedoGame.removeEvent(0);
        // Removing index 0 shifts the later entries down one place each.
        assertEquals(132, CluedoGame.eventTypes[0]);
        assertEquals(174, CluedoGame.eventTypes[1]);
    }

    /** One frame of play with the given keys held and newly pressed. */
    static void frame(int... slots) {
        // lastKeys holds the held keys, and Idle.edge then sets the same slots as newly pressed.
        for (int i = 0; i < 29; i++) {
            GameCanvas.lastKeys[i] = 0;
        }
        for (int slot : slots) {
            GameCanvas.lastKeys[slot] = 1;
        }
        Idle.edge(() -> CluedoGame.handleInput(0), slots);
    }

    /** The human in seat 0 starts a turn in the hub, as nextTurn leaves it. */
    static void humanInTheHub(int lastRoom) {
        CluedoGame.detectiveState[0][3] = 0;
        // Index 2 holds the room last left; setupRoom(0) takes it as startRoom, the room a door
        // refuses.
        CluedoGame.detectiveState[0][2] = lastRoom;
        CluedoGame.setupRoom(0);
        // Pending hand-over, greeting, overlay and events are cleared so that the first frame goes
        // straight to walking.
        CluedoGame.handOverPending = 0;
        CluedoGame.greetingPending = 0;
        CluedoGame.overlayMode = 0;
        CluedoGame.eventCount = 0;
        CluedoGame.eventCursor = 0;
    }

    @Test
    void theHubKeepsTheDetectiveWithinItsBoundsAndDoorsNeedTheirFacing() {
        humanInTheHub(0);
        for (int i = 0; i < 100; i++) {
            // Slot 22 is right; after 100 frames the detective rests within 4 pixels of rightX,
            // and the camera stops at 176.
            frame(22);
        }
        assertTrue(CluedoGame.detectivePos[0][0] >= CluedoGame.rightX && CluedoGame.detectivePos[0][0] < CluedoGame.rightX + 4);
        assertEquals(176, GameCanvas.instance.camX);
        for (int i = 0; i < 20; i++) {
            // Slot 19 is up; after 20 frames y stops at 111, the hub's upper bound here.
            frame(19);
        }
        assertEquals(111, CluedoGame.detectivePos[0][1]);
        // inside room 9's door but facing up: 0 does nothing; facing right enters
        frame(19, 13);
        assertEquals(0, CluedoGame.currentRoom);
        // The detective is already at the right bound, so this frame only turns it to face right
        // before slot 13 enters.
        frame(22);
        frame(13);
        assertEquals(9, CluedoGame.currentRoom);
        // the room just left is refused
        humanInTheHub(9);
        assertEquals(9, CluedoGame.startRoom);
        // With room 9 as startRoom, the same facing and key now leave the detective in the hub.
        frame(22);
        frame(13);
        assertEquals(0, CluedoGame.currentRoom);
    }

    /** Round 5, the computer in seat 1 starts its turn, as nextTurn leaves it. */
    static void computerTurn() {
        // Round 5 is set explicitly because the computer's choices can depend on the round.
        CluedoGame.rounds = 5;
        CluedoGame.currentPlayer = 1;
        CluedoGame.handOverPending = 0;
        CluedoGame.greetingPending = 0;
        CluedoGame.screen = 0;
        CluedoGame.accuseStage = 0;
    }

    @Test
    void aComputerHeadsForAnUnseenCardAndAccusesWhenSure() {
        computerTurn();
        int c = 0;
        // Picks the first character whose hidden flag is not set, so its card can be seen by
        // entering its room.
        while (CluedoGame.characterState[c][2] == 1) {
            c++;
        }
        int room = CluedoGame.characterState[c][0];
        CluedoGame.detectiveState[2][2] = room;
        CluedoGame.waitFrames = 14;
        frame();
        assertEquals(room, CluedoGame.currentRoom);
        // Entering marks character c's card as seen by seat 1.
        assertEquals(1, CluedoGame.detectiveState[1][4 + c]);
        // every card but the solution known, every character's card seen: it accuses
        deal();
        computerTurn();
        for (int i = 0; i < 8; i++) {
            CluedoGame.detectiveState[1][4 + i] = 1;
            // Mark 9 records a card as held, so the only cards left at 0 are the solution.
            CluedoGame.suspectMarks[1][i] = i == CluedoGame.cardDeal[0] ? 0 : 9;
            CluedoGame.roomMarks[1][i] = i == CluedoGame.cardDeal[2] ? 0 : 9;
        }
        CluedoGame.roomMarks[1][8] = 8 == CluedoGame.cardDeal[2] ? 0 : 9;
        for (int w = 0; w < 6; w++) {
            CluedoGame.weaponMarks[1][w] = w == CluedoGame.cardDeal[1] ? 0 : 9;
        }
        // Seat 3's room is set to the inspector's room, the place where the accusation is made.
        CluedoGame.detectiveState[3][2] = CluedoGame.characterState[8][0];
        CluedoGame.waitFrames = 14;
        frame();
        assertEquals(CluedoGame.characterState[8][0], CluedoGame.currentRoom);
        // Screen 9 with stage 3 is the right-accusation result, as
        // accusationIsComparedWithTheSolution shows.
        assertEquals(9, CluedoGame.screen);
        assertEquals(3, CluedoGame.accuseStage);
    }

    @Test
    void arrivalsSeenByAPlayerAreRecordedAndUnseenOnesHide() {
        for (int turn = 0; turn < 30; turn++) {
            for (int p = 0; p < 4; p++) {
                // Seats stand in rooms 3, 5, 7 and 9, so any odd room above 1 is watched.
                CluedoGame.detectiveState[p][2] = 3 + 2 * p;
            }
            int[] before = new int[8];
            int[] hidBefore = new int[8];
            for (int c = 0; c < 8; c++) {
                before[c] = CluedoGame.characterState[c][0];
                hidBefore[c] = CluedoGame.characterState[c][2];
            }
            // The queue is emptied each turn so the sighting search sees only this turn's events.
            CluedoGame.eventCount = 0;
            CluedoGame.accuseStage = 0;
            CluedoGame.nextTurn();
            for (int c = 0; c < 8; c++) {
                int room = CluedoGame.characterState[c][0];
                // Only characters whose room changed are checked.
                if (room == before[c]) {
                    continue;
                }
                if (room % 2 == 1 && room > 1) {
                    // a player stands in rooms 3, 5, 7 and 9
                    assertEquals(0, CluedoGame.characterState[c][2]);
                    boolean sighted = false;
                    for (int e = 0; e < CluedoGame.eventCount; e++) {
                        // A sighting event has type 121 plus the room and the character as its
                        // parameter.
                        sighted |= CluedoGame.eventParams[e] == c && CluedoGame.eventTypes[e] == 121 + room;
                    }
                    assertTrue(sighted);
                } else {
                    // unseen, it hides unless another hidden character was or is there
                    boolean hiding = false;
                    for (int other = 0; other < 8; other++) {
                        hiding |= CluedoGame.characterState[other][0] == room && CluedoGame.characterState[other][2] == 1;
                        hiding |= before[other] == room && hidBefore[other] == 1;
                    }
                    assertTrue(hiding);
                }
            }
        }
    }

    @Test
    void aQuickGameRefusesASuggestionOutsideTheFirstFourLocations() {
        humanInTheHub(0);
        CluedoGame.difficulty = 1;
        // A quick deal uses only rooms 1 to 4 (9 >> 1 = 4), so room 5 is outside it.
        CluedoGame.currentRoom = 5;
        CluedoGame.moveStep = 0;
        CluedoGame.selection = 2;
        // Slot 18 is select; with selection 2, the suggestion, it opens screen 19 here instead of
        // the guess screen.
        Idle.edge(CluedoGame::updateActionBar, 18);
        assertEquals(19, CluedoGame.screen);
        CluedoGame.screen = 0;
        CluedoGame.currentRoom = 4;
        Idle.edge(CluedoGame::updateActionBar, 18);
        assertEquals(2, CluedoGame.screen);
        // In room 4 the suggestion opens with its room preset to 4 - 1 = 3.
        assertEquals(3, CluedoGame.guess[2]);
    }

    @Test
    void aRightAccusationEndsAFullGameAndRemovesItsSave() {
        CluedoGame.writeSave(0);
        assertEquals(1, CluedoGame.hasSave);
        // Seat 0's index 3 is cleared before the result screen is shown.
        CluedoGame.detectiveState[0][3] = 0;
        CluedoGame.screen = 9;
        CluedoGame.accuseStage = 3;
        CluedoGame.timer = 0;
        // With stage 3 and timer 0, a select leaves the result and returns to the menu state.
        Idle.edge(CluedoGame::showResult, 18);
        assertEquals(1, CluedoGame.state);
        CluedoGame.loadGame();
        // Finishing the game removed the save, so loadGame finds none.
        assertEquals(0, CluedoGame.hasSave);
    }
}
