package com.melrelix.base.opt;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;

/**
 * STAND-IN for the licence data of the licence server (not the real one): it holds no licence.
 * Only the path it is given is kept; the licence list is empty and the status says so.
 */
public class zzvA extends zzv {
	private String m_dir = "";
	private int m_port;

	public void setPath(String dir, int port) {
		m_dir = dir;
		m_port = port;
	}

	public asysParmList g() {
		return new asysParmList();
	}

	public asysParmNameValue h() {
		return new asysParmNameValue("status", "no licence (stand-in licence server, path '" + m_dir + "', port " + m_port + ")");
	}
}
