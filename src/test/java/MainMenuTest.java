/*
 * Checks the six main-menu labels and that the cursor stops at both ends. Seven Downs expect the
 * label at min(i, 5), so the last two presses stay on About, and six Ups return to index 0. The
 * right soft key sets the canvas's quit flag, and the test polls up to 5 s for the emulator to
 * drop the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: the main menu's cursor moves through its six items, and Exit ends the MIDlet. */
public class MainMenuTest {

	@Test
	public void upDownMoveThroughTheItemsAndExitEndsTheMidlet() throws Exception {
		Game.start();
		Game.toMainMenu();
		assertEquals(3, Game.scene());
		MenuScreen menu = (MenuScreen) Game.screen();
		String[] labels = {"New Game", "Continue", "High Score", "Settings", "Instructions", "About"};
		assertEquals(labels.length, MenuScreen.items.length);
		for(int i = 1; i < labels.length + 2; ++i) {
			Game.press(-2);
			assertEquals(labels[Math.min(i, labels.length - 1)], MenuScreen.items[Game.getInt(menu, "selectIndex")]);
		}
		for(int i = 0; i < labels.length; ++i) {
			Game.press(-1);
		}
		assertEquals(0, Game.getInt(menu, "selectIndex"));
		Game.press(-7);
		assertTrue(Game.view.quit);
		for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Game.midlet; ++i) {
			Thread.sleep(50);
		}
		assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
