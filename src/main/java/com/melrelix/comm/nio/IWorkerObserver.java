package com.melrelix.comm.nio;

import com.melrelix.base.asysTransact;

/**
 * Told by the worker pool and its workers what happens on the sessions: implemented by the server
 * that owns the sessions (asysSockSrvrAsync).
 */
public interface IWorkerObserver {
	/**
	 * Returns the session the observer keeps under this id.
	 */
	public Session getSession(Integer sessionId);
	public void connected(Session session);
	public void disconnected(Session session);
	// t is null when a receive failed (session.getLastError() says why)
	public void transact(Session session, asysTransact t);
	/**
	 * Called only after sendProcess has returned without throwing.
	 */
	public void sent(Session session);
}
