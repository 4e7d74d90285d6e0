package com.melrelix.stubs;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

/**
 * STAND-IN for the archive server's administration tables (not the real server): users, groups,
 * field types, archives, volumes, filters, cache states, index and field maps, kept in memory.
 */
public class asysStandInAdmin {
	// Answers a cmd 200 administration request into r; false when it is not one
	public boolean answer(asysTransact t, asysParmHashtable p, asysTransact r) {
		return false;
	}
}
