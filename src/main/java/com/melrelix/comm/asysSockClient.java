package com.melrelix.comm;

import com.melrelix.apis.asysSnooperListenerIF;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Client socket to one server: sends a transaction and reads its reply with asysSockBase's
 * framing. Connects on first use and again after Close.
 */
public class asysSockClient
{
	public String m_server = "";
	public int m_port = 0;
	public String m_ourHost = "";			// Host that I'm am running on
	public String m_lastError = "";			// Last error in processing
	private int m_timeout = 0;
	private boolean m_debug = false;
	private asysSockBase m_sock = null;

public asysSockClient(String server, int port)
{
	this(server, port, 0);
}

public asysSockClient(String server, int port, int timeoutSeconds)
{
	m_server = server;
	m_port = port;
	m_timeout = timeoutSeconds;
	try
	{
		// A failed lookup leaves the host name empty and records the error.
		m_ourHost = InetAddress.getLocalHost().getHostName().toUpperCase();
	}
	catch (Exception e)
	{
		m_lastError = e.getMessage();
	}
}

public void setHostName(String host)
{
	// A null or empty host is ignored, so the name looked up earlier stays.
	if (host != null && host.length() > 0)
		m_ourHost = host;
}

public synchronized void setDebug(boolean flg)
{
	m_debug = flg;
	if (m_sock != null)
		m_sock.setDebug(flg);
}

public synchronized void Close()
{
	if (m_sock != null)
		m_sock.Close();
	m_sock = null;
}

public asysTransact Transact(asysTransact t)
{
	return Transact(t, null, null, null);
}

// Sends t (fIn is the file stream of a type-3 send) and returns the reply, whose type-3 file goes
// to fOut when given; null on any failure, with m_lastError set.
public asysTransact Transact(asysTransact t, InputStream fIn, ByteArrayOutputStream fOut,
		asysSnooperListenerIF listener)
{
	asysSockBase sock;
	try
	{
		synchronized (this)
		{
			if (m_sock == null)
			{
				// The connect runs inside the lock, so concurrent callers wait for one attempt
				// instead of each opening a socket.
				Socket s = new Socket(m_server, m_port);
				s.setTcpNoDelay(true);
				m_sock = new asysSockBase(s, true, true, 0, m_timeout);
				m_sock.setDebug(m_debug);
				// asysSockBase reports a setup failure in m_lastError rather than by throwing;
				// m_sock is cleared so the next call connects again.
				if (m_sock.m_lastError.length() > 0)
				{
					m_lastError = m_sock.m_lastError;
					m_sock = null;
					return null;
				}
			}
			// The exchange runs outside the lock on this copy, so a Close from another thread only
			// clears m_sock and does not null it under us.
			sock = m_sock;
		}
	}
	catch (Exception e)
	{
		m_lastError = "Connect error--> " + e.getMessage();
		return null;
	}
	asysTransact ret = null;
	if (sock.send(t, fIn, listener))
		ret = sock.receive(fOut, listener);
	// Any failed send or receive closes the connection; the next Transact reconnects.
	if (ret == null)
	{
		m_lastError = sock.m_lastError;
		Close();
	}
	return ret;
}
}
