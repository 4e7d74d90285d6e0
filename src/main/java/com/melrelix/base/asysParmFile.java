/*
 * Describes one transferred file: its size, source and local paths, id, target volume, key,
 * checksum and filter settings, plus an optional input stream with its contents. The metadata is
 * written as XML attributes and read back from a start tag. finalizeFile then copies m_size bytes
 * from the attached stream into the local file or into a stream the caller gives, and detaches the
 * input. A stream must be attached whenever m_xfer is "TRUE" before finalizeFile is called.
 */
package com.melrelix.base;

public class asysParmFile extends asysParmBase {
	public asysParmFile() {
	}

	public java.io.InputStream m_stream = null;
	/**
	 * Holds the text "TRUE" or "FALSE" to show whether a stream is attached; on read it is
	 * overwritten from the xfer attribute.
	 */
	public String m_xfer = "FALSE";
	public long m_size = 0;
	public String m_localFile = "";
	public String m_srcFile = "";
	public String m_uniqueId = "";
	public String m_targetVol = "";
	public String m_key = "";
	public String m_filters = "";
	public String m_filterParms = "";
	public String m_checksum = "";

	/**
	 * Both overloads do the same thing; a null stream sets the flag back to "FALSE".
	 */
	public void setStream(java.io.FileInputStream fs) {
		m_stream = fs;
		if (fs != null) {
			m_xfer = "TRUE";
		} else {
			m_xfer = "FALSE";
		}
	}

	public void setStream(java.io.InputStream inputstream) {
		m_stream = inputstream;
		if (inputstream != null) {
			m_xfer = "TRUE";
		} else {
			m_xfer = "FALSE";
		}
	}

	public boolean hasStream() {
		if (m_xfer.equals("TRUE"))
			return true;
		else
			return false;
	}

	/**
	 * Only the two path attributes go through cleanChars, and a checksum that is null or "0" is
	 * written as empty.
	 */
	public String serializeXml(org.w3c.dom.Document x, org.w3c.dom.Element p) {
		try {
			p.setAttribute("xfer", m_xfer);

			p.setAttribute("size", Long.toString(m_size));
			p.setAttribute("localfile", cleanChars(m_localFile));
			p.setAttribute("srcfile", cleanChars(m_srcFile));
			p.setAttribute("uniqueid", m_uniqueId);
			p.setAttribute("targetvol", m_targetVol);
			p.setAttribute("key", m_key);
			p.setAttribute("checksum", (m_checksum == null || m_checksum
					.equals("0")) ? "" : m_checksum);
			p.setAttribute("filters", m_filters);
			p.setAttribute("fparms", m_filterParms);
			return "";

		} catch (org.w3c.dom.DOMException e) {
			return ("asysParmFile::serializeXML --> " + e.getMessage());
		}
	}

	public String serializeXml(java.io.StringWriter xml) {
		xml.write("xfer=\"" + m_xfer + "\" ");
		xml.write("size=\"" + Long.toString(m_size) + "\" ");
		xml.write("localfile=\"" + cleanChars(m_localFile) + "\" ");
		xml.write("srcfile=\"" + cleanChars(m_srcFile) + "\" ");
		xml.write("uniqueid=\"" + m_uniqueId + "\" ");
		xml.write("targetvol=\"" + m_targetVol + "\" ");
		xml.write("key=\"" + m_key + "\" ");
		xml.write("checksum=\""
				+ ((m_checksum == null || m_checksum.equals("0")) ? ""
						: m_checksum) + "\" ");
		xml.write("filters=\"" + m_filters + "\" ");
		xml.write("fparms=\"" + m_filterParms + "\" ");
		xml.write(">");
		return "";
	}

	/**
	 * Long.parseLong throws if size is missing, and a checksum of "0" is turned into an empty
	 * string, just as on write.
	 */
	public void newElement(String name, org.xml.sax.Attributes attrs) {
		m_xfer = attrs.getValue("xfer");
		m_size = Long.parseLong(attrs.getValue("size"));
		m_localFile = attrs.getValue("localfile");
		m_srcFile = attrs.getValue("srcfile");
		m_uniqueId = attrs.getValue("uniqueid");
		m_targetVol = attrs.getValue("targetvol");
		m_key = attrs.getValue("key");
		m_checksum = attrs.getValue("checksum");
		m_checksum = (m_checksum == null || m_checksum.equals("0")) ? ""
				: m_checksum;

		m_filters = attrs.getValue("filters");
		m_filterParms = attrs.getValue("fparms");
	}

	public void endElement(String name) {
	}

	public void newChars(char[] ch, int start, int len) {

	}

	/**
	 * When m_xfer is "TRUE", copies m_size bytes from m_stream into m_localFile and replaces its
	 * contents; otherwise returns true and does nothing. Errors are added to err and the result is
	 * then false.
	 */
	public boolean finalizeFile(StringBuffer err) {
		boolean ret = true;
		// Chunks are at most 512000 bytes, so a 1,200,000-byte file is read as 512000, 512000 and
		// 176000.
		int nBufferSize = 500 * 1024;
		if (m_xfer.equals("TRUE")) {
			java.io.FileOutputStream os = null;
			try {
				os = new java.io.FileOutputStream(
						m_localFile, false);
				boolean done = false;
				byte[] chunk = null;

				try {
					if (m_size > nBufferSize)
						chunk = new byte[nBufferSize];
					else
						chunk = new byte[(int) m_size];
				} catch (OutOfMemoryError oome) {
					err.append("Out of memory");
					done = true;
					ret = false;
				}

				long bytesWritten = 0;

				while (done == false) {
					long bytesToRead = 0;

					if ((m_size - bytesWritten) > nBufferSize)
						bytesToRead = nBufferSize;
					else
						bytesToRead = (m_size - bytesWritten);
					// read may return fewer bytes than asked, so the remainder is worked out again
					// from bytesWritten on each pass; -1 before m_size bytes means the input ended
					// early.
					long bytesRead = m_stream.read(chunk, 0, (int) bytesToRead);
					if (bytesRead < 0) {
						err.append("Unexpected end of file in transfer.");
						ret = false;
						done = true;
					} else {
						bytesWritten += bytesRead;
						os.write(chunk, 0, (int) bytesRead);
						if (bytesWritten >= m_size) {
							done = true;
						}
					}
				}
				os.flush();
				os.close();

				m_stream.close();
				// Detaching sets m_xfer to "FALSE", so a second call returns true without copying.
				setStream(null);
				return ret;
			} catch (Exception e) {
				// On an exception the streams are closed, but m_xfer stays "TRUE".
				err.append("Unexpected Exception : " + e.getMessage());
				ret = false;
				try {
					if (os != null)
						os.close();
					m_stream.close();
				} catch (Exception e2) {
				}
			}
		}
		return ret;

	}

	/**
	 * Makes the same copy into os, which the caller owns: os is flushed but left open, while the
	 * input stream is still closed and detached.
	 */
	public boolean finalizeFile(java.io.FileOutputStream os, StringBuffer err) {
		boolean ret = true;
		int nBufferSize = 500 * 1024;
		if (m_xfer.equals("TRUE")) {
			try {
				boolean done = false;
				byte[] chunk = null;

				try {
					if (m_size > nBufferSize)
						chunk = new byte[nBufferSize];
					else
						chunk = new byte[(int) m_size];
				} catch (OutOfMemoryError oome) {
					err.append("Out of memory");
					done = true;
					ret = false;
				}

				long bytesWritten = 0;

				while (done == false) {
					long bytesToRead = 0;

					if ((m_size - bytesWritten) > nBufferSize)
						bytesToRead = nBufferSize;
					else
						bytesToRead = (m_size - bytesWritten);
					long bytesRead = m_stream.read(chunk, 0, (int) bytesToRead);
					if (bytesRead < 0) {
						err.append("Unexpected end of file in transfer.");
						ret = false;
						done = true;
					} else {
						bytesWritten += bytesRead;
						os.write(chunk, 0, (int) bytesRead);
						if (bytesWritten >= m_size) {
							done = true;
						}
					}
				}
				os.flush();

				m_stream.close();
				setStream(null);
				return ret;
			} catch (Exception e) {
				err.append("Unexpected Exception : " + e.getMessage());
				ret = false;
				try {
					m_stream.close();
				} catch (Exception e2) {
				}
			}
		}
		return ret;

	}

}
