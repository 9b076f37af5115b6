/*
 * Draws a command as a centred rounded button, pale yellow when focused and grey otherwise.
 * Choosing it passes the command, with the owning MenuCanvas as displayable, to the target
 * listener.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * A button row; choosing it runs its command on the listener.
 */
public final class CommandItem extends ContentItem {
	// 变量
	private final Command command;
	private final CommandListener target;

	public CommandItem(Command command, CommandListener target) {
		this.command = command;
		this.target = target;
	}

	public final void onSelect() {
		target.commandAction(command, menu);
	}

	public final void paint(Graphics g, int w, int h) {
		// The button is as wide as its label plus 20 pixels and is centred. For example, a row 176
		// wide with a 60-pixel label gives bw 80 and x 48.
		int bw = ButtonPainter.labelStyle.stringWidth(command.getLabel()) + 20;
		int x = (w - bw) / 2;
		g.setColor(focused ? 0xfdfbc2 : 0xe0e0e0);
		g.fillRoundRect(x, 2, bw, h - 4, 6, 6);
		g.setColor(0x7b0099);
		g.drawRoundRect(x, 2, bw, h - 4, 6, 6);
		g.setColor(0);
		ButtonPainter.labelStyle.draw(g, command.getLabel(), w / 2, 4, Graphics.TOP
				| Graphics.HCENTER);
	}

	protected final int getMinContentHeight() {
		return ButtonPainter.labelStyle.font.getHeight() + 8;
	}

	public final int getPrefContentHeight(int w) {
		return ButtonPainter.labelStyle.font.getHeight() + 8;
	}
}
