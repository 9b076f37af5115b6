package app.mail.ui;

/**
 * Told when a folder row is chosen, with the folder's id.
 */
public interface FolderListener {
	void onMoveRequested(String folderId);
}
