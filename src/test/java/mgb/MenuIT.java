package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 5: the left soft key pauses and opens the tabs, left and right move, a soft key resumes.
@RunWith(InHost.class)
public class MenuIT {
    @Test
    public void softKeyPausesIntoTheTabsAndResumes() throws Exception {
        startGame();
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
}
