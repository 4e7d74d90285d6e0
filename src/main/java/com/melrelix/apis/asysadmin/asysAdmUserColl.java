/*
 * Fetches users from the server (all of them, a page, one by id, or the members of a group) and a
 * total user count, turning each reply row into an asysAdmUser in m_users. Each retrieve method
 * sets m_op and sends one authcmd. xmitResponse uses m_op to decide whether rows become users (1)
 * or the first row yields the count (2). New users are appended, so repeated retrievals accumulate
 * in m_users. With saveOrg true, each reply's raw data is also kept in m_xmlData.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmUserColl extends asysApiBase
{
	/**
	 * Set to 1 by every list retrieval and to 2 by retrieveAllUsersCount, which tells xmitResponse
	 * how to read the reply.
	 */
	private int       m_op;
	private asysWebMsg m_wMsg     = null;
	public  Vector    m_users     = new Vector();
	/**
	 * Stays 0 until a count reply arrives.
	 */
	private int       m_allUsersCnt = 0;

	public  asysAdmUserColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
	{
		setConnect(c);
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}

	public  int retrieveUsers(String thruEngine, String auth)
	{
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t,thruEngine,1000);
		p.setValue("id", auth);
		p.setValue("authcmd",  "users");
	
		return xmit(t);
	}

        /**
         * Sends startPos and rowNum as decimal strings, so 20 and 10 go out as "20" and "10".
         */
        public  int retrieveUsers(String thruEngine, String auth, int startPos, int rowNum)
        {
                m_op = 1;
                asysTransact t = newTransact(200, "DATA");
                asysParmHashtable p = createParm(t,thruEngine,1000);
                p.setValue("id", auth);
                p.setValue("authcmd",  "users");
		p.setValue("startpos",  Integer.toString(startPos));
		p.setValue("rownum", Integer.toString(rowNum));
                return xmit(t);
        }

	/**
	 * Uses the getuser command with a "user" parameter, and its error text is not passed through a
	 * message source.
	 */
	public  int retrieveUser(String thruEngine, String auth, String user)
	{
		m_op = 1;

		if (user==null || user.trim().length()==0)
		{
		  setLastError("Invalid UserId");
		  return 3;
		}
		
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t,thruEngine,1000);
		p.setValue("id", auth);
		p.setValue("authcmd",  "getuser");
		p.setValue("user", user);
		return xmit(t);
	}

	public  int retrieveUsers(String thruEngine, String auth, String group)
	{
		m_op = 1;

		if (group==null || group.trim().length()==0)
		{
		  setLastError("Invalid groupId");
		  return 3;
		}
			
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t,thruEngine,1000);
		p.setValue("id", auth);
		p.setValue("authcmd",  "usermembers");
		p.setValue("group", group);
		return xmit(t);
	}


        /**
         * Unlike the three-argument version, this runs no check on group before sending.
         */
        public  int retrieveUsers(String thruEngine, String auth, String group,int startPos, int rowNum)
        {
                m_op = 1;
                asysTransact t = newTransact(200, "DATA");
                asysParmHashtable p = createParm(t,thruEngine,1000);
                p.setValue("id", auth);
                p.setValue("authcmd",  "usermembers");
                p.setValue("group", group);
		p.setValue("startpos",  Integer.toString(startPos));
		p.setValue("rownum", Integer.toString(rowNum));
                return xmit(t);
        }

	public  int xmitResponse(asysTransact t)
	{
	  if ( t.m_rCode != 0 )
	  {
	    setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
	  }
	  else
	  {
            if (m_op == 1)
	    {
		asysParmResult res = (asysParmResult)t.m_data;
		// Column mapping is 2 userid, 3 descr, 4 priority, 5 pwLastChange, 6 adminSClass, 7 pswd.
		for (int i=0; i<res.count(); i++)
		{
			asysParmVector row = res.get(i);
			// Each user shares this collection's connection and message source, so its own request
			// methods can be called directly.
			asysAdmUser u = new asysAdmUser(getConnect(), m_wMsg);
			u.m_userId         = row.get(2);
                	u.m_descr          = row.get(3);
                	u.m_priority       = row.get(4);
                	u.m_pwLastChange   = row.get(5);
                	u.m_adminSClass    = row.get(6);
                	u.m_pswd           = row.get(7);
			m_users.addElement(u);
		}
	    }
	    else if (m_op == 2) // get all users count
	    {
		asysParmResult res = (asysParmResult)t.m_data;
		int i=0;
		// Only the first row is read; a non-numeric column 2 makes Integer.parseInt throw
		// NumberFormatException.
		if (i<res.count())
		{
			asysParmVector row = res.get(i);
			m_allUsersCnt      = Integer.parseInt(row.get(2));
		}
	    }
	  }

	  // Runs for failed replies too, so m_xmlData always reflects the latest reply when saving is
	  // on.
	  if( m_saveOrg ) m_xmlData = t.m_orgData; 
	  return t.m_rCode;
	}
	
	/**
	 * Linear search that returns the first user whose id equals id, or null when none matches.
	 */
	public asysAdmUser findUser(String id)
	{
		asysAdmUser ret=null;
		for (int i=0; i<m_users.size(); i++)
		{
			ret = (asysAdmUser)m_users.elementAt(i);
				if (ret.m_userId.equals(id))
					break;
				else ret=null;
		}		
		return ret;	
	}

	public  int getCollCount()
	{
		return m_users.size();
	}

	public  asysApiBase getCollObject(int index)
	{
		// Out-of-range indexes return null instead of throwing.
		if (index<0 || index>=m_users.size()) return null;
		return (asysApiBase)m_users.elementAt(index);
	}

	public  int retrieveAllUsersCount(String thruEngine, String auth)
	{
		m_op = 2;
                asysTransact t = newTransact(200, "DATA");
                asysParmHashtable p = createParm(t,thruEngine,1000);
                p.setValue("id", auth);
                p.setValue("authcmd",  "alluserscnt");
                return xmit(t);
	}

	public  int getAllUsersCount()
        {
		return m_allUsersCnt;
        }



}

// End of asysAdmUserColl.java
