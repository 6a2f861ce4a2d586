import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Job 6: Ball Handling is played, levels up, fails twice (one retry spent), and saves its row. */
public class BallHandlingTest {

	// Answers in phase 1: the right key while right is true, else a wrong one. Returns when the
	// phase is the one asked for.
	private static void playUntilPhase(int phase, boolean right, int max) throws Exception {
		for(int i = 0; i < max; ++i) {
			GameScreen s = Game.screen();
			if(!(s instanceof CodeGuessScreen) || Game.getInt(s, "phase") == phase) {
				return;
			}
			if(Game.getInt(s, "phase") == 1) {
				byte[] pattern = (byte[]) Game.get(s, "pattern");
				int symbol = pattern[Game.getInt(s, "inputIndex")];
				Game.press(49 + (right ? symbol : (symbol + 1) % 3));
			} else {
				Game.step(1);
			}
		}
	}

	@Test
	public void playsLevelsUpRetriesAndSavesTheRanking() throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.toInstructions(0);
		Game.press(-5);
		assertEquals(13, Game.scene());
		CodeGuessScreen game = (CodeGuessScreen) Game.screen();
		playUntilPhase(4, true, 3000);
		assertEquals(1, ConfirmDialogScreen.level);
		Game.step(21);
		playUntilPhase(6, false, 500);
		assertEquals(6, game.phase);
		Game.press(-5);
		assertEquals(2, ConfirmDialogScreen.cursorOffset);
		assertEquals(0, game.phase);
		playUntilPhase(6, false, 500);
		Game.press(-4);
		Game.press(-5);
		assertEquals(5, game.phase);
		assertTrue(Game.stepToScene(12, 40));
		assertEquals(2, SkillMenuScreen.menuState);
		DataInputStream row = Game.recordData("WorldSoccer", 1);
		assertEquals(0, row.readInt());
		assertEquals("AAA", row.readUTF());
		assertEquals(2, row.readInt());
	}
}
