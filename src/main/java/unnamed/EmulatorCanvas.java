/*
 * Holds the emulator's screen and its shared state: cartridge bytes, a 64 KB memory image, a
 * 32-byte saveState block and play-time counters, mostly in static fields. startEmulation() runs the
 * setup in order: loadRom() rebuilds the cartridge from ten numbered resources and seeds memory,
 * then state and registers are reset and the run flags raised. saveSlot() and loadSlot() write
 * and read three records per slot through Storage: play time, the upper half of memory and saveState.
 * Around the memory transfer they clear dataAck or readAck and sleep until it becomes true
 * again.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mgb.emulator.j2me.comm.qd.v0.MGBMIDlet;

/*
 * Emulates a handheld console's display, timer and joypad on a 176x208 full-screen canvas, and also
 * draws the pause menus around it. Static state shared by all methods holds the emulated memory,
 * the decoded tile cache and the 160x144 frameBuffer. renderLine fills one line of frameBuffer at a
 * time, reading memory and calling decodeTile, and paint blits frameBuffer whenever directDraw is
 * set. Otherwise paint draws the screen chosen by screenMode. During play keyPressed feeds joypad
 * bits and interrupt requests into memory; in the menus it updates menuCursor, screenMode and
 * menuItem and then repaints. allocateBuffers must run before any rendering, because releaseBuffers
 * leaves every render buffer null.
 */
/**
 * Implements Runnable so run() can serve as the emulation thread. Every field is static and is
 * shared with the rest of the class, while the CPU registers exist only as locals of run(). Other
 * code can reach those registers only through the saveState bytes.
 */
// Game Boy emulator canvas: timer, scanline rendering, menu screens and key input.
public class EmulatorCanvas extends FullCanvas implements Runnable {
    /**
     * Images loaded by drawMainFrame and reused by the game and menu screens, so that screen must
     * be painted before them.
     */
    private Image logoImage;
    private Image iconLeft;
    private Image iconRight;
    /**
     * Left edge of the 160-pixel-wide game area on the canvas; every menu screen is drawn relative
     * to it. Left edge given to repaint for the 160-pixel-wide area that is redrawn on every seventh
     * frame.
     */
    private static int offsetX;
    /**
     * Menu cursor packed into one int: 0 and 1 are the exit prompt's left and right choices, bits
     * 4-7 hold the selected tab (1-4), bits 8-11 the save-slot cursor and bits 12-15 the load-slot
     * cursor (1-3, or 0 while that list is closed).
     */
    private int menuCursor;
    private String[] labels;
    private static String name;
    /**
     * Emulated address space, indexed directly by 16-bit address. 65536 bytes allocated by
     * loadRom(); only bytes 32768 to 65535 go into a save slot.
     * Flat array indexed by the full 16-bit emulated address. Every address outside 0x4000–0x7fff
     * is read here, including the stack, the key byte at 0xff00, the request byte at 0xff0f and
     * the enable byte at 0xffff. Fetching from addresses below 0x4000 also uses this array.
     */
    private static byte[] memory;
    /**
     * Program image made of 16 KiB banks. Reads from 0x4000–0x7fff use cartridge[bankOffset +
     * address]. Its length divided by 0x4000 caps which bank numbers are allowed to change
     * bankOffset.
     */
    private static byte[] cartridge;
    /**
     * Snapshot of at least 23 bytes (indices 0–22). It is filled when dataAck is false and read
     * back when readAck is false. Byte 1 packs seven flag bits, bytes 8–9 and 10–11 hold pc and sp
     * low byte first, and bytes 14–15 hold the bank offset shifted right by 12.
     */
    private static byte[] saveState;
    private static boolean gameActive;
    /**
     * Divisor that scales the loading bar width.
     */
    private static int loadTotal;
    private long startTime;
    private long elapsedMillis;
    private long baseSeconds;
    private static int[] bgPalette;
    /**
     * Two rows of four colours. Row 0 is rebuilt from the byte at 0xff48 and row 1 from 0xff49,
     * only on repaint frames while bit 7 of 0xff40 is set, and only when the byte has changed.
     */
    private static int[][] spritePalettes;
    /**
     * Colours indexed by a 2-bit shade field when spritePalettes is rebuilt, so it needs at least
     * four entries.
     */
    private static int[] basePalette;
    private static int[] tileColors;
    private static int[] frameBuffer;
    private static int[] bgStrip;
    private static int[] windowStrip;
    /**
     * Tile row currently held in bgStrip (and windowStripRow likewise for windowStrip); a strip is
     * rebuilt only when the line moves into another tile row.
     * Reset to -1, together with windowStripRow, on every repaint frame where the palettes are
     * checked.
     */
    private static int bgStripRow;
    private static int windowStripRow;
    /**
     * Last palette byte read from 0xff47, kept so that palette changes can be detected.
     * Reset to 0 each time a snapshot is loaded back from saveState.
     */
    private static int bgPaletteByte;
    /**
     * One flag per 16-byte block of 0x8000–0x97ff, indexed by (address − 0x8000) >>> 4, so 384
     * entries; 0x8123 maps to index 0x12. run() sets a flag only when a store really changes a byte
     * in that block, and never clears one; loadSlot() sets every one after replacing memory.
     */
    private static boolean[] tileDirty;
    private static byte[] tilePaletteBytes;
    private static boolean trackKeyRelease;
    private static boolean acceptKeys;
    /**
     * Set true just before instructions start executing. run() sets it false only after the outer
     * loop ends because running was false at the loop test, not when it returns from the paused
     * state. stop() spins until it reads false, hence volatile.
     */
    private static volatile boolean threadAlive;
    /**
     * Condition of the outer loop. It is also checked while paused, where a false value makes
     * run() return at once.
     */
    private static boolean running;
    /**
     * Handshake flags: the save and load paths set them false, then poll every 20 ms until they
     * are true again.
     * A false dataAck asks for a snapshot. run() writes all saveState bytes and then sets this true,
     * and it does so only while paused, so one clear yields exactly one snapshot.
     */
    private static boolean dataAck;
    /**
     * A false value asks run() to load the registers from saveState. run() sets this true after
     * loading and then sleeps 50 ms before polling again.
     */
    private static boolean readAck;
    private static int progress = 0;
    /**
     * Within run() this is only reset to 0 and copied to and from saveState byte 16.
     */
    private static int timerCycles;
    /**
     * Within run() this is only reset to 0 and copied to and from saveState byte 17.
     */
    private static int dividerCycles;
    /**
     * Shift for each timer clock-select value: the counter advances once per 2^shift cycles.
     */
    private static int[] timerShifts;
    /**
     * Buttons held, set by keyPressed from 5 (bit 0, A), 7 (bit 1, B), 0 (bit 2, Select) and #
     * (bit 3, Start). Merged into the byte stored at 0xff00 when the written value has bit 5
     * clear. Each set bit here comes out cleared in the stored byte.
     */
    private static int buttonKeys;
    /**
     * Arrow keys held, set by keyPressed (bit 0 right, 1 left, 2 up, 3 down). Merged into the
     * 0xff00 byte in the same way as buttonKeys, but only when the written value has bit 4 clear.
     */
    private static int directionKeys;
    /**
     * Raised just before each frame's repaint request while the game runs; keyPressed lowers it
     * during play.
     */
    private static boolean directDraw;
    /**
     * Selects the screen paint draws when directDraw is false.
     */
    private static int screenMode;
    /**
     * Zero-based row highlighted in the slot list.
     */
    private static int menuItem;

	public EmulatorCanvas() {
        screenMode = 1;
        readAck = true;
        dataAck = true;
        acceptKeys = false;
        // Allocated here rather than in loadRom() because loadSlot() reads record 3 straight into
        // it.
        saveState = new byte[32];
	}


	public void release ()
	{
        memory=null;
        cartridge=null;
        saveState=null;
        releaseBuffers();
	}

	public void start() {
        gameActive=true;
    }


	public void pause() {
        gameActive=false;
        threadAlive=false;
    }

	public void stop() {
        gameActive=false;
        running=false;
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
        return (cartridge[offset] & 0xff) + (cartridge[offset + 1] & 0xff) * 256 + (cartridge[offset + 2] & 0xff) * 65536
                + (cartridge[offset + 3] & 0xff) * 16777216;
    }

    private void readFully(DataInputStream stream, int offset, int length) {
        int done = 0;
        // read() may return fewer bytes than asked, so the loop keeps adding until length bytes
        // are in place.
        while (done < length) {
            try {
                done += stream.read(cartridge, offset + done, length - done);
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
                    runCount = MGBMIDlet.readLittleEndianInt(stream);
                    romSize = MGBMIDlet.readLittleEndianInt(stream);
                    // Two more ints and a byte that the loader does not use.
                    MGBMIDlet.readLittleEndianInt(stream);
                    MGBMIDlet.readLittleEndianInt(stream);
                    stream.readByte();
                    cartridge = new byte[romSize];
                    // The progress display counts up to the part count.
                    loadTotal = 10;
                    // The header takes 38 bytes (19 + 2 + 4 * 4 + 1), so part 0 carries chunkSize
                    // - 38 data bytes. The packed data therefore ends exactly at romSize, stored
                    // at the top of cartridge so it can be unpacked in place.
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
                fills[n] = cartridge[source++];
            }
            int target = 0;
            for (int n = 0; n < runCount; n++) {
                int t;
                // Literal bytes are copied forward into the gaps between runs. The write index
                // never overtakes the read index, because skipped runs only widen the gap.
                // Example: romSize 100 with one run at offset 10 of length 50 copies 10 bytes to
                // 0..9, then 40 bytes to 60..99.
                for (t = target; t < offsets[n]; t++) {
                    cartridge[t] = cartridge[source++];
                }
                target = t + lengths[n];
            }
            for (int t = target; t < romSize; t++) {
                cartridge[t] = cartridge[source++];
            }
            // Runs are filled only after every literal is placed. Filling earlier would overwrite
            // packed bytes not yet read.
            for (int n = 0; n < runCount; n++) {
                int t = offsets[n];
                for (int c = 0; c < lengths[n]; c++) {
                    cartridge[t++] = fills[n];
                }
            }
            offsets = null;
            lengths = null;
            fills = null;
            header = null;
            memory = new byte[65536];
            // Only the first 28672 cartridge bytes are mapped into memory at start.
            System.arraycopy(cartridge, 0, memory, 0, 28672);
            return;
        } catch (Exception e) {
            MGBMIDlet.error();
            return;
        }
    }

    private String saveSlot(int slot) {
        byte[] time = new byte[3];
        long seconds = baseSeconds + elapsedMillis / 1000L;
        // Example: 3725 seconds gives 5 s, 2 min, 1 h and returns "1 : 2 : 5". Hours are shown
        // unsigned, up to 255.
        time[0] = (byte) (seconds % 60L);
        time[1] = (byte) (seconds / 60L % 60L);
        time[2] = (byte) (seconds / 3600L);
        Storage.write(name + slot, 1, time, 0, 3);
        // wait until the emulation thread has prepared the state
        dataAck = false;
        while (!dataAck) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {}
        }
        // Memory is written only after the handshake, so the slot stores the state as it stood
        // once dataAck was set true again.
        Storage.write(name + slot, 2, memory, 32768, 32768);
        Storage.write(name + slot, 3, saveState, 0, 32);
        return (time[2] & 0xff) + " : " + time[1] + " : " + time[0];
    }

    private String loadSlot(int slot, boolean timeOnly) {
        byte[] time = new byte[3];
        // Returns "" when the slot has no time record, so callers can treat the slot as empty.
        if (!Storage.read(name + slot, 1, time, 0)) {
            return "";
        }
        if (timeOnly) {
            return (time[2] & 0xff) + " : " + time[1] + " : " + time[0];
        }
        // saveState is read before the handshake, while memory is read only after it.
        Storage.read(name + slot, 3, saveState, 0);
        // wait until the emulation thread has taken over the state
        readAck = false;
        while (!readAck) {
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
        offsetX = 8;
        screenMode = 1;
        // serviceRepaints() makes the screenMode 1 frame paint before the long ROM load blocks
        // this thread.
        repaint();
        serviceRepaints();
        loadRom();
        // loadRom() must come first: it allocates memory, which resetRegisters() writes into.
        allocateBuffers();
        resetRegisters();
        screenMode = 2;
        repaint();
        serviceRepaints();
        // The run flags are raised only after memory and registers are ready.
        acceptKeys = true;
        trackKeyRelease = true;
        threadAlive = true;
        running = true;
        gameActive = true;
        startTime = System.currentTimeMillis();
        // One entry per save slot.
        labels = new String[3];
    }

    // Runs the CPU; while the game is inactive it stores or restores the registers through saveState.
    public void run() {
        startEmulation();
        // Logical start address. Because 0x100 is below 0x4000, the first opcodes are fetched from
        // memory, not from cartridge.
        int pc = 0x100;
        // Array that opcodes and operands are fetched from; pc indexes into it. While readBuffer
        // is cartridge, pc equals the logical address plus bankOffset. That is why every jump,
        // call, return, RST and interrupt sets pc and readBuffer together, and why return
        // addresses subtract bankOffset.
        byte[] readBuffer = memory;
        timerShifts = new int[4];
        timerShifts[0] = 8;
        timerShifts[1] = 2;
        timerShifts[2] = 4;
        timerShifts[3] = 6;
        // Last palette bytes copied into spritePalettes: spritePaletteByte0 tracks 0xff48 (row 0)
        // and spritePaletteByte1 tracks 0xff49 (row 1). A mismatch with the current byte triggers
        // a rebuild of that row.
        byte spritePaletteByte1 = 0;
        byte spritePaletteByte0 = 0;
        // While nonzero, stores to 0x4000–0x5fff add two high bits to currentBank. Stores to
        // 0x6000–0x7fff set it to 1 when bit 0 of the value is 0, and to 0 otherwise.
        int romBankingMode = 1;
        // Number of whole 16 KiB banks, e.g. an image of 0x80000 bytes gives 32. A bank number at
        // or above this still updates currentBank but leaves bankOffset unchanged.
        int bankCount = cartridge.length / 0x4000;
        buttonKeys = 0;
        directionKeys = 0;
        dividerCycles = 0;
        timerCycles = 0;
        int currentBank = 0;
        // Value added to an address in 0x4000–0x7fff to index cartridge. Bank n ≥ 2 gives (n −
        // 1)·0x4000, so address 0x4000 lands at n·0x4000. Banks 0 and 1 both give 0, which maps the
        // window onto cartridge 0x4000–0x7fff.
        int bankOffset = 0;
        // Cycles elapsed in the current emulated line, in the units the opcodes add (1 for NOP, 2
        // for most memory operands). It is compared with lcdStage after every instruction and is
        // not cleared between stages.
        int clockCycles = 0;
        // Current emulated line, 0–153. Reaching 144 starts vertical blank and reaching 154 wraps
        // back to 0.
        int lineCounter = 0;
        // Next clockCycles threshold within a line: 21, then 64 (skipped during vertical blank),
        // then 114, after which the line ends and the threshold returns to 21.
        int lcdStage = 21;
        // Counts frames from 0 to 6. Lines are drawn only while it is 0, and a repaint is issued
        // when it reaches 7, so one frame in seven is rendered.
        int frameSkip = 1;
        // Nonzero after HALT or STOP. pc is then held on that opcode and the timer step at the end
        // of each line is skipped. An accepted interrupt moves pc past the opcode and clears the
        // flag.
        int halted = 0;
        // Master interrupt switch, checked once per line at the first stage. Accepting an
        // interrupt clears it; EI, RETI, HALT and STOP set it.
        int interruptsEnabled = 0;
        int isVBlank = 0;
        // Flags are kept as separate 0/1 ints. Only zero, subtract and carry exist; PUSH AF and
        // the snapshot pack them as bits 7, 6 and 4.
        int zero = 1;
        int subtract = 0;
        int carry = 0;
        // Non-zero start values for the registers. Each 8-bit register is an int that every case
        // below must leave within 0–255, which the folding after each add or subtract ensures.
        int a = 1;
        int c = 0x13;
        int b = 0;
        int e = 0xd8;
        int d = 0;
        int l = 0x4d;
        int h = 1;
        // Stack pointer as a plain int. Pushes through sp − 2 mask it to 16 bits, while pops, RST,
        // INC SP and DEC SP use and change it without masking.
        int sp = 0xfffe;
        while (running) {
            // Paused state. The loop spins, handling one snapshot per cleared dataAck and one load
            // per cleared readAck, until gameActive turns true or running turns false.
            while (!gameActive) {
                if (!running) {
                    // Returning here skips the threadAlive = false at the end of the method.
                    return;
                }
                // Handles a snapshot request. Flags pack as bit 7 zero, 6 subtract, 4 carry, 3
                // interruptsEnabled, 2 halted, 1 isVBlank and 0 romBankingMode. For example, zero
                // and carry set with all else clear gives 0x90.
                if (!dataAck) {
                    saveState[0] = (byte) a;
                    saveState[1] = (byte) ((zero != 0 ? 128 : 0) + (subtract != 0 ? 64 : 0) + (carry != 0 ? 16 : 0)
                            + (interruptsEnabled != 0 ? 8 : 0) + (halted != 0 ? 4 : 0) + (isVBlank != 0 ? 2 : 0)
                            + (romBankingMode != 0 ? 1 : 0));
                    saveState[2] = (byte) b;
                    saveState[3] = (byte) c;
                    saveState[4] = (byte) d;
                    saveState[5] = (byte) e;
                    saveState[6] = (byte) h;
                    saveState[7] = (byte) l;
                    // pc is converted back to a logical address, because while fetching from
                    // cartridge it includes bankOffset. For example, pc 0x8123 with bankOffset
                    // 0x4000 is saved as 0x4123.
                    int pcAddress = readBuffer == memory ? pc : pc - bankOffset;
                    saveState[8] = (byte) (pcAddress & 0xff);
                    saveState[9] = (byte) (pcAddress >>> 8);
                    saveState[10] = (byte) (sp & 0xff);
                    saveState[11] = (byte) (sp >>> 8);
                    // Only the low byte of clockCycles is kept. At the pause point it is at least
                    // 114 and stays well below 256.
                    saveState[12] = (byte) (clockCycles & 0xff);
                    saveState[13] = (byte) frameSkip;
                    // bankOffset is always a multiple of 0x4000, so its low 12 bits are zero and
                    // two bytes cover bits 12–27. For example, 0x1f8000 is stored as 0xf8 and
                    // 0x01.
                    saveState[14] = (byte) (bankOffset >>> 12 & 0xff);
                    saveState[15] = (byte) (bankOffset >>> 20);
                    saveState[16] = (byte) timerCycles;
                    saveState[17] = (byte) dividerCycles;
                    saveState[18] = (byte) lineCounter;
                    saveState[19] = (byte) currentBank;
                    saveState[20] = (byte) lcdStage;
                    saveState[21] = (byte) buttonKeys;
                    saveState[22] = (byte) directionKeys;
                    dataAck = true;
                }
                // Handles a load request by undoing the packing above field by field. Values are
                // taken as stored, with no range checks.
                if (!readAck) {
                    a = saveState[0] & 0xff;
                    byte flags = saveState[1];
                    // Bit 7 makes the signed byte negative, so a sign test reads the zero flag.
                    zero = flags < 0 ? 1 : 0;
                    subtract = (flags & 0x40) > 0 ? 1 : 0;
                    carry = (flags & 0x10) > 0 ? 1 : 0;
                    interruptsEnabled = (flags & 8) > 0 ? 1 : 0;
                    halted = (flags & 4) > 0 ? 1 : 0;
                    isVBlank = (flags & 2) > 0 ? 1 : 0;
                    romBankingMode = (flags & 1) > 0 ? 1 : 0;
                    b = saveState[2] & 0xff;
                    c = saveState[3] & 0xff;
                    d = saveState[4] & 0xff;
                    e = saveState[5] & 0xff;
                    h = saveState[6] & 0xff;
                    l = saveState[7] & 0xff;
                    int pcAddress = (saveState[8] & 0xff) + ((saveState[9] & 0xff) << 8);
                    sp = (saveState[10] & 0xff) + ((saveState[11] & 0xff) << 8);
                    clockCycles = saveState[12] & 0xff;
                    frameSkip = saveState[13] & 0xff;
                    // Rebuilds the offset from bits 12–19 and 20–27. For example, 0xf8 and 0x01
                    // give 0xf8000 + 0x100000 = 0x1f8000.
                    bankOffset = ((saveState[14] & 0xff) << 12) + ((saveState[15] & 0xff) << 20);
                    timerCycles = saveState[16] & 0xff;
                    dividerCycles = saveState[17] & 0xff;
                    lineCounter = saveState[18] & 0xff;
                    currentBank = saveState[19] & 0xff;
                    lcdStage = saveState[20] & 0xff;
                    buttonKeys = saveState[21] & 0xff;
                    directionKeys = saveState[22] & 0xff;
                    // The saved logical pc chooses the fetch array the same way a jump does. An
                    // address in the banked window gets the just-loaded bankOffset added.
                    if (pcAddress >= 0x4000 && pcAddress < 0x8000) {
                        readBuffer = cartridge;
                        pc = pcAddress + bankOffset;
                    } else {
                        readBuffer = memory;
                        pc = pcAddress;
                    }
                    // Clearing spritePaletteByte1 and spritePaletteByte0 makes the next palette
                    // check rebuild both spritePalettes rows unless a palette byte is itself 0.
                    bgPaletteByte = 0;
                    spritePaletteByte1 = 0;
                    spritePaletteByte0 = 0;
                    readAck = true;
                    try {
                        // Waits 50 ms after each load before polling the flags again.
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // Marks that the instruction loop is entered; it stays true through later pauses.
            threadAlive = true;
            // Instruction loop: decode one opcode, then run the line timing. The only exit is the
            // break taken when lineCounter reaches 144 while gameActive is false.
            while (true) {
                // Opcodes are compared as signed bytes, hence the (byte) cast on each case. pc
                // moves past the opcode before the case runs, so operands are read at
                // readBuffer[pc].
                decode: switch (readBuffer[pc++]) {
                    // ADD A,B
                    case (byte) 0x80:
                        // Adds into the int, and a sum of 256 or more is folded back with carry
                        // set. For example, 0xF0 + 0x20 = 0x110 leaves A = 0x10 with carry 1. Zero
                        // is taken from the folded result.
                        a += b;
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        // Each case adds its own cost to clockCycles: register operands cost 1,
                        // and memory or immediate operands usually cost 2.
                        clockCycles++;
                        break;
                    // ADD A,C
                    case (byte) 0x81:
                        // 0x01 + 0xFF = 0x100 folds to 0, which sets both carry and zero.
                        a += c;
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADD A,D
                    case (byte) 0x82:
                        // 0x7F + 0x01 = 0x80 stays below 256, so carry is cleared and A is just
                        // 0x80.
                        a += d;
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADD A,E
                    case (byte) 0x83:
                        // 0xC0 + 0x50 = 0x110 folds to 0x10 with carry set.
                        a += e;
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADD A,H
                    case (byte) 0x84:
                        // 0x00 + 0x00 gives 0, which sets zero with carry clear.
                        a += h;
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADD A,L
                    case (byte) 0x85:
                        // 0x99 + 0x66 = 0xFF stays in range, so both carry and zero are cleared.
                        a += l;
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADD A,(HL)
                    case (byte) 0x86: {
                        // HL is built from its two halves. Addresses 0x4000–0x7fff are read from
                        // cartridge at bankOffset and all others from memory, and & 0xff turns
                        // the signed byte into 0–255 before adding.
                        int address = l + (h << 8);
                        a += (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        // A memory operand costs one more cycle than a register.
                        clockCycles += 2;
                        break;
                    }
                    // ADD A,A
                    case (byte) 0x87:
                        // Doubles A. For example, 0x80 becomes 0x100, leaving A 0 with both carry
                        // and zero set.
                        a += a;
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADC A,B
                    case (byte) 0x88:
                        // The incoming carry is added in before the fold. For example, A 0xF0 plus
                        // B 0x0F plus carry 1 sums to 0x100, giving A 0 with carry 1 and zero 1.
                        a += b + (carry != 0 ? 1 : 0);
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADC A,C
                    case (byte) 0x89:
                        // The old carry is read on the right-hand side before the fold below
                        // overwrites it.
                        a += c + (carry != 0 ? 1 : 0);
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADC A,D
                    case (byte) 0x8a:
                        // For example, A 0x10 plus D 0x20 plus carry 1 gives 0x31, with carry and
                        // zero cleared.
                        a += d + (carry != 0 ? 1 : 0);
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADC A,E
                    case (byte) 0x8b:
                        // For example, A 0xFF plus E 0 plus carry 1 gives 0x100, which folds to 0
                        // with carry and zero set.
                        a += e + (carry != 0 ? 1 : 0);
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADC A,H
                    case (byte) 0x8c:
                        // For example, A 0x80 plus H 0x7F plus carry 0 gives 0xFF with no carry.
                        a += h + (carry != 0 ? 1 : 0);
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADC A,L
                    case (byte) 0x8d:
                        // For example, A 0xFF plus L 0xFF plus carry 1 gives 0x1FF, which folds to
                        // 0xFF with carry set.
                        a += l + (carry != 0 ? 1 : 0);
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // ADC A,(HL)
                    case (byte) 0x8e: {
                        int address = l + (h << 8);
                        // The memory byte is masked to 0–255 before the carry is added, so a
                        // stored 0xFF adds 255, not −1.
                        a += ((address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff)
                                + (carry != 0 ? 1 : 0);
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    }
                    // ADC A,A
                    case (byte) 0x8f:
                        // For example, A 0x80 doubled plus carry 1 gives 0x101, which folds to
                        // 0x01 with carry set.
                        a += a + (carry != 0 ? 1 : 0);
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // SUB B
                    case (byte) 0x90:
                        // A negative difference is raised by 256 with carry set; for example, 0x10
                        // − 0x20 = −0x10 becomes 0xF0. A borrow can never leave 0, so that branch
                        // clears zero directly.
                        a -= b;
                        if (a < 0) {
                            carry = 1;
                            zero = 0;
                            a += 256;
                        } else {
                            carry = 0;
                            zero = a == 0 ? 1 : 0;
                        }
                        // Marks the last arithmetic as a subtraction; DAA reads this to choose its
                        // adjustment.
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SUB C
                    case (byte) 0x91:
                        // For example, 0x05 − 0x05 = 0 takes the no-borrow branch and sets zero.
                        a -= c;
                        if (a < 0) {
                            carry = 1;
                            zero = 0;
                            a += 256;
                        } else {
                            carry = 0;
                            zero = a == 0 ? 1 : 0;
                        }
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SUB D
                    case (byte) 0x92:
                        // For example, 0x00 − 0x01 = −1 becomes 0xFF with carry set and zero
                        // cleared.
                        a -= d;
                        if (a < 0) {
                            carry = 1;
                            zero = 0;
                            a += 256;
                        } else {
                            carry = 0;
                            zero = a == 0 ? 1 : 0;
                        }
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SUB E
                    case (byte) 0x93:
                        // For example, 0x80 − 0x01 = 0x7F needs no borrow.
                        a -= e;
                        if (a < 0) {
                            carry = 1;
                            zero = 0;
                            a += 256;
                        } else {
                            carry = 0;
                            zero = a == 0 ? 1 : 0;
                        }
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SUB H
                    case (byte) 0x94:
                        // For example, 0x20 − 0x30 wraps to 0xF0 with carry set.
                        a -= h;
                        if (a < 0) {
                            carry = 1;
                            zero = 0;
                            a += 256;
                        } else {
                            carry = 0;
                            zero = a == 0 ? 1 : 0;
                        }
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SUB L
                    case (byte) 0x95:
                        a -= l;
                        if (a < 0) {
                            carry = 1;
                            zero = 0;
                            a += 256;
                        } else {
                            carry = 0;
                            zero = a == 0 ? 1 : 0;
                        }
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SUB (HL)
                    case (byte) 0x96: {
                        int address = l + (h << 8);
                        // The operand goes through the same banked lookup as ADD A,(HL) and is
                        // masked before subtracting.
                        a -= (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        if (a < 0) {
                            carry = 1;
                            zero = 0;
                            a += 256;
                        } else {
                            carry = 0;
                            zero = a == 0 ? 1 : 0;
                        }
                        subtract = 1;
                        clockCycles += 2;
                        break;
                    }
                    // SUB A
                    case (byte) 0x97:
                        // A − A is always 0, so the result and flags are set directly.
                        a = 0;
                        carry = 0;
                        zero = 1;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SBC A,B
                    case (byte) 0x98:
                        // Subtracts the operand plus the incoming carry. For example, 0 − 0 − 1 =
                        // −1 becomes 0xFF with carry set.
                        a -= b + (carry != 0 ? 1 : 0);
                        if (a < 0) {
                            carry = 1;
                            a += 256;
                        } else {
                            carry = 0;
                            int zeroResult = a == 0 ? 1 : 0;
                        }
                        // Zero is taken after the wrap, from the final value of A.
                        zero = a == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SBC A,C
                    case (byte) 0x99:
                        // For example, A 0x10 minus C 0x0F minus carry 1 gives 0, which sets zero.
                        a -= c + (carry != 0 ? 1 : 0);
                        if (a < 0) {
                            carry = 1;
                            a += 256;
                        } else {
                            carry = 0;
                            int zeroResult = a == 0 ? 1 : 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SBC A,D
                    case (byte) 0x9a:
                        // For example, A 0x05 minus D 0x05 minus carry 1 gives −1, which wraps to
                        // 0xFF with carry set.
                        a -= d + (carry != 0 ? 1 : 0);
                        if (a < 0) {
                            carry = 1;
                            a += 256;
                        } else {
                            carry = 0;
                            int zeroResult = a == 0 ? 1 : 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SBC A,E
                    case (byte) 0x9b:
                        // The incoming carry is read inside the expression before the branch below
                        // replaces it.
                        a -= e + (carry != 0 ? 1 : 0);
                        if (a < 0) {
                            carry = 1;
                            a += 256;
                        } else {
                            carry = 0;
                            int zeroResult = a == 0 ? 1 : 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SBC A,H
                    case (byte) 0x9c:
                        a -= h + (carry != 0 ? 1 : 0);
                        if (a < 0) {
                            carry = 1;
                            a += 256;
                        } else {
                            carry = 0;
                            int zeroResult = a == 0 ? 1 : 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SBC A,L
                    case (byte) 0x9d:
                        a -= l + (carry != 0 ? 1 : 0);
                        if (a < 0) {
                            carry = 1;
                            a += 256;
                        } else {
                            carry = 0;
                            int zeroResult = a == 0 ? 1 : 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // SBC A,(HL)
                    case (byte) 0x9e: {
                        int address = l + (h << 8);
                        // The masked memory byte plus carry is subtracted in one step, so 0xFF in
                        // memory with carry 1 removes 256 from A.
                        a -= ((address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff)
                                + (carry != 0 ? 1 : 0);
                        if (a < 0) {
                            carry = 1;
                            a += 256;
                        } else {
                            carry = 0;
                            int zeroResult = a == 0 ? 1 : 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles += 2;
                        break;
                    }
                    // SBC A,A
                    case (byte) 0x9f:
                        // A − A − carry is either −1 or 0, so A becomes 0xFF or 0. Carry keeps its
                        // value, which matches the borrow either way.
                        if (carry != 0) {
                            a = 255;
                            zero = 0;
                        } else {
                            a = 0;
                            zero = 1;
                        }
                        subtract = 1;
                        clockCycles++;
                        break;
                    // AND B
                    case (byte) 0xa0:
                        // AND, XOR and OR results always stay within 0–255, so no folding is
                        // needed; carry and subtract are cleared. For example, 0xF0 & 0x0F gives 0
                        // and sets zero.
                        a &= b;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // AND C
                    case (byte) 0xa1:
                        // For example, 0xFF & 0x3C keeps 0x3C, so zero is cleared.
                        a &= c;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // AND D
                    case (byte) 0xa2:
                        a &= d;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // AND E
                    case (byte) 0xa3:
                        a &= e;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // AND H
                    case (byte) 0xa4:
                        a &= h;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // AND L
                    case (byte) 0xa5:
                        a &= l;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // AND (HL)
                    case (byte) 0xa6: {
                        int address = l + (h << 8);
                        // The memory byte is masked before the AND, so sign bits cannot reach A.
                        a &= (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    }
                    // AND A
                    case (byte) 0xa7:
                        // A & A leaves A unchanged, so only the flags are refreshed; this tests A
                        // for zero.
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // XOR B
                    case (byte) 0xa8:
                        // XOR with an equal value gives 0, e.g. A 0x5A with B 0x5A.
                        a ^= b;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // XOR C
                    case (byte) 0xa9:
                        a ^= c;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // XOR D
                    case (byte) 0xaa:
                        a ^= d;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // XOR E
                    case (byte) 0xab:
                        a ^= e;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // XOR H
                    case (byte) 0xac:
                        a ^= h;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // XOR L
                    case (byte) 0xad:
                        a ^= l;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // XOR (HL)
                    case (byte) 0xae: {
                        int address = l + (h << 8);
                        // Banked lookup as for the other (HL) operands; the & 0xff keeps A within
                        // a byte.
                        a ^= (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    }
                    // XOR A
                    case (byte) 0xaf:
                        // A ^ A is always 0, so the result is set directly.
                        a = 0;
                        zero = 1;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // OR B
                    case (byte) 0xb0:
                        // OR is 0 only when both values are 0.
                        a |= b;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // OR C
                    case (byte) 0xb1:
                        a |= c;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // OR D
                    case (byte) 0xb2:
                        a |= d;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // OR E
                    case (byte) 0xb3:
                        a |= e;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // OR H
                    case (byte) 0xb4:
                        a |= h;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // OR L
                    case (byte) 0xb5:
                        a |= l;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // OR (HL)
                    case (byte) 0xb6: {
                        int address = l + (h << 8);
                        // The masked memory byte is ORed in, so A stays within 0–255.
                        a |= (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    }
                    // OR A
                    case (byte) 0xb7:
                        // A | A leaves A unchanged, so only the flags are refreshed.
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // CP B
                    case (byte) 0xb8:
                        // Compares without storing. Equal values set zero, and A below the operand
                        // (both 0–255) sets carry, as a borrow in A − B would. For example, A 0x10
                        // and B 0x20 set carry and clear zero.
                        zero = a == b ? 1 : 0;
                        carry = a < b ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // CP C
                    case (byte) 0xb9:
                        // For example, A 0x20 and C 0x20 set zero and clear carry.
                        zero = a == c ? 1 : 0;
                        carry = a < c ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // CP D
                    case (byte) 0xba:
                        // For example, A 0x30 and D 0x10 clear both flags.
                        zero = a == d ? 1 : 0;
                        carry = a < d ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // CP E
                    case (byte) 0xbb:
                        zero = a == e ? 1 : 0;
                        carry = a < e ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // CP H
                    case (byte) 0xbc:
                        zero = a == h ? 1 : 0;
                        carry = a < h ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // CP L
                    case (byte) 0xbd:
                        zero = a == l ? 1 : 0;
                        carry = a < l ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // CP (HL)
                    case (byte) 0xbe: {
                        int address = l + (h << 8);
                        // The memory operand is read once into value and then compared exactly
                        // like a register.
                        int value = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        zero = a == value ? 1 : 0;
                        carry = a < value ? 1 : 0;
                        subtract = 1;
                        clockCycles += 2;
                        break;
                    }
                    // CP A
                    case (byte) 0xbf:
                        // A always equals itself, so zero is set and carry cleared.
                        zero = 1;
                        carry = 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // RET NZ
                    case (byte) 0xc0:
                        // Pops the low byte and then the high byte from memory, never from
                        // cartridge, and picks the fetch array from the popped logical address. A
                        // taken return costs 5 and a skipped one 2.
                        if (zero == 0) {
                            int address = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                            if (address >= 0x4000 && address < 0x8000) {
                                readBuffer = cartridge;
                                pc = address + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = address;
                            }
                            clockCycles += 5;
                            break;
                        }
                        clockCycles += 2;
                        break;
                    // POP BC
                    case (byte) 0xc1:
                        // Each byte is read through the banked lookup at the current sp, and sp is
                        // incremented after each use. The first byte goes to C and the second to
                        // B, mirroring PUSH BC.
                        c = (sp >= 0x4000 && sp < 0x8000 ? cartridge[bankOffset + sp++] : memory[sp++]) & 0xff;
                        b = (sp >= 0x4000 && sp < 0x8000 ? cartridge[bankOffset + sp++] : memory[sp++]) & 0xff;
                        clockCycles += 3;
                        break;
                    // JP NZ,nnnn
                    case (byte) 0xc2:
                        // When taken, the two operand bytes at pc and pc + 1 are read without
                        // advancing pc, because pc is replaced anyway. When not taken, pc skips
                        // them.
                        if (zero == 0) {
                            int address = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                            if (address >= 0x4000 && address < 0x8000) {
                                readBuffer = cartridge;
                                pc = address + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = address;
                            }
                            clockCycles += 4;
                            break;
                        }
                        pc += 2;
                        clockCycles += 3;
                        break;
                    // JP nnnn
                    case (byte) 0xc3: {
                        // A target in 0x4000–0x7fff switches fetching to cartridge with
                        // bankOffset added; any other target fetches from memory at the plain
                        // address.
                        int address = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                        if (address >= 0x4000 && address < 0x8000) {
                            readBuffer = cartridge;
                            pc = address + bankOffset;
                        } else {
                            readBuffer = memory;
                            pc = address;
                        }
                        clockCycles += 4;
                        break;
                    }
                    // CALL NZ,nnnn
                    case (byte) 0xc4:
                        if (zero == 0) {
                            // The return address is the logical address after the two operand
                            // bytes. It is computed before the jump changes pc and readBuffer.
                            int returnAddress = (readBuffer == memory ? pc : pc - bankOffset) + 2;
                            // sp drops by two and is masked to 16 bits; the low byte goes to the
                            // lower address, which is the order RET pops.
                            sp = sp - 2 & 0xffff;
                            memory[sp] = (byte) (returnAddress & 0xff);
                            memory[sp + 1] = (byte) (returnAddress >>> 8);
                            // The target is read after the push while pc still points at the
                            // operand. The push only writes memory, so it cannot disturb the
                            // operand bytes in readBuffer.
                            int target = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                            if (target >= 0x4000 && target < 0x8000) {
                                readBuffer = cartridge;
                                pc = target + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = target;
                            }
                            clockCycles += 6;
                            break;
                        }
                        // Not taken: only the operand is skipped, and the cost is 3.
                        clockCycles += 3;
                        pc += 2;
                        break;
                    // PUSH BC
                    case (byte) 0xc5:
                        // C goes to sp and B to sp + 1, so POP BC reads them back in that order.
                        sp = sp - 2 & 0xffff;
                        memory[sp] = (byte) c;
                        memory[sp + 1] = (byte) b;
                        clockCycles += 4;
                        break;
                    // ADD A,nn
                    case (byte) 0xc6:
                        // The immediate byte follows the opcode, and pc++ consumes it.
                        a += readBuffer[pc++] & 0xff;
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // RST 00
                    case (byte) 0xc7: {
                        // Pushes the logical pc, which is already past the one-byte opcode. Two
                        // decrements put the high byte at sp + 1 and the low byte at sp, the same
                        // layout as CALL but without masking sp. The vector lies below 0x4000, so
                        // fetching returns to memory.
                        int returnAddress = readBuffer == memory ? pc : pc - bankOffset;
                        sp--;
                        memory[sp--] = (byte) (returnAddress >>> 8);
                        memory[sp] = (byte) (returnAddress & 0xff);
                        readBuffer = memory;
                        pc = 0x00;
                        clockCycles += 4;
                        break;
                    }
                    // RET Z
                    case (byte) 0xc8:
                        // Same pop and remapping as RET NZ, taken when zero is set.
                        if (zero != 0) {
                            int address = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                            if (address >= 0x4000 && address < 0x8000) {
                                readBuffer = cartridge;
                                pc = address + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = address;
                            }
                            clockCycles += 5;
                            break;
                        }
                        clockCycles += 2;
                        break;
                    // RET
                    case (byte) 0xc9: {
                        // Unconditional return: pops the logical address and re-chooses the fetch
                        // array, costing 4.
                        int address = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                        if (address >= 0x4000 && address < 0x8000) {
                            readBuffer = cartridge;
                            pc = address + bankOffset;
                        } else {
                            readBuffer = memory;
                            pc = address;
                        }
                        clockCycles += 4;
                        break;
                    }
                    // JP Z,nnnn
                    case (byte) 0xca:
                        if (zero != 0) {
                            // Same target handling as JP nnnn, taken only when zero is set.
                            int address = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                            if (address >= 0x4000 && address < 0x8000) {
                                readBuffer = cartridge;
                                pc = address + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = address;
                            }
                            clockCycles += 4;
                            break;
                        }
                        pc += 2;
                        clockCycles += 3;
                        break;
                    // 0xcb Prefix
                    case (byte) 0xcb: {
                        // Every prefixed operation costs 3 before the extra charged for (HL).
                        clockCycles += 3;
                        // The second byte selects the operation. Negative values (0x80–0xFF) are
                        // RES and SET, 0x00–0x3F are rotates and shifts, and 0x40–0x7F are BIT. In
                        // every group the low three bits pick B, C, D, E, H, L, (HL) or A, in that
                        // order.
                        byte cbOpcode = readBuffer[pc++];
                        if (cbOpcode < 0) {
                            // RES
                            if (cbOpcode < -64) {
                                // Values below −64 are 0x80–0xBF. The unsigned shift of the
                                // sign-extended byte gives a huge count, but Java uses only its
                                // low five bits, which equal opcode bits 3–5. For example, 0x88
                                // gives (0x1FFFFFF1 − 16) & 31 = 1, so the mask 255 − 2 = 0xFD
                                // clears bit 1.
                                int mask = 255 - (1 << (cbOpcode >>> 3) - 16);
                                switch (cbOpcode & 7) {
                                    case 0:
                                        b &= mask;
                                        break decode;
                                    case 1:
                                        c &= mask;
                                        break decode;
                                    case 2:
                                        d &= mask;
                                        break decode;
                                    case 3:
                                        e &= mask;
                                        break decode;
                                    case 4:
                                        h &= mask;
                                        break decode;
                                    case 5:
                                        l &= mask;
                                        break decode;
                                    case 6:
                                        // Clears the bit directly in memory, without the store
                                        // routing used elsewhere, so no tileDirty mark or control
                                        // handling happens. It costs 2 more.
                                        memory[l + (h << 8)] &= mask;
                                        clockCycles += 2;
                                        break decode;
                                    case 7:
                                        a &= mask;
                                        break decode;
                                    default:
                                        break decode;
                                }
                            }
                            // SET
                            int bit = 1 << (cbOpcode >>> 3 & 7);
                            switch (cbOpcode & 7) {
                                case 0:
                                    b |= bit;
                                    break decode;
                                case 1:
                                    c |= bit;
                                    break decode;
                                case 2:
                                    d |= bit;
                                    break decode;
                                case 3:
                                    e |= bit;
                                    break decode;
                                case 4:
                                    h |= bit;
                                    break decode;
                                case 5:
                                    l |= bit;
                                    break decode;
                                case 6:
                                    // Sets the bit directly in memory, again bypassing the store
                                    // routing.
                                    memory[l + (h << 8)] |= bit;
                                    clockCycles += 2;
                                    break decode;
                                case 7:
                                    a |= bit;
                                    break decode;
                                default:
                                    break decode;
                            }
                        }
                        // Rotates, shifts and BIT all leave subtract clear.
                        subtract = 0;
                        // Values 0–63 are the rotate and shift group; eight consecutive opcodes
                        // share one operation across the eight operands.
                        if (cbOpcode < 64) {
                            switch (cbOpcode) {
                                // RLC
                                case 0:
                                    // Below 128 the top bit is 0, so doubling is the whole
                                    // rotation. Otherwise 2·B − 255 drops bit 8 and brings it back
                                    // as bit 0; for example, 0x81 becomes 0x03 with carry set, and
                                    // zero is cleared because bit 0 is now 1.
                                    if (b < 128) {
                                        b += b;
                                        carry = 0;
                                        zero = b == 0 ? 1 : 0;
                                        break decode;
                                    }
                                    b += b - 255;
                                    carry = 1;
                                    zero = 0;
                                    break decode;
                                case 1:
                                    // For example, C 0xFF rotates to 0xFF with carry set.
                                    if (c < 128) {
                                        c += c;
                                        carry = 0;
                                        zero = c == 0 ? 1 : 0;
                                        break decode;
                                    }
                                    c += c - 255;
                                    carry = 1;
                                    zero = 0;
                                    break decode;
                                case 2:
                                    // For example, D 0x40 doubles to 0x80 with carry cleared.
                                    if (d < 128) {
                                        d += d;
                                        carry = 0;
                                        zero = d == 0 ? 1 : 0;
                                        break decode;
                                    }
                                    d += d - 255;
                                    carry = 1;
                                    zero = 0;
                                    break decode;
                                case 3:
                                    // For example, E 0xC0 becomes 384 − 255 = 0x81 with carry set.
                                    if (e < 128) {
                                        e += e;
                                        carry = 0;
                                        zero = e == 0 ? 1 : 0;
                                        break decode;
                                    }
                                    e += e - 255;
                                    carry = 1;
                                    zero = 0;
                                    break decode;
                                case 4:
                                    // H 0 stays 0, so zero is set.
                                    if (h < 128) {
                                        h += h;
                                        carry = 0;
                                        zero = h == 0 ? 1 : 0;
                                        break decode;
                                    }
                                    h += h - 255;
                                    carry = 1;
                                    zero = 0;
                                    break decode;
                                case 5:
                                    // For example, L 0x80 becomes 256 − 255 = 0x01 with carry set.
                                    if (l < 128) {
                                        l += l;
                                        carry = 0;
                                        zero = l == 0 ? 1 : 0;
                                        break decode;
                                    }
                                    l += l - 255;
                                    carry = 1;
                                    zero = 0;
                                    break decode;
                                case 6: {
                                    // Reads memory directly and writes the result back through the
                                    // full store routing. The rotated byte can therefore mark a
                                    // dirty block, hit a control address or switch banks.
                                    int address = l + (h << 8);
                                    byte original = memory[address];
                                    byte result;
                                    // A negative byte has bit 7 set. Adding original + (original +
                                    // 1) and truncating performs the rotation; for example, 0x81
                                    // (−127) gives −253, which as a byte is 0x03.
                                    if (original < 0) {
                                        result = (byte) (original + (original + 1));
                                        carry = 1;
                                        zero = 0;
                                    } else {
                                        result = (byte) (original + original);
                                        carry = 0;
                                        zero = result == 0 ? 1 : 0;
                                    }
                                    // Store routing shared by every routed write. 0x9800–0xFEFF
                                    // and 0xFF70 upward store plainly; 0x8000–0x97FF stores only
                                    // on change and marks its block; 0xFF00–0xFF6F goes through
                                    // the control switch; 0x2000–0x7FFF changes banking and stores
                                    // nothing; 0x0000–0x1FFF is dropped.
                                    if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                                        memory[address] = result;
                                    } else if (address >= 0x8000 && address < 0x9800) {
                                        // Identical bytes are skipped so that unchanged 16-byte
                                        // blocks stay unmarked. For example, a change at 0x8123
                                        // sets tileDirty[0x12].
                                        if (memory[address] != result) {
                                            memory[address] = result;
                                            tileDirty[address - 0x8000 >>> 4] = true;
                                        }
                                    } else if (address >= 0xff00) {
                                        // Only the listed addresses have side effects; any other
                                        // control address is stored as written.
                                        switch (address) {
                                            case 0xff00: {
                                                // Only bits 4 and 5 of the written value survive,
                                                // and the rest are forced to 1. A clear bit 4 merges
                                                // directionKeys and a clear bit 5 merges buttonKeys,
                                                // and the XOR turns each pressed key bit into 0. For
                                                // example, writing 0x20 with directionKeys 0x01 stores
                                                // 0xEE.
                                                int joypad = result | 0xcf;
                                                int keys = 0;
                                                if ((joypad & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((joypad & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[0xff00] = (byte) (keys ^ joypad);
                                                break;
                                            }
                                            case 0xff02:
                                                // The written byte itself is not stored. Bit 0 set
                                                // raises request bit 3 in 0xff0f, which dispatch
                                                // serves at 0x58, and puts 0xFF in 0xff01; otherwise
                                                // 0xff01 becomes 0.
                                                if ((result & 1) > 0) {
                                                    memory[0xff0f] |= 8;
                                                    memory[0xff01] = -1;
                                                    break;
                                                }
                                                memory[0xff01] = 0;
                                                break;
                                            // Any write to these two addresses stores 0 instead of
                                            // the value.
                                            case 0xff04:
                                            case 0xff44:
                                                memory[address] = 0;
                                                break;
                                            case 0xff46: {
                                                // The value is a page number. For example, 0xC1
                                                // copies 0xA0 bytes from 0xC100–0xC19F to 0xFE00. A
                                                // page inside 0x4000–0x7FFF is copied from
                                                // cartridge at the current bank.
                                                int source = (result & 0xff) << 8;
                                                if (source >= 0x4000 && source < 0x8000) {
                                                    System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                                break;
                                            }
                                            default:
                                                memory[address] = result;
                                                break;
                                        }
                                    } else if (address >= 0x2000 && address < 0x8000) {
                                        if (address < 0x4000) {
                                            // 0x2000–0x3FFF selects a bank from the low 7 bits.
                                            // bankOffset changes only when that bank exists, but
                                            // currentBank is updated either way.
                                            currentBank = result & 0x7f;
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        } else if (address >= 0x6000) {
                                            // 0x6000–0x7FFF: bit 0 clear turns on the high-bit
                                            // bank path below, and bit 0 set turns it off.
                                            romBankingMode = (result & 1) == 0 ? 1 : 0;
                                        } else if (romBankingMode != 0) {
                                            // 0x4000–0x5FFF while enabled keeps the low 5 bits of
                                            // currentBank and puts bits 0–1 of the value at bits
                                            // 5–6. For example, bank 5 with value 2 becomes 5 + 64
                                            // = 69.
                                            currentBank = (currentBank & 0x1f) + ((result & 3) << 5);
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        }
                                    }
                                    // (HL) variants add 2 on top of the prefix cost, 5 in all.
                                    clockCycles += 2;
                                    break decode;
                                }
                                case 7:
                                    if (a < 128) {
                                        a += a;
                                        carry = 0;
                                        zero = a == 0 ? 1 : 0;
                                        break decode;
                                    }
                                    a += a - 255;
                                    carry = 1;
                                    zero = 0;
                                    break decode;
                                // RRC
                                case 8:
                                    // An odd value moves bit 0 to bit 7 and sets carry, so 0x01
                                    // becomes 0x80. An even value is just halved.
                                    if ((b & 1) > 0) {
                                        b = (b >>> 1) + 128;
                                        carry = 1;
                                        zero = 0;
                                        break decode;
                                    }
                                    b >>>= 1;
                                    carry = 0;
                                    zero = b == 0 ? 1 : 0;
                                    break decode;
                                case 9:
                                    // For example, C 0x02 halves to 0x01 with carry cleared.
                                    if ((c & 1) > 0) {
                                        c = (c >>> 1) + 128;
                                        carry = 1;
                                        zero = 0;
                                        break decode;
                                    }
                                    c >>>= 1;
                                    carry = 0;
                                    zero = c == 0 ? 1 : 0;
                                    break decode;
                                case 10:
                                    // For example, D 0x03 becomes 0x01 + 0x80 = 0x81 with carry
                                    // set.
                                    if ((d & 1) > 0) {
                                        d = (d >>> 1) + 128;
                                        carry = 1;
                                        zero = 0;
                                        break decode;
                                    }
                                    d >>>= 1;
                                    carry = 0;
                                    zero = d == 0 ? 1 : 0;
                                    break decode;
                                case 11:
                                    // For example, E 0xFF stays 0xFF with carry set.
                                    if ((e & 1) > 0) {
                                        e = (e >>> 1) + 128;
                                        carry = 1;
                                        zero = 0;
                                        break decode;
                                    }
                                    e >>>= 1;
                                    carry = 0;
                                    zero = e == 0 ? 1 : 0;
                                    break decode;
                                case 12:
                                    // H 0 stays 0 and sets zero.
                                    if ((h & 1) > 0) {
                                        h = (h >>> 1) + 128;
                                        carry = 1;
                                        zero = 0;
                                        break decode;
                                    }
                                    h >>>= 1;
                                    carry = 0;
                                    zero = h == 0 ? 1 : 0;
                                    break decode;
                                case 13:
                                    // For example, L 0x80 becomes 0x40 with carry cleared.
                                    if ((l & 1) > 0) {
                                        l = (l >>> 1) + 128;
                                        carry = 1;
                                        zero = 0;
                                        break decode;
                                    }
                                    l >>>= 1;
                                    carry = 0;
                                    zero = l == 0 ? 1 : 0;
                                    break decode;
                                case 14: {
                                    int address = l + (h << 8);
                                    // As with RLC (HL), memory is read directly and the result
                                    // goes through the store routing below.
                                    byte original = memory[address];
                                    byte result;
                                    if ((original & 1) > 0) {
                                        // The masked byte is shifted unsigned so no sign bits
                                        // enter, and 128 then restores bit 0 at the top. For
                                        // example, 0x81 gives 0x40 + 0x80 = 0xC0.
                                        result = (byte) ((byte) ((original & 0xff) >>> 1) + 128);
                                        carry = 1;
                                        zero = 0;
                                    } else {
                                        // The & 0xff before the shift keeps bit 7 clear in the
                                        // result; for example, 0x80 becomes 0x40.
                                        result = (byte) ((original & 0xff) >>> 1);
                                        carry = 0;
                                        zero = result == 0 ? 1 : 0;
                                    }
                                    // Same routing as for RLC (HL). For example, HL 0xFF46 with a
                                    // rotated value of 0xC0 triggers the 0xA0-byte copy from
                                    // 0xC000.
                                    if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                                        memory[address] = result;
                                    } else if (address >= 0x8000 && address < 0x9800) {
                                        if (memory[address] != result) {
                                            memory[address] = result;
                                            tileDirty[address - 0x8000 >>> 4] = true;
                                        }
                                    } else if (address >= 0xff00) {
                                        switch (address) {
                                            case 0xff00: {
                                                // The rotated byte is treated as the written value,
                                                // so its bits 4 and 5 pick which key groups are
                                                // merged.
                                                int joypad = result | 0xcf;
                                                int keys = 0;
                                                if ((joypad & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((joypad & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[0xff00] = (byte) (keys ^ joypad);
                                                break;
                                            }
                                            case 0xff02:
                                                if ((result & 1) > 0) {
                                                    memory[0xff0f] |= 8;
                                                    memory[0xff01] = -1;
                                                    break;
                                                }
                                                memory[0xff01] = 0;
                                                break;
                                            case 0xff04:
                                            case 0xff44:
                                                memory[address] = 0;
                                                break;
                                            case 0xff46: {
                                                int source = (result & 0xff) << 8;
                                                if (source >= 0x4000 && source < 0x8000) {
                                                    System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                                break;
                                            }
                                            default:
                                                memory[address] = result;
                                                break;
                                        }
                                    } else if (address >= 0x2000 && address < 0x8000) {
                                        if (address < 0x4000) {
                                            // A rotated byte written to 0x2000–0x3FFF selects a
                                            // bank, as any routed store does.
                                            currentBank = result & 0x7f;
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        } else if (address >= 0x6000) {
                                            romBankingMode = (result & 1) == 0 ? 1 : 0;
                                        } else if (romBankingMode != 0) {
                                            currentBank = (currentBank & 0x1f) + ((result & 3) << 5);
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        }
                                    }
                                    clockCycles += 2;
                                    break decode;
                                }
                                case 15:
                                    // For example, A 0x01 becomes 0x80 with carry set and zero
                                    // cleared.
                                    if ((a & 1) > 0) {
                                        a = (a >>> 1) + 128;
                                        carry = 1;
                                        zero = 0;
                                        break decode;
                                    }
                                    a >>>= 1;
                                    carry = 0;
                                    zero = a == 0 ? 1 : 0;
                                    break decode;
                                // RL
                                case 16:
                                    // Rotates through carry: the old carry becomes bit 0 and bit 7
                                    // becomes the new carry. For example, 0x80 with carry 0 gives
                                    // 0x00 with zero and carry set.
                                    if (b >= 128) {
                                        b += b - 256 + (carry != 0 ? 1 : 0);
                                        carry = 1;
                                    } else {
                                        b += b + (carry != 0 ? 1 : 0);
                                        carry = 0;
                                    }
                                    zero = b == 0 ? 1 : 0;
                                    break decode;
                                case 17:
                                    // For example, C 0x40 with carry 1 gives 0x81 with carry
                                    // cleared.
                                    if (c >= 128) {
                                        c += c - 256 + (carry != 0 ? 1 : 0);
                                        carry = 1;
                                    } else {
                                        c += c + (carry != 0 ? 1 : 0);
                                        carry = 0;
                                    }
                                    zero = c == 0 ? 1 : 0;
                                    break decode;
                                case 18:
                                    // For example, D 0xFF with carry 0 gives 510 − 256 = 0xFE with
                                    // carry set.
                                    if (d >= 128) {
                                        d += d - 256 + (carry != 0 ? 1 : 0);
                                        carry = 1;
                                    } else {
                                        d += d + (carry != 0 ? 1 : 0);
                                        carry = 0;
                                    }
                                    zero = d == 0 ? 1 : 0;
                                    break decode;
                                case 19:
                                    // For example, E 0 with carry 1 gives 0x01.
                                    if (e >= 128) {
                                        e += e - 256 + (carry != 0 ? 1 : 0);
                                        carry = 1;
                                    } else {
                                        e += e + (carry != 0 ? 1 : 0);
                                        carry = 0;
                                    }
                                    zero = e == 0 ? 1 : 0;
                                    break decode;
                                case 20:
                                    // For example, H 0x80 with carry 1 gives 0x01 with carry set.
                                    if (h >= 128) {
                                        h += h - 256 + (carry != 0 ? 1 : 0);
                                        carry = 1;
                                    } else {
                                        h += h + (carry != 0 ? 1 : 0);
                                        carry = 0;
                                    }
                                    zero = h == 0 ? 1 : 0;
                                    break decode;
                                case 21:
                                    // For example, L 0x7F with carry 0 gives 0xFE.
                                    if (l >= 128) {
                                        l += l - 256 + (carry != 0 ? 1 : 0);
                                        carry = 1;
                                    } else {
                                        l += l + (carry != 0 ? 1 : 0);
                                        carry = 0;
                                    }
                                    zero = l == 0 ? 1 : 0;
                                    break decode;
                                case 22: {
                                    int address = l + (h << 8);
                                    byte original = memory[address];
                                    byte result;
                                    if (original < 0) {
                                        // Both branches compute 2·original + carry truncated to a
                                        // byte. They differ only in the new carry, which comes
                                        // from the sign, that is bit 7.
                                        result = (byte) (original + (original + (carry != 0 ? 1 : 0)));
                                        carry = 1;
                                    } else {
                                        result = (byte) (original + (original + (carry != 0 ? 1 : 0)));
                                        carry = 0;
                                    }
                                    // Zero is taken from the truncated byte, so 0x80 with carry 0
                                    // yields 0 and sets it.
                                    zero = result == 0 ? 1 : 0;
                                    // Same routing as RLC (HL); in 0x8000–0x97FF only a changed
                                    // byte marks its block.
                                    if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                                        memory[address] = result;
                                    } else if (address >= 0x8000 && address < 0x9800) {
                                        if (memory[address] != result) {
                                            memory[address] = result;
                                            tileDirty[address - 0x8000 >>> 4] = true;
                                        }
                                    } else if (address >= 0xff00) {
                                        switch (address) {
                                            case 0xff00: {
                                                int joypad = result | 0xcf;
                                                int keys = 0;
                                                if ((joypad & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((joypad & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[0xff00] = (byte) (keys ^ joypad);
                                                break;
                                            }
                                            case 0xff02:
                                                if ((result & 1) > 0) {
                                                    memory[0xff0f] |= 8;
                                                    memory[0xff01] = -1;
                                                    break;
                                                }
                                                memory[0xff01] = 0;
                                                break;
                                            case 0xff04:
                                            case 0xff44:
                                                memory[address] = 0;
                                                break;
                                            case 0xff46: {
                                                int source = (result & 0xff) << 8;
                                                if (source >= 0x4000 && source < 0x8000) {
                                                    System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                                break;
                                            }
                                            default:
                                                memory[address] = result;
                                                break;
                                        }
                                    } else if (address >= 0x2000 && address < 0x8000) {
                                        if (address < 0x4000) {
                                            // A result written into 0x2000–0x3FFF becomes the bank
                                            // number, masked to 7 bits.
                                            currentBank = result & 0x7f;
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        } else if (address >= 0x6000) {
                                            romBankingMode = (result & 1) == 0 ? 1 : 0;
                                        } else if (romBankingMode != 0) {
                                            currentBank = (currentBank & 0x1f) + ((result & 3) << 5);
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        }
                                    }
                                    clockCycles += 2;
                                    break decode;
                                }
                                case 23:
                                    if (a >= 128) {
                                        // For example, A 0xC0 with carry 0 gives 0x80 with carry
                                        // set.
                                        a += a - 256 + (carry != 0 ? 1 : 0);
                                        carry = 1;
                                    } else {
                                        a += a + (carry != 0 ? 1 : 0);
                                        carry = 0;
                                    }
                                    zero = a == 0 ? 1 : 0;
                                    break decode;
                                // RR
                                case 24:
                                    if ((b & 1) > 0) {
                                        // The old carry enters as bit 7 and the bit shifted out of
                                        // bit 0 becomes carry. For example, 0x01 with carry 1
                                        // gives 0x80.
                                        b = (b >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 1;
                                    } else {
                                        b = (b >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 0;
                                    }
                                    zero = b == 0 ? 1 : 0;
                                    break decode;
                                case 25:
                                    if ((c & 1) > 0) {
                                        // For example, C 0x80 with carry 0 gives 0x40.
                                        c = (c >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 1;
                                    } else {
                                        c = (c >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 0;
                                    }
                                    zero = c == 0 ? 1 : 0;
                                    break decode;
                                case 26:
                                    if ((d & 1) > 0) {
                                        // For example, D 0x03 with carry 0 gives 0x01 with carry
                                        // set.
                                        d = (d >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 1;
                                    } else {
                                        d = (d >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 0;
                                    }
                                    zero = d == 0 ? 1 : 0;
                                    break decode;
                                case 27:
                                    if ((e & 1) > 0) {
                                        // For example, E 0 with carry 1 gives 0x80.
                                        e = (e >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 1;
                                    } else {
                                        e = (e >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 0;
                                    }
                                    zero = e == 0 ? 1 : 0;
                                    break decode;
                                case 28:
                                    if ((h & 1) > 0) {
                                        // For example, H 0x01 with carry 0 gives 0 with zero and
                                        // carry set.
                                        h = (h >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 1;
                                    } else {
                                        h = (h >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 0;
                                    }
                                    zero = h == 0 ? 1 : 0;
                                    break decode;
                                case 29:
                                    if ((l & 1) > 0) {
                                        // For example, L 0xFE with carry 1 gives 0x7F + 0x80 =
                                        // 0xFF with carry cleared.
                                        l = (l >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 1;
                                    } else {
                                        l = (l >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 0;
                                    }
                                    zero = l == 0 ? 1 : 0;
                                    break decode;
                                case 30: {
                                    int address = l + (h << 8);
                                    byte original = memory[address];
                                    byte result;
                                    if ((original & 1) > 0) {
                                        // The byte is masked before the shift so sign bits do not
                                        // enter, and the old carry supplies bit 7.
                                        result = (byte) (((original & 0xff) >>> 1) + (carry != 0 ? 128 : 0));
                                        carry = 1;
                                    } else {
                                        result = (byte) (((original & 0xff) >>> 1) + (carry != 0 ? 128 : 0));
                                        carry = 0;
                                    }
                                    zero = result == 0 ? 1 : 0;
                                    // Routing as for RLC (HL); for example, a result written to
                                    // 0xFF04 stores 0.
                                    if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                                        memory[address] = result;
                                    } else if (address >= 0x8000 && address < 0x9800) {
                                        if (memory[address] != result) {
                                            memory[address] = result;
                                            tileDirty[address - 0x8000 >>> 4] = true;
                                        }
                                    } else if (address >= 0xff00) {
                                        switch (address) {
                                            case 0xff00: {
                                                int joypad = result | 0xcf;
                                                int keys = 0;
                                                if ((joypad & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((joypad & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[0xff00] = (byte) (keys ^ joypad);
                                                break;
                                            }
                                            case 0xff02:
                                                if ((result & 1) > 0) {
                                                    memory[0xff0f] |= 8;
                                                    memory[0xff01] = -1;
                                                    break;
                                                }
                                                memory[0xff01] = 0;
                                                break;
                                            case 0xff04:
                                            case 0xff44:
                                                memory[address] = 0;
                                                break;
                                            case 0xff46: {
                                                int source = (result & 0xff) << 8;
                                                if (source >= 0x4000 && source < 0x8000) {
                                                    System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                                break;
                                            }
                                            default:
                                                memory[address] = result;
                                                break;
                                        }
                                    } else if (address >= 0x2000 && address < 0x8000) {
                                        if (address < 0x4000) {
                                            currentBank = result & 0x7f;
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        } else if (address >= 0x6000) {
                                            romBankingMode = (result & 1) == 0 ? 1 : 0;
                                        } else if (romBankingMode != 0) {
                                            currentBank = (currentBank & 0x1f) + ((result & 3) << 5);
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        }
                                    }
                                    clockCycles += 2;
                                    break decode;
                                }
                                case 31:
                                    if ((a & 1) > 0) {
                                        // For example, A 0x02 with carry 1 gives 0x81 with carry
                                        // cleared.
                                        a = (a >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 1;
                                    } else {
                                        a = (a >>> 1) + (carry != 0 ? 128 : 0);
                                        carry = 0;
                                    }
                                    zero = a == 0 ? 1 : 0;
                                    break decode;
                                // SLA
                                case 32:
                                    // Shifts left with 0 entering bit 0, and bit 7 goes to carry.
                                    // For example, 0x80 becomes 0 with zero and carry set.
                                    if (b >= 128) {
                                        b += b - 256;
                                        carry = 1;
                                    } else {
                                        b += b;
                                        carry = 0;
                                    }
                                    zero = b == 0 ? 1 : 0;
                                    break decode;
                                case 33:
                                    // For example, C 0x41 becomes 0x82 with carry cleared.
                                    if (c >= 128) {
                                        c += c - 256;
                                        carry = 1;
                                    } else {
                                        c += c;
                                        carry = 0;
                                    }
                                    zero = c == 0 ? 1 : 0;
                                    break decode;
                                case 34:
                                    // For example, D 0xC0 becomes 0x80 with carry set.
                                    if (d >= 128) {
                                        d += d - 256;
                                        carry = 1;
                                    } else {
                                        d += d;
                                        carry = 0;
                                    }
                                    zero = d == 0 ? 1 : 0;
                                    break decode;
                                case 35:
                                    if (e >= 128) {
                                        e += e - 256;
                                        carry = 1;
                                    } else {
                                        e += e;
                                        carry = 0;
                                    }
                                    zero = e == 0 ? 1 : 0;
                                    break decode;
                                case 36:
                                    // For example, H 0xFF becomes 0xFE with carry set.
                                    if (h >= 128) {
                                        h += h - 256;
                                        carry = 1;
                                    } else {
                                        h += h;
                                        carry = 0;
                                    }
                                    zero = h == 0 ? 1 : 0;
                                    break decode;
                                case 37:
                                    if (l >= 128) {
                                        l += l - 256;
                                        carry = 1;
                                    } else {
                                        l += l;
                                        carry = 0;
                                    }
                                    zero = l == 0 ? 1 : 0;
                                    break decode;
                                case 38: {
                                    int address = l + (h << 8);
                                    byte original = memory[address];
                                    // Bit 7 is the sign of the byte, so a negative original sets
                                    // carry before the doubling drops that bit.
                                    carry = original < 0 ? 1 : 0;
                                    // Truncating the doubled value to a byte drops bit 8 and
                                    // leaves 0 in bit 0; for example, 0xC1 becomes 0x82.
                                    byte result = (byte) (original + original);
                                    zero = result == 0 ? 1 : 0;
                                    // Routing as for RLC (HL); for example, a result of 0x81
                                    // written to 0xFF02 raises request bit 3.
                                    if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                                        memory[address] = result;
                                    } else if (address >= 0x8000 && address < 0x9800) {
                                        if (memory[address] != result) {
                                            memory[address] = result;
                                            tileDirty[address - 0x8000 >>> 4] = true;
                                        }
                                    } else if (address >= 0xff00) {
                                        switch (address) {
                                            case 0xff00: {
                                                int joypad = result | 0xcf;
                                                int keys = 0;
                                                if ((joypad & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((joypad & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[0xff00] = (byte) (keys ^ joypad);
                                                break;
                                            }
                                            case 0xff02:
                                                if ((result & 1) > 0) {
                                                    memory[0xff0f] |= 8;
                                                    memory[0xff01] = -1;
                                                    break;
                                                }
                                                memory[0xff01] = 0;
                                                break;
                                            case 0xff04:
                                            case 0xff44:
                                                memory[address] = 0;
                                                break;
                                            case 0xff46: {
                                                int source = (result & 0xff) << 8;
                                                if (source >= 0x4000 && source < 0x8000) {
                                                    System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                                break;
                                            }
                                            default:
                                                memory[address] = result;
                                                break;
                                        }
                                    } else if (address >= 0x2000 && address < 0x8000) {
                                        if (address < 0x4000) {
                                            currentBank = result & 0x7f;
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        } else if (address >= 0x6000) {
                                            romBankingMode = (result & 1) == 0 ? 1 : 0;
                                        } else if (romBankingMode != 0) {
                                            currentBank = (currentBank & 0x1f) + ((result & 3) << 5);
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        }
                                    }
                                    clockCycles += 2;
                                    break decode;
                                }
                                case 39:
                                    // For example, A 0x7F becomes 0xFE with carry cleared.
                                    if (a >= 128) {
                                        a += a - 256;
                                        carry = 1;
                                    } else {
                                        a += a;
                                        carry = 0;
                                    }
                                    zero = a == 0 ? 1 : 0;
                                    break decode;
                                // SRA
                                case 40:
                                    // Arithmetic right shift: bit 7 is kept and copied down, and
                                    // bit 0 goes to carry. For example, 0x81 gives 0x80 + 0x40 =
                                    // 0xC0 with carry set.
                                    carry = (b & 1) > 0 ? 1 : 0;
                                    b = (b & 0x80) + (b >>> 1);
                                    zero = b == 0 ? 1 : 0;
                                    break decode;
                                case 41:
                                    // For example, C 0x80 becomes 0xC0 with carry cleared.
                                    carry = (c & 1) > 0 ? 1 : 0;
                                    c = (c & 0x80) + (c >>> 1);
                                    zero = c == 0 ? 1 : 0;
                                    break decode;
                                case 42:
                                    // For example, D 0x7F becomes 0x3F with carry set.
                                    carry = (d & 1) > 0 ? 1 : 0;
                                    d = (d & 0x80) + (d >>> 1);
                                    zero = d == 0 ? 1 : 0;
                                    break decode;
                                case 43:
                                    // For example, E 0x01 becomes 0 with zero and carry set.
                                    carry = (e & 1) > 0 ? 1 : 0;
                                    e = (e & 0x80) + (e >>> 1);
                                    zero = e == 0 ? 1 : 0;
                                    break decode;
                                case 44:
                                    // H 0xFF stays 0xFF with carry set.
                                    carry = (h & 1) > 0 ? 1 : 0;
                                    h = (h & 0x80) + (h >>> 1);
                                    zero = h == 0 ? 1 : 0;
                                    break decode;
                                case 45:
                                    carry = (l & 1) > 0 ? 1 : 0;
                                    l = (l & 0x80) + (l >>> 1);
                                    zero = l == 0 ? 1 : 0;
                                    break decode;
                                case 46: {
                                    int address = l + (h << 8);
                                    byte original = memory[address];
                                    carry = (original & 1) > 0 ? 1 : 0;
                                    // The byte is sign-extended before the unsigned shift, so the
                                    // truncated result keeps bit 7. For example, 0x80 (−128)
                                    // becomes 0x7FFFFFC0, whose low byte is 0xC0.
                                    byte result = (byte) (original >>> 1);
                                    zero = result == 0 ? 1 : 0;
                                    // Routing as for RLC (HL); for example, a result written at
                                    // 0xFF00 is replaced by the key merge.
                                    if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                                        memory[address] = result;
                                    } else if (address >= 0x8000 && address < 0x9800) {
                                        if (memory[address] != result) {
                                            memory[address] = result;
                                            tileDirty[address - 0x8000 >>> 4] = true;
                                        }
                                    } else if (address >= 0xff00) {
                                        switch (address) {
                                            case 0xff00: {
                                                int joypad = result | 0xcf;
                                                int keys = 0;
                                                if ((joypad & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((joypad & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[0xff00] = (byte) (keys ^ joypad);
                                                break;
                                            }
                                            case 0xff02:
                                                if ((result & 1) > 0) {
                                                    memory[0xff0f] |= 8;
                                                    memory[0xff01] = -1;
                                                    break;
                                                }
                                                memory[0xff01] = 0;
                                                break;
                                            case 0xff04:
                                            case 0xff44:
                                                memory[address] = 0;
                                                break;
                                            case 0xff46: {
                                                int source = (result & 0xff) << 8;
                                                if (source >= 0x4000 && source < 0x8000) {
                                                    System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                                break;
                                            }
                                            default:
                                                memory[address] = result;
                                                break;
                                        }
                                    } else if (address >= 0x2000 && address < 0x8000) {
                                        if (address < 0x4000) {
                                            currentBank = result & 0x7f;
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        } else if (address >= 0x6000) {
                                            romBankingMode = (result & 1) == 0 ? 1 : 0;
                                        } else if (romBankingMode != 0) {
                                            currentBank = (currentBank & 0x1f) + ((result & 3) << 5);
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        }
                                    }
                                    clockCycles += 2;
                                    break decode;
                                }
                                case 47:
                                    // For example, A 0x81 gives 0xC0 with carry set.
                                    carry = (a & 1) > 0 ? 1 : 0;
                                    a = (a & 0x80) + (a >>> 1);
                                    zero = a == 0 ? 1 : 0;
                                    break decode;
                                // SWAP
                                case 48:
                                    // Exchanges the two nibbles, e.g. 0x3C becomes 0xC3; carry is
                                    // always cleared.
                                    b = (b >>> 4) + ((b & 0xf) << 4);
                                    carry = 0;
                                    zero = b == 0 ? 1 : 0;
                                    break decode;
                                case 49:
                                    // For example, C 0x0F becomes 0xF0.
                                    c = (c >>> 4) + ((c & 0xf) << 4);
                                    carry = 0;
                                    zero = c == 0 ? 1 : 0;
                                    break decode;
                                case 50:
                                    // For example, D 0x12 becomes 0x21.
                                    d = (d >>> 4) + ((d & 0xf) << 4);
                                    carry = 0;
                                    zero = d == 0 ? 1 : 0;
                                    break decode;
                                case 51:
                                    e = (e >>> 4) + ((e & 0xf) << 4);
                                    carry = 0;
                                    zero = e == 0 ? 1 : 0;
                                    break decode;
                                case 52:
                                    // For example, H 0xA5 becomes 0x5A.
                                    h = (h >>> 4) + ((h & 0xf) << 4);
                                    carry = 0;
                                    zero = h == 0 ? 1 : 0;
                                    break decode;
                                case 53:
                                    l = (l >>> 4) + ((l & 0xf) << 4);
                                    carry = 0;
                                    zero = l == 0 ? 1 : 0;
                                    break decode;
                                case 54: {
                                    int address = l + (h << 8);
                                    byte original = memory[address];
                                    // The & 0xF0 mask drops sign bits before shifting, so 0xF1
                                    // swaps to 0x1F.
                                    byte result = (byte) (((original & 0xf0) >>> 4) + ((original & 0xf) << 4));
                                    carry = 0;
                                    zero = result == 0 ? 1 : 0;
                                    // Routing as for RLC (HL); for example, a swapped byte written
                                    // to 0x6000 changes romBankingMode instead of being stored.
                                    if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                                        memory[address] = result;
                                    } else if (address >= 0x8000 && address < 0x9800) {
                                        if (memory[address] != result) {
                                            memory[address] = result;
                                            tileDirty[address - 0x8000 >>> 4] = true;
                                        }
                                    } else if (address >= 0xff00) {
                                        switch (address) {
                                            case 0xff00: {
                                                int joypad = result | 0xcf;
                                                int keys = 0;
                                                if ((joypad & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((joypad & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[0xff00] = (byte) (keys ^ joypad);
                                                break;
                                            }
                                            case 0xff02:
                                                if ((result & 1) > 0) {
                                                    memory[0xff0f] |= 8;
                                                    memory[0xff01] = -1;
                                                    break;
                                                }
                                                memory[0xff01] = 0;
                                                break;
                                            case 0xff04:
                                            case 0xff44:
                                                memory[address] = 0;
                                                break;
                                            case 0xff46: {
                                                int source = (result & 0xff) << 8;
                                                if (source >= 0x4000 && source < 0x8000) {
                                                    System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                                break;
                                            }
                                            default:
                                                memory[address] = result;
                                                break;
                                        }
                                    } else if (address >= 0x2000 && address < 0x8000) {
                                        if (address < 0x4000) {
                                            currentBank = result & 0x7f;
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        } else if (address >= 0x6000) {
                                            romBankingMode = (result & 1) == 0 ? 1 : 0;
                                        } else if (romBankingMode != 0) {
                                            currentBank = (currentBank & 0x1f) + ((result & 3) << 5);
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        }
                                    }
                                    clockCycles += 2;
                                    break decode;
                                }
                                case 55:
                                    // For example, A 0x10 becomes 0x01.
                                    a = (a >>> 4) + ((a & 0xf) << 4);
                                    carry = 0;
                                    zero = a == 0 ? 1 : 0;
                                    break decode;
                                // SRL
                                case 56:
                                    // Logical right shift: 0 enters bit 7 and bit 0 goes to carry.
                                    // For example, 0x01 becomes 0 with zero and carry set.
                                    carry = (b & 1) > 0 ? 1 : 0;
                                    b >>>= 1;
                                    zero = b == 0 ? 1 : 0;
                                    break decode;
                                case 57:
                                    // For example, C 0x80 becomes 0x40.
                                    carry = (c & 1) > 0 ? 1 : 0;
                                    c >>>= 1;
                                    zero = c == 0 ? 1 : 0;
                                    break decode;
                                case 58:
                                    // For example, D 0xFF becomes 0x7F with carry set.
                                    carry = (d & 1) > 0 ? 1 : 0;
                                    d >>>= 1;
                                    zero = d == 0 ? 1 : 0;
                                    break decode;
                                case 59:
                                    carry = (e & 1) > 0 ? 1 : 0;
                                    e >>>= 1;
                                    zero = e == 0 ? 1 : 0;
                                    break decode;
                                case 60:
                                    carry = (h & 1) > 0 ? 1 : 0;
                                    h >>>= 1;
                                    zero = h == 0 ? 1 : 0;
                                    break decode;
                                case 61:
                                    // For example, L 0x81 becomes 0x40 with carry set.
                                    carry = (l & 1) > 0 ? 1 : 0;
                                    l >>>= 1;
                                    zero = l == 0 ? 1 : 0;
                                    break decode;
                                case 62: {
                                    int address = l + (h << 8);
                                    byte original = memory[address];
                                    carry = (original & 1) > 0 ? 1 : 0;
                                    // Masking with 0xff first makes the shift fill with zeros,
                                    // unlike SRA (HL); 0x80 becomes 0x40.
                                    byte result = (byte) ((original & 0xff) >>> 1);
                                    zero = result == 0 ? 1 : 0;
                                    // Routing as for RLC (HL); for example, a result in
                                    // 0x0000–0x1FFF is not stored anywhere.
                                    if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                                        memory[address] = result;
                                    } else if (address >= 0x8000 && address < 0x9800) {
                                        if (memory[address] != result) {
                                            memory[address] = result;
                                            tileDirty[address - 0x8000 >>> 4] = true;
                                        }
                                    } else if (address >= 0xff00) {
                                        switch (address) {
                                            case 0xff00: {
                                                int joypad = result | 0xcf;
                                                int keys = 0;
                                                if ((joypad & 0x10) == 0) {
                                                    keys |= directionKeys;
                                                }
                                                if ((joypad & 0x20) == 0) {
                                                    keys |= buttonKeys;
                                                }
                                                memory[0xff00] = (byte) (keys ^ joypad);
                                                break;
                                            }
                                            case 0xff02:
                                                if ((result & 1) > 0) {
                                                    memory[0xff0f] |= 8;
                                                    memory[0xff01] = -1;
                                                    break;
                                                }
                                                memory[0xff01] = 0;
                                                break;
                                            case 0xff04:
                                            case 0xff44:
                                                memory[address] = 0;
                                                break;
                                            case 0xff46: {
                                                int source = (result & 0xff) << 8;
                                                if (source >= 0x4000 && source < 0x8000) {
                                                    System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                                    break;
                                                }
                                                System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                                break;
                                            }
                                            default:
                                                memory[address] = result;
                                                break;
                                        }
                                    } else if (address >= 0x2000 && address < 0x8000) {
                                        if (address < 0x4000) {
                                            currentBank = result & 0x7f;
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        } else if (address >= 0x6000) {
                                            romBankingMode = (result & 1) == 0 ? 1 : 0;
                                        } else if (romBankingMode != 0) {
                                            currentBank = (currentBank & 0x1f) + ((result & 3) << 5);
                                            if (bankCount > currentBank) {
                                                bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                            }
                                        }
                                    }
                                    clockCycles += 2;
                                    break decode;
                                }
                                case 63:
                                    carry = (a & 1) > 0 ? 1 : 0;
                                    // For example, A 0x10 becomes 0x08 with carry cleared.
                                    a >>>= 1;
                                    zero = a == 0 ? 1 : 0;
                                    break decode;
                                // All values 0–63 have cases, so this only ends the switch.
                                default:
                                    break decode;
                            }
                        }
                        // BIT
                        int bit = 1 << (cbOpcode >>> 3) - 8;
                        // The low three bits select the operand, with the same order as the other
                        // groups.
                        int target = cbOpcode & 7;
                        // A small binary search on the operand index stands in for an inner
                        // switch. Each plain break here leaves the opcode switch.
                        if (target < 4) {
                            if (target < 2) {
                                if (target == 0) {
                                    zero = (b & bit) == 0 ? 1 : 0;
                                    break;
                                }
                                zero = (c & bit) == 0 ? 1 : 0;
                                break;
                            }
                            if (target == 2) {
                                zero = (d & bit) == 0 ? 1 : 0;
                                break;
                            }
                            zero = (e & bit) == 0 ? 1 : 0;
                            break;
                        }
                        if (target < 6) {
                            if (target == 4) {
                                zero = (h & bit) == 0 ? 1 : 0;
                                break;
                            }
                            zero = (l & bit) == 0 ? 1 : 0;
                            break;
                        }
                        if (target == 6) {
                            int address = l + (h << 8);
                            // (HL) is read through the banked lookup and costs one cycle more.
                            zero = ((address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & bit) == 0 ? 1 : 0;
                            clockCycles++;
                            break;
                        }
                        // Index 7 is A, reached after all other indices have been handled.
                        zero = (a & bit) == 0 ? 1 : 0;
                        break;
                    }
                    // CALL Z,nnnn
                    case (byte) 0xcc:
                        if (zero != 0) {
                            // Same push and jump as CALL NZ, taken only when zero is set; the
                            // return address skips the two operand bytes.
                            int returnAddress = (readBuffer == memory ? pc : pc - bankOffset) + 2;
                            sp = sp - 2 & 0xffff;
                            memory[sp] = (byte) (returnAddress & 0xff);
                            memory[sp + 1] = (byte) (returnAddress >>> 8);
                            int target = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                            if (target >= 0x4000 && target < 0x8000) {
                                readBuffer = cartridge;
                                pc = target + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = target;
                            }
                            clockCycles += 6;
                            break;
                        }
                        clockCycles += 3;
                        pc += 2;
                        break;
                    // CALL nnnn
                    case (byte) 0xcd: {
                        // Unconditional call. It pushes the logical address after the operand,
                        // then jumps to the operand address and re-chooses the fetch array,
                        // costing 6.
                        int returnAddress = (readBuffer == memory ? pc : pc - bankOffset) + 2;
                        sp = sp - 2 & 0xffff;
                        memory[sp] = (byte) (returnAddress & 0xff);
                        memory[sp + 1] = (byte) (returnAddress >>> 8);
                        int target = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                        if (target >= 0x4000 && target < 0x8000) {
                            readBuffer = cartridge;
                            pc = target + bankOffset;
                        } else {
                            readBuffer = memory;
                            pc = target;
                        }
                        clockCycles += 6;
                        break;
                    }
                    // ADC A,nn
                    case (byte) 0xce:
                        // The immediate is masked before the carry is added, then folded as in ADC
                        // A,B.
                        a += (readBuffer[pc++] & 0xff) + (carry != 0 ? 1 : 0);
                        if (a >= 256) {
                            carry = 1;
                            a -= 256;
                        } else {
                            carry = 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // RST 08
                    case (byte) 0xcf: {
                        // Same push as RST 00; the handler starts at 0x08 in memory.
                        int returnAddress = readBuffer == memory ? pc : pc - bankOffset;
                        sp--;
                        memory[sp--] = (byte) (returnAddress >>> 8);
                        memory[sp] = (byte) (returnAddress & 0xff);
                        readBuffer = memory;
                        pc = 0x08;
                        clockCycles += 4;
                        break;
                    }
                    // RET NC
                    case (byte) 0xd0:
                        // Pops and remaps as RET NZ, taken when carry is clear.
                        if (carry == 0) {
                            int address = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                            if (address >= 0x4000 && address < 0x8000) {
                                readBuffer = cartridge;
                                pc = address + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = address;
                            }
                            clockCycles += 5;
                            break;
                        }
                        clockCycles += 2;
                        break;
                    // POP DE
                    case (byte) 0xd1:
                        // First byte to E and second to D, each read through the banked lookup at
                        // sp.
                        e = (sp >= 0x4000 && sp < 0x8000 ? cartridge[bankOffset + sp++] : memory[sp++]) & 0xff;
                        d = (sp >= 0x4000 && sp < 0x8000 ? cartridge[bankOffset + sp++] : memory[sp++]) & 0xff;
                        clockCycles += 3;
                        break;
                    // JP NC,nnnn
                    case (byte) 0xd2:
                        if (carry == 0) {
                            // Same jump handling as JP NZ, taken when carry is clear.
                            int address = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                            if (address >= 0x4000 && address < 0x8000) {
                                readBuffer = cartridge;
                                pc = address + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = address;
                            }
                            clockCycles += 4;
                            break;
                        }
                        pc += 2;
                        clockCycles += 3;
                        break;
                    // CALL NC,nnnn
                    case (byte) 0xd4:
                        if (carry == 0) {
                            // Same push and jump as CALL NZ, taken when carry is clear.
                            int returnAddress = (readBuffer == memory ? pc : pc - bankOffset) + 2;
                            sp = sp - 2 & 0xffff;
                            memory[sp] = (byte) (returnAddress & 0xff);
                            memory[sp + 1] = (byte) (returnAddress >>> 8);
                            int target = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                            if (target >= 0x4000 && target < 0x8000) {
                                readBuffer = cartridge;
                                pc = target + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = target;
                            }
                            clockCycles += 6;
                            break;
                        }
                        clockCycles += 3;
                        pc += 2;
                        break;
                    // PUSH DE
                    case (byte) 0xd5:
                        // E at sp and D at sp + 1, so POP DE reads them back in order.
                        sp = sp - 2 & 0xffff;
                        memory[sp] = (byte) e;
                        memory[sp + 1] = (byte) d;
                        clockCycles += 4;
                        break;
                    // SUB nn
                    case (byte) 0xd6:
                        // Borrow handling as in SUB B, with the immediate masked to 0–255 first.
                        a -= readBuffer[pc++] & 0xff;
                        if (a < 0) {
                            carry = 1;
                            zero = 0;
                            a += 256;
                        } else {
                            carry = 0;
                            zero = a == 0 ? 1 : 0;
                        }
                        subtract = 1;
                        clockCycles += 2;
                        break;
                    // RST 10
                    case (byte) 0xd7: {
                        // Same push as RST 00; the handler starts at 0x10.
                        int returnAddress = readBuffer == memory ? pc : pc - bankOffset;
                        sp--;
                        memory[sp--] = (byte) (returnAddress >>> 8);
                        memory[sp] = (byte) (returnAddress & 0xff);
                        readBuffer = memory;
                        pc = 0x10;
                        clockCycles += 4;
                        break;
                    }
                    // RET C
                    case (byte) 0xd8:
                        // Pops and remaps as RET NZ, taken when carry is set.
                        if (carry != 0) {
                            int address = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                            if (address >= 0x4000 && address < 0x8000) {
                                readBuffer = cartridge;
                                pc = address + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = address;
                            }
                            clockCycles += 5;
                            break;
                        }
                        clockCycles += 2;
                        break;
                    // RETI
                    case (byte) 0xd9: {
                        // Returns like RET and turns the interrupt master switch back on in the
                        // same step.
                        int address = (memory[sp++] & 0xff) + ((memory[sp++] & 0xff) << 8);
                        if (address >= 0x4000 && address < 0x8000) {
                            readBuffer = cartridge;
                            pc = address + bankOffset;
                        } else {
                            readBuffer = memory;
                            pc = address;
                        }
                        interruptsEnabled = 1;
                        clockCycles += 4;
                        break;
                    }
                    // JP C,nnnn
                    case (byte) 0xda:
                        if (carry != 0) {
                            // Same jump handling as JP NZ, taken when carry is set.
                            int address = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                            if (address >= 0x4000 && address < 0x8000) {
                                readBuffer = cartridge;
                                pc = address + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = address;
                            }
                            clockCycles += 4;
                            break;
                        }
                        pc += 2;
                        clockCycles += 3;
                        break;
                    // CALL C,nnnn
                    case (byte) 0xdc:
                        if (carry != 0) {
                            // Same push and jump as CALL NZ, taken when carry is set.
                            int returnAddress = (readBuffer == memory ? pc : pc - bankOffset) + 2;
                            sp = sp - 2 & 0xffff;
                            memory[sp] = (byte) (returnAddress & 0xff);
                            memory[sp + 1] = (byte) (returnAddress >>> 8);
                            int target = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                            if (target >= 0x4000 && target < 0x8000) {
                                readBuffer = cartridge;
                                pc = target + bankOffset;
                            } else {
                                readBuffer = memory;
                                pc = target;
                            }
                            clockCycles += 6;
                            break;
                        }
                        clockCycles += 3;
                        pc += 2;
                        break;
                    // SBC A,nn
                    case (byte) 0xde:
                        // The immediate and the carry are subtracted together, as in SBC A,B.
                        a -= (readBuffer[pc++] & 0xff) + (carry != 0 ? 1 : 0);
                        if (a < 0) {
                            carry = 1;
                            a += 256;
                        } else {
                            carry = 0;
                            int zeroResult = a == 0 ? 1 : 0;
                        }
                        zero = a == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles += 2;
                        break;
                    // RST 18
                    case (byte) 0xdf: {
                        // Same push as RST 00; the handler starts at 0x18.
                        int returnAddress = readBuffer == memory ? pc : pc - bankOffset;
                        sp--;
                        memory[sp--] = (byte) (returnAddress >>> 8);
                        memory[sp] = (byte) (returnAddress & 0xff);
                        readBuffer = memory;
                        pc = 0x18;
                        clockCycles += 4;
                        break;
                    }
                    // LD (FF00+nn),A
                    case (byte) 0xe0: {
                        // The operand is an offset into the 0xFF00 page. Below 0xFF70 the write
                        // goes through the control switch; from 0xFF70 up, including the enable
                        // byte at 0xFFFF, it is stored directly.
                        int address = 0xff00 + (readBuffer[pc++] & 0xff);
                        if (address < 0xff70) {
                            switch (address) {
                                case 0xff00: {
                                    // Key merge as in the routed stores; for example, A 0x10
                                    // leaves bit 5 clear, so buttonKeys is merged.
                                    int joypad = a | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((a & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // A is already 0–255, so it serves as the page number
                                    // unmasked; A 0xC1 copies from 0xC100.
                                    int source = a << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    // For example, writing 0xFF0F stores A as the request byte,
                                    // which the next dispatch check reads.
                                    memory[address] = (byte) a;
                                    break;
                            }
                        } else {
                            memory[address] = (byte) a;
                        }
                        clockCycles += 3;
                        break;
                    }
                    // POP HL
                    case (byte) 0xe1:
                        // First byte to L and second to H, each through the banked lookup at sp.
                        l = (sp >= 0x4000 && sp < 0x8000 ? cartridge[bankOffset + sp++] : memory[sp++]) & 0xff;
                        h = (sp >= 0x4000 && sp < 0x8000 ? cartridge[bankOffset + sp++] : memory[sp++]) & 0xff;
                        clockCycles += 3;
                        break;
                    // LD (FF00+C),A
                    case (byte) 0xe2: {
                        // C is the offset into the 0xFF00 page; for example, C 0x44 targets
                        // 0xFF44, where the write stores 0.
                        int address = 0xff00 + c;
                        if (address < 0xff70) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = a | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    // Bit 0 of A decides, as in the other 0xFF02 stores; the value
                                    // itself is not stored.
                                    if ((a & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    int source = a << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) a;
                                    break;
                            }
                        } else {
                            // Offsets 0x70–0xFF reach memory directly without any side effect.
                            memory[address] = (byte) a;
                        }
                        clockCycles += 3;
                        break;
                    }
                    // PUSH HL
                    case (byte) 0xe5:
                        // L at sp and H at sp + 1, so POP HL reads them back in order.
                        sp = sp - 2 & 0xffff;
                        memory[sp] = (byte) l;
                        memory[sp + 1] = (byte) h;
                        clockCycles += 4;
                        break;
                    // AND nn
                    case (byte) 0xe6:
                        // The immediate is masked before the AND; flags as in AND B.
                        a &= readBuffer[pc++] & 0xff;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // RST 20
                    case (byte) 0xe7: {
                        // Same push as RST 00; the handler starts at 0x20.
                        int returnAddress = readBuffer == memory ? pc : pc - bankOffset;
                        sp--;
                        memory[sp--] = (byte) (returnAddress >>> 8);
                        memory[sp] = (byte) (returnAddress & 0xff);
                        readBuffer = memory;
                        pc = 0x20;
                        clockCycles += 4;
                        break;
                    }
                    // ADD SP,nn
                    case (byte) 0xe8:
                        // The operand stays a signed byte, so 0xFE subtracts 2. Carry is set only
                        // when the sum falls below 0 or reaches 65536 and is wrapped, and zero
                        // is always cleared.
                        sp += readBuffer[pc++];
                        if (sp > 65535) {
                            sp -= 65536;
                            carry = 1;
                        } else if (sp < 0) {
                            sp += 65536;
                            carry = 1;
                        } else {
                            carry = 0;
                        }
                        zero = 0;
                        subtract = 0;
                        clockCycles += 4;
                        break;
                    // JP HL
                    case (byte) 0xe9: {
                        // Jumps to the logical address in HL, choosing the fetch array as any jump
                        // does, at a cost of 1.
                        int address = l + (h << 8);
                        if (address >= 0x4000 && address < 0x8000) {
                            readBuffer = cartridge;
                            pc = address + bankOffset;
                        } else {
                            readBuffer = memory;
                            pc = address;
                        }
                        clockCycles++;
                        break;
                    }
                    // LD (nnnn),A
                    case (byte) 0xea: {
                        // Both operand bytes are read before pc moves past them. The store then
                        // follows the routing, so A written to 0x2000 selects a bank rather than
                        // being stored.
                        int address = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                        pc += 2;
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) a;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            // The stored byte is masked to match A's 0–255 range. Without the
                            // mask, a byte of 0x80 would compare as −128 against 128, and every
                            // identical write would mark its block.
                            if ((memory[address] & 0xff) != a) {
                                memory[address] = (byte) a;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    // Key merge as in the routed stores; writing 0x30 sets both
                                    // select bits, so no key is merged and the low nibble reads
                                    // 0xF.
                                    int joypad = a | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((a & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // For example, A 0x45 makes the copy source 0x4500, which lies
                                    // in the banked window, so cartridge is read at bankOffset +
                                    // 0x4500.
                                    int source = a << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) a;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                // For example, A 0x05 selects bank 5 and, if bankCount is above 5,
                                // sets bankOffset to 0x10000.
                                currentBank = a & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (a & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                // For example, currentBank 0x23 with A 0x01 keeps 0x03 and adds
                                // 0x20, giving 0x23 again.
                                currentBank = (currentBank & 0x1f) + ((a & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 4;
                        break;
                    }
                    // XOR nn
                    case (byte) 0xee:
                        // The immediate is masked before the XOR; flags as in XOR B.
                        a ^= readBuffer[pc++] & 0xff;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // RST 28
                    case (byte) 0xef: {
                        // Same push as RST 00; the handler starts at 0x28.
                        int returnAddress = readBuffer == memory ? pc : pc - bankOffset;
                        sp--;
                        memory[sp--] = (byte) (returnAddress >>> 8);
                        memory[sp] = (byte) (returnAddress & 0xff);
                        readBuffer = memory;
                        pc = 0x28;
                        clockCycles += 4;
                        break;
                    }
                    // LD A,(FF00+nn)
                    case (byte) 0xf0:
                        // Reads memory directly, since this page is never banked. The key byte at
                        // 0xFF00 returns whatever the last store there computed.
                        a = memory[0xff00 + (readBuffer[pc++] & 0xff)] & 0xff;
                        clockCycles += 3;
                        break;
                    // POP AF
                    case (byte) 0xf1: {
                        // The lower stack byte holds the flags: the sign gives zero, 0x40 subtract
                        // and 0x10 carry, and other bits are ignored. Both bytes come straight
                        // from memory.
                        byte flags = memory[sp++];
                        zero = flags < 0 ? 1 : 0;
                        subtract = (flags & 0x40) > 0 ? 1 : 0;
                        carry = (flags & 0x10) > 0 ? 1 : 0;
                        a = memory[sp++] & 0xff;
                        clockCycles += 3;
                        break;
                    }
                    // LD A,(FF00+C)
                    case (byte) 0xf2:
                        // C picks the byte in the 0xFF00 page, read directly from memory.
                        a = memory[0xff00 + c] & 0xff;
                        clockCycles += 2;
                        break;
                    // DI
                    case (byte) 0xf3:
                        // Takes effect at once, so the next line's first stage dispatches nothing.
                        interruptsEnabled = 0;
                        clockCycles++;
                        break;
                    // PUSH AF
                    case (byte) 0xf5:
                        sp = sp - 2 & 0xffff;
                        // Flags are packed as 0x80, 0x40 and 0x10 with all other bits 0, and A
                        // goes to sp + 1.
                        memory[sp] = (byte) ((zero != 0 ? 128 : 0) + (subtract != 0 ? 64 : 0) + (carry != 0 ? 16 : 0));
                        memory[sp + 1] = (byte) a;
                        clockCycles += 4;
                        break;
                    // OR nn
                    case (byte) 0xf6:
                        // The immediate is masked before the OR; flags as in OR B.
                        a |= readBuffer[pc++] & 0xff;
                        zero = a == 0 ? 1 : 0;
                        carry = 0;
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // RST 30
                    case (byte) 0xf7: {
                        // Same push as RST 00; the handler starts at 0x30.
                        int returnAddress = readBuffer == memory ? pc : pc - bankOffset;
                        sp--;
                        memory[sp--] = (byte) (returnAddress >>> 8);
                        memory[sp] = (byte) (returnAddress & 0xff);
                        readBuffer = memory;
                        pc = 0x30;
                        clockCycles += 4;
                        break;
                    }
                    // LD HL,SP+nn
                    case (byte) 0xf8: {
                        // Same signed addition and wrap as ADD SP,nn, but the result goes to HL
                        // and sp is left unchanged. For example, sp 0xFFF8 with 0x04 gives HL
                        // 0xFFFC.
                        int address = sp + readBuffer[pc++];
                        if (address > 65535) {
                            address -= 65536;
                            carry = 1;
                        } else if (address < 0) {
                            address += 65536;
                            carry = 1;
                        } else {
                            carry = 0;
                        }
                        zero = 0;
                        l = address & 0xff;
                        h = address >>> 8;
                        subtract = 0;
                        clockCycles += 3;
                        break;
                    }
                    // LD SP,HL
                    case (byte) 0xf9:
                        // Copies HL into sp as one 16-bit value.
                        sp = l + (h << 8);
                        clockCycles += 2;
                        break;
                    // LD A,(nnnn)
                    case (byte) 0xfa: {
                        // Operands are read before pc advances, and the load uses the banked
                        // lookup.
                        int address = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                        pc += 2;
                        a = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        clockCycles += 4;
                        break;
                    }
                    // EI
                    case (byte) 0xfb:
                        // Takes effect at once; the next first-stage check can dispatch.
                        interruptsEnabled = 1;
                        clockCycles++;
                        break;
                    // CP nn
                    case (byte) 0xfe: {
                        // The masked immediate is compared as in CP B.
                        int value = readBuffer[pc++] & 0xff;
                        zero = a == value ? 1 : 0;
                        carry = a < value ? 1 : 0;
                        subtract = 1;
                        clockCycles += 2;
                        break;
                    }
                    // RST 38
                    case (byte) 0xff: {
                        // Same push as RST 00; the handler starts at 0x38.
                        int returnAddress = readBuffer == memory ? pc : pc - bankOffset;
                        sp--;
                        memory[sp--] = (byte) (returnAddress >>> 8);
                        memory[sp] = (byte) (returnAddress & 0xff);
                        readBuffer = memory;
                        pc = 0x38;
                        clockCycles += 4;
                        break;
                    }
                    // NOP
                    case (byte) 0x00:
                        // Only the cycle is charged.
                        clockCycles++;
                        break;
                    // LD BC,nnnn
                    case (byte) 0x01:
                        // Operands are little-endian: the first byte goes to C and the second to
                        // B.
                        c = readBuffer[pc] & 0xff;
                        b = readBuffer[pc + 1] & 0xff;
                        pc += 2;
                        clockCycles += 3;
                        break;
                    // LD (BC),A
                    case (byte) 0x02: {
                        // BC is the address, and the store follows the full routing described at
                        // RLC (HL).
                        int address = c + (b << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) a;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            // Only a changed byte marks its 16-byte block.
                            if ((memory[address] & 0xff) != a) {
                                memory[address] = (byte) a;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    // For example, A 0x10 with buttonKeys 0x04 stores 0xDB,
                                    // since bit 2 drops out of the forced low nibble.
                                    int joypad = a | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((a & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    int source = a << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) a;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                // For example, A 0x81 selects bank 0x01, because bit 7 is masked
                                // off, which maps bankOffset to 0.
                                currentBank = a & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (a & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((a & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 2;
                        break;
                    }
                    // INC BC
                    case (byte) 0x03:
                        // 16-bit increment: C wraps to 0 and carries into B, which itself wraps,
                        // so 0xFFFF becomes 0x0000. Zero and carry are not touched.
                        if (c < 255) {
                            c++;
                        } else {
                            c = 0;
                            b = b + 1 & 0xff;
                        }
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // INC B
                    case (byte) 0x04:
                        // Only a wrap from 255 gives 0, so zero is set exactly then; carry is
                        // untouched.
                        if (b < 255) {
                            b++;
                            zero = 0;
                        } else {
                            b = 0;
                            zero = 1;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // DEC B
                    case (byte) 0x05:
                        // The mask turns 0 − 1 = −1 into 0xFF.
                        b = b - 1 & 0xff;
                        zero = b == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // LD B,nn
                    case (byte) 0x06:
                        // Immediate byte masked to 0–255.
                        b = readBuffer[pc++] & 0xff;
                        clockCycles += 2;
                        break;
                    // RLCA
                    case (byte) 0x07:
                        // Same rotation as RLC A, except that zero is always cleared.
                        zero = 0;
                        if (a < 128) {
                            carry = 0;
                            a += a;
                        } else {
                            carry = 1;
                            a += a - 255;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // LD (nnnn),SP
                    case (byte) 0x08: {
                        // Writes the low byte and then the high byte straight into memory at the
                        // operand address, with no routing.
                        int address = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                        pc += 2;
                        memory[address] = (byte) (sp & 0xff);
                        memory[address + 1] = (byte) (sp >>> 8);
                        clockCycles += 5;
                        break;
                    }
                    // ADD HL,BC
                    case (byte) 0x09:
                        // Adds the low bytes first and carries into H, and H above 255 sets carry.
                        // For example, HL 0x12F0 plus BC 0x0020 gives L 0x110, folded to 0x10, and
                        // H 0x13. Zero is left alone.
                        l += c;
                        if (l >= 256) {
                            l -= 256;
                            h += b + 1;
                        } else {
                            h += b;
                        }
                        if (h >= 256) {
                            carry = 1;
                            h -= 256;
                        } else {
                            carry = 0;
                        }
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // LD A,(BC)
                    case (byte) 0x0a: {
                        // BC is read through the banked lookup.
                        int address = c + (b << 8);
                        a = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        clockCycles += 2;
                        break;
                    }
                    // DEC BC
                    case (byte) 0x0b:
                        // 16-bit decrement: C below 0 wraps to 255 and borrows from B, which
                        // itself wraps.
                        if (c > 0) {
                            c--;
                        } else {
                            c = 255;
                            b = b - 1 & 0xff;
                        }
                        subtract = 1;
                        clockCycles += 2;
                        break;
                    // INC C
                    case (byte) 0x0c:
                        // Zero is set only on the wrap from 255 to 0.
                        if (c < 255) {
                            c++;
                            zero = 0;
                        } else {
                            c = 0;
                            zero = 1;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // DEC C
                    case (byte) 0x0d:
                        // For example, C 1 becomes 0 and sets zero, while C 0 becomes 0xFF.
                        c = c - 1 & 0xff;
                        zero = c == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // LD C,nn
                    case (byte) 0x0e:
                        c = readBuffer[pc++] & 0xff;
                        clockCycles += 2;
                        break;
                    // RRCA
                    case (byte) 0x0f:
                        // Same rotation as RRC A, except that zero is always cleared.
                        zero = 0;
                        if ((a & 1) > 0) {
                            carry = 1;
                            a = (a >>> 1) + 128;
                        } else {
                            carry = 0;
                            a >>>= 1;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // STOP
                    case (byte) 0x10:
                        // Handled like HALT. pc steps back onto this opcode so it keeps
                        // re-executing, and clockCycles jumps to the current threshold (114 during
                        // vertical blank), so each pass immediately advances a line stage.
                        interruptsEnabled = 1;
                        halted = 1;
                        pc--;
                        if (isVBlank != 0) {
                            clockCycles = 114;
                            break;
                        }
                        clockCycles = lcdStage;
                        break;
                    // LD DE,nnnn
                    case (byte) 0x11:
                        // First operand byte to E and second to D.
                        e = readBuffer[pc] & 0xff;
                        d = readBuffer[pc + 1] & 0xff;
                        pc += 2;
                        clockCycles += 3;
                        break;
                    // LD (DE),A
                    case (byte) 0x12: {
                        // DE is the address, with the same routing as other stores.
                        int address = e + (d << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) a;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            // For example, writing A 0x00 over a stored 0x00 at 0x8000 leaves
                            // tileDirty[0] as it was.
                            if ((memory[address] & 0xff) != a) {
                                memory[address] = (byte) a;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = a | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    // Bit 0 of A decides; 0x81 raises request bit 3 and sets
                                    // 0xFF01 to 0xFF.
                                    if ((a & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    int source = a << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) a;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                // A selects a bank from its low 7 bits, as in LD (BC),A.
                                currentBank = a & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (a & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((a & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 2;
                        break;
                    }
                    // INC DE
                    case (byte) 0x13:
                        // 16-bit increment of DE, carrying from E into D.
                        if (e < 255) {
                            e++;
                        } else {
                            e = 0;
                            d = d + 1 & 0xff;
                        }
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // INC D
                    case (byte) 0x14:
                        // Zero only on the wrap from 255.
                        if (d < 255) {
                            d++;
                            zero = 0;
                        } else {
                            d = 0;
                            zero = 1;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // DEC D
                    case (byte) 0x15:
                        // The mask wraps 0 to 0xFF.
                        d = d - 1 & 0xff;
                        zero = d == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // LD D,nn
                    case (byte) 0x16:
                        d = readBuffer[pc++] & 0xff;
                        clockCycles += 2;
                        break;
                    // RLA
                    case (byte) 0x17:
                        // Rotates through carry as in RL A, with zero always cleared.
                        zero = 0;
                        if (a >= 128) {
                            a = a + a - 256 + (carry != 0 ? 1 : 0);
                            carry = 1;
                        } else {
                            a = a + a + (carry != 0 ? 1 : 0);
                            carry = 0;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // JR nn
                    case (byte) 0x18:
                        // The operand is a signed displacement counted from the byte after it; pc
                        // still points at the operand, so + 1 covers it. 0xFE (−2) lands back on
                        // the JR opcode. pc stays in the same array, so no bank remap is applied.
                        pc += readBuffer[pc] + 1;
                        clockCycles += 3;
                        break;
                    // ADD HL,DE
                    case (byte) 0x19:
                        // Same 16-bit add as ADD HL,BC, using DE.
                        l += e;
                        if (l >= 256) {
                            l -= 256;
                            h += d + 1;
                        } else {
                            h += d;
                        }
                        if (h >= 256) {
                            carry = 1;
                            h -= 256;
                        } else {
                            carry = 0;
                        }
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // LD A,(DE)
                    case (byte) 0x1a: {
                        // DE is read through the banked lookup.
                        int address = e + (d << 8);
                        a = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        clockCycles += 2;
                        break;
                    }
                    // DEC DE
                    case (byte) 0x1b:
                        // 16-bit decrement of DE, borrowing from D when E is 0.
                        if (e > 0) {
                            e--;
                        } else {
                            e = 255;
                            d = d - 1 & 0xff;
                        }
                        subtract = 1;
                        clockCycles += 2;
                        break;
                    // INC E
                    case (byte) 0x1c:
                        // Zero only on the wrap from 255.
                        if (e < 255) {
                            e++;
                            zero = 0;
                        } else {
                            e = 0;
                            zero = 1;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // DEC E
                    case (byte) 0x1d:
                        // The mask wraps 0 to 0xFF.
                        e = e - 1 & 0xff;
                        zero = e == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // LD E,nn
                    case (byte) 0x1e:
                        e = readBuffer[pc++] & 0xff;
                        clockCycles += 2;
                        break;
                    // RRA
                    case (byte) 0x1f:
                        // Rotates through carry as in RR A, with zero always cleared.
                        zero = 0;
                        if ((a & 1) > 0) {
                            a = (a >>> 1) + (carry != 0 ? 128 : 0);
                            carry = 1;
                        } else {
                            a = (a >>> 1) + (carry != 0 ? 128 : 0);
                            carry = 0;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // JR NZ,nn
                    case (byte) 0x20:
                        // Taken: jumps as JR nn for 3 cycles. Not taken: skips the operand for 2.
                        if (zero == 0) {
                            pc += readBuffer[pc] + 1;
                            clockCycles += 3;
                            break;
                        }
                        clockCycles += 2;
                        pc++;
                        break;
                    // LD HL,nnnn
                    case (byte) 0x21:
                        // First operand byte to L and second to H.
                        l = readBuffer[pc] & 0xff;
                        h = readBuffer[pc + 1] & 0xff;
                        pc += 2;
                        clockCycles += 3;
                        break;
                    // LD (HL++),A
                    case (byte) 0x22: {
                        // Stores through the routing first, then steps HL up as a 16-bit pair.
                        int address = l + (h << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) a;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            if ((memory[address] & 0xff) != a) {
                                memory[address] = (byte) a;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = a | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((a & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    int source = a << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) a;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                currentBank = a & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (a & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((a & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        // The increment happens after the store, so the routing used the old
                        // address; HL 0x00FF becomes 0x0100.
                        if (l < 255) {
                            l++;
                        } else {
                            l = 0;
                            h = h + 1 & 0xff;
                        }
                        clockCycles += 2;
                        break;
                    }
                    // INC HL
                    case (byte) 0x23:
                        // 16-bit increment of HL; 0xFFFF wraps to 0.
                        if (l < 255) {
                            l++;
                        } else {
                            l = 0;
                            h = h + 1 & 0xff;
                        }
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // INC H
                    case (byte) 0x24:
                        // Zero only on the wrap from 255.
                        if (h < 255) {
                            h++;
                            zero = 0;
                        } else {
                            h = 0;
                            zero = 1;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // DEC H
                    case (byte) 0x25:
                        // The mask wraps 0 to 0xFF.
                        h = h - 1 & 0xff;
                        zero = h == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // LD H,nn
                    case (byte) 0x26:
                        h = readBuffer[pc++] & 0xff;
                        clockCycles += 2;
                        break;
                    // DAA
                    case (byte) 0x27:
                        // Adjusts A to decimal using only A and subtract. After a subtraction the
                        // low digit is capped at 9 and the high part at 0x90, with carry set when
                        // it was above; for example, 0x3C becomes 0x39.
                        if (subtract != 0) {
                            int low = a & 0xf;
                            int high = a & 0xf0;
                            a = low > 9 ? 9 : low;
                            if (high > 144) {
                                carry = 1;
                                a += 144;
                            } else {
                                carry = 0;
                                a += high;
                            }
                        } else {
                            // After an addition, a low digit above 9 gets 6 added, and then values
                            // above 0x9F lose 0xA0 and set carry. For example, 0x1C becomes 0x22,
                            // and 0xA5 becomes 0x05 with carry set.
                            if ((a & 0xf) > 9) {
                                a += 6;
                            }
                            if (a > 159) {
                                a -= 160;
                                carry = 1;
                            } else {
                                carry = 0;
                            }
                        }
                        zero = a == 0 ? 1 : 0;
                        clockCycles++;
                        break;
                    // JR Z,nn
                    case (byte) 0x28:
                        // Taken when zero is set; costs match JR NZ.
                        if (zero != 0) {
                            pc += readBuffer[pc] + 1;
                            clockCycles += 3;
                            break;
                        }
                        clockCycles += 2;
                        pc++;
                        break;
                    // ADD HL,HL
                    case (byte) 0x29:
                        // Doubles the pair, where a carry out of L adds 1 to the doubled H. For
                        // example, 0x8080 gives L 0 and H 0x101, folded to 0x01 with carry, so HL
                        // is 0x0100.
                        l += l;
                        if (l >= 256) {
                            l -= 256;
                            h += h + 1;
                        } else {
                            h += h;
                        }
                        if (h >= 256) {
                            carry = 1;
                            h -= 256;
                        } else {
                            carry = 0;
                        }
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // LD A,(HL++)
                    case (byte) 0x2a: {
                        // Loads through the banked lookup first, then steps HL up as a 16-bit
                        // pair.
                        int address = l + (h << 8);
                        a = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        if (l < 255) {
                            l++;
                        } else {
                            l = 0;
                            h = h + 1 & 0xff;
                        }
                        clockCycles += 2;
                        break;
                    }
                    // DEC HL
                    case (byte) 0x2b:
                        // 16-bit decrement of HL; 0x0000 wraps to 0xFFFF.
                        if (l > 0) {
                            l--;
                        } else {
                            l = 255;
                            h = h - 1 & 0xff;
                        }
                        subtract = 1;
                        clockCycles += 2;
                        break;
                    // INC L
                    case (byte) 0x2c:
                        // Zero only on the wrap from 255.
                        if (l < 255) {
                            l++;
                            zero = 0;
                        } else {
                            l = 0;
                            zero = 1;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // DEC L
                    case (byte) 0x2d:
                        // The mask wraps 0 to 0xFF.
                        l = l - 1 & 0xff;
                        zero = l == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // LD L,nn
                    case (byte) 0x2e:
                        l = readBuffer[pc++] & 0xff;
                        clockCycles += 2;
                        break;
                    // CPL
                    case (byte) 0x2f:
                        // Inverts every bit of A; zero and carry keep their values.
                        a ^= 0xff;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // JR NC,nn
                    case (byte) 0x30:
                        // Taken when carry is clear; costs match JR NZ.
                        if (carry == 0) {
                            pc += readBuffer[pc] + 1;
                            clockCycles += 3;
                            break;
                        }
                        clockCycles += 2;
                        pc++;
                        break;
                    // LD SP,nnnn
                    case (byte) 0x31:
                        // Little-endian 16-bit immediate loaded into sp without masking.
                        sp = (readBuffer[pc] & 0xff) + ((readBuffer[pc + 1] & 0xff) << 8);
                        pc += 2;
                        clockCycles += 3;
                        break;
                    // LD (HL--),A
                    case (byte) 0x32: {
                        // Stores through the routing first, then steps HL down as a 16-bit pair.
                        int address = l + (h << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) a;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            if ((memory[address] & 0xff) != a) {
                                memory[address] = (byte) a;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = a | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((a & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    int source = a << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) a;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                currentBank = a & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (a & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((a & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        // The decrement follows the store; HL 0x0100 becomes 0x00FF.
                        if (l > 0) {
                            l--;
                        } else {
                            l = 255;
                            h = h - 1 & 0xff;
                        }
                        clockCycles += 2;
                        break;
                    }
                    // INC SP
                    case (byte) 0x33:
                        // sp is not masked here. Pushes mask it, while pops and RST use it as it
                        // is.
                        sp++;
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // INC (HL)
                    case (byte) 0x34: {
                        // Reads memory directly and adds 1 with byte wrap, so 0xFF becomes 0 and
                        // sets zero. The result is written through the routing, and carry is
                        // untouched.
                        int address = l + (h << 8);
                        byte value = (byte) (memory[address] + 1);
                        zero = value == 0 ? 1 : 0;
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = value;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            if (memory[address] != value) {
                                memory[address] = value;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    // The incremented value is the written byte, so its bits 4 and
                                    // 5 choose the key groups.
                                    int joypad = value | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((value & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // The value is signed, so it is masked before becoming the
                                    // page number.
                                    int source = (value & 0xff) << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = value;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                // Incrementing a byte in 0x2000–0x3FFF writes the new value as the
                                // bank number and stores nothing.
                                currentBank = value & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (value & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((value & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        subtract = 0;
                        clockCycles += 3;
                        break;
                    }
                    // DEC (HL)
                    case (byte) 0x35: {
                        int address = l + (h << 8);
                        // Subtracts 1 with byte wrap, so 0 becomes 0xFF and 1 becomes 0, which
                        // sets zero; carry is untouched.
                        byte value = (byte) (memory[address] - 1);
                        zero = value == 0 ? 1 : 0;
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = value;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            // Compared as signed bytes on both sides, so equal values match
                            // without masking.
                            if (memory[address] != value) {
                                memory[address] = value;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = value | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((value & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // The decremented value, masked, becomes the copy page.
                                    int source = (value & 0xff) << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = value;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                currentBank = value & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (value & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((value & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        subtract = 1;
                        clockCycles += 3;
                        break;
                    }
                    // LD (HL),nn
                    case (byte) 0x36: {
                        // The immediate stays a signed byte; the routing masks it wherever a 0–255
                        // value is needed, such as for the page number or the bank.
                        int address = l + (h << 8);
                        byte value = readBuffer[pc++];
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = value;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            // Both sides are signed bytes, so the comparison needs no mask.
                            if (memory[address] != value) {
                                memory[address] = value;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = value | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((value & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    int source = (value & 0xff) << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = value;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                // For example, 0x7F written at 0x2000 selects bank 127, taken only
                                // if bankCount is above 127.
                                currentBank = value & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (value & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((value & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 3;
                        break;
                    }
                    // SCF
                    case (byte) 0x37:
                        // Sets carry; zero is left alone.
                        carry = 1;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // JR C,nn
                    case (byte) 0x38:
                        // Taken when carry is set; costs match JR NZ.
                        if (carry != 0) {
                            pc += readBuffer[pc] + 1;
                            clockCycles += 3;
                            break;
                        }
                        clockCycles += 2;
                        pc++;
                        break;
                    // ADD HL,SP
                    case (byte) 0x39:
                        // Adds the low byte of sp to L and the high byte plus any carry to H. For
                        // example, HL 0x00FF plus sp 0x0001 gives 0x0100.
                        l += sp & 0xff;
                        if (l >= 256) {
                            l -= 256;
                            h += (sp >>> 8) + 1;
                        } else {
                            h += sp >>> 8;
                        }
                        if (h >= 256) {
                            carry = 1;
                            h -= 256;
                        } else {
                            carry = 0;
                        }
                        subtract = 0;
                        clockCycles += 2;
                        break;
                    // LD A,(HL--)
                    case (byte) 0x3a: {
                        // Loads through the banked lookup, then steps HL down as a 16-bit pair.
                        int address = l + (h << 8);
                        a = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        if (l > 0) {
                            l--;
                        } else {
                            l = 255;
                            h = h - 1 & 0xff;
                        }
                        clockCycles += 2;
                        break;
                    }
                    // DEC SP
                    case (byte) 0x3b:
                        // Not masked, like INC SP.
                        sp--;
                        subtract = 1;
                        clockCycles += 2;
                        break;
                    // INC A
                    case (byte) 0x3c:
                        // Zero only on the wrap from 255; carry is untouched.
                        if (a < 255) {
                            a++;
                            zero = 0;
                        } else {
                            a = 0;
                            zero = 1;
                        }
                        subtract = 0;
                        clockCycles++;
                        break;
                    // DEC A
                    case (byte) 0x3d:
                        // The mask wraps 0 to 0xFF.
                        a = a - 1 & 0xff;
                        zero = a == 0 ? 1 : 0;
                        subtract = 1;
                        clockCycles++;
                        break;
                    // LD A,nn
                    case (byte) 0x3e:
                        a = readBuffer[pc++] & 0xff;
                        clockCycles += 2;
                        break;
                    // CCF
                    case (byte) 0x3f:
                        // Flips carry; zero is untouched.
                        carry = carry == 0 ? 1 : 0;
                        subtract = 0;
                        clockCycles++;
                        break;
                    // LD B,B
                    case (byte) 0x40:
                        // Copy to itself; only the cycle is charged.
                        clockCycles++;
                        break;
                    // LD B,C
                    case (byte) 0x41:
                        b = c;
                        clockCycles++;
                        break;
                    // LD B,D
                    case (byte) 0x42:
                        b = d;
                        clockCycles++;
                        break;
                    // LD B,E
                    case (byte) 0x43:
                        b = e;
                        clockCycles++;
                        break;
                    // LD B,H
                    case (byte) 0x44:
                        b = h;
                        clockCycles++;
                        break;
                    // LD B,L
                    case (byte) 0x45:
                        b = l;
                        clockCycles++;
                        break;
                    // LD B,(HL)
                    case (byte) 0x46: {
                        int address = l + (h << 8);
                        // HL is read through the banked lookup and masked to 0–255.
                        b = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        clockCycles += 2;
                        break;
                    }
                    // LD B,A
                    case (byte) 0x47:
                        b = a;
                        clockCycles++;
                        break;
                    // LD C,B
                    case (byte) 0x48:
                        c = b;
                        clockCycles++;
                        break;
                    // LD C,C
                    case (byte) 0x49:
                        clockCycles++;
                        break;
                    // LD C,D
                    case (byte) 0x4a:
                        c = d;
                        clockCycles++;
                        break;
                    // LD C,E
                    case (byte) 0x4b:
                        c = e;
                        clockCycles++;
                        break;
                    // LD C,H
                    case (byte) 0x4c:
                        c = h;
                        clockCycles++;
                        break;
                    // LD C,L
                    case (byte) 0x4d:
                        c = l;
                        clockCycles++;
                        break;
                    // LD C,(HL)
                    case (byte) 0x4e: {
                        int address = l + (h << 8);
                        c = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        clockCycles += 2;
                        break;
                    }
                    // LD C,A
                    case (byte) 0x4f:
                        c = a;
                        clockCycles++;
                        break;
                    // LD D,B
                    case (byte) 0x50:
                        d = b;
                        clockCycles++;
                        break;
                    // LD D,C
                    case (byte) 0x51:
                        d = c;
                        clockCycles++;
                        break;
                    // LD D,D
                    case (byte) 0x52:
                        clockCycles++;
                        break;
                    // LD D,E
                    case (byte) 0x53:
                        d = e;
                        clockCycles++;
                        break;
                    // LD D,H
                    case (byte) 0x54:
                        d = h;
                        clockCycles++;
                        break;
                    // LD D,L
                    case (byte) 0x55:
                        d = l;
                        clockCycles++;
                        break;
                    // LD D,(HL)
                    case (byte) 0x56: {
                        int address = l + (h << 8);
                        d = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        clockCycles += 2;
                        break;
                    }
                    // LD D,A
                    case (byte) 0x57:
                        d = a;
                        clockCycles++;
                        break;
                    // LD E,B
                    case (byte) 0x58:
                        e = b;
                        clockCycles++;
                        break;
                    // LD E,C
                    case (byte) 0x59:
                        e = c;
                        clockCycles++;
                        break;
                    // LD E,D
                    case (byte) 0x5a:
                        e = d;
                        clockCycles++;
                        break;
                    // LD E,E
                    case (byte) 0x5b:
                        clockCycles++;
                        break;
                    // LD E,H
                    case (byte) 0x5c:
                        e = h;
                        clockCycles++;
                        break;
                    // LD E,L
                    case (byte) 0x5d:
                        e = l;
                        clockCycles++;
                        break;
                    // LD E,(HL)
                    case (byte) 0x5e: {
                        int address = l + (h << 8);
                        e = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        clockCycles += 2;
                        break;
                    }
                    // LD E,A
                    case (byte) 0x5f:
                        e = a;
                        clockCycles++;
                        break;
                    // LD H,B
                    case (byte) 0x60:
                        h = b;
                        clockCycles++;
                        break;
                    // LD H,C
                    case (byte) 0x61:
                        h = c;
                        clockCycles++;
                        break;
                    // LD H,D
                    case (byte) 0x62:
                        h = d;
                        clockCycles++;
                        break;
                    // LD H,E
                    case (byte) 0x63:
                        h = e;
                        clockCycles++;
                        break;
                    // LD H,H
                    case (byte) 0x64:
                        clockCycles++;
                        break;
                    // LD H,L
                    case (byte) 0x65:
                        h = l;
                        clockCycles++;
                        break;
                    // LD H,(HL)
                    case (byte) 0x66: {
                        int address = l + (h << 8);
                        // The read uses the old H to build the address before H is overwritten.
                        h = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        clockCycles += 2;
                        break;
                    }
                    // LD H,A
                    case (byte) 0x67:
                        h = a;
                        clockCycles++;
                        break;
                    // LD L,B
                    case (byte) 0x68:
                        l = b;
                        clockCycles++;
                        break;
                    // LD L,C
                    case (byte) 0x69:
                        l = c;
                        clockCycles++;
                        break;
                    // LD L,D
                    case (byte) 0x6a:
                        l = d;
                        clockCycles++;
                        break;
                    // LD L,E
                    case (byte) 0x6b:
                        l = e;
                        clockCycles++;
                        break;
                    // LD L,H
                    case (byte) 0x6c:
                        l = h;
                        clockCycles++;
                        break;
                    // LD L,L
                    case (byte) 0x6d:
                        clockCycles++;
                        break;
                    // LD L,(HL)
                    case (byte) 0x6e: {
                        int address = l + (h << 8);
                        // The read uses the old L to form the address before L is replaced.
                        l = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        clockCycles += 2;
                        break;
                    }
                    // LD L,A
                    case (byte) 0x6f:
                        l = a;
                        clockCycles++;
                        break;
                    // LD (HL),B
                    case (byte) 0x70: {
                        // Stores B at HL through the same routing as the other stores.
                        int address = l + (h << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) b;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            // B is an int in 0–255, so the stored byte is masked before comparing.
                            if ((memory[address] & 0xff) != b) {
                                memory[address] = (byte) b;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    // B's bits 4 and 5 choose which key groups are merged.
                                    int joypad = b | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((b & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // B is already 0–255, so it is the page number directly.
                                    int source = b << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) b;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                // B selects the bank, masked to 7 bits.
                                currentBank = b & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (b & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((b & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 2;
                        break;
                    }
                    // LD (HL),C
                    case (byte) 0x71: {
                        // Stores C at HL through the routing.
                        int address = l + (h << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) c;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            if ((memory[address] & 0xff) != c) {
                                memory[address] = (byte) c;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    // C's bits 4 and 5 choose the key groups.
                                    int joypad = c | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((c & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // C serves directly as the copy page.
                                    int source = c << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) c;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                currentBank = c & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (c & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((c & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 2;
                        break;
                    }
                    // LD (HL),D
                    case (byte) 0x72: {
                        // Stores D at HL through the routing.
                        int address = l + (h << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) d;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            if ((memory[address] & 0xff) != d) {
                                memory[address] = (byte) d;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = d | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((d & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // D serves directly as the copy page.
                                    int source = d << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) d;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                currentBank = d & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (d & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((d & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 2;
                        break;
                    }
                    // LD (HL),E
                    case (byte) 0x73: {
                        // Stores E at HL through the routing.
                        int address = l + (h << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) e;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            if ((memory[address] & 0xff) != e) {
                                memory[address] = (byte) e;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = e | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((e & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // E serves directly as the copy page.
                                    int source = e << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) e;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                currentBank = e & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (e & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((e & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 2;
                        break;
                    }
                    // LD (HL),H
                    case (byte) 0x74: {
                        // Stores H at HL through the routing; the address already contains H as
                        // its high byte.
                        int address = l + (h << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) h;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            if ((memory[address] & 0xff) != h) {
                                memory[address] = (byte) h;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = h | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((h & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // H serves directly as the copy page, so HL 0xFF46 copies from
                                    // 0xFF00, the control page itself.
                                    int source = h << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) h;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                // The bank number comes from H, which is also part of the address:
                                // HL 0x2000 selects bank 0x20.
                                currentBank = h & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (h & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((h & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 2;
                        break;
                    }
                    // LD (HL),L
                    case (byte) 0x75: {
                        // Stores L at HL through the routing.
                        int address = l + (h << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) l;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            if ((memory[address] & 0xff) != l) {
                                memory[address] = (byte) l;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = l | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((l & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // L serves directly as the copy page; for example, HL 0xFF46
                                    // copies from page 0x46.
                                    int source = l << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) l;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                currentBank = l & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (l & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((l & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 2;
                        break;
                    }
                    // HALT
                    case (byte) 0x76:
                        // pc steps back onto the HALT opcode so the same case runs after every
                        // pass. clockCycles is set to the current threshold (114 during vertical
                        // blank), so each pass immediately advances a line stage until an
                        // interrupt is taken.
                        interruptsEnabled = 1;
                        halted = 1;
                        pc--;
                        if (isVBlank != 0) {
                            clockCycles = 114;
                            break;
                        }
                        clockCycles = lcdStage;
                        break;
                    // LD (HL),A
                    case (byte) 0x77: {
                        // Stores A at HL through the routing.
                        int address = l + (h << 8);
                        if (address >= 0x9800 && address < 0xff00 || address >= 0xff70) {
                            memory[address] = (byte) a;
                        } else if (address >= 0x8000 && address < 0x9800) {
                            // The stored byte is masked so it compares correctly against A's 0–255
                            // value.
                            if ((memory[address] & 0xff) != a) {
                                memory[address] = (byte) a;
                                tileDirty[address - 0x8000 >>> 4] = true;
                            }
                        } else if (address >= 0xff00) {
                            switch (address) {
                                case 0xff00: {
                                    int joypad = a | 0xcf;
                                    int keys = 0;
                                    if ((joypad & 0x10) == 0) {
                                        keys |= directionKeys;
                                    }
                                    if ((joypad & 0x20) == 0) {
                                        keys |= buttonKeys;
                                    }
                                    memory[0xff00] = (byte) (keys ^ joypad);
                                    break;
                                }
                                case 0xff02:
                                    if ((a & 1) > 0) {
                                        memory[0xff0f] |= 8;
                                        memory[0xff01] = -1;
                                        break;
                                    }
                                    memory[0xff01] = 0;
                                    break;
                                case 0xff04:
                                case 0xff44:
                                    memory[address] = 0;
                                    break;
                                case 0xff46: {
                                    // A is the copy page; A 0xFE copies 0xFE00 onto itself.
                                    int source = a << 8;
                                    if (source >= 0x4000 && source < 0x8000) {
                                        System.arraycopy(cartridge, source + bankOffset, memory, 0xfe00, 0xa0);
                                        break;
                                    }
                                    System.arraycopy(memory, source, memory, 0xfe00, 0xa0);
                                    break;
                                }
                                default:
                                    memory[address] = (byte) a;
                                    break;
                            }
                        } else if (address >= 0x2000 && address < 0x8000) {
                            if (address < 0x4000) {
                                // A selects the bank, masked to 7 bits.
                                currentBank = a & 0x7f;
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            } else if (address >= 0x6000) {
                                romBankingMode = (a & 1) == 0 ? 1 : 0;
                            } else if (romBankingMode != 0) {
                                currentBank = (currentBank & 0x1f) + ((a & 3) << 5);
                                if (bankCount > currentBank) {
                                    bankOffset = currentBank <= 1 ? 0 : (currentBank - 1) * 0x4000;
                                }
                            }
                        }
                        clockCycles += 2;
                        break;
                    }
                    // LD A,B
                    case (byte) 0x78:
                        a = b;
                        clockCycles++;
                        break;
                    // LD A,C
                    case (byte) 0x79:
                        a = c;
                        clockCycles++;
                        break;
                    // LD A,D
                    case (byte) 0x7a:
                        a = d;
                        clockCycles++;
                        break;
                    // LD A,E
                    case (byte) 0x7b:
                        a = e;
                        clockCycles++;
                        break;
                    // LD A,H
                    case (byte) 0x7c:
                        a = h;
                        clockCycles++;
                        break;
                    // LD A,L
                    case (byte) 0x7d:
                        a = l;
                        clockCycles++;
                        break;
                    // LD A,(HL)
                    case (byte) 0x7e: {
                        int address = l + (h << 8);
                        // HL is read through the banked lookup.
                        a = (address >= 0x4000 && address < 0x8000 ? cartridge[bankOffset + address] : memory[address]) & 0xff;
                        clockCycles += 2;
                        break;
                    }
                    // LD A,A
                    case (byte) 0x7f:
                        clockCycles++;
                        break;
                    // Opcodes without a case do nothing and add no cycles, and pc has already
                    // moved past them.
                    default:
                        break;
                }
                // Line timing runs only once clockCycles reaches the current threshold. The
                // thresholds are cumulative within a line, because clockCycles is not cleared
                // between stages.
                if (clockCycles >= lcdStage) {
                    // First threshold (21): outside vertical blank the low two bits of 0xFF41 are
                    // set and the next threshold is 64; during vertical blank it goes straight to
                    // 114.
                    if (lcdStage == 21) {
                        if (isVBlank == 0) {
                            memory[0xff41] |= 3;
                            lcdStage = 64;
                        } else {
                            lcdStage = 114;
                        }
                        // Interrupts are only checked here, once per line.
                        if (interruptsEnabled != 0) {
                            // The request byte is ANDed with the enable byte at 0xFFFF. The bytes
                            // stay signed, so only results 1–127 start a handler.
                            int pending = memory[0xff0f] & memory[0xffff];
                            if (pending > 0) {
                                interruptsEnabled = 0;
                                // HALT and STOP left pc on their own opcode; stepping it forward
                                // makes the return address point past it.
                                if (halted != 0) {
                                    pc++;
                                    halted = 0;
                                }
                                // The return address is logical, so a handler returning into
                                // banked code uses whatever bankOffset is current at that time.
                                int returnAddress = readBuffer == memory ? pc : pc - bankOffset;
                                sp = sp - 2 & 0xffff;
                                memory[sp] = (byte) (returnAddress & 0xff);
                                memory[sp + 1] = (byte) (returnAddress >>> 8);
                                readBuffer = memory;
                                // The lowest set bit wins: bits 0–4 go to 0x40, 0x48, 0x50, 0x58
                                // and 0x60. The served bit is cleared by subtraction, which is
                                // exact because it is known to be set, and continue resumes
                                // decoding at the handler.
                                if ((pending & 1) > 0) {
                                    pc = 0x40;
                                    memory[0xff0f]--;
                                    continue;
                                }
                                if ((pending & 2) > 0) {
                                    pc = 0x48;
                                    memory[0xff0f] -= 2;
                                    continue;
                                }
                                if ((pending & 4) > 0) {
                                    pc = 0x50;
                                    memory[0xff0f] -= 4;
                                    continue;
                                }
                                if ((pending & 8) > 0) {
                                    pc = 0x58;
                                    memory[0xff0f] -= 8;
                                    continue;
                                }
                                if ((pending & 0x10) > 0) {
                                    pc = 0x60;
                                    memory[0xff0f] -= 16;
                                }
                            }
                        }
                        // Whether or not a handler was entered, the stage has advanced; decoding
                        // resumes.
                        continue;
                    }
                    // Second threshold (64): keeps only bits 3–6 of 0xFF41, which clears the low
                    // stage bits and bit 7, and raises request bit 1 when bit 3 is set.
                    if (lcdStage == 64) {
                        memory[0xff41] &= 0x78;
                        if ((memory[0xff41] & 8) > 0) {
                            memory[0xff0f] |= 2;
                        }
                        lcdStage = 114;
                        continue;
                    }
                    // Third threshold (114) ends the line and advances lineCounter.
                    if (++lineCounter == 144) {
                        // Bit 7 of 0xFF40 makes the byte negative. Only then are the
                        // vertical-blank requests raised: bit 1 if 0xFF41 bit 4 is set, and always
                        // bit 0, along with setting 0xFF41 bit 0.
                        if (memory[0xff40] < 0) {
                            if ((memory[0xff41] & 0x10) > 0) {
                                memory[0xff0f] |= 2;
                            }
                            memory[0xff41] |= 1;
                            memory[0xff0f] |= 1;
                        }
                        isVBlank = 1;
                        if (!gameActive) {
                            break;
                        }
                    } else if (lineCounter == 154) {
                        isVBlank = 0;
                        lineCounter = 0;
                        // frameSkip counts 1 through 7. At 7 the canvas area is repainted and the
                        // count restarts at 0, and the frame that follows is the only one whose
                        // lines are drawn.
                        if (++frameSkip >= 7) {
                            // A key that pauses in vertical blank has cleared directDraw for its
                            // menu, so it is raised again only while the game runs.
                            if (gameActive) {
                                directDraw = true;
                            }
                            // repaint queues the 160 × 188 area at offsetX and y 20, and
                            // serviceRepaints waits until that paint has run before emulation
                            // continues.
                            repaint(offsetX, 20, 160, 188);
                            serviceRepaints();
                            frameSkip = 0;
                            // Palettes are checked only on these repaint frames and only while bit
                            // 7 of 0xFF40 is set.
                            if (memory[0xff40] < 0) {
                                if (spritePaletteByte0 != memory[0xff48]) {
                                    // Each 2-bit field, lowest first, picks a basePalette entry
                                    // for shades 0–3; for example, 0xE4 yields entries 0, 1, 2 and
                                    // 3. The byte stays signed, but the shifts only bring sign
                                    // bits into positions above the ones read.
                                    byte bits = memory[0xff48];
                                    for (int shade = 0; shade < 4; shade++) {
                                        spritePalettes[0][shade] = basePalette[bits & 3];
                                        bits >>>= 2;
                                    }
                                    spritePaletteByte0 = memory[0xff48];
                                }
                                if (spritePaletteByte1 != memory[0xff49]) {
                                    // Same field split for row 1, taken from 0xFF49.
                                    byte bits = memory[0xff49];
                                    for (int shade = 0; shade < 4; shade++) {
                                        spritePalettes[1][shade] = basePalette[bits & 3];
                                        bits >>>= 2;
                                    }
                                    spritePaletteByte1 = memory[0xff49];
                                }
                                // Both cached row markers are reset to −1 on every such frame,
                                // even when no palette changed.
                                windowStripRow = -1;
                                bgStripRow = -1;
                            }
                        }
                    }
                    // On visible lines, request bit 1 is raised if 0xFF41 bit 5 is set, and 0xFF41
                    // bit 1 is set.
                    if (isVBlank == 0) {
                        if ((memory[0xff41] & 0x20) > 0) {
                            memory[0xff0f] |= 2;
                        }
                        memory[0xff41] |= 2;
                        if (frameSkip == 0) {
                            // Called with the line number just entered, only during the single
                            // frame drawn out of every seven.
                            renderLine(lineCounter);
                        }
                    }
                    // When 0xFF45 equals the new line, 0xFF41 bit 2 is set, and request bit 1 is
                    // raised if 0xFF41 bit 6 is set. The bit lasts until the next second-stage
                    // mask clears it.
                    if ((memory[0xff45] & 0xff) == lineCounter) {
                        memory[0xff41] |= 4;
                        if ((memory[0xff41] & 0x40) > 0) {
                            memory[0xff0f] |= 2;
                        }
                    }
                    // Publishes the line number at 0xFF44; a program store there resets it to 0
                    // until the next line end.
                    memory[0xff44] = (byte) lineCounter;
                    // The timer advances by this line's cycle total, except while halted.
                    if (halted == 0) {
                        advanceTimer(clockCycles);
                    }
                    // The next line starts at 6 cycles rather than 0, and any cycles beyond the
                    // threshold are dropped.
                    clockCycles = 6;
                    lcdStage = 21;
                }
            }
        }
        // Reached only when the outer loop ends because running was false at its test.
        threadAlive = false;
    }

    // Advances the DIV and TIMA registers by the given number of cycles.
    static private void advanceTimer(int cycles)
    {
        // Bit 2 of the control byte enables the counter, and its low two bits pick the rate
        // through timerShifts.
        byte timerControl = memory[0xff07];

        if ((timerControl & 4) > 0)
        {
            int clockSelect = timerControl & 3;
            // Cycles accumulate in timerCycles and only whole ticks move into the counter, with the
            // remainder kept for the next call; e.g. shift 4, timerCycles 0 and 40 cycles give 2
            // ticks and leave 8.
            timerCycles += cycles;
            int shift = timerShifts[clockSelect];
            int counter = (memory[0xff05] & 0xff) + (timerCycles >>> shift);
            timerCycles &= (1<<shift)-1;
            // On overflow the counter reloads from 0xff06 plus the amount it went past 255, and
            // bit 2 of 0xff0f requests the timer interrupt; e.g. 254 plus 2 ticks gives 256, so
            // the counter becomes the reload value.
            if (counter > 255)
            {
                memory[0xff05] = (byte)(memory[0xff06] + counter - 256);
                memory[0xff0f] |= 4;
            }
            else memory[0xff05] = (byte)counter;
        }
        // The divider byte at 0xff04 rises once per 64 cycles; e.g. 100 cycles add 1 and carry 36
        // over. Its byte addition wraps from 255 to 0.
        dividerCycles += cycles;
        memory[0xff04] += (dividerCycles>>>6);
        dividerCycles = dividerCycles&0x3f;
    }

    // Renders one LCD line: background, window, then sprites.
    static private void renderLine(int line)
    {
        // Bit 7 clear means the display is off, and the line in frameBuffer is left as it was.
        int lcdc = (memory[0xff40] & 255);
        if (lcdc < 128) return;
        if ((lcdc & 1) > 0)
        {
            int scrollX = (memory[0xff43]&255);
            // The background line is the scroll Y byte plus the current line, wrapped to the
            // 256-line map.
            int bgLine = (memory[0xff42]&255)+line;
            if (bgLine >= 0x100) bgLine -= 0x100;

            int tileRow = bgLine >>> 3;
            // bgStrip holds one 8-pixel-high strip of 21 decoded tiles (168 pixels wide), so it
            // is refilled only when the line reaches another tile row. Twenty-one tiles cover 160
            // pixels plus up to 7 pixels of fine scroll.
            if (tileRow != bgStripRow)
            {
                int mapBase = ((lcdc & 8) == 0 ? 0x9800 : 0x9c00);
                bgStripRow = tileRow;
                // With bit 4 clear, tile numbers 0-127 become 256-383, the upper part of the
                // 384-entry tile cache, so signed map numbering lands on distinct cache entries.
                int signedTiles = ((lcdc & 16) == 0 ? 1 : 0);

                int rowEnd = tileRow * 32;
                int mapIndex = rowEnd + (scrollX >>> 3);
                rowEnd += 32;
                for (int column = 0; column < 21; column++)
                {
                    int tile = memory[mapBase+(mapIndex++)] & 0xff;
                    if ((signedTiles > 0) && (tile < 128)) tile += 0x100;

                    decodeTile(tile);
                    int tileOffset = tile << 6;
                    int dest = column << 3;

                    for (int row = 0; row < 8; row++)
                    {
                        System.arraycopy(tileColors, tileOffset + row*8, bgStrip, dest, 8);
                        dest += 160 + 8;
                    }

                    // Map rows are 32 tiles wide and wrap horizontally; e.g. scroll X 200 starts
                    // at column 25 and after 7 tiles jumps back to column 0 of the same row.
                    if (mapIndex == rowEnd) mapIndex -= 0x20;
                }
            }

            // Copies 160 pixels from the strip, skipping the fine X scroll and picking the pixel
            // row within the tile.
            System.arraycopy(bgStrip, ((scrollX & 7) + (bgLine & 7)*168), frameBuffer, line*160, 160);
        }
        if ((lcdc & 0x20) > 0)
        {
            // The window's X register is offset by 7, so a value of 7 puts the window at the left
            // edge; its Y register gives the first line it covers.
            int windowX = (memory[0xff4b]&255)-7;
            int windowLine = line-(memory[0xff4a]&255);

            if ((windowLine >= 0) && (windowX < 160))
            {
                int tileRow = windowLine >>> 3;
                // Uses the same strip caching as the background, but into windowStrip, with map
                // select bit 6 and always starting at map column 0.
                if (tileRow != windowStripRow)
                {
                    int mapBase = ((lcdc & 64) == 0 ? 0x9800 : 0x9c00);
                    windowStripRow = tileRow;
                    int signedTiles = ((lcdc & 16) == 0 ? 1 : 0);

                    int rowEnd = tileRow * 32;
                    int mapIndex = rowEnd;
                    rowEnd += 32;
                    for (int column = 0; column < 21; column++)
                    {
                        int tile = memory[mapBase+(mapIndex++)] & 0xff;
                        if ((signedTiles > 0) && (tile < 128)) tile += 0x100;

                        decodeTile(tile);
                        int tileOffset = tile << 6;
                        int dest = column << 3;

                        for (int row = 0; row < 8; row++)
                        {
                            System.arraycopy(tileColors, tileOffset + row*8, windowStrip, dest, 8);
                            dest += 168;
                        }

                        if (mapIndex == rowEnd) mapIndex -= 0x20;
                    }
                }

                // A window left of the screen edge drops its first -windowX pixels; otherwise it
                // overwrites frameBuffer from windowX to the end of the line, e.g. windowX 100
                // copies 60 pixels.
                if (windowX < 0)
                {
                    System.arraycopy(windowStrip, (windowLine&7)*168-windowX, frameBuffer, line*160, 160);
                }
                else System.arraycopy(windowStrip, (windowLine&7)*168, frameBuffer, line*160+windowX, 160-windowX);
            }
        }
        if ((lcdc & 0x2) > 0)
        {
            // Sprites are drawn in table order after the background and window, so a later entry
            // overwrites an earlier one where both are opaque.
            for (int sprite = 0; sprite < 40; sprite++)
            {
                int oam = 0xfe00 + sprite * 4;                       // OAM entry
                int spriteY = memory[oam] & 0xff;
                if ((spriteY >= line) && (spriteY < line+16))
                {
                    int spriteX = memory[oam + 1] & 0xff;
                    // X values of 0, or 168 and above, fall fully off screen once drawSprite
                    // removes the 8-pixel offset.
                    if ((spriteX > 0) && (spriteX < 0xa8))
                    {
                        byte flags = memory[oam + 3];
                        int yFlip = ((flags & 0x40) > 0 ? 1 : 0);   // Bit 6 of flags: Y-flip
                        int tile = memory[oam + 2] & 0xff;

                        // In 8x16 mode the even tile is the top half and the odd tile the bottom
                        // half; a Y flip swaps them. E.g. tile 0x25 draws 0x24 at Y and 0x25 at
                        // Y+8 when unflipped, and the reverse when flipped.
                        if ((lcdc & 4) > 0)                         // 8x16 sprites
                        {
                            if (yFlip != 0)
                            {
                                drawSprite(tile|1,spriteX,spriteY,flags);
                                drawSprite(tile&0xfe,spriteX,spriteY+8,flags);
                            }
                            else
                            {
                                drawSprite(tile|1,spriteX,spriteY+8,flags);
                                drawSprite(tile&0xfe,spriteX,spriteY,flags);
                            }
                        }
                        else
                        {
                            drawSprite(tile,spriteX,spriteY,flags);
                        }
                    }
                }
            }
        }
    }

    // Draws the row of an 8x8 sprite tile that falls on the current LY line.
    static private void drawSprite(int tile, int spriteX, int spriteY, int flags)
    {
        // Bit 4 picks one of the two spritePalettes, and bits 5 and 6 flip X and Y. Bit 7,
        // which makes the sign-extended byte negative, puts the sprite behind the background.
        int palette = flags >>> 4 & 1;
        int xFlip = ((flags & 0x20) > 0 ? 1 : 0);
        int yFlip = ((flags & 0x40) > 0 ? 1 : 0);
        int behind = (flags < 0 ? 1 : 0); // Priority Check
        // Tile data start at 0x8000 with 16 bytes per tile, two per row; the stored X and Y carry
        // offsets of 8 and 16.
        int address = 32768 + tile * 16;
        spriteY -= 16;
        spriteX -= 8;
        int row = 0;
        // Walks the tile's rows until it finds the one whose screen line equals the LY byte at
        // 0xff44, advancing the data address two bytes per skipped row. It draws only that row and
        // stops; if no row matches, nothing is drawn.
        while (row < 8)
        {
            int line = spriteY + (yFlip != 0 ? 7 - row : row);
            if (line != (memory[0xff44]&255))
            {
                address += 2;
                row++;
                continue;
            }
            int low = memory[address];
            int high = memory[address + 1];
            int lineStart = line * 160;
            // Bits are read from the least significant end while x counts down from the rightmost
            // pixel, so bit 0 lands at spriteX+7 unless the sprite is X-flipped.
            for (int bit = 7; bit >= 0; bit--)
            {
                int x = spriteX + (xFlip != 0 ? 7 - bit : bit);
                // Colour index 0 is transparent, and a behind-background sprite only covers pixels
                // that still hold background shade 0.
                if ((x >= 0) && (x < 160) && (behind == 0 || frameBuffer[lineStart+x] == bgPalette[0]) && ((low&1)==1 || (high&1)==1))
                {
                    frameBuffer[lineStart+x] = spritePalettes[palette][(low&1) + ((high&1)<<1)];
                }
                low >>>= 1;
                high >>>= 1;
            }
            break;
        }
    }

    // Converts a tile's 2-bit pixels to colours, refreshing the palette when BGP changed.
    static private void decodeTile(int tile)
    {
        int low = 0;
        int high = 0;
        // The palette byte holds four 2-bit fields, one per shade index starting from the low
        // bits, and each field chooses a basePalette entry; e.g. 0xE4 maps index 0 to basePalette[0]
        // (white) and index 3 to basePalette[3] (black).
        if (bgPaletteByte != memory[0xff47])
        {
            bgPaletteByte = low = memory[0xff47];
            for (int shade = 0; shade < 4; shade++)
            {
                bgPalette[shade] = basePalette[low&3];
                low >>>= 2;
            }
        }

        // tilePaletteBytes remembers which palette byte each tile was last decoded with, so a
        // palette change marks the tile for re-decoding the next time it is drawn.
        if (tilePaletteBytes[tile] != bgPaletteByte)
        {
            tilePaletteBytes[tile] = memory[0xff47];
            tileDirty[tile] = true;
        }

        if (tileDirty[tile])
        {
            // Reads 16 bytes from 0x8000 plus tile*16 and writes 64 colours at tile*64 in
            // tileColors. For each pixel, the high bit of the row's first byte gives bit 0 of the
            // colour index and the second byte's gives bit 1; both bytes then shift left for the
            // next pixel.
            int src = (1<<0xf) + (tile<<4);
            int dest = (tile<<6);
            for (int pixel=0; pixel<0x40; pixel++)
            {
                if ((pixel&7) == 0)
                {
                    low = memory[src];
                    high = memory[src + 1];
                    src += 2;
                }
                tileColors[dest+pixel] = bgPalette[((low&128) >>> 7) + ((high&128) >>> 6)];
                low <<= 1;
                high <<= 1;
            }
            tileDirty[tile] = false;
        }
    }

    private void releaseBuffers()
    {
        // Drops every render buffer; allocateBuffers must run again before renderLine or
        // decodeTile.
        bgPalette = null;
        spritePalettes = null;
        basePalette = null;
        tileColors = null;
        frameBuffer = null;
        bgStrip = null;
        windowStrip = null;
        tileDirty = null;
        tilePaletteBytes = null;
    }

    private void allocateBuffers()
    {
        // basePalette runs from white to black: (3-i)*85 gives 255, 170, 85 and 0 per channel, and
        // multiplying by 0x10101 copies that value into red, green and blue, e.g. i=1 gives
        // 0xaaaaaa.
        bgPalette = new int[4];
        spritePalettes = new int[2][4];
        basePalette = new int[4];
        for (int i=0; i<4; i++)
        {
            basePalette[i] = (3-i)*85*0x10101;
        }

        // tileColors holds 64 pixels for each of 384 tiles, frameBuffer is 160x144, and the two
        // strips are 168x8.
        tileColors = new int[0x6000];
        frameBuffer = new int[0x5a00];
        bgStrip = new int[0x540];
        windowStrip = new int[0x540];
        tileDirty = new boolean[0x180];
        tilePaletteBytes = new byte[0x180];

        for (int i=0; i< 0x180; i++)
        {
            tileDirty[i] = false;
            tilePaletteBytes[i] = 0x0;
        }
    }

    private void drawGameScreen(Graphics g)
	{
        // Builds the title from header bytes 0x134 to 0x143, stopping at the first zero byte.
        name = "";
        for (int i=0x134; i<=0x143&&memory[i]!=0; i++) name += (char)memory[i];
        g.setColor(0x323232);
        g.fillRect(0,0,176,208);
        g.setColor(0xffffff);
        g.drawString(name,10,2,Graphics.LEFT|Graphics.TOP);
        g.setColor(0x666666);
        // The bottom 40 rows form a gradient: each line uses the colour set in the previous pass,
        // starting at 0x666666 and darkening by 0x020202 per line.
        for (int y=0; y<40; y++) {
            g.drawLine(0,168+y,176,168+y);
            g.setColor(0x666666-y*0x020202);
        }
        g.drawImage(iconLeft,0,190,Graphics.LEFT|Graphics.TOP);
        g.drawImage(iconRight,136,190,Graphics.LEFT|Graphics.TOP);
        g.setColor(0x7f7f7f);
        g.drawString("www.games.example",88,188,Graphics.HCENTER|Graphics.BOTTOM);
        // Leaves the clip set on the game area, so later drawing through this Graphics is limited
        // to it.
        g.setClip(offsetX,21,160,188);
	}

    private void drawMainFrame(Graphics g)
    {
        try
		{
			// Loading failures are ignored, and the three images are loaded again on every call.
			logoImage = Image.createImage("/b");
			iconLeft = Image.createImage("/m1");
			iconRight = Image.createImage("/m2");
		} catch (IOException e)
		{
		}
        int     h = 104;
        g.setColor(0x323232);
        g.fillRect(0,0,176,208);
        g.setColor(0xffffff);
        g.fillRoundRect(10,5,156,198,20,20);
        g.setColor(0xcccccc);
        g.fillRect(20,15,136,h+10);
        g.drawArc(20,30+h,50,50,0,360);
        g.fillRect(24,48+h,43,14);
        g.fillRect(38,34+h,14,43);
        g.fillArc(131,45+h,20,20,0,360);
        g.fillArc(106,45+h,20,20,0,360);
        g.fillArc(77,178,10,10,0,360);
        g.fillArc(97,178,10,10,0,360);
        g.drawImage(logoImage,((176-logoImage.getWidth())/2),28,Graphics.LEFT|Graphics.TOP);
    }

    private void drawLoadingProgress(int step, Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        int h = 104;
        g.setColor(0x000000);
        g.drawString("正在加载游戏...",22,h-18,Graphics.LEFT|Graphics.TOP);
		g.drawRect(25,h,126,15);
        if (step > 0) for (int i=0; i<5; i++)
        {
            g.setColor(Math.abs(i-2)*0x666666);
            // Bar width is step out of loadTotal, scaled to 121 pixels; e.g. step 5 of 10 gives 60.
            // The five 2-pixel strips shade darker toward the middle (i=2 gives black). step is
            // progress, which grows on each paint in state 0.
            g.fillRect(27,h+3+i*2,step*121/loadTotal,2);
        }
    }

    private void drawHintFrame(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(offsetX,20,160,144);
        g.drawImage(logoImage,((176-logoImage.getWidth())/2),40,Graphics.LEFT|Graphics.TOP);
        g.setColor(0x999999);
        g.drawString("请用方向和确定键操作",offsetX+10,118,Graphics.LEFT|Graphics.TOP);
		g.setColor(0x000000);
        g.fillRect(offsetX,146,160,18);
    }

    private void drawTabBar(Graphics g)
    {
        // Highlights the tab numbered by bits 4-7 of menuCursor.
        int tab = (menuCursor&0xf0)>>>4;
        if (tab == 1) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("存档",offsetX+5,149,Graphics.LEFT|Graphics.TOP);
        if (tab == 2) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("读档",offsetX+40,149,Graphics.LEFT|Graphics.TOP);
        if (tab == 3) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("键盘",offsetX+75,149,Graphics.LEFT|Graphics.TOP);
        if (tab == 4) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("关于",offsetX+110,149,Graphics.LEFT|Graphics.TOP);
    }

    private void drawExitConfirm(Graphics g)
    {
        // The left choice is highlighted when menuCursor is 0 and the right when it is 1.
        if (menuCursor == 0) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("是",offsetX+5,149,Graphics.LEFT|Graphics.TOP);
        g.setColor(0x7f7f7f);
        g.drawString("退出游戏？",offsetX+46,149,Graphics.LEFT|Graphics.TOP);
        if (menuCursor == 1) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("否",offsetX+135,149,Graphics.LEFT|Graphics.TOP);
    }

    private void drawAboutScreen(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(offsetX,20,160,126);
        g.setColor(0x000000);
        g.drawString("MGB",offsetX+5,20,Graphics.LEFT|Graphics.TOP);
        g.drawString("版本：" +Version.parts[0] + "." +Version.parts[1] + "." +Version.parts[2] + "." +Version.parts[3] ,offsetX+5,40,Graphics.LEFT|Graphics.TOP);
        g.drawString("更多游戏下载请到",offsetX+5,60,Graphics.LEFT|Graphics.TOP);
        g.drawString("www.games.example",offsetX+5,80,Graphics.LEFT|Graphics.TOP);
        g.drawString("MGB 让你在JAVA手机上",offsetX+5,100,Graphics.LEFT|Graphics.TOP);
        g.drawString("享受专业级的GB游戏！",offsetX+5,120,Graphics.LEFT|Graphics.TOP);
    }

    private void drawKeyHelp(Graphics g)
    {
        int textX = 35;
        int h = 22;
        g.setColor(0xffffff);
        g.fillRect(offsetX,20,160,126);
        g.setColor(0x7f7f7f);
        g.drawString("方向键 = 方向键",textX+offsetX,10+h,Graphics.LEFT|Graphics.TOP);
        g.drawString("NUM5 = A",textX+offsetX,30+h,Graphics.LEFT|Graphics.TOP);
        g.drawString("NUM7 = B",textX+offsetX,50+h,Graphics.LEFT|Graphics.TOP);
        g.drawString("NUM0 = SELECT",textX+offsetX,70+h,Graphics.LEFT|Graphics.TOP);
        g.drawString("# = START",textX+offsetX,90+h,Graphics.LEFT|Graphics.TOP);
    }

    private void drawSaveSlots(Graphics g, int selected)
    {
        g.setColor(0xffffff);
        g.fillRect(offsetX,20,160,126);
        g.setColor(0x000000);
        // A black bar sits under the selected row, and that row's text turns white.
        g.fillRect(offsetX+5,25+selected*22,150,20);
        for (int i=0; i<3; i++)
        {
            if (i == selected) g.setColor(0xffffff);
            else g.setColor(0x999999);
            // Labels cleared to "" are filled lazily from loadSlot(i, true) on the next
            // paint; a label that stays empty shows the slot number with the empty marker.
            if (labels[i] == "") labels[i] = loadSlot(i,true);
            if (labels[i] == "") g.drawString("纪 录 " + (i+1) + " (无)",offsetX+10,24+i*22,Graphics.LEFT|Graphics.TOP);
            else {
                g.drawString(labels[i],offsetX+10,24+i*22,Graphics.LEFT|Graphics.TOP);
            }
        }
    }

	public void paint(Graphics g)
	{
        // During play the frame buffer is drawn straight as 24-bit RGB ints, 160 per row, at the
        // game area's origin.
        if (directDraw) DirectUtils.getDirectGraphics(g).drawPixels(frameBuffer,false,0,160,offsetX,20,160,144,0,DirectGraphics.TYPE_INT_888_RGB);
        else
        switch(screenMode)
        {
            case 0:
            {
                // Each loading paint advances progress, so the bar grows with every repaint.
                drawLoadingProgress(progress++, g);
            }
            break;

            case 1:
            {
                drawMainFrame(g);
            }
            break;

            case 2:
            {
                drawGameScreen(g);
            }
            break;

            case 3:
            {
                drawHintFrame(g);
                drawExitConfirm(g);
            }
            break;

            case 4:
            {
                drawHintFrame(g);
                drawTabBar(g);
            }
            break;

            case 5:
			{
                drawSaveSlots(g, menuItem);
            }
            break;

            // States 6 and 8 redraw only the bottom prompt bar, and states 7 and 9 repeat state 4;
            // state 12 and any other value draw nothing.
            case 6:
            {
                drawExitConfirm(g);
            }
            break;

            case 7:
            {
                drawHintFrame(g);
                drawTabBar(g);
            }
            break;

            case 8:
            {
                drawExitConfirm(g);
            }
            break;

            case 9:
            {
                drawHintFrame(g);
                drawTabBar(g);
            }
            break;

            case 10:
            {
                drawKeyHelp(g);
            }
            break;

            case 11:
            {
                drawAboutScreen(g);
            }
            break;

            default:
            break;
        }
    }

    public void keyPressed(int keyCode)
	{
        // Keys are ignored entirely until acceptKeys is set.
        if (!acceptKeys) return;
        if (gameActive)
        {
            // Every key pressed during play clears directDraw, so paint falls through to the
            // screenMode screen until directDraw is set again.
            directDraw = false;
            switch(keyCode)
            {
                case KEY_SOFTKEY2:
                {
                    pause();
                    // Opens the exit prompt with the right-hand choice preselected.
                    menuCursor = 1;
                    screenMode = 3;
                    repaint();
                    serviceRepaints();
                }
                break;

                case KEY_SOFTKEY1:
                {
                    pause();
                    // Opens the tab menu on tab 1 with both slot lists closed. Clearing labels
                    // makes the slot list re-read them, and elapsedMillis records the time elapsed
                    // since startTime.
                    menuCursor = 0x10;
                    labels[0] = "";
                    labels[1] = "";
                    labels[2] = "";
                    screenMode = 4;
                    repaint();
                    serviceRepaints();
                    elapsedMillis = System.currentTimeMillis()-startTime;
                }
                break;

                // Each key sets its joypad bit and requests the joypad interrupt.
                case KEY_RIGHT_ARROW:  directionKeys |= 1;  memory[0xff0f] |= 0x10;     break;
                case KEY_LEFT_ARROW:   directionKeys |= 2;  memory[0xff0f] |= 0x10;     break;
                case KEY_DOWN_ARROW:   directionKeys |= 8;  memory[0xff0f] |= 0x10;     break;
                case KEY_UP_ARROW:     directionKeys |= 4;  memory[0xff0f] |= 0x10;     break;
                case KEY_POUND:        buttonKeys |= 8;     memory[0xff0f] |= 0x10;     break;
                case KEY_NUM0:         buttonKeys |= 4;     memory[0xff0f] |= 0x10;     break;
                case KEY_NUM5:         buttonKeys |= 1;     memory[0xff0f] |= 0x10;     break;
                case KEY_NUM7:         buttonKeys |= 2;     memory[0xff0f] |= 0x10;     break;
                default: break;
            }
        }
        else switch(keyCode)
        {
            // Outside play, either soft key resumes through start().
            case KEY_SOFTKEY2: case KEY_SOFTKEY1:
            {
                start();
            } break;
            case KEY_SOFTKEY3:
            {
                switch (menuCursor)
                {
                    // menuCursor 0 confirms the exit, with screenMode 12 making the repaint draw
                    // nothing before quitting; menuCursor 1 resumes.
                    case 0:
                    {
                        screenMode = 12;
                        repaint();
                        MGBMIDlet.quit();
                    } break;

                    case 1: start();
                    break;

                    default:
                    {
                        int action = (menuCursor&0xf0)>>>4;
                        if (action == 1)
                        {
                            // The first press on the save tab opens the slot list with cursor 1 on
                            // row 0; a second press saves into the slot under the cursor and shows
                            // its new label.
                            int slot = (menuCursor&0xf00)>>>8;
                            if (slot == 0)
                            {
                                menuCursor |= 0x100;
                                screenMode = 5;
                                menuItem = 0;
                                repaint();
                                serviceRepaints();
                            }
                            else
                            {
                                labels[slot-1] = saveSlot(slot-1);
                                screenMode = 5;
                                menuItem = slot-1;
                                repaint();
                                serviceRepaints();
                            }
                        } else if (action == 2)
                        {
                            // The load tab works the same way through bits 12-15, but the second
                            // press reads the chosen slot and resumes.
                            int slot = (menuCursor&0xf000)>>>12;
                            if (slot == 0)
                            {
                                menuCursor |= 0x1000;
                                screenMode = 5;
                                menuItem = 0;
                                repaint();
                                serviceRepaints();
                            }
                            else
                            {
                                loadSlot(slot-1,false);
                                start();
                            }
                        } else if (action == 3)
                        {
                            screenMode = 10;
                            repaint();
                            serviceRepaints();
                        } else if (action == 4)
                        {
							screenMode = 11;
							repaint();
                            serviceRepaints();
                        }
                    }
                }
            } break;
            case KEY_RIGHT_ARROW:
            {
                // Right moves the exit prompt from the left choice to the right, or moves to the
                // next tab up to tab 4. Masking with 0xff first closes any open slot list, e.g.
                // 0x120 becomes 0x30.
                if (menuCursor == 0)
                {
                    menuCursor = 1;
                    screenMode = 8;
                    repaint();
                    serviceRepaints();
                }
                else if ((menuCursor > 1) && ((menuCursor&0xf0)<0x40))
                {
                    menuCursor &= 0xff;
                    menuCursor += 0x10;
                    screenMode = 9;
                    repaint();
                    serviceRepaints();
                }
            } break;
            case KEY_LEFT_ARROW:
            {
                // Left mirrors right: it returns to the left exit choice, or moves to the previous
                // tab down to tab 1, closing any slot list.
                if (menuCursor == 1)
                {
                    screenMode = 6;
                    menuCursor = 0;
                    repaint();
                    serviceRepaints();
                }
                else if ((menuCursor&0xf0)>0x10)
                {
                    menuCursor &= 0xff;
                    menuCursor -= 0x10;
                    screenMode = 7;
                    repaint();
                    serviceRepaints();
                }
            } break;
            case KEY_DOWN_ARROW:
            {
                // Down moves an open save-list cursor (or else the load-list cursor) from 1 or 2
                // to the next slot, highlighting row new cursor minus 1; e.g. cursor 1 highlights
                // row 1 and becomes 2. The repaint reads only menuItem, so menuCursor can be
                // updated after it.
                int cursor = (menuCursor&0xf00)>>>8;
                if ((cursor > 0) && (cursor < 3))
                {
                    screenMode = 5;
                    menuItem = cursor;
                    repaint();
                    serviceRepaints();
                    menuCursor += 0x100;
                } else {
                    cursor = (menuCursor&0xf000)>>>12;
                    if ((cursor > 0) && (cursor < 3))
                    {
                        screenMode = 5;
                        menuItem = cursor;
                        repaint();
                        serviceRepaints();
                        menuCursor += 0x1000;
                    }
                }
            } break;
            case KEY_UP_ARROW:
            {
                // Up moves the cursor from 2 or 3 back one slot, highlighting row new cursor minus
                // 1; e.g. cursor 3 highlights row 1 and becomes 2.
                int cursor = (menuCursor & 0xf00)>>>8;
                if (cursor > 1)
                {
                    screenMode = 5;
                    menuItem = cursor-2;
                    repaint();
                    serviceRepaints();
                    menuCursor -= 0x100;
                } else {
                    cursor = (menuCursor & 0xf000)>>>12;
                    if (cursor > 1)
                    {
                        screenMode = 5;
                        menuItem = cursor-2;
                        repaint();
                        serviceRepaints();
                        menuCursor -= 0x1000;
                    }
                }
            }
            break;
            default: break;
        }
    }

    public void keyReleased(int key)
    {
        // Releases are ignored unless trackKeyRelease is set; each released key clears the bit its
        // press set and again requests the joypad interrupt.
        if (!trackKeyRelease) return;
        switch(key) {
            case KEY_RIGHT_ARROW:  directionKeys &= 0xe;  memory[0xff0f] |= 0x10;     break;
            case KEY_LEFT_ARROW:   directionKeys &= 0xd;  memory[0xff0f] |= 0x10;     break;
            case KEY_DOWN_ARROW:   directionKeys &= 7;    memory[0xff0f] |= 0x10;     break;
            case KEY_UP_ARROW:     directionKeys &= 0xb;  memory[0xff0f] |= 0x10;     break;
            case KEY_POUND:        buttonKeys &= 7;       memory[0xff0f] |= 0x10;     break;
            case KEY_NUM0:         buttonKeys &= 0xb;     memory[0xff0f] |= 0x10;     break;
            case KEY_NUM5:         buttonKeys &= 0xe;     memory[0xff0f] |= 0x10;     break;
            case KEY_NUM7:         buttonKeys &= 0xd;     memory[0xff0f] |= 0x10;     break;
            default: break;
        }
    }
}
