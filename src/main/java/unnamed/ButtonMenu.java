package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import registration.RegistrationService;

/*
 * The splash and the registration prompt that GameCanvas shows before the game. Frame 0 is the
 * splash: the logo /b on the dark background of the emulator's own screens. Frame n (1 or 2) is the
 * prompt with button n highlighted: register, or play without registering. The key codes are
 * handed in by the canvas, so the menu works with any device's keys.
 */
public class ButtonMenu {
    private static final String[] BUTTONS = {"注册", "不注册，开始游戏"};

    private RegistrationListener listener;
    private int rightSoftKey;
    private int leftSoftKey;
    private int selectKey;
    private int upKey;
    private int downKey;
    private int leftKey;
    private int clearKey;
    private int selected;
    private Image logo;

    public ButtonMenu(RegistrationListener listener, int rightSoftKey, int leftSoftKey, int selectKey,
            int upKey, int downKey, int leftKey, int clearKey) {
        this.listener = listener;
        this.rightSoftKey = rightSoftKey;
        this.leftSoftKey = leftSoftKey;
        this.selectKey = selectKey;
        this.upKey = upKey;
        this.downKey = downKey;
        this.leftKey = leftKey;
        this.clearKey = clearKey;
    }

    // Puts the highlight back on the first button.
    public void reset() {
        selected = 0;
    }

    // Lets go of the logo; the menu is not drawn again.
    public void hide() {
        logo = null;
    }

    public void drawButtons(int frame, Graphics g) {
        g.setColor(0x323232);
        g.fillRect(0, 0, 176, 208);
        if (frame == 0) {
            if (logo == null) {
                try {
                    logo = Image.createImage("/b");
                } catch (IOException e) {
                    return;
                }
            }
            g.drawImage(logo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        g.setColor(0xffffff);
        g.drawString("MGB", 88, 30, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x999999);
        g.drawString("请选择", 88, 60, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < BUTTONS.length; i++) {
            // The highlighted button is a white bar with black text, like the emulator's slot list.
            if (i == frame - 1) {
                g.setColor(0xffffff);
                g.fillRect(13, 94 + i * 30, 150, 22);
                g.setColor(0x000000);
            } else {
                g.setColor(0x7f7f7f);
            }
            g.drawString(BUTTONS[i], 88, 96 + i * 30, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Returns the frame to show after the key, or -1 when the frame stays or the menu is done.
    public int handleKey(int key) {
        if (key == upKey || key == leftKey) {
            selected = (selected + BUTTONS.length - 1) % BUTTONS.length;
            return selected + 1;
        }
        if (key == downKey) {
            selected = (selected + 1) % BUTTONS.length;
            return selected + 1;
        }
        if (key == selectKey || key == leftSoftKey) {
            listener.onRegOver(selected == 0 && RegistrationService.register());
        } else if (key == rightSoftKey || key == clearKey) {
            listener.onRegOver(false);
        }
        return -1;
    }
}
