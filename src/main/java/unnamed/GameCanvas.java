/*
 * Shows the menu screens drawn by ButtonMenu and hands the display to the emulator canvas when the
 * game starts. currentFrame picks the screen to draw, and -1 draws nothing; showSplash shows frame
 * 0 for 1.5 s and then frame 1, and key presses switch to whatever frame handleKey returns.
 * startExitTimer locks input, shows frame 0, and starts the game 200 ms later.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import mgb.emulator.j2me.comm.qd.v0.MGBMIDlet;

public class GameCanvas extends FullCanvas {

	private MGBMIDlet midlet;
	private EmulatorCanvas screen;
	private ButtonMenu menu;
	private int currentFrame;
	private boolean inputLocked;

	public GameCanvas(MGBMIDlet midlet, EmulatorCanvas screen) {
		super();
		this.midlet = midlet;
		this.inputLocked = false;
		this.screen = screen;
		menu = new ButtonMenu(midlet, KEY_SOFTKEY2, KEY_SOFTKEY1, KEY_SOFTKEY3, KEY_UP_ARROW, KEY_DOWN_ARROW,
				KEY_LEFT_ARROW, -8);

		this.currentFrame = -1;
	}

	public void showSplash() {
		menu.reset();
		if (!inputLocked) {
			this.currentFrame = 0;
			repaint();
			// Forces frame 0 onto the screen before the sleep; without it only frame 1 might ever
			// be painted.
			serviceRepaints();

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}

			this.currentFrame = 1;
			repaint();
			serviceRepaints();
		}
	}

	public void paint(Graphics g) {
		if (currentFrame >= 0) {
			menu.drawButtons(currentFrame, g);
		}
	}

	public void keyPressed(int keyCode) {
		int rc;

		if (!inputLocked) {
			rc = menu.handleKey(keyCode);
			// A negative result leaves the current frame unchanged.
			if (rc > -1) {
				this.currentFrame = rc;
				repaint();
			}
		}

	}

	public void startExitTimer() {
		this.currentFrame = 0;
		repaint();
		this.inputLocked = true;
		serviceRepaints();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				menu.hide();
				System.gc();
				startGame();
				menu = null;
			}
		}, 200);
	}

	private void startGame() {
		Display.getDisplay(midlet).setCurrent(screen);
		final Thread vmThread = new Thread(screen);
		vmThread.setPriority(Thread.NORM_PRIORITY + 1);
		// setCurrent takes effect later; starting the thread once the canvas is shown keeps its
		// first paint, the main frame that loads the images, from being lost.
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				vmThread.start();
			}
		});
	}
}
