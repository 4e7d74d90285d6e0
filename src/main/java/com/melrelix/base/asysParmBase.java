/*
 * Base for the parameter objects in this package. It holds an id, a sub-command number and a list
 * flag, and defines hooks that subclasses override. Some hooks write the object as XML, either
 * into a DOM element or as attribute text on a StringWriter; others rebuild it from start-tag,
 * end-tag and character callbacks. The serialize hooks return a string that callers such as the
 * bundle treat as an error message when it is non-empty. Static helpers escape text for
 * double-quoted attributes, drop control characters and map known parameter class names for
 * rebuilding by reflection.
 */
package com.melrelix.base;

public class asysParmBase implements Cloneable {
	public asysParmBase() {
		m_isList = false;
	}

	public String m_id = "";
	public int m_subCmd = 0;
	public boolean m_isList;

	public asysParmBase makeDuplicate() {
		// A field-by-field copy of the same class: setting a field of the copy leaves this one
		// as it is (lists and tables inside are shared unless a subclass copies them)
		try {
			return (asysParmBase) super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached for this class or its subclasses, since the class implements Cloneable;
			// it only satisfies the checked exception that clone declares.
			return null;
		}
	}

	/**
	 * The default sets nothing and returns an empty result; an override sets attributes on p,
	 * builds children through x, and returns a message only on failure.
	 */
	public String serializeXml(org.w3c.dom.Document x, org.w3c.dom.Element p) {
		return new String();
	}

	/**
	 * An override writes name="value" pairs and then the '>' that ends a start tag the caller has
	 * already opened; the bundle writes "<LITEM " before it and "</LITEM>" after it.
	 */
	public String serializeXml(java.io.StringWriter xml) {

		return new String();
	}

	public void newElement(String name, org.xml.sax.Attributes attrs) {
	}

	public void endElement(String name) {
	}

	public void newChars(char[] ch, int start, int len) {
	}

	public String getValue(String field) {
		return new String();
	}

	public static String cleanChars(String xml) {
		return cleanChars(xml, true);
	}

	/**
	 * Makes text fit for a double-quoted XML attribute. Null gives "", and text with no < > " or &
	 * and no leading space is returned as it is. Otherwise leading spaces become dots when
	 * bSpaceToDot is set, then & becomes &amp; unless a '#' follows, then < > " are escaped.
	 * Example: "  a<b&c" gives "..a&lt;b&amp;c".
	 */
	public static String cleanChars(String xml, boolean bSpaceToDot) {
		if (xml == null) {
			return "";
		}

		int pos1 = xml.indexOf('<');
		int pos2 = xml.indexOf('>');
		int pos3 = xml.indexOf('\"');
		int pos4 = xml.indexOf('&');

		if (pos1 < 0 && pos2 < 0 && pos3 < 0 && pos4 < 0 && xml.startsWith(" ") == false) {
			return xml;
		}

		StringBuffer sb = new StringBuffer(xml);

		if (bSpaceToDot == true) {
			int i;
			int count = 0;
			// Only the leading run of spaces is counted, so "  a b" has count 2 and becomes "..a
			// b"; spaces inside the text stay.
			for (i = 0; i < sb.length(); i++) {
				if (sb.charAt(i) != ' ') {
					break;
				}
				count++;
			}
			if (count > 0) {
				sb.delete(0, count);
				for (i = 0; i < count; i++) {
					sb.insert(0, ".");
				}
			}
		}

		// Escape & first, leaving numeric character references such as &#189; as they are
		StringBuffer sbt = new StringBuffer(sb.toString());
		sb.delete(0, sb.length());
		int i;
		for (i = 0; i < sbt.length(); i++) {
			if (sbt.charAt(i) == '&') { // ignore numeric entity keys &#189;
				// A & in the last position has no next character, so it is always escaped.
				if (((i < sbt.length() - 1) && (sbt.charAt(i + 1) == '#'))) {
					sb.append('&');
				} else {
					sb.append("&amp;");
				}
			} else {
				sb.append(sbt.charAt(i));
			}
		}
		sbt = null;

		// Each pass replaces the first < > or " it finds and then rescans from the start. The
		// replacement text holds none of these three characters, so the loop ends after one full
		// pass finds nothing. Doing this after the & pass keeps the & inside &gt; from being
		// escaped a second time.
		boolean didOne = true;

		while (didOne) {
			didOne = false;
			for (i = 0; i < sb.length(); i++) {
				if (sb.charAt(i) == '>') {
					sb.replace(i, i + 1, "&gt;");
					didOne = true;
					break;
				} else if (sb.charAt(i) == '<') {
					sb.replace(i, i + 1, "&lt;");
					didOne = true;
					break;
				} else if (sb.charAt(i) == '\"') {
					sb.replace(i, i + 1, "&quot;");
					didOne = true;
					break;
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Same escaping as cleanChars(xml, true), except that every & becomes &amp;, including one
	 * before '#'; "&#189;" gives "&amp;#189;". The argument must not be null, because indexOf is
	 * called on it at once.
	 */
	public static String cleanClientChars(String xml) {
		int pos1 = xml.indexOf('<');
		int pos2 = xml.indexOf('>');
		int pos3 = xml.indexOf('\"');
		int pos4 = xml.indexOf('&');

		if (pos1 < 0 && pos2 < 0 && pos3 < 0 && pos4 < 0 && xml.startsWith(" ") == false) {
			return xml;
		}

		StringBuffer sb = new StringBuffer(xml);
		int i;
		int count = 0;
		for (i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) != ' ') {
				break;
			}
			count++;
		}
		if (count > 0) {
			sb.delete(0, count);
			for (i = 0; i < count; i++) {
				sb.insert(0, ".");
			}
		}

		StringBuffer sbt = new StringBuffer(sb.toString());
		sb.delete(0, sb.length());
		for (i = 0; i < sbt.length(); i++) {
			if (sbt.charAt(i) == '&') {
				sb.append("&amp;");
			} else
				sb.append(sbt.charAt(i));
		}
		sbt = null;

		boolean didOne = true;
		while (didOne == true) {
			didOne = false;
			for (i = 0; i < sb.length(); i++) {
				if (sb.charAt(i) == '>') {
					sb.replace(i, i + 1, "&gt;");
					didOne = true;
					break;
				} else if (sb.charAt(i) == '<') {
					sb.replace(i, i + 1, "&lt;");
					didOne = true;
					break;
				} else if (sb.charAt(i) == '\"') {
					sb.replace(i, i + 1, "&quot;");
					didOne = true;
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a new string, keeping a character only if it is defined and not in the CONTROL
	 * category, so tabs and line breaks are removed too.
	 */
	public static String validUnicode(String src) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < src.length(); i++) {
			char ch = src.charAt(i);
			int cType = java.lang.Character.getType(ch);
			// Drop control characters and undefined code points
			if ((cType != java.lang.Character.CONTROL)
					&& java.lang.Character.isDefined(ch)) {
				ret.append(ch);
			}
		}
		return ret.toString();
	}

	/**
	 * Returns className unchanged when it is one of the twelve parameter classes listed here, and
	 * an empty string for any other name.
	 */
	public static String getXtormName(String className) {
		String name = "";
		if (className.equals("com.melrelix.base.asysParmHashtable"))
			name = "com.melrelix.base.asysParmHashtable";
		else if (className.equals("com.melrelix.base.asysParmList"))
			name = "com.melrelix.base.asysParmList";
		else if (className.equals("com.melrelix.base.asysParmVector"))
			name = "com.melrelix.base.asysParmVector";
		else if (className.equals("com.melrelix.base.asysParmResult"))
			name = "com.melrelix.base.asysParmResult";
		else if (className.equals("com.melrelix.base.asysParmRedirect"))
			name = "com.melrelix.base.asysParmRedirect";
		else if (className.equals("com.melrelix.base.asysParmFile"))
			name = "com.melrelix.base.asysParmFile";
		else if (className.equals("com.melrelix.base.asysParmField"))
			name = "com.melrelix.base.asysParmField";
		else if (className.equals("com.melrelix.base.asysParmNameValue"))
			name = "com.melrelix.base.asysParmNameValue";
		else if (className.equals("com.melrelix.base.asysParmAgent"))
			name = "com.melrelix.base.asysParmAgent";
		else if (className.equals("com.melrelix.base.asysParmBundle"))
			name = "com.melrelix.base.asysParmBundle";
		else if (className.equals("com.melrelix.base.asysParmSimple"))
			name = "com.melrelix.base.asysParmSimple";
		else if (className.equals("com.melrelix.base.asysParmTrace"))
			name = "com.melrelix.base.asysParmTrace";
		return name;
	}

	/**
	 * Has the same table as getXtormName. The bundle uses it to write its itemclass attribute and
	 * to load the item class by name when reading.
	 */
	public static String getXvarmName(String className) {
		String name = "";
		if (className.equals("com.melrelix.base.asysParmHashtable"))
			name = "com.melrelix.base.asysParmHashtable";
		else if (className.equals("com.melrelix.base.asysParmList"))
			name = "com.melrelix.base.asysParmList";
		else if (className.equals("com.melrelix.base.asysParmVector"))
			name = "com.melrelix.base.asysParmVector";
		else if (className.equals("com.melrelix.base.asysParmResult"))
			name = "com.melrelix.base.asysParmResult";
		else if (className.equals("com.melrelix.base.asysParmRedirect"))
			name = "com.melrelix.base.asysParmRedirect";
		else if (className.equals("com.melrelix.base.asysParmFile"))
			name = "com.melrelix.base.asysParmFile";
		else if (className.equals("com.melrelix.base.asysParmField"))
			name = "com.melrelix.base.asysParmField";
		else if (className.equals("com.melrelix.base.asysParmNameValue"))
			name = "com.melrelix.base.asysParmNameValue";
		else if (className.equals("com.melrelix.base.asysParmAgent"))
			name = "com.melrelix.base.asysParmAgent";
		else if (className.equals("com.melrelix.base.asysParmBundle"))
			name = "com.melrelix.base.asysParmBundle";
		else if (className.equals("com.melrelix.base.asysParmSimple"))
			name = "com.melrelix.base.asysParmSimple";
		else if (className.equals("com.melrelix.base.asysParmTrace"))
			name = "com.melrelix.base.asysParmTrace";
		return name;
	}

	/**
	 * Prints the runtime class name; the bundle calls this first and then prints its own fields.
	 */
	public void dump(java.io.PrintWriter pDump) {
		pDump.println("Class " + this.getClass().getName());
	}

	@Override
	public String toString() {
		return "asysParmBase [m_id=" + m_id + ", m_subCmd=" + m_subCmd + "]";
	}

}
