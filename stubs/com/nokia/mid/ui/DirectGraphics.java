// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: draws an
// image turned counter-clockwise by 0, 90, 180 or 270 degrees, through MIDP's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** manipulation is the counter-clockwise rotation in degrees. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = manipulation == 90 ? Sprite.TRANS_ROT270
                : manipulation == 180 ? Sprite.TRANS_ROT180
                : manipulation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
