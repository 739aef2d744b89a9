/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. On a phone the
 * platform provides it; here it is put on MicroEmulator's class path and kept out of the MIDlet jar.
 * Only the members MGB calls: a canvas that is always full screen, and the Nokia key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_SOFTKEY3 = -5;
    public static final int KEY_UP_ARROW = -1;
    public static final int KEY_DOWN_ARROW = -2;
    public static final int KEY_LEFT_ARROW = -3;
    public static final int KEY_RIGHT_ARROW = -4;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
