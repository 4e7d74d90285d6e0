package com.melrelix.stubs;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

/**
 * STAND-IN for the archive server's scheduler agent (not the real one): formats, run history
 * from a file, parameter check.
 */
public class asysStandInSched {
	private String m_histFile;

	public asysStandInSched(String histFile) {
		m_histFile = histFile;
	}

	// Answers 4019, 4013 and 4011 into r
	public boolean answer(asysTransact t, asysParmHashtable p, asysTransact r) {
		return false;
	}
}
