/*
 * Moves a set of selected messages to a folder the user picks, mirroring the single-message
 * screen. The selection is an `AttachmentListItem`: `getAttachmentNames` supplies the id list for
 * requests and `getAttachments` the `Message` objects. `open` lists the eligible folder entries
 * and wires them here. The Move command or a folder entry sends a spam-marking or move request.
 * `onResponse` matches the returned ids to the selection, prepends the matched messages to the
 * destination, and rebuilds the inbox and multi-select screens with their focus kept. The folder
 * entries go back to the client's default listener on both success and Cancel.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class MoveMultipleScreen
    extends MenuCanvas
    implements CommandListener, ResponseListener, FolderListener
{
    private CYahooMailClient client;

    private Command moveCommand;
    private Command cancelCommand;
    private ItemGroup messageList;

    /**
     * Holds the selected messages; its names give the request ids and its attachments the
     * `Message` objects updated after the reply.
     */
    private AttachmentListItem messages;
    private MailFolder folder;
    private Displayable previousScreen;
    private Displayable returnScreen;


    public MoveMultipleScreen(CYahooMailClient aOwner)
    {
        super(Strings.get("KTextMoveMessage"));
        client = aOwner;

        messageList = new ItemGroup();
        messageList.addItem(header);

        moveCommand = new Command(Strings.get("KCmdMove"), Command.OK, 1);
        cancelCommand = new Command(Strings.get("KCmdCancel"), Command.EXIT, 1);
        addCommand(moveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }


    public final void open(AttachmentListItem aMessages, MailFolder aFolder)
    {
        messages = aMessages;
        folder = aFolder;

        clearItems();
        // The group keeps header plus one selection item: later opens replace the last value
        // instead of appending.
        if (messageList.items.size == 2)
            messageList.items.last.value = messages;
        else
            messageList.addItem(messages);
        appendItem(messageList);
        for (int i=0 ; i<client.folderList.folders.length ; i++)
        {
            client.folderList.folders[i].info.setEnabled(false);
            // The source is excluded by the client's current index, not by comparing with
            // `aFolder`, so `aFolder` is expected to be the current folder.
            if (i != CYahooMailClient.draftsIndex &&
                i != CYahooMailClient.sentIndex &&
                i != CYahooMailClient.localDraftsIndex &&
                i != client.currentIndex &&
                !client.folderList.folders[i].info.hidden)
            {
                appendItem(client.folderList.folders[i].info);
                client.folderList.folders[i].info.setListener(this);
            }
        }

        // The screen the client shows, not an options menu still on the display.
        previousScreen = client.currentScreen;
        // No other method here changes either screen, so Cancel and success both return to the
        // screen current at open.
        returnScreen = previousScreen;
    }


    public final void onSelect()
    {
        EventLog e = new EventLog();
        e.put("screen", "Move Multiple Message");
        e.put("_li", CYahooMailClient.instance.loggedIn? "1": "0");
        CYahooMailClient.eventLog.log(954010468, e);
    }


    /**
     * The folder id is not used; the focused entry decides the destination.
     */
    public final void onMoveRequested(String aFolderId)
    {
        commandAction(moveCommand, null);
    }


    public final void commandAction(Command aCommand, Displayable aDisplayable)
    {
        if (aCommand == moveCommand)
        {
            FolderEntry selected = (FolderEntry) getFocusedItem();
            ClickEvent e = new ClickEvent();
            e.put("click", "Move Multiple Message");
            e.put("folder", InboxScreen.folderDisplayName(selected.folder.name));
            CYahooMailClient.eventLog.log(954009867, e);
            client.showProgress(Strings.get("KTextMovingMessage"), this);
            // Same choice as for one message: Spam as destination marks spam, Spam as source marks
            // not-spam, anything else is a plain move of the whole id list.
            if (selected.folder.name.compareTo(Strings.get("KTextSpam")) == 0)
                client.markSpam(folder.info.folder, messages.getAttachmentNames(), true, this);
            else if (folder.info.folder.name.compareTo(Strings.get("KTextSpam")) == 0)
                client.markSpam(folder.info.folder, messages.getAttachmentNames(), false, this);
            else
                client.moveMessage(folder.info.folder, selected.folder, messages.getAttachmentNames(), this);
        }

        else if (aCommand == cancelCommand)
        {
            // Cancel leaves every shared folder entry reset, enabled and back on the default
            // listener.
            for (int i = 0; i < client.folderList.folders.length; i++)
            {
                client.folderList.folders[i].info.reset();
                client.folderList.folders[i].info.setEnabled(true);
                client.folderList.folders[i].info.setListener(client.defaultListener);
            }
            client.show(returnScreen, true);
        }
    }


    public final void onResponse(Exception aException, byte[] aData, int aCode)
    {
        // check for error
        if (aException != null)
        {
            // The screen stays up with the folder entries still wired here.
            showMessage("" + aException.getMessage());
            return;
        }

        switch (aCode)
        {
        case 1:
            client.resume(this, this);
            break;

        // Out of Spam the messages went to the Inbox; from there they go on to the chosen folder.
        case 17:
            // The reply lists the moved ids separated by commas; they are re-quoted for the
            // follow-up move from the Inbox. Example: a_1,b_2 becomes "a_1","b_2". With the Inbox
            // focused, code 17 falls through to the move handling.
            if (((FolderEntry) getFocusedItem()).folder.id.compareTo(
                    client.folderList.folders[CYahooMailClient.inboxIndex].info.folder.id) != 0)
            {
                client.moveMessage(client.folderList.folders[CYahooMailClient.inboxIndex].info.folder,
                    ((FolderEntry) getFocusedItem()).folder,
                    "\"" + MailFolder.replace(CYahooMailClient.decodeText(aData), ",", "\",\"") + "\"", this);
                break;
            }
        // Into Spam, or out of it to the Inbox, the spam reply is a move reply.
        case 16:
        //  move the messages
        case 20:
            try
            {
                // The reply is the comma-separated list of new ids, one per moved message.
                String[] ids = StringUtil.split(CYahooMailClient.decodeText(aData), ",");
                int numMoved = 0;
                Message[] selection;
                // `moved` has room for the whole selection; `k` packs the matched messages at its
                // front in selection order.
                Message[] moved = new Message[(selection = messages.getAttachments()).length];
                for (int i = 0, k = 0; i < selection.length; i++)
                {
                    // Each selected message leaves the source and the current folder locally,
                    // whether or not a matching id comes back.
                    folder.removeMessage(selection[i]);
                    folder.uncount(selection[i]);
                    client.folderList.folders[client.currentIndex].removeMessage(selection[i]);
                    // match the returned ids by their suffix after the last '_'
                    for (int j = 0; j < ids.length; j++)
                    {
                        // The match uses the part from the last '_' on, underscore included.
                        // Example: selected "1_42" and returned "7_42" share "_42", so the message
                        // takes the id "7_42". A selected id with no '_' makes `substring(-1)`
                        // throw, which ends in the catch below.
                        int index = ids[j].lastIndexOf('_');
                        if (index > 0 && ids[j].substring(index).compareTo(selection[i].id.substring(selection[i].id.lastIndexOf('_'))) == 0)
                        {
                            selection[i].id = ids[j];
                            numMoved++;
                            System.arraycopy(selection, i, moved, k++, 1);
                            break;
                        }
                    }
                }
                // Only matched messages go on to the destination and into the counts.
                Message[] matched = new Message[numMoved];
                System.arraycopy(moved, 0, matched, 0, numMoved);
                FolderEntry selected = (FolderEntry) getFocusedItem();
                // copy to dst folder
                MailFolder dst = null;
                for (int i = 0; i < client.folderList.folders.length; i++)
                {
                    if (client.folderList.folders[i].info.folder.id.compareTo(selected.folder.id) == 0)
                    {
                        dst = client.folderList.folders[i];
                        break;
                    }
                }
                // Matched messages go in front of the existing ones: 2 matched and 5 existing give
                // 7, with the matched at indexes 0 and 1. A destination with no loaded array only
                // gets its counts raised.
                if (dst.messages != null)
                {
                    Message[] newMessages = new Message[dst.messages.length + matched.length];
                    System.arraycopy(matched, 0, newMessages, 0, matched.length);
                    System.arraycopy(dst.messages, 0, newMessages, matched.length, dst.messages.length);
                    dst.messages = newMessages;
                }
                for (int i = 0; i < matched.length; i++)
                {
                    dst.info.total++;
                    if (matched[i].flags.read == false)
                        dst.info.unread++;
                }
                dst.refresh();
                folder.refresh();
                // refresh both message lists, keeping their focus
                client.multiScreen.currentPage = null;
                // Both focus indexes are read before the rebuilds below, which would otherwise
                // lose them.
                int multiFocus = client.multiScreen.focusIndex;
                client.inboxScreen.currentGroup = null;
                int focus = client.inboxScreen.focusIndex;
                client.refreshFolders();
                client.inboxScreen.showMessages(folder);
                client.inboxScreen.setFocus(focus);
                client.refreshFolders();
                client.multiScreen.showFolder(folder);
                // The focus is set again at once with a clamped index. With 3 messages left and
                // `multiFocus` 5, min(5, 2) gives 2; a folder with no message array gives 0.
                client.multiScreen.setFocus(multiFocus);
                // the focus stays on a row that is left
                client.multiScreen.setFocus(Math.min(multiFocus, folder.messages == null ? 0 : folder.messages.length - 1));
                // restore commands
                for (int i = 0; i < client.folderList.folders.length; i++)
                {
                    client.folderList.folders[i].info.reset();
                    client.folderList.folders[i].info.setEnabled(true);
                    client.folderList.folders[i].info.setListener(client.defaultListener);
                }
                // The notice counts only the messages whose ids were matched.
                client.show(previousScreen, true);
                ((MenuCanvas) previousScreen).showMessage(Strings.plural("KTextMessageMoved", "KTextMessageMovedMultiple", numMoved));
            }
            catch (Exception e)
            {
                // On failure the screen stays up with the folder entries still wired here.
                showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
            }
            break;

        // Both codes re-send the plain move of the whole id list from the source folder to the
        // focused one.
        case 30:
        case 31:
            {
                FolderEntry selected = (FolderEntry) getFocusedItem();
                client.moveMessage(folder.info.folder, selected.folder, messages.getAttachmentNames(), this);
            }
            break;
        }
    }
}
