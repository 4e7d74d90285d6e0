/*
 * Builds and sends requests that create, update or delete a single volume record on a named
 * engine, and holds one volume's attribute values as public strings. Callers fill the public
 * fields, then call create, update or delete. Each of these checks its inputs, records a message
 * through setLastError and returns at the first failure; otherwise it packs the fields into a
 * parameter table under a fixed numeric code and returns the result of xmit. xmitResponse passes
 * back the transaction's return code and records its error text when that code is nonzero.
 * getField reads the same fields by upper-case name, and webMsg looks up validation message text
 * through the handler when one was supplied.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

//**********************************************************************************************
//	This is the XE for the Volume Data API.
//
//		Create:					A volume object will be created
//		Update:					A volume object will be updated
//		Delete:					A volume object will be deleted
//**********************************************************************************************
public class asysAdmVolume extends asysApiBase
{
	//*************************************************************************************************
	//	variables
	//*************************************************************************************************
	private int m_op;							// Operation being performed
	/**
	 * May be null; webMsg then falls back to the literal English text given at each check.
	 */
	private asysWebMsg m_wMsg = null;			// The Web Engine Message Handler
	 
	/**
	 * Volume attributes are kept as strings, exactly as entered or as received; create and update
	 * parse the numeric ones only to check them, and send them in their original string form.
	 */
	public String m_volumeId;
	public String m_descr;
	public String m_maxSpace;
	public String m_spaceLeft;
	public String m_parmPhysical;
	public String m_usableSpace;
	public String m_recoverSpace;
	public String m_status;
	public String m_adminSClass;
	/**
	 * Set only from outside this class; neither create nor update sends it, but getField exposes
	 * it as FILLORDER.
	 */
	public String m_fillOrder;
	
	//*************************************************************************************************
	//	asysAdmVolume
	//	This will create an empty XE 
	//*************************************************************************************************
	public asysAdmVolume(asysConnectBase c, asysWebMsg wMsg)
	{		
		// Every field starts as "" rather than null. Given a valid engine, a fresh object
		// therefore fails create at the m_adminSClass check, and the null-only checks such as
		// m_parmPhysical pass unless a caller assigns null.
		m_volumeId = "";
		m_descr = "";
		m_maxSpace = "";
		m_spaceLeft = "";
		m_parmPhysical = "";
		m_usableSpace = "";
		m_recoverSpace = "";
		m_status = "";
		m_adminSClass = "";
		m_fillOrder = "";
		setConnect(c);		
		m_wMsg = wMsg;
	}
	
	//*************************************************************************************************
	//	create
	//*************************************************************************************************
	public int create(String engine)
	{
		long max = 0;
		long left = 0;
		long ceiling = 0;
		long usable = 0;
		
		// The argument checks return RCODE_CLIENTERROR with fixed text, while the field-content
		// checks below return the literal 3 with a message passed through webMsg; the first
		// failing check decides which error the caller sees.
		if(engine == null || engine.length() < 1)
		{
			setLastError("The engine is empty.");
			return(RCODE_CLIENTERROR);
		}
		if(m_adminSClass == null || m_adminSClass.length() < 1)
		{
			setLastError("The m_adminSClass is empty.");
			return(RCODE_CLIENTERROR);
		}
		// trim() means a value made only of spaces, such as "   ", counts as missing.
		if(m_volumeId == null || m_volumeId.trim().length() == 0)
		{
			String error = webMsg("asys.volumeedit", "Invalid Volume Id");
			setLastError(error);
			return(3);
		}
		if(m_descr == null || m_descr.trim().length() == 0)
		{
			String error = webMsg("asys.volumeedit", "Invalid Description");
			setLastError(error);
			return(3);
		}
		
		// Long.parseLong throws for null, for "" and for text such as "1.5" or " 10", so all of
		// these land in the catch and report Invalid Maximum Space. The ceiling literal always
		// parses, so any exception here comes from m_maxSpace.
		try
		{
			max = Long.parseLong(m_maxSpace);
			ceiling = Long.parseLong("99999999999999");
		}
		catch(Exception e)
		{
			String error = webMsg("asys.volumeedit", "Invalid Maximum Space");
			setLastError(error);
			return(3);
		}
		
		// Accepts 0 through 99999999999999 (fourteen nines) inclusive. For example,
		// "100000000000000" parses but is rejected here, and "-1" is rejected as negative; the
		// later checks for left and usable reuse this same ceiling.
		if(max < 0 || max > ceiling)
		{
			String error = webMsg("asys.volumeedit", "Invalid Maximum Space");
			setLastError(error);
			return(3);
		}

		try
		{
			left = Long.parseLong(m_spaceLeft);
		}
		catch(Exception e)
		{
			String error = webMsg("asys.volumeedit", "Invalid Space Left");
			setLastError(error);
			return(3);
		}
		
		if(left < 0 || left > ceiling)
		{
			String error = webMsg("asys.volumeedit", "Invalid Space Left");
			setLastError(error);
			return(3);
		}
		
		// Only null is rejected; an empty m_parmPhysical passes and is sent as "".
		if(m_parmPhysical == null)
		{
			String error = webMsg("asys.volumeedit", "Invalid parmeter");
			setLastError(error);
			return(3);
		}
		
		try
		{
			usable = Long.parseLong(m_usableSpace);
		}
		catch(Exception e)
		{
			String error = webMsg("asys.volumeedit", "Invalid Usable Space");
			setLastError(error);
			return(3);
		}
		
		if(usable < 0 || usable > ceiling)
		{
			String error = webMsg("asys.volumeedit", "Invalid Usable Space");
			setLastError(error);
			return(3);
		}
		
		// m_recoverSpace is checked last here but before the volume id in update, so the same
		// object can report a different first error from the two methods; m_status is not checked
		// in either.
		if(m_recoverSpace == null || m_recoverSpace.length() < 1)
		{
			setLastError("The m_recoverSpace is empty.");
			return(RCODE_CLIENTERROR);
		}
		
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		// Create, update and delete differ in the numeric code given to createParm (1177, 1178,
		// 1179); create and update send the same nine keys.
		asysParmHashtable p = createParm(t, engine, 1177);
		p.setValue("volumeid", m_volumeId);
		p.setValue("descr", m_descr);
		p.setValue("max", m_maxSpace);
		p.setValue("left", m_spaceLeft);
		p.setValue("physicalParm", m_parmPhysical);
		p.setValue("usableSpace", m_usableSpace);
		p.setValue("recover", m_recoverSpace);
		p.setValue("status", m_status);
		p.setValue("adminsclass", m_adminSClass);
        // The result of xmit is returned unchanged.
        return(xmit(t));
	}
	
	//*************************************************************************************************
	//	update
	//*************************************************************************************************
	public int update(String engine)
	{
		long max = 0;
		long left = 0;
		long ceiling = 0;
		long usable = 0;
		
		// Same checks and ranges as create; only the order of checks and the request code differ.
		if(engine == null || engine.length() < 1)
		{
			setLastError("The engine is empty.");
			return(RCODE_CLIENTERROR);
		}
		if(m_adminSClass == null || m_adminSClass.length() < 1)
		{
			setLastError("The m_adminSClass is empty.");
			return(RCODE_CLIENTERROR);
		}
		// Unlike create, update checks m_recoverSpace among the early argument checks, before the
		// volume id.
		if(m_recoverSpace == null || m_recoverSpace.length() < 1)
		{
			setLastError("The m_recoverSpace is empty.");
			return(RCODE_CLIENTERROR);
		}
		
		if(m_volumeId == null || m_volumeId.trim().length() == 0)
		{
			String error = webMsg("asys.volumeedit", "Invalid Volume Id");
			setLastError(error);
			return(3);
		}
		if(m_descr == null || m_descr.trim().length() == 0)
		{
			String error = webMsg("asys.volumeedit", "Invalid Description");
			setLastError(error);
			return(3);
		}
		
		try
		{
			max = Long.parseLong(m_maxSpace);
			ceiling = Long.parseLong("99999999999999");
		}
		catch(Exception e)
		{
			String error = webMsg("asys.volumeedit", "Invalid Maximum Space");
			setLastError(error);
			return(3);
		}
		if(max < 0 || max > ceiling)
		{
			String error = webMsg("asys.volumeedit", "Invalid Maximum Space");
			setLastError(error);
			return(3);
		}
		
		try
		{
			left = Long.parseLong(m_spaceLeft);
		}
		catch(Exception e)
		{
			String error = webMsg("asys.volumeedit", "Invalid Space Left");
			setLastError(error);
			return(3);
		}
		if(left < 0 || left > ceiling)
		{
			String error = webMsg("asys.volumeedit", "Invalid Space Left");
			setLastError(error);
			return(3);
		}
		
		if(m_parmPhysical == null)
		{
			String error = webMsg("asys.volumeedit", "Invalid parmeter");
			setLastError(error);
			return(3);
		}
		
		try
		{
			 usable = Long.parseLong(m_usableSpace);
		}
		catch(Exception e)
		{
			String error = webMsg("asys.volumeedit", "Invalid Usable Space");
			setLastError(error);
			return(3);
		}
		if(usable < 0 || usable > ceiling)
		{
			String error = webMsg("asys.volumeedit", "Invalid Usable Space");
			setLastError(error);
			return(3);
		}

		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, engine, 1178);
		p.setValue("volumeid", m_volumeId);
		p.setValue("descr", m_descr);
		p.setValue("max", m_maxSpace);
		p.setValue("left", m_spaceLeft);
		p.setValue("physicalParm", m_parmPhysical);
		p.setValue("usableSpace", m_usableSpace);
		p.setValue("recover", m_recoverSpace);
		p.setValue("status", m_status);
		p.setValue("adminsclass", m_adminSClass);
        return(xmit(t));
	}
	
	//*************************************************************************************************
	//	delete
	//*************************************************************************************************
	public int delete(String engine)
	{
		m_op = 1;
		if(engine == null || engine.length() < 1)
		{
			setLastError("The engine is empty.");
			return(RCODE_CLIENTERROR);
		}
		
		// Delete needs only the volume id. Unlike create and update it does not trim, so an id
		// made of spaces is accepted and sent.
		if(m_volumeId == null || m_volumeId.length() < 1)
		{
			setLastError("The m_volumeId is empty.");
			return(RCODE_CLIENTERROR);
		}
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, engine, 1179);
		p.setValue("volumeid", m_volumeId);
        return(xmit(t));
	}
	
	
	//*************************************************************************************************
	//	xmitResponse
	//*************************************************************************************************
	public int xmitResponse(asysTransact t)
	{
		// A return code of 0 means success; any other code copies the transaction's error text and
		// two reason values into the last-error state before the code is returned.
		if(t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
			
		return(t.m_rCode);
	}	
	
	//*************************************************************************************************
	//	webMsg
	//	This will return a message from the Web Engine if available, else it will return the input 'msg'
	//	field as the string.
	//*************************************************************************************************
	private String webMsg(String page, String msg)
	{
		// Without a handler the msg argument is itself the message, so "Invalid Volume Id" is
		// returned unchanged and page is ignored.
		if(m_wMsg != null)
			return(m_wMsg.getMsg(page, msg));
		else
			return(msg);
	}
	
	//*************************************************************************************************
	//	getField
	//*************************************************************************************************
	public String getField(String fname)
	{
		// Names are matched exactly and case-sensitively, so "volumeid" falls through to "". An
		// unknown name also yields "", and a null fname throws NullPointerException from equals.
		if(fname.equals("VOLUMEID"))
			return(m_volumeId);
		else if(fname.equals("DESCR"))
			return(m_descr);
		else if(fname.equals("MAX"))
			return(m_maxSpace);
		else if(fname.equals("LEFT"))
			return(m_spaceLeft);
		else if(fname.equals("PHYSICALPARM"))
			return(m_parmPhysical);
		else if(fname.equals("USABLESPACE"))
			return(m_usableSpace);		
		else if(fname.equals("RECOVER"))
			return(m_recoverSpace);
		else if(fname.equals("STATUS"))
			return(m_status);		
		else if(fname.equals("ADMINSCLASS"))
			return(m_adminSClass);
		else if(fname.equals("FILLORDER"))
			return(m_fillOrder);
		else
			return("");
	}
}
