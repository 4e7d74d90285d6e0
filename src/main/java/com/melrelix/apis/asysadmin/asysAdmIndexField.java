/*
 * Holds one index field's values for read-back. It sends nothing itself; xmitResponse only records
 * a non-zero reply's error and returns its code, and getField maps upper-case names to the five
 * fields.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

public class asysAdmIndexField extends asysApiBase
{
	private int m_op;

	public String m_indexId = "";
	public String m_userColumn = "";
	public String m_descr = "";
	public String m_fieldTypeId = "";
	public String m_userSClass = "";

	public asysAdmIndexField(asysConnectBase c)
	{
		setConnect(c);
	}

	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);

		return t.m_rCode;
	}

	public String getField(String fname)
	{
		// The match is case-sensitive, and unrecognized names return "".
		if (fname.equals("INDEXID"))
			return m_indexId;
		else if (fname.equals("USERCOLUMN"))
			return m_userColumn;
		else if (fname.equals("DESCR"))
			return m_descr;
		else if (fname.equals("FIELDTYPEID"))
			return m_fieldTypeId;
		else if (fname.equals("USERSCLASS"))
			return m_userSClass;

		return "";
	}
}
