/*
 * Holds a content class's id, description and user class as public strings and returns them by
 * upper-case field name. A reply only records an error, when its code is nonzero.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;

public class asysUsrCClass extends asysApiBase {
	private int    m_op;  
    public String  m_contentClassId = "";
    public String  m_descr = "";
    public String  m_userSClass = "";

	public asysUsrCClass(asysConnectBase connect) { 
		setConnect(connect); 
	}
	public int xmitResponse(asysTransact t) {
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2); 	
		return t.m_rCode;
	}

	/**
	 * Names match exactly and case-sensitively, and unknown names give an empty string.
	 */
	public String getField(String fname) {
		if (fname.equals("CONTENTCLASSID"))
			return m_contentClassId;
		else if (fname.equals("DESCR"))
			return m_descr;
		else if (fname.equals("USERSCLASS"))
			return m_userSClass;

		return "";
	}

}
