/*
 * Holds one name/value pair and maps it to the name, value and optional base64value attributes of
 * an XML element, in both DOM and string form. When m_base64Value is set, both serializers pass
 * the value through Codecs.base64Encode and add base64value="true". newElement decodes the value
 * when that attribute reads true in any letter case.
 */
package com.melrelix.base;

import com.melrelix.agents.data.searchext.Codecs;

import java.io.StringWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/////////////////////////////////////////////////////////////////////////
//
// Title:       AgentSys
// File:        asysParmNameValue.java
// Description: Implement Name/Value XML pairs serialization.
//
/////////////////////////////////////////////////////////////////////////



public class asysParmNameValue extends asysParmBase
{
    public String   m_name = "";
    public String   m_value = "";
    /**
     * Only the writers read this flag; newElement never sets it, so a parsed pair is written back
     * in plain form unless a caller sets it.
     */
    public boolean  m_base64Value = false;


    public asysParmNameValue ()
    {
    }

    public asysParmNameValue (String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    public String serializeXml (Document doc, Element parent)
    {
        try
        {
            parent.setAttribute ("name", cleanChars (m_name));
            if (m_base64Value)
            {
                parent.setAttribute ("value", Codecs.base64Encode (m_value));
                parent.setAttribute ("base64value", "true");
            } else
            {
                parent.setAttribute ("value", cleanChars (m_value, false));
            }
        }
        catch (DOMException de)
        {
            return "asysParmNameValue::serializeXML --> " + de.getMessage();
        }

        return "";
    }


    public String serializeXml (StringWriter xml)
    {
        xml.write ("name=\"" + cleanChars(m_name) + "\" ");
        
        // As in the DOM form, the flag writes the value base64 encoded and marked.
        if (m_base64Value)
        {
            xml.write ("value=\"" + Codecs.base64Encode (m_value) + "\" base64value=\"true\" ");
        } else
        {
            xml.write ("value=\"" + cleanChars (m_value, false) + "\" ");
        }
       

        xml.write (">");

        return "";
    }


    public void newElement (String tagname, Attributes attributes)
    {
        // Attributes.getValue returns null for a missing attribute, so an element without name or
        // value leaves that field null rather than empty.
        m_name = attributes.getValue ("name");
        String sBase64Value = attributes.getValue ("base64value");
        if (sBase64Value != null && sBase64Value.equalsIgnoreCase ("true"))
        {
            m_value = Codecs.base64Decode (attributes.getValue ("value"));
        } else
        {
            m_value = attributes.getValue ("value");

        }
    }

    /**
     * Accepts only the exact upper-case NAME and VALUE; any other field gets back the fixed text
     * below rather than null.
     */
    public String getValue (String field)
    {
        if (field.equals ("NAME"))
        {
            return m_name;
        }
        else if (field.equals ("VALUE"))
        {
            return m_value;
        }

        return "Unknown field in ParmTrace";
    }


}
