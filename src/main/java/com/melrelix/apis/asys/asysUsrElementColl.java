/*
 * Fetches the member elements of one container and keeps them as asysUsrElement objects on the
 * same connection. retrieve sends a DATA transaction naming the container id, and xmitResponse
 * turns the reply rows into m_elements, which getCollCount and getCollObject read by index.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * The member elements of a container, as asysUsrElement objects on the same connection.
 */
public class asysUsrElementColl extends asysApiBase {
	public Vector m_elements = new Vector();

	public asysUsrElementColl(asysConnectBase c, boolean saveOrg) {
		setConnect(c);
		m_saveOrg = saveOrg;
	}

	public int retrieve(String containerElementId) {
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, containerElementId, 1323);
		p.setValue("eid", containerElementId);
		return xmit(t);
	}

	public int xmitResponse(asysTransact t) {
		if (t.m_rCode != 0) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else {
			// The list is cleared only on success, so a failed reply keeps the earlier elements,
			// and a null result leaves it empty.
			m_elements.removeAllElements();
			asysParmResult res = (asysParmResult) t.m_data;
			for (int i = 0; res != null && i < res.count(); i++) {
				asysParmVector row = res.get(i);
				asysUsrElement e = new asysUsrElement(getConnect());
				// Columns 2 to 5 give id, description, user class and element class; lower columns
				// are not read.
				e.m_elementId = row.get(2);
				e.m_descr = row.get(3);
				e.m_userSClass = row.get(4);
				e.m_eClassId = row.get(5);
				m_elements.addElement(e);
			}
		}
		// The raw reply is kept only when the collection was built with saveOrg true.
		if (m_saveOrg) m_xmlData = t.m_orgData;
		return t.m_rCode;
	}

	public int getCollCount() {
		return m_elements.size();
	}

	public asysApiBase getCollObject(int index) {
		if (index < 0 || index >= m_elements.size()) return null;
		return (asysApiBase) m_elements.elementAt(index);
	}
}
