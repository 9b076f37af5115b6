/*
 * Collects messages as attachments and paints them as one row with a mail icon and a count text
 * chosen as singular or plural. addAttachment grows the array one slot per call, and
 * getAttachmentNames turns the ids into a quoted comma-separated list. The layout methods size the
 * row to the taller of the text font and the icon.
 */
package app.mail.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class AttachmentListItem extends ContentItem {

	/**
	 * Stays null until the first addAttachment call; paint treats null as zero messages.
	 */
	public Message[] attachments = null;
    private static Image attachmentIcon = null;

    public AttachmentListItem() {
        // prepare the mail icon
        if (attachmentIcon == null) {
            try {
                attachmentIcon = Image.createImage("/mail.png");
            } catch (Exception err) {
            }
        }
    }

    /**
     * Each call copies into a new array one slot longer and puts the message last, so insertion
     * order is kept. Adding three messages copies 0, 1 and then 2 elements.
     */
    public final void addAttachment(Message m) {
        if (this.attachments == null) {
            this.attachments = new Message[1];
        } else {
            Message[] temp = new Message[this.attachments.length + 1];
            System.arraycopy(this.attachments, 0, temp, 0, this.attachments.length);
            this.attachments = temp;
        }
        this.attachments[this.attachments.length - 1] = m;
    }

    public final Message[] getAttachments() {
        return this.attachments;
    }

    /**
     * Each id is quoted and preceded by a comma. Ids a and b give ,"a","b", and dropping the first
     * character yields "a","b". An empty array returns an empty string.
     */
    public final String getAttachmentNames() {
        String names = "";
        for (int i=0; i<this.attachments.length; i++) {
            names += ",\"" + this.attachments[i].id + "\"";
        }

        if (names.length() > 0) {
            // remove the leading comma
            names = names.substring(1);
        }

        return names;
    }

    public final void paint(Graphics g, int width, int height) {
        // separator (at bottom)
        g.setColor(0xafafaf);
        g.drawLine(0, height - 1, width, height - 1);

        // draw the mail icon
        g.setColor(0x000000);
        g.drawImage(attachmentIcon, 3, 3, Graphics.TOP | Graphics.LEFT);

        // text starts right of the icon
        int x = 3 + attachmentIcon.getWidth() + 5;

		int count = 0;
		if (attachments != null) {
			count = attachments.length;
		}
		// draw the message count text
		String text = Strings.plural("KTextMutipleMessageItem", "KTextMutipleMessageItemMultiple", count);
		ButtonPainter.textFont.draw(g, text, x, 3, Graphics.TOP | Graphics.LEFT);
    }

    public final void onSelect() {
    }
    
    protected final int getMinContentWidth() {
        if (menu != null) {
            return menu.getWidth();
        } else {
            return CYahooMailClient.display.getCurrent().getWidth();
        }
    }
    
    protected final int getMinContentHeight() {
        // The row takes the larger of the font height and the icon height, each plus 6 pixels of
        // margin. A 14-pixel font and a 16-pixel icon give 22.
        int minHeight = ButtonPainter.textFont.font.getHeight() + 6;
        if (minHeight < attachmentIcon.getHeight() + 6) {
            minHeight = attachmentIcon.getHeight() + 6;
        }
        
        return minHeight;
    }

    public final int getPrefContentWidth(int width) {
        if (menu != null) {
            return menu.getWidth();
        } else {
            return CYahooMailClient.display.getCurrent().getWidth();
        }
    }

    public final int getPrefContentHeight(int width) {
        int minHeight = ButtonPainter.textFont.font.getHeight() + 6;
        if (minHeight < attachmentIcon.getHeight() + 6) {
            minHeight = attachmentIcon.getHeight() + 6;
        }
        
        return minHeight;
    }
}
