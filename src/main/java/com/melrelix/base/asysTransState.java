/*
 * Holds the working state of one transaction as it passes through processing. That state covers
 * its core state code, its queued authorization requests, its database connections per pool with a
 * commit or rollback flag, and its result fields and private scratch data. The inner auth class
 * queues authToken requests that are later looked up by type and key. The inner db class maps pool
 * names to connectState entries, whose flags setPoolCommit, setPoolRollback and setAllPoolRollback
 * change. dumpTransaction writes a readable snapshot of the state, transaction, parameter and
 * returned data to a log file.
 */
package com.melrelix.base;

import com.melrelix.agents.asysAgent;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysTransState
{
	// Core state values
	static public final int	NEED_CONNECT			= 1;
	static public final int NEED_AUTHCONNECT		= 2;
	static public final int NEED_AUTHPROCESSCONNECT	= 3;
	static public final int NEED_POSTPROCESSCONNECT	= 4;
	static public final int NEED_POSTDONECONNECT	= 5;
	static public final int INPROCESS				= 6;
	static public final int NEED_AUTH				= 7;
	static public final int DONE					= 8;
	static public final int AUTHPROCESS				= 9;
	static public final int POSTPROCESS				= 10;
	static public final int INPOSTDONE				= 11;
	static public final int DISPOSE					= 12;
	static public final int LISTREAD				= 13;
	static public final int LISTCLOSE				= 14;

	// Database states
	static public final int IDLE					= 0;
	/**
	 * The database states reuse the numbers 0 to 3, so NEEDCOMMIT equals NEED_CONNECT and
	 * NEEDROLLBACK equals NEED_AUTHCONNECT. These codes must be compared only within the field
	 * they belong to, connectState.m_state here.
	 */
	static public final int NEEDCOMMIT				= 1;
	static public final int NEEDROLLBACK			= 2;
	static public final int INERROR					= 3;

	// Authentication operations
	static public final int AUTH_VALIDUSER			= 1;
	/**
	 * These values tag authToken.m_reqType. Every lookup in auth checks this tag before comparing
	 * strings, so a token only answers requests of its own type.
	 */
	static public final int AUTH_FILTERRES			= 2;
	static public final int AUTH_HASACCESS			= 3;
	static public final int AUTH_GETCLASSES			= 4;
	static public final int AUTH_CHECKCLASS			= 5;
	static public final int AUTH_GETUSERS			= 6;
	static public final int AUTH_GETGROUPS			= 7;
	static public final int AUTH_GETUSERATTR		= 8;
	static public final int AUTH_GETGROUPATTR		= 9;

	/**
	 * A new state starts at INPROCESS, not at one of the NEED_ connect states.
	 */
	public int				m_state 	= INPROCESS;
	public auth				m_auth;
	public db				m_db;
	public Hashtable		m_pprocsDone = null;
	public asysTransact		m_trans;
	public asysParmBase		m_parm;
	public asysParmBase		m_data;
	public String			m_engine;
	public String			m_target = "";
	public int				m_priority = 2;
	public asysParmBase		m_resParm = null;
	public asysParmBase		m_resData = null;
	public int				m_resRcode = 0;
	public int				m_resReason = 0;
	public String			m_resDefMsg = "";
	public String			m_resIns1 = "";
	public String			m_resIns2 = "";
	public int				m_resDatType = 0;
	public String			m_descr = "";
	/**
	 * Created lazily on the first setPrivate call, so both getPrivate forms check for null before
	 * reading.
	 */
	public Hashtable		m_private = null;
	public int				m_runCnt = 0;

	// Rollback file information
	public Vector			m_rollbackFileInfo = null;



	/**
	 * auth and db are inner, non-static classes, so they are created here bound to this instance.
	 * Every state starts with an empty token list and no connections.
	 */
	public asysTransState(asysTransact trans, String engDef)
	{
		super();

		m_trans = trans;
		m_engine = engDef;

		m_auth = new auth();
		m_db = new db();
	}


	public void setPrivate(String key, Object val)
	{
		if (m_private == null)
			m_private = new Hashtable();

		m_private.put(key, val);
	}


	/**
	 * Two-level store: key maps to a nested Hashtable created on first use, and subkey maps to val
	 * inside it. If key already holds a non-Hashtable value from setPrivate(key, val), the cast
	 * throws ClassCastException. Hashtable also rejects null keys or values with
	 * NullPointerException.
	 */
	public void setPrivate(String key, String subkey, Object val)
	{
		if (m_private == null)
			m_private = new Hashtable();

		Hashtable sub = (Hashtable)m_private.get(key);
		if (sub == null)
		{
			sub = new Hashtable();
			m_private.put(key, sub);
		}

		sub.put(subkey, val);
	}


	public Object getPrivate(String key)
	{
		if (m_private == null)
			return null;

		return m_private.get(key);
	}


	/**
	 * Returns null when the outer map, the key or the subkey is missing, so callers cannot tell
	 * which level was absent.
	 */
	public Object getPrivate(String key, String subkey)
	{
		if (m_private == null)
			return null;

		Hashtable sub = (Hashtable)m_private.get(key);
		if (sub == null)
			return null;

		return sub.get(subkey);
	}


	/**
	 * Ordered list of authorization requests. Each add method appends a new token and returns it
	 * for the caller to fill in, and duplicates are not checked. Lookups therefore return the
	 * earliest matching token, and later duplicates stay reachable only through getToken.
	 */
	public class auth
	{
		public Vector		m_toks = new Vector();


		public authToken addUserToken()
		{
			authToken tok = new authToken(AUTH_VALIDUSER, "", "");
			m_toks.addElement(tok);

			return tok;
		}


		public authToken getUserToken()
		{
			for (int loop=0; loop<m_toks.size(); loop++)
			{
				authToken tok = (authToken)m_toks.elementAt(loop);
				if (tok.m_reqType == AUTH_VALIDUSER)
					return tok;
			}

			return null;
		}


		public authToken addFilterResToken(String access)
		{
			authToken tok = new authToken(AUTH_FILTERRES, "", access);
			m_toks.addElement(tok);

			return tok;
		}


		/**
		 * Same as the one-argument form but also attaches an ACL held as a plain Object, unlike
		 * addAccessToken, which takes an asysACL.
		 */
		public authToken addFilterResToken(String access, Object acl)
		{
			authToken tok = new authToken(AUTH_FILTERRES, "", access);
			tok.m_acl = acl;
			m_toks.addElement(tok);

			return tok;
		}


		public authToken addAccessToken(String dclass, String access)
		{
			authToken tok = new authToken(AUTH_HASACCESS, dclass, access);
			m_toks.addElement(tok);

			return tok;
		}


		public authToken addAccessToken(String dclass, String access, asysACL acl)
		{
			authToken tok = new authToken(AUTH_HASACCESS, dclass, access);
			tok.m_acl = acl;
			m_toks.addElement(tok);

			return tok;
		}


		/**
		 * Returns null for indexes at or past the end; negative indexes throw.
		 */
		public authToken getToken(int indx)
		{
			if (indx >= m_toks.size())
				return null;

			return (authToken)m_toks.elementAt(indx);
		}


		/**
		 * Linear scan matching type, class and access with equals. After
		 * addAccessToken("doc","read"), only a call with "doc" and "read" finds that token.
		 */
		public authToken getAccessToken(String dclass, String access)
		{
			for (int loop=0; loop<m_toks.size(); loop++)
			{
				authToken tok = (authToken)m_toks.elementAt(loop);
				if (tok.m_reqType == AUTH_HASACCESS)
				{
					if (tok.m_class.equals(dclass) && tok.m_access.equals(access))
						return tok;
				}
			}

			return null;
		}


		public authToken addGetClassesToken(String accessClass)
		{
			authToken tok = new authToken(AUTH_GETCLASSES, "", accessClass);
			m_toks.addElement(tok);

			return tok;
		}


		public authToken addGetUsersToken()
		{
			authToken tok = new authToken(AUTH_GETUSERS, "", "");
			m_toks.addElement(tok);

			return tok;
		}


		public authToken addGetGroupsToken()
		{
			authToken tok = new authToken(AUTH_GETGROUPS, "", "");
			m_toks.addElement(tok);

			return tok;
		}


		public authToken addCheckClassToken(String dclass)
		{
			authToken tok = new authToken(AUTH_CHECKCLASS, dclass, "");
			m_toks.addElement(tok);

			return tok;
		}


		public authToken getCheckClassToken(String dclass)
		{
			for (int loop=0; loop<m_toks.size(); loop++)
			{
				authToken tok = (authToken)m_toks.elementAt(loop);
				if (tok.m_reqType == AUTH_CHECKCLASS)
				{
					if (tok.m_class.equals(dclass))
						return tok;
				}
			}

			return null;
		}


		/**
		 * For attribute tokens, the user or group name is kept in m_class and the attribute name
		 * in m_access, reusing the two fields that access tokens use.
		 */
		public authToken addUserAttrToken(String user, String attr)
		{
			authToken tok = new authToken(AUTH_GETUSERATTR, user, attr);
			m_toks.addElement(tok);

			return tok;
		}


		public authToken getUserAttrToken(String user, String attr)
		{
			for (int loop=0; loop<m_toks.size(); loop++)
			{
				authToken tok = (authToken)m_toks.elementAt(loop);
				if (tok.m_reqType == AUTH_GETUSERATTR)
				{
					if (tok.m_class.equals(user) && tok.m_access.equals(attr))
						return tok;
				}
			}

			return null;
		}


		public authToken addGroupUserAttrToken(String group, String attr)
		{
			authToken tok = new authToken(AUTH_GETGROUPATTR, group, attr);
			m_toks.addElement(tok);

			return tok;
		}


		public authToken getGroupUserAttrToken(String group, String attr)
		{
			for (int loop=0; loop<m_toks.size(); loop++)
			{
				authToken tok = (authToken)m_toks.elementAt(loop);
				if (tok.m_reqType == AUTH_GETGROUPATTR)
				{
					if (tok.m_class.equals(group) && tok.m_access.equals(attr))
						return tok;
				}
			}

			return null;
		}
	}





	/**
	 * Holds one request and its outcome. The constructor sets only m_reqType, m_class and
	 * m_access; the other fields keep their defaults until filled in elsewhere.
	 */
	public class authToken
	{
		public int		m_reqType;
		public int		m_flags;
		public String	m_class;
		public String	m_access;
		public String	m_authorization		= "";
		public Object	m_acl				= null;
		public Object	m_attr				= null;
		public boolean	m_accessAuth		= false;
		public boolean	m_contNoAuth		= false;


		public authToken(int reqType, String dclass, String access)
		{
			m_reqType = reqType;
			m_class = dclass;
			m_access = access;
		}
	}



	// Data base state class
	public class connectState
	{
		public Object	m_con;
		public int		m_state;


		/**
		 * A new connection starts flagged NEEDROLLBACK, so its work stays marked for rollback
		 * unless setPoolCommit is called for that pool.
		 */
		public connectState()
		{
			m_con = null;
			m_state = asysTransState.NEEDROLLBACK;
		}
	}


	public class db
	{
		public String	m_needPool;
		public Hashtable m_connects;


		public db()
		{
			m_needPool = "";
			m_connects = new Hashtable();
		}


		/**
		 * Replaces any earlier entry for the same pool, which also resets that pool's flag to
		 * NEEDROLLBACK.
		 */
		public void setCon(String pool, Object con)
		{
			connectState cs = new connectState();
			cs.m_con = con;
			m_connects.put(pool, cs);
		}


		public Object getCon(String pool)
		{
			connectState cs = (connectState)m_connects.get(pool);
			if (cs == null)
				return null;

			return cs.m_con;
		}


		public connectState getConState(String pool)
		{
			return (connectState)m_connects.get(pool);
		}
	}



	/**
	 * A pool with no connection registered through setCon is silently ignored.
	 */
	public void setPoolCommit(String pool)
	{
		connectState cs = (connectState)m_db.m_connects.get(pool);
		if (cs != null)
			cs.m_state = NEEDCOMMIT;
			
	}

	public void setPoolRollback(String pool)
	{
		connectState cs = (connectState)m_db.m_connects.get(pool);
		if (cs != null)
			cs.m_state = NEEDROLLBACK;
	}


	/**
	 * Marks every registered pool, including ones earlier set to NEEDCOMMIT.
	 */
	public void setAllPoolRollback()
	{
		Enumeration	ed = m_db.m_connects.elements();
		while (ed.hasMoreElements())
		{
			connectState cs = (connectState)ed.nextElement();
			cs.m_state = NEEDROLLBACK;
		}
	}



	/**
	 * Shared by all instances. It cycles from 1 to 99 and is appended to the timestamp so that
	 * dumps written in the same millisecond get different file names.
	 */
	static int	m_cnt = 0;

	/**
	 * The file name is the formatted time followed directly by the counter and "_TS.log"; a
	 * timestamp ending in 123 with counter 7 ends in "1237_TS.log". The file is opened in append
	 * mode, relative to the working directory. The writer flushes on each println, and any
	 * exception, including a failure to open the file, is swallowed.
	 */
	public void dumpTransaction()
	{
	try
	{
		SimpleDateFormat	formatter = new SimpleDateFormat ("yyyy_MM_dd_HHmmssSSS");
		String				file = formatter.format(new Date(asysAgent.getCurrentTimeMillis()));
		m_cnt++;
		if (m_cnt > 99)
			m_cnt = 1;
		file += (Integer.toString(m_cnt) + "_TS.log");

		FileOutputStream	fDump = new FileOutputStream(file, true);
		PrintWriter			pDump = new PrintWriter(fDump, true);

		pDump.println("----- Transaction State -----");
		pDump.println("State = " + Integer.toString(m_state));

		Enumeration	e = m_db.m_connects.keys();
		while (e.hasMoreElements())
		{
			String pool = (String)e.nextElement();

			pDump.println("Database pool = " + pool);
		}

		pDump.println("----- Transaction -----");
		if (m_trans != null)
			m_trans.dump(pDump);

		pDump.println("----- Parameter -----");
		if (m_parm != null)
			m_parm.dump(pDump);

		pDump.println("----- Return Data -----");
		if (m_resData != null)
			m_resData.dump(pDump);


		pDump.flush();
		fDump.close();
		pDump.close();
	}
	catch (Exception e)
	{
		e.getMessage();
	}
	}

}
