package app.mail.ui;

/**
 * Text that does not parse as the JSON or XML expected.
 */
public class XmlException extends Exception {
	public XmlException(String message) {
		super(message);
	}
}
