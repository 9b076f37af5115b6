package app.mail.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import main.CYahooMailClient;

/**
 * List of the messages in one folder. Commands act on the focused message; a loaded folder is
 * changed on the device, others by request, and results come back through onResponse by request
 * kind.
 */
public final class InboxScreen extends MenuCanvas implements CommandListener, ResponseListener {

	private CYahooMailClient client;

	public Command openCommand;
	private Command checkMailCommand;
	private Command okCommand;
	private Command backToFoldersCommand;
	private Command nextPageCommand;
	private Command deleteCommand;
	private Command composeCommand;
	private Command markSpamCommand;
	private Command markNotSpamCommand;
	private Command moveCommand;
	private Command markReadCommand;
	private Command markUnreadCommand;
	private Command addFlagCommand;
	private Command removeFlagCommand;
	private Command confirmYesCommand;
	private Command confirmNoCommand;
	private Command emptyFolderCommand;
	private Command emptyYesCommand;
	private Command emptyNoCommand;
	private Command showMultipleCommand;

	private CommandSlot spamToggle;
	private CommandSlot readToggle;
	private CommandSlot flagToggle;
	private CommandSlot emptyToggle;

	private int pendingAction;

	private boolean loadingNext;
	public MailFolder currentGroup;

	private TextBlock emptyNotice;
	private String folderName;

	public InboxScreen(CYahooMailClient mailclient) {
		super("Inbox");
		client = mailclient;
		pendingAction = 0;
		loadingNext = false;
		emptyNotice = new TextBlock(Strings.get("KTextNoMessage"), 1);
		this.setCommandListener(this);
		openCommand = new Command(Strings.get("KCmdOpen"), Command.OK, 1);
		checkMailCommand = new KeyCommand(Strings.get("KCmdCheckMail"), Command.SCREEN, '1');
		okCommand = new Command(Strings.get("KCmdOK"), Command.SCREEN, 1);
		composeCommand = new KeyCommand(Strings.get("KCmdCompose"), Command.SCREEN, '2');
		deleteCommand = new KeyCommand(Strings.get("KCmdDelete"), Command.SCREEN, '3');
		// Paired commands share one key, since only one of each pair sits in its slot at a time.
		markSpamCommand = new KeyCommand(Strings.get("KCmdMarkAsSpam"), Command.SCREEN, '7');
		markNotSpamCommand = new KeyCommand(Strings.get("KCmdMarkNotSpam"), Command.SCREEN, '7');
		moveCommand = new KeyCommand(Strings.get("KCmdMove"), Command.SCREEN, '8');
		nextPageCommand = new Command(Strings.get("KCmdNextPage"), Command.SCREEN, 1);
		markReadCommand = new KeyCommand(Strings.get("KCmdMarkRead"), Command.SCREEN, '9');
		markUnreadCommand = new KeyCommand(Strings.get("KCmdMarkUnRead"), Command.SCREEN, '9');
		addFlagCommand = new KeyCommand(Strings.get("KCmdAddFlag"), Command.SCREEN, '*');
		removeFlagCommand = new KeyCommand(Strings.get("KCmdRemoveFlag"), Command.SCREEN, '*');
		backToFoldersCommand = new Command(Strings.get("KCmdBack"), Command.BACK, 1);
		confirmYesCommand = new Command(Strings.get("KCmdYes"), Command.SCREEN, 1);
		confirmNoCommand = new Command(Strings.get("KCmdNo"), Command.BACK, 1);
		emptyFolderCommand = new Command(Strings.get("KCmdEmpty"), Command.SCREEN, 1);
		emptyYesCommand = new Command(Strings.get("KCmdYes"), Command.SCREEN, 1);
		emptyNoCommand = new Command(Strings.get("KCmdNo"), Command.BACK, 1);
		showMultipleCommand = new Command(Strings.get("KCmdShowMultiple"), Command.SCREEN, 1);
		addCommand(checkMailCommand);
		addCommand(composeCommand);
		addCommand(showMultipleCommand);
		addCommand(deleteCommand);
		// Each slot is taken right after its command is added, so showMessages and buildMenu can
		// swap the command in place and the menu order stays the same.
		emptyToggle = super.softCommands.last;
		addCommand(markSpamCommand);
		spamToggle = super.softCommands.last;
		addCommand(moveCommand);
		addCommand(markReadCommand);
		readToggle = super.softCommands.last;
		addCommand(addFlagCommand);
		flagToggle = super.softCommands.last;
		addCommand(backToFoldersCommand);
	}

	/**
	 * Rebuilds the list and soft commands for group. The focus index is read before the list is
	 * cleared and put back afterwards, a negative value becoming 0.
	 */
	public final void showMessages(MailFolder group) {
		System.gc();
		Message.invalidated = false;
		int i = super.focusIndex;
		clearItems();
		// A new menu each call, so commands removed for one folder come back for the next.
		super.softCommands = new CommandMenu();
		super.backCommand = null;
		// A loaded folder has no check mail, show multiple, spam or move commands; the other
		// layout matches the constructor.
		if (group.info.local) {
			addCommand(composeCommand);
			addCommand(deleteCommand);
			emptyToggle = super.softCommands.last;
			addCommand(markReadCommand);
			readToggle = super.softCommands.last;
			addCommand(addFlagCommand);
			flagToggle = super.softCommands.last;
			addCommand(backToFoldersCommand);
		} else {
			addCommand(checkMailCommand);
			addCommand(composeCommand);
			addCommand(showMultipleCommand);
			addCommand(deleteCommand);
			emptyToggle = super.softCommands.last;
			addCommand(markSpamCommand);
			spamToggle = super.softCommands.last;
			addCommand(moveCommand);
			addCommand(markReadCommand);
			readToggle = super.softCommands.last;
			addCommand(addFlagCommand);
			flagToggle = super.softCommands.last;
			addCommand(backToFoldersCommand);
		}
		if (group != null) {
			String s = group.info.folder.name;
			folderName = folderDisplayName(s);
			// Empty folder is offered only in Spam or Trash holding at least one message. Names
			// are compared with the localized strings.
			if ((s.compareTo(Strings.get("KTextSpam")) == 0
					|| s.compareTo(Strings.get("KTextTrash")) == 0)
					&& group.info.total > 0) {
				// the empty command goes right after the delete command
				if ((Command) emptyToggle.next.value != emptyFolderCommand) {
					// Index 4 is the slot after delete in the layout that puts check mail, compose
					// and show multiple ahead of it.
					super.softCommands.insert(4, emptyFolderCommand);
				}
			} else {
				super.softCommands.remove(emptyFolderCommand);
			}
			// In Spam the spam slot offers not spam instead.
			if (s.compareTo(Strings.get("KTextSpam")) == 0) {
				spamToggle.value = markNotSpamCommand;
			} else {
				spamToggle.value = markSpamCommand;
			}
			if (s.compareTo(Strings.get("KTextSent")) == 0) {
				super.softCommands.remove(markSpamCommand);
			}
			if (s.compareTo(Strings.get("KTextDraft")) == 0) {
				super.softCommands.remove(markSpamCommand);
				super.softCommands.remove(moveCommand);
			}
			if (s.compareTo(Strings.get("KTextConversation")) == 0) {
				super.softCommands.remove(deleteCommand);
				super.softCommands.remove(markSpamCommand);
				super.softCommands.remove(moveCommand);
				super.softCommands.remove(markReadCommand);
				super.softCommands.remove(markUnreadCommand);
			}
			String s1 = Strings.format("KHeaderFolder", new Object[] {
					Integer.toString(group.info.unread),
					Integer.toString(group.info.total), s });
			if (ButtonPainter.font.stringWidth(s1) > getWidth()) {
				// This relies on the formatted header starting with the folder name: only the name
				// is cut, leaving room for the counts plus 4 pixels. If the header were "Spam
				// (2/9)" with name "Spam", s2 would be " (2/9)".
				String s2 = s1.substring(s.length());
				int k = ButtonPainter.font.stringWidth(s2);
				String s3 = ButtonPainter.truncate(s,
						(getWidth() - k) - 4, ButtonPainter.font);
				s1 = s3 + s2;
			}
			((ListHeader) super.header).setText(s1);
		}
		if (group != null && group.messages != null) {
			// Appending starts at the current item count, so messages already listed are not added
			// twice.
			int j = super.items.size;
			for (; j < group.messages.length; j++) {
				appendItem((Item) group.messages[j]);
			}
		}
		if (i < 0) {
			super.focusIndex = 0;
		} else {
			super.focusIndex = i;
		}
		currentGroup = group;
		// With nothing to list, the empty notice is shown and every command that needs a focused
		// message is removed.
		if (super.items == null || super.items.size == 0) {
			appendItem((Item) emptyNotice);
			super.softCommands.remove(showMultipleCommand);
			super.softCommands.remove(deleteCommand);
			super.softCommands.remove(markNotSpamCommand);
			super.softCommands.remove(markSpamCommand);
			super.softCommands.remove(moveCommand);
			super.softCommands.remove(markReadCommand);
			super.softCommands.remove(markUnreadCommand);
			super.softCommands.remove(addFlagCommand);
			super.softCommands.remove(removeFlagCommand);
			return;
		}
		// A TextBlock at the head, such as the empty notice, is removed once the folder has
		// messages.
		if (!(super.items.head.value instanceof TextBlock)
				|| currentGroup.messages == null
				|| currentGroup.messages.length <= 0) {
			return;
		} else {
			removeItem(0);
			return;
		}
	}

	/**
	 * Maps a localized folder name to a fixed English label, used as the screen name in event
	 * logs; any other name gives "User Folder". s must not be null.
	 */
	public static String folderDisplayName(String s) {
		String s1 = null;
		if (s.equals(Strings.get("KTextInbox"))) {
			s1 = "Inbox";
		} else if (s.equals(Strings.get("KTextSent"))) {
			s1 = "Sent";
		} else if (s.equals(Strings.get("KTextDraft"))) {
			s1 = "Drafts";
		} else if (s.equals(Strings.get("KTextMobileDraft"))) {
			s1 = "Mobile Drafts";
		} else if (s.equals(Strings.get("KTextSpam"))) {
			s1 = "Spam";
		} else if (s.equals(Strings.get("KTextTrash"))) {
			s1 = "Trash";
		} else if (s.equals(Strings.get("KTextConversation"))) {
			s1 = "Conversations";
		} else {
			s1 = "User Folder";
		}
		return s1;
	}

	public final void onSelect() {
		EventLog eventlog = null;
		eventlog = new EventLog();
		eventlog.put("screen", folderName);
		// _li is "1" with the compact layout. The inbox logs under a different event id from other
		// folders.
		eventlog
				.put("_li", ((CYahooMailClient.instance.loggedIn) ? "1" : "0"));
		if (client.currentIndex == CYahooMailClient.inboxIndex) {
			CYahooMailClient.eventLog.log(954010462, eventlog);
		} else {
			CYahooMailClient.eventLog.log(954010464, eventlog);
		}
	}

	/**
	 * Sets the read and flag slots to the opposite of the focused message's state; nothing changes
	 * when the focus is not on a Message.
	 */
	public final void buildMenu(CommandMenuCanvas commandmenucanvas) {
		if (super.items == null || super.items.size <= 0
				|| !(getFocusedItem() instanceof Message)) {
			return;
		}
		Message message = (Message) getFocusedItem();
		if (message.flags.read) {
			readToggle.value = markUnreadCommand;
		} else {
			readToggle.value = markReadCommand;
		}
		if (message.flags.flagged) {
			flagToggle.value = removeFlagCommand;
		} else {
			flagToggle.value = addFlagCommand;
		}
	}

	private void clearAttachmentCache() {
		if (currentGroup.messages == null) {
			return;
		}
		Message message = (Message) getFocusedItem();
		if (DraftStore.exists((new StringBuffer()).append("att_").append(
				message.id.substring(message.id.length() - 20)).toString())) {
			DraftStore
					.delete((new StringBuffer())
							.append("att_")
							.append(
									message.id.substring(message.id.length() - 20))
							.toString());
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Commands the client does not accept for this screen are ignored.
		if (!client.acceptCommand(command, this)) {
			return;
		}
		// The commands act on the focused message, the client's current one.
		if (getFocusedItem() instanceof Message) {
			client.messageIndex = getFocusIndex();
		}
		if (command == openCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				// Opening an unread message turns header auto refresh off; a rise in unread mail
				// on the next folder refresh turns it back on.
				if (!((Message) getFocusedItem()).flags.read) {
					ListHeader.autoRefresh = false;
				}
				client.showProgress(Strings
						.get("KTextOpeningMessage"), this);
				client
						.openMessage(getFocusIndex(), this);
				return;
			}
		} else if (command == markSpamCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				ClickEvent clickevent = null;
				clickevent = new ClickEvent();
				clickevent.put("click", "Mark as spam");
				CYahooMailClient.eventLog.log(954010467, clickevent);
				client.showProgress(Strings
						.get("KTextMarkingAsSpam"), this);
				// The saved focus lets the response handler put focus back after the list is
				// rebuilt.
				client.savedFocus = getFocusIndex();
				MailFolder mailfolder = client
						.currentFolder();
				Message message = client
						.currentMessage();
				client.markSpam(
						mailfolder.info.folder, message.id, true, this);
				return;
			}
		} else if (command == markNotSpamCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				ClickEvent clickevent1 = null;
				clickevent1 = new ClickEvent();
				clickevent1.put("click", "Mark as not spam");
				CYahooMailClient.eventLog.log(954009867, clickevent1);
				client.showProgress(Strings
						.get("KTextMarkingNotSpam"), this);
				client.savedFocus = getFocusIndex();
				MailFolder mailfolder1 = client
						.currentFolder();
				Message message1 = client
						.currentMessage();
				client.markSpam(
						mailfolder1.info.folder, message1.id, false, this);
				return;
			}
		} else if (command == moveCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				client.savedFocus = getFocusIndex();
				client.mover.open(
						client.currentMessage(), client.currentFolder());
				client.show(client.mover, true);
				return;
			}
		} else if (command == markReadCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				ClickEvent clickevent2 = null;
				clickevent2 = new ClickEvent();
				clickevent2.put("click", "Mark as read");
				CYahooMailClient.eventLog.log(954009867, clickevent2);
				// A loaded folder is changed on the device only; no request is sent.
				if (currentGroup.info.local) {
					((Message) getFocusedItem()).flags.read = true;
					currentGroup.info.unread--;
					currentGroup.refresh();
					showMessages(currentGroup);
					scheduleRepaint();
					return;
				}
				client.savedFocus = getFocusIndex();
				MailFolder mailfolder2 = client
						.currentFolder();
				Message message2 = client
						.currentMessage();
				client.showProgress(Strings
						.get("KTextMarkingRead"), this);
				// 14 and 15 tell case 7 of onResponse which success text to show and which way to
				// move the unread count.
				pendingAction = 14;
				client.markRead(
						mailfolder2.info.folder, message2.id, true,
						message2.flags.answered, this);
				return;
			}
		} else if (command == markUnreadCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				ClickEvent clickevent3 = null;
				clickevent3 = new ClickEvent();
				clickevent3.put("click", "Mark as unread");
				CYahooMailClient.eventLog.log(954009867, clickevent3);
				if (currentGroup.info.local) {
					((Message) getFocusedItem()).flags.read = false;
					currentGroup.info.unread++;
					currentGroup.refresh();
					showMessages(currentGroup);
					scheduleRepaint();
					return;
				}
				client.showProgress(Strings
						.get("KTextMarkingUnRead"), this);
				client.savedFocus = getFocusIndex();
				MailFolder mailfolder3 = client
						.currentFolder();
				Message message3 = client
						.currentMessage();
				pendingAction = 15;
				client.markRead(
						mailfolder3.info.folder, message3.id, false,
						message3.flags.answered, this);
				return;
			}
		} else if (command == addFlagCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				ClickEvent clickevent4 = null;
				clickevent4 = new ClickEvent();
				clickevent4.put("click", "Add flag");
				CYahooMailClient.eventLog.log(954009867, clickevent4);
				if (currentGroup.info.local) {
					((Message) getFocusedItem()).flags.flagged = true;
					((Message) getFocusedItem()).save();
					scheduleRepaint();
					return;
				}
				client.savedFocus = getFocusIndex();
				MailFolder mailfolder4 = client
						.currentFolder();
				Message message4 = client
						.currentMessage();
				client.showProgress(Strings
						.get("KTextAddingFlag"), this);
				client.savedFocus = getFocusIndex();
				client.setFlag(
						mailfolder4.info.folder, message4.id, true, this);
				return;
			}
		} else if (command == removeFlagCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				ClickEvent clickevent5 = null;
				clickevent5 = new ClickEvent();
				clickevent5.put("click", "Remove flag");
				CYahooMailClient.eventLog.log(954009867, clickevent5);
				if (currentGroup.info.local) {
					((Message) getFocusedItem()).flags.flagged = false;
					((Message) getFocusedItem()).save();
					scheduleRepaint();
					return;
				}
				client.showProgress(Strings
						.get("KTextRemovingFlag"), this);
				client.savedFocus = getFocusIndex();
				MailFolder mailfolder5 = client
						.currentFolder();
				Message message5 = client
						.currentMessage();
				client.setFlag(
						mailfolder5.info.folder, message5.id, false, this);
				return;
			}
		} else {
			if (command == backToFoldersCommand) {
				client.currentIndex = -1;
				((MenuCanvas) client.inboxScreen).resetFocus();
				client
						.show(client.folderScreen, true);
				return;
			}
			if (command == nextPageCommand) {
				client.prepareNextPage();
				// A page already held is shown at once; otherwise it is requested and loadingNext
				// stays set until the response.
				if (client.hasGroup(client.groupIndex() + 1)) {
					MailFolder mailfolder6 = client
							.currentFolder();
					client.groupIndex();
					showMessages(mailfolder6);
					loadingNext = false;
					return;
				}
				client.fetchSummary(this);
				return;
			}
			if (command == checkMailCommand) {
				ClickEvent clickevent6 = null;
				clickevent6 = new ClickEvent();
				clickevent6.put("click", "Check Mail");
				CYahooMailClient.eventLog.log(954010470, clickevent6);
				try {
					client.showProgress(Strings
							.get("KTextCheckingMail"), this);
					client.checkMail(this);
					client.folderScreen.stopRefresh();
					client.folderScreen
							.setLoading(false);
				} catch (Exception exception) {
				}
			} else if (command == okCommand) {
				ClickEvent clickevent7 = null;
				clickevent7 = new ClickEvent();
				clickevent7.put("click", "Check Mail");
				CYahooMailClient.eventLog.log(954010470, clickevent7);
				try {
					client.showProgress(Strings
							.get("KTextCheckingMail"), this);
					client.checkMail(this);
					return;
				} catch (Exception exception1) {
					return;
				}
			} else if (command == deleteCommand) {
				if (currentGroup.messages != null
						&& currentGroup.messages.length > 0) {
					ClickEvent clickevent8 = null;
					clickevent8 = new ClickEvent();
					clickevent8.put("click", "Delete Message");
					CYahooMailClient.eventLog.log(954010469, clickevent8);
					((MenuCanvas) showMessage(
							Strings.get("KTextDeleteMessageConfirmation"),
							confirmYesCommand, confirmNoCommand))
							.setCommandListener(this);
				}

			} else if (command == confirmYesCommand) {
				try {
					// A loaded folder deletes on the device; when it becomes empty the folder tree
					// counts are updated and committed.
					if (currentGroup.info.local) {
						client
								.showProgress(Strings
										.get("KTextDeletingMessage"), this);
						currentGroup.removeMessage((Message) getFocusedItem());
						currentGroup.uncount((Message) getFocusedItem());
						currentGroup.refresh();
						if (currentGroup.messages == null
								|| currentGroup.messages.length == 0) {
							client.folderList
									.removeFolder(CYahooMailClient.localDraftsIndex);
							CYahooMailClient.rebuildFolders();
							client.folderList.refresh();
							client.folderScreen
									.showFolder(client.folderList);
						}
						MailFolder mailfolder7 = currentGroup;
						currentGroup = null;
						showMessages(mailfolder7);
						client.show(
								this, false);
						return;
					}
					client
							.showProgress(Strings
									.get("KTextDeletingMessage"), this);
					client.savedFocus = getFocusIndex();
					// In Trash the message is deleted for good; anywhere else it is moved to
					// Trash.
					if (client.folderList.folders[CYahooMailClient.trashIndex] == currentGroup) {
						client.deleteMessage(client
								.currentFolder().info.folder, client
								.currentMessage().id, this);
					} else {
						client
								.moveMessage(
										currentGroup.info.folder,
										client.folderList.folders[CYahooMailClient.trashIndex].info.folder,
										client.currentMessage().id, this);
					}
					return;
				} catch (Exception exception2) {
					showMessage(Strings.format("KTextGenericError",
							new Object[] { exception2.getMessage() }));
					return;
				}
			} else if (command == confirmNoCommand
					|| command == emptyNoCommand) {
				client.show(
						this, false);
				return;
			} else if (command == composeCommand) {
				// A new message replaces no message of the list, such as a draft opened before.
				client.messageIndex = -1;
				client.composeScreen.prepare("",
						"", "", "", false, this);
				client.composeScreen.mode = "Compose";
				client.show(client.composeScreen, true);
				return;
			} else if (command == emptyFolderCommand) {
				ClickEvent clickevent9 = null;
				clickevent9 = new ClickEvent();
				clickevent9.put("click", "Empty Folder");
				CYahooMailClient.eventLog.log(954009867, clickevent9);
				((MenuCanvas) showMessage(
						Strings.get("KTextEmptyConfirmation"), emptyYesCommand,
						emptyNoCommand)).setCommandListener(this);
			} else if (command == emptyYesCommand) {
				try {
					// A loaded folder is emptied on the device without a request.
					if (currentGroup.info.local) {
						currentGroup.reset();
						currentGroup.messages = null;
						currentGroup.info.total = 0;
						currentGroup.info.unread = 0;
						currentGroup
								.refresh();
						MailFolder mailfolder8 = currentGroup;
						currentGroup = null;
						showMessages(mailfolder8);
						client.show(
								this, false);
						return;
					}
					client
							.showProgress(Strings
									.get("KTextEmptyingFolder"), this);
					client
							.emptyFolder(client
									.currentFolder().info.folder, this);
					return;
				} catch (Exception exception3) {
					showMessage(new StringBuffer().append("")
							.append(exception3.getMessage()).toString());
					return;
				}
			} else if (command == showMultipleCommand) {
				if (currentGroup.messages != null
						&& currentGroup.messages.length > 0) {
					client.multiScreen
							.showFolder(currentGroup);
					client.show(client.multiScreen, true);
				}
			}
		}
	}

	protected final void keyPressed(int i) {
		// reaching the last rows loads the next page
		if (!currentGroup.info.local
				&& getGameAction(i) == Canvas.DOWN && !loadingNext
				&& super.focusIndex >= super.items.size - 3) {
			loadingNext = true;
			commandAction(nextPageCommand, this);
		}
		super.keyPressed(i);
	}

	public final void onResponse(Exception exception, byte abyte0[], int i) {
		// An exception, with a message or without, stops here; loadingNext is cleared so scrolling
		// can ask for the page again.
		if (exception != null) {
			showMessage((new StringBuffer())
					.append("").append(exception.getMessage()).toString());
			loadingNext = false;
			return;
		}
		MailFolder mailfolder = client
				.currentFolder();
		Message message = client
				.currentMessage();
		// i is the kind of request that finished; each case uses the current folder and message
		// read above.
		switch (i) {
		case 1: // '\001'
			client.resume(this, this);
			return;

		case 2: // '\002'
			try {
				MailFolder amailfolder[] = client.parseFolders(abyte0);
				int j = client.currentIndex;
				MailFolder newTree = new MailFolder(null, amailfolder);
				// keep the local folder at its slot
				if (CYahooMailClient.localDraftsIndex >= 0) {
					// With 5 parsed folders and selectedIndex 2 the new array has 6 slots: parsed
					// 0 and 1, the local folder at 2, then parsed 2 to 4 shifted to 3 to 5.
					amailfolder = new MailFolder[newTree.folders.length + 1];
					System.arraycopy(newTree.folders, 0, amailfolder,
							0, CYahooMailClient.localDraftsIndex);
					amailfolder[CYahooMailClient.localDraftsIndex] = client.folderList.folders[CYahooMailClient.localDraftsIndex];
					System.arraycopy(newTree.folders,
							CYahooMailClient.localDraftsIndex, amailfolder,
							CYahooMailClient.localDraftsIndex + 1,
							newTree.folders.length - CYahooMailClient.localDraftsIndex);
					newTree.folders = amailfolder;
				}
				int k = 0;
				int l = 0;
				for (int l1 = 0; l1 < newTree.folders.length; l1++) {
					k += newTree.folders[l1].info.unread;
				}

				for (int i2 = 0; i2 < client.folderList.folders.length; i2++) {
					l += client.folderList.folders[i2].info.unread;
				}

				boolean flag = false;
				int i1 = 0;
				for (int j2 = 0; j2 < newTree.folders.length; j2++) {
					int k2 = 0;
					do {
						if (k2 >= client.folderList.folders.length) {
							break;
						}
						if (newTree.folders[j2].info.folder.id
								.compareTo(client.folderList.folders[k2].info.folder.id) == 0) {
							i1++;
							// Folders other than the open one whose total grew are shown expanded.
							if (j2 != client.currentIndex
									&& newTree.folders[j2].info.total > client.folderList.folders[k2].info.total) {
								newTree.folders[j2].needsRefresh = true;
							}
							break;
						}
						k2++;
					} while (true);
				}

				// A rise in total unread across all folders turns header auto refresh back on and
				// notifies, with vibration when vibrateMode is 0.
				if (k > l) {
					ListHeader.autoRefresh = true;
					if (client.currentScreen instanceof MenuCanvas) {
						((MenuCanvas) client.currentScreen).scheduleRepaint();
					}
					client.notifyNew();
					if (CYahooMailClient.vibrateMode == 0) {
						CYahooMailClient.display.vibrate(1500);
					}
				}
				// The tree is rebuilt when the folder count changed or some new folder id had no
				// match in the old tree.
				if (newTree.folders.length != client.folderList.folders.length
						|| i1 < newTree.folders.length) {
					flag = true;
				}
				// amailfolder is the spliced array when a local folder exists, else the parsed
				// list; the entry whose id matches the open folder j takes its place in the old
				// tree before the tree is rebuilt and applied.
				for (int j1 = 0; j >= 0 && j1 < amailfolder.length; j1++) {
					if (!amailfolder[j1].info.folder.id.equals(client.folderList.folders[j].info.folder.id)) {
						continue;
					}
					client.folderList.folders[j] = amailfolder[j1];
					break;
				}

				client.loader.busy = true;
				if (flag) {
					client.folderList.reset();
				}
				client.applyFolders(newTree);
				client.dirty = true;
				client.folderList.refresh();
				client.loader.busy = false;
				client.folderScreen.showFolder(client.folderList);
				// The open folder index taken before the tree was replaced is put back, and that
				// folder is fetched again.
				client.currentIndex = j;
				if (j >= 0) client.openFolder(client.currentIndex, true, this);
				return;
			} catch (Exception exception1) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { exception1.getMessage() }));
			}
			return;

		case 4: // '\004'
			try {
				client.parseMessage(abyte0, message);
				message.save();
				// Drafts and the local folder open in the compose screen instead of the message
				// view.
				if (client.currentIndex == CYahooMailClient.draftsIndex
						|| CYahooMailClient.localDraftsIndex >= 0
						&& client.folderList.folders[CYahooMailClient.localDraftsIndex] == currentGroup) {
					String s = "";
					// Addresses are joined with a leading comma that is cut off afterwards: "a"
					// and "b" give ",a,b", then "a,b". to must not be null; cc and bcc may be.
					for (int j3 = 0; j3 < message.to.length; j3++) {
						s = (new StringBuffer()).append(s).append(",").append(
								message.to[j3].email).toString();
					}

					if (s.length() > 0) {
						s = s.substring(1);
					}
					String s1 = "";
					if (message.cc != null) {
						for (int i3 = 0; i3 < message.cc.length; i3++) {
							s1 = (new StringBuffer()).append(s1).append(",")
									.append(message.cc[i3].email).toString();
						}

						if (s1.length() > 0) {
							s1 = s1.substring(1);
						}
					}
					String s2 = "";
					if (message.bcc != null) {
						for (int i4 = 0; i4 < message.bcc.length; i4++) {
							s2 = (new StringBuffer()).append(s2).append(",")
									.append(message.bcc[i4].email).toString();
						}

						if (s2.length() > 0) {
							s2 = s2.substring(1);
						}
					}
					client.composeScreen.openDraft(
							mailfolder, message, s, s1, s2, message.subject,
							this);
					// body preference: plain text, then html, then any other part
					int j4 = -1;
					int k4 = -1;
					int l4 = -1;
					for (int k5 = 0; k5 < message.parts.length; k5++) {
						// Parts with no role, a HEADER or TEXT role, or no body are never used as
						// the body.
						if (message.parts[k5].contentId == null
								|| message.parts[k5].contentId.equals("HEADER")
								|| message.parts[k5].contentId.equals("TEXT")
								|| message.parts[k5].text == null) {
							continue;
						}
						if (message.parts[k5].subtype != null
								&& message.parts[k5].subtype
										.toLowerCase()
										.compareTo("plain") == 0
								&& k4 == -1) {
							k4 = k5;
						} else if (message.parts[k5].subtype != null
								&& message.parts[k5].subtype
										.toLowerCase()
										.compareTo("html") == 0
								&& j4 == -1) {
							j4 = k5;
						} else if (message.parts[k5].text != null
								&& l4 == -1) {
							l4 = k5;
						}
					}

					String s4 = "";
					if (k4 != -1) {
						s4 = message.parts[k4].text;
					} else if (j4 != -1) {
						s4 = message.parts[j4].text;
					} else if (l4 != -1) {
						s4 = message.parts[l4].text;
					}
					client.composeScreen.setBody(s4);
					// A local draft is marked read on the device, so the unread check below sends
					// no request for it.
					if (CYahooMailClient.localDraftsIndex >= 0
							&& client.folderList.folders[CYahooMailClient.localDraftsIndex] == currentGroup) {
						if (!message.flags.read) {
							currentGroup.info.unread--;
						}
						message.flags.read = true;
						message.save();
						currentGroup.refresh();
						showMessages(currentGroup);
						client.composeScreen.setMessage(message);
					}
					if (!message.flags.read) {
						// pendingAction is cleared again before the request, so case 7 takes the
						// open path rather than the mark read or unread path that 14 and 15
						// select.
						pendingAction = 4;
						client.pendingRequest = 4;
						pendingAction = 0;
						client.markRead(
								mailfolder.info.folder, message.id, true,
								false, this);
						return;
					}
					client.composeScreen.mode = "Compose";
					client.show(client.composeScreen, true);
					return;
				}
				client.messageScreen.show(
						mailfolder, message, this);
				if (!message.flags.read) {
					pendingAction = 4;
					client.pendingRequest = 4;
					pendingAction = 0;
					client.markRead(
							mailfolder.info.folder, message.id, true,
							false, this);
					return;
				}
				client.show(client.messageScreen, true);
				return;
			} catch (NullPointerException nullpointerexception) {
				// A NullPointerException while filling the message shows the invalid list notice;
				// its OK runs okCommand, which checks mail again.
				MenuCanvas invalidListScreen = showMessage(Strings.get("KTextInvalidList"),
						okCommand);
				invalidListScreen.setCommandListener(this);
			} catch (Exception exception2) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { exception2.getMessage() }));
			}
			return;

		case 7: // '\007'
			try {
				String s3 = null;
				boolean flag1 = false;
				// For 14 and 15 the unread count moves only when the read flag actually changes,
				// so marking twice leaves it alone.
				if (pendingAction == 14 || pendingAction == 15) {
					flag1 = true;
					if (pendingAction == 14) {
						s3 = Strings.get("KTextMarkReadSuccessfully");
						if (!message.flags.read) {
							mailfolder.info.unread--;
							message.flags.read = true;
						}
					} else {
						s3 = Strings.get("KTextMarkUnReadSuccessfully");
						if (message.flags.read) {
							mailfolder.info.unread++;
							message.flags.read = false;
						}
					}
					int l1 = getFocusIndex();
					currentGroup = null;
					InboxScreen inboxScreen = client.inboxScreen;
					client.groupIndex();
					inboxScreen.showMessages(mailfolder);
					setFocus((short) l1);
				} else if (mailfolder.info.unread > 0) {
					mailfolder.info.unread--;
					message.flags.read = true;
					int i2 = getFocusIndex();
					currentGroup = null;
					InboxScreen inboxScreen1 = client.inboxScreen;
					client.groupIndex();
					inboxScreen1.showMessages(mailfolder);
					setFocus((short) i2);
				}
				mailfolder.refresh();
				if (flag1) {
					showMessage(s3);
					return;
				}
				if (client.currentIndex == CYahooMailClient.draftsIndex) {
					client.composeScreen.mode = "Compose";
					client.show(client.composeScreen, true);
					return;
				}
				client.show(client.messageScreen, true);
				return;
			} catch (Exception exception3) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { exception3.getMessage() }));
				return;
			}

		case 16: // '\020'
			int k1 = 0;
			try {
				String s6 = CYahooMailClient.parseId(abyte0);
				int i5 = client.currentIndex;
				client.clearCache();
				// Only an id with an underscore after its first character counts as moved; then
				// the message goes first in the spam folder's cached list, its counters rise and
				// it takes the new id. k1 stays 0 or 1 and picks the text shown.
				if (s6.lastIndexOf('_') > 0) {
					k1++;
					if (client.folderList.folders[CYahooMailClient.spamIndex].messages != null) {
						Message amessage[] = new Message[client.folderList.folders[CYahooMailClient.spamIndex].messages.length + 1];
						System.arraycopy(
								client.folderList.folders[CYahooMailClient.spamIndex].messages,
								0, amessage, 1,
								client.folderList.folders[CYahooMailClient.spamIndex].messages.length);
						message.flags.spam = true;
						message.flags.notSpam = false;
						amessage[0] = message;
						client.folderList.folders[CYahooMailClient.spamIndex].messages = amessage;
					} else {
						message.flags.spam = true;
						message.flags.notSpam = false;
					}
					client.folderList.folders[CYahooMailClient.spamIndex].info.total++;
					if (!message.flags.read) {
						client.folderList.folders[CYahooMailClient.spamIndex].info.unread++;
					}
					if (s6.length() > 0) {
						message.id = s6;
					}
					mailfolder.refresh();
					client.folderList.folders[CYahooMailClient.spamIndex]
							.refresh();
					client.folderScreen
							.showFolder(client.folderList);
					client.currentIndex = i5;
				}
				// Focus returns to the saved row, or to the last message when the list has shrunk
				// below it: with 5 messages and saved focus 7 it lands on 4.
				int j5 = client.savedFocus;
				currentGroup = null;
				client.groupIndex();
				showMessages(mailfolder);
				if (mailfolder.messages != null
						&& mailfolder.messages.length > j5) {
					client.savedFocus = j5;
					setFocus((short) j5);
				} else if (mailfolder.messages != null) {
					client.savedFocus = mailfolder.messages.length - 1;
					setFocus((short) (mailfolder.messages.length - 1));
				}
				showMessage(Strings.plural("KTextMarkSpamSuccessfully",
						"KTextMarkSpamSuccessfullyMultiple", k1));
			} catch (Exception exception4) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { exception4.getMessage() }));
			}
			return;

		case 17: // '\021'
			int l2 = 0;
			try {
				String s7 = CYahooMailClient.parseId(abyte0);
				int k5 = client.currentIndex;
				client.clearCache();
				// Same rule as for spam, with the inbox as the target folder.
				if (s7.lastIndexOf('_') > 0) {
					l2++;
					if (client.folderList.folders[CYahooMailClient.inboxIndex].messages != null) {
						Message amessage1[] = new Message[client.folderList.folders[CYahooMailClient.inboxIndex].messages.length + 1];
						System.arraycopy(
								client.folderList.folders[CYahooMailClient.inboxIndex].messages,
								0, amessage1, 1,
								client.folderList.folders[CYahooMailClient.inboxIndex].messages.length);
						message.flags.spam = false;
						message.flags.notSpam = true;
						amessage1[0] = message;
						client.folderList.folders[CYahooMailClient.inboxIndex].messages = amessage1;
					} else {
						message.flags.spam = false;
						message.flags.notSpam = true;
					}
					client.folderList.folders[CYahooMailClient.inboxIndex].info.total++;
					if (!message.flags.read) {
						client.folderList.folders[CYahooMailClient.inboxIndex].info.unread++;
					}
					if (s7.length() > 0) {
						message.id = s7;
					}
					mailfolder.refresh();
					client.folderList.folders[CYahooMailClient.inboxIndex]
							.refresh();
					client.folderScreen
							.showFolder(client.folderList);
					client.currentIndex = k5;
				}
				int l5 = client.savedFocus;
				currentGroup = null;
				client.groupIndex();
				showMessages(mailfolder);
				if (mailfolder.messages != null
						&& mailfolder.messages.length > l5) {
					client.savedFocus = l5;
					setFocus((short) l5);
				} else if (mailfolder.messages != null) {
					client.savedFocus = mailfolder.messages.length - 1;
					setFocus((short) (mailfolder.messages.length - 1));
				}
				showMessage(Strings.plural("KTextMarkNotSpamSuccessfully",
						"KTextMarkNotSpamSuccessfullyMultiple", l2));
			} catch (Exception exception5) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { exception5.getMessage() }));
			}
			return;

		case 18: // '\022'
			try {
				message.flags.flagged = true;
				message.save();
				showMessage(Strings.get("KTextFlagAdded"));
			} catch (Exception exception6) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { exception6.getMessage() }));
			}
			break;

		case 19: // '\023'
			try {
				message.flags.flagged = false;
				message.save();
				showMessage(Strings.get("KTextFlagRemoved"));
			} catch (Exception exception7) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { exception7.getMessage() }));
			}
			return;

		case 20: // '\024'
			int i3 = 0;
			try {
				client.clearCache();
				message.id = CYahooMailClient.parseId(abyte0);
				// Only an id with an underscore after its first character counts as moved to
				// Trash; the trash list and counters are updated only then.
				if (message.id.lastIndexOf('_') > 0) {
					i3++;
					if (client.folderList.folders[CYahooMailClient.trashIndex].messages != null) {
						Message amessage2[] = new Message[client.folderList.folders[CYahooMailClient.trashIndex].messages.length + 1];
						amessage2[0] = message;
						System.arraycopy(
								client.folderList.folders[CYahooMailClient.trashIndex].messages,
								0, amessage2, 1,
								client.folderList.folders[CYahooMailClient.trashIndex].messages.length);
						client.folderList.folders[CYahooMailClient.trashIndex].messages = amessage2;
					}
					if (!message.flags.read) {
						client.folderList.folders[CYahooMailClient.trashIndex].info.unread++;
					}
					client.folderList.folders[CYahooMailClient.trashIndex].info.total++;
					client.folderList.folders[CYahooMailClient.trashIndex]
							.refresh();
				}
				currentGroup = null;
				showMessages(mailfolder);
				showMessage(Strings.plural("KTextMessageDeleted",
						"KTextMessageDeletedMultiple", i3));
				int i4 = client.savedFocus;
				if (mailfolder.messages != null
						&& mailfolder.messages.length > i4) {
					client.savedFocus = i4;
					setFocus((short) i4);
				} else if (mailfolder.messages != null) {
					client.savedFocus = mailfolder.messages.length - 1;
					setFocus((short) (mailfolder.messages.length - 1));
				}
			} catch (Exception exception8) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { exception8.getMessage() }));
			}
			return;

		case 8: // '\b'
			try {
				if (CYahooMailClient.isSuccess(abyte0)) {
					clearAttachmentCache();
					client.clearCache();
					currentGroup = null;
					showMessages(mailfolder);
					showMessage(Strings.plural("KTextMessageDeleted",
							"KTextMessageDeletedMultiple", 1));
					int k2 = client.savedFocus;
					if (mailfolder.messages != null
							&& mailfolder.messages.length > k2) {
						client.savedFocus = k2;
						setFocus((short) k2);
					} else if (mailfolder.messages != null) {
						client.savedFocus = mailfolder.messages.length - 1;
						setFocus((short) (mailfolder.messages.length - 1));
					}
				} else {
					showMessage(Strings.get("KTextDeleteMessageFailed"));
				}
			} catch (Exception exception9) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { exception9.getMessage() }));
			}
			return;

		case 3: // '\003'
			client.folderScreen.onResponse(exception, abyte0, i);
			// Clearing loadingNext lets the next page be requested again.
			loadingNext = false;
			return;

		case 24: // '\030'
			try {
				if (CYahooMailClient.isSuccess(abyte0)) {
					int i1 = ((MenuCanvas) this).itemCount();
					// clearAttachmentCache works on the focused item, so each row is selected in
					// turn, last to first, before its cached attachment is dropped.
					for (int j2 = i1 - 1; j2 >= 0; j2--) {
						((MenuCanvas) this).setFocus(j2);
						clearAttachmentCache();
					}

					// The counters drop to zero on the device and the folder view shows the
					// result.
					currentGroup.reset();
					currentGroup.messages = null;
					currentGroup.info.total = 0;
					currentGroup.info.unread = 0;
					currentGroup = null;
					client.currentIndex = -1;
					client.show(client.folderScreen, true);
					((MenuCanvas) client.folderScreen).showMessage(
							Strings.get("KTextFolderEmptied"));
				} else {
					((MenuCanvas) this).showMessage(Strings.get("KTextDeleteMessageFailed"));
				}
			} catch (Exception exception10) {
				((MenuCanvas) this).showMessage(Strings.format("KTextGenericError",
						new Object[] { exception10.getMessage() }));
			}
			return;

		case 27: // '\033'
			try {
				MailFolder amailfolder1[] = client.parseFolders(abyte0);
				for (int j1 = 0; j1 < amailfolder1.length; j1++) {
					if (amailfolder1[j1].info.folder.id
							.equals(client.currentFolder().info.folder.id)) {
						client.folderList.folders[client.currentIndex] = amailfolder1[j1];
						break;
					}
				}

				// The open folder index is kept across setFolders and that folder is fetched
				// again.
				int k3 = client.currentIndex;
				client.folderScreen.showFolder(client.folderList);
				client.currentIndex = k3;
				client.openFolder(client.currentIndex, true, this);
			} catch (Exception exception11) {
				((MenuCanvas) this).showMessage(Strings.format("KTextGenericError",
						new Object[] { exception11.getMessage() }));
			}
			return;

		case 30: // '\036'
			client.savedFocus = getFocusIndex();
			client.markMessage(mailfolder.info.folder,
					message.id, true, this);
			return;

		case 31: // '\037'
			client.savedFocus = getFocusIndex();
			client.markMessage(mailfolder.info.folder,
					message.id, false, this);
			return;
		}
	}

}
