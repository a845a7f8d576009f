package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import game.Almaznik;

// Sending the game to a friend through the SMS stand-in (stubs/), and the more-games link.
public class SmsTest extends MidletTestBase {
	// Opens the form from the main menu, fills in the number and sends; returns what the network recorded.
	static String send(final String number, final String expectedPrefill) throws Exception {
		choose(7);
		press(FIRE);
		final FriendNumberForm form = (FriendNumberForm) field(Game.session.world.listener, "friendForm");
		for (int i = 0; i < 1000 && Display.getDisplay(Almaznik.instance).getCurrent() != form; i++) {
			Thread.sleep(10);
		}
		assertSame(form, Display.getDisplay(Almaznik.instance).getCurrent());
		assertEquals(expectedPrefill, form.numberField.getString());
		form.numberField.setString(number);
		final PrintStream out = System.out;
		final ByteArrayOutputStream record = new ByteArrayOutputStream();
		System.setOut(new PrintStream(record, true));
		try {
			form.commandAction((Command) field(form, "send"), form);
			until(() -> state() == 13 || state() == 14);
		} finally {
			System.setOut(out);
		}
		return record.toString();
	}

	@Test
	public void sendToAFriendTwiceThenWithNoNumber() throws Exception {
		toMainMenu();
		assertTrue(menu().itemFlags[7]);
		final String text = Almaznik.instance.friendSms;
		assertTrue(send("5551234", "").contains("SMS to 5551234: " + text));
		assertEquals(13, state());
		press(RIGHT_SOFT);
		until(() -> state() == 0);
		assertTrue(send("5559876", "5551234").contains("SMS to 5559876: " + text));
		press(RIGHT_SOFT);
		until(() -> state() == 0);
		assertEquals("", send("", "5559876"));
		assertEquals(14, state());
	}

	@Test
	public void backOnTheFormReturnsToTheMenu() {
		toMainMenu();
		choose(7);
		press(FIRE);
		final FriendNumberForm form = (FriendNumberForm) field(Game.session.world.listener, "friendForm");
		form.commandAction((Command) field(form, "back"), form);
		until(() -> state() == 0 && menu().pointer.active);
	}

	@Test
	public void moreGamesOpensTheLinkNamedInTheJad() {
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		final String[] requested = new String[1];
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requested[0] = (String) args[0];
					}
					return method.invoke(emulator, args);
				}));
		toMainMenu();
		choose(10);
		press(FIRE);
		assertEquals("http://localhost/games", requested[0]);
	}
}
