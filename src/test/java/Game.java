/*
 * Boots GameMidlet in MicroEmulator's headless runner, takes its SceneManager canvas and pauses
 * the canvas's own thread so the test thread drives it. press hands a key to the canvas and paints
 * one frame into an off-screen image, and the stepping helpers repeat frames until a scene id is
 * reached. Reflection helpers read private fields up the class chain, and the record helpers read
 * stores through SaveStore. start must run first, since view and graphics are set only there.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator with no display and drives its canvas. The
 * canvas's own thread is paused, so each step is one frame the test paints itself.
 */
final class Game {
	static MIDlet midlet;
	static SceneManager view;
	private static Graphics graphics;

	private Game() {}

	// Starts the game with MicroEmulator's options, which name the record stores' place.
	static void start(String[] options) throws Exception {
		System.setProperty("java.awt.headless", "true");
		// The array is two slots for the class-loader option, then the caller's options, then the
		// MIDlet class; for {"--rms", "memory"} that makes 5 entries.
		String[] args = new String[3 + options.length];
		args[0] = "--appclassloader";
		args[1] = "system";
		System.arraycopy(options, 0, args, 2, options.length);
		args[args.length - 1] = "GameMidlet";
		Headless.main(args);
		// Polls up to 200 times, 50 ms apart (10 s), until the current MIDlet is a GameMidlet
		// whose display shows a SceneManager.
		for(int i = 0; i < 200 && view == null; ++i) {
			Thread.sleep(50);
			midlet = MIDletBridge.getCurrentMIDlet();
			if(midlet instanceof GameMidlet && Display.getDisplay(midlet).getCurrent() instanceof SceneManager) {
				view = (SceneManager) Display.getDisplay(midlet).getCurrent();
			}
		}
		// Waits up to 2 s for the canvas to be shown before the pause is forced.
		for(int i = 0; i < 100 && !view.isShown(); ++i) {
			Thread.sleep(20);
		}
		// showNotify may still come and unpause the canvas, so the pause is set until it holds.
		for(int i = 0; i < 10; ++i) {
			view.paused = true;
			Thread.sleep(50);
		}
		graphics = Image.createImage(176, 208).getGraphics();
	}

	static void start() throws Exception {
		start(new String[] {"--rms", "memory"});
	}

	// One frame: a tick of the current scene, then its drawing, as the canvas's paint does it.
	static void step(int frames) {
		for(int i = 0; i < frames; ++i) {
			view.paint(graphics);
		}
	}

	static void press(int key) {
		// Both the press and the release reach the canvas before the frame, so the key is seen in
		// the same step either way.
		view.keyPressed(key);
		view.keyReleased(key);
		step(1);
	}

	static int scene() {
		return view.currentScreen;
	}

	static GameScreen screen() {
		// currentScreen is both the scene id and the index into screens.
		return view.screens[view.currentScreen];
	}

	// Steps until the scene is the given one, at most max frames; returns whether it got there.
	static boolean stepToScene(int sceneId, int max) {
		for(int i = 0; i < max && scene() != sceneId; ++i) {
			step(1);
		}
		return scene() == sceneId;
	}

	// From the sound prompt, answering No, to the main menu.
	static void toMainMenu() {
		press(-7);
		// Allows up to 400 frames for scene 2; the result is not checked.
		stepToScene(2, 400);
		press(-5);
	}

	// From the main menu: New Game, the first team, the name AAA, then the given training's
	// instructions (scene 10).
	static void toInstructions(int training) {
		press(-5);
		press(-5);
		press(-5);
		// Right (-4) and Down (-2) presses from the first training, indexed by training: index 4
		// is Down, Right, Right.
		int[][] moves = {{}, {-4, -4}, {-4}, {-2}, {-2, -4, -4}};
		for(int i = 0; i < moves[training].length; ++i) {
			press(moves[training][i]);
		}
		press(-5);
	}

	// The colour of image row 0 at x, as the phone decoded it.
	static int pixel(int image, int x) {
		int[] rgb = new int[1];
		view.sheet.images[image].getRGB(rgb, 0, 1, x, 0, 1, 1);
		// Drops the alpha byte so the value compares with the 24-bit palette entries.
		return rgb[0] & 0xffffff;
	}

	// The player image 64 shows the team palette that loadSquad filled, one colour every 2 px.
	static void assertPlayerKit() {
		for(int i = 0; i < 21; ++i) {
			// Palette entry i must be at x = 2i, so x runs from 0 to 40 for the 21 entries.
			org.junit.Assert.assertEquals(GameData.palette[i], pixel(64, i * 2));
		}
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static int getInt(Object target, String name) throws Exception {
		// Going through Number lets byte, short and int fields all be read as int.
		return ((Number) get(target, name)).intValue();
	}

	private static Field field(Class type, String name) throws Exception {
		// Climbs from the object's class through its superclasses, so fields declared in a base
		// class are found too; setAccessible opens private ones.
		for(Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch(NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static byte[] record(String store, int id) {
		return SaveStore.readRecord(store, id);
	}

	static DataInputStream recordData(String store, int id) throws Exception {
		// Lets a test read a record back in its written order, for example readInt and then
		// readUTF.
		return new DataInputStream(new ByteArrayInputStream(record(store, id)));
	}
}
