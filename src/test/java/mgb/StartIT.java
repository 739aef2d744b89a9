package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import mgb.emulator.j2me.comm.qd.v0.MGBMIDlet;
import unnamed.GameCanvas;

// The host starts MGB from its own jar; /r is read and the registration menu shows.
@RunWith(InHost.class)
public class StartIT {
    @Test
    public void startsFromItsJarAndShowsTheRegistrationMenu() throws Exception {
        assertTrue(start() instanceof MGBMIDlet);
        // /r holds the packed cartridge's part size and the extra bytes of the last part.
        assertTrue(MGBMIDlet.chunkSize >= 38);
        assertTrue(MGBMIDlet.lastChunkExtra < 10);
        assertTrue(current() instanceof GameCanvas);
        // Without a key press, the menu stands on the screen: the first button's white bar.
        waitFor("the menu shows", () -> count(0xff, 0xff, 13, 94, 150, 22) > 1000 && pixel(5, 5) == 0x323232);
    }
}
