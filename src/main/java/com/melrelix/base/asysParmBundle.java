/*
 * Holds a list of parameter items together with a batch header: a command, a status (error code
 * and detail text), a batch id and the lowest and highest sequence numbers recorded. Writing puts
 * the header in attributes, names the first item's class in itemclass, and wraps each item in a
 * LITEM element. Reading runs the other way. The first start tag outside an item loads the header,
 * and each LITEM creates an instance of that class by reflection. Tags inside an item go to that
 * item until its LITEM ends.
 */
package com.melrelix.base;

public class asysParmBundle extends asysParmList {

	private int bundleCmnd = 0;
	private String detail = "OK";
	private int error = 0;
	private String batchid = null;
	/**
	 * -1 at both ends marks that no sequence number has been recorded yet.
	 */
	private long startseq = -1;
	private long endseq = -1;

	public asysParmBundle() {
		// Replaces the field's initial 0, so a new bundle reports command 1.
		bundleCmnd = 1;

	}

	public String getBatchID() {
		return batchid;
	}

	public int getCommand() {
		return bundleCmnd;
	}

	public String getDetail() {
		return detail;
	}

	public long getEndSeq() {
		return endseq;

	}

	public int getError() {
		return error;

	}

	public long getStartSeq() {
		return startseq;

	}

	public void setBatchID(String batchid) {
		this.batchid = batchid;
	}

	public void setCommand(int cmnd) {
		bundleCmnd = cmnd;
	}

	/**
	 * Widens the [startseq, endseq] range: the first call sets both ends, and later calls move
	 * only the end they pass. Calls with 5, 3, 9 leave 3 and 9, and a value already inside the
	 * range changes nothing.
	 */
	public void setSeqNumber(long seqNumber) {
		if (startseq == -1 && endseq == -1) {
			startseq = seqNumber;
			endseq = seqNumber;
		} else {
			if (seqNumber < startseq)
				startseq = seqNumber;
			else if (seqNumber > endseq)
				endseq = seqNumber;
		}

	}

	public void setStatus(int error, String detail) {
		this.detail = detail;
		this.error = error;

	}

	public String serializeXml(org.w3c.dom.Document x, org.w3c.dom.Element p) {
		try {

			p.setAttribute("count", Integer.toString(m_items.size()));
			p.setAttribute("detail", detail);
			p.setAttribute("error", Integer.toString(error));
			p.setAttribute("command", Integer.toString(bundleCmnd));
			p.setAttribute("batchid", batchid);
			p.setAttribute("startseq", Long.toString(startseq));
			p.setAttribute("endseq", Long.toString(endseq));

			if (m_items.size() > 0) {
				// Only the first item's class is recorded, and the reader builds every LITEM from
				// that one name, so all items need to share a class.
				asysParmBase parm = (asysParmBase) m_items.elementAt(0);
				String itemClass = asysParmBase.getXvarmName(parm.getClass()
						.getName());
				p.setAttribute("itemclass", itemClass);

				for (int i = 0; i < m_items.size(); i++) {
					org.w3c.dom.Element itemSection = x.createElement("LITEM");
					p.appendChild(itemSection);
					parm = (asysParmBase) m_items.elementAt(i);
					// The first item that returns a non-empty message stops the loop and that
					// message is returned, so the items after it are not appended.
					String sRet = parm.serializeXml(x, itemSection);
					if (sRet != null && sRet.length() > 0) {
						return sRet;
					}
				}
				return "";
			}
			return "";

		} catch (org.w3c.dom.DOMException e) {
			return ("asysParmAgent::serializeXML --> " + e.getMessage());
		}
	}

	/**
	 * Writes the header attributes and the '>' that ends the caller's start tag, then each item in
	 * its own LITEM; the caller writes the bundle's closing tag. It returns "" whatever the items
	 * return.
	 */
	public String serializeXml(java.io.StringWriter xml) {

		xml.write("count=\"" + Integer.toString(m_items.size()) + "\" ");
		xml.write("detail=\"" + asysTransact.escapeAttr(detail) + "\" ");
		xml.write("command=\"" + Integer.toString(bundleCmnd) + "\" ");
		xml.write("error=\"" + Integer.toString(error) + "\" ");
		// batchid is left out when null, and on read getValue then gives null again.
		if (batchid != null)
			xml.write("batchid=\"" + batchid + "\" ");
		xml.write("startseq=\"" + Long.toString(startseq) + "\" ");
		xml.write("endseq=\"" + Long.toString(endseq) + "\" ");

		if (m_items.size() > 0) {
			asysParmBase parm = (asysParmBase) m_items.elementAt(0);
			String itemClass = asysParmBase.getXvarmName(parm.getClass()
					.getName());
			xml.write("itemclass=\"" + itemClass + "\" ");
			xml.write(">");
			for (int i = 0; i < m_items.size(); i++) {

				parm = (asysParmBase) m_items.elementAt(i);
				xml.write("<LITEM ");
				parm.serializeXml(xml);
				xml.write("</LITEM>");
			}
			return "";

		}
		xml.write(">");

		return "";

	}

	private boolean m_inItem = false;
	private asysParmBase m_curParm = null;

	public void newElement(String name, org.xml.sax.Attributes attrs) {

		if (name.equals("LITEM") && !m_inItem) {
			try {
				// The name comes from the itemclass attribute read with the header, and the class
				// needs a public no-argument constructor; if any step throws, the exception is
				// caught and this LITEM adds no item.
				Class itemClass = Class.forName(asysParmBase
						.getXvarmName(m_class));
				Object[] args = new Object[0];
				Class[] classes = new Class[0];
				java.lang.reflect.Constructor constr = itemClass
						.getConstructor(classes);

				m_curParm = (asysParmBase) constr.newInstance(args);
				m_items.addElement(m_curParm);
				// The item receives the LITEM tag itself, which is where field and file parameters
				// read their attributes.
				m_curParm.newElement(name, attrs);
				m_inItem = true;

			} catch (Exception e) {
			}
		} else {
			// An m_class that still equals "" means the header has not been read, so this tag is
			// the bundle's own; parseInt and parseLong throw if error, command, startseq or endseq
			// is missing or not numeric.
			if (!m_inItem && m_class.equals("")) {
				m_class = attrs.getValue("itemclass");
				detail = attrs.getValue("detail");
				error = Integer.parseInt(attrs.getValue("error"));
				bundleCmnd = Integer.parseInt(attrs.getValue("command"));
				batchid = attrs.getValue("batchid");
				startseq = Long.parseLong(attrs.getValue("startseq"));
				endseq = Long.parseLong(attrs.getValue("endseq"));

			} else if (m_inItem) {
				m_curParm.newElement(name, attrs);

			}

		}
	}

	public void endElement(String name) {
		// Once the LITEM ends, later tags are no longer forwarded to the finished item.
		if (name.equals("LITEM") && m_inItem) {
			m_inItem = false;
		}
	}

	public void dump(java.io.PrintWriter pDump) {
		super.dump(pDump);
		pDump.println("Batchid='" + batchid + "'");
		pDump.println("StartSeq='" + Long.toString(startseq));
		pDump.println("EndSeq=" + Long.toString(endseq));

		pDump.println("bundleCmnd=" + Integer.toString(bundleCmnd));
		pDump.println("detail='" + detail + "'");
		pDump.println("error=" + Integer.toString(error));

	}
}
