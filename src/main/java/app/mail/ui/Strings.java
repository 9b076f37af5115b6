package app.mail.ui;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The English texts, read once from the resource /Strings, one "key=value" line each ("\n" in a
 * value is a line break). A key without a line is a resource of its own, such as /AllHelp.
 */
public final class Strings {

	private static Hashtable table;

	private Strings() {
	}

	public static synchronized String get(String key) {
		if (table == null) {
			table = new Hashtable();
			String all = read("/Strings");
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				String line = all.substring(start, end);
				int eq = line.indexOf('=');
				if (eq > 0) {
					table.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
				}
				start = end + 1;
			}
		}
		String value = (String) table.get(key);
		if (value == null) {
			value = read("/" + key);
			if (value.endsWith("\n")) {
				value = value.substring(0, value.length() - 1);
			}
			table.put(key, value.length() > 0 ? value : key);
			value = (String) table.get(key);
		}
		return value;
	}

	/** The text of key with {0}, {1}... replaced by the arguments. */
	public static String format(String key, Object[] args) {
		String s = get(key);
		for (int i = 0; i < args.length; i++) {
			s = MailFolder.replace(s, "{" + i + "}", String.valueOf(args[i]));
		}
		return s;
	}

	/** oneKey when n is 1, else manyKey, formatted with n. */
	public static String plural(String oneKey, String manyKey, int n) {
		return format(n == 1 ? oneKey : manyKey, new Object[] { Integer.toString(n) });
	}

	private static String unescape(String s) {
		return MailFolder.replace(s, "\\n", "\n");
	}

	private static String read(String name) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStream in = Strings.class.getResourceAsStream(name);
			if (in != null) {
				InputStreamReader r = new InputStreamReader(in, "UTF-8");
				int c;
				while ((c = r.read()) != -1) {
					if (c != '\r') {
						sb.append((char) c);
					}
				}
				r.close();
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}
}
