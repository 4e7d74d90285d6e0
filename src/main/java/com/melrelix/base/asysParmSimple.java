package com.melrelix.base;

import java.io.StringWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/////////////////////////////////////////////////////////////////////////
//
// Title:       AgentSys
// File:        asysParmSimple.java
// Description: Handles the serialization of a simple text parm.
//
/////////////////////////////////////////////////////////////////////////


public class asysParmSimple extends asysParmBase
{
    public String   m_parm;

    public asysParmSimple ()
    {
        m_parm = "";
    }

    public String serializeXml (Document doc, Element parent)
    {
        try
        {
            // The value goes in as a text node, which the DOM escapes, rather than as attributes.
            parent.appendChild (doc.createTextNode (m_parm));
        }
        catch (DOMException de)
        {
            return "asysParmSimple::serializeXML --> " + de.getMessage();
        }

        return "";
    }

    public String serializeXml (StringWriter xml)
    {
        // A simple parm has no attributes, so the tag is closed at once and the cleaned text
        // follows as its content.
        xml.write (">");

        // Clean any special characters
        xml.write (cleanChars (m_parm));

        return "";
    }


    public void newElement (String tagname, Attributes attributes) 
    {
    }

    public void endElement (String tagname) 
    {
    }

    public void newChars (char[] ch, int start, int len)
    {
        // The text may come in several chunks: each adds to m_parm.
        m_parm += new String (ch, start, len);
    }

}
