package com.melrelix.stubs;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * STAND-IN for the archive server's administration tables (not the real server): users, groups,
 * field types, archives, volumes, filters, cache states, index and field maps, kept in memory.
 * Each table is a Vector of rows in creation order (archive volumes in fill order); a row is a
 * Hashtable of the values its request carried, as they arrived, plus its key under "#key".
 */
public class asysStandInAdmin {
	private static final String USER = "userid,descr,pri,pwlastchange,sclass,pswd";
	private static final String GROUP = "groupid,descr,sclass";
	private static final String VOLUME = "volumeid,descr,max,left,recover,status,adminsclass,physicalParm,usableSpace";

	// One operation a line: name (authcmd, or asysSubCmd; "+tblname" when the request names a table)
	// | action (A add, U update, D delete, M move, L list, C count, T attributes) | table | key fields
	// | rows that must exist (table=requestfield ...) | filter (rowfield=requestfield)
	// | joined table (table=rowfield; T: the plain attribute table) | columns
	private static final String[] OPS = {
		"adduser|A|user|userid",
		"upduser|U|user|userid",
		"deluser|D|user|userid",
		"deluser+tblname|D|userext|userid,tblname|user=userid",
		"adduserattr|A|userattr|userid,attr|user=userid",
		"adduserattr+tblname|A|userext|userid,tblname|user=userid",
		"deluserattr|D|userattr|userid,attr",
		"deluserattr+tblname|D|userext|userid,tblname",
		"addusergrp|A|member|userid,groupid|user=userid group=groupid",
		"delusergrp|D|member|userid,groupid",
		"usersattrs|T|userext|userid|user=userid||userattr",
		"users|L|user||||" + "|" + USER,
		"getuser|L|user||user=user|userid=user||" + USER,
		"usermembers|L|member||group=group|groupid=group|user=userid|" + USER,
		"alluserscnt|C|user",
		"addgroup|A|group|groupid",
		"updgroup|U|group|groupid",
		"delgroup|D|group|groupid",
		"delgroup+tblname|D|groupext|groupid,tblname|group=groupid",
		"addgroupattr|A|groupext|groupid,tblname|group=groupid",
		"delgroupattr|D|groupext|groupid,tblname",
		"groupattrs|T|groupext|groupid|group=groupid",
		"groups|L|group||||" + "|" + GROUP,
		"groupmembers|L|member||user=user|userid=user|group=groupid|" + GROUP,
		"sclassgrps|L|group|||sclass=classid||" + GROUP,
		"allgroupscnt|C|group",
		"add_fieldtype|A|fieldtype|fieldid",
		"upd_fieldtype|U|fieldtype|fieldid",
		"del_fieldtype|D|fieldtype|fieldid",
		"1165|A|archive|archiveid",
		"1166|U|archive|archiveid",
		"1167|D|archive|archiveid",
		"1168|L|archvol||archive=archiveid|archiveid=archiveid|volume=volid|" + VOLUME + ",fillorder",
		"1170|A|archvol|archiveid,volid|archive=archiveid volume=volid",
		"1171|D|archvol|archiveid,volid",
		"1172|M|archvol|archiveid,volid",
		"1173|A|archfilter|archiveid,fid|archive=archiveid filter=fid",
		"1174|D|archfilter|archiveid,fid",
		"1175|L|volume||||" + "|" + VOLUME,
		"1176|L|volume||||" + "|" + VOLUME,
		"1177|A|volume|volumeid",
		"1178|U|volume|volumeid",
		"1179|D|volume|volumeid",
		"1181|A|filter|filterid",
		"1182|U|filter|filterid",
		"1183|D|filter|filterid",
		"1188|C|volume",
		"1189|C|archvol||archive=archiveid|archiveid=archiveid",
		"1271|A|cstate|stateid",
		"1272|U|cstate|stateid",
		"1273|D|cstate|stateid",
		"1274|L|cstateloc||cstate=stateid|stateid=stateid||loc,loctype",
		"1275|A|cstateloc|stateid,loc,loctype|cstate=stateid",
		"1276|D|cstateloc|stateid,loc,loctype",
		"1613|A|aggrmap|indexid,fieldid,compid",
		"1614|D|aggrmap|indexid,fieldid,compid",
		"1908|L|fieldmap||||" + "|gatewayid,fieldmap,fieldname",
		"1909|A|fieldmap|fieldmap",
		"1910|D|fieldmap|fieldmap",
	};

	private Hashtable m_tables = new Hashtable();

	// Answers a cmd 200 administration request into r; false when it is not one
	public synchronized boolean answer(asysTransact t, asysParmHashtable p, asysTransact r) {
		String name = (p.m_subCmd == 1000) ? p.getValue("authcmd") : Integer.toString(p.m_subCmd);
		String[] s = (p.getValue("tblname").length() > 0) ? spec(name + "+tblname") : null;
		if (s == null)
			s = spec(name);
		if (s == null)
			return false;
		String[] must = s[4].split(" ");
		for (int i = 0; i < must.length; i++) {
			String[] m = must[i].split("=");
			if (m.length == 2 && find(m[0], "#key", p.getValue(m[1])) == null) {
				asysStandInServer.error(r, m[0] + " " + p.getValue(m[1]) + " does not exist");
				return true;
			}
		}
		char a = s[1].charAt(0);
		Vector v = table(s[2]);
		String key = "";
		String[] kf = s[3].split(",");
		for (int i = 0; i < kf.length; i++)
			key += (i > 0 ? "/" : "") + p.getValue(kf[i]);
		Hashtable rec = find(s[2], "#key", key);
		if ((a == 'A') == (rec != null) && "AUDM".indexOf(a) >= 0)
			asysStandInServer.error(r, s[2] + " " + key + (rec != null ? " already exists" : " does not exist"));
		else if (a == 'A' || a == 'U') {
			if (a == 'A') {
				rec = new Hashtable();
				rec.put("#key", key);
				int at = v.size();
				while (p.m_table.containsKey("fillorder") && at > 0 && number(v.elementAt(at - 1)) > Integer.parseInt(p.getValue("fillorder")))
					at--;
				v.insertElementAt(rec, at);
			}
			if (s[2].equals("user") && !p.getValue("pswd").equals(rec.get("pswd")))
				rec.put("pwlastchange", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			rec.putAll(p.m_table);
		}
		else if (a == 'D') {
			v.removeElement(rec);
			// Rows that name the deleted one go with it
			for (int i = 0; i < OPS.length; i++) {
				String[] o = (OPS[i] + "||||").split("\\|", -1);
				if (o[1].equals("A") && (" " + o[4]).indexOf(" " + s[2] + "=") >= 0) {
					String f = o[4].substring((" " + o[4]).indexOf(" " + s[2] + "=") + s[2].length() + 1).split(" ")[0];
					for (Hashtable h; (h = find(o[2], f, key)) != null; )
						table(o[2]).removeElement(h);
				}
			}
		}
		else if (a == 'M')
			move(v, rec, kf[0], p.getValue("direction").equals("1") ? -1 : 1, r);
		else
			r.m_data = asysStandInServer.result(a == 'T' ? attrs(s, p) : rows(s, p, a == 'C'), a == 'C' ? null : p);
		return true;
	}

	// The line of the operation, split into its eight columns, or null
	private String[] spec(String name) {
		for (int i = 0; i < OPS.length; i++)
			if (OPS[i].startsWith(name + "|"))
				return (OPS[i] + "|||||||").split("\\|", -1);
		return null;
	}

	private Vector table(String name) {
		Vector v = (Vector) m_tables.get(name);
		if (v == null)
			m_tables.put(name, v = new Vector());
		return v;
	}

	// The first row of the table whose field holds value, or null
	private Hashtable find(String tbl, String field, String value) {
		Vector v = table(tbl);
		for (int i = 0; i < v.size(); i++)
			if (value.equals(((Hashtable) v.elementAt(i)).get(field)))
				return (Hashtable) v.elementAt(i);
		return null;
	}

	private static int number(Object row) {
		return Integer.parseInt((String) ((Hashtable) row).get("fillorder"));
	}

	// Swaps the row with the next one up (d -1) or down (d 1) of the same group (first key field),
	// places and fill orders both, so the table stays in fill order
	private void move(Vector v, Hashtable rec, String group, int d, asysTransact r) {
		int i = v.indexOf(rec);
		int j = i + d;
		while (j >= 0 && j < v.size() && !rec.get(group).equals(((Hashtable) v.elementAt(j)).get(group)))
			j += d;
		if (j < 0 || j >= v.size()) {
			asysStandInServer.error(r, rec.get("#key") + " is already " + (d < 0 ? "first" : "last"));
			return;
		}
		Hashtable o = (Hashtable) v.elementAt(j);
		Object f = o.get("fillorder");
		o.put("fillorder", rec.get("fillorder"));
		rec.put("fillorder", f);
		v.setElementAt(o, i);
		v.setElementAt(rec, j);
	}

	// List rows (or one count row) of the table, filtered, joined and cut to the columns
	private Vector rows(String[] s, asysParmHashtable p, boolean count) {
		Vector rows = new Vector();
		Vector v = table(s[2]);
		String[] f = s[5].split("=");
		String[] j = s[6].split("=");
		String[] c = s[7].split(",");
		for (int i = 0; i < v.size(); i++) {
			Hashtable h = (Hashtable) v.elementAt(i);
			if (f.length == 2 && !p.getValue(f[1]).equals(h.get(f[0])))
				continue;
			// Unassigned volumes: those no archive holds
			if (s[0].equals("1175") && find("archvol", "volid", (String) h.get("volumeid")) != null)
				continue;
			if (j.length == 2) {
				Hashtable o = find(j[0], "#key", (String) h.get(j[1]));
				if (o == null)
					continue;
				h = new Hashtable(h);
				h.putAll(o);
			}
			asysParmVector row = asysStandInServer.row();
			for (int k = 0; k < c.length; k++)
				row.add(h.get(c[k]) == null ? "" : (String) h.get(c[k]));
			rows.addElement(row);
		}
		if (!count)
			return rows;
		Vector one = new Vector();
		one.addElement(asysStandInServer.row(Integer.toString(rows.size())));
		return one;
	}

	// ATTR rows of a user or group: plain attributes ("attr") unless a table is named, then the
	// records of its extended tables ("extattr", [2] the table), one row a name/value pair
	private Vector attrs(String[] s, asysParmHashtable p) {
		Vector rows = new Vector();
		String tbl = p.getValue("tblname");
		Vector v = table(s[6]);
		for (int i = 0; s[6].length() > 0 && tbl.length() == 0 && i < v.size(); i++) {
			Hashtable h = (Hashtable) v.elementAt(i);
			if (p.getValue(s[3]).equals(h.get(s[3])))
				rows.addElement(attrRow("attr", "", (String) h.get("attr"), (String) h.get("value")));
		}
		v = table(s[2]);
		for (int i = 0; i < v.size(); i++) {
			Hashtable h = (Hashtable) v.elementAt(i);
			if (!p.getValue(s[3]).equals(h.get(s[3])) || tbl.length() > 0 && !tbl.equals(h.get("tblname")))
				continue;
			String[] pairs = ((String) h.get("record")).split("#%%#");
			for (int k = 0; k < pairs.length; k++)
				if (pairs[k].indexOf("#::#") >= 0)
					rows.addElement(attrRow("extattr", (String) h.get("tblname"), pairs[k].substring(0, pairs[k].indexOf("#::#")),
						pairs[k].substring(pairs[k].indexOf("#::#") + 4)));
		}
		return rows;
	}

	private static asysParmVector attrRow(String kind, String tbl, String name, String value) {
		asysParmVector row = asysStandInServer.row(tbl, name, value);
		row.replace(0, kind);
		return row;
	}
}
