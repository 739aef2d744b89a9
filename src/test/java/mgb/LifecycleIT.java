package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The host's pause, resume and destroy reach the running emulator.
@RunWith(InHost.class)
public class LifecycleIT {
    @Test
    public void pauseResumeAndDestroyReachTheEmulation() throws Exception {
        startGame();
        access().pauseApp();
        Thread.sleep(300); // the emulation stops at the end of its frame
        assertFalse(running());
        access().startApp();
        assertTrue(running());
        access().destroyApp(true);
        assertFalse((Boolean) emulator("threadAlive"));
        assertNull(emulator("memory"));
        assertNull(emulator("cartridge"));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                assertFalse("the emulation thread ends", frame.getClassName().equals("unnamed.EmulatorCanvas"));
            }
        }
    }
}
