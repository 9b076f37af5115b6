package app.mail.ui;

/**
 * The screen a FileBrowser works for: it takes the chosen folder or file.
 */
public interface BrowseListener {
	/** False once the files are no longer wanted; the browser then stops listing them. */
	boolean isActive();

	void onDirectoryChosen(FileEntry directory);

	void onFileChosen(FileItem file);
}
