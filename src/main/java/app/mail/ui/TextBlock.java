/*
 * Word-wraps text to the item width minus 20 px. Lines are drawn flush left at x=5 for alignment
 * 0, centred for 1, and flush right at w-5 for any other value. Only a selectable block shows a
 * light focus fill and passes traversal to the superclass. Selecting it runs the menu's first soft
 * command, if there is one, and ignores any exception. The preferred height lays the text out at
 * the same width, so it matches what paint draws.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class TextBlock extends ContentItem {
	// 变量
	public String text = "";
	public boolean selectable = false;
	private byte alignment = 0;

	// 构造
	public TextBlock(String text) {
		this.text = text;
	}

	public TextBlock(String text, int alignment) {
		this.text = text;
		this.selectable = false;
		this.alignment = (byte) alignment;
	}

	// 选择
	public void onSelect() {
		if (selectable && menu != null && menu.softCommands != null
				&& menu.softCommands.size > 0) {
			try {
				menu.handleCommand((Command) menu.softCommands.head.value);
			} catch (Exception e) {
			} // nothing
		}
	}

	protected boolean traverse(int dir, int w, int h, int[] visRect) {
		if (selectable) {
			return super.traverse(dir, w, h, visRect);
		} else {
			// A block that is not selectable always refuses traversal.
			return false;
		}
	}

	// 绘制
	public void paint(Graphics g, int w, int h) {
		// 焦点
		if (selectable && focused) {
			g.setColor(0xeeeeee);
			g.fillRect(1, 1, w - 2, h - 2);
		}
		// 文本
		g.setColor(0);
		int y = 2;
		StringBuffer sb = new StringBuffer(text);
		// The loop ends only when sb is empty, so each call to nextLine must take text from it.
		while (sb.length() > 0) {
			String line = ButtonPainter.nextLine(sb, w - 10 - 10,
					ButtonPainter.textStyle);
			if (alignment == 0) {
				ButtonPainter.textStyle.draw(g, line, 5, y, Graphics.TOP
						| Graphics.LEFT);
			} else if (alignment == 1) {
				ButtonPainter.textStyle.draw(g, line, w >> 1, y, Graphics.TOP
						| Graphics.HCENTER);
			} else {
				ButtonPainter.textStyle.draw(g, line, w - 5, y, Graphics.TOP
						| Graphics.RIGHT);
			}
			y += ButtonPainter.textStyle.font.getHeight();
		}
	}

	// 其他
	public int getPrefContentHeight(int w) {
		if (w <= 0) {
			// A width of 0 or less falls back to the menu width before the layout is done.
			w = menu.getWidth();
		}
		CommandMenu lines = ButtonPainter.layout(text, w - 10 - 10,
				ButtonPainter.textStyle);
		// Lines times font height plus 2 px above and below: 3 lines at 16 px give 52.
		return (ButtonPainter.textStyle.font.getHeight() * lines.size + 2 + 2);
	}

	public int getPrefContentWidth(int h) {
		return menu.getWidth();
	}

	protected int getMinContentWidth() {
		return menu.getWidth();
	}

	protected int getMinContentHeight() {
		return ButtonPainter.textStyle.font.getHeight() + 2 + 2;
	}
}
