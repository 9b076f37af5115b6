package app.mail.ui;

import javax.microedition.lcdui.Command;

/**
 * A command with a keypad shortcut; menus draw the key as a badge and run the command when it
 * is pressed.
 */
public class KeyCommand extends Command {
	// 变量
	public char key;

	// 构造
	public KeyCommand(String label, int type, char key) {
		super(label, type, 1);
		this.key = key;
	}
}
