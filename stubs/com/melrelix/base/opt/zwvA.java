package com.melrelix.base.opt;

/**
 * STAND-IN for the licence server's controller (not the real one): it ALWAYS refuses. No check
 * passes and nothing can be acquired.
 */
public class zwvA extends zwv {
	public boolean a(zzv data, StringBuffer err, String host) {
		err.append("Licence refused: the stand-in licence server grants no licence (host " + host + ", " + data.h().m_value + ")");
		return false;
	}

	public boolean b(String feature, int count, StringBuffer err) {
		err.append("Licence refused: the stand-in licence server grants no " + count + " of " + feature);
		return false;
	}

	// Nothing was acquired, so nothing is released
	public void d(String feature, int count) {
	}

	// No connection to close
	public void e() {
	}
}
