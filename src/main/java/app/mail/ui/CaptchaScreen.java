package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Shows the question the server asks before it sends a message, and sends the message again with
 * the answer; the send result goes to the screen that sent it.
 */
public final class CaptchaScreen extends MenuCanvas implements CommandListener {
	// 变量
	private final CYahooMailClient client;
	private final TextBlock question = new TextBlock("", 0);
	private final MailTextField answerField;
	private final Command submitCommand;
	private final Command cancelCommand;
	private ResponseListener listener;
	private Displayable returnScreen;

	public CaptchaScreen(CYahooMailClient client) {
		super(Strings.get("KTextCaptcha"));
		this.client = client;
		answerField = new MailTextField(Strings.get("KTextAnswer"), "", 20, (byte) 1);
		answerField.resizable = false;
		answerField.suggestions = false;
		submitCommand = new Command(Strings.get("KCmdSend"), Command.OK, 1);
		cancelCommand = new Command(Strings.get("KCmdCancel"), Command.CANCEL, 1);
		addCommand(submitCommand);
		addCommand(cancelCommand);
		appendItem(question);
		appendItem(answerField);
		appendItem(new CommandItem(submitCommand, this));
		setCommandListener(this);
	}

	public final void show(String challenge, ResponseListener listener, Displayable returnScreen) {
		this.listener = listener;
		this.returnScreen = returnScreen;
		question.text = challenge;
		answerField.setText("");
		setFocus(1);
		// The mail check that follows a send would take the question away; it waits for the answer.
		// The screen that sent the message starts that check once its command is done, so the check
		// is stopped after it.
		CYahooMailClient.display.callSerially(new Runnable() {
			public void run() {
				client.folderScreen.stopRefresh();
			}
		});
		client.show(this, true);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == submitCommand) {
			client.showProgress(Strings.get("KTextSendingMessage"), this);
			client.sendCaptcha(answerField.getText().trim(), listener);
			client.folderScreen.stopRefresh();
			client.folderScreen.startRefresh(1000, true);
		} else if (c == cancelCommand) {
			client.folderScreen.scheduleRefresh(false);
			client.show(returnScreen, false);
		}
	}

	public final void onSelect() {
	}
}
