/*
 * Shows one image as a list row that is as wide as its menu, or as the current screen when it has
 * no menu. The row is as tall as the image plus two pixels of padding above and below, and a
 * focused row gets a light grey background.
 */
package app.mail.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class ImageItem extends ContentItem {

	public Image image;

	private int imageHeight;

	private int alignment = 0;

	private byte paddingTop = 2;

	private byte paddingBottom = 2;

	private byte paddingLeft = 2;

	private byte paddingRight = 2;

	public ImageItem(Image img) {

		// The height is read once here, so layout keeps using this height.
		this.imageHeight = (img = this.image = img).getHeight();

		this.alignment = Graphics.HCENTER;
	}

	public final void paint(Graphics g, int width, int height) {

		if (focused) {
			g.setColor(0xEEEEEE);
			g.fillRect(0, 0, width, height);
		}

		// The constructor sets centred alignment and nothing in this class changes it; the other
		// branches would place the image using the side padding.
		if (alignment == Graphics.HCENTER)
			g.drawImage(image, width >> 1, paddingTop, Graphics.TOP | Graphics.HCENTER);
		else if (alignment == 2) // right-aligned
			g.drawImage(image, width - paddingRight, paddingTop, Graphics.TOP | Graphics.RIGHT);
		else
			g.drawImage(image, paddingLeft, paddingTop, Graphics.TOP | Graphics.LEFT);
	}

	protected final int getMinContentWidth() {

		if (menu != null)
			return menu.getWidth();
		else
			return CYahooMailClient.display.getCurrent().getWidth();
	}

	protected final int getMinContentHeight() {
		return imageHeight + paddingTop + paddingBottom;
	}

	public final int getPrefContentWidth(int height) {

		if (menu != null)
			return menu.getWidth();
		else
			return CYahooMailClient.display.getCurrent().getWidth();
	}

	public final int getPrefContentHeight(int width) {
		return imageHeight + paddingTop + paddingBottom;
	}

	public final void onSelect() {
	}
}
