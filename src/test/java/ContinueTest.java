/*
 * Opens Continue twice. With no saved team it gives scene 12 in menu state 0 with
 * GameData.enabled, as New Game does. After New Game has saved a team, it gives state 2 with that
 * slot, name and kit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: Continue with no saved team opens the team grid as New Game does; with a team it opens
 * the training choice with that team, name and kit.
 */
public class ContinueTest {

	@Test
	public void continueOpensTheGridWithoutATeamAndTheTrainingsWithOne() throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.press(-2);
		Game.press(-5);
		assertEquals(12, Game.scene());
		assertEquals(0, SkillMenuScreen.menuState);
		assertTrue(GameData.enabled);
		Game.press(-7);
		assertEquals(3, Game.scene());
		// Up goes back to New Game. In the grid, Right then Down moves from slot 0 to 1 and then
		// 7, because rows are six wide. Down on the first letter turns AAA into BAA, and Select
		// saves it.
		Game.press(-1);
		Game.press(-5);
		assertEquals(0, SkillMenuScreen.menuState);
		Game.press(-4);
		Game.press(-2);
		Game.press(-5);
		Game.press(-2);
		Game.press(-5);
		assertEquals(2, SkillMenuScreen.menuState);
		Game.press(-7);
		assertEquals(3, Game.scene());
		Game.press(-2);
		Game.press(-5);
		assertEquals(12, Game.scene());
		assertEquals(2, SkillMenuScreen.menuState);
		assertEquals(7, SkillMenuScreen.selectedSlot);
		assertEquals("BAA", SkillMenuScreen.nameBuffer);
		assertFalse(GameData.enabled);
		Game.assertPlayerKit();
		Game.step(5);
	}
}
