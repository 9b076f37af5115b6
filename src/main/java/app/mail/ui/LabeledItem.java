/*
 * Base for items with a title at the top left and a value drawn in purple at the bottom right,
 * over a grey fill when focused. The height is two and a half text lines: 40 px with a 16 px font.
 */
package app.mail.ui;

import javax.microedition.lcdui.Graphics;

public abstract class LabeledItem extends ContentItem {
	// 变量
	private String title;
	public String value;

	// 构造
	public LabeledItem(String title) {
		this.title = title;
	}

	// 绘制
	public void paint(Graphics g, int w, int h) {
		if (focused) {
			g.setColor(0xcccccc);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(0);
		ButtonPainter.labelStyle.draw(g, title, 1, 1, Graphics.LEFT
				| Graphics.TOP);
		g.setColor(0x941298);
		ButtonPainter.textStyle.draw(g, value, w - 2, h - 1, Graphics.RIGHT
				| Graphics.BOTTOM);
	}

	// 其他
	public int getPrefContentHeight(int w) {
		return (ButtonPainter.textStyle.font.getHeight() * 5 / 2);
	}

	protected int getMinContentHeight() {
		return (ButtonPainter.textStyle.font.getHeight() * 5 / 2);
	}
}
