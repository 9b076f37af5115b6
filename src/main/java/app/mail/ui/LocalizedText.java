package app.mail.ui;

/**
 * A folder's descriptor: its id on the server, the name shown and the name the server gave it.
 */
public final class LocalizedText {
	// 变量
	public final String id;
	public String name;
	public final String serverName;

	public LocalizedText(String id, String name, String serverName) {
		this.id = id;
		this.name = name;
		this.serverName = serverName;
	}
}
