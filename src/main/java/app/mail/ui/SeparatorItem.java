/*
 * Draws a grey line across the middle of its area and then restores the previous colour. Its
 * height is one caption line, and its width is the menu's width. traverse returns true when the
 * item is not focused and false when it is.
 */
package app.mail.ui;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends ContentItem {
	// 选择
	public final void onSelect() {
	}

	protected final boolean traverse(int dir, int w, int h, int[] visRect) {
		if (focused) {
			return false;
		} else {
			return true;
		}
	}

	// 绘制
	public final void paint(Graphics g, int w, int h) {
		int oldColor = g.getColor();
		g.setColor(0xa09f9f);
		g.drawLine(0, h / 2, w, h / 2);
		g.setColor(oldColor);
	}

	// 其他
	public final int getPrefContentHeight(int w) {
		return ButtonPainter.captionStyle.font.getHeight();
	}

	public final int getPrefContentWidth(int h) {
		return menu.getWidth();
	}

	protected final int getMinContentWidth() {
		return menu.getWidth();
	}

	protected final int getMinContentHeight() {
		return ButtonPainter.captionStyle.font.getHeight();
	}
}
