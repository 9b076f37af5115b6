package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.CYahooMailClient;

/**
 * A labelled text row. Choosing it opens the text in a full-screen editor. Kind 2 rows hold mail
 * addresses, kind 3 rows a password shown as stars, and kind 5 rows list attachment names and are
 * not edited; a resizable row grows to show all its lines.
 */
public class MailTextField extends ContentItem implements CommandListener {
	// 变量
	public String label;
	public boolean resizable = true;
	/** Predictive input in the editor. */
	public boolean suggestions = true;
	public boolean editable;
	/** The first character shown. */
	public int caretPosition;
	private String text;
	private final int maxSize;
	private final int constraints;
	private String sample;
	private TextBox editor;
	private Command okCommand;
	private Command cancelCommand;

	public MailTextField(String label, String text, int maxSize, byte kind) {
		this.label = label;
		this.text = text;
		this.maxSize = maxSize;
		this.editable = kind != 5;
		this.constraints = kind == 2 ? TextField.EMAILADDR : kind == 3 ? TextField.PASSWORD : TextField.ANY;
		this.sample = label;
	}

	/** Labels are given the width of the sample text, so rows sharing a sample line up. */
	public final void setSample(String sample) {
		this.sample = sample;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text == null ? "" : text;
		caretPosition = 0;
	}

	public final void onSelect() {
		if (editable) {
			edit();
		}
	}

	public final void edit() {
		editor = new TextBox(label, text, Math.max(maxSize, text.length()), constraints
				| (suggestions ? 0 : TextField.NON_PREDICTIVE));
		okCommand = new Command(Strings.get("KCmdOK"), Command.OK, 1);
		cancelCommand = new Command(Strings.get("KCmdCancel"), Command.BACK, 1);
		editor.addCommand(okCommand);
		editor.addCommand(cancelCommand);
		editor.setCommandListener(this);
		CYahooMailClient.display.setCurrent(editor);
	}

	/** Editor commands end the edit; the row's own commands go to its command listener. */
	public final void commandAction(Command c, Displayable d) {
		if (d == editor && d != null) {
			if (c == okCommand) {
				setText(editor.getString());
			}
			editor = null;
			CYahooMailClient.display.setCurrent(menu);
		} else if (commandListener != null) {
			commandListener.commandAction(c, d);
		}
	}

	private int labelWidth() {
		return label.length() == 0 ? 0 : ButtonPainter.labelStyle.stringWidth(sample + ": ");
	}

	public final void paint(Graphics g, int w, int h) {
		paintRow(g, w, h);
		g.setColor(0);
		int x = labelWidth() + 3;
		if (label.length() > 0) {
			ButtonPainter.labelStyle.draw(g, label + ":", 3, 2, Graphics.TOP | Graphics.LEFT);
		}
		String shown = text.substring(Math.min(caretPosition, text.length()));
		if (constraints == TextField.PASSWORD) {
			shown = "********".substring(0, Math.min(8, shown.length()));
		}
		int lineHeight = ButtonPainter.textStyle.font.getHeight();
		if (resizable) {
			CommandMenu lines = ButtonPainter.layout(shown, w - x - 3, ButtonPainter.textStyle);
			int y = 2;
			for (CommandSlot s = lines.head; s != null; s = s.next) {
				ButtonPainter.textStyle.draw(g, (String) s.value, x, y, Graphics.TOP | Graphics.LEFT);
				y += lineHeight;
			}
		} else {
			ButtonPainter.textStyle.draw(g, shown.replace('\n', ' '), x, 2, w - x - 3,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final int getMinContentHeight() {
		return ButtonPainter.textStyle.font.getHeight() + 4;
	}

	public final int getPrefContentHeight(int w) {
		if (!resizable) {
			return getMinContentHeight();
		}
		if (w <= 0) {
			w = menu.getWidth();
		}
		int lines = ButtonPainter.layout(text, w - labelWidth() - 6, ButtonPainter.textStyle).size;
		return ButtonPainter.textStyle.font.getHeight() * Math.max(lines, 1) + 4;
	}
}
