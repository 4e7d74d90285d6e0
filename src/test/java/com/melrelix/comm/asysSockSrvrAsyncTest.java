package com.melrelix.comm;

import static org.junit.Assert.*;

import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.nio.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The NIO server (asysSockSrvrAsync with com.melrelix.comm.nio) against the project's client sockets. */
public class asysSockSrvrAsyncTest {
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	private Vector<asysAbstractSockSrvr> m_servers = new Vector<asysAbstractSockSrvr>();

	/** Host program: keeps what arrives and answers a request with "re:" + descr, sending every received file back to localfile + ".back". */
	static class Echo implements asysTransactInIF {
		asysAbstractSockSrvr m_server;
		LinkedBlockingQueue<asysTransact> m_in = new LinkedBlockingQueue<asysTransact>();
		Vector<String> m_errors = new Vector<String>();

		public void newTransaction(asysTransact t) {
			m_in.add(t);
			if (t.m_returnLink == null) return;
			asysTransact r = t.makeCopy();
			r.m_descr = "re:" + t.m_descr;
			try {
				if (t.m_type == 3) {
					r.m_data = back((asysParmFile) t.m_data);
				} else if (t.m_type == 4) {
					asysParmList l = new asysParmList();
					for (int i = 0; i < ((asysParmList) t.m_data).count(); i++)
						l.add(back((asysParmFile) ((asysParmList) t.m_data).get(i)));
					r.m_data = l;
				}
			} catch (IOException e) {
				m_errors.add(e.getMessage());
			}
			m_server.sendOut(r);
		}

		private asysParmFile back(asysParmFile in) throws IOException {
			asysParmFile f = new asysParmFile();
			f.m_size = new File(in.m_localFile).length();
			f.setStream(new FileInputStream(in.m_localFile));
			f.m_localFile = in.m_localFile + ".back";
			return f;
		}

		public void errorTransaction(asysTransact t, String err) { m_errors.add(err); }
		public void debug(int level, String msg, String p1, String p2) {}
		public void trace(String msg) {}
		public void errorLog(String msg) { m_errors.add(msg); }
		public void errorListening(String msg) { m_errors.add(msg); }
		public int getDebugLevel() { return 0; }
	}

	@After
	public void stopServers() {
		for (asysAbstractSockSrvr s : m_servers) s.terminate();
	}

	private asysSockSrvrAsync startAsync(Echo notify) throws IOException {
		asysSockSrvrAsync srv = new asysSockSrvrAsync(notify, "127.0.0.1", LoopbackServer.freePort(), null, 0, "", "", 0);
		srv.setWorkerPoolCount(2);
		srv.setMemoryByteBufferSize(1);
		srv.setFileByteBufferSize(1);
		srv.setByteBufferTempPath(new File(m_tmp.getRoot(), "bb.tmp").getPath());
		notify.m_server = srv;
		m_servers.add(srv);
		srv.initialize();
		srv.startListening();
		return srv;
	}

	private static asysTransact request(String descr) {
		asysTransact t = new asysTransact();
		t.m_cmd = 200;
		t.m_srcMach = "CLIENT1";
		t.m_descr = descr;
		return t;
	}

	private File dataFile(String name, int size) throws IOException {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		File f = m_tmp.newFile(name);
		Files.write(f.toPath(), b);
		return f;
	}

	private asysParmFile fileParm(File src, String serverName) throws IOException {
		asysParmFile f = new asysParmFile();
		f.m_size = src.length();
		f.setStream(new FileInputStream(src));
		f.m_localFile = new File(m_tmp.getRoot(), serverName).getPath();
		return f;
	}

	private static byte[] bytes(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void answersRequestsOnTheSameConnection() throws Exception {
		Echo echo = new Echo();
		asysSockSrvrAsync srv = startAsync(echo);
		asysSockClient c = new asysSockClient("127.0.0.1", srv.m_port, 10);

		assertEquals("re:one", c.Transact(request("one")).m_descr);
		assertEquals("re:two", c.Transact(request("two")).m_descr);
		asysTransact first = echo.m_in.poll(), second = echo.m_in.poll();
		assertNotNull(first.m_returnLink);
		assertEquals(first.m_returnLink, second.m_returnLink);
		c.Close();
	}

	@Test
	public void carriesFilesBothWays() throws Exception {
		Echo echo = new Echo();
		asysSockSrvrAsync srv = startAsync(echo);
		asysSockClient c = new asysSockClient("127.0.0.1", srv.m_port, 10);
		File big = dataFile("big.bin", 300000), small = dataFile("small.bin", 5);

		asysTransact t = request("file");
		t.m_type = 3;
		t.m_data = fileParm(big, "srv-big.bin");
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		asysTransact r = c.Transact(t, null, back, null);
		assertEquals(0, r.m_rCode);
		assertArrayEquals(bytes(big.getPath()), bytes(((asysParmFile) t.m_data).m_localFile));
		assertArrayEquals(bytes(big.getPath()), back.toByteArray());

		asysTransact t4 = request("files");
		t4.m_type = 4;
		asysParmList l = new asysParmList();
		l.add(fileParm(small, "srv-small.bin"));
		l.add(fileParm(big, "srv-big2.bin"));
		t4.m_data = l;
		r = c.Transact(t4);
		assertEquals(0, r.m_rCode);
		assertEquals(2, ((asysParmList) r.m_data).count());
		assertArrayEquals(bytes(small.getPath()), bytes(((asysParmFile) l.get(0)).m_localFile + ".back"));
		assertArrayEquals(bytes(big.getPath()), bytes(((asysParmFile) l.get(1)).m_localFile + ".back"));
		assertTrue(echo.m_errors.toString(), echo.m_errors.isEmpty());
		c.Close();
	}

	@Test
	public void sendsToAnotherServer() throws Exception {
		Echo blockingEcho = new Echo();
		asysSockSrvr blocking = new asysSockSrvr(blockingEcho, "127.0.0.1", LoopbackServer.freePort(), null, 0, "", "", 0);
		blockingEcho.m_server = blocking;
		m_servers.add(blocking);
		blocking.initialize();
		// asysSockSrvr's notifyToMe is lost when it comes before waitForMe
		while (blocking.m_listenThread.getState() != Thread.State.WAITING) Thread.sleep(1);
		blocking.startListening();
		asysSockSrvrAsync srv = startAsync(new Echo());

		asysTransact t = request("to the other");
		t.m_targetMach = "127.0.0.1:" + blocking.m_port;
		srv.sendOut(t);
		asysTransact got = blockingEcho.m_in.poll(10, TimeUnit.SECONDS);
		assertEquals("to the other", got.m_descr);
		assertNull(got.m_returnLink);
	}

	@Test
	public void detailsDescribeThePoolsAndTerminateCloses() throws Exception {
		Echo echo = new Echo();
		asysSockSrvrAsync srv = startAsync(echo);
		asysSockClient c = new asysSockClient("127.0.0.1", srv.m_port, 10);
		assertNotNull(c.Transact(request("one")));
		Integer link = echo.m_in.poll().m_returnLink;

		asysParmList d = new asysParmList();
		srv.getDetails("transact", d);
		assertEquals(1, d.count());
		asysParmVector row = (asysParmVector) d.get(0);
		assertEquals("CLIENT1", row.get(0));
		assertTrue(Integer.parseInt(row.get(2)) > 0);
		assertEquals(link.toString(), row.get(6));

		d = new asysParmList();
		srv.getDetails("worker", d);
		int[] status = srv.getStatusOfWorkerPool();
		assertEquals(2, status[0]);
		assertEquals(status[2], d.count());
		int jobs = 0;
		for (int i = 0; i < d.count(); i++) jobs += Integer.parseInt(((asysParmVector) d.get(i)).get(3));
		assertTrue(jobs >= 1);

		d = new asysParmList();
		srv.getDetails("bytebuffer", d);
		asysParmVector mem = (asysParmVector) d.get(0), file = (asysParmVector) d.get(1);
		assertEquals("1048576", mem.get(1));
		assertEquals("65536", mem.get(2));
		assertEquals("0", mem.get(3));
		assertEquals("0", file.get(2));

		Session s = srv.getSession(link);
		srv.terminate();
		assertFalse(s.getSocketChannel().isOpen());
		assertNull(c.Transact(request("late")));
	}
}
