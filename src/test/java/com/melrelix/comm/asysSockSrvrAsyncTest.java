/*
 * Tests run the asynchronous socket server against the project's client sockets over loopback.
 * Each test starts a server through LoopbackServer with a factory lambda that builds and
 * configures the server. It sends transactions with asysSockClient, and reads what the server
 * received with next(). The test may replace the server's reply through m_answer. Every server
 * started goes into m_servers and is stopped after the test, and all files live in a per-test
 * temporary folder.
 */
package com.melrelix.comm;

import static org.junit.Assert.*;

import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.nio.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The NIO server (asysSockSrvrAsync with com.melrelix.comm.nio) against the project's client sockets. */
public class asysSockSrvrAsyncTest {
	/**
	 * Each test gets a fresh folder. It holds the data files, the files the server stores and the
	 * server's byte buffer temp file.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	/**
	 * Holds every server started through start, so stopServers can reach it even when a test fails
	 * midway.
	 */
	private Vector<LoopbackServer> m_servers = new Vector<LoopbackServer>();

	@After
	public void stopServers() {
		// Runs after each test, failed ones included, so no server outlives its test.
		for (LoopbackServer s : m_servers) s.stop();
	}

	private LoopbackServer start(LoopbackServer srv) {
		m_servers.add(srv);
		return srv;
	}

	// An async server that checks the size of every file it receives
	private LoopbackServer startAsync() throws Exception {
		return startAsync(0);
	}

	/**
	 * The server gets clientTO as its fifth constructor argument and 0 in the plain startAsync. It
	 * has two workers, its byte buffer temp file in the test folder, and the size check on.
	 */
	private LoopbackServer startAsync(long clientTO) throws Exception {
		return start(new LoopbackServer(l -> {
			asysSockSrvrAsync s = new asysSockSrvrAsync(l, "127.0.0.1", l.m_port, null, clientTO, "", "", 0);
			s.setWorkerPoolCount(2);
			s.setByteBufferTempPath(new File(m_tmp.getRoot(), "bb.tmp").getPath());
			s.setCheckFileSize(true);
			return s;
		}));
	}

	/**
	 * The default answer returns descr unchanged, so descr tells the replies apart.
	 */
	private static asysTransact request(String descr) {
		asysTransact t = new asysTransact();
		t.m_cmd = 200;
		t.m_srcMach = "CLIENT1";
		t.m_descr = descr;
		return t;
	}

	private File dataFile(String name, int size) throws IOException {
		byte[] b = new byte[size];
		// Seeding with the size makes the contents repeatable: two files of 300000 bytes hold the
		// same bytes.
		new Random(size).nextBytes(b);
		File f = m_tmp.newFile(name);
		Files.write(f.toPath(), b);
		return f;
	}

	private asysParmFile fileParm(InputStream in, long size, String serverName) {
		asysParmFile f = new asysParmFile();
		f.m_size = size;
		f.setStream(in);
		// The server stores the upload under m_localFile, inside the test folder, so the test can
		// read back what arrived.
		f.m_localFile = new File(m_tmp.getRoot(), serverName).getPath();
		return f;
	}

	private asysParmFile fileParm(File src, String serverName) throws IOException {
		return fileParm(new FileInputStream(src), src.length(), serverName);
	}

	// The file that arrived, to be sent back as localfile + ".back"
	private static asysParmFile back(asysParmFile in) {
		// Builds the reply file from the stored one. The IOException is wrapped unchecked because
		// this runs inside an answer lambda.
		File f = new File(in.m_localFile);
		try {
			asysParmFile b = new asysParmFile();
			b.m_size = f.length();
			b.setStream(new FileInputStream(f));
			b.m_localFile = in.m_localFile + ".back";
			return b;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static byte[] bytes(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void answersRequestsOnTheSameConnection() throws Exception {
		LoopbackServer srv = startAsync();
		asysSockClient c = new asysSockClient("127.0.0.1", srv.m_port, 10);

		assertEquals("one", c.Transact(request("one")).m_descr);
		assertEquals("two", c.Transact(request("two")).m_descr);
		asysTransact first = srv.next(), second = srv.next();
		assertNotNull(first.m_returnLink);
		// The same m_returnLink on both received transactions shows they came over one connection.
		assertEquals(first.m_returnLink, second.m_returnLink);
		c.Close();
	}

	@Test
	public void carriesFilesBothWays() throws Exception {
		LoopbackServer srv = startAsync();
		srv.m_answer = t -> {
			asysTransact r = t.makeCopy();
			// Type 3 carries one file and type 4 an asysParmList of files, each echoed back.
			if (t.m_type == 3) {
				r.m_data = back((asysParmFile) t.m_data);
			} else {
				asysParmList l = new asysParmList();
				for (int i = 0; i < ((asysParmList) t.m_data).count(); i++)
					l.add(back((asysParmFile) ((asysParmList) t.m_data).get(i)));
				r.m_data = l;
			}
			return r;
		};
		asysSockClient c = new asysSockClient("127.0.0.1", srv.m_port, 10);
		File big = dataFile("big.bin", 300000), small = dataFile("small.bin", 5);

		asysTransact t = request("file");
		t.m_type = 3;
		t.m_data = fileParm(big, "srv-big.bin");
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		// The returned file's bytes are written into back. The 300000-byte upload is compared at
		// its stored path, and the reply in memory.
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
		// For a list, each reply file lands at its request's m_localFile plus ".back".
		assertArrayEquals(bytes(small.getPath()), bytes(((asysParmFile) l.get(0)).m_localFile + ".back"));
		assertArrayEquals(bytes(big.getPath()), bytes(((asysParmFile) l.get(1)).m_localFile + ".back"));
		c.Close();
	}

	@Test(timeout = 30000)
	public void reportsUploadsItCannotStoreOrFinish() throws Exception {
		LoopbackServer srv = startAsync();
		asysSockClient c = new asysSockClient("127.0.0.1", srv.m_port, 10);

		// a file the server cannot create: reported, and the connection goes on
		asysTransact t = request("no folder");
		t.m_type = 3;
		t.m_data = fileParm(new ByteArrayInputStream(new byte[3000]), 3000, "missing/x.bin");
		asysTransact r = c.Transact(t);
		assertEquals(3, r.m_rCode);
		assertTrue(r.m_errMsg, r.m_errMsg.contains("Error creating local file"));
		// The "after" reply proves the failed upload left the connection usable.
		assertEquals("after", c.Transact(request("after")).m_descr);

		// nor one outside the temp folder (here the test's folder, the temp folder one inside it): the file there is kept
		String tmpDir = System.getProperty("java.io.tmpdir");
		// The property is global to the JVM, so it is restored in finally. With it pointing at
		// "srv", outside.bin in the test root lies outside the temp folder.
		System.setProperty("java.io.tmpdir", m_tmp.newFolder("srv").getPath());
		File outside = m_tmp.newFile("outside.bin");
		try {
			Files.write(outside.toPath(), "keep".getBytes());
			t = request("outside");
			t.m_type = 3;
			t.m_data = fileParm(new ByteArrayInputStream(new byte[3000]), 3000, "x");
			((asysParmFile) t.m_data).m_localFile = outside.getPath();
			assertEquals(3, c.Transact(t).m_rCode);
			// The content is still "keep", so the refused upload did not overwrite the file.
			assertEquals("keep", new String(bytes(outside.getPath())));
			assertEquals("after", c.Transact(request("after")).m_descr);
		} finally {
			System.setProperty("java.io.tmpdir", tmpDir);
		}

		// an upload cut right after its XML reaches the host as an error; the size check (a
		// server setting) drops the part stored
		asysSockClient cut = new asysSockClient("127.0.0.1", srv.m_port, 10);
		t = request("cut");
		t.m_type = 3;
		// The stream closes its client on the first read, so the XML goes out without any file
		// bytes and Transact returns null.
		t.m_data = fileParm(new InputStream() {
			public int read() {
				cut.Close();
				return -1;
			}
		}, 10, "cut.bin");
		// Cleared first so that next() takes the transaction the cut upload produced, not an
		// earlier one.
		srv.m_in.clear();
		assertNull(cut.Transact(t));
		r = srv.next();
		// The message must carry both the early end of input and the size check's verdict.
		assertTrue(r.m_errMsg, r.m_errMsg.contains("Unexpected end of socket input") && r.m_errMsg.contains("File is corrupted"));
	}

	@Test(timeout = 60000)
	public void listenerThatDiesIsRefreshedWithWorkersAgain() throws Exception {
		LoopbackServer srv = startAsync(600000);
		// After the listener is killed, a new client must still get an answer.
		srv.killListener();
		asysSockClient c = new asysSockClient("127.0.0.1", srv.m_port, 10);
		assertEquals("again", c.Transact(request("again")).m_descr);
		c.Close();
	}

	@Test(timeout = 30000)
	public void sendsAFileFromWhereItsStreamStands() throws Exception {
		LoopbackServer srv = startAsync();
		File big = dataFile("seg.bin", 300000);
		// the answer: bytes 1000 to 11000 of the file, its stream set at 1000 (a segment get)
		srv.m_answer = t -> {
			asysTransact r = t.makeCopy();
			r.m_type = 3;
			try {
				FileInputStream in = new FileInputStream(big);
				// The channel is set at 1000 and the size is 10000, so the client must receive
				// bytes 1000 to 11000. The sender therefore has to read from the stream's current
				// position.
				in.getChannel().position(1000);
				r.m_data = fileParm(in, 10000, "seg.back");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return r;
		};
		asysSockClient c = new asysSockClient("127.0.0.1", srv.m_port, 10);
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		assertEquals(0, c.Transact(request("segment"), null, back, null).m_rCode);
		assertArrayEquals(Arrays.copyOfRange(bytes(big.getPath()), 1000, 11000), back.toByteArray());
		// The plain copy carries no file, so this checks that the connection still works after a
		// segment reply.
		srv.m_answer = t -> t.makeCopy();
		assertEquals("after", c.Transact(request("after")).m_descr);
		c.Close();
	}

	@Test
	public void sendsToAnotherServer() throws Exception {
		LoopbackServer blocking = start(new LoopbackServer("127.0.0.1"));
		LoopbackServer srv = startAsync();

		asysTransact t = request("to the other");
		// The target is "host:port" of the second server, which receives the transaction with no
		// m_returnLink.
		t.m_targetMach = "127.0.0.1:" + blocking.m_port;
		srv.m_srvr.sendOut(t);
		asysTransact got = blocking.next();
		assertEquals("to the other", got.m_descr);
		assertNull(got.m_returnLink);
	}

	@Test
	public void reportsItsLinksAndPoolsAndTerminateCloses() throws Exception {
		LoopbackServer srv = startAsync();
		asysSockSrvrAsync async = (asysSockSrvrAsync) srv.m_srvr;
		asysSockClient c = new asysSockClient("127.0.0.1", srv.m_port, 10);
		assertNotNull(c.Transact(request("one")));
		Integer link = srv.next().m_returnLink;

		asysParmList d = new asysParmList();
		async.getDetails("transact", d);
		// Element 6 of the first transact row holds the link number as text.
		assertEquals(link.toString(), ((asysParmVector) d.get(0)).get(6));
		for (String list : new String[] { "worker", "bytebuffer" }) {
			d = new asysParmList();
			async.getDetails(list, d);
			assertTrue(list, d.count() > 0);
		}
		// 2 is the worker count set in startAsync.
		assertEquals(2, async.getStatusOfWorkerPool()[0]);

		// The session is fetched before terminate so its channel can be checked as closed
		// afterwards. The late Transact then gets null.
		Session s = async.getSession(link);
		async.terminate();
		assertFalse(s.getSocketChannel().isOpen());
		assertNull(c.Transact(request("late")));
	}
}
