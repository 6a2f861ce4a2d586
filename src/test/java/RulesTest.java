/*
 * Exercises rule code directly against one emulator session, started once for the class. It covers
 * AnimationData stepping, BitmapFont measuring and wrapping, GameData ranking writes and team
 * tables, SpriteSheet palette swaps and PNG CRCs, the pattern generators, kick reach and
 * nextRandom. Tests that set the static ConfirmDialogScreen.level put it back to 0, so the other
 * tests start from level 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: animation stepping, fonts, ranking, teams, kit colours, patterns. */
public class RulesTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Game.start();
		Game.toMainMenu();
	}

	// Advances by whole frames: each frame lasts its duration in calls.
	private static void advanceFrames(int anim, int frames, boolean backwards) {
		for(int i = 0; i < frames; ++i) {
			// The duration comes from the frame now shown, at the animation's start plus its frame
			// index, so one outer pass advances exactly one frame whatever its length.
			int duration = AnimationData.frameDuration[AnimationData.animPartStart[anim] + AnimationData.getFrameIndex(anim)];
			for(int call = 0; call < duration; ++call) {
				AnimationData.advanceAnim(anim, backwards);
			}
		}
	}

	@Test
	public void animationsLoopStopAtTheirEndAndRunBackwards() {
		// Animation 0's frame count is the gap between its start and animation 1's. Stepping that
		// many frames wraps to frame 0, one step back wraps to the last frame, and it never stops.
		int loopLength = AnimationData.animPartStart[1] - AnimationData.animPartStart[0];
		AnimationData.setAnim(0, false, 0, 0, false);
		AnimationData.resetFrame(0);
		advanceFrames(0, loopLength, false);
		assertEquals(0, AnimationData.getFrameIndex(0));
		advanceFrames(0, 1, true);
		assertEquals(loopLength - 1, AnimationData.getFrameIndex(0));
		assertFalse(AnimationData.isStopped(0));

		// Animation 3 plays once: after length − 1 frames it is on its last frame and still
		// running. One more frame stops it there, and further steps leave it there.
		int length = AnimationData.animPartStart[4] - AnimationData.animPartStart[3];
		AnimationData.resetFrame(3);
		AnimationData.playAnim(3);
		advanceFrames(3, length - 1, false);
		assertEquals(length - 1, AnimationData.getFrameIndex(3));
		assertFalse(AnimationData.isStopped(3));
		advanceFrames(3, 1, false);
		assertTrue(AnimationData.isStopped(3));
		assertEquals(length - 1, AnimationData.getFrameIndex(3));
		advanceFrames(3, 1, false);
		assertEquals(length - 1, AnimationData.getFrameIndex(3));

		AnimationData.resetFrame(3);
		AnimationData.playAnim(3);
		// Run backwards from frame 0, it stops at once and stays on frame 0.
		advanceFrames(3, 1, true);
		assertTrue(AnimationData.isStopped(3));
		assertEquals(0, AnimationData.getFrameIndex(3));
	}

	@Test
	public void fontsMeasureAndWrapText() {
		BitmapFont font = new BitmapFont((short) 10, GameData.SMALL_FONT_WIDTHS, (byte) 9, GameData.SMALL_FONT_CHARS);
		// Unset spacing gives 11 px for "AB" and spacing 1 gives 10. '~' is not in the character
		// set and measures 0.
		assertEquals(11, font.stringWidth("AB"));
		assertEquals(0, font.charWidth('~'));
		font.spacing = 1;
		assertEquals(10, font.stringWidth("AB"));
		font.spacing = 0;
		// At 30 px a line breaks after a space and keeps the space, a newline ends the line with a
		// space, and a word that is too long is cut after six A's. Empty input gives no lines.
		assertArrayEquals(new String[] {"AAA ", "AAA"}, font.wrapText("AAA AAA".toCharArray(), 30));
		assertArrayEquals(new String[] {"A ", "B"}, font.wrapText("A\nB".toCharArray(), 30));
		assertArrayEquals(new String[] {"AAAAAA", "AA"}, font.wrapText("AAAAAAAA".toCharArray(), 30));
		assertEquals(0, font.wrapText(new char[0], 30).length);
		// The drawing is not checked; it only has to complete after a frame has been painted.
		Game.step(1);
		font.drawAlignedChars(Game.view.sheet, 88, 0, "ABC".toCharArray(), 2, 3, (byte) 1);
	}

	@Test
	public void rankingRowIsWrittenOnlyWhenTheLevelIsCleared() throws Exception {
		GameData data = new GameData();
		data.playerTeam = 9;
		data.playerName = "XYZ";
		data.rankIndex = 2;
		// Progress (0, 0) is not a cleared level, so the save must leave record 3 (rankIndex 2 +
		// 1) at its team 4.
		data.setProgress(0, 0);
		assertFalse(data.isLevelCleared());
		data.saveRanking();
		assertEquals(4, Game.recordData("WorldSoccer", 3).readInt());
		// The row is written at score 3 and not overwritten by score 2, so it reads team 9, XYZ, 3
		// in the order team int, name UTF, score int.
		data.setProgress(0, 3);
		data.saveRanking();
		data.setProgress(0, 2);
		data.saveRanking();
		DataInputStream row = Game.recordData("WorldSoccer", 3);
		assertEquals(9, row.readInt());
		assertEquals("XYZ", row.readUTF());
		assertEquals(3, row.readInt());
		// A second save at score 3 replaces the name, and record 1 still holds team 18, so only
		// row 3 is touched.
		data.playerName = "QQQ";
		data.setProgress(0, 3);
		data.saveRanking();
		row = Game.recordData("WorldSoccer", 3);
		row.readInt();
		assertEquals("QQQ", row.readUTF());
		assertEquals(18, Game.recordData("WorldSoccer", 1).readInt());
	}

	@Test
	public void teamNamesCodesAndSquadColoursComeFromTheTables() {
		assertEquals("Germany", GameData.teamNames[0]);
		assertEquals("Serbia and Montenegro", GameData.teamNames[9]);
		assertEquals("Australia", GameData.teamNames[31]);
		assertEquals("CIV", GameData.teamCodes[23]);
		assertEquals("AUS", GameData.teamCodes[31]);
		// loadSquad(0) fills the static palette with team 0's 21 colours.
		new GameData().loadSquad(0);
		assertArrayEquals(new int[] {5138303, 6915749, 12372185, 13949161, 5466237, 6915749, 9349065, 12372185, 15001327, 15001327,
				5466237, 6915749, 9349065, 12372185, 15001327, 15001327, 197379, 986895, 3026478, 4671303, 9868950}, GameData.palette);
	}

	@Test
	public void paletteSwapRecoloursFromTheOriginalBytesAndRewritesTheCrc() throws Exception {
		SpriteSheet sheet = Game.view.sheet;
		// Each swap starts from the image's original bytes: the second swap recolours pixel 2 and
		// brings pixel 0 back to its default colour.
		sheet.loadPalettedImage(64, 64, new int[] {GameData.defaultPalette[0]}, new int[] {0x123456});
		assertEquals(0x123456, Game.pixel(64, 0));
		assertEquals(GameData.defaultPalette[1], Game.pixel(64, 2));
		sheet.loadPalettedImage(64, 64, new int[] {GameData.defaultPalette[1]}, new int[] {0x654321});
		assertEquals(GameData.defaultPalette[0], Game.pixel(64, 0));
		assertEquals(0x654321, Game.pixel(64, 2));

		// The chunk is 4 type bytes, 6 data bytes and 4 CRC bytes; updateCrc(chunk, 0, 10) must
		// store the CRC-32 of bytes 0 to 9 big-endian in bytes 10 to 13.
		byte[] chunk = {'P', 'L', 'T', 'E', 1, 2, 3, 4, 5, 6, 0, 0, 0, 0};
		Method updateCrc = SpriteSheet.class.getDeclaredMethod("updateCrc", new Class[] {byte[].class, int.class, int.class});
		updateCrc.setAccessible(true);
		updateCrc.invoke(sheet, new Object[] {chunk, new Integer(0), new Integer(10)});
		CRC32 crc = new CRC32();
		crc.update(chunk, 0, 10);
		// The first byte is widened to long so that the shift by 24 cannot give a negative value
		// to compare with getValue().
		assertEquals(crc.getValue(), ((chunk[10] & 0xffL) << 24) | ((chunk[11] & 0xff) << 16) | ((chunk[12] & 0xff) << 8) | (chunk[13] & 0xff));
	}

	private static void assertNoRunLongerThanThree(byte[] symbols) {
		int run = 1;
		for(int i = 1; i < symbols.length; ++i) {
			// A change of symbol resets the run to 1; four equal symbols in a row reach 4 and
			// fail.
			run = symbols[i] == symbols[i - 1] ? run + 1 : 1;
			assertTrue(run <= 3);
		}
	}

	@Test
	public void trainingPatternsNeverRepeatASymbolMoreThanThreeTimes() throws Exception {
		GameData data = (GameData) Game.get(Game.view, "gameData");
		CodeGuessScreen codes = new CodeGuessScreen(Game.view, data);
		Method generatePattern = CodeGuessScreen.class.getDeclaredMethod("generatePattern", new Class[] {int.class});
		generatePattern.setAccessible(true);
		PenaltyScreen posts = new PenaltyScreen(Game.view, data);
		Method generateItems = PenaltyScreen.class.getDeclaredMethod("generateItems", new Class[0]);
		generateItems.setAccessible(true);
		// At level 14, generatePattern(6) must give 9 symbols and generateItems 19 kinds; 300
		// rounds sample the random draws.
		ConfirmDialogScreen.level = 14;
		for(int i = 0; i < 300; ++i) {
			generatePattern.invoke(codes, new Object[] {new Integer(6)});
			assertEquals(9, ((byte[]) Game.get(codes, "pattern")).length);
			assertNoRunLongerThanThree((byte[]) Game.get(codes, "pattern"));
			generateItems.invoke(posts, new Object[0]);
			assertEquals(19, ((byte[]) Game.get(posts, "itemKinds")).length);
			assertNoRunLongerThanThree((byte[]) Game.get(posts, "itemKinds"));
		}
		ConfirmDialogScreen.level = 0;
	}

	@Test
	public void postsInReachAndTheFreeKickTargetCanBeHit() throws Exception {
		GameData data = (GameData) Game.get(Game.view, "gameData");
		PenaltyScreen posts = new PenaltyScreen(Game.view, data);
		posts.phase = 1;
		// The post's left edge 10 px past the character's right edge (drawn from x 48) is in reach.
		((int[]) Game.get(posts, "itemPositions"))[0] = 176 - 48 - AnimationData.groupWidths[posts.selectedOption] - 10;
		// Releasing '1' in phase 1 with the post in reach must set kickPending.
		posts.onKeyReleased(49);
		assertTrue(((Boolean) Game.get(posts, "kickPending")).booleanValue());

		// For levels 13 to 15 a new free kick's targetWidth stays 8.
		for(ConfirmDialogScreen.level = 13; ConfirmDialogScreen.level < 16; ++ConfirmDialogScreen.level) {
			assertEquals(8, Game.getInt(new FreeKickScreen(Game.view, data), "targetWidth"));
		}
		ConfirmDialogScreen.level = 0;
	}

	@Test
	public void nextRandomGivesEveryValueBelowItsBound() {
		// 300 draws of nextRandom(3) must hit 0, 1 and 2; any value of 3 or more would break the
		// array index.
		boolean[] seen = new boolean[3];
		for(int i = 0; i < 300; ++i) {
			seen[GameView.nextRandom(3)] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}
}
