package app.mail.ui;

import javax.microedition.lcdui.Command;

import main.CYahooMailClient;

/**
 * The notice or question that MenuCanvas.showMessage puts over a screen. A notice (kind 1 with no
 * command of the caller's) offers OK, which goes back to the screen; the commands a caller adds
 * go to the listener it sets.
 */
public final class MessageBox extends MenuCanvas {
	// 变量
	private final MenuCanvas parent;
	private final Command okCommand;

	public MessageBox(MenuCanvas parent, int kind) {
		super(CYahooMailClient.appName);
		this.parent = parent;
		okCommand = new Command(Strings.get("KCmdOK"), Command.OK, 1);
		if (kind == 1) {
			super.addCommand(okCommand);
		}
	}

	/** The caller's first command takes the place of OK. */
	public final void addCommand(Command command) {
		softCommands.remove(okCommand);
		super.addCommand(command);
	}

	public final void handleCommand(Command command) {
		if (command == okCommand || commandListener == null) {
			CYahooMailClient.display.setCurrent(parent);
		} else {
			super.handleCommand(command);
		}
	}

	public final void onSelect() {
	}
}
