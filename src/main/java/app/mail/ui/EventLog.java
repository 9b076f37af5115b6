package app.mail.ui;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The name/value pairs of one screen view, handed to the client's logger.
 */
public class EventLog {
	// 变量
	private final Hashtable values = new Hashtable();

	public final void put(String name, String value) {
		values.put(name, value == null ? "" : value);
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			sb.append(' ').append(k).append('=').append(values.get(k));
		}
		return sb.toString();
	}
}
