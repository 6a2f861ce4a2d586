/*
 * Walks a fresh game from the sound prompt through splash and loading to the main menu, checking
 * the scene number after each step, the stored sound choice and every loaded image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the sound prompt, splash, loading and "Press Any Key" lead to the main menu. */
public class StartTest {

	@Test
	public void soundPromptYesLoadsImagesAndReachesMainMenu() throws Exception {
		Game.start();
		assertEquals(0, Game.scene());
		Game.press(-6);
		assertEquals(1, Game.scene());
		// The Yes answer is saved: the first byte of record 1 in the GameEffect store becomes 1.
		assertEquals(1, Game.record("GameEffect", 1)[0]);
		assertTrue(Game.stepToScene(19, 40));
		MenuScreen loading = (MenuScreen) Game.screen();
		assertTrue(Game.stepToScene(2, 200));
		assertEquals(66, loading.loadProgress);
		for(int i = 1; i < 66; ++i) {
			if(i != 16 && i != 64) {
				assertNotNull("image " + i, Game.view.sheet.images[i]);
			}
		}
		Game.press(-5);
		assertEquals(3, Game.scene());
	}
}
