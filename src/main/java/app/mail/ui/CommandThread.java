/*
 * Runs a canvas command on its own thread by passing the command to the owner's listener, with the
 * source canvas as the displayable; any exception the listener throws is caught and dropped.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;

final class CommandThread extends Thread {

	private final Command command;
	private final MenuCanvas owner, source;

	CommandThread(MenuCanvas owner, Command command, MenuCanvas source) {
		this.owner = owner;
		this.command = command;
		this.source = source;
	}

	public final void run() {

		if (owner.commandListener != null) {

			try {
				owner.commandListener.commandAction(command, source);
			} catch (Exception e) {
			}
		}
	}
}
