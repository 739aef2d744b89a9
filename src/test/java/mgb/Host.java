package mgb;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts MGB the way the README does, but in MicroEmulator's headless host: in this JVM, where the
 * tests press keys through the host's event queue and read the screen and the emulator's state, or
 * in a child JVM for runs that end the program.
 */
public class Host {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4;
    public static final int KEY_5 = '5', KEY_7 = '7', KEY_0 = '0', KEY_POUND = '#';
    // The demo cartridge's work RAM: the ball's sprite X and Y, timer ticks, frame count.
    public static final int POS_X = 0xC000, POS_Y = 0xC001, TICKS = 0xC002, FRAMES = 0xC004, TICKS_HIGH = 0xC005;
    static final String MIDLET = "mgb.emulator.j2me.comm.qd.v0.MGBMIDlet";

    public static MIDlet start() {
        Headless.main(new String[] {"--appclassloader", "system", MIDLET});
        return midlet();
    }

    // Starts MGB and plays without registering, then waits for the cartridge to run.
    public static MIDlet startGame() throws Exception {
        MIDlet midlet = start();
        tap(SOFT_RIGHT);
        waitFor("the cartridge runs", () -> emulator("memory") != null && running());
        return midlet;
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet());
    }

    static DisplayAccess display() {
        return access().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(100);
    }

    public static void release(int key) throws InterruptedException {
        display().keyReleased(key);
        Thread.sleep(100);
    }

    public static void tap(int key) throws InterruptedException {
        press(key);
        release(key);
        Thread.sleep(200);
    }

    public static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static void setField(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // A static field of the emulator canvas.
    public static Object emulator(String name) throws Exception {
        return field(Class.forName("unnamed.EmulatorCanvas"), null, name);
    }

    public static byte[] memory() throws Exception {
        return (byte[]) emulator("memory");
    }

    public static int ram(int address) throws Exception {
        return memory()[address] & 0xff;
    }

    // The cartridge's 16-bit timer tick count; it cannot wrap within the half second below.
    public static int ticks() throws Exception {
        return ram(TICKS) + (ram(TICKS_HIGH) << 8);
    }

    // True when the cartridge's timer ticks on within half a second.
    public static boolean running() throws Exception {
        int before = ticks();
        Thread.sleep(500);
        return ticks() != before;
    }

    // The screen's colour at x, y as 0xRRGGBB.
    public static int pixel(int x, int y) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (screen == null) return -1; // nothing painted yet
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // How many pixels of the screen's rectangle are greys from lo to hi (0-255 in every channel).
    public static int count(int lo, int hi, int x, int y, int width, int height) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (screen == null) return 0; // nothing painted yet
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x, y, width, height);
        int n = 0;
        for (int c : rgb) {
            int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
            if (r == g && g == b && r >= lo && r <= hi) n++;
        }
        return n;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.call()) return;
            Thread.sleep(100);
        }
        fail("timed out waiting until " + what);
    }

    /**
     * Starts MGB in a child JVM with --quit, so that the host exits when the program ends. The
     * folders in first come before the MIDlet jar on the class path; keys are pressed after start.
     */
    public static Process child(List<File> first, int... keys) throws Exception {
        StringBuilder cp = new StringBuilder();
        for (File f : first) cp.append(f).append(File.pathSeparator);
        cp.append(System.getProperty("mgb.jar")).append(File.pathSeparator)
                .append(System.getProperty("mgb.stubs")).append(File.pathSeparator)
                .append(System.getProperty("mgb.lib")).append(File.separator).append('*').append(File.pathSeparator)
                .append(new File("target/test-classes").getAbsolutePath());
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(cp.toString());
        command.add(Host.class.getName());
        for (int key : keys) command.add(String.valueOf(key));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/child.log")).start();
    }

    // The child JVM's start: MGB with --quit, then the keys.
    public static void main(String[] keys) throws Exception {
        Headless.main(new String[] {"--quit", "--appclassloader", "system", MIDLET});
        for (String key : keys) tap(Integer.parseInt(key));
        Thread.sleep(60000);
        System.exit(2);
    }
}
