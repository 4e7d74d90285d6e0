/*
 * Reads and changes an element's access control list on the server. Every request method first
 * copies a non-empty elementId argument into m_elementId, so an empty one reuses the previous id.
 * It then checks that the id splits into three "::" parts, sets m_op and sends a transaction whose
 * code picks the action. xmitResponse, called with the reply, uses m_op to decide where results
 * go: ACL rows and owners for a retrieve, and id and description lists for the user and group
 * lookups. The getters read those cached results, so a retrieve must come before them.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysUsrElementAcl extends asysApiBase {
	/**
	 * Request kind for xmitResponse: 1 for updates (the reply is only checked), 2 for the ACL, 3
	 * for users and 4 for groups.
	 */
	private int     m_op;  
	public  String  m_elementId = ""; 
	/**
	 * Rows returned by retrieve, with columns 0 to 3 read as role, privilege, description and
	 * type. It stays null until a retrieve succeeds.
	 */
	public  asysParmResult m_acl  = null;
	public  String  m_userOwner = "";
	public  String  m_groupOwner = "";
	/**
	 * Filled together by xmitResponse, so index i of m_userIds matches index i of m_userDescs, and
	 * likewise for the group lists.
	 */
	public  Vector  m_userIds = new Vector();
	public  Vector  m_userDescs = new Vector();
	public  Vector  m_grpIds = new Vector();
	public  Vector  m_grpDescs = new Vector();

	public asysUsrElementAcl(asysConnectBase connect) { 
		setConnect(connect); 
	}

	public int retrieve(String elementId) {
		m_op = 2;

		// A null argument throws here. An empty one keeps the id set by an earlier call, so a
		// second call with "" targets the same element.
		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}

		// String.split drops trailing empty parts, so "A::B::" gives two parts and fails, while
		// "A::::C" gives three and passes.
		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}

		asysTransact t     = newTransact(200, "DATA");
		// Request 1740 carries the id both as the parm target and under "eid".
		asysParmHashtable p = createParm(t, m_elementId, 1740);
		p.setValue("eid", m_elementId);

		return xmit(t);
	}

	public int retrieveUsers(String elementId) {
		// The lists are cleared before validation, so a rejected id still leaves the user lists
		// empty.
		m_userIds.removeAllElements();
		m_userDescs.removeAllElements();

		m_op = 3;

		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}


		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}

		asysTransact t = newTransact(200, "DATA");
		// Request 1004 sends no extra values; the reply rows fill the user lists.
		createParm(t, m_elementId, 1004);	
		return xmit(t);
	}

	public int retrieveGroups(String elementId) {
		m_grpIds.removeAllElements();
		m_grpDescs.removeAllElements();

		m_op = 4;

		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}

		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}

		asysTransact t = newTransact(200, "DATA");
		// Works like the user lookup, but with request 1005 and the group lists.
		createParm(t, m_elementId, 1005);	
		return xmit(t);
	}

	public int updateUserOwner(String elementId, String newOwner) {
		m_op = 1;

		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}

		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}

		asysTransact t     = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1741);	
		p.setValue("eid", m_elementId);
		p.setValue("newowner", newOwner);

		// The cached owner changes only when the server returns 0; any other code leaves
		// m_userOwner as it was.
		int ret = xmit(t);
		if( ret == 0)
		{
			m_userOwner = newOwner;
		}

		return ret;
	}	

	/**
	 * Sends the same request 1741 as the two-argument form, and also the old owner, privilege and
	 * description.
	 */
	public int updateUserOwner(String elementId, String oldOwner, String newOwner, String priv, String descr) {
		m_op = 1;

		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}

		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}

		asysTransact t     = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1741);	
		p.setValue("eid", m_elementId);
		p.setValue("oldowner", oldOwner);
		p.setValue("newowner", newOwner);
		p.setValue("priv", priv);
		p.setValue("descr", descr);

		int ret = xmit(t);
		if( ret == 0)
		{
			m_userOwner = newOwner;
		}

		return ret;
	}	

	public int addUserAccess(String elementId, String user , String access) {
		// Sends an empty description.
		return addUserAccess(elementId, user, access, "");
	}

	public int addUserAccess(String elementId, String user , String access, String descr) {
		m_op = 1;

		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}

		// Here the user is checked before the id format, so an empty user with a malformed id
		// reports the empty user.
		if(user == null || user.length() < 1 )
		{
			setLastError("The user is empty.");
			return RCODE_CLIENTERROR;
		}

		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}

		asysTransact t       = newTransact(200, "DATA");
		asysParmHashtable p   = createParm(t, m_elementId, 1743);	

		p.setValue("eid", m_elementId);
		p.setValue("role", user);
		p.setValue("priv", access);
		p.setValue("descr", descr);
		p.setValue("ptype", "3"); // user role type

		return xmit(t);
	}	


	public int removeUserAccess(String elementId, String user, String access) {
		return removeUserAccess(elementId, user, access, "");
	}

	public int removeUserAccess(String elementId, String user, String access ,String descr) {
		m_op = 1;

		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}

		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}

		asysTransact t       = newTransact(200, "DATA");
		// Request 1744 takes the same fields as add request 1743, but the user is not checked for
		// emptiness here.
		asysParmHashtable p   = createParm(t, m_elementId, 1744);	

		p.setValue("eid", m_elementId);
		p.setValue("role", user);
		p.setValue("priv", access);
		p.setValue("descr", descr);
		p.setValue("ptype", "3"); // user role type

		return xmit(t);
	}	

	public int updateGroupOwner(String elementId,  String newOwner) {
		m_op = 1;

		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}

		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}

		asysTransact t     = newTransact(200, "DATA");
		// Request 1742 is the group counterpart of 1741, and m_groupOwner is updated only on a 0
		// return.
		asysParmHashtable p = createParm(t, m_elementId, 1742);	
		p.setValue("eid", m_elementId);
		p.setValue("newowner", newOwner);

		int ret = xmit(t);
		if( ret == 0)
		{
			m_groupOwner = newOwner;
		}

		return ret;
	}	


	public int updateGroupOwner(String elementId,  String oldOwner, String newOwner, String priv, String descr) {
		m_op = 1;

		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}

		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}

		asysTransact t     = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1742);	
		p.setValue("eid", m_elementId);
		p.setValue("oldowner", oldOwner);
		p.setValue("newowner", newOwner);
		p.setValue("priv", priv);
		p.setValue("descr", descr);

		int ret = xmit(t);
		if( ret == 0)
		{
			m_groupOwner = newOwner;
		}

		return ret;
	}	

	public int addGroupAccess(String elementId, String group, String access) {
		return addGroupAccess(elementId, group, access, "");
	}

	public int addGroupAccess(String elementId, String group, String access, String descr) {
		m_op = 1;

		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}

		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}

		// Unlike addUserAccess, the id format is checked before the group, so a malformed id is
		// reported ahead of an empty group.
		if(group == null || group.length() < 1 )
		{
			setLastError("The group is empty.");
			return RCODE_CLIENTERROR;
		}


		asysTransact t       = newTransact(200, "DATA");
		asysParmHashtable p   = createParm(t, m_elementId, 1743);	

		p.setValue("eid", m_elementId);
		p.setValue("role", group);
		p.setValue("priv", access);
		p.setValue("descr", descr);
		p.setValue("ptype", "4"); // group role type

		return xmit(t);
	}	


	public int removeGroupAccess(String elementId, String group, String access) {
		return removeGroupAccess(elementId, group, access, "");
	}

	public int removeGroupAccess(String elementId, String group, String access ,String descr) {
		m_op = 1;

		if(elementId.length() > 0 )
		{
			m_elementId = elementId;
		}

		if(m_elementId == null || m_elementId.length() < 1 )
		{
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}


		String pos[] = m_elementId.split("::");
		if(pos.length != 3)
		{
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		}


		asysTransact t       = newTransact(200, "DATA");
		// Sends the same request 1744 as removeUserAccess, with ptype 4 instead of 3.
		asysParmHashtable p   = createParm(t, m_elementId, 1744);	

		p.setValue("eid", m_elementId);
		p.setValue("role", group);
		p.setValue("priv", access);
		p.setValue("descr", descr);
		p.setValue("ptype", "4"); // group role type

		return xmit(t);
	}	



	public int xmitResponse(asysTransact t) {

		// On a nonzero code the cached ACL, owners and lists stay as they were.
		if (t.m_rCode != 0)  {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2); 	

		}else {
			if( m_op == 2)
			{
				// For a retrieve, the owners come back in the parm table under "uowner" and
				// "gowner", and the rows come back in the data part.
				asysParmHashtable p = (asysParmHashtable)t.m_parm;

				m_userOwner = p.getValue("uowner");
				m_groupOwner = p.getValue("gowner"); 
				
				m_acl = (asysParmResult)t.m_data; 

			}else if( m_op == 3){
				asysParmResult res = (asysParmResult)t.m_data;

				// Only columns 2 and 3 of each row are kept, as id and description. The sender
				// cleared the lists, so rows are appended to empty lists.
				for(int i = 0 ; i < res.count() ; i++)
				{
					asysParmVector row = res.get(i);
					m_userIds.addElement(row.get(2));
					m_userDescs.addElement(row.get(3));
				}

			}else if( m_op == 4){
				asysParmResult res = (asysParmResult)t.m_data;

				for(int i = 0 ; i < res.count() ; i++)
				{
					asysParmVector row = res.get(i);
					m_grpIds.addElement(row.get(2));
					m_grpDescs.addElement(row.get(3));
				}
			}
		}

		return t.m_rCode;
	}

	/**
	 * Returns 0 before any successful retrieve. The other ACL getters read m_acl directly and need
	 * a retrieve first.
	 */
	public int getAclCount() {
		if( m_acl == null )
			return 0;
		return m_acl.count();
	}

	public String getRole(int idx) {
		// An index outside 0 to count-1 gives null rather than an exception.
		if(idx < 0 || idx >= m_acl.count())
			return null;

		asysParmVector row = m_acl.get(idx);
		return row.get(0);   
	}

	public String getPriv(int idx) {
		if(idx < 0 || idx >= m_acl.count())
			return null;

		asysParmVector row = m_acl.get(idx);
		return row.get(1);  
	}

	public String getDescr(int idx) {
		if(idx < 0 || idx >= m_acl.count())
			return null;

		asysParmVector row = m_acl.get(idx);
		return row.get(2); 
	}

	public int getType(int idx) {
		if(idx < 0 || idx >= m_acl.count())
			return -1;

		asysParmVector row = m_acl.get(idx);
		// Column 3 is parsed as an int, and a non-numeric value throws NumberFormatException; -1
		// marks a bad index.
		return Integer.parseInt(row.get(3));  
	}

	/**
	 * Returns false as soon as one ACL row has the same role, privilege and type, and true when
	 * none does, including when the list is empty. For example, rows (u1, READ, 3) and (staff,
	 * READ, 4) make isPrivUnique("staff", "READ", 4) false and isPrivUnique("staff", "READ", 3)
	 * true.
	 */
	public boolean isPrivUnique(String role, String priv, int type) {
		String tstRole;
		String tstPriv;
		int    tstType;
		boolean ret    = true;

		// A row with a null role or privilege throws here, because equals is called on the row's
		// value.
		for(int i = 0 ; i < getAclCount() ; i++){
			tstRole = getRole(i);
			tstPriv = getPriv(i);
			tstType = getType(i);
			if (tstRole.equals(role) && tstPriv.equals(priv) && tstType == type) {
				ret = false;
				break;
			}
		}

		return ret;
	}

	public int  getUserCount()
	{
		return m_userIds.size();
	}

	public String  getUserId(int idx)
	{
		if(idx < 0 || idx >= m_userIds.size())
		{
			return null;	
		}

		return (String)m_userIds.elementAt(idx); 
	}

	public String  getUserDescr(int idx)
	{
		if(idx < 0 || idx >= m_userDescs.size())
		{
			return null;	
		}

		String descr = (String)m_userDescs.elementAt(idx);

		// Shortens the description so that id plus description fit in 45 characters. An id of 10
		// and a description of 40 make 50, so the description is cut to its first 35 characters
		// and " ..." is added. An id longer than 45 characters makes the end index negative and
		// throws.
		int len = getUserId(idx).length() +descr.length();
		if(len > 45) {
			descr = descr.substring(0,45 - getUserId(idx).length()) +" ..." ;
		}

		return descr;
	}

	public int  getGroupCount()
	{
		return m_grpIds.size();
	}

	public String  getGroupId(int idx)
	{
		if(idx < 0 || idx >= m_grpIds.size())
		{
			return null;	
		}

		return (String)m_grpIds.elementAt(idx); 
	}

	public String  getGroupDescr(int idx)
	{
		if(idx < 0 || idx >= m_grpDescs.size())
		{
			return null;	
		}

		String descr = (String)m_grpDescs.elementAt(idx);

		// Uses the same 45-character cut as getUserDescr, measured against the group id.
		int len = getGroupId(idx).length() +descr.length();
		if(len > 45) {
			descr = descr.substring(0,45 - getGroupId(idx).length())+" ..." ;
		}

		return descr;
	}

}
