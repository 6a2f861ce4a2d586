/*
 * Opens Instructions (scene 8, the fifth main-menu item). Each page replaces MenuScreen.items, so
 * its first line tells which page is shown. Left on page 0 stays there, eight Rights stop at the
 * last page, 6, and Left then shows page 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the instructions have seven pages (Left/Right), scroll with Up/Down, and go back. */
public class InstructionsTest {

	@Test
	public void sevenPagesScrollAndBack() throws Exception {
		Game.start();
		Game.toMainMenu();
		for(int i = 0; i < 4; ++i) {
			Game.press(-2);
		}
		Game.press(-5);
		assertEquals(8, Game.scene());
		MenuScreen help = (MenuScreen) Game.screen();
		assertTrue(MenuScreen.items[0].startsWith("Follow"));
		Game.press(-3);
		assertEquals(0, Game.getInt(help, "page"));
		for(int i = 0; i < 8; ++i) {
			Game.press(-4);
		}
		assertEquals(6, Game.getInt(help, "page"));
		assertTrue(MenuScreen.items[0].startsWith("Left Softkey"));
		Game.press(-3);
		assertEquals(5, Game.getInt(help, "page"));
		assertEquals("Free Kick: ", MenuScreen.items[0]);
		// As many Downs as there are lines drive selectIndex to its limit, items.length −
		// visibleItems, the first line of the last full view; one Up moves it back by one.
		for(int i = 0; i < MenuScreen.items.length; ++i) {
			Game.press(-2);
		}
		assertEquals(MenuScreen.items.length - MenuScreen.visibleItems, Game.getInt(help, "selectIndex"));
		Game.press(-1);
		assertEquals(MenuScreen.items.length - MenuScreen.visibleItems - 1, Game.getInt(help, "selectIndex"));
		Game.press(-7);
		assertEquals(3, Game.scene());
	}
}
