/*
 * Keeps string name/value pairs in a Hashtable and moves them to and from the attributes of one
 * XML element, next to the asysId and asysSubCmd fields held by asysParmBase. Pairs come in
 * through setValue or, while parsing, newElement, and leave through either serializeXml form or
 * dump. getValue reads a pair back, and makeDuplicate copies the id, sub-command, list flag and
 * table.
 */
package com.melrelix.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/////////////////////////////////////////////////////////////////////////
//
// Title:       AgentSys
// File:        asysParmHashtable.java
// Description: Implement Name/Value XML pairs serialization.
//              This differs from the asysParmVector in the fact that this
//              class is using a Hashtable rather than a Vector.
//
/////////////////////////////////////////////////////////////////////////


//
// Implements a Hashtable object that is serializable to XML
//
public class asysParmHashtable extends asysParmBase
{
    //
    // Public Members
    //
    public Hashtable    m_table;        // HashTable object

    public asysParmHashtable ()
    {
        super ();

        m_table = new Hashtable ();
    }
    
    // Methods

    //
    // Add a parm field with name/value
    //
    public void setValue (String sName, String sParm)
    {
        // Hashtable rejects a null name or value with a NullPointerException, and a repeated name
        // replaces the earlier value.
        m_table.put(sName, sParm);
    }

    /**
     * Writes the id, the sub-command and every pair as attributes of parent, without cleanChars,
     * then returns an empty string on success or the DOMException message.
     */
    public String serializeXml (Document doc, Element parent)
    {
        try
        {
            parent.setAttribute ("asysId", m_id);
            parent.setAttribute ("asysSubCmd", Integer.toString(m_subCmd));

            String sFieldName;
            String sFieldValue;
            // Hashtable enumeration order is unspecified, so the attribute order may differ from
            // the order in which pairs were added.
            Enumeration e = m_table.keys();
            while (e.hasMoreElements())
            {
                sFieldName = (String) e.nextElement();
                sFieldValue = (String) m_table.get(sFieldName);
                parent.setAttribute(sFieldName,sFieldValue);
            }
        }
        catch (DOMException de)
        {
            return "asysParmHashtable::serializeXML --> " + de.getMessage();
        }

        return "";
    }

    /**
     * Writes only the attributes and the closing '>' of a start tag the caller has already opened.
     * The caller also writes the end tag, as asysParmList does around LITEM.
     */
    public String serializeXml (StringWriter xml)
    {
        xml.write ("asysId=\"" + m_id + "\" ");
        xml.write ("asysSubCmd=\"" + Integer.toString(m_subCmd) + "\" ");

        String sFieldName;
        String sFieldValue;

        Enumeration e = m_table.keys();
        while (e.hasMoreElements())
        {
            sFieldName = (String) e.nextElement();
            sFieldValue = (String) m_table.get(sFieldName);

            // A key named class is left out here, though the DOM form writes it; both names and
            // values pass through cleanChars.
            if (!sFieldName.equals("class"))
            {
                xml.write (cleanChars (sFieldName) + "=\"" + cleanChars (sFieldValue) + "\" ");
            }
        }

        xml.write (">");


        return "";
    }

    /**
     * Reads back one element's attributes: asysId and asysSubCmd fill the base fields, and every
     * other attribute becomes a pair that replaces any pair of the same name.
     */
    public void newElement (String tagname, Attributes attributes) 
    {
        String name;
        String value;
        int len = attributes.getLength();
        // Process each attribute
        for(int i = 0; i < len; i++) 
        {

            // Note XML is case-sensitive
            name = attributes.getQName(i);          // Attr name
            value = attributes.getValue(i);         // Attr value

            if (name.equals("asysId")) 
            {
                m_id = value;
            }
            else if (name.equals("asysSubCmd"))
            {
                // Integer.parseInt throws NumberFormatException if the attribute is not a decimal
                // int, and attributes handled before it stay applied.
                m_subCmd = Integer.parseInt(value);
            }
            else 
            {
                // Add pair
                m_table.put(name, value);
            }
        }
    }

    //
    // Retrieve a value in the table
    //
    public String getValue(String nameField)
    {
        String sRetValue = (String) m_table.get(nameField);
        // A missing name gives an empty string, so callers cannot tell it apart from a stored
        // empty value.
        if (sRetValue == null)
        {
            sRetValue = "";
        }

        return sRetValue;
    }

    public void dump (PrintWriter pDump)
    {
        // Dump Base object message
        super.dump (pDump);

        pDump.println ("ID='" + m_id + "'");
        pDump.println ("SubCmd='" + m_subCmd + "'");
        pDump.println ("--* table *--");

        String sFieldName;
        String sFieldValue;

        Enumeration e = m_table.keys();
        while (e.hasMoreElements())
        {
            sFieldName = (String) e.nextElement();
            sFieldValue = (String) m_table.get(sFieldName);
            pDump.println (sFieldName + "='" + sFieldValue + "'");
        }
    }

    public asysParmBase makeDuplicate ()
    {
        asysParmHashtable ret;
        
        ret = new asysParmHashtable ();
        ret.m_isList = m_isList;
        ret.m_id = m_id;
        ret.m_subCmd = m_subCmd;
        // Hashtable.clone copies the table but shares its keys and values; the String values
        // stored by setValue and newElement cannot change, so both copies stay independent for
        // them.
        ret.m_table = (Hashtable) m_table.clone ();

        return ret;
    }
    
}
