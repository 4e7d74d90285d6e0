package com.melrelix.comm;

/**
 * Throttle of multi-file sends: keeps the bytes sent per second under maxRate (0 = unlimited).
 */
public class asysSockRate {
	private int m_maxRate;
	private long m_bytes = 0;
	private long m_start = 0;
	private long m_nextSend = 0;

	public asysSockRate(int maxRate) {
		m_maxRate = maxRate;
	}

	// Milliseconds to wait before the next file may go
	public int waitSend() {
		long wait = m_nextSend - System.currentTimeMillis();
		// Zero when the time has already passed or no rate limit is set.
		return (wait > 0) ? (int) wait : 0;
	}

	public void startData(long bytes) {
		m_bytes = bytes;
		m_start = System.currentTimeMillis();
	}

	public void dataSent() {
		if (m_maxRate > 0)
			m_nextSend = m_start + (m_bytes * 1000L) / m_maxRate;
	}
}
