/*
 * A file row of the FileBrowser, named after the part of its path past the last slash. Its size
 * stays -1 until load opens the file read-only, reads the size and repaints the owning menu. paint
 * shows the size, rounded up to whole kilobytes, at the right, and clips the name to the remaining
 * width. Choosing the row passes it to the browser's chooseFile.
 */
package app.mail.ui;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

/**
 * A file row of the FileBrowser; choosing it picks the file. Its size is read by load, after the
 * list is on screen.
 */
public final class FileItem extends ContentItem {
	// 变量
	public final String path;
	public final String name;
	/**
	 * -1 until load runs; paint then shows no size.
	 */
	public long size = -1;
	private final FileBrowser browser;

	public FileItem(FileBrowser browser, String path) {
		this.browser = browser;
		this.path = path;
		name = path.substring(path.lastIndexOf('/') + 1);
	}

	public final void load() throws Exception {
		FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
		try {
			size = fc.fileSize();
		} finally {
			fc.close();
		}
		if (menu != null) {
			menu.repaint();
		}
	}

	public final void onSelect() {
		browser.chooseFile(this);
	}

	public final void paint(Graphics g, int w, int h) {
		if (focused) {
			g.setColor(0xcccccc);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(0);
		// Rounds up to whole kilobytes: 0 bytes gives "0K", 1 or 1024 gives "1K", and 1025 gives
		// "2K".
		String sizeText = size < 0 ? "" : (size + 1023) / 1024 + "K";
		int sw = ButtonPainter.textStyle.stringWidth(sizeText);
		// The name gets what is left after the size text and three 3-pixel gaps.
		ButtonPainter.textStyle.draw(g, name, 3, 2, w - sw - 9, Graphics.TOP | Graphics.LEFT);
		ButtonPainter.textStyle.draw(g, sizeText, w - 3, 2, Graphics.TOP | Graphics.RIGHT);
	}

	protected final int getMinContentHeight() {
		return ButtonPainter.textStyle.font.getHeight() + 4;
	}

	public final int getPrefContentHeight(int w) {
		return ButtonPainter.textStyle.font.getHeight() + 4;
	}
}
