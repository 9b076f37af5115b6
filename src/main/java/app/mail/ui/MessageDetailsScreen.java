/*
 * A read-only screen that lists the sender, the recipients, the subject and the date of one
 * message. setMessage records the client's current screen as the target of Back, then clears the
 * old rows. It adds one row for each address list that is present, followed by the subject and
 * date rows.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * All the addresses, the subject and the date of a message; Back returns to the message.
 */
public final class MessageDetailsScreen extends MenuCanvas implements CommandListener {
	// 变量
	private final CYahooMailClient client;
	private final Command backCommand;
	private Displayable returnScreen;

	public MessageDetailsScreen(CYahooMailClient client) {
		super(Strings.get("KCmdShowDetail"));
		this.client = client;
		backCommand = new Command(Strings.get("KCmdBack"), Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void setMessage(Message message) {
		// The screen is read here, so Back returns to whatever screen was current when setMessage
		// ran.
		returnScreen = client.currentScreen;
		clearItems();
		addRow("KTextFrom", message.sender == null ? null : new ContactEntry[] { message.sender });
		addRow("KTextTo", message.to);
		addRow("KTextCC", message.cc);
		addRow("KTextBCC", message.bcc);
		appendItem(new ItemField(Strings.get("KTextSubject"), message.subject, (byte) 0));
		// The stored date is scaled by 1000, as in the message list rows.
		appendItem(new ItemField(Strings.get("KTextDate"),
				CYahooMailClient.formatDate(message.date * 1000L), (byte) 0));
	}

	private void addRow(String labelKey, ContactEntry[] addresses) {
		// A null or empty list adds no row, so a message with no cc shows no CC line.
		if (addresses == null || addresses.length == 0) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < addresses.length; i++) {
			ContactEntry a = addresses[i];
			// Entries are joined by bare commas, which the multi-value row splits into one line
			// each. For example, Ann at a@x and b@y give "Ann <a@x>,b@y".
			sb.append(i > 0 ? "," : "").append(a.name != null && a.name.length() > 0
					? a.name + " <" + a.email + ">" : a.email);
		}
		ItemField row = new ItemField(Strings.get(labelKey), sb.toString(), (byte) 0);
		row.multiValue = true;
		appendItem(row);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			client.show(returnScreen, false);
		}
	}

	public final void onSelect() {
		// Each time the screen is selected, it logs the screen name and whether the client is
		// logged in.
		EventLog log = new EventLog();
		log.put("screen", "Message Details");
		log.put("_li", client.loggedIn ? "1" : "0");
		CYahooMailClient.eventLog.log(954009867, log);
	}
}
