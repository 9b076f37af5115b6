package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
 * A row of a MenuCanvas. The canvas lays the rows out, paints them and hands them its keys; a row
 * may carry commands of its own, which the options menu lists ahead of the screen's.
 */
public abstract class ContentItem extends CustomItem {
	// 变量
	public MenuCanvas menu;
	public boolean focused;
	/** Told when the row is chosen; each kind of row knows its listener's type. */
	public Object listener;
	protected CommandMenu commands;
	protected CommandListener commandListener;

	// 构造
	public ContentItem() {
		super(null);
	}

	public void setOwner(MenuCanvas menu) {
		this.menu = menu;
	}

	public void setListener(Object listener) {
		this.listener = listener;
	}

	// 命令
	public abstract void onSelect();

	public CommandMenu getCommands() {
		return commands;
	}

	/** Like Item.addCommand, a command already held is not added twice. */
	public void addCommand(Command c) {
		if (c == null) {
			return;
		}
		if (commands == null) {
			commands = new CommandMenu();
		}
		commands.remove(c);
		commands.add(c);
	}

	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	// 焦点
	public boolean isTraversable() {
		return false;
	}

	protected boolean traverse(int dir, int w, int h, int[] visRect) {
		return false;
	}

	protected void traverseOut() {
	}

	// 键事件
	protected void keyPressed(int keyCode) {
		if (keyCode == -5) {
			onSelect();
		}
	}

	protected void keyReleased(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	// 绘制
	protected abstract void paint(Graphics g, int w, int h);

	/** The background of a list row: grey while focused, with a line along its bottom. */
	protected final void paintRow(Graphics g, int w, int h) {
		if (focused) {
			g.setColor(0xcccccc);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(0xafafaf);
		g.drawLine(0, h - 1, w, h - 1);
	}

	protected abstract int getMinContentHeight();

	protected abstract int getPrefContentHeight(int w);

	protected int getMinContentWidth() {
		return menu.getWidth();
	}

	protected int getPrefContentWidth(int h) {
		return menu.getWidth();
	}
}
