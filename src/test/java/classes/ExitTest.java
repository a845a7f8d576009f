package classes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.Almaznik;

public class ExitTest extends MidletTestBase {
	@Test
	public void exitEndsTheMidlet() {
		toMainMenu();
		choose(12);
		assertNotNull(MIDletBridge.getMIDletContext(Almaznik.instance));
		press(FIRE);
		assertNull(MIDletBridge.getMIDletContext(Almaznik.instance));
	}
}
