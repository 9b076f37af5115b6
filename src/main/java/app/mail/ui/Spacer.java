package app.mail.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Blank space between rows; the focus passes over it.
 */
public final class Spacer extends ContentItem {

	public final void onSelect() {
	}

	protected final boolean traverse(int dir, int w, int h, int[] visRect) {
		return true;
	}

	public final void paint(Graphics g, int w, int h) {
	}

	protected final int getMinContentHeight() {
		return 4;
	}

	public final int getPrefContentHeight(int w) {
		return 4;
	}
}
