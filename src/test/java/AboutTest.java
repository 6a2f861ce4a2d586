/*
 * Writes a temporary JAD whose MIDlet-Version comes from the midlet.version system property. It
 * starts the emulator with that JAD as its properties, opens About (scene 9) and checks the shown
 * lines hold the name followed by "V." and the version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** Job 15: the About text shows the MIDlet-Version property. */
public class AboutTest {

	@Test
	public void aboutShowsTheMidletVersion() throws Exception {
		String version = System.getProperty("midlet.version");
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: World Soccer Training PRO, , GameMidlet\nMIDlet-Name: World Soccer Training PRO\nMIDlet-Vendor: Brightleaf\nMIDlet-Version: " + version + "\n");
		out.close();
		Game.start(new String[] {"--rms", "memory", "--propertiesjad", jad.getPath()});
		Game.toMainMenu();
		// Five Downs move the cursor from New Game to About, the sixth item.
		for(int i = 0; i < 5; ++i) {
			Game.press(-2);
		}
		Game.press(-5);
		assertEquals(9, Game.scene());
		// The lines are joined, so the check does not depend on where the text was split into
		// items.
		String text = "";
		for(int i = 0; i < MenuScreen.items.length; ++i) {
			text += MenuScreen.items[i];
		}
		// The trailing space pins the version's end, so a longer version such as 1.0.1 would not
		// pass for 1.0.
		assertTrue(text, text.indexOf("World Soccer Training PRO V." + version + " ") >= 0);
		Game.press(-7);
		assertEquals(3, Game.scene());
	}
}
