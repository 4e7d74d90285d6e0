/*
 * Holds an access control list made of an owner user, an owner group, and two sets of parallel
 * vectors for user entries and group entries. Each entry is a name, a privilege and a description.
 * The three vectors of each kind are created together on the first add and grow and shrink
 * together, so index i across them is one entry. Checks pass at once for the owner; otherwise they
 * scan the entries with wildcard privilege matching. makeResult exports all entries as rows typed
 * "3" for users and "4" for groups.
 */
package com.melrelix.base;

import com.melrelix.agents.data.asysAgentData;

import java.util.Vector;

public class asysACL
{
	public String m_id = "";
	public String m_userOwner = "";
	public String m_grpOwner = "";

	/**
	 * m_users, m_uPrivs and m_uDescrs stay null until the first addUserPriv and are always the
	 * same length; the group vectors follow the same rule.
	 */
	public Vector m_users;

	public Vector m_uPrivs;

	public Vector m_uDescrs;

	public Vector m_grps;

	public Vector m_gPrivs;

	public Vector m_gDescrs;

	/**
	 * Set at construction and refreshed by touched(); nothing in this class reads it.
	 */
	public long m_touched = asysAgentData.getCurrentTimeMillis();

	public void touched()
	{
		m_touched = asysAgentData.getCurrentTimeMillis();
	}

	public synchronized void addUserPriv(String user, String priv, String descr)
	{
		if (m_users == null)
		{
			m_users = new Vector();
			m_uPrivs = new Vector();
			m_uDescrs = new Vector();
		}
		// No duplicate check is made, so adding the same triple twice stores two entries.
		m_users.addElement(user);
		m_uPrivs.addElement(priv);
		m_uDescrs.addElement(descr);
	}

	public synchronized void removeUserPriv(String user, String priv,
			String descr)
	{
		if (m_users == null)
		{
			return;
		}
		for (int i = 0; i < m_users.size(); i++)
		{
			String tstUser = (String) m_users.elementAt(i);
			String tstPriv = (String) m_uPrivs.elementAt(i);
			String tstDescr = (String) m_uDescrs.elementAt(i);
			if (tstUser.equals(user) && tstPriv.equals(priv)
					&& tstDescr.equals(descr))
			{
				// Only the first entry matching all three values is removed, at the same index in
				// each vector; a duplicate stays.
				m_users.removeElementAt(i);
				m_uPrivs.removeElementAt(i);
				m_uDescrs.removeElementAt(i);
				return;
			}
		}
	}

	public synchronized void addGrpPriv(String grp, String priv, String descr)
	{
		if (m_grps == null)
		{
			m_grps = new Vector();
			m_gPrivs = new Vector();
			m_gDescrs = new Vector();
		}
		m_grps.addElement(grp);
		m_gPrivs.addElement(priv);
		m_gDescrs.addElement(descr);
	}

	public synchronized void removeGrpPriv(String grp, String priv, String descr)
	{
		if (m_grps == null)
		{
			return;
		}
		for (int i = 0; i < m_grps.size(); i++)
		{
			String tstGrp = (String) m_grps.elementAt(i);
			String tstPriv = (String) m_gPrivs.elementAt(i);
			String tstDescr = (String) m_gDescrs.elementAt(i);
			if (tstGrp.equals(grp) && tstPriv.equals(priv)
					&& tstDescr.equals(descr))
			{
				m_grps.removeElementAt(i);
				m_gPrivs.removeElementAt(i);
				m_gDescrs.removeElementAt(i);
				return;
			}
		}
	}

	public synchronized asysParmResult makeResult()
	{
		asysParmResult res = new asysParmResult();
		// Columns are ROLE, PRIV, DESCR and TYPE, and all user rows come before all group rows.
		res.getColumnList().setValues("ROLE", "PRIV", "DESCR", "TYPE");
		res.getColumnClass().setValues("", "", "", "");
		if (m_users != null)
		{
			for (int i = 0; i < m_users.size(); i++)
			{
				asysParmVector row = new asysParmVector();
				row.add((String) m_users.elementAt(i));
				row.add((String) m_uPrivs.elementAt(i));
				row.add((String) m_uDescrs.elementAt(i));
				row.add("3");
				res.add(row);
			}
		}
		if (m_grps != null)
		{
			for (int i = 0; i < m_grps.size(); i++)
			{
				asysParmVector row = new asysParmVector();
				row.add((String) m_grps.elementAt(i));
				row.add((String) m_gPrivs.elementAt(i));
				row.add((String) m_gDescrs.elementAt(i));
				row.add("4");
				res.add(row);
			}
		}
		return res;
	}

	/**
	 * The owner always passes. A user entry of "*" matches any user. This read is synchronized
	 * against add or remove.
	 */
	public synchronized boolean userHasPriv(String user, String priv)
	{
		// m_userOwner starts as "", so until an owner is set, a user argument of "" passes this
		// check.
		if (m_userOwner.equals(user))
			return true;
		if (m_users == null)
		{
			return false;
		}
		for (int i = 0; i < m_users.size(); i++)
		{
			String tstUser = (String) m_users.elementAt(i);
			String tstPriv = (String) m_uPrivs.elementAt(i);
			if ((tstUser.equals(user) || tstUser.equals("*"))
					&& hasPriv(tstPriv, priv))
			{
				return true;
			}
		}
		return false;
	}

	public synchronized boolean grpHasPriv(String grp, String priv)
	{
		if (m_grpOwner.equals(grp))
			return true;
		if (m_grps == null)
		{
			return false;
		}
		for (int i = 0; i < m_grps.size(); i++)
		{
			String tstGrp = (String) m_grps.elementAt(i);
			String tstPriv = (String) m_gPrivs.elementAt(i);
			// Unlike user entries, a group entry of "*" is compared literally and does not match
			// every group.
			if (tstGrp.equals(grp) && hasPriv(tstPriv, priv))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The loop holds no lock of its own. Each grpHasPriv call locks separately, so entries can
	 * change between two groups being checked.
	 */
	public boolean grpsHavePriv(Vector grps, String priv)
	{
		for (int i = 0; i < grps.size(); i++)
		{
			String tstGrp = (String) grps.elementAt(i);
			if (grpHasPriv(tstGrp, priv))
				return true;
		}
		return false;
	}

	/**
	 * A trailing "*" on the stored privilege is tested first. Stored "read*" matches requested
	 * "readall", requested "adm*" matches stored "admin", and stored "*" matches any request. When
	 * both end in "*", only the stored prefix is used: stored "ab*" against requested "a*" fails,
	 * because "a*" does not start with "ab".
	 */
	private boolean hasPriv(String aclPriv, String reqPriv)
	{
		if (aclPriv.endsWith("*"))
		{
			String start = aclPriv.substring(0, aclPriv.length() - 1);
			return reqPriv.startsWith(start);
		}
		if (reqPriv.endsWith("*"))
		{
			String start = reqPriv.substring(0, reqPriv.length() - 1);
			return aclPriv.startsWith(start);
		}
		return aclPriv.equals(reqPriv);
	}
}
