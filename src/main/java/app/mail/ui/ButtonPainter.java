package app.mail.ui;

import javax.microedition.lcdui.Font;

/**
 * The fonts of the widgets and the text fitting they share: cutting a line to a width and
 * wrapping text into lines.
 */
public final class ButtonPainter {
	// 字体
	public static final FontHolder textStyle = new FontHolder(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** The font of attachment rows. */
	public static final FontHolder textFont = new FontHolder(Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final FontHolder labelStyle = new FontHolder(Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final FontHolder captionStyle = new FontHolder(Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** The soft key font. */
	public static final FontHolder softKeyStyle = new FontHolder(Font.STYLE_BOLD, Font.SIZE_SMALL);
	/** The header font. */
	public static final FontHolder headerStyle = new FontHolder(Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private ButtonPainter() {
	}

	/** Cuts s so that it and a trailing ".." fit in width; s is returned whole when it fits. */
	public static String truncate(String s, int width, FontHolder f) {
		if (s == null || f.stringWidth(s) <= width) {
			return s;
		}
		int n = s.length();
		while (n > 0 && f.stringWidth(s.substring(0, n) + "..") > width) {
			n--;
		}
		return s.substring(0, n) + "..";
	}

	public static String truncate(StringBuffer s, int width, FontHolder f) {
		return truncate(s.toString(), width, f);
	}

	/**
	 * Takes the first line of sb that fits in width, breaking after a space where one is near, and
	 * removes it from sb together with a newline that ends it. A line holds at least one character.
	 */
	public static String nextLine(StringBuffer sb, int width, FontHolder f) {
		String s = sb.toString();
		int len = s.length();
		int end = 0;
		int lastSpace = -1;
		int lineWidth = 0;
		while (end < len && s.charAt(end) != '\n') {
			lineWidth += f.font.charWidth(s.charAt(end));
			if (end > 0 && lineWidth > width) {
				break;
			}
			if (s.charAt(end) == ' ') {
				lastSpace = end;
			}
			end++;
		}
		int cut = end;
		if (end < len && s.charAt(end) != '\n' && lastSpace > 0) {
			cut = lastSpace + 1;
		}
		String line = s.substring(0, cut);
		if (cut < len && s.charAt(cut) == '\n') {
			cut++;
		}
		sb.delete(0, cut);
		return line;
	}

	/** The lines of text wrapped to width, each a String value of the list. */
	public static CommandMenu layout(String text, int width, FontHolder f) {
		CommandMenu lines = new CommandMenu();
		StringBuffer sb = new StringBuffer(text == null ? "" : text);
		while (sb.length() > 0) {
			lines.add(nextLine(sb, width, f));
		}
		return lines;
	}
}
