package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The key help and the About screen with the version.
@RunWith(InHost.class)
public class HelpAboutIT {
    @Test
    public void showsTheKeyTableAndTheVersion() throws Exception {
        startGame();
        tap(SOFT_LEFT);
        tap(RIGHT);
        tap(RIGHT);
        tap(SELECT);
        assertEquals(10, emulator("screenMode"));
        // Grey text on the white box, one line per key from y 32 on.
        waitFor("the key table shows", () -> count(0x7f, 0xc0, 43, 32, 120, 100) > 200);
        tap(RIGHT);
        tap(SELECT);
        assertEquals(11, emulator("screenMode"));
        // Black text: the name on the first line, the version on the second (y 40).
        waitFor("the About screen shows", () -> count(0, 0x40, 13, 40, 150, 16) > 40);
        tap(SOFT_RIGHT);
        assertTrue(running());
    }
}
