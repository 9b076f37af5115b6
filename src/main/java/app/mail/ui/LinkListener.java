package app.mail.ui;

/**
 * Told when a link in a message body is chosen.
 */
public interface LinkListener {
	void openUrl(String url);
}
