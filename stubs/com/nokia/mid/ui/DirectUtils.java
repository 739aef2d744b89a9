/*
 * Stand-in for the Nokia UI API's DirectUtils (see FullCanvas). The DirectGraphics it returns draws
 * 24-bit RGB ints (format 888, no manipulation) through MIDP 2.0's Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                if (format != DirectGraphics.TYPE_INT_888_RGB || manipulation != 0) {
                    throw new IllegalArgumentException("only format 888 without manipulation");
                }
                g.drawRGB(pixels, offset, scanlength, x, y, width, height, false);
            }
        };
    }
}
