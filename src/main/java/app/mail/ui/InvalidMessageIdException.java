package app.mail.ui;

/**
 * A message reply that does not hold the message asked for.
 */
public class InvalidMessageIdException extends Exception {
	public InvalidMessageIdException(String id) {
		super(id);
	}
}
