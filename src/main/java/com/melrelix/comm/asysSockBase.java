package com.melrelix.comm;

import com.melrelix.apis.asysSnooperListenerIF;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
* asysSockBase - baseclass for both the host and peer. Provides functionality
* to read and send individual transactions over the socket.
*/
public class asysSockBase {

	private Socket m_socket=null;
	private InputStream m_is = null;				// reader
	private OutputStream m_os = null;				// writer
	private SAXParser m_parser = null;	// xml parser
	public int m_sent = 0;
	public int m_received = 0;	
	public int m_filesSent = 0;
	public int m_filesReceived = 0;
	public boolean m_debug = false;
	public boolean m_bCheckFileSize = false;
	boolean m_inTempOnly = false;		// a server's socket: received files stay inside the temp folder
 	private asysSockRate m_sockRate;
	public String m_lastError = "";
	private asysTransactInIF	m_notify= null;

	/**
	 * Construct with flags to receive and/or send (or both);
	 * 
	 */
	public asysSockBase(Socket socket, boolean willReceive, 
		boolean willSend, int maxRate, int timewait)
	{
		m_socket = socket;
		try {
	      m_socket.setSoTimeout(timewait*1000);
			m_sockRate	= new asysSockRate(maxRate);
			if (willReceive) {
				m_is = m_socket.getInputStream();
				SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
					// transactions carry no DTD - refuse one so no external entities get resolved
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception fe) {}
				m_parser = factory.newSAXParser();
			}
			if (willSend) {
				m_os = m_socket.getOutputStream();
			}
		}
		catch (Exception ex)
		{
			m_lastError = ex.getMessage();
			if (m_debug) {
				System.out.println("asysSockBase - " + ex.getMessage());
				ex.printStackTrace(System.out);
			}
			Close();
			m_socket = null;
		}
	}	

	public boolean closeOutput () {
		try {
			if (m_os != null) {
				m_os.close();
				m_os = null;
			}
			return true;
		}
		catch (Exception ex) {
			m_lastError = ex.getMessage();
			return false;
		}
	}
	
	public boolean Close() {
		try {
			if (m_socket != null) {
				try {
					m_socket.shutdownInput();
					m_socket.shutdownOutput();
				} catch (Exception ex) {}	// already shut or reset: the socket is closed all the same
				m_socket.close();
				m_socket = null;
			}
			if (m_os != null) {
				m_os.close();
				m_os = null;
			}
			if (m_is != null) {
				m_is.close();
				m_is = null;
			}
			return true;
		} catch (Exception ex) {
			m_lastError = ex.getMessage();
			return false;
		}
	}

	public void setDebug (boolean flg) {
		m_debug = flg;
	}
	
	public void setCheckFileSize(boolean flg) {
		m_bCheckFileSize = flg;
	}

	public void setNotify(asysTransactInIF notify) {
		m_notify = notify;
	}
	
	/**
	 * Send a transaction over the open socket - either the recipient or initiator
	 * will be twaiting for one. Can send optional a single file or a list of files.
	 */
	public boolean send (asysTransact t, InputStream fStream, asysSnooperListenerIF listener) {
		StringWriter xml = new StringWriter (2000);
		m_lastError = "";		// this send's error, not an earlier one's
		try {
			xml.write ("<?xml version=\"1.0\" encoding=\"UTF-16\"?><XTORM>");
			xml.write ("<TRANS ");
			t.serializeXml(xml);
			xml.write ("</TRANS>");
			if (t.m_parm != null) {
				xml.write ("<PARM ");
				String parmClass 	= asysParmBase.getXvarmName(	t.m_parm.getClass().getName()	);
				xml.write ("class=\""+parmClass+"\" ");
				t.m_parm.serializeXml(xml);
				xml.write ("</PARM>");
			}
			if (t.m_data != null) {
				xml.write ("<DATA ");
				String dataClass 	= asysParmBase.getXvarmName(	t.m_data.getClass().getName());
				xml.write ("class=\""+dataClass+"\" ");
				t.m_data.serializeXml(xml);
				xml.write ("</DATA>");
			}
			xml.write("</XTORM>");
			// The XML declaration says UTF-16 and the "Unicode" charset writes UTF-16 with a byte
			// order mark, so the parser on the other side can detect the byte order; the length
			// prefix counts these bytes, not characters.
			byte[] buf = xml.toString().getBytes("Unicode");
			// The debug dump uses the platform default charset, so it does not match the bytes
			// actually sent.
			if (m_debug) dumpOutgoing(xml.toString().getBytes());
			// size field is 8 bytes in front of the XML content..
			Integer iLen = new Integer(buf.length);
			// The length is written as ASCII digits left-justified and space-padded to 8 bytes, so
			// for example 1234 becomes "1234    "; receive() trims the spaces before parsing, and
			// a length above 99999999 would overflow the field.
			String sLen = iLen.toString();
			StringBuffer sbLen = new StringBuffer(sLen);
			for (int i = sLen.length(); i < 8; i++) sbLen.append(" ");
			sLen = sbLen.toString();
			m_os.write (sLen.getBytes());
			m_os.write (buf);		// writes the actual transaction out
			m_sent += buf.length;
			// Type 3 means one file's bytes follow the XML on the same stream; the peer's
			// receive() must read exactly that many bytes plus the ack byte.
			if (t.m_type == 3)	{	// single file transfer	
				StringBuffer sb = new StringBuffer();
				StringBuffer fileErr = new StringBuffer();
				boolean xferRet=false;	
				asysTransmitSnooper snooper=new asysTransmitSnooper();
				if (listener!=null)	snooper.addSnooperListener(listener);
				long lstart = System.currentTimeMillis();				
				
				if (fStream != null) {	// send over the open stream instead of a file directly..
					xferRet= asysSockBaseFileBytes.sendFile (m_os, fStream, (asysParmFile) t.m_data,true,sb,snooper );
				}
				else {
					xferRet= asysSockBaseFiles.sendFile(m_os, (asysParmFile) t.m_data,true,fileErr,sb,snooper );
				}
				if (m_notify != null) {
					m_notify.debug(2, "FILE GET TIME (%1 : %2ms)", ((asysParmFile) t.m_data).m_key, Long.toString(System.currentTimeMillis() - lstart));
				}
				
				if (!xferRet) {
					m_lastError=sb.toString();
					if (fileErr.length()>0) {
						m_lastError = m_lastError + fileErr.toString();
					}
					return false;
				}
				else {
					m_filesSent++;
				}
			}
			else if (t.m_type == 4)	{	// multiple file transfer
				StringBuffer sb = new StringBuffer();
				asysTransmitSnooper snooper=new asysTransmitSnooper();
				if (listener!=null)	snooper.addSnooperListener(listener);
				
				if (!asysSockBaseFiles.sendFiles (m_os, (asysParmList) t.m_data, m_sockRate,sb,snooper)) {	// send a list of files
					m_lastError=sb.toString();
					return false;
				}
				else {
					m_filesSent += ((asysParmList) t.m_data).count();
				}
			}
			// The flush only runs on success; on failure the socket is closed in the catch
			// instead.
			m_os.flush();
		}
		catch (Exception ex) {
			if (m_notify!=null && m_notify.getDebugLevel()>=5) {
				System.out.println("asysSockBase.send() - " + ex.getMessage());
				System.out.println((xml != null) ? xml.toString() : "null");
				ex.printStackTrace(System.out);
			}
			Close();	
			m_lastError = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
			return false;
		} finally {
			// The transaction's end is always recorded here, on success or failure; the status
			// depends on m_lastError, which the start of each send clears.
			if (m_lastError.length() > 0) {
				t.end(false, m_lastError);
			}
			else {
				t.end(true, m_lastError);
			}
		}
		return true;
	}
	
	public asysTransact receive(ByteArrayOutputStream fStream) {
		return receive(fStream, null);
	}
		
	/**
	 * Receive the next transaction found on the socket. Returns null if something
	 * goes wrong (create an asysTransact if all is AOK). Can optionally push 
	 * a single file out an open stream or to the file system.
	 */
	public asysTransact receive(ByteArrayOutputStream fStream, asysSnooperListenerIF listener) {
		try {
			asysTransact t = null;
			// The 8-byte length header from send(); a short read or a closed stream gives null and
			// sets "Reading XML length".
			byte[] blen = readStream (8);
			if (blen != null) {
				String slen = new String(blen);
				slen = slen.trim();
				// A non-numeric header throws NumberFormatException, which the outer catch handles
				// by closing the socket.
				Integer iLen = new Integer(slen);
				m_received += iLen.intValue();
				byte[] bdata = readStream (iLen.intValue());
				if (bdata != null) {
					if (m_debug) dumpIncoming(bdata);
					ByteArrayInputStream bs = new ByteArrayInputStream(bdata);
					try {
						t = new asysTransact();		// empty transaction to load
						DataParser dp = new asysSockBase.DataParser(t);
						
						trace("XML Parsing...");

						// The parser fills t through DataParser; a PARM or DATA class that cannot
						// be created aborts the parse with a SAXException.
						m_parser.parse(bs, dp);

						trace("XML Parse Done");

						t.start();
						dp=null;
						// The raw XML bytes are kept on the transaction after a successful parse.
						t.m_orgData = bdata;						
						
						// The file bytes follow the XML directly on the socket, so they must be
						// read before the next receive() or that call would read file content as a
						// length header.
						if (t.m_type == 3) {	// is a single file transfer - receive to the open output stream or the file system
							StringBuffer sb = new StringBuffer ();
							boolean xferRet=false;
							asysTransmitSnooper snooper=new asysTransmitSnooper();
							
							if (listener!=null)	snooper.addSnooperListener(listener);		// send event to mainline for file progress/status

							long lstart = System.currentTimeMillis();
							if (fStream != null ) {
								xferRet = asysSockBaseFileBytes.readFile(m_is, fStream, (asysParmFile) t.m_data,true, sb,snooper );
							}															
							else if (m_inTempOnly && !asysSockBaseFiles.inTempFolder(((asysParmFile) t.m_data).m_localFile)) {
								// refused as a file that can't be created: its bytes and ack are read past
								asysSockBaseFiles.readFile(m_is, null, (asysParmFile) t.m_data, true, new StringBuffer(), snooper);
								sb.append("Error creating local file in file transfer :: " + ((asysParmFile) t.m_data).m_localFile + " is outside " + System.getProperty("java.io.tmpdir"));
							}
							else {
								xferRet= asysSockBaseFiles.readFile (m_is, 						// receiving stream
									(asysParmFile) t.m_data,true,sb,snooper,m_bCheckFileSize);	// read a file
							}															
							if (m_notify != null) {
								m_notify.debug(2, "FILE PUT TIME (%1 : %2ms)", ((asysParmFile) t.m_data).m_key, Long.toString(System.currentTimeMillis() - lstart));
							}
							
							
							// A failed file transfer still returns the transaction, marked with
							// rCode 3 and the error text, so the caller can answer it; only parse
							// or socket errors return null.
							if (!xferRet) {
								t.m_rCode	= asysTransact.RCODE_ERROR;
								t.m_reason1	= -1;
								t.m_errMsg	= sb.toString();
							}
							// This counter goes up even when the transfer failed.
							m_filesReceived++;
						}
						else if (t.m_type == 4)	{	// receive multiple files 
							StringBuffer sb = new StringBuffer ();
							asysTransmitSnooper snooper=new asysTransmitSnooper();
							
							if (listener!=null)	snooper.addSnooperListener(listener);		// send event to mainline for file progress/status

							asysParmList l = (asysParmList) t.m_data;
							boolean inTemp = true;
							for (int i = 0; m_inTempOnly && i < l.count(); i++) {
								String to = ((asysParmFile) l.get(i)).m_localFile;
								if (i == 0 && to.indexOf("MERGEFILETO") > -1) {		// one target for all
									String fName[] = to.split("##");	// checked under the name readFiles opens
									inTemp = fName.length > 1 && asysSockBaseFiles.inTempFolder(fName[1]);
									break;
								}
								inTemp &= asysSockBaseFiles.inTempFolder(to);
							}
							if (!inTemp) {
								// refused as files that can't be created: their bytes and the ack are read past
								for (int i = 0; i < l.count(); i++)
									asysSockBaseFiles.readFile(m_is, null, (asysParmFile) l.get(i), i == l.count() - 1, new StringBuffer(), snooper);
								sb.append("Error creating local file in file transfer :: a target is outside " + System.getProperty("java.io.tmpdir"));
							}
							if(!inTemp || !asysSockBaseFiles.readFiles (m_is,  (asysParmList) t.m_data,sb,snooper,m_bCheckFileSize))  {
								t.m_rCode	= asysTransact.RCODE_ERROR;
								t.m_reason1	= -1;
								t.m_errMsg	= sb.toString();
							}
							m_filesReceived += ((asysParmList) t.m_data).count();
						}
					}	
 					catch (Exception e) {
						if (m_debug) {
							System.out.println("asysSockBase.receive() - 1 " + e.getMessage());
							e.printStackTrace(System.out);
						}
						// After a parse failure the stream position no longer matches the frame
						// layout, so the connection is closed instead of reused.
						Close();
						t = null;
						m_lastError = e.getMessage();
						// The failing XML is always dumped, even with debug off.
						dumpIncoming(bdata);
					}
					catch (OutOfMemoryError me) {
						t = null;
						m_lastError = "Parser out of memory Exception " + me.getMessage();
						Close();
					}
				} else {m_lastError = "Reading XML content";}
			} else {m_lastError = "Reading XML length";}
			return t;
		}
		catch (Exception ex) {
			if (m_debug) {
				System.out.println("asysSockBase.receive() - 2 " + ex.getMessage());
				ex.printStackTrace(System.out);
			}
			Close();
			m_lastError = ex.getMessage();
			return null;
		}
	}
	
	/**
	 * Version of readStream that takes a buffer to accept the read data. Returns
	 * the buffer if all went well, null otherwise.
	 */
	private byte[] readStream (	byte[] bret, int num	) {
		int actualRead=0;
		int toRead = num;
		int lenData = 0;
		try {
			while (lenData < num) {
				actualRead =	m_is.read(bret, lenData, toRead);
				if (actualRead > -1) {
					lenData += actualRead;
					toRead = num - lenData;
				}
				else {
					return null;
				}
			}
			return bret;

		}
		catch (Exception e) {	}
		return null;
	}
	
	/**
	 * Read in num bytes from the open stream and return them to the caller. A null is
	 * returned if an error occurs. The buffer grows as the data arrives.
	 */
	private byte[] readStream (int num) {
		// A negative length from the header is rejected here.
		if (num < 0) {
			return null;
		}
		int actualRead=0;
		byte[] bret = new byte[Math.min(num, 65536)];
		int lenData = 0;
		try {
			while (lenData < num) {
				if (lenData == bret.length) {
					bret = Arrays.copyOf(bret, (int) Math.min((long) num, 2L * bret.length));
				}
				actualRead =	m_is.read(bret, lenData, bret.length - lenData);
				if (actualRead > -1) {
					lenData += actualRead;
				}
				else {
					return null;
				}
			}
			return bret;
		}
		catch (Exception e) {	}
		return null;
	}

	/**
	 * SAX handler that routes each element to the TRANS, PARM or DATA object according to the
	 * section it is in, and creates the PARM and DATA objects by reflection from their class
	 * attributes.
	 */
	class DataParser extends DefaultHandler {
		private asysTransact m_trans;
		private asysParmBase m_parms = null;
		private asysParmBase m_data = null;
		private boolean			m_inParms = false;
		private boolean			m_inData	= false;
		private boolean			m_inTrans	= false;
		
		public DataParser (asysTransact t) { m_trans = t; }

		public void startDocument() throws SAXException {	}
		public void endDocument() throws SAXException { 
			m_trans = null;
			m_parms = null;
			m_data = null;
		}

		public void startElement (String uri, String localName, String qName, Attributes attributes)
		throws SAXException {
			// Inside TRANS every nested element goes to the transaction, even ones named PARM or
			// DATA.
			if (qName.equals("TRANS")  || m_inTrans) {
				m_inTrans = true;
				m_trans.newElement(qName, attributes);
			}
			else if (qName.equals("PARM")) {
				m_inParms = true;
				try {
					Class parmClass = Class.forName (	asysParmBase.getXvarmName(	attributes.getValue("class")	), false, asysSockBase.class.getClassLoader ()	);
					// only parameter classes may be created from the received XML (checked before it is initialised)
					if (!asysParmBase.class.isAssignableFrom(parmClass)) {
						throw new SAXException("Unknown parm class " + attributes.getValue("class"));
					}
					Object[] args = new Object[0];
					Class[] classes = new Class[0];
					Constructor constr = parmClass.getConstructor(classes);					
					m_parms = (asysParmBase)  constr.newInstance(args);					
					m_trans.m_parm = m_parms;
					m_parms.newElement(qName, attributes);
				} catch (Exception ex) {
						throw new SAXException("Unknown parm class " + attributes.getValue("class"));
				}
			}
			else if (m_inParms) {
				m_parms.newElement(qName, attributes);
			}
			else if (qName.equals("DATA")) {
				m_inData = true;
				try {
					Class dataClass = Class.forName (	asysParmBase.getXvarmName(	attributes.getValue("class")	), false, asysSockBase.class.getClassLoader ()	);
					// only parameter classes may be created from the received XML (checked before it is initialised)
					if (!asysParmBase.class.isAssignableFrom(dataClass)) {
						throw new SAXException("Unknown data class " + attributes.getValue("class"));
					}
					Object[] args = new Object[0];
					Class[] classes = new Class[0];
					Constructor constr = dataClass.getConstructor(classes);					
					m_data = (asysParmBase)  constr.newInstance(args);					
					m_trans.m_data = m_data;
					m_data.newElement(qName, attributes);
				} catch (Exception ex) {
						throw new SAXException("Unknown data class " + attributes.getValue("class"));
				}
			}
			else if (m_inData) {
				m_data.newElement(qName, attributes);
			}
		}

		public void endElement (String uri, String localName, String qName) throws SAXException {
			if (qName.equals("TRANS")) {
				m_inTrans = false;
				m_trans.endElement(qName);
			}
			else if (qName.equals("PARM")) {
				m_inParms = false;
				m_parms.endElement(qName);
			}
			else if (qName.equals("DATA")) {
				m_inData = false;
				m_data.endElement(qName);
			}
			else if (m_inTrans) 
				m_trans.endElement(qName);
			else if (m_inParms) {
				m_parms.endElement(qName);
			}
			else if (m_inData) {
				m_data.endElement(qName);
			}
		}

		public void characters (char ch[], int start, int length) 
			throws SAXException {
			if (m_inTrans) 
				m_trans.newChars(ch, start, length);
			else if (m_inParms) 
				m_parms.newChars(ch, start, length);
			else if (m_inData)
				m_data.newChars(ch, start, length);
		}
	}

	/**
	 * Create a file called <timestamp>_XML_IN so IT can see the transactions arriving.
	 */
	private void dumpIncoming (byte[] rawData) {
		try {
			// "hh" is the 12-hour clock and there is no AM or PM, so morning and evening dumps in
			// the same second share a file; the file is opened in append mode.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_hhmmss");
			String file = formatter.format(new Date(System.currentTimeMillis()));
			file = file + "_XML_IN.log";
			FileOutputStream fDump = new FileOutputStream (file, true);
			try {
				fDump.write (rawData);
			} finally {
				fDump.close();
			}
		} catch (Exception e) {}	// but we cant do anything
	}

	/**
	 * Write the XML we send out to a file.
	 */
	private void dumpOutgoing (byte[] rawData) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_hhmmss");
			String file = formatter.format(new Date(System.currentTimeMillis()));
			file = file + "_XML_OUT.log";
			FileOutputStream fDump = new FileOutputStream (file, true);
			try {
				fDump.write (rawData);
			} finally {
				fDump.close();
			}
		} catch (Exception e) {}	// but we cant do anything
	}

	private void trace(String m) {
		if (m_notify!=null) m_notify.trace(m);
	}
	
	 
}
