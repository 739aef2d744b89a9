/*
 * Holds the emulator's screen and its shared state: cartridge bytes, a 64 KB memory image, a
 * 32-byte LATCH block and play-time counters, mostly in static fields. startEmulation() runs the
 * setup in order: loadRom() rebuilds the cartridge from ten numbered resources and seeds memory,
 * then state and registers are reset and the run flags raised. saveState() and loadState() write
 * and read three records per slot through Storage: play time, the upper half of memory and LATCH.
 * Around the memory transfer they clear saveSynced or loadSynced and sleep until it becomes true
 * again.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import mgb.emulator.j2me.comm.qd.v0.MGBMIDlet;


public class EmulatorCanvas extends FullCanvas implements Runnable{
    private Image one;
    private Image two;
    private Image three;
    private static int simBuffer;
    private int selectedSlot;
    private String[] names;
    private static String name;
    /**
     * 65536 bytes allocated by loadRom(); only bytes 32768 to 65535 go into a save slot.
     */
    private static byte[] memory;
    private static byte[] CART;
    private static byte[] LATCH;
    private static boolean running;
    private static int loadTotal;
    private long startTime;
    private long elapsedMillis;
    private long baseSeconds;
    private static int[] colours;
    private static int[][] tiles;
    private static int[] lineBuffer;
    private static int[] rows;
    private static int[] yofflimit;
    private static int[] BG;
    private static int[] SPRITES;
    private static int oldcol_a;
    private static int oldcol_b;
    private static int view;
    /**
     * One flag per entry, 384 in all; loadState() sets every one after replacing memory.
     */
    private static boolean[] tileDirty;
    private static byte[] bout;
    private static boolean threadAlive;
    private static boolean loopEnabled;
    private static boolean inited;
    /**
     * Handshake flags: the save and load paths set them false, then poll every 20 ms until they
     * are true again.
     */
    private static boolean saveSynced;
    private static boolean loadSynced;
    private static int progress = 0;
    private static int interruptMode;
    private static int lcdCounter;
    private static int[] palette;
    private static int cycles;
    private static int lineY;
    private static boolean paused;
    private static int screenMode;
    private static int menuItem;

	public EmulatorCanvas() {
        screenMode = 1;
        loadSynced = true;
        saveSynced = true;
        paused = false;
        inited = false;
        // Allocated here rather than in loadRom() because loadState() reads record 3 straight into
        // it.
        LATCH = new byte[32];
	}


	public void release ()
	{
        memory=null;
        CART=null;
        LATCH=null;
        disposeResources();
	}

	public void start() {
        running=true;
    }


	public void pause() {
        running=false;
        threadAlive=false;
    }

	public void stop() {
        running=false;
        loopEnabled=false;
        // wait for the emulation thread to finish
        while (threadAlive) {}
	}

    // initial values of the I/O registers
    private void resetRegisters() {
        memory[65280] = 63;
        memory[65344] = -111;
        memory[65351] = -4;
        memory[65353] = -1;
        memory[65352] = -1;
    }

    // little-endian 32-bit value from the cartridge buffer
    private int readInt(int offset) {
        // Example: bytes 0x10, 0x00, 0x01, 0x00 give 16 + 65536 = 65552.
        return (CART[offset] & 0xff) + (CART[offset + 1] & 0xff) * 256 + (CART[offset + 2] & 0xff) * 65536
                + (CART[offset + 3] & 0xff) * 16777216;
    }

    private void readFully(DataInputStream stream, int offset, int length) {
        int done = 0;
        // read() may return fewer bytes than asked, so the loop keeps adding until length bytes
        // are in place.
        while (done < length) {
            try {
                done += stream.read(CART, offset + done, length - done);
            } catch (IOException e) {}
        }
    }

    // loads the cartridge from the numbered resources and expands its filled runs
    private void loadRom() {
        byte[] header = new byte[19];
        int runCount = 0;
        int romSize = 0;
        int totalSize = 0;
        int position = 0;
        try {
            for (int n = 0; n < 10; n++) {
                // packedSize is 10 * chunkSize + lastChunkExtra, the size of the packed data
                // across all ten resources.
                totalSize += MGBMIDlet.chunkSize;
            }
            int packedSize = totalSize + MGBMIDlet.lastChunkExtra;
            for (int part = 0; part < 10; part++) {
                if (part == 0) {
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + part));
                    int chunk = MGBMIDlet.chunkSize;
                    stream.read(header, 0, 19);
                    int version = stream.readUnsignedByte() + stream.readUnsignedByte() * 256;
                    runCount = MGBMIDlet.readInt(stream);
                    romSize = MGBMIDlet.readInt(stream);
                    loadTotal = MGBMIDlet.readInt(stream);
                    loadTotal = MGBMIDlet.readInt(stream);
                    loadTotal = romSize;
                    stream.readByte();
                    CART = new byte[loadTotal];
                    // loadTotal held the cartridge size only long enough to allocate CART; from
                    // here it is the part count that the progress display counts up to.
                    loadTotal = 10;
                    // The header takes 38 bytes (19 + 2 + 4 * 4 + 1), so part 0 carries chunkSize
                    // - 38 data bytes. The packed data therefore ends exactly at romSize, stored
                    // at the top of CART so it can be unpacked in place.
                    int start = romSize - packedSize + 38;
                    chunk -= 38;
                    readFully(stream, start, chunk);
                    position = start + chunk;
                    stream.close();
                } else {
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + part));
                    int chunk = MGBMIDlet.chunkSize;
                    if (part == 9) {
                        chunk += MGBMIDlet.lastChunkExtra;
                    }
                    readFully(stream, position, chunk);
                    position += chunk;
                    stream.close();
                }
                screenMode = 0;
                progress = part;
                repaint();
            }
            screenMode = 0;
            progress = loadTotal;
            repaint();
            int source = romSize - packedSize + 38;
            int[] offsets = new int[runCount];
            int[] lengths = new int[runCount];
            byte[] fills = new byte[runCount];
            for (int n = 0; n < runCount; n++) {
                // Each run entry is 9 bytes: start offset, length and fill byte.
                offsets[n] = readInt(source);
                source += 4;
                lengths[n] = readInt(source);
                // A zero-length run is rejected, and setup is abandoned through MGBMIDlet.error().
                if (lengths[n] == 0) {
                    MGBMIDlet.error();
                    return;
                }
                source += 4;
                fills[n] = CART[source++];
            }
            int target = 0;
            for (int n = 0; n < runCount; n++) {
                int t;
                // Literal bytes are copied forward into the gaps between runs. The write index
                // never overtakes the read index, because skipped runs only widen the gap.
                // Example: romSize 100 with one run at offset 10 of length 50 copies 10 bytes to
                // 0..9, then 40 bytes to 60..99.
                for (t = target; t < offsets[n]; t++) {
                    CART[t] = CART[source++];
                }
                target = t + lengths[n];
            }
            for (int t = target; t < romSize; t++) {
                CART[t] = CART[source++];
            }
            // Runs are filled only after every literal is placed. Filling earlier would overwrite
            // packed bytes not yet read.
            for (int n = 0; n < runCount; n++) {
                int t = offsets[n];
                for (int c = 0; c < lengths[n]; c++) {
                    CART[t++] = fills[n];
                }
            }
            offsets = null;
            lengths = null;
            fills = null;
            header = null;
            memory = new byte[65536];
            // Only the first 28672 cartridge bytes are mapped into memory at start.
            System.arraycopy(CART, 0, memory, 0, 28672);
            return;
        } catch (Exception e) {
            MGBMIDlet.error();
            return;
        }
    }

    private String saveState(int slot) {
        byte[] time = new byte[3];
        long seconds = baseSeconds + elapsedMillis / 1000L;
        // Example: 3725 seconds gives 5 s, 2 min, 1 h and returns "1 : 2 : 5". Hours are shown
        // unsigned, up to 255.
        time[0] = (byte) (int) (seconds % 60L);
        time[1] = (byte) (int) (seconds / 60L % 60L);
        time[2] = (byte) (int) (seconds / 3600L);
        Storage.write(name + slot, 1, time, 0, 3);
        // wait until the emulation thread has prepared the state
        saveSynced = false;
        while (!saveSynced) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {}
        }
        // Memory is written only after the handshake, so the slot stores the state as it stood
        // once saveSynced was set true again.
        Storage.write(name + slot, 2, memory, 32768, 32768);
        Storage.write(name + slot, 3, LATCH, 0, 32);
        return (time[2] & 0xff) + " : " + time[1] + " : " + time[0];
    }

    private String loadState(int slot, boolean timeOnly) {
        byte[] time = new byte[3];
        // Returns "" when the slot has no time record, so callers can treat the slot as empty.
        if (!Storage.read(name + slot, 1, time, 0)) {
            return "";
        }
        if (timeOnly) {
            return (time[2] & 0xff) + " : " + time[1] + " : " + time[0];
        }
        // LATCH is read before the handshake, while memory is read only after it.
        Storage.read(name + slot, 3, LATCH, 0);
        // wait until the emulation thread has taken over the state
        loadSynced = false;
        while (!loadSynced) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {}
        }
        Storage.read(name + slot, 2, memory, 32768);
        for (int n = 0; n < 384; n++) {
            tileDirty[n] = true;
        }
        // Restoring baseSeconds and resetting startTime lets the play time continue from the saved
        // value.
        baseSeconds = (time[2] & 0xff) * 3600 + time[1] * 60 + time[0];
        startTime = System.currentTimeMillis();
        // Returns null after a full load, unlike the string results of the other two cases.
        return null;
    }

    private void startEmulation() {
        simBuffer = 8;
        screenMode = 1;
        // serviceRepaints() makes the screenMode 1 frame paint before the long ROM load blocks
        // this thread.
        repaint();
        serviceRepaints();
        loadRom();
        // loadRom() must come first: it allocates memory, which resetRegisters() writes into.
        resetState();
        resetRegisters();
        screenMode = 2;
        repaint();
        serviceRepaints();
        // The run flags are raised only after memory and registers are ready.
        inited = true;
        threadAlive = true;
        loopEnabled = true;
        running = true;
        startTime = System.currentTimeMillis();
        // One entry per save slot.
        names = new String[3];
    }
}
