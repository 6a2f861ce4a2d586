/*
 * Plays Beat the Posts with a bot that reads the screen's fields by reflection every frame. After
 * the failures the second backdrop lane must be active; after the retry only lane 0 stays active.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: Beat the Posts is played, levels up, fails twice (one retry spent), and saves its row. */
public class BeatThePostsTest {

	// Kicks the post in reach with its own key. To fail, it lets a post hit while the second
	// backdrop lane is in play, so the retry is seen to clear it.
	static final Training.Bot BOT = new Training.Bot() {
		public int key(ConfirmDialogScreen game, boolean well) throws Exception {
			int current = Game.getInt(game, "currentItem");
			int[] positions = (int[]) Game.get(game, "itemPositions");
			// A failing bot holds back its kick only while lane 1 is active and lane 0's position
			// is under 220.
			boolean failNow = ((boolean[]) Game.get(game, "laneActive"))[1] && ((int[]) Game.get(game, "lanePos"))[0] < 220;
			// A key is sent only in phase 1, for an item still in state 1 at position 104 or more,
			// with no kick done yet.
			if((well || !failNow) && game.phase == 1 && current < positions.length && ((byte[]) Game.get(game, "itemStates"))[current] == 1
					&& !((Boolean) Game.get(game, "kickDone")).booleanValue() && positions[current] >= 104) {
				// Keys 49 to 51 are '1' to '3', so item kind 0 is kicked with '1' and kind 2 with
				// '3'.
				return 49 + ((byte[]) Game.get(game, "itemKinds"))[current];
			}
			return 0;
		}
	};

	@Test
	public void playsLevelsUpRetriesAndSavesTheRanking() throws Exception {
		ConfirmDialogScreen game = Training.toRetryDialog(2, 15, BOT);
		assertTrue(((boolean[]) Game.get(game, "laneActive"))[1]);
		Training.retry(game);
		boolean[] lanes = (boolean[]) Game.get(game, "laneActive");
		assertTrue(lanes[0]);
		assertFalse(lanes[1]);
		Training.endAndCheckRow(game, BOT, 2);
	}
}
