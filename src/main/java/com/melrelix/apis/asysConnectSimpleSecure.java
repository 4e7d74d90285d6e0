/*
 * Connection that sends the stored user name and password with every request. xmit opens a socket
 * client on first use, stamps target, source, user and password on the outgoing transaction, and
 * passes the reply to the api's xmitResponse. On a null reply it closes the socket and tries once
 * more, and after the second failure it returns 11. Unlike the parent, it never moves on to
 * another server in a comma list.
 */
package com.melrelix.apis;

import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysSockClient;

public class asysConnectSimpleSecure extends asysConnectSimple {
	protected String m_user        = "";
	protected String m_pswd        = "";
	/**
	 * Hides the parent's counter of the same name, so this class keeps its own retry count.
	 */
	protected int    m_tryCount    = 0;
 	
	public asysConnectSimpleSecure(String server, int port, String client, String user, String pswd) {
		super(server, port, client);
		m_user = user;
		m_pswd = pswd;
	}

	public String getUser() {
		return m_user;
	}

	public String getPswd() {
		return m_pswd;
	}

	public void setPswd(String pswd) {
		m_pswd = pswd;
	}

	public void setPswdCode(String code) {
		m_pswd = code; 
	}

	public synchronized int xmit(asysApiBase api) {
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server,m_port);
		asysSockClient sock = (asysSockClient)m_transmit;
		sock.setHostName(m_setOurHostname);	
		m_tryCount += 1; 

		api.m_out.m_targetMach = m_server + ":" + Integer.toString(m_port);
		api.m_out.m_srcAgent  = m_client;
		api.m_out.m_srcMach   = sock.m_ourHost;
		api.m_out.m_user      = m_user;
		api.m_out.m_pswd      = m_pswd;

		asysTransact tOut    = sock.Transact(api.m_out);
		if (tOut==null) {
			setLastError( "asysConnectSimpleSecure::xmit --> " + sock.m_lastError );
			sock.Close();
			m_transmit = null;

			// The counter reaches 2 on the recursive call, so at most two attempts are made before
			// giving up.
			if (m_tryCount < 2) 
				return xmit(api);

			m_tryCount = 0;
			return 11;
		}
		else {
			m_tryCount = 0;
			return api.xmitResponse(tOut);
		}
	}

	public void close() {
		if (m_transmit != null) {
			asysSockClient sock = (asysSockClient)m_transmit;
			sock.Close();
			m_transmit = null;
		}
	}
	
}
