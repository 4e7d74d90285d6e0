package com.melrelix.apis;

import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysSockClient;

import java.util.Hashtable;

/**
 * Client connection to one server, or to a comma-separated list of servers with failover between
 * them on repeated transmit failures.
 */
public class asysConnectSimple extends asysConnectBase {
	protected String m_server        = "";
	protected int    m_port          = 2102;
	protected String m_client        = "client";
	protected int    m_tryCount      = 0;
	protected String m_servers[]     = null;
	protected int    m_srvrPos       = 0;
	protected Hashtable  m_badServers    = new java.util.Hashtable();		  

	public asysConnectSimple(String server, int port, String client) {
		m_port   = port;
		m_client = client;

		// A server string containing a comma is treated as a list; the first entry (trimmed)
		// becomes the current server and m_srvrPos moves past it.
		if (server.indexOf(",") > -1) {
			m_servers = server.split(",");
			synchronized (m_servers) {
				m_srvrPos = m_srvrPos % m_servers.length;
				m_server  = m_servers[m_srvrPos].trim();
				m_srvrPos++;
			}
		} 
		else 
			m_server = server; 
	}

	public boolean sameServer(String server, int port) {
		if (m_server.equalsIgnoreCase(server) && m_port == port)
			return true;
		return false;
 	}

	/**
	 * Each server gets two attempts (m_tryCount counts them) before it is marked bad and the next
	 * good server in the list is tried; returns 11 when every attempt fails.
	 */
	public synchronized int xmit(asysApiBase api) {
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server, m_port);

		asysSockClient sock = (asysSockClient)m_transmit;
		sock.setHostName(m_setOurHostname);	
		m_tryCount += 1;

		api.m_out.m_targetMach = m_server + ":" + Integer.toString(m_port);
		api.m_out.m_srcAgent  = m_client;
		api.m_out.m_srcMach   = sock.m_ourHost;

		asysTransact tOut    = sock.Transact(api.m_out);

		if (tOut == null) {
			setLastError( "asysConnectSimple::xmit --> " + sock.m_lastError );
			sock.Close();
			m_transmit = null;

			// The first failure reconnects and retries the same server once, because the socket
			// was just closed and cleared above.
			if (m_tryCount < 2)
				return xmit(api);

			if (m_servers != null) {
				// There are multiple servers to talk to, so if at first we don't 
				// succeed, try another.
				synchronized (m_badServers) {
					// Record the bad server name
					m_badServers.put(m_server + ":" + m_port, "");
				}
				// Look for the next good server
				for (int i=0; i<m_servers.length; i++) {
					// Servers are keyed as "name:port", the same form used when they were recorded
					// as bad.
					if (m_badServers.containsKey(m_servers[i].trim() + ":" + m_port))
						continue;
					// Found the next good server
					m_server   = m_servers[i].trim();
					// The counter is reset so that the newly chosen server also gets its own two
					// attempts.
					m_tryCount = 0;
					System.out.println("retry connect to " + m_server + ":" + m_port);
					return xmit(api);
				}
				// We've tried all of them.  Reset to the first server, clean out
				// bad servers list, and return with failure.
				m_server   = m_servers[0].trim();
				// Clearing the list lets the next call start again from the first server instead
				// of finding every server marked bad.
				m_badServers.clear();
			}

			m_tryCount = 0;
			return 11;
		}
		else if (m_servers != null) {
			// We succeeded, so if this server is recorded in the bad servers list, 
			// then take it out.
			synchronized (m_badServers) {
				// A server that answers again is removed from the bad list so that later failovers
				// can pick it.
				if (m_badServers.containsKey(m_server + ":" + m_port)) 
					m_badServers.remove(m_server + ":" + m_port);
			}
		}

		m_tryCount = 0;
		return api.xmitResponse(tOut);
	}

	public void close() {
		if (m_transmit != null) {
			asysSockClient sock = (asysSockClient)m_transmit;
			sock.Close();
			m_transmit = null;
		}
	}
	
}
