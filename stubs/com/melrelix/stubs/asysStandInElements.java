package com.melrelix.stubs;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

/**
 * STAND-IN for the archive server's element store and content routes (not the real server).
 */
public class asysStandInElements {
	private asysStandInServer m_host;

	public asysStandInElements(asysStandInServer host) {
		m_host = host;
	}

	// Answers an element or archive request into r; false when it is not one
	public boolean answer(asysTransact t, asysParmHashtable p, asysTransact r) {
		return false;
	}
}
