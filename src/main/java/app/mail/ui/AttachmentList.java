/*
 * Holds the attachments of the message being composed. emptyItem is shown alone while there are
 * none: add drops it before appending, and remove puts it back when the last row goes. Add opens a
 * FileBrowser with this list as listener. onFileChosen builds an AttachmentItem from the chosen
 * file, infers its MIME type from the extension and hands it to the compose screen. Remove, Back
 * and a file choice all use composeScreen, so setListener has to be called before any of them.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * The attachments of the message being composed. Add picks a file in a FileBrowser; the compose
 * screen is told of each change.
 */
public final class AttachmentList extends MenuCanvas implements CommandListener, BrowseListener {
	/** The row shown while the list is empty. */
	public final TextBlock emptyItem = new TextBlock(Strings.get("KTextNoAttachment"), 1);
	// 变量
	private final CYahooMailClient client;
	/**
	 * Set by setListener; it is told of removals and new files, and Back returns to it.
	 */
	private ComposeScreen composeScreen;
	private final Command addCommand;
	private final Command removeCommand;
	private final Command backCommand;
	/**
	 * True from the Add command until a file is chosen; isActive reports it to the browser.
	 */
	private boolean browsing;

	public AttachmentList(CYahooMailClient client) {
		super(Strings.get("KCmdAddAttachment"));
		this.client = client;
		addCommand = new Command(Strings.get("KCmdAddAttachment"), Command.SCREEN, 1);
		removeCommand = new Command(Strings.get("KCmdRemove"), Command.SCREEN, 2);
		backCommand = new Command(Strings.get("KCmdBack"), Command.BACK, 1);
		addCommand(addCommand);
		addCommand(removeCommand);
		addCommand(backCommand);
		appendItem(emptyItem);
		setCommandListener(this);
	}

	public final void setListener(ComposeScreen composeScreen) {
		this.composeScreen = composeScreen;
	}

	public final void add(AttachmentItem item) {
		// The placeholder can only be the first row, because it is appended only when the list is
		// empty.
		if (items.head != null && items.head.value == emptyItem) {
			removeItem(0);
		}
		appendItem(item);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == addCommand) {
			browsing = true;
			client.show(new FileBrowser(Strings.get("KCmdAddAttachment"), false, this, this), true);
		} else if (c == removeCommand) {
			if (getFocusedItem() instanceof AttachmentItem) {
				removeItem(focusIndex);
				// Removing the last attachment restores the placeholder so the list never shows
				// blank.
				if (items.size == 0) {
					appendItem(emptyItem);
				}
				composeScreen.refreshAttachmentNotice();
				repaint();
			}
		} else if (c == backCommand) {
			client.show(composeScreen, false);
		}
	}

	public final boolean isActive() {
		return browsing;
	}

	/** Folders are not chosen here: the browser runs in file mode. */
	public final void onDirectoryChosen(FileEntry directory) {
	}

	public final void onFileChosen(FileItem file) {
		browsing = false;
		AttachmentItem item = new AttachmentItem();
		item.filePath = file.path;
		item.fileName = file.name;
		// A size the FileItem has not read yet arrives here as -1.
		item.size = (int) file.size;
		String name = file.name.toLowerCase();
		// With no dot, lastIndexOf gives -1 and the whole name becomes the extension: "readme"
		// falls to application/octet-stream, while "Photo.JPG" gives "jpg" and image/jpeg.
		String ext = name.substring(name.lastIndexOf('.') + 1);
		if (ext.equals("txt")) {
			item.type = "text";
			item.subtype = "plain";
		} else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("png")) {
			item.type = "image";
			item.subtype = ext.equals("jpg") ? "jpeg" : ext;
		} else {
			item.type = "application";
			item.subtype = "octet-stream";
		}
		composeScreen.addAttachment(item);
		client.show(this, false);
	}

	public final void onSelect() {
	}
}
