package com.melrelix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The licence manager loads the stand-in licence classes, which always refuse.
 */
public class asysLicenseMngrTest {
	@Test
	public void initializeIsRefusedAndAcquireFailsAfter() {
		// Config path, port and host. The licence path is derived from the config file.
		asysLicenseMngr m = new asysLicenseMngr("/etc/asys/asys.cfg", 2102, "127.0.0.1", null);
		StringBuffer err = new StringBuffer();
		assertFalse(m.initialize(err));
		// The licence path is the config file's folder with its separator
		assertTrue(err.toString(), err.toString().startsWith("Licence refused") && err.indexOf("path '/etc/asys/'") > 0);
		// A refused initialize leaves no status and no controller, so acquire fails too.
		assertNull(m.retrieveLicenseStatus());
		err = new StringBuffer();
		assertFalse(m.acquire("ARCHIVE", 1, err));
		assertEquals("No license controller", err.toString());
	}
}
