/*
 * Runs Slide Tackle through Training's shared course with a bot that reads the screen's private
 * fields, and chooses only training 1, scene 14 and ranking row 1.
 */
import org.junit.Test;

/**
 * Job 7: Block Slide Tackle is played, levels up, is tackled twice (one retry spent), and saves
 * its row.
 */
public class SlideTackleTest {

	// Keeps running with the key the bar asks for, and jumps the lane defender unless it should
	// fail.
	static final Training.Bot BOT = new Training.Bot() {
		public int key(ConfirmDialogScreen game, boolean well) throws Exception {
			if(game.phase != 1 || ((Boolean) Game.get(game, "inputLocked")).booleanValue() || ((Boolean) Game.get(game, "jumping")).booleanValue()) {
				return 0;
			}
			SpriteAnimation defender = ((SpriteAnimation[]) Game.get(game, "defenders"))[Game.getInt(game, "defenderLane")];
			int playState = Game.getInt(game, "playState");
			int progress = Game.getInt(game, "progress");
			// The jump key is pressed only for good play, while the lane defender is active and
			// its offset lies in 90 to 100 during play state 1 or 2; when failing, this branch is
			// skipped and the defender is never jumped.
			if(well && defender.mode != 0 && defender.offset >= 90 && defender.offset <= 100 && (playState == 1 || playState == 2)) {
				return 50;
			}
			if(progress >= 35 && progress <= 63) {
				return Game.getInt(game, "nextKey") == 1 ? 49 : 51;
			}
			return 0;
		}
	};

	@Test
	public void playsLevelsUpRetriesAndSavesTheRanking() throws Exception {
		ConfirmDialogScreen game = Training.toRetryDialog(1, 14, BOT);
		Training.retry(game);
		Training.endAndCheckRow(game, BOT, 1);
	}
}
