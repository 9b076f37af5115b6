package app.mail.ui;

/**
 * A text row for mail addresses, edited with the address keyboard.
 */
public final class AddressField extends MailTextField {

	public AddressField(String label, String text) {
		super(label, text, 500, (byte) 2);
	}
}
