/*
 * A one-field form that asks for a folder name, either to create a new folder or to rename the
 * client's current folder. The public constructors choose the mode, and the rename form starts
 * with that folder's present name. On OK the trimmed name is checked, a progress screen is shown
 * and the client request is sent, with the folder screen named as the receiver of the reply.
 * Cancel clears the client's current index and returns to the folder screen.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Asks for a folder name and creates a folder with it, or renames the client's current folder when
 * made with a mode, starting from its name. The reply goes to the folder screen.
 */
public final class FolderNameDialog extends MenuCanvas implements CommandListener {
	// 变量
	private final CYahooMailClient client;
	private final FolderScreen folderScreen;
	private final String screenName;
	private final boolean rename;
	private final MailTextField nameField;
	private final Command okCommand;
	private final Command cancelCommand;

	public FolderNameDialog(String screenName, String title, FolderScreen folderScreen,
			CYahooMailClient client) {
		this(screenName, title, folderScreen, client, false);
	}

	public FolderNameDialog(String screenName, String title, FolderScreen folderScreen,
			CYahooMailClient client, byte mode) {
		this(screenName, title, folderScreen, client, true);
		// Any mode value gives the rename form. The current folder's name replaces the empty text
		// the private constructor put in the field.
		nameField.setText(client.currentFolder().info.folder.name);
	}

	private FolderNameDialog(String screenName, String title, FolderScreen folderScreen,
			CYahooMailClient client, boolean rename) {
		super(title);
		this.screenName = screenName;
		this.folderScreen = folderScreen;
		this.client = client;
		this.rename = rename;
		// Kind 1 is none of 2, 3 or 5, so the field is editable and takes any text up to 50
		// characters. Not resizable keeps it to one line.
		nameField = new MailTextField(Strings.get("KTextFolderName"), "", 50, (byte) 1);
		nameField.resizable = false;
		okCommand = new Command(Strings.get("KCmdOK"), Command.OK, 1);
		cancelCommand = new Command(Strings.get("KCmdCancel"), Command.CANCEL, 1);
		addCommand(okCommand);
		addCommand(cancelCommand);
		appendItem(nameField);
		// OK is offered both as a soft command and as a row, and both reach this listener.
		appendItem(new CommandItem(okCommand, this));
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// After trimming, a name of only spaces counts as empty, so the dialog stays open with
			// a notice and sends no request.
			String name = nameField.getText().trim();
			if (name.length() == 0) {
				showMessage(Strings.get("KTextFolderNameEmpty"));
				return;
			}
			if (rename) {
				client.showProgress(Strings.get("KTextRenamingFolder"), folderScreen);
				// The folder renamed is read from the client when OK is pressed, not when the
				// dialog was built.
				client.renameFolder(client.currentFolder().info.folder, name, folderScreen);
			} else {
				client.showProgress(Strings.get("KTextCreatingFolder"), folderScreen);
				client.createFolder(name, folderScreen);
			}
		} else if (c == cancelCommand) {
			// -1 leaves the client with no current folder index before the folder screen returns.
			client.currentIndex = -1;
			client.show(folderScreen, false);
		}
	}

	public final void onSelect() {
		EventLog log = new EventLog();
		log.put("screen", screenName);
		log.put("_li", client.loggedIn ? "1" : "0");
		CYahooMailClient.eventLog.log(954009867, log);
	}
}
