/*
 * Holds one message part's MIME metadata and text, paints it as a list row with an icon chosen
 * from its type and its file name, and can refill its fields from a stored record. The three icons
 * are static, so every instance shares them once they are loaded. loadPart reads a record named
 * after the message uid and part name: first a fixed header of name, size and three flags, then
 * tagged "key|value" lines that overwrite the matching fields. The layout methods size the row to
 * the owning menu's width, or the current display's width, and to the file icon's height plus
 * margins.
 */
package app.mail.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class AttachmentItem extends ContentItem {
    /**
     * Part identifier. loadPart uses it to build the record name and then replaces it with the
     * value stored in that record.
     */
    public String partName = null;
    public String type = null;
    public String subtype = null;
    public String typeParams = null;
    public String disposition = null;
    public String dispositionParam = null;
    public String encoding = null;
    public String fileName = null;
    public String filePath = null;
    /**
     * Byte count, stored in the record as a decimal string and parsed on load.
     */
    public int size = 0;
    public boolean flagged = false;
    public String contentId = null;
    public boolean inline = false;
    public boolean signed = false;
    public String text = null;

    /**
     * Loaded by the first constructor call. A failed load leaves the icon null, and the next
     * constructor tries again.
     */
    private static Image fileIcon = null;
    private static Image textIcon = null;
    private static Image imageIcon = null;
    public byte[] data;

    public AttachmentItem() {
        // prepare the icons
        if (fileIcon == null) {
            try {
                fileIcon = Image.createImage("/file.png");
            } catch (Exception err) {
            }
        }
        if (textIcon == null) {
            try {
                textIcon = Image.createImage("/textfile.png");
            } catch (Exception err) {
            }
        }
        if (imageIcon == null) {
            try {
                imageIcon = Image.createImage("/imagefile.png");
            } catch (Exception err) {
            }
        }
    }

    public final void paint(Graphics g, int width, int height) {
        // highlighted background
        if (focused) {
            g.setColor(0xcccccc);
            g.fillRect(0, 0, width, height);
        }

        // separator (at bottom)
        g.setColor(0xafafaf);
        g.drawLine(0, height - 1, width, height - 1);

        Image icon = fileIcon;
        // Any "image" type gets the image icon, but only the exact pair text/plain gets the text
        // icon, so text/html falls through to the generic file icon. Case is ignored in both
        // tests.
        if (this.type.toLowerCase().compareTo("image") == 0) {
        	icon = imageIcon;
        } else if (this.type.toLowerCase().compareTo("text") == 0 && this.subtype.toLowerCase().compareTo("plain") == 0) {
        	icon = textIcon;
        } else {
        	icon = fileIcon; 
        }
        
        // draw the type icon
        g.drawImage(icon, 3, 3, Graphics.TOP | Graphics.LEFT);

        // draw the file name
        String file = "" + this.fileName;
        
        // The name may use the width minus the icon and three 3-pixel gaps (left, between, right).
        // With width 240 and a 16-pixel icon, that leaves 215 pixels before truncation. The file
        // icon's width is used here whichever icon was drawn.
        if (ButtonPainter.textFont.stringWidth(file) > width - fileIcon.getWidth() - 9) {
             file = ButtonPainter.truncate(new StringBuffer(file), width - fileIcon.getWidth() - 9, ButtonPainter.textFont);
        }

        g.setColor(0x000000);
        // The text starts 3 pixels after the icon and is centred vertically. Height 22 with a
        // 16-pixel font gives y = 3.
        ButtonPainter.textFont.draw(g, file, 3 + fileIcon.getWidth() + 3, (height - ButtonPainter.textFont.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void onSelect() {
        // trigger the owning screen's select command
        if (menu instanceof CommandScreen) {
            CommandScreen commandScreen = (CommandScreen)menu;
            commandScreen.commandAction(commandScreen.selectCommand, menu);
        }                        
    }
    protected final int getMinContentWidth() {
        // Before the item is attached to a menu, it falls back to the width of whatever is
        // currently displayed.
        if (menu != null) {
            return menu.getWidth();
        } else {
            return CYahooMailClient.display.getCurrent().getWidth();
        }
    }
    
    protected final int getMinContentHeight() {
        // Icon height plus a 3-pixel margin above and below, so a 16-pixel icon gives a 22-pixel
        // row.
        return fileIcon.getHeight() + 6;
    }

    public final int getPrefContentWidth(int width) {
        if (menu != null) {
            return menu.getWidth();
        } else {
            return CYahooMailClient.display.getCurrent().getWidth();
        }
    }

    public final int getPrefContentHeight(int width) {
        return fileIcon.getHeight() + 6;
    }
    public final void loadPart(String messageUid) {
        // Nothing is loaded unless a "mail_login" record exists, and then only if the part's own
        // record, named uid + "_" + partName, is present.
        if (DraftStore.exists("mail_login") == false) {
            return;
        }

        if (DraftStore.exists(messageUid + "_" + this.partName) == false) {
            return;
        }
        // read the data
        DataInputStream file = null;
        DraftStore store = null;
        try {
            store = DraftStore.open(messageUid + "_" + this.partName, false);
            file = store.openReader();

            // The header must be read in this order: part name, size as text, then the flagged,
            // inline and signed booleans.
            this.partName = file.readUTF();
            this.size = Integer.parseInt(file.readUTF());
            this.flagged = file.readBoolean();
            this.inline = file.readBoolean();
            this.signed = file.readBoolean();

            String line = null;
            // Reads tagged lines until one has no known prefix. Reaching the end of the record
            // makes readUTF throw, which the catch below absorbs, so fields already read are kept.
            while (true) {
                line = file.readUTF();
                // indexOf == 0 is a prefix test, so "subtype|x" is not taken for "type|", because
                // that match starts at index 3.
                if (line.indexOf("type|") == 0) {
                    this.type = line.substring("type|".length());
                } else if (line.indexOf("subtype|") == 0) {
                    this.subtype = line.substring("subtype|".length());
                } else if (line.indexOf("typeparams|") == 0) {
                    this.typeParams = line.substring("typeparams|".length());
                } else if (line.indexOf("disposition|") == 0) {
                    this.disposition = line.substring("disposition|".length());
                } else if (line.indexOf("dispparam|") == 0) {
                    this.dispositionParam = line.substring("dispparam|".length());
                } else if (line.indexOf("encoding|") == 0) {
                    this.encoding = line.substring("encoding|".length());
                } else if (line.indexOf("filename|") == 0) {
                    this.fileName = line.substring("filename|".length());
                } else if (line.indexOf("pathfile|") == 0) {
                    this.filePath = line.substring("pathfile|".length());
                } else if (line.indexOf("contentid|") == 0) {
                    this.contentId = line.substring("contentid|".length());
                } else if (line.indexOf("text|") == 0) {
                	this.text = line.substring("text|".length());
                } else {
                    break;
                }
            }
        } catch (Exception err) {
        } finally {
            // Each close is wrapped on its own so one failure does not skip the other; file or store
            // is still null if opening failed.
            try {
                file.close();
            } catch (Exception e) {
            }
            try {
                store.close();
            } catch (Exception e) {
            }

        }
    }

}
