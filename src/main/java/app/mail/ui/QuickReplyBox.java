/*
 * A text box for writing a short reply to a message and sending it through the client. The
 * constructor prepares everything from the original message up front: the plain and reply-all
 * recipient lists, the cc list, a quoted body built from a header line and the best text part, and
 * a subject with the reply prefix. A reply command fixes the recipients, puts the typed text ahead
 * of the quoted body and sends, with this box as the response listener. onResponse then reads the
 * server status and routes captcha requests and errors to other screens. On success it marks the
 * original read and inserts a local copy of the sent message into the folder at index 1.
 */
package app.mail.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.CYahooMailClient;

public final class QuickReplyBox extends TextBox implements CommandListener, ResponseListener {
    /**
     * The label names the sender, by display name when there is one and by email otherwise.
     */
    private Command replyCommand;
    /**
     * Added to the box only when the original has any cc entries or more than one "to" address.
     */
    private Command replyAllCommand = new Command(Strings.get("KQuickReplyToAll"), Command.OK, 1);
    
    private Command cancelCommand = new Command(Strings.get("KCmdCancel"), Command.CANCEL, 9);
    private ContactEntry from;
    /**
     * The list actually sent. It stays null until a reply command picks the plain or the reply-all
     * list.
     */
    private ContactEntry[] recipients;
    private ContactEntry[] replyRecipients;
    private ContactEntry[] replyAllRecipients;
    /**
     * Starts as the original's cc list. A plain reply clears it, while a reply-all keeps it.
     */
    private ContactEntry[] cc;
    /**
     * Holds the quoted original. commandAction prepends the typed reply, and the same text becomes
     * the local copy's only part.
     */
    private String bodyText;
    private CYahooMailClient client;
    private Message originalMessage;
    private String subject;
    private MenuCanvas screen;
    private String messageUid;

    public QuickReplyBox(Message originalMessage, CYahooMailClient client, MenuCanvas screen) {
        // Box
        super(Strings.get("KCmdQuickReply"), "", 2048, TextField.ANY);
        this.originalMessage = originalMessage;

        // Quick Reply To....
        if (this.originalMessage.sender.name != null && this.originalMessage.sender.name.length() > 0) {
            replyCommand = new Command(Strings.format("KQuickReplyTo", new Object[]{this.originalMessage.sender.name}), Command.OK, 1);
        } else {
            replyCommand = new Command(Strings.format("KQuickReplyTo", new Object[]{this.originalMessage.sender.email}), Command.OK, 1);
        }

        // Add the commands
        this.addCommand(replyCommand);
        this.client = client;

        // Reply-all is offered only if someone besides the sender would receive it.
        if ((this.originalMessage.cc != null && this.originalMessage.cc.length>0) || this.originalMessage.to.length > 1) {
            this.addCommand(replyAllCommand);
        }
        this.addCommand(cancelCommand);

        // Add the command listener
        this.setCommandListener(this);

        // Store the uid
        this.messageUid = this.originalMessage.id;

        // Store the screen for later use
        this.screen = screen;

        // Prepare the from
        this.from = new ContactEntry(this.client.getEmail(), null);

        System.out.println("from: " +  this.originalMessage.sender.email);

        // Prepare the recipients
        this.replyRecipients = new ContactEntry[] { this.originalMessage.sender };
        // The plain reply goes only to the sender. Reply-all adds the original "to" addresses
        // minus the user's own.
        this.replyAllRecipients = buildReplyAllRecipients(this.originalMessage.to, this.client, this.originalMessage.sender);

        // Prepare the cc list
        this.cc = this.originalMessage.cc;

        // Prepare the body
        StringBuffer bodyText = new StringBuffer(this.originalMessage.preamble);

        // Write the date and the original sender
        if (this.originalMessage.sender.name != null && this.originalMessage.sender.name.length() > 0) {
            // The message date is kept in seconds and formatDate takes milliseconds, hence the
            // factor of 1000. Without a sender name, the email fills both the name slot and the
            // address slot.
            bodyText.append(Strings.format("KTextBody", new Object[]{CYahooMailClient.formatDate(this.originalMessage.date*1000L),this.originalMessage.sender.name, this.originalMessage.sender.email}));
        } else {
            bodyText.append(Strings.format("KTextBody", new Object[]{CYahooMailClient.formatDate(this.originalMessage.date*1000L),this.originalMessage.sender.email, this.originalMessage.sender.email}));
        }
                
        // find the best available content
        int textBody = -1;
        // Indices of the first plain part, the first HTML part and the first other part with text;
        // -1 means none was found.
        int htmlBody = -1;
        int otherBody = -1;
        // Parts whose content id is HEADER or TEXT, or that have no text, can only become the
        // fallback, and only when they do have text. Example: parts [HEADER with text, html,
        // plain] give other 0, html 1 and text 2, and the plain part wins.
        for(int i = 0; i < this.originalMessage.parts.length; i++) {
            // header, body and empty parts only count as other content
            if (this.originalMessage.parts[i].contentId.equals("HEADER") || this.originalMessage.parts[i].contentId.equals("TEXT") || this.originalMessage.parts[i].text == null) {
                if (this.originalMessage.parts[i].text != null && otherBody == -1) {
                    otherBody = i;
                }
            } else if (this.originalMessage.parts[i].subtype != null && this.originalMessage.parts[i].subtype.toLowerCase().compareTo("plain") == 0 && textBody == -1) {
                textBody = i;
            } else if (this.originalMessage.parts[i].subtype != null && this.originalMessage.parts[i].subtype.toLowerCase().compareTo("html") == 0 && htmlBody == -1) {
                htmlBody = i;
            } else if (this.originalMessage.parts[i].text != null && otherBody == -1) {
                otherBody = i;
            }
        }

        // add text, html, other
        if (textBody != -1) {
            bodyText.append(this.originalMessage.parts[textBody].text);
        } else if (htmlBody != -1) {
            bodyText.append(this.originalMessage.parts[htmlBody].text);
        } else if (otherBody != -1) {
            bodyText.append(this.originalMessage.parts[otherBody].text);
        }
        
        this.bodyText = bodyText.toString().trim();

        // Add subject
        this.subject = this.originalMessage.subject;
        // The prefix is added only when the subject does not already start with it, so replying to
        // a reply does not stack prefixes.
        if (this.subject.indexOf(Strings.get("KTextRe")) != 0) {
            this.subject = Strings.get("KTextRe") + this.subject;
        }
    }


    private static ContactEntry[] buildReplyAllRecipients(ContactEntry[] all, CYahooMailClient client, ContactEntry from) {
        Vector others = new Vector();
        // An account address without '@' is compared whole.
        int at = client.getEmail().indexOf('@');
        String myEmail =(at != -1)?client.getEmail().substring(0,at):client.getEmail();
        for(int i = 0; i < all.length; i++) {
            // split the address to user and domain
            at = all[i].email.indexOf('@');
            String user = all[i].email.substring(0, at);
            // Keeps the '@', so the domain test can search for "@yahoo." including it.
            String domain = all[i].email.substring(at);
            // skip the own yahoo address
            if (!user.equalsIgnoreCase(myEmail) || domain.indexOf("@yahoo.") == -1) {
                others.addElement(all[i]);
            }
        }

        // add the from as first item plus the remaining recipients
        ContactEntry[] r = new ContactEntry[others.size() + 1];
        r[0] = from;
        for(int i = 0; i < others.size(); i++) {
            r[i + 1] = (ContactEntry)others.elementAt(i);
        }
        return r;
    }

  /** Response listener **/
  public final void onResponse(Exception error, byte[] data, int code) {
    // Any transport error is shown on the calling screen and ends handling.
    if (error != null) {
      screen.showMessage("" + error.getMessage());
      return;
    }

    // Type for different requests
    switch(code) {
            // Code 5 carries a status from parseStatus: null means success. Otherwise the first
            // character marks a captcha request ('@') or a captcha error ('#'), and any other
            // first character is ignored.
            case 5:
                    String feedback = null;
                    try {
                            feedback = CYahooMailClient.parseStatus(data);

                            if (feedback != null) {
                                    // check for errors
                                    if (feedback.charAt(0) == '@') {
                                            // hand the rest over to the captcha handler
                                            this.client.captchaScreen.show(feedback.substring(1), this, this);
                                    } else if (feedback.charAt(0) == '#') {
                                            this.screen.showMessage(Strings.get("KTextCaptchaError") + feedback.substring(1));
                                    }
                            } else {
                                    // Everything is ok. delete from storage
                                    try {
                                            // The stored record is keyed by "att_" plus the uid's
                                            // last 20 characters, so a uid shorter than 20 makes
                                            // substring throw. The catch logs that, and the rest
                                            // of the success path still runs.
                                            if (DraftStore.exists("att_" + this.messageUid.substring(this.messageUid.length() - 20))) {
                                                    DraftStore.delete("att_" + this.messageUid.substring(this.messageUid.length() - 20));
                                            }
                                    } catch (Exception err) {
                                            Log.error("CQuickReply: deleteFromRMS", err);
                                    }
                                    
                                    // The new message's id is read from the same response data.
                                    String newId = CYahooMailClient.parseId(data);

                                    // refresh the cache of the original message
                                    // (a search result names its own folder, and no folder is open)
                                    LocalizedText folder = this.originalMessage.folder != null ? this.originalMessage.folder : this.client.currentFolder().info.folder;
                                    // Marks the original read, with this box passed as the
                                    // listener. The original's own folder is used when set,
                                    // otherwise the client's current folder.
                                    this.client.markRead(folder, this.messageUid, true, true, this);

                                    // Add the sent message to the store
                                    if (this.client.folderList.folders[1].messages != null) {
                                            // Add the message
                                            Message newMessage = new Message(newId, System.currentTimeMillis()/1000, this.subject);

                                            newMessage.sender = this.from;
                                            newMessage.to = this.recipients;
                                            newMessage.cc = this.cc;
                                            // The copy carries one text/plain part holding the
                                            // reply plus the quote, the same body that was sent.
                                            AttachmentItem[] parts = new AttachmentItem[1];
                                            parts[0] = new AttachmentItem();
                                            parts[0].partName = "1";
                                            parts[0].contentId = "1";
                                            parts[0].type = "text";
                                            parts[0].subtype = "plain";
                                            parts[0].text = this.bodyText;
                                            newMessage.parts = parts;

                                            newMessage.flags = new MessageFlags();
                                            newMessage.flags.read = true;

                                            // add the new message
                                            Message[] messages = new Message[this.client.folderList.folders[1].messages.length + 1];
                                            messages[0] = newMessage;
                                            System.arraycopy(this.client.folderList.folders[1].messages, 0, messages, 1, this.client.folderList.folders[1].messages.length);
                                            this.client.folderList.folders[1].messages = messages;


                                            // redisplay the folder when it is shown, keeping the focus
                                            if (this.client.currentIndex == 1 || this.client.inboxScreen.currentGroup != null
                                                    && this.client.folderList.folders[1].info.folder.name.equals(this.client.inboxScreen.currentGroup.info.folder.name)) {
                                                    int focus = this.client.inboxScreen.getFocusIndex();

                                                    this.client.inboxScreen.currentGroup = null;
                                                    this.client.inboxScreen.showMessages(this.client.folderList.folders[1]);

                                                    this.client.inboxScreen.setFocus(focus);
                                            }
                                    }

                                    // update the message counter for the folder
                                    this.client.folderList.folders[1].info.total++;
                                    
                                    // refresh the folders
                                    this.client.folderList.folders[1].refresh();
                            }
                    } catch (Exception err) {
                            // Any failure while handling the status is shown as a generic error.
                            err.printStackTrace();
                            this.screen.showMessage(Strings.format("KTextGenericError", new Object[] { err.getMessage() }));
                    }
                    break;
                    
            case 7:
                         // Code 7 marks the original answered, returns to the calling screen and
                         // reports the message as sent; it does not look at the data.
                         this.originalMessage.flags.answered = true;
                         
                            this.client.show(this.screen, true);
                    
                    this.screen.showMessage(Strings.get("KTextMessageSent"));
                    break;
    }
  }

	public final void commandAction(Command c, Displayable d) {
		if (c == replyCommand || c == replyAllCommand) {
				    // refuse an empty reply
				    if (this.getString().trim().length() == 0) {
				            // Whitespace-only text counts as empty and keeps the box open.
				            this.screen.showMessage(Strings.get("KQuickReplyEmpty"));
				            return;
				    }
				    
				    
				    // add the text in box to the text
					this.bodyText = this.getString().trim()+"\n\n"+this.bodyText;
				    // send message
				    this.client.showProgress(Strings.get("KTextSendingMessage"), this.screen);
				    // By now the typed text sits ahead of the quote, with a blank line between
				    // them. A plain reply sends to the sender alone and drops the cc list, while
				    // reply-all keeps it.
				    if (c == replyCommand){
				    	recipients = replyRecipients;
				    	cc = null;
				    	
				    }
				    else if (c == replyAllCommand){
				    	recipients = replyAllRecipients;
				    	
				    }
				    // No bcc list is given, and this box receives the response.
				    this.client.sendMessage(this.from, this.recipients, this.cc, null, this.subject, this.bodyText, this);
				    this.client.folderScreen.stopRefresh();
				    // The background check restarts only after the send request has been issued.
				    this.client.folderScreen.startRefresh(1000, true);
			  		
				
			} else if (c == cancelCommand) {
				// back to screen
				this.client.show(this.screen, false);
			}
		
	}
}
