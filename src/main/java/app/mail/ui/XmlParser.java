/*
 * Parses server replies with a cursor pos over text. parse scans an XML reply for its first
 * element and returns only that element's attributes. readObject, readArray and readValue form a
 * recursive JSON reader over the same cursor. An array's values go into the items of a separate
 * XmlParser built with no text, which serves only as their holder.
 */
package app.mail.ui;

import java.util.Vector;

/**
 * Reads the replies of the mail server: JSON text, or the root element of an XML reply. As a JSON
 * array it holds its values in items.
 */
public final class XmlParser {
	// 变量
	public final Vector items = new Vector();
	private final String text;
	private int pos;

	public XmlParser(String text) {
		this.text = text;
	}

	public final XmlNode getObject(int index) {
		return (XmlNode) items.elementAt(index);
	}

	/**
	 * The first element at or after index from, skipping declarations and comments; the node holds
	 * the element's attributes.
	 */
	public final XmlNode parse(int from) throws XmlException {
		pos = from;
		while (true) {
			pos = text.indexOf('<', pos);
			if (pos < 0 || pos + 1 >= text.length()) {
				throw new XmlException("no element");
			}
			char c = text.charAt(pos + 1);
			if (c != '?' && c != '!') {
				break;
			}
			// Declarations and comments are skipped up to the next '>'; when indexOf gives -1 the
			// sum leaves pos at 0, which means the tag never closes.
			pos = text.indexOf('>', pos) + 1;
			if (pos == 0) {
				throw new XmlException("unclosed declaration");
			}
		}
		pos++;
		// Skips the element name, which ends at whitespace, '/' or '>'.
		while (pos < text.length() && " \t\r\n/>".indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		XmlNode node = new XmlNode();
		while (true) {
			skipSpace();
			if (pos >= text.length()) {
				throw new XmlException("unclosed element");
			}
			char c = text.charAt(pos);
			if (c == '>' || c == '/') {
				return node;
			}
			// The attribute name is everything up to the next '=', trimmed.
			int eq = text.indexOf('=', pos);
			if (eq < 0) {
				throw new XmlException("bad attribute");
			}
			String name = text.substring(pos, eq).trim();
			pos = eq + 1;
			skipSpace();
			char quote = text.charAt(pos);
			int end = text.indexOf(quote, pos + 1);
			if ((quote != '"' && quote != '\'') || end < 0) {
				throw new XmlException("bad attribute " + name);
			}
			String value = text.substring(pos + 1, end);
			value = MailFolder.replace(value, "&lt;", "<");
			value = MailFolder.replace(value, "&gt;", ">");
			value = MailFolder.replace(value, "&quot;", "\"");
			value = MailFolder.replace(value, "&apos;", "'");
			// &amp; is decoded last, so "&amp;lt;" yields "&lt;" and not "<".
			value = MailFolder.replace(value, "&amp;", "&");
			node.values.put(name, value);
			pos = end + 1;
		}
	}

	// JSON
	final void readObject(XmlNode node) throws XmlException {
		expect('{');
		skipSpace();
		if (peek() == '}') {
			pos++;
			return;
		}
		while (true) {
			skipSpace();
			String name = readString();
			expect(':');
			Object value = readValue();
			// A JSON null is left out of the node, so later lookups see the key as absent.
			if (value != null) {
				node.values.put(name, value);
			}
			skipSpace();
			char c = next();
			if (c == '}') {
				return;
			}
			if (c != ',') {
				throw new XmlException("expected , or } at " + pos);
			}
		}
	}

	private void readArray(XmlParser array) throws XmlException {
		expect('[');
		skipSpace();
		if (peek() == ']') {
			pos++;
			return;
		}
		while (true) {
			// Unlike objects, arrays keep a JSON null as a null element.
			array.items.addElement(readValue());
			skipSpace();
			char c = next();
			if (c == ']') {
				return;
			}
			if (c != ',') {
				throw new XmlException("expected , or ] at " + pos);
			}
		}
	}

	private Object readValue() throws XmlException {
		skipSpace();
		char c = peek();
		if (c == '{') {
			XmlNode node = new XmlNode();
			readObject(node);
			return node;
		}
		if (c == '[') {
			XmlParser array = new XmlParser(null);
			readArray(array);
			return array;
		}
		if (c == '"') {
			return readString();
		}
		// An unquoted value runs to the next ',', '}', ']' or whitespace. true and false become
		// Booleans and null gives null. Anything else must parse as a Long, so "1.5" raises
		// XmlException.
		int start = pos;
		while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		String word = text.substring(start, pos);
		if (word.equals("true") || word.equals("false")) {
			return new Boolean(word.equals("true"));
		}
		if (word.equals("null")) {
			return null;
		}
		try {
			return new Long(Long.parseLong(word));
		} catch (NumberFormatException e) {
			throw new XmlException("bad value " + word);
		}
	}

	private String readString() throws XmlException {
		expect('"');
		StringBuffer sb = new StringBuffer();
		while (true) {
			char c = next();
			if (c == '"') {
				return sb.toString();
			}
			// Escapes other than n, t, r, b, f and u keep the escaped character itself, so \"
			// gives a quote and \/ a slash.
			if (c == '\\') {
				c = next();
				if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				} else if (c == 'r') {
					c = '\r';
				} else if (c == 'b') {
					c = '\b';
				} else if (c == 'f') {
					c = '\f';
				} else if (c == 'u') {
					if (pos + 4 > text.length()) {
						throw new XmlException("bad escape");
					}
					c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
					pos += 4;
				}
			}
			sb.append(c);
		}
	}

	private void expect(char c) throws XmlException {
		skipSpace();
		if (next() != c) {
			// next has already moved pos past the offending character, hence pos - 1.
			throw new XmlException("expected " + c + " at " + (pos - 1));
		}
	}

	private char peek() throws XmlException {
		if (pos >= text.length()) {
			throw new XmlException("unexpected end");
		}
		return text.charAt(pos);
	}

	private char next() throws XmlException {
		char c = peek();
		pos++;
		return c;
	}

	private void skipSpace() {
		// Every character up to and including the space counts as whitespace, control characters
		// too.
		while (pos < text.length() && text.charAt(pos) <= ' ') {
			pos++;
		}
	}
}
