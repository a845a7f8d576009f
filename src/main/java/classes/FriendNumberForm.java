package classes;

import game.Almaznik;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// Asks for a friend's number and sends the JAD's FriendSMS text to it.
final class FriendNumberForm extends Form implements CommandListener {
	public final TextField numberField = new TextField(null, "", 20, TextField.PHONENUMBER);
	private final Command send = new Command(Game.texts[Game.TXT_SEND], Command.OK, 1);
	private final Command back = new Command(Game.texts[Game.TXT_BACK], Command.BACK, 1);
	private final GameMenu menu;

	FriendNumberForm(final String title, final GameMenu menu) {
		super(title);
		this.menu = menu;
		append(numberField);
		addCommand(send);
		addCommand(back);
		setCommandListener(this);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		Display.getDisplay(Almaznik.instance).setCurrent(Game.session.view);
		if(command == back) {
			menu.onEvent((byte)100, null, null);
			return;
		}
		final String number = numberField.getString();
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(number);
			final RecordStore store = RecordStore.openRecordStore("frndNumRMS", true);
			if(store.getNumRecords() > 0) store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), bytes.toByteArray(), 0, bytes.size());
			else store.addRecord(bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
		} catch(Exception ex) { }
		new StoreFacade(menu).send(number, Almaznik.instance.friendSms);
	}
}
