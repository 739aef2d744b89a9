package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

// The left soft key pauses and opens the tabs, left and right move, a soft key resumes.
@RunWith(InHost.class)
public class MenuIT {
    @BeforeClass
    public static void play() throws Exception {
        startGame();
    }

    @Test
    public void softKeyPausesIntoTheTabsAndResumes() throws Exception {
        tap(SOFT_LEFT);
        assertFalse(running());
        assertEquals(4, emulator("screenMode"));
        // The tab bar: the chosen tab is white text, the others grey, on the black bar at the bottom.
        waitFor("the first tab is lit", () -> count(0xc0, 0xff, 8 + 5, 149, 30, 14) > 10);
        tap(RIGHT);
        waitFor("right lights the second tab", () -> count(0xc0, 0xff, 8 + 40, 149, 30, 14) > 10
                && count(0xc0, 0xff, 8 + 5, 149, 30, 14) == 0);
        tap(RIGHT);
        tap(RIGHT);
        tap(RIGHT);
        waitFor("right stops at the fourth tab", () -> count(0xc0, 0xff, 8 + 110, 149, 30, 14) > 10);
        tap(LEFT);
        waitFor("left goes back to the third", () -> count(0xc0, 0xff, 8 + 75, 149, 30, 14) > 10);
        assertFalse(running());
        tap(SOFT_LEFT);
        assertTrue(running());
    }

    // The left soft key may fall anywhere in a frame, also just before the frame's own repaint;
    // the menu must still cover the game.
    @Test
    public void theMenuStaysWhereverThePauseFallsInAFrame() throws Exception {
        for (int i = 0; i < 300; i++) {
            display().keyPressed(SOFT_LEFT);
            Thread.sleep(30);
            waitFor("the menu covers the game", () -> count(0xff, 0xff, 8, 20, 160, 16) == 160 * 16);
            display().keyPressed(SOFT_LEFT);
            Thread.sleep(i % 20);
        }
    }
}
