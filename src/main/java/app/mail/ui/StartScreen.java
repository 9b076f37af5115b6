/*
 * Signs the user in with an address and password, either typed in or read back from the mail_login
 * record on open. A successful reply stores the pair in that record and marks the screen done. It
 * then asks for the folder list with the folder screen as listener, schedules that screen's
 * refresh and starts MailPollTask on a timer at once. A failed reply brings this screen back with
 * the error text.
 */
package app.mail.ui;

import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * The sign-in screen. A sign-in saved on the device (the record "mail_login") is used at once;
 * once signed in, MailPollTask brings up the folder list and the background mail check starts.
 */
public final class StartScreen extends MenuCanvas implements CommandListener, ResponseListener {
	// 变量
	private final CYahooMailClient client;
	private final AddressField addressField;
	private final MailTextField passwordField;
	private final Command signInCommand;
	private final Command exitCommand;
	private boolean done;

	public StartScreen(CYahooMailClient client) {
		super(Strings.get("KTextSignIn"));
		this.client = client;
		addressField = new AddressField(Strings.get("KTextAddress"), "");
		addressField.resizable = false;
		addressField.setSample(Strings.get("KTextPassword"));
		passwordField = new MailTextField(Strings.get("KTextPassword"), "", 64, (byte) 3);
		passwordField.resizable = false;
		passwordField.setSample(Strings.get("KTextPassword"));
		signInCommand = new Command(Strings.get("KCmdSignIn"), Command.OK, 1);
		exitCommand = new Command(Strings.get("KCmdExit"), Command.EXIT, 1);
		addCommand(signInCommand);
		addCommand(exitCommand);
		appendItem(addressField);
		appendItem(passwordField);
		appendItem(new CommandItem(signInCommand, this));
		setCommandListener(this);
	}

	/** True once signed in. */
	public final boolean isDone() {
		return done;
	}

	/** Signs in with the saved sign-in, if there is one. */
	public final void open() {
		// done is cleared on each open, so isDone reports only a sign-in that completes after it.
		done = false;
		if (!DraftStore.exists("mail_login")) {
			return;
		}
		try {
			DraftStore store = DraftStore.open("mail_login", false);
			// The record holds the address, then the password, as two UTF strings written by
			// onResponse; a read failure is logged and no sign-in is sent.
			DataInputStream in = store.openReader();
			addressField.setText(in.readUTF());
			passwordField.setText(in.readUTF());
			store.close();
			signIn();
		} catch (Exception e) {
			Log.error("StartScreen.open", e);
		}
	}

	private void signIn() {
		// The progress screen goes up first; the reply later reaches onResponse on the request's
		// own thread.
		client.showProgress(Strings.get("KTextSigningIn"), this);
		client.signIn(addressField.getText().trim(), passwordField.getText(), this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == signInCommand) {
			// A blank address is refused before any request is sent; the password may be empty.
			if (addressField.getText().trim().length() == 0) {
				showMessage(Strings.get("KTextEnterAddress"));
			} else {
				signIn();
			}
		} else if (c == exitCommand) {
			client.commandAction(client.exitCommand, this);
		}
	}

	public final void onResponse(Exception exception, byte[] data, int code) {
		if (exception != null) {
			client.show(this, false);
			showMessage(Strings.format("KTextGenericError", new Object[] { exception.getMessage() }));
			return;
		}
		try {
			// The old record is deleted and created anew so it holds only this pair; a failure to
			// store is just logged and the sign-in carries on.
			DraftStore.delete("mail_login");
			DraftStore store = DraftStore.open("mail_login", true);
			StoreWriter w = store.openWriter();
			w.writeUTF(addressField.getText().trim());
			w.writeUTF(passwordField.getText());
			w.close();
			store.close();
		} catch (Exception e) {
			Log.error("StartScreen.save", e);
		}
		done = true;
		client.checkMail(client.folderScreen);
		client.folderScreen.scheduleRefresh(false);
		new Timer().schedule(new MailPollTask(client), 0);
	}

	public final void onSelect() {
		EventLog log = new EventLog();
		log.put("screen", "Sign In");
		log.put("_li", client.loggedIn ? "1" : "0");
		CYahooMailClient.eventLog.log(954009867, log);
	}
}
