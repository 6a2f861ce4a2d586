import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Job 10: Free Kick is played, levels up, misses twice (one retry spent), and saves its row.
 */
public class FreeKickTest {

	// Runs up with the power key the meter asks for, kicks taken up to kicks, then shoots at the
	// target when aim is true; returns once the phase is the one asked for.
	private static void playUntilPhase(FreeKickScreen game, int phase, int kicks, boolean aim, int max) throws Exception {
		for(int i = 0; i < max && game.phase != phase; ++i) {
			int key = 0;
			int swing = Game.getInt(game, "swingPos");
			int mode = Game.getInt(game, "mode");
			if(game.phase == 1 && mode < 2 && Game.getInt(game, "kicksTaken") < kicks && swing != 70
					&& swing + 1 >= 36 + 2 * Game.getInt(game, "difficultyBonus")) {
				key = Game.getInt(game, "powerLevel") == 1 ? 49 : 51;
			} else if(game.phase == 1 && mode == 2 && aim) {
				int center = Game.getInt(game, "targetCenter");
				if(swing >= center && swing < center + Game.getInt(game, "targetWidth")) {
					key = 50;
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
		Game.toInstructions(4);
		Game.press(-6);
		assertEquals(17, Game.scene());
		FreeKickScreen game = (FreeKickScreen) Game.screen();
		playUntilPhase(game, 4, 99, true, 5000);
		assertEquals(4, game.phase);
		Game.step(25);
		assertEquals(1, ConfirmDialogScreen.level);
		// One kick starts the run; reaching the goal short of kicks forces a miss.
		playUntilPhase(game, 6, 1, false, 3000);
		assertEquals(6, game.phase);
		assertEquals(2, Game.getInt(game, "keeperSide"));
		Game.press(-5);
		assertEquals(2, ConfirmDialogScreen.cursorOffset);
		assertEquals(0, game.phase);
		assertEquals(0, Game.getInt(game, "keeperSide"));
		playUntilPhase(game, 6, 1, false, 3000);
		Game.press(-4);
		Game.press(-5);
		assertTrue(Game.stepToScene(12, 40));
		DataInputStream row = Game.recordData("WorldSoccer", 5);
		assertEquals(0, row.readInt());
		assertEquals("AAA", row.readUTF());
		assertEquals(2, row.readInt());
	}
}
