package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import mgb.emulator.j2me.comm.qd.v0.MGBMIDlet;

// The right soft key asks 退出游戏？; 否 resumes and 是 ends the program.
@RunWith(InHost.class)
public class ExitIT {
    @Test
    public void noResumesAndYesEndsTheProgram() throws Exception {
        startGame();
        tap(SOFT_RIGHT);
        assertEquals(3, emulator("screenMode"));
        assertFalse(running());
        // 否 is chosen first: select resumes.
        tap(SELECT);
        assertTrue(running());
        tap(SOFT_RIGHT);
        tap(LEFT);
        press(SELECT); // the program ends on the press, before a release could reach it
        waitFor("the program ends", () -> !(midlet() instanceof MGBMIDlet));
    }
}
