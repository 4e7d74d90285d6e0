/*
 * Runs transactions over loopback sockets between asysSockClient and LoopbackServer instances
 * hosting asysSockSrvr, and between two such servers. Each test keeps the servers and client it
 * starts in fields that tearDown closes and stops, so a failed assertion leaves no listener
 * running. The cases cover a file sent to the server and back with progress events, and streams
 * that read short or end early. They also cover where the server may store files, send failures, a
 * direct channel copy, and server-to-server sends. The rest check a stopped sender, a restarted
 * listener, and parameters carrying markup, non-ASCII text and nesting.
 */
package com.melrelix.comm;

import static org.junit.Assert.*;

import com.melrelix.apis.asysConnectSimpleSecure;
import com.melrelix.apis.asysSnooperListenerIF;
import com.melrelix.apis.asysadmin.asysAdmCState;
import com.melrelix.base.asysParmAgent;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmRedirect;
import com.melrelix.base.asysParmSimple;
import com.melrelix.base.asysParmTrace;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.rules.TemporaryFolder;

/** Transactions through asysSockClient and between two asysSockSrvr over loopback. */
public class SockTransportTest {
	/**
	 * Bounds each test, so a blocked read or accept fails it instead of hanging.
	 */
	@Rule
	public Timeout m_timeout = Timeout.seconds(30);
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	/**
	 * Set by the tests that need them and released in tearDown, which skips null fields.
	 */
	private LoopbackServer m_a, m_b;
	private asysSockClient m_client;

	@After
	public void tearDown() {
		if (m_client != null) m_client.Close();
		if (m_a != null) m_a.stop();
		if (m_b != null) m_b.stop();
	}

	/**
	 * A bare transaction with only command and source agent set; tests add type and data.
	 */
	private static asysTransact request(int cmd) {
		asysTransact t = new asysTransact();
		t.m_cmd = cmd;
		t.m_srcAgent = "tester";
		return t;
	}

	@Test
	public void fileGoesToTheServerAndBackWithProgress() throws Exception {
		m_a = new LoopbackServer("127.0.0.1");
		// the server answers with the file it has just stored, as a type-3 reply
		m_a.m_answer = t -> {
			asysParmFile got = (asysParmFile) t.m_data;
			asysParmFile back = new asysParmFile();
			back.m_size = got.m_size;
			back.m_key = got.m_key;
			try {
				// The stored file becomes the reply's stream, so the client receives the same
				// bytes in its output stream.
				back.setStream(new FileInputStream(got.m_localFile));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			asysTransact r = t.makeCopy();
			r.m_data = back;
			return r;
		};
		// 25000 seeded random bytes, so a failing run repeats with the same data.
		byte[] data = new byte[25000];
		new Random(3).nextBytes(data);
		File stored = new File(m_tmp.getRoot(), "stored.bin");
		// Type 3 carries a file: its bytes come from the input stream given to Transact, and the
		// server stores them at m_localFile.
		asysTransact t = request(104);
		t.m_type = 3;
		asysParmFile f = new asysParmFile();
		f.m_size = data.length;
		f.m_srcFile = "doc.bin";
		f.m_localFile = stored.getPath();
		f.m_key = "K1";
		t.m_data = f;
		final Vector<long[]> events = new Vector<long[]>();
		// Each progress event records the size, the bytes so far and the length of the error text.
		asysSnooperListenerIF listener = new asysSnooperListenerIF() {
			public void snooperEvent(asysTransmitSnooper s) {
				events.add(new long[] {s.getSize(), s.getByteCount(), s.getLastError().length()});
			}
		};
		m_client = new asysSockClient("127.0.0.1", m_a.m_port);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Sends the file from data and writes the returned file into out, reporting progress to
		// listener in both directions.
		asysTransact reply = m_client.Transact(t, new ByteArrayInputStream(data), out, listener);
		assertNotNull(m_client.m_lastError, reply);
		assertEquals(0, reply.m_rCode);
		assertEquals("K1", ((asysParmFile) reply.m_data).m_key);
		assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
		assertArrayEquals(data, out.toByteArray());
		// progress of both directions: each starts at 0 and reaches the size, without errors
		int starts = 0, ends = 0;
		long last = -1;
		for (long[] e : events) {
			assertEquals(data.length, e[0]);
			assertEquals(0, e[2]);
			// Byte counts never go back, except for a new start at 0.
			assertTrue(e[1] == 0 || e[1] >= last);
			if (e[1] == 0) starts++;
			// An end is counted once per direction, when the count first reaches the size.
			if (e[1] == data.length && last != data.length) ends++;
			last = e[1];
		}
		assertEquals(2, starts);
		assertEquals(2, ends);
	}

	/**
	 * Builds a type-3 upload of size bytes to the given path; in is null when the stream is handed
	 * to Transact instead.
	 */
	private static asysTransact upload(File to, long size, InputStream in) {
		asysTransact t = request(104);
		t.m_type = 3;
		asysParmFile f = new asysParmFile();
		f.m_size = size;
		f.m_localFile = to.getPath();
		f.setStream(in);
		t.m_data = f;
		return t;
	}

	@Test
	public void sendsStreamsThatReadShortOrEndEarly() throws Exception {
		m_a = new LoopbackServer("127.0.0.1");
		byte[] data = new byte[3000];
		new Random(5).nextBytes(data);
		File stored = new File(m_tmp.getRoot(), "stored.bin");
		m_client = new asysSockClient("127.0.0.1", m_a.m_port);
		// a stream that gives its bytes in two reads: as the file's own stream, then handed to Transact
		for (int i = 0; i < 2; i++) {
			// The first 1000 bytes come from one read, and another read is needed for the
			// remaining 2000.
			InputStream in = new SequenceInputStream(new ByteArrayInputStream(data, 0, 1000), new ByteArrayInputStream(data, 1000, 2000));
			// Pass 0 sets the stream on the file; pass 1 gives it to Transact as its input.
			asysTransact r = m_client.Transact(upload(stored, data.length, i == 0 ? in : null), i == 0 ? null : in, null, null);
			assertEquals(0, r.m_rCode);
			assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
		}
		// one that ends early fails the send; the rest is padded, so the server reads the whole frame and the failure ack
		m_a.m_in.clear();
		// Only 10 of the 3000 declared bytes are available, so Transact returns null.
		assertNull(m_client.Transact(upload(stored, data.length, null), new ByteArrayInputStream(data, 0, 10), null, null));
		String err = m_a.next().m_errMsg;
		// The server reports the client's negative ack, not a socket that ended mid-file.
		assertTrue(err, err.contains("negative ack") && !err.contains("end of socket input"));
	}

	@Test
	public void serverKeepsWhatItReceivesInsideTheTempFolder() throws Exception {
		m_a = new LoopbackServer("127.0.0.1");
		m_client = new asysSockClient("127.0.0.1", m_a.m_port);
		// The server is pointed at a new folder under the test root; the property is restored in
		// finally so later tests see the old value.
		String tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", m_tmp.newFolder("srv").getPath());
		try {
			File outside = m_tmp.newFile("outside.bin");
			Files.write(outside.toPath(), "keep".getBytes());
			// one file, then a list with a target inside and one outside: refused, the file there kept
			assertNotNull(m_client.Transact(upload(outside, 3000, new ByteArrayInputStream(new byte[3000]))));
			asysTransact got = m_a.next();
			assertEquals(3, got.m_rCode);
			assertTrue(got.m_errMsg, got.m_errMsg.contains("Error creating local file"));
			asysTransact t = request(104);
			t.m_type = 4;
			asysParmList l = new asysParmList();
			// A type-4 list with one target inside srv and one outside is refused.
			for (File to : new File[] {new File(m_tmp.getRoot(), "srv/in.bin"), outside}) {
				asysParmFile f = (asysParmFile) upload(to, 2000, new ByteArrayInputStream(new byte[2000])).m_data;
				l.add(f);
			}
			t.m_data = l;
			assertNotNull(m_client.Transact(t));
			assertEquals(3, m_a.next().m_rCode);
			// a merge target outside, whose further "##" part leads back inside: refused too
			((asysParmFile) l.get(0)).m_localFile = "MERGEFILETO##" + outside.getPath() + "##/../srv/in.bin";
			// Each file gets a new 2000-byte stream for the resend.
			for (int i = 0; i < 2; i++)
				((asysParmFile) l.get(i)).setStream(new ByteArrayInputStream(new byte[2000]));
			assertNotNull(m_client.Transact(t));
			assertEquals(3, m_a.next().m_rCode);
			// Neither refused list wrote anything: outside.bin keeps its text, and in.bin was
			// never created.
			assertEquals("keep", new String(Files.readAllBytes(outside.toPath())));
			assertFalse(new File(m_tmp.getRoot(), "srv/in.bin").exists());
			// the connection goes on, and a file inside the temp folder is stored
			assertNotNull(m_client.Transact(upload(new File(m_tmp.getRoot(), "srv/in.bin"), 3000, new ByteArrayInputStream(new byte[3000]))));
			assertEquals(0, m_a.next().m_rCode);
			assertEquals(3000, new File(m_tmp.getRoot(), "srv/in.bin").length());
		} finally {
			System.setProperty("java.io.tmpdir", tmpDir);
		}
	}

	@Test
	public void aSendFailingWithoutMessageIsReported() throws Exception {
		m_a = new LoopbackServer("127.0.0.1");
		m_client = new asysSockClient("127.0.0.1", m_a.m_port);
		asysTransact t = request(200);
		// A parm whose serialization throws an exception with no message, so m_lastError holds the
		// exception's class name.
		t.m_parm = new asysParmBase() {
			public String serializeXml(StringWriter xml) {
				throw new IllegalStateException();
			}
		};
		assertNull(m_client.Transact(t));
		assertEquals("java.lang.IllegalStateException", m_client.m_lastError);
		// The client still completes the next request.
		assertNotNull(m_client.Transact(request(200)));
	}

	@Test
	public void aDirectCopyGoesOverTheChannelWithoutItsBytes() throws Exception {
		File src = m_tmp.newFile("direct.bin");
		Files.write(src.toPath(), new byte[5000]);
		asysParmFile f = new asysParmFile();
		// With DIRECT: before the source path, sendFile is expected to send no file bytes, so the
		// peer reads only the ack.
		f.m_srcFile = "DIRECT:" + src.getPath();
		f.m_size = 5000;
		f.setStream(new FileInputStream(src));
		try (ServerSocketChannel ss = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
				SocketChannel ch = SocketChannel.open(ss.getLocalAddress()); SocketChannel peer = ss.accept()) {
			assertTrue(asysSockBaseFiles.sendFile(ch, ch.socket().getOutputStream(), f, true, new StringBuffer(), new StringBuffer(), null));
			// Shutting down output ends the peer's stream, so after the single 0 byte the next
			// read gives -1.
			ch.shutdownOutput();
			// the receiver copies the file itself and reads the ack only
			InputStream in = peer.socket().getInputStream();
			assertEquals(0, in.read());
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void serverSendsToAnotherServerOrReportsTheDeadTarget() throws Exception {
		m_a = new LoopbackServer("127.0.0.1");
		m_b = new LoopbackServer("127.0.0.1");
		asysTransact t = request(300);
		// targetMach as host:port makes A open its own link to B.
		t.m_targetMach = "127.0.0.1:" + m_b.m_port;
		t.m_descr = "from A";
		t.m_parm = new asysParmNameValue("state", "ready");
		m_a.m_srvr.sendOut(t);

		// B gets the transaction itself (the cmd-11 hello only dedicates the link) and no reply goes back
		asysTransact got = m_b.next();
		assertNotNull(got);
		assertEquals(300, got.m_cmd);
		// With no return link, B's newTransaction sends no answer.
		assertNull(got.m_returnLink);
		assertEquals("from A", got.m_descr);
		assertEquals("ready", ((asysParmNameValue) got.m_parm).m_value);
		// Nothing more reaches B within 200 ms, and A receives nothing back.
		assertNull(m_b.m_in.poll(200, TimeUnit.MILLISECONDS));
		assertTrue(m_a.m_in.isEmpty());

		asysTransact lost = request(301);
		// A port just freed has no listener, so the connect fails and A's errorTransaction records
		// it.
		lost.m_targetMach = "127.0.0.1:" + LoopbackServer.freePort();
		m_a.m_srvr.sendOut(lost);
		String err = m_a.m_errors.poll(5, TimeUnit.SECONDS);
		assertNotNull(err);
		assertTrue(err, err.startsWith("Connect error-->"));
	}

	@Test
	public void stoppedSenderReportsItsWorkAndLeavesTheRegistry() throws Exception {
		m_a = new LoopbackServer("127.0.0.1");
		m_b = new LoopbackServer("127.0.0.1");
		asysAbstractSockSrvr srv = m_a.m_srvr;
		// A DataSender to B built by hand and registered in m_outgoing under B's host:port key.
		asysAbstractSockSrvr.DataSender ds = srv.new DataSender(new java.net.Socket("127.0.0.1", m_b.m_port), "127.0.0.1", m_b.m_port, 0);
		srv.m_outgoing.put("127.0.0.1:" + m_b.m_port, ds);
		ds.putSend(request(301), false);
		ds.putSend(request(302), false);
		// stopped with work queued, as terminate or the end of the peer's link does
		ds.stop();
		// run on the test thread after stop reports each of the two queued transactions as an
		// error and removes the sender from m_outgoing.
		ds.run();
		assertEquals(2, m_a.m_errors.size());
		assertTrue(srv.m_outgoing.isEmpty());
	}

	@Test
	public void listenerThatDiesIsRefreshedAndAcceptsAgain() throws Exception {
		// A client timeout of 600000 makes the server start the timeout thread that killListener
		// wakes to get the port bound again.
		m_a = new LoopbackServer(l -> new asysSockSrvr(l, "127.0.0.1", l.m_port, null, 600000, "", "", 0));
		m_a.killListener();
		m_client = new asysSockClient("127.0.0.1", m_a.m_port, 10);
		// A transaction going through shows the rebound listener accepts.
		assertNotNull(m_client.Transact(request(200)));
	}

	@Test
	public void parametersSurviveTheWire() throws Exception {
		m_a = new LoopbackServer("127.0.0.1");
		// Markup characters, quotes, a newline, a tab and non-ASCII letters, which must come back
		// unchanged.
		String text = "a <b> & \"c\"\n\tzweite Zeile \u00fc\u20ac";
		asysTransact t = request(200);
		asysParmNameValue nv = new asysParmNameValue("note", text);
		// The value goes base64-encoded, and so does the field's value below.
		nv.m_base64Value = true;
		t.m_parm = nv;
		asysParmField fld = new asysParmField("IDX1", "C1", "=", text, "AND");
		fld.m_base64Value = true;
		t.m_data = fld;
		m_client = new asysSockClient("127.0.0.1", m_a.m_port);

		assertNotNull(m_client.m_lastError, m_client.Transact(t));
		asysTransact got = m_a.next();
		assertEquals(text, ((asysParmNameValue) got.m_parm).m_value);
		asysParmField gotFld = (asysParmField) got.m_data;
		assertEquals(text, gotFld.m_value);
		assertEquals("IDX1", gotFld.m_index);
		assertEquals("AND", gotFld.m_oper);

		// a list's simple items keep their whole text
		asysParmList list = new asysParmList();
		// An ampersand with an angle bracket, and a value with :: separators, must both come back
		// whole.
		for (String v : new String[] {"Tom & Jerry <3", "ENGINE::7::DOC"}) {
			asysParmSimple item = new asysParmSimple();
			item.m_parm = v;
			list.add(item);
		}
		t = request(200);
		t.m_data = list;
		assertNotNull(m_client.m_lastError, m_client.Transact(t));
		asysParmList gotList = (asysParmList) m_a.next().m_data;
		assertEquals("Tom & Jerry <3", ((asysParmSimple) gotList.get(0)).m_parm);
		assertEquals("ENGINE::7::DOC", ((asysParmSimple) gotList.get(1)).m_parm);

		// the password goes as it is, and a cache state's update carries its timing
		asysAdmCState cs = new asysAdmCState(new asysConnectSimpleSecure("127.0.0.1", m_a.m_port, "test", "SUPER", " a&#b"), null);
		cs.m_stateId = "CS1";
		cs.m_descr = "Hot";
		cs.m_timing = "30";
		assertEquals(cs.getLastError(), 0, cs.update("ENGINE"));
		got = m_a.next();
		assertEquals(" a&#b", got.m_pswd);
		// The timing is read from the transaction's hashtable parm under the key timing.
		assertEquals("30", ((asysParmHashtable) got.m_parm).getValue("timing"));
	}

	@Test
	public void markupInAttributesAndListsOfListsSurviveTheWire() throws Exception {
		m_a = new LoopbackServer("127.0.0.1");
		m_client = new asysSockClient("127.0.0.1", m_a.m_port);
		// Ampersand, quotes and angle brackets, placed in every text field of an agent, redirect,
		// trace and bundle.
		String text = "Tom & \"Jerry\" <3>";
		asysTransact t = request(200);
		// The last agent argument is empty; the other four carry the text.
		t.m_parm = new asysParmAgent(text, text, text, text, "");
		asysParmRedirect redir = new asysParmRedirect();
		redir.m_mach = redir.m_agent = redir.m_errMsg = redir.m_srcEngine = text;
		t.m_data = redir;
		assertNotNull(m_client.m_lastError, m_client.Transact(t));
		asysTransact got = m_a.next();
		asysParmAgent agent = (asysParmAgent) got.m_parm;
		asysParmRedirect gotRedir = (asysParmRedirect) got.m_data;
		assertEquals(Arrays.asList(text, text, text, text), Arrays.asList(agent.m_name, agent.m_type, agent.m_desc, agent.m_opclass));
		assertEquals(Arrays.asList(text, text, text, text), Arrays.asList(gotRedir.m_mach, gotRedir.m_agent, gotRedir.m_errMsg, gotRedir.m_srcEngine));

		t = request(200);
		t.m_parm = new asysParmTrace(text, true, 1, text);
		asysParmBundle bundle = new asysParmBundle();
		// getDetail on the far side returns the text given here to setStatus.
		bundle.setStatus(1, text);
		t.m_data = bundle;
		assertNotNull(m_client.m_lastError, m_client.Transact(t));
		got = m_a.next();
		asysParmTrace trace = (asysParmTrace) got.m_parm;
		assertEquals(Arrays.asList(text, text), Arrays.asList(trace.m_name, trace.m_options));
		assertEquals(text, ((asysParmBundle) got.m_data).getDetail());

		// a list of lists keeps each inner list's items
		asysParmList outer = new asysParmList();
		for (String[] vals : new String[][] {{"a", "b"}, {"c"}}) {
			asysParmList inner = new asysParmList();
			for (String v : vals) {
				asysParmSimple item = new asysParmSimple();
				item.m_parm = v;
				inner.add(item);
			}
			outer.add(inner);
		}
		t = request(200);
		t.m_data = outer;
		assertNotNull(m_client.m_lastError, m_client.Transact(t));
		asysParmList gotOuter = (asysParmList) m_a.next().m_data;
		// Two inner lists come back, with two items and one item.
		assertEquals(2, gotOuter.count());
		asysParmList first = (asysParmList) gotOuter.get(0);
		assertEquals(2, first.count());
		assertEquals("b", ((asysParmSimple) first.get(1)).m_parm);
		assertEquals("c", ((asysParmSimple) ((asysParmList) gotOuter.get(1)).get(0)).m_parm);
	}
}
