package app.mail.ui;

import java.util.Random;
import java.util.Vector;

/**
 * String helpers that CLDC lacks.
 */
public final class StringUtil {

	private static final Random random = new Random();

	private StringUtil() {
	}

	/** The pieces of s between the separators; "a,,b" gives "a", "" and "b". */
	public static String[] split(String s, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		while ((at = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, at));
			start = at + separator.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Percent-encodes s as UTF-8 for a URL, leaving letters, digits and "-_.*" as they are. */
	public static String urlEncode(String s) {
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*') {
				sb.append((char) b);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4))
						.append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return sb.toString();
	}

	/** A new id of 13 letters and digits: the time in base 36 followed by random ones. */
	public static String newId() {
		StringBuffer sb = new StringBuffer(Long.toString(System.currentTimeMillis(), 36));
		while (sb.length() < 13) {
			sb.append(Integer.toString((random.nextInt() >>> 1) % 36, 36));
		}
		return sb.toString().toUpperCase();
	}
}
