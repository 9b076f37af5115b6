/*
 * Stacks child items top to bottom, each at its preferred size, and then draws a "move to" label
 * with an underline below them. The preferred height adds the children's heights to the label
 * height plus 2, matching what paint uses. The width is the menu's width, or the current display's
 * width when there is no menu.
 */
package app.mail.ui;

import javax.microedition.lcdui.Graphics;

import main.CYahooMailClient;

public final class ItemGroup extends ContentItem {
	// 变量
	public CommandMenu items = new CommandMenu();

	// 增加
	public final void addItem(ContentItem item) {
		items.add(item);
		repaint();
	}

	// 选择
	public final void onSelect() {
		// nothing
	}

	// 绘制
	public final void paint(Graphics g, int w, int h) {
		// 绘制Item
		int y = 0;
		CommandSlot s = items.head;
		while (s != null) {
			ContentItem cur = (ContentItem) s.value;
			int cw = cur.getPrefContentWidth(h);
			int ch = cur.getPrefContentHeight(w);
			// Each child gets its own clip, and the origin is moved so it paints from 0,0; the
			// move is undone afterwards so the next child is placed correctly.
			g.setClip(0, y, cw, ch);
			g.translate(0, y);
			// Children show the group's focus state rather than their own.
			cur.focused = focused;
			cur.paint(g, cw, ch);
			g.translate(0, -y);
			y += ch;
			s = s.next;
		}
		// 绘制MOVE TO
		g.setClip(0, y, w, h - y);
		ButtonPainter.labelStyle.draw(g, Strings.get("KTextMoveTo"), w / 2, y,
				Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xafafaf);
		// The underline sits 1 px below the label.
		g.drawLine(0, y + ButtonPainter.labelStyle.font.getHeight() + 1, w, y
				+ ButtonPainter.labelStyle.font.getHeight() + 1);
	}

	// 其他
	protected final int getMinContentWidth() {
		if (menu != null)
			return menu.getWidth();
		else
			return CYahooMailClient.display.getCurrent().getWidth();
	}

	public final int getPrefContentWidth(int h) {
		if (menu != null)
			return menu.getWidth();
		else
			return CYahooMailClient.display.getCurrent().getWidth();
	}

	public final int getMinContentHeight() {
		return ButtonPainter.labelStyle.font.getHeight() + 2 + 0;
	}

	public final int getPrefContentHeight(int w) {
		int h = 0;
		CommandSlot s = items.head;
		while (s != null) {
			ContentItem cur = (ContentItem) s.value;
			h += cur.getPrefContentHeight(w);
			s = s.next;
		}
		return h + ButtonPainter.labelStyle.font.getHeight() + 2 + 0;
	}
}
