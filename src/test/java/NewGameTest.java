/*
 * Walks the New Game team grid, confirms slot 31 and checks the recoloured kit images: image 16
 * must show paletteBuffer at every 5th pixel. It then enters a name and reads the Personal record
 * back as the team int followed by the name string.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Job 3: New Game's team grid wraps, confirming a team recolours the kit images 16 and 64, and the
 * three-letter name is saved with the team.
 */
public class NewGameTest {

	@Test
	public void teamGridWrapsKitIsRecolouredAndNameIsSaved() throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.press(-5);
		assertEquals(12, Game.scene());
		assertEquals(0, SkillMenuScreen.menuState);
		// The grid has rows of six with a last row of only 30 and 31. Left from 0 wraps to 5, Up
		// from 5 to 29 and Down back to 5. Right from 5 wraps to 0 and Up to 30. Two Rights in the
		// short row end on 30, and Left from 30 gives 31.
		Game.press(-3);
		assertEquals(5, SkillMenuScreen.selectedSlot);
		Game.press(-1);
		assertEquals(29, SkillMenuScreen.selectedSlot);
		Game.press(-2);
		assertEquals(5, SkillMenuScreen.selectedSlot);
		Game.press(-4);
		Game.press(-1);
		assertEquals(30, SkillMenuScreen.selectedSlot);
		Game.press(-4);
		Game.press(-4);
		assertEquals(30, SkillMenuScreen.selectedSlot);
		Game.press(-3);
		assertEquals(31, SkillMenuScreen.selectedSlot);
		Game.press(-5);
		assertEquals(1, SkillMenuScreen.menuState);
		int[] kit = (int[]) Game.get(Game.screen(), "paletteBuffer");
		for(int i = 0; i < 8; ++i) {
			assertEquals(kit[i], Game.pixel(16, i * 5));
		}
		Game.assertPlayerKit();
		// " CZ" needs Up from A to give a space and a second Up to give Z. The second Right leaves
		// the cursor on the third letter, and the left soft key saves.
		Game.press(-1);
		Game.press(-4);
		Game.press(-2);
		Game.press(-2);
		Game.press(-4);
		Game.press(-4);
		Game.press(-1);
		Game.press(-1);
		Game.press(-6);
		assertEquals(2, SkillMenuScreen.menuState);
		DataInputStream personal = Game.recordData("Personal", 1);
		assertEquals(31, personal.readInt());
		assertEquals(" CZ", personal.readUTF());
	}
}
