package com.melrelix.apis;

import static org.junit.Assert.*;

import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.stubs.asysStandInServer;
import com.melrelix.comm.LoopbackServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An element's content put and got again through the pooled connection.
 */
public class asysConnectDataPoolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createAndGetContentOverThePool() throws Exception {
		int port = LoopbackServer.freePort();
		asysStandInServer server = new asysStandInServer(port, null);
		server.start();
		asysConnectDataPool con = new asysConnectDataPool("127.0.0.1", port, "test", "SUPER", "pw");
		try {
			byte[] data = new byte[20000];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (i % 251);
			File f = tmp.newFile("pooled.bin");
			Files.write(f.toPath(), data);
			asysUsrElement e = new asysUsrElement(con);
			e.setInfo("pooled", "PUBLIC", "IMAGE", f.getPath());
			assertEquals(e.getLastError(), 0, e.create("MAIN"));
			ByteArrayOutputStream mem = new ByteArrayOutputStream();
			assertEquals(e.getLastError(), 0, e.getContent(mem, "", ""));
			assertArrayEquals(data, mem.toByteArray());
			File back = new File(tmp.getRoot(), "back.bin");
			assertEquals(e.getLastError(), 0, e.getContent(back.getPath()));
			assertArrayEquals(data, Files.readAllBytes(back.toPath()));
		}
		finally {
			con.close();
			server.stop();
		}
	}
}
