package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import mgb.emulator.j2me.comm.qd.v0.MGBMIDlet;
import unnamed.EmulatorCanvas;
import unnamed.GameCanvas;

// The registration menu, its keys, and where each answer leads.
@RunWith(InHost.class)
public class RegistrationIT {
    // The highlighted button is a white bar: 13..163 wide, at y 94 for the first, 124 for the second.
    static boolean highlighted(int button) {
        return count(0xff, 0xff, 13, 94 + button * 30, 150, 22) > 1000;
    }

    @Test
    public void keysMoveTheHighlightAndNotRegisteredStartsTheGame() throws Exception {
        start();
        GameCanvas menu = (GameCanvas) current();
        waitFor("the first button is highlighted", () -> highlighted(0) && !highlighted(1));
        tap(DOWN);
        waitFor("down moves to the second button", () -> highlighted(1) && !highlighted(0));
        tap(UP);
        waitFor("up moves back", () -> highlighted(0));
        tap(LEFT);
        waitFor("left moves too", () -> highlighted(1));
        tap(UP);
        // Select on the first button registers; the stand-in answers "not registered".
        tap(SELECT);
        waitFor("the emulator starts", () -> current() instanceof EmulatorCanvas);
        assertEquals(0, field(GameCanvas.class, menu, "currentFrame"));
        assertTrue(midlet() instanceof MGBMIDlet);
    }
}
