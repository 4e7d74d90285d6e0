/*
 * Sends requests to a named engine that create or delete a mapping record, built from the four
 * public id fields. Each request builds a transaction, fills its parameter table from those fields
 * and passes it to xmit. xmitResponse turns a returned transaction into its return code, recording
 * the error text and reasons when the code is nonzero. getField reads the four ids by uppercase
 * name.
 */
package com.melrelix.apis.searchaggr;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

public class asysAggrIndexMap extends asysApiBase
{
	private int m_op=0;

	public String m_indexId;
	public String m_fieldId;
	public String m_compIndexId;
	public String m_srcFieldId;

	public asysAggrIndexMap(asysConnectBase c) { setConnect(c); }

	public int create (String engine)
	{
		m_op=1;
		asysTransact t=newTransact (200, "DATA");
		asysParmHashtable p=createParm (t, engine, 1613);
		p.setValue ("indexid", m_indexId);
		p.setValue ("fieldid", m_fieldId);
		p.setValue ("compid", m_compIndexId);
		p.setValue ("srcfield", m_srcFieldId);
		return xmit (t);
	}

	public int delete (String engine)
	{
		m_op=1;
		asysTransact t=newTransact (200, "DATA");
		// Delete sends only the three ids that identify the mapping; m_srcFieldId is not included
		// in the request.
		asysParmHashtable p=createParm (t, engine, 1614);
		p.setValue ("indexid", m_indexId);
		p.setValue ("fieldid", m_fieldId);
		p.setValue ("compid", m_compIndexId);
		return xmit (t);
	}

	public int xmitResponse (asysTransact t)
	{
		if (t.m_rCode!=0)
			setLastError (t.m_errMsg, t.m_reason1, t.m_reason2);
		return t.m_rCode;
	}

	public String getField (String fname)
	{
		if (fname.equals ("INDEXID"))
			return m_indexId;
		if (fname.equals ("FIELDID"))
			return m_fieldId;
		if (fname.equals ("COMPINDEXID"))
			return m_compIndexId;
		if (fname.equals ("SRCFIELDID"))
			return m_srcFieldId;
		// Any name other than the four listed gives an empty string rather than null.
		return "";
	}
}
