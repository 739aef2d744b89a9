package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import mgb.emulator.j2me.comm.qd.v0.MGBMIDlet;
import registration.RegistrationService;
import unnamed.GameCanvas;

// A "registered" answer, which only a test may set, ends the program.
@RunWith(InHost.class)
public class RegisteredIT {
    @Test
    public void aRegisteredAnswerEndsTheProgram() throws Exception {
        setField(RegistrationService.class, "registered", true);
        assertTrue(start() instanceof MGBMIDlet);
        assertTrue(current() instanceof GameCanvas);
        press(SELECT); // the program ends on the press, before a release could reach it
        waitFor("the program ends", () -> !(midlet() instanceof MGBMIDlet));
    }
}
