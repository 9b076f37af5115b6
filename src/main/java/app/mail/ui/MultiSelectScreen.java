/*
 * Multi-selection view of one page of messages. showFolder and refreshFolder rebuild the
 * soft-command menu from the folder's name and fill the list from the page's message array.
 * commandAction joins the ids of the selected messages into one comma-separated list of quoted ids
 * and passes it to a client request, with this screen as listener. The reply cases in onResponse
 * scan isSelected again instead of keeping the ids that were sent, so the selection at reply time
 * decides which messages are removed, relabelled or counted. pendingAction carries the bulk read
 * or unread choice from command to reply, and pageLoading blocks page requests while one is in
 * flight.
 */
package app.mail.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * List screen for one page of a folder. Commands send requests through the client, and each reply
 * comes back to onResponse, where contextCode picks the case that updates the local folders.
 */
public final class MultiSelectScreen extends MenuCanvas implements CommandListener, ResponseListener {
	/**
	 * Shared client used for every request, for the other screens (inbox, folder, compose,
	 * message, move), for the folder list and for the current folder and page indexes.
	 */
	private CYahooMailClient client;

	private Command openCommand;

	private Command checkMailCommand;

	private Command backToListCommand;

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

	private Command confirmDeleteCommand;

	private Command cancelDeleteCommand;

	private Command emptyFolderCommand;

	private Command confirmEmptyCommand;

	private Command cancelEmptyCommand;

	private CommandSlot spamSlot;

	private CommandSlot deleteSlot;

	/**
	 * 0 when nothing is pending; commandAction sets 14 for a bulk mark-read and 15 for a bulk
	 * mark-unread, and the read-state reply branches on these two values.
	 */
	private int pendingAction;

	/**
	 * True from the moment a page is requested from the server until a page reply or an error
	 * reply clears it; keyPressed checks it before asking for another page.
	 */
	private boolean pageLoading;

	/**
	 * The page shown now; the reply cases read its messages and selection, and showFolder and
	 * refreshFolder replace it with the folder they draw.
	 */
	public MailFolder currentPage;

	/**
	 * Single row shown in place of messages when the page is empty; it is removed again once
	 * messages arrive.
	 */
	private TextBlock emptyNotice;

	/**
	 * Creates every command once so that later identity checks with == in commandAction work; only
	 * delete, spam, move, read, unread, the two flag commands and back go into the menu here,
	 * while open, check mail, compose, next page and the confirm and cancel pairs are not added to
	 * it.
	 */
	public MultiSelectScreen(CYahooMailClient client) {
		super("Inbox");
		this.client = client;
		this.pendingAction = 0;
		this.pageLoading = false;
		this.emptyNotice = new TextBlock(Strings.get("KTextNoMessage"), 1);
		this.setCommandListener(this);
		this.openCommand = new Command(Strings.get("KCmdOpen"), Command.OK, 1);
		// KeyCommand takes a character as its last argument, here the keypad digit tied to the
		// command, where plain Command takes a priority.
		this.checkMailCommand = new KeyCommand(Strings.get("KCmdCheckMail"), Command.SCREEN, '1');
		this.composeCommand = new KeyCommand(Strings.get("KCmdCompose"), Command.SCREEN, '2');
		this.deleteCommand = new KeyCommand(Strings.get("KCmdDelete"), Command.SCREEN, '3');
		this.markSpamCommand = new KeyCommand(Strings.get("KCmdMarkAsSpam"), Command.SCREEN, '7');
		this.markNotSpamCommand = new Command(Strings.get("KCmdMarkNotSpam"), Command.SCREEN, 1);
		this.moveCommand = new KeyCommand(Strings.get("KCmdMove"), Command.SCREEN, '8');
		this.nextPageCommand = new Command(Strings.get("KCmdNextPage"), Command.SCREEN, 1);
		this.markReadCommand = new Command(Strings.get("KCmdMarkRead"), Command.SCREEN, 1);
		this.markUnreadCommand = new KeyCommand(Strings.get("KCmdMarkUnRead"), Command.SCREEN, '9');
		this.addFlagCommand = new KeyCommand(Strings.get("KCmdAddFlag"), Command.SCREEN, '*');
		this.removeFlagCommand = new Command(Strings.get("KCmdRemoveFlag"), Command.SCREEN, 1);
		this.backToListCommand = new Command(Strings.get("KCmdBack"), Command.BACK, 1);
		this.confirmDeleteCommand = new Command(Strings.get("KCmdYes"), Command.SCREEN, 1);
		this.cancelDeleteCommand = new Command(Strings.get("KCmdNo"), Command.BACK, 1);
		this.emptyFolderCommand = new Command(Strings.get("KCmdEmpty"), Command.SCREEN, 1);
		this.confirmEmptyCommand = new Command(Strings.get("KCmdYes"), Command.SCREEN, 1);
		this.cancelEmptyCommand = new Command(Strings.get("KCmdNo"), Command.BACK, 1);
		this.addCommand(this.deleteCommand);
		// deleteSlot is the delete slot. insert(1, ...) puts the empty-folder command right after
		// it, which is the slot deleteSlot.next reads back to avoid a second copy.
		this.deleteSlot = this.softCommands.last;
		this.addCommand(this.markSpamCommand);
		// spamSlot is the spam slot. The spam and not-spam commands are swapped in this slot, so
		// the menu order does not change.
		this.spamSlot = this.softCommands.last;
		// Order of the addCommand calls is the menu order, with back last.
		this.addCommand(this.moveCommand);
		this.addCommand(this.markReadCommand);
		this.addCommand(this.markUnreadCommand);
		this.addCommand(this.addFlagCommand);
		this.addCommand(this.removeFlagCommand);
		this.addCommand(this.backToListCommand);
	}

	/**
	 * Rebuilds the menu and the list for mf, keeping the focused row. Starting from a fresh
	 * CommandMenu is needed because earlier calls may have removed commands or inserted the
	 * empty-folder command; without it those changes would carry over to the next folder.
	 */
	public final void showFolder(MailFolder mf) {
		System.gc();
		// selectMode is a static field of Message, so setting it here affects every Message item,
		// not only those on this page.
		Message.selectMode = true;
		// Focus is read before clearItems and written back further down, so the same row index
		// stays focused after the redraw; a negative value becomes row 0.
		int focusPos = this.focusIndex;
		this.clearItems();
		this.softCommands = new CommandMenu();
		this.backCommand = null;
		this.addCommand(this.deleteCommand);
		this.deleteSlot = this.softCommands.last;
		this.addCommand(this.markSpamCommand);
		this.spamSlot = this.softCommands.last;
		this.addCommand(this.moveCommand);
		this.addCommand(this.markReadCommand);
		this.addCommand(this.markUnreadCommand);
		this.addCommand(this.addFlagCommand);
		this.addCommand(this.removeFlagCommand);
		this.addCommand(this.backToListCommand);
		// Menu by folder name: spam and trash with at least one message get empty-folder; spam
		// shows not-spam in the spam slot; sent loses spam; draft loses spam and move;
		// conversation keeps only the two flag commands and back.
		if (mf != null) {
			String folderName = mf.info.folder.name;
			if ((folderName.compareTo(Strings.get("KTextSpam")) == 0 || folderName.compareTo(Strings.get("KTextTrash")) == 0)
					&& mf.info.total > 0) {
				// On a freshly built menu deleteSlot.next is the spam slot, so the test passes and
				// the empty-folder command is inserted exactly once, between delete and spam.
				if (this.deleteSlot.next.value != this.emptyFolderCommand) {
					this.softCommands.insert(1, this.emptyFolderCommand);
				}
			} else {
				this.softCommands.remove(this.emptyFolderCommand);
			}
			if (folderName.compareTo(Strings.get("KTextSpam")) == 0) {
				this.spamSlot.value = this.markNotSpamCommand;
			} else {
				this.spamSlot.value = this.markSpamCommand;
			}
			// Sent, draft and conversation remove markSpamCommand; this finds it because the slot
			// above holds markSpamCommand for any folder except spam.
			if (folderName.compareTo(Strings.get("KTextSent")) == 0) {
				this.softCommands.remove(this.markSpamCommand);
			}
			if (folderName.compareTo(Strings.get("KTextDraft")) == 0) {
				this.softCommands.remove(this.markSpamCommand);
				this.softCommands.remove(this.moveCommand);
			}
			if (folderName.compareTo(Strings.get("KTextConversation")) == 0) {
				this.softCommands.remove(this.deleteCommand);
				this.softCommands.remove(this.markSpamCommand);
				this.softCommands.remove(this.moveCommand);
				this.softCommands.remove(this.markReadCommand);
				this.softCommands.remove(this.markUnreadCommand);
			}
			
			// Header arguments are unread count, total and folder name in that order; a page with
			// 3 unread of 20 passes "3", "20" and the name.
			String headerText = Strings.format("KHeaderFolder", new Object[] { Integer.toString(mf.info.unread),
					Integer.toString(mf.info.total), folderName });
			((ListHeader) this.header).setTitle(headerText);
		}
		// The loop starts at the list's current size, so only messages past the rows already in
		// the list are prepared and appended.
		if (mf.messages != null) {
			for (int i = this.items.size; i < mf.messages.length; ++i) {
				mf.messages[i].prepare();
				this.appendItem(mf.messages[i]);
			}
		}
		// currentPage is set only after the rows are filled, so every reply case that reads it
		// sees the page now on screen.
		this.currentPage = mf;
		if (focusPos < 0) {
			this.focusIndex = 0;
		} else {
			this.focusIndex = focusPos;
		}
		// An empty page shows only the notice and an empty menu, so no command can act on a page
		// with nothing in it.
		if (this.items == null || this.items.size == 0) {
			this.appendItem(this.emptyNotice);
			this.softCommands = new CommandMenu();
		} else if (this.items.head.value instanceof TextBlock && this.currentPage.messages != null
				&& this.currentPage.messages.length > 0) {
			this.removeItem(0);
		}
	}

	/**
	 * Same redraw as showFolder with four differences: spam and trash get empty-folder even with a
	 * total of 0, the conversation pruning is absent, messages are appended without prepare(), and
	 * an empty page keeps the rebuilt menu. It serves the next-page path and the page-data reply.
	 */
	private void refreshFolder(MailFolder mf) {
		System.gc();
		Message.selectMode = true;
		int focusPos = this.focusIndex;
		this.clearItems();
		this.softCommands = new CommandMenu();
		this.backCommand = null;
		this.addCommand(this.deleteCommand);
		this.deleteSlot = this.softCommands.last;
		this.addCommand(this.markSpamCommand);
		this.spamSlot = this.softCommands.last;
		this.addCommand(this.moveCommand);
		this.addCommand(this.markReadCommand);
		this.addCommand(this.markUnreadCommand);
		this.addCommand(this.addFlagCommand);
		this.addCommand(this.removeFlagCommand);
		this.addCommand(this.backToListCommand);
		if (mf != null) {
			String folderName = mf.info.folder.name;
			if (folderName.compareTo(Strings.get("KTextSpam")) == 0
					|| folderName.compareTo(Strings.get("KTextTrash")) == 0) {
				// On the freshly rebuilt menu this test passes, so the empty-folder command is
				// added once, right after delete.
				if (this.deleteSlot.next.value != this.emptyFolderCommand) {
					this.softCommands.insert(1, this.emptyFolderCommand);
				}
			} else {
				this.softCommands.remove(this.emptyFolderCommand);
			}
			if (folderName.compareTo(Strings.get("KTextSpam")) == 0) {
				this.spamSlot.value = this.markNotSpamCommand;
			} else {
				this.spamSlot.value = this.markSpamCommand;
			}
			if (folderName.compareTo(Strings.get("KTextSent")) == 0) {
				this.softCommands.remove(this.markSpamCommand);
			}
			if (folderName.compareTo(Strings.get("KTextDraft")) == 0) {
				this.softCommands.remove(this.markSpamCommand);
				this.softCommands.remove(this.moveCommand);
			}

			String headerText = Strings.format("KHeaderFolder", new Object[] { Integer.toString(mf.info.unread),
					Integer.toString(mf.info.total), folderName });
			((ListHeader) this.header).setTitle(headerText);
		}
		// As in showFolder, rows are appended only for indexes at or past the list's current size.
		if (mf.messages != null) {
			for (int i = this.items.size; i < mf.messages.length; ++i) {
				this.appendItem(mf.messages[i]);
			}
		}
		this.currentPage = mf;
		if (focusPos < 0) {
			this.focusIndex = 0;
		} else {
			this.focusIndex = focusPos;
		}
		// Unlike showFolder, the menu is left in place here when the notice is shown.
		if (this.items == null || this.items.size == 0) {
			this.appendItem(this.emptyNotice);
		} else if (this.items.head.value instanceof TextBlock && this.currentPage.messages != null
				&& this.currentPage.messages.length > 0) {
			this.removeItem(0);
		}
	}

	/**
	 * Left empty, so picking a row through onSelect starts no action from this screen; opening
	 * goes through openCommand.
	 */
	public final void onSelect() {
	}

	/**
	 * An emptied page (no messages) has none selected. Stops at the first selected message.
	 */
	private boolean hasSelectedMessages() {
		boolean selected = false;
		for (int i = 0; currentPage.messages != null && i < currentPage.messages.length; i++) {
			if (currentPage.messages[i].isSelected()) {
				selected = true;
				break;
			}
		}
		return selected;
	}

	public final void commandAction(Command cmd, Displayable d) {
		// acceptCommand can veto any command before dispatch; when it returns false nothing below
		// runs. Every branch below returns, so at most one branch acts per call.
		if (!this.client.acceptCommand(cmd, this)) {
			return;
		}
		if (cmd == this.openCommand) {
			// With no messages the open command falls through and does nothing.
			if (this.currentPage.messages != null && this.currentPage.messages.length > 0) {
				this.client.showProgress(Strings.get("KTextOpeningMessage"), this);
				// The focused row index is used as the message index within the page.
				this.client.openMessage(super.focusIndex, this);
				return;
			}
		} else {
			if (cmd == this.markSpamCommand) {
				// Shared pattern for the bulk commands: log the click, show progress, join the ids
				// of the selected messages and send one request with this screen as listener.
				if (this.hasSelectedMessages()) {
					ClickEvent click = new ClickEvent();
					click.put("click", "Mark as spam");
					CYahooMailClient.eventLog.log(954010467, click);
					this.client.showProgress(Strings.get("KTextMarkingAsSpam"), this);
					// Ids are joined with a leading comma each time; with ids 5 and 9 selected the
					// loop builds ,"5","9" and the substring below gives "5","9".
					String msgUIDs = "";
					for (int i = 0; i < this.currentPage.messages.length; i++) {
						if (this.currentPage.messages[i].isSelected()) {
							msgUIDs += ",\"" + this.currentPage.messages[i].id + "\"";
						}
					}
					// hasSelectedMessages has just found a selected message, so at least one id
					// was added and the leading comma is there to strip.
					if (msgUIDs.length() > 0)
						msgUIDs = msgUIDs.substring(1);
					// true asks to mark as spam; the not-spam branch sends the same request with
					// false.
					this.client.markSpam(this.currentPage.info.folder, msgUIDs, true, this);
					return;
				}
				this.showMessage(Strings.get("KTextNoMessageSelected"));
				return;
			} else if (cmd == this.markNotSpamCommand) {
				if (this.hasSelectedMessages()) {
					ClickEvent click = new ClickEvent();
					click.put("click", "Mark as not spam");
					CYahooMailClient.eventLog.log(954009867, click);
					this.client.showProgress(Strings.get("KTextMarkingNotSpam"), this);
					String msgUIDs = "";
					for (int i = 0; i < this.currentPage.messages.length; i++) {
						if (this.currentPage.messages[i].isSelected()) {
							msgUIDs += ",\"" + this.currentPage.messages[i].id + "\"";
						}
					}
					if (msgUIDs.length() > 0)
						msgUIDs = msgUIDs.substring(1);
					this.client.markSpam(this.currentPage.info.folder, msgUIDs, false, this);
					return;
				}
				this.showMessage(Strings.get("KTextNoMessageSelected"));
				return;
			} else if (cmd == this.moveCommand) {
				if (this.hasSelectedMessages()) {
					// The AttachmentListItem serves only as a growable list of the selected
					// Message objects; no request is sent here, the move screen takes over with
					// the list and the current page.
					AttachmentListItem moveList = new AttachmentListItem();
					for (int i = 0; i < this.currentPage.messages.length; i++) {
						if (this.currentPage.messages[i].isSelected()) {
							moveList.addAttachment(this.currentPage.messages[i]);
						}
					}
					this.client.moveScreen.open(moveList, this.currentPage);
					this.client.show(this.client.moveScreen, true);
					return;
				}
				this.showMessage(Strings.get("KTextNoMessageSelected"));
				return;
			} else if (cmd == this.markReadCommand) {
				if (this.hasSelectedMessages()) {
					ClickEvent click = new ClickEvent();
					click.put("click", "Mark as read");
					CYahooMailClient.eventLog.log(954009867, click);
					this.client.showProgress(Strings.get("KTextMarkingRead"), this);
					// pendingAction 14 or 15 tells the read-state reply in onResponse that a
					// bulk mark from the selection is pending. With any other value, that reply is
					// handled as a single opened message.
					this.pendingAction = 14;
					String msgUIDs = "";
					for (int i = 0; i < this.currentPage.messages.length; i++) {
						if (this.currentPage.messages[i].isSelected()) {
							msgUIDs += ",\"" + this.currentPage.messages[i].id + "\"";
						}
					}
					if (msgUIDs.length() > 0)
						msgUIDs = msgUIDs.substring(1);
					// true asks for read; the unread branch passes false in the same place.
					this.client.markRead(this.currentPage.info.folder, msgUIDs, true, false, this);
					return;
				}
				this.showMessage(Strings.get("KTextNoMessageSelected"));
				return;
			} else if (cmd == this.markUnreadCommand) {
				if (this.hasSelectedMessages()) {
					ClickEvent click = new ClickEvent();
					click.put("click", "Mark as unread");
					CYahooMailClient.eventLog.log(954009867, click);
					this.client.showProgress(Strings.get("KTextMarkingUnRead"), this);
					this.pendingAction = 15;
					String msgUIDs = "";
					for (int i = 0; i < this.currentPage.messages.length; i++) {
						if (this.currentPage.messages[i].isSelected()) {
							msgUIDs += ",\"" + this.currentPage.messages[i].id + "\"";
						}
					}
					if (msgUIDs.length() > 0)
						msgUIDs = msgUIDs.substring(1);
					this.client.markRead(this.currentPage.info.folder, msgUIDs, false, false, this);
					return;
				}
				this.showMessage(Strings.get("KTextNoMessageSelected"));
				return;
			} else if (cmd == this.addFlagCommand) {
				if (this.hasSelectedMessages()) {
					ClickEvent click = new ClickEvent();
					click.put("click", "Add flag");
					CYahooMailClient.eventLog.log(954009867, click);
					this.client.showProgress(Strings.get("KTextAddingFlag"), this);
					String msgUIDs = "";
					for (int i = 0; i < this.currentPage.messages.length; i++) {
						if (this.currentPage.messages[i].isSelected()) {
							msgUIDs += ",\"" + this.currentPage.messages[i].id + "\"";
						}
					}
					if (msgUIDs.length() > 0)
						msgUIDs = msgUIDs.substring(1);
					// true adds the flag; the remove-flag branch sends false.
					this.client.setFlag(this.currentPage.info.folder, msgUIDs, true, this);
					return;
				}
				this.showMessage(Strings.get("KTextNoMessageSelected"));
				return;
			} else if (cmd == this.removeFlagCommand) {
				if (this.hasSelectedMessages()) {
					ClickEvent click = new ClickEvent();
					click.put("click", "Remove flag");
					CYahooMailClient.eventLog.log(954009867, click);
					this.client.showProgress(Strings.get("KTextRemovingFlag"), this);
					String msgUIDs = "";
					for (int i = 0; i < this.currentPage.messages.length; i++) {
						if (this.currentPage.messages[i].isSelected()) {
							msgUIDs += ",\"" + this.currentPage.messages[i].id + "\"";
						}
					}
					if (msgUIDs.length() > 0)
						msgUIDs = msgUIDs.substring(1);
					this.client.setFlag(this.currentPage.info.folder, msgUIDs, false, this);
					return;
				}
				this.showMessage(Strings.get("KTextNoMessageSelected"));
				return;
			} else if (cmd == this.backToListCommand) {
				// Clearing currentGroup before showMessages makes the inbox redraw the whole page;
				// both screens' focus goes back to the first row before the inbox is shown.
				this.client.inboxScreen.currentGroup = null;
				this.client.inboxScreen.showMessages(this.currentPage);
				this.client.multiScreen.focusIndex = 0;
				this.client.inboxScreen.focusIndex = 0;
				this.client.show(this.client.inboxScreen, true);
				return;
			} else if (cmd == this.nextPageCommand) {
				// prepareNextPage runs before hasPage, and the page checked is the one after the
				// current pageIndex().
				this.client.prepareNextPage();
				// A true return from hasPage shows that page without a request. Otherwise
				// fetchSummary fetches it, and the reply comes to onResponse.
				if (this.client.hasPage(this.client.pageIndex() + 1)) {
					this.refreshFolder(this.client.currentFolder());
				} else {
					// Setting pageLoading before the request means further DOWN presses near the
					// end send no second request while this one is loading.
					this.pageLoading = true;
					this.client.fetchSummary(this);
				}
				return;
			} else if (cmd == this.checkMailCommand) {
				ClickEvent click = new ClickEvent();
				click.put("click", "Check Mail");
				CYahooMailClient.eventLog.log(954010470, click);
				try {
					// An exception from starting the check is shown with the generic error text;
					// no request reply follows in that case.
					this.client.showProgress(Strings.get("KTextCheckingMail"), this);
					this.client.checkMail(this);
					return;
				} catch (Exception e3) {
					this.showMessage(Strings.format("KTextGenericError", new Object[] { e3.getMessage() }));
					return;
				}
			} else if (cmd == this.deleteCommand) {
				// Delete only asks for confirmation; the dialog's listener is this screen, so its
				// yes and no commands come back into this method.
				if (this.hasSelectedMessages()) {
					ClickEvent click = new ClickEvent();
					click.put("click", "Delete Message");
					CYahooMailClient.eventLog.log(954010469, click);
					this.showMessage(Strings.get("KTextDeleteMessagesConfirmation"),
							this.confirmDeleteCommand, this.cancelDeleteCommand).setCommandListener(this);
					return;
				}
				this.showMessage(Strings.get("KTextNoMessageSelected"));
				return;
			} else if (cmd == this.confirmDeleteCommand) {
				try {
					this.client.showProgress(Strings.get("KTextDeletingMessages"), this);
					// The focused row is stored on the client before the request.
					this.client.savedFocus = this.focusIndex;
					String msgUIDs = "";
					for (int i = 0; i < this.currentPage.messages.length; i++) {
						if (this.currentPage.messages[i].isSelected()) {
							msgUIDs += ",\"" + this.currentPage.messages[i].id + "\"";
						}
					}
					if (msgUIDs.length() > 0)
						msgUIDs = msgUIDs.substring(1);
					// messages already in the trash are deleted for good, others are moved there
					if (this.client.folderList.folders[CYahooMailClient.trashIndex] == this.currentPage) {
						this.client.deleteMessage(this.client.currentFolder().info.folder, msgUIDs, this);
						return;
					}
					this.client.moveMessage(this.currentPage.info.folder,
							this.client.folderList.folders[CYahooMailClient.trashIndex].info.folder, msgUIDs, this);
					return;
				} catch (Exception ex) {
					this.showMessage("" + ex.getMessage());
					return;
				}
			} else if (cmd == this.cancelDeleteCommand || cmd == this.cancelEmptyCommand) {
				this.client.show(this, false);
				return;
			} else if (cmd == this.composeCommand) {
				// A new message replaces no message of the list, such as a draft opened before.
				this.client.messageIndex = -1;
				// All address, subject and body fields start empty.
				this.client.composeScreen.prepare("", "", "", "", false, this);
				this.client.composeScreen.mode = "Compose";
				this.client.show(this.client.composeScreen, true);
				return;
			} else {
				if (cmd == this.emptyFolderCommand) {
					ClickEvent click = new ClickEvent();
					click.put("click", "Empty Folder");
					CYahooMailClient.eventLog.log(954009867, click);
					this.showMessage(Strings.get("KTextEmptyConfirmation"), this.confirmEmptyCommand,
							this.cancelEmptyCommand).setCommandListener(this);
					return;
				}
				if (cmd == this.confirmEmptyCommand) {
					try {
						this.client.showProgress(Strings.get("KTextEmptyingFolder"), this);
						// The folder emptied is the client's current folder, not read from
						// currentPage.
						this.client.emptyFolder(this.client.currentFolder().info.folder, this);
						return;
					} catch (Exception ex) {
						this.showMessage("" + ex.getMessage());
						return;
					}
				}
			}
		}
	}

	/**
	 * Game action 6 is Canvas.DOWN. Moving down within the last three rows asks for the next page.
	 * With 20 items that means focus 17 or more. pageLoading, set when the page is asked of the
	 * server, blocks further requests until onResponse clears it.
	 */
	protected final void keyPressed(int keyCode) {
		// scrolling down near the end of the list loads the next page
		if (this.getGameAction(keyCode) == Canvas.DOWN && !this.pageLoading && this.focusIndex >= this.items.size - 3) {
			// commandAction runs before super.keyPressed, so the request or the in-memory page
			// switch starts before focus moves down.
			this.commandAction(this.nextPageCommand, this);
		}
		// Every key, including the DOWN that started a page load, still reaches the base class for
		// normal navigation.
		super.keyPressed(keyCode);
	}

	/**
	 * An exception, with a message or without, stops processing here. It also clears pageLoading
	 * so scrolling can request a page again. Anything else is dispatched on contextCode.
	 */
	public final void onResponse(Exception ex, byte[] rsp, int contextCode) {
		if (ex != null) {
			this.showMessage("" + ex.getMessage());
			this.pageLoading = false;
			return;
		}
		// Read once before the switch; some cases save and redraw currFolder while others work on
		// currentPage.
		MailFolder currFolder = this.client.currentFolder();
		Message selectedMessage = this.client.currentMessage();
		switch (contextCode) {
		case 1: {
			// Passes this screen to resume in both argument places.
			this.client.resume(this, this);
			break;
		}
		case 2: {
			try {
				// Parsed folders replace only the entry whose id equals the current folder's id;
				// the other parsed folders are discarded, and with no match nothing is replaced.
				MailFolder[] mfs = this.client.parseFolders(rsp);
				for (int i = 0; i < mfs.length; ++i) {
					if (mfs[i].info.folder.id.equals(this.client.currentFolder().info.folder.id)) {
						this.client.folderList.folders[this.client.currentIndex] = mfs[i];
						break;
					}
				}
				// currentIndex is saved and restored around showFolder, so the folder reopened
				// is the one shown before.
				int selected = this.client.currentIndex;
				this.client.folderScreen.showFolder(this.client.folderList);
				this.client.currentIndex = selected;
				// Reopens the current folder with true as its flag and this screen as listener,
				// which reloads the page from the updated folder.
				this.client.openFolder(this.client.currentIndex, true, this);
			} catch (Exception e) {
				this.showMessage("" + e.getMessage());
			}
			break;
		}
		case 24: {
			try {
				// On success the page's messages and both counters are cleared locally and the
				// folder screen is shown with a notice; on failure this screen stays with an
				// error.
				if (CYahooMailClient.isSuccess(rsp)) {
					this.currentPage.messages = null;
					this.currentPage.info.total = 0;
					this.currentPage.info.unread = 0;
					this.currentPage = null;
					this.client.show(this.client.folderScreen, true);
					this.client.folderScreen.showMessage(Strings.get("KTextFolderEmptied"));
				} else {
					this.showMessage(Strings.get("KTextDeleteMessageFailed"));
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Builds the selected ids again from the page and sends a follow-up markMessage request
		// with true; the next case sends the same with false.
		case 30: {
			String msgUIDs = "";
			for (int i = 0; i < this.currentPage.messages.length; i++) {
				if (this.currentPage.messages[i].isSelected()) {
					msgUIDs = msgUIDs + ",\"" + this.currentPage.messages[i].id + "\"";
				}
			}
			if (msgUIDs.length() > 0) {
				msgUIDs = msgUIDs.substring(1);
			}
			this.client.markMessage(this.currentPage.info.folder, msgUIDs, true, this);
			break;
		}
		case 31: {
			String msgUIDs = "";
			for (int i = 0; i < this.currentPage.messages.length; i++) {
				if (this.currentPage.messages[i].isSelected()) {
					msgUIDs = msgUIDs + ",\"" + this.currentPage.messages[i].id + "\"";
				}
			}
			if (msgUIDs.length() > 0) {
				msgUIDs = msgUIDs.substring(1);
			}
			this.client.markMessage(this.currentPage.info.folder, msgUIDs, false, this);
			break;
		}
		// Page data reply: parsed messages are appended to the current folder and saved, the inbox
		// screen is redrawn with its old focus, this screen is refreshed with its old focus, then
		// shown.
		case 3: {
			try {
				if (rsp != null) {
					// A null body skips parsing and saving, but both screens are still redrawn.
					currFolder.appendMessages(CYahooMailClient.parseMessages(rsp, currFolder));
					currFolder.save();
				}
				int focus = this.client.inboxScreen.getFocusIndex();
				this.client.inboxScreen.currentGroup = null;
				InboxScreen groupScreen = this.client.inboxScreen;
				this.client.pageIndex();
				groupScreen.showMessages(currFolder);
				this.client.inboxScreen.setFocus(focus);
				// Own focus is captured before refreshFolder and set again afterwards so the list
				// does not jump.
				int ownFocus = this.getFocusIndex();
				this.currentPage = null;
				this.refreshFolder(currFolder);
				this.setFocus(ownFocus);
				this.client.show(this.client.multiScreen, true);
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			// Placed after the catch, so pageLoading is cleared both on success and on a parse
			// failure, letting scrolling ask again.
			this.pageLoading = false;
			break;
		}
		// Not-spam reply: the body is the comma-separated list of new ids, and each selected
		// message is moved from this page to the front of the inbox.
		case 17: {
			try {
				int numMoved = 0;
				String[] uids = StringUtil.split(CYahooMailClient.decodeText(rsp), ",");
				// reverse the returned uid list
				String[] uidlist = new String[uids.length];
				int j = uids.length - 1;
				for (int k = 0; k < uids.length; ++k) {
					uidlist[k] = uids[j];
					--j;
				}
				uids = uidlist;
				// Walking from the end means removeMessage(z) shifts only rows already visited, so
				// no selected message is skipped.
				for (int z = this.currentPage.messages.length - 1; z >= 0; --z) {
					if (this.currentPage.messages[z].isSelected()) {
						Message mv = this.currentPage.messages[z];
						this.currentPage.removeMessage(z);
						this.currentPage.uncount(mv);
						for (int i = 0; i < uids.length; ++i) {
							// a new uid matches the old one by the part after the last '_'
							int underscorePos = uids[i].lastIndexOf('_');
							// Skips a returned id with no '_' (position -1) or with '_' as its
							// first character (position 0). An old id without any '_' makes
							// lastIndexOf return -1 and substring throw, which ends in the generic
							// error below.
							if (underscorePos <= 0) {
								continue;
							}
							// Example: new id "x_42" and old id "y_42" both end in "_42", so n is
							// 0 and the message takes the new id.
							int n = uids[i].substring(underscorePos).compareTo(mv.id.substring(mv.id.lastIndexOf('_')));
							if (n != 0) {
								continue;
							}
							mv.id = uids[i];
							// numMoved counts matched ids, which can be fewer than the selected
							// messages removed from this page.
							++numMoved;
							// With a loaded inbox array the message is placed at index 0 and the
							// rest shifted by one; with no array only the flags change, yet the
							// inbox counters still rise.
							if (this.client.folderList.folders[CYahooMailClient.inboxIndex].messages != null) {
								Message[] mTmp = new Message[this.client.folderList.folders[CYahooMailClient.inboxIndex].messages.length + 1];
								System.arraycopy(this.client.folderList.folders[CYahooMailClient.inboxIndex].messages, 0, mTmp, 1,
										this.client.folderList.folders[CYahooMailClient.inboxIndex].messages.length);
								mv.flags.spam = false;
								mv.flags.notSpam = true;
								mTmp[0] = mv;
								this.client.folderList.folders[CYahooMailClient.inboxIndex].messages = mTmp;
							} else {
								mv.flags.spam = false;
								mv.flags.notSpam = true;
							}
							this.client.folderList.folders[CYahooMailClient.inboxIndex].info.total += 1;
							if (!mv.flags.read) {
								this.client.folderList.folders[CYahooMailClient.inboxIndex].info.unread += 1;
							}
							// Both folders are saved after each match, not once at the end.
							this.currentPage.save();
							this.client.folderList.folders[CYahooMailClient.inboxIndex].save();
						}
					}
				}
				int focus = this.getFocusIndex();
				MailFolder shownFolder = this.currentPage;
				this.currentPage = null;
				this.client.inboxScreen.currentGroup = null;
				this.client.inboxScreen.showMessages(shownFolder);
				this.showFolder(shownFolder);
				// Focus is kept when still in range and otherwise clamped to the last row; with 5
				// messages left and focus 7, focus becomes 4.
				if (shownFolder.messages != null && shownFolder.messages.length > focus) {
					this.setFocus((short) focus);
					this.client.multiScreen.setFocus(focus);
				} else if (shownFolder.messages != null) {
					this.setFocus((short) (shownFolder.messages.length - 1));
					this.client.multiScreen.setFocus(shownFolder.messages.length - 1);
				}
				// When the page has no messages left the screen goes back to the list, and the
				// inbox notice counts the returned ids rather than numMoved.
				if (shownFolder.messages == null) {
					this.commandAction(this.backToListCommand, this);
					this.client.inboxScreen.showMessage(Strings.plural("KTextMarkNotSpamSuccessfully",
							"KTextMarkNotSpamSuccessfullyMultiple", uids.length));
				} else {
					this.showMessage(Strings.plural("KTextMarkNotSpamSuccessfully", "KTextMarkNotSpamSuccessfullyMultiple",
							numMoved));
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Spam reply, the mirror of the not-spam case: matched messages are put at the front of
		// the spam folder with spam set and notSpam cleared, and the spam counters rise.
		case 16: {
			try {
				int numMoved = 0;
				String[] uids = StringUtil.split(CYahooMailClient.decodeText(rsp), ",");
				// reverse the returned uid list
				String[] uidlist = new String[uids.length];
				int j = uids.length - 1;
				for (int k = 0; k < uids.length; ++k) {
					uidlist[k] = uids[j];
					--j;
				}
				uids = uidlist;
				// Backward walk for the same reason as in the not-spam case: removals do not shift
				// rows still to visit.
				for (int z = this.currentPage.messages.length - 1; z >= 0; --z) {
					if (this.currentPage.messages[z].isSelected()) {
						Message mv = this.currentPage.messages[z];
						this.currentPage.removeMessage(z);
						this.currentPage.uncount(mv);
						for (int i = 0; i < uids.length; ++i) {
							// a new uid matches the old one by the part after the last '_'
							int underscorePos = uids[i].lastIndexOf('_');
							if (underscorePos <= 0) {
								continue;
							}
							int n = uids[i].substring(underscorePos).compareTo(mv.id.substring(mv.id.lastIndexOf('_')));
							if (n != 0) {
								continue;
							}
							mv.id = uids[i];
							++numMoved;
							// As in the not-spam case, an unloaded spam array leaves the message
							// out of it while its counters still rise.
							if (this.client.folderList.folders[CYahooMailClient.spamIndex].messages != null) {
								Message[] mTmp = new Message[this.client.folderList.folders[CYahooMailClient.spamIndex].messages.length + 1];
								System.arraycopy(this.client.folderList.folders[CYahooMailClient.spamIndex].messages, 0, mTmp, 1,
										this.client.folderList.folders[CYahooMailClient.spamIndex].messages.length);
								mv.flags.spam = true;
								mv.flags.notSpam = false;
								mTmp[0] = mv;
								this.client.folderList.folders[CYahooMailClient.spamIndex].messages = mTmp;
							} else {
								mv.flags.spam = true;
								mv.flags.notSpam = false;
							}
							this.client.folderList.folders[CYahooMailClient.spamIndex].info.total += 1;
							if (!mv.flags.read) {
								this.client.folderList.folders[CYahooMailClient.spamIndex].info.unread += 1;
							}
							this.currentPage.save();
							this.client.folderList.folders[CYahooMailClient.spamIndex].save();
						}
					}
				}
				int focus = this.getFocusIndex();
				MailFolder shownFolder = this.currentPage;
				this.currentPage = null;
				this.client.inboxScreen.currentGroup = null;
				this.client.inboxScreen.showMessages(shownFolder);
				this.showFolder(shownFolder);
				if (shownFolder.messages != null && shownFolder.messages.length > focus) {
					this.setFocus((short) focus);
					this.client.multiScreen.setFocus(focus);
				} else if (shownFolder.messages != null) {
					this.setFocus((short) (shownFolder.messages.length - 1));
					this.client.multiScreen.setFocus(shownFolder.messages.length - 1);
				}
				if (shownFolder.messages == null) {
					this.commandAction(this.backToListCommand, this);
					this.client.inboxScreen.showMessage(Strings.plural("KTextMarkSpamSuccessfully",
							"KTextMarkSpamSuccessfullyMultiple", uids.length));
				} else {
					this.showMessage(Strings.plural("KTextMarkSpamSuccessfully", "KTextMarkSpamSuccessfullyMultiple",
							numMoved));
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Permanent delete reply: only a success body removes the selected messages from the page;
		// numDel counts them for the notice.
		case 8: {
			try {
				int numDel = 0;
				if (CYahooMailClient.isSuccess(rsp)) {
					// Backward walk again, so removeMessage(z) cannot shift an unvisited selected
					// row.
					for (int z = this.currentPage.messages.length - 1; z >= 0; --z) {
						if (this.currentPage.messages[z].isSelected()) {
							this.currentPage.uncount(this.currentPage.messages[z]);
							this.currentPage.removeMessage(z);
							++numDel;
						}
					}
					this.currentPage = null;
					// Focus is read from the client's multiScreen here, while the trash case below
					// reads it from the inbox screen.
					int focus = this.client.multiScreen.getFocusIndex();
					this.client.inboxScreen.currentGroup = null;
					this.client.inboxScreen.showMessages(currFolder);
					this.showFolder(currFolder);
					if (currFolder.messages != null) {
						// Same clamp as above: 3 messages left with focus 5 gives focus 2.
						if (currFolder.messages.length > focus) {
							this.client.multiScreen.setFocus(focus);
						} else {
							this.client.multiScreen.setFocus(currFolder.messages.length - 1);
						}
					}
					this.showMessage(Strings.plural("KTextMessageDeleted", "KTextMessageDeletedMultiple", numDel));
				} else {
					this.showMessage(
							0 + " " + Strings.get("KTextDeleteMessagesFailed"));
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Move-to-trash reply: matched messages get their new ids, are removed from this page and
		// are collected in trashMessages in the order of the backward scan.
		case 20: {
			try {
				int numDel = 0;
				AttachmentListItem trashMessages = new AttachmentListItem();
				String[] uids = StringUtil.split(CYahooMailClient.decodeText(rsp), ",");
				// reverse the returned uid list
				String[] uidlist = new String[uids.length];
				int j = uids.length - 1;
				for (int k = 0; k < uids.length; ++k) {
					uidlist[k] = uids[j];
					--j;
				}
				uids = uidlist;
				for (int z = this.currentPage.messages.length - 1; z >= 0; --z) {
					if (this.currentPage.messages[z].isSelected()) {
						Message mv = this.currentPage.messages[z];
						this.currentPage.removeMessage(z);
						this.currentPage.uncount(mv);
						for (int i = 0; i < uids.length; ++i) {
							// a new uid matches the old one by the part after the last '_'
							int underscorePos = uids[i].lastIndexOf('_');
							if (underscorePos <= 0) {
								continue;
							}
							int n = uids[i].substring(underscorePos).compareTo(mv.id.substring(mv.id.lastIndexOf('_')));
							if (n != 0) {
								continue;
							}
							mv.id = uids[i];
							++numDel;
							trashMessages.addAttachment(mv);
						}
					}
				}
				// The collected messages go in front of the existing trash messages as one block;
				// with an unloaded trash array they are not added, though the counters below still
				// change.
				if (numDel > 0 && this.client.folderList.folders[CYahooMailClient.trashIndex].messages != null) {
					Message[] mTmp = new Message[this.client.folderList.folders[CYahooMailClient.trashIndex].messages.length
							+ trashMessages.attachments.length];
					System.arraycopy(trashMessages.attachments, 0, mTmp, 0, trashMessages.attachments.length);
					System.arraycopy(this.client.folderList.folders[CYahooMailClient.trashIndex].messages, 0, mTmp,
							trashMessages.attachments.length, this.client.folderList.folders[CYahooMailClient.trashIndex].messages.length);
					this.client.folderList.folders[CYahooMailClient.trashIndex].messages = mTmp;
				}

				// Each match added one entry, so the collected list holds exactly numDel messages
				// to check for unread.
				for (int q = 0; q < numDel; ++q) {
					if (!trashMessages.attachments[q].flags.read) {
						this.client.folderList.folders[CYahooMailClient.trashIndex].info.unread += 1;
					}
				}
				this.client.folderList.folders[CYahooMailClient.trashIndex].info.total += numDel;
				this.client.folderList.folders[CYahooMailClient.trashIndex].save();
				this.currentPage = null;
				int focus = this.client.inboxScreen.getFocusIndex();
				this.client.inboxScreen.currentGroup = null;
				this.client.inboxScreen.showMessages(currFolder);
				this.showFolder(currFolder);
				if (currFolder.messages != null) {
					if (currFolder.messages.length > focus) {
						this.client.multiScreen.setFocus(focus);
					} else {
						this.client.multiScreen.setFocus(currFolder.messages.length - 1);
					}
				} else {
					// An emptied page puts focus on row 0.
					this.client.multiScreen.setFocus(0);
				}
				this.showMessage(Strings.plural("KTextMessageDeleted", "KTextMessageDeletedMultiple", numDel));
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Full message reply: the body is parsed into the current message and saved. A message
		// from drafts is loaded into the compose screen; any other opens in the message screen.
		case 4: {
			try {
				this.client.parseMessage(rsp, selectedMessage);
				selectedMessage.save();
				// a message opened from the drafts folder goes to the compose screen
				if (this.client.currentIndex == CYahooMailClient.draftsIndex) {
					// Addresses are joined with leading commas and the first one stripped;
					// recipients A and B give ",A,B" and then "A,B". to is read without a null
					// check, while cc and bcc are checked first.
					String addr = "";
					for (int i = 0; i < selectedMessage.to.length; i++) {
						addr = addr + "," + selectedMessage.to[i].email;
					}
					if (addr.length() > 0)
						addr=addr.substring(1);
					String ccAddr = "";
					if (selectedMessage.cc != null) {
						for (int i = 0; i < selectedMessage.cc.length; i++) {
							ccAddr = ccAddr + "," + selectedMessage.cc[i].email;
						}
						if (ccAddr.length() > 0)
							ccAddr=ccAddr.substring(1);
					}
					String bccAddr = "";
					if (selectedMessage.bcc != null) {
						for (int i = 0; i < selectedMessage.bcc.length; i++) {
							bccAddr = bccAddr + "," + selectedMessage.bcc[i].email;
						}
						if (bccAddr.length() > 0)
							bccAddr=bccAddr.substring(1);
					}
					this.client.composeScreen.prepare(addr, ccAddr, bccAddr, selectedMessage.subject, false,
							this);
					int htmlPart = -1;
					int plainPart = -1;
					// Skips the HEADER and TEXT parts and parts with no text. A later plain or
					// html part overwrites an earlier one, and html is preferred over plain when
					// both exist.
					for (int i = 0; i < selectedMessage.parts.length; i++) {
						if (selectedMessage.parts[i].contentId.equals("HEADER")
								|| selectedMessage.parts[i].contentId.equals("TEXT")
								|| selectedMessage.parts[i].text == null) {
							continue;
						}
						if (selectedMessage.parts[i].subtype != null
								&& selectedMessage.parts[i].subtype.toLowerCase().compareTo("plain") == 0) {
							plainPart = i;
						} else if (selectedMessage.parts[i].subtype != null
								&& selectedMessage.parts[i].subtype.toLowerCase().compareTo("html") == 0) {
							htmlPart = i;
						}
					}
					String data = null;
					if (htmlPart != -1) {
						data = selectedMessage.parts[htmlPart].text;
					} else if (plainPart != -1) {
						data = selectedMessage.parts[plainPart].text;
					}
					this.client.composeScreen.setBody(data);
					// An unread message is marked read first; the read-state reply, finding
					// pendingAction at 0, then shows the compose or message screen. A read message
					// is shown at once.
					if (!selectedMessage.flags.read) {
						this.pendingAction = 4;
						this.client.pendingRequest = 4;
						this.pendingAction = 0;
						this.client.markRead(currFolder.info.folder, selectedMessage.id, true, false,
								this);
					} else {
						this.client.composeScreen.mode = "Compose";
						this.client.show(this.client.composeScreen, true);
					}
				} else {
					this.client.messageScreen.show(currFolder, selectedMessage, this);
					// Same ordering as the drafts branch: unread messages wait for the mark-read
					// reply before the message screen is shown.
					if (!selectedMessage.flags.read) {
						this.pendingAction = 4;
						this.client.pendingRequest = 4;
						this.pendingAction = 0;
						this.client.markRead(currFolder.info.folder, selectedMessage.id, true, false,
								this);
					} else {
						this.client.show(this.client.messageScreen, true);
					}
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Read-state reply. Values 14 and 15 take the bulk branch and end with a notice; any other
		// value treats the reply as the opened message being marked read.
		case 7: {
			try {
				boolean multiple = false;
				String message = "";
				// Bulk branch. unread moves by one for each selected message whose state actually
				// changes, but selectedCount counts every selected message for the notice.
				if (this.pendingAction == 14 || this.pendingAction == 15) {
					multiple = true;
					if (this.pendingAction == 14) {
						int selectedCount = 0;
						for (int i = 0; i < this.currentPage.messages.length; i++) {
							if (this.currentPage.messages[i].isSelected() && !this.currentPage.messages[i].flags.read) {
								this.currentPage.info.unread -= 1;
								this.currentPage.messages[i].flags.read = true;
							}
							if (this.currentPage.messages[i].isSelected()) {
								++selectedCount;
							}
						}
						message = Strings.plural(
								"KTextMarkReadSuccessfully", "KTextMarkReadSuccessfullyMultiple",
								selectedCount);
					} else {
						int selectedCount = 0;
						for (int i = 0; i < this.currentPage.messages.length; i++) {
							if (this.currentPage.messages[i].isSelected() && this.currentPage.messages[i].flags.read) {
								this.currentPage.info.unread += 1;
								this.currentPage.messages[i].flags.read = false;
							}
							if (this.currentPage.messages[i].isSelected()) {
								++selectedCount;
							}
						}
						message = Strings.plural(
								"KTextMarkUnReadSuccessfully", "KTextMarkUnReadSuccessfullyMultiple",
								selectedCount);
					}
					int focus = this.getFocusIndex();
					MailFolder shownFolder = this.currentPage;
					this.currentPage = null;
					this.showFolder(shownFolder);
					this.setFocus((short) focus);
				} else if (currFolder.info.unread > 0) {
					currFolder.info.unread -= 1;
					selectedMessage.flags.read = true;
					int focus = this.getFocusIndex();
					this.currentPage = null;
					this.client.pageIndex();
					this.showFolder(currFolder);
					this.setFocus((short) focus);
				}
				// The folder is saved in either branch, including when nothing changed.
				currFolder.save();
				// The single-message path ends on the screen the message was opened for: compose
				// for drafts, otherwise the message screen.
				if (!multiple) {
					if (this.client.currentIndex == CYahooMailClient.draftsIndex) {
						this.client.composeScreen.mode = "Compose";
						this.client.show(this.client.composeScreen, true);
					} else {
						this.client.show(this.client.messageScreen, true);
					}
				} else {
					this.showMessage(message);
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Flag reply: sets flagged on every selected message, redraws with the old focus, saves
		// and shows a notice; the next case does the same with flagged cleared.
		case 18: {
			try {
				for (int i = 0; i < this.currentPage.messages.length; i++) {
					if (this.currentPage.messages[i].isSelected()) {
						this.currentPage.messages[i].flags.flagged = true;
					}
				}
				int focus = this.getFocusIndex();
				MailFolder shownFolder = this.currentPage;
				this.currentPage = null;
				this.showFolder(shownFolder);
				this.setFocus((short) focus);
				// The save goes to currFolder, while the flags were set on currentPage's messages.
				currFolder.save();
				this.showMessage(Strings.get("KTextFlagAdded"));
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		case 19: {
			try {
				for (int i = 0; i < this.currentPage.messages.length; i++) {
					if (this.currentPage.messages[i].isSelected()) {
						this.currentPage.messages[i].flags.flagged = false;
					}
				}
				int focus = this.getFocusIndex();
				MailFolder shownFolder = this.currentPage;
				this.currentPage = null;
				this.showFolder(shownFolder);
				this.setFocus((short) focus);
				currFolder.save();
				this.showMessage(Strings.get("KTextFlagRemoved"));
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		}
	}
}
