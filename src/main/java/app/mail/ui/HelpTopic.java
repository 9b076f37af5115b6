package app.mail.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * One topic of the help: its text, its parent and its child topics. Choosing it runs the screen's
 * default command, which the help screen sets while a level has sub topics.
 */
public final class HelpTopic extends TextBlock {
	// 变量
	private HelpTopic parent;
	private final Vector children = new Vector();
	private int selectedIndex;

	public HelpTopic() {
		super("");
		selectable = true;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final String getText() {
		return text;
	}

	public final void setParent(HelpTopic parent) {
		this.parent = parent;
	}

	public final HelpTopic getParent() {
		return parent;
	}

	public final void addChild(HelpTopic child) {
		children.addElement(child);
	}

	public final Vector getChildren() {
		return children;
	}

	/** The position this topic had in its parent's list when it was opened. */
	public final void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void onSelect() {
		if (menu != null && menu.softCommands.mode == 1) {
			menu.handleCommand((Command) menu.softCommands.defaultValue);
		}
	}
}
