package com.melrelix.apis;

import com.melrelix.comm.asysTransmitSnooper;

/**
 * Listener for the progress of a file transfer: called with the snooper after every chunk.
 */
public interface asysSnooperListenerIF {
	/**
	 * Called synchronously from sendEvent, so a slow listener delays the transfer.
	 */
	public void snooperEvent(asysTransmitSnooper snooper);
}
