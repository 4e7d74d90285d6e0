/*
 * Holds one field condition (index, column, column operator, value, operator), writes it as
 * attributes of a start tag and reads it back from that tag's attributes. The value either goes
 * through cleanChars with its leading spaces kept, or, when m_base64Value is set, is written
 * base64-encoded with a base64value="true" marker.
 */
package com.melrelix.base;

public class asysParmField extends asysParmBase {

	public String m_index = "";
	public String m_col = "";
	public String m_colOper = "";
	public String m_value = "";
	public String m_oper = "";
	public boolean m_base64Value = false;

	public asysParmField() {
	}

	public asysParmField(String index, String col, String colOper, String value,
			String oper) {
		m_index = index;
		m_col = col;
		m_colOper = colOper;
		m_value = value;
		m_oper = oper;
	}

	public String serializeXml(java.io.StringWriter xml) {
		// Leading spaces in these four attributes become dots; only the value keeps them.
		xml.write("index=\"" + cleanChars(m_index) + "\" ");
		xml.write("col=\"" + cleanChars(m_col) + "\" ");
		xml.write("coloper=\"" + cleanChars(m_colOper) + "\" ");
		if (m_base64Value == true) {
			xml.write("value=\""
					+ com.melrelix.agents.data.searchext.Codecs
							.base64Encode(m_value) + "\" ");
			xml.write("base64value=\"true\" ");
		} else {
			xml.write("value=\"" + cleanChars(m_value, false) + "\" ");
		}
		xml.write("oper=\"" + cleanChars(m_oper) + "\" ");
		xml.write(">");
		return "";
	}

	public void newElement(String name, org.xml.sax.Attributes attrs) {
		m_index = attrs.getValue("index");
		m_col = attrs.getValue("col");
		m_colOper = attrs.getValue("coloper");
		String base64value = attrs.getValue("base64value");
		// Any casing of "true" selects decoding; without the marker the value is taken as it
		// stands.
		if (base64value != null && base64value.equalsIgnoreCase("true")) {
			m_value = com.melrelix.agents.data.searchext.Codecs
					.base64Decode(attrs.getValue("value"));
		} else {
			m_value = attrs.getValue("value");
		}
		m_oper = attrs.getValue("oper");
	}

	public void endElement(String name) {
	}

	public void newChars(char[] ch, int start, int len) {

	}
}
