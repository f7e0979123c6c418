/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectGraphics): only the
 * members Midtown calls. DirectUtils.getDirectGraphics gives the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    // manipulation: a counter-clockwise rotation of 0, 90, 180 or 270 degrees,
    // plus FLIP_HORIZONTAL and/or FLIP_VERTICAL, applied after the rotation
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
            int width, int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);
}
