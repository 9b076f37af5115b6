package app.mail.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A read-only "label: value" row of the message view. Only a clickable row takes the focus; a
 * multi-value row lists its comma separated values one per line.
 */
public final class ItemField extends ContentItem {
	// 变量
	public String label;
	public String text;
	public boolean clickable;
	public boolean multiValue;
	private final byte alignment;

	public ItemField(String label, String text, byte alignment) {
		this.label = label;
		this.text = text;
		this.alignment = alignment;
	}

	public final void onSelect() {
	}

	/** Rows that are not clickable are passed over by the focus, and let it go when they hold it. */
	protected final boolean traverse(int dir, int w, int h, int[] visRect) {
		return !clickable && !focused;
	}

	private CommandMenu lines(int w) {
		String shown = (text == null ? "" : text);
		if (multiValue) {
			shown = MailFolder.replace(shown, ",", "\n");
		}
		int labelWidth = ButtonPainter.labelStyle.stringWidth(label + ": ");
		return ButtonPainter.layout(shown, w - labelWidth - 6, ButtonPainter.textStyle);
	}

	public final void paint(Graphics g, int w, int h) {
		if (focused && clickable) {
			g.setColor(0xcccccc);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(0);
		ButtonPainter.labelStyle.draw(g, label + ":", 3, 1, Graphics.TOP | Graphics.LEFT);
		int x = ButtonPainter.labelStyle.stringWidth(label + ": ") + 3;
		int y = 1;
		g.setColor(clickable ? 0x0000cc : 0x333333);
		for (CommandSlot s = lines(w).head; s != null; s = s.next) {
			if (alignment == 1) {
				ButtonPainter.textStyle.draw(g, (String) s.value, (x + w) / 2, y, Graphics.TOP | Graphics.HCENTER);
			} else if (alignment == 2) {
				ButtonPainter.textStyle.draw(g, (String) s.value, w - 3, y, Graphics.TOP | Graphics.RIGHT);
			} else {
				ButtonPainter.textStyle.draw(g, (String) s.value, x, y, Graphics.TOP | Graphics.LEFT);
			}
			y += ButtonPainter.textStyle.font.getHeight();
		}
	}

	protected final int getMinContentHeight() {
		return ButtonPainter.textStyle.font.getHeight() + 2;
	}

	public final int getPrefContentHeight(int w) {
		if (w <= 0) {
			w = menu.getWidth();
		}
		return ButtonPainter.textStyle.font.getHeight() * Math.max(lines(w).size, 1) + 2;
	}
}
