/*
 * Shows one mail message and runs the actions on it. show() fills the header rows from the
 * message, picks a body from its parts, adds or unlinks the attachment row, and rebuilds the
 * soft-command menu for the message and its folder. buildMenu() then swaps the toggle commands in
 * place through the held menu nodes. commandAction() turns each command into a client request,
 * with this screen as the listener, or into a move to another screen. onResponse() dispatches on
 * the operation id to update folder lists and counts and to navigate. The message, summary,
 * previousScreen and deleting fields carry state between these three methods.
 */
package app.mail.ui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Screen that shows a single mail message together with the actions that can
 * be applied to it.
 */
public final class MessageScreen extends MenuCanvas implements CommandListener, ResponseListener, LinkListener {

	/**
	 * The reference to the application's main GUI class.
	 */
	private CYahooMailClient client;

	/**
	 * Message currently on screen; null until show() is given one, and read by buildMenu(),
	 * commandAction() and onResponse().
	 */
	private Message message;

	/**
	 * Folder the shown message belongs to; onResponse() edits its list, totals and unread count.
	 */
	private MailFolder summary;

	private Command prevCommand;

	private Command nextCommand;

	private Command backCommand;

	/**
	 * Quick reply is not added by the constructor; show() puts it at the front of the menu only
	 * for the folder whose id is "Inbox" or for a non-system folder.
	 */
	private KeyCommand quickReplyCommand;

	private Command deleteCommand;

	private Command replyCommand;

	private Command replyAllCommand;

	private Command forwardCommand;

	private Command addFlagCommand;

	private Command removeFlagCommand;

	private Command moveCommand;

	private Command markReadCommand;

	private Command markUnreadCommand;

	private Command markSpamCommand;

	private Command markNotSpamCommand;

	private Command detailCommand;

	/**
	 * Yes/No pair for the delete confirmation dialog; Yes starts the delete request.
	 */
	private Command confirmYesCommand;

	private Command confirmNoCommand;

	/**
	 * Yes/No pair for the link confirmation dialog opened by openUrl().
	 */
	private Command urlYesCommand;

	private Command urlNoCommand;

	/**
	 * Menu node whose command buildMenu() sets to mark-as-spam or mark-not-spam.
	 */
	private CommandSlot spamSlot;

	private CommandSlot markSlot;

	private CommandSlot flagSlot;

	private ItemField fromItem;

	private ItemField subjectItem;

	private ItemField dateItem;

	private BodyField bodyItem;

	/**
	 * Row listing attachment names; it sits at item index 3, between the date row and the
	 * separator, only while the message has attachments.
	 */
	private ItemField attachmentItem;

	private CommandSlot forwardSlot;

	private CommandSlot dateSlot;
	
	/**
	 * Web link held by openUrl() until the user answers the confirmation; urlYesCommand opens it.
	 */
	private String pendingUrl;

	/**
	 * Screen the message was opened from; it picks the back destination and the screen that
	 * receives success notices.
	 */
	private Displayable previousScreen;

	/**
	 * Set after a delete request is sent and cleared by show(); case 3 of onResponse() reads it to
	 * reopen a message instead of stepping to the next one.
	 */
	private boolean deleting;

	/**
	 * Set by show(); forward attaches the whole message when true and quotes the body when false.
	 */
	private boolean hasAttachments;

	/**
	 * Download entry that show() inserts at menu index 3 only when attachments are found.
	 */
	private Command downloadCommand;

	/**
	 * Builds the rows and commands once; show() later refills the rows and rebuilds the menu for
	 * each message.
	 */
	public MessageScreen(CYahooMailClient client) {
		super("Inbox");
		this.client = client;
		this.message = null;
		this.previousScreen = null;
		this.deleting = false;

		// Rows start with empty text; show() fills them for each message.
		fromItem = new ItemField(Strings.get("KTextFrom"), "", (byte) 0);
		subjectItem = new ItemField(Strings.get("KTextSubject"), "", (byte) 0);
		attachmentItem= new ItemField(Strings.get("KTextAttachment"), "", (byte) 0);
		attachmentItem.clickable = true;
		attachmentItem.setListener(this);
		dateItem = new ItemField(Strings.get("KTextDate"), "", (byte) 0);
		bodyItem = new BodyField("");
		bodyItem.setListener(this);

		// The third KeyCommand argument is a shortcut key; the two flag commands share '*', the
		// two read commands '9' and the two spam commands '7', and buildMenu() puts only one of
		// each pair in its slot.
		backCommand = new Command(Strings.get("KCmdBack"), Command.EXIT, 1);
		quickReplyCommand = new KeyCommand(Strings.get("KCmdQuickReply"), 0, '0');
		deleteCommand = new KeyCommand(Strings.get("KCmdDelete"), Command.SCREEN, '3');
		replyCommand = new KeyCommand(Strings.get("KCmdReply"), Command.SCREEN, '4');
		nextCommand = new Command("Next", Command.SCREEN, 1);
		prevCommand = new Command("Prev", Command.SCREEN, 1);
		replyAllCommand = new KeyCommand(Strings.get("KCmdReplyAll"), Command.SCREEN, '5');
		forwardCommand = new KeyCommand(Strings.get("KCmdForward"), Command.SCREEN, '6');
		addFlagCommand = new KeyCommand(Strings.get("KCmdAddFlag"), Command.SCREEN, '*');
		removeFlagCommand = new KeyCommand(Strings.get("KCmdRemoveFlag"), Command.SCREEN, '*');
		moveCommand = new KeyCommand(Strings.get("KCmdMove"), Command.SCREEN, '8');
		markReadCommand = new KeyCommand(Strings.get("KCmdMarkRead"), Command.SCREEN, '9');
		markUnreadCommand = new KeyCommand(Strings.get("KCmdMarkUnRead"), Command.SCREEN, '9');
		markSpamCommand = new KeyCommand(Strings.get("KCmdMarkAsSpam"), Command.SCREEN, '7');
		markNotSpamCommand = new KeyCommand(Strings.get("KCmdMarkNotSpam"), Command.SCREEN, '7');
		detailCommand = new KeyCommand(Strings.get("KCmdShowDetail"), Command.SCREEN, '#');
		confirmYesCommand = new Command(Strings.get("KCmdYes"), Command.SCREEN, 1);
		confirmNoCommand = new Command(Strings.get("KCmdNo"), Command.BACK, 1);
		urlNoCommand = new Command(Strings.get("KCmdNo"),Command.EXIT, 1);
		urlYesCommand = new Command(Strings.get("KCmdYes"),Command.OK, 1);
		downloadCommand = new Command(Strings.get("KCmdDownloadAttachment"), Command.SCREEN, 1);

		// Row order is from, subject, date, separator, body.
		this.appendItem(fromItem);
		this.appendItem(subjectItem);
		this.appendItem(dateItem);
		// dateSlot keeps the list node of the date row. show() tests the node after it to tell
		// whether the attachment row is present: a SeparatorItem there means it is absent, an
		// ItemField means it is present.
		dateSlot = super.items.last;
		this.appendItem(new SeparatorItem());
		this.appendItem(bodyItem);

		// Menu order matters: forwardSlot, flagSlot, markSlot and spamSlot are read from the last
		// node right after their own commands.
		this.addCommand(replyCommand);
		this.addCommand(replyAllCommand);
		this.addCommand(forwardCommand);
		// forwardSlot is the forward entry. show() checks the entry after it
		// for the download command before inserting one.
		forwardSlot = super.softCommands.last;
		this.addCommand(detailCommand);
		this.addCommand(deleteCommand);
		this.addCommand(addFlagCommand);
		// flagSlot, markSlot and spamSlot hold the menu nodes that buildMenu() overwrites in
		// place. This swaps a command without moving its menu position. Each must be taken right
		// after its own addCommand.
		flagSlot = super.softCommands.last;
		this.addCommand(moveCommand);
		this.addCommand(markUnreadCommand);
		markSlot = super.softCommands.last;
		this.addCommand(markSpamCommand);
		spamSlot = super.softCommands.last;
		this.addCommand(nextCommand);
		this.addCommand(prevCommand);
		this.addCommand(backCommand);

		// Every command, including those of the confirmation dialogs, comes back to
		// commandAction().
		this.setCommandListener(this);
	}

	/**
	 * Loads a message into the screen. With a null message only the three fields are stored and
	 * the rows stay as they were; otherwise summary must be non-null, since its folder info is
	 * read.
	 */
	public final void show(MailFolder summary, Message message, Displayable previousScreen) {
		this.summary = summary;
		this.message = message;
		this.previousScreen = previousScreen;
		// A delete that went on to show the next message is over.
		this.deleting = false;
		if (message == null) { return; }
		// A fresh menu per message restores commands that a previous chat message removed, and the
		// slot fields are taken again from the new nodes.
		super.softCommands = new CommandMenu();
		super.backCommand  = null;
		this.addCommand(replyCommand);
		this.addCommand(replyAllCommand);
		this.addCommand(forwardCommand);
		forwardSlot = super.softCommands.last;
		this.addCommand(detailCommand);
		this.addCommand(deleteCommand);
		// The flag entry starts as remove or add from the message's current flag.
		this.addCommand(message.flags.flagged ? removeFlagCommand : addFlagCommand);
		flagSlot = super.softCommands.last;
		this.addCommand(moveCommand);
		this.addCommand(markUnreadCommand);
		markSlot = super.softCommands.last;
		this.addCommand(markSpamCommand);
		spamSlot = super.softCommands.last;
		this.addCommand(nextCommand);
		this.addCommand(prevCommand);
		this.addCommand(backCommand);
		

		// Quick reply goes to position 0 only for the folder whose id is "Inbox" or for a
		// non-system folder; removing it first keeps at most one copy.
		super.softCommands.remove(quickReplyCommand);
		if (summary.info.folder.id.equals("Inbox") || !summary.info.system) {
			super.softCommands.insert(0, quickReplyCommand);
		}
		
		// A part counts as an attachment when it has a non-empty file name and either disposition
		// "attachment" or type "image", both compared case-insensitively.
		hasAttachments = false;

		String attachmentNames = "";		
		if (this.message.parts != null) {
			for (int i = 0; i< this.message.parts.length; i++) {
				if (this.message.parts[i].fileName != null  
					&& this.message.parts[i].fileName.length() > 0 
					&& this.message.parts[i].disposition != null
					&& this.message.parts[i].disposition.toLowerCase().compareTo("attachment") == 0) {
					// Each name is added with a leading ", ", so parts a.pdf and b.jpg give ",
					// a.pdf, b.jpg".
					attachmentNames = attachmentNames + ", " + this.message.parts[i].fileName;
					hasAttachments = true;
				} else if (this.message.parts[i].fileName != null  
					&& this.message.parts[i].fileName.length() > 0
					&& this.message.parts[i].type.length() > 0
					&& this.message.parts[i].type.toLowerCase().compareTo("image") == 0) {
					attachmentNames = attachmentNames + ", " + this.message.parts[i].fileName;
					hasAttachments = true;					
				}
			}
		}		
		if(hasAttachments) {
			// The node after the forward entry is checked so a second download entry is not
			// inserted.
			if (forwardSlot.next.value != downloadCommand) {
				super.softCommands.insert(3, downloadCommand);
			}

			// Drops the leading ", ": ", a.pdf, b.jpg" becomes "a.pdf, b.jpg".
			if (attachmentNames.length() > 0)
				attachmentNames = attachmentNames.substring(2);
			this.attachmentItem.text = attachmentNames;
		
			// The row is inserted only when the date row is still followed by the separator, that
			// is, when it is absent.
			if (dateSlot.next.value instanceof SeparatorItem) {
				this.insertItem(3, attachmentItem);
			}
		} else {
			// Without attachments the download entry and the attachment row are both taken out.
			super.softCommands.remove(downloadCommand);
			// unlink the attachment row that follows the date row
			if (dateSlot.next.value instanceof ItemField) {
				// Relinks the list around the attachment row: the node after it points back to the
				// date node, and the date node points forward past it.
				dateSlot.next.next.prev = dateSlot;
				dateSlot.next = dateSlot.next.next;
			}
		}

		// Chat messages are recognised either by the client's current folder index or by the
		// message's folder id matching that fixed string.
		if (client.currentIndex == CYahooMailClient.chatsIndex || this.message.folder!=null && this.message.folder.id.equals("%40C%40Chats")) {
			fromItem.label = Strings.get("KTextParticipant");

			// Participants are the sender, then every to, cc and bcc address, joined by commas
			// with no spaces; to must be non-null here, while cc and bcc may be null.
			String participant = MailFolder.displayName(message.sender.email, message.sender.name);
			for (int i = 0; i < this.message.to.length; i++) {
				participant = participant + "," + MailFolder.displayName(this.message.to[i].email, this.message.to[i].name) ;
			}

			if (this.message.cc != null) {
				for (int i = 0; i < this.message.cc.length; i++) {
					participant = participant + "," + MailFolder.displayName(this.message.cc[i].email, this.message.cc[i].name);
				}
			}

			if (this.message.bcc != null) {
				for (int i = 0; i < this.message.bcc.length; i++) {
					participant = participant + "," + MailFolder.displayName(this.message.bcc[i].email, this.message.bcc[i].name);
				}
			}
			fromItem.text = participant;
			fromItem.multiValue = true;
		} else {
			// Outside chats the row shows the sender's name, or the email when the name is null.
			fromItem.label = Strings.get("KTextFrom");
			if (message.sender.name != null) {
				fromItem.text = message.sender.name;
			} else {
				fromItem.text = message.sender.email;
			}
			fromItem.multiValue = false;
		}
		subjectItem.text = message.subject;
		// The date is in seconds; the long literal makes the product a long, so multiplying by
		// 1000 for milliseconds cannot overflow an int.
		dateItem.text = CYahooMailClient.formatDate(message.date * 1000l);

		// The preamble always comes first; the chosen part's text is appended after it.
		StringBuffer sb = new StringBuffer(message.preamble);
		int plainTextIndex = -1;
		int htmlTextIndex = -1;
	
		int fallbackIndex = -1;
		String chatText = null;
		// Picks the body source. HEADER and TEXT sections are skipped. The first plain part and
		// the first html part are remembered. A json part is converted only for chat messages. The
		// first other part with content is kept as a last resort. A message with no parts has none.
		for (int i = 0; message.parts != null && i < message.parts.length; i++) {	
			if (!message.parts[i].contentId.equals("HEADER")
			        && !message.parts[i].contentId.equals("TEXT")
			        && message.parts[i].text != null) {
				if (message.parts[i].subtype != null
				        && message.parts[i].subtype.toLowerCase().compareTo("plain") == 0
				        && plainTextIndex == -1) {
					plainTextIndex = i;
				} else if (message.parts[i].subtype != null
				        && message.parts[i].subtype.toLowerCase().compareTo("html") == 0
				        && htmlTextIndex == -1) {
					htmlTextIndex = i;
				} else if (message.parts[i].subtype != null
				        && message.parts[i].subtype.toLowerCase().compareTo("json") == 0
				        && chatText == null
				        && (client.currentIndex == CYahooMailClient.chatsIndex
				        || this.message.folder != null && this.message.folder.id.equals("%40C%40Chats"))) {
					chatText = jsonToText(message.parts[i].text);
				} else if (message.parts[i].text != null && fallbackIndex == -1) {
					fallbackIndex = i;
				}
			} else if (message.parts[i].text != null && fallbackIndex == -1) {
				System.out.println(message.parts[i].subtype + ": " + message.parts[i].text);
				fallbackIndex = i;
			}
		}

		// Precedence is chat text, then plain, then html, then fallback; with an html part at
		// index 1 and a plain part at index 2 the plain text is used.
		if (chatText != null) {
			sb.append(chatText);
		} else if (plainTextIndex != -1) {
			sb.append(message.parts[plainTextIndex].text);
		} else if (htmlTextIndex != -1) {
			sb.append(message.parts[htmlTextIndex].text);
		} else if (fallbackIndex != -1) {
			sb.append(message.parts[fallbackIndex].text);
		}

		// Trim removes the whitespace between an empty preamble and the body, and the trailing
		// newline of chat text.
		bodyItem.text = sb.toString().trim();

		// Focus and scroll go back to the top so a new message does not keep the previous one's
		// position.
		super.focusIndex = 0;
		bodyItem.scrollOffset = 0;

		if (previousScreen instanceof SearchResultScreen) {
			ListHeader listHeader = (ListHeader) super.header;
			listHeader.setTitle(Strings.get("KTextSearchResult"));
		} else {
			MailFolder mailFolder = summary;
			// The position shown is one-based: messageIndex 4 appears as 5, next to the folder
			// total and name.
			String header = Strings.format("KHeaderNumbering", new Object[] {
																			Integer .toString(this.client.messageIndex + 1),
																			Integer.toString(mailFolder.info.total),
																			mailFolder.info.folder.name });
			// shorten the folder name when the title does not fit
			if (ButtonPainter.headerStyle.stringWidth(header) > this
																																		.getWidth()) {
				// This takes the formatted header to start with the folder name; the rest is kept
				// whole and the name is cut to the width left, less 4 pixels. On a 176-pixel
				// screen with a 40-pixel tail the name gets 132 pixels.
				String tail = header
					.substring(mailFolder.info.folder.name
						.length());
				int tailWidth = ButtonPainter.headerStyle.stringWidth(tail);
				header = ButtonPainter.truncate(mailFolder.info.folder.name, this
					.getWidth()
					- tailWidth - 4, ButtonPainter.headerStyle)
					+ tail;
			}
			((ListHeader) super.header).setTitle(header);
		}

		
		// Chat messages keep only quick reply, the flag entry, next, previous, back and any
		// download entry.
		if (client.currentIndex == CYahooMailClient.chatsIndex
         || this.message.folder!=null && this.message.folder.id.equals("%40C%40Chats")) {
			super.softCommands.remove(replyCommand);
			super.softCommands.remove(replyAllCommand);
			super.softCommands.remove(forwardCommand);
			super.softCommands.remove(deleteCommand);
			super.softCommands.remove(moveCommand);
			super.softCommands.remove(markUnreadCommand);
			super.softCommands.remove(markSpamCommand);
			super.softCommands.remove(detailCommand);
			
		}
		
	}
	
	/**
	 * Turns a chat part into text. Each entry of the "messages" array becomes one line, "[date]
	 * from: txt", with the date part left out when optLong gives -1 for "ts" and missing from or
	 * txt shown as empty. Returns null when parsing fails, so show() falls back to the plain, html
	 * or fallback part.
	 */
	private static String jsonToText(String json) {
		try {
			StringBuffer sb = new StringBuffer();
			XmlNode node = new XmlNode(json);
			XmlParser messages = node.getArray("messages");
			for (int i = 0; i < messages.items.size(); i++) {
				XmlNode message = messages.getObject(i);
				long ts;
				if ((ts = message.optLong("ts")) != -1) {
					// ts is in seconds and is converted to milliseconds for formatting.
					sb.append("[" + CYahooMailClient.formatDate(ts * 1000l, false, true) + "] ");
				}
				sb.append(message.optString("from", "") + ": ");
				sb.append(message.optString("txt", "") + "\n");
			}
			return sb.toString();
		} catch (XmlException e) {
			// unparsable content yields no text
		}
		return null;
	}

	/**
	 * Logs a screen-view event tagged with whether the user is logged in, as "1" or "0".
	 */
	public final void onSelect() {
		EventLog ev = new EventLog();
		ev.put("screen", "Message");
		ev.put("_li", (main.CYahooMailClient.instance.loggedIn ? "1" : "0"));
		main.CYahooMailClient.eventLog.log(954010466, ev);
	}
	
	/** The attachment row opens the attachments, as the download command does. */
	public final void openAttachments() {
		// Goes through commandAction(), so the client's acceptCommand() gate also applies to a tap
		// on the row.
		commandAction(downloadCommand, this);
	}

	public final void openUrl(String url) {
		if(url.indexOf("http://") ==0 || url.indexOf("https://") == 0){
			((MenuCanvas) super.showMessage(Strings.get("KTextURLConfirmation"), this.urlYesCommand, this.urlNoCommand)).setCommandListener(this);
			// Stored after the dialog is shown; the answer only reaches commandAction() later, so
			// it is set by the time urlYesCommand reads it.
			this.pendingUrl = url;
			return;
		}
		client.composeScreen.prepare(url, "", "", "", false, this);
		client.composeScreen.mode  = "Compose";
		client.show(client.composeScreen,true);
	}

	/**
	 * Sets the three toggle nodes from the message's current state. A message flagged as spam, or
	 * any message while the spam folder is current, offers mark-not-spam; a read message offers
	 * mark-unread; a flagged message offers remove-flag. It needs show() to have set message and
	 * the slots.
	 */
	public final void buildMenu(CommandMenuCanvas parent) {
		if (message.flags.spam || CYahooMailClient.instance.currentIndex == CYahooMailClient.spamIndex) {
			spamSlot.value = markNotSpamCommand;
		} else {
			spamSlot.value = markSpamCommand;
		}
		if (message.flags.read) {
			markSlot.value = markUnreadCommand;
		} else {
			markSlot.value = markReadCommand;
		}
		if (message.flags.flagged) {
			flagSlot.value = removeFlagCommand;
		} else {
			flagSlot.value = addFlagCommand;
		}
	}

	/**
	 * Every command first passes the client's acceptCommand() check; a rejected command does
	 * nothing.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (!client.acceptCommand(c, this)) return;
		// Back returns to search results as they are, reloads the folder if its entry needs a
		// refresh, or otherwise redraws the inbox or multi screen at its old selection.
		if (c == backCommand) {
			if (previousScreen instanceof SearchResultScreen) {
				client.show(previousScreen, true);
			} else if (previousScreen instanceof InboxScreen) {
				if (client.folderList.folders[client.folderScreen.getFocusIndex()].needsRefresh) {
					try {
						// The folder is reopened behind a progress screen, and the method returns
						// so the inbox is not shown over it.
						client.showProgress(Strings.format("KTextOpening", new Object[] { summary.info.folder.name }),
						        this);
						client.openFolder(client.folderScreen.getFocusIndex(), true, client.folderScreen);
						return;
					} catch (Exception ex) {
						this.showMessage(Strings.format("KTextGenericError", new Object[] { ex.getMessage() }));
						return;
					}
				} else {
					// showMessages() may move the selection, so the index is saved before it and
					// restored after it.
					int focus = client.inboxScreen.getFocusIndex();
					client.inboxScreen.currentGroup = null;
					client.inboxScreen.showMessages(client.currentFolder());
					client.inboxScreen.setFocus(focus);
					client.show(client.inboxScreen, true);
				}
			} else {
				// Screens other than search results and the inbox go back to the multi screen,
				// with the same save, redraw and restore of the selection.
				int focus = client.multiScreen.getFocusIndex();
				client.multiScreen.currentPage = null;
				client.multiScreen.showFolder(client.currentFolder());
				client.multiScreen.setFocus(focus);
				client.show(client.multiScreen, true);
			}
		} else if (c == quickReplyCommand) {
			// Quick reply opens a reply box tied to this message and to this screen as the screen
			// to return to.
			this.showMessage("quick reply");
			QuickReplyBox quickReplyBox = new QuickReplyBox(message, this.client, this);
			CYahooMailClient.setCurrent(quickReplyBox);
		} else if (c == replyCommand) {
			// The reply prefix is added only when the subject does not already start with it, so a
			// subject that already carries the prefix is not prefixed twice.
			String subject = this.message.subject;
			if (subject.indexOf(Strings.get("KTextRe")) != 0) {
				subject = Strings.get("KTextRe") + subject;
			}
			client.composeScreen.prepare(this.message.sender.email, "", "", subject, true, this);
			// The quote header is the KTextBody pattern filled with the date row text, the
			// sender's name (or email when the name is empty) and the email; the shown body
			// follows it.
			String plainText = "";
			if (this.message.sender.name != null && this.message.sender.name.length() > 0) {
				plainText = Strings.format("KTextBody", new Object[] { dateItem.text, this.message.sender.name, this.message.sender.email });
			} else {
				plainText = Strings.format("KTextBody", new Object[] { dateItem.text, this.message.sender.email, this.message.sender.email });
			}
			plainText = plainText + this.bodyItem.text;
			client.composeScreen.setBody(plainText);
			client.composeScreen.mode = "Reply";
			client.composeScreen.setMessage(summary, message);
			client.show(client.composeScreen, true);
		} else if (c == nextCommand) {
			// show the next message, fetching more of the list if needed
			if (!client.showNext(this)
			        && !client.isLoaded(client.currentPosition() + 1)) {
				// The next page is requested only when showNext() fails and the next position is
				// not loaded; case 3 of onResponse() then appends the page and issues next again.
				client.prepareNextPage();
				client.fetchSummary(this);
			}
		} else if (c == prevCommand) {
			// At the start of the list an info alert is shown instead.
			if (!client.showPrevious(this)) {
				this
				        .client
				        .showAlert("Already at the beginning of message list",
				                AlertType.INFO);
			}
		} else if (c == deleteCommand) {
			// Delete only logs a click and asks for confirmation; the request is sent by
			// confirmYesCommand.
			ClickEvent event = new ClickEvent();
			event.put("click", "Delete Message");
			main.CYahooMailClient.eventLog.log(954010469,
			        event);

			this
			        .showMessage(
			                Strings
			                        .get("KTextDeleteMessageConfirmation"),
			                this.confirmYesCommand, this.confirmNoCommand).setCommandListener(this);
		} else if (c == confirmYesCommand) {
			// The progress screen is shown before the request. A message in the trash folder is
			// deleted outright, and any other is moved into the trash folder.
			try {
				client.showProgress(Strings
				        .get("KTextDeletingMessage"), this);
				if (summary ==
				        client.folderList.folders[CYahooMailClient.trashIndex]) {
					client.deleteMessage(
					        client.currentFolder().info.folder,
					        client.currentMessage().id, this);
				} else {
					client.moveMessage(
					        summary.info.folder,
					        client.folderList.folders[CYahooMailClient.trashIndex].info.folder,
					        this.message.id, this);
				}
				// Set only when the request call returned without throwing. onResponse() uses it to
				// reopen a message instead of advancing.
				deleting = true;
			} catch (Exception ex) {
				this
				        .showMessage(Strings
				                .format(
				                        "KTextGenericError",
				                        new Object[] { ex
				                                .getMessage() }));
			}
		} else if (c == confirmNoCommand) {
			// No returns to this screen without going through show() again.
			client.show(this,
			        false);
		} else if (c == downloadCommand) {
			// A new download screen is built for each use and returns to this screen.
			AttachmentDownloadScreen downloadScreen = new AttachmentDownloadScreen(this.client, this);
			downloadScreen.setMessage(summary, message);
			this.client.show(downloadScreen, true);
		} else if (c == replyAllCommand) {
			String subject = this.message.subject;
			if (subject.indexOf(Strings.get("KTextRe")) != 0) {
				subject = Strings.get("KTextRe") + subject;
			}
			// Cc and bcc addresses are joined with commas and the leading comma is dropped; when
			// cc or bcc is null it stays empty.
			String cc = "";
			if (this.message.cc != null) {
				for (int i = 0; i < this.message.cc.length; i++) {
					cc = cc + "," + this.message.cc[i].email;
				}

				if (cc.length() > 0) {
					cc = cc.substring(1);
				}
			}

			String bcc = "";
			if (this.message.bcc != null) {
				for (int i = 0; i < this.message.bcc.length; i++) {
					bcc = bcc + "," + this.message.bcc[i].email;
				}
				if (bcc.length() > 0) {
					bcc = bcc.substring(1);
				}
			}

			// With a single to address the reply goes to the sender alone. Otherwise the sender
			// comes first, followed by each to address except the user's own, compared exactly:
			// sender s with to [me, b] gives "s,b".
			if (this.message.to.length == 1) {
				client.composeScreen.prepare(this.message.sender.email, cc, bcc, subject, true, this);
			} else {
				String to = this.message.sender.email;
				for (int i = 0; i < this.message.to.length; i++) {
					if (this.message.to[i].email.compareTo(client.getEmail()) != 0) {
						to = to + "," + this.message.to[i].email;
					}
				}
				client.composeScreen.prepare(to, cc, bcc, subject, true, this);
			}
			String plainText = "";
			if (this.message.sender.name != null && this.message.sender.name.length() > 0) {
				plainText = Strings.format("KTextBody", new Object[] { dateItem.text, this.message.sender.name, this.message.sender.email });
			} else {
				plainText = Strings.format("KTextBody", new Object[] { dateItem.text, this.message.sender.email, this.message.sender.email });
			}

			plainText = plainText + this.bodyItem.text;
			client.composeScreen.setBody(plainText);
			client.composeScreen.mode = "Reply All";
			client.composeScreen.setMessage(summary, message);
			client.show(client.composeScreen, true);
		} else if (c == forwardCommand) {
			// With attachments the whole message is attached as message/rfc822, named by the
			// subject plus ".msg" and addressed by the URL-encoded folder id and message id;
			// without them the body is quoted as in reply.
			String subject = this.message.subject;
			if (subject.indexOf(Strings.get("KTextFwd")) != 0) {
				subject = Strings.get("KTextFwd") + subject;
			}
			this.client.composeScreen.prepare("", "", "", subject, false, this);
			if (hasAttachments) {
				AttachmentItem attachment = new AttachmentItem();
				
				attachment.partName = "message://" + StringUtil.urlEncode(summary.info.folder.id) + "/" + StringUtil.urlEncode(message.id);
				attachment.type = "message/rfc822";
				attachment.fileName = this.message.subject + ".msg";				
				this.client.composeScreen.addAttachment(attachment);				
			} else {
				String plainText = "";
				if (this.message.sender.name != null
				        && this.message.sender.name.length() > 0) {
					plainText = Strings
					        .format(
					                "KTextBody",
					                new Object[] { dateItem.text,
					                        this.message.sender.name,
					                        this.message.sender.email });
				} else {
					plainText = Strings
					        .format(
					                "KTextBody",
					                new Object[] { dateItem.text,
					                        this.message.sender.email,
					                        this.message.sender.email });
				}
				plainText = plainText + this.bodyItem.text;
				this.client.composeScreen.setBody(plainText);
			}
			this.client.composeScreen.mode = "Forward";
			this.client.show(this.client.composeScreen, true);
		} else if (c == markReadCommand) {
			ClickEvent event = new ClickEvent();
			event.put("click", "Mark as read");
			main.CYahooMailClient.eventLog.log(
			        954009867, event);

			// The message's answered flag is sent along unchanged with the new read state; the
			// reply is handled in case 7 of onResponse().
			client.showProgress(Strings.get("KTextMarkingRead"),
			        this);
			client.markRead(summary.info.folder,
			        this.message.id, true, this.message.flags.answered,
			        this);
		} else if (c == markUnreadCommand) {
			ClickEvent event = new ClickEvent();
			event.put("click", "Mark as unread");
			main.CYahooMailClient.eventLog.log(
			        954009867, event);

			client.showProgress(Strings
			        .get("KTextMarkingUnRead"), this);
			client.markRead(summary.info.folder,
			        this.message.id, false, this.message.flags.answered,
			        this);
		} else if (c == markSpamCommand) {
			ClickEvent event = new ClickEvent();
			event.put("click", "Mark as spam");
			main.CYahooMailClient.eventLog.log(
			        954010467, event);

			client.showProgress(Strings
			        .get("KTextMarkingAsSpam"), this);
			// Marking as spam passes true and marking not spam passes false; cases 16 and 17 of
			// onResponse() move the message in memory.
			client.markSpam(summary.info.folder,
			        this.message.id, true, this);
		} else if (c == markNotSpamCommand) {
			ClickEvent event = new ClickEvent();
			event.put("click", "Mark as not spam");
			main.CYahooMailClient.eventLog.log(
			        954009867, event);

			client.showProgress(Strings
			        .get("KTextMarkingNotSpam"), this);
			client.markSpam(summary.info.folder,
			        this.message.id, false, this);
		} else if (c == moveCommand) {
			// From search results the move uses this message and folder and returns to the
			// results; otherwise it uses the client's current message and folder and returns to
			// the inbox screen.
			if (previousScreen instanceof SearchResultScreen) {
				client.mover.openFrom(this.message,this.summary,
				        previousScreen, this);
			} else {
				client.mover.openFrom(client.currentMessage(),
				        client.currentFolder(), client.inboxScreen, this);
			}
			client.show(client.mover, true);
		} else if (c == addFlagCommand) {
			ClickEvent event = new ClickEvent();
			event.put("click", "Add flag");
			main.CYahooMailClient.eventLog.log(
			        954009867, event);

			client.showProgress(Strings
			        .get("KTextAddingFlag"), this);
			// Cases 18 and 19 of onResponse() apply the flag change locally once the request
			// succeeds.
			client.setFlag(summary.info.folder,
			        this.message.id, true, this);
		} else if (c == removeFlagCommand) {
			ClickEvent event = new ClickEvent();
			event.put("click", "Remove flag");
			main.CYahooMailClient.eventLog.log(
			        954009867, event);

			client.showProgress(Strings
			        .get("KTextRemovingFlag"), this);
			client.setFlag(summary.info.folder,
			        this.message.id, false, this);
		} else if (c == detailCommand) {
			// A new details screen is built for each use from the shown message.
			MessageDetailsScreen msgDetailsScreen = new MessageDetailsScreen(this.client);
			msgDetailsScreen.setMessage(this.message);
			client.show(msgDetailsScreen, true);
		} else if (c == urlYesCommand){
			// Yes opens the stored link through the client; No only brings this screen back.
			CYahooMailClient.instance.openUrl(pendingUrl);
		} else if (c == urlNoCommand){
			CYahooMailClient.setCurrent(this);
		}
	}

	/**
	 * Handles the replies of the requests started here. Any exception is shown as a message and
	 * ends handling; opids not listed are ignored.
	 */
	public final void onResponse(Exception ex, byte[] result, int opid) {
		if (ex != null) {
			showMessage(ex.getMessage() + "");
			return;
		}
		switch (opid) {
		case 1:
			// The client resumes on this screen.
			client.resume(this, this);
			return;
		// Appends any fetched page to the current folder. After a delete it reopens the message at
		// messageIndex, or the first message when messageIndex is -1 and the folder has messages,
		// or else goes back to the inbox; otherwise it retries next.
		case 3: {
			try {
				if (result != null) {
					// When data came back, the page is added to the current folder's message list
					// before navigation.
					Message[] messages = CYahooMailClient.parseMessages(result, client.currentFolder());
					client.currentFolder().appendMessages(
					        messages);
				}
				if (deleting) {
					InboxScreen inboxScreen = client.inboxScreen;
					MailFolder folder = client.currentFolder();
					client.currentPosition();
					inboxScreen.showMessages(folder);
					if (client.messageIndex != -1) {
						client.openMessage(client.messageIndex, this);
					} else if (client.currentFolder().messages != null) {
						client.messageIndex = 0;
						client.openMessage(client.messageIndex, this);
					} else {
						client.show(client.inboxScreen, true);
					}
				} else {
					this.commandAction(nextCommand, this);
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		case 4:
			// Unless the message came from search results, the reply is handed to the inbox screen
			// to handle.
			if (!(previousScreen instanceof SearchResultScreen)) {
				client.inboxScreen.onResponse(ex, result, opid);
				return;
			}
			break;
		// On success the cache is cleared. When the current position is not loaded its page is
		// fetched first; otherwise the inbox is redrawn and the message at messageIndex opens, or,
		// with messageIndex -1, the screen goes back and shows a deleted notice.
		case 8: {
			try {
				boolean success = CYahooMailClient.isSuccess(result);
				if (success) {
					client.clearCache();
					if (!client.isLoaded(client.currentPosition())) {
						client.fetchSummary(this);
						return;
					} else {
						InboxScreen inboxScreen = client.inboxScreen;
						MailFolder folder = client.currentFolder();
						client.currentPosition();
						inboxScreen.showMessages(folder);
						if (client.messageIndex != -1) {
							client.openMessage(client.messageIndex, this);
						} else {
							this
							        .commandAction(backCommand, this);
							// The inbox notice is the formatted text with count "1"; the multi
							// screen gets the plain text.
							if (previousScreen instanceof InboxScreen) {
								client.inboxScreen
								        .showMessage(Strings
								                .format(
								                        "KTextMessageDeleted",
								                        new Object[] { "1" }));
							} else {
								client.multiScreen
								        .showMessage(Strings
								                .get("KTextMessageDeleted"));
							}
						}
					}
				} else {
					this.showMessage(Strings.get("KTextDeleteMessageFailed"));
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// The read flag still holds its state from before the request, so it picks the direction:
		// a read message becomes unread and the folder's unread count rises, for example from 5 to
		// 6, and the reverse lowers it.
		case 7: {
			try {
				if (this.message.flags.read) {
					summary.info.unread++;
					this.message.flags.read = false;
					this
					        .showMessage(Strings
					                .get("KTextMarkUnReadSuccessfully"));
				} else {
					summary.info.unread--;
					this.message.flags.read = true;
					this.showMessage(Strings
					        .get("KTextMarkReadSuccessfully"));
				}
				summary.refresh();
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Moves the marked message into the spam folder in memory. From search results it is taken
		// out at the result focus index; otherwise at messageIndex in the current folder.
		case 16: {
			try {
				int index;
				if (previousScreen instanceof SearchResultScreen) {
					String encodeId = CYahooMailClient
					        .parseId(result);
					index = client.resultScreen.getFocusIndex();
					summary.removeMessage(index);
					if (client.folderList.folders[CYahooMailClient.spamIndex].messages != null) {
						// Prepends to a loaded spam list: a new array one longer, the old entries
						// copied from index 1 and the message at 0, so 3 messages become 4. When
						// the list is not loaded only the flags change.
						Message[] tmpMessages = new Message[client.folderList.folders[CYahooMailClient.spamIndex].messages.length + 1];
						System.arraycopy(
						        client.folderList.folders[CYahooMailClient.spamIndex].messages,
						        0,
						        tmpMessages,
						        1,
						        client.folderList.folders[CYahooMailClient.spamIndex].messages.length);
						message.flags.spam = true;
						message.flags.notSpam = false;
						tmpMessages[0] = message;
						client.folderList.folders[CYahooMailClient.spamIndex].messages = tmpMessages;
					} else {
						message.flags.spam = true;
						message.flags.notSpam = false;
					}
					// Totals move from this folder to spam, and the unread counts move too when
					// the message is unread.
					client.folderList.folders[CYahooMailClient.spamIndex].info.total++;
					summary.info.total--;
					if (!message.flags.read) {
						summary.info.unread--;
						client.folderList.folders[CYahooMailClient.spamIndex].info.unread++;
					}
					// An empty parsed id keeps the old message id.
					if (encodeId.length() > 0) {
						message.id = encodeId;
					}
					client.folderList.folders[CYahooMailClient.spamIndex]
					        .refresh();
					// currentIndex is saved and restored around showFolder().
					int realIndex = client.currentIndex;
					client.folderScreen
					        .showFolder(client.folderList);
					client.currentIndex = realIndex;
					// The message leaves the result list before going back, and the result screen
					// shows a singular notice.
					client.resultScreen.removeSelected();
					commandAction(backCommand, this);
					client.resultScreen
					        .showMessage(Strings
					                .plural(
					                        "KTextMarkSpamSuccessfully",
					                        "KTextMarkSpamSuccessfullyMultiple",
					                        1));
				} else {
					String encodeId = CYahooMailClient
					        .parseId(result);
					// n stays 0 unless the spam folder is updated, and it picks the singular or
					// plural notice text.
					int n = 0;
					index = client.currentIndex;
					summary.removeMessage(client.messageIndex);
					// The message leaves this folder's counts as it leaves its list.
					summary.uncount(message);
					// lastIndexOf('_') > 0 needs an underscore after the first character: "ab_3"
					// gives 2 and passes, "_x" gives 0 and fails, and the spam folder is then left
					// unchanged.
					if (encodeId.lastIndexOf('_') > 0) {
						n++;
						if (client.folderList.folders[CYahooMailClient.spamIndex].messages != null) {
							Message[] tmpMessages = new Message[client.folderList.folders[CYahooMailClient.spamIndex].messages.length + 1];
							System.arraycopy(
							        client.folderList.folders[CYahooMailClient.spamIndex].messages,
							        0,
							        tmpMessages,
							        1,
							        client.folderList.folders[CYahooMailClient.spamIndex].messages.length);
							message.flags.spam = true;
							message.flags.notSpam = false;
							tmpMessages[0] = message;
							client.folderList.folders[CYahooMailClient.spamIndex].messages = tmpMessages;
						} else {
							message.flags.spam = true;
							message.flags.notSpam = false;
						}
						client.folderList.folders[CYahooMailClient.spamIndex].info.total++;
						if (!message.flags.read) {
							client.folderList.folders[CYahooMailClient.spamIndex].info.unread++;
						}
						if (encodeId.length() > 0) {
							message.id = encodeId;
						}
						summary.refresh();
						client.folderList.folders[CYahooMailClient.spamIndex].refresh();
						client.folderScreen
						        .showFolder(client.folderList);
						// The saved current folder index is restored after showFolder().
						client.currentIndex = index;
					}
					int k = client.messageIndex;
					commandAction(backCommand, this);
					if (previousScreen instanceof InboxScreen) {
						client.inboxScreen
						        .showMessage(Strings
						                .plural(
						                        "KTextMarkSpamSuccessfully",
						                        "KTextMarkSpamSuccessfullyMultiple",
						                        n));
					} else {
						client.multiScreen
						        .showMessage(Strings
						                .plural(
						                        "KTextMarkSpamSuccessfully",
						                        "KTextMarkSpamSuccessfullyMultiple",
						                        n));
					}
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Mirror of case 16 for mark-not-spam: the message moves into the inbox folder in memory,
		// with its spam flag cleared and its not-spam flag set.
		case 17: {
			try {
				String encodeId;
				int index;
				if (previousScreen instanceof SearchResultScreen) {
					encodeId = CYahooMailClient
					        .parseId(result);
					index = client.currentIndex;
					summary.removeMessage(client.resultScreen.getFocusIndex());
					if (client.folderList.folders[CYahooMailClient.inboxIndex].messages != null) {
						// Same prepend as for spam: the old inbox entries shift to index 1 and the
						// message goes to 0.
						Message[] tmpMessages = new Message[client.folderList.folders[CYahooMailClient.inboxIndex].messages.length + 1];
						System.arraycopy(
						        client.folderList.folders[CYahooMailClient.inboxIndex].messages,
						        0,
						        tmpMessages,
						        1,
						        client.folderList.folders[CYahooMailClient.inboxIndex].messages.length);
						message.flags.spam = false;
						message.flags.notSpam = true;
						tmpMessages[0] = message;
						client.folderList.folders[CYahooMailClient.inboxIndex].messages = tmpMessages;
					} else {
						message.flags.spam = false;
						message.flags.notSpam = true;
					}
					client.folderList.folders[CYahooMailClient.inboxIndex].info.total++;
					summary.info.total--;
					if (!message.flags.read) {
						summary.info.unread--;
						client.folderList.folders[CYahooMailClient.inboxIndex].info.unread++;
					}
					if (encodeId.length() > 0) {
						message.id = encodeId;
					}
					client.folderList.folders[CYahooMailClient.inboxIndex]
					        .refresh();
					client.folderScreen
					        .showFolder(client.folderList);
					// The current folder index saved before showFolder() is put back.
					client.currentIndex = index;
					client.resultScreen.removeSelected();
					commandAction(backCommand, this);
					client.resultScreen
					        .showMessage(Strings
					                .get("KTextMarkNotSpamSuccessfully"));
				} else {
					encodeId = CYahooMailClient
					        .parseId(result);
					index = client.currentIndex;
					summary.removeMessage(client.messageIndex);
					// The message leaves this folder's counts as it leaves its list.
					summary.uncount(message);
					if (encodeId.lastIndexOf('_') > 0) {
						if (client.folderList.folders[CYahooMailClient.inboxIndex].messages != null) {
							Message[] tmpMessages = new Message[client.folderList.folders[CYahooMailClient.inboxIndex].messages.length + 1];
							System.arraycopy(
							        client.folderList.folders[CYahooMailClient.inboxIndex].messages,
							        0,
							        tmpMessages,
							        1,
							        client.folderList.folders[CYahooMailClient.inboxIndex].messages.length);
							message.flags.spam = false;
							message.flags.notSpam = true;
							tmpMessages[0] = message;
							client.folderList.folders[CYahooMailClient.inboxIndex].messages = tmpMessages;
						} else {
							message.flags.spam = false;
							message.flags.notSpam = true;
						}
						client.folderList.folders[CYahooMailClient.inboxIndex].info.total++;
						if (!message.flags.read) {
							client.folderList.folders[CYahooMailClient.inboxIndex].info.unread++;
						}
						if (encodeId.length() > 0) {
							message.id = encodeId;
						}
						summary.refresh();
						client.folderList.folders[CYahooMailClient.inboxIndex].refresh();
						client.folderScreen
						        .showFolder(client.folderList);
						client.currentIndex = index;
					}
					int k = client.messageIndex;
					commandAction(backCommand, this);
					if (previousScreen instanceof InboxScreen) {
						client.inboxScreen
						        .showMessage(Strings
						                .plural(
						                        "KTextMarkNotSpamSuccessfully",
						                        "KTextMarkNotSpamSuccessfullyMultiple",
						                        1));
					} else {
						client.multiScreen
						        .showMessage(Strings
						                .plural(
						                        "KTextMarkNotSpamSuccessfully",
						                        "KTextMarkNotSpamSuccessfullyMultiple",
						                        0));
					}
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Sets the flag locally. When the menu is in mode 1 the add and remove commands are
		// swapped in the live menu and in flagSlot; outside search results the message is also
		// saved.
		case 18: {
			try {
				this.message.flags.flagged = true;
				if ((super.softCommands != null)
				        && (super.softCommands.mode == 1)) {
					super.softCommands.remove(addFlagCommand);
					super.softCommands.add(removeFlagCommand);
					flagSlot.value = removeFlagCommand;
				}

				if (!(previousScreen instanceof SearchResultScreen)) {
					this.message.save();
				}

				this.showMessage(Strings.get("KTextFlagAdded"));
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		// Mirror of case 18: clears the flag and puts the add-flag command back.
		case 19: {
			try {
				this.message.flags.flagged = false;
				if ((super.softCommands != null)
				        && (super.softCommands.mode == 1)) {
					super.softCommands.remove(removeFlagCommand);
					super.softCommands.add(addFlagCommand);
					flagSlot.value = addFlagCommand;
				}

				if (!(previousScreen instanceof SearchResultScreen)) {
					this.message.save();
				}
				this.showMessage(Strings.get("KTextFlagRemoved"));
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		case 20: {
			try {
				// The cache is cleared and the message takes the id parsed from the reply before
				// the trash folder is updated.
				int deletedCount = 0;
				client.clearCache();
				message.id = CYahooMailClient
				        .parseId(result);
				// The message is added to the trash list only when the returned id has an
				// underscore after its first character and the trash list is loaded. deletedCount counts
				// it for the singular or plural deleted notice.
				if (message.id.lastIndexOf('_') > 0) {
					deletedCount++;
					if (client.folderList.folders[CYahooMailClient.trashIndex].messages != null) {
						Message[] tmpMessages = new Message[client.folderList.folders[CYahooMailClient.trashIndex].messages.length + 1];
						// The message goes to index 0 first; the copy then fills indexes 1
						// onwards, so no entry is overwritten.
						tmpMessages[0] = message;
						System.arraycopy(
						        client.folderList.folders[CYahooMailClient.trashIndex].messages,
						        0,
						        tmpMessages,
						        1,
						        client.folderList.folders[CYahooMailClient.trashIndex].messages.length);
						client.folderList.folders[CYahooMailClient.trashIndex].messages = tmpMessages;
					}
					if (!message.flags.read) {
						client.folderList.folders[CYahooMailClient.trashIndex].info.unread++;
					}
					// The trash total rises even when its list is not loaded, so the count stays
					// right for the next load.
					client.folderList.folders[CYahooMailClient.trashIndex].info.total++;
					client.folderList.folders[CYahooMailClient.trashIndex]
					        .refresh();
				}
				// After going back the notice goes to the screen the message came from;
				// deletedCount 0 or 1 picks the text.
				commandAction(backCommand, this);
				if (previousScreen instanceof SearchResultScreen) {
					client.resultScreen.removeSelected();
					client.resultScreen
					        .showMessage(Strings
					                .plural("KTextMessageDeleted",
					                        "KTextMessageDeletedMultiple",
					                        deletedCount));
				} else {
					if (previousScreen instanceof InboxScreen) {
						client.inboxScreen
						        .showMessage(Strings
						                .plural("KTextMessageDeleted",
						                        "KTextMessageDeletedMultiple",
						                        deletedCount));
					} else {
						client.multiScreen
						        .showMessage(Strings
						                .plural("KTextMessageDeleted",
						                        "KTextMessageDeletedMultiple",
						                        deletedCount));
					}
				}
			} catch (Exception e) {
				this.showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			break;
		}
		case 30:
			// Sends a follow-up mark request for the message, true here and false in case 31, with
			// this screen again receiving the reply.
			client.markMessage(summary.info.folder, this.message.id, true, this);
			return;
		case 31:
			client.markMessage(summary.info.folder, this.message.id, false, this);
			return;
		default:
			break;
		}
	}
}
