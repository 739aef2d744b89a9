package mgb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/*
 * The checks that end the program, each in a child JVM whose host exits when the program ends:
 * the manifest check and a cartridge with a run of length 0.
 */
public class RefusalIT {
    static final String OWN = "MIDlet-1: MGB,,mgb.emulator.j2me.comm.qd.v0.MGBMIDlet\r\n";

    // A folder holding only a manifest, put before the MIDlet jar so that it is the one read.
    static File manifest(String lines) throws Exception {
        File dir = Files.createTempDirectory("manifest").toFile();
        new File(dir, "META-INF").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "META-INF/MANIFEST.MF"))) {
            out.write(("Manifest-Version: 1.0\r\n" + lines + "\r\n").getBytes("UTF-8"));
        }
        return dir;
    }

    static boolean ends(Process child) throws Exception {
        boolean ended = child.waitFor(20, TimeUnit.SECONDS);
        child.destroyForcibly();
        return ended && child.exitValue() == 0;
    }

    @Test
    public void aPassingManifestAndASoundCartridgeKeepTheProgramRunning() throws Exception {
        Process child = Host.child(Collections.singletonList(manifest("MIDlet-Vendor: EXAMPLEVENDOR\r\n" + OWN)),
                Host.SOFT_RIGHT);
        assertFalse(child.waitFor(5, TimeUnit.SECONDS));
        child.destroyForcibly();
    }

    @Test
    public void anotherVendorEndsTheProgram() throws Exception {
        assertTrue(ends(Host.child(Collections.singletonList(manifest("MIDlet-Vendor: SOMEONE\r\n" + OWN)))));
    }

    @Test
    public void aMidletEntryNamingAnotherClassEndsTheProgram() throws Exception {
        assertTrue(ends(Host.child(Collections.singletonList(manifest(
                "MIDlet-Vendor: EXAMPLEVENDOR\r\nMIDlet-1: MGB,,mgb.emulator.j2me.comm.qd.v0.Other\r\n")))));
    }

    @Test
    public void twoMidletsEndTheProgram() throws Exception {
        assertTrue(ends(Host.child(Collections.singletonList(manifest(
                "MIDlet-Vendor: EXAMPLEVENDOR\r\n" + OWN + "MIDlet-2: B,,b.B\r\n")))));
    }

    @Test
    public void aRunOfLengthZeroEndsTheProgramWhenTheGameLoads() throws Exception {
        // The packed stream: a 38-byte header, then runs of 9 bytes (offset, length, fill byte).
        // Zeroing bytes 42-45 empties the first run; the parts are cut every chunkSize bytes.
        byte[] sizes = read("/r");
        int chunkSize = (sizes[0] & 0xff) + ((sizes[1] & 0xff) << 8);
        File dir = Files.createTempDirectory("cartridge").toFile();
        int part = 42 / chunkSize;
        byte[] bytes = read("/" + part);
        for (int at = 42; at < 46; at++) {
            assertEquals(part, at / chunkSize);
            bytes[at % chunkSize] = 0;
        }
        Files.write(new File(dir, String.valueOf(part)).toPath(), bytes);
        // The right soft key plays without registering, which loads the cartridge.
        Process child = Host.child(Arrays.asList(dir), Host.SOFT_RIGHT);
        assertTrue(ends(child));
        assertTrue(new String(Files.readAllBytes(new File("target/child.log").toPath())).contains("notifyDestroyed"));
    }

    static byte[] read(String resource) throws Exception {
        try (InputStream in = RefusalIT.class.getResourceAsStream(resource)) {
            byte[] all = new byte[4096];
            int n = 0, r;
            while ((r = in.read(all, n, all.length - n)) > 0) n += r;
            return Arrays.copyOf(all, n);
        }
    }
}
