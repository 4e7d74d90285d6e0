/*
 * Holds one transaction message exchanged between agents and converts it to and from XML.
 * serializeXml writes the scalar fields as attributes of a caller-supplied element. It adds an
 * ERROR child only for a non-OK rCode and an AUTH child only for a non-empty user. newElement
 * reads these back when called for TRANS, ERROR and AUTH elements with their SAX attributes. The
 * payload references m_parm and m_data travel with the object but are written by neither
 * serializer. start and end give the transaction a random UUID id if it has none, and makeCopy
 * builds a field-by-field copy of most routing, error and credential fields.
 */
package com.melrelix.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class asysTransact
        extends asysParmBase {

    public static final int NORSP = 1;
    public static final int RSP_REQUESTED = 2;
    public static final int RSP = 3;
    // flags
    public static final int DATTYPE_REDIR = 1;
    public static final int DATTYPE_REDIRS = 2;
    public static final int DATTYPE_FILE = 3;
    public static final int DATTYPE_FILES = 4;
    public static final int DATTYPE_LIST = 5;
    public static final int DATTYPE_TRANSINF = 6;
    // rCodes
    public static final int RCODE_OK = 0;
    public static final int RCODE_NODATA = 1; // no response but no error
    public static final int RCODE_WARNING = 2;
    public static final int RCODE_ERROR = 3;

    /**
     * Numeric command code; the DataSender in the socket server sets it to 11 on the transaction
     * it sends right after reconnecting.
     */
    public int m_cmd = 0;
    public int m_type = 0;
    /**
     * Defaults to DATTYPE_REDIR and travels as the flags attribute.
     */
    public int m_flags = DATTYPE_REDIR;
    public int m_rCode = RCODE_OK;
    public String m_targetMach = "";
    public String m_targetAgent = "";
    public String m_srcMach = "";
    public String m_srcAgent = "";
    /**
     * Empty when absent. newElement turns a missing syncid attribute into "", so the length checks
     * in both serializers see a string, and the attribute is written only when non-empty.
     */
    public String m_syncId = "";
    /**
     * Carried by makeCopy and shown by toString; it is not part of the XML.
     */
    public Integer m_returnLink = null;
    public byte[] m_orgData = null;
    /**
     * m_parm and m_data are assigned by reference in makeCopy, so a copy shares these objects with
     * the original.
     */
    public asysParmBase m_parm = null;
    public asysParmBase m_data = null;
    public int m_reason1 = 0;
    public int m_reason2 = 0;
    public String m_errMsg = "";
    /**
     * A non-empty m_user is what triggers the AUTH child; the password is written as given in both
     * serializers and is masked only in dump.
     */
    public String m_user = "";
    public String m_pswd = "";
    public String m_authCode = "";
    public String m_archiveInfo = "";
    public String m_descr = "";
    /**
     * Null until newElement reads it or start or end assigns one; the serializers write it only
     * when non-null and non-empty.
     */
    public String transactionId;
    public int m_retryCount = 0;

    public asysTransact() {
    }

    /**
     * DOM form: writes the same attributes as the string form. Returns an empty string on success
     * or the DOM error text.
     */
    @Override
    public String serializeXml(Document p_doc, Element p_node) {
        // A DOMException from any attribute or child creation stops the remaining steps and is
        // returned as text instead of thrown, so the node may be left partly filled.
        try {
            p_node.setAttribute("cmd", Integer.toString(m_cmd));
            p_node.setAttribute("type", Integer.toString(m_type));
            p_node.setAttribute("flags", Integer.toString(m_flags));
            p_node.setAttribute("rcode", Integer.toString(m_rCode));
            p_node.setAttribute("id", m_id);
            p_node.setAttribute("subcmd", Integer.toString(m_subCmd));
            p_node.setAttribute("tmach", m_targetMach);
            p_node.setAttribute("tagent", m_targetAgent);
            p_node.setAttribute("smach", m_srcMach);
            p_node.setAttribute("sagent", m_srcAgent);
            p_node.setAttribute("tarchive", m_archiveInfo);
            p_node.setAttribute("descr", m_descr);
            if (m_rCode != RCODE_OK) {
                Element errSect = p_doc.createElement("ERROR");
                errSect.setAttribute("r1", Integer.toString(m_reason1));
                errSect.setAttribute("r2", Integer.toString(m_reason2));
                errSect.setAttribute("msg", m_errMsg);
                p_node.appendChild(errSect);
            }
            if (!m_user.equals("")) {
                Element acct = p_doc.createElement("AUTH");
                acct.setAttribute("user", m_user);
                acct.setAttribute("pswd", m_pswd);
                acct.setAttribute("authcode", m_authCode);
                p_node.appendChild(acct);
            }

            if (transactionId != null && transactionId.length() > 0) {
                p_node.setAttribute("transactionid", transactionId);
            }
            if (m_syncId.length() > 0) {
                p_node.setAttribute("syncid", m_syncId);
            }
        } catch (DOMException ex) {
            return "asysTransact::serializeXML --> " + ex.getMessage();
        }
        return "";
    }

    @Override
    public String serializeXml(StringWriter p_str) {
        // Output starts at the first attribute and closes the start tag with ">" before any child
        // elements, so the caller writes the opening "<" and element name before this and the
        // closing tag after it.
        p_str.write("cmd=\"" + Integer.toString(m_cmd) + "\" ");
        p_str.write("type=\"" + Integer.toString(m_type) + "\" ");
        p_str.write("flags=\"" + Integer.toString(m_flags) + "\" ");
        p_str.write("rcode=\"" + Integer.toString(m_rCode) + "\" ");
        p_str.write("id=\"" + escapeAttr(m_id) + "\" ");
        p_str.write("subcmd=\"" + Integer.toString(m_subCmd) + "\" ");
        p_str.write("tmach=\"" + escapeAttr(m_targetMach) + "\" ");
        p_str.write("tagent=\"" + escapeAttr(m_targetAgent) + "\" ");
        p_str.write("smach=\"" + escapeAttr(m_srcMach) + "\" ");
        p_str.write("sagent=\"" + escapeAttr(m_srcAgent) + "\" ");
        p_str.write("tarchive=\"" + escapeAttr(m_archiveInfo) + "\" ");
        p_str.write("descr=\"" + escapeAttr(m_descr) + "\" ");
        // transactionid and syncid have to be written here, before the ">" below, because
        // attributes cannot follow the end of the start tag.
        if (transactionId != null && transactionId.length() > 0) {
            p_str.write("transactionid=\"" + escapeAttr(transactionId) + "\" ");
        }
        if (m_syncId.length() > 0) {
            p_str.write("syncid=\"" + escapeAttr(m_syncId) + "\" ");
        }
        p_str.write(">");
        if (m_rCode != RCODE_OK) {
            p_str.write("<ERROR ");
            p_str.write("r1=\"" + Integer.toString(m_reason1) + "\" ");
            p_str.write("r2=\"" + Integer.toString(m_reason2) + "\" ");
            // The message text goes through cleanChars rather than escapeAttr.
            p_str.write("msg=\"" + cleanChars(m_errMsg) + "\" ");
            p_str.write(" />");
        }
        if (!m_user.equals("")) {
            p_str.write("<AUTH ");
            p_str.write("user=\"" + escapeAttr(m_user) + "\" ");
            p_str.write("pswd=\"" + escapeAttr(m_pswd) + "\" ");
            p_str.write("authcode=\"" + escapeAttr(m_authCode) + "\" ");
            p_str.write(" />");
        }
        // The only return value is "", because StringWriter.write raises no checked error.
        return "";
    }

    /**
     * Escapes the five XML-special characters for use inside a double-quoted attribute. Example:
     * a&"b becomes a&amp;&quot;b. A null input gives null, which the caller concatenates as the
     * text null.
     */
    static String escapeAttr(String p_val) {
        if (p_val == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(p_val.length());
        for (int i = 0; i < p_val.length(); i++) {
            char c = p_val.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void newElement(String p_element,
            Attributes p_attribs) {

        // Absent attributes come back null. Integer.parseInt on a missing or non-numeric cmd,
        // type, flags, rcode or subcmd throws NumberFormatException out of this method, and fields
        // assigned before it stay changed. Example: with rcode="x", m_cmd, m_type and m_flags are
        // already updated when the exception leaves.
        if (p_element.equals("TRANS")) {
            m_cmd = Integer.parseInt(p_attribs.getValue("cmd"));
            m_type = Integer.parseInt(p_attribs.getValue("type"));
            m_flags = Integer.parseInt(p_attribs.getValue("flags"));
            m_rCode = Integer.parseInt(p_attribs.getValue("rcode"));
            m_id = p_attribs.getValue("id");
            m_subCmd = Integer.parseInt(p_attribs.getValue("subcmd"));
            m_targetMach = p_attribs.getValue("tmach");
            m_targetAgent = p_attribs.getValue("tagent");
            m_srcMach = p_attribs.getValue("smach");
            m_srcAgent = p_attribs.getValue("sagent");
            m_syncId = p_attribs.getValue("syncid");
            if (m_syncId == null) {
                m_syncId = "";
            }
            // Unlike syncid, a missing tarchive, descr or transactionid is stored as null.
            m_archiveInfo = p_attribs.getValue("tarchive");
            m_descr = p_attribs.getValue("descr");
            transactionId = p_attribs.getValue("transactionid");
        } else if (p_element.equals("ERROR")) {
            m_reason1 = Integer.parseInt(p_attribs.getValue("r1"));
            m_reason2 = Integer.parseInt(p_attribs.getValue("r2"));
            m_errMsg = p_attribs.getValue("msg");
        } else if (p_element.equals("AUTH")) {
            m_user = p_attribs.getValue("user");
            m_pswd = p_attribs.getValue("pswd");
            m_authCode = p_attribs.getValue("authcode");
        }
    }

    /**
     * End tags and character data are not used; all state comes from attributes.
     */
    @Override
    public void endElement(String p_str) {
    }

    @Override
    public void newChars(char[] p_str,
            int p_start,
            int p_len) {
    }

    /**
     * Writes one name=value line per field; m_subCmd, m_syncId, transactionId and the payload
     * objects are not included.
     */
    @Override
    public void dump(PrintWriter p_dump) {
        p_dump.println("cmd=" + Integer.toString(m_cmd));
        p_dump.println("type=" + Integer.toString(m_type));
        p_dump.println("flags=" + Integer.toString(m_flags));
        p_dump.println("rCode=" + Integer.toString(m_rCode));
        p_dump.println("id='" + m_id + "'");
        p_dump.println("targetMach='" + m_targetMach + "'");
        p_dump.println("targetAgent='" + m_targetAgent + "'");
        p_dump.println("srcMach='" + m_srcMach + "'");
        p_dump.println("srcAgent='" + m_srcAgent + "'");
        p_dump.println("tarchive='" + m_archiveInfo + "'");
        p_dump.println("descr='" + m_descr + "'");
        p_dump.println("user='" + m_user + "'");
        // the password itself is never written to the dump
        p_dump.println("pswd='" + (m_pswd == null || m_pswd.length() == 0 ? "" : "***") + "'");
        p_dump.println("authCode='" + m_authCode + "'");
        p_dump.println("reason1=" + Integer.toString(m_reason1));
        p_dump.println("reason2=" + Integer.toString(m_reason2));
        p_dump.println("errMsg='" + m_errMsg + "'");
    }

    /**
     * Copies routing, error, credential and payload fields one by one. m_id, m_subCmd, m_syncId,
     * transactionId, m_orgData and m_retryCount are not assigned, so they keep what the
     * no-argument constructor leaves.
     */
    public asysTransact makeCopy() {
        asysTransact ret = new asysTransact();
        ret.m_cmd = m_cmd;
        ret.m_type = m_type;
        ret.m_flags = m_flags;
        ret.m_rCode = m_rCode;
        ret.m_targetMach = m_targetMach;
        ret.m_targetAgent = m_targetAgent;
        ret.m_srcMach = m_srcMach;
        ret.m_srcAgent = m_srcAgent;
        ret.m_archiveInfo = m_archiveInfo;
        ret.m_descr = m_descr;
        ret.m_returnLink = m_returnLink;
        ret.m_parm = m_parm;
        ret.m_data = m_data;
        ret.m_reason1 = m_reason1;
        ret.m_reason2 = m_reason2;
        ret.m_errMsg = m_errMsg;
        ret.m_user = m_user;
        ret.m_pswd = m_pswd;
        ret.m_authCode = m_authCode;
        return ret;
    }

    /**
     * Assigns a random UUID string only when transactionId is null or empty, so a second call, or
     * a call after newElement read a transactionid, keeps the existing value.
     */
    public void start() {
        if (transactionId == null || transactionId.length() < 1) {
            transactionId = UUID.randomUUID().toString();
        }

    }

    /**
     * Ensures an id the same way as start; the returned value depends only on success.
     */
    public boolean end(boolean success, String operation) {
        if (transactionId == null || transactionId.length() < 1) {
            transactionId = UUID.randomUUID().toString();
        }

        return success;
    }

    /**
     * Credentials, error fields and descriptive strings are left out of this text.
     */
    @Override
    public String toString() {
        return "asysTransact [m_cmd=" + m_cmd + ", m_subCmd=" + m_subCmd
                + ", m_type=" + m_type
                + ", m_flags=" + m_flags + ", m_rCode=" + m_rCode
                + ", m_targetMach="
                + m_targetMach + ", m_targetAgent=" + m_targetAgent
                + ", m_srcMach="
                + m_srcMach + ", m_srcAgent=" + m_srcAgent + ", m_syncId="
                + m_syncId
                + ", m_returnLink=" + m_returnLink + ", m_parm=" + m_parm
                + ", m_data="
                + m_data + ", transactionId=" + transactionId + "]";
    }
}
