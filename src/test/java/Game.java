import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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

	static void start(String[] extraArgs) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String[] args = new String[5 + extraArgs.length];
		args[0] = "--rms";
		args[1] = "memory";
		args[2] = "--appclassloader";
		args[3] = "system";
		args[4] = "GameMidlet";
		System.arraycopy(extraArgs, 0, args, 5, extraArgs.length);
		Headless.main(args);
		for(int i = 0; i < 200 && view == null; ++i) {
			Thread.sleep(50);
			midlet = MIDletBridge.getCurrentMIDlet();
			if(midlet instanceof GameMidlet && Display.getDisplay(midlet).getCurrent() instanceof SceneManager) {
				view = (SceneManager) Display.getDisplay(midlet).getCurrent();
			}
		}
		for(int i = 0; i < 100 && !view.isShown(); ++i) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		view.paused = true;
		graphics = Image.createImage(176, 208).getGraphics();
	}

	static void start() throws Exception {
		start(new String[0]);
	}

	// One frame: a tick of the current scene, then its drawing, as the canvas's paint does it.
	static void step(int frames) {
		for(int i = 0; i < frames; ++i) {
			view.paint(graphics);
		}
	}

	static void press(int key) {
		view.keyPressed(key);
		view.keyReleased(key);
		step(1);
	}

	static int scene() {
		return view.currentScreen;
	}

	static GameScreen screen() {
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
		stepToScene(2, 400);
		press(-5);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static int getInt(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	private static Field field(Class type, String name) throws Exception {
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

	static byte[] record(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	static DataInputStream recordData(String store, int id) throws Exception {
		return new DataInputStream(new ByteArrayInputStream(record(store, id)));
	}
}
