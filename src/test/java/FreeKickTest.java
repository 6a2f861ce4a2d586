/*
 * Plays Free Kick with a bot driven by the swing meter's fields. The failed run must leave
 * keeperSide at 2, and the retry must set it back to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: Free Kick is played, levels up, misses twice (one retry spent), and saves its row. */
public class FreeKickTest {

	// Runs up with the power key the meter asks for and shoots inside the target. To fail it
	// kicks once, so the run reaches the goal short of kicks and the shot is a forced miss.
	static final Training.Bot BOT = new Training.Bot() {
		public int key(ConfirmDialogScreen game, boolean well) throws Exception {
			int swing = Game.getInt(game, "swingPos");
			int mode = Game.getInt(game, "mode");
			// Power keys go in while mode is below 2 and swingPos + 1 has reached 36 + 2 ×
			// difficultyBonus (38 at bonus 1), never at 70. A failing bot stops after one kick.
			if(game.phase == 1 && mode < 2 && (well || Game.getInt(game, "kicksTaken") < 1) && swing != 70
					&& swing + 1 >= 36 + 2 * Game.getInt(game, "difficultyBonus")) {
				// Sends '1' when powerLevel is 1, otherwise '3'.
				return Game.getInt(game, "powerLevel") == 1 ? 49 : 51;
			}
			int center = Game.getInt(game, "targetCenter");
			// In mode 2 the shot key '2' is sent only while swingPos lies in [targetCenter,
			// targetCenter + targetWidth).
			if(game.phase == 1 && mode == 2 && well && swing >= center && swing < center + Game.getInt(game, "targetWidth")) {
				return 50;
			}
			return 0;
		}
	};

	@Test
	public void playsLevelsUpRetriesAndSavesTheRanking() throws Exception {
		ConfirmDialogScreen game = Training.toRetryDialog(4, 17, BOT);
		assertEquals(2, Game.getInt(game, "keeperSide"));
		Training.retry(game);
		assertEquals(0, Game.getInt(game, "keeperSide"));
		Training.endAndCheckRow(game, BOT, 4);
	}
}
