/*
 * Lists a message's attachments and, on Open or Save, fetches the focused attachment's bytes and
 * keeps them on its AttachmentItem, so a later action on it skips the download. commandAction
 * records the item and whether this is a save. It then either asks the client to download with
 * this screen as the ResponseListener, or calls onResponse at once with the stored bytes.
 * onResponse opens a viewer or a folder browser, and onDirectoryChosen writes the bytes into the
 * chosen folder. pending and saving carry state between these calls, and each new command
 * overwrites them.
 */
package app.mail.ui;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * The attachments of a message. Open shows one (OpenAttachmentScreen), Save writes it to a folder
 * chosen in a FileBrowser; either first downloads it.
 */
public final class AttachmentDownloadScreen extends CommandScreen implements ResponseListener,
		BrowseListener {
	// 变量
	private final CYahooMailClient client;
	private final Displayable returnScreen;
	private final Command saveCommand;
	private final Command backCommand;
	private MailFolder folder;
	private Message message;
	/**
	 * The item the last Open or Save acted on; onResponse and onDirectoryChosen both read it.
	 */
	private AttachmentItem pending;
	/**
	 * True when the Save command started the current action, which makes onResponse open a folder
	 * browser instead of a viewer.
	 */
	private boolean saving;

	public AttachmentDownloadScreen(CYahooMailClient client, Displayable returnScreen) {
		super(Strings.get("KCmdDownloadAttachment"));
		this.client = client;
		this.returnScreen = returnScreen;
		selectCommand = new Command(Strings.get("KCmdOpen"), Command.OK, 1);
		saveCommand = new Command(Strings.get("KCmdSave"), Command.SCREEN, 1);
		backCommand = new Command(Strings.get("KCmdBack"), Command.BACK, 1);
		addCommand(selectCommand);
		addCommand(saveCommand);
		addCommand(backCommand);
	}

	/** Lists the parts that MessageScreen counts as attachments, the first one focused. */
	public final void setMessage(MailFolder folder, Message message) {
		this.folder = folder;
		this.message = message;
		clearItems();
		// A message without parts leaves the list empty.
		for (int i = 0; message.parts != null && i < message.parts.length; i++) {
			AttachmentItem p = message.parts[i];
			// A part is listed only if it has a file name and either an "attachment" disposition
			// or an "image" type, both compared in lower case; a named inline image is therefore
			// listed too.
			if (p.fileName != null && p.fileName.length() > 0
					&& ((p.disposition != null && p.disposition.toLowerCase().equals("attachment"))
					|| (p.type != null && p.type.toLowerCase().equals("image")))) {
				appendItem(p);
			}
		}
		resetFocus();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == selectCommand || c == saveCommand) {
			if (!(getFocusedItem() instanceof AttachmentItem)) {
				return;
			}
			pending = (AttachmentItem) getFocusedItem();
			saving = c == saveCommand;
			if (pending.data == null) {
				client.showProgress(Strings.get("KTextDownloading"), this);
				client.downloadAttachment(folder.info.folder, message.id, pending.partName, this);
			} else {
				// Any code other than 1 with no exception counts as a finished download, so
				// passing the stored bytes here takes the same path as a fresh download.
				onResponse(null, pending.data, 12);
			}
		} else if (c == backCommand) {
			client.show(returnScreen, false);
		}
	}

	public final void onResponse(Exception exception, byte[] data, int code) {
		if (exception != null) {
			client.show(this, false);
			showMessage("" + exception.getMessage());
			return;
		}
		// A code of 1 brings no data: the client is asked to resume with this screen and listener,
		// and pending keeps its old bytes.
		if (code == 1) {
			client.resume(this, this);
			return;
		}
		pending.data = data;
		if (saving) {
			client.show(new FileBrowser(Strings.get("KCmdSave"), true, this, this), true);
		} else {
			OpenAttachmentScreen viewer = new OpenAttachmentScreen(client);
			viewer.open(pending, this);
			client.show(viewer, true);
		}
	}

	public final boolean isActive() {
		return true;
	}

	public final void onDirectoryChosen(FileEntry directory) {
		try {
			FileConnection fc = (FileConnection) Connector.open(directory.path + pending.fileName);
			// A file that already has this name is opened and written to rather than created.
			if (!fc.exists()) {
				fc.create();
			}
			OutputStream out = fc.openOutputStream();
			out.write(pending.data);
			out.close();
			fc.close();
			client.show(this, false);
			showMessage(Strings.format("KTextFileSaved", new Object[] { pending.fileName }));
		} catch (Exception e) {
			client.show(this, false);
			showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
		}
	}

	/** Files are not chosen here: the browser runs in folder mode. */
	public final void onFileChosen(FileItem file) {
	}

	/**
	 * Logs a view of this screen, with "_li" set to "1" or "0" from the client's login state.
	 */
	public final void onSelect() {
		EventLog log = new EventLog();
		log.put("screen", "Attachments");
		log.put("_li", client.loggedIn ? "1" : "0");
		CYahooMailClient.eventLog.log(954009867, log);
	}
}
