/*
 * Holds one trace setting (a name, an on/off flag, a count and an options string) and maps it to
 * the attributes of an XML element. Both serializeXml forms write name, enabled as TRUE or FALSE,
 * refcount and options. newElement reads the same attributes back, and getValue returns any of
 * them as text by an upper-case field name.
 */
package com.melrelix.base;

import java.io.StringWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/////////////////////////////////////////////////////////////////////////
//
// Title:       AgentSys
// File:        asysParmTrace.java
// Description: Implement trace settings serialization.
//
/////////////////////////////////////////////////////////////////////////



public class asysParmTrace
    extends asysParmBase
{
   
    //////////////////////////////////////////////////////////
    //
    // Public Members
    //
    //////////////////////////////////////////////////////////
    
    //
    // Trace type
    //
    public String   m_name = "";
    
    //
    // Is Trace enabled
    //
    public boolean  m_enabled = false;
    
    //
    // Trace reference counter
    //
    public int      m_refCount = 0;
    
    //
    // Trace options
    //
    public String   m_options = "";
    
    
    //////////////////////////////////////////////////////////
    //
    // Constructors
    //
    //////////////////////////////////////////////////////////
    
    //
    // Default
    //
    public asysParmTrace ()
    {
    }
    
    
    /**
     * Sets all four fields at once; the no-argument constructor keeps the field defaults of empty
     * text, false and 0.
     */
    public asysParmTrace (String name, boolean enabled, int refCount, String options)
    {
        m_name     = name;
        m_enabled  = enabled;
        m_refCount = refCount;
        m_options  = options;
    }
    
    
    //////////////////////////////////////////////////////////
    //
    // Serialization
    //
    //////////////////////////////////////////////////////////
    
    //
    // Serialize to XML DOM
    //
    public String serializeXml (Document doc, Element parent)
    {
        // Returns an empty string on success or the DOMException message; name and options go in
        // here without escaping.
        try
        {
            parent.setAttribute ("name", m_name);
            if (m_enabled) 
            {
                parent.setAttribute ("enabled", "TRUE");
            }
            else
            {
                parent.setAttribute ("enabled", "FALSE");
            }
            
            parent.setAttribute ("refcount", Integer.toString(m_refCount));
            parent.setAttribute ("options", m_options);          
        }
        catch (DOMException de)
        {
            return "asysParmTrace::serializeXML --> " + de.getMessage ();
        }

        return "";
    }

    
    //
    // Serialize to an XML string
    //
    public String serializeXml (StringWriter xml)
    {


        // Name and options are escaped without cleanChars, so their text reads back as given.
        xml.write ("name=\"" + asysTransact.escapeAttr(m_name)+ "\" ");
        if (m_enabled) 
        {
            xml.write ("enabled=\"TRUE\" ");
        }
        else
        {
            xml.write ("enabled=\"FALSE\" ");
        }
        
        xml.write ("refcount=\"" + Integer.toString(m_refCount) + "\" ");
        xml.write ("options=\"" + asysTransact.escapeAttr(m_options) + "\" ");

        // Closes the start tag the caller opened; the caller writes the end tag.
        xml.write (">");

        return "";
    }

    
    //
    // Deserialize from XML attributes
    //
    public void newElement (String tagname, Attributes attributes)
    {
        m_name = attributes.getValue ("name");
        String sEnabled = attributes.getValue ("enabled");
        // The match is exact and case-sensitive: only TRUE enables, so true or yes read as
        // disabled, and a missing enabled attribute gives null and a NullPointerException.
        if (sEnabled.equals ("TRUE"))
        {
            m_enabled = true;
        }
        else
        {
            m_enabled = false;
        }
        
        // A missing or non-numeric refcount makes Integer.parseInt throw NumberFormatException
        // after name and enabled are already set.
        m_refCount = Integer.parseInt (attributes.getValue ("refcount"));
        m_options = attributes.getValue ("options");
    }
    
    
    //
    // Get a value by field
    //
    public String getValue (String field)
    {
        // Field names must match exactly; for example, REFCOUNT with m_refCount 3 returns the text
        // 3, and any unknown field returns the fixed message below.
        if (field.equals ("NAME"))
        {
            return m_name;
        }
        else if (field.equals ("ENABLED"))
        {
            if (m_enabled) 
            {
                return "TRUE";
            }
            else
            {
                return "FALSE";
            }
        }
        else if (field.equals ("REFCOUNT"))
        {
            return Integer.toString (m_refCount);
        }
        else if (field.equals ("OPTIONS"))
        {
            return m_options;
        }
        
        return "Unknown field in ParmTrace";
    }


    
}  // asysParmTrace
