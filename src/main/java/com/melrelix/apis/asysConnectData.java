/*
 * Sends API transactions to an archive server over one reusable socket client and stamps each one
 * with the target, the source and the credentials held here. A failed send is retried once on a
 * fresh socket, then moved to the first standby server not yet marked bad. Some responses need
 * more work before the caller sees them: redirects are relayed to the named archive machine and
 * the outcome is reported to the home server with command 200, file-required puts upload a local
 * file to the source machine, and type 6 responses fan out retention updates. Sockets to other
 * machines are pooled in exSockets: getConnect marks one in use, done releases it, and a
 * background thread closes idle ones. When a timeout is set, a transTimeout thread closes the
 * connection if a transaction runs too long.
 */
package com.melrelix.apis;

import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmRedirect;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysSockClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
The asysConnectData Class has a high level of functionality. Namely, it will handle all packets and
present responses as well as handle failover to backup servers and keep connections to archive
servers open and ready for transfers.
<P>
<UL>
If the connection to the server has not been established, the connection is made to
Host:Port as set in the asysConnectData object.  If the connection has already been established,
it is reused.
</UL>
<UL>
Responses that redirect a read or write to another archive server are relayed to that server,
and the result is reported back to the original server.
</UL>
<UL>
If communication with the server fails, the transaction is retried once and then, if standby
servers are set up, sent to the next server that has not failed.
</UL>
 */

public class asysConnectData extends asysConnectSimple implements asysArchiveDirectIF
{
	/**
	user name
	 */
	private String m_user = "";
	/**
	password
	 */
	private String m_pswd = "";
	/**
	authorization code
	 */
	private String m_authCode = "";
	/**
	list of multiplexing sockets
	 */
	private exSockets m_exSocks = new exSockets();

	/** The number of seconds to wait for a transaction to complete.
	 */
	private int m_timeOut = 0;

	private String m_hostname = "";

	/**
	ctor takes the pipe specification
	 */
	public asysConnectData(String Server, int Port, String Client, String User, String Pswd)
	{
		// The base constructor receives the server, port and client name that xmit later reads as
		// m_server, m_port and m_client.
		super(Server, Port, Client);

		m_user = User;
		m_pswd = Pswd;
	}

	/**
	change password during session
	 */
	public void setNewPassword(String Pswd)
	{
		// Only the stored value changes; the next xmit stamps it onto the outgoing transaction.
		this.m_pswd = Pswd;
	}

	/**
	 * Same effect as setNewPassword: the value is used from the next xmit on.
	 */
	@Override
	public void setPswdCode(String Pswd) {
		this.m_pswd = Pswd;
	}

	/**
	get the user
	 */
	public String getUser()
	{
		return m_user;
	}

	/**
	set credentials to an authorization code
	 */
	@Override
	public void setAuthCode(String authCode)
	{
		this.m_authCode = authCode;
	}

	/**
	get the current authorization code used
	 */
	public String getAuthCode()
	{
		return this.m_authCode;
	}

	/**
	 * Copies this object's user, password and authorization code into the given connection,
	 * overwriting its values; the argument is written and this object is left unchanged.
	 */
	public void setCredentials(asysConnectData con)
	{
		con.m_user = this.m_user;
		con.m_pswd = this.m_pswd;		
		con.m_authCode = this.m_authCode;
	}

	/**
	xmit is the core function.  it does the communication housework for all api
	operations, and should be hidden from coders using and maintaining the api.

	@param   api     The API Object initialized to a given operation
	@return  int     The API response code, 0 usually being OK
	 */
	@Override
	public synchronized int xmit(asysApiBase api)
	{
		int i;
		transTimeout tt = null;

		// A timeout of zero or less creates no timer, so the transaction may wait as long as the
		// socket client allows.
		if (m_timeOut > 0)
			tt = new transTimeout();

		// check if transmit object is connected, if not setup
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server, m_port, m_timeOut);

		// Refers to the request itself; the type 6 branch below reads ARCHIVE and RETENTION from
		// its parameters.
		asysTransact oriTran = api.m_out;

		asysSockClient sock = (asysSockClient) m_transmit;
		if (m_debug)
			sock.setDebug(m_debug);
		// The host name set here is what sock.m_ourHost reports as the source machine a few lines
		// below.
		sock.setHostName(m_setOurHostname);

		// Counts attempts on the current server: the first failure (count 1) is retried, the
		// second (count 2) moves on to failover; every success, server switch or final failure
		// resets it to 0.
		m_tryCount++;

		// Target is "server:port", for example server "alpha" and port 4000 give "alpha:4000";
		// failover changes m_server but keeps the same port.
		api.m_out.m_targetMach = m_server + ":" + Integer.toString(m_port);
		api.m_out.m_srcAgent = m_client;
		api.m_out.m_srcMach = sock.m_ourHost;
		api.m_out.m_user = m_user;
		api.m_out.m_pswd = m_pswd;
		api.m_out.m_authCode = m_authCode;

		// A null result means the exchange failed; the socket's m_lastError holds the reason.
		asysTransact tOut = sock.Transact(api.m_out);

		if (tOut == null)
		{
			// Stopping the timer first matters: done() waits for a timeout handler that is still
			// closing, so m_timedOut is settled before it is read.
			if (tt != null)
				tt.done();
			if ((tt != null) && (tt.m_timedOut))
			{
				setLastError("asysConnectData::xmit --> timed out");
				sock.Close();
				m_transmit = null;
				// A timed-out transaction is neither retried nor failed over.
				return 11;

			}
			setLastError("asysConnectData::xmit 1 --> " + sock.m_lastError);
			sock.Close();
			// Dropping the socket makes the recursive call below build a new connection.
			m_transmit = null;

			//retry
			if (m_tryCount < 2)
				return xmit(api);

			// failover
			if (m_servers != null)
			{
				// The current server is marked bad before the search, so the loop below skips it.
				synchronized (m_badServers) {
					m_badServers.put(m_server + ":" + m_port , "");
				}
				// Picks the first listed server (trimmed) that is not marked bad, resets the
				// attempt count and sends again, so the new server also gets one retry.
				for (i=0; i < m_servers.length; i++)
				{
					if (!m_badServers.containsKey(m_servers[i].trim() + ":" + m_port))
					{
						m_server = m_servers[i].trim();
						m_tryCount = 0;
						System.out.println("retry connect to " + m_server + ":" + m_port);
						return xmit(api);
					}
				}
				// Every server is marked bad: start from the first one again with an empty bad
				// list on the next call, and report 11 for this one.
				m_server = m_servers[0].trim();
				m_badServers.clear();
			}

			m_tryCount = 0;
			return 11;
		}
		else
		{
			// A server that answers again is removed from the bad list.
			if (m_servers != null) {
				synchronized (m_badServers) {
					if (m_badServers.containsKey(m_server + ":" + m_port))
						m_badServers.remove(m_server + ":" + m_port);
				}
			}			
			m_tryCount = 0;
		}

		int i_ret = 0;

		// Type is tested first, so a type 1 or 2 response goes to handleRedirects even if its
		// subcommand is 1300.
		if ((tOut.m_type == 1) || (tOut.m_type == 2))
		{ 		//put redirect or get redirect
			i_ret = handleRedirects(tOut, sock, api);
		}
		else if ((tOut.m_parm != null ) && ( tOut.m_parm.m_subCmd == 1300) &&
				tOut.m_parm.getValue("FILEREQUIRED").equals("1"))
		{		//puthandle filebased clientsource
			i_ret = handleExtPutFile(tOut, sock, api);
		}
		else if (tOut.m_type == 6)
		{
			// The request must carry a hashtable as its parameters for a type 6 response, or this
			// cast fails.
			asysParmHashtable ph = (asysParmHashtable) oriTran.m_parm;
			String archiveId = ph.getValue("ARCHIVE");
			String retention = ph.getValue("RETENTION");
			i_ret = handleUpdRetention(tOut, archiveId, retention, api);
		}
		else
		{
			i_ret = api.xmitResponse(tOut);
		}

		// The timer is stopped only after the follow-up handlers return, so it also covers
		// redirect, upload and retention work.
		if (tt != null)
			tt.done();

		return i_ret;
	}

	/** Set the number of seconds to wait for an API transaction to complete.
	 *
	 *@param timeOut
	 */
	public void setTimeout(int timeOut)
	{
		// Also passed to socket clients that xmit and exSocket create after this call.
		m_timeOut = timeOut;
	}

	/** Close the connection and all cached multiplexing sockets.
	 */
	@Override
	public void close()
	{
		// Pooled sockets are closed after the base connection; closeAll also clears the flag that
		// keeps the idle-check thread running.
		super.close();
		m_exSocks.closeAll();


	}

	/**
	 * Builds a transaction addressed to server:port and agent, with this client's name and the
	 * given host as the source and flags set to 2; callers fill in the command and the data.
	 */
	public asysTransact makeTransact(String server, int port, String agent, String ourHost)
	{
		asysTransact ret = new asysTransact();
		ret.m_targetMach = server + ":" + Integer.toString(port);
		ret.m_targetAgent = agent;
		ret.m_srcAgent = m_client;
		ret.m_srcMach = ourHost;
		ret.m_flags = 2;
		return ret;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  handleRedirects manages redirected requests by forwarding the client
	//  request to another machine, and returning data back to the originator.
	//
	private int handleRedirects(asysTransact t, asysSockClient homeSock, asysApiBase api)
	{
		// exSock carries the relay; useHomeSock marks a wrapper around the home socket, which is
		// not part of the pool and so is not passed to m_exSocks.done.
		exSocket exSock = null;
		boolean useHomeSock = false;

		int doneCmd = 0;
		int ret = 0;
		asysTransact lastRes = null;
		boolean successFlg = true;
		asysParmBase data = null;
		// Collects rcode, reason and errmsg, and is sent to the home server in the command 200
		// transaction at the end whether or not the relay worked.
		asysParmHashtable finalResponse = new asysParmHashtable();
		String ourHost = homeSock.m_ourHost;

		// Taken from the redirect parameters and echoed back as the final response's id and
		// "transid".
		String srcEngine = "";
		int transId = 0;

		if ((t.m_descr != null) && (t.m_descr.equals("BATCHGET")))
		{		//BATCHGET case

			// The two bundles line up by index: redirect i says where file i lives.
			asysParmBundle rpb = (asysParmBundle) t.m_parm;
			asysParmBundle fpb = (asysParmBundle) t.m_data;

			// Groups files by agent, keeping the first redirect seen for each; agents A, B, A give
			// files {A:[f0,f2], B:[f1]} and archives {A:r0, B:r1}.
			Hashtable archives = new Hashtable();
			Hashtable files = new Hashtable();

			//create hashtables of files for each archive
			int i = 0;
			for (i = 0; i < rpb.count(); i++)
			{
				asysParmRedirect r = (asysParmRedirect) rpb.get(i);
				if (!files.containsKey(r.m_agent))
				{
					asysParmList fpl = new asysParmList();
					fpl.add((asysParmFile) fpb.get(i));
					files.put(r.m_agent, fpl);
					archives.put(r.m_agent, r);
				}
				else
				{
					asysParmList fpl = (asysParmList) files.get(r.m_agent);
					fpl.add((asysParmFile) fpb.get(i));
				}
			}

			//now flip through the hashtable
			Enumeration em = files.keys();
			// Hashtable enumeration order is unspecified, so archives may be contacted in any
			// order.
			while (em.hasMoreElements())
			{
				// each archive gets the socket of its own server: release the previous archive's one
				if (!useHomeSock && (exSock != null))
					m_exSocks.done(exSock);
				exSock = null;
				useHomeSock = false;
				String archiveId = (String) em.nextElement();
				asysParmRedirect r = (asysParmRedirect) archives.get(archiveId);
				data = (asysParmList) files.get(archiveId);
				String conInfo = r.m_mach + ":" + Integer.toString(r.m_port);

				srcEngine = r.m_srcEngine;
				transId = r.m_transId;

				// An archive info of "mach:port" overrides the redirect's machine and port and is
				// written into r; "hostX:4100" gives machine "hostX" and port 4100.
				if ((t.m_archiveInfo != null) && (!t.m_archiveInfo.equals("")))
				{
					// With no colon only an error is recorded; exSock stays null, so the send
					// below is skipped and the loop stops.
					int pos = t.m_archiveInfo.indexOf(":");
					if (pos < 0)
						copyRedirectError(finalResponse, null, "Invalid archive info.(\"" +
								t.m_archiveInfo + "\")");
					else
					{
						String t_mach = t.m_archiveInfo.substring(0, pos);
						String t_port = t.m_archiveInfo.substring(pos + 1, t.m_archiveInfo.length());
						r.m_mach = t_mach;
						r.m_port = Integer.parseInt(t_port);
						// A target that is the home server, or any standby server on the home
						// port, reuses the home socket, so the relay goes over the current home
						// connection.
						if (homeSock.m_server.equalsIgnoreCase(r.m_mach) &&
								(homeSock.m_port == r.m_port))
						{
							exSock = new exSocket();
							exSock.m_sock = homeSock;
							exSock.m_server = homeSock.m_server;
							exSock.m_port = homeSock.m_port;
							useHomeSock = true;
						}
						else
						{
							if (m_servers != null)
							{
								for (i = 0; i < m_servers.length; i++)
								{
									if (m_servers[i].equalsIgnoreCase(r.m_mach) &&
											(m_port == r.m_port))
									{
										exSock = new exSocket();
										exSock.m_sock = homeSock;
										exSock.m_server = homeSock.m_server;
										exSock.m_port = homeSock.m_port;
										useHomeSock = true;
										break;
									}
								}
							}

							// Any other machine gets a pooled socket, which is marked in use until
							// m_exSocks.done.
							if (exSock == null)
								exSock = m_exSocks.getConnect(r.m_mach, r.m_port);
						}
					}
				}
				else
				{
					if (homeSock.m_server.equalsIgnoreCase(r.m_mach) &&
							(homeSock.m_port == r.m_port))
					{
						exSock = new exSocket();
						exSock.m_sock = homeSock;
						exSock.m_server = homeSock.m_server;
						exSock.m_port = homeSock.m_port;
						useHomeSock = true;
					}
					else
					{
						if (m_servers != null)
						{
							for (i = 0; i < m_servers.length; i++)
							{
								if (m_servers[i].equalsIgnoreCase(r.m_mach) &&
										(m_port == r.m_port))
								{
									exSock = new exSocket();
									exSock.m_sock = homeSock;
									exSock.m_server = homeSock.m_server;
									exSock.m_port = homeSock.m_port;
									useHomeSock = true;
									break;
								}
							}
						}

						if (exSock == null)
							exSock = m_exSocks.getConnect(r.m_mach, r.m_port);
					}
				}

				// Batch groups are relayed with command 102 and reported with subcommand 1304.
				int redirCmd;

				redirCmd = 102;
				doneCmd = 1304;

				asysTransact tput = makeTransact(r.m_mach, r.m_port, r.m_agent, ourHost);
				tput.m_cmd = redirCmd;
				tput.m_data = data;
				// copy the transaction id from the first contact
				tput.transactionId = t.transactionId;

				// Every group writes into the same api.m_fileOut stream and listener.
				if (exSock != null)
					lastRes = exSock.xmit(tput, null, api.m_fileOut,
							api.m_listenerOut);
				else
				{
					copyRedirectError(finalResponse, null, conInfo);
					successFlg = false;
					break;
				}

				// The first failed group stops the loop, and its error stays in finalResponse.
				if ((lastRes == null) || (lastRes.m_rCode != asysTransact.RCODE_OK))
				{
					copyRedirectError(finalResponse, lastRes, exSock.m_lastError);
					successFlg = false;
					break;
				}
			}

			// Reached with successFlg true only when every group was relayed.
			if (successFlg)
				finalResponse.setValue("rcode", "0");

		}
		else
		{		// regular case
			asysParmRedirect r = (asysParmRedirect) t.m_parm;
			data = t.m_data;
			String conInfo = r.m_mach + ":" + Integer.toString(r.m_port);

			srcEngine = r.m_srcEngine;
			transId = r.m_transId;

			// Unlike the batch case, an archive info override here opens a pooled socket without
			// checking the home server.
			if ((t.m_archiveInfo != null) && (!t.m_archiveInfo.equals("")))
			{
				int pos = t.m_archiveInfo.indexOf(":");
				if (pos < 0)
					copyRedirectError(finalResponse, null, "Invalid archive info.(\"" +
							t.m_archiveInfo + "\")");
				else
				{
					String t_mach = t.m_archiveInfo.substring(0, pos);
					String t_port = t.m_archiveInfo.substring(pos + 1, t.m_archiveInfo.length());
					r.m_mach = t_mach;
					r.m_port = Integer.parseInt(t_port);

					exSock = m_exSocks.getConnect(r.m_mach, r.m_port);
				}
			}
			else
			{
				if (homeSock.m_server.equalsIgnoreCase(r.m_mach) &&
						(homeSock.m_port == r.m_port))
				{
					exSock = new exSocket();
					exSock.m_sock = homeSock;
					exSock.m_server = homeSock.m_server;
					exSock.m_port = homeSock.m_port;
					useHomeSock = true;
				}
				else
				{
					if (m_servers != null)
					{
						int i = 0;
						for (i = 0; i < m_servers.length; i++)
						{
							if (m_servers[i].equalsIgnoreCase(r.m_mach) &&
									(m_port == r.m_port))
							{
								exSock = new exSocket();
								exSock.m_sock = homeSock;
								exSock.m_server = homeSock.m_server;
								exSock.m_port = homeSock.m_port;
								useHomeSock = true;
								break;
							}
						}
					}

					if (exSock == null)
						exSock = m_exSocks.getConnect(r.m_mach, r.m_port);
				}
			}

			// A put takes two exchanges: the first sends the data and gets back file descriptors,
			// and the second sends those descriptors with the file content.
			if (r.m_type == asysParmRedirect.REDIR_TYPE_PUT)
			{

				int redirCmd;
				int datType;
				boolean isList;

				// Response type 1 is a single file (command 103, data type 3, done 1301); any
				// other is a list (104, 4, 1302).
				if (t.m_type == 1)
				{
					redirCmd = 103;
					datType = 3;
					doneCmd = 1301;
					isList = false;
				}
				else
				{
					redirCmd = 104;
					datType = 4;
					doneCmd = 1302;
					isList = true;
				}

				asysTransact tput = makeTransact(r.m_mach, r.m_port, r.m_agent, ourHost);
				tput.m_cmd = redirCmd;
				tput.m_data = data;
				// copy the transaction id from the first contact
				tput.transactionId = t.transactionId;

				asysTransact res = null;
				int res_flag = -1;
				// Without a socket, res stays null and the upload below is skipped.
				if (exSock != null)
				{
					res = exSock.xmit(tput, null, null);
					if ((res != null) && (res.m_rCode == asysTransact.RCODE_OK))
						res_flag = 0;
					else
						copyRedirectError(finalResponse, res, exSock.m_lastError);
				}

				if ((res != null) && (res_flag == 0))
				{

					StringBuffer err = new StringBuffer();
					boolean fOk = true;

					// A caller-supplied stream takes priority over opening the descriptors' source
					// files.
					if (api.m_fileIn != null)
					{
						// if supplied stream has size data, set it (a list brings the stream's one file)
						asysParmFile pf = (asysParmFile) (isList ? ((asysParmList) res.m_data).get(0) : res.m_data);
						try
						{
							// If the channel reports a size of zero, the size sent by the server
							// is kept.
							if (api.m_fileIn instanceof FileInputStream)
							{
								FileInputStream fis = (FileInputStream) api.m_fileIn;
								// if supplied stream has some size data, copy it
								if (fis.getChannel().size() > 0)
									pf.m_size = fis.getChannel().size();
							}
							else
							{
								// available() is only an estimate: read the stream to learn its size
								api.m_fileIn = readWhole(api.m_fileIn);
								pf.m_size = api.m_fileIn.available();
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						// a list's file is sent from its own stream
						if (isList)
							pf.setStream(api.m_fileIn);
						fOk = true;
					}
					else
					{
						// Opens each descriptor's source file and attaches its stream; failure
						// messages are appended to err.
						fOk = openFiles(res.m_data, isList, err);
					}

					if (!fOk)
					{
						finalResponse.setValue("rcode", Integer.toString(asysTransact.RCODE_ERROR));
						finalResponse.setValue("reason", "101");
						finalResponse.setValue("errmsg",
								"Client file opened error (" + err.toString() + ")");
					}
					else
					{
						// The second transaction carries the server's own descriptors and
						// description, so the server can match the content to the first exchange.
						asysTransact tput2 = makeTransact(r.m_mach, r.m_port, r.m_agent, ourHost);
						tput2.m_cmd = redirCmd;
						tput2.m_data = res.m_data;
						tput2.m_type = datType;
						tput2.m_descr = res.m_descr;
						// copy the transaction id from the first contact
						tput2.transactionId = t.transactionId;

						// api.m_fileIn is null when openFiles was used; the descriptors then carry
						// their own streams.
						lastRes = exSock.xmit(tput2, api.m_fileIn, null, api.m_listenerOut);
						if ((lastRes != null) && (lastRes.m_rCode == asysTransact.RCODE_OK))
						{
							// The archive's reply data replaces the original data and is forwarded
							// to the home server in the done transaction.
							data = lastRes.m_data;
							finalResponse.setValue("rcode", "0");
						}
						else
						{
							copyRedirectError(finalResponse, lastRes, exSock.m_lastError);
						}
					}
				}
			}
			else if (r.m_type == asysParmRedirect.REDIR_TYPE_GET)
			{  // redirect file

				int redirCmd;

				// Response type 1 maps to command 101 with done 1303; any other to 102 with 1304.
				if (t.m_type == 1)
				{
					redirCmd = 101;
					doneCmd = 1303;
				}
				else
				{
					redirCmd = 102;
					doneCmd = 1304;
				}

				asysTransact tput = makeTransact(r.m_mach, r.m_port, r.m_agent, ourHost);
				tput.m_cmd = redirCmd;
				tput.m_data = data;
				// copy the transaction id from the first contact
				tput.transactionId = t.transactionId;

				// The fetched content goes to api.m_fileOut and progress to api.m_listenerOut.
				if (exSock != null)
				{
					lastRes = exSock.xmit(tput, null, api.m_fileOut,
							api.m_listenerOut);
					if ((lastRes != null) && (lastRes.m_rCode == asysTransact.RCODE_OK))
					{
						finalResponse.setValue("rcode", "0");
					}
					else
					{
						copyRedirectError(finalResponse, lastRes, exSock.m_lastError);
					}
				}
				else
				{
					copyRedirectError(finalResponse, null, conInfo);
				}

			}
			else if (r.m_type == asysParmRedirect.REDIR_TYPE_COPY)
			{

				int redirCmd;

				// Both response types use command 108 and done 1319.
				if (t.m_type == 1)
				{
					redirCmd = 108;
					doneCmd = 1319;
				}
				else
				{
					redirCmd = 108;
					doneCmd = 1319;
				}

				asysTransact tput = makeTransact(r.m_mach, r.m_port, r.m_agent, ourHost);
				tput.m_cmd = redirCmd;
				tput.transactionId = t.transactionId;    // reuse transaction id in return

				// The copy request is rebuilt from the redirect's data hashtable into a parameters
				// table and a one-file list.
				asysParmHashtable od = (asysParmHashtable) data;
				asysParmHashtable p = new asysParmHashtable();
				p.setValue("archiveid", od.getValue("archiveid"));
				p.setValue("addr", od.getValue("addr"));

				asysParmList l = new asysParmList();
				asysParmFile fout = new asysParmFile();
				fout.m_key = od.getValue("key");
				fout.m_uniqueId = od.getValue("uniqueId");
				// A non-numeric size value throws NumberFormatException out of this method.
				fout.m_size = Long.parseLong(od.getValue("size"));
				fout.m_targetVol = od.getValue("volume");
				fout.m_filters = od.getValue("filters");
				fout.m_filterParms = od.getValue("filterParms");

				l.add(fout);
				tput.m_parm = p;
				tput.m_data = l;

				asysTransact res = exSock.xmit(tput, null, null);
				if ((res != null) && (res.m_rCode == asysTransact.RCODE_OK))
				{
					data = res.m_data;
					finalResponse.setValue("rcode", "0");
				}
				else
				{
					copyRedirectError(finalResponse, res, exSock.m_lastError);
				}
			}
		}//end regular case

		// Reports the outcome to the home server with command 200, addressed to the agent that
		// sent the redirect.
		asysTransact done = makeTransact(homeSock.m_server, homeSock.m_port, t.m_srcAgent, ourHost);
		done.m_cmd = 200;
		finalResponse.m_id = srcEngine;
		finalResponse.m_subCmd = doneCmd;
		finalResponse.setValue("transid", Integer.toString(transId));

		done.m_parm = finalResponse;
		done.m_data = data;
		// Credentials come from the redirect response t, not from this object.
		done.m_user = t.m_user;
		done.m_pswd = t.m_pswd;
		done.m_authCode = t.m_authCode;
		if (lastRes != null)
			done.m_descr = lastRes.m_descr;

		// if we get here, then add the transaction id
		done.transactionId = t.transactionId;

		// The home server's answer to the report can be another redirect, which is handled by a
		// recursive call.
		asysTransact tOut = homeSock.Transact(done);


		// The pooled socket is held until the report is sent and then released.
		if (!useHomeSock && (exSock != null))
			m_exSocks.done(exSock);

		if (tOut == null)
		{
			setLastError("asysConnectData::xmit 2 --> " + homeSock.m_lastError);
			ret = 11;
		}
		else
		{
			// The archive info is carried over so a chained redirect uses the same override.
			if ((tOut.m_type == 1) || (tOut.m_type == 2))
			{ 		//put redirect or get redirect, set archive info for send again
				tOut.m_archiveInfo = t.m_archiveInfo;
				ret = handleRedirects(tOut, homeSock, api);
			}
			else
			{
				ret = api.xmitResponse(tOut);
			}
		}

		return ret;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Handles the client sending file refers.
	//
	private int handleExtPutFile(asysTransact t, asysSockClient homeSock, asysApiBase api)
	{
		// Default port when m_srcMach has no colon or its port does not parse: "hostA:3000" gives
		// hostA and 3000, "hostA" gives hostA and 2102.
		int nPort = 2102;
		String szMach = t.m_srcMach;
		int pos = t.m_srcMach.indexOf(":");
		if (pos >= 0)
		{
			szMach = t.m_srcMach.substring(0,pos);
			try
			{
				nPort = Integer.parseInt(t.m_srcMach.substring(pos+1));
			}
			catch (Exception e)
			{
			}
		}
		exSocket exSock  = m_exSocks.getConnect(szMach, nPort);

		// The reply reverses the response's addressing: its source becomes the target and its
		// target the source.
		asysTransact tput = new asysTransact();
		tput.m_targetMach = t.m_srcMach;
		tput.m_targetAgent = t.m_srcAgent;
		tput.m_srcAgent = t.m_targetAgent;
		tput.m_srcMach = t.m_targetMach;
		tput.m_flags = 2;
		tput.m_cmd = 200;
		tput.m_parm = t.m_parm;
		tput.m_data = t.m_data;

		try
		{
			// The data must be a file descriptor whose m_srcFile exists; a cast failure or an
			// unreadable file ends in the reason 101 error below.
			asysParmFile pf = (asysParmFile) tput.m_data;
			File f = new File(pf.m_srcFile);
			FileInputStream fs = new FileInputStream(f);

			pf.setStream(fs);
			pf.m_size = f.length();
			tput.m_type = 3;
			tput.m_user = t.m_user;
			tput.m_pswd = t.m_pswd;
			tput.m_authCode = t.m_authCode;
			tput.transactionId = t.transactionId;

			asysTransact res = exSock.xmit(tput, null, null);
			if ((res != null) && (res.m_rCode == asysTransact.RCODE_OK))
			{
				// On success the archive's parameters replace those in t, which is then handed to
				// the caller as the response.
				t.m_parm = res.m_parm;
			}
			else if (res != null)
			{
				t.m_rCode = res.m_rCode;
				t.m_errMsg = res.m_errMsg;
			}
			else
			{
				t.m_rCode = asysTransact.RCODE_ERROR;
				t.m_reason1 = 100;
				t.m_errMsg = "Couldn't communicate with archive server (" + exSock.m_lastError + ")";
			}
		}
		catch(Exception e)
		{
			t.m_rCode = asysTransact.RCODE_ERROR;
			t.m_reason1 = 101;
			t.m_errMsg = "Client file opened error ("+e.getMessage()+")";
		}

		// The pooled socket is released on every path, including errors.
		m_exSocks.done(exSock);
		return api.xmitResponse(t);
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Handles the client retention update.
	//
	private int handleUpdRetention(asysTransact t, String archiveId, String retention, asysApiBase api)
	{
		exSocket exSock = null;
		asysParmHashtable ph = (asysParmHashtable) t.m_parm;
		asysParmHashtable ph_locs = (asysParmHashtable) t.m_data;
		// Without parameters or location data there is nothing to update, and the response passes
		// through unchanged.
		if ((ph == null) || (ph_locs == null)) // nothing to do
			return api.xmitResponse(t);

		// Index-aligned comma lists: archive i lives on server i given as "host:port", for example
		// "A1,A2" with "h1:4000,h2:4001".
		String archives = ph.getValue("archives");
		String servers = ph.getValue("servers");
		String[] arcInfos = archives.split(",");
		String[] serverInfos = servers.split(",");

		ph_locs.setValue("archives", archives);
		StringBuffer returnVal = new StringBuffer();

		// check archiveId
		// If archiveId is empty or null, return error
		if ((archiveId == null) || (archiveId.length() < 1))
		{
			t.m_rCode = asysTransact.RCODE_ERROR;
			t.m_reason1 = 404;
			t.m_errMsg = "Invalid archiveId.(" + archiveId + ")";
			return api.xmitResponse(t);
		}

		// check retention value
		// If retention value is less than -1, or not a string of number, 
		// return error
		try
		{
			// Retention must parse as an int of at least -1; null or non-numeric text lands in the
			// catch below.
			int tempRet = Integer.parseInt(retention);
			if (tempRet < -1)
			{
				t.m_rCode = asysTransact.RCODE_ERROR;
				t.m_reason1 = 404;
				t.m_errMsg = "Invalid retention value.(" + retention + ")";
				return api.xmitResponse(t);
			}
		}
		catch(Exception e)
		{
			t.m_rCode = asysTransact.RCODE_ERROR;
			t.m_reason1 = 404;
			t.m_errMsg = e.getClass().toString()+":"+e.getMessage();
			return api.xmitResponse(t);
		}

		boolean sendToAll = false;
		// "*" sends the update to every listed archive.
		if (archiveId.equals("*"))
			sendToAll = true;

		for (int i=0; i < arcInfos.length; i++)
		{
			// Archive ids are compared without regard to case.
			if (sendToAll || arcInfos[i].toUpperCase().equals(archiveId.toUpperCase()) )
			{
				// Each matching archive gets command 116, with the retention value as the
				// description.
				asysTransact tput = new asysTransact();
				tput.m_targetMach = serverInfos[i];
				tput.m_targetAgent = arcInfos[i];
				tput.m_srcAgent = t.m_targetAgent;
				tput.m_srcMach = t.m_targetMach;
				tput.m_flags = 2;
				tput.m_cmd = 116;
				tput.m_descr = retention;
				tput.transactionId = t.transactionId;

				try
				{
					asysParmFile pf = new asysParmFile();
					// The file key is the location stored in the data table under that archive's
					// name.
					String fileLoc = ph_locs.getValue(arcInfos[i]);
					pf.m_key = fileLoc;
					tput.m_data = pf;

					String[] conInfos = serverInfos[i].split(":");
					exSock  = m_exSocks.getConnect(conInfos[0], Integer.parseInt(conInfos[1]));

					asysTransact res = exSock.xmit(tput, null, null);
					if ((res != null) && (res.m_rCode == asysTransact.RCODE_OK))
					{
						// Results are joined with "##": the reply's description, or "DONE" when it
						// is empty, for a match, and "NOT" for a skipped archive; archives
						// "A1,A2,A3" with id "A2" give "NOT##DONE##NOT".
						if (res.m_descr == null || res.m_descr.length() < 1)
							returnVal.append("DONE");
						else
							returnVal.append(res.m_descr);
						if (i < arcInfos.length - 1)
							returnVal.append("##");
					}
					else
					{
						if (res != null)
						{
							t.m_rCode = asysTransact.RCODE_ERROR;
							t.m_reason1 = res.m_rCode;
							t.m_errMsg = res.m_errMsg;
						}
						else
						{
							t.m_rCode = asysTransact.RCODE_ERROR;
							t.m_reason1 = 100;
							t.m_errMsg = "Couldn't communicate with archive server (" + exSock.m_lastError + ")";
						}
						// The socket is released here because the break skips the release below;
						// the result string keeps only what was built before the failure.
						m_exSocks.done(exSock);
						break;
					}
				}
				catch(Exception e)
				{
					// An exception records an error but the loop goes on to the next archive.
					t.m_rCode = asysTransact.RCODE_ERROR;
					t.m_reason1 = 101;
					t.m_errMsg = "Client file opened error ("+e.getMessage()+")";
				}

				if (exSock != null)
					m_exSocks.done(exSock);
				exSock = null;
			}
			else
			{
				returnVal.append("NOT");
				if (i < arcInfos.length - 1)
					returnVal.append("##");
			}
		}

		// The joined results are set as "newlocs" on the location table, which becomes the data of
		// api.m_out.
		ph_locs.setValue("newlocs", returnVal.toString());
		api.m_out.m_data = ph_locs;

		return api.xmitResponse(t);
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Copies a redirect failure into the final response.
	//
	private void copyRedirectError(asysParmHashtable ht, asysTransact t, String commErr)
	{
		// No reply means the archive could not be reached: reason 100 with the communication error
		// text.
		if (t == null)
		{
			ht.setValue("rcode", Integer.toString(asysTransact.RCODE_ERROR));
			ht.setValue("reason", "100");
			ht.setValue("errmsg",
					"Couldn't communicate with archive server (" + commErr + ")");
		}
		else
		{
			// Otherwise the archive's own code, reason and message are passed on.
			ht.setValue("rcode", Integer.toString(t.m_rCode));
			ht.setValue("reason", Integer.toString(t.m_reason1));
			ht.setValue("errmsg", t.m_errMsg);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Opens the source files and sets their streams and sizes.
	//
	private boolean openFiles(asysParmBase fileRef, boolean list, StringBuffer err)
	{
		// In list mode every file is tried; ret turns false if any one fails, and all messages go
		// into err.
		boolean ret = true;
		if (list)
		{
			asysParmList l = (asysParmList) fileRef;
			for (int i = 0; i < l.count(); i++)
			{
				asysParmFile pf = (asysParmFile) l.get(i);
				try
				{
					boolean bDirect = false;
					final String DIRECT = "DIRECT:";
					String srcFile = pf.m_srcFile;
					// A "DIRECT:" source has its first seven characters cut off and gets no
					// stream, only a size; "DIRECT:/data/x" becomes "/data/x".
					if (srcFile.indexOf(DIRECT) >= 0)
					{
						srcFile = srcFile.substring(DIRECT.length());
						bDirect = true;
					}
					File f = new File(srcFile);
					if (!bDirect)
					{
						FileInputStream fs = new FileInputStream(f);
						pf.setStream(fs);
					}
					// File.length() gives 0 for a missing file, so a DIRECT entry that does not
					// exist still passes.
					pf.m_size = f.length();
				}
				catch (Exception e)
				{
					err.append(e.getMessage());
					ret = false;
				}
			}
			return ret;
		}
		else
		{
			try
			{
				asysParmFile pf = (asysParmFile) fileRef;

				boolean bDirect = false;
				final String DIRECT = "DIRECT:";
				String srcFile = pf.m_srcFile;
				if (srcFile.indexOf(DIRECT) >= 0)
				{
					srcFile = srcFile.substring(DIRECT.length());
					bDirect = true;
				}
				File f = new File(srcFile);
				if (!bDirect)
				{
					FileInputStream fs = new FileInputStream(f);
					pf.setStream(fs);
				}
				pf.m_size = f.length();
			}
			catch (Exception e)
			{
				err.append(e.getMessage());
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Fetches one file straight from an archive with command 101, using the home socket when the
	 * machine matches it and a pooled socket otherwise; returns 0 on success, RCODE_ERROR when no
	 * reply came, or the reply's code, with the error text set on api.
	 */
	public int getArchiveDirect(asysApiBase api, String mach, int port, String archive,
			String locFile, long fsize, String fkey, String filter, String filterParms)
	{
		exSocket exSock = null;
		boolean useHomeSock = false;

		int ret = 0;

		// check if transmit object is connected, if not setup
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server, m_port, m_timeOut);

		asysSockClient homeSock = (asysSockClient) m_transmit;
		String ourHost = homeSock.m_ourHost;

		if (homeSock.m_server.equalsIgnoreCase(mach) &&
				(homeSock.m_port == port))
		{
			exSock = new exSocket();
			exSock.m_sock = homeSock;
			exSock.m_server = homeSock.m_server;
			exSock.m_port = homeSock.m_port;
			useHomeSock = true;
		}
		else
		{
			if (m_servers != null)
			{
				int i = 0;
				for (i = 0; i < m_servers.length; i++)
				{
					if (m_servers[i].equalsIgnoreCase(mach) &&
							(m_port == port))
					{
						exSock = new exSocket();
						exSock.m_sock = homeSock;
						exSock.m_server = homeSock.m_server;
						exSock.m_port = homeSock.m_port;
						useHomeSock = true;
						break;
					}
				}
			}

			// Any other machine gets a pooled socket, which is released at the end.
			if (exSock == null)
				exSock = m_exSocks.getConnect(mach, port);
		}

		asysTransact tget = makeTransact(mach, port, archive, ourHost);
		tget.m_cmd = 101;
		asysParmFile pf = new asysParmFile();
		pf.m_localFile = locFile;
		pf.m_size = fsize;
		pf.m_key = fkey;
		pf.m_filters = filter;
		pf.m_filterParms = filterParms;
		tget.m_data = pf;

		// No output stream is passed; the descriptor names the local file in m_localFile.
		asysTransact res = exSock.xmit(tget, null, null,
				api.m_listenerOut);
		if (res == null)
		{
			api.setLastError("asysConnectData::xmit 3 --> " + exSock.m_lastError);
			ret = asysTransact.RCODE_ERROR;
		}
		else
		{
			if (res.m_rCode != asysTransact.RCODE_OK)
			{
				api.setLastError("asysConnectData::archive -- > " + res.m_errMsg);
				ret = res.m_rCode;
			}
		}

		if (!useHomeSock)
			m_exSocks.done(exSock);

		return ret;
	}


	/**
	 * Same as the overload above, but also sends the element id as the descriptor's m_uniqueId.
	 */
	public int getArchiveDirect(asysApiBase api, String mach, int port, String archive,
			String locFile, long fsize, String fkey, String filter, String filterParms, String elementId)
	{
		exSocket exSock = null;
		boolean useHomeSock = false;
		int ret = 0;

		// check if transmit object is connected, if not setup
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server, m_port, m_timeOut);

		asysSockClient homeSock = (asysSockClient) m_transmit;
		String ourHost = homeSock.m_ourHost;

		if (homeSock.m_server.equalsIgnoreCase(mach) &&
				(homeSock.m_port == port))
		{
			exSock = new exSocket();
			exSock.m_sock = homeSock;
			exSock.m_server = homeSock.m_server;
			exSock.m_port = homeSock.m_port;
			useHomeSock = true;
		}
		else
		{
			if (m_servers != null)
			{
				int i = 0;
				for (i = 0; i < m_servers.length; i++)
				{
					if (m_servers[i].equalsIgnoreCase(mach) &&
							(m_port == port))
					{
						exSock = new exSocket();
						exSock.m_sock = homeSock;
						exSock.m_server = homeSock.m_server;
						exSock.m_port = homeSock.m_port;
						useHomeSock = true;
						break;
					}
				}
			}

			if (exSock == null)
				exSock = m_exSocks.getConnect(mach, port);
		}

		asysTransact tget = makeTransact(mach, port, archive, ourHost);
		tget.m_cmd = 101;
		asysParmFile pf = new asysParmFile();
		pf.m_localFile = locFile;
		pf.m_size = fsize;
		pf.m_key = fkey;
		pf.m_filters = filter;
		pf.m_filterParms = filterParms;
		pf.m_uniqueId = elementId;
		tget.m_data = pf;

		asysTransact res = exSock.xmit(tget, null, null,api.m_listenerOut);
		if (res == null)
		{
			api.setLastError("asysConnectData::xmit 3 --> " + exSock.m_lastError);
			ret = asysTransact.RCODE_ERROR;
		}
		else
		{
			if (res.m_rCode != asysTransact.RCODE_OK)
			{
				api.setLastError("asysConnectData::archive -- > " + res.m_errMsg);
				ret = res.m_rCode;
			}
		}

		if (!useHomeSock)
			m_exSocks.done(exSock);

		return ret;
	}

	/**
	 * Sends a control request (command 117) for the file key and copies every entry of the reply's
	 * parameter table into ht, plus "filekey" when the archive returns a different key.
	 */
	public int controlArchiveDirect(asysApiBase api, String mach, int port, String archive, String fkey,
			String filter, String filterParms, Hashtable ht)
	{
		exSocket exSock = null;
		boolean useHomeSock = false;
		int ret = 0;

		// check if transmit object is connected, if not setup
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server, m_port);

		// A home socket created here, unlike in xmit, gets no timeout argument.
		asysSockClient homeSock = (asysSockClient) m_transmit;
		String ourHost = homeSock.m_ourHost;

		if (homeSock.m_server.equalsIgnoreCase(mach) &&
				(homeSock.m_port == port))
		{
			exSock = new exSocket();
			exSock.m_sock = homeSock;
			exSock.m_server = homeSock.m_server;
			exSock.m_port = homeSock.m_port;
			useHomeSock = true;
		}
		else
		{
			if (m_servers != null)
			{
				int i = 0;
				for (i = 0; i < m_servers.length; i++)
				{
					if (m_servers[i].equalsIgnoreCase(mach) &&
							(m_port == port))
					{
						exSock = new exSocket();
						exSock.m_sock = homeSock;
						exSock.m_server = homeSock.m_server;
						exSock.m_port = homeSock.m_port;
						useHomeSock = true;
						break;
					}
				}
			}

			if (exSock == null)
				exSock = m_exSocks.getConnect(mach, port);
		}

		asysTransact tget = makeTransact(mach, port, archive, ourHost);
		tget.m_cmd = 117;

		// Pack asysParmHashtable
		asysParmHashtable p = new asysParmHashtable();

		// Pack asysParmFile
		asysParmFile pf = new asysParmFile();
		pf.m_key = fkey;
		pf.m_filters = filter;
		pf.m_filterParms = filterParms;

		tget.m_parm = p;
		tget.m_data = pf;

		// The parameter table sent is empty; only the file descriptor carries values.
		asysTransact res = exSock.xmit(tget, null, null);
		if (res == null)
		{
			api.setLastError("asysConnectData::xmit --> " + exSock.m_lastError);
			ret = asysTransact.RCODE_ERROR;
		}
		else
		{
			if (res.m_rCode != asysTransact.RCODE_OK)
			{
				api.setLastError("asysConnectData::archive --> " + res.m_errMsg);
				ret = res.m_rCode;
			}
		}

		if (!useHomeSock)
			m_exSocks.done(exSock);

		// Without a reply ht is left unchanged.
		if (res == null)
			return ret;

		// Get result from control archive
		p = (asysParmHashtable) res.m_parm;
		// The reply's parameters must be a hashtable; its entries overwrite same-named keys in ht.
		Hashtable hret = p.m_table;
		Enumeration e = hret.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			ht.put(key, hret.get(key));
		}

		// Get asysParmFile from the result
		asysParmFile npf = (asysParmFile) res.m_data;
		// "filekey" is added only when the returned key differs from the one sent.
		if ((npf != null) && (! npf.m_key.equals(fkey)))
			ht.put("filekey", npf.m_key);

		return ret;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  exSockets -  class to hold the multiplexing sockets for conncetData.
	//
	public class exSockets implements Runnable
	{
		/**
		 * Keys are the upper-cased server plus ":" and the port, so names differing only in case
		 * share one entry.
		 */
		private Hashtable m_socks = new Hashtable();
		/**
		 * Read by the checker thread's loop without the lock and written by the synchronized
		 * methods.
		 */
		private volatile boolean m_threadRunning = false;

		/**
		 * Returns the entry for server and port, creating it if missing, marked in use with its
		 * idle count reset; the connection itself is opened lazily by exSocket.xmit.
		 */
		public synchronized exSocket getConnect(String server, int port)
		{
			String key = server.toUpperCase() + ":" + Integer.toString(port);
			exSocket exSock = (exSocket) m_socks.get(key);

			if (exSock == null)
			{
				exSock = new exSocket();
				exSock.m_server = server;
				exSock.m_port = port;
				exSock.m_inUse = true;
				exSock.m_lastUse = 0;
				m_socks.put(key, exSock);

				// The checker thread is started when an entry is added and no thread is flagged as
				// running.
				if (!m_threadRunning)
				{
					m_threadRunning = true;
					Thread t = new Thread(this);
					t.start();
				}

				return exSock;
			}

			exSock.m_inUse = true;
			exSock.m_lastUse = 0;
			return exSock;
		}

		/**
		 * Marks the entry free; an entry whose socket is null is dropped from the table, and an
		 * empty table stops the checker thread.
		 */
		public synchronized void done(exSocket exSock)
		{
			exSock.m_inUse = false;

			if (exSock.m_sock == null)
			{
				String key = exSock.m_server.toUpperCase() + ":" + Integer.toString(exSock.m_port);
				m_socks.remove(key);

				if (m_socks.size() < 1)
					m_threadRunning = false;
			}
		}

		/**
		 * Closes every pooled socket but keeps the entries, so a later xmit on one reconnects it.
		 */
		public synchronized void closeAll()
		{
			for (Enumeration e = m_socks.elements(); e.hasMoreElements();)
			{
				exSocket exSock = (exSocket) e.nextElement();
				exSock.close();
				m_threadRunning = false;
			}
		}

		/**
		 * Adds one to the idle count of each free socket it visits and closes and removes the
		 * first one past 4; it returns 1 after a removal so the caller calls again, since the
		 * enumeration is not continued after the table changes.
		 */
		public synchronized int checkTimeouts()
		{
			for (Enumeration e = m_socks.keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				exSocket exSock = (exSocket) m_socks.get(key);

				if (!exSock.m_inUse)
				{
					exSock.m_lastUse++;
					if (exSock.m_lastUse > 4)
					{
						exSock.close();
						m_socks.remove(key);

						// Removing the last entry stops the checker thread.
						if (m_socks.size() == 0)
						{
							m_threadRunning = false;
							return 0;
						}

						return 1;
					}
				}
			}

			return 0;
		}

		@Override
		public void run()
		{
			int ticks = 0;

			while (m_threadRunning)
			{
				try
				{
					// Wakes every 2 seconds; ticks reaches 60 after 30 wakes, so idle checks run
					// about once a minute.
					Thread.sleep(2000);

					ticks = ticks + 2;

					if (ticks == 60)      //about once a minute
					{
						// Repeats until a call removes nothing, and each repeat adds to the idle
						// counts again.
						while (checkTimeouts() > 0)
							;
						ticks = 0;
					}
				}
				catch (Exception e)
				{}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  exSocket -  extended socket class for multiplexing
	//
	private class exSocket
	{
		public String m_server;
		public int m_port;
		public asysSockClient m_sock = null;
		public int m_lastUse = 0;
		/**
		 * Set by getConnect and cleared by done; the idle check skips entries in use.
		 */
		public boolean m_inUse = false;
		public String m_lastError = "";
		/**
		 * Counts attempts on this socket: the first failure is retried once and the second returns
		 * null.
		 */
		public int m_tryCount = 0;

		public exSocket()
		{
		}

		/**
		 * Same as the four-argument xmit with no listener.
		 */
		public asysTransact xmit(asysTransact t, ByteArrayInputStream fIn,
				ByteArrayOutputStream fOut)
		{
			return xmit(t, fIn, fOut, null);
		}

		public asysTransact xmit(asysTransact t, InputStream fIn,
				ByteArrayOutputStream fOut, asysSnooperListenerIF listener)
		{
			// A new connection takes the outer object's timeout, debug flag and host name.
			if (m_sock == null)
			{
				m_sock = new asysSockClient(m_server, m_port, m_timeOut);
				if (m_debug)
					m_sock.setDebug(m_debug);
				m_sock.setHostName(m_setOurHostname);
			}

			m_tryCount++;

			asysTransact tOut = m_sock.Transact(t, fIn, fOut, listener);
			if (tOut == null)
			{
				m_lastError = "asysConnectData::xmit 4 --> " + m_sock.m_lastError;
				m_sock.Close();
				m_sock = null;

				// The retry uses a fresh socket because the failed one was closed and cleared
				// above.
				if (m_tryCount < 2)
				{
					System.out.println("retrying xmit.. " + m_tryCount);
					return xmit(t, fIn, fOut, listener);
				}

				// Returning null leaves m_sock null, so done will drop this entry from the pool.
				m_tryCount = 0;
				return null;
			}
			else
			{
				m_tryCount = 0;
				return tOut;
			}
		}

		/**
		 * Closing leaves the entry usable: the next xmit opens a new socket.
		 */
		public void close()
		{
			if (m_sock != null)
			{
				m_sock.Close();
				m_sock = null;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  transTimeout -  class to handle the total operation timeouts
	//
	private class transTimeout implements Runnable
	{
		/**
		 * Read by xmit after done() returns to tell a timeout from an ordinary failure.
		 */
		public boolean m_timedOut = false;
		private boolean m_isDone = false;

		/**
		 * The thread starts at once, so the timeout counts from xmit's entry.
		 */
		public transTimeout()
		{
			Thread t = new Thread(this);
			t.start();
		}

		public synchronized void done()
		{
			m_isDone = true;
			notify();
		}


		public synchronized void waitDone() throws Exception
		{
			// wait() releases the lock, letting done() run and wake this thread before the
			// timeout.
			if (!m_isDone)
				wait(m_timeOut * 1000L);
		}

		// synchronized: done() waits while a timed-out run closes, so that no later call's socket is closed
		@Override
		public synchronized void run()
		{
			try
			{
				waitDone();//should return immediately upon socket completion
				// Still not done after the wait: flag the timeout and close the home socket, then
				// the whole connection.
				if (!m_isDone)
				{
					m_timedOut = true;
					asysSockClient sock = (asysSockClient) m_transmit;
					sock.Close();
					// this will cause a loss of multiplexing sockets, but a timeout is serious...
					close();
				}
			}
			catch (Exception e)
			{
			}
		}

	}
}
