/*
 * Stand-in for the Nokia UI API's DirectGraphics (see FullCanvas): only the drawPixels form that
 * MGB calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
