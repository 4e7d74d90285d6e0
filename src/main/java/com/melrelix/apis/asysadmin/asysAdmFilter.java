/*
 * Validates and sends filter definitions. create, update and delete build a DATA transaction whose
 * kind is set by the number passed to createParm, fill it from the public fields and return xmit's
 * result. Unlike the field-type and group classes, no auth id or authcmd is added. Each validation
 * failure sets a localized last error and returns 3 without sending. m_usage and m_parms are never
 * sent and can only be read through getField.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysAdmFilter extends asysApiBase
{
	private int m_op;
	private asysWebMsg m_wMsg = null;

	public String m_filterId = "";
	public String m_descr = "";
	public String m_type = "";
	public String m_moduleName = "";
	public String m_typesSupported = "";
	public String m_adminSClass = "";
	/**
	 * Only read back by getField; no method here sets or sends it.
	 */
	public String m_usage = "";
	public String m_parms = "";

	public asysAdmFilter(asysConnectBase c, asysWebMsg wMsg)
	{
		setConnect(c);
		m_wMsg     = wMsg;
	}

	public int create(String engine)
	{
		String error;

		// Each of the six checks rejects null as well as text that is empty after trimming, so "
		// " fails like "". The checks run in field order, and the first failure decides the
		// message.
		if (m_filterId == null || m_filterId.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid Filter Id");
			setLastError(error);
			return 3;
		}

		if (m_descr == null || m_descr.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid Description");
			setLastError(error);
			return 3;
		}

		if (m_type == null || m_type.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid type");
			setLastError(error);
			return 3;
		}

		if (m_moduleName == null || m_moduleName.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid ModuleName");
			setLastError(error);
			return 3;
		}

		if (m_typesSupported == null || m_typesSupported.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid TypesSupported");
			setLastError(error);
			return 3;
		}

		if (m_adminSClass == null || m_adminSClass.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid adminSClass");
			setLastError(error);
			return 3;
		}

		m_op = 1; //Adding filter
		asysTransact t = newTransact(200, "DATA");
		// The three operations differ in this number and in the fields sent: create and update
		// send all six, and delete sends only the id.
		asysParmHashtable p = createParm(t, engine, 1181);

		// These keys are the parameter names the request carries; "module" and "types" carry
		// m_moduleName and m_typesSupported.
		p.setValue("filterid", m_filterId);
		p.setValue("descr", m_descr);
		p.setValue("type", m_type);
		p.setValue("module",m_moduleName);
		p.setValue("types", m_typesSupported);
		p.setValue("adminsclass", m_adminSClass);

		return xmit(t);
	}

	public int update(String engine)
	{
		String error;

		if (m_filterId == null || m_filterId.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid Filter Id");
			setLastError(error);
			return 3;
		}

		if (m_descr == null || m_descr.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid Description");
			setLastError(error);
			return 3;
		}

		if (m_type == null || m_type.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid type");
			setLastError(error);
			return 3;
		}

		if (m_moduleName == null || m_moduleName.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid ModuleName");
			setLastError(error);
			return 3;
		}

		if (m_typesSupported == null || m_typesSupported.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid TypesSupported");
			setLastError(error);
			return 3;
		}

		if (m_adminSClass == null || m_adminSClass.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid adminSClass");
			setLastError(error);
			return 3;
		}

		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, engine, 1182);

		p.setValue("filterid", m_filterId);
		p.setValue("descr", m_descr);
		p.setValue("type", m_type);
		p.setValue("module",m_moduleName);
		p.setValue("types", m_typesSupported);
		p.setValue("adminsclass", m_adminSClass);

		return xmit(t);
	}

	public int delete(String engine)
	{
		String error;

		// m_op is set before the id check, so it changes even when nothing is sent.
		m_op = 1;

		if (m_filterId == null || m_filterId.trim().length()==0)
		{
			error = webMsg("asys.filteredit", "Invalid FilterId");
			setLastError(error);
			return 3;
		}

		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, engine, 1183);

		p.setValue("filterid", m_filterId);

		return xmit(t);
	}

	public int xmitResponse(asysTransact t)
	{
		// Only the error case is handled, and a successful reply writes nothing back into the
		// fields.
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);

		return t.m_rCode;
	}

	public String getField(String fname)
	{
		// Case-sensitive match on upper-case names, including USAGE and PARMS, which the send
		// methods omit. Any other name gives "".
		if (fname.equals("FILTERID"))
			return m_filterId;
		else if (fname.equals("DESCR"))
			return m_descr;
		else if (fname.equals("TYPE"))
			return m_type;
		else if (fname.equals("MODULE"))
			return m_moduleName;
		else if (fname.equals("TYPES"))
			return m_typesSupported;
		else if (fname.equals("ADMINSCLASS"))
			return m_adminSClass;
		else if (fname.equals("USAGE"))
			return m_usage;
		else if (fname.equals("PARMS"))
			return m_parms;

		return "";
	}

	private String webMsg(String page, String msg)
	{
		// Falls back to the English text when no message source was supplied.
		return (m_wMsg!=null) ? m_wMsg.getMsg(page, msg) : msg;
	}
}
