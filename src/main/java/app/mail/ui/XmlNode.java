package app.mail.ui;

import java.util.Hashtable;

/**
 * A JSON object, or the attributes of an XML element: named values that are Strings, Longs,
 * Booleans, nested XmlNodes or XmlParser arrays.
 */
public final class XmlNode {
	// 变量
	public final Hashtable values = new Hashtable();

	public XmlNode() {
	}

	/** Parses text as one JSON object. */
	public XmlNode(String json) throws XmlException {
		new XmlParser(json).readObject(this);
	}

	public final String attribute(String name) {
		Object v = values.get(name);
		return v == null ? null : v.toString();
	}

	public final String optString(String name, String fallback) {
		Object v = values.get(name);
		return v == null ? fallback : v.toString();
	}

	/** The number, or -1 when the value is absent or not a number. */
	public final long optLong(String name) {
		Object v = values.get(name);
		return v instanceof Long ? ((Long) v).longValue() : -1;
	}

	public final XmlParser getArray(String name) throws XmlException {
		Object v = values.get(name);
		if (!(v instanceof XmlParser)) {
			throw new XmlException("no array " + name);
		}
		return (XmlParser) v;
	}
}
