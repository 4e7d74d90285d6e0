/*
 * Manages a state record on an engine: callers set the public fields and call create, update or
 * delete, and can list, add or remove the locations attached to the state. Each command builds a
 * DATA transaction with a command number from 1271 to 1276 and returns xmit's result. m_op ties a
 * request to its reply handling. retrieveLocs sets it to 2 so that xmitResponse copies location
 * ids and types into m_locs and m_locTypes, while every other sending command sets it to 1.
 * getFieldCount and getField(name, index) then read the two lists in step.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmCState extends asysApiBase {
	
	/**
	 * Chooses how xmitResponse treats a reply: 2 means read location rows, and any other value
	 * means read nothing. It must be set before xmit.
	 */
	private int		m_op;
	private asysWebMsg  m_wMsg = null;
	
	public asysAdmCState(asysConnectBase connect, asysWebMsg wMsg) {
		setConnect(connect);
		m_wMsg = wMsg;
	}
	
	// CState parms
	public String	m_stateId = "";
	public String	m_descr = "";
	public String	m_timing = "";
	public String	m_condition = "";
	public String   m_adminSClass = "";
	// Location
	public Vector	m_locs = new Vector();
	public Vector	m_locTypes = new Vector();
	
	
	//
	// Create command
	//
	
	public int create(String engine) {
		// Perform data entry checks
		if (m_stateId==null || m_stateId.trim().length()==0) {
			// Only the id and description are required; timing, condition and admin class may be
			// blank.
			String error = webMsg("asys.cstateedit", "Invalid State Id");
			setLastError(error);
			return 3;
		}
		if (m_descr==null || m_descr.trim().length()==0) {
			String error = webMsg("asys.cstateedit", "Invalid Description");
			setLastError(error);
			return 3;
		}
		// Build Transact
		m_op = 1;
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1271);
		p.setValue("stateid", m_stateId); 
		p.setValue("descr", m_descr);
		p.setValue("timing", m_timing);
		// The condition is passed through asysParmBase.cleanClientChars only for sending.
		// m_condition keeps the entered text, which getField returns.
		p.setValue("condition", asysParmBase.cleanClientChars(m_condition));
		p.setValue("adminsclass", m_adminSClass);
		return xmit(t);
	}
	
	//
	// Update command
	//
	
	public int update(String engine) {
		// Perform data entry checks
		if (m_stateId==null || m_stateId.trim().length()==0) {
			String error = webMsg("asys.cstateedit", "Invalid State Id");
			setLastError(error);
			return 3;
		}
		if (m_descr==null || m_descr.trim().length()==0) {
			String error = webMsg("asys.cstateedit", "Invalid Description");
			setLastError(error);
			return 3;
		}
		// Build Transact
		m_op = 1;
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1272);
		p.setValue("stateid", m_stateId); 
		p.setValue("descr", m_descr);
		p.setValue("timing", m_timing);
		p.setValue("condition", asysParmBase.cleanClientChars(m_condition));
		p.setValue("adminsclass", m_adminSClass);
		return xmit(t);
	}
	
	//
	// Delete command
	//
	
	public int delete(String engine) {
		// Command 1273 sends only the current m_stateId, with no check on it.
		m_op = 1;
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1273);
		p.setValue("stateid", m_stateId); 
		return xmit(t);
	}
	
	//
	// Load LocId(s)
	//
	
	public int retrieveLocs(String engine) {
		// Clear values
		m_locs.removeAllElements();
		m_locTypes.removeAllElements();
		// Build Transact
		m_op = 2;
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1274);
		p.setValue("stateid", m_stateId); 
		return xmit(t);
	}
	
	//
	// Add Loc(s) command
	//
	
	public int addLoc(String engine, String locid, String loctype) {
		// Build Transact
		m_op = 1;
		// The local lists are not updated here, so retrieveLocs must run again to see the added
		// location.
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1275);
		p.setValue("stateid", m_stateId); 
		p.setValue("loc", locid);
		p.setValue("loctype", loctype);
		return xmit(t);
	}
	
	//
	// Remove Loc(s) command
	//
	
	public int removeLoc(String engine, String locid, String loctype) {
		// Build Transact
		m_op = 1;
		// Like addLoc, this leaves m_locs and m_locTypes as they were.
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1276);
		p.setValue("stateid", m_stateId); 
		p.setValue("loc", locid);
		p.setValue("loctype", loctype);
		return xmit(t);
	}
	
	///////////////////////////////////////////////
	// Generic Response Handler
	///////////////////////////////////////////////
	
	@Override
	public int xmitResponse(asysTransact t) {
		asysParmResult res;
		
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else if (m_op == 2) {
			// Location rows carry the loc id in column 2 and its type in column 3
			res = (asysParmResult) t.m_data;
			// Each row adds one entry to both lists. For example, rows whose columns 2 and 3 are
			// ("A1", "1") and ("C2", "2") give m_locs [A1, C2] and m_locTypes [1, 2].
			for (int i=0; i<res.count(); i++) {
				asysParmVector row = res.get(i);	
				m_locs.addElement(row.get(2));
				m_locTypes.addElement(row.get(3));
			}
		}
		return t.m_rCode;
	}
	
	///////////////////////////////////////////////
	// Field accessors
	///////////////////////////////////////////////
	
	@Override
	public String getField(String fname) {
		if (fname.equals("STATEID"))
			return m_stateId;
		if (fname.equals("DESCR"))
			return m_descr;
		if (fname.equals("TIMING"))
			return m_timing;
		if (fname.equals("CONDITION")) 
			return m_condition;
		if (fname.equals("ADMINSCLASS"))
			return m_adminSClass;
		return "";
	}
	
	///////////////////////////////////////////////
	// Field accessors for multi-valued fields
	///////////////////////////////////////////////
	
	@Override
	public int getFieldCount(String fname) {
		// Both names report m_locs.size(), which equals m_locTypes.size() because the two lists
		// are filled in pairs; any other name counts 0.
		if (fname.equals("LOC") || fname.equals("LOCTYPE")) {
			return m_locs.size();
		}
		return 0;
	}
	
	@Override
	public String getField(String fname, int index) {
		// An index outside the list yields an empty string instead of an exception.
		if (fname.equals("LOC")) {
			if (index < 0 || index >= m_locs.size())
				return "";
			return (String) m_locs.elementAt(index);
		}
		if (fname.equals("LOCTYPE")) {
			if (index < 0 || index >= m_locTypes.size())
				return "";
			return (String) m_locTypes.elementAt(index);
		}
		return "";
	}
	
	///////////////////////////////////////////////
	// Helper methods
	///////////////////////////////////////////////
	
	public String makeLocsLabel() {
		// Joins the entries with ", ", labelling type "1" as Archive and every other type as
		// Cache. Locs [A1, C2] with types [1, 2] give "A1 (Archive), C2 (Cache)", and empty lists
		// give "".
		StringBuffer lbl = new StringBuffer();
		for (int i=0; i<m_locs.size(); i++) {
			String locId = (String) m_locs.elementAt(i);
			String locType = (String) m_locTypes.elementAt(i);
			if (lbl.length() > 0)
				lbl.append(", ");
			if (locType.equals("1"))
				lbl.append(locId + " (Archive)");
			else
				lbl.append(locId + " (Cache)");
		}
		return lbl.toString();
	}
	
	///////////////////////////////////////////////
	// WebMsg Lookup
	///////////////////////////////////////////////
	
	private String webMsg(String page, String msg)
	{
		// Falls back to the English text when no message source was given.
		if (m_wMsg != null)
			return m_wMsg.getMsg(page, msg);
		else
			return msg;
	}
}
