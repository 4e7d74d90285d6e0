/*
 * Builds batch requests for the server and reads back their results. createElements checks each
 * row's "document" file, drops a "DIRECT:" prefix, stores the file size under "fsize" and sends
 * the whole bundle as request 1307, while getContent sends a bundle as request 1316. Each sender
 * sets m_op first, so that xmitResponse, which gets the reply, keeps the returned items only after
 * a successful create; getReturnValue then hands them out.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

import java.io.File;
import java.util.Vector;

public class asysUsrBatch extends asysApiBase {
	private int    m_op;
	private Vector m_retVal;

	public asysUsrBatch(asysConnectBase connect) {
		setConnect(connect); 
	}

	public  int createElements(String engine, asysParmBundle b) { 
		// Walk the batch and make sure that any files that are associated
		// with it exist, and tag each batch element with the size of its
		// associated file.  
		//
		for (int i=0; i<b.count(); i++) {
			asysParmHashtable row  = (asysParmHashtable)b.get(i);
			String optionalFile    = row.getValue("document");
			if (optionalFile != null && optionalFile.length() > 0) {
				boolean bDirect  = false;
				String  DIRECT   = "DIRECT:";
				if (optionalFile.indexOf(DIRECT) >= 0) {
					// The first seven characters are dropped, so "DIRECT:/tmp/a.pdf" becomes
					// "/tmp/a.pdf".
					optionalFile = optionalFile.substring(DIRECT.length());
					bDirect = true;
				}

				File f = new File(optionalFile);
				long flen = f.length();
				// File.length gives 0 for a missing file, so empty files are rejected too. The
				// loop stops at the first bad row and nothing is sent, though earlier rows keep
				// their fsize.
				if (flen <= 0 ) {
					m_lastError = "File " + optionalFile + " referenced in batch does not exist"; 
					return RCODE_FILENOTFOUND;
				}
				row.setValue("fsize", Long.toString(flen)); 
			}
		}

		m_op               = 1;
		// Send the batch create request
		asysTransact t     = newTransact(200, "DATA");
		createParm(t, engine, 1307);
		t.m_data           = b;

		return xmit(t);
	}

	public int getContent(asysParmBundle b) {
		m_op = 2;

		asysTransact t     = newTransact(200, "DATA");
		createParm(t, "BATCHGET", 1316);
		t.m_data           = b;

		return xmit(t);
	}

	public Vector getReturnValue() {
		return m_retVal;
	}

	public int xmitResponse(asysTransact t) {
		if (t.m_rCode != 0) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else if (m_op == 1) {
			// Only the create reply's items are kept; a content reply leaves m_retVal unchanged.
			asysParmBundle p = (asysParmBundle)t.m_data;
			if (p != null)
				m_retVal = p.m_items;
		}

		return t.m_rCode;
	}

}
