/*
 * Pauses Ball Handling in three ways and checks each time that the same screen object, phase and
 * pattern array come back. The first way is the right soft key, visiting the in-game settings
 * (scene 5) and the title, whose first item reads Resume Game. The second is the left soft key,
 * straight to the menu. The third is hideNotify, which must open the pause menu at once. The
 * pattern must be the very same instance, so a resume that builds a new one fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Job 11: a training pauses to the pause menu (right soft key, or the canvas hidden), goes to the
 * in-game settings or the title, and resumes where it was.
 */
public class PauseTest {

	@Test
	public void pauseSettingsTitleAndHideAllResumeTheSameTraining() throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.toInstructions(0);
		Game.press(-5);
		ConfirmDialogScreen game = (ConfirmDialogScreen) Game.screen();
		Game.step(60);
		int phase = game.phase;
		Object pattern = Game.get(game, "pattern");

		Game.press(-7);
		assertEquals(6, Game.scene());
		Game.press(-2);
		Game.press(-5);
		assertEquals(5, Game.scene());
		Game.press(-7);
		assertEquals(6, Game.scene());
		Game.press(-2);
		Game.press(-2);
		Game.press(-5);
		assertEquals(3, Game.scene());
		assertEquals("Resume Game", MenuScreen.items[0]);
		Game.press(-5);
		assertSame(game, Game.screen());
		assertEquals(phase, game.phase);
		assertSame(pattern, Game.get(game, "pattern"));

		Game.press(-6);
		assertEquals(3, Game.scene());
		Game.press(-5);
		assertSame(game, Game.screen());

		Game.view.hideNotify();
		assertEquals(6, Game.scene());
		Game.view.showNotify();
		// showNotify can restart the canvas thread. The test waits up to 2 s for resumePending to
		// clear, then pauses again so that only the test steps frames.
		for(int i = 0; i < 100 && Game.view.resumePending; ++i) {
			Thread.sleep(20);
		}
		Game.view.paused = true;
		Game.press(-5);
		assertSame(game, Game.screen());
		assertSame(pattern, Game.get(game, "pattern"));
	}
}
