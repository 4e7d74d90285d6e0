/*
 * Carries nine fields (a machine name, port, agent, type, source engine, transaction id, return
 * code, reason and error message) as attributes of one XML element. Both serializeXml forms write
 * the same nine attribute names that newElement reads back. The element has no child content, so
 * endElement and newChars do nothing.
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
// File:        asysParmRedirect.java
// Description: Implement Redirection information serialization.
//
/////////////////////////////////////////////////////////////////////////



public class asysParmRedirect  extends asysParmBase
{

    // Redirect types
    public static final int REDIR_TYPE_PUT = 1;
    public static final int REDIR_TYPE_GET = 2;
    public static final int REDIR_TYPE_DELETE = 3;
    public static final int REDIR_TYPE_COPY = 4;


    public String m_mach;
    public int    m_port;
    public String m_agent;
    public int    m_type;
    public String m_srcEngine;
    public int    m_transId;
    public int    m_rCode;
    public int    m_reason;
    public String m_errMsg;

    public asysParmRedirect ()
    {
        m_mach = "";
        // Default port used until newElement parses one or a caller sets it.
        m_port = 2102;
        m_agent = "";
        // Starts at 0, which matches none of the REDIR_TYPE values 1 to 4 until a caller sets it.
        m_type = 0;
        m_srcEngine = "";
        m_transId = 0;
        m_rCode = 0;
        m_reason = 0;
        m_errMsg = "";
    }


    /**
     * Strings go into the DOM without asysTransact.escapeAttr, unlike the string form. Returns an
     * empty string on success or the DOMException message.
     */
    public String serializeXml (Document doc, Element parent)
    {
        try
        {
            parent.setAttribute ("mach", m_mach);
            parent.setAttribute ("port", Integer.toString(m_port));
            parent.setAttribute ("agent", m_agent);
            parent.setAttribute ("type", Integer.toString(m_type));
            parent.setAttribute ("rcode", Integer.toString(m_rCode));
            parent.setAttribute ("reason", Integer.toString(m_reason));
            parent.setAttribute ("errmsg", m_errMsg);
            parent.setAttribute ("srcengine", m_srcEngine);
            parent.setAttribute ("transid", Integer.toString(m_transId));
        }
        catch (DOMException de)
        {
            return "asysParmRedirect::serializeXML --> " + de.getMessage();
        }

        return "";
    }

    public String serializeXml (StringWriter xml)
    {
         // String values are escaped as they are, with no cleanChars, unlike some other parms.
         xml.write ("mach=\"" + asysTransact.escapeAttr(m_mach) + "\" ");
         xml.write ("port=\"" + Integer.toString(m_port) + "\" ");
         xml.write ("agent=\"" + asysTransact.escapeAttr(m_agent) + "\" ");
         xml.write ("type=\"" + Integer.toString(m_type) + "\" ");
         xml.write ("rcode=\"" + Integer.toString(m_rCode) + "\" ");
         xml.write ("reason=\"" + Integer.toString(m_reason) + "\" ");
         xml.write ("errmsg=\"" + asysTransact.escapeAttr(m_errMsg) + "\" ");
         xml.write ("srcengine=\"" + asysTransact.escapeAttr(m_srcEngine) + "\" ");
         xml.write ("transid=\"" + Integer.toString(m_transId) + "\" ");

        xml.write (">");

        return "";
    }

    /**
     * Every attribute must be present: a missing int attribute hands null to Integer.parseInt,
     * which throws NumberFormatException, and the fields after it keep their old values.
     */
    public void newElement (String tagname, Attributes attributes) 
    {
        m_mach = attributes.getValue ("mach");
        m_port = Integer.parseInt (attributes.getValue ("port"));
        m_agent = attributes.getValue ("agent");
        m_type = Integer.parseInt (attributes.getValue ("type"));
        m_rCode = Integer.parseInt (attributes.getValue ("rcode"));
        m_reason = Integer.parseInt (attributes.getValue ("reason"));
        m_errMsg = attributes.getValue ("errmsg");
        m_srcEngine = attributes.getValue ("srcengine");
        m_transId = Integer.parseInt (attributes.getValue ("transid"));
    }

    /**
     * All data travels in the start tag's attributes, so closing tags and text need no handling.
     */
    public void endElement (String tagname) 
    {

    }

    public void newChars (char[] ch, int start, int len)
    {
    }


}
