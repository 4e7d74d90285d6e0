package com.melrelix.stubs;

import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysConnectSimpleSecure;
import com.melrelix.comm.LoopbackServer;

import org.junit.After;
import org.junit.Before;

/**
 * Test base: a stand-in archive server on a free loopback port for each test, and a connection
 * to it (asysConnectSimpleSecure unless a test class makes another in connect).
 */
public abstract class asysStandInTestBase {
	protected asysStandInServer m_srv;
	protected asysConnectBase m_c;

	// The server of a test, not yet started: a test class may set its options here
	protected asysStandInServer newServer(int port) throws Exception {
		return new asysStandInServer(port, null);
	}

	protected asysConnectBase connect(int port) {
		return new asysConnectSimpleSecure("127.0.0.1", port, "test", "SUPER", "pw");
	}

	@Before
	public void start() throws Exception {
		int port = LoopbackServer.freePort();
		m_srv = newServer(port);
		m_srv.start();
		m_c = connect(port);
	}

	@After
	public void stop() {
		m_c.close();
		m_srv.stop();
	}
}
