package app.mail.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The text of a message or a text file. Up and down scroll it line by line while it has the
 * focus; left and right pick one of its links (web addresses and mail addresses), and select
 * hands the picked link to the listener.
 */
public final class BodyField extends ContentItem {
	// 变量
	public String text;
	/** The first line shown. */
	public int scrollOffset;
	private int linkIndex;
	private int lastWidth = 176;
	private int lastHeight = 100;

	public BodyField(String text) {
		this.text = text;
	}

	public final boolean isTraversable() {
		return true;
	}

	private int lineCount() {
		return ButtonPainter.layout(text, lastWidth - 6, ButtonPainter.textStyle).size;
	}

	private int visibleLines() {
		return Math.max(1, lastHeight / ButtonPainter.textStyle.font.getHeight());
	}

	/** Takes the focus on entering; while focused, scrolls and keeps it until an end is reached. */
	protected final boolean traverse(int dir, int w, int h, int[] visRect) {
		if (!focused) {
			return false;
		}
		if (dir == Canvas.DOWN && scrollOffset + visibleLines() < lineCount()) {
			scrollOffset++;
			return true;
		}
		if (dir == Canvas.UP && scrollOffset > 0) {
			scrollOffset--;
			return true;
		}
		return false;
	}

	/** The words of the text that are links. */
	private Vector links() {
		Vector links = new Vector();
		String[] words = StringUtil.split(text.replace('\n', ' ').replace('\t', ' '), " ");
		for (int i = 0; i < words.length; i++) {
			String w = words[i];
			while (w.length() > 0 && ".,;:)>]\"'".indexOf(w.charAt(w.length() - 1)) >= 0) {
				w = w.substring(0, w.length() - 1);
			}
			while (w.length() > 0 && "(<[\"'".indexOf(w.charAt(0)) >= 0) {
				w = w.substring(1);
			}
			if (w.startsWith("http://") || w.startsWith("https://")
					|| (w.indexOf('@') > 0 && w.indexOf('.', w.indexOf('@')) > 0)) {
				links.addElement(w);
			}
		}
		return links;
	}

	protected final void keyPressed(int keyCode) {
		Vector links = links();
		if (links.size() == 0) {
			return;
		}
		if (keyCode == -3) {
			linkIndex = (linkIndex + links.size() - 1) % links.size();
		} else if (keyCode == -4) {
			linkIndex = (linkIndex + 1) % links.size();
		} else if (keyCode == -5 && listener != null) {
			((LinkListener) listener).openUrl((String) links.elementAt(linkIndex % links.size()));
		}
	}

	public final void onSelect() {
	}

	public final void paint(Graphics g, int w, int h) {
		lastWidth = w;
		lastHeight = h;
		Vector links = links();
		String link = links.size() > 0 && focused ? (String) links.elementAt(linkIndex % links.size()) : null;
		int lineHeight = ButtonPainter.textStyle.font.getHeight();
		int y = 0;
		int n = 0;
		g.setColor(0);
		for (CommandSlot s = ButtonPainter.layout(text, w - 6, ButtonPainter.textStyle).head; s != null; s = s.next) {
			if (n++ < scrollOffset) {
				continue;
			}
			String line = (String) s.value;
			ButtonPainter.textStyle.draw(g, line, 3, y, Graphics.TOP | Graphics.LEFT);
			int at = link == null ? -1 : line.indexOf(link);
			if (at >= 0) {
				int x = 3 + ButtonPainter.textStyle.stringWidth(line.substring(0, at));
				g.drawLine(x, y + lineHeight - 1, x + ButtonPainter.textStyle.stringWidth(link), y + lineHeight - 1);
			}
			y += lineHeight;
		}
	}

	protected final int getMinContentHeight() {
		return ButtonPainter.textStyle.font.getHeight();
	}

	/** As high as its text, so the menu shows as much as fits and this row scrolls the rest. */
	public final int getPrefContentHeight(int w) {
		if (w <= 0) {
			w = menu.getWidth();
		}
		return ButtonPainter.textStyle.font.getHeight()
				* Math.max(1, ButtonPainter.layout(text, w - 6, ButtonPainter.textStyle).size);
	}
}
