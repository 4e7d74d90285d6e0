package com.melrelix.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asysadmin.asysAdmUser;
import com.melrelix.apis.asysadmin.asysAdmUserColl;
import com.melrelix.comm.LoopbackServer;
import com.melrelix.stubs.asysStandInServer;
import com.melrelix.stubs.asysStandInTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The HTTP gateway, the connection pool and the example script against the stand-in archive server.
 */
public class asysConnectStandInTest extends asysStandInTestBase {
	@Override
	protected asysStandInServer newServer(int port) throws Exception {
		asysStandInServer srv = new asysStandInServer(port, null);
		srv.m_httpPort = LoopbackServer.freePort();
		return srv;
	}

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
		File f = File.createTempFile("asys", ".bin");
		f.deleteOnExit();
		byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		Files.write(f.toPath(), data);
		asysUsrElement e = new asysUsrElement(c);
		e.setInfo("doc", "SCLASS", "IMAGE", f.getPath());
		assertEquals(e.getLastError(), 0, e.create("ENGINE"));
		asysUsrElement g = new asysUsrElement(c);
		g.m_elementId = e.m_elementId;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(g.getLastError(), 0, g.getContent(out, "", "", ""));
		assertArrayEquals(data, out.toByteArray());
		return g;
	}

	@Test
	public void httpGateway() throws Exception {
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
		assertEquals("Processing", pool.getConnectStatus().get(0));
		pool.releaseConnect(c, false);
		assertSame(c, pool.getConnect());
		pool.releaseConnect(c, false);
		pool.stop();
		assertEquals("No Connect", pool.getConnectStatus().get(0));
	}

	@Test(timeout = 30000)
	public void connectPoolMainTakesHostAndPortAndStopsItsPool() throws Exception {
		String out = ScriptTest.printed(asysConnectPool::main, "127.0.0.1", String.valueOf(m_srv.m_port));
		assertEquals("[Processing, No Connect, No Connect]", out.trim());
	}

	@Test
	public void exampleScript() throws Exception {
		String out = ScriptTest.printed(asysScript::main, "examples/asys.js", "127.0.0.1", String.valueOf(m_srv.m_port), "pom.xml");
		assertTrue(out, out.startsWith("create user jdoe: 0\nlist users: 0\n  jdoe | John Doe\ncreate element from pom.xml: 0 -> ENGINE::"));
		assertTrue(out, out.contains("get content: 0, " + new File("pom.xml").length() + " bytes\n<?xml"));
	}
}
