/*
 * Runs a turn-based deduction game of suspects, weapons and locations on a 176 by 208 canvas, with
 * all game data held in static fields that every method reads and writes. render is the per-frame
 * entry: it dispatches on state to the loading and splash screens, the menus (updateMenu and its
 * subState handlers) or the game (handleInput), which in turn dispatches on screen and
 * overlayMode. setCanvas must run first: it stores canvas and, through updateState, calls
 * loadAssets, which builds the room and animation tables, loads images and strings and then starts
 * the splash. initState deals the solution and clue cards, players and characters are picked on
 * screens 15 and 16, and nextTurn rotates player slots and moves characters between rooms.
 * writeSave and loadGame share one record in a RecordStore, and both must use the same field
 * order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The single instance only provides setCanvas, updateState, initState and the soundSlots array.
 * Everything else is static, so the game state is one global set shared by all calls.
 */
public class CluedoGame {

    /**
     * Set by setCanvas. Every draw, sound and resource call goes through it, so nothing may render
     * before setCanvas has run.
     */
    public static GameCanvas canvas;
    public static StringTable strings;
    public final SoundSlot[] soundSlots = {null, null, null, null, null, null, null, null, null, null, null, null};
    public static int spare = 0;
    /**
     * 1 when the main menu's continue option was picked, 0 for a new game. Once state 2 is
     * entered, updateState passes it to initState as the resume flag.
     */
    public static int continueGame = 0;
    /**
     * 1 while a full game record is stored. updateMainMenu adds it to the option count and shifts
     * every option index by it. loadGame and writeSave set it from what the record holds.
     */
    public static int hasSave = 0;
    /**
     * Frames that key 14 has been held on the suspect notes. At 30 the hidden-state view (screen
     * 13) opens.
     */
    public static int starHeldFrames = 0;
    /**
     * Slide of drawList. scroll is the pixel shift still to play. scrollState is 0 when idle, 1
     * just started and 2 sliding. scrollOffset is the negated starting shift, and scrollDir is the
     * direction (-1 or 1), applied at 15 pixels per frame.
     */
    public static int scroll = 0;
    public static int scrollState = 0;
    public static int scrollOffset = 0;
    public static int scrollDir = 0;
    public static int prevSelection = 0;
    public static RecordStore saveStore;
    /**
     * Alternates the opening and closing quote glyphs. drawText and drawTextRight reset it to 0,
     * so every string starts with an opening quote.
     */
    public static int quoteToggle = 0;
    public static int flapOffset = 0;
    /**
     * Hub walking limits in world pixels. They are also used as door rectangle edges in roomData
     * and as exit rows in setupRoom. roomData copies their values when loadAssets builds it, so
     * changing them later does not move those entries.
     */
    public static int leftX = 24;
    public static int cornerX = 10;
    public static int rightX = 327;
    public static int rowTop = 114;
    public static int rowMiddle = 129;
    public static int rowBottom = 144;
    /**
     * animData holds eight (dx, dy) offsets for room 8. animFrames holds two tables of eight (dy,
     * dx) steps for room 4. loadAssets fills both from animdata.dat.
     */
    public static byte[] animData;
    public static byte[][] animFrames;
    /**
     * Per bird of rooms 5 and 9: routeOffset is the random starting point in its route, routeBase
     * is the x of that point, and routeFrames gives the source x and y of its 6 by 6 sprite in
     * animParts.
     */
    public static int[] routeOffset;
    public static int[] routeBase;
    public static int[][] routeFrames;
    /**
     * Sixteen (x, y) pairs that room 7 cycles through, one pair per tick.
     */
    public static int[] orbitPos;
    /**
     * The wobbleData list that room 6 is tracing. It advances after each full pass.
     */
    public static int bgIndex = 0;
    public static int[][] wobbleData;
    public static int[][] routeData;
    /**
     * 0 is the hub and 1..9 are the rooms. Location card r (0-based) belongs to room r + 1.
     */
    public static int currentRoom = 0;
    /**
     * Room the current player last left for the hub. At its door the speech from labels 188 to 190
     * shows instead of the enter prompt, and no door sound plays.
     */
    public static int startRoom = 0;
    /**
     * choosePlayers sets it to humans plus computers, and it becomes 4 once cards are dealt. From
     * then on every per-slot loop walks all four slots and relies on eliminated to skip the unused
     * ones.
     */
    public static int playerCount = 1;
    public static int currentPlayer = 0;
    /**
     * 1 when character 8 stands in roomSlots[3]. Option 0 (accusation) needs it.
     */
    public static int inspectorPresent = 0;
    /**
     * actionsLocked is set by a search or a resolved guess and blocks options 0..3. searchLocked
     * stops findUnseenCharacter and disables option 3. setupRoom clears both.
     */
    public static int actionsLocked = 0;
    public static int searchLocked = 0;
    /**
     * greetingPending shows labels 80 + seat and 88 + slot, and handOverPending shows label 84 +
     * seat. Each clears on select. While either is set, handleInput skips the room view and goes
     * straight to drawScreen.
     */
    public static int greetingPending = 0;
    public static int handOverPending = 0;
    /**
     * 1 once leaving is no longer possible this turn. It disables option 3 and enables option 6,
     * which calls nextTurn. nextTurn sets it because the new player starts in the hub.
     */
    public static int moveDone = 0;
    /**
     * Character 0..7 whose unseen card can be shown in the current room, or -1.
     * findUnseenCharacter refreshes it.
     */
    public static int foundCharacter = -1;
    /**
     * Set each frame in handleInput: 0 when the player moved, 1 when idle (the animation frame
     * goes back to 0), 2 while the search animation plays (the search sprite is drawn instead).
     */
    public static int moveResult = 0;
    /**
     * Phase of scripted movement: 0 free or idle, 1 walking into a room, 2 walking out, 3 and 4
     * walking to the search spot, 5..19 the search animation, 20 and 21 closing the search. Any
     * value above 0 makes key 17 open the pause menu and hides the action bar.
     */
    public static int moveStep = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * Two waypoints of (x, y, facing), in entries 0..2 and 3..5. An x of -1 marks a waypoint
     * empty. The walk code consumes 0..2 first and shifts 3..5 down once 0..2 is empty.
     */
    public static final int[] pathBuf = new int[6];
    public static int listIndex = 0;
    public static int subIndex = 0;
    public static int maxIndex = 0;
    /**
     * 0 suggestion, 1 accusation being chosen, 2 wrong accusation, 3 right accusation, 4 game over
     * because one active slot or no active human is left, 5 solution on screen.
     */
    public static int accuseStage = 0;
    /**
     * Countdown for the accusation reveal in showResult. resolveGuess starts it at 100.
     */
    public static int timer = 0;
    /**
     * guess[0..2] hold the suspect, weapon and location indices (0-based, -1 while unset).
     * guess[3] holds the category that disproved or failed (-1 none, -2 game over). guess[4] holds
     * the owner mark 9..12 of the shown card, or -1.
     */
    public static int[] guess = new int[5];
    /**
     * Turns taken, counted by nextTurn and capped at 20. setupRoom only places character 8 from
     * round 5 on, recordSighting only logs it above 5, and nextTurn queues its arrival event at
     * exactly 5.
     */
    public static int rounds = 0;
    /**
     * Frame counter of a computer turn: the computer acts at 15 and the turn ends above 20.
     * nextTurn also borrows it to count computer players.
     */
    public static int waitFrames = 0;
    /**
     * slideY is the sleeve's y and slideTarget the card's y during slideCard. showFoundCard draws
     * both.
     */
    public static int slideTarget = 0;
    public static int slideY = 0;
    /**
     * findUnseenCharacter decodes these from a deal code. cardKind 0 is a suspect, with cardIndex
     * = suspect + 4 (its column in the character card sheet). 1 is a weapon 0..5 and 2 a location
     * 0..8.
     */
    public static int cardKind = 0;
    public static int cardIndex = 0;
    /**
     * Ticks since the room view started. It drives the ambient animations, and loadRoom and
     * nextTurn reset it.
     */
    public static int drawTick = 0;
    /**
     * Per player slot: pixel position in the current room.
     */
    public static final int[][] detectivePos = new int[4][2];
    /**
     * Per player slot: [0] animation frame, [1] facing (0 right, 1 up, 2 left, 3 down), [2] room,
     * [3] 1 when computer-controlled, [4 + c] 1 once character c's card has been seen.
     */
    public static final int[][] detectiveState = new int[4][12];
    /**
     * eliminated is 1 for a slot that left the game or was never taken. turnMarks is 0 while the
     * slot has not played this round, 1 once it has played, and 2 once nextTurn's round check has
     * counted it.
     */
    public static final int[] eliminated = new int[4];
    public static final int[] turnMarks = new int[4];
    /**
     * Cleared for every slot before play, and saved and loaded with the slot.
     */
    public static final int[] notes = new int[4];
    public static long spareLong = 0L;
    /**
     * Per character 0..8 (8 is the one placed in roomSlots[3]): position while in the shown room.
     */
    public static final int[][] characterPos = new int[9][2];
    /**
     * [0] room 1..9 (99 when out of play at difficulty 1), [1] deal code of its card, [2] 1 while
     * hidden, [3] transform used when drawing.
     */
    public static final int[][] characterState = new int[9][4];
    /**
     * Deal codes are 0..7 suspects, 8..13 weapons and 14..22 locations. [0..2] is the solution,
     * which initState rebases to 0-based indices. [3..] holds the other cards in dealt order, with
     * -1 past the dealt count.
     */
    public static final int[] cardDeal = new int[23];
    /**
     * Scratch for drawList. [0] is the option index in display order, starting at the current
     * selection. [1] is the label width at 6 pixels per character.
     */
    public static final int[][] menuEntries = new int[10][3];
    /**
     * seatOrder[seat] is the character slot in that seat, and playerSeat[slot] is its seat, -1
     * while free. The per-player arrays are indexed by slot 0..3, not by seat.
     */
    public static final int[] seatOrder = new int[4];
    public static final int[] playerSeat = new int[4];
    /**
     * Player counts chosen on screen 15. Humans take seats first in chooseCharacters.
     */
    public static int computerCount = 2;
    public static int humanCount = 2;
    /**
     * Event log of up to 50 entries in parallel arrays. type is a string label id, timer is how
     * many more views the entry survives, param is the character 0..8 or -1, and flag is 1 when
     * the entry should be shown.
     */
    public static final int[] eventTypes = new int[50];
    public static int eventCount = 0;
    public static int eventCursor = 0;
    public static final int[] eventTimers = new int[50];
    public static final int[] eventParams = new int[50];
    public static final int[] eventFlags = new int[50];
    /**
     * Captions for the hidden-state view, one per listIndex page: 0 the solution, 1 and 2 the
     * characters in four-line blocks matching its 48-pixel spacing, 3 character 8, 4..7 the player
     * slots.
     */
    public static String[] noteTexts;
    public static final String[] suspectNames = new String[10];
    public static final String[] playerNames = new String[4];
    public static final String[] markNames = new String[12];
    public static final String[] weaponNames = new String[6];
    public static final String[] hintTexts = new String[12];
    /**
     * Frames 1..4 pick searchSprites column frame - 1. Frame 0 draws the row-44 frame of
     * playerSprites.
     */
    public static final int[] searchFrames = {0, 1, 2, 2, 2, 1, 0, 3, 4, 4, 4, 3, 0, 0, 0};
    /**
     * Per slot and card: 0 unknown; 1..8 seen from character mark - 1, or 1 after an undisproved
     * suggestion; 9..12 held by slot mark - 9. The computer's reasoning counts any nonzero value
     * as eliminated.
     */
    public static final int[][] suspectMarks = new int[4][8];
    public static final int[][] weaponMarks = new int[4][6];
    public static final int[][] roomMarks = new int[4][9];
    /**
     * Characters in the shown room: slots 0..2 hold ordinary characters, slot 3 holds character 8,
     * and -1 marks an empty slot.
     */
    public static final int[] roomSlots = new int[4];
    /**
     * Number of characters 0..7 per room 1..9. nextTurn only moves a character into a room holding
     * fewer than 3.
     */
    public static final int[] roomCounts = new int[10];
    /**
     * Per room 0..9, 41 ints: [0,1] size; [2..5] door rectangle in hub coordinates; [6] facing
     * needed to enter; [7..18] four player spots (x, y, facing) by slot; [19..30] four character
     * spots by roomSlots index; [31,32] the search spot; [37,38] the entry point; [39,40] a second
     * point, -1 when absent.
     */
    public static int[][] roomData;
    public static String[] roomNames;
    /**
     * Objects that loadRoom keeps out of the cached room image. handleInput draws them over the
     * characters every frame. spriteIndex holds the kind, already rebased for spriteFrames.
     */
    public static int spriteCount = 0;
    public static int[] spriteX = new int[20];
    public static int[] spriteY = new int[20];
    public static int[] spriteFlip = new int[20];
    public static int[] spriteIndex = new int[20];
    /**
     * Per tile set, four ints per object kind: source x, source y, width and height in tileSheets.
     */
    public static int[][] spriteFrames;
    /**
     * Cached full-room images. loadRoom only paints objects into an image the first time it is
     * created.
     */
    public static Sprite[] roomImages = {null, null, null, null, null, null, null, null, null, null};
    public static Sprite animParts;
    public static Sprite horseAnim;
    public static Sprite gradient;
    public static Sprite windowsSheet;
    public static Sprite sleeveSprite;
    /**
     * Card sheets: 0 characters (players, then suspects, all in one row); 1 weapons and 2
     * locations, three per row. Every card is 40 by 60.
     */
    public static Sprite[] categorySheets = new Sprite[3];
    public static Sprite[] unusedSprites = new Sprite[66];
    public static Sprite[] tileSheets = new Sprite[3];
    /**
     * Tile set of the loaded room: its second data byte minus 1.
     */
    public static int tileSet = 0;
    public static Sprite[] playerSprites = new Sprite[4];
    public static Sprite[] searchSprites = new Sprite[4];
    public static Sprite charSprites;
    public static Sprite[] hudFrames = new Sprite[3];
    public static Sprite titleImg;
    public static Sprite titleHeadImg;
    public static Sprite[] fontImages = new Sprite[3];
    /**
     * -1 loading, -2 splash, -5 room loading bar, 1 menus, 2 game, 3 switch to pendingState.
     * render and update dispatch on it.
     */
    public static int state = -1;
    public static int nextState = -1;
    /**
     * State that state 3 switches to, while nextState is the state updateState enters.
     */
    public static int pendingState = 0;
    public static int tickCount = 0;
    /**
     * 0 silent, 1 sound only, 2 music only, as applied by setSoundMode.
     */
    public static int soundMode = 2;
    /**
     * 0 none, 1 pause menu, 2 sound menu opened from pause, 3 quit confirmation, 5 help.
     */
    public static int overlayMode = 0;
    /**
     * 0 is the full game. 1 is reduced: each count is shifted right once, giving 4 suspects, 3
     * weapons and 4 locations.
     */
    public static int difficulty = 1;
    public static int[] tempBuffer = new int[3];
    public static int pendingCount = 0;
    public static int spareCounter = 0;
    /**
     * Loading bar percent. During the splash it is a frame counter running from 0 to 80.
     */
    public static int progress = 0;
    /**
     * Page shown by drawPages. It is reset to 0 once the last page is passed.
     */
    public static int pageIndex;
    public static int olderSubState = 0;
    public static int lastSubState = 0;
    /**
     * Selects the menu handler in updateMenu: 0 main, 3 sound, 4 exit, 6 rules, 10 credits, 11 new
     * game, 13 overwrite. Values 97..99 are markers set while an in-game overlay runs.
     */
    public static int subState = 0;
    /**
     * Game screen: 0 action bar, 1 search, 2..4 choose suspect, weapon or location, 5..7 notes, 8
     * question, 9 result, 10 found card, 11 events, 12 card slide, 13 hidden-state view, 14 rules,
     * 15 player counts, 16 characters, 19 blocked suggestion.
     */
    public static int screen = 0;
    public static int returnScreen = 0;
    public static int selection = 0;
    /**
     * Selection saved while an overlay is open. It is -1 on the overlay's first frame.
     */
    public static int pendingSelection = 0;
    /**
     * Number of entries the current menu cycles or clamps through.
     */
    public static int optionCount = 4;
    public static int textAnchor = 0;
    public static int spareY = 0;
    public static int spareH = 0;
    /**
     * Per room: byte 0 is the object count (unsigned), byte 1 is the tile set plus 1, then six
     * bytes per object.
     */
    public static byte[][] backgroundData;
    /**
     * Linear congruential state advanced by nextRandom. updateMenu and handleInput advance it
     * every frame, so the deal depends on how many frames the menus ran.
     */
    public static int randomSeed = 43462;

    /**
     * Storing the canvas and then calling updateState starts loading: nextState is -1 at that
     * point, and updateState calls loadAssets for -1.
     */
    public void setCanvas(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        updateState();
    }

    /**
     * paint and tick both ignore their argument and use the stored canvas.
     */
    public static void paint(GameCanvas gameCanvas) {
        render();
    }

    public static void tick(GameCanvas gameCanvas) {
        update();
    }

    /**
     * Enters nextState and runs its setup: -1 loads everything, 1 starts music, 2 starts or
     * resumes a game. tickCount restarts for the new state.
     */
    public void updateState() {
        state = nextState;
        tickCount = 0;
        if (state == -1) {
            loadAssets();
        }
        if (state == 1) {
            startMusicState();
        }
        if (state == 2) {
            initState(continueGame);
        }
    }

    /**
     * Per-frame draw and logic. States other than -3, 2 and -1 start from a black screen, because
     * the game and the loading screens paint their own background.
     */
    public static void render() {
        if (state != -3 && state != 2 && state != -1) {
            canvas.fillScreenRect(0, 0, 176, 208, -16777216);
        }
        if (state == 1) {
            updateMenu();
        }
        if (state == 2) {
            handleInput(0);
        }
        if (state == 3) {
            switchState();
        }
        if (state == -2 || state == -5) {
            if (state == -2) {
                // Here progress counts frames: 0..19 show hudFrames[0] on white, 20..39 the title,
                // 40..59 hudFrames[1] on black, 60..79 hudFrames[2]. At 80 the splash moves to
                // state 3.
                if (progress >= 80) {
                    canvas.fillScreenRect(0, 0, 176, 208, -16777216);
                    for (int i = 0; i < 3; i++) {
                        hudFrames[i] = canvas.reuseSprite(hudFrames[i]);
                    }
                    state = 3;
                } else {
                    // splash sequence: one stage every 20 frames
                    int stage = progress / 20;
                    // Each image is loaded in the frame its stage starts, before it is drawn, and
                    // the previous one is handed to reuseSprite: hudFrames[0] at 20, hudFrames[1]
                    // at 60.
                    if (progress == 20) {
                        hudFrames[0] = canvas.reuseSprite(hudFrames[0]);
                    }
                    if (progress == 40) {
                        hudFrames[1] = canvas.loadImage(hudFrames[1], "/HUD/atari");
                    }
                    if (progress == 60) {
                        hudFrames[1] = canvas.reuseSprite(hudFrames[1]);
                        hudFrames[2] = canvas.loadImage(hudFrames[2], "/HUD/hasbro");
                    }
                    try {
                        if (stage == 1) {
                            drawBackground();
                        } else {
                            // The decrement below maps stages 2 and 3 to hudFrames[1] and [2]. The
                            // sprite is centred with (176 - width) >> 1, since - binds tighter
                            // than >>.
                            canvas.fillScreenRect(0, 0, 176, 208, stage == 0 ? 16777215 : stage == 2 ? -16777216 : -1);
                            if (stage > 1) {
                                stage--;
                            }
                            canvas.drawSpriteSimple(hudFrames[stage], 176 - hudFrames[stage].width >> 1,
                                    208 - hudFrames[stage].height >> 1);
                        }
                    } catch (Exception ex) {}
                }
                progress++;
            } else {
                try {
                    drawBackground();
                } catch (Exception ex) {}
                // During room loading (state -5) the title stays as background under a bar
                // progress * 176 / 100 pixels wide; for example 50 gives 88.
                canvas.fillScreenRect(0, 208 - 8, progress * 176 / 100, 8, -16711936);
            }
        }
        try {
            if (state == -3 || state == -1) {
                canvas.fillScreenRect(0, 208 - 8, progress * 176 / 100, 8, -16711936);
            }
        } catch (Exception ex) {}
        // tickCount counts frames in the current state.
        tickCount++;
    }

    /**
     * Title background used by the menus and the loading bar: a fill, the title image at x 38 and
     * the head image at x 176.
     */
    public static void drawBackground() {
        canvas.fillScreenRect(0, 0, 176, 208, -14150034);
        canvas.drawSpriteSimple(titleImg, 38, 0);
        canvas.drawSpriteSimple(titleHeadImg, 176, 0);
    }

    /**
     * In the game state this stops music every tick. The menu state does nothing here.
     */
    public static void update() {
        if (state == 1) {
            noop();
        }
        if (state == 2) {
            silence();
        }
    }

    /**
     * Text 218 sits on the first credits page, which covers texts 215..225.
     */
    public static void setVersionString() {
        StringTable.texts[215 + 3] = "Version 0.0.47";
    }

    public static void loadStrings() {
        // Label layout: 33..42 the ten character names (index 8 names the roomSlots[3] character,
        // and 9 goes with the default speaker card), 43..48 weapons, 49..57 locations, 58..61
        // player names, 62..73 note marks.
        System.arraycopy(StringTable.labels, 33, suspectNames, 0, 10);
        System.arraycopy(StringTable.labels, 58, playerNames, 0, 4);
        System.arraycopy(StringTable.labels, 62, markNames, 0, 12);
        System.arraycopy(StringTable.labels, 43, weaponNames, 0, 6);
        System.arraycopy(StringTable.labels, 33, hintTexts, 0, 8);
        System.arraycopy(StringTable.labels, 58, hintTexts, 8, 4);
        // hintTexts 0..7 are the suspect names from labels 33..40, and 8..11 are the player names.
        // This way mark m (1..12) shows hintTexts[m - 1].
        for (int i = 0; i < 12; i++) {
            // Each hint becomes label 75, a line break, then the name.
            hintTexts[i] = StringTable.label(75) + "\n" + hintTexts[i];
        }
        // Room r is roomNames[r], and location card r (0-based) is roomNames[r + 1].
        roomNames = new String[] {"HUB", StringTable.label(49), StringTable.label(50), StringTable.label(51),
                StringTable.label(52), StringTable.label(53), StringTable.label(54), StringTable.label(55),
                StringTable.label(56), StringTable.label(57)};
    }

    /**
     * The canvas switches follow soundMode: 0 turns sound and music off, 1 turns on sound only, 2
     * turns on music only. mode is stored only while soundMode is above 0.
     */
    public static void setSoundMode(int mode) {
        if (soundMode > 0) {
            soundMode = mode;
        }
        if (soundMode == 0) {
            canvas.setSoundOn(0);
            canvas.setMusicOn(0);
        }
        if (soundMode == 1) {
            canvas.setSoundOn(1);
            canvas.setMusicOn(0);
        }
        if (soundMode == 2) {
            canvas.setSoundOn(0);
            canvas.setMusicOn(1);
        }
    }

    /**
     * Does all loading, reporting progress for the bar. It ends by starting the splash (state -2),
     * with nextState 1.
     */
    public static void loadAssets() {
        // brushdata.dat and animdata.dat both pass through this 8000-byte buffer. The second read
        // overwrites it, so the room slices must be copied out first.
        byte[] buffer = new byte[8000];
        canvas.readResource("/BG/brushdata.dat", buffer);
        backgroundData = new byte[10][1300];
        System.arraycopy(buffer, 0, backgroundData[0], 0, 932);
        if (176 > 176) {
            canvas.readResource("/BG/pool.dat", backgroundData[1]);
            canvas.readResource("/BG/gatehouse.dat", backgroundData[2]);
            canvas.readResource("/BG/stable.dat", backgroundData[3]);
            canvas.readResource("/BG/garden.dat", backgroundData[4]);
            canvas.readResource("/BG/gazebo.dat", backgroundData[5]);
            canvas.readResource("/BG/garage.dat", backgroundData[6]);
            canvas.readResource("/BG/tenniscourt.dat", backgroundData[7]);
            canvas.readResource("/BG/docks.dat", backgroundData[8]);
            canvas.readResource("/BG/house.dat", backgroundData[9]);
        } else {
            // Rooms are packed back to back after room 0's 932 bytes: room 1 at 932, room 2 at 932
            // + 626 = 1558, room 3 at 1558 + 620 = 2178, and so on up to room 9 at 5142, ending at
            // 6074. Every slice fits the 1300-byte rows.
            System.arraycopy(buffer, 932, backgroundData[1], 0, 626);
            System.arraycopy(buffer, 1558, backgroundData[2], 0, 620);
            System.arraycopy(buffer, 2178, backgroundData[3], 0, 242);
            System.arraycopy(buffer, 2420, backgroundData[4], 0, 518);
            System.arraycopy(buffer, 2938, backgroundData[5], 0, 608);
            System.arraycopy(buffer, 3546, backgroundData[6], 0, 332);
            System.arraycopy(buffer, 3878, backgroundData[7], 0, 530);
            System.arraycopy(buffer, 4408, backgroundData[8], 0, 734);
            System.arraycopy(buffer, 5142, backgroundData[9], 0, 932);
        }
        animData = new byte[16];
        animFrames = new byte[2][16];
        routeOffset = new int[] {0, 0, 0};
        routeBase = new int[] {0, 0, 0};
        // Source position in animParts of each bird's sprite.
        routeFrames = new int[][] {{22, 2}, {30, 9}, {36, 0}};
        // The entry for kind k starts at 4k: source x, source y, width, height.
        spriteFrames = new int[][] {{53, 0, 33, 16, 38, 16, 32, 16, 38, 0, 15, 16, 18, 80, 4, 41, 38, 80, 16, 41, 86, 0, 32, 16,
                70, 16, 16, 16, 86, 16, 16, 16, 22, 0, 16, 37, 22, 32, 48, 48, 0, 67, 15, 23, 0, 67, 15, 43, 0, 0, 21,
                67, 70, 32, 32, 22, 22, 83, 16, 56, 102, 16, 16, 32, 38, 122, 16, 16, 0, 110, 15, 11, 0, 122, 12, 8, 0,
                131, 12, 8, 14, 122, 8, 5, 14, 128, 8, 5, 54, 107, 32, 13, 149, 10, 20, 5, 86, 152, 16, 16, 86, 136, 17,
                16, 86, 120, 17, 16, 103, 120, 12, 48, 115, 120, 16, 48, 131, 120, 19, 48, 70, 54, 32, 33, 0, 139, 53,
                31, 54, 120, 30, 49, 54, 88, 32, 19, 118, 0, 31, 26, 140, 95, 9, 20, 149, 0, 22, 10, 163, 16, 7, 69,
                118, 26, 14, 20, 134, 26, 14, 20, 137, 47, 7, 47, 148, 26, 15, 22, 104, 61, 32, 34, 150, 88, 16, 80,
                128, 96, 12, 12, 54, 47, 16, 33, 145, 51, 18, 37, 86, 96, 41, 24},
                {41, 122, 1, 1, 0, 0, 16, 45, 0, 45, 16, 35, 0, 52, 16, 28, 126, 74, 16, 32, 126, 85, 16, 17, 16, 0, 6,
                32, 22, 0, 32, 15, 53, 0, 5, 15, 16, 32, 22, 42, 100, 16, 16, 7, 100, 0, 16, 16, 16, 74, 16, 40, 22, 16,
                16, 16, 126, 106, 20, 8, 142, 74, 6, 13, 38, 16, 16, 33, 0, 2, 16, 41, 126, 0, 43, 73, 96, 38, 4, 4, 38,
                68, 32, 22, 38, 50, 8, 17, 32, 74, 5, 16, 50, 114, 18, 19, 0, 80, 16, 32, 29, 146, 20, 24, 100, 24, 16,
                18, 88, 44, 11, 16, 72, 44, 16, 28, 118, 0, 7, 33, 100, 42, 25, 32, 72, 74, 53, 96, 0, 128, 50, 18, 0,
                145, 26, 25, 50, 134, 16, 19, 50, 141, 19, 12, 50, 153, 16, 17, 152, 132, 16, 38, 32, 90, 24, 24, 126,
                138, 26, 32, 0, 114, 32, 9, 54, 43, 13, 21, 68, 43, 4, 21, 56, 90, 13, 24, 58, 0, 42, 43, 142, 116, 6,
                22, 22, 146, 4, 25, 125, 114, 17, 24, 148, 73, 21, 59, 69, 113, 2, 58},
                {91, 78, 1, 1, 0, 0, 30, 106, 18, 106, 24, 46, 30, 0, 48, 26, 0, 106, 18, 57, 91, 33, 30, 28, 20, 152,
                13, 18, 34, 152, 6, 11, 90, 150, 8, 20, 78, 0, 23, 28, 30, 26, 34, 21, 102, 0, 19, 27, 53, 80, 32, 18,
                121, 0, 48, 61, 53, 48, 32, 32, 30, 48, 14, 46, 41, 48, 11, 46, 42, 98, 32, 72, 74, 132, 16, 38, 75,
                116, 2, 16, 123, 61, 15, 13, 139, 61, 15, 9, 155, 61, 15, 13, 66, 28, 15, 18, 91, 61, 15, 13, 107, 61,
                15, 13, 87, 74, 83, 48, 78, 126, 12, 6, 90, 122, 8, 28, 78, 110, 6, 16, 99, 122, 71, 48, 30, 26, 34, 21}};
        // Rooms 1..9 share one layout. rowTop, rowBottom and rightX are read here, at load time.
        roomData = new int[][] {{352, 192, -1, -1, -1, -1, -1, 206, 134, 1, 330, 157, 1, 311, 124, 1, 130, 104, 0, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 50, 135, -1, -1},
                {176, 192, 235, 0, 250, rowTop, 1, 132, 14, 1, 48, 26, 0, 92, 4, 0, 39, 4, 0, 146, 80, 0, 59, 109, 0, 109,
                109, 0, 92, 80, 0, 120, 80, 80, 50, 120, 50, 40, 84, -1, -1},
                {176, 192, 155, 0, 170, rowTop, 1, 2, 110, 0, 30, 130, 0, 109, 150, 0, 146, 150, 1, 152, 130, 0, 59, 109, 0,
                109, 109, 0, 92, 100, 0, 130, 135, 80, 50, 120, 50, 70, 155, -1, -1},
                {176, 192, 75, 0, 90, rowTop, 1, 92, 120, 0, 75, 140, 1, 92, 150, 0, 52, 120, 0, 120, 120, 0, 146, 125, 0,
                39, 150, 0, 132, 150, 0, 107, 120, 80, 50, 120, 50, 40, 130, -1, -1},
                {176, 192, 0, 0, 35, 120, 2, 3, 79, 0, 96, 71, 0, 80, 86, 1, 129, 101, 1, 129, 81, 0, 46, 85, 0, 70,
                114, 0, 110, 114, 0, 110, 75, 80, 50, 120, 50, 30, 94, -1, -1},
                {176, 192, 0, 130, 15, 208, 2, 80, 95, 1, 0, 95, 0, 112, 155, 0, 39, 95, 0, 146, 130, 0, 70, 140, 0, 90,
                150, 0, 100, 110, 0, 120, 125, 80, 50, 120, 50, 40, 125, -1, -1},
                {176, 192, 76, rowBottom, 96, 208, 3, 154, 150, 1, 48, 130, 0, 10, 130, 0, 130, 150, 1, 140, 95, 0, 64, 125, 0,
                109, 125, 0, 92, 150, 0, 124, 95, 80, 50, 120, 50, 40, 110, -1, -1},
                {176, 192, 156, rowBottom, 176, 208, 3, 132, 120, 1, 0, 80, 0, 92, 120, 0, 20, 120, 0, 146, 62, 0, 59, 109, 0,
                152, 80, 0, 92, 80, 0, 120, 64, 80, 50, 120, 50, 40, 90, -1, -1},
                {176, 192, 236, rowBottom, 255, 208, 3, 10, 85, 0, 70, 85, 0, 10, 109, 0, 154, 109, 1, 130, 80, 0, 59, 109, 0,
                109, 109, 0, 92, 85, 0, 120, 80, 80, 50, 120, 50, 40, 95, -1, -1},
                {176, 192, rightX, 0, 352, 208, 0, 2, 110, 0, 30, 130, 0, 109, 150, 0, 146, 150, 1, 90, 55, 0, 59, 109, 0,
                109, 109, 0, 92, 100, 0, 70, 55, 80, 50, 120, 50, 70, 155, -1, -1}};
        // Three bird routes as (x, height) pairs, drawn at y = 140 - height. The x of the last
        // pair is the route span, used when a route wraps.
        routeData = new int[][] {{0, 15, 2, 13, 4, 12, 6, 11, 8, 11, 10, 11, 12, 11, 14, 10, 16, 9, 18, 9, 20, 9, 22, 9, 24, 9,
                26, 10, 28, 10, 30, 10, 32, 10, 34, 10, 36, 10, 38, 12, 40, 12, 44, 13, 48, 15, 52, 15, 56, 17, 60, 21,
                64, 25, 69, 30, 72, 34, 71, 38, 70, 42, 69, 46, 65, 49, 61, 49, 56, 47, 52, 45, 48, 44, 45, 41, 41, 34,
                39, 30, 39, 26, 41, 17, 45, 9, 49, 5, 55, 5, 59, 5, 62, 5, 66, 5, 70, 5, 74, 5, 78, 6, 82, 6, 86, 7, 88,
                7, 90, 7, 92, 7, 94, 7, 96, 8, 98, 8, 100, 8, 102, 8, 104, 8, 106, 9, 108, 9, 110, 10, 112, 10, 114, 11,
                116, 12, 118, 13, 120, 14, 122, 14, 124, 14, 126, 15, 128, 15, 130, 15, 132, 16, 134, 17, 136, 18, 138,
                19, 140, 21, 142, 22, 144, 22, 146, 23, 148, 24, 150, 24, 152, 23, 154, 23, 156, 22, 158, 21, 160, 21,
                162, 20, 164, 20, 166, 19, 168, 18, 170, 17, 172, 16, 174, 15},
                {0, 0, 2, 2, 4, 4, 6, 6, 8, 8, 10, 10, 12, 11, 14, 12, 16, 14, 18, 14, 20, 14, 22, 14, 24, 15, 27, 15,
                30, 15, 32, 13, 34, 13, 38, 12, 40, 10, 44, 10, 48, 13, 52, 13, 55, 14, 58, 14, 62, 15, 66, 17, 70, 19,
                74, 21, 78, 26, 82, 28, 86, 33, 90, 34, 94, 36, 98, 39, 102, 40, 106, 40, 110, 39, 114, 36, 118, 34,
                122, 33, 125, 30, 130, 23, 133, 20, 138, 18, 142, 16, 146, 14, 150, 10, 154, 7, 158, 6, 162, 5, 165, 3,
                170, 2, 171, 1, 172, 1, 174, 0, 176, 0},
                {0, 35, 4, 37, 8, 39, 12, 41, 16, 40, 18, 39, 22, 38, 26, 37, 30, 36, 34, 35, 38, 33, 42, 32, 46, 30,
                50, 27, 54, 24, 58, 20, 62, 18, 66, 14, 70, 12, 73, 10, 78, 8, 82, 7, 86, 5, 90, 3, 94, 3, 100, 3, 104,
                4, 110, 5, 114, 6, 118, 7, 122, 8, 126, 9, 130, 10, 134, 12, 138, 13, 142, 14, 146, 16, 150, 19, 154,
                21, 158, 23, 162, 26, 166, 28, 170, 30, 174, 33, 176, 35}};
        // Two point lists of (x, y), traced one point per tick in room 6.
        wobbleData = new int[][] {{100, 98, 98, 100, 96, 98, 92, 100, 88, 100, 84, 98, 80, 96, 76, 97, 72, 100, 68, 98, 64, 96,
                64, 94, 66, 92, 68, 94, 70, 96, 72, 100, 76, 104, 80, 101, 84, 100, 88, 101, 92, 105, 96, 107, 100, 105,
                104, 106, 108, 105, 110, 106, 114, 103, 116, 106, 118, 106, 120, 105, 123, 104, 124, 102, 125, 98, 127,
                94, 128, 90, 126, 87, 123, 83, 120, 79, 114, 79, 108, 81, 101, 84, 100, 90, 102, 95, 104, 99, 106, 102,
                108, 105, 110, 106, 114, 103, 116, 106, 118, 106, 120, 105, 123, 104, 124, 102, 125, 98, 127, 94, 128,
                90, 126, 87, 123, 83, 120, 79, 114, 79, 108, 81, 101, 84, 100, 90, 102, 95, 104, 99, 106, 102, 108, 105,
                110, 106, 114, 103, 116, 106, 118, 106, 120, 105, 123, 104, 124, 102, 125, 98, 127, 94, 128, 90, 126,
                87, 123, 83, 120, 79, 114, 79, 108, 81, 107, 84, 106, 88, 105, 92, 104, 96, 102, 96, 100, 96},
                {100, 98, 98, 100, 96, 98, 92, 100, 88, 100, 84, 98, 80, 96, 76, 97, 72, 100, 68, 98, 64, 96, 64, 94,
                66, 92, 68, 94, 70, 96, 72, 100, 76, 104, 80, 101, 84, 96, 88, 90, 92, 92, 96, 90, 100, 88, 104, 92,
                108, 92, 107, 92, 106, 92, 105, 92, 104, 91, 104, 89, 104, 91, 104, 93, 108, 92, 107, 92, 106, 92, 105,
                92, 104, 91, 104, 89, 102, 93, 100, 97, 98, 98}};
        orbitPos = new int[] {120, 80, 110, 81, 100, 82, 90, 83, 80, 84, 70, 86, 60, 88, 50, 90, 40, 96, 30, 97, 25, 100, 20,
                98, 10, 96, 0, 95, 125, 80, 125, 80};
        // After the rooms are copied out the buffer is reused: bytes 0..31 become the two room 4
        // step tables and bytes 32..47 the room 8 offsets.
        canvas.readResource("/BG/animdata.dat", buffer);
        System.arraycopy(buffer, 0, animFrames[0], 0, 16);
        System.arraycopy(buffer, 16, animFrames[1], 0, 16);
        System.arraycopy(buffer, 32, animData, 0, 16);
        if (176 > 176) {
            // wider screens shift the room layouts to the right
            for (int room = 1; room < 10; room++) {
                roomData[room][0] += 64;
                int shift;
                if (room != 5 && room != 7) {
                    if (room != 9 && room != 4 && room != 2) {
                        continue;
                    }
                    shift = 32;
                } else {
                    shift = 64;
                }
                // Index arithmetic: 7 + 3 * slot is a player spot x and 19 + 3 * slot a character
                // spot x. 31 + 2 * point and 37 + 2 * point are point x values. A second point of
                // -1 stays -1.
                for (int slot = 0; slot < 4; slot++) {
                    roomData[room][7 + slot * 3] += shift;
                    roomData[room][19 + slot * 3] += shift;
                }
                for (int point = 0; point < 2; point++) {
                    roomData[room][31 + (point << 1)] += shift;
                    if (roomData[room][37 + (point << 1)] >= 0) {
                        roomData[room][37 + (point << 1)] += shift;
                    }
                }
            }
        }
        // If a record exists, loadGame overwrites difficulty, rooms and counters from it and sets
        // hasSave for the main menu. Without one, difficulty stays 0.
        difficulty = 0;
        loadGame();
        selection = 0;
        loadStrings();
        canvas.centerView();
        loadImages();
        gradient = canvas.loadImage(gradient, "/HUD/BG_gradient");
        // progress 100 draws a full bar once. It is then reset because the splash reuses progress
        // as its frame counter.
        progress = 100;
        canvas.repaintNow();
        progress = 0;
        // These captions pair with values that the hidden-state view draws at fixed offsets. Pages
        // 1 and 2 repeat a four-line block per character.
        noteTexts = new String[8];
        noteTexts[0] = "MURDER:\nwith the\nin\n\n";
        noteTexts[1] = "";
        for (int i = 0; i < 4; i++) {
            noteTexts[1] = noteTexts[1] + "Character:\nin\ncard =\nhiding =\n";
        }
        noteTexts[2] = "";
        for (int i = 4; i < 8; i++) {
            noteTexts[2] = noteTexts[2] + "Character: \nin\ncard =\nhiding =\n";
        }
        noteTexts[3] = "Inspector: room =\nhiding =";
        for (int i = 0; i < 4; i++) {
            noteTexts[4 + i] = "Player " + (i + 1) + "...room";
        }
        // Applies the loaded or default soundMode to the canvas.
        setSoundMode(soundMode);
        pendingState = 0;
        // The splash ends in state 3, which switches to pendingState 0. nextState 1 is kept for
        // the next updateState.
        nextState = 1;
        state = -2;
    }

    public static void startMusicState() {
        canvas.startMusic();
    }

    public static void noop() {
    }

    /**
     * Finds, among roomSlots 0..2 (slot 3 holds character 8), the first visible character whose
     * card the current player has not seen, and decodes the card it carries. foundCharacter stays -1
     * when searching is locked or no character qualifies.
     */
    public static void findUnseenCharacter() {
        foundCharacter = -1;
        if (searchLocked == 1) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            int card = roomSlots[i];
            // A candidate must be placed, visible and not yet seen by the current player. When
            // several qualify, slot order decides.
            if (card != -1 && characterState[card][2] == 0 && detectiveState[currentPlayer][4 + card] == 0) {
                foundCharacter = card;
                cardIndex = characterState[foundCharacter][1];
                // Deal code to card: 14..22 give location code - 14, 8..13 give weapon code - 8,
                // and 0..7 give a suspect with cardIndex code + 4. For example, code 17 is
                // location 3 (shown as roomNames[4]) and code 5 gives cardIndex 9.
                if (cardIndex >= 14) {
                    cardIndex -= 14;
                    cardKind = 2;
                } else if (cardIndex >= 8) {
                    cardIndex -= 8;
                    cardKind = 1;
                } else {
                    cardKind = 0;
                    cardIndex += 4;
                }
                break;
            }
        }
    }

    /**
     * Builds the room behind a loading bar. The 352 by 208 image is created and painted only once,
     * while the per-frame overlay list is rebuilt on every call.
     */
    public static void loadRoom(int room) {
        canvas.reset();
        int savedState = state;
        // State -5 makes render draw the title and the bar during repaintNow. The caller's state
        // is restored at the end.
        state = -5;
        boolean drawObjects = true;
        progress = 10;
        canvas.repaintNow();
        // A cached image already holds its baked objects, so only the overlay list is rebuilt
        // below.
        if (roomImages[room] != null) {
            drawObjects = false;
        } else {
            roomImages[room] = canvas.createSprite(roomImages[room], 352, 208);
            canvas.fillSpriteRect(roomImages[room], 0, 0, 352, 208, -16777216);
        }
        progress = 20;
        canvas.repaintNow();
        int objectCount = backgroundData[room][0];
        tileSet = backgroundData[room][1] - 1;
        // Bytes are signed in Java; adding 256 maps -128..-1 to 128..255.
        if (objectCount < 0) {
            objectCount += 256;
        }
        // Progress runs from 67 out of total. For example, 20 objects give total 111, so the bar
        // starts at 100 * 67 / 111 = 60 percent and grows one step per object.
        int total = 66 + objectCount + 25;
        int loaded = 67;
        progress = 100 * loaded / total;
        canvas.repaintNow();
        spriteCount = 0;
        // each object: kind, x (16-bit little endian), y (16-bit little endian), flip
        for (int pos = 2; pos < objectCount * 6; pos += 6) {
            int kind = backgroundData[room][pos];
            if (kind < 0) {
                kind += 256;
            }
            int lowX = backgroundData[room][pos + 1];
            if (lowX < 0) {
                lowX += 256;
            }
            int highX = backgroundData[room][pos + 2];
            if (highX < 0) {
                highX += 256;
            }
            // x is a signed little-endian value: bytes 240 and 255 give 65520, which becomes -16.
            int x = lowX + highX * 256;
            if (x > 32767) {
                x -= 65536;
            }
            int lowY = backgroundData[room][pos + 3];
            if (lowY < 0) {
                lowY += 256;
            }
            int highY = backgroundData[room][pos + 4];
            if (highY < 0) {
                highY += 256;
            }
            int y = lowY + highY * 256;
            if (y > 32767) {
                y -= 65536;
            }
            int flip = backgroundData[room][pos + 5];
            if (flip < 0) {
                flip += 256;
            }
            if (tileSet == 0 && kind == 15) {
                flip = 0;
            }
            // visible 1 bakes the object into the room image. 0 sends it to the overlay list in
            // the else branch below, which tile set 1 only keeps for rooms 2 and 7.
            int visible = 1;
            if (tileSet == 0) {
                if (kind == 12) {
                    visible = 0;
                }
                if (kind == 13 && room == 0 && y > 160) {
                    visible = 0;
                }
            }
            if (room == 4 && kind >= 18 && kind <= 22) {
                visible = 0;
            }
            if (visible == 1) {
                // Kinds above 64 are overlay kinds. In room 2 with tile set 1 they are baked
                // instead, after subtracting 18.
                if (kind > 64) {
                    visible = 0;
                }
                if (tileSet == 1 && room == 2 && kind > 64) {
                    visible = 1;
                    kind -= 18;
                }
            }
            if (visible == 1) {
                // These two kinds are neither baked nor listed, since the overlay branch belongs
                // to the outer test.
                if (room == 8 && kind == 26 || room == 3 && kind == 9) {
                    visible = 0;
                }
                if (visible == 1) {
                    // Tile set 0 numbers kinds from 1, so they are shifted to the 0-based
                    // spriteFrames index.
                    if (tileSet == 0) {
                        kind--;
                    }
                    int frame = kind * 4;
                    // A cached image already contains the baked objects.
                    if (drawObjects) {
                        canvas.blitSprite(tileSheets[tileSet], roomImages[room], spriteFrames[tileSet][frame],
                                spriteFrames[tileSet][frame + 1], spriteFrames[tileSet][frame + 2],
                                spriteFrames[tileSet][frame + 3], x, y, flip);
                    }
                }
            } else if (tileSet != 1 || room == 7 || room == 2) {
                // objects drawn over the characters every frame
                if (tileSet == 0) {
                    kind--;
                }
                // Overlay kinds of 64 and up are mapped back into spriteFrames by a per-set
                // offset: 17 for set 0 (after its decrement), 18 for set 1 and 36 for set 2.
                if (kind >= 64) {
                    if (tileSet == 0) {
                        kind -= 17;
                    } else if (tileSet == 1) {
                        kind -= 18;
                    } else {
                        kind -= 36;
                    }
                }
                spriteIndex[spriteCount] = kind;
                spriteX[spriteCount] = x;
                spriteY[spriteCount] = y;
                spriteFlip[spriteCount] = flip;
                spriteCount++;
            }
            progress = 100 * loaded++ / total;
            canvas.repaintNow();
        }
        // Slide and ambient animation state restart for the new room, and canvas.setBounds gets
        // the room size from roomData.
        scroll = 0;
        scrollState = 0;
        scrollOffset = 0;
        scrollDir = 0;
        prevSelection = 0;
        flapOffset = 0;
        bgIndex = 0;
        canvas.setBounds(0, 0, roomData[room][0], roomData[room][1]);
        drawTick = 0;
        progress = 100;
        canvas.repaintNow();
        state = savedState;
    }

    /**
     * Enters a room (room 0 is the hub) for the current player. Fills roomSlots 0..2 with up to
     * three characters found there, in index order, and slot 3 with character 8. Visible arrivals
     * are recorded as sightings and the other players are positioned. Room graphics are loaded
     * only for a human player.
     */
    public static void setupRoom(int room) {
        selection = 0;
        actionsLocked = 0;
        searchLocked = 0;
        moveDone = 0;
        moveStep = 1;
        screen = 0;
        detectiveState[currentPlayer][0] = 0;
        detectiveState[currentPlayer][1] = 0;
        for (int i = 0; i < 4; i++) {
            roomSlots[i] = -1;
        }
        roomCounts[room] = 0;
        int card = 0;
        int hiddenSlot = 0;
        // One card cursor runs across all four slots, so each slot takes the next character, in
        // index order, found in this room. Reaching 8 >> difficulty jumps to slot 3. Slot 3 only
        // accepts character 8, and before round 5 it skips that character too.
        for (int slot = 0; slot < 4; slot++) {
            while (card <= 8) {
                if (card >= 8 >> difficulty) {
                    slot = 3;
                }
                if (slot == 3) {
                    card = 8;
                    if (rounds < 5) {
                        card++;
                        break;
                    }
                }
                if (characterState[card][0] != room) {
                    card++;
                    continue;
                }
                roomSlots[slot] = card;
                if (card < 8) {
                    roomCounts[room]++;
                }
                // Spot taken from roomData by slot: x, y and transform at 19 + 3 * slot.
                characterPos[card][0] = roomData[room][19 + slot * 3];
                characterPos[card][1] = roomData[room][19 + slot * 3 + 1];
                characterState[card][3] = roomData[room][19 + slot * 3 + 2];
                // Hidden characters get no sighting. Only the last hidden slot is remembered for
                // the swap below.
                if (characterState[card][2] != 0 && card < 8) {
                    hiddenSlot = slot;
                } else {
                    recordSighting(card, room, 0);
                }
                card++;
                break;
            }
        }
        inspectorPresent = 0;
        if (roomSlots[3] == 8) {
            inspectorPresent = 1;
        }
        // The search reveals whoever stands in roomSlots[0], so a hidden character is swapped into
        // slot 0 together with its spot.
        if (hiddenSlot > 0) {
            int first = roomSlots[0];
            int hidden = roomSlots[hiddenSlot];
            int swapX = characterPos[first][0];
            characterPos[first][0] = characterPos[hidden][0];
            characterPos[hidden][0] = swapX;
            int swapY = characterPos[first][1];
            characterPos[first][1] = characterPos[hidden][1];
            characterPos[hidden][1] = swapY;
            int swapSlot = roomSlots[0];
            roomSlots[0] = roomSlots[hiddenSlot];
            roomSlots[hiddenSlot] = swapSlot;
        }
        // Character 8 is placed on the slot 3 spot (roomData 28..30).
        if (inspectorPresent == 1) {
            roomSlots[3] = 8;
            characterPos[8][0] = roomData[room][28];
            characterPos[8][1] = roomData[room][29];
            characterState[8][3] = roomData[room][30];
        }
        selection = 0;
        // Only when a human enters: other players in this room are put on their own slot's spot.
        if (detectiveState[currentPlayer][3] == 0) {
            for (int player = 0; player < playerCount; player++) {
                if (detectiveState[player][2] == room && player != currentPlayer) {
                    detectivePos[player][0] = roomData[room][7 + player * 3];
                    detectivePos[player][1] = roomData[room][7 + player * 3 + 1];
                    detectiveState[player][1] = roomData[room][7 + player * 3 + 2];
                }
            }
            // In the hub the player walks freely (moveStep 0). The start is roomData[0][37..38],
            // or just outside the door of the room left.
            if (room == 0) {
                moveStep = 0;
                for (int i = 0; i < 6; i++) {
                    pathBuf[i] = -1;
                }
                int from = detectiveState[currentPlayer][2];
                startRoom = from;
                targetX = detectivePos[currentPlayer][0] = roomData[0][37];
                targetY = detectivePos[currentPlayer][1] = roomData[0][38];
                if (from > 0) {
                    // place the player outside the door of the room just left
                    switch (roomData[from][6]) {
                        case 0:
                            targetX = roomData[from][2];
                            targetX--;
                            detectivePos[currentPlayer][0] = targetX;
                            targetY = detectivePos[currentPlayer][1] = rowTop;
                            break;
                        case 1:
                            targetX = detectivePos[currentPlayer][0] = roomData[from][2];
                            targetY = roomData[from][5];
                            targetY++;
                            detectivePos[currentPlayer][1] = targetY;
                            break;
                        case 2:
                            targetX = roomData[from][4];
                            targetX++;
                            detectivePos[currentPlayer][0] = targetX;
                            if (from == 4) {
                                targetY = rowTop;
                            } else {
                                targetY = rowBottom;
                            }
                            detectivePos[currentPlayer][1] = targetY;
                            break;
                        case 3:
                            targetX = detectivePos[currentPlayer][0] = roomData[from][2];
                            targetY = roomData[from][3];
                            targetY--;
                            detectivePos[currentPlayer][1] = targetY;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Walking in: the player starts at x 0 on the entry row, and moveStep 1 walks to
                // the entry point, which both waypoints hold.
                System.arraycopy(roomData[room], 37, pathBuf, 0, 2);
                System.arraycopy(roomData[room], 37, pathBuf, 3, 2);
                pathBuf[2] = 0;
                pathBuf[5] = 1;
                detectivePos[currentPlayer][0] = 0;
                targetX = 0;
                targetY = detectivePos[currentPlayer][1] = roomData[room][38];
                // If the slot's recorded room is already this room there is no walk-in. The player
                // is put on a stored point and the path is cleared.
                if (detectiveState[currentPlayer][2] == room) {
                    moveStep = 0;
                    System.arraycopy(roomData[room], pathBuf[3] == -1 ? 39 : 37, detectivePos[currentPlayer], 0, 2);
                    for (int i = 0; i < 6; i++) {
                        pathBuf[i] = -1;
                    }
                }
                // When an unseen card is available, the action bar opens on option 5.
                if (searchLocked == 0) {
                    findUnseenCharacter();
                    if (foundCharacter != -1) {
                        selection = 5;
                    }
                }
            }
        }
        // The room is recorded first. Graphics are loaded only for human players, while
        // currentRoom changes for everyone.
        detectiveState[currentPlayer][2] = room;
        if (detectiveState[currentPlayer][3] == 0) {
            loadRoom(room);
        }
        currentRoom = room;
    }

    /**
     * Loads every image set, stepping progress from 10 to 80 for the bar. setVersionString runs
     * first so that text 218 holds the version before any credits are drawn.
     */
    public static void loadImages() {
        setVersionString();
        progress = 10;
        canvas.repaintNow();
        // playerNames has four entries, one per player slot, so four walk sheets and four search
        // sheets are loaded.
        for (int i = 0; i < playerNames.length; i++) {
            playerSprites[i] = canvas.loadImage(playerSprites[i], "/A/p_" + i);
            searchSprites[i] = canvas.loadImage(searchSprites[i], "/A/p_" + i + "search");
        }
        charSprites = canvas.loadImage(charSprites, "/A/charsprites");
        animParts = canvas.loadImage(animParts, "/BG/animationparts");
        horseAnim = canvas.loadImage(horseAnim, "/BG/horseanimation");
        progress = 20;
        canvas.repaintNow();
        sleeveSprite = canvas.loadImage(sleeveSprite, "/A/Sleeve");
        categorySheets[0] = canvas.loadImage(categorySheets[0], "/A/Characters");
        categorySheets[1] = canvas.loadImage(categorySheets[1], "/A/Weapons");
        categorySheets[2] = canvas.loadImage(categorySheets[2], "/A/Locations");
        progress = 30;
        canvas.repaintNow();
        windowsSheet = canvas.loadImage(windowsSheet, "/HUD/windows");
        tileSheets[0] = canvas.loadImage(tileSheets[0], "/BG/tpage1");
        tileSheets[1] = canvas.loadImage(tileSheets[1], "/BG/tpage2");
        tileSheets[2] = canvas.loadImage(tileSheets[2], "/BG/tpage3");
        progress = 40;
        canvas.repaintNow();
        hudFrames[0] = canvas.loadImage(hudFrames[0], "/HUD/ifone");
        progress = 50;
        canvas.repaintNow();
        // The same font image is loaded three times, twice through loadImageData with colour
        // arguments and once plainly. These are the three fonts that drawGlyph picks by index.
        fontImages[0] = canvas.loadImageData(fontImages[0], "/HUD/font_1", 254, 254, 254, 983735948L);
        fontImages[1] = canvas.loadImage(fontImages[1], "/HUD/font_1");
        fontImages[2] = canvas.loadImageData(fontImages[2], "/HUD/font_1", 255, 0, 0, -346364013L);
        titleImg = canvas.loadImage(titleImg, "/HUD/title");
        titleHeadImg = canvas.loadImage(titleHeadImg, "/HUD/titleheadseperate");
        progress = 80;
        canvas.repaintNow();
        canvas.reset();
    }

    /**
     * Runs in state 3: switches to pendingState (0 after the splash, 1 from startGame) and sets
     * canvas.frameDone. The screen is cleared unless the target is 1.
     */
    public static void switchState() {
        if (pendingState != 1) {
            canvas.fillScreenRect(0, 0, 176, 208, -16777216);
        }
        state = pendingState;
        canvas.frameDone = 1;
    }

    /**
     * resume 1 restores the saved game and redraws its room. Otherwise a new game is dealt and
     * screen 14 opens. Both paths end in state 2 with setSoundMode(1).
     */
    public void initState(int resume) {
        if (resume == 1) {
            screen = -1;
            returnScreen = -1;
            // The sound choice in effect now is kept across loadGame, which would otherwise
            // restore the stored one.
            int savedSound = soundMode;
            loadGame();
            difficulty = 0;
            soundMode = savedSound;
            loadRoom(currentRoom);
            // inspectorPresent is not part of the record, so it is rebuilt from roomSlots.
            if (roomSlots[3] == 8) {
                inspectorPresent = 1;
            }
        } else {
            rounds = 0;
            currentPlayer = 0;
            // Slot 0 is marked computer-controlled, so setupRoom(0) below neither places players
            // nor loads graphics before players are chosen.
            detectiveState[currentPlayer][3] = 1;
            eventCount = 0;
            // the murder solution: suspect, weapon, location
            cardDeal[0] = canvas.abs(nextRandom()) % (8 >> difficulty);
            cardDeal[1] = 8 + canvas.abs(nextRandom()) % (6 >> difficulty);
            cardDeal[2] = 14 + canvas.abs(nextRandom()) % (9 >> difficulty);
            // Difficulty 1 allows exactly 4 + 3 + 4 = 11 codes and difficulty 0 all 23. The loop
            // therefore deals every allowed code exactly once, as a random permutation after the
            // three solution cards, and always finishes.
            int dealt = cardDeal.length;
            if (difficulty == 1) {
                dealt = 11;
            }
            int i = 3;
            while (i < dealt) {
                while (true) {
                    // nextRandom() & 0x1f is 0..31 even for negative values. Codes of 23 and up,
                    // and at difficulty 1 codes outside the reduced ranges, are drawn again.
                    int card = nextRandom() & 0x1f;
                    if (card >= cardDeal.length || difficulty == 1 && (card >= 4 && card < 8 || card >= 11 && card < 14 || card >= 18)) {
                        continue;
                    }
                    int unique = 1;
                    for (int j = 0; j < i; j++) {
                        if (cardDeal[j] == card) {
                            unique = 0;
                            break;
                        }
                    }
                    if (unique == 1) {
                        cardDeal[i] = card;
                        i++;
                        break;
                    }
                }
            }
            for (int k = dealt; k < cardDeal.length; k++) {
                cardDeal[k] = -1;
            }
            // From here cardDeal[1] and cardDeal[2] are 0-based weapon and location indices, which
            // resolveGuess and the solution screens expect.
            cardDeal[1] -= 8;
            cardDeal[2] -= 14;
            characterState[8][0] = canvas.abs(nextRandom()) % 9 + 1;
            characterState[8][2] = 0;
            // Characters 0..(8 >> difficulty) - 1 carry cardDeal[3..], at difficulty 0 the first
            // eight non-solution cards. chooseCharacters deals the rest to players.
            for (int c = 0; c < 8 >> difficulty; c++) {
                characterState[c][1] = cardDeal[c + 3];
                int free;
                int room;
                // free is 3 minus the earlier characters already in the room. A full room is drawn
                // again, so no room holds more than three.
                do {
                    free = 3;
                    room = canvas.abs(nextRandom()) % 9 + 1;
                    for (int j = 0; j < c; j++) {
                        if (characterState[j][0] == room) {
                            free--;
                        }
                    }
                } while (free <= 0);
                characterState[c][0] = room;
                roomCounts[room]++;
                characterState[c][2] = 0;
                // Only a character alone in its room may start hidden, on a coin flip.
                if (free == 3) {
                    characterState[c][2] = canvas.abs(nextRandom()) & 1;
                }
            }
            // Room 99 matches no room, which keeps unused characters out of every room test.
            for (int c = 8 >> difficulty; c < 8; c++) {
                characterState[c][0] = 99;
            }
            characterState[8][0] = canvas.abs(nextRandom()) % 9 + 1;
            if (humanCount == 1) {
                handOverPending = 0;
            } else {
                handOverPending = 1;
            }
            // With a single human (humanCount 1), the first hand-over prompt is skipped.
            greetingPending = 1;
            setupRoom(0);
            moveStep = 0;
            moveDone = 0;
            screen = 14;
            pageIndex = 0;
            selection = 0;
        }
        // Both paths end the same way: the bar is drawn full, music stops and sound-only mode is
        // requested.
        tickCount = 0;
        overlayMode = 0;
        progress = 100;
        canvas.repaintNow();
        canvas.reset();
        state = 2;
        canvas.stopMusic();
        setSoundMode(1);
    }

    public static void silence() {
        canvas.stopMusic();
    }

    /**
     * Menu frame. It advances the random generator, then runs either the pause overlay or the
     * subState handler. Keys 19 and 20 then move selection, which is clamped to 0..optionCount - 1
     * for the next frame.
     */
    public static void updateMenu() {
        nextRandom();
        if (overlayMode == 1 && state == 1) {
            updateMenuPause();
            return;
        }
        if (state != lastSubState) {
            olderSubState = lastSubState;
        }
        lastSubState = subState;
        switch (subState) {
            case 0:
                updateMainMenu();
                break;
            case 1:
            // Both 1 and 7 call startGame, which moves render into state 3.
            case 7:
                subState = 7;
                startGame();
                break;
            case 3:
                updateSoundMenu();
                break;
            case 4:
                updateExitConfirm();
                break;
            case 6:
                updateRules();
                break;
            case 10:
                updateCredits();
                break;
            case 11:
                updateNewGameMenu();
                break;
            case 13:
                updateOverwriteConfirm();
                break;
            default:
                break;
        }
        if (GameCanvas.pressedEdge[19] != 0) {
            selection--;
        }
        if (GameCanvas.pressedEdge[20] != 0) {
            selection++;
        }
        if (selection < 0) {
            selection = 0;
        }
        if (selection == optionCount) {
            selection = optionCount - 1;
        }
    }

    /**
     * Pause menu in the menu state, with one option that closes the overlay.
     */
    public static void updateMenuPause() {
        optionCount = 1;
        selection = 0;
        updatePauseMenu();
    }

    /**
     * Confirmation shown by updateNewGameMenu when a save exists. Option 1 starts a difficulty 0
     * game, while option 0 or back returns to the main menu.
     */
    public static void updateOverwriteConfirm() {
        optionCount = 2;
        drawMenu(13, 116);
        drawText(StringTable.text(22), 2, 112, 1, 0);
        drawText(StringTable.text(24), 2, 172, 1, 0);
        if (GameCanvas.pressedEdge[18] != 0 || GameCanvas.pressedEdge[16] != 0) {
            if (selection == 0) {
                selection = 0;
                subState = 0;
                return;
            }
        }
        if (GameCanvas.pressedEdge[17] == 0) {
            if (GameCanvas.pressedEdge[18] == 0 && GameCanvas.pressedEdge[16] == 0) {
                return;
            }
            if (selection == 1) {
                difficulty = 0;
                selection = 0;
                subState = 1;
            }
            return;
        }
        selection = 0;
        subState = 0;
    }

    /**
     * Options: 0 full game (through the overwrite confirmation when a save exists), 1 reduced
     * game, 2 back. Key 17 also goes back.
     */
    public static void updateNewGameMenu() {
        optionCount = 3;
        drawMenu(19, 104);
        if (GameCanvas.pressedEdge[17] != 0) {
            selection = 0;
            subState = 0;
        }
        if (GameCanvas.pressedEdge[18] == 0 && GameCanvas.pressedEdge[16] == 0) {
            return;
        }
        if (selection == 0) {
            if (hasSave == 0) {
                difficulty = 0;
                subState = 1;
            } else {
                subState = 13;
            }
            selection = 0;
        }
        if (selection == 1) {
            difficulty = 1;
            selection = 0;
            subState = 1;
        }
        if (selection == 2) {
            selection = 0;
            subState = 0;
        }
    }

    /**
     * With a save there are six options starting at text 0, and option 0 continues the game.
     * Without one, five options start at text 1. Indices are offset by hasSave: with a save,
     * option 3 equals hasSave + 2 and opens the rules (subState 6).
     */
    public static void updateMainMenu() {
        optionCount = 5 + hasSave;
        drawMenu(1 - hasSave, 104);
        if (GameCanvas.pressedEdge[17] != 0) {
            selection = 0;
            subState = 4;
        }
        if (GameCanvas.pressedEdge[18] == 0 && GameCanvas.pressedEdge[16] == 0) {
            return;
        }
        if (selection == 0 && hasSave == 1) {
            selection = 0;
            subState = 1;
            continueGame = 1;
        } else if (selection == hasSave) {
            selection = 0;
            subState = 11;
            continueGame = 0;
        } else if (selection == hasSave + 1) {
            subState = 3;
            selection = 0;
        } else if (selection == hasSave + 2) {
            subState = 6;
            selection = 0;
        } else if (selection == hasSave + 3) {
            subState = 10;
            selection = 0;
        } else if (selection == hasSave + 4) {
            subState = 4;
            selection = 0;
        }
    }

    /**
     * State 3 switches to pendingState 1 and sets frameDone. nextState 2 is the state updateState
     * enters later, calling initState with continueGame.
     */
    public static void startGame() {
        pendingState = 1;
        nextState = 2;
        state = 3;
        selection = 0;
    }

    /**
     * The two entries start at text 6 when sound is off and at text 9 otherwise. Option 0 toggles
     * between off and music; option 1 or key 17 returns.
     */
    public static void updateSoundMenu() {
        optionCount = 2;
        int first;
        if (soundMode == 0) {
            first = 6;
        } else {
            first = 9;
        }
        drawMenu(first, 104);
        if (GameCanvas.pressedEdge[18] != 0 || GameCanvas.pressedEdge[16] != 0) {
            if (selection == 0) {
                if (soundMode > 0) {
                    canvas.stopMusic();
                    // With soundMode above 0 this stores 0. From then on setSoundMode ignores its
                    // argument, which is why the other branch sets soundMode directly.
                    setSoundMode(0);
                } else {
                    soundMode = 2;
                    setSoundMode(2);
                    canvas.startMusic();
                }
            }
            if (selection == 1) {
                subState = 0;
                selection = 0;
            }
        }
        if (GameCanvas.pressedEdge[17] != 0) {
            subState = 0;
            selection = 0;
        }
    }

    /**
     * Option 1 calls writeSave(1), which rewrites the stored record with the current soundMode. It
     * then stops music and flags the canvas to exit.
     */
    public static void updateExitConfirm() {
        optionCount = 2;
        drawMenu(13, 116);
        drawText(StringTable.text(12), 2, 112, 1, 0);
        if (GameCanvas.pressedEdge[18] != 0 || GameCanvas.pressedEdge[16] != 0) {
            if (selection == 1) {
                writeSave(1);
                canvas.stopMusic();
                canvas.exiting = 1;
                canvas.frameDone = 1;
            } else {
                subState = 0;
            }
        }
        if (GameCanvas.pressedEdge[17] != 0) {
            subState = 0;
            selection = 0;
        }
    }

    /**
     * Draws page pageIndex of a text block: texts from first + pageIndex * lines, the first
     * centred as a title at titleY and the rest 12 pixels apart from bodyY. Select advances and
     * key 17 jumps past the end. Past the last page it returns 1 and resets pageIndex to 0.
     * Credits use 11 lines from 215, so page 1 starts at text 226.
     */
    public static int drawPages(int first, int lines, int pages, int softKey, int titleY, int bodyY) {
        clearHeader();
        drawBottomBar();
        drawSoftKeyLabel(softKey);
        drawDefaultPanel();
        drawText(StringTable.text(first + pageIndex * lines), 9, titleY, 1, 2);
        for (int line = 1; line < lines; line++) {
            drawText(StringTable.text(first + pageIndex * lines + line), 1, 12 * (line - 1) + bodyY, 1, 1);
        }
        if (pageIndex >= pages) {
            pageIndex = pages - 1;
        }
        // The last page shows hint 9, the others hint 178.
        if (pageIndex == pages - 1) {
            drawHint(9);
        } else {
            drawHint(178);
        }
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        if (isSelectPressed() != 0) {
            pageIndex++;
        }
        if (GameCanvas.pressedEdge[17] != 0) {
            pageIndex = pages;
        }
        if (pageIndex >= pages) {
            pageIndex = 0;
            return 1;
        }
        return 0;
    }

    /**
     * Credits are pages of 11 texts from text 215; on finishing, the main menu returns.
     */
    public static void updateCredits() {
        if (drawPages(215, 11, StringTable.creditsPages, 1, 50, 62) == 1) {
            subState = 0;
            selection = 0;
        }
    }

    /**
     * Rules are pages of 10 texts from text 25, shown beside the default speaker card.
     */
    public static void updateRules() {
        if (drawPages(25, 10, StringTable.rulesPages, 2, 50, 80) == 1) {
            subState = 0;
            selection = 0;
        }
        drawSuspectCard(9, 0);
    }

    /**
     * Picks the help block for the current screen (on the action bar, for the option that was
     * selected) and pages it with drawPages. Block b starts at text 25 + 10b, and maxIndex holds
     * the page count. Action bar option 1 uses block 10, texts 125 to 134. Option 6 and unlisted
     * screens have no help, so the overlay closes at once.
     */
    public static void updateHelp() {
        maxIndex = 1;
        int lines = 10;
        int page = listIndex;
        if (screen == 0) {
            if (pendingSelection == 0) {
                page += 13;
                maxIndex = 2;
            }
            if (pendingSelection == 1) {
                page += 10;
            }
            if (pendingSelection == 2) {
                page += 11;
                maxIndex = 2;
            }
            if (pendingSelection == 3) {
                page += 8;
            }
            if (pendingSelection == 4) {
                page += 15;
            }
            if (pendingSelection == 5) {
                page += 9;
            }
            if (pendingSelection == 6) {
                overlayMode = 0;
                selection = pendingSelection;
                return;
            }
        } else if (screen > 1 && screen < 5) {
            if (accuseStage == 0) {
                page += 11;
            } else {
                page += 13;
            }
            maxIndex = 2;
        } else if (screen > 4 && screen < 8) {
            page += 15;
        } else if (screen == 8) {
            page += 9;
        } else if (screen == 11) {
            page += 6;
            lines = 7;
        } else {
            if (screen != 15 && screen != 16) {
                overlayMode = 0;
                selection = pendingSelection;
                return;
            }
            page += 18;
        }
        // When paging finishes the overlay closes, and the selection and list cursor saved when
        // help opened are restored.
        if (drawPages(25 + page * 10, lines, maxIndex, 1, -20, 80) == 1) {
            overlayMode = 0;
            selection = pendingSelection;
            listIndex = subIndex;
        }
        drawSuspectCard(9, 0);
    }

    /**
     * The pause menu (overlayMode 1, three options), also used with optionCount 1 by
     * updateMenuPause. Option 0 opens the confirmation of updateQuitConfirm and option 1 goes to
     * subState 3. Option 2 or back closes the menu and restores the selection. Music restarts only
     * while an accusation result (screen 9) is showing.
     */
    public static void updatePauseMenu() {
        canvas.stopMusic();
        drawMenu(16, 116);
        drawText(StringTable.text(15), 2, 112, 1, 0);
        if (GameCanvas.pressedEdge[18] != 0 || GameCanvas.pressedEdge[16] != 0
                || optionCount == 1 && GameCanvas.pressedEdge[17] != 0) {
            if (selection == 0) {
                selection = 0;
                overlayMode = 3;
                if (optionCount == 1) {
                    overlayMode = 0;
                }
                setSoundMode(2);
                canvas.startMusic();
                return;
            }
        }
        if (GameCanvas.pressedEdge[18] != 0 || GameCanvas.pressedEdge[16] != 0) {
            if (selection == 1) {
                selection = 0;
                subState = 3;
                overlayMode = 2;
                // Clearing key 18's edge keeps updateSoundMenu, which updateMenu runs in this same
                // frame, from acting on the press.
                GameCanvas.pressedEdge[18] = 0;
                setSoundMode(2);
                canvas.startMusic();
                return;
            }
        }
        if (!((GameCanvas.pressedEdge[18] != 0 || GameCanvas.pressedEdge[16] != 0) && selection == 2)) {
            if (optionCount != 3) {
                return;
            }
            if (GameCanvas.pressedEdge[17] == 0) {
                return;
            }
        }
        selection = pendingSelection;
        overlayMode = 0;
        if (accuseStage > 0 && screen == 9) {
            setSoundMode(2);
            canvas.startMusic();
        } else {
            canvas.stopMusic();
            setSoundMode(1);
        }
    }

    /**
     * Option 0 or key 17 returns to the pause menu. Option 1 saves with writeSave(difficulty) and
     * returns to the main menu. At difficulty 0 this writes the running game as mode 0. At
     * difficulty 1 it calls writeSave(1), which reloads the stored game and writes that back.
     */
    public static void updateQuitConfirm() {
        optionCount = 2;
        drawMenu(13, 116);
        drawText(StringTable.text(22), 2, 112, 1, 0);
        if (difficulty == 1) {
            drawText(StringTable.text(23), 2, 172, 1, 0);
        }
        if (GameCanvas.pressedEdge[18] != 0 || GameCanvas.pressedEdge[16] != 0) {
            if (selection == 0) {
                overlayMode = 1;
                canvas.stopMusic();
                return;
            }
        }
        if (GameCanvas.pressedEdge[17] == 0) {
            if (GameCanvas.pressedEdge[18] == 0 && GameCanvas.pressedEdge[16] == 0) {
                return;
            }
            if (selection == 1) {
                selection = pendingSelection;
                // hasSave is set after writeSave, which sets it to 1 on success. A full-game save
                // leaves 1; otherwise the earlier value is restored.
                int save = hasSave;
                if (difficulty == 0) {
                    save = 1;
                }
                writeSave(difficulty);
                selection = 0;
                subState = 0;
                state = 1;
                GameCanvas.pressedEdge[18] = 0;
                overlayMode = 0;
                hasSave = save;
            }
            return;
        }
        overlayMode = 1;
        canvas.stopMusic();
    }

    /**
     * Draws the title background and optionCount texts from first, 12 pixels apart, with the
     * selected one in font 2, then the soft labels. The main menus (first 0 or 1) use text 5 on
     * the right, every other menu text 7.
     */
    public static void drawMenu(int first, int top) {
        top += 20;
        drawBackground();
        for (int i = 0; i < optionCount; i++) {
            if (i == selection) {
                drawText(StringTable.text(first + i), 8 + canvas.offsetX, i * 12 + top, 1, 2);
            } else {
                drawText(StringTable.text(first + i), 8 + canvas.offsetX, i * 12 + top, 1, 0);
            }
        }
        drawText("SELECT", 0, 208 - 12 - 1, 0, 0);
        if (first != 0 && first != 1) {
            drawTextRight(StringTable.text(7), 176 - 1, 208 - 12 - 1, 0);
            return;
        }
        drawTextRight(StringTable.text(5), 176 - 1, 208 - 12 - 1, 0);
    }

    /**
     * y is 199 for a 208-pixel screen. kind picks label 163, 164 or 165, right-aligned at x 175.
     */
    public static void drawSoftKeyLabel(int kind) {
        int y = 199;
        if (208 == 220) {
            y++;
        }
        if (208 > 220) {
            y += 10;
        }
        if (kind == 2) {
            drawTextRight(StringTable.label(163), 175, y, 1);
        } else if (kind == 1) {
            drawTextRight(StringTable.label(164), 175, y, 1);
        } else {
            drawTextRight(StringTable.label(165), 175, y, 1);
        }
    }

    /**
     * Shows a soft label while a prompt is pending, on screen 15, or when idle on the room view
     * (label 164 on the choose and notes screens).
     */
    public static void drawTurnHint() {
        if ((greetingPending | handOverPending) > 0 && screen < 14) {
            drawSoftKeyLabel(0);
        } else if (screen == 15) {
            drawSoftKeyLabel(1);
        } else if (moveStep == 0 && screen < 14) {
            drawSoftKeyLabel(screen > 1 && screen < 8 ? 1 : 0);
        }
    }

    public static void drawBottomBar() {
        drawFrame(0, 196, 176, 13, 0, 121, 0);
    }

    /**
     * Draws the option strip in the bottom bar: the current selection centred and, while sliding,
     * its neighbours to the right and left, then the bar edges and arrows. Keys 21 and 22 start a
     * slide, and the slide advances each frame. On the action bar (screen 0) disabled options are
     * left out.
     */
    public static void drawList(int first) {
        int count = 0;
        for (int i = 0; i < optionCount; i++) {
            int option = (selection + i) % optionCount;
            if (screen != 0 || isOptionDisabled(option) == 0) {
                menuEntries[count][0] = option;
                menuEntries[count][1] = StringTable.label(first + option).length() * 6;
                count++;
            }
        }
        // The gap in the bar is sized from the widest of the current entry and its two neighbours.
        int widest = menuEntries[0][1];
        if (menuEntries[1][1] > widest) {
            widest = menuEntries[1][1];
        }
        if (menuEntries[count - 1][1] > widest) {
            widest = menuEntries[count - 1][1];
        }
        int halfWidth = widest >> 1;
        // The centred text is placed in a 110-pixel area starting at x 30. A 42-pixel label gives
        // (110 - 42) >> 1 = 34, plus 30, so x 64 when not sliding.
        int x = (110 - menuEntries[0][1] >> 1) + scrollOffset + scroll + 30;
        int shown = count;
        if (scroll == 0) {
            shown = 1;
        }
        for (int i = 0; i < shown; i++) {
            drawText(StringTable.label(first + menuEntries[i][0]), x, 198, 0, i == 0 ? 2 : 1);
            x += menuEntries[i][1] + 10;
        }
        int leftTextX = (110 - menuEntries[0][1] >> 1) + scrollOffset + scroll + 30 - 10;
        if (scroll != 0) {
            for (int i = count - 1; i >= 1 && leftTextX >= 30; leftTextX -= menuEntries[i][1] + 10, i--) {
                drawText(StringTable.label(first + menuEntries[i][0]), leftTextX - menuEntries[i][1], 198, 0, 1);
            }
        }
        int center = 85;
        int right = center + halfWidth;
        int left = center - halfWidth;
        drawFrame(right, 196, 176 - right, 13, 176 - (176 - right), 121, 0);
        drawFrame(0, 196, left, 13, 0, 121, 0);
        drawTurnHint();
        if (scroll == 0 && count > 1) {
            drawLeftButton();
            drawRightButton();
        }
        // Slide state 1 lasts one frame. State 2 moves scroll 15 pixels per frame toward 0, and
        // once it has crossed 0 the pending prevSelection becomes current.
        if (scrollState == 2) {
            scroll += scrollDir * 15;
            if (scroll * -scrollDir <= 0) {
                selection = prevSelection;
                scrollOffset = 0;
                scrollState = 0;
                scroll = 0;
            }
        } else if (scrollState == 1) {
            scrollState++;
        } else {
            if (GameCanvas.pressedEdge[21] == 0 && GameCanvas.pressedEdge[22] == 0) {
                return;
            }
            // Key 22 shifts by half the widths of the current and next entries plus 5. Key 21
            // shifts the other way, using the previous entry held in menuEntries[count - 1].
            scrollState = 1;
            if (GameCanvas.pressedEdge[22] != 0) {
                scrollDir = -1;
                scroll = menuEntries[0][1] + menuEntries[1][1] + 5 >> 1;
            } else {
                scrollDir = 1;
                scroll = -(menuEntries[0][1] + menuEntries[count - 1][1] + 5) >> 1;
            }
            scrollOffset = -scroll;
        }
    }

    /**
     * Hint label centred in the 140 pixels left of the card. On the choose and notes screens the
     * bar and soft label are redrawn first.
     */
    public static void drawHint(int id) {
        if (screen > 1 && screen < 8) {
            drawBottomBar();
            drawTurnHint();
        }
        String hint = StringTable.label(id);
        drawText(hint, 140 - hint.length() * 6 >> 1, 198, 1, 2);
    }

    /**
     * Game-state frame. While an overlay is open, only the overlay runs, through the menu
     * handlers. Otherwise a human turn draws and drives the room view, a computer turn plays out
     * over about 20 frames, and drawScreen runs the current screen, followed by the help and back
     * keys. Only mode 0 does anything.
     */
    public static void handleInput(int mode) {
        int enteredDoor = 0;
        canvas.reset();
        nextRandom();
        if (mode == 0) {
            if (overlayMode > 0) {
                // First frame of an overlay: the selection is saved, pause starts at option 0 and
                // help at option 5.
                if (pendingSelection == -1) {
                    pendingSelection = selection;
                    if (overlayMode == 1) {
                        subState = 99;
                        canvas.stopMusic();
                        selection = 0;
                    }
                    if (overlayMode == 5) {
                        selection = 5;
                        subState = 97;
                    }
                }
                // Overlay 2 keeps subState 3, so updateMenu below runs the sound menu. The other
                // overlays run their own handler and park subState at 98. When the sound menu goes
                // back (subState 0), pause reopens.
                if (overlayMode != 2) {
                    subState = 98;
                    if (overlayMode == 1) {
                        optionCount = 3;
                        updatePauseMenu();
                    } else if (overlayMode == 3) {
                        updateQuitConfirm();
                        // A confirmed quit has moved to the menu state, so nothing else of this
                        // frame may run.
                        if (state == 1) {
                            return;
                        }
                    } else if (overlayMode == 5) {
                        updateHelp();
                    }
                }
                updateMenu();
                if (subState == 0) {
                    overlayMode = 1;
                    canvas.stopMusic();
                }
                return;
            }
            pendingSelection = -1;
        }
        if (mode != 0) {
            return;
        }
        clearHeader();
        if (handOverPending == 0 && greetingPending == 0) {
            // The room view is only for humans; computer turns skip to the block below.
            if (detectiveState[currentPlayer][3] == 0) {
                if (screen == 13) {
                    // debug view of the hidden game state
                    if (GameCanvas.pressedEdge[20] != 0) {
                        listIndex++;
                        subIndex = 0;
                    }
                    if (GameCanvas.pressedEdge[19] != 0) {
                        listIndex--;
                        subIndex = 0;
                    }
                    if (listIndex < 0) {
                        // listIndex wraps over pages 0..3 + playerCount, and subIndex over the
                        // three categories.
                        listIndex = 3 + playerCount;
                    }
                    if (listIndex > 3 + playerCount) {
                        listIndex = 0;
                    }
                    if (GameCanvas.pressedEdge[22] != 0) {
                        subIndex++;
                    }
                    if (GameCanvas.pressedEdge[21] != 0) {
                        subIndex--;
                    }
                    if (subIndex < 0) {
                        subIndex = 2;
                    }
                    if (subIndex > 2) {
                        subIndex = 0;
                    }
                    if (listIndex == 0) {
                        drawText(suspectNames[cardDeal[0]], 50, 10, 0, 1);
                        drawText(weaponNames[cardDeal[1]], 58, 22, 0, 1);
                        drawText(roomNames[cardDeal[2] + 1], 28, 34, 0, 1);
                    } else if (listIndex == 1) {
                        int y = 10;
                        for (int c = 0; c < 4; c++) {
                            drawText(suspectNames[c], 76, y, 0, 1);
                            drawText(roomNames[characterState[c][0]], 28, 12 + y, 0, 1);
                            int card = characterState[c][1];
                            // Deal codes of 8 and up skip two labels to reach the weapon and
                            // location names: label 33 + code + 2, so code 14 gives label 49.
                            if (card >= 8) {
                                card += 2;
                            }
                            drawText(StringTable.label(33 + card), 52, 24 + y, 0, 1);
                            drawText(StringTable.label(166 + characterState[c][2]), 64, 34 + y, 0, 1);
                            y += 48;
                        }
                    } else if (listIndex == 2) {
                        int y = 10;
                        for (int c = 4; c < 8 >> difficulty; c++) {
                            drawText(suspectNames[c], 76, y, 0, 1);
                            drawText(roomNames[characterState[c][0]], 28, 12 + y, 0, 1);
                            int card = characterState[c][1];
                            if (card >= 8) {
                                card += 2;
                            }
                            drawText(StringTable.label(33 + card), 52, 24 + y, 0, 1);
                            drawText(StringTable.label(166 + characterState[c][2]), 64, 34 + y, 0, 1);
                            y += 48;
                        }
                    } else if (listIndex != 3) {
                        for (int player = 0; player < playerCount; player++) {
                            if (listIndex == 4 + player) {
                                drawText(roomNames[detectiveState[player][2]], 124, 10, 0, 1);
                                int y = 34;
                                if (subIndex == 0) {
                                    drawText("Suspects eliminated: ", 10, y, 0, 1);
                                    y += 12;
                                    for (int s = 0; s < 8 >> difficulty; s++) {
                                        if (suspectMarks[player][s] > 0) {
                                            drawText(suspectNames[s], 10, y, 0, 1);
                                            y += 12;
                                        }
                                    }
                                } else if (subIndex == 1) {
                                    drawText("Weapons eliminated: ", 10, y, 0, 1);
                                    y += 12;
                                    for (int w = 0; w < 6 >> difficulty; w++) {
                                        if (weaponMarks[player][w] > 0) {
                                            drawText(weaponNames[w], 10, y, 0, 1);
                                            y += 12;
                                        }
                                    }
                                } else if (subIndex == 2) {
                                    drawText("Locations eliminated: ", 10, y, 0, 1);
                                    y += 12;
                                    for (int r = 0; r < 9 >> difficulty; r++) {
                                        if (roomMarks[player][r] > 0) {
                                            drawText(roomNames[r + 1], 10, y, 0, 1);
                                            y += 12;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        drawText(roomNames[characterState[8][0]], 112, 10, 0, 1);
                        drawText(StringTable.label(166 + characterState[8][2]), 64, 22, 0, 1);
                    }
                    drawText(noteTexts[listIndex], 10, 10, 0, 1);
                    if (GameCanvas.pressedEdge[14] != 0) {
                        selection = 0;
                        listIndex = 0;
                        screen = 5;
                    }
                    return;
                }
                // Unread events take over the screen before anything else.
                if (eventCursor < eventCount) {
                    screen = 11;
                }
                // Screens that are drawn over the room view.
                if (screen < 2 || screen == 8 || screen > 9 && screen < 14 || screen == 19) {
                    moveResult = 1;
                    // moveResult starts at 1 (idle), and any movement this frame lowers it to 0.
                    int searchStart = 5;
                    // moveStep 5..19 plays the 15 search frames, with searchFrames indexed by
                    // moveStep - 5. On the frame moveStep reaches 20, the character in
                    // roomSlots[0] is revealed if hidden.
                    if (moveStep >= searchStart && moveStep < searchStart + searchFrames.length) {
                        // search animation
                        moveResult = 2;
                        detectiveState[currentPlayer][0] = moveStep - searchStart;
                        moveStep++;
                        if (moveStep == searchStart + searchFrames.length) {
                            int card = roomSlots[0];
                            if (card != -1 && characterState[card][2] == 1) {
                                characterState[card][2] = 0;
                                moveStep = 0;
                                detectiveState[currentPlayer][1] = 0;
                                screen = 0;
                                if (searchLocked == 0) {
                                    findUnseenCharacter();
                                    if (foundCharacter != -1) {
                                        screen = 0;
                                        selection = 5;
                                    }
                                }
                                recordSighting(card, currentRoom, 0);
                                addSearchEvent(card);
                                screen = 11;
                            }
                        }
                    }
                    // Reaching 21 means the search revealed nobody. One event of type 174 is
                    // queued unless the events screen is already set.
                    if (moveStep == 21) {
                        moveStep = 0;
                        detectiveState[currentPlayer][1] = 0;
                        if (screen != 11) {
                            addSearchEvent(-1);
                        }
                        screen = 11;
                    }
                    if (moveResult != 2) {
                        if (moveStep > 0) {
                            // scripted walk towards the target point
                            moveResult = 0;
                            // Scripted walking moves 4 pixels per axis per frame and snaps when
                            // within 4: x 10 heading for 19 goes to 14, 18, then 19. Frames cycle
                            // 1..6.
                            detectiveState[currentPlayer][0]++;
                            if (detectiveState[currentPlayer][0] > 6) {
                                detectiveState[currentPlayer][0] = 1;
                            }
                            int dx = targetX - detectivePos[currentPlayer][0];
                            if (dx > 4) {
                                detectivePos[currentPlayer][0] += 4;
                            } else if (dx < -4) {
                                detectivePos[currentPlayer][0] -= 4;
                            } else {
                                detectivePos[currentPlayer][0] = targetX;
                            }
                            int dy = targetY - detectivePos[currentPlayer][1];
                            if (dy > 4) {
                                detectivePos[currentPlayer][1] += 4;
                            } else if (dy < -4) {
                                detectivePos[currentPlayer][1] -= 4;
                            } else {
                                detectivePos[currentPlayer][1] = targetY;
                                if (detectivePos[currentPlayer][0] == targetX) {
                                    // Arrived with no waypoint left; what happens next depends on
                                    // moveStep.
                                    if (pathBuf[0] < 0 && pathBuf[3] < 0) {
                                        // Search preparation: the player first walks vertically to
                                        // the row of the second point (or the entry row), then a
                                        // horizontal leg to the search spot's x and a vertical leg
                                        // to its y are queued. The moveStep++ at the end makes
                                        // this 4, and arriving at 4 starts the animation at 5.
                                        if (moveStep == 3) {
                                            int exitX = roomData[currentRoom][31];
                                            int exitY = roomData[currentRoom][32];
                                            int doorY = roomData[currentRoom][40];
                                            if (doorY == -1) {
                                                doorY = roomData[currentRoom][38];
                                            }
                                            if (doorY < targetY) {
                                                detectiveState[currentPlayer][1] = 1;
                                            } else {
                                                detectiveState[currentPlayer][1] = 3;
                                            }
                                            targetY = doorY;
                                            pathBuf[0] = exitX;
                                            pathBuf[1] = targetY;
                                            if (exitX < targetX) {
                                                pathBuf[2] = 2;
                                            } else {
                                                pathBuf[2] = 0;
                                            }
                                            pathBuf[3] = pathBuf[0];
                                            pathBuf[4] = exitY;
                                            if (exitY < targetY) {
                                                pathBuf[5] = 1;
                                            } else {
                                                pathBuf[5] = 3;
                                            }
                                        }
                                        // Leaving: after the waypoints, the player walks left to x
                                        // 0 and then returns to the hub.
                                        if (moveStep == 2) {
                                            if (targetX > 0) {
                                                targetX = 0;
                                                detectiveState[currentPlayer][1] = 2;
                                            } else {
                                                moveStep = 0;
                                                detectiveState[currentPlayer][1] = 0;
                                                setupRoom(0);
                                                moveDone = 0;
                                            }
                                        } else if (moveStep == 1) {
                                            moveStep = 0;
                                            detectiveState[currentPlayer][1] = 0;
                                        } else {
                                            moveStep++;
                                        }
                                    } else {
                                        // At a waypoint the next one is taken and the player faces
                                        // it: left when its x is smaller, else up or down by y,
                                        // else right.
                                        if (pathBuf[0] == -1) {
                                            for (int k = 0; k < 3; k++) {
                                                pathBuf[k] = pathBuf[k + 3];
                                                pathBuf[k + 3] = -1;
                                            }
                                        }
                                        targetX = pathBuf[0];
                                        targetY = pathBuf[1];
                                        if (targetX < detectivePos[currentPlayer][0]) {
                                            detectiveState[currentPlayer][1] = 2;
                                        } else if (targetY < detectivePos[currentPlayer][1]) {
                                            detectiveState[currentPlayer][1] = 1;
                                        } else if (targetY > detectivePos[currentPlayer][1]) {
                                            detectiveState[currentPlayer][1] = 3;
                                        } else {
                                            detectiveState[currentPlayer][1] = 0;
                                        }
                                        for (int k = 0; k < 3; k++) {
                                            pathBuf[k] = -1;
                                        }
                                    }
                                }
                            }
                        } else if (currentRoom == 0 && screen == 0 && detectiveState[currentPlayer][3] == 0) {
                            // free walking in the hub
                            int px = detectivePos[currentPlayer][0];
                            int py = detectivePos[currentPlayer][1];
                            // enteredDoor records whether the player stood in a door rectangle
                            // before this frame's step, so the door sound below plays only on
                            // stepping in.
                            for (int r = 1; r < 10; r++) {
                                if (px >= roomData[r][2] && px <= roomData[r][4] && py >= roomData[r][3] && py <= roomData[r][5]) {
                                    enteredDoor = 1;
                                    break;
                                }
                            }
                            // Walking reads lastKeys and stays inside the hub outline: right while
                            // below rightX; left while above leftX, or above cornerX on the lower
                            // rows; up while above rowTop, except in the left corner of the lower
                            // rows; down while above rowBottom.
                            if (GameCanvas.lastKeys[22] != 0) {
                                if (detectivePos[currentPlayer][0] < rightX) {
                                    moveResult = 0;
                                    detectiveState[currentPlayer][0]++;
                                    if (detectiveState[currentPlayer][0] > 6) {
                                        detectiveState[currentPlayer][0] = 1;
                                    }
                                    detectivePos[currentPlayer][0] += 4;
                                }
                                detectiveState[currentPlayer][1] = 0;
                            } else if (GameCanvas.lastKeys[21] != 0) {
                                if (detectivePos[currentPlayer][0] > leftX
                                        || detectivePos[currentPlayer][0] > cornerX && detectivePos[currentPlayer][1] > rowMiddle) {
                                    moveResult = 0;
                                    detectiveState[currentPlayer][0]++;
                                    if (detectiveState[currentPlayer][0] > 6) {
                                        detectiveState[currentPlayer][0] = 1;
                                    }
                                    detectivePos[currentPlayer][0] -= 4;
                                }
                                detectiveState[currentPlayer][1] = 2;
                            } else if (GameCanvas.lastKeys[19] != 0) {
                                if ((detectivePos[currentPlayer][1] < rowMiddle || detectivePos[currentPlayer][0] > leftX)
                                        && detectivePos[currentPlayer][1] > rowTop) {
                                    moveResult = 0;
                                    detectiveState[currentPlayer][0]++;
                                    if (detectiveState[currentPlayer][0] > 6) {
                                        detectiveState[currentPlayer][0] = 0;
                                    }
                                    detectivePos[currentPlayer][1] -= 4;
                                }
                                detectiveState[currentPlayer][1] = 1;
                            } else if (GameCanvas.lastKeys[20] != 0) {
                                if (detectivePos[currentPlayer][1] < rowBottom) {
                                    moveResult = 0;
                                    detectiveState[currentPlayer][0]++;
                                    if (detectiveState[currentPlayer][0] > 6) {
                                        detectiveState[currentPlayer][0] = 0;
                                    }
                                    detectivePos[currentPlayer][1] += 4;
                                }
                                detectiveState[currentPlayer][1] = 3;
                            }
                        }
                    }
                    if (moveResult == 1) {
                        detectiveState[currentPlayer][0] = 0;
                    }
                    // The camera is set first, then the cached room image, the ambient animation
                    // and the figures in y order are drawn.
                    canvas.updateCamera(detectivePos[currentPlayer][0], detectivePos[currentPlayer][1], 1);
                    canvas.drawSpriteAt(roomImages[currentRoom], 0, 0);
                    drawTick++;
                    // per-room ambient animations
                    switch (currentRoom) {
                        case 1: {
                            // Triangle waves: swayX goes 0..334..0 and is scaled by 25486 / 65536,
                            // so at 334 the offset is 334 * 25486 >> 16 = 129. swayY peaks at 102,
                            // giving 39.
                            int swayX = drawTick % 668;
                            if (swayX >= 334) {
                                swayX = 668 - swayX;
                            }
                            int swayY = drawTick % 204;
                            if (swayY >= 102) {
                                swayY = 204 - swayY;
                            }
                            canvas.drawSpriteWorld(animParts, 45 + (swayX * 25486 >> 16), 170 + (swayY * 25486 >> 16), 21, 18, 0, 0, 0);
                            break;
                        }
                        case 2: {
                            // Three 93-pixel strips scroll right with a period of 176 + 93 - 40 =
                            // 229 ticks, entering at x -53. The middle strip runs at half speed
                            // and the bottom one is 50 ticks ahead.
                            int lane1 = drawTick % (176 + 93 - 40);
                            int lane2 = drawTick % ((176 + 93 - 40) * 2);
                            int lane3 = (drawTick + 50) % (176 + 93 - 40);
                            canvas.drawSpriteWorld(animParts, lane1 + 40 - 93, 0, 93, 18, 0, 18, 0);
                            canvas.drawSpriteWorld(animParts, lane2 / 2 + 40 - 93, 18, 93, 18, 0, 18, 0);
                            canvas.drawSpriteWorld(animParts, lane3 + 40 - 93, 36, 93, 18, 0, 18, 0);
                            break;
                        }
                        case 3: {
                            // Every 128 ticks the piece switches between 22 and 23 pixels wide,
                            // and the horse sprite's x follows as 31 or 32. In the second half of
                            // each 16-tick cycle a second frame shows, with flapOffset re-rolled
                            // to 0..3 every 4 ticks.
                            int phase = drawTick & 0xff;
                            int width = 16;
                            if (phase >= 128) {
                                width = 17;
                            }
                            canvas.drawSpriteWorld(tileSheets[2], 17, 108, 23 + (width - 17), 28, 78 + (17 - width), 0, 0);
                            width += 15;
                            int frame = drawTick & 0xf;
                            if (frame >= 8 && frame < 16) {
                                if ((frame & 3) == 0) {
                                    flapOffset = canvas.abs(nextRandom()) % 4;
                                }
                                canvas.drawSpriteWorld(horseAnim, width, 132, 6, 4, 6, 0, 0);
                                canvas.drawSpriteWorld(tileSheets[2], width + flapOffset, 137, 2, 1, 30, 19, 0);
                                break;
                            }
                            canvas.drawSpriteWorld(horseAnim, width, 132, 6, 4, 0, 0, 0);
                            break;
                        }
                        case 4:
                            // Every 5 ticks, overlay sprites of kinds 17..21 are nudged by the
                            // next (dy, dx) step of one animFrames table: set 0 moves entries 4
                            // and 6, set 1 moves entries 7 and 8. The offsets add up rather than
                            // reset.
                            if (drawTick % 5 == 0) {
                                for (int s = 0; s < spriteCount; s++) {
                                    if (spriteIndex[s] >= 17 && spriteIndex[s] <= 21) {
                                        int set = drawTick % 10 / 5;
                                        if ((s == 4 || s == 6) && set == 0 || (s == 7 || s == 8) && set == 1) {
                                            int step = drawTick / 10 % (animFrames[set].length >> 1) << 1;
                                            spriteY[s] += animFrames[set][step];
                                            spriteX[s] += animFrames[set][step + 1];
                                        }
                                    }
                                }
                            }
                            break;
                        case 5:
                        case 9:
                            for (int bird = 0; bird < 3; bird++) {
                                // Each bird advances one route point per tick. When its cycle
                                // restarts, a random start point is picked and its x becomes
                                // routeBase, so the flight begins at x 0. Points past the end wrap
                                // around and add the route's last x so the path stays continuous.
                                int step = drawTick % (routeData[bird].length >> 1);
                                if (step == 0) {
                                    routeOffset[bird] = canvas.abs(nextRandom()) % (routeData[bird].length >> 1);
                                    routeBase[bird] = routeData[bird][routeOffset[bird] << 1];
                                }
                                int point = step + routeOffset[bird];
                                int x;
                                if (point >= routeData[bird].length >> 1) {
                                    point -= routeData[bird].length >> 1;
                                    x = routeData[bird][point << 1] + routeData[bird][routeData[bird].length - 2] - routeBase[bird];
                                } else {
                                    x = routeData[bird][point << 1] - routeBase[bird];
                                }
                                int index = point << 1;
                                for (int copy = 0; copy < 1; copy++) {
                                    int drawX = copy * (176 >> 2) + x;
                                    if (drawX >= 176) {
                                        drawX -= 176;
                                    }
                                    if (drawX >= 20 || currentRoom > 0) {
                                        canvas.drawSpriteWorld(animParts, drawX, 140 - routeData[bird][index + 1], 6, 6,
                                                routeFrames[bird][0], routeFrames[bird][1], 0);
                                    }
                                }
                            }
                            break;
                        case 6: {
                            // One point per tick along the current list, switching to the next
                            // list after a full pass.
                            int step = drawTick % (wobbleData[bgIndex].length >> 1);
                            if (step == 0) {
                                bgIndex = (bgIndex + 1) % wobbleData.length;
                            }
                            int y = wobbleData[bgIndex][(step << 1) + 1];
                            int x = wobbleData[bgIndex][step << 1];
                            canvas.fillScreenRect(x, y, 1, 2, -16777216);
                            break;
                        }
                        case 7:
                            canvas.drawSpriteWorld(tileSheets[1], orbitPos[(drawTick & 0xf) << 1],
                                    orbitPos[((drawTick & 0xf) << 1) + 1], 4, 4, 96, 38, 0);
                            break;
                        case 8: {
                            int frame = 104;
                            // Draws entry 26 of spriteFrames[2] (104 / 4), the kind loadRoom
                            // leaves out of room 8, moved by animData's eight (dx, dy) pairs, one
                            // pair every 3 ticks.
                            int step = drawTick / 3 & 7;
                            canvas.drawSpriteWorld(tileSheets[2], 176 - 83 + animData[step << 1], 151 + animData[(step << 1) + 1],
                                    spriteFrames[2][frame + 2], spriteFrames[2][frame + 3], spriteFrames[2][frame],
                                    spriteFrames[2][frame + 1], 0);
                            break;
                        }
                        default:
                            break;
                    }
                    // characters behind the current player
                    for (int p = 0; p < playerCount; p++) {
                        // Painter's order by y: figures standing higher than the current player
                        // (smaller y) are drawn first, then the player, then the rest, then the
                        // overlay objects. Each player carries a seat badge.
                        if (p != currentPlayer && eliminated[p] == 0 && detectiveState[p][2] == currentRoom
                                && detectivePos[p][1] < detectivePos[currentPlayer][1]) {
                            canvas.drawSpriteWorld(playerSprites[p], detectivePos[p][0], detectivePos[p][1], 25, 44, 0, 0, detectiveState[p][1]);
                            // Badge source is 65 + 13 * (seat & 1), 92 + 11 * (seat >> 1), a 2 by
                            // 2 grid; seat 3 uses (78, 103).
                            drawPanel(detectivePos[p][0] + 6, detectivePos[p][1] - 10, 12, 10, 65 + 13 * (playerSeat[p] & 1),
                                    92 + 11 * (playerSeat[p] >> 1), 0);
                        }
                    }
                    for (int s = 0; s < 4; s++) {
                        int card = roomSlots[s];
                        if (card != -1 && characterState[card][2] == 0 && characterPos[card][1] < detectivePos[currentPlayer][1]) {
                            // charSprites holds five characters per row, 50 pixels apart and 44
                            // high; character 7 uses (100, 44).
                            canvas.drawSpriteWorld(charSprites, characterPos[card][0], characterPos[card][1], 25, 44, card % 5 * 25 * 2,
                                    card / 5 * 44, characterState[card][3]);
                        }
                    }
                    if (moveResult < 2) {
                        // Rows of the walk sheet: 0 sideways (facing 2 is mirrored through facing
                        // >> 1), 44 up, 88 down. Columns are 25 pixels per frame.
                        switch (detectiveState[currentPlayer][1]) {
                            case 0:
                            case 2:
                                canvas.drawSpriteWorld(playerSprites[currentPlayer], detectivePos[currentPlayer][0], detectivePos[currentPlayer][1],
                                        25, 44, 25 * detectiveState[currentPlayer][0], 0, detectiveState[currentPlayer][1] >> 1);
                                break;
                            case 1:
                                canvas.drawSpriteWorld(playerSprites[currentPlayer], detectivePos[currentPlayer][0], detectivePos[currentPlayer][1],
                                        25, 44, 25 * detectiveState[currentPlayer][0], 44, 0);
                                break;
                            case 3:
                                canvas.drawSpriteWorld(playerSprites[currentPlayer], detectivePos[currentPlayer][0], detectivePos[currentPlayer][1],
                                        25, 44, 25 * detectiveState[currentPlayer][0], 88, 0);
                                break;
                            default:
                                break;
                        }
                    } else {
                        int frame = searchFrames[detectiveState[currentPlayer][0]];
                        if (frame == 0) {
                            canvas.drawSpriteWorld(playerSprites[currentPlayer], detectivePos[currentPlayer][0], detectivePos[currentPlayer][1],
                                    25, 44, 0, 44, 0);
                        } else {
                            frame--;
                            canvas.drawSpriteWorld(searchSprites[currentPlayer], detectivePos[currentPlayer][0], detectivePos[currentPlayer][1],
                                    25, 44, 25 * frame, 0, 0);
                        }
                    }
                    drawPanel(detectivePos[currentPlayer][0] + 6, detectivePos[currentPlayer][1] - 10, 12, 10,
                            65 + 13 * (playerSeat[currentPlayer] & 1), 92 + 11 * (playerSeat[currentPlayer] >> 1), 0);
                    // characters in front of the current player
                    for (int p = 0; p < playerCount; p++) {
                        if (p != currentPlayer && eliminated[p] == 0 && detectiveState[p][2] == currentRoom
                                && detectivePos[p][1] >= detectivePos[currentPlayer][1]) {
                            canvas.drawSpriteWorld(playerSprites[p], detectivePos[p][0], detectivePos[p][1], 25, 44, 0, 0, detectiveState[p][1]);
                            drawPanel(detectivePos[p][0] + 6, detectivePos[p][1] - 10, 12, 10, 65 + 13 * (playerSeat[p] & 1),
                                    92 + 11 * (playerSeat[p] >> 1), 0);
                        }
                    }
                    for (int s = 0; s < 4; s++) {
                        int card = roomSlots[s];
                        if (card != -1 && characterState[card][2] == 0 && characterPos[card][1] >= detectivePos[currentPlayer][1]) {
                            canvas.drawSpriteWorld(charSprites, characterPos[card][0], characterPos[card][1], 25, 44, card % 5 * 25 * 2,
                                    card / 5 * 44, characterState[card][3]);
                        }
                    }
                    for (int s = 0; s < spriteCount; s++) {
                        int frame = spriteIndex[s] * 4;
                        canvas.drawSpriteWorld(tileSheets[tileSet], spriteX[s], spriteY[s], spriteFrames[tileSet][frame + 2],
                                spriteFrames[tileSet][frame + 3], spriteFrames[tileSet][frame], spriteFrames[tileSet][frame + 1],
                                spriteFlip[s]);
                    }
                    // Inside a door rectangle the door sound plays on stepping in. Facing the door
                    // shows the enter prompt, and key 13 enters; facing away shows the room name.
                    // The room just left shows its own message and cannot be re-entered.
                    if (currentRoom == 0) {
                        int px = detectivePos[currentPlayer][0];
                        int py = detectivePos[currentPlayer][1];
                        for (int r = 1; r < 10; r++) {
                            if (px >= roomData[r][2] && px <= roomData[r][4] && py >= roomData[r][3] && py <= roomData[r][5]) {
                                if (enteredDoor == 0 && r != startRoom) {
                                    canvas.playSound(r - 1);
                                }
                                if (detectiveState[currentPlayer][1] == roomData[r][6]) {
                                    if (r == startRoom) {
                                        drawSpeech3(StringTable.label(188), StringTable.label(189), StringTable.label(190));
                                        break;
                                    }
                                    drawSpeech3(roomNames[r], StringTable.label(74), null);
                                    if (GameCanvas.pressedEdge[13] != 0) {
                                        setupRoom(r);
                                        return;
                                    }
                                    break;
                                }
                                drawSpeech(roomNames[r]);
                                break;
                            }
                        }
                    }
                    drawPlayerCards(0);
                }
            }
            // At frame 15 the computer looks at its room, possibly moves and marks cards, then
            // suggests, accuses or searches. A bar fills over 20 frames, and nextTurn follows
            // above 20.
            if (detectiveState[currentPlayer][3] == 1) {
                // computer controlled player
                if (screen == 9) {
                    showResult();
                    if (accuseStage != 0 || state != 2) {
                        return;
                    }
                    drawPlayerCards(0);
                    drawSpeech(StringTable.label(76 + currentPlayer));
                } else {
                    waitFrames++;
                    if (waitFrames == 15) {
                        findUnseenCharacter();
                        if (foundCharacter == -1) {
                            // Target room, in order: (1) the room of a visible, unseen character
                            // where any player stands, the last such in index order; (2) if no
                            // scanned category has two unknowns, character 8's room when a player
                            // is there; (3) the first unmarked location other than the current
                            // room; (4) a random room.
                            int target = -1;
                            for (int c = 0; c < 8 >> difficulty; c++) {
                                if (detectiveState[currentPlayer][4 + c] == 0 && characterState[c][2] == 0) {
                                    for (int p = 0; p < playerCount; p++) {
                                        if (detectiveState[p][2] == characterState[c][0]) {
                                            target = characterState[c][0];
                                        }
                                    }
                                }
                            }
                            if (target == -1) {
                                target = 0;
                                for (int s = 0; s < 8; s++) {
                                    if (suspectMarks[currentPlayer][s] == 0) {
                                        target++;
                                    }
                                    if (target >= 2) {
                                        target = -1;
                                        break;
                                    }
                                }
                                if (target != -1) {
                                    target = 0;
                                    for (int w = 0; w < 6; w++) {
                                        if (weaponMarks[currentPlayer][w] == 0) {
                                            target++;
                                        }
                                        if (target >= 2) {
                                            target = -1;
                                            break;
                                        }
                                    }
                                }
                                if (target != -1) {
                                    target = 0;
                                    for (int r = 0; r < 9; r++) {
                                        if (roomMarks[currentPlayer][r] == 0) {
                                            target++;
                                        }
                                        if (target >= 2) {
                                            target = -1;
                                            break;
                                        }
                                    }
                                }
                                if (target != -1) {
                                    target = -1;
                                    for (int p = 0; p < playerCount; p++) {
                                        if (detectiveState[p][2] == characterState[8][0]) {
                                            target = characterState[8][0];
                                        }
                                    }
                                }
                            }
                            if (target == -1) {
                                for (int r = 0; r < 9; r++) {
                                    if (roomMarks[currentPlayer][r] == 0 && detectiveState[currentPlayer][2] != r + 1) {
                                        target = r + 1;
                                        break;
                                    }
                                }
                            }
                            if (target == -1) {
                                target = canvas.abs(nextRandom()) % 9 + 1;
                            }
                            setupRoom(target);
                            // After moving, every unseen card in the new room is marked at once.
                            while (true) {
                                findUnseenCharacter();
                                if (foundCharacter == -1) {
                                    break;
                                }
                                markCardSeen(currentPlayer);
                            }
                        } else {
                            markCardSeen(currentPlayer);
                        }
                        if (actionsLocked == 0) {
                            // An accusation (accuseStage 1) needs character 8 in the room and at
                            // most one unknown per category. guess takes the first unknown of each
                            // category, and with two or more unknown locations the current room is
                            // named instead.
                            accuseStage = inspectorPresent == 1 ? 1 : 0;
                            int unknownSuspects = 0;
                            guess[0] = guess[1] = 0;
                            guess[2] = currentRoom - 1;
                            for (int s = 0; s < 8 >> difficulty; s++) {
                                if (suspectMarks[currentPlayer][s] == 0) {
                                    if (unknownSuspects == 0) {
                                        guess[0] = s;
                                    }
                                    if (++unknownSuspects >= 2) {
                                        accuseStage = 0;
                                    }
                                }
                            }
                            int unknownWeapons = 0;
                            for (int w = 0; w < 6 >> difficulty; w++) {
                                if (weaponMarks[currentPlayer][w] == 0) {
                                    if (unknownWeapons == 0) {
                                        guess[1] = w;
                                    }
                                    if (++unknownWeapons >= 2) {
                                        accuseStage = 0;
                                    }
                                }
                            }
                            int unknownRooms = 0;
                            for (int r = 0; r < 9 >> difficulty; r++) {
                                if (roomMarks[currentPlayer][r] == 0) {
                                    if (unknownRooms == 0) {
                                        guess[2] = r;
                                    }
                                    if (++unknownRooms >= 2) {
                                        accuseStage = 0;
                                        guess[2] = currentRoom - 1;
                                    }
                                }
                            }
                            // decision 1 resolves the guess, as an accusation or, once every
                            // character's card is seen, as a suggestion. decision 2 instead
                            // uncovers a hidden character in slot 0.
                            int decision = 1;
                            if (accuseStage == 0) {
                                for (int c = 0; c < 8 >> difficulty; c++) {
                                    if (detectiveState[currentPlayer][4 + c] == 0) {
                                        decision = 2;
                                    }
                                }
                            }
                            if (decision == 1) {
                                int wasAccusing = accuseStage;
                                resolveGuess();
                                screen = 9;
                                if (guess[4] == -1 && wasAccusing == 0) {
                                    // nobody could disprove: the suggestion is the answer
                                    if (suspectMarks[currentPlayer][guess[0]] == 0) {
                                        for (int s = 0; s < 8; s++) {
                                            if (s != guess[0] && suspectMarks[currentPlayer][s] == 0) {
                                                suspectMarks[currentPlayer][s] = 1;
                                            }
                                        }
                                        suspectMarks[currentPlayer][guess[0]] = 0;
                                    }
                                    if (weaponMarks[currentPlayer][guess[1]] == 0) {
                                        for (int w = 0; w < 6; w++) {
                                            if (w != guess[1] && weaponMarks[currentPlayer][w] == 0) {
                                                weaponMarks[currentPlayer][w] = 1;
                                            }
                                        }
                                        weaponMarks[currentPlayer][guess[1]] = 0;
                                    }
                                    if (roomMarks[currentPlayer][guess[2]] == 0) {
                                        for (int r = 0; r < 9; r++) {
                                            if (r != guess[2] && roomMarks[currentPlayer][r] == 0) {
                                                roomMarks[currentPlayer][r] = 1;
                                            }
                                        }
                                        roomMarks[currentPlayer][guess[2]] = 0;
                                    }
                                }
                            } else if (decision == 2) {
                                int card = roomSlots[0];
                                if (card != -1 && characterState[card][2] == 1) {
                                    characterState[card][2] = 0;
                                    recordSighting(card, currentRoom, 0);
                                }
                            }
                        }
                    }
                    drawPlayerCards(0);
                    drawSpeech(StringTable.label(76 + currentPlayer));
                }
                if (accuseStage == 0 || screen != 9) {
                    // Progress bar of the computer turn; frame 10 draws 88 pixels.
                    canvas.fillScreenRect(0, 208 - 8, waitFrames * 176 / 20, 8, -16711936);
                }
                if (waitFrames > 20) {
                    nextTurn();
                }
                return;
            }
        }
        drawScreen();
        // On these screens, when no prompt is pending and the player is not moving, the help label
        // shows and key 16 opens overlay 5. subIndex keeps listIndex for the return.
        if (screen == 0 || screen > 1 && screen < 9 || screen == 11 || screen == 15 || screen == 16) {
            drawFrame(0, 197, 29, 13, 147, 138, 0);
            if ((handOverPending == 0 && greetingPending == 0 || screen > 14) && moveStep == 0) {
                if (screen != 0 || selection != 6) {
                    drawText(StringTable.label(177), 1, 198, 0, 1);
                }
                if (GameCanvas.pressedEdge[16] != 0) {
                    overlayMode = 5;
                    subIndex = listIndex;
                    listIndex = 0;
                    pendingSelection = -1;
                }
            }
        }
        // Key 17: while moving, and on other screens below 14, it opens pause. On 14 it skips to
        // the action bar, and on the choose and notes screens it returns to returnScreen.
        if (GameCanvas.pressedEdge[17] != 0) {
            overlayMode = 0;
            if (moveStep > 0) {
                overlayMode = 1;
            } else if (screen == 14) {
                screen = 0;
            } else if (screen < 14) {
                if (screen > 1 && screen < 8) {
                    screen = returnScreen;
                } else {
                    overlayMode = 1;
                }
            }
            if (overlayMode == 0) {
                selection = 0;
            }
            if (overlayMode == 1) {
                pendingSelection = -1;
            }
        }
    }

    /**
     * Category 0 cards sit in one row (players 0..3, then characters at index + 4). Weapons and
     * locations wrap every three, so location 7 is column 1, row 2, source (40, 120).
     */
    public static void drawCardImage(int category, int index, int x, int y) {
        int column;
        int row;
        if (category == 0) {
            column = index;
            row = 0;
        } else {
            column = index % 3;
            row = index / 3;
        }
        canvas.drawSpriteFlipped(categorySheets[category], x, y, 40, 60, column * 40, row * 60, 0);
    }

    /**
     * Mode 1 draws the current player's card at (68, 85) for results. Otherwise the card goes at
     * the top left, with the name box below it.
     */
    public static void drawPlayerCards(int mode) {
        int x;
        int y;
        if (mode == 1) {
            x = 68;
            y = 85;
        } else {
            x = 0;
            y = 0;
            drawBox(x, 60, playerNames[currentPlayer].length() * 6 + 4, 20);
            drawText(playerNames[currentPlayer], x + 4 - 1, 65, 0, 1);
        }
        drawCardImage(0, currentPlayer, x, y);
    }

    /**
     * The card index is suspect + 4 in the character sheet, so 9 uses column 13. Mode 1 draws at
     * (68, 125). Otherwise the card goes at the top right, with the name box right-aligned below
     * it on screens below 15.
     */
    public static void drawSuspectCard(int suspect, int mode) {
        int x;
        int y;
        if (mode == 1) {
            x = 68;
            y = 125;
        } else {
            if (screen < 15) {
                int width = suspectNames[suspect].length() * 6 + 4;
                drawBox(176 - width, 60, width, 20);
                drawText(suspectNames[suspect], 176 + 4 - 1 - width, 65, 0, 1);
            }
            x = 136;
            y = 0;
        }
        drawCardImage(0, suspect + 4, x, y);
    }

    /**
     * Speech box left of the card at x 136. The text width, measured from 0, plus 4 sets the box
     * width: a 60-pixel line gives a box from 72 to 136. The card is 8 for accusation results and
     * 9 elsewhere, except on screens that draw their own character card.
     */
    public static void drawSpeech(String text) {
        textAnchor = 136;
        int width = drawTextRun(text, 0, 0, 1, null, 1);
        width += 4;
        drawFrame(textAnchor - width, 5, width, 53, 0, 0, 0);
        if (screen == 9 && accuseStage > 0) {
            drawSuspectCard(8, 0);
        } else if (screen != 10 && screen != 8 && screen != 11 && (screen != 0 || selection != 5) || greetingPending == 1 || handOverPending == 1) {
            drawSuspectCard(9, 0);
        }
        drawTextRight(text, textAnchor - 1, 8, 1);
    }

    /**
     * Like drawSpeech with up to three blocks. The box takes the widest block, and each block
     * starts 12 pixels below the last line of the previous one.
     */
    public static void drawSpeech3(String first, String second, String third) {
        textAnchor = 176 - 40;
        int width = drawTextRun(first, 0, 0, 1, null, 1);
        int secondWidth = drawTextRun(second, 0, 0, 1, null, 1);
        if (secondWidth > width) {
            width = secondWidth;
        }
        if (third != null) {
            int thirdWidth = drawTextRun(third, 0, 0, 1, null, 1);
            if (thirdWidth > width) {
                width = thirdWidth;
            }
        }
        width += 4;
        drawFrame(textAnchor - width, 5, width, 53, 0, 0, 0);
        if (screen != 11) {
            if (screen == 9 && accuseStage > 0) {
                drawSuspectCard(8, 0);
            } else if (screen != 10 && screen != 8 && (screen != 0 || selection != 5) || greetingPending == 1 || handOverPending == 1) {
                drawSuspectCard(9, 0);
            }
        }
        int firstBottom = drawTextRight(first, textAnchor - 1, 8, 1);
        int secondBottom = drawTextRight(second, textAnchor - 1, firstBottom + 12, 1);
        if (third != null) {
            drawTextRight(third, textAnchor - 1, secondBottom + 12, 1);
        }
    }

    /**
     * A bar of width - 5 from sheet x 0, then a 5-pixel end cap from x 95.
     */
    public static void drawBox(int x, int y, int width, int height) {
        drawFrame(x, y, width - 5, height, 0, 136, 0);
        drawFrame(x + width - 5, y, 5, height, 95, 136, 0);
    }

    /**
     * Top and bottom edges are two 82-pixel halves, and each row adds 17 pixels of side pieces.
     * drawDefaultPanel's 8 rows from 48 put the bottom edge at 48 + 136 = 184.
     */
    public static void drawFrameBox(int top, int rows) {
        for (int side = 0; side < 2; side++) {
            drawFrame(6 + 82 * side, top, 82, 5, 49 * side, 54, 0);
            drawFrame(6 + 82 * side, top + 17 * rows, 82, 5, 49 * side, 86, 0);
        }
        int y = top + 5;
        for (int row = 0; row < rows; row++) {
            drawFrame(6, y, 5, 17, 0, 59, 0);
            drawFrame(165, y, 5, 17, 126, 59, 0);
            y += 17;
        }
    }

    public static void drawDefaultPanel() {
        drawFrameBox(48, 8);
    }

    /**
     * When the log holds 50 entries, new events are dropped. Character events (param 0..9) last
     * playerCount views, others one.
     */
    public static void addEvent(int type, int param, int flag) {
        if (eventCount >= 50) {
            return;
        }
        eventTypes[eventCount] = type;
        if (param <= 9 && param >= 0) {
            eventTimers[eventCount] = playerCount;
        } else {
            eventTimers[eventCount] = 1;
        }
        eventParams[eventCount] = param;
        eventFlags[eventCount] = flag;
        eventCount++;
    }

    /**
     * Shifts later entries down one place, so a caller must not advance its index after a removal.
     */
    public static void removeEvent(int index) {
        for (int i = index + 1; i < eventCount; i++) {
            eventTypes[i - 1] = eventTypes[i];
            eventTimers[i - 1] = eventTimers[i];
            eventParams[i - 1] = eventParams[i];
            eventFlags[i - 1] = eventFlags[i];
        }
        eventCount--;
    }

    /**
     * Removes every event about param except those of type 171, checking the same index again
     * after each removal.
     */
    public static void clearEventsFor(int param) {
        int i = 0;
        while (i < eventCount) {
            if (eventParams[i] == param) {
                if (eventTypes[i] == 171) {
                    i++;
                    continue;
                }
                removeEvent(i);
                continue;
            }
            i++;
        }
    }

    /**
     * Queues the search outcome (174 for nothing, otherwise 153 + card) and points the cursor at
     * it so the events screen starts there.
     */
    public static void addSearchEvent(int card) {
        if (card == -1) {
            addEvent(174, -1, 1);
        } else {
            addEvent(153 + card, -1, 1);
        }
        eventCursor = eventCount - 1;
    }

    /**
     * Character 8 is only logged after round 5. Older events about the character are dropped, so
     * only its latest move is shown. The type is 121 + room, so room 3 gives 124.
     */
    public static void recordSighting(int card, int room, int flag) {
        if (rounds > 5 || card != 8) {
            clearEventsFor(card);
            addEvent(122 + room - 1, card, flag);
        }
    }

    /**
     * Leave events use type 130 + room.
     */
    public static void recordLeave(int card, int room) {
        if (rounds > 5 || card != 8) {
            clearEventsFor(card);
            addEvent(131 + room - 1, card, 1);
        }
    }

    /**
     * Keys 19 and 20 move the list cursor, clamped to 0..maxIndex.
     */
    public static void moveListCursor() {
        if (GameCanvas.pressedEdge[19] != 0) {
            listIndex--;
        }
        if (GameCanvas.pressedEdge[20] != 0) {
            listIndex++;
        }
        if (listIndex < 0) {
            listIndex = 0;
        }
        if (listIndex > maxIndex) {
            listIndex = maxIndex;
        }
    }

    /**
     * A white 13-pixel strip, with the gradient tiled every 16 pixels below it.
     */
    public static void clearHeader() {
        canvas.fillScreenRect(0, 0, 176, 13, -1);
        for (int x = 0; x < 176; x += 16) {
            canvas.drawSpriteSimple(gradient, x, 13);
        }
    }

    /**
     * Select is key 18 or key 8; the result is their bitwise or.
     */
    public static int isSelectPressed() {
        return GameCanvas.pressedEdge[18] | GameCanvas.pressedEdge[8];
    }

    /**
     * Draws the bottom bar, then the pending prompts or the current screen's handler. On the
     * choose screens, keys 21 and 22 move the selection, and the change is held back until
     * drawList's slide ends.
     */
    public static void drawScreen() {
        drawBottomBar();
        drawTurnHint();
        if (screen == 14) {
            showRulesIntro();
            return;
        }
        if (screen == 15) {
            choosePlayers();
            return;
        }
        if (screen == 16) {
            chooseCharacters();
            return;
        }
        if (handOverPending == 1) {
            // The prompt of label 84 + seat must be confirmed before the greeting of labels 80 +
            // seat and 88 + slot.
            drawSpeech(StringTable.label(84 + playerSeat[currentPlayer]));
            drawHint(9);
            if (isSelectPressed() != 0) {
                handOverPending = 0;
            }
            return;
        }
        if (greetingPending == 1) {
            drawSpeech3(StringTable.label(80 + playerSeat[currentPlayer]), StringTable.label(88 + currentPlayer), null);
            drawPlayerCards(0);
            drawHint(9);
            if (isSelectPressed() != 0) {
                greetingPending = 0;
            }
            return;
        }
        if (screen == 0) {
            updateActionBar();
        } else if (screen == 1) {
            startSearch();
        } else if (screen == 5) {
            showSuspectNotes();
        } else if (screen == 6) {
            showWeaponNotes();
        } else if (screen == 7) {
            showLocationNotes();
        } else if (screen == 11) {
            showEvents();
        } else if (screen == 9) {
            showResult();
        } else if (screen == 10) {
            showFoundCard();
        } else if (screen == 12) {
            slideCard();
        } else if (screen == 19) {
            showBlocked();
        } else if (screen == 8) {
            confirmQuestion();
        } else {
            if (screen == 2) {
                chooseSuspect();
            } else if (screen == 3) {
                chooseWeapon();
            } else if (screen == 4) {
                chooseLocation();
            }
            // The selection must not change while a slide is running.
            if (scrollState > 1) {
                return;
            }
            prevSelection = selection;
            if (GameCanvas.pressedEdge[21] != 0) {
                selection--;
            }
            if (GameCanvas.pressedEdge[22] != 0) {
                selection++;
            }
            if (selection >= optionCount) {
                selection = 0;
            }
            if (selection < 0) {
                selection = optionCount - 1;
            }
            if (selection != prevSelection) {
                // keep the old selection until the scroll animation finishes
                int previous = prevSelection;
                prevSelection = selection;
                selection = previous;
            }
        }
    }

    public static int isCurrentOptionDisabled() {
        return isOptionDisabled(selection);
    }

    /**
     * Action bar options 0..6. In the hub only option 4 is allowed. Option 0 needs character 8 in
     * the room. Options 0..3 are blocked once actionsLocked is set, and 5 needs a found card.
     */
    public static int isOptionDisabled(int option) {
        if (currentRoom == 0 && option != 4) {
            return 1;
        }
        if (option == 0 && (inspectorPresent == 0 || actionsLocked == 1)) {
            return 1;
        }
        if (option == 1 && actionsLocked == 1) {
            return 1;
        }
        if (option == 2 && actionsLocked == 1) {
            return 1;
        }
        // A blocked option 3 also sets moveDone, which unlocks option 6.
        if (option == 3 && (moveDone == 1 || actionsLocked == 1 || searchLocked == 1)) {
            moveDone = 1;
            return 1;
        }
        if (option == 5 && foundCharacter == -1) {
            return 1;
        }
        if (option == 6 && moveDone == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Ends the turn: counts the round, queues character 8's arrival at round 5, flags events for
     * display, then finds the next active slot. For that slot it checks for game over, moves
     * characters and puts the player in the hub.
     */
    public static void nextTurn() {
        if (rounds < 20) {
            rounds++;
        }
        if (rounds == 5) {
            addEvent(171, 8, 0);
        }
        drawTick = 0;
        handOverPending = 1;
        greetingPending = 1;
        // Every event with param up to 9 is flagged, including search events (param -1).
        for (int e = 0; e < eventCount; e++) {
            if (eventParams[e] <= 9) {
                eventFlags[e] = 1;
            }
        }
        int passed = 0;
        // Earlier marks of 2 go back to 1 and the finishing slot becomes 1, so only slots still at
        // 0 can play next.
        for (int p = 0; p < 4; p++) {
            if (turnMarks[p] > 0) {
                turnMarks[p] = 1;
            }
        }
        turnMarks[currentPlayer] = 1;
        int previous = currentPlayer;
        while (true) {
            currentPlayer++;
            if (currentPlayer >= 4) {
                currentPlayer = 0;
            }
            if (turnMarks[currentPlayer] == 0) {
                if (eliminated[currentPlayer] == 0) {
                    if (currentPlayer != previous) {
                        // Computers skip both prompts, and each of their turns also ages every
                        // event.
                        if (detectiveState[currentPlayer][3] == 1) {
                            handOverPending = 0;
                            greetingPending = 0;
                            for (int e = 0; e < eventCount; e++) {
                                eventTimers[e]--;
                            }
                        }
                        int active = 0;
                        waitFrames = 0;
                        // Counts active slots, and in waitFrames the computer slots among them;
                        // waitFrames goes back to 0 before the computer turn uses it.
                        for (int p = 0; p < playerCount; p++) {
                            if (eliminated[p] == 0) {
                                active++;
                                if (detectiveState[p][3] == 1) {
                                    waitFrames++;
                                }
                            }
                        }
                        // With one active slot left, or no active human, the game is over (stage
                        // 4) and the result screen shows.
                        if (active == 1) {
                            screen = 9;
                            accuseStage = 4;
                            timer = 0;
                            handOverPending = 0;
                            greetingPending = 0;
                            guess[3] = -2;
                            return;
                        }
                        if (waitFrames >= active) {
                            screen = 9;
                            accuseStage = 4;
                            timer = 0;
                            guess[3] = -2;
                            return;
                        }
                        // With one human left, no hand-over prompt is needed.
                        if (active - waitFrames <= 1) {
                            handOverPending = 0;
                        }
                        waitFrames = 0;
                        // characters wander to neighbouring rooms
                        for (int c = 0; c <= 8; c++) {
                            // At difficulty 1 the loop jumps from 4 to 8, so only characters 0..3
                            // and 8 move.
                            if (difficulty == 1 && c >= 4) {
                                c = 8;
                            }
                            int room = characterState[c][0];
                            // Move choice: canvas.abs of nextRandom() mod 4, with 3 folded into 2.
                            // That gives the previous room 1 time in 4, staying 1 in 4 and the
                            // next room 1 in 2. Rooms wrap within 1..9.
                            int step = canvas.abs(nextRandom()) % 4;
                            if (step == 3) {
                                step = 2;
                            }
                            int newRoom = room + step - 1;
                            if (newRoom <= 0) {
                                newRoom = 9;
                            }
                            if (newRoom > 9) {
                                newRoom = 1;
                            }
                            if (step != 1 && roomCounts[newRoom] < 3) {
                                int leftCard = -1;
                                int leftRoom = -1;
                                // Only the first active player in the old room matters: a visible
                                // character leaving there is logged.
                                for (int p = 0; p < playerCount; p++) {
                                    if (eliminated[p] != 0 || detectiveState[p][2] != room) {
                                        continue;
                                    }
                                    if (characterState[c][2] == 0) {
                                        recordLeave(c, room);
                                        leftCard = c;
                                        leftRoom = room;
                                    }
                                    break;
                                }
                                // The counts hold characters 0..7, as setupRoom counts them, whether
                                // or not a player sees the move.
                                if (c < 8) {
                                    roomCounts[room]--;
                                    roomCounts[newRoom]++;
                                }
                                int seen = 0;
                                // A character arriving where an active player stands is logged and
                                // made visible.
                                for (int p = 0; p < playerCount; p++) {
                                    if (eliminated[p] != 0 || detectiveState[p][2] != newRoom) {
                                        continue;
                                    }
                                    recordSighting(c, newRoom, 1);
                                    characterState[c][2] = 0;
                                    seen = 1;
                                    break;
                                }
                                characterState[c][0] = newRoom;
                                // An arrival nobody sees: character 8 stays visible, and others
                                // hide unless a hidden character is already there. Its events are
                                // cleared, which also removes the leave event just added, so that
                                // event is queued again.
                                if (seen == 0) {
                                    int hidden = 1;
                                    if (c != 8) {
                                        for (int other = 0; other < 8 >> difficulty; other++) {
                                            if (characterState[other][0] == newRoom && characterState[other][2] == 1) {
                                                hidden = 0;
                                                break;
                                            }
                                        }
                                    } else {
                                        hidden = 0;
                                    }
                                    characterState[c][2] = hidden;
                                    clearEventsFor(c);
                                    if (leftCard >= 0) {
                                        recordLeave(leftCard, leftRoom);
                                    }
                                }
                            }
                        }
                        // Puts the new player in the hub. moveDone is 1 so option 6 is available
                        // at once.
                        setupRoom(0);
                        moveDone = 1;
                        eventCursor = 0;
                        for (int e = 0; e < eventCount; e++) {
                            // Events whose param >> 4 equals slot + 1 are flagged for this player.
                            if (eventParams[e] >> 4 == currentPlayer + 1) {
                                eventFlags[e] = 1;
                            }
                        }
                        return;
                    }
                } else {
                    // An eliminated slot is passed over, but its turn still ages events and drops
                    // those that reach 0.
                    turnMarks[currentPlayer] = 1;
                    int e = 0;
                    while (e < eventCount) {
                        eventTimers[e]--;
                        if (eventTimers[e] <= 0) {
                            removeEvent(e);
                            continue;
                        }
                        e++;
                    }
                }
            }
            if (turnMarks[currentPlayer] == 1) {
                turnMarks[currentPlayer] = 2;
                passed++;
            }
            // Reaching the slot before seat 0's slot clears all marks and starts a new round;
            // seatOrder[0] + 3 & 3 is slot 1 when seatOrder[0] is 2. Counting four passes does the
            // same.
            if (currentPlayer == (seatOrder[0] + 3 & 3)) {
                passed = 4;
            }
            if (passed >= 4) {
                for (int p = 0; p < 4; p++) {
                    turnMarks[p] = 0;
                }
            }
        }
    }

    /**
     * Every entry becomes -1, so the choose screens resolve only once guess[0..2] are all set.
     */
    public static void clearGuess() {
        for (int i = 0; i < 5; i++) {
            guess[i] = -1;
        }
    }

    /**
     * Action bar: options 0..6 in a sliding strip, with only option 4, the notes, in the hub.
     * Select dispatches, keys 21 and 22 skip disabled options, and key 17 opens pause.
     */
    public static void updateActionBar() {
        returnScreen = 0;
        optionCount = 7;
        if (GameCanvas.pressedEdge[17] != 0) {
            overlayMode = 1;
            canvas.stopMusic();
        }
        if (moveStep > 0) {
            return;
        }
        if (currentRoom == 0) {
            selection = 4;
            drawHint(selection);
        } else {
            // Moves past disabled options before drawing.
            while (isCurrentOptionDisabled() == 1) {
                selection++;
            }
            drawList(0);
        }
        if (scrollState > 1) {
            return;
        }
        if (selection == 5) {
            drawSuspectCard(foundCharacter, 0);
            drawSpeech(StringTable.label(145 + foundCharacter));
        }
        if (isSelectPressed() != 0 && scrollState == 0) {
            if (selection == 0) {
                accuseStage = 1;
                clearGuess();
                selection = 0;
                screen = 2;
                listIndex = 0;
            }
            if (selection == 1) {
                screen = 1;
            }
            if (selection == 2) {
                // Suggestions in rooms beyond 9 >> difficulty go to the blocked screen; at
                // difficulty 1 that is rooms 5..9. Otherwise the location is fixed to the current
                // room.
                if (currentRoom > 9 >> difficulty) {
                    screen = 19;
                } else {
                    clearGuess();
                    guess[2] = currentRoom - 1;
                    selection = 0;
                    screen = 2;
                    listIndex = 0;
                    accuseStage = 0;
                }
            }
            if (selection == 3) {
                // Leaving: the waypoints are the second point, then the entry point. The walk
                // starts with a vertical step to the second point's row, or to the entry row when
                // there is none.
                moveStep = 2;
                for (int i = 0; i < 2; i++) {
                    pathBuf[i + 3] = roomData[currentRoom][37 + i];
                    pathBuf[i] = roomData[currentRoom][37 + i + 2];
                }
                pathBuf[2] = 0;
                pathBuf[5] = 3;
                targetX = detectivePos[currentPlayer][0];
                targetY = roomData[currentRoom][40];
                if (targetY < 0) {
                    targetY = roomData[currentRoom][38];
                }
            }
            if (selection == 4) {
                selection = 0;
                screen = 5;
                listIndex = 0;
            }
            if (selection == 5) {
                screen = 8;
                selection = 0;
            }
            if (selection == 6) {
                nextTurn();
            }
        }
        prevSelection = selection;
        if (currentRoom != 0) {
            if (GameCanvas.pressedEdge[21] != 0) {
                do {
                    selection--;
                } while (isCurrentOptionDisabled() == 1);
            }
            if (GameCanvas.pressedEdge[22] != 0) {
                do {
                    selection++;
                } while (isCurrentOptionDisabled() == 1);
            }
        }
        if (selection >= optionCount) {
            selection = 0;
        }
        if (selection < 0) {
            selection = optionCount - 1;
        }
        if (selection != prevSelection) {
            int previous = prevSelection;
            prevSelection = selection;
            selection = previous;
        }
    }

    /**
     * Shown when no suggestion is allowed in this room.
     */
    public static void showBlocked() {
        optionCount = 1;
        drawHint(9);
        drawSpeech(StringTable.label(175));
        if (isSelectPressed() != 0) {
            screen = 0;
        }
    }

    /**
     * moveStep 3 makes the walk code build a path to the search spot and then play the search
     * animation. actionsLocked blocks further actions this turn.
     */
    public static void startSearch() {
        selection = 0;
        screen = 0;
        moveStep = 3;
        actionsLocked = 1;
        // The target is the current position and both waypoints are empty, so the next walk frame
        // takes the moveStep 3 branch.
        targetX = detectivePos[currentPlayer][0];
        targetY = detectivePos[currentPlayer][1];
        pathBuf[0] = pathBuf[3] = -1;
    }

    public static void resolveGuess() {
        guess[3] = guess[4] = -1;
        // guess[0..2] hold the 0-based suspect, weapon and location and are compared with the
        // rebased solution. guess[3] gets the first wrong category. accuseStage 3 means right and
        // 2 means wrong. timer 100 drives the reveal sequence in showResult.
        if (accuseStage == 1) {
            // accusation: compare with the solution
            accuseStage = 3;
            for (int i = 0; i < 3; i++) {
                if (guess[i] != cardDeal[i]) {
                    accuseStage = 2;
                    guess[3] = i;
                    break;
                }
            }
            timer = 100;
            setSoundMode(2);
            canvas.startMusic();
            return;
        }
        timer = 0;
        // suggestion: find another player holding one of the named cards
        for (int p = 0; p < playerCount; p++) {
            // A suggestion asks the players in index order and checks each for the suspect, then
            // the weapon, then the location. The first card held (mark p + 9) is shown, and the
            // current player stores the same owner mark. guess[4] stays -1 when nobody holds any
            // of them.
            if (p != currentPlayer) {
                int owner = p + 8 + 1;
                if (suspectMarks[p][guess[0]] == owner) {
                    guess[3] = 0;
                    guess[4] = owner;
                    suspectMarks[currentPlayer][guess[0]] = owner;
                    break;
                }
                if (weaponMarks[p][guess[1]] == owner) {
                    guess[3] = 1;
                    guess[4] = owner;
                    weaponMarks[currentPlayer][guess[1]] = owner;
                    break;
                }
                if (roomMarks[p][guess[2]] == owner) {
                    guess[3] = 2;
                    guess[4] = owner;
                    roomMarks[currentPlayer][guess[2]] = owner;
                    break;
                }
            }
        }
    }

    /**
     * Choosing fills this list's guess entry; once all three are set, the suggestion or accusation
     * is made at once.
     */
    public static void chooseSuspect() {
        // Bar options from label 96: 0 picks the highlighted suspect, 1 opens the notes with
        // returnScreen 2, and 2 and 3 switch to the weapon and location lists.
        optionCount = 4;
        returnScreen = 0;
        maxIndex = (8 >> difficulty) - 1;
        drawText(StringTable.label(22), 176 >> 1, 0, 1, 1);
        moveListCursor();
        for (int s = 0; s < 8 >> difficulty; s++) {
            int y = 22 + 13 * s;
            drawFrame(10, y, 13, 13, 1, 92, 0);
            if (s == guess[0]) {
                drawFrame(13, y + 3, 7, 7, 38, 92, 0);
            }
            if (listIndex == s) {
                drawText(suspectNames[s], 50, y + 1, 0, 2);
            } else {
                drawText(suspectNames[s], 50, y + 1, 0, 1);
            }
        }
        drawCardImage(0, listIndex + 4, 10, 133);
        drawList(96);
        if (scrollState > 0) {
            return;
        }
        if (isSelectPressed() != 0) {
            if (selection == 0) {
                guess[0] = listIndex;
                if (guess[1] >= 0 && guess[2] >= 0) {
                    screen = 9;
                    actionsLocked = 1;
                    resolveGuess();
                }
            }
            if (selection == 1) {
                selection = 0;
                returnScreen = 2;
                screen = 5;
                listIndex = 0;
            }
            if (selection == 2) {
                selection = 0;
                screen = 3;
                listIndex = 0;
            }
            if (selection == 3) {
                selection = 0;
                screen = 4;
                listIndex = 0;
            }
        }
    }

    /**
     * Like chooseSuspect, with bar labels from 100 and returnScreen 3 for the notes.
     */
    public static void chooseWeapon() {
        optionCount = 4;
        returnScreen = 0;
        maxIndex = (6 >> difficulty) - 1;
        drawText(StringTable.label(23), 176 >> 1, 0, 1, 1);
        moveListCursor();
        for (int w = 0; w < 6 >> difficulty; w++) {
            int y = 22 + 13 * w;
            drawFrame(10, y, 13, 13, 1, 92, 0);
            if (w == guess[1]) {
                drawFrame(13, y + 3, 7, 7, 38, 92, 0);
            }
            if (listIndex == w) {
                drawText(weaponNames[w], 50, y + 1, 0, 2);
            } else {
                drawText(weaponNames[w], 50, y + 1, 0, 1);
            }
        }
        drawCardImage(1, listIndex, 10, 133);
        drawList(100);
        if (scrollState > 0) {
            return;
        }
        if (isSelectPressed() != 0) {
            if (selection == 0) {
                guess[1] = listIndex;
                if (guess[0] >= 0 && guess[2] >= 0) {
                    screen = 9;
                    actionsLocked = 1;
                    resolveGuess();
                }
            }
            if (selection == 1) {
                selection = 0;
                returnScreen = 3;
                screen = 5;
                listIndex = 0;
            }
            if (selection == 2) {
                selection = 0;
                screen = 2;
                listIndex = 0;
            }
            if (selection == 3) {
                selection = 0;
                screen = 4;
                listIndex = 0;
            }
        }
    }

    public static void chooseLocation() {
        optionCount = 4;
        returnScreen = 0;
        maxIndex = (9 >> difficulty) - 1;
        drawText(StringTable.label(24), 176 >> 1, 0, 1, 1);
        // In a suggestion the cursor stays fixed on the current room; only accusations move it.
        if (accuseStage > 0) {
            moveListCursor();
        } else {
            listIndex = currentRoom - 1;
        }
        for (int r = 0; r < 9 >> difficulty; r++) {
            int y = 12 + 13 * r;
            drawFrame(10, y, 13, 13, 1, 92, 0);
            if (r == guess[2]) {
                drawFrame(13, y + 3, 7, 7, 38, 92, 0);
            }
            if (listIndex == r) {
                drawText(roomNames[r + 1], 50, y + 1, 0, 2);
            } else {
                drawText(roomNames[r + 1], 50, y + 1, 0, 1);
            }
        }
        drawCardImage(2, listIndex, 10, 133);
        drawList(104);
        if (scrollState > 0) {
            return;
        }
        if (isSelectPressed() != 0) {
            if (selection == 0) {
                guess[2] = listIndex;
                if (guess[0] >= 0 && guess[1] >= 0) {
                    screen = 9;
                    actionsLocked = 1;
                    resolveGuess();
                }
            }
            if (selection == 1) {
                selection = 0;
                returnScreen = 4;
                screen = 5;
                listIndex = 0;
            }
            if (selection == 2) {
                selection = 0;
                screen = 3;
                listIndex = 0;
            }
            if (selection == 3) {
                selection = 0;
                screen = 2;
                listIndex = 0;
            }
        }
    }

    /**
     * Both arrows use the same source, and transform 1 mirrors the left one.
     */
    public static void drawLeftButton() {
        drawFrame(30, 198, 10, 10, 100, 140, 1);
    }

    public static void drawRightButton() {
        drawFrame(130, 198, 10, 10, 100, 140, 0);
    }

    /**
     * Left and right switch between the three notes pages.
     */
    public static void switchPage(int leftScreen, int rightScreen) {
        if (GameCanvas.pressedEdge[21] != 0) {
            selection = 0;
            screen = leftScreen;
            listIndex = 0;
        }
        if (GameCanvas.pressedEdge[22] != 0) {
            selection = 0;
            screen = rightScreen;
            listIndex = 0;
        }
    }

    /**
     * Each row shows the seen tick (detectiveState[4 + s]) and the mark: held marks 9..12 appear
     * as the holder's seat name in font 2, others as markNames[mark - 1]. Below the list, label 95
     * marks the player's own card; otherwise the hint names the source.
     */
    public static void showSuspectNotes() {
        maxIndex = (8 >> difficulty) - 1;
        moveListCursor();
        for (int s = 0; s < 8 >> difficulty; s++) {
            int y = 22 + 13 * s;
            drawFrame(26, y, 22, 13, 15, 92, 0);
            drawFrame(10, y, 13, 13, 1, 92, 0);
            if (detectiveState[currentPlayer][4 + s] > 0) {
                drawFrame(8, y + 3, 17, 10, 47, 92, 0);
            }
            int mark = suspectMarks[currentPlayer][s];
            if (mark > 8) {
                // mark % 9 turns 9..12 into the holder's slot; 11 gives slot 2.
                drawText(markNames[8 + playerSeat[mark % 9]], 28, y, 0, 2);
            } else if (mark > 0) {
                drawText(markNames[mark - 1], 28, y, 0, 1);
            }
            if (listIndex == s) {
                drawText(suspectNames[s], 50, y + 1, 0, 2);
            } else {
                drawText(suspectNames[s], 50, y + 1, 0, 1);
            }
        }
        drawCardImage(0, listIndex + 4, 10, 133);
        drawHint(22);
        drawLeftButton();
        drawRightButton();
        int mark = suspectMarks[currentPlayer][listIndex];
        if (mark == 8 + currentPlayer + 1) {
            drawText(StringTable.label(95), 60, 184, 0, 1);
        } else if (mark > 0) {
            drawText(hintTexts[mark - 1], 60, 172, 0, 1);
        }
        // holding key 14 opens the debug view
        if (GameCanvas.lastKeys[14] != 0) {
            starHeldFrames++;
        } else {
            starHeldFrames = 0;
        }
        if (starHeldFrames >= 30) {
            starHeldFrames = 0;
            screen = 13;
            selection = 0;
            listIndex = 0;
        }
        switchPage(7, 6);
    }

    /**
     * Like showSuspectNotes, without the seen ticks or the key for the hidden-state view.
     */
    public static void showWeaponNotes() {
        maxIndex = (6 >> difficulty) - 1;
        moveListCursor();
        for (int w = 0; w < 6 >> difficulty; w++) {
            int y = 22 + 13 * w;
            drawFrame(26, y, 22, 13, 15, 92, 0);
            int mark = weaponMarks[currentPlayer][w];
            if (mark > 8) {
                drawText(markNames[8 + playerSeat[mark % 9]], 28, y, 0, 2);
            } else if (mark > 0) {
                drawText(markNames[mark - 1], 28, y, 0, 1);
            }
            if (listIndex == w) {
                drawText(weaponNames[w], 50, y + 1, 0, 2);
            } else {
                drawText(weaponNames[w], 50, y + 1, 0, 1);
            }
        }
        drawCardImage(1, listIndex, 10, 133);
        drawHint(23);
        drawLeftButton();
        drawRightButton();
        int mark = weaponMarks[currentPlayer][listIndex];
        if (mark == 8 + currentPlayer + 1) {
            drawText(StringTable.label(95), 60, 184, 0, 1);
        } else if (mark > 0) {
            drawText(hintTexts[mark - 1], 60, 172, 0, 1);
        }
        switchPage(5, 7);
    }

    /**
     * Like showWeaponNotes for locations, with rows starting 10 pixels higher.
     */
    public static void showLocationNotes() {
        maxIndex = (9 >> difficulty) - 1;
        moveListCursor();
        for (int r = 0; r < 9 >> difficulty; r++) {
            int y = 12 + 13 * r;
            drawFrame(26, y, 22, 13, 15, 92, 0);
            int mark = roomMarks[currentPlayer][r];
            if (mark > 8) {
                drawText(markNames[8 + playerSeat[mark % 9]], 28, y, 0, 2);
            } else if (mark > 0) {
                drawText(markNames[mark - 1], 28, y, 0, 1);
            }
            if (listIndex == r) {
                drawText(roomNames[r + 1], 50, y + 1, 0, 2);
            } else {
                drawText(roomNames[r + 1], 50, y + 1, 0, 1);
            }
        }
        drawCardImage(2, listIndex, 10, 133);
        drawHint(24);
        drawLeftButton();
        drawRightButton();
        int mark = roomMarks[currentPlayer][listIndex];
        if (mark == 8 + currentPlayer + 1) {
            drawText(StringTable.label(95), 60, 184, 0, 1);
        } else if (mark > 0) {
            drawText(hintTexts[mark - 1], 60, 172, 0, 1);
        }
        switchPage(6, 5);
    }

    /**
     * Two options, toggled by left and right. Yes starts the card slide from y 208; no returns to
     * the action bar.
     */
    public static void confirmQuestion() {
        optionCount = 2;
        drawSuspectCard(9, 0);
        drawSpeech(StringTable.label(94));
        drawHint(7 + selection);
        drawLeftButton();
        drawRightButton();
        if (GameCanvas.pressedEdge[21] != 0 || GameCanvas.pressedEdge[22] != 0) {
            selection = 1 - selection;
        }
        if (isSelectPressed() != 0) {
            if (selection == 0) {
                findUnseenCharacter();
                if (foundCharacter >= 0) {
                    selection = 5;
                }
                screen = 12;
                slideY = 208;
            }
            if (selection == 1) {
                screen = 0;
                selection = 0;
            }
        }
    }

    /**
     * Result screen for suggestions, accusations and game over, as set by accuseStage. Humans
     * confirm with select once timer is below 30; computers continue once timer drops below -10.
     */
    public static void showResult() {
        optionCount = 1;
        returnScreen = 0;
        if (accuseStage == 5) {
            // reveal the solution
            clearHeader();
            drawDefaultPanel();
            drawSuspectCard(8, 0);
            drawBottomBar();
            drawHint(9);
            drawText(StringTable.label(191), 10, 86, 1, 2);
            drawText(suspectNames[cardDeal[0]], 10, 98, 1, 1);
            drawText(weaponNames[cardDeal[1]], 10, 110, 1, 1);
            drawText(roomNames[cardDeal[2] + 1], 10, 122, 1, 1);
            if (isSelectPressed() != 0) {
                selection = 0;
                subState = 0;
                state = 1;
                accuseStage = 0;
            }
            return;
        }
        if (detectiveState[currentPlayer][3] == 0 || accuseStage == 4) {
            if (detectiveState[currentPlayer][3] == 1) {
                drawBottomBar();
            }
            drawHint(9);
        }
        if (accuseStage == 4) {
            drawSpeech(StringTable.label(25 + currentPlayer));
        } else {
            if (accuseStage == 3 || accuseStage == 2) {
                if (timer <= 10) {
                    if (accuseStage == 3) {
                        drawSpeech(StringTable.label(25 + currentPlayer));
                    } else {
                        drawSpeech(StringTable.label(29 + currentPlayer));
                    }
                    if (timer > -20) {
                        timer--;
                    }
                } else {
                    if (timer > 90) {
                        drawSpeech(StringTable.label(161));
                    } else if (timer > 80) {
                        drawSpeech(StringTable.label(162));
                    } else if (timer > 30) {
                        int frame = (timer - 30) / 7;
                        drawSpeech3(StringTable.label(162), StringTable.label(180 + (frame & 7)), null);
                    } else if (accuseStage == 3) {
                        drawSpeech(StringTable.label(168));
                    } else {
                        drawSpeech(StringTable.label(169));
                    }
                    timer--;
                }
            }
            if (accuseStage == 0 && detectiveState[currentPlayer][3] == 0) {
                if (guess[3] == -1) {
                    drawSpeech(StringTable.label(170));
                } else if (guess[3] == 0) {
                    // The holder's slot comes from mark guess[4]; mark 10 is slot 1, named by
                    // label 141 + its seat.
                    drawSpeech3(StringTable.label(140), StringTable.label(141 + playerSeat[guess[4] - 8 - 1]),
                            suspectNames[guess[0]]);
                } else if (guess[3] == 1) {
                    drawSpeech3(StringTable.label(140), StringTable.label(141 + playerSeat[guess[4] - 8 - 1]),
                            weaponNames[guess[1]]);
                } else {
                    drawSpeech3(StringTable.label(140), StringTable.label(141 + playerSeat[guess[4] - 8 - 1]),
                            roomNames[guess[2] + 1]);
                }
            }
        }
        if (accuseStage > 0) {
            drawPlayerCards(1);
        }
        if (accuseStage == 4) {
            // At game over timer sits at -10, and drops to -11 only in a frame with select, so a
            // computer player also waits for select.
            timer = -10;
            if (isSelectPressed() != 0) {
                timer = -11;
            }
        }
        if (detectiveState[currentPlayer][3] == 0 && isSelectPressed() != 0 && timer < 30
                || detectiveState[currentPlayer][3] == 1 && (accuseStage == 0 || timer < -10)) {
            // A wrong accusation eliminates the slot. If nextTurn then ends the game, the log is
            // cleared for the solution screen.
            if (accuseStage != 3 && accuseStage != 4) {
                if (accuseStage == 2) {
                    // wrong accusation: the player is out
                    eliminated[currentPlayer] = 1;
                    nextTurn();
                    if (accuseStage != 4) {
                        canvas.stopMusic();
                        setSoundMode(1);
                    } else {
                        eventCount = 0;
                    }
                } else {
                    screen = returnScreen;
                }
            } else {
                // At difficulty 0, game over or a right accusation removes the stored game and
                // keeps only the sound setting, because writeSave(2) becomes mode 3.
                if (difficulty == 0) {
                    hasSave = 0;
                    deleteSave();
                    writeSave(2);
                    hasSave = 0;
                }
                // A human's right accusation returns to the main menu; otherwise the solution is
                // shown (stage 5).
                if (accuseStage != 4 && detectiveState[currentPlayer][3] != 1) {
                    selection = 0;
                    subState = 0;
                    state = 1;
                } else {
                    accuseStage = 5;
                    eventCount = 0;
                    guess[3] = -2;
                }
            }
            // An undisproved suggestion also clears the stage before guess[3] is reset.
            if (guess[3] == -1) {
                accuseStage = 0;
            }
            guess[3] = -1;
        }
    }

    /**
     * Card text by kind, with suspects stored as index + 4. Select marks the card seen and looks
     * for another.
     */
    public static void showFoundCard() {
        optionCount = 1;
        drawSuspectCard(foundCharacter, 0);
        drawHint(9);
        if (cardKind == 2) {
            drawSpeech(roomNames[cardIndex + 1]);
        } else if (cardKind == 1) {
            drawSpeech(weaponNames[cardIndex]);
        } else {
            drawSpeech(suspectNames[cardIndex - 4]);
        }
        drawCardImage(cardKind, cardIndex, 69, slideTarget);
        canvas.drawSpriteSimple(sleeveSprite, 68, slideY);
        if (isSelectPressed() != 0) {
            screen = 0;
            markCardSeen(currentPlayer);
            findUnseenCharacter();
            if (foundCharacter >= 0) {
                selection = 5;
            }
        }
    }

    /**
     * Records that character foundCharacter showed its card: the seen flag in detectiveState, plus mark
     * foundCharacter + 1 in the card's category.
     */
    public static void markCardSeen(int player) {
        detectiveState[player][4 + foundCharacter] = 1;
        if (cardKind == 2) {
            roomMarks[player][cardIndex] = foundCharacter + 1;
        } else if (cardKind == 1) {
            weaponMarks[player][cardIndex] = foundCharacter + 1;
        } else {
            suspectMarks[player][cardIndex - 4] = foundCharacter + 1;
        }
    }

    /**
     * Shows flagged events from eventCursor. Select ages the shown event, removing it at 0, or
     * moves on. When none remain, the select keys are cleared so the action bar, drawn at once,
     * does not act on the same press.
     */
    public static void showEvents() {
        while (eventFlags[eventCursor] == 0) {
            eventCursor++;
            if (eventCursor >= eventCount) {
                break;
            }
        }
        if (eventCursor < eventCount && isSelectPressed() != 0) {
            eventTimers[eventCursor]--;
            if (eventTimers[eventCursor] <= 0) {
                removeEvent(eventCursor);
            } else {
                eventCursor++;
            }
        }
        if (eventCursor >= eventCount) {
            GameCanvas.pressedEdge[16] = 0;
            GameCanvas.pressedEdge[18] = 0;
            GameCanvas.pressedEdge[8] = 0;
            screen = 0;
            handleInput(0);
        } else {
            drawHint(9);
            int subject = eventParams[eventCursor];
            int card = 9;
            int type = eventTypes[eventCursor];
            if (type == 171) {
                drawSpeech3(suspectNames[8], StringTable.label(171), null);
            } else if (subject >= 0 && subject <= 8) {
                drawSpeech3(suspectNames[subject], StringTable.label(eventTypes[eventCursor]), null);
            } else {
                drawSpeech3(StringTable.label(eventTypes[eventCursor]), "", null);
                if (eventTypes[eventCursor] >= 145 && eventTypes[eventCursor] <= 160) {
                    // Types 145..160 name the character on the card shown: (type - 145) % 8.
                    card = (eventTypes[eventCursor] - 145) % 8;
                } else if (eventTypes[eventCursor] != 174 && foundCharacter >= 0) {
                    card = foundCharacter % 8;
                }
            }
            drawSuspectCard(card, 0);
        }
        // screen goes back to 0 every frame; handleInput sets it to 11 again while events remain.
        screen = 0;
    }

    /**
     * The sleeve and card rise 6 pixels per frame from 208 to 130 (13 frames), then the card alone
     * rises to 76 (9 frames), and the found-card screen follows.
     */
    public static void slideCard() {
        if (slideY > 130) {
            slideY -= 6;
            slideTarget = slideY;
        } else if (slideTarget > 80) {
            slideTarget -= 6;
        } else {
            screen = 10;
        }
        drawSuspectCard(foundCharacter, 0);
        drawCardImage(cardKind, cardIndex, 69, slideTarget);
        canvas.drawSpriteSimple(sleeveSprite, 68, slideY);
    }

    /**
     * Reuses the paging of updateRules; once it returns to subState 0, the player count
     * screen follows.
     */
    public static void showRulesIntro() {
        subState = 6;
        returnScreen = 0;
        updateRules();
        if (subState != 6) {
            computerCount = 2;
            humanCount = 2;
            listIndex = 0;
            screen = 15;
        }
    }

    /**
     * Two steps: humans (humanCount 1..4), then computer players (computerCount 0..3). With four
     * humans the second step is skipped. Confirming resets every slot to computer-controlled,
     * eliminated and knowing nothing, until characters are chosen.
     */
    public static void choosePlayers() {
        drawDefaultPanel();
        drawHint(9);
        if (listIndex == 0) {
            drawText(StringTable.label(108 + humanCount - 1), 20, 104, 0, 1);
        } else {
            drawText(StringTable.label(112 + computerCount), 20, 104, 0, 1);
            drawSoftKeyLabel(1);
        }
        drawSpeech(StringTable.label(116));
        if (listIndex == 0) {
            // Key 19 raises the count and key 20 lowers it; the total is kept between 2 and 4.
            if (GameCanvas.pressedEdge[19] != 0) {
                humanCount++;
            }
            if (GameCanvas.pressedEdge[20] != 0) {
                humanCount--;
            }
            if (humanCount > 4) {
                humanCount = 4;
            }
            if (humanCount < 1) {
                humanCount = 1;
            }
        } else {
            if (GameCanvas.pressedEdge[19] != 0) {
                computerCount++;
            }
            if (GameCanvas.pressedEdge[20] != 0) {
                computerCount--;
            }
            if (computerCount >= 4) {
                computerCount = 3;
            }
            if (computerCount < 0) {
                computerCount = 0;
            }
            if (humanCount + computerCount > 4) {
                computerCount = 4 - humanCount;
            }
            if (computerCount + humanCount < 2) {
                computerCount = 2 - humanCount;
            }
        }
        if (GameCanvas.pressedEdge[17] != 0) {
            if (listIndex == 1) {
                listIndex = 0;
                humanCount = 2;
            } else {
                subState = 0;
                state = 1;
                setSoundMode(2);
                canvas.startMusic();
            }
        }
        if (isSelectPressed() != 0) {
            if (listIndex == 0) {
                listIndex = 1;
                computerCount = 0;
                // With one human at least one computer is needed.
                if (humanCount < 2) {
                    computerCount = 1;
                }
                if (humanCount < 4) {
                    return;
                }
            }
            screen = 16;
            listIndex = 0;
            currentPlayer = 0;
            playerCount = computerCount + humanCount;
            for (int p = 0; p < 4; p++) {
                seatOrder[p] = -1;
                playerSeat[p] = -1;
                eliminated[p] = 1;
                turnMarks[p] = 0;
                detectiveState[p][2] = 0;
                detectiveState[p][3] = 1;
                for (int c = 0; c < 8; c++) {
                    detectiveState[p][4 + c] = 0;
                }
                for (int s = 0; s < 8; s++) {
                    suspectMarks[p][s] = 0;
                }
                for (int w = 0; w < 6; w++) {
                    weaponMarks[p][w] = 0;
                }
                for (int r = 0; r < 9; r++) {
                    roomMarks[p][r] = 0;
                }
            }
            // Room counts are rebuilt from the placed characters.
            for (int r = 1; r <= 9; r++) {
                roomCounts[r] = 0;
                for (int c = 0; c < 8; c++) {
                    if (characterState[c][0] == r) {
                        roomCounts[r]++;
                    }
                }
            }
        }
    }

    /**
     * Humans pick characters seat by seat, with left and right cycling over free slots. Then
     * computers take the remaining slots, lowest first. Confirming the summary deals the remaining
     * cards and starts the first turn. Here currentPlayer counts seats, not slots.
     */
    public static void chooseCharacters() {
        if (currentPlayer >= humanCount) {
            // computer players take the remaining characters
            for (int seat = currentPlayer; seat < playerCount; seat++) {
                for (int c = 0; c < 4; c++) {
                    if (playerSeat[c] != -1) {
                        continue;
                    }
                    seatOrder[seat] = c;
                    playerSeat[c] = seat;
                    detectiveState[c][3] = 1;
                    eliminated[c] = 0;
                    break;
                }
            }
            currentPlayer = playerCount;
        }
        if (currentPlayer >= playerCount) {
            drawHint(9);
            drawSpeech(StringTable.label(121));
        } else {
            drawHint(96);
            drawSpeech(StringTable.label(117 + currentPlayer));
        }
        drawSoftKeyLabel(1);
        int textX = 9;
        int textY = 121;
        drawFrameBox(textY, 3);
        for (int c = 0; c < 4; c++) {
            int x = (176 >> 2) * (c + 1) - 40;
            drawFrame(x, 60, 40, 60, 133, 0, 0);
            if (c == listIndex && currentPlayer < playerCount) {
                drawCardImage(0, c, x, 55);
                drawFrame(x - 6, 84, 10, 10, 100, 140, 1);
                drawFrame(x + 36, 84, 10, 10, 100, 140, 0);
            } else {
                drawCardImage(0, c, x, 60);
            }
            if (playerSeat[c] >= 0) {
                drawFrame(x, 60, 40, 60, 133, 60, 0);
                // Seat badge in the card's corner, in the same 2 by 2 grid as the badges in the
                // room.
                drawFrame(x, 108, 15, 12, 102 + 14 * (playerSeat[c] & 1), 92 + 11 * (playerSeat[c] >> 1), 0);
            }
            if (c < playerCount) {
                drawText(StringTable.label(80 + c), textX, textY, 0, 1);
            }
            if (c < currentPlayer) {
                drawText(playerNames[seatOrder[c]], textX + StringTable.label(80 + c).length() * 6 - 2, textY, 0, 1);
            }
            if (c == currentPlayer && c < playerCount) {
                drawText(playerNames[listIndex], textX + StringTable.label(80 + currentPlayer).length() * 6 - 2, textY, 0, 2);
            }
            textY += 12;
        }
        if (GameCanvas.pressedEdge[17] != 0) {
            screen = 15;
            computerCount = 2;
            humanCount = 2;
            listIndex = 0;
        }
        if (isSelectPressed() != 0) {
            if (currentPlayer >= playerCount) {
                // deal the remaining cards round the table
                int seat = 0;
                // Cards after the characters' share are dealt one per seat in turn, and -1 entries
                // still use up a seat. At difficulty 0 with three players, codes 11..22 give four
                // each. The owner mark is 9 + slot.
                for (int d = 3 + (8 >> difficulty); d < cardDeal.length; d++) {
                    int card = cardDeal[d];
                    if (card >= 14) {
                        roomMarks[seatOrder[seat]][card - 8 - 6] = 8 + seatOrder[seat] + 1;
                    } else if (card >= 8) {
                        weaponMarks[seatOrder[seat]][card - 8] = 8 + seatOrder[seat] + 1;
                    } else if (card >= 0) {
                        suspectMarks[seatOrder[seat]][card] = 8 + seatOrder[seat] + 1;
                    }
                    seat++;
                    if (seat >= playerCount) {
                        seat = 0;
                    }
                }
                for (int p = 0; p < 4; p++) {
                    notes[p] = 0;
                }
                screen = 0;
                currentPlayer = seatOrder[0];
                selection = 0;
                if (humanCount == 1) {
                    handOverPending = 0;
                } else {
                    handOverPending = 1;
                }
                greetingPending = 1;
                if (detectiveState[currentPlayer][3] == 1) {
                    waitFrames = 0;
                    handOverPending = 0;
                    greetingPending = 0;
                }
                // From here on, per-slot loops cover all four slots.
                playerCount = 4;
                setupRoom(0);
            } else {
                // The chosen slot becomes this seat's human, and the cursor moves on to the next
                // free slot.
                playerSeat[listIndex] = currentPlayer;
                seatOrder[currentPlayer] = listIndex;
                detectiveState[listIndex][3] = 0;
                eliminated[listIndex] = 0;
                currentPlayer++;
                if (currentPlayer < playerCount) {
                    do {
                        listIndex++;
                        if (listIndex >= 4) {
                            listIndex = 0;
                        }
                    } while (playerSeat[listIndex] != -1);
                }
            }
        }
        if (currentPlayer < playerCount) {
            if (GameCanvas.pressedEdge[21] != 0) {
                do {
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = 3;
                    }
                } while (playerSeat[listIndex] != -1);
            }
            if (GameCanvas.pressedEdge[22] != 0) {
                do {
                    listIndex++;
                    if (listIndex >= 4) {
                        listIndex = 0;
                    }
                } while (playerSeat[listIndex] != -1);
            }
        }
    }

    /**
     * Any exception is ignored, including a missing store.
     */
    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("CluedoSFX");
        } catch (RecordStoreException ex) {}
    }

    /**
     * mode 0 writes the running game. Any mode above 0 first reloads the stored game into the live
     * fields with loadGame, keeping soundMode. Mode 3 (mode 2 at difficulty 0) also stops the game
     * part from being written, leaving only soundMode.
     */
    public static void writeSave(int mode) {
        if (mode > 0) {
            if (mode == 2 && difficulty == 0) {
                mode = 3;
            }
            int savedSound = soundMode;
            loadGame();
            soundMode = savedSound;
            if (mode == 3) {
                hasSave = 0;
            }
        }
        deleteSave();
        try {
            byte[] data;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // The field order must match loadGame exactly. The per-slot blocks use
                // playerCount, which is written earlier, so both sides agree on their count.
                out.writeInt(soundMode);
                if (mode == 0 || hasSave == 1) {
                    out.writeInt(difficulty);
                    out.writeInt(currentRoom);
                    out.writeInt(startRoom);
                    out.writeInt(currentPlayer);
                    out.writeInt(playerCount);
                    out.writeInt(humanCount);
                    out.writeInt(computerCount);
                    out.writeInt(rounds);
                    for (int i = 0; i < cardDeal.length; i++) {
                        out.writeInt(cardDeal[i]);
                    }
                    out.writeInt(eventCursor);
                    out.writeInt(eventCount);
                    for (int i = 0; i < eventCount; i++) {
                        out.writeInt(eventTimers[i]);
                        out.writeInt(eventParams[i]);
                        out.writeInt(eventFlags[i]);
                        out.writeInt(eventTypes[i]);
                    }
                    for (int i = 0; i < characterState.length; i++) {
                        for (int j = 0; j < characterState[i].length; j++) {
                            out.writeInt(characterState[i][j]);
                        }
                        for (int j = 0; j < characterPos[i].length; j++) {
                            out.writeInt(characterPos[i][j]);
                        }
                    }
                    for (int i = 0; i < playerCount; i++) {
                        out.writeInt(turnMarks[i]);
                        out.writeInt(eliminated[i]);
                        out.writeInt(notes[i]);
                        out.writeInt(playerSeat[i]);
                        for (int j = 0; j < detectiveState[i].length; j++) {
                            out.writeInt(detectiveState[i][j]);
                        }
                        for (int j = 0; j < detectivePos[i].length; j++) {
                            out.writeInt(detectivePos[i][j]);
                        }
                        for (int j = 0; j < roomMarks[i].length; j++) {
                            out.writeInt(roomMarks[i][j]);
                        }
                        for (int j = 0; j < weaponMarks[i].length; j++) {
                            out.writeInt(weaponMarks[i][j]);
                        }
                        for (int j = 0; j < suspectMarks[i].length; j++) {
                            out.writeInt(suspectMarks[i][j]);
                        }
                    }
                    for (int i = 0; i < roomSlots.length; i++) {
                        out.writeInt(roomSlots[i]);
                    }
                    for (int i = 0; i < roomCounts.length; i++) {
                        out.writeInt(roomCounts[i]);
                    }
                    for (int i = 0; i < guess.length; i++) {
                        out.writeInt(guess[i]);
                    }
                    for (int i = 0; i < pathBuf.length; i++) {
                        out.writeInt(pathBuf[i]);
                    }
                    out.writeInt(targetX);
                    out.writeInt(targetY);
                    out.writeInt(greetingPending);
                    out.writeInt(handOverPending);
                    out.writeInt(moveDone);
                    out.writeInt(foundCharacter);
                    out.writeInt(searchLocked);
                    out.writeInt(actionsLocked);
                    out.writeInt(moveStep);
                    out.writeInt(listIndex);
                    out.writeInt(maxIndex);
                    out.writeInt(waitFrames);
                    out.writeInt(cardKind);
                    out.writeInt(cardIndex);
                    out.writeInt(slideTarget);
                    out.writeInt(slideY);
                    out.writeInt(accuseStage);
                    out.writeInt(screen);
                    out.writeInt(returnScreen);
                    out.writeInt(selection);
                }
                data = bytes.toByteArray();
                out.close();
                hasSave = 1;
            } catch (IOException ex) {
                // An IOException skips the write, since the outer catch ends the method.
                throw new RecordStoreException();
            }
            try {
                saveStore = RecordStore.openRecordStore("CluedoSFX", true);
            } catch (RecordStoreException ex) {}
            // The store was just deleted and created again, so setRecord(1) fails and addRecord
            // creates record 1.
            try {
                saveStore.setRecord(1, data, 0, data.length);
            } catch (RecordStoreException ex) {
                try {
                    saveStore.addRecord(data, 0, data.length);
                } catch (RecordStoreException e) {}
            }
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (RecordStoreException ex) {}
                saveStore = null;
            }
        } catch (RecordStoreException ex) {}
    }

    /**
     * hasSave ends at 1 only when the full record was read. It is 0 while parsing, so a sound-only
     * record that ends with an IOException leaves it 0, as does a missing store or record.
     */
    public static void loadGame() {
        hasSave = 1;
        try {
            saveStore = RecordStore.openRecordStore("CluedoSFX", true);
            byte[] record = saveStore.getRecord(1);
            if (record != null) {
                try {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                    DataInputStream in = new DataInputStream(bytes);
                    soundMode = in.readInt();
                    hasSave = 0;
                    difficulty = in.readInt();
                    currentRoom = in.readInt();
                    startRoom = in.readInt();
                    currentPlayer = in.readInt();
                    playerCount = in.readInt();
                    humanCount = in.readInt();
                    computerCount = in.readInt();
                    rounds = in.readInt();
                    for (int i = 0; i < cardDeal.length; i++) {
                        cardDeal[i] = in.readInt();
                    }
                    eventCursor = in.readInt();
                    eventCount = in.readInt();
                    for (int i = 0; i < eventCount; i++) {
                        eventTimers[i] = in.readInt();
                        eventParams[i] = in.readInt();
                        eventFlags[i] = in.readInt();
                        eventTypes[i] = in.readInt();
                    }
                    for (int i = 0; i < characterState.length; i++) {
                        for (int j = 0; j < characterState[i].length; j++) {
                            characterState[i][j] = in.readInt();
                        }
                        for (int j = 0; j < characterPos[i].length; j++) {
                            characterPos[i][j] = in.readInt();
                        }
                    }
                    for (int i = 0; i < playerCount; i++) {
                        turnMarks[i] = in.readInt();
                        eliminated[i] = in.readInt();
                        notes[i] = in.readInt();
                        playerSeat[i] = in.readInt();
                        for (int j = 0; j < detectiveState[i].length; j++) {
                            detectiveState[i][j] = in.readInt();
                        }
                        for (int j = 0; j < detectivePos[i].length; j++) {
                            detectivePos[i][j] = in.readInt();
                        }
                        for (int j = 0; j < roomMarks[i].length; j++) {
                            roomMarks[i][j] = in.readInt();
                        }
                        for (int j = 0; j < weaponMarks[i].length; j++) {
                            weaponMarks[i][j] = in.readInt();
                        }
                        for (int j = 0; j < suspectMarks[i].length; j++) {
                            suspectMarks[i][j] = in.readInt();
                        }
                    }
                    for (int i = 0; i < roomSlots.length; i++) {
                        roomSlots[i] = in.readInt();
                    }
                    for (int i = 0; i < roomCounts.length; i++) {
                        roomCounts[i] = in.readInt();
                    }
                    for (int i = 0; i < guess.length; i++) {
                        guess[i] = in.readInt();
                    }
                    for (int i = 0; i < pathBuf.length; i++) {
                        pathBuf[i] = in.readInt();
                    }
                    targetX = in.readInt();
                    targetY = in.readInt();
                    greetingPending = in.readInt();
                    handOverPending = in.readInt();
                    moveDone = in.readInt();
                    foundCharacter = in.readInt();
                    searchLocked = in.readInt();
                    actionsLocked = in.readInt();
                    moveStep = in.readInt();
                    listIndex = in.readInt();
                    maxIndex = in.readInt();
                    waitFrames = in.readInt();
                    cardKind = in.readInt();
                    cardIndex = in.readInt();
                    slideTarget = in.readInt();
                    slideY = in.readInt();
                    accuseStage = in.readInt();
                    screen = in.readInt();
                    returnScreen = in.readInt();
                    selection = in.readInt();
                    hasSave = 1;
                    in.close();
                } catch (IOException ex) {}
            }
        } catch (RecordStoreException ex) {
            hasSave = 0;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (RecordStoreException ex) {}
            saveStore = null;
        } else {
            hasSave = 0;
        }
    }

    /**
     * Returns (seed / 65536) % 32768 after a multiply-add that wraps around. Java's truncating
     * division makes the range -32767..32767, so callers pass the result through canvas.abs before
     * a modulus, or mask it.
     */
    public static int nextRandom() {
        randomSeed = randomSeed * 1103515245 + 12345;
        return randomSeed / 65536 % 32768;
    }

    /**
     * Font cells: digits 0..9, lowercase 10..35, uppercase 36..61, punctuation and accented
     * letters from 62. Anything else gives -1, which text drawing treats as a newline or a 3-pixel
     * gap.
     */
    public static int glyphIndex(int ch) {
        int glyph = -1;
        if (ch > 64 && ch <= 90) {
            glyph = ch - 65 + 36;
        } else if (ch > 96 && ch <= 122) {
            glyph = ch - 97 + 10;
        } else if (ch >= 48 && ch < 58) {
            glyph = ch - 48;
        } else {
            if (ch == 45) {
                glyph = 69;
            }
            if (ch == 58) {
                glyph = 64;
            }
            if (ch == 59) {
                glyph = 65;
            }
            if (ch == 64) {
                glyph = 79;
            }
            if (ch == 169) {
                glyph = 80;
            }
            if (ch == 46) {
                glyph = 62;
            }
            if (ch == 44) {
                glyph = 63;
            }
            if (ch == 33) {
                glyph = 67;
            }
            if (ch == 63) {
                glyph = 68;
            }
            if (ch == 39) {
                glyph = 71;
            }
            if (ch == 38) {
                glyph = 74;
            }
            if (ch == 43) {
                glyph = 70;
            }
            if (ch == 47) {
                glyph = 66;
            }
            if (ch == 34) {
                // alternate opening and closing quote glyphs
                glyph = 72 + quoteToggle;
                quoteToggle = 1 - quoteToggle;
            }
            if (ch == 42) {
                glyph = 77;
            }
            if (ch == 40) {
                glyph = 75;
            }
            if (ch == 41) {
                glyph = 76;
            }
            if (ch == 35) {
                glyph = 78;
            }
            if (ch == 199) {
                glyph = 64;
            }
            if (ch == 201) {
                glyph = 81;
            }
            if (ch == 200) {
                glyph = 82;
            }
            if (ch == 202) {
                glyph = 83;
            }
            if (ch == 192) {
                glyph = 84;
            }
            if (ch == 194) {
                glyph = 85;
            }
            if (ch == 206) {
                glyph = 86;
            }
            if (ch == 212) {
                glyph = 87;
            }
            if (ch == 217) {
                glyph = 88;
            }
            if (ch == 214) {
                glyph = 89;
            }
            if (ch == 220) {
                glyph = 90;
            }
            if (ch == 196) {
                glyph = 91;
            }
            if (ch == 223) {
                glyph = 92;
            }
            if (ch == 193) {
                glyph = 93;
            }
            if (ch == 209) {
                glyph = 94;
            }
            if (ch == 205) {
                glyph = 95;
            }
            if (ch == 211) {
                glyph = 96;
            }
            if (ch == 218) {
                glyph = 97;
            }
            if (ch == 161) {
                glyph = 98;
            }
            if (ch == 191) {
                glyph = 99;
            }
        }
        return glyph;
    }

    /**
     * Cells are 6 by 10, 17 per row. 'A' is glyph 36: column 2, row 2, source (12, 20). Nothing is
     * drawn when an image is passed.
     */
    public static void drawGlyph(int font, int x, int y, Sprite image, int kerning, int glyph) {
        if (image == null) {
            canvas.drawSpriteFlipped(fontImages[font], x, y, 6, 10, glyph % 17 * 6, glyph / 17 * 10, 0);
        }
    }

    // mode 0 draws, 1 measures the width, 2 measures the last line's y
    public static int drawTextRun(String text, int x, int y, int mode, Sprite image, int font) {
        // x grows 6 per glyph and 3 per unknown character. The result is the largest x reached, an
        // absolute position, so callers subtract the start: "Ab c" from 0 returns 6 + 6 + 3 + 6 =
        // 21.
        int startX = x;
        int widest = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int glyph = glyphIndex(ch);
            if (glyph != -1) {
                int kerning = 0;
                if (mode == 0) {
                    drawGlyph(font, x, y, null, kerning, glyph);
                }
                if (font == 0) {
                    x += 6;
                } else {
                    x += 6 - kerning;
                }
            } else if (ch == '\n') {
                if (x > widest) {
                    widest = x;
                }
                x = startX;
                y += 12;
            } else {
                x += 3;
            }
        }
        if (mode == 2) {
            return y;
        }
        if (widest > x) {
            return widest;
        }
        return x;
    }

    // draws right-aligned text from the last character backwards
    public static int drawTextRight(String text, int right, int top, int font) {
        quoteToggle = 0;
        // Mode 2 finds the last line's y first. Each line is then right-aligned at right, moving
        // up 12 per newline, and the last line's y is returned. For "a\nbc" at top 8, c goes at
        // right - 6 and b at right - 12 on y 20, then a at right - 6 on y 8.
        int y = drawTextRun(text, right, top, 2, null, font);
        int bottom = y;
        int startX = right;
        for (int i = text.length() - 1; i >= 0; i--) {
            char ch = text.charAt(i);
            int glyph = glyphIndex(ch);
            if (glyph != -1) {
                int kerning = 0;
                if (font == 0) {
                    right -= 6;
                } else {
                    right -= 6 - kerning;
                }
                drawGlyph(font, right, y, null, kerning, glyph);
            } else if (ch == '\n') {
                right = startX;
                y -= 12;
            } else {
                right -= 3;
            }
        }
        return bottom;
    }

    // align: 1 centred on screen, 2 right-aligned at x, 3 right-aligned per line, else left-aligned
    public static int drawText(String text, int x, int y, int align, int font) {
        int width = 0;
        quoteToggle = 0;
        // Centring measures from x but places the text on the screen's middle: a width of 30 gives
        // x (176 - 30) >> 1 = 73. Width is returned only for align 1 and 2.
        if (align == 1) {
            width = drawTextRun(text, x, y, 1, null, font) - x;
            drawTextRun(text, 176 - width >> 1, y, 0, null, font);
        } else if (align == 2) {
            width = drawTextRun(text, x, y, 1, null, font) - x;
            drawTextRun(text, x - width, y, 0, null, font);
        } else if (align == 3) {
            drawTextRight(text, x, y, font);
        } else {
            drawTextRun(text, x, y, 0, null, font);
        }
        return width;
    }

    /**
     * Same source as drawFrame but through drawSpriteWorld, for pieces placed in room coordinates,
     * such as the badges above players.
     */
    public static void drawPanel(int x, int y, int width, int height, int srcX, int srcY, int transform) {
        canvas.drawSpriteWorld(windowsSheet, x, y, width, height, srcX, srcY, transform);
    }

    /**
     * Draws from windowsSheet with drawSpriteFlipped, for fixed interface pieces.
     */
    public static void drawFrame(int x, int y, int width, int height, int srcX, int srcY, int transform) {
        canvas.drawSpriteFlipped(windowsSheet, x, y, width, height, srcX, srcY, transform);
    }
}
