/*
 * Carries five strings describing an agent and moves them to and from XML. They can be written as
 * DOM attributes on a given element or as escaped attribute text on a StringWriter, and they are
 * read back from SAX attributes in newElement. getValue exposes three of the fields by uppercase
 * name.
 */
package com.melrelix.base;

import java.io.StringWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class asysParmAgent extends asysParmBase
{
	public String m_name="";
	public String m_type="";
	public String m_desc="";
	public String m_opclass="";
	public String m_lastError="";

	public asysParmAgent ()
	{
	}

	public asysParmAgent (String name, String type, String desc, String opclass,
			String lastError)
	{
		m_name=name;
		m_type=type;
		m_desc=desc;
		m_opclass=opclass;
		m_lastError=lastError;
	}

	/**
	 * Returns "" on success or the DOMException message prefixed with the method name; it does not
	 * throw.
	 */
	public String serializeXml (Document x, Element p)
	{
		try
        {
			p.setAttribute("name", m_name);
			p.setAttribute("type", m_type);
			p.setAttribute("desc", m_desc);
			p.setAttribute("opclass", m_opclass);
			p.setAttribute("lasterror", m_lastError);
			return "";
        }
		catch(DOMException e)
        {
	        return "asysParmAgent::serializeXML --> "+e.getMessage();
        }
	}

	public String serializeXml (StringWriter xml)
	{
		// Only the attributes and the closing ">" are written, so the text completes an opening
		// tag that is already started in the writer.
		xml.write("name=\""+asysTransact.escapeAttr(m_name)+"\" ");
		xml.write("type=\""+asysTransact.escapeAttr(m_type)+"\" ");
		xml.write("desc=\""+asysTransact.escapeAttr(m_desc)+"\" ");
		xml.write("opclass=\""+asysTransact.escapeAttr(m_opclass)+"\" ");
		// Only lasterror passes through cleanChars. The other values are escaped as they are.
		xml.write("lasterror=\""+cleanChars (m_lastError)+"\" ");
		xml.write(">");
		return "";
	}

	public void newElement (String name, Attributes attrs)
	{
		// Attributes.getValue returns null for an attribute that is absent, so a missing attribute
		// leaves the field null rather than "".
		m_name=attrs.getValue ("name");
		m_type=attrs.getValue ("type");
		m_desc=attrs.getValue ("desc");
		m_opclass=attrs.getValue ("opclass");
		m_lastError=attrs.getValue ("lasterror");
	}

	public void endElement (String name)
	{
	}

	public void newChars (char[] ch, int s, int len)
	{
	}

	public String getValue (String field)
	{
		if (field.equals ("NAME"))
			return m_name;
		if (field.equals ("TYPE"))
			return m_type;
		if (field.equals ("LASTERROR"))
			return m_lastError;
		// DESC and OPCLASS are not readable here. Any name other than NAME, TYPE or LASTERROR
		// returns this message text instead of null or "".
		return "Unknown field in ParmAgent";
	}
}
