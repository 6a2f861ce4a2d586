import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Job 8: Beat the Posts is played, levels up, fails twice (one retry spent), and saves its row. */
public class BeatThePostsTest {

	// Kicks each post in reach with its own key while right is true; otherwise lets it hit.
	private static void playUntilPhase(PenaltyScreen game, int phase, boolean right, int max) throws Exception {
		for(int i = 0; i < max && game.phase != phase; ++i) {
			int current = Game.getInt(game, "currentItem");
			int[] positions = (int[]) Game.get(game, "itemPositions");
			byte[] states = (byte[]) Game.get(game, "itemStates");
			if(right && game.phase == 1 && current < positions.length && states[current] == 1
					&& !((Boolean) Game.get(game, "kickDone")).booleanValue() && positions[current] >= 104) {
				Game.press(49 + ((byte[]) Game.get(game, "itemKinds"))[current]);
			} else {
				Game.step(1);
			}
		}
	}

	@Test
	public void playsLevelsUpRetriesAndSavesTheRanking() throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.toInstructions(2);
		Game.press(-6);
		assertEquals(15, Game.scene());
		PenaltyScreen game = (PenaltyScreen) Game.screen();
		playUntilPhase(game, 4, true, 3000);
		assertEquals(4, game.phase);
		Game.step(25);
		assertEquals(1, ConfirmDialogScreen.level);
		playUntilPhase(game, 6, false, 1000);
		assertEquals(6, game.phase);
		Game.press(-5);
		assertEquals(2, ConfirmDialogScreen.cursorOffset);
		assertEquals(0, game.phase);
		boolean[] lanes = (boolean[]) Game.get(game, "laneActive");
		assertTrue(lanes[0]);
		assertFalse(lanes[1]);
		playUntilPhase(game, 6, false, 1000);
		Game.press(-4);
		Game.press(-5);
		assertTrue(Game.stepToScene(12, 40));
		DataInputStream row = Game.recordData("WorldSoccer", 3);
		assertEquals(0, row.readInt());
		assertEquals("AAA", row.readUTF());
		assertEquals(2, row.readInt());
	}
}
