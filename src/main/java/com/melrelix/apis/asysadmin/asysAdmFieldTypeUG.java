/*
 * Validates and sends field-type records. create, update and delete each build a DATA transaction
 * through createParm, add the caller's auth id and an authcmd naming the action, copy the public
 * fields into it and return xmit's result. A validation failure calls setLastError, returns 3 and
 * sends nothing. xmitResponse records the reply's error text when its code is non-zero and returns
 * that code, and getField returns the same public fields by upper-case name.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysAdmFieldTypeUG extends asysApiBase
{
	/**
	 * Set to 1, 2 or 3 by create, update and delete just before the transaction is built;
	 * xmitResponse reads it.
	 */
	private int m_op;
	private asysWebMsg m_wMsg = null;

	public String m_fieldTypeId = "";
	public String m_descr = "";
	public String m_sqlType = "";
	public String m_entryLength = "";
	public String m_adminSClass = "";

	public asysAdmFieldTypeUG(asysConnectBase c, asysWebMsg wMsg)
	{
		setConnect(c);
		m_wMsg     = wMsg;
	}

	public int create(String thruEngine, String auth)
	{
		String error;
		int    len = 0;

		if (m_fieldTypeId == null || m_fieldTypeId.trim().length()==0)
		{
			error = webMsg("asys.fieldedit", "Invalid Field Type Class Id");
			setLastError(error);
			return 3;
		}

		if (m_descr == null || m_descr.trim().length()==0)
		{
			error = webMsg("asys.fieldedit", "Invalid Description");
			setLastError(error);
			return 3;
		}

		// parseInt does not trim, so " 40" or "abc" fail here and return 3, while "40" gives len
		// 40 and goes on to the range check. The original string, not len, is what gets sent.
		try { len = Integer.parseInt(m_entryLength); }
		catch (Exception e)
		{
			error = webMsg("asys.fieldedit", "Invalid Field Length");
			setLastError(error);
			return 3;
		}

		// Accepts 0 through 32767 inclusive, so "40000" parses but is rejected here.
		if  (len < 0 || len > 32767)
		{
			error = webMsg("asys.fieldedit", "Invalid Field Length");
			setLastError(error);
			return 3;
		}

		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, 1000);
		p.setValue("id",      auth);
		p.setValue("authcmd", "add_fieldtype");
		p.setValue("fieldid", m_fieldTypeId);
		p.setValue("descr",   m_descr);
		p.setValue("sqltype", m_sqlType);
		p.setValue("entrylength", m_entryLength);
		p.setValue("adminsclass", m_adminSClass);

		return xmit(t);
	}

	public int update(String thruEngine, String auth)
	{
		String error;
		int    len = 0;

		if (m_fieldTypeId == null || m_fieldTypeId.trim().length()==0)
		{
			error = webMsg("asys.fieldedit", "Invalid Field Type Class Id");
			setLastError(error);
			return 3;
		}

		if (m_descr == null || m_descr.trim().length()==0)
		{
			error = webMsg("asys.fieldedit", "Invalid Description");
			setLastError(error);
			return 3;
		}

		try { len = Integer.parseInt(m_entryLength); }
		catch (Exception e)
		{
			error = webMsg("asys.fieldedit", "Invalid Field Length");
			setLastError(error);
			return 3;
		}

		if  (len < 0 || len > 32767)
		{
			error = webMsg("asys.fieldedit", "Invalid Field Length");
			setLastError(error);
			return 3;
		}

		m_op = 2;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, 1000);
		p.setValue("id",      auth);
		p.setValue("authcmd", "upd_fieldtype");
		p.setValue("fieldid", m_fieldTypeId);
		p.setValue("descr",   m_descr);
		p.setValue("sqltype", m_sqlType);
		p.setValue("entrylength", m_entryLength);
		p.setValue("adminsclass", m_adminSClass);

		return xmit(t);
	}

	/**
	 * Sends m_fieldTypeId as it stands, with no local checks, so a blank id goes out in the
	 * transaction.
	 */
	public int delete(String thruEngine, String auth)
	{
		m_op = 3;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, thruEngine, 1000);
		p.setValue("id",      auth);
		p.setValue("authcmd", "del_fieldtype");
		p.setValue("fieldid", m_fieldTypeId);

		return xmit(t);
	}

	public int xmitResponse(asysTransact t)
	{
		// A non-zero reply code copies the reply's message and both reasons into the last error.
		// The code is returned unchanged either way.
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else if (m_op != 1 && m_op != 2 && m_op != 3 && m_op != 4)
		{
		}

		return t.m_rCode;
	}

	public String getField(String fname)
	{
		// Names are matched exactly and case-sensitively, and any other name yields "".
		if (fname.equals("FIELDTYPEID"))
			return m_fieldTypeId;
		else if (fname.equals("DESCR"))
			return m_descr;
		else if (fname.equals("SQLTYPE"))
			return m_sqlType;
		else if (fname.equals("ENTRYLENGTH"))
			return m_entryLength;
		else if (fname.equals("ADMINSCLASS"))
			return m_adminSClass;

		return "";
	}

	private String webMsg(String page, String msg)
	{
		// Looks up the text for the page key through m_wMsg when one was given, and otherwise
		// returns the English text unchanged.
		return (m_wMsg!=null) ? m_wMsg.getMsg(page, msg) : msg;
	}
}
