/*
 * Holds the progress of one transfer: the file total and count, size, bytes so far and last error.
 * The transfer code updates it through the setters, then calls sendEvent to hand the same object
 * to each registered listener.
 */
package com.melrelix.comm;

import com.melrelix.apis.asysSnooperListenerIF;

import java.util.Vector;

/**
 * Progress of one transfer (files, sizes, bytes so far), handed to its listeners on every event.
 */
public class asysTransmitSnooper {
	private Vector m_listeners = new Vector();
	private int m_totalFiles = 0;
	private int m_fileCount = 0;
	private long m_size = 0;
	private long m_byteCount = 0;
	private String m_lastError = "";

	public asysTransmitSnooper() {
	}

	public void addSnooperListener(asysSnooperListenerIF listener) {
		m_listeners.addElement(listener);
	}

	public void setTotalFiles(int n) { m_totalFiles = n; }
	public int getTotalFiles() { return m_totalFiles; }
	public void setFileCount(int n) { m_fileCount = n; }
	public int getFileCount() { return m_fileCount; }
	public void setSize(long n) { m_size = n; }
	public long getSize() { return m_size; }
	public void setByteCount(long n) { m_byteCount = n; }
	public long getByteCount() { return m_byteCount; }
	public void setLastError(String err) { m_lastError = err; }
	public String getLastError() { return m_lastError; }

	// Tell every listener the current state
	public void sendEvent() {
		// Listeners run in the order they were added, on the calling thread, so each one sees the
		// values set before this call.
		for (int i = 0; i < m_listeners.size(); i++)
			((asysSnooperListenerIF) m_listeners.elementAt(i)).snooperEvent(this);
	}
}
