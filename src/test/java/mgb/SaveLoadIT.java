package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

// Saving into a slot and loading it back.
@RunWith(InHost.class)
public class SaveLoadIT {
    @BeforeClass
    public static void play() throws Exception {
        startGame();
    }

    static String[] labels() throws Exception {
        return (String[]) field(Class.forName("unnamed.EmulatorCanvas"), current(), "labels");
    }

    // Opens the menu, moves right to a tab, and opens its slot list.
    static void openSlots(int rights) throws Exception {
        tap(SOFT_LEFT);
        for (int i = 0; i < rights; i++) tap(RIGHT);
        tap(SELECT);
        assertEquals(5, emulator("screenMode"));
    }

    @Test
    public void saveStoresTheGameAndShowsItsPlayTime() throws Exception {
        openSlots(0);
        // Empty slots read "" and are drawn as 纪 录 n (无); the other test uses the first slot.
        assertEquals("", labels()[1]);
        assertEquals("", labels()[2]);
        tap(DOWN);
        tap(DOWN);
        tap(UP);
        assertEquals(1, emulator("menuItem"));
        byte[] upper = Arrays.copyOfRange(memory(), 0x8000, 0x10000);
        tap(SELECT);
        assertTrue(labels()[1], labels()[1].matches("\\d+ : \\d+ : \\d+"));
        assertEquals("", labels()[2]);
        RecordStore store = RecordStore.openRecordStore("MGB DEMO1", false);
        assertEquals(3, store.getNumRecords());
        assertArrayEquals(upper, store.getRecord(2));
        assertEquals(32, store.getRecord(3).length);
        store.closeRecordStore();
        tap(SOFT_RIGHT);
        assertTrue(running());
    }

    // Holds an arrow until the ball has moved.
    static void move(int arrow) throws Exception {
        int x = ram(POS_X), y = ram(POS_Y);
        press(arrow);
        waitFor("the ball moves", () -> ram(POS_X) != x || ram(POS_Y) != y);
        release(arrow);
    }

    @Test
    public void loadRestoresTheLastSavedMomentAndPlayGoesOn() throws Exception {
        openSlots(0);
        tap(SELECT);
        tap(SOFT_RIGHT);
        move(RIGHT);
        // Saving again into the same slot replaces what it held.
        openSlots(0);
        tap(SELECT);
        int x = ram(POS_X), y = ram(POS_Y);
        tap(SOFT_RIGHT);
        move(DOWN);
        openSlots(1);
        tap(SELECT);
        assertEquals(x, ram(POS_X));
        assertEquals(y, ram(POS_Y));
        assertTrue(running());
        assertEquals(x, ram(POS_X));
    }
}
