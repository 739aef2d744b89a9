/*
 * Builds MGB's demo cartridge and packs it the way EmulatorCanvas.loadRom reads it.
 *
 *   java cartridge/MakeCartridge.java
 *
 * writes cartridge/demo.gb (the 32 KiB Game Boy image) and src/main/resources/r, /0 .. /9 (the
 * packed cartridge that goes into the MIDlet jar). Run it from the project's folder.
 *
 * The program below is written for this project. Each line gives the instruction as an assembler
 * would write it, then its bytes. What it does:
 *  - a background of grey squares (tiles 0 and 1 in a checkerboard), a window bar across the
 *    bottom (tile 3) and one sprite, a black ball (tile 2);
 *  - once a frame, signalled by the vertical-blank interrupt, it reads the joypad as the hardware
 *    works: writing 0x20 to 0xFF00 selects the arrows, 0x10 the buttons, and a pressed key reads 0;
 *  - the arrows move the ball one pixel every 32nd frame while held; A (held) inverts the
 *    background palette;
 *  - the vertical-blank interrupt counts frames and the timer interrupt counts ticks; the window
 *    bar slides to the right with the ticks.
 * All state lives in work RAM from 0xC000 on, so a save slot (the upper 32 KiB) holds it.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakeCartridge {
    static final int SIZE = 0x8000;
    // Work RAM variables: the ball's sprite X and Y, timer ticks (16 bits), the frame flag and count.
    static final int POS_X = 0xC000, POS_Y = 0xC001, TICKS = 0xC002, VBLANK = 0xC003, FRAMES = 0xC004,
            TICKS_HIGH = 0xC005;

    static byte[] rom = new byte[SIZE];
    static int pc;
    static Map<String, Integer> labels = new HashMap<>();
    static List<Object[]> fixups = new ArrayList<>();

    // One instruction: its assembler text (for the reader) and its bytes.
    static void op(String text, int... bytes) {
        for (int b : bytes) rom[pc++] = (byte) b;
    }

    // A relative jump to a label: opcode, then the signed distance from the next instruction.
    static void jr(String text, int opcode, String target) {
        rom[pc++] = (byte) opcode;
        fixups.add(new Object[] {pc, target, "rel"});
        pc++;
    }

    // An instruction whose last two bytes are a label's address, low byte first.
    static void abs(String text, int opcode, String target) {
        rom[pc++] = (byte) opcode;
        fixups.add(new Object[] {pc, target, "abs"});
        pc += 2;
    }

    static void label(String name) {
        labels.put(name, pc);
    }

    static int lo(int word) { return word & 0xff; }
    static int hi(int word) { return word >>> 8; }

    static void program() {
        // Interrupt vectors: vertical blank at 0x40, timer at 0x50.
        pc = 0x40;
        abs("jp vblank_isr", 0xC3, "vblank_isr");
        pc = 0x50;
        abs("jp timer_isr", 0xC3, "timer_isr");

        // Program entry.
        pc = 0x100;
        op("nop", 0x00);
        abs("jp start", 0xC3, "start");

        // Header: title, cartridge type 0 (ROM only), size 0 (32 KiB); checksums come later.
        byte[] title = "MGB DEMO".getBytes();
        System.arraycopy(title, 0, rom, 0x134, title.length);

        pc = 0x150;
        label("start");
        op("di", 0xF3);
        op("ld sp,0xfffe", 0x31, 0xFE, 0xFF);

        // Copy the four tiles to 0x8000.
        abs("ld hl,tiles", 0x21, "tiles");
        op("ld de,0x8000", 0x11, 0x00, 0x80);
        op("ld b,64", 0x06, 64);
        label("copy_tiles");
        op("ld a,(hl+)", 0x2A);
        op("ld (de),a", 0x12);
        op("inc de", 0x13);
        op("dec b", 0x05);
        jr("jr nz,copy_tiles", 0x20, "copy_tiles");

        // Background map 0x9800: tile (x xor y) and 1 at column x, row y, a checkerboard.
        op("ld hl,0x9800", 0x21, 0x00, 0x98);
        op("ld d,0", 0x16, 0);
        label("map_row");
        op("ld e,0", 0x1E, 0);
        label("map_column");
        op("ld a,d", 0x7A);
        op("xor e", 0xAB);
        op("and 1", 0xE6, 1);
        op("ld (hl+),a", 0x22);
        op("inc e", 0x1C);
        op("ld a,e", 0x7B);
        op("cp 32", 0xFE, 32);
        jr("jr nz,map_column", 0x20, "map_column");
        op("inc d", 0x14);
        op("ld a,d", 0x7A);
        op("cp 32", 0xFE, 32);
        jr("jr nz,map_row", 0x20, "map_row");

        // Window map 0x9c00: its first two rows are tile 3.
        op("ld hl,0x9c00", 0x21, 0x00, 0x9C);
        op("ld b,64", 0x06, 64);
        op("ld a,3", 0x3E, 3);
        label("window_fill");
        op("ld (hl+),a", 0x22);
        op("dec b", 0x05);
        jr("jr nz,window_fill", 0x20, "window_fill");

        // The ball starts near the middle of the screen (sprite coordinates are offset by 8, 16).
        op("ld a,84", 0x3E, 84);
        op("ld (pos_x),a", 0xEA, lo(POS_X), hi(POS_X));
        op("ld a,80", 0x3E, 80);
        op("ld (pos_y),a", 0xEA, lo(POS_Y), hi(POS_Y));
        op("xor a", 0xAF);
        op("ld (ticks),a", 0xEA, lo(TICKS), hi(TICKS));
        op("ld (ticks_high),a", 0xEA, lo(TICKS_HIGH), hi(TICKS_HIGH));
        op("ld (vblank),a", 0xEA, lo(VBLANK), hi(VBLANK));
        op("ld (frames),a", 0xEA, lo(FRAMES), hi(FRAMES));

        // Palettes: shades 0-3 from white to black for the background and sprite palette 0.
        op("ld a,0xe4", 0x3E, 0xE4);
        op("ldh (0x47),a", 0xE0, 0x47);
        op("ldh (0x48),a", 0xE0, 0x48);
        // Window from line 128 at the left edge.
        op("ld a,128", 0x3E, 128);
        op("ldh (0x4a),a", 0xE0, 0x4A);
        op("ld a,7", 0x3E, 7);
        op("ldh (0x4b),a", 0xE0, 0x4B);
        // Timer on at 4096 Hz, reloading from 0.
        op("xor a", 0xAF);
        op("ldh (0x06),a", 0xE0, 0x06);
        op("ldh (0x05),a", 0xE0, 0x05);
        op("ld a,4", 0x3E, 4);
        op("ldh (0x07),a", 0xE0, 0x07);
        // Interrupts: vertical blank and timer.
        op("xor a", 0xAF);
        op("ldh (0x0f),a", 0xE0, 0x0F);
        op("ld a,5", 0x3E, 5);
        op("ldh (0xff),a", 0xE0, 0xFF);
        // Display on: background, sprites, tiles at 0x8000, window on with map 0x9c00.
        op("ld a,0xf3", 0x3E, 0xF3);
        op("ldh (0x40),a", 0xE0, 0x40);
        op("ei", 0xFB);

        label("main");
        // Wait for the vertical-blank interrupt to set the flag, then clear it.
        op("ld a,(vblank)", 0xFA, lo(VBLANK), hi(VBLANK));
        op("and a", 0xA7);
        jr("jr z,main", 0x28, "main");
        op("xor a", 0xAF);
        op("ld (vblank),a", 0xEA, lo(VBLANK), hi(VBLANK));

        // Arrows into B (bit 0 right, 1 left, 2 up, 3 down), buttons into C (bit 0 A), 1 = held.
        op("ld a,0x20", 0x3E, 0x20);
        op("ldh (0x00),a", 0xE0, 0x00);
        op("ldh a,(0x00)", 0xF0, 0x00);
        op("cpl", 0x2F);
        op("and 0x0f", 0xE6, 0x0F);
        op("ld b,a", 0x47);
        op("ld a,0x10", 0x3E, 0x10);
        op("ldh (0x00),a", 0xE0, 0x00);
        op("ldh a,(0x00)", 0xF0, 0x00);
        op("cpl", 0x2F);
        op("and 0x0f", 0xE6, 0x0F);
        op("ld c,a", 0x4F);

        // Move the ball, on every 32nd frame (the emulator runs far faster than a Game Boy).
        op("ld a,(frames)", 0xFA, lo(FRAMES), hi(FRAMES));
        op("and 31", 0xE6, 31);
        jr("jr nz,not_down", 0x20, "not_down");
        op("ld hl,pos_x", 0x21, lo(POS_X), hi(POS_X));
        op("bit 0,b", 0xCB, 0x40);
        jr("jr z,not_right", 0x28, "not_right");
        op("inc (hl)", 0x34);
        label("not_right");
        op("bit 1,b", 0xCB, 0x48);
        jr("jr z,not_left", 0x28, "not_left");
        op("dec (hl)", 0x35);
        label("not_left");
        op("inc hl", 0x23);
        op("bit 2,b", 0xCB, 0x50);
        jr("jr z,not_up", 0x28, "not_up");
        op("dec (hl)", 0x35);
        label("not_up");
        op("bit 3,b", 0xCB, 0x58);
        jr("jr z,not_down", 0x28, "not_down");
        op("inc (hl)", 0x34);
        label("not_down");

        // A held: inverted background palette.
        op("ld a,0xe4", 0x3E, 0xE4);
        op("bit 0,c", 0xCB, 0x41);
        jr("jr z,set_palette", 0x28, "set_palette");
        op("ld a,0x1b", 0x3E, 0x1B);
        label("set_palette");
        op("ldh (0x47),a", 0xE0, 0x47);

        // Sprite 0 is the ball: Y, X, tile 2.
        op("ld a,(pos_y)", 0xFA, lo(POS_Y), hi(POS_Y));
        op("ld (0xfe00),a", 0xEA, 0x00, 0xFE);
        op("ld a,(pos_x)", 0xFA, lo(POS_X), hi(POS_X));
        op("ld (0xfe01),a", 0xEA, 0x01, 0xFE);
        op("ld a,2", 0x3E, 2);
        op("ld (0xfe02),a", 0xEA, 0x02, 0xFE);

        // The window's left edge follows the timer: 7 + 4 * (high byte of the ticks mod 32).
        op("ld a,(ticks_high)", 0xFA, lo(TICKS_HIGH), hi(TICKS_HIGH));
        op("and 0x1f", 0xE6, 0x1F);
        op("add a,a", 0x87);
        op("add a,a", 0x87);
        op("add a,7", 0xC6, 7);
        op("ldh (0x4b),a", 0xE0, 0x4B);
        jr("jr main", 0x18, "main");

        label("vblank_isr");
        op("push af", 0xF5);
        op("ld a,1", 0x3E, 1);
        op("ld (vblank),a", 0xEA, lo(VBLANK), hi(VBLANK));
        op("ld a,(frames)", 0xFA, lo(FRAMES), hi(FRAMES));
        op("inc a", 0x3C);
        op("ld (frames),a", 0xEA, lo(FRAMES), hi(FRAMES));
        op("pop af", 0xF1);
        op("reti", 0xD9);

        label("timer_isr");
        op("push af", 0xF5);
        op("ld a,(ticks)", 0xFA, lo(TICKS), hi(TICKS));
        op("inc a", 0x3C);
        op("ld (ticks),a", 0xEA, lo(TICKS), hi(TICKS));
        jr("jr nz,timer_done", 0x20, "timer_done");
        op("ld a,(ticks_high)", 0xFA, lo(TICKS_HIGH), hi(TICKS_HIGH));
        op("inc a", 0x3C);
        op("ld (ticks_high),a", 0xEA, lo(TICKS_HIGH), hi(TICKS_HIGH));
        label("timer_done");
        op("pop af", 0xF1);
        op("reti", 0xD9);

        // Tiles, 16 bytes each: two bytes a row, the first giving bit 0 of each pixel's shade and
        // the second bit 1, leftmost pixel in bit 7.
        label("tiles");
        for (int row = 0; row < 8; row++) op("tile 0: blank", 0x00, 0x00);
        // Tile 1: a light square with a dark right edge and bottom row.
        for (int row = 0; row < 7; row++) op("tile 1", 0xFF, 0x01);
        op("tile 1, bottom", 0xFF, 0xFF);
        // Tile 2: the ball, black on transparent.
        int[] ball = {0x3C, 0x7E, 0xFF, 0xFF, 0xFF, 0xFF, 0x7E, 0x3C};
        for (int row : ball) op("tile 2", row, row);
        // Tile 3: dark grey.
        for (int row = 0; row < 8; row++) op("tile 3", 0x00, 0xFF);
    }

    static void link() {
        for (Object[] f : fixups) {
            int at = (Integer) f[0];
            Integer target = labels.get(f[1]);
            if (target == null) throw new IllegalStateException("no label " + f[1]);
            if (f[2].equals("rel")) {
                int distance = target - (at + 1);
                if (distance < -128 || distance > 127) throw new IllegalStateException("too far: " + f[1]);
                rom[at] = (byte) distance;
            } else {
                rom[at] = (byte) lo(target);
                rom[at + 1] = (byte) hi(target);
            }
        }
        // Header checksum over 0x134-0x14c, then the sum of all other bytes at 0x14e, high first.
        int check = 0;
        for (int i = 0x134; i <= 0x14C; i++) check = check - (rom[i] & 0xff) - 1;
        rom[0x14D] = (byte) check;
        int sum = 0;
        for (int i = 0; i < SIZE; i++) if (i != 0x14E && i != 0x14F) sum += rom[i] & 0xff;
        rom[0x14E] = (byte) hi(sum & 0xffff);
        rom[0x14F] = (byte) lo(sum);
    }

    /*
     * The packed form: a 38-byte header (19 bytes of name, a 2-byte version, the run count, the
     * image size, two unused ints and one unused byte, ints low byte first), a table of 9 bytes a
     * run (offset, length, fill byte) for every stretch of at least 16 equal bytes, then the bytes
     * outside the runs. That stream is cut in ten parts /0 .. /9; /r holds the size of parts 0-8
     * and how many more bytes part 9 has.
     */
    static byte[] pack(byte[] image) {
        List<int[]> runs = new ArrayList<>();
        for (int i = 0; i < image.length; ) {
            int j = i;
            while (j < image.length && image[j] == image[i]) j++;
            if (j - i >= 16) runs.add(new int[] {i, j - i, image[i]});
            i = j;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] name = new byte[19];
        System.arraycopy("MGB cartridge".getBytes(), 0, name, 0, 13);
        out.write(name, 0, 19);
        out.write(1);
        out.write(0);
        writeInt(out, runs.size());
        writeInt(out, image.length);
        writeInt(out, 0);
        writeInt(out, 0);
        out.write(0);
        for (int[] run : runs) {
            writeInt(out, run[0]);
            writeInt(out, run[1]);
            out.write(run[2]);
        }
        int next = 0;
        for (int[] run : runs) {
            out.write(image, next, run[0] - next);
            next = run[0] + run[1];
        }
        out.write(image, next, image.length - next);
        return out.toByteArray();
    }

    static void writeInt(java.io.ByteArrayOutputStream out, int value) {
        for (int shift = 0; shift < 32; shift += 8) out.write(value >>> shift);
    }

    public static void main(String[] args) throws IOException {
        program();
        link();
        write("cartridge/demo.gb", rom, 0, SIZE);
        byte[] packed = pack(rom);
        int chunkSize = packed.length / 10;
        int lastChunkExtra = packed.length - 10 * chunkSize;
        java.io.ByteArrayOutputStream r = new java.io.ByteArrayOutputStream();
        writeInt(r, chunkSize);
        writeInt(r, lastChunkExtra);
        write("src/main/resources/r", r.toByteArray(), 0, 8);
        for (int part = 0; part < 10; part++) {
            int length = chunkSize + (part == 9 ? lastChunkExtra : 0);
            write("src/main/resources/" + part, packed, part * chunkSize, length);
        }
        System.out.println("program ends at 0x" + Integer.toHexString(pc) + "; packed " + packed.length
                + " bytes in parts of " + chunkSize + " (+" + lastChunkExtra + ")");
    }

    static void write(String path, byte[] bytes, int offset, int length) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bytes, offset, length);
        }
    }
}
