package com.melrelix.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrelix.apis.asys.asysUsrBatch;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asysadmin.asysAdmUser;
import com.melrelix.apis.asysadmin.asysAdmUserColl;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmRedirect;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.LoopbackServer;
import com.melrelix.stubs.asysStandInServer;
import com.melrelix.stubs.asysStandInTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BiFunction;

import org.junit.Test;

/**
 * The HTTP gateway, the connection pool and the example script against the stand-in archive server.
 */
public class asysConnectStandInTest extends asysStandInTestBase {
	// A test's change of the stand-in's reply to a request (request, reply) -> reply
	BiFunction<asysTransact, asysTransact, asysTransact> m_change;

	@Override
	protected asysStandInServer newServer(int port) throws Exception {
		asysStandInServer srv = new asysStandInServer(port, null) {
			@Override
			public asysTransact answer(asysTransact t) {
				asysTransact r = super.answer(t);
				return m_change != null ? m_change.apply(t, r) : r;
			}
		};
		srv.m_httpPort = LoopbackServer.freePort();
		return srv;
	}

	// The connections that relay archive requests themselves (with the HTTP gateway: puts and gets only)
	asysConnectBase[] connections(boolean http) {
		asysConnectBase d = new asysConnectData("127.0.0.1", m_srv.m_port, "test", "SUPER", "pw");
		asysConnectBase p = new asysConnectDataPool("127.0.0.1", m_srv.m_port, "test", "SUPER", "pw");
		if (!http)
			return new asysConnectBase[] {d, p};
		return new asysConnectBase[] {new asysConnectHttp("http://127.0.0.1:" + m_srv.m_httpPort + "/", "127.0.0.1", m_srv.m_port, "SUPER", "pw", "test"), d, p};
	}

	/**
	 * The new user belongs to ENGINE and is created as SUPER. A nonzero return fails with the
	 * server's error text.
	 */
	static void createUser(asysConnectBase c, String id) {
		asysAdmUser u = new asysAdmUser(c, null);
		u.m_userId = id;
		u.m_descr = "User " + id;
		u.m_priority = "5";
		u.m_adminSClass = "ADMIN";
		u.m_pswd = "pw";
		assertEquals(u.getLastError(), 0, u.create("ENGINE", "SUPER"));
	}

	// Creates an element from a file and reads its content back into memory
	static asysUsrElement createAndGet(asysConnectBase c) throws Exception {
		// Writes 70000 bytes of i*7, truncated to a byte (byte 37, for example, is 259, which
		// wraps to 3), and uploads them as an element.
		File f = File.createTempFile("asys", ".bin");
		f.deleteOnExit();
		byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		Files.write(f.toPath(), data);
		asysUsrElement e = new asysUsrElement(c);
		e.setInfo("doc", "SCLASS", "IMAGE", f.getPath());
		assertEquals(e.getLastError(), 0, e.create("ENGINE"));
		// A second object that holds only the id must be enough to read the content back.
		asysUsrElement g = new asysUsrElement(c);
		g.m_elementId = e.m_elementId;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(g.getLastError(), 0, g.getContent(out, "", "", ""));
		assertArrayEquals(data, out.toByteArray());
		return g;
	}

	@Test
	public void httpGateway() throws Exception {
		// The gateway has to carry both the admin user calls and the element content.
		asysConnectBase c = new asysConnectHttp("http://127.0.0.1:" + m_srv.m_httpPort + "/", "127.0.0.1", m_srv.m_port, "SUPER", "pw", "test");
		createUser(c, "web1");
		asysAdmUserColl l = new asysAdmUserColl(c, false, null);
		assertEquals(0, l.retrieveUser("ENGINE", "SUPER", "web1"));
		assertEquals(1, l.getCollCount());
		createAndGet(c);
	}

	@Test
	public void connectPool() throws Exception {
		Vector args = new Vector();
		args.add(new Object[] {"127.0.0.1", Integer.valueOf(m_srv.m_port), "test", "SUPER", "pw"});
		// The pool builds its connections from the class name and the constructor arguments in
		// args.
		asysConnectPool pool = new asysConnectPool(null, "com.melrelix.apis.asysConnectDataPool", args, 1, false, false, false);
		pool.start();
		asysConnectBase c = pool.getConnect();
		createUser(c, "pooled");
		// direct archive access over the pool's connection
		asysUsrElement e = createAndGet(c);
		assertEquals(0, e.getContentKey(1, "", ""));
		File f = File.createTempFile("asys", ".out");
		f.deleteOnExit();
		assertEquals(0, e.getContentDirect(f.getPath(), "", ""));
		assertEquals(70000, f.length());
		Hashtable ht = new Hashtable();
		assertEquals(0, e.controlContentDirect(ht));
		assertEquals("70000", ht.get("FILESIZE"));
		// A connection that has been handed out shows as Processing.
		assertEquals("Processing", pool.getConnectStatus().get(0));
		pool.releaseConnect(c, false);
		// After release, the pool hands out the same connection object again.
		assertSame(c, pool.getConnect());
		pool.releaseConnect(c, false);
		pool.stop();
		// After stop, the slot shows No Connect.
		assertEquals("No Connect", pool.getConnectStatus().get(0));
	}

	@Test(timeout = 30000)
	public void connectPoolMainTakesHostAndPortAndStopsItsPool() throws Exception {
		// main is given only a host and a port, and it prints the list of three connection
		// statuses.
		String out = ScriptTest.printed(asysConnectPool::main, "127.0.0.1", String.valueOf(m_srv.m_port));
		assertEquals("[Processing, No Connect, No Connect]", out.trim());
	}

	@Test
	public void exampleScript() throws Exception {
		String out = ScriptTest.printed(asysScript::main, "examples/asys.js", "127.0.0.1", String.valueOf(m_srv.m_port), "pom.xml");
		assertTrue(out, out.startsWith("create user jdoe: 0\nlist users: 0\n  jdoe | John Doe\ncreate element from pom.xml: 0 -> ENGINE::"));
		// The script's get content must report the exact size of pom.xml, followed by the file's
		// own text.
		assertTrue(out, out.contains("get content: 0, " + new File("pom.xml").length() + " bytes\n<?xml"));
	}

	@Test
	public void batchGetFromArchivesOnTwoOtherServers() throws Exception {
		asysStandInServer[] arch = new asysStandInServer[2];
		try {
			for (int i = 0; i < 2; i++) {
				arch[i] = new asysStandInServer(LoopbackServer.freePort(), null);
				arch[i].start();
				m_srv.m_elements.m_archServers.put("A" + i, "127.0.0.1:" + arch[i].m_port);
			}
			for (asysConnectBase c : connections(false)) {
				asysParmBundle get = new asysParmBundle();
				File[] in = new File[2], out = new File[2];
				for (int i = 0; i < 2; i++) {
					in[i] = File.createTempFile("asys", ".in");
					out[i] = File.createTempFile("asys", ".out");
					in[i].deleteOnExit();
					out[i].deleteOnExit();
					Files.write(in[i].toPath(), new byte[] {1, 2, (byte) i});
					asysUsrElement e = new asysUsrElement(c);
					e.setInfo("doc", "SCLASS", "IMAGE", in[i].getPath());
					e.m_archive = "A" + i;
					assertEquals(e.getLastError(), 0, e.create("ENGINE"));
					asysParmHashtable row = new asysParmHashtable();
					row.setValue("EID", e.m_elementId);
					row.setValue("FILE", out[i].getPath());
					get.add(row);
				}
				asysUsrBatch b = new asysUsrBatch(c);
				assertEquals(b.getLastError(), 0, b.getContent(get));
				for (int i = 0; i < 2; i++)
					assertArrayEquals(Files.readAllBytes(in[i].toPath()), Files.readAllBytes(out[i].toPath()));
				c.close();
			}
		}
		finally {
			for (int i = 0; i < 2; i++)
				if (arch[i] != null)
					arch[i].stop();
		}
	}

	@Test
	public void retentionUpdateReportsAnUnreachableArchiveServer() throws Exception {
		for (asysConnectBase c : connections(false)) {
			asysUsrElement e = createAndGet(c);
			// Archive ARCHIVE now points to a port from freePort where no server was started, so
			// the retention update is expected to fail with 3 and this error text.
			m_srv.m_elements.m_archServers.put("ARCHIVE", "127.0.0.1:" + LoopbackServer.freePort());
			assertEquals(3, e.updateExpiration("ARCHIVE", 30));
			assertTrue(e.getLastError(), e.getLastError().startsWith("Couldn't communicate with archive server"));
			// The mapping is cleared so that the next connection's createAndGet is not sent to the
			// unreachable address.
			m_srv.m_elements.m_archServers.clear();
			c.close();
		}
	}

	@Test
	public void contentFromAStreamArrivesWhole() throws Exception {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 13);
		// the second pass: the server takes the stream's content as a list of one file
		for (boolean list : new boolean[] {false, true}) {
			// In this pass, a reply of type 1 whose parm is a redirect of type 1 gets its file
			// wrapped in a list and its type set to 2. The content must still arrive whole.
			if (list)
				m_change = (t, r) -> {
					if (r.m_type == 1 && r.m_parm instanceof asysParmRedirect && ((asysParmRedirect) r.m_parm).m_type == 1) {
						asysParmList l = new asysParmList();
						l.add((asysParmFile) r.m_data);
						r.m_data = l;
						r.m_type = 2;
					}
					return r;
				};
			for (asysConnectBase c : connections(true)) {
				asysUsrElement e = new asysUsrElement(c);
				e.setInfo("stream", "SCLASS", "IMAGE", "");
				// available() of a sequence tells only its first part
				SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream(data, 0, 1000), new ByteArrayInputStream(data, 1000, 4000));
				assertEquals(e.getLastError(), 0, e.create("ENGINE", in, "", ""));
				asysUsrElement g = new asysUsrElement(c);
				g.m_elementId = e.m_elementId;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				assertEquals(g.getLastError(), 0, g.getContent(out, "", "", ""));
				assertArrayEquals(data, out.toByteArray());
				c.close();
			}
		}
	}

	@Test
	public void failedPushOfARequestedFileIsAnError() throws Exception {
		File f = File.createTempFile("asys", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), new byte[] {1, 2, 3});
		int dead = LoopbackServer.freePort();
		// every reply asks for the client's file; the push of it (to a dead port, or to the gateway) gets no answer
		m_change = (t, r) -> {
			if (t.m_type == 3)
				return null;
			asysParmHashtable p = new asysParmHashtable();
			p.m_subCmd = 1300;
			p.setValue("FILEREQUIRED", "1");
			asysParmFile pf = new asysParmFile();
			pf.m_srcFile = f.getPath();
			r.m_rCode = 0;
			r.m_parm = p;
			r.m_data = pf;
			r.m_srcMach = "127.0.0.1:" + dead;
			return r;
		};
		for (asysConnectBase c : connections(true)) {
			// xmitResponse just hands back the reply's rcode, so xmit returns whatever the failed
			// push leaves there.
			asysApiBase api = new asysApiBase() {
				@Override
				public int xmitResponse(asysTransact t) {
					return t.m_rCode;
				}
			};
			api.setConnect(c);
			// Every connection is expected to report 3 when the push of the requested file goes
			// unanswered.
			assertEquals(3, api.xmit(api.newTransact(200, "DATA")));
			c.close();
		}
	}
}
