package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Rules the play rests on. Each test starts from a dealt full game of four computer-free seats,
 * the state chooseCharacters leaves, and sets marks and flags as the game itself writes them.
 */
class PlayRulesTest {

    @BeforeAll
    static void setUp() {
        Idle.setUp();
    }

    @BeforeEach
    void deal() {
        CluedoGame.difficulty = 0;
        GameCanvas.instance.game.initState(0);
        CluedoGame.playerCount = 4;
        for (int p = 0; p < 4; p++) {
            CluedoGame.eliminated[p] = 0;
            CluedoGame.detectiveState[p][3] = 1;
            CluedoGame.seatOrder[p] = p;
            CluedoGame.seatIcons[p] = p;
            CluedoGame.turnMarks[p] = 0;
            for (int s = 0; s < 8; s++) {
                CluedoGame.suspectMarks[p][s] = 0;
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
        CluedoGame.currentRoom = 0;
        for (int o = 0; o < 7; o++) {
            assertEquals(o == 4 ? 0 : 1, CluedoGame.isOptionDisabled(o));
        }
        CluedoGame.currentRoom = 2;
        CluedoGame.hasAccuseCard = 0;
        CluedoGame.lockFlag = 0;
        CluedoGame.searchLocked = 0;
        CluedoGame.moveDone = 0;
        CluedoGame.foundCard = -1;
        assertEquals(1, CluedoGame.isOptionDisabled(0));
        assertEquals(0, CluedoGame.isOptionDisabled(3));
        assertEquals(1, CluedoGame.isOptionDisabled(5));
        assertEquals(1, CluedoGame.isOptionDisabled(6));
        CluedoGame.hasAccuseCard = 1;
        assertEquals(0, CluedoGame.isOptionDisabled(0));
        // after a search or suggestion only notes, questions and ending the turn remain
        CluedoGame.lockFlag = 1;
        for (int o = 0; o < 4; o++) {
            assertEquals(1, CluedoGame.isOptionDisabled(o));
        }
        assertEquals(0, CluedoGame.isOptionDisabled(6));
    }

    @Test
    void theFirstOtherPlayerHoldingACardDisprovesAndTheMarkIsStored() {
        CluedoGame.suspectMarks[2][3] = 11;
        CluedoGame.weaponMarks[1][1] = 10;
        CluedoGame.clearFlags();
        CluedoGame.flags[0] = 3;
        CluedoGame.flags[1] = 1;
        CluedoGame.flags[2] = 0;
        CluedoGame.accuseStage = 0;
        CluedoGame.updateAccuseStep();
        assertEquals(1, CluedoGame.flags[3]);
        assertEquals(10, CluedoGame.flags[4]);
        assertEquals(10, CluedoGame.weaponMarks[0][1]);
        CluedoGame.weaponMarks[1][1] = 0;
        CluedoGame.updateAccuseStep();
        assertEquals(0, CluedoGame.flags[3]);
        assertEquals(11, CluedoGame.suspectMarks[0][3]);
        CluedoGame.suspectMarks[2][3] = 0;
        CluedoGame.updateAccuseStep();
        assertEquals(-1, CluedoGame.flags[4]);
    }

    @Test
    void accusationIsComparedWithTheSolution() {
        for (int i = 0; i < 3; i++) {
            CluedoGame.flags[i] = CluedoGame.cardDeal[i];
        }
        CluedoGame.accuseStage = 1;
        CluedoGame.updateAccuseStep();
        assertEquals(3, CluedoGame.accuseStage);
        CluedoGame.flags[1] = (CluedoGame.cardDeal[1] + 1) % 6;
        CluedoGame.accuseStage = 1;
        CluedoGame.updateAccuseStep();
        assertEquals(2, CluedoGame.accuseStage);
        assertEquals(1, CluedoGame.flags[3]);
    }

    @Test
    void theGameEndsWhenOnePlayerOrOnlyComputersAreLeft() {
        CluedoGame.eliminated[2] = CluedoGame.eliminated[3] = 1;
        CluedoGame.detectiveState[0][3] = 0;
        CluedoGame.detectiveState[1][3] = 0;
        CluedoGame.eliminated[0] = 1;
        CluedoGame.nextTurn();
        assertEquals(9, CluedoGame.screen);
        assertEquals(4, CluedoGame.accuseStage);
        deal();
        CluedoGame.eliminated[0] = 1;
        CluedoGame.nextTurn();
        assertEquals(4, CluedoGame.accuseStage);
    }

    @Test
    void charactersMoveBetweenTurnsNeverMoreThanThreeInARoom() {
        CluedoGame.detectiveState[0][3] = 0;
        CluedoGame.detectiveState[2][3] = 0;
        for (int turn = 0; turn < 40; turn++) {
            CluedoGame.accuseStage = 0;
            CluedoGame.nextTurn();
            int[] inRoom = new int[10];
            for (int c = 0; c < 8; c++) {
                int room = CluedoGame.cardSlots[c][0];
                assertTrue(room >= 1 && room <= 9);
                assertTrue(++inRoom[room] <= 3);
            }
            assertEquals(0, CluedoGame.cardSlots[8][2]);
        }
        assertEquals(20, CluedoGame.rounds);
    }

    @Test
    void eventQueueHoldsFiftyAgesAndKeepsTheInspectorsArrival() {
        for (int i = 0; i < 60; i++) {
            CluedoGame.addEvent(122, i % 8, 1);
        }
        assertEquals(50, CluedoGame.eventCount);
        assertEquals(4, CluedoGame.eventTimers[0]);
        CluedoGame.eventCount = 0;
        CluedoGame.addEvent(171, 8, 0);
        CluedoGame.recordSighting(3, 2, 0);
        CluedoGame.recordSighting(8, 2, 0);
        assertEquals(2, CluedoGame.eventCount);
        CluedoGame.recordLeave(3, 2);
        assertEquals(2, CluedoGame.eventCount);
        assertEquals(132, CluedoGame.eventTypes[1]);
        CluedoGame.clearEventsFor(8);
        assertEquals(171, CluedoGame.eventTypes[0]);
        CluedoGame.addSearchEvent(-1);
        assertEquals(1, CluedoGame.eventTimers[2]);
        assertEquals(2, CluedoGame.eventCursor);
        CluedoGame.removeEvent(0);
        assertEquals(132, CluedoGame.eventTypes[0]);
        assertEquals(174, CluedoGame.eventTypes[1]);
    }
}
