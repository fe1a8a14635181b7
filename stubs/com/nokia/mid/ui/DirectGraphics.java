/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: draws an
 * image mirrored horizontally (8192), vertically (16384) or both, through MIDP's drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public Graphics graphics;

    public DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Only the flip bits are read; Nokia's drawImage also rotates by 90, 180 or 270 degrees.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if ((manipulation & 8192) != 0 && (manipulation & 16384) != 0) {
            transform = Sprite.TRANS_ROT180;
        } else if ((manipulation & 8192) != 0) {
            transform = Sprite.TRANS_MIRROR;
        } else if ((manipulation & 16384) != 0) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
