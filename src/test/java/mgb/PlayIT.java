package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

// The cartridge runs, renders and reads the joypad; the timer and interrupts run.
@RunWith(InHost.class)
public class PlayIT {
    @BeforeClass
    public static void play() throws Exception {
        startGame();
    }

    // The game area starts at x 8, y 20; the background's light squares are 0xaaaaaa.
    @Test
    public void backgroundWindowAndSpriteRender() throws Exception {
        waitFor("the frame shows", () -> count(0xaa, 0xaa, 8, 20, 160, 120) > 4000);
        // The window bar covers the bottom 16 lines from its moving left edge to the right.
        assertTrue(count(0x55, 0x55, 140, 20 + 130, 28, 12) > 300);
        // The ball: black pixels around its sprite position (sprite X is 8 more, Y 16 more).
        int x = 8 + ram(POS_X) - 8, y = 20 + ram(POS_Y) - 16;
        assertTrue(count(0, 0, x, y, 8, 8) > 30);
    }

    // How far a position went forward, as the 8-bit value it is.
    static int moved(int from, int address) throws Exception {
        return (ram(address) - from) & 0xff;
    }

    @Test
    public void arrowsMoveTheBallUntilReleased() throws Exception {
        int x = ram(POS_X);
        press(RIGHT);
        waitFor("the ball moves right", () -> moved(x, POS_X) >= 3 && moved(x, POS_X) < 128);
        release(RIGHT);
        int stopped = ram(POS_X);
        assertTrue(running());
        assertEquals(stopped, ram(POS_X));
        int y = ram(POS_Y);
        press(UP);
        waitFor("the ball moves up", () -> moved(y, POS_Y) > 128);
        release(UP);
    }

    @Test
    public void aInvertsThePictureWhileHeld() throws Exception {
        press(KEY_5);
        waitFor("the background palette inverts", () -> ram(0xff47) == 0x1b && count(0x55, 0x55, 8, 20, 160, 100) > 4000);
        release(KEY_5);
        waitFor("the palette returns", () -> ram(0xff47) == 0xe4);
    }

    // The cartridge reads the arrows after writing 0x20 to 0xff00 and the buttons after 0x10; it
    // writes 0x10 last, so 0xff00 then shows the buttons: a pressed one reads 0.
    @Test
    public void buttonsAndArrowsAreReadAsTheirOwnGroups() throws Exception {
        int[] keys = {KEY_5, KEY_7, KEY_0, KEY_POUND};
        for (int bit = 0; bit < 4; bit++) {
            press(keys[bit]);
            int pressed = 0x0f & ~(1 << bit);
            waitFor("button bit " + bit + " reads 0", () -> (ram(0xff00) & 0x0f) == pressed);
            release(keys[bit]);
        }
        // A and right share bit 0 of their groups: neither may be read as the other.
        int x = ram(POS_X);
        press(KEY_5);
        assertTrue(running());
        release(KEY_5);
        assertEquals("A moves the ball", x, ram(POS_X));
        press(RIGHT);
        waitFor("the ball moves right", () -> ram(POS_X) != x);
        assertEquals("right inverts the palette", 0xe4, ram(0xff47));
        release(RIGHT);
    }

    @Test
    public void timerAndVerticalBlankInterruptsRun() throws Exception {
        assertTrue("the timer interrupt counts ticks", running());
        int frames = ram(FRAMES);
        waitFor("the vertical-blank interrupt counts frames", () -> ram(FRAMES) != frames);
    }
}
