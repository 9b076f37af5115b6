package app.mail.ui;

/**
 * The name/value pairs of one user action, handed to the client's logger.
 */
public final class ClickEvent extends EventLog {
}
