package app.mail.ui;

/**
 * The state of a message on the server.
 */
public final class MessageFlags {
	public boolean read;
	public boolean answered;
	public boolean flagged;
	public boolean spam;
	public boolean notSpam;
	public boolean draft;
}
