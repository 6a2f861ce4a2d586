import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Job 7: Block Slide Tackle is played, levels up, is tackled twice (one retry spent), and saves
 * its row.
 */
public class SlideTackleTest {

	// Keeps the player running with the key the bar asks for, and jumps the lane defender when
	// jump is true; returns once the phase is the one asked for.
	private static void playUntilPhase(SlideTackleScreen game, int phase, boolean jump, int max) throws Exception {
		for(int i = 0; i < max && game.phase != phase; ++i) {
			int key = 0;
			if(game.phase == 1 && !((Boolean) Game.get(game, "inputLocked")).booleanValue()
					&& !((Boolean) Game.get(game, "busy")).booleanValue()) {
				int lane = Game.getInt(game, "defenderLane");
				SpriteAnimation defender = ((SpriteAnimation[]) Game.get(game, "defenders"))[lane];
				int playState = Game.getInt(game, "playState");
				int progress = Game.getInt(game, "progress");
				if(jump && defender.mode != 0 && defender.offset >= 90 && defender.offset <= 100 && (playState == 1 || playState == 2)) {
					key = 50;
				} else if(progress >= 35 && progress <= 63) {
					key = Game.getInt(game, "direction") == 1 ? 49 : 51;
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
		Game.toInstructions(1);
		Game.press(-6);
		assertEquals(14, Game.scene());
		SlideTackleScreen game = (SlideTackleScreen) Game.screen();
		playUntilPhase(game, 4, true, 5000);
		assertEquals(4, game.phase);
		Game.step(25);
		assertEquals(1, ConfirmDialogScreen.level);
		playUntilPhase(game, 6, false, 2000);
		assertEquals(6, game.phase);
		Game.press(-5);
		assertEquals(2, ConfirmDialogScreen.cursorOffset);
		assertEquals(0, game.phase);
		playUntilPhase(game, 6, false, 2000);
		Game.press(-4);
		Game.press(-5);
		assertTrue(Game.stepToScene(12, 40));
		DataInputStream row = Game.recordData("WorldSoccer", 2);
		assertEquals(0, row.readInt());
		assertEquals("AAA", row.readUTF());
		assertEquals(2, row.readInt());
	}
}
