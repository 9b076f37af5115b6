/*
 * Shows the message list of one mail folder on a canvas and turns the soft-key commands into
 * requests on the shared client. showMessages rebuilds the list, the header and the command menu
 * from a MailFolder, so the commands on offer depend on the folder and on whether it has messages.
 * commandAction writes the focused index into the client, shows a progress screen and starts a
 * request with this screen as listener. onResponse then gets the outcome, keyed by a request code,
 * and updates counters, cached lists and focus before redrawing. Local folders are changed in
 * place with no request; pendingAction and loadingNext carry state from a command to its response.
 */
package app.mail.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Listens both to its own menu and to the confirmation dialogs it opens, and receives the replies
 * to the requests it starts.
 */
public final class InboxScreen extends MenuCanvas implements CommandListener, ResponseListener {

	/**
	 * Shared client whose messageIndex, savedFocus and currentIndex this screen writes so that
	 * later client calls and response handlers act on the same folder and message.
	 */
	private CYahooMailClient client;

	/**
	 * Command.OK type; in commandAction it opens the focused message.
	 */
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
	/**
	 * The delete dialog and the empty-folder dialog each get their own Yes/No pair, so
	 * commandAction can tell which question was answered even though the labels are the same.
	 */
	private Command confirmYesCommand;
	private Command confirmNoCommand;
	private Command emptyFolderCommand;
	private Command emptyYesCommand;
	private Command emptyNoCommand;
	private Command showMultipleCommand;

	/**
	 * Menu entries whose value is swapped between two commands (spam/not spam, read/unread,
	 * add/remove flag), so one menu position shows whichever fits; deleteSlot is used to find the
	 * entry after delete.
	 */
	private CommandSlot spamToggle;
	private CommandSlot readToggle;
	private CommandSlot flagToggle;
	private CommandSlot deleteSlot;

	/**
	 * 14 after a mark-read command and 15 after mark-unread; case 7 of onResponse reads it to pick
	 * the notice and the counter change.
	 */
	private int pendingAction;

	/**
	 * True while a next-page load started by scrolling is under way; cleared when a cached page is
	 * shown, on a response exception, or by response code 3.
	 */
	private boolean loadingNext;
	public MailFolder currentGroup;

	/**
	 * Shown as the only item when the folder has no messages.
	 */
	private TextBlock emptyNotice;
	/**
	 * Fixed English label from folderDisplayName, logged by onSelect.
	 */
	private String screenName;

	/**
	 * Builds the menu for a remote folder, in the same order as the non-local branch of
	 * showMessages.
	 */
	public InboxScreen(CYahooMailClient mailClient) {
		super("Inbox");
		client = mailClient;
		pendingAction = 0;
		loadingNext = false;
		emptyNotice = new TextBlock(Strings.get("KTextNoMessage"), 1);
		this.setCommandListener(this);
		openCommand = new Command(Strings.get("KCmdOpen"), Command.OK, 1);
		// Pairs that share a slot also share a key character ('7', '9', '*'), because the slot
		// holds only one of the pair at a time.
		checkMailCommand = new KeyCommand(Strings.get("KCmdCheckMail"), Command.SCREEN, '1');
		okCommand = new Command(Strings.get("KCmdOK"), Command.SCREEN, 1);
		composeCommand = new KeyCommand(Strings.get("KCmdCompose"), Command.SCREEN, '2');
		deleteCommand = new KeyCommand(Strings.get("KCmdDelete"), Command.SCREEN, '3');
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
		// softCommands.last is read right after each addCommand, so the slot is the entry just
		// added; moving these lines apart would point the slot at the wrong command.
		deleteSlot = super.softCommands.last;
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
	 * Rebuilds the screen for a folder: fresh menu, header with counts, message items and focus,
	 * or the empty notice with the message commands taken out.
	 */
	public final void showMessages(MailFolder group) {
		System.gc();
		Message.selectMode = false;
		// Focus is saved before clearItems and put back at the end, so the cursor keeps its row
		// across a rebuild.
		int focus = super.focusIndex;
		clearItems();
		// A new CommandMenu drops every earlier entry, which is why the slot fields are reassigned
		// as the commands are added again below.
		super.softCommands = new CommandMenu();
		super.backCommand = null;
		// Local folders get a shorter menu, without check mail, show multiple, spam marking or
		// move.
		if (group.info.local) {
			addCommand(composeCommand);
			addCommand(deleteCommand);
			deleteSlot = super.softCommands.last;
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
			deleteSlot = super.softCommands.last;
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
			String name = group.info.folder.name;
			screenName = folderDisplayName(name);
			// Spam and Trash get an Empty command only when they hold at least one message; in any
			// other case it is removed.
			if ((name.compareTo(Strings.get("KTextSpam")) == 0
					|| name.compareTo(Strings.get("KTextTrash")) == 0)
					&& group.info.total > 0) {
				// the empty command goes right after the delete command
				if ((Command) deleteSlot.next.value != emptyFolderCommand) {
					// Index 4 is the entry after delete in the remote order check mail, compose,
					// show multiple, delete, counting from zero; the deleteSlot.next test above
					// keeps it from being added twice.
					super.softCommands.insert(4, emptyFolderCommand);
				}
			} else {
				super.softCommands.remove(emptyFolderCommand);
			}
			// In the Spam folder the spam slot offers "not spam" instead.
			if (name.compareTo(Strings.get("KTextSpam")) == 0) {
				spamToggle.value = markNotSpamCommand;
			} else {
				spamToggle.value = markSpamCommand;
			}
			// Sent messages can't be marked as spam; Drafts also lose move, and Conversations lose
			// delete, spam, move and read/unread.
			if (name.compareTo(Strings.get("KTextSent")) == 0) {
				super.softCommands.remove(markSpamCommand);
			}
			if (name.compareTo(Strings.get("KTextDraft")) == 0) {
				super.softCommands.remove(markSpamCommand);
				super.softCommands.remove(moveCommand);
			}
			if (name.compareTo(Strings.get("KTextConversation")) == 0) {
				super.softCommands.remove(deleteCommand);
				super.softCommands.remove(markSpamCommand);
				super.softCommands.remove(moveCommand);
				super.softCommands.remove(markReadCommand);
				super.softCommands.remove(markUnreadCommand);
			}
			// The header combines the unread count, the total and the folder name.
			String headerText = Strings.format("KHeaderFolder", new Object[] {
					Integer.toString(group.info.unread),
					Integer.toString(group.info.total), name });
			if (ButtonPainter.headerStyle.stringWidth(headerText) > getWidth()) {
				// This relies on the formatted header starting with the folder name: only the name
				// is cut, leaving room for the counts plus 4 pixels. If the header were "Spam
				// (2/9)" with name "Spam", counts would be " (2/9)".
				String counts = headerText.substring(name.length());
				int countsWidth = ButtonPainter.headerStyle.stringWidth(counts);
				String shortName = ButtonPainter.truncate(name,
						(getWidth() - countsWidth) - 4, ButtonPainter.headerStyle);
				headerText = shortName + counts;
			}
			((ListHeader) super.header).setTitle(headerText);
		}
		// Appending starts at the current item count, so items already in the list are not
		// appended again.
		if (group != null && group.messages != null) {
			int j = super.items.size;
			for (; j < group.messages.length; j++) {
				appendItem(group.messages[j]);
			}
		}
		// A negative saved focus, meaning no row, becomes the first row.
		if (focus < 0) {
			super.focusIndex = 0;
		} else {
			super.focusIndex = focus;
		}
		// Set before the empty check so that commands given on an empty folder still know their
		// folder.
		currentGroup = group;
		// With nothing to show, only commands that don't need a focused message stay: check mail,
		// compose, back and, where present, empty.
		if (super.items == null || super.items.size == 0) {
			appendItem(emptyNotice);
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
		// Once the folder has messages, a TextBlock left at the head of the list, the empty
		// notice, is removed so that it can't take focus.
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
	 * logs; any other name gives "User Folder". name must not be null.
	 */
	public static String folderDisplayName(String name) {
		String label = null;
		if (name.equals(Strings.get("KTextInbox"))) {
			label = "Inbox";
		} else if (name.equals(Strings.get("KTextSent"))) {
			label = "Sent";
		} else if (name.equals(Strings.get("KTextDraft"))) {
			label = "Drafts";
		} else if (name.equals(Strings.get("KTextMobileDraft"))) {
			label = "Mobile Drafts";
		} else if (name.equals(Strings.get("KTextSpam"))) {
			label = "Spam";
		} else if (name.equals(Strings.get("KTextTrash"))) {
			label = "Trash";
		} else if (name.equals(Strings.get("KTextConversation"))) {
			label = "Conversations";
		} else {
			label = "User Folder";
		}
		return label;
	}

	/**
	 * Logs that this screen was shown, with its label and the signed-in flag.
	 */
	public final void onSelect() {
		EventLog event = new EventLog();
		event.put("screen", screenName);
		// _li is "1" once signed in. The inbox logs under a different event id from other
		// folders.
		event
				.put("_li", ((CYahooMailClient.instance.loggedIn) ? "1" : "0"));
		if (client.currentIndex == CYahooMailClient.inboxIndex) {
			CYahooMailClient.eventLog.log(954010462, event);
		} else {
			CYahooMailClient.eventLog.log(954010464, event);
		}
	}

	/**
	 * Called before the menu opens: the read and flag slots are set from the focused message, so
	 * an unread message offers "mark read" and a flagged one "remove flag"; nothing changes when
	 * the focus is on the empty notice.
	 */
	public final void buildMenu(CommandMenuCanvas menu) {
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

	/**
	 * Deletes the stored attachment record of the focused message, keyed by "att_" plus the last
	 * 20 characters of its id. The focused item must be a Message with an id of at least 20
	 * characters, or the cast or substring throws.
	 */
	private void clearAttachmentCache() {
		if (currentGroup.messages == null) {
			return;
		}
		Message message = (Message) getFocusedItem();
		if (DraftStore.exists("att_"
				+ message.id.substring(message.id.length() - 20))) {
			DraftStore
					.delete("att_" + message.id.substring(message.id.length() - 20));
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// The client may refuse the command, and then nothing happens.
		if (!client.acceptCommand(command, this)) {
			return;
		}
		// The commands act on the focused message, the client's current one.
		if (getFocusedItem() instanceof Message) {
			// Only a real message updates messageIndex; with the empty notice focused the index is
			// left as it was.
			client.messageIndex = getFocusIndex();
		}
		if (command == openCommand) {
			// Every message command is ignored when the folder has no messages, because the
			// focused item is then the empty notice.
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				// Opening an unread message turns ListHeader.autoRefresh off.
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
				ClickEvent click = new ClickEvent();
				click.put("click", "Mark as spam");
				CYahooMailClient.eventLog.log(954010467, click);
				client.showProgress(Strings
						.get("KTextMarkingAsSpam"), this);
				// savedFocus lets the response handler put the cursor back on the same row after
				// the list is rebuilt.
				client.savedFocus = getFocusIndex();
				MailFolder folder = client
						.currentFolder();
				Message message = client
						.currentMessage();
				client.markSpam(
						folder.info.folder, message.id, true, this);
				return;
			}
		} else if (command == markNotSpamCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				ClickEvent click = new ClickEvent();
				click.put("click", "Mark as not spam");
				CYahooMailClient.eventLog.log(954009867, click);
				client.showProgress(Strings
						.get("KTextMarkingNotSpam"), this);
				client.savedFocus = getFocusIndex();
				MailFolder folder = client
						.currentFolder();
				Message message = client
						.currentMessage();
				client.markSpam(
						folder.info.folder, message.id, false, this);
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
				ClickEvent click = new ClickEvent();
				click.put("click", "Mark as read");
				CYahooMailClient.eventLog.log(954009867, click);
				// In a local folder the flag and unread counter change in memory and the list is
				// redrawn, with no request.
				if (currentGroup.info.local) {
					((Message) getFocusedItem()).flags.read = true;
					currentGroup.info.unread--;
					currentGroup.refresh();
					showMessages(currentGroup);
					scheduleRepaint();
					return;
				}
				client.savedFocus = getFocusIndex();
				MailFolder folder = client
						.currentFolder();
				Message message = client
						.currentMessage();
				client.showProgress(Strings
						.get("KTextMarkingRead"), this);
				// Tells case 7 of onResponse that this request came from mark-read, so it shows
				// the success notice.
				pendingAction = 14;
				client.markRead(
						folder.info.folder, message.id, true,
						message.flags.answered, this);
				return;
			}
		} else if (command == markUnreadCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				ClickEvent click = new ClickEvent();
				click.put("click", "Mark as unread");
				CYahooMailClient.eventLog.log(954009867, click);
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
				MailFolder folder = client
						.currentFolder();
				Message message = client
						.currentMessage();
				pendingAction = 15;
				client.markRead(
						folder.info.folder, message.id, false,
						message.flags.answered, this);
				return;
			}
		} else if (command == addFlagCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				ClickEvent click = new ClickEvent();
				click.put("click", "Add flag");
				CYahooMailClient.eventLog.log(954009867, click);
				// Local flags are written with save(), as no server keeps them.
				if (currentGroup.info.local) {
					((Message) getFocusedItem()).flags.flagged = true;
					((Message) getFocusedItem()).save();
					scheduleRepaint();
					return;
				}
				client.savedFocus = getFocusIndex();
				MailFolder folder = client
						.currentFolder();
				Message message = client
						.currentMessage();
				client.showProgress(Strings
						.get("KTextAddingFlag"), this);
				client.savedFocus = getFocusIndex();
				client.setFlag(
						folder.info.folder, message.id, true, this);
				return;
			}
		} else if (command == removeFlagCommand) {
			if (currentGroup.messages != null
					&& currentGroup.messages.length > 0) {
				ClickEvent click = new ClickEvent();
				click.put("click", "Remove flag");
				CYahooMailClient.eventLog.log(954009867, click);
				if (currentGroup.info.local) {
					((Message) getFocusedItem()).flags.flagged = false;
					((Message) getFocusedItem()).save();
					scheduleRepaint();
					return;
				}
				client.showProgress(Strings
						.get("KTextRemovingFlag"), this);
				client.savedFocus = getFocusIndex();
				MailFolder folder = client
						.currentFolder();
				Message message = client
						.currentMessage();
				client.setFlag(
						folder.info.folder, message.id, false, this);
				return;
			}
		} else {
			if (command == backToFoldersCommand) {
				// -1 means no folder is open; case 2 of onResponse reopens a folder only when this
				// index is 0 or more.
				client.currentIndex = -1;
				client.inboxScreen.resetFocus();
				client
						.show(client.folderScreen, true);
				return;
			}
			// prepareNextPage runs first; if the next page is already cached it is shown at once
			// and loadingNext is cleared, otherwise fetchSummary asks for it and loadingNext stays
			// set until the reply arrives.
			if (command == nextPageCommand) {
				client.prepareNextPage();
				if (client.hasPage(client.pageIndex() + 1)) {
					MailFolder folder = client
							.currentFolder();
					client.pageIndex();
					showMessages(folder);
					loadingNext = false;
					return;
				}
				client.fetchSummary(this);
				return;
			}
			if (command == checkMailCommand) {
				ClickEvent click = new ClickEvent();
				click.put("click", "Check Mail");
				CYahooMailClient.eventLog.log(954010470, click);
				try {
					client.showProgress(Strings
							.get("KTextCheckingMail"), this);
					client.checkMail(this);
					// Once the check has started, the folder screen stops its own refresh and
					// clears its loading flag.
					client.folderScreen.stopRefresh();
					client.folderScreen
							.setLoading(false);
				} catch (Exception exception) {
				}
			} else if (command == okCommand) {
				ClickEvent click = new ClickEvent();
				click.put("click", "Check Mail");
				CYahooMailClient.eventLog.log(954010470, click);
				try {
					client.showProgress(Strings
							.get("KTextCheckingMail"), this);
					client.checkMail(this);
					return;
				} catch (Exception e) {
					return;
				}
			} else if (command == deleteCommand) {
				if (currentGroup.messages != null
						&& currentGroup.messages.length > 0) {
					ClickEvent click = new ClickEvent();
					click.put("click", "Delete Message");
					CYahooMailClient.eventLog.log(954010469, click);
					// The dialog uses this screen as its listener, so Yes and No come back to this
					// method.
					showMessage(
							Strings.get("KTextDeleteMessageConfirmation"),
							confirmYesCommand, confirmNoCommand)
							.setCommandListener(this);
				}

			} else if (command == confirmYesCommand) {
				try {
					// A local delete removes the message, lowers the counters and refreshes the
					// folder. If none is left, the entry at localDraftsIndex is taken out of the
					// folder list and the folder screen is rebuilt.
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
						MailFolder group = currentGroup;
						currentGroup = null;
						showMessages(group);
						client.show(
								this, false);
						return;
					}
					client
							.showProgress(Strings
									.get("KTextDeletingMessage"), this);
					client.savedFocus = getFocusIndex();
					// In Trash the message is deleted for good; from any other folder it is moved
					// to Trash.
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
				} catch (Exception e) {
					showMessage(Strings.format("KTextGenericError",
							new Object[] { e.getMessage() }));
					return;
				}
			} else if (command == confirmNoCommand
					|| command == emptyNoCommand) {
				// No on either dialog goes back to the list unchanged.
				client.show(
						this, false);
				return;
			} else if (command == composeCommand) {
				// A new message replaces no message of the list, such as a draft opened before.
				client.messageIndex = -1;
				// All address, subject and body fields start empty.
				client.composeScreen.prepare("",
						"", "", "", false, this);
				client.composeScreen.mode = "Compose";
				client.show(client.composeScreen, true);
				return;
			} else if (command == emptyFolderCommand) {
				ClickEvent click = new ClickEvent();
				click.put("click", "Empty Folder");
				CYahooMailClient.eventLog.log(954009867, click);
				showMessage(
						Strings.get("KTextEmptyConfirmation"), emptyYesCommand,
						emptyNoCommand).setCommandListener(this);
			} else if (command == emptyYesCommand) {
				try {
					// A local folder is emptied in place, with its counters set to zero.
					if (currentGroup.info.local) {
						currentGroup.reset();
						currentGroup.messages = null;
						currentGroup.info.total = 0;
						currentGroup.info.unread = 0;
						currentGroup
								.refresh();
						MailFolder group = currentGroup;
						currentGroup = null;
						showMessages(group);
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
				} catch (Exception e) {
					showMessage("" + e.getMessage());
					return;
				}
			} else if (command == showMultipleCommand) {
				// Multiple selection is offered only when there are messages.
				if (currentGroup.messages != null
						&& currentGroup.messages.length > 0) {
					client.multiScreen
							.showFolder(currentGroup);
					client.show(client.multiScreen, true);
				}
			}
		}
	}

	/**
	 * With 20 items, moving down from row 17, 18 or 19 starts the load, but only in a remote
	 * folder and only once until loadingNext is cleared; super.keyPressed still moves the cursor
	 * afterwards.
	 */
	protected final void keyPressed(int keyCode) {
		// reaching the last rows loads the next page
		if (!currentGroup.info.local
				&& getGameAction(keyCode) == Canvas.DOWN && !loadingNext
				&& super.focusIndex >= super.items.size - 3) {
			loadingNext = true;
			commandAction(nextPageCommand, this);
		}
		super.keyPressed(keyCode);
	}

	public final void onResponse(Exception exception, byte data[], int code) {
		// An exception, with a message or without, stops here; loadingNext is cleared so scrolling
		// can ask for the page again.
		if (exception != null) {
			showMessage("" + exception.getMessage());
			loadingNext = false;
			return;
		}
		// Read once before the switch; the cases act on whatever folder and message the client
		// holds as current, which commandAction set before the request.
		MailFolder folder = client
				.currentFolder();
		Message message = client
				.currentMessage();
		// code is the kind of request that finished; each case uses the current folder and message
		// read above.
		switch (code) {
		case 1:
			// Hands control back to the client, with this screen as listener.
			client.resume(this, this);
			return;

		case 2:
			try {
				// The open folder index is saved because showFolder below may change currentIndex;
				// it is written back afterwards.
				MailFolder folders[] = client.parseFolders(data);
				int openIndex = client.currentIndex;
				MailFolder newTree = new MailFolder(null, folders);
				// keep the local folder at its slot
				if (CYahooMailClient.localDraftsIndex >= 0) {
					// With 5 parsed folders and localDraftsIndex 2 the new array has 6 slots: parsed
					// 0 and 1, the local folder at 2, then parsed 2 to 4 shifted to 3 to 5.
					folders = new MailFolder[newTree.folders.length + 1];
					System.arraycopy(newTree.folders, 0, folders,
							0, CYahooMailClient.localDraftsIndex);
					folders[CYahooMailClient.localDraftsIndex] = client.folderList.folders[CYahooMailClient.localDraftsIndex];
					System.arraycopy(newTree.folders,
							CYahooMailClient.localDraftsIndex, folders,
							CYahooMailClient.localDraftsIndex + 1,
							newTree.folders.length - CYahooMailClient.localDraftsIndex);
					newTree.folders = folders;
				}
				// Unread totals of the new and the old lists are compared to decide whether new
				// mail arrived.
				int newUnread = 0;
				int oldUnread = 0;
				for (int i = 0; i < newTree.folders.length; i++) {
					newUnread += newTree.folders[i].info.unread;
				}

				for (int i = 0; i < client.folderList.folders.length; i++) {
					oldUnread += client.folderList.folders[i].info.unread;
				}

				boolean rebuild = false;
				int matched = 0;
				// Each new folder is looked up by id in the old list. matched counts the hits; a
				// folder whose total grew, other than the open one, is flagged for a refresh.
				for (int i = 0; i < newTree.folders.length; i++) {
					int j = 0;
					do {
						if (j >= client.folderList.folders.length) {
							break;
						}
						if (newTree.folders[i].info.folder.id
								.compareTo(client.folderList.folders[j].info.folder.id) == 0) {
							matched++;
							// Folders other than the open one whose total grew are marked for a refresh.
							if (i != client.currentIndex
									&& newTree.folders[i].info.total > client.folderList.folders[j].info.total) {
								newTree.folders[i].needsRefresh = true;
							}
							break;
						}
						j++;
					} while (true);
				}

				// More unread mail in total triggers a repaint, the client's new-mail notice and,
				// when vibrateMode is 0, a vibration of 1500 ms.
				if (newUnread > oldUnread) {
					ListHeader.autoRefresh = true;
					if (client.currentScreen instanceof MenuCanvas) {
						((MenuCanvas) client.currentScreen).scheduleRepaint();
					}
					client.notifyNew();
					if (CYahooMailClient.vibrateMode == 0) {
						CYahooMailClient.display.vibrate(1500);
					}
				}
				// The old list is reset when the count differs or any new folder was not found;
				// for example, six old and six new folders with one new id give matched 5 and a
				// rebuild.
				if (newTree.folders.length != client.folderList.folders.length
						|| matched < newTree.folders.length) {
					rebuild = true;
				}
				// folders is the spliced array when a local folder exists, else the parsed
				// list; the entry whose id matches the open folder openIndex takes its place in the old
				// tree before the tree is rebuilt and applied.
				for (int i = 0; openIndex >= 0 && i < folders.length; i++) {
					if (!folders[i].info.folder.id.equals(client.folderList.folders[openIndex].info.folder.id)) {
						continue;
					}
					client.folderList.folders[openIndex] = folders[i];
					break;
				}

				// busy is held true while the folder list is swapped and refreshed.
				client.loader.busy = true;
				if (rebuild) {
					client.folderList.reset();
				}
				client.applyFolders(newTree);
				client.dirty = true;
				client.folderList.refresh();
				client.loader.busy = false;
				client.folderScreen.showFolder(client.folderList);
				client.currentIndex = openIndex;
				// The folder that was open is fetched again.
				if (openIndex >= 0) client.openFolder(client.currentIndex, true, this);
				return;
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
			}
			return;

		case 4:
			try {
				// The parsed message is saved before it is shown.
				client.parseMessage(data, message);
				message.save();
				// Messages in the remote drafts folder or in the local drafts folder open in the
				// compose screen instead of the reader.
				if (client.currentIndex == CYahooMailClient.draftsIndex
						|| CYahooMailClient.localDraftsIndex >= 0
						&& client.folderList.folders[CYahooMailClient.localDraftsIndex] == currentGroup) {
					// Each address is prefixed with a comma and the first comma is dropped: "a"
					// and "b" give ",a,b" and then "a,b". An empty list stays "".
					String toList = "";
					for (int i = 0; i < message.to.length; i++) {
						toList = toList + "," + message.to[i].email;
					}

					if (toList.length() > 0) {
						toList = toList.substring(1);
					}
					String ccList = "";
					if (message.cc != null) {
						for (int i = 0; i < message.cc.length; i++) {
							ccList = ccList + "," + message.cc[i].email;
						}

						if (ccList.length() > 0) {
							ccList = ccList.substring(1);
						}
					}
					String bccList = "";
					if (message.bcc != null) {
						for (int i = 0; i < message.bcc.length; i++) {
							bccList = bccList + "," + message.bcc[i].email;
						}

						if (bccList.length() > 0) {
							bccList = bccList.substring(1);
						}
					}
					client.composeScreen.openDraft(
							folder, message, toList, ccList, bccList, message.subject,
							this);
					// body preference: plain text, then html, then any other part
					int htmlPart = -1;
					int plainPart = -1;
					int otherPart = -1;
					for (int p = 0; p < message.parts.length; p++) {
						// Parts with no content id, the HEADER or TEXT ids, or no text are
						// skipped.
						if (message.parts[p].contentId == null
								|| message.parts[p].contentId.equals("HEADER")
								|| message.parts[p].contentId.equals("TEXT")
								|| message.parts[p].text == null) {
							continue;
						}
						if (message.parts[p].subtype != null
								&& message.parts[p].subtype
										.toLowerCase()
										.compareTo("plain") == 0
								&& plainPart == -1) {
							plainPart = p;
						} else if (message.parts[p].subtype != null
								&& message.parts[p].subtype
										.toLowerCase()
										.compareTo("html") == 0
								&& htmlPart == -1) {
							htmlPart = p;
						} else if (message.parts[p].text != null
								&& otherPart == -1) {
							otherPart = p;
						}
					}

					String body = "";
					if (plainPart != -1) {
						body = message.parts[plainPart].text;
					} else if (htmlPart != -1) {
						body = message.parts[htmlPart].text;
					} else if (otherPart != -1) {
						body = message.parts[otherPart].text;
					}
					client.composeScreen.setBody(body);
					// A local draft is marked read locally and saved, and the compose screen is
					// given the message.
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
					// A message still unread is marked read on the server first; the screen to
					// show is chosen when that reply arrives in case 7.
					if (!message.flags.read) {
						pendingAction = 4;
						client.pendingRequest = 4;
						pendingAction = 0;
						client.markRead(
								folder.info.folder, message.id, true,
								false, this);
						return;
					}
					client.composeScreen.mode = "Compose";
					client.show(client.composeScreen, true);
					return;
				}
				client.messageScreen.show(
						folder, message, this);
				if (!message.flags.read) {
					pendingAction = 4;
					client.pendingRequest = 4;
					pendingAction = 0;
					client.markRead(
							folder.info.folder, message.id, true,
							false, this);
					return;
				}
				client.show(client.messageScreen, true);
				return;
			} catch (NullPointerException e) {
				MenuCanvas invalidListScreen = showMessage(Strings.get("KTextInvalidList"),
						okCommand);
				invalidListScreen.setCommandListener(this);
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
			}
			return;

		case 7:
			try {
				String notice = null;
				boolean showNotice = false;
				// After mark read or unread, the counter changes only if the flag really changes,
				// so repeating the same command doesn't drift the count.
				if (pendingAction == 14 || pendingAction == 15) {
					showNotice = true;
					if (pendingAction == 14) {
						notice = Strings.get("KTextMarkReadSuccessfully");
						if (!message.flags.read) {
							folder.info.unread--;
							message.flags.read = true;
						}
					} else {
						notice = Strings.get("KTextMarkUnReadSuccessfully");
						if (message.flags.read) {
							folder.info.unread++;
							message.flags.read = false;
						}
					}
					// Focus is saved before the list is rebuilt and then set again.
					int focus = getFocusIndex();
					currentGroup = null;
					InboxScreen inboxScreen = client.inboxScreen;
					client.pageIndex();
					inboxScreen.showMessages(folder);
					setFocus((short) focus);
				} else if (folder.info.unread > 0) {
					folder.info.unread--;
					message.flags.read = true;
					int focus = getFocusIndex();
					currentGroup = null;
					InboxScreen inboxScreen = client.inboxScreen;
					client.pageIndex();
					inboxScreen.showMessages(folder);
					setFocus((short) focus);
				}
				folder.refresh();
				if (showNotice) {
					showMessage(notice);
					return;
				}
				// After opening, a draft goes to the compose screen and any other message to the
				// reader.
				if (client.currentIndex == CYahooMailClient.draftsIndex) {
					client.composeScreen.mode = "Compose";
					client.show(client.composeScreen, true);
					return;
				}
				client.show(client.messageScreen, true);
				return;
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
				return;
			}

		case 16:
			int movedToSpam = 0;
			try {
				String newId = CYahooMailClient.parseId(data);
				int openIndex = client.currentIndex;
				client.clearCache();
				// Only an id with an underscore after its first character counts as moved; then
				// the message goes first in the spam folder's cached list, its counters rise and
				// it takes the new id. movedToSpam stays 0 or 1 and picks the text shown.
				if (newId.lastIndexOf('_') > 0) {
					movedToSpam++;
					if (client.folderList.folders[CYahooMailClient.spamIndex].messages != null) {
						// The message is put first in the cached spam list: a list of 3 becomes 4,
						// with the old items moved to positions 1 to 3.
						Message messages[] = new Message[client.folderList.folders[CYahooMailClient.spamIndex].messages.length + 1];
						System.arraycopy(
								client.folderList.folders[CYahooMailClient.spamIndex].messages,
								0, messages, 1,
								client.folderList.folders[CYahooMailClient.spamIndex].messages.length);
						message.flags.spam = true;
						message.flags.notSpam = false;
						messages[0] = message;
						client.folderList.folders[CYahooMailClient.spamIndex].messages = messages;
					} else {
						message.flags.spam = true;
						message.flags.notSpam = false;
					}
					client.folderList.folders[CYahooMailClient.spamIndex].info.total++;
					if (!message.flags.read) {
						client.folderList.folders[CYahooMailClient.spamIndex].info.unread++;
					}
					if (newId.length() > 0) {
						message.id = newId;
					}
					folder.refresh();
					client.folderList.folders[CYahooMailClient.spamIndex]
							.refresh();
					client.folderScreen
							.showFolder(client.folderList);
					client.currentIndex = openIndex;
				}
				// Focus returns to the saved row or, when the list got shorter, to the last row:
				// savedFocus 5 with 5 messages left gives row 4.
				int focus = client.savedFocus;
				currentGroup = null;
				client.pageIndex();
				showMessages(folder);
				if (folder.messages != null
						&& folder.messages.length > focus) {
					client.savedFocus = focus;
					setFocus((short) focus);
				} else if (folder.messages != null) {
					client.savedFocus = folder.messages.length - 1;
					setFocus((short) (folder.messages.length - 1));
				}
				// movedToSpam is 0 or 1 and chooses between the singular and plural texts.
				showMessage(Strings.plural("KTextMarkSpamSuccessfully",
						"KTextMarkSpamSuccessfullyMultiple", movedToSpam));
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
			}
			return;

		case 17:
			int movedToInbox = 0;
			try {
				String newId = CYahooMailClient.parseId(data);
				int openIndex = client.currentIndex;
				client.clearCache();
				// Same test as case 16; here the message goes first in the cached inbox list and
				// loses its spam flag.
				if (newId.lastIndexOf('_') > 0) {
					movedToInbox++;
					if (client.folderList.folders[CYahooMailClient.inboxIndex].messages != null) {
						Message messages[] = new Message[client.folderList.folders[CYahooMailClient.inboxIndex].messages.length + 1];
						System.arraycopy(
								client.folderList.folders[CYahooMailClient.inboxIndex].messages,
								0, messages, 1,
								client.folderList.folders[CYahooMailClient.inboxIndex].messages.length);
						message.flags.spam = false;
						message.flags.notSpam = true;
						messages[0] = message;
						client.folderList.folders[CYahooMailClient.inboxIndex].messages = messages;
					} else {
						message.flags.spam = false;
						message.flags.notSpam = true;
					}
					client.folderList.folders[CYahooMailClient.inboxIndex].info.total++;
					if (!message.flags.read) {
						client.folderList.folders[CYahooMailClient.inboxIndex].info.unread++;
					}
					if (newId.length() > 0) {
						message.id = newId;
					}
					folder.refresh();
					client.folderList.folders[CYahooMailClient.inboxIndex]
							.refresh();
					client.folderScreen
							.showFolder(client.folderList);
					client.currentIndex = openIndex;
				}
				int focus = client.savedFocus;
				currentGroup = null;
				client.pageIndex();
				showMessages(folder);
				if (folder.messages != null
						&& folder.messages.length > focus) {
					client.savedFocus = focus;
					setFocus((short) focus);
				} else if (folder.messages != null) {
					client.savedFocus = folder.messages.length - 1;
					setFocus((short) (folder.messages.length - 1));
				}
				showMessage(Strings.plural("KTextMarkNotSpamSuccessfully",
						"KTextMarkNotSpamSuccessfullyMultiple", movedToInbox));
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
			}
			return;

		case 18:
			try {
				// The flag is stored only after the server has confirmed it.
				message.flags.flagged = true;
				message.save();
				showMessage(Strings.get("KTextFlagAdded"));
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
			}
			break;

		case 19:
			try {
				message.flags.flagged = false;
				message.save();
				showMessage(Strings.get("KTextFlagRemoved"));
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
			}
			return;

		case 20:
			int movedToTrash = 0;
			try {
				client.clearCache();
				// The message takes the id returned by the server before the underscore test that
				// decides whether it counts as moved.
				message.id = CYahooMailClient.parseId(data);
				if (message.id.lastIndexOf('_') > 0) {
					movedToTrash++;
					// The message is put first in the Trash list only when that list is cached;
					// the counters rise either way.
					if (client.folderList.folders[CYahooMailClient.trashIndex].messages != null) {
						Message messages[] = new Message[client.folderList.folders[CYahooMailClient.trashIndex].messages.length + 1];
						messages[0] = message;
						System.arraycopy(
								client.folderList.folders[CYahooMailClient.trashIndex].messages,
								0, messages, 1,
								client.folderList.folders[CYahooMailClient.trashIndex].messages.length);
						client.folderList.folders[CYahooMailClient.trashIndex].messages = messages;
					}
					if (!message.flags.read) {
						client.folderList.folders[CYahooMailClient.trashIndex].info.unread++;
					}
					client.folderList.folders[CYahooMailClient.trashIndex].info.total++;
					client.folderList.folders[CYahooMailClient.trashIndex]
							.refresh();
				}
				currentGroup = null;
				showMessages(folder);
				showMessage(Strings.plural("KTextMessageDeleted",
						"KTextMessageDeletedMultiple", movedToTrash));
				int focus = client.savedFocus;
				if (folder.messages != null
						&& folder.messages.length > focus) {
					client.savedFocus = focus;
					setFocus((short) focus);
				} else if (folder.messages != null) {
					client.savedFocus = folder.messages.length - 1;
					setFocus((short) (folder.messages.length - 1));
				}
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
			}
			return;

		case 8:
			try {
				if (CYahooMailClient.isSuccess(data)) {
					// The attachment record is cleared while the deleted message still has focus,
					// because clearAttachmentCache reads the focused item and showMessages
					// rebuilds the list.
					clearAttachmentCache();
					client.clearCache();
					currentGroup = null;
					showMessages(folder);
					showMessage(Strings.plural("KTextMessageDeleted",
							"KTextMessageDeletedMultiple", 1));
					int focus = client.savedFocus;
					if (folder.messages != null
							&& folder.messages.length > focus) {
						client.savedFocus = focus;
						setFocus((short) focus);
					} else if (folder.messages != null) {
						client.savedFocus = folder.messages.length - 1;
						setFocus((short) (folder.messages.length - 1));
					}
				} else {
					showMessage(Strings.get("KTextDeleteMessageFailed"));
				}
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
			}
			return;

		case 3:
			// The folder screen handles this reply; loadingNext is cleared so that scrolling can
			// ask for another page.
			client.folderScreen.onResponse(exception, data, code);
			loadingNext = false;
			return;

		case 24:
			try {
				if (CYahooMailClient.isSuccess(data)) {
					int count = itemCount();
					// Each row is focused in turn, from last to first, so that
					// clearAttachmentCache removes the record of every message.
					for (int i = count - 1; i >= 0; i--) {
						setFocus(i);
						clearAttachmentCache();
					}

					currentGroup.reset();
					currentGroup.messages = null;
					currentGroup.info.total = 0;
					currentGroup.info.unread = 0;
					currentGroup = null;
					// With the folder emptied, no folder is open and the folder screen is shown
					// with the notice.
					client.currentIndex = -1;
					client.show(client.folderScreen, true);
					client.folderScreen.showMessage(
							Strings.get("KTextFolderEmptied"));
				} else {
					showMessage(Strings.get("KTextDeleteMessageFailed"));
				}
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
			}
			return;

		case 27:
			try {
				MailFolder folders[] = client.parseFolders(data);
				for (int i = 0; i < folders.length; i++) {
					// Only the open folder's entry is replaced, matched by id; any other parsed
					// folders are not used.
					if (folders[i].info.folder.id
							.equals(client.currentFolder().info.folder.id)) {
						client.folderList.folders[client.currentIndex] = folders[i];
						break;
					}
				}

				// The open folder index is kept across showFolder and that folder is fetched
				// again.
				int openIndex = client.currentIndex;
				client.folderScreen.showFolder(client.folderList);
				client.currentIndex = openIndex;
				client.openFolder(client.currentIndex, true, this);
			} catch (Exception e) {
				showMessage(Strings.format("KTextGenericError",
						new Object[] { e.getMessage() }));
			}
			return;

		case 30:
			// The focused row is saved, then markMessage is called with true here and with false
			// in case 31.
			client.savedFocus = getFocusIndex();
			client.markMessage(folder.info.folder,
					message.id, true, this);
			return;

		case 31:
			client.savedFocus = getFocusIndex();
			client.markMessage(folder.info.folder,
					message.id, false, this);
			return;
		}
	}

}
