package com.melrelix.agents;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's shared clock and debug tracer, as used by the transport classes.
 */
public class asysAgent {
	/**
	 * One tracer for the whole agent: whatever replaces it receives the debug output of every
	 * caller.
	 */
	public static asysDebugTracer m_debugTracer = new asysDebugTracer();

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static String getCurrentTime() {
		// A new SimpleDateFormat on every call, because instances of that class must not be shared
		// between threads without a lock.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(getCurrentTimeMillis()));
	}

	// Writes the messages of a debugger id (set on a server with setDebugger) to standard output.
	public static class asysDebugTracer {
		public void logMessage(String debuggerId, String component, String msg) {
			System.out.println(getCurrentTime() + " [" + debuggerId + "] " + component + ": " + msg);
		}
	}
}
