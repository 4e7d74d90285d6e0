/*
 * Runs a TCP transaction server on NIO: a ConnectListener thread binds a non-blocking server
 * channel, accepts connections, stores each as a Session in m_incoming under an increasing integer
 * link id, and hands it to a worker thread pool that shares a byte-buffer pool. Workers report
 * back through the IWorkerObserver methods (transact, sent, disconnected), and incoming
 * transactions are passed to m_notify. Replies go back on the session named by m_returnLink; other
 * transactions go through one DataSender thread per target over a blocking socket opened with a
 * command-11 hello. initialize must run before startListening, and an optional clientTimeout
 * thread closes idle client sessions and rebuilds the listener when its own port refuses a
 * connection.
 */
package com.melrelix.comm;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.nio.IWorkerObserver;
import com.melrelix.comm.nio.Session;
import com.melrelix.comm.nio.asysByteBufferPool;
import com.melrelix.comm.nio.asysCommThreadPool;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class implements a low-level facility for using TCP/IP
 * sockets to send and receive transactions.
 */

public class asysSockSrvrAsync extends asysAbstractSockSrvr implements
		IWorkerObserver {

	private String byteBufferTempPath = "./ByteBuffer.tmp";
	/**
	 * Core and maximum worker counts, passed to asysCommThreadPool in initialize.
	 */
	private int workerPoolCount = 20;
	private int workerMaxPoolCount = 700;
	/**
	 * In megabytes: initialize multiplies this and fileByteBufferSize by 1024 * 1024 in int
	 * arithmetic, so each must stay below 2048 to fit.
	 */
	private int memoryByteBufferSize = 10;
	private int fileByteBufferSize = 20;
	/**
	 * Milliseconds each select waits, so a stop request is seen within about five seconds even
	 * with no connections arriving.
	 */
	private int connectSelectTimeout = 5000;


	public String getByteBufferTempPath() {
		return byteBufferTempPath;
	}

	public void setByteBufferTempPath(String byteBufferTempPath) {
		// A null or empty path is ignored and the current one kept; the numeric setters below
		// likewise ignore zero and negative values.
		if(byteBufferTempPath != null && byteBufferTempPath.length() > 0)
			this.byteBufferTempPath = byteBufferTempPath;
	}

	public int getMemoryByteBufferSize() {
		return memoryByteBufferSize;
	}

	public void setMemoryByteBufferSize(int memoryByteBufferSize) {
		if(memoryByteBufferSize > 0)
			this.memoryByteBufferSize = memoryByteBufferSize;
	}

	public int getFileByteBufferSize() {
		return fileByteBufferSize;
	}
	
	public void setFileByteBufferSize(int fileByteBufferSize) {
		if(fileByteBufferSize > 0)
			this.fileByteBufferSize = fileByteBufferSize;
	}

	public int getWorkerPoolCount() {
		return workerPoolCount;
	}

	public void setWorkerPoolCount(int workerPoolCount) {
		if(workerPoolCount > 0)
			this.workerPoolCount = workerPoolCount;
	}

	public int getWorkerMaxPoolCount() {
		return workerMaxPoolCount;
	}

	public void setWorkerMaxPoolCount(int workerMaxPoolCount) {
		if(workerMaxPoolCount > 0)
			this.workerMaxPoolCount = workerMaxPoolCount;
	}


	/**
	 * Routes through m_notify.debug, whose message fills %1 and %2 from parm1 and parm2.
	 */
	private void log(int level, String message, String parm1, String parm2) {
		m_notify.debug(level, message, parm1, parm2);		
	}


	private ServerSocketChannel m_listenSocket;
	/**
	 * Idle limit in milliseconds for client sessions; zero or less means initialize starts no
	 * clientTimeout thread.
	 */
	private long m_clientTimeout = 0;
	private clientTimeout m_toThread = null;
	/**
	 * Client sessions by link id; a session stays here until it sends a command-11 hello, when
	 * transact moves it to m_dIncoming.
	 */
	private Hashtable<Integer, Session> m_incoming = new Hashtable<Integer, Session>();
	/**
	 * Dedicated (server-to-server) sessions keyed by the uppercased source address from their
	 * hello.
	 */
	private Hashtable m_dIncoming = new Hashtable();
	private ConnectListener connectListener = null;
	private asysCommThreadPool<asysCommWorker> workerPool = null;
	private asysByteBufferPool bufferPool = null;

	/**
	 * Only stores settings; nothing is opened or started until initialize.
	 */
	public asysSockSrvrAsync(asysTransactInIF notify, String svrHost, int port,
			Hashtable throttle, long clientTO, String vhost, String vip, int vport) {
		m_notify = notify;
		m_svrHost = svrHost;
		m_port = port;
		m_throttle = throttle;
		m_virtualhost = vhost;
		m_virtualip = vip;
		m_virtualport = vport;

		m_clientTimeout = clientTO;

	}
	
	/**
	 * workerPool is null until initialize has built it, so this needs initialize first.
	 */
	public int[] getStatusOfWorkerPool() {
		return workerPool.getStatus();
	}

	/**
	 * initialize the server.
	 */
	@Override
	public synchronized void initialize() {

		try {
			// With the default sizes this is 10485760 bytes of memory buffer and 20971520 bytes of
			// file buffer backed by byteBufferTempPath.
			bufferPool = new asysByteBufferPool(memoryByteBufferSize * 1024 * 1024, fileByteBufferSize * 1024 * 1024, new File(byteBufferTempPath));
			// The buffer pool is rebuilt on every call, and the worker pool is built on the first call
			// and again when terminate has stopped it (a re-initialize from clientTimeout), so the
			// new workers get the new buffers.
			if(workerPool == null || !workerPool.isRunning()) {
				// One worker is configured here and handed to the pool through initialize,
				// carrying the buffer pool, this server as observer and the debug settings.
				asysCommWorker prototype = new asysCommWorker();
				prototype.setBufferPool(bufferPool);
				prototype.setObserver(this);
				prototype.setNotify(m_notify);
				prototype.setDebug(m_debug);
				prototype.setCheckFileSize(m_bCheckFileSize);
				
				workerPool = new asysCommThreadPool<asysCommWorker>(bufferPool, workerPoolCount, workerMaxPoolCount);
				prototype.setThreadPooler(workerPool);
				workerPool.setWait(false);
				workerPool.setNotify(m_notify);
				workerPool.initialize(prototype);
			}
		} catch (Exception e) {
			// A failure is only recorded; the listener still starts below, and workerPool may then
			// be null.
			m_lastError = "Server initializing error --> " + e.getMessage();
			if(m_notify.getDebugLevel() >= 5) e.printStackTrace();
		}
		
		if(m_notify.getDebugLevel() >= 5) {
			log(5, "ByteBufferTempPath : %1", byteBufferTempPath, "");
			log(5, "ByteBufferMemSize : %1", Integer.toString(memoryByteBufferSize), "");
			log(5, "ByteBufferFileSize : %1", Integer.toString(fileByteBufferSize), "");
			log(5, "WorkerPoolCount : %1", Integer.toString(workerPoolCount), "");
			log(5, "WorkerPoolMaxCount : %1", Integer.toString(workerMaxPoolCount), "");
		}
		
		// A fresh listener on each call; terminate stops the previous one through its isOk flag.
		connectListener = new ConnectListener();
		Thread connectThread = new Thread(connectListener, "ConnectListener");
		connectThread.start();
		
		if (m_clientTimeout > 0) {
			// Only one timeout thread runs; terminate closes it and clears the field, so a later
			// initialize starts a new one.
			if (m_toThread == null) {
				m_toThread = new clientTimeout();
				Thread t = new Thread(m_toThread, "clientTimeout");
				t.start();
			}
		}

		// Blocks the caller until ConnectListener has bound the socket and called initDone, or has
		// failed and called initDone from its catch block. initDone needs this monitor, which the
		// caller holds until this wait, so its notify cannot come before the wait.
		try{
			this.wait();
		}catch(InterruptedException e){
		}
	}
	
	@Override
	public void startListening()
	{
		// Releases ConnectListener.waitForMe, as in asysSockSrvr; a call that comes first is kept.
		connectListener.notifyToMe();
	}
	
	/**
	 * Wakes the caller parked in initialize; it must hold this monitor, which initialize releases
	 * only when it waits.
	 */
	private synchronized void initDone(){
		this.notify();
	}

	/**
	 * close and clean-up the server.
	 */
	@Override
	public void terminate() {

		// The timeout thread is stopped first so it cannot start a rebuild while the server is
		// being torn down.
		if (m_toThread != null) {
			m_toThread.close();
		}
		m_toThread = null;

		if (m_listenSocket != null) {
			try {
				m_listenSocket.close();
			} catch (Exception e) {
			}
		}

		// Sessions are copied into a vector before close is requested, so the loop that asks for
		// closes does not walk the table itself.
		Vector allDls = new Vector();

		Enumeration e = m_incoming.keys();
		while (e.hasMoreElements()) {
			Session session = m_incoming.get(e.nextElement());
			allDls.addElement(session);
		}
		for (int i = 0; i < allDls.size(); i++) {
			Session session = (Session) allDls.elementAt(i);
			workerPool.requestClose(session);
		}

		allDls.removeAllElements();

		Enumeration e1 = m_dIncoming.keys();
		while (e1.hasMoreElements()) {
			Session session = (Session) m_dIncoming.get(e1.nextElement());
			allDls.addElement(session);
		}
		for (int i = 0; i < allDls.size(); i++) {
			Session session = (Session) allDls.elementAt(i);
			workerPool.requestClose(session);
		}
		allDls.removeAllElements();

		Enumeration e2 = m_outgoing.keys();
		while (e2.hasMoreElements()) {
			DataSender ds = (DataSender) m_outgoing.get(e2.nextElement());
			allDls.addElement(ds);
		}
		for (int i = 0; i < allDls.size(); i++) {
			DataSender ds = (DataSender) allDls.elementAt(i);
			ds.stop();
		}
		
		// The pools are stopped only after every close request has been queued to them.
		if(workerPool != null) {
			workerPool.terminate();
		}
		if(bufferPool != null) {
			bufferPool.terminate();
		}
		
		// Sets isOk false; the accept loop notices at its next select timeout and closes its
		// selector in its finally block.
		connectListener.stop();
	}


	/**
	 * Sends a transaction out on a socket. If the returnLink variable is set
	 * the transaction goes to that link; otherwise, an outgoing socket is set
	 * up, or an existing one reused.
	 * 
	 * @param t
	 *            transact to send
	 */

	@Override
	public void sendOut(asysTransact t) {

		// m_returnLink is set by transact for client sessions, so a reply goes back on the
		// connection it came from; if that session is gone the transaction is dropped.
		if (t.m_returnLink != null) {
			Session session = null;
			synchronized (m_incoming) {
				session = m_incoming.get(t.m_returnLink);
			}
			if (session != null) {
				// The worker pool writes the current data, and sent later resets the session state
				// to 0.
				session.setCurrentData(t);
				workerPool.sendOut(session);
			}
		} else {
			// Targets are matched case-insensitively by uppercasing, so "hosta:7000" and
			// "HOSTA:7000" share one sender.
			String key = t.m_targetMach.toUpperCase();
			DataSender sender = null;

			synchronized (m_outgoing) {
				sender = (DataSender) m_outgoing.get(key);
			}
			if (sender != null) {
				sender.putSend(t, false); // send the transaction.
			} else {
				try {
					// The target must be "host:port", split at the first colon: "alpha:7000" gives
					// host "alpha" and port 7000; with no colon substring throws, and the catch
					// reports it through errorTransaction.
					int pos = t.m_targetMach.indexOf(":");
					String mach = t.m_targetMach.substring(0, pos);
					int port = Integer.parseInt(t.m_targetMach.substring(pos + 1, t.m_targetMach.length()));

					// Connects on the calling thread, so sendOut blocks until the connection is
					// made or fails.
					Socket s = new Socket(mach, port);
					s.setTcpNoDelay(true);
					int maxRate = getMaxRate(t.m_targetMach);
					sender = new DataSender(s, mach, port, maxRate);

					// Send an initial verification packet saying hello.
					asysTransact dt = new asysTransact();
					dt.m_cmd = 11;
					dt.m_srcMach = m_ourAddress;
					sender.putSend(dt, false);

					sender.putSend(t, false);

					// Registered before its thread starts, so later sends to the same target reuse
					// this sender.
					synchronized (m_outgoing) {
						m_outgoing.put(key, sender);
					}
					Thread sendThread = new Thread(sender, "DataSender");
					sendThread.start();
				} catch (Exception e) {
					m_notify.errorTransaction(t, "Connect error--> " + e.getMessage());
				}
			}
		}
	}

	private int getMaxRate(String target) {
		int maxRate = 0;
		if (m_throttle != null) {
			Enumeration e = m_throttle.keys();
			while (e.hasMoreElements()) {
				String tstTarget = (String) e.nextElement();
				// "*" matches any target, but an entry for the target itself wins over it, in
				// whatever order the table enumerates them. A rate of 0 is returned when nothing
				// matches.
				if (tstTarget.equalsIgnoreCase(target) || tstTarget.equals("*")) {
					// The value must parse as an int, or the NumberFormatException reaches
					// sendOut's catch; e.g. entries "*"="100" and "HOSTA:9000"="50" give 50 for
					// "hosta:9000" and 100 for any other target.
					maxRate = Integer.parseInt((String) m_throttle
							.get(tstTarget));
					if (!tstTarget.equals("*"))
						break;
				}
			}
		}
		return maxRate;
	}

	public class ConnectListener implements Runnable {
		/**
		 * Next link id, starting at 1; it advances only after a successful dispatch, so a rejected
		 * connection's id is reused.
		 */
		int inCount = 1;
		/**
		 * volatile so the stop from another thread is seen by the accept loop.
		 */
		volatile boolean isOk = true;
		private Selector connectSelector;

		public synchronized void stop() {
			isOk = false;
		}
		
		/**
		 * Stays true once set, so a startListening call made before run reaches waitForMe is not
		 * lost; an interrupt also ends the wait.
		 */
		private boolean started = false;
		public synchronized void waitForMe() {
			try { while (!started) wait(); } catch (InterruptedException ie) {}
		}
		public synchronized void notifyToMe() {
			started = true;
			notify();
		}
		
		@Override
		public void run() {
			try {
				InetAddress addr = null;
				String hostName = "";
				String ipAddr = "";
				
				// Accepting through a selector needs the channel in non-blocking mode before
				// registering for OP_ACCEPT.
				connectSelector =  Selector.open();
				m_listenSocket = ServerSocketChannel.open();
				m_listenSocket.configureBlocking(false);

				// socket listener thread.
				java.net.InetSocketAddress address = null;
				// With a host given, the first address it resolves to is bound; otherwise the port
				// is bound on all interfaces and the recorded name comes from the local host.
				if (m_svrHost != null && !m_svrHost.equals("")) {
					// used for multi-homed systems: tells us which of several
					// IP addr's
					// to use.
					java.net.InetAddress[] addrs = java.net.InetAddress
							.getAllByName(m_svrHost);
					addr = addrs[0];
					hostName = m_svrHost;
					ipAddr = addr.getHostAddress();
					address = new java.net.InetSocketAddress(addr, m_port);
				} else {
					addr = InetAddress.getLocalHost();
					hostName = addr.getHostName();
					ipAddr = addr.getHostAddress();
					address = new java.net.InetSocketAddress(m_port);
				}
				// A positive m_backlog is passed as the accept queue length; otherwise the default
				// is used.
				if (m_backlog > 0) {
					m_listenSocket.socket().bind(address, m_backlog);
				} else {
					m_listenSocket.socket().bind(address);
				}

				m_listenSocket.register(connectSelector, SelectionKey.OP_ACCEPT);

				// Record the full address...
				m_ourAddress = hostName + ":" + Integer.toString(m_port);
				m_ourIPAddress = ipAddr + ":" + Integer.toString(m_port);
				int vport = m_port;
				if (m_virtualport > 0) {
					vport = m_virtualport;
				}
				// m_virtualhost and m_virtualip must be non-null here; a non-empty one replaces
				// the advertised name or IP, with m_virtualport when positive, e.g. host "gw",
				// port 0 and m_port 7000 give "gw:7000".
				if (m_virtualhost.length() > 0) {
					m_ourVAddress = m_virtualhost + ":"
							+ Integer.toString(vport);
				} else {
					m_ourVAddress = m_ourAddress;
				}
				if (m_virtualip.length() > 0) {
					m_ourVIPAddress = m_virtualip + ":"
							+ Integer.toString(vport);
				} else {
					m_ourVIPAddress = m_ourIPAddress;
				}

				// Lets initialize return once the socket is bound; connections are accepted only
				// after startListening.
				initDone();
				try{
					waitForMe();
				}catch(Exception e){
				}
				while (isOk == true) {
					int keysReady = connectSelector.select(connectSelectTimeout);
					if(keysReady > 0) {
						Set readyKeys = connectSelector.selectedKeys();
						Iterator i = readyKeys.iterator();
						while(i.hasNext()) {
							SelectionKey key = (SelectionKey)i.next();
							// Selected keys stay in the set until removed, so removing each one
							// keeps it from being handled again after the next select.
							i.remove();
							ServerSocketChannel readyChannel = (ServerSocketChannel)key.channel();
							// A non-blocking accept can return null when no connection is pending.
							SocketChannel incomingChannel = readyChannel.accept();
							if(incomingChannel != null) {
								Socket newOne = incomingChannel.socket();
								// Default text for the log message if reading the peer address
								// fails.
								String host_address = "SOMETHING";
								try {
									host_address = newOne.getInetAddress().getHostAddress();
									newOne.setTcpNoDelay(true);
								} catch (Exception e) {
									m_notify.debug(1, "[setoption error: %1] %2", host_address, e.getMessage());
									try {
										incomingChannel.close();
									} catch (Exception e1) {
									}
									continue;
								}
								Integer linkId = new Integer(inCount);
								Session session = new Session(linkId, incomingChannel);
								
								// Tracked before the pool reads from it, so a quick reply finds its link.
								synchronized (m_incoming) {
									m_incoming.put(linkId, session);
								}
								// If the pool refuses the session, it is dropped from tracking and
								// inCount stays unchanged.
								boolean ok = workerPool.dispatchConnection(session);
								if(!ok) {
									synchronized (m_incoming) {
										m_incoming.remove(linkId);
									}
								}
								if(ok) {
									++inCount;
									synchronized (m_incoming) {
										m_notify.debug(5, "[Incoming socket size : %1] %2",
												  host_address + ", " + Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf), linkId.toString());
									}
								}
							}
						}
					}
				}
				
			} catch (Exception e) {
				// Any failure in setup or in the loop ends the listener; initDone is called so an
				// initialize still waiting for the bind is released.
				if(m_notify.getDebugLevel() >= 2) {
					System.err.println(asysAgent.getCurrentTime());
					e.printStackTrace();
				}

				m_lastError = "Socket listen error --> " + e.getMessage();
				m_notify.errorListening(e.getMessage());
				initDone();
			} finally {
				// each listener opens a selector of its own
				try {
					if (connectSelector != null) connectSelector.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Idempotent through the session's closed flag; for a dedicated session the remove finds
	 * nothing, since those live in m_dIncoming.
	 */
	private void close(Session session)
	{
		if(session.isClosed()) return;
		
		synchronized(m_incoming){
			m_incoming.remove(session.getSessionId());
		}
		log(5, "[Incoming socket removed : %1] %2", Integer.toString(m_incoming.size()), session.getSessionId().toString());
		workerPool.requestClose(session);
		session.setClosed(true);
	}

	/**
	 * Closes the session once it has been unused longer than timeOut, e.g. timeOut 300000, last
	 * use 1000000 and now 1400000 gives 400000 and a close; a non-client session also stops the
	 * DataSender for its peer.
	 */
	private synchronized boolean evalTimeout(Session session, long now, long timeOut) {
		if (now - session.getLastUse() > timeOut) {
			close(session);

			if (session.getSockType() != 1) {
				DataSender ds = (DataSender) m_outgoing.get(session.getOtherEnd());
				if (ds != null) {
					ds.stop();
				}
			}

			return true;
		} 
		return false;
	}

	/**
	 * get 'socket-related' parameters.
	 * 
	 * @param props
	 *            hashtable of properties to be set.
	 */

	@Override
	public void getProps(asysParmHashtable props) {
		// Counts client sessions plus outgoing senders; dedicated incoming sessions are not added.
		props.setValue("connects", Integer.toString(m_incoming.size()
				+ m_outgoing.size()));
		props.setValue("address", m_ourAddress);
	}

	/**
	 * return detail info about the socket(s).
	 * 
	 * @param type
	 *            "transact", "dedicated", "worker" or "bytebuffer"
	 * @param details
	 *            detail list to return.
	 */

	@Override
	public void getDetails(String type, asysParmList details) {
		// Tables are cloned under their locks and the copies enumerated, so live traffic can
		// change the originals meanwhile; each sender row is paired with the dedicated session
		// under the key its getDetails returns, or "0", "0" when there is none.
		if (type.equals("dedicated")) {
			Hashtable ocopy = null;
			Hashtable icopy = null;

			synchronized (m_outgoing) {
				ocopy = (Hashtable) m_outgoing.clone();
			}
			synchronized (m_dIncoming) {
				icopy = (Hashtable) m_dIncoming.clone();
			}

			Enumeration e = ocopy.keys();

			while (e.hasMoreElements()) {
				DataSender ds = (DataSender) ocopy.get(e.nextElement());
				asysParmVector row = new asysParmVector();
				String key = ds.getDetails(row);
				Session session = (Session) icopy.get(key);
				if (session != null) {
					session.getIncomingDetails(row);
				} else {
					row.setValues("0", "0");
				}
				details.add(row);
			}
		} else if (type.equals("transact")) {

			Hashtable copy = null;
			synchronized (m_incoming) {
				copy = (Hashtable) m_incoming.clone();
			}
			Enumeration e = copy.keys();
			while (e.hasMoreElements()) {
				Session session = (Session) copy.get(e.nextElement());
				// Only client sessions are listed; an unrecognized type adds no rows.
				if (session.getSockType() == 1) {
					asysParmVector row = new asysParmVector();
					session.getSessionDetails(row);
					details.add(row);
				}
			}
		} else if (type.equals("worker")) {
			workerPool.getDetails(details);
		} else if (type.equals("bytebuffer")) {
			bufferPool.getDetails(details);
		}

	}

	/**
	 * disconnect a client.
	 * 
	 * @param linkId
	 *            link ID
	 * @param hostname
	 *            name of client
	 */
	@Override
	public void disconnect(String linkId, String hostname) {
		// linkId must parse as an integer or NumberFormatException reaches the caller.
		Integer in = new Integer(linkId);

		Session session = m_incoming.get(in);
		if (session == null) {
			return;
		}
		// Closes only a client session whose stored peer equals hostname exactly; the stored value
		// is uppercased, so "hosta:7000" does not match "HOSTA:7000".
		if (session.getSockType() == 1
				&& session.getOtherEnd().equals(hostname)) {
			close(session);
		}
	}

	/**
	 * internal class to monitor client connections (time out unused
	 * connections).
	 */
	class clientTimeout implements Runnable {
		/**
		 * Read and set under this object's monitor by close and pause, so close also wakes a
		 * thread waiting in pause.
		 */
		private boolean m_stop = false;
		
		public synchronized void close() {
			m_stop = true;
			this.notify();
		}
		@Override
		public void run() {
			// One pass per minute, or sooner when close wakes pause.
			while (m_stop == false) {
				pause();
				if (m_stop == false) {
					// Holding m_incoming blocks sendOut replies and new accepts for the whole
					// scan.
					synchronized (m_incoming) {

						long now = asysAgent.getCurrentTimeMillis();
						
						Enumeration e = m_incoming.elements();
						while (e.hasMoreElements()) {
							Session session = (Session) e.nextElement();
							if (session.getSockType() == 1) {
								evalTimeout(session, now, m_clientTimeout);
							}
						}
						// With no client sessions, connecting to our own port checks that the
						// listener is still alive; only a refused connection triggers a rebuild.
						if (m_incoming.size() < 1) {
							Socket s = null;
							try {
								if (m_svrHost != null && !m_svrHost.equals("")) {
									s = new Socket(m_svrHost, m_port);
								} else {
									s = new Socket("localhost", m_port);
								}
								s.close();
								s = null;
							} catch (Exception e1) {
								if ((e1.getMessage().indexOf(
										"Connection refused")) > -1) {
									System.out
											.println("ServerSocket will be refreshed..");
									// terminate stops this thread and clears m_toThread,
									// initialize then starts a replacement, and this loop ends
									// after the pass because m_stop is now true.
									terminate();
									initialize();
									startListening();
									initDone();
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Waits up to 60000 ms unless close has already been called.
		 */
		private synchronized void pause() {
			try {
				if (m_stop == false) {
					this.wait(60000);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/* implement IWorkerObserver */
	public Session getSession(Integer sessionId) {
		// Sees only client sessions; dedicated sessions are not in this table.
		return m_incoming.get(sessionId);
	}

	public void connected(Session session) {
		log(5, "connected : " + session.getSessionId() + ", type (" + session.getSockType() + ")", "", "");
	}

	public void disconnected(Session session) {
		close(session);
	}

	/**
	 * Any arrival, including a failed read, refreshes last use first, so clientTimeout measures
	 * idleness from the latest receive.
	 */
	@Override
	public void transact(Session session, asysTransact t) {
		try {
			session.setLastUse(asysAgent.getCurrentTimeMillis());
			
			if (t != null) {
				t.m_orgData = null;

				// A hello turns this session into a dedicated one (type 2), moved from m_incoming
				// to m_dIncoming under the sender's uppercased address.
				if (t.m_cmd == 11) {
					session.setSockType(2);
					synchronized (m_incoming) {
						m_incoming.remove(session.getSessionId());
						m_notify.debug(5, "[Incoming socket removed : %1] %2", Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf), session.getSessionId().toString());
						session.setOtherEnd(t.m_srcMach.toUpperCase());
						synchronized (m_dIncoming) {
							m_dIncoming.put(session.getOtherEnd(), session);
						}
					}
				} else {
					// For a client session the link id becomes the return link, so the reply finds
					// this session; state 1 marks a reply pending until sent resets it.
					if (session.getSockType() == 1) {
						session.setOtherEnd(t.m_srcMach.toUpperCase());
						t.m_returnLink = session.getSessionId();
						m_notify.newTransaction(t);
						session.setState(1);
					} else {
						m_notify.newTransaction(t);
						session.setState(0);
					}
				}
				t = null;
			}
			else {
				// A null transaction reports a failed receive; for a dedicated session the table
				// entry is removed and the sender to the same peer stopped, while a client session
				// is left as is.
				if (session.getSockType() != 1) {
					m_notify.errorLog("Error receiving from machine "
							+ session.getSessionId() + " (" + session.getLastError() + ")");
					synchronized (m_dIncoming) {
						m_dIncoming.remove(session.getOtherEnd());
						DataSender ds = (DataSender) m_outgoing
								.get(session.getOtherEnd());

						if (ds != null) {
							ds.stop();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception while handling closes the session and, for a dedicated one, also
			// removes it and stops its peer's sender.
			String classname = e.getClass().getName();
			m_notify.errorLog("Fatal Exception in receive thread (" + classname
					+ " : " + e.getMessage() + ")");
			m_notify.trace("Receive thread Exception - " + classname + " : "
					+ e.getMessage());
			close(session);
			if (session.getSockType() == 1) {
				m_notify.debug(5, "[Incoming socket removed : %1] %2", Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf), session.getSessionId().toString());
			}
			else {
				synchronized (m_dIncoming) {
					m_dIncoming.remove(session.getOtherEnd());
					DataSender ds = (DataSender) m_outgoing.get(session
							.getOtherEnd());

					if (ds != null) {
						ds.stop();
					}
				}
			}
		}

	}

	/**
	 * Called by the pool after a write; state 0 means no reply is pending on the session.
	 */
	public void sent(Session session) {
		session.setState(0);
	}
}
