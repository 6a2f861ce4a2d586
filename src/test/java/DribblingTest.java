import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Job 9: Dribbling is played, levels up, is tackled twice (one retry spent), and saves its row. */
public class DribblingTest {

	// Moves out of the way of the next row's defenders while dodge is true (centre, or left when
	// the centre is taken); returns once the phase is the one asked for.
	private static void playUntilPhase(SoccerMatchScreen game, int phase, boolean dodge, int max) throws Exception {
		for(int i = 0; i < max && game.phase != phase; ++i) {
			int key = 0;
			if(dodge && game.phase == 1 && Game.getInt(game, "phase2") == 1 && !((Boolean) Game.get(game, "lockInput")).booleanValue()) {
				int[] rowState = (int[]) Game.get(game, "rowState");
				int[] rowPos = (int[]) Game.get(game, "rowPos");
				SpriteAnimation[] players = (SpriteAnimation[]) Game.get(game, "players");
				int next = -1;
				for(int row = 0; row < 3; ++row) {
					if(rowState[row] == 1 && rowPos[row] <= 138 && (next == -1 || rowPos[row] > rowPos[next])) {
						next = row;
					}
				}
				if(next != -1) {
					int lane = players[next * 3].mode == 0 ? 0 : 1;
					int side = Game.getInt(game, "side");
					if(side != lane) {
						key = lane == 1 ? 49 : 50;
					}
				}
			}
			if(key != 0) {
				Game.press(key);
			} else {
				Game.step(1);
			}
		}
	}

	@Test
	public void playsLevelsUpRetriesAndSavesTheRanking() throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.toInstructions(3);
		Game.press(-6);
		assertEquals(16, Game.scene());
		SoccerMatchScreen game = (SoccerMatchScreen) Game.screen();
		playUntilPhase(game, 4, true, 5000);
		assertEquals(4, game.phase);
		Game.step(25);
		assertEquals(1, ConfirmDialogScreen.level);
		playUntilPhase(game, 6, false, 2000);
		assertEquals(6, game.phase);
		Game.press(-5);
		assertEquals(2, ConfirmDialogScreen.cursorOffset);
		assertEquals(0, game.phase);
		assertEquals(0, Game.getInt(game, "aimOffset"));
		playUntilPhase(game, 6, false, 2000);
		Game.press(-4);
		Game.press(-5);
		assertTrue(Game.stepToScene(12, 40));
		DataInputStream row = Game.recordData("WorldSoccer", 4);
		assertEquals(0, row.readInt());
		assertEquals("AAA", row.readUTF());
		assertEquals(2, row.readInt());
	}
}
