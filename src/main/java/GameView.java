/*
 * Full-screen canvas that runs a fixed-rate loop on its own thread and forwards ticks, drawing and
 * key events to the GameScreen at currentScreen. Each frame, run repaints and waits for paint,
 * which ticks the screen and draws it through the SpriteSheet, offset to centre a 176x208 area
 * with filled borders. Paint, key handlers and scene calls are synchronized on the canvas, so
 * ticks and input do not interleave. hideNotify pauses the loop; showNotify queues a resume that
 * the loop thread performs before its next repaint.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameView extends Canvas implements Runnable {

	public byte currentScreen;
	public GameScreen[] screens;
	public SpriteSheet sheet;
	private static Random random;
	private int frameDelay = 100;
	private MIDlet midlet;
	public boolean quit;
	public boolean paused;
	public boolean resumePending;
	private boolean centered = true;
	private int frameSkip;
	public static final Font FONT;
	private int offsetX;
	private int offsetY;
	private int borderColor;

	public GameView(MIDlet midlet, short imageCount, short soundCount) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.sheet = new SpriteSheet(imageCount);
		new SoundManager(soundCount, Display.getDisplay(this.midlet));
	}

	public final void start() {
		(new Thread(this)).start();
		Display.getDisplay(this.midlet).setCurrent(this);
	}

	public final synchronized void pauseScene() {
		this.screens[this.currentScreen].stop();
	}

	public final synchronized void resumeScene() {
		this.screens[this.currentScreen].pause();
	}

	public final synchronized void paint(Graphics graphics) {
		// run stretches a frame to frameDelay * (frameSkip + 1), so ticking frameSkip + 1 times
		// keeps one tick per frameDelay; with frameSkip 1 a frame lasts 200 ms and runs two ticks.
		for(int step = 0; step <= this.frameSkip; ++step) {
			this.updateScene();
		}

		graphics.setFont(FONT);
		this.sheet.graphics = graphics;
		this.sheet.translate(this.offsetX, this.offsetY);
		this.screens[this.currentScreen].draw(this.sheet);
		// Fill the borders around the centred 176x208 area.
		if(this.offsetY > 0 || this.offsetX > 0) {
			this.sheet.translate(-this.offsetX, -this.offsetY);
			this.sheet.setClip(0, 0, this.getWidth(), this.getHeight());
			this.sheet.setColor(this.borderColor);
		}

		if(this.offsetY > 0) {
			this.sheet.fillRect(0, 0, this.getWidth(), this.offsetY);
			// The extra row covers the leftover line when the height difference is odd: height 211
			// gives offsetY 1, and this strip covers rows 209 and 210.
			this.sheet.fillRect(0, 208 + this.offsetY, this.getWidth(), this.offsetY + 1);
		}

		if(this.offsetX > 0) {
			this.sheet.fillRect(0, this.offsetY, this.offsetX, 208);
			this.sheet.fillRect(this.offsetX + 176, this.offsetY, this.offsetX + 1, 208);
		}

	}

	public final synchronized void keyReleased(int keyCode) {
		this.screens[this.currentScreen].onKeyPressed(keyCode);
	}

	public final synchronized void keyPressed(int keyCode) {
		this.screens[this.currentScreen].onKeyReleased(keyCode);
	}

	public final synchronized void updateScene() {
		this.screens[this.currentScreen].tick();
	}

	public final void run() {
		while(!this.quit) {
			int frameTime = this.frameDelay * (this.frameSkip + 1);
			long frameStart = System.currentTimeMillis();
			if(!this.paused) {
				if(this.resumePending) {
					this.resumeScene();
					this.resumePending = false;
				}

				this.repaint();
				// Blocks until paint has run, so the measured elapsed time includes the ticks and
				// drawing.
				this.serviceRepaints();
				SoundManager.flashBacklight();
			}

			long elapsed;
			if((elapsed = System.currentTimeMillis() - frameStart) < (long)frameTime) {
				try {
					Thread.sleep((long)frameTime - elapsed);
				} catch(Exception e) {
				}
			}
		}

		this.midlet.notifyDestroyed();
	}

	// Returns a random value from 0 to bound - 1.
	public static final int nextRandom(int bound) {
		if(random == null) {
			random = new Random(System.currentTimeMillis());
		}

		int value;
		// The modulo gives 0 to bound, zero is redrawn and one is subtracted: for bound 3, values
		// 1 to 3 become 0 to 2.
		for(value = Math.abs(random.nextInt()) % (bound + 1); value == 0; value = Math.abs(random.nextInt()) % (bound + 1)) {
		}

		return value - 1;
	}

	public final void stop() {
		this.quit = true;
	}

	public final void hideNotify() {
		this.paused = true;
		this.pauseScene();
	}

	public final void showNotify() {
		if(this.paused) {
			this.paused = false;
			this.resumePending = true;
		} else {
			// A show without a prior hide recomputes the offsets from the current canvas size,
			// keeping the current settings.
			this.setCentered(this.centered, this.borderColor);
		}
	}

	public final void setCentered(boolean centered, int borderColor) {
		this.centered = centered;
		if(this.centered) {
			// Subtraction binds before the shift, so this halves the spare space: a 240x320 canvas
			// gives offsets 32 and 56.
			this.offsetX = this.getWidth() - 176 >> 1;
			this.offsetY = this.getHeight() - 208 >> 1;
			this.borderColor = borderColor;
		} else {
			this.offsetX = 0;
			this.offsetY = 0;
		}

	}

	public final String getProperty(String key) {
		try {
			return this.midlet.getAppProperty(key);
		} catch(Exception e) {
			return null;
		}
	}

	static {
		// In MIDP these values are proportional face, plain style and small size.
		FONT = Font.getFont(64, 0, 8);
	}
}
