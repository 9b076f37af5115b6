/*
 * Shows mail search results as a scrolling list and runs per-message actions on them. setResults
 * fills the list and shares the message array with the folder. commandAction turns each menu
 * command into a progress screen plus a request on the mail client, with this screen as listener,
 * and onResponse dispatches each reply by its request type to update the list, the message flags
 * and other folders' counts. pendingAction carries which mark request is in flight from
 * commandAction to the type 7 reply. loadingMore stops keyPressed from asking for another page
 * before the previous reply has come back. buildMenu retunes the toggle slots and trims the menu
 * for the focused message.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class SearchResultScreen extends MenuCanvas implements CommandListener, ResponseListener
{
  private CYahooMailClient mailClient;
  public Command openCommand;
  private Command okCommand;
  private Command backCommand;
  private Command nextPageCommand;
  private Command prevPageCommand;
  private Command deleteCommand;
  private Command markSpamCommand;
  private Command markNotSpamCommand;
  private Command moveCommand;
  private Command markReadCommand;
  private Command markUnreadCommand;
  private Command addFlagCommand;
  private Command removeFlagCommand;
  private Command yesCommand;
  private Command noCommand;
  private CommandSlot readToggle;
  private CommandSlot flagToggle;
  /**
   * Which mark request awaits its reply: 14 for read, 15 for unread, otherwise 0; the type 7
   * branch of onResponse reads it to tell a menu action from the automatic mark after opening.
   */
  private int pendingAction;
  /**
   * Results in row order; row i shows messages[i] once the placeholder row is gone, and focusIndex
   * is used directly as an index into this array.
   */
  private Message[] messages;
  private MailFolder folder;
  private Displayable returnScreen;
  /**
   * One reader screen reused for every message opened from this list.
   */
  private MessageScreen messageView;
  private TextBlock noResultItem;
  /**
   * True from a next-page request until onResponse handles its reply or its error.
   */
  private boolean loadingMore;

  public SearchResultScreen(CYahooMailClient mc)
  {
    super(Strings.get("KTextSearchResult"));
    mailClient = mc;
    pendingAction = 0;
    loadingMore = false;
    noResultItem = new TextBlock(Strings.get("KTextNoSearchResult"), 1);
    messageView = new MessageScreen(mailClient);
    setCommandListener(this);
    openCommand = new Command(Strings.get("KCmdOpen"), Command.OK, 1);
    // Each toggle pair shares a key, read/unread on '9' and add/remove flag on '*', because a
    // toggle slot holds only one of the pair at a time.
    deleteCommand = new KeyCommand(Strings.get("KCmdDelete"), Command.SCREEN, '3');
    markSpamCommand = new KeyCommand(Strings.get("KCmdMarkAsSpam"), Command.SCREEN, '7');
    markNotSpamCommand = new KeyCommand(Strings.get("KCmdMarkNotSpam"), Command.SCREEN, '7');
    moveCommand = new KeyCommand(Strings.get("KCmdMove"), Command.SCREEN, '8');
    nextPageCommand = new Command(Strings.get("KCmdNextPage"), Command.SCREEN, 1);
    prevPageCommand = new Command(Strings.get("KCmdPrevPage"), Command.SCREEN, 1);
    markReadCommand = new KeyCommand(Strings.get("KCmdMarkRead"), Command.SCREEN, '9');
    markUnreadCommand = new KeyCommand(Strings.get("KCmdMarkUnRead"), Command.SCREEN, '9');
    addFlagCommand = new KeyCommand(Strings.get("KCmdAddFlag"), Command.SCREEN, '*');
    removeFlagCommand = new KeyCommand(Strings.get("KCmdRemoveFlag"), Command.SCREEN, '*');
    backCommand = new Command(Strings.get("KCmdBack"), Command.BACK, 1);
    yesCommand = new Command(Strings.get("KCmdYes"), Command.SCREEN, 1);
    noCommand = new Command(Strings.get("KCmdNo"), Command.BACK, 1);
    okCommand = new Command(Strings.get("KCmdOK"), Command.SCREEN, 1);
    // Each toggle slot is read from softCommands.last right after its command is added, so the
    // mark-read and add-flag additions must stay directly before those reads.
    addCommand(deleteCommand);
    addCommand(markSpamCommand);

    addCommand(moveCommand);
    addCommand(markReadCommand);
    // slot whose command switches between read and unread
    readToggle = softCommands.last;
    addCommand(addFlagCommand);
    // slot whose command switches between add and remove flag
    flagToggle = softCommands.last;
    addCommand(backCommand);
  }

  /**
   * Replaces the list with the given messages and remembers where Back returns. A null array
   * leaves the list empty, so the placeholder row is shown and every message command is removed
   * from the soft menu. Focus is kept only for the same folder object, clamped into range: 4
   * messages with an old focus of 4 give focus 3.
   */
  public final void setResults(MailFolder mb, Message[] messages, Displayable returnTo)
  {
    // Read before the list is rebuilt so the old position can be restored below.
    int savedFocus = focusIndex;

    clearItems();
    this.messages = messages;

    if (this.messages != null)
    {
      for (int i = 0; i < this.messages.length; ++i)
        appendItem(this.messages[i]);

      // A different folder starts at the top. The same folder keeps the old focus, which is the
      // case after removeSelected() and after an in-place refresh, or takes the new last row.
      if (folder != mb)
        focusIndex = 0;
      else
        focusIndex = Math.max(0, Math.min(savedFocus, this.messages.length - 1));
    } // end if

    folder = mb;
    // The folder gets the same array reference, so the folder.messages checks elsewhere in this
    // class see the current results.
    folder.messages = messages;

    if (items == null || items.size == 0)
    {
      appendItem(noResultItem);
      softCommands.remove(deleteCommand);
      softCommands.remove(markNotSpamCommand);
      softCommands.remove(markSpamCommand);
      softCommands.remove(moveCommand);
      softCommands.remove(markReadCommand);
      softCommands.remove(markUnreadCommand);
      softCommands.remove(addFlagCommand);
      softCommands.remove(removeFlagCommand);
    }
    else
    {
      // When a TextBlock heads the list while messages exist, row 0 is dropped so that row indices
      // line up with indices into messages.
      if (items.head.value instanceof TextBlock)
      {
        if (folder.messages != null && folder.messages.length > 0)
          removeItem(0);
      } // end if
    } // end if

    returnScreen = returnTo;
  }

  /**
   * Logs a screen-view event with the screen name and "1" or "0" for whether the user is logged
   * in.
   */
  public final void onSelect()
  {
    EventLog ev = new EventLog();

    ev.put("screen", "Search Result");
    ev.put("_li", CYahooMailClient.instance.loggedIn ? "1" : "0");
    CYahooMailClient.eventLog.log(954009867, ev);
  }

  /**
   * Rebuilds the list without the focused message. For example, 5 messages with focus 2 give 4
   * messages taken from indices 0, 1, 3 and 4. This needs at least one message and a focusIndex
   * inside the array. Because the folder is unchanged, setResults keeps focusIndex, so focus lands
   * on the next message, or on the new last one when the last was removed.
   */
  public final void removeSelected()
  {
    Message[] newMessages = new Message[messages.length - 1];
    int j = 0;

    for (int i = 0; i < messages.length; ++i)
    {
      if (i != focusIndex)
      {
        newMessages[j] = messages[i];
        ++j;
      } // end if
    } // end for

    setResults(folder, newMessages, returnScreen);
  }

  /**
   * Adjusts the menu about to open for the focused message. Each toggle slot is pointed at the
   * command that flips the current state, so a read message offers mark unread and a flagged one
   * offers remove flag.
   */
  public final void buildMenu(CommandMenuCanvas menu)
  {
    // With only the "no result" row there is no message to decide for.
    if (messages != null && messages.length > 0)
    {
      if (getFocusedItem() instanceof Message)
      {
        Message msg = (Message)getFocusedItem();
        if (msg.flags.read)
          readToggle.value = markUnreadCommand;
        else
          readToggle.value = markReadCommand;
        if (msg.flags.flagged)
          flagToggle.value = removeFlagCommand;
        else
          flagToggle.value = addFlagCommand;
      } // end if

      // Messages from the folder with this id keep only the flag toggle and Back among the soft
      // commands.
      if ((messages[focusIndex].folder != null) && (messages[focusIndex].folder.id.equals("%40C%40Chats")))
      {
        // Copied first so the removals touch only this menu, and the screen's own list stays whole
        // for the next message.
        menu.commands = menu.commands.copy();
        menu.commands.remove(deleteCommand);
        menu.commands.remove(markNotSpamCommand);
        menu.commands.remove(markSpamCommand);
        menu.commands.remove(moveCommand);
        menu.commands.remove(markReadCommand);
        menu.commands.remove(markUnreadCommand);
        // commandCount is kept equal to the list size after removals.
        menu.commandCount = menu.commands.size;
      }
      else if ((messages[focusIndex].folder != null) && (messages[focusIndex].folder.id.equals("Draft")))
      {
        // Draft messages keep delete and the read toggle but lose the spam and move actions.
        menu.commands = menu.commands.copy();
        menu.commands.remove(markNotSpamCommand);
        menu.commands.remove(markSpamCommand);
        menu.commands.remove(moveCommand);
        menu.commandCount = menu.commands.size;
      } // end if
    } // end if
  }

  /**
   * mailClient.acceptCommand may veto any command before it is handled. Server actions show a
   * progress screen and pass this screen as listener, so results come back through onResponse.
   * Each message action first checks folder.messages, so the placeholder row alone never starts a
   * request.
   */
  public final void commandAction(Command c, Displayable d)
  {
    if (!mailClient.acceptCommand(c, this))
      return;

    if (c == openCommand)
    {
      if (folder.messages != null && folder.messages.length > 0)
      {
        try
        {
          mailClient.showProgress(Strings.get("KTextOpeningMessage"), this);
          // The reply arrives in onResponse as type 4.
          mailClient.fetchMessage(folder.info.folder, messages[focusIndex].id, this);
        }
        catch (Exception e)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{e.getMessage()}));
        } // end try/catch
      } // end if
    }
    else if (c == markSpamCommand)
    {
      if (folder.messages != null && folder.messages.length > 0)
      {
        ClickEvent click = new ClickEvent();
        click.put("click", "Mark as spam");
        CYahooMailClient.eventLog.log(954010467, click);
        try
        {
          mailClient.showProgress(Strings.get("KTextMarkingAsSpam"), this);
          mailClient.markSpam(folder.info.folder, ((Message)getFocusedItem()).id, true, this);
        }
        catch (Exception e)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{e.getMessage()}));
        } // end try/catch
      } // end if
    }
    else if (c == markNotSpamCommand)
    {
      if (folder.messages != null && folder.messages.length > 0)
      {
        ClickEvent click = new ClickEvent();
        click.put("click", "Mark as not spam");
        CYahooMailClient.eventLog.log(954009867, click);
        try
        {
          mailClient.showProgress(Strings.get("KTextMarkingNotSpam"), this);
          mailClient.markSpam(folder.info.folder, ((Message)getFocusedItem()).id, false, this);
        }
        catch (Exception e)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{e.getMessage()}));
        } // end try/catch
      } // end if
    }
    else if (c == moveCommand)
    {
      if (folder.messages != null && folder.messages.length > 0)
      {
        // The list position is stored on the client; the type 17 branch later preserves this value
        // across the folder redraw.
        mailClient.savedFocus = focusIndex;
        mailClient.mover.open((Message)getFocusedItem(), folder);
        mailClient.show(mailClient.mover, true);
      } // end if
    }
    else if (c == markReadCommand)
    {
      if (folder.messages != null && folder.messages.length > 0)
      {
        ClickEvent click = new ClickEvent();
        click.put("click", "Mark as read");
        CYahooMailClient.eventLog.log(954009867, click);
        Message message = (Message)getFocusedItem();

        mailClient.showProgress(Strings.get("KTextMarkingRead"), this);
        // 14: mark as read was requested
        pendingAction = 14;
        mailClient.markRead(folder.info.folder, message.id, true, message.flags.answered, this);
      } // end if
    }
    else if (c == markUnreadCommand)
    {
      if (folder.messages != null && folder.messages.length > 0)
      {
        ClickEvent click = new ClickEvent();
        click.put("click", "Mark as unread");
        CYahooMailClient.eventLog.log(954009867, click);

        Message message = (Message)getFocusedItem();

        mailClient.showProgress(Strings.get("KTextMarkingUnRead"), this);
        // 15: mark as unread was requested
        pendingAction = 15;
        mailClient.markRead(folder.info.folder, message.id, false, message.flags.answered, this);
      } // end if
    }
    else if (c == addFlagCommand)
    {
      if (folder.messages != null && folder.messages.length > 0)
      {
        ClickEvent click = new ClickEvent();
        click.put("click", "Add flag");
        CYahooMailClient.eventLog.log(954009867, click);
        try
        {
          mailClient.showProgress(Strings.get("KTextAddingFlag"), this);
          mailClient.setFlag(folder.info.folder, ((Message)getFocusedItem()).id, true, this);
        }
        catch (Exception e)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{e.getMessage()}));
        } // end try/catch
      } // end if
    }
    else if (c == removeFlagCommand)
    {
      if (folder.messages != null && folder.messages.length > 0)
      {
        ClickEvent click = new ClickEvent();

        click.put("click", "Remove flag");
        CYahooMailClient.eventLog.log(954009867, click);
        try
        {
          mailClient.showProgress(Strings.get("KTextRemovingFlag"), this);
          mailClient.setFlag(folder.info.folder, ((Message)getFocusedItem()).id, false, this);
        }
        catch (Exception e)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{e.getMessage()}));
        } // end try/catch
      } // end if
    }
    else if (c == backCommand)
    {
      mailClient.show(returnScreen, true);
    } // end if
    else if(c == nextPageCommand)
    {
      // Requests more results for the same query text, passing the number already held, for
      // example 20 when 20 rows are shown.
      mailClient.searchMessages(mailClient.searchScreen.queryField.getText(), messages.length, this);
    } // end if
    else if (c == prevPageCommand || c == okCommand)
    {
      // nothing to do
    }
    else if (c == deleteCommand)
    {
      if (folder.messages != null && folder.messages.length > 0)
      {
        ClickEvent click = new ClickEvent();
        click.put("click", "Delete Message");
        CYahooMailClient.eventLog.log(954010469, click);

        // Deletion waits for Yes; this screen listens to the confirmation, so yesCommand and
        // noCommand arrive back here.
        MenuCanvas confirmation = showMessage(Strings.get("KTextDeleteMessageConfirmation"), yesCommand, noCommand);
        confirmation.setCommandListener(this);
      } // end if
    }
    else if (c == yesCommand)
    {
      try
      {
        mailClient.showProgress(Strings.get("KTextDeletingMessage"), this);
        // Deleting moves the focused message into the folder at trashIndex in the client's folder
        // list.
        mailClient.moveMessage(folder.info.folder, mailClient.folderList.folders[CYahooMailClient.trashIndex].info.folder, ((Message)getFocusedItem()).id, this);
      }
      catch (Exception e)
      {
        showMessage(Strings.format("KTextGenericError", new Object[]{e.getMessage()}));
      }
    }
    else if (c == noCommand)
    {
      // No returns to this list without sending any request.
      mailClient.show(this, false);
    }
  }

  /**
   * Prefetches the next page while scrolling down. loadingMore blocks further requests until
   * onResponse clears it, on success or on error.
   */
  protected final void keyPressed(int code)
  {
    // load the next page when scrolling near the end of the list
    if (getGameAction(code) == DOWN && !loadingMore)
    {
      // With 20 rows, pressing Down on row 17, 18 or 19 triggers the fetch; the "no result" row
      // alone (no messages) asks for none.
      if (messages != null && messages.length > 0 && focusIndex >= (items.size - 3))
      {
        // Only while fewer results are held than the folder's total: 20 held of 35 fetches more,
        // and 35 of 35 does not.
        if (messages.length < folder.info.total)
        {
          // Called directly because nextPageCommand is never added to the soft menu.
          commandAction(nextPageCommand, this);
          loadingMore = true;
        } // end if
      } // end if
    } // end if

    // The key is always passed on so focus still moves.
    super.keyPressed(code);
  }

  /**
   * Handles replies to requests this screen started, keyed by reqType. The branches act on
   * whichever message holds focus when the reply arrives.
   */
  public final void onResponse(Exception e, byte[] response, int reqType)
  {
    // An exception, with a message or without, ends processing here. The page flag is cleared so
    // scrolling can fetch again.
    if (e != null)
    {
      showMessage("" + e.getMessage());
      loadingMore = false;

      return;
    } // end if

    // Captured before any branch runs, because types 16 and 20 call removeSelected, which moves
    // focus to a different message.
    MailFolder currentMailBox = folder;
    Message currentMessage = (Message)getFocusedItem();

    switch (reqType)
    {
      // Next page: the parsed messages are appended to both the array and the rows, keeping row i
      // matched to messages[i].
      case 21:
        try
        {
          Message[] moreMessages = mailClient.parseMessages(response, folder);
          Message[] allMessages = new Message[moreMessages.length + messages.length];

          System.arraycopy(messages, 0, allMessages, 0, messages.length);
          System.arraycopy(moreMessages, 0, allMessages, messages.length, moreMessages.length);
          messages = allMessages;
          folder.messages = messages;

          for (int i = 0; i < moreMessages.length; ++i)
            appendItem(moreMessages[i]);

          this.scheduleRepaint();
        }
        catch (Exception ex)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{ex.getMessage()}));
        }

        loadingMore = false;
        break;
      // Type 1 makes the client resume with this screen as both display and listener.
      case 1:
        mailClient.resume(this, this);
        break;
      // Opened message: the body is parsed into the focused Message. An unread message is first
      // marked read on the server, and the reader is then shown from the type 7 branch; a read one
      // is shown at once.
      case 4:
        try
        {
          mailClient.parseMessage(response, currentMessage);
          messageView.show(currentMailBox, currentMessage, this);

          if (!currentMessage.flags.read)
          {
            pendingAction = 4;
            mailClient.pendingRequest = 4;
            // pendingAction ends at 0 here, so the type 7 reply takes the after-open branch rather
            // than the menu-result branch.
            pendingAction = 0;
            mailClient.markRead(currentMailBox.info.folder, currentMessage.id, true, currentMessage.flags.answered, this);
          }
          else
            mailClient.show(messageView, true);
        }
        catch (InvalidMessageIdException ex)
        {
          showMessage(Strings.get("KTextInvalidMessageId"));
        }
        catch (NullPointerException ex)
        {
          showMessage(Strings.get("KTextInvalidMessageId"));
        }
        catch (Exception ex)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{ex.getMessage()}));
        } // end try

        break;
      // Type 3 replies are handled by the folder screen.
      case 3:
        mailClient.folderScreen.onResponse(e, response, reqType);
        break;
      // Mark reply. The unread count changes only when the flag actually flips, so marking an
      // already read message as read leaves the count alone.
      case 7:
        try
        {
          if (pendingAction == 14 || pendingAction == 15)
          {
            String markMessage = null;

            if (pendingAction == 14)
            {
              markMessage = Strings.get("KTextMarkReadSuccessfully");

              if (!currentMessage.flags.read)
              {
                --currentMailBox.info.unread;
                currentMessage.flags.read = true;
              } // end if
            }
            else
            {
              markMessage = Strings.get("KTextMarkUnReadSuccessfully");

              if (currentMessage.flags.read)
              {
                ++currentMailBox.info.unread;
                currentMessage.flags.read = false;
              } // end if
            } // end if

            showMessage(markMessage);
          }
          else
          {
            // message was marked read after being opened
            currentMessage.flags.read = true;

            // Guarded so the unread count never drops below 0.
            if (currentMailBox.info.unread > 0)
              --currentMailBox.info.unread;

            mailClient.show(messageView, true);
          } // end if
        }
        catch (Exception ex)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{ex.getMessage()}));
        } // end try/catch

        break;
      // Delete result. On success, any stored draft entry named "att_" plus the last 20 characters
      // of the message id is removed.
      case 8:
        try
        {
          if (CYahooMailClient.isSuccess(response))
          {
            if (folder.messages != null)
            {
              Message msg = (Message)getFocusedItem();

              if (DraftStore.exists("att_" + msg.id.substring(msg.id.length() - 20)))
                DraftStore.delete("att_" + msg.id.substring(msg.id.length() - 20));
            } // end if

            // The folder's copy and the row are removed at the same index so they stay aligned.
            folder.removeMessage(focusIndex);
            removeItem(focusIndex);
            showMessage(Strings.plural("KTextMessageDeleted", "KTextMessageDeletedMultiple", 1));
          }
          else
            showMessage(Strings.get("KTextDeleteMessageFailed"));
        }
        catch (Exception ex)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{ex.getMessage()}));
        } // end try/catch

        break;
      // Mark-spam reply: the message leaves this list. count becomes 1 only when the returned id
      // has an underscore after position 0; in that case the spam folder's counts rise and its
      // cached list, if loaded, gains the message at the front.
      case 16:
        try
        {
          int count = 0;
          // currentMessage was captured before this call, so it still refers to the message just
          // removed.
          removeSelected();
          currentMessage.id = mailClient.parseId(response);

          if (currentMessage.id.lastIndexOf('_') > 0)
          {
            ++count;

            if (mailClient.folderList.folders[CYahooMailClient.spamIndex].messages != null)
            {
              Message[] newMessages = new Message[mailClient.folderList.folders[CYahooMailClient.spamIndex].messages.length + 1];

              System.arraycopy(mailClient.folderList.folders[CYahooMailClient.spamIndex].messages, 0, newMessages, 1, mailClient.folderList.folders[CYahooMailClient.spamIndex].messages.length);
              currentMessage.flags.spam = true;
              currentMessage.flags.notSpam = false;
              newMessages[0] = currentMessage;
              mailClient.folderList.folders[CYahooMailClient.spamIndex].messages = newMessages;
            }
            else
            {
              // Spam folder messages not loaded: only the flags change, and the counts below are
              // still raised.
              currentMessage.flags.spam = true;
              currentMessage.flags.notSpam = false;
            } // end if

            if (!currentMessage.flags.read)
              ++mailClient.folderList.folders[CYahooMailClient.spamIndex].info.unread;

            ++mailClient.folderList.folders[CYahooMailClient.spamIndex].info.total;
            mailClient.folderList.folders[CYahooMailClient.spamIndex].updateCounts();
          } // end if

          showMessage(Strings.plural("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple", count));
        }
        catch (Exception ex)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{ex.getMessage()}));
        } // end try/catch

        break;
      // Not-spam reply: the message is removed from the folder, inbox counts grow and the folder
      // screen is redrawn. savedFocus is read before showFolder and written back after it, so the
      // value set by the move command survives the redraw.
      case 17:
        try
        {
          int savedFocus = mailClient.savedFocus;

          folder.removeMessage(focusIndex);
          currentMessage.flags.spam = false;
          currentMessage.flags.notSpam = true;
          ++mailClient.folderList.folders[CYahooMailClient.inboxIndex].info.total;

          if (!currentMessage.flags.read)
            ++mailClient.folderList.folders[CYahooMailClient.inboxIndex].info.unread;

          mailClient.folderList.folders[CYahooMailClient.inboxIndex].updateCounts();
          mailClient.folderScreen.showFolder(mailClient.folderList);
          mailClient.savedFocus = savedFocus;
          showMessage(Strings.plural("KTextMarkNotSpamSuccessfully", "KTextMarkNotSpamSuccessfullyMultiple", 1));
        }
        catch (Exception ex)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{ex.getMessage()}));
        } // end try/catch

        break;
      // Flag reply: the local flag follows the server and the row is refreshed.
      case 18:
        try
        {
          currentMessage.flags.flagged = true;
          currentMessage.refresh();
          showMessage(Strings.get("KTextFlagAdded"));
        }
        catch (Exception ex)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{ex.getMessage()}));
        } // end try/catch

        break;
      case 19:
        try
        {
          currentMessage.flags.flagged = false;
          currentMessage.refresh();
          showMessage(Strings.get("KTextFlagRemoved"));
        }
        catch (Exception ex)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{ex.getMessage()}));
        } // end try/catch

        break;
      // Types 30 and 31 send markMessage for the focused message, true for 30 and false for 31.
      case 30:
        mailClient.markMessage(this.folder.info.folder, ((Message)getFocusedItem()).id, true, this);
        break;
      case 31:
        mailClient.markMessage(this.folder.info.folder, ((Message)getFocusedItem()).id, false, this);
        break;
      // Same flow as type 16, but the message goes to the front of the trash folder's cached list
      // and its flags are left unchanged.
      case 20:
        try
        {
          int count = 0;
          removeSelected();
          currentMessage.id = mailClient.parseId(response);

          if (currentMessage.id.lastIndexOf('_') > 0)
          {
            ++count;

            if (mailClient.folderList.folders[CYahooMailClient.trashIndex].messages != null)
            {
              Message[] newMessages = new Message[mailClient.folderList.folders[CYahooMailClient.trashIndex].messages.length + 1];

              newMessages[0] = currentMessage;
              System.arraycopy(mailClient.folderList.folders[CYahooMailClient.trashIndex].messages, 0, newMessages, 1, mailClient.folderList.folders[CYahooMailClient.trashIndex].messages.length);
              mailClient.folderList.folders[CYahooMailClient.trashIndex].messages = newMessages;
            } // end if

            if (!currentMessage.flags.read)
              ++mailClient.folderList.folders[CYahooMailClient.trashIndex].info.unread;

            ++mailClient.folderList.folders[CYahooMailClient.trashIndex].info.total;
            mailClient.folderList.folders[CYahooMailClient.trashIndex].updateCounts();
          } // end if

          showMessage(Strings.plural("KTextMessageDeleted", "KTextMessageDeletedMultiple", count));
        }
        catch (Exception ex)
        {
          showMessage(Strings.format("KTextGenericError", new Object[]{ex.getMessage()}));
        } // end try/catch


        break;
    } // end switch
  }
} // end class SearchResultScreen
