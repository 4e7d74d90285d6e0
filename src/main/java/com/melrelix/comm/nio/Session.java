/*
 * Keeps the state of one NIO server connection: its channel and link id, closed flag, last use,
 * link type, peer, pending outgoing data, reply state, last error and byte and file counters. The
 * flags are volatile so other threads read them directly. The counters change and are reported
 * only under the object's lock, so one details row is a consistent snapshot.
 */
package com.melrelix.comm.nio;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmVector;

import java.nio.channels.SocketChannel;

/**
 * One connection of the NIO server: its channel, link type and peer, the transaction waiting to
 * be sent and the counts shown by the server's getDetails.
 */
public class Session {
	private Integer m_sessionId;
	private SocketChannel m_channel;
	/**
	 * Only a recorded flag; setClosed does not close the channel.
	 */
	private volatile boolean m_closed = false;
	private volatile long m_lastUse;
	private volatile int m_sockType = 1;		// 1 request/response, 2 dedicated
	private volatile String m_otherEnd = "";
	private volatile Object m_currentData = null;
	private volatile int m_state = 0;			// 0 waiting, 1 awaiting reply
	private volatile String m_lastError = "";
	private int m_received = 0;
	private int m_sent = 0;
	private int m_filesReceived = 0;
	private int m_filesSent = 0;

	public Session(Integer linkId, SocketChannel channel) {
		m_sessionId = linkId;
		m_channel = channel;
		// Last use starts at creation, taken from the agent clock.
		m_lastUse = asysAgent.getCurrentTimeMillis();
	}

	public Integer getSessionId() { return m_sessionId; }
	public SocketChannel getSocketChannel() { return m_channel; }
	public boolean isClosed() { return m_closed; }
	public void setClosed(boolean closed) { m_closed = closed; }
	public long getLastUse() { return m_lastUse; }
	public void setLastUse(long lastUse) { m_lastUse = lastUse; }
	public int getSockType() { return m_sockType; }
	public void setSockType(int sockType) { m_sockType = sockType; }
	public String getOtherEnd() { return m_otherEnd; }
	public void setOtherEnd(String otherEnd) { m_otherEnd = otherEnd; }
	public Object getCurrentData() { return m_currentData; }
	public void setCurrentData(Object data) { m_currentData = data; }
	public void setState(int state) { m_state = state; }
	public String getLastError() { return m_lastError; }
	public void setLastError(String err) { m_lastError = err; }

	public synchronized void addTotalReceived(int bytes) { m_received += bytes; }
	public synchronized void addTotalSent(int bytes) { m_sent += bytes; }
	public synchronized void addTotalFilesReceived() { m_filesReceived++; }
	public synchronized void addTotalFilesReceived(int files) { m_filesReceived += files; }
	public synchronized void addTotalFilesSent() { m_filesSent++; }
	public synchronized void addTotalFilesSent(int files) { m_filesSent += files; }

	// peer, state, bytes received, bytes sent, files received, files sent, link id
	public synchronized void getSessionDetails(asysParmVector d) {
		// State 1 shows as wait response and any other value as waiting, giving seven columns in
		// the order of the comment above.
		d.setValues(m_otherEnd, (m_state == 1) ? "wait response" : "waiting",
				Integer.toString(m_received), Integer.toString(m_sent),
				Integer.toString(m_filesReceived), Integer.toString(m_filesSent),
				m_sessionId.toString());
	}

	// bytes received, files received
	public synchronized void getIncomingDetails(asysParmVector d) {
		// Incoming side only: two columns, bytes received and then files received.
		d.setValues(Integer.toString(m_received), Integer.toString(m_filesReceived));
	}
}
