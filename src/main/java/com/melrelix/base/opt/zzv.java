package com.melrelix.base.opt;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;

/**
 * Licence data: the type of the lettered implementations zzvA..zzvZ that asysLicenseMngr loads.
 */
public abstract class zzv {
	// Directory of the licence files and the server port
	public abstract void setPath(String dir, int port);
	// The licences
	public abstract asysParmList g();
	// The licence status
	public abstract asysParmNameValue h();
}
