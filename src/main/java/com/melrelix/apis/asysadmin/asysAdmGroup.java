/*
 * Manages one group. create, update and the delete forms send authcmd requests for the group in
 * m_roleId, addExtAttr and deleteExtAttr write or remove its rows in a named extended-attribute
 * table, and retrieveExtAttrs asks for its attributes. Each request is a DATA transaction carrying
 * the caller's auth id and an authcmd, and its result comes from xmit. Only retrieveExtAttrs sets
 * m_op to 5, and xmitResponse uses that value to rebuild m_roleAttrs and m_roleExtAttrs from the
 * reply rows, which getAttribute, getAttrCount and getAttr then read.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is for admin group.
 */
public class asysAdmGroup extends asysApiBase
{
	private int m_op;
	private asysWebMsg m_wMsg = null;

	public String m_roleId = "";
	public String m_descr = "";
	public String m_adminSClass = "";
    /**
     * Name-to-value map of every attribute row from the last successful retrieveExtAttrs, fixed
     * and extended alike. When a name repeats, the later row's value wins.
     */
    public Hashtable m_roleAttrs = new Hashtable();  //for storing fixed group attrs
	/**
	 * String[2] pairs of name and value, kept in reply order, only for rows typed extattr.
	 */
	public Vector m_roleExtAttrs = new Vector();  //for storing extended group attrs

	public asysAdmGroup(asysConnectBase c, asysWebMsg wMsg)
	{
		setConnect(c);
		m_wMsg     = wMsg;
	}

	public int create(String thruEngine, String auth)
	{
		String error;

		// UserGroup add
		m_op = 1; //Add group

		// Id, description and m_adminSClass must all be non-blank. A failure returns 3 with the
		// localized message and sends nothing.
		if (m_roleId == null || m_roleId.trim().length()==0)
		{
			error = webMsg("asysauth.groupedit", "Invalid Group Id");
			setLastError(error);
			return 3;
		}

		if (m_descr == null || m_descr.trim().length()==0)
		{
			error = webMsg("asysauth.groupedit", "Invalid Description");
			setLastError(error);
			return 3;
		}

		if (m_adminSClass == null || m_adminSClass.trim().length()==0)
		{
			error = webMsg("asysauth.groupedit", "Invalid m_adminSClass");
			setLastError(error);
			return 3;
		}

		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, 1000);
		p.setValue("id",      auth);
		p.setValue("authcmd", "addgroup");
		p.setValue("groupid", m_roleId);
		p.setValue("descr",   m_descr);
		// m_adminSClass goes out under the key sclass, not adminsclass as in the field-type and
		// filter classes.
		p.setValue("sclass",  m_adminSClass);

	    return xmit(t);
	}

	public int update(String thruEngine, String auth)
	{
		String error;

		m_op = 1;

		if (m_roleId == null || m_roleId.trim().length()==0)
		{
			error = webMsg("asysauth.groupedit", "Invalid Group Id");
			setLastError(error);
			return 3;
		}

		if (m_descr == null || m_descr.trim().length()==0)
		{
			error = webMsg("asysauth.groupedit", "Invalid Description");
			setLastError(error);
			return 3;
		}

		if (m_adminSClass == null || m_adminSClass.trim().length()==0)
		{
			error = webMsg("asysauth.groupedit", "Invalid AdminSClass");
			setLastError(error);
			return 3;
		}

		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, 1000);
		p.setValue("id",      auth);
		p.setValue("authcmd", "updgroup");
		p.setValue("groupid", m_roleId);
		p.setValue("descr",   m_descr);
		p.setValue("sclass",  m_adminSClass);

	    return xmit(t);
	}

	public int delete(String thruEngine, String auth)
	{
		String error;

		m_op = 2; //deleting group

		if (m_roleId == null || m_roleId.trim().length()==0)
		{
			error = webMsg("asysauth.groupedit", "Invalid GroupId");
			setLastError(error);
			return 3;
		}

		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, thruEngine, 1000);
		p.setValue("id", auth);
		p.setValue("authcmd", "delgroup");
		p.setValue("groupid", m_roleId);

		return xmit(t);
	}

	/**
	 * Adds tblname to the delgroup request and, unlike the two-argument form, skips the blank-id
	 * check, so m_roleId is sent as it stands.
	 */
	public int delete(String thruEngine, String auth, String tblname)
	{
		m_op = 2; //deleting group
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, 1000);
		p.setValue("id", auth);
		p.setValue("authcmd", "delgroup");
		p.setValue("groupid", m_roleId);
		p.setValue("tblname", tblname);

		return xmit(t);
	}

	public int addExtAttr(String thruEngine, String auth, String tblName, Hashtable record)
	{
		String error;

		m_op = 1; //adding group attr

		if (m_roleId == null || m_roleId.trim().length()==0)
		{
			error = webMsg("asysauth.addextgroupattr", "Invalid Group Id");
			setLastError(error);
			return 3;
		}

		if (tblName == null || tblName.trim().length()==0)
		{
			error = webMsg("asysauth.addextgroupattr", "Invalid extended attribute table name");
			setLastError(error);
			return 3;
		}

		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, 1000);
		p.setValue("id", auth);
		p.setValue("authcmd", "addgroupattr");
		p.setValue("groupid", m_roleId);
		p.setValue("tblname", tblName);
		// Flattens the record to key#::#value pairs joined by #%%#, with no separator after the
		// last pair. {a=1, b=2} becomes a#::#1#%%#b#::#2 or the reverse order, since Hashtable
		// order is unspecified. An empty record sends an empty string, and keys and values must be
		// Strings or the casts throw ClassCastException.
		StringBuffer sb = new StringBuffer();
		int cnt = 0;
		int cntMax = record.size();
		for (Enumeration e = record.keys() ; e.hasMoreElements() ;)
		{
			cnt++;
			String key = (String)e.nextElement();
			sb.append(key);
			sb.append("#::#");
			sb.append((String)record.get(key));
			// cnt reaches cntMax only on the final entry, which is what leaves off the trailing
			// separator.
			if (cnt < cntMax)
				sb.append("#%%#");
		}
		p.setValue("record", sb.toString());

		return xmit(t);
	}

	public int deleteExtAttr(String thruEngine, String auth, String tblname)
	{
		String error;

		if (m_roleId == null || m_roleId.trim().length()==0)
		{
			error = webMsg("asysauth.delgroupextattr", "Invalid Group Id");
			setLastError(error);
			return 3;
		}

		if (tblname == null || tblname.trim().length()==0)
		{
			error = webMsg("asysauth.delgroupextattr", "Invalid Group Attribute Table");
			setLastError(error);
			return 3;
		}

		m_op = 1; //deleting ext attribs

		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, thruEngine, 1000);

		p.setValue("id",      auth);
		p.setValue("authcmd", "delgroupattr");
		p.setValue("groupid", m_roleId);
		p.setValue("tblname", tblname);
		return xmit(t);
	}

	public int retrieveExtAttrs(String thruEngine, String auth, String tblname)
    {
		String error;

		if (m_roleId == null || m_roleId.trim().length()==0)
		{
			error = webMsg("asysauth.getgroupatttr", "Invalid Group Id");
			setLastError(error);
			return 3;
		}

		// 5 is the only value for which xmitResponse parses the reply into the attribute
		// collections.
		m_op = 5;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, 1000);
		p.setValue("id",      auth);
		p.setValue("authcmd", "groupattrs");
		p.setValue("groupid", m_roleId);
		p.setValue("tblname", tblname);

	    return xmit(t);
	}

    public String getAttribute(String attr)
    {
		String error;

		// Returns null both for a blank name, after setting the last error, and for a name not
		// loaded by the last retrieveExtAttrs.
		if (attr == null || attr.trim().length()==0)
		{
			error = webMsg("asysauth.groupedit", "Invalid Group Attribute");
			setLastError(error);
			return null;
		}

        return (String)m_roleAttrs.get(attr);
    }

    public int getAttrCount()
    {
        return m_roleAttrs.size();
    }

	// Returns the field name of the extended attribute at the given index
	public String getAttr(int idx)
	{
		String ret = "";
		// When m_roleExtAttrs is non-empty, idx must lie between 0 and size-1 or Vector.get throws
		// ArrayIndexOutOfBoundsException. An empty list gives "" for any idx.
		if (m_roleExtAttrs!=null && m_roleExtAttrs.size() > 0)
		{
			String[] pair = (String[])m_roleExtAttrs.get(idx);
			ret = pair[0];
		}
		return ret;
	}

	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else if (m_op == 5)
		{
			// Both collections are cleared first so attributes from an earlier retrieval do not
			// survive. An error reply leaves them untouched.
			m_roleAttrs.clear();
			m_roleExtAttrs.clear();

			asysParmResult res = (asysParmResult)t.m_data;
			for (int i=0; i<res.count(); i++)
			{
				asysParmVector row = res.get(i);
				// Columns 3 and 4 hold name and value, and column 0 holds the row type. A row
				// typed extattr lands in both collections.
				m_roleAttrs.put(row.get(3), row.get(4));
				String rowType = row.get(0);
				if(rowType!=null && rowType.equals("extattr"))
				{
					String [] pair = new String[2];
					pair[0] = row.get(3);
					pair[1] = row.get(4);
					m_roleExtAttrs.addElement(pair);
				}
			}
		}
		return t.m_rCode;
	}

	public String getField(String fname)
	{
		if (fname.equals("ROLEID"))
		{
			return m_roleId;
		}
		else if (fname.equals("DESCR"))
		{
			return m_descr;
		}
		else if (fname.equals("ADMINSCLASS"))
		{
			return m_adminSClass;
		}

		return "";
	}

	private String webMsg(String page, String msg)
	{
		return (m_wMsg!=null) ? m_wMsg.getMsg(page, msg) : msg;
	}
}
