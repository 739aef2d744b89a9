/*
 * Stand-in for the Nokia UI API's DirectGraphics (see FullCanvas): only the drawPixels form that
 * MGB calls and the pixel format that it passes.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    int TYPE_INT_888_RGB = 888;

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
