/*
 * Keeps an ordered list of string values as a parameter and carries it to and from XML. Values are
 * appended through add or the setValues overloads and read back by position. Both serializeXml
 * variants write a count attribute and then one ITEM entry per value, holding the value in a value
 * attribute; one variant builds DOM nodes and the other writes raw text. Parsing runs the other
 * way through SAX-style callbacks, where newElement appends each ITEM's value, so a list that is
 * written and then read back keeps its order.
 */
package com.melrelix.base;

import java.io.StringWriter;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class asysParmVector extends asysParmBase
{
	/**
	 * Raw Vector holding String values in insertion order. get and both serializers cast each
	 * element to String, so only strings, or the null that newElement can store, belong here.
	 */
	public Vector m_items = new Vector();


	public void add(String val)
	{
		m_items.addElement(val);
	}
	public int count() { return m_items.size(); }

	/**
	 * Positions at or past the end give null instead of an exception. A negative n still reaches
	 * elementAt and throws ArrayIndexOutOfBoundsException.
	 */
	public String get(int n)
	{
		if (n < m_items.size())
		{
			return (String)m_items.elementAt(n);
		}

		return null;
	}

	/**
	 * Later items shift down by one, so indexes taken before the call no longer match. An index
	 * outside 0..count()-1 throws.
	 */
	public void remove(int indx)
	{
		m_items.removeElementAt(indx);
	}

	/**
	 * Overwrites in place without growing the list. indx must already exist, so replace(2, v) on a
	 * two-item list throws rather than appending.
	 */
	public void replace(int indx, String v)
	{
		m_items.setElementAt(v, indx);
	}

	/**
	 * Vector.clone copies the list but not its elements. Strings are immutable, so adding or
	 * removing items in the clone leaves this instance untouched. Only the item list is carried
	 * over to the new instance.
	 */
	public asysParmVector makeClone()
	{
		asysParmVector pv = new asysParmVector();

		pv.m_items = (Vector)m_items.clone();

		return pv;
	}


	/**
	 * The count attribute is set first, so a reader sees the size even for an empty list. For
	 * items "a","b", parmSec gets count="2" and two ITEM children whose value attributes hold
	 * cleanChars("a") and cleanChars("b"). An empty string means success; a DOMException comes
	 * back as a message string rather than being thrown.
	 */
	public String serializeXml(Document xmldoc, Element parmSec)
	{
	try
	{
		parmSec.setAttribute("count", Integer.toString(m_items.size()));

		if (m_items.size() > 0)
		{
			// Add the items

			for (int loop=0; loop<m_items.size(); loop++)
			{
				Element itemSection = xmldoc.createElement("ITEM");
				parmSec.appendChild(itemSection);

				String val = (String)m_items.elementAt(loop);
				itemSection.setAttribute("value", cleanChars(val));
			}
		}

		return "";
	}
	catch (DOMException e)
	{
		return "asysParmVector::serializeXML --> " + e.getMessage();
	}
	}


	/**
	 * Writes attributes into a start tag the caller has already opened, then closes that tag with
	 * ">", so the caller must write both the opening name and the matching end tag. For items
	 * "a","b" the text is count="2" ><ITEM value="..."  /><ITEM value="..."  />, with each value
	 * passed through cleanChars.
	 */
	public String serializeXml(StringWriter xmlString)
	{
		xmlString.write("count=\""+Integer.toString(m_items.size())+"\" ");
		xmlString.write(">");

		if (m_items.size() > 0)
		{
			// Add the items

			for (int loop=0; loop<m_items.size(); loop++)
			{
				xmlString.write("<ITEM ");

				String val = (String)m_items.elementAt(loop);
				xmlString.write("value=\""+cleanChars(val)+"\" ");

				xmlString.write(" />");
			}
		}

		return "";
	}


	/**
	 * Called for each start element while parsing, and only ITEM is used. Each ITEM appends its
	 * value attribute in document order, so the list rebuilds in the order it was written. An ITEM
	 * without that attribute adds null, because Attributes.getValue returns null for a missing
	 * name, and any exception here is swallowed.
	 */
	public void newElement(String name, Attributes atts)
	{
		if (name.equals("ITEM"))
		{
			try
			{
				m_items.addElement(atts.getValue("value"));
			}
			catch (Exception e)
			{
			}
		}
	}


	/**
	 * Nothing is gathered here because every value arrives in an attribute, not in element text.
	 */
	public void endElement(String name) {}
	public void newChars(char ch[], int start, int length) {}


	/**
	 * Each overload appends its arguments in order after any existing items, without clearing
	 * them; setValues("x","y") on a list holding "a" gives "a","x","y". The overloads stop at
	 * fifteen values, so longer lists need repeated calls or add.
	 */
	public void setValues(String v1) { m_items.addElement(v1); }
	public void setValues(String v1, String v2)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
	}
	public void setValues(String v1, String v2, String v3)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
	}
	public void setValues(String v1, String v2, String v3, String v4)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
	}
	public void setValues(String v1, String v2, String v3, String v4, String v5)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
	}
	public void setValues(	String v1, String v2, String v3, String v4, String v5,
							String v6)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
	}
	public void setValues(	String v1, String v2, String v3, String v4, String v5,
							String v6, String v7)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
	}
	public void setValues(	String v1, String v2, String v3, String v4, String v5,
							String v6, String v7, String v8)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
	}
	public void setValues(	String v1, String v2, String v3, String v4, String v5,
							String v6, String v7, String v8, String v9)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
	}
	public void setValues(	String v1, String v2, String v3, String v4, String v5,
							String v6, String v7, String v8, String v9, String v10)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
	}
	public void setValues(	String v1, String v2, String v3, String v4, String v5,
							String v6, String v7, String v8, String v9, String v10,
							String v11)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
		m_items.addElement(v11);
	}
	public void setValues(	String v1, String v2, String v3, String v4, String v5,
							String v6, String v7, String v8, String v9, String v10,
							String v11, String v12)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
		m_items.addElement(v11);
		m_items.addElement(v12);
	}
	public void setValues(	String v1, String v2, String v3, String v4, String v5,
							String v6, String v7, String v8, String v9, String v10,
							String v11, String v12, String v13)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
		m_items.addElement(v11);
		m_items.addElement(v12);
		m_items.addElement(v13);
	}
	public void setValues(	String v1, String v2, String v3, String v4, String v5,
							String v6, String v7, String v8, String v9, String v10,
							String v11, String v12, String v13, String v14)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
		m_items.addElement(v11);
		m_items.addElement(v12);
		m_items.addElement(v13);
		m_items.addElement(v14);
	}
	public void setValues(	String v1, String v2, String v3, String v4, String v5,
							String v6, String v7, String v8, String v9, String v10,
							String v11, String v12, String v13, String v14,
							String v15)
	{
		m_items.addElement(v1);
		m_items.addElement(v2);
		m_items.addElement(v3);
		m_items.addElement(v4);
		m_items.addElement(v5);
		m_items.addElement(v6);
		m_items.addElement(v7);
		m_items.addElement(v8);
		m_items.addElement(v9);
		m_items.addElement(v10);
		m_items.addElement(v11);
		m_items.addElement(v12);
		m_items.addElement(v13);
		m_items.addElement(v14);
		m_items.addElement(v15);
	}
}
