package app.mail.ui;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class FolderScreen extends MenuCanvas implements CommandListener, ResponseListener, FolderListener {
    private CYahooMailClient client;

    /** Shared open command */
    private Command openCommand;

    /** Specific command for folder screen. AKA,
     * command to check mail and compose.
     */
    private Command checkMailCommand, composeCommand;

    private Command createFolderCommand,
                        renameFolderCommand,
                        deleteFolderCommand,
                        searchCommand;
    private Command confirmDeleteCommand,
                        cancelDeleteCommand,
                        emptyFolderCommand,
                        confirmEmptyCommand,
                        cancelEmptyCommand;

    /** The current list of folders */
    public MailFolder currentFolder;

    /** Tracks a background mail check in progress */
    public boolean loading;

    /** Timer to schedule the check mail thread. */
    private Timer refreshTimer;
    private RefreshTask refreshTask;

    /** Menu slots used to insert and remove the rename and empty commands */
    private CommandSlot createLink, renameLink, deleteLink, searchLink, emptyLink;

    public FolderScreen(CYahooMailClient client) {
        super("");
        this.client = client;
        loading = false;
        setCommandListener(this);
        openCommand = new Command(Strings.get("KCmdOpen"), Command.OK, 1);
        checkMailCommand = new KeyCommand(
                Strings.get("KCmdCheckMail"), Command.SCREEN, '1');
        composeCommand = new KeyCommand(
                Strings.get("KCmdCompose"), Command.SCREEN, '2');

        createFolderCommand = new Command(
                Strings.get("KCmdCreateFolder"), Command.SCREEN, 1);
        renameFolderCommand = new Command(
                Strings.get("KCmdRenameFolder"), Command.SCREEN, 1);
        deleteFolderCommand = new Command(
                Strings.get("KCmdDeleteFolder"), Command.SCREEN, 1);
        searchCommand = new Command(
                Strings.get("KTextSearchMail"), Command.SCREEN, 1);

        confirmDeleteCommand = new Command(
                Strings.get("KCmdYes"), Command.OK, 1);
        cancelDeleteCommand = new Command(
                Strings.get("KCmdNo"), Command.EXIT, 1);
        emptyFolderCommand = new Command(
                Strings.get("KCmdEmpty"), Command.SCREEN, 1);
        confirmEmptyCommand = new Command(
                Strings.get("KCmdYes"), Command.SCREEN, 1);
        cancelEmptyCommand = new Command(
                Strings.get("KCmdNo"), Command.BACK, 1);

        addCommand(checkMailCommand);
        addCommand(composeCommand);
        addCommand(createFolderCommand);
        // Each slot is read right after its command is added, so buildMenu can relink the menu.
        // createLink holds Create Folder, renameLink holds Rename, deleteLink holds Delete,
        // searchLink holds Search and emptyLink holds Empty, so this order of adds must stay as it
        // is.
        createLink = softCommands.last;
        addCommand(renameFolderCommand);
        renameLink = softCommands.last;
        addCommand(deleteFolderCommand);
        deleteLink = softCommands.last;
        addCommand(searchCommand);
        searchLink = softCommands.last;
        addCommand(emptyFolderCommand);
        emptyLink = softCommands.last;
        addCommand(client.settingsCommand);
        addCommand(client.helpCommand);
        addCommand(client.aboutCommand);
        addCommand(client.signOutCommand);
        addCommand(client.exitCommand);
    }

    /**
     * This method fires any loggings we desire for the class event
     * when it comes to the foreground.
     */
    public final void onSelect() {
        EventLog log = new EventLog();
        log.put("screen", "Folders");
        log.put("_li", CYahooMailClient.instance.loggedIn ? "1" : "0");
        CYahooMailClient.eventLog.log(954010461, log);
    }

    /**
      * Handle any particular calculations required for the context
      * menu at runtime.
      */
    public final void buildMenu(CommandMenuCanvas menu) {
        // The focused item is read only when the list has entries; every entry on this screen is a
        // FolderEntry.
        if (items != null && items.size > 0) {
            FolderEntry entry = (FolderEntry) getFocusedItem();
            //a regular folder
            if (!entry.special && !entry.system) {
                // For a regular folder, Rename and Delete stay linked after Create Folder and
                // Empty is taken out. The visible counts must move with the links: Rename and
                // Delete together count for two and Empty for one, giving 10 here, 8 without any
                // of them and 9 with Empty back.
                softCommands.size = 10;
                menu.commandCount = 10;
                // Linking Create Folder back to Rename also brings Delete back, since Rename's own
                // next link is never changed. searchLink.prev is reset to Delete to undo the
                // special-folder shortcut.
                if (createLink.next.value != renameFolderCommand) {
                    //the rename is not in the menu, add it back
                    createLink.next = renameLink;
                    renameLink.prev = createLink;
                    searchLink.prev = deleteLink;
                }

                // Unlinking Empty only bypasses emptyLink; emptyLink keeps its own next link so it
                // can be spliced back later.
                if (searchLink.next.value == emptyFolderCommand) {
                   //Empty doesn't make sense, remove it
                   searchLink.next = emptyLink.next;
                }
            } else {
                //a special folder
                if (createLink.next.value == renameFolderCommand) {
                    //the rename is in the menu, removed it for this
                    createLink.next = searchLink;
                    // Pointing Create Folder straight at the Search slot skips both Rename and
                    // Delete for a special or system folder.
                    searchLink.prev = createLink;
                    softCommands.size = 8;
                    menu.commandCount = 8;
                }

                // Empty is offered only for the Spam or Trash folder, matched by its localized
                // name ignoring case, and only while that folder holds messages.
                if ((entry.folder.name.equalsIgnoreCase(Strings.get("KTextSpam")) ||
                    entry.folder.name.equalsIgnoreCase(Strings.get("KTextTrash"))) && entry.total > 0) {
                    softCommands.size = 9;
                    menu.commandCount = 9;
                    // Splice Empty back in between Search and the slot that followed it, unless it
                    // is already linked.
                    if (searchLink.next.value != emptyFolderCommand) {
                        emptyLink.next = searchLink.next;
                        searchLink.next = emptyLink;
                        emptyLink.prev = searchLink;
                    }
                } else {
                    // This is harmless when Empty is already out, because emptyLink.next still
                    // holds the slot after it.
                    searchLink.next = emptyLink.next;
                    //Empty doesn't make sense, remove it
                    softCommands.size = 8;
                    menu.commandCount = 8;
                }
            }
            // The counts above leave out the client's web search command, added after them.
            softCommands.size++;
            menu.commandCount++;
        }
    }

    /** Sets up the folder screen, and registers itself to display it */
    public final void showFolder(MailFolder folder) {
        System.gc();

        //first, update the header with the current status text.
        ((ListHeader) header).setTitle(client.getStatusText());
        currentFolder = folder;
        //keep the previous selection where possible
        int newFocus = focusIndex;

        //erase everything that's already here
        clearItems();

        if (currentFolder != null && currentFolder.folders != null) {
            //show each folder on the list
            for (int i = 0; i < currentFolder.folders.length; i++) {
                appendItem(currentFolder.folders[i].info);
                currentFolder.folders[i].info.setListener(this);
            }
        }

        // Keep the old selection but clamp it to the new list. With 3 folders and a previous
        // selection of 5, focus goes to 2. An empty list gives -1, which Open reports as no
        // folder.
        if (newFocus >= folder.folders.length) {
            newFocus = folder.folders.length-1;
        }

        focusIndex = (short)newFocus;
        repaint();
    }

    /** Opens the selected folder when an item is activated */
    public final void onMoveRequested(String s) {
        commandAction(openCommand, null);
    }

    /**
     * Handles the commands of the folder screen.
     */
    public final void commandAction(Command c, Displayable d) {
        // Every command passes the client's gate first; a refused command does nothing here.
        if (!client.acceptCommand(c, this)) {
            return;
        }

        if (c == openCommand) {
            // focusIndex is -1 when the list is empty, so this check also covers opening with
            // no folders.
            if (focusIndex < 0 || focusIndex >= items.size) {
                showMessage(Strings.get("KTextNoFolder"));
                return;
            }
            try	{
                String text = Strings.format("KTextOpening", new Object[]
                            {currentFolder.folders[focusIndex].info.folder.name});
                client.showProgress(text, this);

                //load the folder if its messages are missing or stale,
                //otherwise show the messages it already holds.
                if (currentFolder.folders[focusIndex].messages == null ||
                    currentFolder.folders[focusIndex].messages.length == 0 ||
                    currentFolder.folders[focusIndex].needsRefresh) {
                    // The inbox screen is created before the request because the folder response
                    // (case 3) shows its messages in client.inboxScreen.
                    client.inboxScreen = new InboxScreen(CYahooMailClient.instance);
                    client.openFolder(focusIndex, currentFolder.folders[focusIndex].needsRefresh, this);
                }									else {
                    // Cached messages are shown at once with no request, so the folder index is
                    // recorded here directly.
                    client.currentIndex = focusIndex;
                    client.inboxScreen =
                        new InboxScreen(CYahooMailClient.instance);
                    InboxScreen inbox = client.inboxScreen;
                    MailFolder selected = currentFolder.folders[focusIndex];
                    client.prepareInbox();
                    inbox.showMessages(selected);
                    client.show(client.inboxScreen, true);
                }
            } catch (ArrayIndexOutOfBoundsException exc) {
                // Tried once more (a null screen marks the retry); a failure that persists is shown.
                if (d != null) {
                    commandAction(openCommand, null);
                } else {
                    showMessage(Strings.format("KTextGenericError",
                        new Object[] {exc.getMessage()}));
                }
            } catch (Exception exc) {
                showMessage(Strings.format("KTextGenericError",
                    new Object[] {exc.getMessage()}));
            }
        } else if (c == checkMailCommand) {
            //Do the check mail event, we need to log it
            ClickEvent click = new ClickEvent();
            click.put("click", "Check Mail");
            CYahooMailClient.eventLog.log(954010470, click);
            try {
                client.showProgress(Strings.get("KTextCheckingMail"), this);
                client.checkMail(this);
            } catch (Exception exc) {
                showMessage(Strings.format("KTextGenericError",
                    new Object[] {exc.getMessage()}));
            }
        } else if (c == composeCommand) {
            client.currentIndex = -1;
            client.composeScreen.prepare("", "", "", "", false, this);
            client.composeScreen.mode = "Compose";
            client.show(client.composeScreen, true);
         } else if (c == createFolderCommand) {
            /*create the folder*/
            FolderNameDialog dialog = new FolderNameDialog("Create Folder",
                                                        Strings.get("KTextCreateFolder"),
                                                        this,
                                                        client);
            client.show(dialog, true);
        } else if (c == renameFolderCommand) {
            // The rename response (case 11) replaces the folder at client.currentIndex, so
            // the index is recorded before the dialog opens.
            client.currentIndex = focusIndex;
            String title = Strings.get("KTextRenameFolder");
            String folderName = currentFolder.folders[focusIndex].info.folder.name;
            FolderNameDialog dialog = new FolderNameDialog("Rename Folder", title, this, client, (byte) 0);
            client.show(dialog, true);
        } else if (c == deleteFolderCommand) {
            // The confirmation screen takes this screen as its listener, so Yes and No come back
            // to commandAction.
            ClickEvent click = new ClickEvent();
            click.put("click", "Delete Folder");
            CYahooMailClient.eventLog.log(954009867, click);
            showMessage(Strings.get("KTextDeleteFolderConfirmation"),
            confirmDeleteCommand, cancelDeleteCommand).setCommandListener(this);
        } else if (c == confirmDeleteCommand) {
            // A folder is deleted only when it has no messages; otherwise no request is sent.
            if (currentFolder.folders[focusIndex].info.total == 0) {
                try {
                    client.showProgress(Strings.get("KTextDeletingFolder"), this);
                    // The delete response (case 10) removes the folder at
                    // client.currentIndex, so the index must be set before the request.
                    client.currentIndex = focusIndex;
                    client.deleteFolder(client.currentFolder().info.folder.id, this);
                } catch (Exception exc) {
                    showMessage(Strings.format("KTextGenericError",
                        new Object[] {exc.getMessage()}));
                }
            } else {
                showMessage(Strings.get("KTextErrorNotEmptyFolder"));
            }
        } else if (c == cancelDeleteCommand || c == cancelEmptyCommand) {
            // Both cancels only return to this screen; nothing is sent.
            client.show(this, false);
        } else if (c == emptyFolderCommand) {
            ClickEvent click = new ClickEvent();
            click.put("click", "Empty Folder");
            CYahooMailClient.eventLog.log(954009867, click);
            showMessage(Strings.get("KTextEmptyConfirmation"),
            confirmEmptyCommand, cancelEmptyCommand).setCommandListener(this);
        } else if (c == confirmEmptyCommand) {
            try {
                client.showProgress(Strings.get("KTextEmptyingFolder"), this);
                // Empty acts on the focused folder, and its response (case 24) resets the folder
                // at focusIndex, so the focus must stay on that folder until the response
                // arrives.
                FolderEntry entry = (FolderEntry)getFocusedItem();
                client.emptyFolder(entry.folder, this);
            } catch (Exception exc) {
                showMessage(Strings.format("KTextGenericError",
                    new Object[] {exc.getMessage()}));
            }
        } else if (c == searchCommand) {
            // The search screen is reset each time it is entered, and it returns here when left.
            client.searchScreen.setFocus(0);
            client.searchScreen.queryField.setText("");
            client.searchScreen.returnScreen = this;
            client.show(client.searchScreen, true);
        } else {
            //Check the static commands
            client.commandAction(c, d);
        }
    }

    /**
     * Handles the server responses for the folder operations.
     */
    public final void onResponse(Exception exc, byte[] data, int code) {
        // A failed background check (code 2 while loading) ends quietly. It stops the header
        // animation and repaints whichever menu screen is current, which need not be this one.
        // Other failures show the message, and the concatenation turns a null message into the
        // text "null".
        if (exc != null) {
            //a failed background check ends quietly
            if (loading && code == 2) {
                loading = false;
                ListHeader.animating = false;
                if (client.currentScreen instanceof MenuCanvas) {
                  ((MenuCanvas)client.currentScreen).scheduleRepaint();
                }
            } else {
                showMessage("" + exc.getMessage());
            }
            return;
        }

        //now, we have our data buffers
        MailFolder folder = client.currentFolder();
        Message[] messages = null;
        // Response codes not listed here are ignored.
        switch (code) {
            case 1:
                client.resume(this, this);
                return;

            case 2:
                try	{
                    //show the folders unless this was a background check
                    if (!loading) {
                        // A foreground check brings the folder list up before parsing, while a
                        // background check leaves the current screen alone. Clearing loading
                        // afterwards lets the next timer run start another check.
                        client.show(this, true);
                    }
                    client.responseHandler.onResponse(exc, data, code);

                    loading = false;
                    ListHeader.animating = false;
                    if (client.currentScreen instanceof MenuCanvas) {
                      ((MenuCanvas)client.currentScreen).scheduleRepaint();
                    }
                } catch (Exception e) {
                    // Errors from a background check are not shown; it ends as a failed one does.
                    if (!loading)
                        showMessage(Strings.format("KTextGenericError",
                            new Object[] {e.getMessage()}));
                    loading = false;
                    ListHeader.animating = false;
                }
                break;

            case 3:
                //show the inbox for the folder
                try	{
                    // With no data, the folder's existing messages are shown unchanged.
                    if (data != null) {
                        messages = client.parseMessages(data, folder);

                        //a folder marked for refresh gets its messages replaced,
                        //otherwise the new messages are appended
                        if (folder.needsRefresh) {
                            folder.needsRefresh = false;
                            folder.messages = messages;
                        }                                             else {
                            folder.appendMessages(messages);
                        }

                        //force the count parameters to change
                        folder.updateCounts();
                    }

                    //show the messages of the folder
                    InboxScreen inbox = client.inboxScreen;
                    client.prepareInbox();
                    inbox.showMessages(folder);
                    // A negative message index means no message is selected, so the list starts at
                    // the top; otherwise focus returns to that message.
                    int index = client.messageIndex;
                    if (index < 0) {
                        client.inboxScreen.focusIndex = 0;
                    } else {
                        //try to keep the selection on the screen
                        client.messageIndex = index;
                        client.inboxScreen.setFocus((short)index);
                    }
                    client.show(client.inboxScreen, true);
                } catch (Exception e) {
                    showMessage(Strings.format("KTextGenericError",
                        new Object[] {e.getMessage()}));
                }
                break;

            case 9:
                try {
                    MailFolder mFolder = client.parseFolder(data);
                    client.folderList.addFolder(mFolder);
                    //insert in sorted order, after the fixed folders at the top.
                    int index = 5;
                    if (CYahooMailClient.chatsIndex >= 0) index++;
                    if (CYahooMailClient.localDraftsIndex >= 0) index++;
                    while (index < client.folderList.folders.length) {
                        // Names are compared in lower case, by character code.
                        if (client.folderList.folders[index].info.folder.name.toLowerCase().compareTo(
                            mFolder.info.folder.name.toLowerCase()) > 0) {
                            // Shifting toward the end overwrites the last element, so the new
                            // folder must already be in that slot for nothing to be lost; when no
                            // name sorts after it, it stays there. For example, with "bills" and
                            // "work" plus a new "news", "work" moves up one slot and "news" takes
                            // its old place.
                            for (int i = client.folderList.folders.length-1; i >= index+1; i--) {
                                client.folderList.folders[i] = client.folderList.folders[i-1];
                            }
                            client.folderList.folders[index] = mFolder;
                            break;
                        }
                        index++;
                    }

                    client.folderList.reset();
                    client.folderList.updateCounts();
                    client.folderScreen.showFolder(client.folderList);
                    client.show(client.folderScreen, true);
                    showMessage(Strings.get("KTextFolderCreated"));
                } catch (Exception e) {
                    showMessage(Strings.format("KTextGenericError",
                        new Object[] {e.getMessage()}));
                }
                break;

            case 10:
                 try {
                    // A false result changes nothing and shows no message.
                    if (CYahooMailClient.isSuccess(data)) {
                        client.folderList.removeFolder(client.currentIndex);
                        client.folderList.updateCounts();
                        client.folderScreen.showFolder(client.folderList);
                        client.show(client.folderScreen, true);
                        showMessage(Strings.get("KTextFolderDeleted"));
                    }
                } catch (Exception e) {
                    showMessage(Strings.format("KTextGenericError",
                        new Object[] {e.getMessage()}));
                }
                break;

            case 11:
                try {
                    MailFolder mFolder = client.parseFolder(data);
                    client.folderList.replaceFolder(client.currentIndex, mFolder);
                    //sort the list, except for the fixed folders at the top.
                    int start = 5;
                    if (CYahooMailClient.chatsIndex >= 0) start++;
                    if (CYahooMailClient.localDraftsIndex >= 0) start++;
                    for (int i = start; i < client.folderList.folders.length; i++) {
                        // This is a bubble sort over the sorted part, with each pass one shorter.
                        // With start 5 and 8 folders, the first pass compares pairs 5-6 and 6-7,
                        // the second compares 5-6, and the last compares nothing.
                        for (int j = start; j < client.folderList.folders.length - i + start - 1; j++) {
                            if (client.folderList.folders[j].info.folder.name.toLowerCase().
                                compareTo(client.folderList.folders[j+1].info.folder.name.toLowerCase()) > 0) {
                                MailFolder temp = client.folderList.folders[j];
                                client.folderList.folders[j] = client.folderList.folders[j+1];
                                client.folderList.folders[j+1] = temp;
                            }
                        }
                    }
                    client.folderList.reset();
                    client.folderList.updateCounts();
                    client.folderScreen.showFolder(client.folderList);
                    client.show(this, true);
                    showMessage(Strings.get("KTextFolderRenamed"));
                } catch (Exception e) {
                    showMessage(Strings.format("KTextGenericError",
                        new Object[] {e.getMessage()}));
                }
                break;

            case 24:
                try {
                    // A false result leaves the folder untouched and reports a failure.
                    if (CYahooMailClient.isSuccess(data)) {
                        // focusIndex here is this screen's focus, which must still be on the
                        // emptied folder.
                        client.folderList.folders[focusIndex].reset();
                        client.folderList.folders[focusIndex].messages = null;
                        client.folderList.folders[focusIndex].info.total = 0;
                        client.folderList.folders[focusIndex].info.unread = 0;
                        client.folderList.folders[focusIndex].updateCounts();

                        this.showFolder(client.folderList);
                        client.show(this, true);
                        showMessage(Strings.get("KTextFolderEmptied"));
                    } else {
                        showMessage(Strings.get("KTextDeleteMessageFailed"));
                    }
                } catch (Exception e) {
                    showMessage(Strings.format("KTextGenericError",
                        new Object[] {e.getMessage()}));
                }
                break;

            case 27:
                try {
                    client.responseHandler.onResponse(exc, data, code);
                } catch (Exception e) {
                    showMessage(Strings.format("KTextGenericError",
                        new Object[] {e.getMessage()}));
                }
                break;

            case 23:
                try {
                    // The folder list is replaced as a whole and shown on the folder screen.
                    MailFolder folders =
                        new MailFolder(null, CYahooMailClient.parseFolders(data));
                    client.folderList = folders;
                    client.folderScreen.showFolder(client.folderList);
                    client.show(client.folderScreen, true);
                } catch (Exception e) {
                    showMessage(Strings.format("KTextGenericError",
                        new Object[] {e.getMessage()}));
                }
                break;
        }
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    // for doing the actual check mail for this screen	
    public final void checkMail() {
        try {
            // The flag stops a timer run from starting a second check while one is still running;
            // the check's response or error clears it.
            if (!loading) {
                loading = true;
                ListHeader.startAnimation();
                client.checkMail(this);
            }
        } catch (Exception exc) {
            // A check that could not start is over, so that the next timer run tries again.
            loading = false;
            ListHeader.animating = false;
        }
    }

    // schedule a check mail event using default time
    public final void scheduleRefresh(boolean checkNow) {
        startRefresh(CYahooMailClient.refreshInterval, checkNow);	
    }

    // schedule the check mail with a delay
    public final void startRefresh(int delay, boolean checkNow) {
        // Refresh is scheduled only once signed in.
        if (!client.loggedIn) {
            return;
        }
        // A cancelled Timer cannot take new tasks and a TimerTask can be scheduled only once, so
        // both are made fresh each time.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTask = new RefreshTask(this);
            // scheduleAtFixedRate needs a positive period. With no interval, the check runs once
            // only when checkNow is set; otherwise the new timer stays idle.
            if (CYahooMailClient.refreshInterval > 0) {
                refreshTimer.scheduleAtFixedRate(refreshTask, delay, CYahooMailClient.refreshInterval);
            } else if (checkNow) {
                refreshTimer.schedule(refreshTask, delay);
            }
        } else {
            // Restarting goes through scheduleRefresh, so the delay argument is not used on this
            // path and the first run waits a full default interval.
            stopRefresh();
            scheduleRefresh(checkNow);
        }
    }

    // cancel the timer
    public final void stopRefresh() {
        if (refreshTimer != null) {
            // The flag covers a run that starts while the timer is being cancelled; a run already
            // past its check still completes.
            refreshTask.cancelled = true;
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }
}
