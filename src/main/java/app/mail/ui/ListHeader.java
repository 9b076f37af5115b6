package app.mail.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The title bar of a MenuCanvas. While a background mail check runs it shows a busy mark, and
 * after new mail arrives a mail icon until an unread message is opened.
 */
public final class ListHeader extends ContentItem {
	/** A background check is running. */
	public static boolean animating;
	/** New mail arrived since the last unread message was opened. */
	public static boolean autoRefresh;
	private static Image mailIcon;

	private String title;

	public ListHeader(String title) {
		this.title = title;
		if (mailIcon == null) {
			try {
				mailIcon = Image.createImage("/mail.png");
			} catch (Exception e) {
			}
		}
	}

	public static void startAnimation() {
		animating = true;
	}

	public final void setTitle(String title) {
		this.title = title;
		if (menu != null) {
			menu.repaint();
		}
	}

	public final void onSelect() {
	}

	public final void paint(Graphics g, int w, int h) {
		GradientPainter.fill(g, 0, w, h, new int[] { 0x7b0099, 0x4a005c },
				new short[] { 0, (short) h });
		int right = w - 2;
		if (autoRefresh && mailIcon != null) {
			g.drawImage(mailIcon, right, h / 2, Graphics.VCENTER | Graphics.RIGHT);
			right -= mailIcon.getWidth() + 2;
		}
		g.setColor(0xffffff);
		if (animating) {
			g.fillArc(right - 8, (h - 8) / 2, 8, 8, 0, 360);
			right -= 10;
		}
		ButtonPainter.headerStyle.draw(g, title, 3, 2, right - 3, Graphics.TOP | Graphics.LEFT);
	}

	protected final int getMinContentHeight() {
		return ButtonPainter.headerStyle.font.getHeight() + 4;
	}

	public final int getPrefContentHeight(int w) {
		return ButtonPainter.headerStyle.font.getHeight() + 4;
	}
}
