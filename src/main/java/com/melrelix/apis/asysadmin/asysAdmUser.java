/*
 * Sends user-administration requests for the single user described by the public fields, and keeps
 * a local cache of that user's attributes. Each request method first checks that its required
 * fields are not blank. If one is blank, it sets a localized last error and returns 3 without
 * sending anything. Otherwise it stores an operation code in m_op, fills a transaction's parameter
 * table with an authcmd plus user fields, and returns the result of xmit. xmitResponse reads
 * replies and rebuilds both attribute caches only when m_op is 5, which the two retrieve methods
 * set. addAttr and deleteAttr also update m_userAttrs themselves when xmit returns 0, so set the
 * fields before calling any request method.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysAdmUser extends asysApiBase
{
	/**
	 * Code of the last request kind, read only by xmitResponse; 5 marks an attribute retrieval
	 * whose reply refills the caches.
	 */
	private int      m_op;
	/**
	 * May be null, in which case webMsg returns the built-in English text unchanged.
	 */
	private asysWebMsg m_wMsg  = null;
	
	public  String m_userId       = "";
	public  String m_descr        = "";
	public  String m_priority     = "";
	public  String m_pwLastChange = "";
	public  String m_adminSClass  = "";
	public  String m_pswd         = "";
	/**
	 * Maps attribute name to value, filled from columns 3 and 4 of every row of a retrieval reply,
	 * including extattr rows.
	 */
	public  Hashtable m_userAttrs = new Hashtable();
        /**
         * Holds String[2] name/value pairs, only for reply rows whose column 0 is "extattr", kept
         * in reply order.
         */
        public  Vector m_userExtAttrs = new Vector();
	
	public  asysAdmUser(asysConnectBase c, asysWebMsg wMsg)
	{
		setConnect(c);
		m_wMsg = wMsg;
	}

	/**
	 * Returns 3 without sending when the user id or attribute name is null, empty or whitespace;
	 * otherwise returns xmit's code, and only a 0 result stores attr and val in the cache, so a
	 * failed send leaves the cache as it was.
	 */
	public  int addAttr(String thruEngine, String auth, String attr, String val)
	{
	  if (m_userId==null || m_userId.trim().length()==0)
	  {
	    String error = webMsg("asysauth.useredit", "Invalid User Id");
	    setLastError(error);
	    return 3;
	  }

	  if (attr==null || attr.trim().length()==0)
	  {
	    String error = webMsg("asysauth.useredit", "Invalid User Attribute");
	    setLastError(error);
	    return 3;
	  }

	  m_op = 1;

	  asysTransact t = newTransact(200, "DATA");
	  asysParmHashtable p = createParm(t,thruEngine,1000);
	  p.setValue("id", auth);
	  // adduserattr is also sent by addExtAttr, which passes tblname and record in place of attr
	  // and value.
	  p.setValue("authcmd", "adduserattr");
	  p.setValue("userid",  m_userId);
	  p.setValue("sclass",  m_adminSClass);
	  p.setValue("attr",    attr);
	  p.setValue("value",   val);

          int ret = xmit(t);

	  if( ret == 0 )	
	  {
	    m_userAttrs.put(attr,val);
          }

	  return ret;
        }

        /**
         * Needs a non-blank user id and table name and a record with at least one entry; unlike
         * addAttr it never touches the local caches.
         */
        public  int addExtAttr(String thruEngine, String auth, String tblName, Hashtable record)
        {
          if (m_userId==null || m_userId.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid User Id");
            setLastError(error);
            return 3;
          }

          if (tblName==null || tblName.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid User Attribute Table");
            setLastError(error);
            return 3;
          }

          if (record==null || record.size()< 1)
          {
            String error = webMsg("asysauth.useredit", "Invalid User Attribute Record");
            setLastError(error);
            return 3;
          }

          m_op = 1;

          asysTransact t = newTransact(200, "DATA");
          asysParmHashtable p = createParm(t,thruEngine,1000);
          p.setValue("id", auth);
          p.setValue("authcmd", "adduserattr");
          p.setValue("userid",  m_userId);
          p.setValue("sclass",  m_adminSClass);
          p.setValue("tblname", tblName);
	  // record is sent as key#::#value pairs separated by #%%#
	  StringBuffer sb = new StringBuffer();
	  int           cnt = 0;
	  int        cntMax = record.size();
          Enumeration    e = record.keys();
          while(e.hasMoreElements())
          {
	    cnt++;
            String key = (String)e.nextElement();
	    sb.append(key);
	    sb.append("#::#");
	    sb.append((String)record.get(key));
	    // The separator goes only between pairs, so {a=1, b=2} may become "a#::#1#%%#b#::#2", with
	    // pair order following Hashtable enumeration rather than insertion order.
	    if( cnt < cntMax )
	    {
	        sb.append("#%%#");
	    }
          }
          p.setValue("record",   sb.toString());

          return xmit(t);
        }

        /**
         * Requires userId, descr, adminSClass, priority and pswd, checked in that order, so the
         * first blank one decides the error; m_pwLastChange is not sent.
         */
        public  int create(String thruEngine, String auth)
        {
          if (m_userId==null || m_userId.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid UserId");
            setLastError(error);
            return 3;
          }

          if (m_descr==null || m_descr.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid Description");
            setLastError(error);
            return 3;
          }

          if (m_adminSClass==null || m_adminSClass.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid AdminSClass");
            setLastError(error);
            return 3;
          }

          if (m_priority==null || m_priority.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid Priority");
            setLastError(error);
            return 3;
          }

          if (m_pswd==null || m_pswd.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid PassWord");
            setLastError(error);
            return 3;
          }

          m_op = 1;

          asysTransact t = newTransact(200, "DATA");
          asysParmHashtable p = createParm(t,thruEngine,1000);
          p.setValue("id",     auth);
          p.setValue("authcmd","adduser");
          p.setValue("userid", m_userId);
          p.setValue("descr",  m_descr);
          p.setValue("pri",    m_priority);
	  p.setValue("sclass", m_adminSClass);
	  p.setValue("pswd",   m_pswd);

          return xmit(t);
        }

        /**
         * Checks the same five fields as create, but priority before adminSClass, and sends
         * upduser instead of adduser.
         */
        public  int update(String thruEngine, String auth)
        {
          if (m_userId==null || m_userId.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid User Id");
            setLastError(error);
            return 3;
          }

          if (m_descr==null || m_descr.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid Description");
            setLastError(error);
            return 3;
          }

          if (m_priority==null || m_priority.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid priority");
            setLastError(error);
            return 3;
          }

          if (m_adminSClass==null || m_adminSClass.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid AdminSClass");
            setLastError(error);
            return 3;
          }

          if (m_pswd==null || m_pswd.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid pswd");
            setLastError(error);
            return 3;
          }

          m_op = 1;

          asysTransact t = newTransact(200, "DATA");
          asysParmHashtable p = createParm(t,thruEngine,1000);
          p.setValue("id",      auth);
          p.setValue("authcmd", "upduser");
          p.setValue("userid",  m_userId);
          p.setValue("descr",   m_descr);
          p.setValue("pri",     m_priority);
	  p.setValue("sclass",  m_adminSClass);
	  p.setValue("pswd",    m_pswd);

          return xmit(t);
        }

        /**
         * m_op is set before validation, so even a rejected call changes it.
         */
        public  int delete(String thruEngine, String auth)
        {
          m_op = 2;

          if (m_userId==null || m_userId.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid UserId");
            setLastError(error);
            return 3;
          }

          asysTransact t = newTransact(200, "DATA");
          asysParmHashtable p = createParm(t,thruEngine,1000);
          p.setValue("id",     auth);
          p.setValue("authcmd","deluser");
          p.setValue("userid", m_userId);

          return xmit(t);
        }

	// for deleting external tables related with user
        public  int delete(String thruEngine, String auth, String tblname)
        {
          m_op = 2;

          asysTransact t = newTransact(200, "DATA");
          asysParmHashtable p = createParm(t,thruEngine,1000);
          p.setValue("id",     auth);
          p.setValue("authcmd","deluser");
          p.setValue("userid", m_userId);
	  p.setValue("tblname", tblname);

          return xmit(t);
        }

        /**
         * The cache entry is removed only when xmit returns 0; removing a name that is not cached
         * does nothing.
         */
        public  int deleteAttr(String thruEngine, String auth, String attr)
        {
          if (m_userId==null || m_userId.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid User Id");
            setLastError(error);
            return 3;
          }

          if (attr==null || attr.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid User Attribute");
            setLastError(error);
            return 3;
          }

          m_op = 1;
          asysTransact t = newTransact(200, "DATA");
          asysParmHashtable p = createParm(t,thruEngine,1000);
          p.setValue("id", auth);
          p.setValue("authcmd", "deluserattr");
          p.setValue("userid",  m_userId);
	  p.setValue("sclass",  m_adminSClass);
          p.setValue("attr",    attr);

          int ret = xmit(t);
	  if (ret == 0 )
          { 
            m_userAttrs.remove(attr);
          }
 
	  return ret;
       }

       /**
        * Shares the deluserattr command with deleteAttr but sends tblname instead of attr, and
        * looks up its messages under the page key asysauth.deluserextattr.
        */
       public   int deleteExtAttr(String thruEngine, String auth, String tblname)
       {
         if (m_userId==null || m_userId.trim().length()==0)
         {
           String error = webMsg("asysauth.deluserextattr", "Invalid User Id");
           setLastError(error);
           return 3;
         }

         if (tblname==null || tblname.trim().length()==0)
         {
           String error = webMsg("asysauth.deluserextattr", "Invalid User Attribute Table");
           setLastError(error);
           return 3;
         }

         m_op = 1;

         asysTransact t = newTransact(200, "DATA");
         asysParmHashtable p = createParm(t,thruEngine,1000);
         p.setValue("id", auth);
         p.setValue("authcmd", "deluserattr");
         p.setValue("userid",  m_userId);
         p.setValue("sclass",  m_adminSClass);
         p.setValue("tblname", tblname);

         return xmit(t);
       }

       /**
        * Reads only the local cache filled by retrieveAttrs. It returns null both for a blank
        * name, after setting the last error, and for a name that is not cached.
        */
       public  String getAttribute(String attr)
       {
	  if (attr==null || attr.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid User Attribute");
            setLastError(error);
            return null;
          }
          return (String)m_userAttrs.get(attr);
       }
	
       /**
        * Counts every cached attribute, extattr rows included, because xmitResponse puts each
        * reply row into m_userAttrs.
        */
       public  int getAttrCount()
       {
          return m_userAttrs.size();
       }

       /**
        * Index meaning depends on state: when the extended rows name each cached attribute once,
        * it indexes m_userExtAttrs in reply order, otherwise it walks the Hashtable keys
        * in enumeration order. Out of range returns "" in the second case and throws in the first.
        */
       public  String getAttr(int idx)
       {
	  String ret = "";
 
          // getAttrCount always counts m_userAttrs, so m_userExtAttrs is indexed only when its rows
          // name each cached attribute once; a reply that also has ordinary rows is walked through
          // the Hashtable.
          Hashtable extNames = new Hashtable();
          // Duplicate extended names collapse into one key, so extNames ends up smaller than
          // m_userExtAttrs when a name repeats.
          for (int i = 0; m_userExtAttrs != null && i < m_userExtAttrs.size(); i++)
            extNames.put(((String[])m_userExtAttrs.get(i))[0], "");
          // Example: 3 cached attributes and 3 extattr rows with distinct names index the vector;
          // 3 cached attributes with only 2 extattr rows fall back to the enumeration walk.
          if( m_userExtAttrs == null || m_userExtAttrs.size() <= 0
              || m_userExtAttrs.size() != m_userAttrs.size() || extNames.size() != m_userAttrs.size() )
          {
	    int enVal=0;
	    Enumeration e = m_userAttrs.keys();
	    while(e.hasMoreElements())
	    {
              // The walk skips idx keys and returns the next one, so idx 2 gives the third
              // enumerated key; a negative or too-large idx never matches and leaves "".
              if( idx == enVal )
	      {
                ret=(String)e.nextElement();
                break;
              }
              e.nextElement();
	      enVal++;
	    }
          }
          else
          {
            String pair[] = (String[])m_userExtAttrs.get(idx);

            ret = pair[0];
          }
          return ret;
       }

	/**
	 * Sets m_op to 3 before validation and sends addusergrp with only the user and group ids.
	 */
	public  int addToGroup(String thruEngine, String auth, String groupid)
	{
          m_op = 3;
          if (m_userId==null || m_userId.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid UserId");
            setLastError(error);
            return 3;
          }

          if (groupid==null || groupid.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid groupId");
            setLastError(error);
            return 3;
          }

          asysTransact t = newTransact(200, "DATA");
          asysParmHashtable p = createParm(t,thruEngine,1000);
 	  p.setValue("id",      auth);
          p.setValue("authcmd", "addusergrp");
          p.setValue("userid",  m_userId);
          p.setValue("groupid", groupid);

          return xmit(t);
	}

        /**
         * Mirrors addToGroup with m_op 4 and the delusergrp command.
         */
        public  int deleteFromGroup(String thruEngine, String auth, String groupid)
        {
          m_op = 4;
          if (m_userId==null || m_userId.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid UserId");
            setLastError(error);
            return 3;
          }

          if (groupid==null || groupid.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid groupId");
            setLastError(error);
            return 3;
          }

          asysTransact t = newTransact(200, "DATA");
          asysParmHashtable p = createParm(t,thruEngine,1000);
          p.setValue("id",      auth);
          p.setValue("authcmd", "delusergrp");
          p.setValue("userid",  m_userId);
          p.setValue("groupid", groupid);

          return xmit(t);
        }


	/**
	 * m_op is set to 5 only after the user id passes, so a rejected call keeps the previous code.
	 */
	public  int retrieveAttrs(String thruEngine, String auth)
	{
          if (m_userId==null || m_userId.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid User Id");
            setLastError(error);
            return 3;
          }

	  m_op = 5;
          asysTransact t = newTransact(200, "DATA");
          asysParmHashtable p = createParm(t,thruEngine,1000);
	  p.setValue("id", auth);
	  p.setValue("authcmd", "usersattrs");
	  p.setValue("userid",  m_userId);

	  return xmit(t);
	}


	/**
	 * Sends the same usersattrs command with tblname added; tblname is not checked.
	 */
	public  int retrieveExtAttrs(String thruEngine, String auth, String tblname)
        {
          if (m_userId==null || m_userId.trim().length()==0)
          {
            String error = webMsg("asysauth.useredit", "Invalid User Id");
            setLastError(error);
            return 3;
          }

          m_op = 5;
          asysTransact t = newTransact(200, "DATA");
          asysParmHashtable p = createParm(t,thruEngine,1000);
          p.setValue("id", auth);
          p.setValue("authcmd", "usersattrs");
          p.setValue("userid",  m_userId);
          p.setValue("tblname", tblname);

          return xmit(t);
        }

	/**
	 * On a nonzero reply code, records the error and leaves both caches untouched. The reply code
	 * is returned in every case.
	 */
	public  int xmitResponse(asysTransact t)
	{
	  if ( t.m_rCode != 0 )
	  {
	    setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
	  }
	  else if (m_op == 5) // User attrs
	  {
		// Both caches are cleared before refilling, so each retrieval replaces earlier results
		// rather than merging, and an empty result leaves them empty.
		m_userAttrs.clear();
		m_userExtAttrs.clear();
		asysParmResult res = (asysParmResult)t.m_data;
		for (int i=0; i<res.count(); i++)
		{
			asysParmVector row = res.get(i);
			// A later row with the same name overwrites the earlier value in the Hashtable, while
			// m_userExtAttrs keeps every extattr row.
			m_userAttrs.put(row.get(3), row.get(4));

                        String rowType = row.get(0);
                        if( rowType != null && rowType.equals("extattr") )
                        {
                          String pair[] = {row.get(3),row.get(4)};
                          m_userExtAttrs.addElement(pair);
                        }
		}
	  }
	  return t.m_rCode;
	}


	/**
	 * Matches exact, case-sensitive names; an unknown name returns "", the same as an unset field,
	 * and a null fname throws NullPointerException.
	 */
	public  String getField(String fname)
	{
          if (fname.equals("USERID"))       return m_userId;
          if (fname.equals("DESCR"))        return m_descr;
          if (fname.equals("PRIORITY"))     return m_priority;
          if (fname.equals("PWLASTCHANGE")) return m_pwLastChange;
          if (fname.equals("ADMINSCLASS"))  return m_adminSClass;
          if (fname.equals("PSWD"))         return m_pswd;

          return "";
        }

	/**
	 * page selects the message group and msg is both the lookup key and the fallback text.
	 */
	private String webMsg(String page, String msg)
	{
	  if( m_wMsg != null )
	  {
	    return m_wMsg.getMsg(page, msg);
          }
          else
          {
	    return msg;
          }
        }
}

// End of asysAdmUser.java
