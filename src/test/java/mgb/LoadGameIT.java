package mgb;

import static mgb.Host.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

// The packed cartridge is loaded and expanded, and its title shows on the game screen.
@RunWith(InHost.class)
public class LoadGameIT {
    @Test
    public void loadsTheCartridgeAndShowsItsTitle() throws Exception {
        startGame();
        byte[] image = Files.readAllBytes(Paths.get("cartridge/demo.gb"));
        // The runs and the literal bytes between them give back the image exactly.
        assertArrayEquals(image, (byte[]) emulator("cartridge"));
        assertArrayEquals(Arrays.copyOf(image, 28672), Arrays.copyOf(memory(), 28672));
        assertEquals("MGB DEMO", emulator("name"));
        // The title is white text on the dark top strip, above the game area.
        assertTrue(count(0xc0, 0xff, 10, 2, 80, 16) > 20);
        assertEquals(0, count(0xc0, 0xff, 100, 2, 70, 16));
        // The two icons at the bottom, images that the main frame loaded while the game loaded.
        assertEquals(2 * 40 * 18, count(0x99, 0x99, 0, 190, 40, 18) + count(0x99, 0x99, 136, 190, 40, 18));
    }
}
