/*
 * Plays Ball Handling badly so that the run ends, then opens High Score (scene 7). It checks that
 * the five rows are named AAA and that their teams are 0, 6, 4, 27 and 14, read straight from
 * WorldSoccer records 1 to 5. It also checks the scroll limits and that Back returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the high-score rows come from the WorldSoccer store; Up/Down scroll them and Back leaves. */
public class HighScoreTest {

	@Test
	public void showsTheRowAFinishedTrainingSaved() throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.toInstructions(0);
		Game.press(-5);
		Training.play((ConfirmDialogScreen) Game.screen(), Training.BALL_HANDLING, 6, false, 500);
		Game.press(-4);
		Game.press(-5);
		// Scene 12 must come within 40 frames of leaving the finished run.
		assertTrue(Game.stepToScene(12, 40));
		Game.press(-7);
		Game.press(-2);
		Game.press(-2);
		Game.press(-5);
		assertEquals(7, Game.scene());
		MenuScreen scores = (MenuScreen) Game.screen();
		String[] names = {"AAA", "AAA", "AAA", "AAA", "AAA"};
		int[] teams = {0, 6, 4, 27, 14};
		for(int row = 0; row < 5; ++row) {
			assertEquals(names[row], MenuScreen.items[row]);
			assertEquals(teams[row], Game.recordData("WorldSoccer", row + 1).readInt());
		}
		// The cursor is clamped: five Downs leave selectIndex at 3, and one Up brings it to 2.
		for(int i = 0; i < 5; ++i) {
			Game.press(-2);
		}
		assertEquals(3, Game.getInt(scores, "selectIndex"));
		Game.press(-1);
		assertEquals(2, Game.getInt(scores, "selectIndex"));
		Game.press(-7);
		assertEquals(3, Game.scene());
	}
}
