/*
 * Sends transactions to an archive server over per-server socket pools and follows replies that
 * send a put, get, copy or batch get on to another archive host. xmit takes a pooled socket keyed
 * "host:port", stamps routing and credentials into the request, retries, and when m_servers is set
 * rotates through it while recording failing servers in m_badServers. Replies are dispatched by
 * type: handleRedirects moves the data over a reused home socket or a cached external one and
 * reports back to the home server with command 200; other handlers upload a local file or fan a
 * retention change out to several archives. Two background threads share this state: exSockets
 * closes idle external sockets, and refreshPools expires idle pooled sockets, probes bad servers
 * and moves m_server back to the first server once it answers. getArchiveDirect and
 * controlArchiveDirect talk to an archive host directly, using the home socket when the host
 * matches.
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
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * connect Dal(Data access layer)58 instance with pool
 *
 */
public class asysConnectDataPool extends asysConnectSimple implements asysArchiveDirectIF {
	/**
	 * Archive server Login Id(user name)
	 */
	private String m_user = "";
	/**
	 * Archive server password
	 */
	private String m_pswd = "";
	/**
	 * Archive server authentication code
	 */
	private String m_authCode = "";
	/**
	 * External Hashtables + AgentAddress
	 */
	private exSockets m_exSocks = new exSockets(); 
	/**
	 * Socket timeout handed to each asysSockClient when it is created, so setTimeout only affects
	 * sockets made afterwards; 0 until setTimeout is called.
	 */
	private int m_timeOut = 0;
	/**
	 * Milliseconds a READY pooled socket may sit idle before sockClientPool.check closes it;
	 * 60*10*1000 = 600000 ms, ten minutes.
	 */
	private long m_timeToLive = 60*10*1000;
	/**
	 * connection pool
	 */
	public Hashtable<String ,sockClientPool > m_pools = null;
	/**
	 * Background thread that refreshes the pools; created together with them and told to stop by
	 * close.
	 */
	private refreshPools m_poolChecker = null;
	
	/**
	 * Constructor for asysConnectDataPool
	 * @param server Dal 58 server machine 
	 * @param port Dal 58 port number
	 * @param client Dal 58 agent name
	 * @param user logon user name
	 * @param pswd logon password
	 */
	public asysConnectDataPool(String server , int port,String client,String user,String pswd) {
		super(server , port,client);
		m_user = user;
		m_pswd = pswd;
		// Builds one pool per server, keyed "host:port"; the same key format is rebuilt by xmit
		// and close to look the pool up again.
		synchronized (asysConnectDataPool.class) {
			if(m_pools == null){
				if(m_servers != null){
					m_pools = new Hashtable<String, sockClientPool>(m_servers.length);
					for(int i=0;i<m_servers.length;i++){
						String strKey = m_servers[i].trim()+":"+Integer.toString(m_port);
						// Count 1 with precon false means start only allocates slot arrays and the
						// first connection is made lazily in getConnect; autoext true lets
						// getConnect add a slot whenever all are busy.
						sockClientPool scPool = new sockClientPool(strKey, m_servers[i].trim(),m_port, 1,false,true);
						scPool.start();
						m_pools.put(strKey, scPool);
					}
				}else{
					m_pools = new Hashtable<String, sockClientPool>();
					String strKey = m_server+":"+Integer.toString(m_port);
					sockClientPool scPool = new sockClientPool(strKey, m_server,m_port, 1,false,true);
					scPool.start();
					m_pools.put(strKey, scPool);							
				}
				// The refreshPools constructor starts its thread at once, so pool checks begin
				// right after construction.
				m_poolChecker = new refreshPools();
			}
		}		
	}
	
	public asysConnectDataPool(String server , int port,String client,String user,String pswd,long timeToLive) {
		this(server , port,client,user,pswd);	
		// Set after this(...) has built the pools; check reads m_timeToLive on every pass, so the
		// new value applies from the next check.
		m_timeToLive = timeToLive;		
	}	
	/**
	 * Set new password
	 * @param pswd new password
	 */
	public void setNewPassword(String pswd){
		m_pswd = pswd;
	}
	/**
	 * Set Dal 58 password code
	 */
	@Override
	public void setPswdCode(String code){
		// Writes the same field as setNewPassword; the value is sent as m_pswd on every later
		// xmit.
		m_pswd = code;
	}
	/**
	 * Return current user name
	 * @return current user name
	 */
	public String getUser(){
		return m_user;
	}
	/**
	 * Set Dal 58 authentication code
	 */
	@Override
	public void setAuthCode(String code){
		m_authCode = code;
	}
	/**
	 * Get Dal 58 authentication code
	 */
	public String getAuthCode(){
		return m_authCode;
	}
	/**
	 * Set logon credentials iu to another asysConnectDataPool object
	 * This is useful if user wants to create multiple object to create connection.
	 * @param con - asysConnectDataPool object
	 */
	public void setCredentials(asysConnectDataPool con){
		// Copies only the three credential fields into con; its pools, servers and sockets are
		// left as they are.
		con.m_user = m_user;
		con.m_pswd = m_pswd;
		con.m_authCode = m_authCode;		
	}
	/**
	 * Send out Transaction to Dal58 
	 * @param api asysApiBase  object
	 * @return 0 for successfully done
	 */
	@Override
	public int xmit(asysApiBase api){		
		// the socket goes back to the pool it came from, though the checker thread may reset m_server meanwhile
		sockClientPool pool = m_pools.get(m_server+":"+Integer.toString(m_port));
		// The socket stays checked out of this pool until one of the releaseConnect calls below;
		// on success that happens only after any redirect handling has also used it.
		asysSockClient sock = pool.getConnect();
		// Keeps a reference to the request so the retention branch can read ARCHIVE and RETENTION
		// from the request's parameters after the reply arrives.
		asysTransact oriTran = api.m_out;

		if(m_debug){
			sock.setDebug(m_debug);
		}
		sock.setHostName(m_setOurHostname);
		// Counts attempts across the recursive calls below; it is reset to 0 on success, when
		// switching servers and before returning 11.
		m_tryCount++;
		// Routing and credentials are rewritten on each attempt, so a retry after a server switch
		// targets the new m_server.
		api.m_out.m_targetMach = m_server+":"+Integer.toString(m_port);
		api.m_out.m_srcAgent = m_client;
		api.m_out.m_srcMach = sock.m_ourHost;
		api.m_out.m_user =m_user;
		api.m_out.m_pswd = m_pswd;
		api.m_out.m_authCode = m_authCode;
		asysTransact tOut = null;
		// Two tries on the same socket: an exception or a null reply from the first leads to one
		// more Transact before the failure path.
		try{
			tOut = sock.Transact(api.m_out);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		try{
			if(tOut == null){
				System.out.println("Try once more Transact()");
				tOut = sock.Transact(api.m_out);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Failure path traced for m_servers {A,B}: A fails, the socket is dropped and xmit
		// recurses with m_tryCount 2; A fails again, so A goes into m_badServers, m_server becomes
		// B and xmit recurses with the count reset; if B also fails twice, no good server is left,
		// m_server returns to A, the bad list is cleared and 11 is returned.
		if (tOut == null){
			setLastError("asysConnectData::xmit 1 --> "+sock.m_lastError);
			// reconnect=true closes the socket and frees its slot, so the recursive call gets a
			// fresh connection.
			pool.releaseConnect(sock,true);
			if(m_tryCount < 2){
				return xmit(api);
			}else{
				if(m_servers != null){
					synchronized (m_badServers) {
						m_badServers.put(m_server+":"+m_port, "");
					}
					for(int i=0;i<m_servers.length;i++){
						if(m_badServers.containsKey(m_servers[i].trim()+":"+m_port) == false){
							m_server = m_servers[i].trim();
							m_tryCount = 0;
							System.out.println("retry connect to "+m_server+":"+m_port);
							return xmit(api);
						}
					}
					// Reached only when every configured server is marked bad.
					m_server = m_servers[0].trim();
					m_badServers.clear();
				}
			}
			m_tryCount = 0;
			return 11;
		}
		else{			
			// A successful reply clears this server from the bad list so refreshPools stops
			// probing it.
			if(m_servers != null){
				synchronized (m_badServers) {
					if(m_badServers.containsKey(m_server+":"+m_port)){
						m_badServers.remove(m_server+":"+m_port);
					}					
				}
			}
		}//end else
		m_tryCount = 0;
		int ret =0;		
		// Types 1 and 2 are redirects, subcommand 1300 with FILEREQUIRED "1" asks for a local file
		// upload, type 6 is a retention update, and anything else goes straight to
		// api.xmitResponse.
		if(tOut.m_type == 1 
					|| tOut.m_type == 2){
			ret = handleRedirects(tOut,sock,api);
		}else if ((tOut.m_parm != null) && (tOut.m_parm.m_subCmd == 1300) && (tOut.m_parm.getValue("FILEREQUIRED").equals("1"))) {
			ret = handleExtPutFile(tOut, sock, api);
		}else if (tOut.m_type == 6){
			asysParmHashtable ph = (asysParmHashtable)oriTran.m_parm;
			String archiveId = ph.getValue("ARCHIVE");
			String retention = ph.getValue("RETENTION");
			ret = handleUpdRetention(tOut, archiveId,retention, api);
		}else{
			ret = api.xmitResponse(tOut);
		}
		// The socket goes back as READY only here, after handleRedirects has sent its completion
		// message over it.
		pool.releaseConnect(sock,false);			
		return ret;
	}	
	/**
	 * Set socket timeout
	 * @param timeOut socket timeout
	 */
	public void setTimeout(int timeOut){
		m_timeOut = timeOut;
	}	
	/**
	 * Close the connection 
	 */
	@Override
	public void close(){
		// Stops every pool by the same keys the constructor built, closes all cached external
		// sockets and signals the checker thread to end.
		super.close();
		if(m_servers != null){
			for(int i=0;i<m_servers.length;i++){				
				m_pools.get(m_servers[i].trim()+":"+Integer.toString(m_port)).stop();
			}			
		}else{
			m_pools.get(m_server+":"+Integer.toString(m_port)).stop();			
		}
		m_exSocks.closeAll();
		if(m_poolChecker != null){
			m_poolChecker.done();
		}
	}

	/**
	 * Make transaction for engine(archive,process)
	 * @param server address
	 * @param port	port number
	 * @param agent Dal 58 agent name
	 * @param ourHost local host name
	 */
	public asysTransact makeTransact(String server,int port,String agent,String ourHost){
		// Command and payload are left for the caller to fill in; flags is always 2 for these
		// engine transactions.
		asysTransact ret = new asysTransact();		
		ret.m_targetMach = server+":"+Integer.toString(port);
		ret.m_targetAgent = agent;
		ret.m_srcAgent = m_client;
		ret.m_srcMach = ourHost;
		ret.m_flags = 2;
		return ret;
	}

	/**
	 * Follows a redirect reply: connects to the named archive host, moves the data there, then
	 * sends command 200 to the home server with finalResponse holding rcode, reason, errmsg and
	 * transid under subcommand doneCmd; the home server's answer may redirect again, which
	 * recurses.
	 */
	private int handleRedirects(asysTransact t,asysSockClient homeSock,asysApiBase api){
		exSocket s = null;
		// True when s wraps homeSock, which belongs to the pool and must not be passed to
		// m_exSocks.done.
		boolean useHomeSock = false;
		int doneCmd = 0;
		int ret = 0;
		asysTransact lastRes = null;
		boolean successFlg = true;
		asysParmBase data = null;
		// Holds the outcome reported to the home server: "rcode" 0 on success, otherwise rcode,
		// reason and errmsg written by copyRedirectError.
		asysParmHashtable finalResponse = new asysParmHashtable();
		String ourHost = homeSock.m_ourHost;
		String srcEngine = "";
		int transId = 0;
		// A batch get carries a bundle of redirects in m_parm and a bundle of files in m_data,
		// paired by index.
		if(t.m_descr != null && t.m_descr.equals("BATCHGET")){
			asysParmBundle rpb = (asysParmBundle)t.m_parm;
			asysParmBundle fpb = (asysParmBundle)t.m_data;
			asysParmList fpl = null;
			asysParmRedirect r = null;
			Hashtable archives = new Hashtable();
			Hashtable files = new Hashtable();
			// Groups files by agent, keeping the first redirect of each agent for its host and
			// port; agents X,Y,X with files f0,f1,f2 give X:[f0,f2] and Y:[f1].
			for(int i=0;i<rpb.count();i++){
				r = (asysParmRedirect)rpb.get(i);
				if(!files.containsKey(r.m_agent)){
					fpl = new asysParmList();
					fpl.add((asysParmFile)fpb.get(i));
					files.put(r.m_agent,fpl);
					archives.put(r.m_agent,r);
				}else{
					fpl = (asysParmList)files.get(r.m_agent);
					fpl.add((asysParmFile)fpb.get(i));				
				}
			}
			// Hashtable key order is not defined, so the archives are visited in no set order.
			Enumeration em = files.keys();
			while(em.hasMoreElements()){
				// each archive gets the socket of its own server: release the previous archive's one
				if(!useHomeSock && s != null){
					m_exSocks.done(s);
				}
				s = null;
				useHomeSock = false;
				String archiveId = (String)em.nextElement();
				r = (asysParmRedirect)archives.get(archiveId);
				data = (asysParmList)files.get(archiveId);				
				String conInfo = r.m_mach+":"+Integer.toString(r.m_port);
				// srcEngine and transId are overwritten for each archive, so the completion
				// message carries those of the last archive visited.
				srcEngine = r.m_srcEngine;
				transId = r.m_transId;
				// A non-empty m_archiveInfo of the form "host:port" overrides the host and port in
				// the redirect.
				if(t.m_archiveInfo != null && !t.m_archiveInfo.equals("")){
					int pos = t.m_archiveInfo.indexOf(":");
					if(pos<0){
						// s stays null here, so the null check below overwrites this message with
						// a connection error and ends the loop.
						copyRedirectError(finalResponse,null,"Invalid archive info.(\""+t.m_archiveInfo+"\")");
					}else{
						String t_mach = t.m_archiveInfo.substring(0,pos);
						String t_port = t.m_archiveInfo.substring(pos+1,t.m_archiveInfo.length());
						r.m_mach = t_mach;
						r.m_port = Integer.parseInt(t_port);
						// A target equal to the home socket's host and port reuses homeSock
						// instead of opening an external socket.
						if(homeSock.m_server.equalsIgnoreCase(r.m_mach) && homeSock.m_port == r.m_port){
							s = new exSocket();
							s.m_sock = homeSock;
							s.m_exServer = homeSock.m_server;
							s.m_exPort = homeSock.m_port;
							useHomeSock = true;
						}
						else{
							// Any configured server on m_port also counts as home, and homeSock is
							// used for it.
							if(m_servers!=null){
								for(int i=0;i<m_servers.length;i++){
									if(m_servers[i].equalsIgnoreCase(r.m_mach) && m_port == r.m_port){
										s = new exSocket();
										s.m_sock = homeSock;
										s.m_exServer = homeSock.m_server;
										s.m_exPort = homeSock.m_port;
										useHomeSock = true;
										break;
									}		
								}
							}
							if(s==null){
								s = m_exSocks.getConnect(r.m_mach,r.m_port);
							}
						}
					}
				}
				else{	
					if(homeSock.m_server.equalsIgnoreCase(r.m_mach) && homeSock.m_port == r.m_port){
						s = new exSocket();
						s.m_sock = homeSock;
						s.m_exServer = homeSock.m_server;
						s.m_exPort = homeSock.m_port;
						useHomeSock = true;
					}
					else{
						if(m_servers!=null){
							for(int i=0;i<m_servers.length;i++){
								if(m_servers[i].equalsIgnoreCase(r.m_mach) && m_port == r.m_port){
									s = new exSocket();
									s.m_sock = homeSock;
									s.m_exServer = homeSock.m_server;
									s.m_exPort = homeSock.m_port;
									useHomeSock = true;
									break;
								}		
							}
						}
						if(s==null){
							s = m_exSocks.getConnect(r.m_mach,r.m_port);
						}
					}
				}				
				// Each archive of a batch get is fetched with command 102 and reported under
				// subcommand 1304.
				int redirCmd = 102;
				doneCmd = 1304;
				asysTransact tput = makeTransact(r.m_mach,r.m_port,r.m_agent,ourHost);
				tput.m_cmd = redirCmd;
				tput.m_data = data;
				if(s == null){
					copyRedirectError(finalResponse,null,conInfo);
					successFlg = false;
					break;
				}
				lastRes = s.xmit(tput,null,api.m_fileOut,api.m_listenerOut);
				// The first failing archive stops the batch; successFlg false keeps rcode from
				// being set to 0.
				if(lastRes ==  null || lastRes.m_rCode != asysTransact.RCODE_OK){
					copyRedirectError(finalResponse,lastRes,s.m_lastError);
					successFlg = false;
					break;
				}
			}
			if(successFlg){
				finalResponse.setValue("rcode","0");
			}
		}else{
			// A single redirect carries one asysParmRedirect in m_parm and the payload in m_data.
			asysParmRedirect r = (asysParmRedirect)t.m_parm;
			data = t.m_data;
			String conInfo = r.m_mach+":"+Integer.toString(r.m_port);
			srcEngine = r.m_srcEngine;
			transId = r.m_transId;
			// In this branch an m_archiveInfo override always goes through an external socket,
			// without the home-socket match used elsewhere.
			if(t.m_archiveInfo != null && !t.m_archiveInfo.equals("")){
				int pos = t.m_archiveInfo.indexOf(":");
				if(pos<0){
					copyRedirectError(finalResponse,null,"Invalid archive info.(\""+t.m_archiveInfo+"\")");
				}else{
					String t_mach = t.m_archiveInfo.substring(0,pos);
					String t_port = t.m_archiveInfo.substring(pos+1,t.m_archiveInfo.length());
					r.m_mach = t_mach;
					r.m_port = Integer.parseInt(t_port);				
					s = m_exSocks.getConnect(r.m_mach,r.m_port);				
				}
			}
			else{
				if(homeSock.m_server.equalsIgnoreCase(r.m_mach) && homeSock.m_port == r.m_port){
					s = new exSocket();
					s.m_sock = homeSock;
					s.m_exServer = homeSock.m_server;
					s.m_exPort = homeSock.m_port;
					useHomeSock = true;
				}
				else{			
					if(m_servers!=null){
						for(int i=0;i<m_servers.length;i++){
							if(m_servers[i].equalsIgnoreCase(r.m_mach) && m_port == r.m_port){
								s = new exSocket();
								s.m_sock = homeSock;
								s.m_exServer = homeSock.m_server;
								s.m_exPort = homeSock.m_port;
								useHomeSock = true;
								break;
							}		
						}
					}				
					if(s==null){
						s = m_exSocks.getConnect(r.m_mach,r.m_port);
					}
				}
			}
			// A put takes two sends: the first delivers the payload and gets file descriptors
			// back, the second streams the file data with datType set. Type 1 is a single file
			// (103, data type 3, done 1301); otherwise a list (104, data type 4, done 1302).
			if(r.m_type == asysParmRedirect.REDIR_TYPE_PUT){
				int redirCmd,datType;				
				boolean isList;
				if(t.m_type == 1){
					redirCmd = 103;
					datType = 3;
					doneCmd = 1301;
					isList = false;
				}
				else{
					redirCmd = 104;
					datType = 4;
					doneCmd = 1302;
					isList = true;
				}
				asysTransact tput = makeTransact(r.m_mach,r.m_port,r.m_agent,ourHost);
				tput.m_cmd = redirCmd;
				tput.m_data = data;
				asysTransact res = null;
				int res_flag = -1;
				if(s!=null){
					// The three-argument overload passes null streams and no listener.
					res = s.xmit(tput,null,null);
					if(res != null && res.m_rCode == asysTransact.RCODE_OK){
						res_flag = 0;
					}else{
						copyRedirectError(finalResponse,res,s.m_lastError);
					}
				}			
				//if OK
				if(res!=null && res_flag == 0){
					StringBuffer err = new StringBuffer();				
					boolean fOk = true;
					// With a caller-supplied input stream the sizes come from that stream, and no
					// files are opened by path.
					if(api.m_fileIn != null){
						// input stream is given directly: take the size from the stream (a list brings the stream's one file)
						asysParmFile pf = (asysParmFile)(isList ? ((asysParmList)res.m_data).get(0) : res.m_data);
						try {
							if (api.m_fileIn instanceof FileInputStream) {
								FileInputStream fis = (FileInputStream)api.m_fileIn;
								// A zero channel size leaves pf.m_size as the server sent it.
								if (fis.getChannel().size() > 0) {
									pf.m_size = fis.getChannel().size();
								}
							} else {
								// available() is only an estimate: read the stream to learn its size
								api.m_fileIn = readWhole(api.m_fileIn);
								pf.m_size = api.m_fileIn.available();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// a list's file is sent from its own stream
						if (isList) {
							// Both cases also pass api.m_fileIn as the input stream of the second
							// send.
							pf.setStream(api.m_fileIn);
						}
						fOk = true;
					}else{
						// Opens each descriptor's m_srcFile and sets its stream and size; error
						// messages are collected in err.
						fOk = openFiles(res.m_data,isList,err);
					}
					if(!fOk){
						finalResponse.setValue("rcode",Integer.toString(asysTransact.RCODE_ERROR));
						finalResponse.setValue("reason","101");
						finalResponse.setValue("errmsg","Client file opened error ("+err.toString()+")");						
					}else{	
						asysTransact tput2 = makeTransact(r.m_mach,r.m_port,r.m_agent,ourHost);
						tput2.m_cmd = redirCmd;
						tput2.m_data = res.m_data;
						tput2.m_type = datType;
						tput2.m_descr = res.m_descr;
						lastRes = s.xmit(tput2,api.m_fileIn,null,api.m_listenerOut);
						if(lastRes != null && lastRes.m_rCode == asysTransact.RCODE_OK){
							// The server's reply data replaces the payload so the completion
							// message carries it.
							data = lastRes.m_data;
							finalResponse.setValue("rcode","0");
						}else{
							copyRedirectError(finalResponse,lastRes,s.m_lastError);
						}
					}
				}	
			}else if(r.m_type == asysParmRedirect.REDIR_TYPE_GET){
				int redirCmd;
				// Type 1 fetches one file with 101 and reports 1303; otherwise 102 and 1304.
				if(t.m_type == 1){
					redirCmd = 101;
					doneCmd = 1303;
				}
				else{
					redirCmd = 102;
					doneCmd = 1304;
				}
				asysTransact tput = makeTransact(r.m_mach,r.m_port,r.m_agent,ourHost);
				tput.m_cmd = redirCmd;
				tput.m_data = data;
				if(s != null){
					lastRes = s.xmit(tput,null,api.m_fileOut,api.m_listenerOut);
					if(lastRes != null && lastRes.m_rCode == asysTransact.RCODE_OK){
						finalResponse.setValue("rcode","0");
					}else{
						copyRedirectError(finalResponse,lastRes,s.m_lastError);
					}
				}
				else{
					copyRedirectError(finalResponse,null,conInfo);					
				}
			}else if(r.m_type == asysParmRedirect.REDIR_TYPE_COPY){
				int redirCmd;
				// Both branches send 108 and report 1319.
				if(t.m_type == 1){
					redirCmd = 108;
					doneCmd = 1319;
				}
				else{
					redirCmd = 108;
					doneCmd = 1319;
				}
				asysTransact tput = makeTransact(r.m_mach,r.m_port,r.m_agent,ourHost);
				tput.m_cmd = redirCmd;
				
				// Rebuilds the copy request from the flat reply table: archiveid and addr as
				// parameters, and one file descriptor built from key, uniqueId, size, volume,
				// filters and filterParms.
				asysParmHashtable od = (asysParmHashtable)data;
				asysParmHashtable p = new asysParmHashtable();
				p.setValue("archiveid", od.getValue("archiveid"));
				p.setValue("addr", od.getValue("addr"));
				asysParmList l = new asysParmList();
				asysParmFile fout = new asysParmFile();				
				fout.m_key = od.getValue("key");
				fout.m_uniqueId = od.getValue("uniqueId");
				fout.m_size = Long.parseLong(od.getValue("size"));				
				fout.m_targetVol = od.getValue("volume");
				fout.m_filters = od.getValue("filters");
				fout.m_filterParms  = od.getValue("filterParms");
				l.add(fout);
				tput.m_parm = p;
				tput.m_data = l;
				
				asysTransact res = s.xmit(tput,null,null);
				if(res != null && res.m_rCode == asysTransact.RCODE_OK){
					data = res.m_data;
					finalResponse.setValue("rcode","0");
				}else{
					copyRedirectError(finalResponse,res,s.m_lastError);
				} 
			}
							
		}//each case		
		// The completion goes to the home server with the original request's credentials, so the
		// server can match it by transid and srcEngine.
		asysTransact done = makeTransact(homeSock.m_server,homeSock.m_port,t.m_srcAgent,ourHost);
		done.m_cmd = 200;
		finalResponse.m_id = srcEngine;
		finalResponse.m_subCmd = doneCmd;
		finalResponse.setValue("transid",Integer.toString(transId));
		done.m_parm = finalResponse;
		done.m_data = data;
		done.m_user = t.m_user;
		done.m_pswd = t.m_pswd;
		done.m_authCode = t.m_authCode;
		if (lastRes != null)
			done.m_descr = lastRes.m_descr;
		// Sent on homeSock before the external socket is given back to the cache.
		asysTransact tOut = homeSock.Transact(done);
		// Only external sockets return to m_exSocks; homeSock is released by xmit.
		if(!useHomeSock && s!= null){
			m_exSocks.done(s);
		}
		if (tOut == null){
			setLastError("asysConnectData::xmit 2 --> "+homeSock.m_lastError);
			ret = 11;
		}else{
			// Redirects continue recursively until the home server answers with a non-redirect
			// reply, which goes to api.xmitResponse.
			if (tOut.m_type == 1 
					|| tOut.m_type == 2){
				ret = handleRedirects(tOut,homeSock,api);
			}else{
				ret = api.xmitResponse(tOut);
			}
		}
		return ret;
	}

	/**
	 * Handles a server request to upload a local file: opens pf.m_srcFile, sends it as type 3 with
	 * command 200 to the machine named in t.m_srcMach, and hands t with the result to
	 * api.xmitResponse.
	 */
	private int handleExtPutFile(asysTransact t,asysSockClient homeSock,asysApiBase api){
		// Port when m_srcMach has none or it fails to parse: "hostA:3000" gives hostA and 3000,
		// while "hostA" or "hostA:x" gives hostA and 2102.
		int nPort = 2102;
		String szMach = t.m_srcMach;
		int pos = t.m_srcMach.indexOf(":");
		if (pos >= 0) {
			szMach = t.m_srcMach.substring(0, pos);
			try {
				nPort = Integer.parseInt(t.m_srcMach.substring(pos+1));
			} catch (Exception e) {
				
			}
		}
		
		exSocket s = m_exSocks.getConnect(szMach,nPort);
		asysTransact tput = new asysTransact();
		// Source and target are swapped from the incoming request so the upload goes back to its
		// sender.
		tput.m_targetMach = t.m_srcMach;
		tput.m_targetAgent = t.m_srcAgent;
		tput.m_srcAgent = t.m_targetAgent;
		tput.m_srcMach = t.m_targetMach;
		tput.m_flags = 2;
		tput.m_cmd = 200;
		tput.m_parm = t.m_parm;
		tput.m_data = t.m_data;
		try {
			// A non-file payload or an unopenable file lands in the catch below as reason 101.
			asysParmFile pf = (asysParmFile)tput.m_data;
			File f = new File(pf.m_srcFile);
			FileInputStream fs = new FileInputStream(f);
			pf.setStream(fs);
			pf.m_size = f.length();
			tput.m_type = 3;
		
			tput.m_user = t.m_user;
			tput.m_pswd = t.m_pswd;
			tput.m_authCode = t.m_authCode;
			
			asysTransact res = s.xmit(tput,null,null);
		
			// On success the reply's parameters replace t's; on failure rcode and errmsg are
			// copied into t, or reason 100 is set when there was no reply at all.
			if(res != null && res.m_rCode == asysTransact.RCODE_OK){
				t.m_parm = res.m_parm;					
			}else if (res != null) {
				t.m_rCode = res.m_rCode;
				t.m_errMsg = res.m_errMsg;
			}else{
				t.m_rCode = asysTransact.RCODE_ERROR;
				t.m_reason1 = 100;
				t.m_errMsg = "Couldn't communicate with archive server ("+s.m_lastError+")";
			}		
		} catch (Exception e) {
			t.m_rCode = asysTransact.RCODE_ERROR;
			t.m_reason1 = 101;
			t.m_errMsg = "Client file opened error ("+e.getMessage()+")";						
		}		
		// The external socket is returned in every path, including after the catch.
		m_exSocks.done(s);
		return api.xmitResponse(t);
	}
	
	/**
	 * Sends a retention change (command 116, retention in m_descr, file location as key) to each
	 * matching archive and reports per-archive results in "newlocs" joined by "##": "NOT" for
	 * skipped archives, else the server's descr or "DONE". Archives "A1,A2" with archiveId "a2"
	 * give "NOT##DONE".
	 */
	private int handleUpdRetention(asysTransact t, String archiveId, String retention, asysApiBase api) {
		exSocket s = null;
		asysParmHashtable ph = (asysParmHashtable)t.m_parm;
		asysParmHashtable ph_locs = (asysParmHashtable)t.m_data;
		if (ph == null || ph_locs == null) return api.xmitResponse(t);
		String archives = ph.getValue("archives");
		String servers = ph.getValue("servers");
		// "archives" and "servers" are comma lists paired by index; each servers entry must be
		// "host:port".
		String[] arcInfos = archives.split(",");
		String[] serverInfos = servers.split(",");
		ph_locs.setValue("archives",archives);
		StringBuffer returnVal = new StringBuffer();
		if (archiveId == null || archiveId.length() < 1) {
			t.m_rCode = asysTransact.RCODE_ERROR;				
			t.m_reason1 = 404;
			t.m_errMsg = "Invalid archiveId.("+archiveId+")";
			return api.xmitResponse(t);
		}
		try {
			// Retention must be an integer of at least -1: "-2" and "abc" both give reason 404,
			// the latter with the exception's class and message.
			int tempRet = Integer.parseInt(retention);
			if (tempRet < -1) {
				t.m_rCode = asysTransact.RCODE_ERROR;				
				t.m_reason1 = 404;
				t.m_errMsg = "Invalid retention value.("+retention+")";
				return api.xmitResponse(t);
			}
		} catch (Exception e) {
			t.m_rCode = asysTransact.RCODE_ERROR;				
			t.m_reason1 = 404;
			t.m_errMsg = e.getClass().toString()+":"+e.getMessage();
			return api.xmitResponse(t);
		}
		boolean sendToAll = false;
		// "*" sends to every listed archive.
		if (archiveId.equals("*")) sendToAll = true;
		
		for (int i=0;i<arcInfos.length;i++) {
			
			// The archive id is compared case-insensitively.
			if (!sendToAll && !arcInfos[i].toUpperCase().equals(archiveId.toUpperCase())) {
				returnVal.append("NOT");
				if (i < arcInfos.length - 1) returnVal.append("##");
				continue;
			}
			
			asysTransact tput = new asysTransact();
			tput.m_targetMach = serverInfos[i];
			tput.m_targetAgent = arcInfos[i];
			tput.m_srcAgent = t.m_targetAgent;
			tput.m_srcMach = t.m_targetMach;
			tput.m_flags = 2;
			tput.m_cmd = 116;
			tput.m_descr = retention;
			try {
				asysParmFile pf = new asysParmFile();
				String fileLoc = ph_locs.getValue(arcInfos[i]);
				pf.m_key = fileLoc;
				tput.m_data = pf;
				// Splits the paired "host:port" entry to choose the external socket.
				String[] conInfos = serverInfos[i].split(":");
				s = m_exSocks.getConnect(conInfos[0],Integer.parseInt(conInfos[1]));
				asysTransact res = s.xmit(tput,null,null);
				if(res != null && res.m_rCode == asysTransact.RCODE_OK){
					if (res.m_descr != null && res.m_descr.length() >= 1) {
						returnVal.append(res.m_descr);
					} else {
						returnVal.append("DONE");
					}
					if (i < arcInfos.length - 1) returnVal.append("##");
				}else{
					// A failing archive records its error in t, returns the socket and stops the
					// loop; newlocs then holds only the entries built so far.
					if (res != null) {
						t.m_rCode = asysTransact.RCODE_ERROR;				
						t.m_reason1 = res.m_rCode;
						t.m_errMsg = res.m_errMsg;
					}else{
						t.m_rCode = asysTransact.RCODE_ERROR;
						t.m_reason1 = 100;
						t.m_errMsg = "Couldn't communicate with archive server ("+s.m_lastError+")";
					}
					m_exSocks.done(s);
					break;
				}
			} catch (Exception e) {
				t.m_rCode = asysTransact.RCODE_ERROR;
				t.m_reason1 = 101;
				t.m_errMsg = "Client file opened error ("+e.getMessage()+")";						
			}		
			if(s != null){
				m_exSocks.done(s);
			}
			s = null;
			
		}
		ph_locs.setValue("newlocs",returnVal.toString());
		// The result table is placed on the request object api.m_out, not on the reply t.
		api.m_out.m_data = ph_locs;
		return api.xmitResponse(t);
	}
	
	/**
	 * Each call overwrites rcode, reason and errmsg: a null reply gives a connection error with
	 * reason 100, otherwise the reply's own codes are copied.
	 */
	private void copyRedirectError(asysParmHashtable ht,asysTransact t,String commErr){
		if(t == null){
			ht.setValue("rcode",Integer.toString(asysTransact.RCODE_ERROR));
			ht.setValue("reason","100");
			ht.setValue("errmsg","Couldn't communicate with archive server ("+commErr+")");
		}else{
			ht.setValue("rcode",Integer.toString(t.m_rCode));
			ht.setValue("reason",Integer.toString(t.m_reason1));
			ht.setValue("errmsg",t.m_errMsg);
		}
	}

	/**
	 * Sets a stream and size on one file descriptor or on each one of a list; for a list it goes
	 * on after a failure, so err gathers every failing file's message and false is returned if any
	 * failed.
	 */
	private boolean openFiles(asysParmBase fileRef,boolean list,StringBuffer err){		
		boolean ret = true;
		if(list){
			asysParmFile pf = null;
			asysParmList l = (asysParmList)fileRef;
			for(int i=0;i<l.count();i++){
				pf = (asysParmFile)l.get(i);
				try {
					boolean bDirect = false;
					String DIRECT = "DIRECT:";
					String srcFile = pf.m_srcFile;						
					// A "DIRECT:" marker is stripped and no stream is opened, only the size set:
					// "DIRECT:/data/a.bin" becomes "/data/a.bin".
					if (srcFile.indexOf(DIRECT) >= 0) {
						srcFile = srcFile.substring(DIRECT.length());
						bDirect = true;
					}
					File f = new File(srcFile);					
					if (!bDirect) {
						FileInputStream fs = new FileInputStream(f);
						pf.setStream(fs);
					}					
					// File.length returns 0 for a missing file, so a DIRECT entry that does not
					// exist gets size 0 without an error.
					pf.m_size = f.length();
				} catch (Exception e) {
					err.append(e.getMessage());
					ret = false;
				}
			}
			return ret;
		}
		try {
			asysParmFile pf = (asysParmFile)fileRef;
			boolean bDirect = false;
			String DIRECT = "DIRECT:";
			String srcFile = pf.m_srcFile;
			if (srcFile.indexOf(DIRECT) >= 0) {
				srcFile = srcFile.substring(DIRECT.length());
				bDirect = true;
			}
			File f = new File(srcFile);
			if (!bDirect) {
				FileInputStream fs = new FileInputStream(f);
				pf.setStream(fs);
			}			
			pf.m_size = f.length();
		} catch (Exception e) {
			err.append(e.getMessage());
			ret = false;
		}
		return ret;
	}
	/**
	 * retrieve file from safe site directly 
	 * @param api asysApiBase object
	 * @param mach safesite machine
	 * @param port safesite port number
	 * @param archive safesite agent name
	 * @param locFile local file name to save
	 * @param fsize size  
	 * @param fkey file key generated by Dal58
	 * @param filter filter string
	 * @param filterParms filter parameter string
	 * @return 0 is succesfully done.
	 */
	public int getArchiveDirect(asysApiBase api,String mach,int port,String archive,String locFile,long fsize,String fkey,String filter,String filterParms){
		exSocket s = null;
		boolean useHomeSock = false;
		int ret =0;

		if(m_transmit == null){
			//m.transmit must be not null, but to makesure it's not null !!!
			m_transmit = new asysSockClient(m_server,m_port,m_timeOut);
		}

		// The home socket here is the object's m_transmit, not a pool socket.
		asysSockClient homeSock = (asysSockClient)m_transmit;
		String ourHost = homeSock.m_ourHost;				
		// A target matching the home host and port, or any configured server on m_port, reuses the
		// home socket.
		if(homeSock.m_server.equalsIgnoreCase(mach) && homeSock.m_port == port){
			s = new exSocket();
			s.m_sock = homeSock;
			s.m_exServer = homeSock.m_server;
			s.m_exPort = homeSock.m_port;
			useHomeSock = true;
		}
		else{
			if(m_servers!=null){
				for(int i=0;i<m_servers.length;i++){
					if(m_servers[i].equalsIgnoreCase(mach) && m_port == port){
						s = new exSocket();
						s.m_sock = homeSock;
						s.m_exServer = homeSock.m_server;
						s.m_exPort = homeSock.m_port;
						useHomeSock = true;
						break;
					}		
				}
			}
			if(s==null){
				s = m_exSocks.getConnect(mach,port);
			}			
		}
		asysTransact tget = makeTransact(mach,port,archive,ourHost);
		tget.m_cmd = 101;
		asysParmFile pf = new asysParmFile();
		pf.m_localFile = locFile;
		pf.m_size = fsize;
		pf.m_key = fkey;
		pf.m_filters = filter;
		pf.m_filterParms = filterParms;
		tget.m_data = pf;
		// Command 101 with the file descriptor; the listener gets the transfer events.
		asysTransact res = s.xmit(tget,null,null,api.m_listenerOut);
		// Returns RCODE_ERROR with the socket's error when there is no reply, the reply's rcode
		// when it is not OK, and 0 otherwise.
		if (res == null){
			api.setLastError("asysConnectData::xmit 3 --> "+s.m_lastError);
			ret = asysTransact.RCODE_ERROR;
		}else{
			if(res.m_rCode != asysTransact.RCODE_OK){
				api.setLastError("asysConnectData::archive -- > "+res.m_errMsg);
				ret = res.m_rCode;
			}
		}
		// Only external sockets are given back to the cache.
		if(!useHomeSock){
			m_exSocks.done(s);
		}
		return ret;
	}
	/**
	 * retrieve file from safe site directly 
	 * @param api asysApiBase object
	 * @param mach safesite machine
	 * @param port safesite port number
	 * @param archive safesite agent name
	 * @param locFile local file name to save
	 * @param fsize size  
	 * @param fkey file key generated by Dal58
	 * @param filter filter string
	 * @param filterParms filter parameter string
	 * @param elementId file unique id
	 * @return 0 is succesfully done.
	 */
	public int getArchiveDirect(asysApiBase api,String mach,int port,String archive,String locFile,long fsize,String fkey,String filter,String filterParms,String elementId){
		exSocket s = null;
		boolean useHomeSock = false;
		int ret =0;

		if(m_transmit == null){
			//m.transmit must be not null, but to makesure it's not null !!!
			m_transmit = new asysSockClient(m_server,m_port,m_timeOut);
		}

		asysSockClient homeSock = (asysSockClient)m_transmit;
		String ourHost = homeSock.m_ourHost;				
		if(homeSock.m_server.equalsIgnoreCase(mach) && homeSock.m_port == port){
			s = new exSocket();
			s.m_sock = homeSock;
			s.m_exServer = homeSock.m_server;
			s.m_exPort = homeSock.m_port;
			useHomeSock = true;
		}
		else{
			if(m_servers!=null){
				for(int i=0;i<m_servers.length;i++){
					if(m_servers[i].equalsIgnoreCase(mach) && m_port == port){
						s = new exSocket();
						s.m_sock = homeSock;
						s.m_exServer = homeSock.m_server;
						s.m_exPort = homeSock.m_port;
						useHomeSock = true;
						break;
					}		
				}
			}
			if(s==null){
				s = m_exSocks.getConnect(mach,port);
			}			
		}
		asysTransact tget = makeTransact(mach,port,archive,ourHost);
		tget.m_cmd = 101;
		asysParmFile pf = new asysParmFile();
		pf.m_localFile = locFile;
		pf.m_size = fsize;
		pf.m_key = fkey;
		pf.m_filters = filter;
		pf.m_filterParms = filterParms;
		// Differs from the other overload only by sending the element id as m_uniqueId.
		pf.m_uniqueId = elementId;
		tget.m_data = pf;
		asysTransact res = s.xmit(tget,null,null,api.m_listenerOut);
		if (res == null){
			api.setLastError("asysConnectData::xmit 3 --> "+s.m_lastError);
			ret = asysTransact.RCODE_ERROR;
		}else{
			if(res.m_rCode != asysTransact.RCODE_OK){
				api.setLastError("asysConnectData::archive -- > "+res.m_errMsg);
				ret = res.m_rCode;
			}
		}
		if(!useHomeSock){
			m_exSocks.done(s);
		}
		return ret;
	}	
	
	/**
	 * Returns file header information
	 * @param api asysApiBase object
	 * @param mach safesite machine name
	 * @param port Dal58 port number
	 * @param archive safe site agent name
	 * @param fkey file key in safe site
	 * @param filter  filter name
	 * @param filterParms filter parameter
	 * @param ht File header information
	 * @return 0 for successfully done.
	 */
	public int controlArchiveDirect(asysApiBase api,String mach,int port,String archive,String fkey,String filter,String filterParms,Hashtable ht){
		// Asks the archive host for a file's header with command 117 and copies every entry of the
		// reply's parameter table into ht.
		exSocket s = null;
		boolean useHomeSock = false;
		int ret =0;

		if(m_transmit == null){
			//m.transmit must be not null, but to makesure it's not null !!!
			m_transmit = new asysSockClient(m_server,m_port);
		}

		asysSockClient homeSock = (asysSockClient)m_transmit;
		String ourHost = homeSock.m_ourHost;				
		if(homeSock.m_server.equalsIgnoreCase(mach) && homeSock.m_port == port){
			s = new exSocket();
			s.m_sock = homeSock;
			s.m_exServer = homeSock.m_server;
			s.m_exPort = homeSock.m_port;
			useHomeSock = true;
		}
		else{
			if(m_servers!=null){
				for(int i=0;i<m_servers.length;i++){
					if(m_servers[i].equalsIgnoreCase(mach) && m_port == port){
						s = new exSocket();
						s.m_sock = homeSock;
						s.m_exServer = homeSock.m_server;
						s.m_exPort = homeSock.m_port;
						useHomeSock = true;
						break;
					}		
				}
			}
			if(s==null){
				s = m_exSocks.getConnect(mach,port);
			}			
		}
		asysTransact tget = makeTransact(mach,port,archive,ourHost);
		// The parameter table is sent empty; the file is named by key, filters and filterParms.
		tget.m_cmd = 117;
		asysParmHashtable p = new asysParmHashtable();
		asysParmFile pf = new asysParmFile();
		pf.m_key = fkey;
		pf.m_filters = filter;
		pf.m_filterParms = filterParms;

		tget.m_parm = p;
		tget.m_data = pf;
		asysTransact res = s.xmit(tget,null,null);
		if (res == null){
			api.setLastError("asysConnectData::xmit --> "+s.m_lastError);
			ret = asysTransact.RCODE_ERROR;
		}else{
			if(res.m_rCode != asysTransact.RCODE_OK){
				api.setLastError("asysConnectData::archive --> "+res.m_errMsg);
				ret = res.m_rCode;
			}
		}
		if(!useHomeSock){
			m_exSocks.done(s);
		}		
		if (res == null){
			return ret;
		}
		// Reached whenever a reply came, even one with a non-OK rcode.
		p = (asysParmHashtable)res.m_parm;
		Hashtable hret = p.m_table;
		Enumeration e = hret.keys();
		while(e.hasMoreElements()){
			String key = (String)e.nextElement();
			ht.put(key,hret.get(key));
		}
		
		asysParmFile npf = (asysParmFile)res.m_data;
		// "filekey" is added only when the server returned a key different from the one asked for.
		if (npf != null && !npf.m_key.equals(fkey)) {			
			ht.put("filekey",npf.m_key);
		}
		
		return ret;
	}
	
	/**
	 * Caches one exSocket per host and port, shared by every caller that asks for it; getConnect
	 * marks it in use and done frees it, while the thread closes entries left idle for several
	 * sweeps.
	 */
	public class exSockets implements Runnable{
		private Hashtable m_socks = new Hashtable();
		private volatile boolean m_threadRunning = false;

		public synchronized exSocket getConnect(String server,int port){
			// Upper-casing the host makes the key case-insensitive, so "hostA" and "HOSTA" share
			// one entry.
			String key = server.toUpperCase()+":"+Integer.toString(port);
			exSocket s = (exSocket)m_socks.get(key);
			if(s == null){
				s = new exSocket();
				s.m_exServer = server;
				s.m_exPort = port;
				s.m_inUse = true;
				s.m_lastUse = 0;
				m_socks.put(key,s);
				// The sweeper thread is started on the first new entry and again after it has
				// stopped because the table emptied.
				if(!m_threadRunning){
					m_threadRunning = true;
					Thread t = new Thread(this);
					t.start();
				}
				return s;
			}
			s.m_inUse = true;
			s.m_lastUse = 0;
			return s;
		}

		/**
		 * An entry whose socket is already closed, after a failed xmit or when it never connected,
		 * is dropped so the next getConnect starts fresh.
		 */
		public synchronized void done(exSocket s){
			s.m_inUse = false;
			if(s.m_sock == null){				
				String key = s.m_exServer.toUpperCase()+":"+Integer.toString(s.m_exPort);
				m_socks.remove(key);
			}
		}

		/**
		 * Closes every cached socket and lets the sweeper loop end; the entries stay in the table
		 * with null sockets.
		 */
		public synchronized void closeAll(){
			exSocket s;
			Enumeration e = m_socks.elements();
			while(e.hasMoreElements()){
				s = (exSocket)e.nextElement();
				s.close();
				m_threadRunning = false;
			}
			m_threadRunning = false;
		}

		/**
		 * Each sweep adds one to the idle count of every free entry and closes an entry once it
		 * passes 4, on its fifth idle sweep; with sweeps about 60 s apart that is roughly five
		 * minutes.
		 */
		public synchronized int checkTimeouts(){
			Enumeration e = m_socks.keys();
			exSocket s;
			String key;
			while(e.hasMoreElements()){
				key = (String)e.nextElement();
				s = (exSocket)m_socks.get(key);
				if(!s.m_inUse){
					s.m_lastUse++;
					if(s.m_lastUse > 4){
						s.close();
						m_socks.remove(key);						
						if(m_socks.size() == 0){
							m_threadRunning = false;
							return 0;
						}else{
							// Returns 1 after a removal because the table changed under the
							// enumeration, and the caller then sweeps again.
							return 1;
						}						
					}	
				}
			}
			return 0;
		}

		@Override
		public void run() {
			// Wakes every 2 s and sweeps when ticks reaches 60, after 30 wakeups; exceptions are
			// ignored so the loop keeps going.
			int ticks = 0;
			while(m_threadRunning){
				try {
					Thread.sleep(2*1000);
					ticks+= 2;
					if(ticks == 60){
						while(checkTimeouts() > 0){		}
						ticks = 0;
					}						
				} 
				catch (Exception e) {
					
				}
				
			}
			
		}

	}
	
	/**
	 * Wraps a lazily created asysSockClient for one external host and port, with the cache
	 * bookkeeping used by exSockets.
	 */
	private class exSocket {
		public String m_exServer;
		public int m_exPort;
		public asysSockClient m_sock = null;
		public int m_lastUse = 0;
		public boolean m_inUse = false;
		public String m_lastError = "";
		public int m_tryCount = 0;
		
	    public asysTransact xmit(asysTransact t,ByteArrayInputStream fIn,ByteArrayOutputStream fOut){
	    	return xmit(t, fIn, fOut, null);
	    }
	    
	    /**
	     * Creates the socket on first use and, on a null reply, closes it and retries once on a
	     * fresh socket; after the second failure it returns null with m_lastError set.
	     */
	    public asysTransact xmit(asysTransact t,InputStream fIn,ByteArrayOutputStream fOut,asysSnooperListenerIF listener){
			if(m_sock == null){
		        // Uses the outer object's timeout and debug setting at creation time.
		        m_sock = new asysSockClient(m_exServer, m_exPort,m_timeOut);
		        if(m_debug){
					m_sock.setDebug(m_debug);
				}
			}
			m_tryCount++;
			asysTransact tOut = m_sock.Transact(t,fIn,fOut,listener);
			if (tOut == null){
				m_lastError = "asysConnectData::xmit 4 --> "+m_sock.m_lastError;
				// Dropping the socket makes the retry reconnect, and lets exSockets.done remove
				// this entry later.
				m_sock.Close();
				m_sock = null;
				if(m_tryCount < 2){
					return xmit(t,fIn,fOut,listener);
				}
				m_tryCount = 0;
				return null;
			}
			m_tryCount = 0;
	    	return tOut;
	    }
	    public void close(){
	    	if(m_sock != null){
		    	m_sock.Close();
		    	m_sock = null;
	    	}
	    }
	}

	/**
	 * Every 10 s checks each pool for idle sockets, then probes each bad server by opening and
	 * closing a plain socket and clears those that answer.
	 */
	private class refreshPools implements Runnable{
		private volatile boolean m_isDone = false;
		private long m_interval = 10*1000;

		public refreshPools(){
			Thread t = new Thread(this);
			t.start();
		}
		
		/**
		 * The loop exits after its current sleep.
		 */
		public synchronized void done(){
			m_isDone = true;
		}

		@Override
		public void run() {
			while(!m_isDone){
				try {
					Thread.sleep(m_interval);
					sockClientPool scp = null;
					String strServerInfo = "";
					Enumeration emm = m_pools.keys();
					while(emm.hasMoreElements()){
						strServerInfo = (String)emm.nextElement();
						scp = m_pools.get(strServerInfo);
						if(scp == null) continue;
						scp.check();
					}
					// try to connect to bad servers
					if(m_servers != null){
						Hashtable badServers = null;
						synchronized (m_badServers) {
							// Probing works on a copy so slow connects run without holding the
							// lock on m_badServers.
							badServers = (Hashtable) m_badServers.clone();
						}
						// continue goes back to the sleep when no server is marked bad.
						if(badServers == null || badServers.size() < 1) continue;
						emm = badServers.keys();
						while(emm.hasMoreElements()){
							strServerInfo = (String)emm.nextElement(); // serverinfo
							String[] tInfo = strServerInfo.split(":");
							Socket s = null;
							try {
								// Any exception, such as a refused connection, leaves the server
								// marked bad.
								s = new Socket(tInfo[0],Integer.parseInt(tInfo[1]));
								s.close();
								//no Exception! -- good to go !
								synchronized (m_badServers) {
									if(m_badServers.containsKey(strServerInfo))
										m_badServers.remove(strServerInfo);
								}
							} catch (Exception e) {
							}
						}
						// Traffic moves back to the first server as soon as it is no longer marked
						// bad.
						if(!m_badServers.containsKey(m_servers[0].trim()+":"+Integer.toString(m_port))){
							m_server = m_servers[0].trim();
						}
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A pool of socket slots held in parallel arrays indexed by slot: state, connection, use count
	 * and last checkout or release time; a slot is NOINIT, CONNECTING, READY or INUSE.
	 */
	public class sockClientPool {
		private static final int READY = 0;
		private static final int INUSE = 1;
		private static final int NOINIT = 2;
		private static final int CONNECTING = 3;
		private String m_name = "p1";
		private String m_sServer ="localhost";
		private int m_sPort = 2102;
		private int m_count = 1;
		private boolean m_precon = false;
		private boolean m_autoext = false;

		/**
		 * m_count is the length of these arrays; getConnect may replace all four with longer
		 * copies.
		 */
		private int[] m_state;
		private asysSockClient[] m_con;
		private long[] m_useCount;
		private long[] m_lastTime;
		private int m_inuseCount = 0;
		private String m_lastError = "";
		private boolean m_isActivated = false;

		public sockClientPool(String name,String server, int port,int count,boolean precon,boolean autoext){
			if(name != null) m_name = name;
			m_count = count;
			m_sServer = server;
			m_sPort = port;
			m_precon = precon;
			m_autoext = autoext;
		}
		public String getLastError(){
			return m_lastError;
		}
		/**
		 * Allocates all slots as NOINIT and, with precon, connects each one at once; a second call
		 * while active does nothing.
		 */
		public synchronized boolean start(){
			if(m_isActivated) return true;
			boolean bOk = true;
			m_state = new int[m_count];
			m_con = new asysSockClient[m_count];
			m_useCount = new long[m_count];
			m_lastTime = new long[m_count];
			for(int i=0;i<m_count;i++){
				m_state[i] = NOINIT;
				m_con[i] = null;
				m_useCount[i] = 0;
				m_lastTime[i] = 0;
			}
			// A failed pre-connect leaves the pool inactive, so stop and check then do nothing.
			if(m_precon){
				asysSockClient con;
				StringBuffer errmsg = new StringBuffer();
				for(int i=0;i<m_count;i++){
					con = makeConnect(errmsg);
					if(con == null){
						bOk = false;
						m_lastError = errmsg.toString();
						break;
					}
					m_state[i] = READY;
					m_con[i] = con;
					m_lastTime[i] = 0;
				}
			}
			m_isActivated = bOk;
			return bOk;
		}
		/**
		 * Closes READY and INUSE connections, resets every slot to NOINIT and marks the pool
		 * inactive; start can activate it again.
		 */
		public synchronized void stop(){
			if(!m_isActivated) return;
			asysSockClient con;
			for(int i=0;i<m_count;i++){
				if(m_state[i] == READY || m_state[i] == INUSE){					
					con = m_con[i];
					try{
						con.Close();
					}
					catch(Exception e){
						
					}
				}
				m_state[i] = NOINIT;
				m_con[i] = null;
				m_lastTime[i] = 0;
			}
			m_isActivated = false;
		}
		/**
		 * Closes READY slots idle for m_timeToLive or longer, measured from their last release; a
		 * time of 0 means never used and is skipped.
		 */
		public void check(){
			if(!m_isActivated) return;
			synchronized (m_state) {
				long cTime = System.currentTimeMillis();
				for(int i=0;i<m_count;i++){
					if(m_state[i] == READY){
						if(m_lastTime[i] > 0 && (cTime - m_lastTime[i]) >= m_timeToLive){
							System.out.println("Closing the timeout socket,["+m_con[i].m_server+":"+m_con[i].m_port+"] - "+(cTime - m_lastTime[i])+" >= "+m_timeToLive);
							try{
								m_con[i].Close();
							}
							catch(Exception e){
								
							}
							m_con[i] = null;
							m_state[i] = NOINIT;
							m_lastTime[i] = 0;
						}
					}
				}			
			}
		}
		public long[] getUsedCount(){
			return m_useCount;
		}
		public int getInUseCount(){
			return m_inuseCount;
		}
		public int getPoolCount(){
			return m_count;
		}
		/**
		 * Prefers a READY slot, else connects the first NOINIT slot, else with autoext grows every
		 * array by one slot, up to 10000 slots. With count 1 and that slot INUSE, the arrays grow
		 * to 2, slot 1 is connected and set INUSE, and count becomes 2.
		 */
		public synchronized asysSockClient getConnect(){
			asysSockClient ret = null;
			StringBuffer errmsg = new StringBuffer();
			long cTime = System.currentTimeMillis();
			synchronized (m_state) {
				for(int i=0;i<m_count;i++){
					if(m_state[i] == READY){
						ret = m_con[i];
						m_state[i] = INUSE;
						m_useCount[i] = m_useCount[i] + 1;
						m_lastTime[i] = cTime;
						break;
					}
				}//end for
			}
			// Only the first NOINIT slot found is tried; a failure there ends the search.
			if(ret == null){
				for(int i=0;i<m_count;i++){
					if(m_state[i] == NOINIT){
						m_state[i] = CONNECTING;
						ret = makeConnect(errmsg);
						if(ret != null){
							m_con[i] = ret;
							m_state[i] = INUSE;
							m_useCount[i] = m_useCount[i] + 1;
							m_lastTime[i] = cTime;
							break;
						}
						m_state[i] = NOINIT;
						m_lastError = "Error generating connection : "+errmsg.toString();
						break;
					}
				}
			}
			if(m_autoext && ret == null && m_count < 10000){
				int[] old_state = m_state;
				asysSockClient[] old_con = m_con;
				long[] old_useCount = m_useCount;
				long[] old_lastTime = m_lastTime;

				m_state = new int[m_count + 1];
				m_con = new asysSockClient[m_count + 1];
				m_useCount = new long[m_count + 1];
				m_lastTime = new long[m_count + 1];
				for(int i=0;i<m_count;i++){
					m_state[i] = old_state[i];
					m_con[i] = old_con[i];
					m_useCount[i] = old_useCount[i];
					m_lastTime[i] = old_lastTime[i];
				}				
				m_state[m_count] = CONNECTING;
				ret = makeConnect(errmsg);
				if(ret != null){
					m_con[m_count] = ret;
					m_state[m_count] = INUSE;
					m_useCount[m_count] = 1;
					m_lastTime[m_count] = cTime;
					m_count++;
				}else{
					m_state[m_count] = NOINIT;
					m_lastError = "Error generating connection : "+errmsg.toString();
				}

			}
			// m_inuseCount goes up once per connection handed out and down once per release.
			if(ret != null) m_inuseCount++;
			return ret;
		}
		/**
		 * Finds the slot by identity; a connection not in the pool is ignored and the in-use count
		 * is left alone.
		 */
		public synchronized void releaseConnect(asysSockClient con, boolean reconnect){
			for(int i=0;i<m_count;i++){
				if(m_con[i] == con){
					// A kept connection becomes READY and its idle clock starts now; otherwise it
					// is closed and the slot returns to NOINIT for reconnecting.
					if(!reconnect){
						m_state[i] = READY;
						m_lastTime[i] = System.currentTimeMillis();
					}else{
						try{
							con.Close();
						}
						catch(Exception e){
							
						}
						m_con[i] = null;
						m_state[i] = NOINIT;
						m_lastTime[i] = 0;
					}
					m_inuseCount--;
					break;
				}
			}
		}
		/**
		 * One label per slot, in slot order.
		 */
		public Vector getConnectStatus(){
			Vector status = new Vector();
			for(int i=0;i<m_count;i++){
				if(m_state[i] == READY)
					status.add("Ready");
				else if(m_state[i] == INUSE)
					status.add("Processing");
				else if(m_state[i] == CONNECTING)
					status.add("Connecting");
				else
					status.add("No Connect");
			}
			return status;
		}
		/**
		 * Each connection takes the pool's server and port and the outer object's current timeout.
		 */
		private asysSockClient makeConnect(StringBuffer err){
			return new asysSockClient(m_sServer, m_sPort,m_timeOut);
		}
	}	
}
