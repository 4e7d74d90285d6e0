package com.melrelix.base.opt;

/**
 * Licence controller: the type of the lettered implementations zwvA..zwvZ that asysLicenseMngr
 * loads.
 */
public abstract class zwv {
	// Check the licence data with the licence server at host
	public abstract boolean a(zzv data, StringBuffer err, String host);
	// Acquire count of a feature
	public abstract boolean b(String feature, int count, StringBuffer err);
	// Release count of a feature
	public abstract void d(String feature, int count);
	// Close
	public abstract void e();
}
