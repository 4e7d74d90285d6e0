package com.melrelix.comm;

import com.melrelix.base.asysTransact;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Test helper: a program hosting the project's asysSockSrvr (or the server make builds) on a free
 * loopback port. It records every incoming transaction and delivery error, and answers a request
 * (m_returnLink set) with the reply that answer builds, sent back through sendOut.
 */
public class LoopbackServer implements asysTransactInIF {
	public final BlockingQueue<asysTransact> m_in = new LinkedBlockingQueue<asysTransact>();
	public final BlockingQueue<String> m_errors = new LinkedBlockingQueue<String>();
	public final asysAbstractSockSrvr m_srvr;
	public final int m_port;
	// Default answer: the request's copy as a plain reply (type 0, rcode 0)
	public volatile Function<asysTransact, asysTransact> m_answer = t -> {
		asysTransact r = t.makeCopy();
		r.m_type = 0;
		return r;
	};

	public LoopbackServer(String host) throws Exception {
		// The default server listens on the given host at the free port.
		this(l -> new asysSockSrvr(l, host, l.m_port, null, 0, "", "", 0));
	}

	public LoopbackServer(Function<LoopbackServer, asysAbstractSockSrvr> make) throws Exception {
		// The port is taken before make runs, because make reads l.m_port.
		m_port = freePort();
		m_srvr = make.apply(this);
		m_srvr.initialize();
		m_srvr.startListening();
	}

	/**
	 * Port 0 binds any free port, which is closed again. It stays free only until someone else
	 * takes it.
	 */
	public static int freePort() throws java.io.IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Waits up to 10 seconds and returns null if nothing came.
	 */
	public asysTransact next() throws InterruptedException {
		return m_in.poll(10, TimeUnit.SECONDS);
	}

	public void stop() {
		m_srvr.terminate();
	}

	/**
	 * The listening socket fails; the server's timeout thread (made with a client timeout, asleep
	 * for a minute) is woken until its check has found the port refused, and the port is bound again.
	 */
	public void killListener() throws Exception {
		((Closeable) field("m_listenSocket")).close();
		Object timeout = field("m_toThread");
		// Each notify wakes the sleeping timeout thread so its check runs now. The loop ends when
		// the server has put a new thread in its place.
		while (field("m_toThread") == timeout) {
			synchronized (timeout) {
				timeout.notify();
			}
			Thread.sleep(100);
		}
		// Then connect until the rebound listener accepts.
		while (true) {
			try {
				new Socket("127.0.0.1", m_port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Reads a private field of the server's own class. getDeclaredField does not look at
	 * superclasses, so the name must be declared there.
	 */
	private Object field(String name) throws Exception {
		Field f = m_srvr.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(m_srvr);
	}

	@Override
	public void newTransaction(asysTransact t) {
		// Every transaction is recorded. Only those with m_returnLink get an answer; one-way ones
		// do not.
		m_in.add(t);
		if (t.m_returnLink != null)
			m_srvr.sendOut(m_answer.apply(t));
	}

	@Override
	public void errorTransaction(asysTransact t, String err) {
		m_errors.add(err);
	}

	@Override
	public void debug(int level, String msg, String p1, String p2) {
	}

	@Override
	public void trace(String msg) {
	}

	@Override
	public void errorLog(String msg) {
	}

	@Override
	public void errorListening(String msg) {
	}

	@Override
	public int getDebugLevel() {
		return 0;
	}
}
