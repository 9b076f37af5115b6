/*
 * Lists contacts from a search group and adds the chosen address to a field of the client's
 * compose screen. setContacts fills one row per entry, so a row's focus index is its index in
 * contacts. Before showing the picker, the caller sets returnIndex to pick the field and
 * returnScreen for Back. Select appends the address and shows the compose screen whatever
 * returnScreen is.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Lists the contacts a search found; the chosen address is added to the compose screen's To, Cc
 * or Bcc field (returnIndex 0, 1 or 2).
 */
public final class ContactPicker extends MenuCanvas implements CommandListener {
	// 变量
	public Displayable returnScreen;
	public int returnIndex;
	private final CYahooMailClient client;
	private final Command selectCommand;
	private final Command backCommand;
	private ContactEntry[] contacts;

	public ContactPicker(CYahooMailClient client) {
		super(Strings.get("KTextSearchContact"));
		this.client = client;
		selectCommand = new Command(Strings.get("KTextSelect"), Command.OK, 1);
		backCommand = new Command(Strings.get("KCmdBack"), Command.BACK, 1);
		addCommand(selectCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void setContacts(ContactEntry group) {
		contacts = group.entries;
		clearItems();
		for (int i = 0; i < contacts.length; i++) {
			// A row shows "name <email>", or only the address when there is no name.
			TextBlock row = new TextBlock(contacts[i].name == null ? contacts[i].email
					: contacts[i].name + " <" + contacts[i].email + ">");
			row.selectable = true;
			appendItem(row);
		}
		setFocus(0);
	}

	public final void commandAction(Command c, Displayable d) {
		// Only focus on one of the contact rows counts, since the row and entry indexes match.
		if (c == selectCommand && focusIndex >= 0 && focusIndex < contacts.length) {
			ComposeScreen compose = client.composeScreen;
			// Any returnIndex other than 1 or 2 goes to the To field.
			MailTextField field = returnIndex == 1 ? compose.ccField
					: returnIndex == 2 ? compose.bccField : compose.toField;
			String text = field.getText().trim();
			field.setText((text.length() > 0 ? text + ", " : "") + contacts[focusIndex].email);
			client.show(compose, false);
		} else if (c == backCommand) {
			client.show(returnScreen, false);
		}
	}

	public final void onSelect() {
	}
}
