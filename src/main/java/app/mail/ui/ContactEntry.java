package app.mail.ui;

/**
 * A mail address with the name that goes with it, or a group of such entries.
 */
public final class ContactEntry {
	// 变量
	public String email;
	public String name;
	public ContactEntry[] entries;

	public ContactEntry(String email, String name) {
		this.email = email;
		this.name = name;
	}

	public ContactEntry(ContactEntry[] entries) {
		this.entries = entries;
	}
}
