/*
 * Drives archive administration against an engine: callers set the public archive fields, then
 * call create, update or delete, or a volume or filter command that takes its own arguments. Each
 * command checks its inputs first. On the first bad one it records a localized message with
 * setLastError and returns 3 without building anything. Otherwise it builds a DATA transaction
 * with newTransact(200, ...), fills a parameter table from createParm using the command's number
 * (1165 to 1174), and returns whatever xmit returns. xmitResponse records the reply's error
 * details when its return code is nonzero and hands that code back.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysAdmArchive extends asysApiBase {
	
	private int				m_op;
	/**
	 * Optional message source; when it is null, webMsg returns the English text unchanged.
	 */
	private asysWebMsg  	m_wMsg = null;
	
	/**
	 * The connection is stored with the base class before any command builds or sends a
	 * transaction; wMsg may be null.
	 */
	public asysAdmArchive(asysConnectBase connect, asysWebMsg wMsg) {
		setConnect(connect);
		m_wMsg = wMsg;
	}
	
	// Archive
	public String m_archiveId = "";
	public String m_descr = "";
	public String m_serverId = "";
	/**
	 * Ranks are kept as text. create and update parse them only to check that they are whole
	 * numbers, then send the original strings.
	 */
	public String m_machineRank = "";
	public String m_domainRank = "";
	public String m_usageAlgorithm = "";
	public String m_adminSClass = "";
	/**
	 * Filter usage and parameters are exposed only through getField as FUSAGE and FPARMS;
	 * addFilter takes its values as arguments instead.
	 */
	public String m_fUsage = "";
	public String m_fParms = "";
	/**
	 * Both integers are sent as decimal strings and default to 1.
	 */
	public int	  m_blockSize = 1;
	public int	  m_autoWritable = 1;
	
	//
	// Create command
	//
	
	public int create(String engine) {
		// The parsed ranks serve only as a format check. Integer.parseInt does not trim, so " 5"
		// is rejected even though "5" passes, and the request carries the field text, not these
		// ints.
		int		mrank = 0, drank = 0;

		// Perform data entry checks
		if (m_archiveId==null || m_archiveId.trim().length()==0)  {
			// Checks run in field order and stop at the first failure, so only one message is
			// recorded. A null, empty or all-space value (trimmed length 0) fails.
			String error = webMsg("asys.archiveedit", "Invalid Archive Id");
			setLastError(error);
			return 3;
		}
		if (m_descr==null || m_descr.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid Description");
			setLastError(error);
			return 3;
		}
		if (m_serverId==null || m_serverId.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid Server");
			setLastError(error);
			return 3;
		}
		try {
			// A null, empty, non-numeric or out-of-int-range value throws here, for example "12a"
			// or "3000000000", and is reported as an invalid machine rank.
			mrank = Integer.parseInt(m_machineRank);
		} catch(Exception e) {
			String error = webMsg("asys.archiveedit", "Invalid machine rank");
			setLastError(error);
			return 3;
		}
		if (mrank < Integer.MIN_VALUE || mrank > Integer.MAX_VALUE) {
			String error = webMsg("asys.archiveedit", "Invalid machine rank");
			setLastError(error);
			return 3;
		}
		try {
			drank = Integer.parseInt(m_domainRank);
		} catch(Exception e) {
			String error = webMsg("asys.archiveedit", "Invalid domain rank");
			setLastError(error);
			return 3;
		}
		if (drank < Integer.MIN_VALUE || drank > Integer.MAX_VALUE) {
			String error = webMsg("asys.archiveedit", "Invalid domain rank");
			setLastError(error);
			return 3;
		}
		if (m_usageAlgorithm==null || m_usageAlgorithm.trim().length()==0) {
			String error = webMsg("asys.archiveedit", "Invalid usageAlgorithm");
			setLastError(error);
			return 3;
		}
		if (m_adminSClass==null || m_adminSClass.trim().length()==0) {
			String error = webMsg("asys.archiveedit", "Invalid adminsclass");
			setLastError(error);
			return 3;
		}
		
		// Build Transact
		m_op = 1;
		// Command 1165 creates the archive; all nine values go in as strings under lowercase keys.
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1165);
		p.setValue("archiveid", m_archiveId);
		p.setValue("descr", m_descr);
		p.setValue("server", m_serverId);
		p.setValue("mrank", m_machineRank);
		p.setValue("drank", m_domainRank);
		p.setValue("usage", m_usageAlgorithm);
		p.setValue("adminsclass", m_adminSClass);
		p.setValue("blocksize", Integer.toString(m_blockSize));
		p.setValue("autowritable", Integer.toString(m_autoWritable));
		// Returns xmit's result; only the local input checks above produce 3 directly.
		return xmit(t);
	}
	
	//
	// Update command
	//
	
	public int update(String engine) {
		// The checks match create, except that m_usageAlgorithm is not required here; it is still
		// sent under "usage".
		int		mrank = 0, drank = 0;

		// Perform data entry checks
		if (m_archiveId==null || m_archiveId.trim().length()==0) {
			String error = webMsg("asys.archiveedit", "Invalid Archive Id");
			setLastError(error);
			return 3;
		}
		if (m_descr==null || m_descr.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid Description");
			setLastError(error);
			return 3;
		}
		if (m_serverId==null || m_serverId.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid Server");
			setLastError(error);
			return 3;
		}
		try {
			mrank = Integer.parseInt(m_machineRank);
		} catch(Exception e) {
			String error = webMsg("asys.archiveedit", "Invalid machine rank");
			setLastError(error);
			return 3;
		}
		if (mrank < Integer.MIN_VALUE || mrank > Integer.MAX_VALUE) {
			String error = webMsg("asys.archiveedit", "Invalid machine rank");
			setLastError(error);
			return 3;
		}
		try {
			drank = Integer.parseInt(m_domainRank);
		} catch(Exception e) {
			String error = webMsg("asys.archiveedit", "Invalid domain rank");
			setLastError(error);
			return 3;
		}
		if (drank < Integer.MIN_VALUE || drank > Integer.MAX_VALUE) {
			String error = webMsg("asys.archiveedit", "Invalid domain rank");
			setLastError(error);
			return 3;
		}
		if (m_adminSClass==null || m_adminSClass.trim().length()==0) {
			String error = webMsg("asys.archiveedit", "Invalid adminsclass");
			setLastError(error);
			return 3;
		}
		
		// Build Transact
		m_op = 1;
		asysTransact t = newTransact(200,"DATA");
		// Command 1166 sends the same nine parameters as create.
		asysParmHashtable p = createParm(t, engine, 1166);
		p.setValue("archiveid", m_archiveId);
		p.setValue("descr", m_descr);
		p.setValue("server", m_serverId);
		p.setValue("mrank", m_machineRank);
		p.setValue("drank", m_domainRank);
		p.setValue("usage", m_usageAlgorithm);
		p.setValue("adminsclass", m_adminSClass);
		p.setValue("blocksize", Integer.toString(m_blockSize));
		p.setValue("autowritable", Integer.toString(m_autoWritable));
		return xmit(t);
	}
	
	
	//
	// Delete command
	//
	
	public int delete(String engine) {
		// Only the archive id is needed, and command 1167 sends it alone.
		m_op = 1;
		if (m_archiveId==null || m_archiveId.trim().length()==0) {
			String error = webMsg("asys.archiveedit", "Invalid archiveId");
			setLastError(error);
			return 3;
		}
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1167);
		p.setValue("archiveid", m_archiveId);
		return xmit(t);
	}
	
	//
	// Add Volume command
	//
	
	public int addVolume(String engine, String volid, String fillorder) {
		// The fill order must parse as an integer from 0 to 9999: "10" passes, while "-1", "10000"
		// and "x" are rejected. The argument string, not ifillorder, is what gets sent, so "007"
		// goes out as typed.
		int		ifillorder = 0;
		
		// The volume id is checked before the archive id, so when both are blank the volume
		// message is the one recorded.
		if (volid==null || volid.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid volumeId");
			setLastError(error);
			return 3;
		}
		if (m_archiveId==null || m_archiveId.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid archiveId");
			setLastError(error);
			return 3;
		}
		try {
			ifillorder = Integer.parseInt(fillorder);
		} catch(Exception e) {
			String error = webMsg("asys.archiveedit", "Invalid fill order");
			setLastError(error);
			return 3;
		}
		if (ifillorder < 0 || ifillorder > 9999) {
			String error = webMsg("asys.archiveedit", "Invalid fill order 0 over 9999 under");
			setLastError(error);
			return 3;
		}
		m_op = 1;
		asysTransact t = newTransact(200,"DATA");
		// Command 1170 pairs volume volid with the current m_archiveId.
		asysParmHashtable p = createParm(t, engine, 1170);
		p.setValue("archiveid", m_archiveId);
		p.setValue("volid", volid);
		p.setValue("fillorder", fillorder);
		return xmit(t);
	}
	
	//
	// Delete Volume command
	//
	
	public int deleteVolume(String engine, String volid) {
		if (volid==null || volid.trim().length()==0) {
			String error = webMsg("asys.archiveedit", "Invalid volumeId");
			setLastError(error);
			return 3;
		}
		// The archive id comes from the field set on this object, not from an argument.
		if (m_archiveId==null || m_archiveId.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid archiveId");
			setLastError(error);
			return 3;
		}
		m_op = 1;
		asysTransact t = newTransact(200,"DATA");
		// Command 1171 identifies the volume by archive id and volume id only.
		asysParmHashtable p = createParm(t, engine, 1171);
		p.setValue("archiveid", m_archiveId);
		p.setValue("volid", volid);
		return xmit(t);
	}
	
	//
	// Move Volume Up command
	//
	
	public int moveVolumeUp(String engine, String volid) {
		// Both moves use command 1172 and differ only in direction: "1" here and "2" in
		// moveVolumeDown.
		m_op = 1;
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1172);
		p.setValue("archiveid", m_archiveId);
		p.setValue("volid", volid);
		p.setValue("direction", "1");
		return xmit(t);
	}
	
	//
	// Move Volume Down command
	//
	
	public int moveVolumeDown(String engine, String volid) {
		m_op = 1;
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1172);
		p.setValue("archiveid", m_archiveId);
		p.setValue("volid", volid);
		p.setValue("direction", "2");
		return xmit(t);
	}
	
	//
	// Add Filter command
	//
	
	public int	addFilter(String engine, String fid, String usage, String parms) {
		// Usage must be the text of an integer from 1 to 3. "2" passes, "0" and "4" fail the range
		// test, and "x" fails the parse. As with fill order, the usage string itself is sent, not
		// iusage.
		int		iusage = 1;
		
		m_op = 1;
		if (fid==null || fid.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid FilterId");
			setLastError(error);
			return 3;
		}
		// A null or blank usage is caught here before parsing, so it gets the FilterUsage message
		// rather than the usage-order one.
		if (usage==null || usage.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid FilterUsage");
			setLastError(error);
			return 3;
		}
		if (m_archiveId==null || m_archiveId.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid archiveId");
			setLastError(error);
			return 3;
		}
		try {
			iusage = Integer.parseInt(usage);
		} catch(Exception e) {
			String error = webMsg("asys.archiveedit", "Invalid usage order");
			setLastError(error);
			return 3;
		}
		if (iusage < 1 || iusage > 3) {
			String error = webMsg("asys.archiveedit", "Invalid usage order 1 over 3 under");
			setLastError(error);
			return 3;
		}
		asysTransact t = newTransact(200,"DATA");
		asysParmHashtable p = createParm(t, engine, 1173);
		p.setValue("archiveid", m_archiveId);
		p.setValue("fid", fid);
		p.setValue("usage", usage);
		// parms is not checked and is passed to setValue as given.
		p.setValue("parms", parms);
		return xmit(t);
	}
	
	//
	// Filter Delete command
	//
	
	public int deleteFilter(String engine, String fid) {
		m_op = 1;
		if (fid==null || fid.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid Filter Id");
			setLastError(error);
			return 3;
		}
		if (m_archiveId==null || m_archiveId.trim().length()==0)  {
			String error = webMsg("asys.archiveedit", "Invalid archiveId");
			setLastError(error);
			return 3;
		}
		asysTransact t = newTransact(200,"DATA");
		// Command 1174 identifies the filter by archive id and fid.
		asysParmHashtable p = createParm(t, engine, 1174);
		p.setValue("archiveid", m_archiveId);
		p.setValue("fid", fid);
		return xmit(t);
	}
	
	///////////////////////////////////////////////
	// Generic Response Handler
	///////////////////////////////////////////////
	
	@Override
	public int xmitResponse(asysTransact t) {
		// A nonzero return code records the reply's message and both reason values as the last
		// error. The code itself is returned unchanged, so 0 means success.
		if (t.m_rCode!=0) 
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		return t.m_rCode;
	}
	
	///////////////////////////////////////////////
	// Field accessors
	///////////////////////////////////////////////
	
	@Override
	public String getField(String fname) {
		// Matching is exact and case-sensitive, and an unknown name returns an empty string. fname
		// must not be null, because equals is called on it.
		if (fname.equals("ARCHIVEID"))
			return m_archiveId;
		if (fname.equals("DESCR"))
			return m_descr;
		if (fname.equals("SERVERID"))
			return m_serverId;
		if (fname.equals("MRANK"))
			return m_machineRank;
		if (fname.equals("DRANK"))
			return m_domainRank;
		if (fname.equals("USAGE"))
			return m_usageAlgorithm;
		if (fname.equals("ADMINSCLASS"))
			return m_adminSClass;	
		if (fname.equals("FUSAGE"))
			return m_fUsage;
		if (fname.equals("FPARMS"))
			return m_fParms;
		// Integer fields come back as decimal text; the default block size of 1 gives "1".
		if (fname.equals("BLOCKSIZE"))
			return Integer.toString(m_blockSize);
		if (fname.equals("AUTOWRITABLE"))
			return Integer.toString(m_autoWritable);
		return "";
	}
	
	///////////////////////////////////////////////
	// WebMsg Lookup
	///////////////////////////////////////////////
	
	private String webMsg(String page, String msg)
	{
		// Looks the text up under the page key when a message source was supplied. Otherwise the
		// English text itself becomes the message.
		if (m_wMsg != null)
			return m_wMsg.getMsg(page, msg);
		else
			return msg;
	}
}
