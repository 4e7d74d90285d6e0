package com.melrelix.apis;

import static org.junit.Assert.*;

import com.melrelix.apis.asysadmin.asysAdmUser;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.LoopbackServer;

import java.util.function.Function;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Requests and replies between the socket connections and the project's asysSockSrvr. */
public class ConnectSimpleTest {
	@Rule
	public Timeout m_timeout = Timeout.seconds(30);
	private LoopbackServer m_srv;
	private asysConnectSimple m_conn;

	@After
	public void tearDown() {
		if (m_conn != null) m_conn.close();
		if (m_srv != null) m_srv.stop();
	}

	@Test
	public void secureSendsCredentialsAndReadsReplyOrError() throws Exception {
		m_srv = new LoopbackServer("127.0.0.1");
		// The password holds &, < and >, and must reach the server exactly as given.
		m_conn = new asysConnectSimpleSecure("127.0.0.1", m_srv.m_port, "tester", "alice", "pw&<1>");
		asysAdmUser user = new asysAdmUser(m_conn, null);
		user.m_userId = "bob";

		assertEquals(0, user.addAttr("ENG1", "auth1", "color", "blue"));
		asysTransact req = m_srv.next();
		assertEquals("alice", req.m_user);
		assertEquals("pw&<1>", req.m_pswd);
		assertEquals("tester", req.m_srcAgent);
		assertEquals("127.0.0.1:" + m_srv.m_port, req.m_targetMach);
		asysParmHashtable p = (asysParmHashtable) req.m_parm;
		assertEquals(1000, p.m_subCmd);
		assertEquals("adduserattr", p.getValue("authcmd"));
		assertEquals("bob", p.getValue("userid"));
		// A successful reply also updates the user's local attribute cache.
		assertEquals("blue", user.m_userAttrs.get("color"));

		// an error reply on the same connection: rcode and message reach the caller, cache untouched
		m_srv.m_answer = t -> {
			// The error reply starts as a copy of the request, then gets the error fields.
			asysTransact r = t.makeCopy();
			r.m_rCode = 3;
			r.m_reason1 = 7;
			r.m_errMsg = "no such user";
			return r;
		};
		assertEquals(3, user.addAttr("ENG1", "auth1", "size", "9"));
		assertEquals("no such user", user.getLastError());
		assertEquals(7, user.m_srvrR1);
		assertFalse(user.m_userAttrs.containsKey("size"));
	}

	@Test
	public void simpleFailsOverToTheNextServerAndReports11WhenAllAreDown() throws Exception {
		// the live server listens on 127.0.0.1 only, so 127.0.0.2 refuses the same port
		m_srv = new LoopbackServer("127.0.0.1");
		m_conn = new asysConnectSimple("127.0.0.2,127.0.0.1", m_srv.m_port, "tester");
		asysAdmUser user = new asysAdmUser(m_conn, null);
		user.m_userId = "bob";

		assertEquals(0, user.addAttr("ENG1", "auth1", "color", "red"));
		asysTransact req = m_srv.next();
		assertEquals("127.0.0.1:" + m_srv.m_port, req.m_targetMach);
		// A plain connection sends no credentials, so the user field arrives empty.
		assertEquals("", req.m_user);
		// After failover the connection stays on the server that answered.
		assertTrue(m_conn.sameServer("127.0.0.1", m_srv.m_port));

		// no server on either address (the live one listens on 127.0.0.1 only)
		m_conn = new asysConnectSimple("127.0.0.2,127.0.0.3", m_srv.m_port, "tester");
		user.setConnect(m_conn);
		// 11 is what the call returns when no listed server can be reached.
		assertEquals(11, user.addAttr("ENG1", "auth1", "color", "green"));
		assertTrue(user.getLastError().startsWith("asysConnectSimple::xmit -->"));
		// A failed request leaves the cached attribute at its last good value.
		assertEquals("red", user.m_userAttrs.get("color"));
		// every server failed: the list starts again from its first entry
		assertTrue(m_conn.sameServer("127.0.0.2", m_srv.m_port));
	}

	@Test
	public void dataTimeoutCutsOffItsOwnCallOnly() throws Exception {
		m_srv = new LoopbackServer("127.0.0.1");
		m_conn = new asysConnectData("127.0.0.2,127.0.0.1", m_srv.m_port, "tester", "alice", "pw");
		((asysConnectData) m_conn).setTimeout(2);
		asysAdmUser user = new asysAdmUser(m_conn, null);
		user.m_userId = "bob";
		// two failed attempts on 127.0.0.2, then failover to the live server
		assertEquals(0, user.addAttr("ENG1", "auth1", "color", "red"));
		// A one-element array, so the lambda sees the delay changed later in the test.
		long[] delay = {1500};
		// The server's default answer, kept so the delayed one can wrap it.
		Function<asysTransact, asysTransact> answer = m_srv.m_answer;
		m_srv.m_answer = t -> {
			try { Thread.sleep(delay[0]); } catch (InterruptedException e) {}
			return answer.apply(t);
		};
		// answered in time, while the failed attempts' timeouts would have run out
		Thread.sleep(1000);
		assertEquals(0, user.addAttr("ENG1", "auth1", "color", "blue"));
		delay[0] = 2500;
		// 2500 ms is over the 2 second limit, so only this call times out.
		assertEquals(11, user.addAttr("ENG1", "auth1", "color", "green"));
		assertEquals("asysConnectData::xmit --> timed out", user.getLastError());
	}
}
