/*
 * Entry point that, on the first startApp only, runs garbage collection and starts a SceneManager;
 * the static flag keeps later calls from starting another.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	private static boolean started;
	
	public GameMidlet() {}

	public final void startApp() {
		if (!started) {
			System.gc();
			(new SceneManager(this, (byte) 0, (short) 66, (short) 7)).start();
			started = true;
		}
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) {}

}
