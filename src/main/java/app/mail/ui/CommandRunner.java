/*
 * Runs the command chosen in a CommandMenuCanvas on its own thread. An index below the focused
 * item's count goes to that item, but only if the item is a CommandListener. Any other index goes
 * to the canvas listener, or to the parent's handleCommand when there is no listener. Any
 * exception is dropped.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

final class CommandRunner extends Thread {
	// 变量
	private final CommandMenuCanvas canvas;

	// 构造
	CommandRunner(CommandMenuCanvas canvas) {
		this.canvas = canvas;
	}

	// 运行
	public final void run() {
		try {
			// 执行命令
			if (CommandMenuCanvas.itemOf(canvas) != null
					&& CommandMenuCanvas.selectedIndexOf(canvas) < CommandMenuCanvas.itemCountOf(canvas)) {
				ContentItem item;
				// If the item is not a CommandListener, its command does nothing.
				if ((item = CommandMenuCanvas.itemOf(canvas)) instanceof CommandListener) {
					((CommandListener) item)
							.commandAction((Command) canvas.commands
									.get(CommandMenuCanvas.selectedIndexOf(canvas)),
									CommandMenuCanvas.parentOf(canvas));
				}
			} else if (CommandMenuCanvas.listenerOf(canvas) != null) {
				CommandMenuCanvas.listenerOf(canvas).commandAction((Command) canvas.commands
						.get(CommandMenuCanvas.selectedIndexOf(canvas)),
						CommandMenuCanvas.parentOf(canvas));
			} else {
				CommandMenuCanvas.parentOf(canvas).handleCommand((Command) canvas.commands
						.get(CommandMenuCanvas.selectedIndexOf(canvas)));
			}
		} catch (Exception e) {
		} // nothing
	}
}
