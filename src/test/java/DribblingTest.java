/*
 * Plays Dribbling with a bot that picks the safe lane from the screen's fields, then checks that
 * the retry resets aimOffset to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: Dribbling is played, levels up, is tackled twice (one retry spent), and saves its row. */
public class DribblingTest {

	// Keeps out of the next row's defender: the centre, or the left when the centre is taken. To
	// fail it stays put.
	static final Training.Bot BOT = new Training.Bot() {
		public int key(ConfirmDialogScreen game, boolean well) throws Exception {
			// The bot moves only when it plays well, in phase 1, with playerMove at 1 and input
			// not locked.
			if(!well || game.phase != 1 || Game.getInt(game, "playerMove") != 1 || ((Boolean) Game.get(game, "lockInput")).booleanValue()) {
				return 0;
			}
			int[] rowState = (int[]) Game.get(game, "rowState");
			int[] rowPos = (int[]) Game.get(game, "rowPos");
			int next = -1;
			for(int row = 0; row < 3; ++row) {
				// Picks the active row (state 1) with the largest position not past 138, that is
				// the closest defender still to come.
				if(rowState[row] == 1 && rowPos[row] <= 138 && (next == -1 || rowPos[row] > rowPos[next])) {
					next = row;
				}
			}
			if(next == -1) {
				return 0;
			}
			// players holds three sprites per row. Mode 0 of the row's first sprite is read as
			// lane 0, and any other mode as lane 1.
			int lane = ((SpriteAnimation[]) Game.get(game, "players"))[next * 3].mode == 0 ? 0 : 1;
			if(Game.getInt(game, "side") == lane) {
				return 0;
			}
			// Sends '1' (49) to reach lane 1 and '2' (50) to reach lane 0; nothing is sent if side
			// already equals the lane.
			return lane == 1 ? 49 : 50;
		}
	};

	@Test
	public void playsLevelsUpRetriesAndSavesTheRanking() throws Exception {
		ConfirmDialogScreen game = Training.toRetryDialog(3, 16, BOT);
		Training.retry(game);
		assertEquals(0, Game.getInt(game, "aimOffset"));
		Training.endAndCheckRow(game, BOT, 3);
	}
}
