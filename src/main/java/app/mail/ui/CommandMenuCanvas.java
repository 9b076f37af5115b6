/*
 * Shows a full-screen command popup over the parent's tall view: a bottom bar with select and
 * cancel labels, plus a rounded box listing commands in a scrolling window. Rows are split by a
 * line wherever command priority changes, and a round badge shows any hotkey. The first
 * constructor puts the focused item's commands ahead of the parent's soft commands and records
 * their count. CommandRunner uses that count to send a chosen index either to the item or to the
 * listener. Keys are matched against hotkeys first, then used to move the selection with
 * wraparound. Selecting returns to the parent and runs the command on a new thread.
 */
package app.mail.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import main.CYahooMailClient;

public final class CommandMenuCanvas extends Canvas {
	// 变量
	private MenuCanvas parent;
	private int selectedIndex = 0;
	private int scrollOffset = 0;
	private int visibleRows = 0;
	public CommandMenu commands = null;
	public int commandCount = 0;
	private CommandListener listener;
	private ContentItem item = null; // 当前选中的Item
	/**
	 * Number of leading entries in commands that came from the focused item; it stays 0 when the
	 * item adds none.
	 */
	private int itemCount = 0; // 当前选中的Item的command数量

	// 构造，合并焦点Item与父级的命令
	public CommandMenuCanvas(MenuCanvas parent) {
		this.parent = parent;
		this.setFullScreenMode(true);
		ContentItem item = parent.getFocusedItem(); // 得到当前选中的Item
		commands = parent.softCommands; // 赋值
		if (item != null) { // 有焦点Item
			CommandMenu cmds = item.getCommands(); // Item的Command集合
			if (cmds != null && cmds.size > 0) { // 有Item的Command
				commands = commands.copy();
				CommandMenu newCmds = cmds.copy(); // 新的Command
				this.item = item;
				itemCount = newCmds.size;
				// Splices the copied item list in front of the copied soft commands: with 2 item
				// commands and 3 soft commands, indices 0 and 1 belong to the item and 2 to 4 to
				// the parent.
				newCmds.last.next = commands.head;
				newCmds.last = commands.last;
				newCmds.size += commands.size;
				commands = newCmds;
			}
		}
		commandCount = commands.size;
		listener = parent.commandListener;
	}

	// 构造，使用指定的命令集合和监听器
	public CommandMenuCanvas(MenuCanvas parent, CommandMenu commands,
			CommandListener l) {
		this.parent = parent;
		this.setFullScreenMode(true);
		this.commands = commands;
		commandCount = commands.size;
		listener = l;
	}

	// 其他
	protected final void showNotify() {
		super.showNotify();
		this.setFullScreenMode(true);
	}

	// 绘制
	protected final void paint(Graphics g) {
		// 绘制父级
		parent.paintTall(g);
		// 其他
		int lineHeight = g.getFont().getHeight() + 2;
		CommandSlot s = commands.head;
		// The menu box takes 60% of the width, or 80% in portrait: 192 px on a 240x320 screen.
		int menuWidth = getWidth() * 6 / 10;
		if (getWidth() < getHeight()) {
			menuWidth = (getWidth() << 3) / 10;
		}
		int softCmdsHeight = ButtonPainter.textStyle.font.getHeight() + 2;
		visibleRows = (getHeight() - (g.getFont().getHeight() << 1) - 4 - 4 - softCmdsHeight)
				/ lineHeight;
		// Rows left after the scroll offset, capped at what fits.
		int rows = commandCount - scrollOffset;
		if (rows > visibleRows) {
			rows = visibleRows;
		}
		int menuHeight = lineHeight * rows;
		// 绘制底部
		int w = getWidth();
		g.setClip(0, getHeight() - softCmdsHeight, w, softCmdsHeight);
		GradientPainter.fill(g, getHeight() - softCmdsHeight, w, softCmdsHeight,
				new int[] { 0x3a3a3a, 0x131313 }, new short[] { 0,
						(short) softCmdsHeight });
		g.setColor(0xffffff);
		ButtonPainter.textStyle.draw(g, Strings.get("KTextSelect"), 2, getHeight() - 2, 
				(getWidth() << 2) / 10, Graphics.BOTTOM | Graphics.LEFT);
		ButtonPainter.textStyle.draw(g, Strings.get("KCmdCancel"), w - 2,
					getHeight() - 2, (getWidth() << 2) / 10, Graphics.BOTTOM | Graphics.RIGHT);
		// 绘制命令菜单
		int y = getHeight() - softCmdsHeight - 2 - menuHeight;
		// The box sits 2 px above the bottom bar; the clip is a few pixels larger than the box so
		// the rounded border is not cut off.
		g.setClip(1, y - 5, menuWidth + 11, menuHeight + 5 + 5 + 1);
		g.setColor(0xfdfbc2);
		g.fillRoundRect(1, y - 2, menuWidth + 10, menuHeight + 5, 4, 4);
		g.setColor(0x7b0099);
		g.drawRoundRect(1, y - 2, menuWidth + 10, menuHeight + 5, 4, 4);

		// 准备绘制
		g.setColor(0);
		int offset = scrollOffset;
		// Walks the list to the first visible slot, since CommandSlot links only forward.
		for (; offset > 0; offset--) { // 搜索需要显示的第一个选项
			s = s.next;
		}
		// 绘制命令项
		int lastPriority = -1; // 优先分隔条
		y++;
		for (int i = 0; i < rows && !(i > visibleRows); i++) {
			// 绘制选中状态
			if (i + scrollOffset == selectedIndex) {
				g.setColor(0xcccccc);
				g.fillRoundRect(8, y, menuWidth - 6 - 1, lineHeight, 5, 5);
			}
			g.setColor(0x545454);
			// 绘制优先条
			Command c = (Command) s.value;
			int priority = c.getPriority();
			if (lastPriority != priority) {
				if (lastPriority != -1) {
					g.setColor(0);
					g.drawLine(8, y, menuWidth, y);
					g.setColor(0x545454);
				}
				lastPriority = priority;
			}
			// 绘制标签
			ButtonPainter.textStyle.draw(g, c.getLabel(), 13, y + 1, 
					menuWidth - 6 - ButtonPainter.captionStyle.font.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
			// 绘制快捷键
			KeyCommand kc;
			// A badge is drawn only for a KeyCommand whose key is not 0; it is a circle one
			// caption line wide at the right edge, with the key centred in it.
			if ((c instanceof KeyCommand) && (kc = (KeyCommand) c).key != 0) { // 绘制快捷键
				g.setColor(0xffffff);
				g.fillRoundRect(menuWidth - 2
						- ButtonPainter.captionStyle.font.getHeight(), y
						+ (lineHeight - ButtonPainter.captionStyle.font
								.getHeight() >> 1),
						ButtonPainter.captionStyle.font.getHeight(),
						ButtonPainter.captionStyle.font.getHeight(),
						ButtonPainter.captionStyle.font.getHeight() >> 1,
						ButtonPainter.captionStyle.font.getHeight() >> 1);
				g.setColor(0);
				g.drawRoundRect(menuWidth - 2
						- ButtonPainter.captionStyle.font.getHeight(), y
						+ (lineHeight - ButtonPainter.captionStyle.font
								.getHeight() >> 1),
						ButtonPainter.captionStyle.font.getHeight(),
						ButtonPainter.captionStyle.font.getHeight(),
						ButtonPainter.captionStyle.font.getHeight() >> 1,
						ButtonPainter.captionStyle.font.getHeight() >> 1);
				ButtonPainter.captionStyle.draw(g, "" + kc.key, menuWidth - 2
						- (ButtonPainter.captionStyle.font.getHeight() >> 1), y
						+ (lineHeight - ButtonPainter.captionStyle.font
								.getHeight() >> 1),
						ButtonPainter.captionStyle.font.getHeight(),
						Graphics.TOP | Graphics.HCENTER);
			}
			// 绘制下一项
			y += lineHeight;
			s = s.next;
		}
	}

	// 键事件
	protected final void keyRepeated(int keyCode) {
		// These three codes act only on a press, so holding them does not repeat the action; any
		// other key repeats like a press.
		if (keyCode != -5 && keyCode != -6
				&& keyCode != -7) {
			keyPressed(keyCode);
		}
	}

	protected final void keyPressed(int keyCode) {
		// hot key check
		if (keyCode >= 33) {
			// 查找快捷键
			CommandSlot s = commands.head;
			// Codes 33 and up are first matched against hotkeys. The first match goes straight to
			// the menu's listener (the parent's unless one was given), and the selection is ignored.
			KeyCommand selectedHotkey = null;
			// Stops at the first matching key, so earlier commands win when two share a hotkey.
			while (s != null && selectedHotkey == null) {
				if (s.value instanceof KeyCommand) {
					KeyCommand kc = (KeyCommand) s.value;
					if (keyCode == kc.key) {
						selectedHotkey = kc;
					}
				}
				s = s.next;
			}
			// 执行快捷键命令
			if (selectedHotkey != null) {
				listener.commandAction(selectedHotkey, this);
				return;
			}
		}
		// other
		switch (keyCode) {
		// Returns to the parent without running anything.
		case -7:
			CYahooMailClient.display.setCurrent(parent); // 取消，返回父级
			break;
		// The parent is shown first, then the command runs on its own thread, using the selection
		// as it stands now.
		case -6:
		case -5:
			// 执行选中的命令
			CYahooMailClient.display.setCurrent(parent);
			new CommandRunner(this).start();
			break;
		// Moves down. visibleRows is only set by paint, so it comes from the last paint. When the
		// selection reaches the row just below the window, the window scrolls to end on it: with 5
		// visible rows, selecting index 5 from offset 0 sets offset 1. Past the last entry, it
		// wraps to the top.
		case -2:
			if (selectedIndex < commandCount - 1) {
				selectedIndex++;
				if (scrollOffset + visibleRows <= selectedIndex) {
					scrollOffset = selectedIndex - visibleRows + 1;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			} else {
				selectedIndex = 0;
				scrollOffset = 0;
			}
			repaint();
			break;
		// Moves up and scrolls the window to start at the selection. From the first entry it wraps
		// to the last, with the window ending on it: 8 commands and 5 rows give selection 7 and
		// offset 3.
		case -1:
			if (selectedIndex > 0) {
				selectedIndex--;
				if (selectedIndex < scrollOffset) {
					scrollOffset = selectedIndex;
				}
			} else {
				selectedIndex = commandCount - 1;
				scrollOffset = selectedIndex - visibleRows + 1;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			}
			repaint();
			break;
		default:
			super.keyPressed(keyCode);
			break;
		}
		// Runs after every key except a matched hotkey, which returns early.
		System.gc();
	}

	// 供CommandRunner访问
	static ContentItem itemOf(CommandMenuCanvas c) {
		return c.item;
	}

	static int selectedIndexOf(CommandMenuCanvas c) {
		return c.selectedIndex;
	}

	static int itemCountOf(CommandMenuCanvas c) {
		return c.itemCount;
	}

	static MenuCanvas parentOf(CommandMenuCanvas c) {
		return c.parent;
	}

	static CommandListener listenerOf(CommandMenuCanvas c) {
		return c.listener;
	}
}
