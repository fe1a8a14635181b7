package unnamed;

import java.io.InputStream;

import javax.microedition.media.Player;

/**
 * Pairs a player with the stream it reads from; the stream stays open here while the player uses
 * it.
 */
public class SoundSlot {

    // The javax.microedition.media player instance associated with this sound slot.
    public Player player;
    // The input stream for the sound resource.
    public InputStream stream;
}
