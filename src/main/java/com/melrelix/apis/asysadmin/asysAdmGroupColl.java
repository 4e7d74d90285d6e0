/*
 * Fetches lists of groups and a total group count. Each retrieve method sends an authcmd request
 * on a DATA transaction and sets m_op. For m_op 1, xmitResponse turns every reply row into an
 * asysAdmGroup appended to m_groups; for m_op 2, it stores the total from the first row.
 * findGroup, getCollCount and getCollObject then read m_groups, and getAllGroupsCount returns the
 * stored total.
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

/**
 * This service retrieves all registered groups with the system.
 */

public class asysAdmGroupColl extends asysApiBase
{
    private int m_op;
    private asysWebMsg m_wMsg = null;
    /**
     * Grows on each successful list reply and is never cleared here, so two retrievals on one
     * object accumulate both results.
     */
    public Vector m_groups = new Vector();
    private int m_allGroupsCnt = 0;

    public asysAdmGroupColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
    {
        setConnect(c);
        m_saveOrg  = saveOrg;
        m_wMsg     = wMsg;
    }

    /**
    * This function retrieves groups from the system.
    */
    public int retrieveGroups(String thruEngine, String auth)
    {
        m_op = 1;

        asysTransact t = newTransact(200, "DATA");
        asysParmHashtable p = createParm(t, thruEngine, 1000);
        p.setValue("id", auth);
        p.setValue("authcmd", "groups");

        return xmit(t);
    }

    /**
    * This function retrieves groups according to the startpos and rownum
    * constraints.
    *    startPos = position of the result set to start at
    *    rowNum   = number of rows to retrieve
    */
    public int retrieveGroups(String thruEngine, String auth, int startPos, int rowNum)
    {
        m_op = 1;

        asysTransact t = newTransact(200, "DATA");
        asysParmHashtable p = createParm(t, thruEngine, 1000);
        p.setValue("id", auth);
        p.setValue("authcmd", "groups");
        // Both paging values go out as decimal strings; for example, startPos 20 and rowNum 10
        // become "20" and "10".
        p.setValue("startpos", Integer.toString(startPos));
        p.setValue("rownum", Integer.toString(rowNum));

        return xmit(t);
    }

    /**
    * This function retrieves the groups a given user is a member of
    */
    public int retrieveGroups(String thruEngine, String auth, String user)
    {
        m_op = 1;
        String error;

        // This message is fixed English text, not looked up through m_wMsg.
        if (user == null || user.trim().length() == 0)
        {
            error = "Invalid UserId";
            setLastError(error);
            return 3;
        }

        asysTransact t = newTransact(200, "DATA");
        asysParmHashtable p = createParm(t, thruEngine, 1000);
        p.setValue("id", auth);
        p.setValue("authcmd", "groupmembers");
        p.setValue("user", user);

        return xmit(t);
    }

    /**
    * This function retrieves all groups associated with a given SClass ID
    */
    public int retrieveSClassGroups(String thruEngine, String auth, String classid)
    {
        // classid is sent without a blank check.
        m_op = 1;

        asysTransact t = newTransact(200, "DATA");
        asysParmHashtable p = createParm(t, thruEngine, 1000);
        p.setValue("id", auth);
        p.setValue("authcmd", "sclassgrps");
        p.setValue("classid", classid);

        return xmit(t);
    }

    public int xmitResponse(asysTransact t)
    {
        if (t.m_rCode != 0)
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        else if (m_op == 1)
        {
            asysAdmGroup g;

            asysParmResult res = (asysParmResult)t.m_data;
            // Columns 2, 3 and 4 map to m_roleId, m_descr and m_adminSClass. Each group gets this
            // object's connection and message source.
            for (int i=0; i<res.count(); i++)
            {
                asysParmVector row = res.get(i);
                g = new asysAdmGroup(getConnect(), m_wMsg);
                g.m_roleId = row.get(2);
                g.m_descr = row.get(3);
                g.m_adminSClass = row.get(4);

                m_groups.addElement(g);
            }
        }
        else if (m_op == 2)
        {
            // only the first row carries the total count
            asysParmResult res = (asysParmResult)t.m_data;
            // With no rows the previous count is kept. A non-numeric value in column 2 throws
            // NumberFormatException out of this method.
            if (res.count() > 0)
            {
            	asysParmVector row = res.get(0);
            	m_allGroupsCnt = Integer.parseInt(row.get(2)); 
			}	
        }

        // Runs for every reply, errors included, whenever saving was requested at construction.
        if (m_saveOrg) m_xmlData = t.m_orgData;

        return t.m_rCode;
    }

    public asysAdmGroup findGroup(String id)
    {
        asysAdmGroup ret = null;
        // A linear scan returns the first group whose id equals id exactly, or null when none
        // does. A null id never matches.
        for (int i=0; i<m_groups.size(); i++)
        {
            ret = (asysAdmGroup)m_groups.elementAt(i);
            if (ret.m_roleId.equals(id))
                break;
            ret = null;
        }
        return ret;
    }

    public int getCollCount()
    {
        return m_groups.size();
    }

    public asysApiBase getCollObject(int index)
    {
        // Indexes outside 0 to size-1 return null rather than throwing.
        if (index >= 0 && index < m_groups.size())
        {
            return (asysApiBase)m_groups.elementAt(index);
        }

        return null;
    }
    
    public int retrieveAllGroupsCount(String thruEngine, String auth)
    {
    	// The reply is read only for its first row, in the m_op 2 branch of xmitResponse.
    	m_op = 2;
		  
	    asysTransact t = newTransact(200, "DATA");
	    asysParmHashtable p = createParm(t, thruEngine, 1000);
	    p.setValue("id",      auth);
		p.setValue("authcmd", "allgroupscnt");

		return xmit(t);
    }
    
    public int getAllGroupsCount()
    {
        return m_allGroupsCnt;
    }
    
}
