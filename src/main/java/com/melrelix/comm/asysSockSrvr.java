/*
 * Runs a TCP server that accepts incoming connections, each served by its own DataListener thread,
 * and opens outgoing DataSender connections for transactions addressed to "host:port". Incoming
 * links start in request/response mode, keyed by an increasing integer id in m_incoming. A link
 * that receives command 11 becomes dedicated and is re-keyed by the peer's upper-cased address in
 * m_dIncoming, next to the outgoing sender for the same peer. Call initialize before
 * startListening: initialize blocks until the listener thread has bound or failed, and the
 * listener then waits for startListening before accepting. An optional thread closes idle links
 * and rebuilds the listener when connections are refused.
 */
package com.melrelix.comm;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.Timer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
<TT>asysSockSrvr</TT> implements the TCP/IP listening socket.
 */
public class asysSockSrvr extends asysAbstractSockSrvr
{	
	/**
	 * Bound inside ConnectListener.run and closed by terminate; closing it makes a blocked accept
	 * throw, which ends the accept loop.
	 */
	private ServerSocket m_listenSocket;
	/**
	 * Idle limit in milliseconds, compared against differences of getCurrentTimeMillis; zero or
	 * less means no timeout thread runs.
	 */
	private long m_clientTimeout=0;
	private clientTimeout m_toThread=null;
	/**
	 * Request/response links keyed by the id ConnectListener assigns; a link leaves this map when
	 * it closes, turns dedicated or is evicted as least recently used.
	 */
	private ConcurrentMap<Integer, DataListener> m_incoming = new ConcurrentHashMap<Integer, DataListener>();   //DataListener
	/**
	 * Keyed by the upper-cased source address from a command 11 transaction, the same form sendOut
	 * uses for m_outgoing keys, so a dedicated incoming link and the sender to that peer share one
	 * key.
	 */
	private ConcurrentMap<String, DataListener> m_dIncoming = new ConcurrentHashMap<String, DataListener>();   //DataListener
	private ConnectListener m_cl = null;
	
	
	/**
	 * vhost and vip must be non-null because ConnectListener calls length on them; an empty string
	 * means no virtual address.
	 */
	public asysSockSrvr(asysTransactInIF notify,String svrHost,int port,Hashtable throttle,long clientTO,
				String vhost,String vip,int vport)
	{
		m_notify=notify;
		m_svrHost=svrHost;
		m_port=port;
		m_throttle=throttle;
		
		m_virtualhost=vhost;
		m_virtualip=vip;
		m_virtualport=vport;
		
		m_clientTimeout=clientTO;
		if(m_clientTimeout>0)
		{
			// initialize starts another timeout thread only while m_toThread is null, so the
			// thread started here is not duplicated.
			m_toThread=new clientTimeout();
			Thread t=new Thread(m_toThread);
			t.start();
		}
	}

	@Override
	public synchronized void initialize()
	{
		m_cl=new ConnectListener();
		m_listenThread=new Thread(m_cl,"ConnecListener");
		m_listenThread.start();
		if(m_clientTimeout>0 && m_toThread==null)
		{
			m_toThread=new clientTimeout();
			Thread t=new Thread(m_toThread,"clientTimeout");
			t.start();
		}
		try{
			wait();
		}catch(java.lang.InterruptedException ie){}	
	}
	@Override
	public void startListening()
	{
		// m_cl exists only after initialize. The started flag is kept, so this may run before the
		// listener reaches waitForMe.
		m_cl.notifyToMe();
	}
	private synchronized void initDone()
	{
		notify();
	}

	@Override
	public void terminate()
	{
		// Stops the timeout thread first so it cannot start a rebuild, then closes the listen
		// socket so no new links are accepted.
		if(m_toThread!=null)
			m_toThread.close();
		m_toThread=null;
		if(m_listenSocket!=null)
			try{m_listenSocket.close();}catch(java.lang.Exception ew){}
		//listening socket is closed
        
		Vector allDls=new Vector();
		Iterator<DataListener> it=m_incoming.values().iterator();
		while(it.hasNext()) {
			DataListener dl=it.next();
			allDls.addElement(dl);
		}

		//All incoming data listeners are closed
		for(int i=0;i<allDls.size();i++)
		{		
			DataListener dl=(DataListener) allDls.elementAt(i);
			dl.stop();
		}
		allDls.removeAllElements();
		

		it=m_dIncoming.values().iterator();
		while(it.hasNext()) {
			DataListener dl=it.next();
			allDls.addElement(dl);
		}

		for(int i=0;i<allDls.size();i++)
		{		
			DataListener dl=(DataListener) allDls.elementAt(i);
			dl.stop();
		}
		allDls.removeAllElements();

		Enumeration e=m_outgoing.keys();
		while(e.hasMoreElements()) {
			DataSender ds=(DataSender) m_outgoing.get(e.nextElement());
			allDls.addElement(ds);
		}

		//All outgoing sockets are now closed.
		for(int i=0;i<allDls.size();i++)
		{		
			DataSender ds=(DataSender) allDls.elementAt(i);
			ds.stop();
		}
		
		m_cl.stop();
		
		// Shuts down the Timer instance returned by getInstance.
		Timer.getInstance().shutdown();
	}
	//Send a message when requested by a client
	@Override
	public void sendOut(asysTransact t)
	{
		// A set return link means this is the reply to a request on an incoming link; putResponse
		// wakes that link's thread. If the link has already closed or been evicted, the reply is
		// dropped and only the debug trace records it.
		if(t.m_returnLink!=null)
		{
			DataListener dl=null;
			dl=m_incoming.get(t.m_returnLink);
			if(dl!=null) dl.putResponse(t);
			if(m_debuggerId!=null && m_debuggerId.length()>0)
			{
				if(dl!=null) {
					asysAgent.m_debugTracer.logMessage(
						m_debuggerId,"asysSockSrvr",
						"sendOut(), Q_in:"+m_incoming.size()+",m_linkId:"+t.m_returnLink);
				} else {
					asysAgent.m_debugTracer.logMessage(
						m_debuggerId,
						"asysSockSrvr",
						"sendOut(), Q_in:"+m_incoming.size()+",m_linkId:"+t.m_returnLink+", Instance of DataListener is null."
						);
				}
			}
		}
		else
		{
			// Upper-casing matches the keys DataListener stores, so "srv1:7000" and "SRV1:7000"
			// share one sender.
			String key=t.m_targetMach.toUpperCase();
			DataSender sender=null;

			synchronized(m_outgoing)
			{
				sender=(DataSender) m_outgoing.get(key);
			}
			if(sender!=null)
			{
				sender.putSend(t,false);
				if(m_debuggerId!=null && m_debuggerId.length()>0)
				{
					asysAgent.m_debugTracer.logMessage(
						m_debuggerId,"asysSockSrvr",
						"sendOut(),Q_out:"+m_outgoing.size()+
						",Q_out.get("+key+")");
				}
			}
			else
			{
				//Open new outgoing socket
				try
				{
					// For "srv1:7000", pos is 4, mach is "srv1" and port is 7000. Without a colon,
					// pos is -1 and substring throws; the generic catch below reports that.
					int pos=t.m_targetMach.indexOf(":");
					String mach=t.m_targetMach.substring(0,pos);
					int port=Integer.parseInt(t.m_targetMach.substring(pos+1,t.m_targetMach.length()));
					java.net.Socket s=new java.net.Socket(mach,port);
					s.setTcpNoDelay(true);
					int maxRate=getMaxRate(t.m_targetMach);
					
					sender=new asysAbstractSockSrvr.DataSender(s,mach,port,maxRate);
					//First, send dedidated connection transaction
					asysTransact dt=new asysTransact();
					// Command 11 goes first, carrying our address. The peer's DataListener then
					// switches to dedicated mode and files itself under that address.
					dt.m_cmd=11;
					dt.m_srcMach=m_ourAddress;
					sender.putSend(dt,false);
					
					//Second, send the transaction
					sender.putSend(t,false);

					// Stored only after the connect succeeded, so after any failure the next
					// sendOut to this target tries to connect again.
					synchronized(m_outgoing)
					{
						m_outgoing.put(key,sender);
					}
					if(m_debuggerId!=null && m_debuggerId.length()>0)
					{
						asysAgent.m_debugTracer.logMessage(
							m_debuggerId,"asysSockSrvr",
							"sendOut(),Q_out:"+m_outgoing.size()+
							",Q_out.put("+key+")");
					}
					// Both transactions are queued before the sender thread starts.
					Thread sendThread=new Thread(sender,"DataSender");
					sendThread.start();
				}
				catch(java.net.ConnectException e)
				{
					// Every connect failure goes back to the caller through errorTransaction, and
					// nothing is added to m_outgoing.
					m_notify.errorTransaction(t,"Connect error--> " + e.getMessage());
				}
				catch(java.net.UnknownHostException e2){
					m_notify.errorTransaction(t,"Connect error--> " + e2.getMessage());
				}
				catch(java.lang.Exception e3)
				{
					m_notify.errorTransaction(t,"Connect error--> " + e3.getMessage());
				}
			}
		}
	}
	//Find max rate
	private int getMaxRate(String target)
	{
		// A case-insensitive match on the exact target ends the scan, while "*" only sets a
		// fallback. For example, with {"*":"100","SRV1:7000":"50"}, "srv1:7000" gets 50 in either
		// order. No match returns 0. A non-numeric rate throws, and sendOut's catch reports it.
		int maxRate=0;
		if(m_throttle!=null)
		{
			Enumeration e=m_throttle.keys();
			String tstTarget;
			while(e.hasMoreElements())
			{
				tstTarget=(String) e.nextElement();
				if(tstTarget.equalsIgnoreCase(target) || tstTarget.equals("*"))
				{
					maxRate=Integer.parseInt(((String) m_throttle.get(tstTarget)));
					// an entry for the target itself wins over "*"
					if(!tstTarget.equals("*")) break;
				}
			}
		}
		return(maxRate);
	}

	//Connect Listener
	class ConnectListener implements Runnable
	{
		/**
		 * Checked only between accepts; terminate also closes the socket so that a blocked accept
		 * returns.
		 */
		boolean isOk=true;
		/**
		 * Next link id, starting at 1 and never reused while this listener runs.
		 */
		int inCount=1;
		public ConnectListener()
		{
		}
		public synchronized void stop()
		{
			isOk=false;
		}
		// a startListening that comes before the listener waits is kept
		boolean started=false;
		public synchronized void waitForMe()
		{
			// The loop re-checks started so that a wakeup without notifyToMe does not start
			// accepting.
			try{ while(!started) wait(); }catch(java.lang.InterruptedException ie){}
		}
		public synchronized void notifyToMe()
		{
			started=true;
			notify();
		}
		@Override
		public void run()
		{
			try
			{
				InetAddress addr=null;
				String hostName="", ipAddr="";
				// With a configured host, binds to its first resolved address; otherwise binds to
				// all local addresses and reports the local host name. A backlog that is not
				// positive becomes 500.
				if(m_svrHost!=null && (!m_svrHost.equals("")))
				{
					InetAddress[] addrs=InetAddress.getAllByName(m_svrHost);
					addr=addrs[0];
					hostName=m_svrHost;
					ipAddr=addr.getHostAddress();
					if(m_backlog>0)
						m_listenSocket=new ServerSocket(m_port,m_backlog,addr);
					else
						m_listenSocket=new ServerSocket(m_port,500,addr);
				}
				else 
				{
					addr = InetAddress.getLocalHost();
					hostName=addr.getHostName();
					ipAddr=addr.getHostAddress();
					if(m_backlog>0)
						m_listenSocket=new ServerSocket(m_port,m_backlog);
					else
						m_listenSocket=new ServerSocket(m_port,500);
				}
				// This is the source address sent with command 11, so peers key dedicated links by
				// it.
				m_ourAddress=hostName + ":" + Integer.toString(m_port);
				m_ourIPAddress=ipAddr + ":" + Integer.toString(m_port);
				
				//Set Virtual Addresses
				int vport = m_port;
				// For example, vhost "gw", vport 0 and m_port 7000 give "gw:7000"; an empty vhost
				// copies m_ourAddress.
				if(m_virtualport>0) { vport = m_virtualport; }
				
				if(m_virtualhost.length()>0)
				{
					m_ourVAddress=m_virtualhost + ":" + Integer.toString(vport);
				}
				else
				{
					m_ourVAddress=m_ourAddress;
				}
				
				if(m_virtualip.length()>0)
				{
					m_ourVIPAddress=m_virtualip + ":" + Integer.toString(vport);
				}
				else
				{
					m_ourVIPAddress=m_ourIPAddress;
				}
				// Called only after every address field is set, so callers of initialize see them
				// filled.
				initDone();
				waitForMe();

				while(isOk)
				{
					Socket newOne = m_listenSocket.accept();
					// Used in the log message if getHostAddress itself throws.
					String host_address="SOMETHING";
					try{
						host_address=newOne.getInetAddress().getHostAddress();
						newOne.setTcpNoDelay(true);
					}catch(java.lang.Exception se){
						m_notify.debug(1,"[setoption error: %1] %2",host_address,se.getMessage());
						try{
							newOne.close();
						}catch(java.lang.Exception se2){}
						continue;
					}
					Integer linkId=new Integer(inCount);
					inCount++;
					//DataListeners are assigned Integers from 1 in incrementing way.
					DataListener dl=new DataListener(newOne,linkId);
					// The name uses inCount after the increment, so link 1 runs in
					// "DataListener2".
					Thread dataThread=new Thread(dl,"DataListener"+inCount);
					
					m_incoming.put(linkId,dl);
					m_notify.debug(5,"[Incoming socket size : %1] %2",
								host_address
								+ ", " + Integer.toString(m_incoming.size()) + " / " + Integer.toString(m_maxbuf)
								,
								linkId.toString());
								
					// For each link over m_maxbuf, the transact link with the smallest m_lastUse
					// is stopped and removed. For example, with m_maxbuf 2 and a third link,
					// excess is 1 and one link goes. The new link's thread starts only after
					// eviction.
					int excess = m_incoming.size() - m_maxbuf;
					for(int j=0;j<excess;j++)
					{
						DataListener oldest = null;
						Iterator<DataListener> it=m_incoming.values().iterator();
						while(it.hasNext()) {
							DataListener fListener=it.next();
							if(oldest == null && fListener.m_sockType == DataListener.ASYS_SOCKTYPE_TRANSACT)
							{
								oldest = fListener;
							}
							else if(oldest != null && fListener.m_sockType == DataListener.ASYS_SOCKTYPE_TRANSACT &&
									fListener.m_lastUse < oldest.m_lastUse)
							{
								oldest = fListener;
							}
						}
						if(oldest != null)
						{
							oldest.stop();
							m_incoming.remove(oldest.m_linkId);
							m_notify.debug(5,"[Incoming socket is aborting : %1] %2",
										Integer.toString(m_incoming.size())
										+ " / " + Integer.toString(m_maxbuf)
										,
										oldest.m_linkId.toString());
						}
					}
					dataThread.start();
				}
			}
			catch(java.lang.Exception e2){
				if(m_notify.getDebugLevel()>=5) {
					System.err.println(asysAgent.getCurrentTime());
					e2.printStackTrace();
				}
				m_lastError="Socket listen error --> " + e2.getMessage();
				m_notify.errorListening(e2.getMessage());
				initDone();
			}
		}
	}

	//Data Listener
	class DataListener implements Runnable
	{
		public static final int ASYS_SOCKTYPE_TRANSACT = 1;
		public static final int ASYS_SOCKTYPE_INCOMING = 2;
		/**
		 * Starts as TRANSACT and changes once, to INCOMING, when command 11 arrives; it never
		 * changes back.
		 */
		public int m_sockType=ASYS_SOCKTYPE_TRANSACT;
		private Socket m_rSocket;
		private Integer m_linkId=null;
		private asysSockBase m_sock;
		private asysTransact m_out=null;
		private String m_otherEnd="";
		// 0 = waiting, 1 = waiting for a response
		private int m_state=0;
		/**
		 * Set at creation and on each received transaction; eviction and evalTimeout compare it.
		 */
		private long m_lastUse = 0;

		DataListener(Socket rSocket,Integer linkId)
		{
			m_rSocket=rSocket;
			m_linkId=linkId;
			m_sock = new asysSockBase(m_rSocket,true,true,0,m_sotimeout);
			m_sock.setNotify(m_notify);
			m_sock.m_inTempOnly = true;
			if(m_debug)
				m_sock.setDebug(m_debug);
			if(m_bCheckFileSize)
				m_sock.setCheckFileSize(m_bCheckFileSize);
			m_lastUse = asysAgent.getCurrentTimeMillis();
		}
		/**
		 * The notify wakes a run thread blocked in waitResponse. That thread finds m_out null and
		 * leaves its loop.
		 */
		public synchronized void stop()
		{
		    this.notify();
			closeSock();
		}
		@Override
		public void run()
		{
			boolean bok;
			try
			{
				bok=true;
				while(bok)
				{
					m_state=0;
					// A null result ends the loop; only dedicated links log it as an error.
					asysTransact t = m_sock.receive(null);
					if(t!=null)
					{
						m_lastUse = asysAgent.getCurrentTimeMillis();
						t.m_orgData=null;
						// From here the link is dedicated. It leaves m_incoming, registers under
						// the peer's address, and passes on later transactions without waiting for
						// replies.
						if(t.m_cmd==11)
						{
							m_sockType = ASYS_SOCKTYPE_INCOMING;
							//Move from m_incomming to m_dIncomming
							m_incoming.remove(m_linkId);
							m_notify.debug(5,"[Incoming socket removed : %1] %2",
										Integer.toString(m_incoming.size())
										+ " / " + Integer.toString(m_maxbuf)
										,
										m_linkId.toString());
							
							m_otherEnd=t.m_srcMach.toUpperCase();
							m_dIncoming.put(m_otherEnd,this);
							if(m_debuggerId!=null && m_debuggerId.length()>0)
							{
								asysAgent.m_debugTracer.logMessage(m_debuggerId,"asysSockSrvr",
								"(CONTROL_SETDEDICATEDCONNECT) $DataListener.run(),Q_in:"+m_incoming.size()
								+",Q_dIn:"+m_dIncoming.size()+",Q_dIn.put("+m_otherEnd+")");
							}
							m_sock.setNotify(m_notify);
						}
						else if(m_sockType==ASYS_SOCKTYPE_TRANSACT)
						{
							// Transact mode handles one request at a time: pass it on, block until
							// sendOut calls putResponse, then send the reply. Waking with no reply
							// closes the link.
							m_otherEnd=t.m_srcMach.toUpperCase();
							t.m_returnLink=m_linkId;
							if(m_debuggerId!=null && m_debuggerId.length()>0)
							{
								asysAgent.m_debugTracer.logMessage(m_debuggerId,"asysSockSrvr",
								"(SOCKTYPE) $DataListener.run(),m_linkId:"+m_linkId+" before sending.");
							}
							m_notify.newTransaction(t);
							m_state=1;
							waitResponse(t);
							m_state=0;
							if(m_out!=null)
							{
								m_sock.send(m_out,null,null);
								if(m_debuggerId!=null && m_debuggerId.length()>0)
								{
									asysAgent.m_debugTracer.logMessage(m_debuggerId,"asysSockSrvr",
									"(SOCKTYPE) $DataListener.run(),m_linkId:"+m_linkId+" after sending.");
								}
							}
							else 
							{
								bok=false;
								if(m_debuggerId!=null && m_debuggerId.length()>0)
								{
									asysAgent.m_debugTracer.logMessage(m_debuggerId,"asysSockSrvr",
									"(SOCKTYPE) $DataListener.run(),m_linkId:"+m_linkId+" m_out is null.");
								}
							}
							m_out=null;
						}
						else
						{
							if(m_debuggerId!=null && m_debuggerId.length()>0)
							{
								asysAgent.m_debugTracer.logMessage(m_debuggerId,"asysSockSrvr",
								"$DataListener.run(),t.m_returnLink:"+t.m_returnLink+",m_sockType:"+m_sockType);
							}
							m_notify.newTransaction(t);
							m_state=0;
						}
						t=null;					
					}
					else
					{
						if(m_sockType!=ASYS_SOCKTYPE_TRANSACT)
						{
							m_notify.errorLog("Error receiving from machine " + m_otherEnd + " (" +  m_sock.m_lastError + ")");
						}
						bok=false;
					}
				}
			}
			catch(Exception e){
				String classname=e.getClass().getName();
				m_notify.errorLog("Fatal Exception in receive thread (" + classname + " : " +  e.getMessage() + ")");
				m_notify.trace("Receive thread Exception - " + classname +  " : " + e.getMessage());
			}
			finally
			{
				// Cleans up the map that matches the link's current type. A dedicated link also
				// stops the outgoing sender for the same peer.
				closeSock();
				if(m_sockType==ASYS_SOCKTYPE_TRANSACT)
				{
					m_incoming.remove(m_linkId);
					if(m_debuggerId!=null && m_debuggerId.length()>0)
					{
						asysAgent.m_debugTracer.logMessage(m_debuggerId,"asysSockSrvr",
								"$DataListener.run(),Q_in.remove("+m_linkId+"),Q_in:"+m_incoming.size());
					}
					m_notify.debug(5,"[Incoming socket removed : %1] %2",
								Integer.toString(m_incoming.size())
								+ " / " + Integer.toString(m_maxbuf)
								,
								m_linkId.toString());
				}
				else
				{
					m_dIncoming.remove(m_otherEnd);
					if(m_debuggerId!=null && m_debuggerId.length()>0)
					{
						asysAgent.m_debugTracer.logMessage(m_debuggerId,"asysSockSrvr",
								"$DataListener.run(),Q_dIn.remove("+m_otherEnd+"),Q_dIn:"+m_dIncoming.size());
					}
					DataSender ds=(DataSender) m_outgoing.get(m_otherEnd);
					if(ds!=null) ds.stop();
				}
			}
		}
		private synchronized void waitResponse()
		{
			try{
				if(m_out==null)
				{
					wait();
				}
			}catch(java.lang.Exception e){}
		}
		/**
		 * m_out is checked under the lock, so a reply that arrives before this call is not lost. A
		 * single wait lets stop end it with m_out still null.
		 */
		private synchronized void waitResponse(asysTransact t)
		{
			try{
				if(m_out==null)
				{
					wait();
				}
			}catch(java.lang.Exception e){}
		}
		public synchronized void putResponse(asysTransact t)
		{
			m_out = t;
			this.notify();
		}
		/**
		 * After closeSock, m_sock is null and the row reads "closing".
		 */
		public synchronized void getDetails(asysParmVector d)
		{
			if(m_sock!=null)
			{
				String state="waiting";
				if(m_state==1) state="wait response";
				d.setValues(m_otherEnd,state,
							Integer.toString(m_sock.m_received),
							Integer.toString(m_sock.m_sent),
							Integer.toString(m_sock.m_filesReceived),
							Integer.toString(m_sock.m_filesSent),
							m_linkId.toString());
			}
			else
			{
				d.setValues(m_otherEnd,
					"closing",
					"-",
					"-",
					"-",
					"-");
			}
		}
		public synchronized void getIncomingDetails(asysParmVector d)
		{
			if(m_sock!=null)
			{
				d.setValues(Integer.toString(m_sock.m_received),
							Integer.toString(m_sock.m_filesReceived));
			}
			else
			{
				d.setValues("-","-");
			}
		}
		private synchronized void closeSock()
		{
			if(m_sock!=null)
				m_sock.Close();
			m_sock=null;
		}
		/**
		 * For example, m_lastUse 1000, now 62000 and timeOut 60000 give 61000 > 60000, so the link
		 * times out. A transact link is stopped; a dedicated link is removed from m_dIncoming and
		 * its peer's sender is stopped. Returns whether the link timed out.
		 */
		public synchronized boolean evalTimeout(long now, long timeOut)
		{
			if(now - m_lastUse > timeOut)
			{
				if(m_sockType==ASYS_SOCKTYPE_TRANSACT)
				{
					stop();
				}
				else
				{
					m_dIncoming.remove(m_otherEnd);
					DataSender ds=(DataSender) m_outgoing.get(m_otherEnd);
					if(ds!=null) ds.stop();
				}
				return(true);
			}
			return(false);
		}
	}
	@Override
	public void getProps(asysParmHashtable props)
	{
		// Counts transact links plus outgoing senders.
		props.setValue("connects",Integer.toString(m_incoming.size()+m_outgoing.size()));
		props.setValue("address",m_ourAddress);
	}

	@Override
	public void getDetails(String type,asysParmList details)
	{
		// One row per outgoing sender, extended with receive counts from the dedicated incoming
		// link under the key that ds.getDetails returns, or "0","0" if there is none.
		if(type.equals("dedicated"))
		{
			Hashtable ocopy=null;
			synchronized(m_outgoing)
			{
				//Return copies of the arrays
				ocopy=(Hashtable) m_outgoing.clone();
			}
			Enumeration e=ocopy.keys();
			while(e.hasMoreElements())
			{
				DataSender ds=(DataSender) ocopy.get(e.nextElement());
				asysParmVector row=new asysParmVector();
				String key=ds.getDetails(row);
				DataListener dl = m_dIncoming.get(key);
				if(dl!=null)
				{
					dl.getIncomingDetails(row);
				}
				else
				{
					row.setValues("0","0");
				}
				details.add(row);
			}
		}
		else if(type.equals("transact"))
		{
			Iterator<DataListener> it = m_incoming.values().iterator();
			while(it.hasNext())
			{
				DataListener dl = it.next();
				if(dl.m_sockType==DataListener.ASYS_SOCKTYPE_TRANSACT)
				{
					asysParmVector row=new asysParmVector();
					dl.getDetails(row);
					details.add(row);
				}
			}
		}
	}

	/**
	Disconnects the indicated incoming link.
	@param	linkId		The incoming link to disconnect.
	@param	hostname	The remote host to ensure that we don't kill
						the wrong one.
	*/
	@Override
	public void disconnect(String linkId,String hostname)
	{
		// linkId must parse as an integer. hostname must equal the link's upper-cased source
		// address exactly, since the comparison is case-sensitive.
		Integer in = new Integer(linkId);
		DataListener dl = m_incoming.get(in);
		if(dl==null) return;
		if(dl.m_sockType==DataListener.ASYS_SOCKTYPE_TRANSACT && dl.m_otherEnd.equals(hostname))
		{
			dl.stop();
		}
	}

	class clientTimeout implements Runnable
	{
		private boolean m_stop=false;
		
		public clientTimeout(){}
		
		public synchronized void close()
		{
			m_stop=true;
			this.notify();
		}
		@Override
		public void run()
		{
			// Every 60 seconds, or sooner when close is called, closes the transact links that
			// have been idle too long.
			while(!m_stop)
			{
				pause();
				if(!m_stop)
				{
					long now=asysAgent.getCurrentTimeMillis();
					Iterator<DataListener> it=m_incoming.values().iterator();
					while(it.hasNext())
					{
						DataListener dl=it.next();
						if(dl.m_sockType==DataListener.ASYS_SOCKTYPE_TRANSACT)
						{
							dl.evalTimeout(now,m_clientTimeout);
						}
					}
					// With no transact links open, connects to its own port to check the listener.
					// A "Connection refused" message triggers a rebuild.
					if(m_incoming.size()<1)
					{
						//Ensure listening socket is Ok
						Socket s=null;
						try
						{
							if(m_svrHost!=null && (!m_svrHost.equals("")))
							{
								s=new Socket(m_svrHost,m_port);
							}
							else
							{
								s=new Socket("localhost",m_port);
							}
							s.close();
							s=null;
						}
						catch(java.lang.Exception e3)
						{
							if(e3.getMessage().indexOf("Connection refused")>-1)
							{
								//Listen thread has terminated
								System.out.println("ServerSocket will be refreshed..");
								// terminate calls close on this runnable and clears m_toThread, so
								// initialize starts a fresh timeout thread. This one blocks until
								// the new listener binds and then leaves its loop.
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
		private synchronized void pause()
		{
			try{
				// A timed wait of 60000 ms; close's notify ends it early.
				if(!m_stop) wait(60000);
			}catch(java.lang.Exception e){}
		}
	}
}
