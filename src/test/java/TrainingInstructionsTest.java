/*
 * Opens the instructions for training 2 and checks its title line, then scrolls and backs out to
 * the skill menu with that training still selected. It then returns and starts the training as a
 * PenaltyScreen in scene 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the chosen training's instructions scroll, go back, and Start runs the training. */
public class TrainingInstructionsTest {

	@Test
	public void showsTheChosenTrainingAndStartsIt() throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.toInstructions(2);
		assertEquals(10, Game.scene());
		assertEquals("Beat the Posts: ", MenuScreen.items[0]);
		Game.press(-2);
		assertEquals(1, Game.getInt(Game.screen(), "selectIndex"));
		Game.press(-7);
		assertEquals(12, Game.scene());
		assertEquals(2, SkillMenuScreen.menuState);
		assertEquals(2, SkillMenuScreen.selectedIndex);
		Game.press(-5);
		assertEquals(10, Game.scene());
		Game.press(-6);
		assertEquals(15, Game.scene());
		assertTrue(Game.screen() instanceof PenaltyScreen);
	}
}
