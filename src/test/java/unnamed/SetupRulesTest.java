/*
 * Checks the set-up screens and the save record in the idle MIDlet by calling initState,
 * choosePlayers, chooseCharacters, writeSave and loadGame directly, with key slots fed through
 * Idle.edge. State carries over between tests, so each test first sets the fields its screens
 * read. In cardDeal, entries 0 to 2 are the solution as an index within each kind, and entries 3
 * to 10 are the characters' cards. The rest are dealt round the seats as card numbers, where 0 to
 * 7 are suspects, 8 to 13 weapons and 14 to 22 rooms.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rules the set-up rests on: the deal, the player counts, the seats and the save record. */
class SetupRulesTest {

    /**
     * Key slots as Idle.edge writes them into pressedEdge, not canvas key codes.
     */
    static final int UP = 19, DOWN = 20, LEFT = 21, RIGHT = 22, SELECT = 18;

    @BeforeAll
    static void setUp() {
        Idle.setUp();
    }

    @Test
    void dealKeepsEachDifficultysRangesAndNoCardTwice() {
        for (int difficulty = 0; difficulty < 2; difficulty++) {
            for (int seed = 0; seed < 20; seed++) {
                // Setting randomSeed before each initState makes all 40 deals repeatable.
                CluedoGame.randomSeed = seed * 7919;
                CluedoGame.difficulty = difficulty;
                int[] rooms = new int[10];
                GameCanvas.instance.game.initState(0);
                int[] deal = CluedoGame.cardDeal;
                // A quick game halves each range by shifting: 8 >> 1 = 4 suspects, 6 >> 1 = 3
                // weapons and 9 >> 1 = 4 rooms.
                assertTrue(deal[0] >= 0 && deal[0] < 8 >> difficulty);
                assertTrue(deal[1] >= 0 && deal[1] < 6 >> difficulty);
                assertTrue(deal[2] >= 0 && deal[2] < 9 >> difficulty);
                // A full game uses all 23 cards, while a quick one uses 4 + 3 + 4 = 11, leaving
                // entries 11 to 22 at -1.
                int dealt = difficulty == 0 ? 23 : 11;
                boolean[] seen = new boolean[23];
                // The solution entries are indexes within each kind, so they are offset by 8 and
                // 14 to mark the matching card numbers as seen.
                seen[deal[0]] = seen[8 + deal[1]] = seen[14 + deal[2]] = true;
                for (int i = 3; i < 23; i++) {
                    if (i >= dealt) {
                        assertEquals(-1, deal[i]);
                        continue;
                    }
                    int card = deal[i];
                    assertTrue(!seen[card], "card dealt twice");
                    seen[card] = true;
                    if (difficulty == 1) {
                        // A quick deal may use only suspects 0 to 3, weapons 8 to 10 and rooms 14
                        // to 17.
                        assertTrue(card < 4 || card >= 8 && card < 11 || card >= 14 && card < 18);
                    }
                }
                int[] hidden = new int[10];
                for (int c = 0; c < 8; c++) {
                    // Characters beyond the quick count are parked in room 99, outside rooms 1 to
                    // 9.
                    if (c >= 8 >> difficulty) {
                        assertEquals(99, CluedoGame.characterState[c][0]);
                        continue;
                    }
                    assertEquals(deal[3 + c], CluedoGame.characterState[c][1]);
                    int room = CluedoGame.characterState[c][0];
                    assertTrue(room >= 1 && room <= 9);
                    rooms[room]++;
                    hidden[room] += CluedoGame.characterState[c][2];
                }
                for (int r = 1; r <= 9; r++) {
                    // No room may hold more than three characters or more than one hidden
                    // character.
                    assertTrue(rooms[r] <= 3 && hidden[r] <= 1);
                }
                // initState leaves screen 14, the rules pages that PlayTest's start passes
                // through.
                assertEquals(14, CluedoGame.screen);
            }
        }
    }

    @Test
    void playerCountsStayWithinTwoToFour() {
        CluedoGame.screen = 15;
        CluedoGame.listIndex = 0;
        CluedoGame.humanCount = 2;
        // Five up presses from 2 stop at 4, and five down presses stop at 1.
        for (int i = 0; i < 5; i++) {
            Idle.edge(CluedoGame::choosePlayers, UP);
        }
        assertEquals(4, CluedoGame.humanCount);
        for (int i = 0; i < 5; i++) {
            Idle.edge(CluedoGame::choosePlayers, DOWN);
        }
        assertEquals(1, CluedoGame.humanCount);
        Idle.edge(CluedoGame::choosePlayers, SELECT);
        // With one human, the computer count starts at 1, and down cannot take it lower, since a
        // game needs two players.
        assertEquals(1, CluedoGame.computerCount);
        Idle.edge(CluedoGame::choosePlayers, DOWN);
        assertEquals(1, CluedoGame.computerCount);
        for (int i = 0; i < 5; i++) {
            Idle.edge(CluedoGame::choosePlayers, UP);
        }
        // Up stops at 3, so that 1 human and 3 computers make the maximum of four.
        assertEquals(3, CluedoGame.computerCount);
        Idle.edge(CluedoGame::choosePlayers, SELECT);
        assertEquals(16, CluedoGame.screen);
        assertEquals(4, CluedoGame.playerCount);
        // four humans skip the computer step
        CluedoGame.screen = 15;
        CluedoGame.listIndex = 0;
        CluedoGame.humanCount = 4;
        Idle.edge(CluedoGame::choosePlayers, SELECT);
        assertEquals(16, CluedoGame.screen);
        assertEquals(4, CluedoGame.playerCount);
        for (int p = 0; p < 4; p++) {
            // Before characters are chosen, every seat is marked eliminated with index 3 set; the
            // next test shows chooseCharacters clearing these for a character a human picks.
            assertEquals(1, CluedoGame.eliminated[p]);
            assertEquals(1, CluedoGame.detectiveState[p][3]);
        }
    }

    @Test
    void humansPickFreeCharactersComputersTakeTheRestAndCardsGoRoundTheSeats() {
        CluedoGame.difficulty = 0;
        GameCanvas.instance.game.initState(0);
        CluedoGame.screen = 15;
        CluedoGame.listIndex = 0;
        CluedoGame.humanCount = 2;
        // Two humans and, after one up press, one computer make three players.
        Idle.edge(CluedoGame::choosePlayers, SELECT);
        Idle.edge(CluedoGame::choosePlayers, UP);
        Idle.edge(CluedoGame::choosePlayers, SELECT);
        assertEquals(3, CluedoGame.playerCount);
        // seat 0 takes character 2; seat 1 starts on the next free one and skips it going left
        Idle.edge(CluedoGame::chooseCharacters, RIGHT);
        Idle.edge(CluedoGame::chooseCharacters, RIGHT);
        Idle.edge(CluedoGame::chooseCharacters, SELECT);
        assertEquals(3, CluedoGame.listIndex);
        Idle.edge(CluedoGame::chooseCharacters, LEFT);
        assertEquals(1, CluedoGame.listIndex);
        Idle.edge(CluedoGame::chooseCharacters, SELECT);
        // A frame with no key seats the computer on the one character left, character 0.
        Idle.edge(CluedoGame::chooseCharacters);
        assertArrayEquals(new int[] {2, 1, 0, -1}, CluedoGame.seatOrder);
        assertEquals(1, CluedoGame.detectiveState[0][3]);
        assertEquals(0, CluedoGame.detectiveState[1][3]);
        // Character 3 was never picked, so it stays eliminated.
        assertEquals(1, CluedoGame.eliminated[3]);
        Idle.edge(CluedoGame::chooseCharacters, SELECT);
        // After the last select the first seat's character, 2, takes the turn.
        assertEquals(2, CluedoGame.currentPlayer);
        for (int d = 11; d < 23; d++) {
            int card = CluedoGame.cardDeal[d];
            // Cards from entry 11 go round the seats in turn; for example, entry 13 goes to seat
            // 2's character 0, whose note then reads 9.
            int owner = CluedoGame.seatOrder[(d - 11) % 3];
            int mark = card >= 14 ? CluedoGame.roomMarks[owner][card - 14]
                    : card >= 8 ? CluedoGame.weaponMarks[owner][card - 8] : CluedoGame.suspectMarks[owner][card];
            assertEquals(9 + owner, mark);
        }
    }

    @Test
    void saveRecordRestoresEveryFieldAndASettingsRecordNoGame() {
        CluedoGame.difficulty = 0;
        GameCanvas.instance.game.initState(0);
        CluedoGame.playerCount = 4;
        CluedoGame.currentRoom = 3;
        CluedoGame.rounds = 6;
        CluedoGame.soundMode = 1;
        CluedoGame.addEvent(125, 2, 1);
        CluedoGame.suspectMarks[3][5] = 11;
        CluedoGame.detectivePos[2][1] = 77;
        CluedoGame.pathBuf[4] = 33;
        CluedoGame.selection = 5;
        // One field from each part of the record is captured before saving, so that a field left
        // out of writeSave or loadGame shows up as a mismatch.
        int[] ints = {CluedoGame.currentRoom, CluedoGame.rounds, CluedoGame.eventCount, CluedoGame.eventTypes[0],
            CluedoGame.suspectMarks[3][5], CluedoGame.detectivePos[2][1], CluedoGame.pathBuf[4], CluedoGame.selection,
            CluedoGame.screen, CluedoGame.characterState[8][0], CluedoGame.cardDeal[20], CluedoGame.soundMode};
        CluedoGame.writeSave(0);
        // The fields are zeroed so that only loadGame can restore them.
        CluedoGame.currentRoom = CluedoGame.rounds = CluedoGame.eventCount = CluedoGame.eventTypes[0] = 0;
        CluedoGame.suspectMarks[3][5] = CluedoGame.detectivePos[2][1] = CluedoGame.pathBuf[4] = CluedoGame.selection = 0;
        CluedoGame.screen = CluedoGame.characterState[8][0] = CluedoGame.cardDeal[20] = CluedoGame.soundMode = 0;
        CluedoGame.loadGame();
        assertEquals(1, CluedoGame.hasSave);
        assertArrayEquals(ints, new int[] {CluedoGame.currentRoom, CluedoGame.rounds, CluedoGame.eventCount,
            CluedoGame.eventTypes[0], CluedoGame.suspectMarks[3][5], CluedoGame.detectivePos[2][1], CluedoGame.pathBuf[4],
            CluedoGame.selection, CluedoGame.screen, CluedoGame.characterState[8][0], CluedoGame.cardDeal[20],
            CluedoGame.soundMode});
        // a finished full game leaves only the sound setting
        CluedoGame.soundMode = 2;
        // writeSave(2) writes a record that loadGame reads as settings only, with no game to
        // resume.
        CluedoGame.writeSave(2);
        CluedoGame.soundMode = 0;
        CluedoGame.loadGame();
        assertEquals(0, CluedoGame.hasSave);
        assertEquals(2, CluedoGame.soundMode);
    }
}
