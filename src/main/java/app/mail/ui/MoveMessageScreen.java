/*
 * Lets the user choose a destination folder for one message and carries out the move through the
 * client. `open` fills the screen with a header group showing the message, then the folder entries
 * that are not drafts, sent, local drafts, hidden or the source folder, and wires them to this
 * screen; `openFrom` does the same and then overrides the screens to go back to. The Move command,
 * or a folder entry asking for a move, sends either a spam-marking or a move request with this
 * screen as the response listener. `onResponse` then updates the local folders, gives the folder
 * entries back to the client's default listener and shows the earlier screen. Cancel restores the
 * folder entries the same way.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class MoveMessageScreen
    extends MenuCanvas
    implements CommandListener, ResponseListener, FolderListener
{
    /**
     * Owner of the folder list, the other screens, the network calls and the saved focus that this
     * screen reads and updates.
     */
    private CYahooMailClient client;

    private Command moveCommand;
    private Command cancelCommand;
    /**
     * Built once with the header as its first item; `open` keeps it at header plus one message
     * across repeated opens.
     */
    private ItemGroup messageList;

    private Message message;
    private MailFolder folder;
    /**
     * `previousScreen` gets the confirmation notice after a move, while `returnScreen` is where
     * Cancel goes; they differ only after `openFrom`.
     */
    private Displayable previousScreen;
    private Displayable returnScreen;


    public MoveMessageScreen(CYahooMailClient aOwner)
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


    public final void open(Message aMessage, MailFolder aFolder)
    {
        message = aMessage;
        folder = aFolder;

        clearItems();
        // After the first open the group already holds header and message, so later opens replace
        // the last item's value rather than appending a third item.
        if (messageList.items.size == 2)
            messageList.items.last.value = message;
        else
            messageList.addItem(message);
        appendItem(messageList);
        // Every folder entry is disabled first, including those then listed, and only the listed
        // ones are pointed at this screen's listener.
        for (int i=0 ; i<client.folderList.folders.length ; i++)
        {
            client.folderList.folders[i].info.setEnabled(false);
            if (i != CYahooMailClient.draftsIndex &&
                i != CYahooMailClient.sentIndex &&
                i != CYahooMailClient.localDraftsIndex &&
                client.folderList.folders[i] != aFolder &&
                !client.folderList.folders[i].info.hidden)
            {
                appendItem(client.folderList.folders[i].info);
                client.folderList.folders[i].info.setListener(this);
            }
        }

        // Taken from the client at open time, so `open` must run while the screen to come back to
        // is the current one.
        previousScreen = client.currentScreen;
        returnScreen = previousScreen;
    }


    public final void onSelect()
    {
        EventLog e = new EventLog();
        e.put("screen", "Move Message");
        e.put("_li", CYahooMailClient.instance.loggedIn? "1": "0");
        CYahooMailClient.eventLog.log(954010468, e);
    }


    /**
     * Runs `open` first, because `open` sets both screens from the client's current screen; the
     * given screens then override them.
     */
    public final void openFrom(Message aMessage, MailFolder aFolder,
        Displayable aPreviousScreen, Displayable aReturnScreen)
    {
        open(aMessage, aFolder);
        previousScreen = aPreviousScreen;
        returnScreen = previousScreen;
        returnScreen = aReturnScreen;
    }


    /**
     * The folder id is not used: the move goes to whichever entry has focus, exactly as with the
     * Move command.
     */
    public final void onMoveRequested(String aFolderId)
    {
        commandAction(moveCommand, null);
    }


    public final void commandAction(Command aCommand, Displayable aDisplayable)
    {
        if (aCommand == moveCommand)
        {

            // The focused item must be one of the folder entries appended by `open` for this cast
            // to hold.
            FolderEntry selected = (FolderEntry) getFocusedItem();
            ClickEvent e = new ClickEvent();
            e.put("click", "Move Message");
            e.put("folder", InboxScreen.folderDisplayName(selected.folder.name));
            CYahooMailClient.eventLog.log(954009867, e);
            client.showProgress(Strings.get("KTextMovingMessage"), this);
            // Spam is recognised by its localized display name. Moving into Spam marks the message
            // as spam, and moving out of Spam marks it not-spam, both from the source folder; any
            // other pair is a plain move. Example: Spam to Work sends mark-not-spam, and reply 17
            // then moves the message on from the Inbox to Work.
            if (selected.folder.name.compareTo(Strings.get("KTextSpam")) == 0)
                client.markSpam(folder.info.folder, message.id, true, this);
            else if (folder.info.folder.name.compareTo(Strings.get("KTextSpam")) == 0)
                client.markSpam(folder.info.folder, message.id, false, this);
            else
                client.moveMessage(folder.info.folder, selected.folder, message.id, this);
        }

        else if (aCommand == cancelCommand)
        {
            // Cancel undoes what `open` did to the shared folder entries before leaving, so other
            // screens get back enabled entries with the default listener.
            for (int i = 0; i < client.folderList.folders.length; i++)
            {
                client.folderList.folders[i].info.setListener(client.defaultListener);
                client.folderList.folders[i].info.reset();
                client.folderList.folders[i].info.setEnabled(true);
            }
            client.show(returnScreen, true);
        }
    }


    public final void onResponse(Exception aException, byte[] aData, int aCode)
    {
        // check for error
        if (aException != null)
        {
            // Concatenating with "" turns a null exception message into the text "null". The
            // screen stays up with the folder entries still wired here.
            showMessage("" + aException.getMessage());
            return;
        }

        // Read before the switch; only used below to keep the inbox focus in range.
        MailFolder current = client.currentFolder();
        switch (aCode)
        {
        case 1:
            client.resume(this, this);
            break;

        // Marked spam or not spam: the server moved the message into Spam or the Inbox, and a
        // further move takes it from the Inbox on to the chosen folder.
        case 16:
        case 17:
            // Code 16 fails the 17 test and falls through to the move handling, as does 17 when
            // the Inbox itself was chosen. The follow-up move uses the id parsed from the reply
            // rather than the stored message id.
            if (aCode == 17 && !((FolderEntry) getFocusedItem()).folder.id.equals("Inbox"))
            {
                client.moveMessage(client.folderList.folders[CYahooMailClient.inboxIndex].info.folder,
                    ((FolderEntry) getFocusedItem()).folder, CYahooMailClient.parseId(aData), this);
                break;
            }
        //  move a message
        case 20:
            try
            {
                // The reply decodes to the message's new id. The move counts only if '_' appears
                // after the first character: "ab_12" qualifies, while "_12" or "" leaves
                // `numMoved` at 0. In that case nothing is updated locally and the notice reports
                // zero.
                String id = CYahooMailClient.decodeText(aData);
                int numMoved = 0;
                if (id.lastIndexOf('_') > 0)
                {
                    numMoved++;
                    folder.removeMessage(message);
                    folder.uncount(message);
                    FolderEntry selected = (FolderEntry) getFocusedItem();
                    // copy to dst folder
                    MailFolder dst = null;
                    // The destination is found by folder id, and `removeMessage` is called on it
                    // before the message is added below.
                    for (int i = 0; i < client.folderList.folders.length; i++)
                    {
                        if (client.folderList.folders[i].info.folder.id.compareTo(selected.folder.id) == 0)
                        {
                            dst = client.folderList.folders[i];
                            client.folderList.folders[i].removeMessage(message);
                            break;
                        }
                    }
                    // A destination whose message array is not loaded gets no array entry, but its
                    // counts still rise. Example: 3 messages become a 4-slot array with the moved
                    // message at index 0.
                    if (dst.messages != null)
                    {
                        Message[] temp = new Message[dst.messages.length + 1];
                        System.arraycopy(dst.messages, 0, temp, 1, dst.messages.length);
                        temp[0] = message;
                        dst.messages = temp;
                    }
                    dst.info.total++;
                    if (message.flags.read == false)
                        dst.info.unread++;

                    // refresh the list the message was moved from
                    if (previousScreen instanceof InboxScreen)
                    {
                        // The new id is stored on the message only on this path, and only when
                        // non-empty.
                        if (id.length() > 0)
                            message.id = id;
                        folder.refresh();
                        dst.refresh();
                        // Cleared before the folders and the message list are rebuilt from the
                        // updated folders.
                        client.inboxScreen.currentGroup = null;
                        client.refreshFolders();
                        client.inboxScreen.showMessages(folder);
                        // Keeps the saved focus if still in range, else clamps to the last
                        // message. With 5 messages left and savedFocus 5, focus becomes 4.
                        int focus = client.savedFocus;
                        // When the current folder has no message array, neither branch runs and
                        // the focus is left as it is.
                        if (current.messages != null &&
                            current.messages.length > focus)
                        {
                            client.savedFocus = focus;
                            client.inboxScreen.setFocus((short)focus);
                        }
                        else if (current.messages != null)
                        {
                            client.savedFocus = current.messages.length - 1;
                            client.inboxScreen.setFocus((short)(current.messages.length - 1));
                        }
                    }
                    else
                    {
                        // Any other origin updates the client's search result screen by removing
                        // its selected row.
                        client.resultScreen.removeSelected();
                    }
                    // restore commands
                    for (int i = 0; i < client.folderList.folders.length; i++)
                    {
                        client.folderList.folders[i].info.setListener(client.defaultListener);
                        client.folderList.folders[i].info.reset();
                        client.folderList.folders[i].info.setEnabled(true);
                    }
                }
                // Runs even when nothing was counted as moved. `previousScreen` must be a
                // `MenuCanvas` for the notice cast.
                client.show(previousScreen, true);
                ((MenuCanvas) previousScreen).showMessage(Strings.plural("KTextMessageMoved", "KTextMessageMovedMultiple", numMoved));
            }
            catch (Exception e)
            {
                // A failure while updating the local folders leaves this screen up with the folder
                // entries still wired here.
                showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
            }
            break;

        // Both codes re-send the plain move from the source folder to the focused folder with the
        // same message id, whatever the spam status.
        case 30:
        case 31:
            {
                FolderEntry selected = (FolderEntry) getFocusedItem();
                client.moveMessage(folder.info.folder, selected.folder, message.id, this);
            }
            break;
        }
    }
}
