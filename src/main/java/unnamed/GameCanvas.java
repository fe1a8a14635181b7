package unnamed;

import MILE.MILEENTRY;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * GameCanvas extends FullCanvas to provide the main game surface and loop.
 * Implements Runnable for threading and SoundListener for sound events.
 */
public class GameCanvas extends FullCanvas implements Runnable, SoundListener {

    // Singleton instance of GameCanvas
    public static GameCanvas instance = new GameCanvas();

    // Main game thread
    private volatile Thread thread = null;

    /**
     * Starts the main game thread.
     */
    public void startThread() {
        // Each call starts a new thread running run().
        thread = new Thread(this);
        thread.start();
    }

    public void yieldThread() {
        Thread.yield();
    }

    // Current game logic instance
    public CluedoGame game;

    // Indicates if the game is hidden/inactive
    public static int hidden = 0;

    // Indicates if the game is exiting
    public int exiting = 0;

    // Indicates if the current frame is done processing
    public int frameDone = 0;

    public int maxFps = 60;

    // Target frame rate
    public int frameRate = 12;

    // Current FPS
    public long fps = 0;

    // Total number of frames rendered
    public int frameCount;

    // Random seed for game logic
    public int seed = 564356;

    public final int scale = 1;
    public final int pixelScale = 1;
    public final int pixelSize = 1;

    // Empty string array constant
    public static final String[] emptyStrings = new String[0];

    // Sound resource file paths
    public static final String[] soundFiles = {
        "/S/swimminpool.amr",
        "/S/gatehouse.amr",
        "/S/stable.amr",
        "/S/garden.amr",
        "/S/gazebo.amr",
        "/S/garage.amr",
        "/S/tenniscourt.amr",
        "/S/boathouse.amr",
        "/S/mansion.amr"
    };

    // Graphics context for drawing
    public Graphics graphics;

    // Game logic state
    public int offsetX = 0;
    public int offsetY = 0;
    public int maxX = 0;
    public int minX = 0;
    public int viewWidth = 0;
    public int maxY = 0;
    public int minY = 0;
    public int viewHeight = 0;
    public int camX = 0;
    public int camY = 0;
    public int still = 0;
    public int shakeTime = 0;
    public int imageBytes = 0;
    public int spriteSize = 32;
    public int speed = 5;
    public int gridWidth = 16;
    public int gridHeight = 16;
    public int gridSize = 16;
    public int level = 2;
    public int maxTime = 40;
    public final int cellSize = 16;
    public int colorIndex = 13;

    public byte[][] tileMap = {
        {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2},
        {3, 4, 5, 5, 5, 5, 5, 5, 6, 7, 8}
    };

    // Data file paths
    public static final String[] dataFiles = {"/D/f1", "/D/f2", "/D/f3"};

    // Buffer for resource loading
    public byte[] buffer = new byte[1000];

    // Sound playback state
    public int pendingSound = -1;
    /**
     * Set to 1 while a Nokia Sound reports playing; updateSounds also clears it after 20 frames.
     */
    public int soundActive = 0;
    public int soundTimeout = 0;
    public int soundOn = 1;
    public int musicOn = 1;

    // Current music sound slot
    public SoundSlot music;

    // Key state tracking
    public static int keys[] = new int[29];
    /**
     * olderKeys holds the previous frame's lastKeys; comparing the two yields pressedEdge.
     */
    public static int olderKeys[] = new int[29];
    public static int lastKeys[] = new int[29];
    public static int pressedEdge[] = new int[29];

    /**
     * Constructs a new GameCanvas and initializes the game logic.
     */
    public GameCanvas() {
        // Runs during static initialisation of instance, so game exists before startApp is called.
        game = new CluedoGame();
    }

    /**
     * Called when the canvas is shown.
     * Resets the hidden state.
     */
    public void showNotify() {
        hidden = 0;
    }

    /**
     * Called when the canvas is hidden.
     * Stops sounds and clears keys.
     */
    public void hideNotify() {
        // While hidden is 1, run() stops and closes the music player on every pass until
        // showNotify.
        hidden = 1;
        game.overlayMode = 1;
        soundActive = 0;
        try {
            stopSounds();
        } catch (Exception exception) {
        }
        // Releases the direct keys so none stays held from before the canvas was hidden.
        clearKeys();
    }

    /**
     * Main game loop.
     * Handles frame timing, input, rendering, and game logic updates.
     */
    public void run() {
        // A lastTime of 0 makes the first pass render at once.
        long lastTime = 0L;
        boolean calculateFps = true;

        // exiting is checked only after game.tick, so setting it ends the loop after the current
        // frame group and tick.
        while (exiting == 0) {
            game.setCanvas(this);
            // Only code outside this method sets frameDone; until it does, frames keep rendering
            // and game.tick does not run.
            frameDone = 0;

            while (frameDone == 0) {
                // Stop music if game is hidden
                if (hidden == 1) {
                    // Repeats on every pass while hidden; exceptions from an already stopped or
                    // closed player are swallowed.
                    try {
                        if (music != null && music.player != null) {
                            music.player.stop();
                            music.player.close();
                        }
                    } catch (Exception exception) {
                    }
                }

                // A frame runs once more than 1000/frameRate ms have passed, 83 ms at frameRate
                // 12, so frameRate must be nonzero.
                long currentTime = System.currentTimeMillis();

                // Render frame and update logic if enough time has passed
                if (currentTime - lastTime > 1000 / frameRate) {
                    // Calculate FPS if required
                    if (calculateFps) {
                        if (currentTime - lastTime != 0L) {
                            // fps comes from the gap since the last frame, e.g. 100 ms gives 10.
                            fps = 1000L / (currentTime - lastTime);
                        }
                        calculateFps = false;
                    }

                    // Keys are sampled once per frame before painting, so pressedEdge stays fixed
                    // for the whole frame.
                    updateKeys();
                    lastTime = currentTime;
                    // serviceRepaints blocks until paint returns, so game.paint has finished
                    // before sounds update.
                    repaint();
                    serviceRepaints();
                    updateSounds();

                    try {
                        // The 20 ms sleep leaves time to other threads; an interrupt only skips
                        // it.
                        Thread.sleep(20L);
                        Thread.yield();
                    } catch (Exception exception) {
                    }

                    Thread.yield();
                    frameCount++;
                    calculateFps = true;
                } else {
                    // Calculate FPS if required
                    if (calculateFps) {
                        // Same measurement on idle passes; calculateFps limits it to one update
                        // per frame.
                        if (currentTime - lastTime != 0L) {
                            fps = 1000L / (currentTime - lastTime);
                        }
                        calculateFps = false;
                    }
                }
            }

            // Update the game
            game.tick(this);
        }

        // Exit application
        MILEENTRY.exitApp();
    }

    /**
     * Renders the game state to the canvas.
     */
    public void paint(Graphics graphics) {
        // The draw helpers use this field, so they work only while paint is running.
        this.graphics = graphics;
        game.paint(this);
        // A paint that repaintNow queued while a room loaded runs again before the next frame, so
        // the keys are taken as acted on, as they are only once a frame.
        for (int i = 0; i < 29; i++) {
            pressedEdge[i] = 0;
        }
    }

    /**
     * Generates the next random number based on the current seed.
     */
    public int nextRandom() {
        // Linear congruential step; int overflow wraps, and the fixed starting seed gives the same
        // sequence every run.
        seed = seed * 1103515245 + 12345;
        // Java division truncates toward zero, so a negative seed gives results from -32767 to
        // 32767, not only 0 to 32767.
        return seed / 65536 % 32768;
    }

    /**
     * Returns the absolute value of an integer.
     */
    public int abs(int value) {
        if (value < 0) {
            // Integer.MIN_VALUE stays negative here.
            return -value;
        }
        return value;
    }

    /**
     * Centers the view on the screen based on the current dimensions.
     */
    public void centerView() {
        viewWidth = 176;
        viewHeight = 208;
        // The view fills the whole 176x208 screen, so both offsets are always 0.
        offsetX = (176 - viewWidth) >> 1;
        offsetY = (208 - viewHeight) >> 1;
    }

    /**
     * Sets the bounds for the camera.
     */
    public void setBounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Updates the camera position, following a target and applying movement
     * styles.
     */
    public void updateCamera(int targetX, int targetY, int followMode) {
        // followMode 1 snaps, 2 steps 16 px (12 vertically) only when more than 8 px off, any
        // other value halves the gap per call: camX 0 toward 100 gives 50, 75, 87.
        int prevCamX = camX;
        int prevCamY = camY;

        // still stays 1 only if neither axis changed after shake and clamping.
        still = 1;

        // Horizontal camera movement
        int desiredX = targetX - (viewWidth >> 1);
        if (followMode == 1) {
            camX = desiredX;
        } else if (followMode == 2) {
            if (abs(desiredX - camX) > 8) {
                if (desiredX > camX) {
                    camX += 16;
                } else {
                    camX -= 16;
                }
            }
        } else {
            camX = (camX + desiredX) >> 1;
        }

        // Shake effect horizontally
        if (shakeTime > 0) {
            // nextRandom can be negative, so nextRandom()%3-2 ranges -4..0 and camX shifts right
            // by 0 to 4 px before clamping.
            camX -= (nextRandom() % 3 - 2);
        }

        // Clamp horizontal camera to bounds
        if (camX > maxX - viewWidth) {
            // The upper clamp runs first, so when the bounds are narrower than the view, minX
            // wins.
            camX = maxX - viewWidth;
        }
        if (camX < minX) {
            camX = minX;
        }

        if (prevCamX != camX) {
            still = 0;
        }

        // Vertical camera movement
        int desiredY = targetY - (viewHeight >> 1);
        if (followMode == 1) {
            camY = desiredY;
        } else if (followMode == 2) {
            if (abs(desiredY - camY) > 8) {
                if (desiredY > camY) {
                    camY += 12;
                } else {
                    camY -= 12;
                }
            }
        } else {
            camY = (camY + desiredY) >> 1;
        }

        // Shake effect vertically
        if (shakeTime > 0) {
            // nextRandom()%4-3 ranges -6..0, so camY shifts down by 0 to 6 px before clamping.
            camY -= (nextRandom() % 4 - 3);
        }

        // Clamp vertical camera to bounds
        if (camY > maxY - viewHeight) {
            // Same order as for X: minY wins over maxY-viewHeight.
            camY = maxY - viewHeight;
        }
        if (camY < minY) {
            camY = minY;
        }

        if (prevCamY != camY) {
            still = 0;
        }

        // Decrease shake timer
        if (shakeTime > 0) {
            // Shake lasts shakeTime calls to updateCamera.
            shakeTime--;
        }
    }

    /**
     * Loads an image sprite from resources.
     */
    public Sprite loadImage(Sprite spriteHolder, String imageName) {
        // A non-null holder is returned untouched, so repeated calls load the image only once.
        if (spriteHolder != null) {
            return spriteHolder;
        }
        Sprite s = null;
        try {
            s = new Sprite();
            s.image = Image.createImage(imageName + ".png");
        } catch (Exception exception) {
            System.out.println("Failed to load image: " + imageName + ".png");
            exception.printStackTrace();
            // Returning null leaves the caller's holder null, so the next call tries again.
            return null;
        }
        s.width = s.image.getWidth();
        s.height = s.image.getHeight();
        System.out.println("Loaded: " + imageName + ".png " + s.width + "*" + s.height);
        // Counts 2 bytes per pixel, e.g. 32x32 adds 2048; this is a running estimate printed to
        // the console.
        imageBytes += s.width * s.height * 2;
        System.out.println("Total Image space used: " + imageBytes + " bytes");
        return s;
    }

    /**
     * Loads image data with custom parameters into a sprite.
     */
    public Sprite loadImageData(Sprite spriteHolder, String imageName, int red, int green, int blue, long crc) {
        // A non-null holder is returned untouched, as in loadImage.
        if (spriteHolder != null) {
            return spriteHolder;
        }

        Sprite s = null;
        try {
            s = new Sprite();

            // Open the image resource
            InputStream is = getClass().getResourceAsStream(imageName + ".png");
            // One read of at most buffer.length (1000) bytes; the image is built from exactly what
            // that call returns, so the resource must fit. The shared buffer is overwritten on
            // each call.
            DataInputStream dis = new DataInputStream(is);

            // Read image data into buffer
            int bytesRead = dis.read(buffer);
            dis.close();

            // Set custom parameters in buffer
            buffer[44] = (byte) red;
            buffer[45] = (byte) green;
            buffer[46] = (byte) blue;
            // crc is written big-endian into bytes 47 to 50, after the red, green and blue bytes
            // at 44 to 46.
            buffer[47] = (byte) (crc >> 24);
            buffer[48] = (byte) (crc >> 16);
            buffer[49] = (byte) (crc >> 8);
            buffer[50] = (byte) crc;

            // Create image from buffer
            s.image = Image.createImage(buffer, 0, bytesRead);
        } catch (Exception exception) {
            System.out.println("Failed to load image: " + imageName + ".png" + " " + exception);
            exception.printStackTrace();
            return null;
        }

        s.width = s.image.getWidth();
        s.height = s.image.getHeight();
        System.out.println("Loaded: " + imageName + ".png " + s.width + "*" + s.height);
        imageBytes += s.width * s.height * 2;
        System.out.println("Total Image space used: " + imageBytes + " bytes");
        return s;
    }

    /**
     * Creates a new sprite with the specified width and height.
     */
    public Sprite createSprite(Sprite s, int width, int height) {
        // Same lazy pattern: an existing sprite is returned, otherwise a new mutable image of
        // width x height is made.
        if (s != null) return s;
        Sprite newSprite;
        try {
            newSprite = new Sprite();
            newSprite.image = Image.createImage(width, height);
        } catch (Exception exception) {
            System.out.println("Failed to create sprite " + width + "*" + height);
            exception.printStackTrace();
            return null;
        }
        newSprite.width = newSprite.image.getWidth();
        newSprite.height = newSprite.image.getHeight();
        return newSprite;
    }

    /**
     * Always returns the same sprite (no reuse logic).
     */
    public Sprite reuseSprite(Sprite s) {
        return s;
    }

    /**
     * Draws a sprite at the given coordinates, adjusting for camera and
     * offset.
     */
    public void drawSpriteAt(Sprite s, int x, int y) {
        drawSpriteSimple(s, offsetX + x - camX, offsetY + y - camY);
    }

    /**
     * Copies a region from one sprite to another, with optional horizontal
     * flip.
     */
    public void blitSprite(Sprite src, Sprite target, int srcX, int srcY, int width, int height, int dstX, int dstY, int flipHorizontal) {
        // Drawing goes into target's own image, clipped to the destination rectangle.
        Graphics graphics = target.image.getGraphics();
        graphics.setClip(dstX, dstY, width, height);
        graphics.clipRect(dstX, dstY, width, height);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (flipHorizontal != 0) {
            // With horizontal flip (8192), source column c lands at src.width-1-c; shifting by
            // src.width-srcX-width puts the region at dstX. E.g. a 64-wide source, srcX 0, width
            // 16 draws the image at dstX-48.
            directGraphics.drawImage(src.image, dstX - (src.width - srcX - width), dstY - srcY,
                    Graphics.TOP | Graphics.LEFT, 8192);
        } else {
            // Shifting by srcX and srcY puts the source region at dstX, dstY.
            directGraphics.drawImage(src.image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    /**
     * Fills a rectangle in the sprite with a solid color.
     */
    public void fillSpriteRect(Sprite s, int x, int y, int width, int height, int color) {
        if (s == null) {
            return;
        }
        if (s.image == null) {
            return;
        }
        // Coordinates are local to the sprite; anything outside its bounds is clipped.
        final Graphics graphics = s.image.getGraphics();
        graphics.setClip(0, 0, s.width, s.height);
        graphics.clipRect(0, 0, s.width, s.height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Draws a sprite to the world at the given coordinates and size, adjusting
     * for camera.
     */
    public void drawSpriteWorld(Sprite s, int x, int y, int width, int height, int srcX, int srcY, int flipFlags) {
        drawSpriteFlipped(s, offsetX + x - camX, offsetY + y - camY, width, height, srcX, srcY, flipFlags);
    }

    /**
     * Draws a sprite with optional horizontal/vertical flipping.
     */
    public void drawSpriteFlipped(Sprite s, int x, int y, int width, int height, int srcX, int srcY, int flipFlags) {
        // graphics is the context stored by paint, so this must run during paint.
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int transform = 0;
        int drawX = srcX;
        int drawY = srcY;
        boolean culled = true;

        if (s == null) {
            return;
        }
        if (s.image == null) {
            return;
        }

        // Horizontal flip
        if ((flipFlags & 1) == 1) {
            // 8192 and 16384 are the DirectGraphics horizontal and vertical flip flags; the source
            // offset is mirrored to match, as in blitSprite.
            transform |= 8192;
            drawX = s.width - srcX - width;
        }
        // Vertical flip
        if ((flipFlags & 2) == 2) {
            transform |= 16384;
            drawY = s.height - srcY - height;
        }

        // Culling checks (simple visibility test)
        if (x >= 0 && x < 176 && y >= 0 && y < 208) {
            culled = false;
        }
        if (x + width >= 0 && x + width < 176 && y + height >= 0 && y + height < 208) {
            culled = false;
        }
        if (x >= 0 && x < 176 && y + height >= 0 && y + height < 208) {
            culled = false;
        }
        if (x + width >= 0 && x + width < 176 && y >= 0 && y < 208) {
            culled = false;
        }
        // The region is drawn only when at least one of its corners lies on the 176x208 screen; a
        // region covering the screen with all corners off it is skipped.
        if (culled) {
            return;
        }

        // Draw sprite region
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
        if (transform != 0) {
            directGraphics.drawImage(s.image, x - drawX, y - drawY, Graphics.TOP | Graphics.LEFT, transform);
        } else {
            graphics.drawImage(s.image, x - drawX, y - drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a whole sprite at the given screen coordinates.
     */
    public void drawSpriteSimple(Sprite s, int x, int y) {
        boolean culled = true;
        if (s == null) {
            return;
        }
        if (s.image == null) {
            return;
        }

        // Simple visibility checks
        if (x >= 0 && x < 176 && y >= 0 && y < 208) {
            culled = false;
        }
        if (x + s.width >= 0 && x + s.width < 176 && y + s.height >= 0 && y + s.height < 208) {
            culled = false;
        }
        if (x >= 0 && x < 176 && y + s.height >= 0 && y + s.height < 208) {
            culled = false;
        }
        if (x + s.width >= 0 && x + s.width < 176 && y >= 0 && y < 208) {
            culled = false;
        }
        // The clip is left narrowed to this sprite; fillScreenRect resets it.
        graphics.setClip(x, y, s.width, s.height);
        graphics.clipRect(x, y, s.width, s.height);
        graphics.drawImage(s.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills a rectangle on the screen with a solid color.
     */
    public void fillScreenRect(int x, int y, int width, int height, int color) {
        // Resets the clip that the draw helpers leave narrowed to their last sprite.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Forces an immediate repaint and yields the thread.
     */
    public void repaintNow() {
        // serviceRepaints blocks until the pending paint completes.
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Handles sound state changes (playing/stopped).
     */
    public void soundStateChanged(Sound sound, int eventType) {
        // Event 0 marks a sound as playing; event 1 clears it and frees every slot.
        if (eventType == 0) {
            soundActive = 1;
        }
        if (eventType == 1) {
            soundActive = 0;
            try {
                stopSounds();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Enables or disables sound effects.
     */
    public void setSoundOn(int on) {
        soundOn = on;
    }

    /**
     * Does nothing.
     */
    public void reset() {
    }

    /**
     * Enables or disables music.
     */
    public void setMusicOn(int on) {
        musicOn = on;
    }

    /**
     * Creates the background music player if music is enabled.
     */
    public void playMusic() {
        // Don't load if music is disabled
        if (musicOn == 0) {
            // With music off, the current player is left as it is, not stopped.
            return;
        }

        // Stop and close existing music player
        if (music != null && music.player != null) {
            try {
                music.player.stop();
                music.player.close();
            } catch (Exception exception) {
            }
            music.player = null;
        }
        music = null;

        // Create a new sound slot for music
        music = new SoundSlot();

        // Load the music file
        try {
            // The player is only created and rewound here; startMusic prefetches, loops and starts
            // it. On failure music remains a slot with a null player.
            InputStream is = getClass().getResourceAsStream("/S/tune.mid");
            music.player = Manager.createPlayer(is, "audio/midi");
            music.player.setMediaTime(0L);
            is.close();
        } catch (Exception exception) {
            System.out.println("PlayTune: " + exception.getMessage());
        }
    }

    /**
     * Starts background music if enabled.
     */
    public void startMusic() {
        // Don't start if music is disabled
        if (musicOn == 0) {
            return;
        }
        // The previous player is closed before a new one is built, so only one music player exists
        // at a time.
        stopMusic();
        playMusic();

        // Prefetch and start looping playback
        if (music == null) {
            return;
        }
        if (music.player != null) {
            try {
                music.player.prefetch();
                // A loop count of -1 repeats indefinitely.
                music.player.setLoopCount(-1);
                music.player.start();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Stops background music and cleans up resources.
     */
    public void stopMusic() {
        if (music != null && music.player != null) {
            try {
                music.player.stop();
                music.player.close();
            } catch (Exception exception) {
            }
        }
        music = null;
    }

    /**
     * Loads a sound resource into a sound slot.
     */
    public SoundSlot loadSound(int slot, String soundFile) {
        // updateSounds calls stopSounds first, so the slot is empty when it is replaced here.
        game.soundSlots[slot] = new SoundSlot();
        InputStream is = null;

        // Create player for the sound resource
        try {
            is = getClass().getResourceAsStream(soundFile);
            // Two streams are opened; is is closed, while the slot's own stream stays open for the
            // player.
            game.soundSlots[slot].stream = getClass().getResourceAsStream(soundFile);
            game.soundSlots[slot].player = Manager.createPlayer(game.soundSlots[slot].stream, "audio/amr");
            game.soundSlots[slot].player.realize();
            is.close();
        } catch (Exception ex) {
            System.out.println("CreateSound Error: " + ex.getMessage());
        }
        // On failure the slot is still returned, possibly with a null player.
        return game.soundSlots[slot];
    }

    /**
     * Queues a sound to be played by index.
     */
    public void playSound(int soundIndex) {
        // Only queues the index; updateSounds plays it on a later frame when no sound is active. A
        // newer call replaces one not yet played.
        if (soundOn != 0) {
            pendingSound = soundIndex;
        }
    }

    /**
     * Stops all currently playing sounds and cleans up resources.
     */
    public void stopSounds() {
        // Walks soundFiles.length slots, so game.soundSlots must hold at least 9 entries. A slot
        // with a null player throws inside the try and is still cleared.
        for (int i = 0; i < soundFiles.length; i++) {
            if (game.soundSlots[i] != null) {
                try {
                    game.soundSlots[i].player.stop();
                    game.soundSlots[i].player.close();
                } catch (Exception exception) {
                }
                game.soundSlots[i].player = null;
            }
            game.soundSlots[i] = null;
        }
    }

    /**
     * Updates sound playback state and handles pending sound playback.
     */
    public void updateSounds() {
        if (soundActive == 0) {
            // No sound currently active
            if (pendingSound != -1) {
                try {
                    // Stop all sounds and play the pending sound
                    stopSounds();
                    // Only one effect plays at a time, since all slots are freed before the
                    // pending one loads. pendingSound must be a valid soundFiles index.
                    game.soundSlots[pendingSound] = loadSound(pendingSound, soundFiles[pendingSound]);
                    game.soundSlots[pendingSound].player.prefetch();
                    game.soundSlots[pendingSound].player.setMediaTime(0L);
                    game.soundSlots[pendingSound].player.start();
                    System.out.println("Player sound" + pendingSound);
                    // Cleared only after start succeeds, so a failing sound is retried on every
                    // frame.
                    pendingSound = -1;
                } catch (Exception exception) {
                }
            }
            soundTimeout = 0;
        } else {
            // Sound active, increment timeout
            soundTimeout++;
            // More than 20 frames, at least about 1.7 s at frameRate 12, clears the active flag
            // and drops any queued sound.
            if (soundTimeout > 20) {
                // Sound timed out, reset state and stop sounds
                soundActive = 0;
                pendingSound = -1;
                try {
                    stopSounds();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Updates key state tracking and determines which keys were newly pressed.
     */
    public static void updateKeys() {
        int i;
        // Store previous key states
        for (i = 0; i < 29; i++) {
            // The plain copy must come first, because the combined slots below overwrite entries
            // 18 to 28.
            olderKeys[i] = lastKeys[i];
        }

        // Combine key states for special keys
        olderKeys[19] = lastKeys[0] | lastKeys[5];
        olderKeys[20] = lastKeys[1] | lastKeys[11];
        olderKeys[21] = lastKeys[2] | lastKeys[7];
        olderKeys[22] = lastKeys[3] | lastKeys[9];
        // Slot 23 is key 5, fire or left softkey; slot 18 then becomes key 5 or fire, so reading
        // slot 18 also sees key 5.
        olderKeys[23] = lastKeys[8] | lastKeys[18] | lastKeys[16];
        olderKeys[18] = lastKeys[8] | lastKeys[18];
        olderKeys[25] = lastKeys[11];
        olderKeys[26] = lastKeys[14];
        olderKeys[24] = lastKeys[13];
        olderKeys[27] = lastKeys[4];
        olderKeys[28] = lastKeys[6];

        // Update current key states
        for (i = 0; i < 29; i++) {
            lastKeys[i] = keys[i];
        }

        // Combine key states for special keys (current)
        lastKeys[19] = keys[0] | keys[5];
        lastKeys[20] = keys[1] | keys[11];
        lastKeys[21] = keys[2] | keys[7];
        lastKeys[22] = keys[3] | keys[9];
        lastKeys[23] = keys[8] | keys[18] | keys[16];
        lastKeys[18] = keys[8] | keys[18];
        lastKeys[25] = keys[11];
        lastKeys[26] = keys[14];
        lastKeys[24] = keys[13];
        lastKeys[27] = keys[4];
        lastKeys[28] = keys[6];

        // Determine which keys were newly pressed (edge detection)
        for (i = 0; i < 29; i++) {
            // pressedEdge is 1 only on the first frame a slot becomes nonzero; it is 0 while the
            // key stays held.
            if (lastKeys[i] != 0 && olderKeys[i] == 0) {
                pressedEdge[i] = 1;
            } else {
                pressedEdge[i] = 0;
            }
        }
    }

    /**
     * Clears all key states (release all keys).
     */
    public static void clearKeys() {
        // Slots 24 to 28 of keys are never set here or in keyPressed; updateKeys derives them from
        // other slots.
        keys[0] = 0;  // Up
        keys[1] = 0;  // Down
        keys[2] = 0;  // Left
        keys[3] = 0;  // Right

        keys[18] = 0; // Fire / Select

        keys[16] = 0; // Left softkey
        keys[17] = 0; // Right softkey
        keys[4] = 0;  // Key 1
        keys[5] = 0;  // Key 2 (also up)
        keys[6] = 0;  // Key 3
        keys[7] = 0;  // Key 4 (also left)
        keys[8] = 0;  // Key 5 (also fire)
        keys[9] = 0;  // Key 6 (also right)
        keys[10] = 0; // Key 7
        keys[11] = 0; // Key 8 (also down)
        keys[12] = 0; // Key 9
        keys[13] = 0; // Key 0
        keys[14] = 0; // '*' key
        keys[15] = 0; // '#' key

        // Combined keys
        keys[19] = 0;
        keys[20] = 0;
        keys[21] = 0;
        keys[22] = 0;
        keys[23] = 0;
    }

    /**
     * Handles key press events and sets the corresponding key state to true.
     */
    public void keyPressed(int keyCode) {
        // Codes not listed leave keys unchanged; digits, '#' and '*' arrive as their character
        // codes.
        switch (keyCode) {
            case -1: // Key code for up arrow
                keys[0] = 1;
                break;
            case -2: // Key code for down arrow
                keys[1] = 1;
                break;
            case -3: // Key code for left arrow
                keys[2] = 1;
                break;
            case -4: // Key code for right arrow
                keys[3] = 1;
                break;
            case -7: // Key code for right softkey
                keys[17] = 1; // Right softkey
                break;
            case -6: // Key code for left softkey
                keys[16] = 1; // Left softkey
                break;
            case -5: // Key code for fire/select
                keys[18] = 1; // Fire / Select
                break;
            case 49: // '1'
                keys[4] = 1;
                break;
            case 50: // '2'
                keys[5] = 1;
                break;
            case 51: // '3'
                keys[6] = 1;
                break;
            case 52: // '4'
                keys[7] = 1;
                break;
            case 53: // '5'
                keys[8] = 1;
                break;
            case 54: // '6'
                keys[9] = 1;
                break;
            case 55: // '7'
                keys[10] = 1;
                break;
            case 56: // '8'
                keys[11] = 1;
                break;
            case 57: // '9'
                keys[12] = 1;
                break;
            case 35: // '#'
                keys[15] = 1;
                break;
            case 42: // '*'
                keys[14] = 1;
                break;
            case 48: // '0'
                keys[13] = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Handles key release events and sets the corresponding key state to false.
     */
    public void keyReleased(int keyCode) {
        // Must mirror keyPressed so that a release clears the same slot its press set.
        switch (keyCode) {
            case -1: // Key code for up arrow
                keys[0] = 0;
                break;
            case -2: // Key code for down arrow
                keys[1] = 0;
                break;
            case -3: // Key code for left arrow
                keys[2] = 0;
                break;
            case -4: // Key code for right arrow
                keys[3] = 0;
                break;
            case -7: // Key code for right softkey
                keys[17] = 0; // Right softkey
                break;
            case -6: // Key code for left softkey
                keys[16] = 0; // Left softkey
                break;
            case -5: // Key code for fire/select
                keys[18] = 0; // Fire / Select
                break;
            case 49: // '1'
                keys[4] = 0;
                break;
            case 50: // '2'
                keys[5] = 0;
                break;
            case 51: // '3'
                keys[6] = 0;
                break;
            case 52: // '4'
                keys[7] = 0;
                break;
            case 53: // '5'
                keys[8] = 0;
                break;
            case 54: // '6'
                keys[9] = 0;
                break;
            case 55: // '7'
                keys[10] = 0;
                break;
            case 56: // '8'
                keys[11] = 0;
                break;
            case 57: // '9'
                keys[12] = 0;
                break;
            case 35: // '#'
                keys[15] = 0;
                break;
            case 42: // '*'
                keys[14] = 0;
                break;
            case 48: // '0'
                keys[13] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Reads a resource from the jar into a byte array.
     */
    public int readResource(String resourceName, byte[] buffer) {
        // Returns the bytes read, or 0 if the resource is missing; reading stops when buffer is
        // full, so a longer resource is cut to buffer.length.
        int totalRead = 0;
        InputStream is = null;
        int bytesRead;
        DataInputStream dis;

        try {
            // Open resource as InputStream
            is = getClass().getResourceAsStream(resourceName);
            if (is == null) {
                return 0;
            } else {
                // Wrap in DataInputStream for reading
                totalRead = 0;
                dis = new DataInputStream(is);
                do {
                    // Read into buffer, offset by totalRead
                    bytesRead = dis.read(buffer, totalRead, buffer.length - totalRead);
                    if (bytesRead > 0) {
                        totalRead += bytesRead;
                    }
                } while (bytesRead != -1 && totalRead < buffer.length);
                dis.close();
            }
        } catch (Exception ex) {
            // On an exception, the count read so far is returned.
            System.out.println("Error: " + ex.getMessage());
        }
        return totalRead;
    }

}
