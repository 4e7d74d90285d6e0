package com.melrelix.util;

/**
 * The shared timer of the process, shut down with the server.
 */
public class Timer {
	private static Timer m_instance = null;
	private java.util.Timer m_timer = new java.util.Timer("asysTimer", true);

	public static synchronized Timer getInstance() {
		if (m_instance == null)
			m_instance = new Timer();
		return m_instance;
	}

	/**
	 * A cancelled timer takes no more tasks; getInstance then builds a new one.
	 */
	public synchronized void shutdown() {
		m_timer.cancel();
		if (m_instance == this)
			m_instance = null;
	}
}
