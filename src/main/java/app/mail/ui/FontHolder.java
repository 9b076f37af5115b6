package app.mail.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font and the drawing calls the widgets make with it.
 */
public final class FontHolder {
	// 变量
	public final Font font;

	// 构造
	public FontHolder(int style, int size) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
	}

	public final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	// 绘制
	public final void draw(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.drawString(s, x, y, anchor);
	}

	/** Text wider than maxWidth is cut and ends with "..". */
	public final void draw(Graphics g, String s, int x, int y, int maxWidth,
			int anchor) {
		draw(g, ButtonPainter.truncate(s, maxWidth, this), x, y, anchor);
	}
}
