package com.melrelix.apis;

import java.util.Hashtable;

/**
 * Direct archive access, the same on asysConnectData and asysConnectDataPool (used by asysUsrElement).
 */
public interface asysArchiveDirectIF {
	/**
	 * Both connection kinds share this signature, so asysUsrElement can call either one through
	 * this type.
	 */
	public int getArchiveDirect(asysApiBase api, String mach, int port, String archive,
			String locFile, long fsize, String fkey, String filter, String filterParms, String elementId);

	public int controlArchiveDirect(asysApiBase api, String mach, int port, String archive, String fkey,
			String filter, String filterParms, Hashtable ht);
}
