package app.mail.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws vertical colour gradients and scales images down to fit a box.
 */
public final class GradientPainter {

	private GradientPainter() {
	}

	/**
	 * Fills the band from y, h rows high, with colours[i] at row offsets[i] and the rows between
	 * two stops blended from one colour to the next.
	 */
	public static void fill(Graphics g, int y, int w, int h, int[] colors, short[] offsets) {
		int stop = 0;
		for (int row = 0; row < h; row++) {
			while (stop < offsets.length - 2 && row >= offsets[stop + 1]) {
				stop++;
			}
			int span = offsets[stop + 1] - offsets[stop];
			int pos = span <= 0 ? 0 : (row - offsets[stop]) * 256 / span;
			if (pos > 256) {
				pos = 256;
			}
			int a = colors[stop];
			int b = colors[stop + 1];
			int r = ((a >> 16 & 0xff) * (256 - pos) + (b >> 16 & 0xff) * pos) >> 8;
			int gr = ((a >> 8 & 0xff) * (256 - pos) + (b >> 8 & 0xff) * pos) >> 8;
			int bl = ((a & 0xff) * (256 - pos) + (b & 0xff) * pos) >> 8;
			g.setColor(r, gr, bl);
			g.drawLine(0, y + row, w, y + row);
		}
	}

	/** An image that fits in maxW x maxH keeping its shape; a small image is returned as it is. */
	public static Image scaleImage(Image src, int maxW, int maxH) {
		int w = src.getWidth();
		int h = src.getHeight();
		if (w <= maxW && h <= maxH) {
			return src;
		}
		int nw = maxW;
		int nh = h * maxW / w;
		if (nh > maxH) {
			nh = maxH;
			nw = w * maxH / h;
		}
		if (nw < 1) {
			nw = 1;
		}
		if (nh < 1) {
			nh = 1;
		}
		int[] row = new int[w];
		int[] out = new int[nw * nh];
		for (int y = 0; y < nh; y++) {
			src.getRGB(row, 0, w, 0, y * h / nh, w, 1);
			for (int x = 0; x < nw; x++) {
				out[y * nw + x] = row[x * w / nw];
			}
		}
		return Image.createRGBImage(out, nw, nh, true);
	}
}
