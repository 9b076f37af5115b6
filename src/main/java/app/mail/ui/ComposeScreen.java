/*
 * Runs the compose form for one mail message, with To, optional Cc and Bcc, Subject, an
 * attachment-names row that shows only when attachments exist, a body, and send, save-as-draft and
 * save-locally actions. prepare or openDraft resets and fills the form before it is shown.
 * commandAction then checks the addresses and starts an asynchronous request through the client.
 * onResponse receives each reply by its code: it chains attachment uploads one at a time before
 * the message send, then updates the in-memory drafts or sent folder and returns to returnScreen.
 * currentFolder and currentMessage decide whether a save replaces an existing draft and which
 * message a reply updates. A record store named "att_" plus the last 20 characters of the message
 * id keeps a draft's attachment list between openings.
 */
package app.mail.ui;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * Acts as the form itself, as the listener for its own and its rows' commands, and as the callback
 * for every request it starts through the client.
 */
public final class ComposeScreen extends MenuCanvas implements CommandListener, ResponseListener {

    /**
     * The client that owns the screens, folder list and network calls; every send, save, upload
     * and screen change goes through it.
     */
    private CYahooMailClient client;

    /**
     * The recipient rows are public fields; the send and save code reads their text whether or not
     * the Cc and Bcc rows are currently shown.
     */
    public AddressField toField;
    public AddressField ccField;
    public AddressField bccField;

    private MailTextField subjectField;
    private MailTextField bodyField;
    private MailTextField attachmentsField;

    private CommandItem sendItem;
    private CommandItem saveItem;

    private Command sendCommand;
    private Command saveCommand;
    private Command saveLocalCommand;
    private Command backCommand;
    private Command addAddressCommand;
    private Command editToCommand;

    /**
     * Set by prepare from its reply argument; in the send-success branch of onResponse it chooses
     * between marking the answered message read and handling the message as a draft that was sent.
     */
    private boolean replyMode;
    /**
     * Screen shown again after a send, save, local save or discarded back; the success notices
     * cast it to MenuCanvas, so it must be one by then.
     */
    private Displayable returnScreen;

    /**
     * Folder of the message being edited or answered. prepare clears it when there is no current
     * message, and the save command compares it by identity with the server drafts folder.
     */
    private MailFolder currentFolder;
    /**
     * Message being edited or answered; its id supplies the attachment store key, and a save or
     * send may rewrite its id and fields in place.
     */
    private Message currentMessage;

    private Command confirmBackCommand;
    private Command cancelBackCommand;
    private Command confirmSendCommand;
    private Command cancelSendCommand;
    private Command addAttachmentCommand;

    private Command showCcBccCommand;
    private Command hideCcBccCommand;
    private Command addCcCommand;
    private Command editCcCommand;
    private Command addBccCommand;
    private Command editBccCommand;

    /**
     * Soft-command slot whose value is swapped between showCcBccCommand and hideCcBccCommand, so
     * one menu entry toggles the Cc and Bcc rows.
     */
    private CommandSlot ccToggleItem;
    /**
     * List node of the Subject row; refreshAttachmentNotice checks the node after it to tell
     * whether the attachments row is currently in the form.
     */
    private CommandSlot subjectSlot;

    /**
     * Created lazily by the first code path that needs it, and set to null again by prepare; the
     * head of its items list may hold its emptyItem placeholder instead of a real attachment.
     */
    private AttachmentList attachmentList;

    /**
     * Screen name written to the event log when the screen is selected.
     */
    public String mode;

    /**
     * Snapshot of the attachment list taken when a send, save or local save starts; uploads fill
     * in partName on these same objects, and saveAttachmentStore and buildMessage read them
     * afterwards.
     */
    private Vector attachmentInfos;
    /**
     * Position in attachmentInfos of the upload currently in flight; reset to 0 before the first
     * upload and advanced by each upload reply.
     */
    private int attachmentIndex;
    /**
     * Last attachment passed to addAttachment; prepare clears it.
     */
    private AttachmentItem pendingAttachment;

    public ComposeScreen(final CYahooMailClient midlet) {
        super(Strings.get("KTextCompose"));
        client = midlet;

        replyMode = false;
        returnScreen = null;

        attachmentInfos = new Vector();
        attachmentIndex = 0;

        // Picks the longest of the five row labels as the sample text for every labelled row, so
        // they all get the same sample; on a tie in length the earlier label is kept.
        String measureTxt = Strings.get("KTextTo");
        if (Strings.get("KTextCC").length() > measureTxt.length()) {
            measureTxt = Strings.get("KTextCC");
        }
        if (Strings.get("KTextBCC").length() > measureTxt.length()) {
            measureTxt = Strings.get("KTextBCC");
        }
        if (Strings.get("KTextSubject").length() > measureTxt.length()) {
            measureTxt = Strings.get("KTextSubject");
        }
        if (Strings.get("KTextAttachment").length() > measureTxt.length()) {
            measureTxt = Strings.get("KTextAttachment");
        }

        // The To row is built before the commands it uses; they are attached again once they
        // exist.
        toField = new AddressField(Strings.get("KTextTo"), "");
        toField.resizable = false;
        toField.setSample(measureTxt);
        toField.addCommand(addAddressCommand);
        toField.addCommand(editToCommand);
        toField.setCommandListener(this);

        // The Cc and Bcc rows get their own command objects, so commandAction can tell which row's
        // add or edit was chosen by identity alone.
        addCcCommand = new Command(Strings.get("KCmdAddAddressBook"), Command.SCREEN, 1);
        editCcCommand = new Command(Strings.get("KCmdEdit"), Command.SCREEN, 1);
        addBccCommand = new Command(Strings.get("KCmdAddAddressBook"), Command.SCREEN, 1);
        editBccCommand = new Command(Strings.get("KCmdEdit"), Command.SCREEN, 1);

        ccField = new AddressField(Strings.get("KTextCC"), "");
        ccField.setListener(this);
        ccField.resizable = false;
        ccField.setSample(measureTxt);
        ccField.addCommand(addCcCommand);
        ccField.addCommand(editCcCommand);
        ccField.setCommandListener(this);

        bccField = new AddressField(Strings.get("KTextBCC"), "");
        bccField.setListener(this);
        bccField.resizable = false;
        bccField.setSample(measureTxt);
        bccField.addCommand(addBccCommand);
        bccField.addCommand(editBccCommand);
        bccField.setCommandListener(this);

        subjectField = new MailTextField(Strings.get("KTextSubject"), "", 200, (byte) 1);
        subjectField.resizable = false;
        subjectField.setSample(measureTxt);

        // The attachments row is built here but not appended; refreshAttachmentNotice inserts it
        // only when there is at least one real attachment.
        attachmentsField = new MailTextField(Strings.get("KTextAttachment"), "", 200, (byte) 5);
        attachmentsField.resizable = false;
        attachmentsField.setListener(this);
        attachmentsField.setSample(measureTxt);

        // The body row has no label, so it is not given the sample text.
        bodyField = new MailTextField("", "", 2048, (byte) 6);

        setCommandListener(this);

        showCcBccCommand = new Command(Strings.get("KCmdAddCCBCC"), Command.SCREEN, 1);
        hideCcBccCommand = new Command(Strings.get("KCmdHideCCBCC"), Command.SCREEN, 1);

        addAttachmentCommand = new Command(Strings.get("KCmdAddAttachment"), Command.SCREEN, 1);

        sendCommand = new Command(Strings.get("KCmdSend"), Command.SCREEN, 1);
        saveCommand = new Command(Strings.get("KCmdSave"), Command.SCREEN, 1);
        saveLocalCommand = new Command(Strings.get("KCmdSaveLocal"), Command.SCREEN, 1);
        backCommand = new Command(Strings.get("KCmdBack"), Command.EXIT, 1);
        addAddressCommand = new Command(Strings.get("KCmdAddAddressBook"), Command.SCREEN, 1);
        editToCommand = new Command(Strings.get("KCmdEdit"), Command.SCREEN, 1);
        confirmBackCommand = new Command(Strings.get("KCmdYes"), Command.SCREEN, 2);
        cancelBackCommand = new Command(Strings.get("KCmdNo"), Command.EXIT, 2);
        confirmSendCommand = new Command(Strings.get("KCmdYes"), Command.SCREEN, 2);
        cancelSendCommand = new Command(Strings.get("KCmdNo"), Command.EXIT, 2);

        // Adds send and save as rows at the bottom of the form as well, using the same command
        // objects as the menu, so both paths reach the same branch of commandAction.
        sendItem = new CommandItem(sendCommand, this);
        saveItem = new CommandItem(saveCommand, this);

        // addAttachmentCommand is added here so that the last soft-command slot exists and can be
        // captured as the Cc/Bcc toggle on the next line.
        addCommand(addAttachmentCommand);

        // The toggle slot holds either the show or the hide Cc/Bcc command, and prepare and
        // the two toggle commands swap it.
        ccToggleItem = softCommands.last;

        addCommand(addAttachmentCommand);
        addCommand(sendCommand);
        addCommand(saveCommand);
        addCommand(saveLocalCommand);
        addCommand(backCommand);

        // Attaches the To row's add and edit commands now that addAddressCommand and editToCommand
        // have been created.
        toField.addCommand(addAddressCommand);
        toField.addCommand(editToCommand);
        toField.setCommandListener(this);

        // The starting row order is To, Subject, Body, Send, Save; Cc and Bcc are later inserted
        // at positions 1 and 2, and the attachments row right after Subject.
        appendItem(toField);
        appendItem(subjectField);

        // Taken immediately after the Subject row is appended, so items.last is still the Subject
        // node.
        subjectSlot = items.last;

        appendItem(bodyField);
        appendItem(sendItem);
        appendItem(saveItem);
    }

    /**
     * Moves the caret to the start so a long quoted body opens at its top line.
     */
    public final void setBody(final String txt) {
        bodyField.setText(txt);
        bodyField.caretPosition = 0;
    }

    /**
     * Resets the form for a new message. It must run before the screen is shown, because it clears
     * the attachment state, the Cc, Bcc and attachments rows, and the draft identity left over
     * from the previous compose.
     */
    public final void prepare(final String to, final String cc, final String bcc, final String subject, final boolean reply, final Displayable returnTo) {
        pendingAttachment = null;
        attachmentInfos.removeAllElements();

        // Takes the client's open folder and message as the draft or answered message; openDraft
        // and setMessage can override them afterwards.
        currentFolder = client.currentFolder();
        currentMessage = client.currentMessage();
        // A new message that answers no message belongs to no folder, so it replaces no draft.
        if (currentMessage == null) {
            currentFolder = null;
        }

        returnScreen = returnTo;
        replyMode = reply;
        bodyField.setText("");
        toField.setText(to);
        ccField.setText("");
        bccField.setText("");
        subjectField.setText(subject);
        attachmentList = null;
        attachmentsField.setText("");

        // Removes the optional rows first, so the inserts at positions 1 and 2 below land directly
        // after To, whatever the previous compose left in the form.
        items.remove(ccField);
        items.remove(bccField);
        items.remove(attachmentsField);

        if (cc != null && cc.length() != 0 || bcc != null && bcc.length() != 0) {
            ccToggleItem.value = hideCcBccCommand;

            ccField.setText(cc);
            bccField.setText(bcc);

            insertItem(1, ccField);
            insertItem(2, bccField);
        } else {
            ccToggleItem.value = showCcBccCommand;
        }

        // Focus starts on the To row, at index 0.
        setFocus(0);
    }

    /**
     * Opens an existing draft, so a later save can replace it on the server. The message id must
     * be at least 20 characters long, because the store key uses its last 20.
     */
    public final void openDraft(final MailFolder folder, final Message message, final String to, final String cc, final String bcc,
            final String subject, final Displayable returnTo) {
        // prepare sets the folder and message from the client, so they are overwritten here
        // only after it returns.
        prepare(to, cc, bcc, subject, false, returnTo);

        currentFolder = folder;
        currentMessage = message;

        // The draft's own attachment parts are listed first; entries from the local store follow
        // them.
        loadAttachments(currentMessage);

        // The store exists only after an earlier draft save that had attachments; without it only
        // the message's own parts are listed.
        if (DraftStore.exists("att_" + currentMessage.id.substring(currentMessage.id.length() - 20))) {
            DraftStore store = null;
            DataInputStream reader = null;

            if (attachmentList == null) {
                attachmentList = new AttachmentList(client);
                attachmentList.setListener(this);
            }

            try {
                store = DraftStore.open("att_" + currentMessage.id.substring(currentMessage.id.length() - 20), false);

                reader = store.openReader();
                AttachmentItem item;
                String entry;
                // entries are read until readUTF fails at the end of the stored list
                while (true) {
                    entry = reader.readUTF();
                    item = new AttachmentItem();
                    
                    if (entry.indexOf("message://") == 0) {
                        item.partName = entry;
                        item.fileName = entry;
                    } else {
                        item.contentId = "";
                        // For an entry "/pics/a.JPG" the file name is "a.JPG", everything after
                        // the last '/'.
                        item.fileName = entry.substring(entry.lastIndexOf('/') + 1);
                        item.filePath = entry;

                        // Only the last three characters decide the type, lowercased: "a.JPG"
                        // gives "jpg", stored as image/jpeg; "gif" and "png" keep their own names;
                        // "txt" gives text/plain; anything else is application/octet-stream.
                        String ext = entry.substring(entry.length() - 3).toLowerCase();

                        if (ext.compareTo("txt") == 0) {
                            item.type = "text";
                            item.subtype = "plain";
                        } else if (ext.compareTo("jpg") == 0 || ext.compareTo("gif") == 0 || ext.compareTo("png") == 0) {
                            item.type = "image";

                            if (ext.compareTo("jpg") == 0) {
                                ext = "jpeg";
                            }

                            item.subtype = ext;
                        } else {
                            item.type = "application";
                            item.subtype = "octet-stream";
                        }
                    }
                    
                    attachmentList.add(item);
                }
            } catch (Exception e) {
            } finally {
                try {
                    // If opening the store failed, reader and store are still null, and the
                    // NullPointerException each close throws is swallowed by its own catch.
                    reader.close();
                } catch (Exception e2) {
                }
                try {
                    store.close();
                } catch (Exception e2) {
                }
            }

            // Runs even when no entry could be read; attachmentList then holds only what
            // loadAttachments added.
            refreshAttachmentNotice();
        }

        setFocus(0);
    }

    /**
     * Logs a screen-view event carrying mode and "1" or "0" for whether the client is logged in.
     */
    public final void onSelect() {
        EventLog el = new EventLog();
        el.put("screen", mode);
        el.put("_li", CYahooMailClient.instance.loggedIn ? "1" : "0");
        CYahooMailClient.eventLog.log(954010465, el);
    }

    /**
     * The message being edited, which a send or a save replaces.
     */
    public final void setMessage(final Message message) {
        currentMessage = message;
    }

    /**
     * The message a reply answers and its folder, where they are not the client's open ones (a
     * search result).
     */
    public final void setMessage(final MailFolder folder, final Message message) {
        currentFolder = folder;
        currentMessage = message;
    }

    /**
     * Adds to the attachment list each part of the message that has a non-empty file name and a
     * disposition equal to "attachment", compared case-insensitively, so "Attachment" matches and
     * "inline" does not. Nothing happens when parts is null.
     */
    public final void loadAttachments(final Message message) {
        if (message.parts != null) {
            boolean modified = false;

            for (int i = 0; i < message.parts.length; ++i) {
                if (message.parts[i].fileName != null && message.parts[i].fileName.length() > 0
                        && message.parts[i].disposition != null
                        && message.parts[i].disposition.toLowerCase().compareTo("attachment") == 0) {
                    if (attachmentList == null) {
                        attachmentList = new AttachmentList(client);
                        attachmentList.setListener(this);
                    }
                    attachmentList.add(message.parts[i]);

                    modified = true;
                }
            }

            // The attachments row is refreshed only when something was added, which keeps
            // refreshAttachmentNotice from reading a null attachmentList.
            if (modified) {
                refreshAttachmentNotice();
            }
        }
    }

    /**
     * Appends one attachment, creating the list on first use, and shows the updated names row.
     */
    public final void addAttachment(final AttachmentItem item) {
        pendingAttachment = item;

        if (attachmentList == null) {
            attachmentList = new AttachmentList(client);
            attachmentList.setListener(this);
        }

        attachmentList.add(pendingAttachment);

        refreshAttachmentNotice();
    }

    /**
     * Whenever focus moves to the body row, the caret goes back to its start.
     */
    public final void onFocusChanged() {
        if (getFocusedItem() == bodyField) {
            bodyField.caretPosition = 0;
        }
    }

    /**
     * Removes the attachment store of the current message, keyed on the last 20 characters of its
     * current id; nothing happens without a current message.
     */
    private void deleteAttachmentStore() {
        if (currentMessage != null) {
            if (DraftStore.exists("att_" + currentMessage.id.substring(currentMessage.id.length() - 20))) {
                DraftStore.delete("att_" + currentMessage.id.substring(currentMessage.id.length() - 20));
            }
        }
    }

    /**
     * Rewrites the current message's attachment store from the attachmentInfos snapshot, in list
     * order. The old store is deleted first, so entries replace rather than add to it. With no
     * current message or an empty snapshot the earlier store is left as it was.
     */
    private void saveAttachmentStore() {
        if (currentMessage != null && attachmentInfos != null && attachmentInfos.size() > 0) {
            deleteAttachmentStore();

            DraftStore store = null;
            StoreWriter writer = null;
            try {
                store = DraftStore.open("att_" + currentMessage.id.substring(currentMessage.id.length() - 20), true);

                writer = store.openWriter();
                AttachmentItem item;

                for (int i = 0; i < attachmentInfos.size(); ++i) {
                    item = (AttachmentItem) attachmentInfos.elementAt(i);
                    // Uploaded or server attachments are stored by part name; local files that
                    // were never uploaded are stored by path.
                    if (item.partName != null) {
                        writer.writeUTF(item.partName);
                    } else {
                        writer.writeUTF(item.filePath);
                    }
                }

                writer.flush();
            } catch (Exception e) {
            } finally {
                try {
                    writer.close();
                } catch (Exception e2) {
                }
                try {
                    store.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * The client may refuse a command, for example while another request is running; nothing in
     * this screen runs then.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (!client.acceptCommand(command, this)) {
            return;
        }

        int i;
        int validity;

        // Send: checks the addresses, asks for confirmation when the subject is empty, then
        // uploads the attachments or sends directly.
        if (command == sendCommand) {
            ClickEvent ce = new ClickEvent();
            ce.put("click", "Send Message");
            CYahooMailClient.eventLog.log(954009867, ce);

            validity = 0;

            if (toField.getText().length() > 0 && toField.getText().indexOf('@') >= 0
                    && toField.getText().indexOf('@') < toField.getText().lastIndexOf('.')) {
                if (ccField.getText().length() > 0) {
                    if (ccField.getText().indexOf('@') >= 0 && ccField.getText().indexOf('@') < ccField.getText().lastIndexOf('.')) {
                        if (bccField.getText().length() > 0) {
                            if (bccField.getText().indexOf('@') >= 0 && bccField.getText().indexOf('@') < bccField.getText().lastIndexOf('.')) {
                                validity = 1;
                            }
                        } else {
                            validity = 1;
                        }
                    }
                } else {
                    if (bccField.getText().length() > 0) {
                        if (bccField.getText().indexOf('@') >= 0 && bccField.getText().indexOf('@') < bccField.getText().lastIndexOf('.')) {
                            validity = 1;
                        }
                    } else {
                        validity = 1;
                    }
                }
            }

            if (validity != 0) {
                // An empty subject opens a yes/no dialog; its yes goes to the confirmSendCommand
                // branch, which sends without checking the addresses again.
                if (subjectField.getText().length() == 0) {
                    MenuCanvas dialog = showMessage(Strings.get("KTextNoSubjectNotice"), confirmSendCommand, cancelSendCommand);
                    dialog.setCommandListener(this);
                } else {
                    try {
                        client.showProgress(Strings.get("KTextSendingMessage"), this);

                        // An empty attachment list still holds one placeholder, emptyItem, at its
                        // head. That is why the head is checked as well as the count. Attachments
                        // are uploaded one at a time: this sends the first one, and onResponse
                        // sends each following one before the message itself is sent.
                        if (attachmentList != null && attachmentList.items.size > 0 && attachmentList.items.head.value != attachmentList.emptyItem) {
                            CommandSlot slot = attachmentList.items.head;
                            AttachmentItem item;

                            // The snapshot and index are rebuilt on every send, so a retried send
                            // starts uploading from the first attachment again.
                            attachmentIndex = 0;
                            attachmentInfos.removeAllElements();

                            while (slot != null) {
                                item = (AttachmentItem) slot.value;

                                attachmentInfos.addElement(item);

                                slot = slot.next;
                            }

                            // Only the first upload starts here; onResponse starts each later one,
                            // and it sends the message with the uploaded parts after the last
                            // reply.
                            item = (AttachmentItem) attachmentInfos.elementAt(attachmentIndex);
                            client.uploadAttachment(item, this);
                        } else {
                            String[] addresses;

                            addresses = StringUtil.split(MailFolder.replace(toField.getText(), ";", ","), ",");
                            ContactEntry[] names = new ContactEntry[addresses.length];
                            for (i = 0; i < addresses.length; ++i) {
                                names[i] = new ContactEntry(addresses[i].trim(), null);
                            }

                            ContactEntry[] cc = null;
                            if (ccField.getText().length() > 0) {
                                addresses = StringUtil.split(MailFolder.replace(ccField.getText(), ";", ","), ",");

                                cc = new ContactEntry[addresses.length];
                                for (i = 0; i < addresses.length; ++i) {
                                    cc[i] = new ContactEntry(addresses[i].trim(), null);
                                }
                            }

                            ContactEntry[] bcc = null;
                            if (bccField.getText().length() > 0) {
                                addresses = StringUtil.split(MailFolder.replace(bccField.getText(), ";", ","), ",");

                                bcc = new ContactEntry[addresses.length];
                                for (i = 0; i < addresses.length; ++i) {
                                    bcc[i] = new ContactEntry(addresses[i].trim(), null);
                                }
                            }

                            // The sender is always the account's own address; Cc and Bcc stay null
                            // when their rows are empty.
                            client.sendMessage(new ContactEntry(client.getEmail(), null), names, cc, bcc, subjectField.getText(),
                                    bodyField.getText(), this);
                        }

                        // Restarts the folder screen's refresh timer after the request has been
                        // started.
                        client.folderScreen.stopRefresh();
                        client.folderScreen.startRefresh(1000, true);
                    } catch (Exception ex) {
                        // Concatenating with "" shows the text "null" instead of throwing when the
                        // exception has no message.
                        showMessage(ex.getMessage() + "");
                    }
                }
            } else {
                showMessage(Strings.get("KTextMalformedTo"));
            }

            return;
        } else if (command == saveCommand) {
            ClickEvent ce = new ClickEvent();
            ce.put("click", "Save as Draft");
            CYahooMailClient.eventLog.log(954009867, ce);
            
            validity = 0;

            if (toField.getText().length() > 0 && toField.getText().indexOf('@') >= 0
                    && toField.getText().indexOf('@') < toField.getText().lastIndexOf('.')) {
                if (ccField.getText().length() > 0) {
                    if (ccField.getText().indexOf('@') >= 0 && ccField.getText().indexOf('@') < ccField.getText().lastIndexOf('.')) {
                        if (bccField.getText().length() > 0) {
                            if (bccField.getText().indexOf('@') >= 0 && bccField.getText().indexOf('@') < bccField.getText().lastIndexOf('.')) {
                                validity = 1;
                            }
                        } else {
                            validity = 1;
                        }
                    }
                } else {
                    if (bccField.getText().length() > 0) {
                        if (bccField.getText().indexOf('@') >= 0 && bccField.getText().indexOf('@') < bccField.getText().lastIndexOf('.')) {
                            validity = 1;
                        }
                    } else {
                        validity = 1;
                    }
                }
            }

            if (validity != 0) {
                try {
                    client.showProgress(Strings.get("KTextSavingMessage"), this);
                    
                    if (attachmentList != null && attachmentList.items.size > 0 && attachmentList.items.head.value != attachmentList.emptyItem) {
                        CommandSlot slot = attachmentList.items.head;
                        AttachmentItem item;
                        
                        // Only the snapshot is taken; the attachments are not part of the save
                        // request. onResponse writes the snapshot to the local store once the
                        // draft's new id is known.
                        attachmentInfos.removeAllElements();
                        
                        while (slot != null) {
                            item = (AttachmentItem) slot.value;
                            
                            attachmentInfos.addElement(item);
                            
                            slot = slot.next;
                        }
                    }
                    
                    String[] addresses;

                    addresses = StringUtil.split(MailFolder.replace(toField.getText(), ";", ","), ",");
                    ContactEntry[] names = new ContactEntry[addresses.length];
                    for (i = 0; i < addresses.length; ++i) {
                        names[i] = new ContactEntry(addresses[i].trim(), null);
                    }

                    ContactEntry[] cc = null;
                    if (ccField.getText().length() > 0) {
                        addresses = StringUtil.split(MailFolder.replace(ccField.getText(), ";", ","), ",");

                        cc = new ContactEntry[addresses.length];
                        for (i = 0; i < addresses.length; ++i) {
                            cc[i] = new ContactEntry(addresses[i].trim(), null);
                        }
                    }

                    ContactEntry[] bcc = null;
                    if (bccField.getText().length() > 0) {
                        addresses = StringUtil.split(MailFolder.replace(bccField.getText(), ";", ","), ",");

                        bcc = new ContactEntry[addresses.length];
                        for (i = 0; i < addresses.length; ++i) {
                            bcc[i] = new ContactEntry(addresses[i].trim(), null);
                        }
                    }

                    // The draft is replaced by id only when the form is editing a message whose
                    // folder is the very object at the server drafts index. A reply, a new message
                    // or a local draft passes null and creates a new draft.
                    if (currentFolder == null || client.folderList == null || currentMessage == null
                            || currentFolder != client.folderList.folders[CYahooMailClient.draftsIndex]) {
                        client.saveDraft(null, new ContactEntry(client.getEmail(), null), names, cc, bcc, subjectField.getText(), bodyField
                                .getText(), this);
                    } else {
                        client.saveDraft(currentMessage.id, new ContactEntry(client.getEmail(), null), names, cc, bcc, subjectField.getText(),
                                bodyField.getText(), this);
                    }
                } catch (Exception ex) {
                    showMessage(ex.getMessage() + "");
                }
            } else {
                showMessage(Strings.get("KTextMalformedTo"));
            }
        } else if (command == backCommand) {
            if (toField.getText().length() > 0 || subjectField.getText().length() > 0 || bodyField.getText().length() > 0
                    || attachmentsField.getText().length() > 0) {
                MenuCanvas dialog = showMessage(Strings.get("KTextBackConfirmation"), confirmBackCommand, cancelBackCommand);
                dialog.setCommandListener(this);
            } else {
                // A focused text row is left before switching screens.
                if (getFocusedItem() instanceof MailTextField) {
                    ((MailTextField) getFocusedItem()).traverseOut();
                }

                client.show(returnScreen, true);
            }
        } else if (command == addAddressCommand) {
            // The number passed to the address book is 0 from the To command, 1 from the Cc
            // command and 2 from the Bcc command.
            client.show(client.addressBook, true);
            client.addressBook.open(this, 0);
        } else if (command == addAttachmentCommand) {
            ClickEvent ce = new ClickEvent();
            ce.put("click", "Add attachment");
            CYahooMailClient.eventLog.log(954009867, ce);
            // The list is created on first use so the attachment screen has something to show and
            // report back to this screen.
            if (attachmentList == null) {
                attachmentList = new AttachmentList(client);
                attachmentList.setListener(this);
            }

            client.show(attachmentList, true);
        } else if (command == confirmBackCommand || command == confirmSendCommand) {
            if (command == confirmBackCommand) {
                // Yes on the back dialog saves the message as a draft through the normal save
                // path, including its address check and the client's acceptCommand gate.
                commandAction(saveCommand, displayable);
            } else {
                // Yes on the no-subject dialog repeats the send path without the address check and
                // without restarting the folder refresh.
                try {
                    client.showProgress(Strings.get("KTextSendingMessage"), this);
                    
                    if (attachmentList != null && attachmentList.items.size > 0 && attachmentList.items.head.value != attachmentList.emptyItem) {
                        CommandSlot slot = attachmentList.items.head;
                        AttachmentItem item;

                        attachmentIndex = 0;
                        attachmentInfos.removeAllElements();
                        
                        while (slot != null) {
                            item = (AttachmentItem) slot.value;
                            
                            attachmentInfos.addElement(item);
                            
                            slot = slot.next;
                        }
                        
                        item = (AttachmentItem) attachmentInfos.elementAt(attachmentIndex);
                        client.uploadAttachment(item, this);
                    } else {
                        String[] addresses;

                        addresses = StringUtil.split(MailFolder.replace(toField.getText(), ";", ","), ",");

                        ContactEntry[] names = new ContactEntry[addresses.length];
                        for (i = 0; i < addresses.length; ++i) {
                            names[i] = new ContactEntry(addresses[i].trim(), null);
                        }
                        
                        ContactEntry[] cc = null;
                        if (ccField.getText().length() > 0) {
                            addresses = StringUtil.split(MailFolder.replace(ccField.getText(), ";", ","), ",");
                            
                            cc = new ContactEntry[addresses.length];
                            for (i = 0; i < addresses.length; ++i) {
                                cc[i] = new ContactEntry(addresses[i].trim(), null);
                            }
                        }
                        
                        ContactEntry[] bcc = null;
                        if (bccField.getText().length() > 0) {
                            addresses = StringUtil.split(MailFolder.replace(bccField.getText(), ";", ","), ",");
                            
                            bcc = new ContactEntry[addresses.length];
                            for (i = 0; i < addresses.length; ++i) {
                                bcc[i] = new ContactEntry(addresses[i].trim(), null);
                            }
                        }

                        client.sendMessage(new ContactEntry(client.getEmail(), null), names, cc, bcc, subjectField.getText(), bodyField
                                .getText(), this);
                    }
                } catch (Exception ex) {
                    showMessage(ex.getMessage() + "");
                }
            }
        } else if (command == cancelBackCommand) {
            // No on the back dialog discards the message and leaves.
            client.show(returnScreen, true);
        } else if (command == cancelSendCommand) {
            // No on the no-subject dialog returns to the form with its contents kept.
            CYahooMailClient.setCurrent(this);
        } else if (command == editToCommand) {
            toField.edit();
        } else if (command == showCcBccCommand) {
            ClickEvent ce = new ClickEvent();
            ce.put("click", "Add CC/BCC");
            CYahooMailClient.eventLog.log(954009867, ce);
            ccToggleItem.value = hideCcBccCommand;

            insertItem(1, ccField);
            if (focusIndex > 0) {
                setFocus(focusIndex + 1);
            }
            insertItem(2, bccField);
            if (focusIndex > 0) {
                setFocus(focusIndex + 1);
            } else {
                scheduleRepaint();
            }
        } else if (command == hideCcBccCommand) {
            ClickEvent ce = new ClickEvent();
            ce.put("click", "Hide CC/BCC");
            CYahooMailClient.eventLog.log(954009867, ce);
            ccToggleItem.value = showCcBccCommand;

            removeItem(2);
            if (focusIndex > 0) {
                setFocus(focusIndex - 1);
            }
            removeItem(1);
            if (focusIndex > 0) {
                setFocus(focusIndex - 1);
            } else {
                scheduleRepaint();
            }
        } else if (command == addCcCommand) {
            client.show(client.addressBook, true);
            client.addressBook.open(this, 1);
        } else if (command == editCcCommand) {
            ccField.edit();
        } else if (command == addBccCommand) {
            client.show(client.addressBook, true);
            client.addressBook.open(this, 2);
        } else if (command == editBccCommand) {
            bccField.edit();
        } else if (command == saveLocalCommand) {
            ClickEvent ce = new ClickEvent();
            ce.put("click", "Save Locally");
            CYahooMailClient.eventLog.log(954009867, ce);
            
            boolean found = true;
            
            client.showProgress(Strings.get("KTextSavingMessage"), this);
            
            if (attachmentList != null && attachmentList.items.size > 0 && attachmentList.items.head.value != attachmentList.emptyItem) {
                CommandSlot slot = attachmentList.items.head;
                AttachmentItem item;

                attachmentIndex = 0;
                attachmentInfos.removeAllElements();

                while (slot != null) {
                    item = (AttachmentItem) slot.value;

                    attachmentInfos.addElement(item);

                    slot = slot.next;
                }
            }
            
            // Builds a local id from a fresh id: if newId gave "abcdefgh", the doubled
            // "abcdefgh_abcdefgh" loses its first five characters, giving "fgh_abcdefgh".
            String id = StringUtil.newId();
            id = id + '_' + id;
            id = id.substring(5);
            
            // The snapshot taken just above supplies the attachment parts after the body part.
            Message message = buildMessage(id);
            
            int draftIndex = CYahooMailClient.localDraftsIndex;
            // A new message is added to the folder; only an opened draft is written over.
            if (currentMessage == null) {
                draftIndex = -1;
            }
            
            // A value of -1 means no local drafts folder exists. One is created and inserted after
            // the first three folders, or after four when chatsIndex is set, and the other
            // folders shift up one place. localDraftsIndex is read again after rebuildFolders, but
            // draftIndex keeps the value from before.
            if (CYahooMailClient.localDraftsIndex == -1) {
                found = false;

                // The new folder entry is a local folder with no messages; its display text comes
                // from the KTextMobileDraft string.
                FolderEntry entry = new FolderEntry(new LocalizedText("@Mobile@Draft@", Strings.get("KTextMobileDraft"), Strings.get("KTextMobileDraft")), 0, 0, 0, true);
                MailFolder root = client.folderList;

                MailFolder child = new MailFolder(entry, null);
                child.info.local = true;

                // Example with six folders F0 to F5 and no chats folder: the result is F0, F1, F2,
                // the new folder, F3, F4, F5. This needs at least three folders, or four when
                // chatsIndex is set.
                MailFolder[] temp = new MailFolder[client.folderList.folders.length + 1];

                if (CYahooMailClient.chatsIndex < 0) {
                    System.arraycopy(client.folderList.folders, 0, temp, 0, 3);
                    temp[3] = child;
                    System.arraycopy(client.folderList.folders, 3, temp, 4, client.folderList.folders.length - 3);
                } else {
                    System.arraycopy(client.folderList.folders, 0, temp, 0, 4);
                    temp[4] = child;
                    System.arraycopy(client.folderList.folders, 4, temp, 5, client.folderList.folders.length - 4);
                }

                client.folderList.folders = temp;
                // localDraftsIndex is read again after this call, so the lines below address the
                // new folder.
                CYahooMailClient.rebuildFolders();
            }

            // A folder with no loaded message array gets a new one-message array, and its counts
            // go up by one.
            if (client.folderList.folders[CYahooMailClient.localDraftsIndex].messages == null) {
                client.folderList.folders[CYahooMailClient.localDraftsIndex].messages = new Message[1];
                client.folderList.folders[CYahooMailClient.localDraftsIndex].messages[0] = message;
                
                client.folderList.folders[CYahooMailClient.localDraftsIndex].info.unread++;
                client.folderList.folders[CYahooMailClient.localDraftsIndex].info.total++;
            } else {
                // The open message is overwritten only when the form holds an existing message and
                // the client's open folder is the local drafts folder; in every other case the new
                // message is put first in the array.
                if (draftIndex >= 0 && client.currentIndex == CYahooMailClient.localDraftsIndex) {
                    currentMessage.subject = message.subject;
                    currentMessage.sender = message.sender;
                    currentMessage.date = message.date;
                    currentMessage.to = message.to;
                    currentMessage.cc = message.cc;
                    currentMessage.bcc = message.bcc;
                    currentMessage.parts = message.parts;
                } else {
                    Message[] temp = new Message[client.folderList.folders[CYahooMailClient.localDraftsIndex].messages.length + 1];

                    temp[0] = message;

                    System.arraycopy(client.folderList.folders[CYahooMailClient.localDraftsIndex].messages, 0, temp, 1, client.folderList.folders[CYahooMailClient.localDraftsIndex].messages.length);

                    client.folderList.folders[CYahooMailClient.localDraftsIndex].messages = temp;

                    client.folderList.folders[CYahooMailClient.localDraftsIndex].info.unread++;
                    client.folderList.folders[CYahooMailClient.localDraftsIndex].info.total++;
                }
            }

            client.folderScreen.showFolder(client.folderList);
            
            // After a new folder is inserted the whole list is refreshed; otherwise only the
            // drafts folder is.
            if (!found) {
                client.folderList.refresh();
            } else {
                client.folderList.folders[CYahooMailClient.localDraftsIndex].refresh();
            }

            // When the message list on screen is the local drafts folder, matched by folder name,
            // it is rebuilt and the focus index it had is restored.
            if (client.inboxScreen.currentGroup != null && client.inboxScreen.currentGroup.info.folder.name.equals(client.folderList.folders[CYahooMailClient.localDraftsIndex].info.folder.name)) {
                int focusIndex = client.inboxScreen.getFocusIndex();
                client.inboxScreen.currentGroup = null;
                client.inboxScreen.showMessages(client.folderList.folders[CYahooMailClient.localDraftsIndex]);
                client.inboxScreen.setFocus(focusIndex);
            }
            
            // Returns first, then shows the notice on the screen that has just been shown.
            client.show(returnScreen, true);
            ((MenuCanvas) returnScreen).showMessage(Strings.get("KTextMessageSaved"));
            
            return;
        }
    }

    /**
     * Shows the attachment file names joined by commas and adds the attachments row when it is
     * missing. attachmentList must not be null. Example: a.txt and b.jpg build ", a.txt, b.jpg",
     * and dropping the first two characters gives "a.txt, b.jpg".
     */
    public final void refreshAttachmentNotice() {
        if (attachmentList.items.size > 0 && attachmentList.items.head.value != attachmentList.emptyItem) {
            String attachments = "";
            AttachmentItem item;
            CommandSlot slot = attachmentList.items.head;

            while (slot != null) {
                item = (AttachmentItem) slot.value;
                attachments = attachments + ", " + item.fileName;

                slot = slot.next;
            }
            attachments = attachments.substring(2);

            attachmentsField.setText(attachments);

            ContentItem row;
            row = getItem(1);
            // With Cc at row 1 the rows are To, Cc, Bcc, Subject, so the attachments row goes at
            // 4; without Cc it goes at 2, right after Subject.
            if (row instanceof AddressField && (AddressField) row == ccField) {
                row = getItem(4);

                if (!(row instanceof MailTextField) || (MailTextField) row != attachmentsField) {
                    insertItem(4, attachmentsField);

                    // Focus beyond the top row moves down with the inserted row, so the same row
                    // stays focused.
                    if (focusIndex > 0) {
                        ++focusIndex;
                        setFocus(focusIndex);
                    }
                }
            } else {
                row = getItem(2);

                if (!(row instanceof MailTextField) || (MailTextField) row != attachmentsField) {
                    insertItem(2, attachmentsField);

                    if (focusIndex > 0) {
                        ++focusIndex;
                        setFocus(focusIndex);
                    }
                }
            }

            scheduleRepaint();
        } else if ((MailTextField) subjectSlot.next.value == attachmentsField) {
            items.remove(attachmentsField);
        }
    }

    /**
     * Builds an in-memory copy of the message for a folder list: the time is in seconds,
     * recipients get "" as their second value, part 0 is the body as text/plain with part name and
     * content id "1", and the attachmentInfos snapshot follows in order. Two attachments therefore
     * give three parts.
     */
    private Message buildMessage(String id) {
        Message message = new Message(id, System.currentTimeMillis() / 1000, subjectField.getText());
            
        message.sender = new ContactEntry(client.getEmail(), null);

        String[] addresses;

        addresses = StringUtil.split(MailFolder.replace(toField.getText(), ";", ","), ",");

        ContactEntry[] names = new ContactEntry[addresses.length];
        for (int i = 0; i < addresses.length; ++i) {
            names[i] = new ContactEntry(addresses[i].trim(), "");
        }
        
        message.to = names;

        ContactEntry[] cc = null;
        if (ccField.getText().length() > 0) {
            addresses = StringUtil.split(MailFolder.replace(ccField.getText(), ";", ","), ",");

            cc = new ContactEntry[addresses.length];
            for (int i = 0; i < addresses.length; ++i) {
                cc[i] = new ContactEntry(addresses[i].trim(), "");
            }
            
            message.cc = cc;
        }

        ContactEntry[] bcc = null;
        if (bccField.getText().length() > 0) {
            addresses = StringUtil.split(MailFolder.replace(bccField.getText(), ";", ","), ",");

            bcc = new ContactEntry[addresses.length];
            for (int i = 0; i < addresses.length; ++i) {
                bcc[i] = new ContactEntry(addresses[i].trim(), "");
            }
            
            message.bcc = bcc;
        } 
    
        AttachmentItem[] items = new AttachmentItem[1 + attachmentInfos.size()];
        
        AttachmentItem body = new AttachmentItem();
        body.partName = "1";

        body.contentId = "1";
        body.type = "text";
        body.subtype = "plain";
        body.text = bodyField.getText();
        items[0] = body;
        
        for (int i = 0; i < attachmentInfos.size(); ++i) {
            items[i + 1] = (AttachmentItem) attachmentInfos.elementAt(i);
        }
        
        message.parts = items;
        message.flags = new MessageFlags();
        
        return message;
    }

    /**
     * Handles every asynchronous reply. On an error only its message is shown, and the form and
     * the upload state stay as they are.
     */
    public final void onResponse(Exception error, byte[] response, int code) {
        if (error != null) {
            showMessage(error.getMessage()+"");
            return;
        }

        // Taken before any case runs, because the save case can replace currentMessage with a
        // newly built message.
        MailFolder originalFolder = currentFolder;
        Message originalMessage = currentMessage;

        String newUid;

        switch (code) {
        case 13:
            try {
                String text = new String(response);
                XmlParser parser = new XmlParser(text);
                // The reply to an upload is XML, and the id attribute of its root element becomes
                // the part name of the attachment just uploaded.
                XmlNode rsp = parser.parse(0);

                ((AttachmentItem) attachmentInfos.elementAt(attachmentIndex)).partName = rsp.attribute("id");

                // Example with three attachments: replies for indices 0 and 1 start the next
                // upload, and the reply for index 2 brings the index to 3, equal to the size, so
                // the message is sent. The parts passed here leave out the body, which goes as
                // separate text.
                attachmentIndex++;
                if (attachmentIndex < attachmentInfos.size()) {
                    AttachmentItem item = (AttachmentItem) attachmentInfos.elementAt(attachmentIndex);
                    client.uploadAttachment(item, this);
                } else {
                    String[] addresses;

                    addresses = StringUtil.split(MailFolder.replace(toField.getText(), ";", ","), ",");
                    ContactEntry[] names = new ContactEntry[addresses.length];
                    for (int i = 0; i < addresses.length; ++i) {
                        names[i] = new ContactEntry(addresses[i].trim(), null);
                    }

                    AttachmentItem[] items = new AttachmentItem[attachmentInfos.size()];
                    for (int i = 0; i < attachmentInfos.size(); ++i) {
                        items[i] = (AttachmentItem) attachmentInfos.elementAt(i);
                    }

                    ContactEntry[] cc = null;
                    if (ccField.getText().length() > 0) {
                        addresses = StringUtil.split(MailFolder.replace(ccField.getText(), ";", ","), ",");

                        cc = new ContactEntry[addresses.length];
                        for (int i = 0; i < addresses.length; ++i) {
                            cc[i] = new ContactEntry(addresses[i].trim(), null);
                        }
                    }

                    ContactEntry[] bcc = null;
                    if (bccField.getText().length() > 0) {
                        addresses = StringUtil.split(MailFolder.replace(bccField.getText(), ";", ","), ",");

                        bcc = new ContactEntry[addresses.length];
                        for (int i = 0; i < addresses.length; ++i) {
                            bcc[i] = new ContactEntry(addresses[i].trim(), null);
                        }
                    }

                    client.sendMessage(new ContactEntry(client.getEmail(), null), names, cc, bcc, subjectField.getText(), bodyField
                            .getText(), items, this);
                }
            } catch (Exception ex) {
                // A parse or send failure stops the chain; the next send rebuilds the snapshot and
                // uploads from the start.
                showMessage(Strings.format("KTextGenericError", new Object[] { ex.getMessage() }));
            }

            break;
        case 1:
            // The client is asked to resume, with this screen passed both as the screen and as the
            // listener.
            client.resume(this, this);
            break;
        // The reply carries the new id the server gave the saved draft.
        case 22:
            try {
                newUid = CYahooMailClient.decodeText(response);

                // Updates the draft in place when the form was editing a message of the server
                // drafts folder, matched by identity.
                if (originalFolder != null && originalMessage != null
                        && originalFolder == client.folderList.folders[CYahooMailClient.draftsIndex]) {
                    if (originalMessage != null) {
                        originalMessage.id = newUid;
                        originalMessage.subject = subjectField.getText();

                        String[] addresses;

                        addresses = StringUtil.split(MailFolder.replace(toField.getText(), ";", ","), ",");
                        ContactEntry[] names = new ContactEntry[addresses.length];
                        for (int i = 0; i < addresses.length; ++i) {
                            names[i] = new ContactEntry(addresses[i].trim(), "");
                        }
                        originalMessage.to = names;

                        if (ccField.getText().length() > 0) {
                            addresses = StringUtil.split(MailFolder.replace(ccField.getText(), ";", ","), ",");

                            ContactEntry[] cc = new ContactEntry[addresses.length];
                            for (int i = 0; i < addresses.length; ++i) {
                                cc[i] = new ContactEntry(addresses[i].trim(), "");
                            }
                            originalMessage.cc = cc;
                        }

                        if (bccField.getText().length() > 0) {
                            addresses = StringUtil.split(MailFolder.replace(bccField.getText(), ";", ","), ",");

                            ContactEntry[] bcc = new ContactEntry[addresses.length];
                            for (int i = 0; i < addresses.length; ++i) {
                                bcc[i] = new ContactEntry(addresses[i].trim(), "");
                            }
                            originalMessage.bcc = bcc;
                        }

                        // The updated draft keeps only the body as its parts; its attachment list
                        // lives in the local store written below.
                        AttachmentItem[] items = new AttachmentItem[1];

                        AttachmentItem body = new AttachmentItem();
                        items[0] = body;

                        body.partName = "1";
                        body.contentId = "1";
                        body.type = "text";
                        body.subtype = "plain";
                        body.text = bodyField.getText();

                        originalMessage.parts = items;
                        originalMessage.flags = new MessageFlags();

                        originalMessage.flags.draft = true;

                        // The unread count goes up even though the message already belongs to the
                        // folder.
                        client.folderList.folders[CYahooMailClient.draftsIndex].info.unread++;
                        if (client.inboxScreen.currentGroup == originalFolder) {
                            client.inboxScreen.currentGroup = null;
                            client.inboxScreen.showMessages(originalFolder);
                        }
                    }
                } else {
                    // Any other save creates a new draft entry; it becomes currentMessage, so a
                    // second save from the same form replaces it.
                    Message message = buildMessage(newUid);
                    currentMessage = message;
                    
                    // The new entry is added to the front only when the drafts messages are
                    // loaded; the counts are raised either way.
                    if (client.folderList.folders[CYahooMailClient.draftsIndex].messages != null) {
                        message.flags.draft = true;

                        Message[] temp = new Message[client.folderList.folders[CYahooMailClient.draftsIndex].messages.length + 1];

                        temp[0] = message;

                        System.arraycopy(client.folderList.folders[CYahooMailClient.draftsIndex].messages, 0, temp, 1, client.folderList.folders[CYahooMailClient.draftsIndex].messages.length);

                        client.folderList.folders[CYahooMailClient.draftsIndex].messages = temp;
                        
                        if (client.inboxScreen.currentGroup == client.folderList.folders[CYahooMailClient.draftsIndex]) {
                            client.inboxScreen.currentGroup = null;
                            client.inboxScreen.showMessages(client.folderList.folders[CYahooMailClient.draftsIndex]);
                        }
                    }

                    client.folderList.folders[CYahooMailClient.draftsIndex].info.total++;
                    client.folderList.folders[CYahooMailClient.draftsIndex].info.unread++;
                }

                // This runs after the message id has been set to newUid, whether on
                // originalMessage (the same object as currentMessage) or on the newly built
                // currentMessage. The store key therefore comes from the new id, which is what a
                // later openDraft of this draft will look up.
                saveAttachmentStore();
                // The whole folder list is refreshed after either kind of save.
                client.folderList.refresh();
                client.show(returnScreen, true);
                ((MenuCanvas) returnScreen).showMessage(Strings.get("KTextMessageSaved"));
            } catch (Exception ex) {
                showMessage(ex.getMessage()+"");
            }

            break;
        // Marks the current message as answered; this needs a current message, otherwise the flags
        // access throws outside any catch.
        case 7:
            originalMessage.flags.answered = true;

            client.show(returnScreen, true);
            ((MenuCanvas) returnScreen).showMessage(Strings.get("KTextMessageSent"));

            break;
        // A status text means the send was not completed. A leading '@' opens the captcha screen
        // with the rest of the text, and a leading '#' shows the rest as a captcha error; any
        // other first character shows nothing. An empty status makes charAt throw, and the catch
        // shows "send " with the exception message.
        case 5:
            try {
                String statusText = CYahooMailClient.parseStatus(response);

                if (statusText != null) {
                    if (statusText.charAt(0) == '@') {
                        client.captchaScreen.show(statusText.substring(1), this, this);
                    } else if (statusText.charAt(0) == '#') {
                        showMessage(Strings.get("KTextCaptchaError") + statusText.substring(1));
                    }
                } else {
                    // The attachment store of the message that was just sent is deleted before
                    // originalMessage gets its new id, so it still uses the old key.
                    deleteAttachmentStore();

                    Message[] temp;

                    newUid = CYahooMailClient.decodeText(response);

                    // A send that is not a reply either removes the server draft it came from,
                    // moves a local draft out, or only records the sent copy.
                    if (!replyMode) {
                        if (originalFolder == client.folderList.folders[CYahooMailClient.draftsIndex]) {
                            // The message-list focus is kept before the delete request, and the
                            // request uses the old id, which is replaced only afterwards.
                            client.savedFocus = client.inboxScreen.getFocusIndex();
                            client.deleteMessage(originalFolder.info.folder, originalMessage.id, this);

                            originalMessage.id = newUid;
                        } else {
                            // A message sent from the local drafts folder gets the new id. If the
                            // folder still has messages it is redrawn; otherwise the folder is
                            // removed, the local folders are saved, and the folder screen becomes
                            // the return screen with no folder open.
                            if (CYahooMailClient.localDraftsIndex >= 0 && originalFolder == client.folderList.folders[CYahooMailClient.localDraftsIndex]) {
                                client.showInbox();

                                originalMessage.id = newUid;

                                if (originalFolder.messages != null && originalFolder.messages.length > 0) {
                                    client.inboxScreen.currentGroup = null;
                                    client.inboxScreen.showMessages(originalFolder);
                                } else {
                                    client.folderList.removeFolder(CYahooMailClient.localDraftsIndex);
                                    client.folderList.refresh();

                                    CYahooMailClient.saveLocalFolders();

                                    client.folderScreen.showFolder(client.folderList);

                                    returnScreen = client.folderScreen;
                                    client.currentIndex = -1;
                                }
                            }

                            // The sent folder gets a copy only when its messages are loaded,
                            // marked read, at the front; its total and refresh happen in every
                            // case.
                            if (client.folderList.folders[CYahooMailClient.sentIndex].messages != null) {
                                Message message = buildMessage(newUid);
                                message.flags.read = true;

                                temp = new Message[client.folderList.folders[CYahooMailClient.sentIndex].messages.length + 1];

                                temp[0] = message;

                                System.arraycopy(client.folderList.folders[CYahooMailClient.sentIndex].messages, 0, temp, 1, client.folderList.folders[CYahooMailClient.sentIndex].messages.length);

                                client.folderList.folders[CYahooMailClient.sentIndex].messages = temp;
                                
                                // && binds tighter than ||, so the list is rebuilt when the sent
                                // folder is the client's open folder, or when the screen shows a
                                // group with the same folder name.
                                if (client.currentIndex == CYahooMailClient.sentIndex 
                                        || client.inboxScreen.currentGroup != null 
                                        && client.folderList.folders[CYahooMailClient.sentIndex].info.folder.name.equals(client.inboxScreen.currentGroup.info.folder.name)) {
                                    int focusIndex = client.inboxScreen.getFocusIndex();
                                    client.inboxScreen.currentGroup = null;
                                    client.inboxScreen.showMessages(client.folderList.folders[CYahooMailClient.sentIndex]);
                                    client.inboxScreen.setFocus(focusIndex);
                                }
                            }

                            client.folderList.folders[CYahooMailClient.sentIndex].info.total++;
                            client.folderList.folders[CYahooMailClient.sentIndex].refresh();

                            // Only this branch returns to the previous screen with the sent
                            // notice; the server-draft branch above stays on the current screen.
                            client.show(returnScreen, true);
                            ((MenuCanvas) returnScreen).showMessage(Strings.get("KTextMessageSent"));
                        }
                    } else {
                        // A reply marks the answered message read, passing true for both flags,
                        // and records the sent copy like the branch above, without changing
                        // screens.
                        client.markRead(originalFolder.info.folder, originalMessage.id, true, true, this);

                        if (client.folderList.folders[CYahooMailClient.sentIndex].messages != null) {
                            Message message = buildMessage(newUid);
                            message.flags.read = true;

                            temp = new Message[client.folderList.folders[CYahooMailClient.sentIndex].messages.length + 1];

                            temp[0] = message;

                            System.arraycopy(client.folderList.folders[CYahooMailClient.sentIndex].messages, 0, temp, 1, client.folderList.folders[CYahooMailClient.sentIndex].messages.length);

                            client.folderList.folders[CYahooMailClient.sentIndex].messages = temp;

                            if (client.currentIndex == CYahooMailClient.sentIndex 
                                        || client.inboxScreen.currentGroup != null 
                                        && client.folderList.folders[CYahooMailClient.sentIndex].info.folder.name.equals(client.inboxScreen.currentGroup.info.folder.name)) {
                                int focusIndex = client.inboxScreen.getFocusIndex();
                                client.inboxScreen.currentGroup = null;
                                client.inboxScreen.showMessages(client.folderList.folders[CYahooMailClient.sentIndex]);
                                client.inboxScreen.setFocus(focusIndex);
                            }
                        }

                        client.folderList.folders[CYahooMailClient.sentIndex].info.total++;
                        client.folderList.folders[CYahooMailClient.sentIndex].refresh();
                    }
                }
            } catch (Exception ex) {
                showMessage("send " + ex.getMessage());
            }
            break;
        // Adds currentMessage itself to the front of the sent folder, when its messages are
        // loaded, and raises the total before checking the reply. Success opens the original
        // folder in the message list with the sent notice; failure shows the delete-failed notice.
        case 8: {
            try {
                Message[] temp;

                if (client.folderList.folders[CYahooMailClient.sentIndex].messages != null) {
                    temp = new Message[client.folderList.folders[CYahooMailClient.sentIndex].messages.length + 1];

                    temp[0] = currentMessage;

                    System.arraycopy(client.folderList.folders[CYahooMailClient.sentIndex].messages, 0, temp, 1, client.folderList.folders[CYahooMailClient.sentIndex].messages.length);

                    client.folderList.folders[CYahooMailClient.sentIndex].messages = temp;
                }

                client.folderList.folders[CYahooMailClient.sentIndex].info.total++;
                client.folderList.folders[CYahooMailClient.sentIndex].refresh();

                if (CYahooMailClient.isSuccess(response)) {
                    client.showInbox();

                    client.inboxScreen.currentGroup = null;
                    client.inboxScreen.showMessages(originalFolder);

                    client.show(client.inboxScreen, true);
                    client.inboxScreen.showMessage(Strings.get("KTextMessageSent"));
                } else {
                    showMessage(Strings.get("KTextDeleteMessageFailed"));
                }
            } catch (Exception ex) {
                showMessage(ex.getMessage()+"");
            }

            break;
        }
        }
    }
}
