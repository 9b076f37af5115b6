package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * A list screen whose rows run its select command when chosen.
 */
public abstract class CommandScreen extends MenuCanvas implements CommandListener {
	// 变量
	public Command selectCommand;

	public CommandScreen(String title) {
		super(title);
		setCommandListener(this);
	}
}
