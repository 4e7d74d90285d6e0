package com.melrelix.apis;

import com.melrelix.base.asysParmHashtable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * Base of every connection class. Holds the open transmitter and the last error; the subclasses
 * do the transmission in xmit.
 */
public abstract class asysConnectBase {
	// The open transmitter (an asysSockClient for the socket connections); null = not connected
	protected Object m_transmit = null;
	// Host name sent as our source machine instead of the real one, when set
	public String m_setOurHostname = null;
	public boolean m_debug = false;
	/**
	 * Only setLastError writes this, so it keeps the last failure until it is overwritten.
	 */
	protected String m_lastError = "";

	public asysConnectBase() {
	}

	public void setLastError(String msg) {
		m_lastError = msg;
	}

	public String getLastError() {
		return m_lastError;
	}

	// Sends api.m_out and returns api.xmitResponse of the reply, 11 on a transport failure.
	public abstract int xmit(asysApiBase api);

	// Adds the host name and ip address of this client machine to the request parameters.
	public void addAddressParms(asysParmHashtable p) {
		// If the lookup fails, neither parameter is set and only the message is recorded; that
		// message may be null.
		try {
			InetAddress addr = InetAddress.getLocalHost();
			p.setValue("hostname", addr.getHostName());
			p.setValue("ipaddr", addr.getHostAddress());
		}
		catch (Exception e) {
			setLastError(e.getMessage());
		}
	}

	// A caller's stream read to its end, whose available() is then its exact size (for a stream
	// other than a file, available() is only an estimate)
	protected static ByteArrayInputStream readWhole(InputStream in) throws IOException {
		// The whole stream is held in memory, so its size is bounded by the heap.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Stops only at end of stream, so a caller's stream that never ends blocks here.
		for (int n; (n = in.read(buf)) != -1;)
			bytes.write(buf, 0, n);
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/**
	 * These do nothing here; a subclass overrides the ones that apply to it.
	 */
	public void close() {
	}

	public void setPswdCode(String code) {
	}

	public void setAuthCode(String code) {
	}
}
