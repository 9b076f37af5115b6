/*
 * Shows a downloaded attachment full-screen. Image types are decoded from the attachment bytes and
 * scaled to fit below the header and above the soft keys; other types are shown as text made from
 * the same bytes. `open` must run before the screen gets key input, since `keyPressed` reads the
 * attachment type. Back returns to the screen passed to `open`.
 */
package app.mail.ui;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class OpenAttachmentScreen
    extends MenuCanvas
    implements CommandListener
{
    private CYahooMailClient client;

    private Command backCommand;
    private Image image;
    private AttachmentItem attachment;
    private Displayable returnScreen;


    public OpenAttachmentScreen(CYahooMailClient aOwner)
    {
        super(Strings.get("KTextOpenAttachment"));
        client = aOwner;

        backCommand = new Command(Strings.get("KCmdBack"), Command.EXIT, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }


    public final void onSelect()
    {
        EventLog e = new EventLog();
        e.put("screen", "Open Attachment");
        e.put("_li", CYahooMailClient.instance.loggedIn? "1": "0");
        CYahooMailClient.eventLog.log(954009867, e);
    }


    public final void open(AttachmentItem aAttachment, Displayable aReturnScreen)
    {
        attachment = aAttachment;
        returnScreen = aReturnScreen;

        // header
        clearItems();
        // The inherited header must be a `ListHeader` for the title to be set.
        ListHeader h = (ListHeader)header;
        h.setTitle(attachment.fileName);

        // body
        if (attachment.type.toLowerCase().compareTo("image") == 0)
        {
            // Available height is the screen minus the header minus 1.75 soft-key font heights.
            // Example: 320 − 40 − 7·16/4 = 252 pixels, with a width 10 pixels under the screen's.
            int height = getHeight();
            height -= h.getPrefContentHeight(getWidth());
            height -= 7 * ButtonPainter.softKeyStyle.font.getHeight() / 4;
            try
            {
                image = Image.createImage(new ByteArrayInputStream(attachment.data));
                image = GradientPainter.scaleImage(image, getWidth() - 10, height);

                appendItem(new ImageItem(image));
            }
            catch (Throwable e)
            {
                // `Throwable` also catches out-of-memory errors from decoding or scaling. Memory
                // is collected before the fallback text is added.
                System.gc();

                appendItem(new TextBlock(Strings.get("KTextUnableOpenFile"), 1));
            }
        }
        else
        {
            appendItem(new Spacer());
            // The bytes are decoded with the platform's default character encoding.
            appendItem(new BodyField(new String(attachment.data)));
        }
    }


    /**
     * For images the four arrow actions are consumed here; every other key, and all keys for text,
     * go on to the base class.
     */
    public final void keyPressed(int aKeyCode)
    {
        int action = getGameAction(aKeyCode);
        // images swallow the arrow keys
        if (!(attachment.type.toLowerCase().compareTo("image") == 0 &&
            (action == UP || action == LEFT ||
             action == DOWN || action == RIGHT)))
            super.keyPressed(aKeyCode);
    }


    public final void commandAction(Command aCommand, Displayable aDisplayable)
    {
        if (aCommand == backCommand)
            client.show(returnScreen, true);
    }
}
