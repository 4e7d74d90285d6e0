package com.melrelix.comm;

import com.melrelix.base.asysTransact;

/**
 * Implemented by the program that hosts a transaction server: it receives the incoming
 * transactions (and answers a request through the server's sendOut with the same m_returnLink),
 * the delivery errors and the log output.
 */
public interface asysTransactInIF {
	public void newTransaction(asysTransact t);
	/**
	 * Reports a transaction that could not be delivered, with the reason in err.
	 */
	public void errorTransaction(asysTransact t, String err);
	// msg holds %1 and %2 for p1 and p2
	public void debug(int level, String msg, String p1, String p2);
	public void trace(String msg);
	public void errorLog(String msg);
	public void errorListening(String msg);
	public int getDebugLevel();
}
