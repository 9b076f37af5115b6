package app.mail.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drive or folder row of the FileBrowser; choosing it opens the folder. It keeps the scroll and
 * focus of the list it was opened from, for going back.
 */
public final class FileEntry extends ContentItem {
	// 变量
	public final String path;
	public final String name;
	public int scrollOffset;
	public int focusIndex;
	private final FileBrowser browser;
	private final Image icon;

	public FileEntry(FileBrowser browser, String path, Image icon) {
		this.browser = browser;
		this.path = path;
		this.icon = icon;
		String n = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		name = n.substring(n.lastIndexOf('/') + 1);
	}

	public final void onSelect() {
		browser.pushDirectory(this);
	}

	public final void paint(Graphics g, int w, int h) {
		if (focused) {
			g.setColor(0xcccccc);
			g.fillRect(0, 0, w, h);
		}
		int x = 3;
		if (icon != null) {
			g.drawImage(icon, x, h / 2, Graphics.VCENTER | Graphics.LEFT);
			x += icon.getWidth() + 3;
		}
		g.setColor(0);
		ButtonPainter.labelStyle.draw(g, name + "/", x, 2, w - x - 3, Graphics.TOP | Graphics.LEFT);
	}

	protected final int getMinContentHeight() {
		return ButtonPainter.labelStyle.font.getHeight() + 4;
	}

	public final int getPrefContentHeight(int w) {
		return ButtonPainter.labelStyle.font.getHeight() + 4;
	}
}
