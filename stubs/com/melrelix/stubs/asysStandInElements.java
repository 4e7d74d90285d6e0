package com.melrelix.stubs;

import com.melrelix.base.asysACL;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmRedirect;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmSimple;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * STAND-IN for the archive server's element store and content routes (not the real server).
 * Elements are kept in memory with ids "ENGINE::n::ECLASS"; content bytes are files in the
 * stand-in's folder, named by their file key. Any agent name serves as the archive agent
 * (cmd 101/102 get, 103/104 put, 116 retention, 117 control); an element's archive is its ARCH,
 * "ARCHIVE" when none was given, and its volume is the folder's name.
 */
public class asysStandInElements {
	private asysStandInServer m_host;
	// element id -> El
	private Hashtable m_els = new Hashtable();
	// transfer id -> {request parm, request data (a batch's rows), user, asysParmFile or asysParmList}
	private Hashtable m_pending = new Hashtable();
	private int m_seq = 0;
	// archive -> "host:port" of the server that keeps it, for redirects and retention (this one when not set)
	public Hashtable m_archServers = new Hashtable();

	static class El {
		String m_id, m_descr, m_sclass, m_eclass, m_cclass, m_idxId, m_idxCri, m_udata = "";
		Hashtable m_attrs = new Hashtable();
		Vector m_members = new Vector();
		Vector m_bin = new Vector();
		String m_arch, m_vol = "", m_key = "", m_exp = "", m_cdate = "";
		long m_size = 0;
		asysACL m_acl = new asysACL();
	}

	public asysStandInElements(asysStandInServer host) {
		m_host = host;
	}

	// Answers an element or archive request into r; false when it is not one
	public synchronized boolean answer(asysTransact t, asysParmHashtable p, asysTransact r) throws Exception {
		switch (t.m_cmd) {
		case 101: case 102: return serve(t, r);
		case 103: case 104:
			if (t.m_type == 0) {
				Vector fs = files(t.m_data);
				for (int i = 0; i < fs.size(); i++) {
					asysParmFile f = (asysParmFile) fs.elementAt(i);
					f.m_localFile = file(f.m_key).getPath();
				}
			}
			else if (t.m_rCode != 0)
				return fail(r, t.m_errMsg);
			r.m_data = t.m_data;
			return true;
		case 116: case 117: {
			asysParmFile f = (asysParmFile) t.m_data;
			El e = byKey(f.m_key);
			if (e == null || !file(f.m_key).isFile())
				return fail(r, "No file " + f.m_key + " in archive " + t.m_targetAgent);
			if (t.m_cmd == 116) {
				r.m_descr = e.m_key;
				return true;
			}
			asysParmHashtable h = new asysParmHashtable();
			h.setValue("FILEKEY", e.m_key);
			h.setValue("FILEPATH", m_host.m_dir.getPath());
			h.setValue("FILENAME", file(e.m_key).getName());
			h.setValue("FILESIZE", Long.toString(file(e.m_key).length()));
			h.setValue("ARCHIVEDATE", e.m_cdate);
			h.setValue("RETENTION", e.m_exp);
			h.setValue("MACHINE", host(t));
			h.setValue("PORT", Integer.toString(m_host.m_port));
			r.m_parm = h;
			asysParmFile o = new asysParmFile();
			o.m_key = e.m_key;
			o.m_size = file(e.m_key).length();
			r.m_data = o;
			return true;
		}
		case 200: break;
		default: return false;
		}
		if (p == null)
			return false;
		int sub = p.m_subCmd;
		switch (sub) {
		case 1300:
			if (p.getValue("FILE").length() == 0)
				return elementId(r, make(p.m_id, p, t.m_user).m_id);
			return put(t, p, r, pf(p.getValue("FILE"), p.getValue("FSIZE")));
		case 1307: {
			asysParmBundle b = (asysParmBundle) t.m_data;
			asysParmList l = new asysParmList();
			for (int i = 0; i < b.count(); i++) {
				asysParmHashtable row = (asysParmHashtable) b.get(i);
				if (row.getValue("document").length() > 0)
					l.add(pf(row.getValue("document"), row.getValue("fsize")));
			}
			if (l.count() == 0) {
				r.m_data = batch(p.m_id, b, l, t.m_user);
				return true;
			}
			put(t, p, r, l);
			r.m_type = 2;
			return true;
		}
		case 1316: {
			asysParmBundle b = (asysParmBundle) t.m_data;
			asysParmBundle rd = new asysParmBundle();
			asysParmBundle fs = new asysParmBundle();
			for (int i = 0; i < b.count(); i++) {
				asysParmHashtable row = (asysParmHashtable) b.get(i);
				El e = (El) m_els.get(row.getValue("EID"));
				if (e == null || e.m_key.length() == 0)
					return fail(r, "No content for " + row.getValue("EID"));
				rd.add(redirect(t, p, e.m_arch, 2, 0));
				fs.add(content(e, row.getValue("FILE")));
			}
			r.m_type = 2;
			r.m_descr = "BATCHGET";
			r.m_parm = rd;
			r.m_data = fs;
			return true;
		}
		case 1301: case 1302: case 1303: case 1304:
			return done(p, r);
		case 1950:
			return elementId(r, make(p.m_id, new asysParmHashtable(), t.m_user).m_id);
		case 1004: case 1005:
			r.m_data = asysStandInServer.result(roles(t, sub == 1004), null);
			return true;
		}
		El e = (El) m_els.get(p.m_id);
		if (e == null)
			return fail(r, "Element " + p.m_id + " not found");
		asysParmHashtable h = new asysParmHashtable();
		switch (sub) {
		case 1305:
			if (e.m_key.length() == 0)
				return fail(r, "Element " + e.m_id + " has no content");
			asysParmFile f = content(e, p.getValue("FILE"));
			f.m_filters = p.getValue("FILTER");
			f.m_filterParms = p.getValue("FILTERPARMS");
			r.m_type = 1;
			r.m_parm = redirect(t, p, e.m_arch, 2, 0);
			r.m_data = f;
			return true;
		case 1312:
			return put(t, p, r, pf(p.getValue("FILE"), p.getValue("FSIZE")));
		case 1317: {
			if (e.m_key.length() == 0)
				return fail(r, "Element " + e.m_id + " has no content");
			asysParmHashtable q = (asysParmHashtable) p.makeDuplicate();
			String[] k = {"DESC", "SCLA", "ECLA", "CCLA", "ARCH"};
			String[] v = {e.m_descr, e.m_sclass, e.m_eclass, e.m_cclass, e.m_arch};
			for (int i = 0; i < k.length; i++)
				if (q.getValue(k[i]).length() == 0)
					q.setValue(k[i], v[i]);
			El n = make(e.m_id.substring(0, e.m_id.indexOf("::")), q, t.m_user);
			String key = Integer.toString(++m_seq);
			Files.copy(file(e.m_key).toPath(), file(key).toPath());
			store(n, key);
			return elementId(r, n.m_id);
		}
		case 1318: {
			if (e.m_key.length() == 0)
				return fail(r, "Element " + e.m_id + " has no content");
			String key = Integer.toString(++m_seq);
			Files.move(file(e.m_key).toPath(), file(key).toPath());
			e.m_key = key;
			e.m_udata = p.getValue("UDATA");
			return true;
		}
		case 1306:
			delete(e);
			return true;
		case 1308:
			e.m_bin.addAll(e.m_members);
			e.m_members.clear();
			return true;
		case 1309:
			e.m_members.addAll(e.m_bin);
			e.m_bin.clear();
			return true;
		case 1310: {
			Vector ids = new Vector(e.m_members);
			asysParmList l = (asysParmList) t.m_data;
			if (l != null && l.count() > 0) {
				ids.clear();
				for (int i = 0; i < l.count(); i++)
					ids.addElement(((asysParmSimple) l.get(i)).m_parm);
			}
			for (int i = 0; i < ids.size(); i++) {
				El m = (El) m_els.get(ids.elementAt(i));
				if (m == null || !e.m_members.contains(m.m_id))
					return fail(r, ids.elementAt(i) + " is not in " + e.m_id);
				delete(m);
			}
			h.setValue("deleteall", e.m_members.isEmpty() ? "Yes" : "No");
			r.m_parm = h;
			return true;
		}
		case 1320: case 1321: case 1322: {
			String c = p.getValue("eid");
			boolean in = e.m_members.contains(c);
			if (sub == 1320 ? (in || !m_els.containsKey(c)) : !in)
				return fail(r, c + (in ? " is already in " : " is not in ") + e.m_id);
			e.m_members.remove(c);
			if (sub == 1320)
				e.m_members.addElement(c);
			if (sub == 1322)
				e.m_members.insertElementAt(c, Math.max(0, Math.min(e.m_members.size(), Integer.parseInt(p.getValue("neworder")) - 1)));
			return true;
		}
		case 1323: {
			Vector rows = new Vector();
			for (int i = 0; i < e.m_members.size(); i++) {
				El m = (El) m_els.get(e.m_members.elementAt(i));
				if (m != null)
					rows.addElement(asysStandInServer.row(m.m_id, m.m_descr, m.m_sclass, m.m_eclass));
			}
			r.m_data = asysStandInServer.result(rows, null);
			return true;
		}
		case 1282: {
			Vector rows = new Vector();
			for (Enumeration en = e.m_attrs.keys(); en.hasMoreElements();) {
				String a = (String) en.nextElement();
				asysParmVector row = asysStandInServer.row("", a, (String) e.m_attrs.get(a));
				row.replace(0, "attr");
				rows.addElement(row);
			}
			r.m_data = asysStandInServer.result(rows, null);
			return true;
		}
		case 1283:
			e.m_attrs.put(p.getValue("attr"), p.getValue("value"));
			return true;
		case 1284:
			if (e.m_attrs.remove(p.getValue("attr")) == null)
				return fail(r, "No attribute " + p.getValue("attr") + " on " + e.m_id);
			return true;
		case 1285:
			h.setValue("DESC", e.m_descr);
			h.setValue("SCLA", e.m_sclass);
			h.setValue("ECLA", e.m_eclass);
			r.m_parm = h;
			return true;
		case 1286: e.m_descr = p.getValue("descr"); return true;
		case 1287: e.m_sclass = p.getValue("sclass"); return true;
		case 1352: e.m_cclass = p.getValue("cclass"); return true;
		case 1351:
			h.setValue("cclass", e.m_cclass);
			h.setValue("fsize", Long.toString(e.m_size));
			h.setValue("cdate", e.m_cdate);
			r.m_parm = h;
			return true;
		case 1324:
			e.m_idxId = p.getValue("indexid");
			e.m_idxCri = p.getValue("criteria");
			return true;
		case 1325:
			h.setValue("indexid", e.m_idxId);
			h.setValue("criteria", e.m_idxCri);
			r.m_parm = h;
			return true;
		case 1701: {
			Vector rows = new Vector();
			if (e.m_key.length() > 0)
				rows.addElement(asysStandInServer.row(e.m_arch, e.m_vol, e.m_exp));
			r.m_data = asysStandInServer.result(rows, null);
			return true;
		}
		case 1702: e.m_udata = p.getValue("udata"); return true;
		case 1703: {
			CRC32 crc = new CRC32();
			if (e.m_key.length() > 0)
				crc.update(Files.readAllBytes(file(e.m_key).toPath()));
			h.setValue("udata", e.m_udata);
			h.setValue("checkhint", Long.toHexString(crc.getValue()));
			r.m_parm = h;
			return true;
		}
		case 1700:
			if (e.m_key.length() == 0 || !p.getValue("CONTENTINDEX").equals("1"))
				return fail(r, "Element " + e.m_id + " has no content " + p.getValue("CONTENTINDEX"));
			r.m_data = new asysParmNameValue("contentkey", e.m_arch + "###" + host(t) + "###" + m_host.m_port + "###"
					+ e.m_vol + "###" + e.m_size + "###" + e.m_key + "###" + p.getValue("FILTER") + "###" + p.getValue("FILTERPARMS"));
			return true;
		case 1706:
			if (!file(p.getValue("filekey")).isFile())
				return fail(r, "No file " + p.getValue("filekey"));
			e.m_key = p.getValue("filekey");
			e.m_vol = p.getValue("volid");
			e.m_size = Long.parseLong(p.getValue("filesize"));
			return true;
		case 1315:
			if (e.m_key.length() == 0)
				return fail(r, "Element " + e.m_id + " has no content");
			r.m_type = 6;
			h.setValue("archives", e.m_arch);
			h.setValue("servers", server(t, e.m_arch));
			r.m_parm = h;
			asysParmHashtable l = new asysParmHashtable();
			l.setValue(e.m_arch, e.m_key);
			r.m_data = l;
			return true;
		case 1704: {
			String n = p.getValue("NEWLOCS").split("##")[0];
			if (n.equals("NOT"))
				return true;
			if (!n.equals("DONE"))
				e.m_key = n;
			int days = Integer.parseInt(p.getValue("RETENTION"));
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, days);
			e.m_exp = days < 0 ? "" : new SimpleDateFormat("yyyyMMdd").format(c.getTime());
			return true;
		}
		case 1740:
			h.setValue("uowner", e.m_acl.m_userOwner);
			h.setValue("gowner", e.m_acl.m_grpOwner);
			r.m_parm = h;
			r.m_data = e.m_acl.makeResult();
			return true;
		case 1741: case 1742: {
			String old = p.getValue("oldowner");
			if (sub == 1741)
				e.m_acl.m_userOwner = p.getValue("newowner");
			else
				e.m_acl.m_grpOwner = p.getValue("newowner");
			if (old.length() > 0 && sub == 1741)
				e.m_acl.addUserPriv(old, p.getValue("priv"), p.getValue("descr"));
			else if (old.length() > 0)
				e.m_acl.addGrpPriv(old, p.getValue("priv"), p.getValue("descr"));
			return true;
		}
		case 1743: case 1744: {
			boolean user = !p.getValue("ptype").equals("4");
			String role = p.getValue("role"), priv = p.getValue("priv"), descr = p.getValue("descr");
			int n = e.m_acl.makeResult().count();
			if (sub == 1743 && user)
				e.m_acl.addUserPriv(role, priv, descr);
			else if (sub == 1743)
				e.m_acl.addGrpPriv(role, priv, descr);
			else if (user)
				e.m_acl.removeUserPriv(role, priv, descr);
			else
				e.m_acl.removeGrpPriv(role, priv, descr);
			if (n == e.m_acl.makeResult().count())
				return fail(r, "No " + priv + " entry for " + role + " on " + e.m_id);
			return true;
		}
		}
		return false;
	}

	private static boolean fail(asysTransact r, String msg) {
		asysStandInServer.error(r, msg);
		return true;
	}

	private static boolean elementId(asysTransact r, String id) {
		asysParmHashtable h = new asysParmHashtable();
		h.setValue("elementid", id);
		r.m_parm = h;
		return true;
	}

	private File file(String key) {
		return new File(m_host.m_dir, key);
	}

	private static String host(asysTransact t) {
		return t.m_targetMach.substring(0, t.m_targetMach.lastIndexOf(':'));
	}

	private String server(asysTransact t, String arch) {
		String s = (String) m_archServers.get(arch);
		return s != null ? s : host(t) + ":" + m_host.m_port;
	}

	private static Vector files(asysParmBase d) {
		Vector v = new Vector();
		if (d instanceof asysParmList)
			v.addAll(((asysParmList) d).m_items);
		else
			v.addElement(d);
		return v;
	}

	private El byKey(String key) {
		for (Enumeration en = m_els.elements(); en.hasMoreElements();) {
			El e = (El) en.nextElement();
			if (e.m_key.equals(key))
				return e;
		}
		return null;
	}

	// A new element from the keys of a create request, placed into its econid container
	private El make(String engine, asysParmHashtable p, String user) {
		El e = new El();
		e.m_id = engine + "::" + (++m_seq) + "::" + p.getValue("ECLA");
		e.m_descr = p.getValue("DESC");
		e.m_sclass = p.getValue("SCLA");
		e.m_eclass = p.getValue("ECLA");
		e.m_cclass = p.getValue("CCLA");
		e.m_idxId = p.getValue("IDXDYN");
		e.m_idxCri = p.getValue("IDXCRI");
		e.m_arch = p.getValue("ARCH").length() > 0 ? p.getValue("ARCH") : "ARCHIVE";
		for (Enumeration en = p.m_table.keys(); en.hasMoreElements();) {
			String k = (String) en.nextElement();
			if (k.startsWith("EXA_"))
				e.m_attrs.put(k.substring(4), p.getValue(k));
		}
		e.m_acl.m_id = e.m_id;
		e.m_acl.m_userOwner = user;
		m_els.put(e.m_id, e);
		El c = (El) m_els.get(p.getValue("econid"));
		if (c != null)
			c.m_members.addElement(e.m_id);
		return e;
	}

	// The element's content is now the stored file key
	private void store(El e, String key) {
		if (e.m_key.length() > 0 && !e.m_key.equals(key))
			file(e.m_key).delete();
		e.m_key = key;
		e.m_size = file(key).length();
		e.m_vol = m_host.m_dir.getName();
		e.m_cdate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	private void delete(El e) {
		m_els.remove(e.m_id);
		for (Enumeration en = m_els.elements(); en.hasMoreElements();) {
			El c = (El) en.nextElement();
			c.m_members.remove(e.m_id);
			c.m_bin.remove(e.m_id);
		}
		if (e.m_key.length() > 0)
			file(e.m_key).delete();
	}

	// The file a put request will send, under a new file key
	private asysParmFile pf(String src, String size) {
		asysParmFile f = new asysParmFile();
		f.m_srcFile = src;
		f.m_key = Integer.toString(++m_seq);
		f.m_size = size.length() > 0 ? Long.parseLong(size) : 0;
		return f;
	}

	// The file a get request will receive
	private static asysParmFile content(El e, String localFile) {
		asysParmFile f = new asysParmFile();
		f.m_key = e.m_key;
		f.m_localFile = localFile;
		f.m_size = e.m_size;
		f.m_uniqueId = e.m_id;
		return f;
	}

	private asysParmRedirect redirect(asysTransact t, asysParmHashtable p, String agent, int type, int transId) {
		asysParmRedirect d = new asysParmRedirect();
		String s = server(t, agent);
		d.m_mach = s.substring(0, s.lastIndexOf(':'));
		d.m_port = Integer.parseInt(s.substring(s.lastIndexOf(':') + 1));
		d.m_agent = agent;
		d.m_type = type;
		d.m_srcEngine = p.m_id;
		d.m_transId = transId;
		return d;
	}

	// Put redirect: the client sends the files to the archive agent, then reports with 1301/1302
	private boolean put(asysTransact t, asysParmHashtable p, asysTransact r, asysParmBase files) {
		El e = (El) m_els.get(p.m_id);
		String arch = e != null ? e.m_arch : p.getValue("ARCH").length() > 0 ? p.getValue("ARCH") : "ARCHIVE";
		int id = ++m_seq;
		m_pending.put(Integer.toString(id), new Object[] {p, t.m_data, t.m_user, files});
		r.m_type = 1;
		r.m_parm = redirect(t, p, arch, 1, id);
		r.m_data = files;
		return true;
	}

	// A transfer's end: finishes the create, replace or batch create it belongs to
	private boolean done(asysParmHashtable p, asysTransact r) throws Exception {
		Object[] w = (Object[]) m_pending.remove(p.getValue("transid"));
		Vector fs = w != null ? files((asysParmBase) w[3]) : new Vector();
		if (!p.getValue("rcode").equals("0")) {
			for (int i = 0; i < fs.size(); i++)
				file(((asysParmFile) fs.elementAt(i)).m_key).delete();
			return fail(r, p.getValue("errmsg"));
		}
		if (w == null)
			return true;
		asysParmHashtable q = (asysParmHashtable) w[0];
		String key = ((asysParmFile) fs.elementAt(0)).m_key;
		if (q.m_subCmd == 1307) {
			r.m_data = batch(q.m_id, (asysParmBundle) w[1], (asysParmList) w[3], (String) w[2]);
			return true;
		}
		El e = (El) m_els.get(q.m_id);
		if (q.m_subCmd == 1312 && e == null)
			return fail(r, "Element " + q.m_id + " not found");
		if (q.m_subCmd == 1312) {
			store(e, key);
			return true;
		}
		e = make(q.m_id, q, (String) w[2]);
		store(e, key);
		return elementId(r, e.m_id);
	}

	// Batch create: one element a row, in row order, the files taken in turn by the rows with a document
	private asysParmBundle batch(String engine, asysParmBundle b, asysParmList files, String user) {
		asysParmBundle out = new asysParmBundle();
		int k = 0;
		for (int i = 0; i < b.count(); i++) {
			asysParmHashtable row = (asysParmHashtable) b.get(i);
			El e = make(engine, row, user);
			if (row.getValue("document").length() > 0)
				store(e, ((asysParmFile) files.get(k++)).m_key);
			asysParmHashtable h = new asysParmHashtable();
			h.setValue("elementid", e.m_id);
			out.add(h);
		}
		return out;
	}

	// cmd 101 / 102: the stored bytes (a "$SEGMENT$" filter with "offset,len" cuts them)
	private boolean serve(asysTransact t, asysTransact r) throws Exception {
		Vector fs = files(t.m_data);
		asysParmList out = new asysParmList();
		for (int i = 0; i < fs.size(); i++) {
			asysParmFile f = (asysParmFile) fs.elementAt(i);
			File src = file(f.m_key);
			if (!src.isFile())
				return fail(r, "No file " + f.m_key + " in archive " + t.m_targetAgent);
			long off = 0, len = src.length();
			if ("$SEGMENT$".equals(f.m_filters)) {
				String[] s = f.m_filterParms.split(",");
				off = Math.min(Long.parseLong(s[0].trim()), len);
				len = Math.min(Long.parseLong(s[1].trim()), len - off);
			}
			FileInputStream in = new FileInputStream(src);
			in.getChannel().position(off);
			asysParmFile o = new asysParmFile();
			o.m_localFile = f.m_localFile;
			o.m_key = f.m_key;
			o.m_uniqueId = f.m_uniqueId;
			o.m_size = len;
			o.setStream(in);
			out.add(o);
		}
		r.m_type = t.m_cmd == 101 ? 3 : 4;
		r.m_data = t.m_cmd == 101 ? out.get(0) : out;
		return true;
	}

	// Users (or groups) for the ACL dialog: the administration's, then the owners and roles of the element ACLs
	private Vector roles(asysTransact t, boolean users) throws Exception {
		Vector rows = new Vector();
		Hashtable seen = new Hashtable();
		asysParmHashtable q = new asysParmHashtable();
		q.m_subCmd = 1000;
		q.setValue("authcmd", users ? "users" : "groups");
		asysTransact a = t.makeCopy();
		if (m_host.m_admin.answer(t, q, a) && a.m_rCode == 0 && a.m_data instanceof asysParmResult) {
			asysParmResult res = (asysParmResult) a.m_data;
			for (int i = 0; i < res.count(); i++)
				role(rows, seen, res.get(i).get(2), res.get(i).get(3));
		}
		for (Enumeration en = m_els.elements(); en.hasMoreElements();) {
			asysACL acl = ((El) en.nextElement()).m_acl;
			role(rows, seen, users ? acl.m_userOwner : acl.m_grpOwner, "");
			Vector ids = users ? acl.m_users : acl.m_grps;
			Vector ds = users ? acl.m_uDescrs : acl.m_gDescrs;
			for (int i = 0; ids != null && i < ids.size(); i++)
				role(rows, seen, (String) ids.elementAt(i), (String) ds.elementAt(i));
		}
		return rows;
	}

	private static void role(Vector rows, Hashtable seen, String id, String descr) {
		if (id.length() > 0 && seen.put(id, id) == null)
			rows.addElement(asysStandInServer.row(id, descr));
	}
}
