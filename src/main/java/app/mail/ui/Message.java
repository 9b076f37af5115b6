package app.mail.ui;

import javax.microedition.lcdui.Graphics;

import main.CYahooMailClient;

/**
 * A message and its row in a message list. While selectMode is set the rows are in select mode:
 * they show a check box and choosing one toggles it; otherwise choosing one opens it.
 */
public final class Message extends ContentItem {
	/** The rows are in select mode. */
	public static boolean selectMode;

	// 变量
	public String id;
	public long date;
	public String subject;
	/** Text shown ahead of the body. */
	public String preamble = "";
	public ContactEntry sender;
	public ContactEntry[] to;
	public ContactEntry[] cc;
	public ContactEntry[] bcc;
	public MessageFlags flags = new MessageFlags();
	public AttachmentItem[] parts;
	/** The folder a search result lies in. */
	public LocalizedText folder;
	private boolean selected;

	public Message(String id, long date, String subject) {
		this.id = id;
		this.date = date;
		this.subject = subject;
	}

	public final boolean isSelected() {
		return selected;
	}

	/** Clears the selection before the row is listed. */
	public final void prepare() {
		selected = false;
	}

	/** Keeps the message on the device when it lies in the device's own folder. */
	public final void save() {
		CYahooMailClient.saveLocalFolders();
	}

	/** Stores each part as the record "<id>_<partName>" that AttachmentItem.loadPart reads. */
	public final void storeParts() {
		for (int i = 0; parts != null && i < parts.length; i++) {
			AttachmentItem p = parts[i];
			if (p.partName == null) {
				continue;
			}
			DraftStore store = null;
			StoreWriter w = null;
			try {
				DraftStore.delete(id + "_" + p.partName);
				store = DraftStore.open(id + "_" + p.partName, true);
				w = store.openWriter();
				w.writeUTF(p.partName);
				w.writeUTF(Integer.toString(p.size));
				w.writeBoolean(p.flagged);
				w.writeBoolean(p.inline);
				w.writeBoolean(p.signed);
				String[] keys = { "type|", "subtype|", "typeparams|", "disposition|", "dispparam|",
						"encoding|", "filename|", "pathfile|", "contentid|", "text|" };
				String[] values = { p.type, p.subtype, p.typeParams, p.disposition,
						p.dispositionParam, p.encoding, p.fileName, p.filePath, p.contentId, p.text };
				for (int k = 0; k < keys.length; k++) {
					if (values[k] != null) {
						w.writeUTF(keys[k] + values[k]);
					}
				}
				w.writeUTF("");
			} catch (Exception e) {
				Log.error("Message.storeParts", e);
			} finally {
				try {
					w.close();
				} catch (Exception e) {
				}
				try {
					store.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Draws the row again, after its flags changed. */
	public final void refresh() {
		if (menu != null) {
			menu.repaint();
		}
	}

	public final void onSelect() {
		if (selectMode) {
			selected = !selected;
		} else if (menu instanceof InboxScreen) {
			menu.handleCommand(((InboxScreen) menu).openCommand);
		} else if (menu instanceof SearchResultScreen) {
			menu.handleCommand(((SearchResultScreen) menu).openCommand);
		}
	}

	public final void paint(Graphics g, int w, int h) {
		paintRow(g, w, h);
		int x = 3;
		int lineHeight = ButtonPainter.textStyle.font.getHeight();
		if (selectMode) {
			g.setColor(0);
			g.drawRect(x, (h - 9) / 2, 8, 8);
			if (selected) {
				g.fillRect(x + 2, (h - 9) / 2 + 2, 5, 5);
			}
			x += 12;
		}
		String when = CYahooMailClient.formatDate(date * 1000L, true, false);
		int ww = ButtonPainter.textStyle.stringWidth(when);
		String who = sender == null ? "" : MailFolder.displayName(sender.email, sender.name);
		g.setColor(flags.read ? 0x333333 : 0x7b0099);
		(flags.read ? ButtonPainter.textStyle : ButtonPainter.labelStyle).draw(g, who, x, 1,
				w - x - ww - 8, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x555555);
		ButtonPainter.textStyle.draw(g, when, w - 3, 1, Graphics.TOP | Graphics.RIGHT);
		ButtonPainter.textStyle.draw(g, subject == null ? "" : subject, x, 1 + lineHeight,
				w - x - 12, Graphics.TOP | Graphics.LEFT);
		if (flags.flagged) {
			g.setColor(0xdd0000);
			g.fillRect(w - 8, 3 + lineHeight, 5, lineHeight - 4);
		}
	}

	protected final int getMinContentHeight() {
		return ButtonPainter.labelStyle.font.getHeight() * 2 + 3;
	}

	public final int getPrefContentHeight(int w) {
		return ButtonPainter.labelStyle.font.getHeight() * 2 + 3;
	}
}
