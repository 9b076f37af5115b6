/*
 * Lets the user browse the device file system and pick a folder, or a file when not in select
 * mode, then returns to the parent screen and reports the choice to a BrowseListener. Each listing
 * is built by a background worker running run(). With an empty history the worker lists the
 * file-system roots; otherwise it lists the folder at the end of the history, folders first and
 * then files. pushDirectory and the back command stop the current worker, change the history and
 * start a new worker, and the stop must come first so the old worker adds nothing to the new list.
 * Each history entry keeps its parent's scroll and focus, which are restored when going back.
 */
package app.mail.ui;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import main.CYahooMailClient;

public final class FileBrowser extends MenuCanvas implements Runnable {

	/**
	 * Shared by every browser: the first constructor creates both commands, and handleCommand
	 * compares commands against them by identity.
	 */
	private static Command selectCommand;

	private static Command folderBackCommand;

	/**
	 * Static, so the most recently constructed browser sets the screen that every browser returns
	 * to.
	 */
	private static Displayable parentDisplay;

	private boolean selectMode = false;

	private BrowseListener listener;

	private static Image driveIcon;

	/**
	 * Scroll and focus that the next listing applies once it is filled; back sets them from the
	 * popped entry, and pushDirectory sets them to 0.
	 */
	private int savedScroll = 0;

	private int savedIndex = 0;

	/**
	 * Folders entered so far, newest at last; an empty history means the roots are shown.
	 */
	private CommandMenu history = null;

	private TextBlock selectHereItem;

	/**
	 * Volatile because the UI thread sets it while the worker reads it between entries.
	 */
	private volatile boolean cancelled = false;

	private Thread worker = null;

	public FileBrowser(String title, boolean selectMode,
			Displayable parentDisplay, BrowseListener listener) {

		super(title);

		this.listener = listener;
		this.selectMode = selectMode;
		FileBrowser.parentDisplay = parentDisplay;

		if (selectCommand == null) {
			selectCommand = new Command(Strings.get("KTextSelect"),
					Command.ITEM, 1);
			folderBackCommand = new Command(Strings.get("KCmdBack"),
					Command.BACK, 99);
		}

		history = new CommandMenu();

		addCommand(selectCommand);
		addCommand(folderBackCommand);

		selectHereItem = new SelectHereItem(this,
				Strings.get("KTextSelectHere"));
		selectHereItem.selectable = true;

		if (driveIcon == null) {
			try {
				driveIcon = Image.createImage("/drive.png");
			} catch (Exception e) {
			}
		}

		// Starts the first listing at once; the history is empty, so it lists the roots.
		cancelled = false;
		worker = new Thread(this);
		worker.start();
	}

	public final void onSelect() {
	}

	public final void run() {

		FileConnection fc = null;
		try {

			if (history.head == null) {

				Thread.sleep(500L);

				Enumeration drives = FileSystemRegistry.listRoots();

				while (drives.hasMoreElements() && cancelled == false) {
					String drive = (String) drives.nextElement();

					appendItem(new FileEntry(this, "file:///" + drive,
							driveIcon));
				}
			} else {

				FileEntry last = (FileEntry) history.last.value;
				final String folderPath = last.path;
				String localPath = last.path;
				// The select-here row appears only below a root: the first entry pushed always
				// comes from the roots list, so a history of size 1 is a root.
				if (selectMode && history.size >= 2) {
					selectHereItem.text = Strings.format(
							"KTextSelectPath", new Object[] { last.name });
					appendItem(selectHereItem);
				}

				fc = (FileConnection) Connector.open(
						localPath, Connector.READ);

				Enumeration e = fc.list();

				while (e.hasMoreElements() && cancelled == false) {
					String name = (String) e.nextElement();

					// Names ending in '/' are folders; this first pass takes only those, so
					// folders come before files.
					if (name.charAt(name.length() - 1) == 47) {

						appendItem(new FileEntry(this, folderPath
								+ name, null));
					}
				}

				fc.close();

				// Files are listed only outside select mode, in a second pass that needs a fresh
				// connection because the first one was closed.
				if (!selectMode) {

					fc = (FileConnection) Connector.open(localPath,
							Connector.READ);
					e = fc.list();

					while (e.hasMoreElements() && cancelled == false) {
						String name = (String) e.nextElement();

						if (name.charAt(name.length() - 1) != '/') {

							FileItem file = new FileItem(this,
									folderPath + name);

							// A file is added only while the listener reports itself active;
							// otherwise it is skipped.
							if (listener.isActive()) {
								Thread.sleep(2L);

								appendItem(file);
							}
						}
					}

					fc.close();

				}

				// Restores the position saved by the back command, or 0 after pushDirectory.
				super.scrollOffset = savedScroll;
				super.focusIndex = savedIndex;
				repaint();
				System.gc();
			}

			// Once the list is shown, each FileItem is loaded in turn, and the flag is checked
			// between items so that a stop ends this early.
			if (history.head != null && cancelled == false) {

				for (CommandSlot slot = super.items.head; slot != null
						&& cancelled == false; slot = slot.next) {
					Object value;

					if ((value = slot.value) instanceof FileItem) {

						FileItem item = (FileItem) value;

						Thread.sleep(2L);

						item.load();
					}
				}

				System.gc();
			}

		} catch (SecurityException e) {

			// A denied file-system permission gets its own message instead of the generic one.
			showMessage(Strings.get("KTextFilePermissionError"));

			cancelled = true;
		} catch (Exception e) {
			// A failed listing says why; a stopped worker ends quietly.
			if (!cancelled) {
				showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
			}
			cancelled = true;
		} finally {
			// A listing ended by an interrupt or an error closes its folder too.
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public final void pushDirectory(FileEntry item) {

		// The entry keeps the parent's scroll and focus so that going back can restore them; they
		// are read before stopWorker resets the focus.
		item.scrollOffset = super.scrollOffset;
		item.focusIndex = super.focusIndex;

		// Stopping the worker also clears the list and puts focus at 0.
		stopWorker();
		history.add(item);

		savedScroll = 0;
		savedIndex = 0;

		super.scrollOffset = 0;
		super.focusIndex = 0;

		super.items = null;
		super.items = new CommandMenu();

		System.gc();

		// Reset only after stopWorker has joined the old worker, so only the new worker sees it
		// false.
		cancelled = false;
		worker = new Thread(this);
		worker.start();
	}



	/**
	 * Reports the folder at the end of the history, which is the folder the select-here row stands
	 * for; that row is shown only inside a folder, so history.last is set.
	 */
	public final void chooseDirectory() {

		stopWorker();

		FileEntry selectedItem = (FileEntry) history.last.value;

		CYahooMailClient.display.setCurrent(parentDisplay);

		super.items = null;

		System.gc();

		listener.onDirectoryChosen(selectedItem);
	}

	/**
	 * Stops the worker, returns to the parent screen and drops the list before reporting the
	 * chosen file.
	 */
	public final void chooseFile(FileItem selectedItem) {

		stopWorker();

		CYahooMailClient.display.setCurrent(parentDisplay);

		super.items = null;

		System.gc();

		listener.onFileChosen(selectedItem);
	}



	/**
	 * Cancelling is cooperative: the flag is checked between entries and interrupt breaks the
	 * short sleeps. The old worker is waited for until it has stopped, so that it adds nothing to
	 * the next list and does not take the flag from the next worker.
	 */
	private void stopWorker() {

		cancelled = true;
		worker.interrupt();

		try {
			worker.join();
		} catch (Exception e) {
		}

		clearItems();
		super.focusIndex = 0;
	}

	/**
	 * Select runs the focused row's own onSelect; back either leaves the browser or steps up one
	 * folder.
	 */
	public final void handleCommand(Command command) {

		FileEntry item;

		if (command == selectCommand) {
			getFocusedItem().onSelect();

		} else if (command == folderBackCommand) {

			// With no folder entered, back leaves the browser for the parent screen.
			if (history.last == null) {
				stopWorker();

				CYahooMailClient.display.setCurrent(parentDisplay);

				super.items = null;

				System.gc();

			} else {
				stopWorker();

				// The popped entry's saved scroll and focus are applied once the parent folder has
				// been listed again.
				try {
					item = (FileEntry) history.last.value;
					savedScroll = item.scrollOffset;
					savedIndex = item.focusIndex;
				} catch (Exception e) {
				}

				// Unlinks the last entry by hand; with a single entry the history becomes empty
				// and the roots are listed again.
				if (history.last.prev == null) {

					history.last = history.head = null;
					history.size = 0;

				} else {

					history.last = history.last.prev;
					history.last.next = null;

					history.size--;
				}

				super.items = null;
				super.items = new CommandMenu();

				System.gc();

				cancelled = false;
				worker = new Thread(this);
				worker.start();
			}
		}
	}


}
