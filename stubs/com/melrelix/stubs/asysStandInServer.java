package com.melrelix.stubs;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysAbstractSockSrvr;
import com.melrelix.comm.asysSockSrvr;
import com.melrelix.comm.asysSockSrvrAsync;
import com.melrelix.comm.asysTransactInIF;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

/**
 * STAND-IN for the asys archive server, which is another program and can't be had here; not the
 * real server. It hosts the project's own transaction server, keeps what it is told in memory
 * (content bytes in a folder of its own) and computes every answer from the requests it received.
 *
 * Arguments: port [httpport] [async] [histfile]  (httpport: the HTTP gateway; async: serve with
 * asysSockSrvrAsync; histfile: the scheduler's run history)
 */
public class asysStandInServer implements asysTransactInIF {
	public asysAbstractSockSrvr m_server;
	public int m_port;
	// Folder of the stored content bytes
	public File m_dir;
	public asysStandInAdmin m_admin = new asysStandInAdmin();
	public asysStandInElements m_elements;
	public asysStandInSched m_sched;
	public int m_httpPort = 0;
	public asysStandInHttp m_http;
	public boolean m_async = false;

	public asysStandInServer(int port, String histFile) throws Exception {
		m_port = port;
		m_dir = Files.createTempDirectory("asysStandIn").toFile();
		m_elements = new asysStandInElements(this);
		m_sched = new asysStandInSched(histFile);
	}

	public static void main(String[] args) throws Exception {
		String histFile = null;
		int httpPort = 0;
		boolean async = false;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("async"))
				async = true;
			else if (args[i].matches("[0-9]+"))
				httpPort = Integer.parseInt(args[i]);
			else
				histFile = args[i];
		}
		asysStandInServer s = new asysStandInServer(Integer.parseInt(args[0]), histFile);
		s.m_httpPort = httpPort;
		s.m_async = async;
		s.start();
		System.out.println("asys stand-in server listening on port " + s.m_port
			+ (async ? " (async)" : "") + (httpPort > 0 ? ", HTTP gateway on port " + httpPort : ""));
	}

	public void start() {
		if (m_async)
			m_server = new asysSockSrvrAsync(this, "", m_port, null, 0, "", "", 0);
		else
			m_server = new asysSockSrvr(this, "", m_port, null, 0, "", "", 0);
		m_server.initialize();
		m_server.startListening();
		try {
			if (m_httpPort > 0)
				m_http = new asysStandInHttp(this, m_httpPort);
		}
		catch (Exception e) {
			errorListening("HTTP port " + m_httpPort + ": " + e);
		}
	}

	public void stop() {
		if (m_http != null)
			m_http.stop();
		m_server.terminate();
		File[] files = m_dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		m_dir.delete();
	}

	// The reply to a request: type 0, no PARM or DATA, rcode 0, unless a part fills it.
	public asysTransact answer(asysTransact t) {
		asysTransact r = t.makeCopy();
		r.m_type = 0;
		r.m_parm = null;
		r.m_data = null;
		r.m_rCode = 0;
		r.m_errMsg = "";
		r.m_targetMach = t.m_srcMach;
		r.m_targetAgent = t.m_srcAgent;
		r.m_srcMach = t.m_targetMach;
		r.m_srcAgent = t.m_targetAgent;
		try {
			asysParmHashtable p = (t.m_parm instanceof asysParmHashtable) ? (asysParmHashtable) t.m_parm : null;
			boolean done;
			if (t.m_cmd == 4019 || t.m_cmd == 4013 || t.m_cmd == 4011)
				done = m_sched.answer(t, p, r);
			else if (t.m_cmd == 200 && p != null && m_admin.answer(t, p, r))
				done = true;
			else
				done = m_elements.answer(t, p, r);
			if (!done)
				error(r, "Unknown request cmd " + t.m_cmd + (p != null ? " subcmd " + p.m_subCmd : ""));
		}
		catch (Exception e) {
			error(r, e.toString());
		}
		return r;
	}

	public static void error(asysTransact r, String msg) {
		r.m_rCode = 3;
		r.m_reason1 = 3;
		r.m_reason2 = 0;
		r.m_errMsg = msg;
		r.m_parm = null;
		r.m_data = null;
	}

	// A row with "" in columns 0 and 1, then the values
	public static asysParmVector row(String... values) {
		asysParmVector v = new asysParmVector();
		v.add("");
		v.add("");
		for (int i = 0; i < values.length; i++)
			v.add(values[i] == null ? "" : values[i]);
		return v;
	}

	// The rows as a result, cut by the request's startpos (1-based) and rownum when given
	public static asysParmResult result(Vector rows, asysParmHashtable p) {
		asysParmResult res = new asysParmResult();
		int start = 1;
		int num = rows.size();
		if (p != null && p.getValue("startpos") != null && p.getValue("startpos").length() > 0)
			start = Integer.parseInt(p.getValue("startpos"));
		if (p != null && p.getValue("rownum") != null && p.getValue("rownum").length() > 0)
			num = Integer.parseInt(p.getValue("rownum"));
		for (int i = start - 1; i < rows.size() && i < start - 1 + num; i++)
			res.add((asysParmVector) rows.elementAt(i));
		res.m_totalRecs = rows.size();
		res.m_listPos = start;
		res.m_numCols = (rows.size() > 0) ? ((asysParmVector) rows.elementAt(0)).count() : 0;
		return res;
	}

	public void newTransaction(asysTransact t) {
		asysTransact r = answer(t);
		if (t.m_returnLink != null)
			m_server.sendOut(r);
	}

	public void errorTransaction(asysTransact t, String err) {
		System.err.println("stand-in: could not deliver " + t + ": " + err);
	}

	public void debug(int level, String msg, String p1, String p2) {
	}

	public void trace(String msg) {
	}

	public void errorLog(String msg) {
		System.err.println("stand-in: " + msg);
	}

	public void errorListening(String msg) {
		System.err.println("stand-in: cannot listen: " + msg);
	}

	public int getDebugLevel() {
		return 0;
	}
}
