package com.melrelix.stubs;

import com.melrelix.apis.asysConnectSimpleSecure;
import com.melrelix.comm.LoopbackServer;

import org.junit.After;
import org.junit.Before;

/**
 * Test base: a stand-in archive server on a free loopback port for each test, and a
 * asysConnectSimpleSecure connection to it.
 */
public abstract class asysStandInTestBase {
	protected asysStandInServer m_srv;
	protected asysConnectSimpleSecure m_c;

	@Before
	public void start() throws Exception {
		int port = LoopbackServer.freePort();
		m_srv = new asysStandInServer(port, null);
		m_srv.start();
		m_c = new asysConnectSimpleSecure("127.0.0.1", port, "test", "SUPER", "pw");
	}

	@After
	public void stop() {
		m_c.close();
		m_srv.stop();
	}
}
