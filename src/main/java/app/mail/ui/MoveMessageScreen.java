package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Screen that lists the folders a single message can be moved to. It borrows the client's shared
 * folder entries: all are disabled and the listed ones take this screen as listener until Cancel
 * or a handled move reply restores them.
 */
public final class MoveMessageScreen
    extends MenuCanvas
    implements CommandListener, ResponseListener
{
    private CYahooMailClient client;

    private Command moveCommand;
    private Command cancelCommand;
    private ItemGroup messageList;

    private Message message;
    private MailFolder folder;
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
        // The group starts with only the header. A size of 2 means an earlier open already added a
        // message row, so that slot is reused instead of growing the group.
        if (messageList.items.size == 2)
            messageList.items.row.item = message;
        else
            messageList.addItem(message);
        appendItem(messageList);
        // Every folder entry is disabled. Only entries that are not one of the three fixed
        // folders, not the source folder and not hidden are listed and routed to this screen.
        for (int i=0 ; i<client.folders.entries.length ; i++)
        {
            client.folders.entries[i].entry.setEnabled(false);
            if (i != CYahooMailClient.fixedFolderA &&
                i != CYahooMailClient.fixedFolderB &&
                i != CYahooMailClient.fixedFolderC &&
                client.folders.entries[i] != aFolder &&
                !client.folders.entries[i].entry.hidden)
            {
                appendItem(client.folders.entries[i].entry);
                client.folders.entries[i].entry.addListener(this);
            }
        }

        // Both screens default to whatever the client shows at open time; openFrom overrides them.
        previousScreen = client.currentScreen;
        returnScreen = previousScreen;
    }


    public final void onSelect()
    {
        EventLog e = new EventLog();
        e.add("screen", "Move Message");
        e.add("_li", CYahooMailClient.settings.liveIndicator? "1": "0");
        CYahooMailClient.analytics.send(954010468, e);
    }


    /**
     * Same as open, but the screen the reply returns to and the one Cancel returns to are given by
     * the caller.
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
     * The argument is not used; this behaves exactly like the Move command.
     */
    public final void onMoveRequested(String aTrayInbox)
    {
        commandAction(moveCommand, null);
    }


    public final void commandAction(Command aCommand, Displayable aDisplayable)
    {
        if (aCommand == moveCommand)
        {
            client.showStatus(Strings.get("KTextMovingMessage"), this);

            // The cast requires focus to sit on one of the appended folder entries.
            FolderEntry selected = (FolderEntry) getFocusedItem();
            ClickEvent e = new ClickEvent();
            e.add("click", "Move Message");
            e.add("folder", InboxScreen.folderDisplayName(selected.info.name));
            CYahooMailClient.analytics.send(954009867, e);
            // Folders are matched against the localized spam name, not a key. Moving into spam
            // flags the message, moving out of spam unflags it, and any other pair is a plain
            // move.
            if (selected.info.name.compareTo(Strings.get("KTextSpam")) == 0)
                client.setSpam(folder.entry.info, message.id, true, this);
            else if (folder.entry.info.name.compareTo(Strings.get("KTextSpam")) == 0)
                client.setSpam(folder.entry.info, message.id, false, this);
            else
                client.moveMessage(folder.entry.info, selected.info, message.id, this);
        }

        else if (aCommand == cancelCommand)
        {
            // Restores every entry, listed or not, mirroring the disable loop in open.
            for (int i = 0; i < client.folders.entries.length; i++)
            {
                client.folders.entries[i].entry.addListener(client.defaultListener);
                client.folders.entries[i].entry.reset();
                client.folders.entries[i].entry.setEnabled(true);
            }
            client.show(returnScreen, true);
        }
    }


    public final void onResponse(Exception aException, byte[] aData, int aCommand)
    {
        // check for error
        if (aException != null && aException.getMessage() != null)
        {
            showMessage("" + aException.getMessage());
            return;
        }

        // Read before the reply is applied; used below to keep the inbox focus within range.
        MailFolder current = client.currentFolder();
        switch (aCommand)
        {
        case 1:
            client.loadFolders(this, this);
            break;

        //  move a message
        case 20:
            try
            {
                String id = CYahooMailClient.decodeText(aData);
                int numMoved = 0;
                // A returned id with '_' after its first character counts as a move. Otherwise
                // numMoved stays 0 and the screen only returns with the zero-count message.
                if (id.lastIndexOf('_') > 0)
                {
                    numMoved++;
                    int index = client.currentIndex;
                    folder.addMessage(message);
                    FolderEntry selected = (FolderEntry) getFocusedItem();
                    // copy to dst folder
                    MailFolder dst = null;
                    // The destination is the folder whose key equals the focused entry's key.
                    for (int i = 0; i < client.folders.entries.length; i++)
                    {
                        if (client.folders.entries[i].entry.info.key.compareTo(selected.info.key) == 0)
                        {
                            dst = client.folders.entries[i];
                            client.folders.entries[i].addMessage(message);
                            break;
                        }
                    }
                    // Prepends the moved message; a loaded list of 3 becomes 4 with it at index 0.
                    // Counters below are updated even when the list was never loaded.
                    if (dst.messages != null)
                    {
                        Message[] temp = new Message[dst.messages.length + 1];
                        System.arraycopy(dst.messages, 0, temp, 1, dst.messages.length);
                        temp[0] = message;
                        dst.messages = temp;
                    }
                    dst.entry.total++;
                    if (message.status.read == false)
                        dst.entry.unread++;

                    // refresh the list the message was moved from
                    if (previousScreen instanceof InboxScreen)
                    {
                        // The new id is stored only on the inbox path, and only when not empty.
                        if (id.length() > 0)
                            message.id = id;
                        folder.refresh();
                        dst.refresh();
                        client.inboxScreen.currentGroup = null;
                        client.refreshFolders();
                        client.inboxScreen.showMessages(folder);
                        // Keeps the saved focus if still in range, else clamps to the last
                        // message. With 5 messages left and savedIndex 5, focus becomes 4.
                        int focus = client.savedIndex;
                        if (current.messages != null &&
                            current.messages.length > focus)
                        {
                            client.savedIndex = focus;
                            client.inboxScreen.setFocus((short)focus);
                        }
                        else if (current.messages != null)
                        {
                            client.savedIndex = current.messages.length - 1;
                            client.inboxScreen.setFocus((short)(current.messages.length - 1));
                        }
                    }
                    else
                    {
                        client.resultScreen.clear();
                    }
                    // restore commands
                    for (int i = 0; i < client.folders.entries.length; i++)
                    {
                        client.folders.entries[i].entry.addListener(client.defaultListener);
                        client.folders.entries[i].entry.reset();
                        client.folders.entries[i].entry.setEnabled(true);
                    }
                }
                // previousScreen must be a MenuCanvas for the confirmation to be shown.
                client.show(previousScreen, true);
                ((MenuCanvas) previousScreen).showMessage(Strings.plural("KTextMessageMoved", "KTextMessageMovedMultiple", numMoved));
            }
            catch (Exception e)
            {
                // Any failure while applying the reply keeps this screen up with the error text.
                showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
            }
            break;

        case 30:
        // Both replies continue with the move to the focused folder from the stored source folder.
        case 31:
            {
                FolderEntry selected = (FolderEntry) getFocusedItem();
                client.moveMessage(folder.entry.info, selected.info, message.id, this);
            }
            break;
        }
    }
}
