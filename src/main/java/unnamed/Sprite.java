/*
 * Holds a loaded image together with its pixel width and height.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image with its size, as GameCanvas loads and draws it.
 */
public class Sprite {

    public Image image;
    public int width;
    public int height;
}
