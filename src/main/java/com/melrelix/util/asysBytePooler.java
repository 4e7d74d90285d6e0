package com.melrelix.util;

import java.util.Vector;

/**
 * Shared pool of byte buffers for the file transfers.
 */
public class asysBytePooler {
	private static asysBytePooler m_pool = new asysBytePooler();
	private static final int MAX_KEPT = 16;
	private Vector m_free = new Vector();

	public static asysBytePooler getPool() {
		return m_pool;
	}

	// A free buffer of at least size bytes (never of length 0), or a new one
	public synchronized byte[] allocateBuffer(int size) {
		for (int i = 0; i < m_free.size(); i++) {
			byte[] buf = (byte[]) m_free.elementAt(i);
			// First fit, so the buffer handed out may be longer than size; callers must go by
			// size, not length.
			if (buf.length >= size) {
				m_free.removeElementAt(i);
				return buf;
			}
		}
		return new byte[Math.max(size, 1)];
	}

	public synchronized void releaseBuffer(byte[] buf) {
		// At most 16 buffers are kept; extra ones are dropped.
		if (buf != null && m_free.size() < MAX_KEPT)
			m_free.addElement(buf);
	}
}
