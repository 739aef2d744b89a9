/*
 * Starts the program: the constructor stores the single instance used by the static quit, checks
 * the jar manifest, reads the cartridge header into two static fields and shows the menu canvas
 * with its splash. The emulator screen is created here, handed to the menu canvas, and given the
 * MIDlet's start, pause and destroy calls.
 */
package mgb.emulator.j2me.comm.qd.v0;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.RegistrationListener;
import unnamed.GameCanvas;
import unnamed.EmulatorCanvas;

public class MGBMIDlet extends MIDlet implements RegistrationListener {
	private GameCanvas canvas;
	private EmulatorCanvas screen;
	
	public static int chunkSize;
	public static int lastChunkExtra;
	
	public MGBMIDlet() {
		super();
		
		// Set first so that quit and error, which reach the MIDlet only through this static,
		// already work during the checks below.
		MGBMIDlet.instance = this;
		
		checkManifest();
		loadResources();
		
		screen = new EmulatorCanvas();
		canvas = new GameCanvas(this, screen);
		Display.getDisplay(this).setCurrent(canvas);		
		canvas.showSplash();
	}
	
	private static MGBMIDlet instance;
	
	public static void quit() {
		MGBMIDlet.instance.notifyDestroyed();
	}

	// A cartridge that cannot be unpacked ends the program.
	public static void error() {
		quit();
	}
	
	public void loadResources() {
		DataInputStream d;

		d = new DataInputStream(this.getClass().getResourceAsStream("/r"));
		
		// The header holds the chunk size of the packed cartridge parts and then the extra bytes of
		// the last part, each four bytes low byte first. Only these eight bytes are read.
		chunkSize = readLittleEndianInt(d);
		lastChunkExtra = readLittleEndianInt(d);
		
		try {
			d.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Combines four unsigned bytes, low first: 0x10 0x27 0x00 0x00 gives 16 + 39*256 = 10000. A
	 * read failure, including running out of bytes, yields 0 instead of an exception.
	 */
	public static int readLittleEndianInt(DataInputStream d) {
		try {
			return d.readUnsignedByte()
				   + (d.readUnsignedByte() << 8)
				   + (d.readUnsignedByte() << 16)
				   + (d.readUnsignedByte() << 24);
		} catch (IOException ioe) {
			return 0;
		}
	}

	public void startApp() throws MIDletStateChangeException {
		// Paints asked for while the constructor ran can be lost; the menu is painted again here.
		canvas.repaint();
		if(screen != null) {
			screen.start();
		}
	}

	public void pauseApp() {
		if(screen != null) {
			screen.pause();
		}
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if(screen != null) {
			screen.stop();
			screen.release();
			screen = null;
		}
	}
	
	// Reads the jar manifest line by line and quits unless vendor and MIDlet entries match
	public void checkManifest() {
		String[] manifest;
		int row = 0;
		byte ch;
		manifest = new String[12];
		DataInputStream d = new DataInputStream(this.getClass().getResourceAsStream("/META-INF/MANIFEST.MF")); 
		
		try {
			manifest[0] = "";
			do {
				ch = d.readByte();
				// A carriage return ends a row and the byte after it is skipped as the line feed;
				// a blank row or a zero byte ends reading, and the MIDlet is destroyed once a
				// twelfth row is reached.
				if (ch == 0x0D) {
					row++;
					
					if(row < 12) {
						manifest[row] = "";
					} else {
						this.notifyDestroyed();
					}
					d.readByte();
					if(manifest[row-1] == "") {
						break;
					}
				} else if (ch == 0x00) {
					break;
				} else {
					manifest[row] = manifest[row] + (char) ch;
				}
			} while(true);
	
			// Rows never reached are set to empty so indexOf can run on every entry below.
			for(int i = row; i < 12; i++) {
				manifest[i] = "";
			}
			
			if(!getManifestValue("MIDlet-Vendor", manifest).equals("EXAMPLEVENDOR"))
				this.notifyDestroyed();
			
			// getManifestValue returns the trimmed text after the first "key:", or an empty string
			// when no row has it, so a missing entry fails these checks.
			if(!getManifestValue("MIDlet-1", manifest).endsWith(",mgb.emulator.j2me.comm.qd.v0.MGBMIDlet"))
				this.notifyDestroyed();
			
			// Counts rows where "MIDlet-" is followed by a digit: "MIDlet-1: ..." counts,
			// "MIDlet-Vendor: ..." does not.
			if(countMidlets(manifest) > 1)
				notifyDestroyed();
			
			for(int i = 0; i < 12; i++) {
				manifest[i] = null;
			}
			
			manifest = null;
		} catch (IOException e) {
			this.notifyDestroyed();
		}
		
		System.gc();
		
	}
	
	private int countMidlets(String[] manifest) {
		int count = 0;
		int p;
		char ch;
		for(int i = 0; i < manifest.length; i++) {
			p = manifest[i].indexOf("MIDlet-");
			if (p >= 0) {
				ch = manifest[i].charAt(p+7);
				if(ch >= '0' && ch <= '9') {
					count++;
				}
			}
		}
		return count;
	}

	
	private String getManifestValue(String key, String[] lines) {
		int p = 0;
		String r = "";
		String pattern;

		pattern = key + ":";
		for(int i = 0; i < lines.length; i++) {
			p = lines[i].indexOf(pattern);
			if(p >= 0) {
				r = lines[i].substring(p+pattern.length()).trim();
				break;
			}
		}
		return r;
	}

	/**
	 * A successful registration ends the program; otherwise the menu canvas runs its timer and
	 * starts the game.
	 */
	public void onRegOver(boolean success) {
		if(success) {
			this.notifyDestroyed();
		} else {
			canvas.startExitTimer();
		}
	}

}
