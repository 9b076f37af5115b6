package app.mail.ui;

import javax.microedition.lcdui.Graphics;

import main.CYahooMailClient;

/**
 * A folder's row and counters. Choosing the row tells its FolderListener: the folder screen, or
 * a move screen that borrows the row while it is open.
 */
public final class FolderEntry extends ContentItem {
	/** flags bit: one of the server's fixed folders, which cannot be renamed or deleted. */
	public static final int SYSTEM = 1;
	/** flags bit: not offered as a place to move messages to. */
	public static final int HIDDEN = 2;

	// 变量
	public LocalizedText folder;
	public int total;
	public int unread;
	public boolean local;
	public boolean special;
	public boolean system;
	public boolean hidden;
	private boolean enabled = true;

	public FolderEntry(LocalizedText folder, int total, int unread, int flags, boolean special) {
		this.folder = folder;
		this.total = total;
		this.unread = unread;
		this.system = (flags & SYSTEM) != 0;
		this.hidden = (flags & HIDDEN) != 0;
		this.special = special;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Gives a borrowed row back to the folder screen. */
	public final void reset() {
		setOwner(CYahooMailClient.instance.folderScreen);
	}

	public final void onSelect() {
		if (listener != null) {
			((FolderListener) listener).onMoveRequested(folder.id);
		}
	}

	public final void paint(Graphics g, int w, int h) {
		paintRow(g, w, h);
		String counts = "(" + unread + "/" + total + ")";
		int cw = ButtonPainter.textStyle.stringWidth(counts);
		g.setColor(unread > 0 ? 0x7b0099 : 0);
		FontHolder f = unread > 0 ? ButtonPainter.labelStyle : ButtonPainter.textStyle;
		f.draw(g, folder.name, 5, 3, w - cw - 13, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x555555);
		ButtonPainter.textStyle.draw(g, counts, w - 5, 3, Graphics.TOP | Graphics.RIGHT);
	}

	protected final int getMinContentHeight() {
		return ButtonPainter.labelStyle.font.getHeight() + 6;
	}

	public final int getPrefContentHeight(int w) {
		return ButtonPainter.labelStyle.font.getHeight() + 6;
	}
}
