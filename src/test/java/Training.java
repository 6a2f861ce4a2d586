/*
 * Holds the steps every training test repeats. play feeds the bot's key, or a one-frame step, to
 * the game until a phase is reached. toRetryDialog carries a new game to the retry dialog, and the
 * tests then call retry and endAndCheckRow on the screen it returns. Level, retry count and saved
 * rows are read from static fields and the record store, so each course begins with Game.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

/**
 * Test helper for the trainings: a bot picks the key for each frame, and the shared course runs a
 * training from the main menu to a level up, two failures with one retry spent, and its saved row.
 */
final class Training {

	interface Bot {
		// The key to press this frame (0 for none); well asks for good play, else for a failure.
		int key(ConfirmDialogScreen game, boolean well) throws Exception;
	}

	// Ball Handling: the pattern's key, or the next symbol's when it should fail.
	static final Bot BALL_HANDLING = new Bot() {
		public int key(ConfirmDialogScreen game, boolean well) throws Exception {
			if(game.phase != 1) {
				return 0;
			}
			int symbol = ((byte[]) Game.get(game, "pattern"))[Game.getInt(game, "inputIndex")];
			// Good play adds the symbol to 49, while failing play takes the next of the three
			// symbols; symbol 2 gives 51 when well and 49 when not.
			return 49 + (well ? symbol : (symbol + 1) % 3);
		}
	};

	private Training() {}

	// Plays until the training is in the given phase, at most max frames.
	static void play(ConfirmDialogScreen game, Bot bot, int phase, boolean well, int max) throws Exception {
		// Each pass either presses a key or steps one frame, so max counts frames; hitting the
		// limit just returns, and callers assert the phase themselves.
		for(int i = 0; i < max && game.phase != phase; ++i) {
			int key = bot.key(game, well);
			if(key != 0) {
				Game.press(key);
			} else {
				Game.step(1);
			}
		}
	}

	// From a new game: starts the training, plays it to level 1, then fails to the retry dialog.
	static ConfirmDialogScreen toRetryDialog(int training, int sceneId, Bot bot) throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.toInstructions(training);
		Game.press(-6);
		assertEquals(sceneId, Game.scene());
		ConfirmDialogScreen game = (ConfirmDialogScreen) Game.screen();
		play(game, bot, 4, true, 5000);
		assertEquals(4, game.phase);
		// The 25 frames let the level-up finish, so the static level reads 1 afterwards.
		Game.step(25);
		assertEquals(1, ConfirmDialogScreen.level);
		play(game, bot, 6, false, 3000);
		assertEquals(6, game.phase);
		return game;
	}

	// Yes on the retry dialog: one retry is spent and the level starts again.
	static void retry(ConfirmDialogScreen game) {
		Game.press(-5);
		assertEquals(2, ConfirmDialogScreen.retriesLeft);
		assertEquals(0, game.phase);
	}

	// Fails again, answers No, and checks the ranking row the training wrote (level 1 shows as 2).
	static void endAndCheckRow(ConfirmDialogScreen game, Bot bot, int row) throws Exception {
		play(game, bot, 6, false, 3000);
		Game.press(-4);
		Game.press(-5);
		assertTrue(Game.stepToScene(12, 40));
		assertEquals(2, SkillMenuScreen.menuState);
		// Ranking row n is stored as record n + 1 of the WorldSoccer store.
		DataInputStream data = Game.recordData("WorldSoccer", row + 1);
		assertEquals(0, data.readInt());
		assertEquals("AAA", data.readUTF());
		assertEquals(2, data.readInt());
	}
}
