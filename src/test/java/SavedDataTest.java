/*
 * Runs the first game in a child JVM whose user.home is a fresh temporary folder, with
 * MicroEmulator's file record stores, so its saves land there. The child's main exits 0 only if it
 * reaches scene 12 at the end. The test then points its own user.home at the same folder and
 * starts the game again. GameData, SoundManager and the Continue screen must show team 3, the name
 * BAA, the ranking row with score 1, and sound and vibration off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Job 16: a first run (its own JVM) saves a team, a name, settings and a ranking row in record
 * stores on disk; the restarted game reads them all back.
 */
public class SavedDataTest {

	// The first run: sound Yes, settings Sound Off and Vibration Off, team 3 named BAA, and a
	// Ball Handling run that ends at once.
	public static void main(String[] args) throws Exception {
		Game.start(new String[] {"--rms", "file"});
		// The left soft key answers the sound prompt Yes, so sound ends up off only through
		// Settings.
		Game.press(-6);
		Game.stepToScene(2, 400);
		Game.press(-5);
		// Three Downs open Settings, where Select flips Sound, Down and Select flips Vibration,
		// and the right soft key saves both.
		for(int i = 0; i < 3; ++i) {
			Game.press(-2);
		}
		Game.press(-5);
		Game.press(-5);
		Game.press(-2);
		Game.press(-5);
		Game.press(-7);
		Game.press(-5);
		// Three Rights pick slot 3 on the team grid, and Down on the first letter makes the name
		// BAA.
		for(int i = 0; i < 3; ++i) {
			Game.press(-4);
		}
		Game.press(-5);
		Game.press(-2);
		Game.press(-5);
		Game.press(-5);
		Game.press(-5);
		Training.play((ConfirmDialogScreen) Game.screen(), Training.BALL_HANDLING, 6, false, 500);
		Game.press(-4);
		Game.press(-5);
		System.exit(Game.stepToScene(12, 40) ? 0 : 1);
	}

	@Test
	public void restartReadsTeamNameSettingsAndRankingBack() throws Exception {
		File home = File.createTempFile("home", "");
		// Deleting the unique temp file and making a directory under its name gives an empty
		// folder.
		home.delete();
		home.mkdir();
		// The child runs this class's main with the same class path, headless, and shares the
		// test's output.
		Process first = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "SavedDataTest"}).inheritIO().start();
		assertEquals(0, first.waitFor());

		// Set before start so that the restarted emulator reads the stores the child wrote.
		System.setProperty("user.home", home.getPath());
		Game.start(new String[] {"--rms", "file"});
		GameData data = (GameData) Game.get(Game.view, "gameData");
		assertEquals(3, data.playerTeam);
		assertEquals("BAA", data.playerName);
		assertEquals(3, data.rankingTeams[0]);
		assertEquals("BAA", data.rankingNames[0]);
		assertEquals(1, data.rankingScores[0]);
		assertFalse(SoundManager.isSoundOn());
		assertFalse(SoundManager.isVibrationOn());
		Game.toMainMenu();
		Game.press(-2);
		Game.press(-5);
		assertEquals(2, SkillMenuScreen.menuState);
		assertEquals(3, SkillMenuScreen.selectedSlot);
		assertEquals("BAA", SkillMenuScreen.nameBuffer);
		assertTrue(Game.view.sheet.images[64] != null);
		Game.assertPlayerKit();
	}
}
