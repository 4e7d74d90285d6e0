/*
 * Reads XML transactions from a session's socket and writes them back, together with any file
 * bytes that follow a transaction. Reading takes an 8-byte length, then that many XML bytes.
 * DataParser fills an asysTransact, creating its PARM and DATA objects from class names carried in
 * the XML, and the result goes to the observer. Transactions of type 3 (one asysParmFile) and type
 * 4 (an asysParmList) are followed on the same connection by raw file bytes, which are sent and
 * read in blocking mode. Those bytes are framed by the static
 * sendFile/sendFiles/readFile/readFiles helpers: each file is sized by its entry, and one ack byte
 * (0 ok, 1 failed) ends the transfer.
 */
package com.melrelix.comm;

import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.nio.Session;
import com.melrelix.comm.nio.asysByteBufferPool;
import com.melrelix.comm.nio.asysCommThreadPool;
import com.melrelix.comm.nio.asysCommThreadWorker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Worker that reads and writes XML transactions, and the file
 * transfers that follow them, on a session's socket.
 */
public class asysCommWorker extends asysCommThreadWorker {
	/**
	 * One SAX parser per worker, made in initialize; it stays null if the factory cannot create
	 * one, and receiveProcess then ends in its exception handling.
	 */
	private SAXParser m_parser = null;
	public boolean m_debug = false;
	public boolean m_bCheckFileSize = false;
	private asysSockRate m_sockRate = new asysSockRate(0);	// unlimited, as asysSockSrvr gives its links
	/**
	 * Optional listener: log and trace do nothing while it is null, and a debug level of exactly 6
	 * also prints raw sent and received XML to the console.
	 */
	private asysTransactInIF m_notify = null;
	private asysCommThreadPool<asysCommWorker> threadPooler;
	
	/**
	 * Copies the pool, listener and both flags from another worker, but builds its own parser and
	 * gets its own unlimited m_sockRate from the field initializer. m_debug is set before
	 * initialize runs, so parser setup errors are printed when the source worker was in debug
	 * mode.
	 */
	public asysCommWorker(asysCommWorker other) throws Exception {
		super(other);
		threadPooler = other.threadPooler;
		m_notify = other.getNotify();
		m_debug = other.m_debug;
		m_bCheckFileSize = other.m_bCheckFileSize;
		initialize();		
	}
	
	public asysCommWorker(asysCommThreadPool<asysCommWorker> threadPooler, asysByteBufferPool bufferPool) throws Exception {
		super(bufferPool, 0);
		this.threadPooler = threadPooler;		
		initialize();		
	}
	
	/**
	 * Leaves threadPooler null until setThreadPooler is called.
	 */
	public asysCommWorker() throws Exception {		
		initialize();
	}
			
	private void initialize() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs from received XML
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception ignore) {}
			m_parser = factory.newSAXParser();			
		} catch (Exception e) {
			// m_debug is still false here when called from the two other constructors, so their
			// setup errors pass silently.
			if (m_debug) {
				System.out.println("asysSockBase - " + e.getMessage());
				e.printStackTrace(System.out);
			}
		}		
	}
	
	public void setThreadPooler(asysCommThreadPool<asysCommWorker> threadPooler) {
		this.threadPooler = threadPooler;
	}

    public void setDebug(boolean flg) {
    	m_debug = flg;
    }
    
    public void setCheckFileSize(boolean flg) {
    	m_bCheckFileSize = flg;
    }
    
	public void setNotify(asysTransactInIF notify) {
		m_notify = notify;
	}
	
	public asysTransactInIF getNotify() {
		return m_notify;
	}

	/**
	 * Level and text go to the listener unchanged; parm1 and parm2 fill the %1 and %2 markers that
	 * the messages use.
	 */
	protected void log(int level, String message, String parm1, String parm2) { 
		if (m_notify != null) m_notify.debug(level, message, parm1, parm2); 
	}
	
	/**
	 * Read the actual process request using sax to parse the content into the 
	 * transaction structures.  The XML names the parm and data classes
	 * the DataParser instantiates.
	 */
	protected void receiveProcess(Session session) throws Exception {
		log(5, "[%1] receive processRequest", getName(), "");
		
		asysTransact t = null;
		try {
			// get the length                    
			byte[] blen = getMessage(session, 8);
            // A failed read leaves t null; the observer is still called, with null, at the end of
            // the try.
            if (blen == null) {
            	session.setLastError("Reading XML length");
            }
            else {
    			String slen = new String(blen);	
    			slen = slen.trim();
    			Integer iLen = new Integer(slen);
				// Only the XML byte count is added, not the eight length bytes or any file bytes.
				session.addTotalReceived(iLen.intValue());
				
				// read the actual data                    
				byte[] bdata = getMessage(session, iLen);
				if (bdata == null) {
					session.setLastError("Reading XML content");
				}
				else {            	 
					if (this.m_notify != null && m_notify.getDebugLevel() == 6) {
                    	System.out.println("RECEIVED: (" + iLen + ") " + new String(bdata));
					}
					if ( m_debug ) dumpIncoming(bdata);
					
                    // parse the data
                    ByteArrayInputStream bs = new ByteArrayInputStream(bdata);
                    try {
	                    t = new asysTransact();
	                    DataParser dp = new DataParser(t);
	                    
	    	            trace("XML Parsing...");
                        m_parser.parse(bs, dp);
	    	            trace("XML Parse Done");
                              
                        // clean up
                        dp = null;                                
                        // Keeps the exact received bytes with the parsed transaction.
                        t.m_orgData = bdata;                             
	                                        	                       
                        // handle files                                
                        if (t.m_type == 3) {            
                        	StringBuffer sb = new StringBuffer();
                        	boolean xferRet = false;
                        	asysTransmitSnooper snooper = new asysTransmitSnooper();
                        	
                        	long lstart = System.currentTimeMillis();
                        	// Blocking mode makes socket reads wait for data instead of returning
                        	// zero bytes, which readFile treats as end of input.
                        	super.configureBlocking(session, true);
                        	InputStream is = super.getInputStream(session);
                        	xferRet = readFile(session, is, (asysParmFile)t.m_data, true, sb, snooper, this.m_bCheckFileSize);

                        	log(1, "FILE PUT TIME (%1 : %2ms)", ((asysParmFile)t.m_data).m_key, Long.toString(System.currentTimeMillis() - lstart));

                        	// A failed transfer does not throw; it is reported inside the
                        	// transaction, so the observer still gets t with RCODE_ERROR and the
                        	// collected messages.
                        	if (xferRet == false) {
                        		t.m_rCode = asysTransact.RCODE_ERROR;
                        		t.m_reason1 = -1;
                        		t.m_errMsg = sb.toString();
                        	}
                        	// Non-blocking mode is restored on success and on failure, but not if
                        	// readFile throws.
                        	super.configureBlocking(session, false);
                        	
                        	// The file is counted whether or not the transfer succeeded.
                        	session.addTotalFilesReceived();
                        }
                        else {
                        	if (t.m_type == 4) {
                            	StringBuffer sb = new StringBuffer();
                                asysTransmitSnooper snooper = new asysTransmitSnooper();
                            	super.configureBlocking(session, true);
                        		InputStream is = super.getInputStream(session);
                                if (!readFiles(session, is, (asysParmList)t.m_data, sb, snooper, this.m_bCheckFileSize)) {
                        			t.m_rCode = asysTransact.RCODE_ERROR;
                        			t.m_reason1 = -1;
                        			t.m_errMsg = sb.toString();
                        		}
                                super.configureBlocking(session, false);
                            	// Adds every entry in the list, whatever readFiles reported.
                            	session.addTotalFilesReceived(((asysParmList)t.m_data).count());
                        	}
                        }                     
                    } 
                    catch (Exception e) {
                    	if (m_debug) {
							System.out.println("asysSockBase.receive() - 1 " + e.getMessage());
							e.printStackTrace(System.out);
						}
                        closeConnection(session, true);
						t = null;
						session.setLastError(e.getMessage());
						dumpIncoming(bdata);
                    }
                    catch (OutOfMemoryError me) {
                    	t = null;
                    	session.setLastError("Parser out of memory Exception " + me.getMessage());
                    	closeConnection(session, true);
                    }
                }                    
            }
			// Runs for every path that reaches it: with the parsed transaction, or with null after
			// a failed read or parse.
			getObserver().transact(session, t);	 	
		}
		catch (Exception ex) {
			if (m_debug) {
				System.out.println("asysSockBase.receive() - 2 " + ex.getMessage());
				ex.printStackTrace(System.out);
			}                        
            closeConnection(session, true);
			session.setLastError(ex.getMessage());
		}                                      
		log(6, "[%1] receive processRequest [end]", getName(), "");
	}
	
	/**
	 * SAX handler that routes each element and text run to one of three objects: the transaction
	 * for TRANS, the parm object for PARM, or the data object for DATA. The flags record which
	 * section is open. A section's own start tag creates its object and is passed to it, so the
	 * object can read its attributes.
	 */
	class DataParser extends DefaultHandler {
		private asysTransact m_trans;
		private asysParmBase m_parms = null;
		private asysParmBase m_data = null;
		private boolean m_inParms = false;
		private boolean m_inData = false;
		private boolean m_inTrans = false;
		
		public DataParser(asysTransact t) {
			m_trans = t;
		}
		
		public void startDocument() throws SAXException {	
		}
		
		/**
		 * Drops its references once parsing ends; the filled transaction lives on with the caller.
		 */
		public void endDocument() throws SAXException {
			m_trans = null;
			m_parms = null;
			m_data = null;
		}
		
		public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Elements named TRANS, and any element while TRANS is open, go to the transaction;
			// only the other elements are checked for PARM and DATA.
			if (!qName.equals("TRANS") && !m_inTrans) {
				if (qName.equals("PARM")) {
					m_inParms = true;
					try {
						// get the parm object 
						Class parmClass = Class.forName(asysParmBase.getXvarmName(attributes.getValue("class")), false, asysCommWorker.class.getClassLoader());
						// only parameter classes may be created from the received XML
						if (!asysParmBase.class.isAssignableFrom(parmClass)) throw new SAXException("Unknown parm class " + attributes.getValue("class"));
						Object[] args = new Object[0];
						Class[] classes = new Class[0];
						// The parm class needs a public no-argument constructor; without one the
						// lookup throws and the parse fails.
						Constructor constr = parmClass.getConstructor(classes);
						m_parms = (asysParmBase)constr.newInstance(args);
						m_trans.m_parm = m_parms;
					
						// call method to handle element
						m_parms.newElement(qName, attributes);
					}
					catch (Exception e) {
						throw new SAXException("Unknown parm class " + attributes.getValue("class"));
					}
				}
				else {
					// While PARM is open, every nested element goes to the parm object, including
					// one named DATA.
					if (m_inParms) { 
						// if we are handling parms, then pass this off to the current parm handler
						m_parms.newElement(qName, attributes);
					}
					else {
						if (qName.equals("DATA")) {
							m_inData = true;
						
							try {
								Class dataClass = Class.forName(asysParmBase.getXvarmName(attributes.getValue("class")), false, asysCommWorker.class.getClassLoader());
								// only parameter classes may be created from the received XML
								if (!asysParmBase.class.isAssignableFrom(dataClass)) throw new SAXException("Unknown data class " + attributes.getValue("class"));
								Object[] args = new Object[0];
								Class[] classes = new Class[0];
								Constructor constr = dataClass.getConstructor(classes);
								m_data = (asysParmBase)constr.newInstance(args);
								m_trans.m_data = m_data;
							
								// call method to handle element
								m_data.newElement(qName, attributes);
							}
							catch (Exception e) {
								throw new SAXException("Unknown data class " + attributes.getValue("class"));
							}
						}
						else {
							// Elements outside TRANS, PARM and DATA are ignored.
							if (m_inData) { 
								// if we are handling data, then pass this off to the current data handler								
								m_data.newElement(qName, attributes);
							}
						}
					}
				}
			}
			else {
				m_inTrans = true;
				m_trans.newElement(qName, attributes);
			}
		}
		
		public void endElement (String uri, String localName, String qName) throws SAXException {
			// A section's closing tag clears its flag and is passed to that section's object.
			// Other closing tags are routed to TRANS first, then PARM, then DATA, the same order
			// startElement uses.
			if (qName.equals("TRANS")) {
				m_inTrans = false;
				m_trans.endElement(qName);
			}
			else {
				if (qName.equals("PARM")) {
					m_inParms = false;
					m_parms.endElement(qName);					
				}
				else {
					if (qName.equals("DATA")) {
						m_inData = false;
						m_data.endElement(qName);					
					}
					else {
						if (m_inTrans)
							m_trans.endElement(qName);
						else
							if (m_inParms)
								m_parms.endElement(qName);		
							else
								if (m_inData)
									m_data.endElement(qName);
					}
				}
			}
		}
			
		/**
		 * Text outside any open section is dropped.
		 */
		public void characters (char[] ch, int start, int length) throws SAXException {
			if (m_inTrans) {
				m_trans.newChars(ch, start, length);
			}
			else {
				if (m_inParms) { 
					m_parms.newChars(ch, start, length);
				}
				else {
					if (m_inData) { 
						m_data.newChars(ch, start, length);
					}
				}
			}
		}	
	}
	
	/**
	 * Debug feature.  Dump the full raw XML contents to a file named
	 * after the current time with the suffix _XML_IN.log.
	 * @param rawData  full raw xml data read from the socket
	 */
	private void dumpIncoming(byte[] rawData) {
		// The file goes to the working directory and is named after the current time in a 12-hour
		// format. Dumps from the same second, or from the same clock time twelve hours apart,
		// append to one file. Any error is ignored.
		try {
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_hhmmss");
    		String file = formatter.format(new Date(System.currentTimeMillis()));
    		file = file + "_XML_IN.log";
    		FileOutputStream fDump = new FileOutputStream(file, true);
    		try {
    			fDump.write(rawData);
    		}
    		finally {
    			fDump.close();
    		}
    	} 
    	catch (Exception e) {
    	}			
	}
			
	/**
	 * Sends a formated XML request for the transaction held as the
	 * current data of the session.  After the XML is sent
	 * the code will then check if the transaction is requesting
	 * a send file or send files.  If so, it will switch to blocking
	 * mode and start transmitting files.
	 */
	protected void sendProcess(Session session) {
    	// Sends the transaction stored as the session's current data, then any file bytes its type
    	// calls for.
    	SocketChannel channel = session.getSocketChannel() ; 
    	asysTransact t = (asysTransact)session.getCurrentData();
    	
		log(6, "[%1] send processRequest", getName(), "");
    	// With nothing queued it returns at once, before the try, so current data is left as it
    	// is.
    	if (t == null) return;
    	
    	StringWriter xml = new StringWriter(2000);
    	try {
    		// The declared UTF-16 matches the "Unicode" charset used for the bytes below, which
    		// Java encodes as big-endian UTF-16 with a byte-order mark.
    		xml.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?><XTORM>");
    		// The start tag is left open: serializeXml has to write the rest of it and the
    		// element's content before the closing tag is appended.
    		xml.write("<TRANS ");
    		t.serializeXml(xml);
    		xml.write("</TRANS>");
    		if (t.m_parm != null) {
    			xml.write("<PARM ");
    			// The class attribute is what DataParser on the other side loads to rebuild this
    			// object.
    			String parmClass = asysParmBase.getXvarmName(t.m_parm.getClass().getName());
    			xml.write("class=\"" + parmClass + "\" ");
    			t.m_parm.serializeXml(xml);
    			xml.write("</PARM>");
    		}
    		if (t.m_data != null) {
    			xml.write("<DATA ");
    			String dataClass = asysParmBase.getXvarmName(t.m_data.getClass().getName());
    			xml.write("class=\"" + dataClass + "\" ");
    			t.m_data.serializeXml(xml);
    			xml.write("</DATA>");
    		}
    		xml.write("</XTORM>");
    		
    		byte[] buf = xml.toString().getBytes("Unicode");
    				            				            		    		    		    		    			
    		// The dump uses the platform's default encoding, not the UTF-16 bytes that are sent.
    		if ( m_debug ) dumpOutgoing(xml.toString().getBytes());
    		
    		if (m_notify != null && m_notify.getDebugLevel() == 6) System.out.println("SEND : " + xml.toString());
    		
    		// send the data
    		super.write(session, buf, true);
    		// Counts the encoded XML bytes only.
    		session.addTotalSent(buf.length);
    		
    		// need to do file check here
        	if (t.m_type == 3) {    // one file to send
        		// Blocking mode lets transferTo and the padding and ack writes below run to
        		// completion on the socket.
        		super.configureBlocking(session, true);
        		// The socket's plain output stream carries the padding and ack bytes that follow
        		// the file data.
        		OutputStream out = channel.socket().getOutputStream();        	
        		StringBuffer sb = new StringBuffer();
        		StringBuffer fileErr = new StringBuffer();
        		boolean xferRet = false;
        		asysTransmitSnooper snooper = new asysTransmitSnooper();
        		
        		long lstart = System.currentTimeMillis();
        		xferRet = sendFile(session, out, (asysParmFile)t.m_data, true, fileErr, sb, snooper);

        		if (m_notify != null) m_notify.debug(2, "FILE GET TIME (%1 : %2ms)", ((asysParmFile)t.m_data).m_key, Long.toString(System.currentTimeMillis() - lstart));
        		
        		// Socket-side messages come first, then file-side ones. Returning here skips the
        		// end log and the switch back to non-blocking mode, but the finally block still
        		// clears current data.
        		if (xferRet == false) {
        			String lastError = sb.toString();
            		if (fileErr.length() > 0) lastError = lastError + fileErr.toString(); 
        			session.setLastError(lastError);
        			return;
        		}
        		else {
        			session.addTotalFilesSent();
            		out.flush();
            		super.configureBlocking(session, false);
        		}        		
    		}
    		else {
    			if (t.m_type == 4) {
    				super.configureBlocking(session, true);
    				OutputStream out = channel.socket().getOutputStream();        	
    				StringBuffer sb = new StringBuffer();
            		asysTransmitSnooper snooper = new asysTransmitSnooper();
            		
    				// m_sockRate was built with 0, so sendFiles is not made to wait between files
    				// here.
    				if (sendFiles(session, out, (asysParmList)t.m_data, m_sockRate, sb, snooper)) {
    					session.addTotalFilesSent(((asysParmList)t.m_data).count());
                		out.flush();
                		super.configureBlocking(session, false);
    				}
    				else {
    					session.setLastError(sb.toString());
    					return;
    				}
    			}
    		}
    	}
    	catch(Exception ex) {
    		if (m_notify != null && m_notify.getDebugLevel() >= 5) {
    			System.out.println("asysSockBase.send() - " + ex.getMessage());
    			System.out.println(xml != null ? xml.toString() : "null");
    			ex.printStackTrace(System.out);
    		}
    		session.setLastError(ex.getMessage());
    	}
    	finally {
    		// Clears current data on every path once a transaction was found, including after
    		// errors.
    		session.setCurrentData(null);
    	}
		log(6, "[%1] send processRequest [end]", getName(), "");
	}
		
	/**
	 * Returns whether the file went out intact. Files backed by a FileInputStream are copied with
	 * FileChannel.transferTo, then padded with zeros to their declared size and, if sendAck is
	 * set, followed by an ack byte. Any other stream is handed to asysSockBaseFiles.sendFile, and
	 * its result is returned directly. Socket errors go to sockErr and file errors to err.
	 */
	public static boolean sendFile(Session session, OutputStream out, asysParmFile f, boolean sendAck, StringBuffer err, StringBuffer sockErr, asysTransmitSnooper snooper) {
		boolean done = false;
		boolean sentOk = true;
		long bytesSent = 0;
		boolean bStreamTransfer = false;
		
		if ( (f.m_stream instanceof FileInputStream) ) {
			boolean bDirect = false;
			String DIRECT = "DIRECT:";
			// "DIRECT:" anywhere in the source name marks a file whose bytes are not sent:
			// bytesSent is set to the full size, so neither the transfer nor the padding writes
			// anything and only the ack goes out.
			if (f.m_srcFile.indexOf(DIRECT) >= 0) bDirect = true;
					
			if (bDirect) {
				done = true;
				sentOk = true;
				bytesSent = f.m_size;
			}                        		
		
    		if (snooper != null) {
        		snooper.setTotalFiles(1);
        		snooper.setFileCount(1);
        		snooper.setSize(f.m_size);
        		snooper.setByteCount(0);
            	snooper.setLastError(err.toString());
            	snooper.sendEvent();
    		}		
		}
		else {
			bStreamTransfer = true;
		}
		
        if (!done) {   
            try {  
            	if (!bStreamTransfer) {
            		FileChannel in = ((FileInputStream)f.m_stream).getChannel();
            		long toSend = f.m_size;	// from the stream's position (a segment starts inside its file)
            		
            		while (toSend > 0) {
            			// transferTo does not move the channel's position, so the offset adds the
            			// bytes already sent. E.g. position 1000 and size 300: if the first call
            			// sends 200, the next call starts at 1200 for the remaining 100.
            			long transferedSize = in.transferTo(in.position() + bytesSent, toSend, session.getSocketChannel()); 
            			// Zero bytes moved is taken as the source running out before the declared
            			// size; breaking out keeps the loop from spinning.
            			if (transferedSize == 0) {
            				err.append("Unexpected end of file in transfer.  Expected file size = " + Long.toString(f.m_size) + " -> " + f.m_uniqueId);
            				sentOk = false;
            				break;
            			}
            			toSend -= transferedSize;
            			bytesSent += transferedSize;
            		} 
            	}
            	else {
            		sentOk = asysSockBaseFiles.sendFile(out, f, sendAck, err, sockErr, snooper);            			
            	}
            }                        
            catch (IOException e) {
                sockErr.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
            	sentOk = false;
                done = true;
            }
            catch (Exception e) {
            	err.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
            	sentOk = false;
                done = true;
            }     
            // The stream path returns here, without the padding, ack and stream close below.
            if (bStreamTransfer) return sentOk;
        }
        
        // fill up data read to file size
        if (out != null) {
            // The receiver reads exactly m_size bytes, so any shortfall is filled with zeros to
            // keep both sides in step. E.g. size 300 with 200 sent writes 100 zero bytes, and the
            // ack then reports failure.
            while (bytesSent < f.m_size) {
                try {
                	out.write(0);
                	bytesSent++;
                }
                catch (Exception e) {
                	sockErr.append("Error sending file to socket :: " + e.getMessage() + " -> " + f.m_uniqueId);
                	sentOk = false;
                	break;
                }
            }
       		// One ack byte: 0 for success, 1 for failure. sendFiles passes false and writes a
       		// single ack after the whole list instead.
       		if ( sendAck ) {
           		try {
           			if (sentOk == true)
           				out.write(0);
           			else
           				out.write(1);
           		}
           		catch (Exception e) {
           			sockErr.append("Error sending ack for file :: " + e.getMessage() + " -> " + f.m_uniqueId);
           			sentOk = false;
           		}       			
       		}
        }
        
        // Closes the source stream and clears it from the entry. A flush failure, including one
        // caused by a null out, is ignored.
        try {
        	if (f.m_stream != null) {
        		f.m_stream.close();
        		f.m_stream = null;
        	}            	
        	out.flush();            	 
        } catch (Exception e) {}
        
        if ( snooper != null ) {
        	snooper.setLastError(err.toString());
        	snooper.sendEvent();
        }

        return sentOk;
	}
	
	/**
	 * Reads multiple files from a socket channel.  The size of each
	 * file is taken from its entry in the list.  A final ack is
	 * read to ensure all contents have been received before
	 * process continues.  Files can be merged into one local file
	 * by using a special name in the first entry
	 * @return returns false if a problem was encountered
	 */
	public static boolean readFiles(Session session, InputStream in, asysParmList list, StringBuffer err, asysTransmitSnooper snooper, boolean bCheckFileSize) {
		// Reads each listed file in order with no per-file ack, then one final ack for the whole
		// list. The result is false if any file, the merge target, the size check or the ack
		// failed, and the messages collect in err.
		boolean bAllOk = true;
		FileOutputStream fos = null;
		boolean isMerge = false;
		String localFileName = null;
		long totalFileSize = 0;
		
		for(int i = 0; i < list.count(); i++) {
			asysParmFile f = (asysParmFile)list.get(i);
			// The sum of all declared sizes; the merged file's length is checked against it.
			totalFileSize += f.m_size;
			
			// Only the first entry is checked for the merge marker.
			if (i == 0 && f.m_localFile.indexOf("MERGEFILETO") > -1) {				
				// local file name has the form ##MERGEFILETO##<target file>
				
				String fName[] = f.m_localFile.split("##"); 
						
				try {
					localFileName = fName[1];
					// The merge target must pass inTempFolder. If it fails, the error is recorded
					// and isMerge stays false, so every entry is then read into its own file by
					// readFile.
					if (!asysSockBaseFiles.inTempFolder(fName[1])) throw new IOException(fName[1] + " is outside " + System.getProperty("java.io.tmpdir"));
					fos = new FileOutputStream(new File(fName[1]));
					isMerge = true;
				}
				catch (Exception e) {
			        err.append("Error creating local file in file transfer :: " + e.getMessage() + " -> " + f.m_uniqueId);
			        bAllOk = false;
				}					
			}
						
			if (snooper != null) { 
				snooper.setTotalFiles(list.count());
				snooper.setFileCount(i);
	        	snooper.setLastError(err.toString());
	        	snooper.sendEvent();
	        }
			
			if (isMerge) {
				// In merge mode each entry's bytes are appended to the one open output in list
				// order.
				if (!asysSockBaseFiles.readFile(in, fos, f, false, err, snooper)) {
					bAllOk = false;
				}					
			}
			else {
				// readAck is false because the ack comes once, after the last file.
				if (!readFile(session, in, f, false, err, snooper, bCheckFileSize)) 
					bAllOk = false;
			}
		}
				
		if (isMerge && fos != null) {
			try {
				fos.close();
				fos = null;
			}
			catch (Exception e) {}
	        
	        // Merge size check: e.g. entries of 100 and 250 bytes must give a 350-byte file; any
	        // other length deletes the merged file.
	        if (bCheckFileSize) {
	    		if (localFileName != null) {
	    			long actualSize = new File(localFileName).length();
	    			if (totalFileSize != actualSize) {
	    				bAllOk = false;
	    				err.append("File is corrupted (actual size is " + actualSize + ". -> " + localFileName);
	    				File f2 = new File(localFileName);
	    				f2.delete();
	    			}
	    		}
	    	}			
		}
		
        // read final ack
        try {
	       	int actualRead = 0;
	       	byte[] buf = new byte[5];
	       	// buf[0] starts at 1, so end of stream (read returns -1) leaves it unchanged and
	       	// counts as a negative ack. The loop repeats only while read returns 0.
	       	buf[0] = 1;
	       	while (actualRead == 0) actualRead = in.read(buf, 0, 1);
	       	if (buf[0] == 1) {
   				err.append("Unknown file transfer error - negative ack received from partner");
   				bAllOk = false;
	       	}
        }
        catch (Exception e) {
        	err.append("Error reading ack for file xfer :: " + e.getMessage());
        	bAllOk = false;
        }
        
        if ( snooper != null && bAllOk == false ) {
        	snooper.setLastError(err.toString());
        	snooper.sendEvent();
        }
					
		return bAllOk;
	}
	
	/**
	 * Read a single file from the socket channel.  Looks
	 * at the transaction request to see where to store the
	 * file contents     
	 * @return returns false if a problem was encountered
	 */
    public static boolean readFile(Session session, InputStream in, asysParmFile f, boolean readAck, StringBuffer err, asysTransmitSnooper snooper, boolean bCheckFileSize) {
        // Streams exactly m_size bytes from the session's channel into the local file. It then
        // reads an ack if readAck is set, and can compare the file's length with m_size. Failures
        // go to err and make it return false. When the local file cannot be created, the file's
        // bytes are read and thrown away instead.
        FileOutputStream out = null;
        boolean readOk = true;
				
        boolean bDirect = false;
		String DIRECT = "DIRECT:";
		if (f.m_srcFile.indexOf(DIRECT) >= 0) bDirect = true;
		
        // A direct file whose local target is in the temp folder is handled entirely by
        // asysSockBaseFiles.readFile.
        if (bDirect && asysSockBaseFiles.inTempFolder(f.m_localFile)) return asysSockBaseFiles.readFile(in, f, readAck, err, snooper, bCheckFileSize);
        
        f.setStream(null);
        
            try {	            	
                // The local target must pass inTempFolder, or the file is refused and its bytes
                // are skipped.
                if (!asysSockBaseFiles.inTempFolder(f.m_localFile)) throw new IOException(f.m_localFile + " is outside " + System.getProperty("java.io.tmpdir"));
                out = new FileOutputStream(f.m_localFile);
            }            
            catch (Exception e) {
                err.append("Error creating local file in file transfer :: " + e.getMessage() + " -> " + f.m_uniqueId);
                readOk = false;                                
                cleanReadError(in, bDirect ? 0 : f.m_size, out, f.m_localFile);	// read past the file's bytes (a direct copy sends none), so the connection goes on
                bCheckFileSize = false;	// nothing was written to check, nor to delete
            }
        
        // read the data
        boolean done = false;
               
        if (snooper != null) {
    		snooper.setTotalFiles(1);
    		snooper.setFileCount(1);
    		snooper.setSize(f.m_size);
    		snooper.setByteCount(0);
        	snooper.setLastError(err.toString());
        	snooper.sendEvent();
        }
        
        // Runs only when the local file was opened.
        if (out != null) try {  
        	// loop until all the bytes required for the file have been read
        	long toRead = f.m_size;
        	long transferedSize = 0;
        	FileChannel fileChannel = out.getChannel();
        	while (toRead > 0) {
        		// transferFrom does not move the file's position, which stays at 0 for this newly
        		// created file, so the offset is the count already read. E.g. size 500, and a
        		// first call of 320 bytes: the next call writes at 320 for the remaining 180.
        		transferedSize = fileChannel.transferFrom(session.getSocketChannel(), fileChannel.position() + (f.m_size - toRead), toRead);
        		// Zero bytes from a blocking channel is taken as the peer closing early.
        		if (transferedSize == 0) throw new IOException("Unexpected end of socket input");
        		toRead -= transferedSize;
        	}
        }            
        catch (Exception e) {   
            done = true;   
            readOk = false;
            err.append("Sockets error reading file :: " + e.getMessage() + " -> " + f.m_uniqueId);   
        }              
        
        // read ack if required (multi-file transfers read a final ack in the calling method)
        if ( readAck ) {
	        try {
	        	long actualRead = 0;
	        	byte[] buf = new byte[1];
	        	buf[0] = 1;
	        	while (actualRead == 0) {
	    			actualRead = in.read(buf, 0, 1);
	        	}
	        	// Same rule as the final ack in readFiles: the byte must be 0, and end of stream
	        	// leaves the preset 1.
	        	if (buf[0] == 1) {
	       			err.append("Unknown file transfer error - negative ack received from partner. -> " + f.m_uniqueId);
	       			readOk = false;	
	        	}
	        }
	        catch (Exception e) {
	        	readOk = false;
	        	err.append("Sockets error reading ack for file :: " + e.getMessage() + " -> " + f.m_uniqueId);
	        }            
        }
        
        // Closed before the size check so that the file's length on disk covers everything
        // written.
        if ( out != null ) {
	        try {
	        	out.close();
				out = null;
	        } catch (Exception e) {}
        }

        // On a length mismatch the local file is deleted and the read is reported as failed.
        if (bCheckFileSize) {
    		long actualSize = new File(f.m_localFile).length();
    		if (f.m_size != actualSize) {
    			readOk = false;
    			err.append("File is corrupted (actual size is " + actualSize + ". -> " + f.m_uniqueId);
    			File f2 = new File(f.m_localFile);
    			f2.delete();
    		}
    	}
        
        if ( snooper != null && readOk == false ) {
        	snooper.setLastError(err.toString());
        	snooper.sendEvent();
        }
		
        return readOk;
    }    
    
	/**
	 * Closes and deletes a partly written file when given one. It then reads and discards up to
	 * size bytes one at a time, stopping early at end of stream; all errors are ignored.
	 */
	private static void cleanReadError(InputStream in, long size, FileOutputStream fOut, String fName) {
		if (fOut != null) {
			try {
				fOut.close();
				File f = new File(fName);
				f.delete();
			}
			catch (Exception ignore) {}
		}
    	
    	try {	    		
	        for(int i = 0; i < size; i++) {
	        	int val = in.read();
	        	if (val == -1) break;
	        }
    	}
    	catch (Exception ignore) {}
    }
        
	/**
	 * Sends each listed file without a per-file ack and then one final ack byte, 0 when every file
	 * succeeded and 1 otherwise. sockRate may sleep before each file.
	 */
	public static boolean sendFiles(Session session, OutputStream out, asysParmList list, asysSockRate sockRate, StringBuffer sockErr, asysTransmitSnooper snooper) {
		// File-side errors are gathered here and are not passed back to the caller.
		StringBuffer fileErr = new StringBuffer();
		boolean bAllOk = true;
		
		for(int i = 0; i < list.count(); i++) {
			asysParmFile f = (asysParmFile)list.get(i);
			
			// waitSend gives a delay in milliseconds; zero or less means no wait.
			int waitLen = sockRate.waitSend();
			if (waitLen > 0) {
				try {
					Thread.sleep(waitLen);
				}
				catch (Exception e) {}
			}
			
			if (snooper != null) {
	    		snooper.setTotalFiles(list.count());
	    		snooper.setFileCount(i);
				snooper.setLastError(sockErr.toString());
	        	snooper.sendEvent();
	        }
			
			// sockRate is told each file's size before it is sent and told again once it is done.
			sockRate.startData(f.m_size);
			if (!sendFile(session, out, f, false, fileErr, sockErr, snooper)) 
				bAllOk = false;
			sockRate.dataSent();
		}
		
		// send final ack
		try {
    		if (bAllOk == true)
    			out.write(0);
    		else
    			out.write(1);
    	}
    	catch (Exception e) {
    		sockErr.append("Error sending ack for file xfer :: " + e.getMessage());
    		bAllOk = false;
    	}       
    	
    	boolean ret = false;
    	// Failures that left no socket-side message still return true. E.g. a file that ran short
    	// only writes to fileErr: the receiver gets ack 1, but this method reports success.
    	if (bAllOk == false && sockErr.length() == 0) {
    		ret = true;
    	}
    	else {
    		ret = bAllOk;
    	}    	

		return ret;
	}
	
	/**
	 * Same naming and append rules as dumpIncoming, with the suffix _XML_OUT.log.
	 */
	private void dumpOutgoing(byte[] rawData) {
		try {
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_hhmmss");
    		String file = formatter.format(new Date(System.currentTimeMillis()));
    		file = file + "_XML_OUT.log";
    		FileOutputStream fDump = new FileOutputStream(file, true);
    		try {
    			fDump.write(rawData);
    		}
    		finally {
    			fDump.close();
    		}
    	} 
    	catch (Exception e) {
    	}			
	}

	private void trace(String msg) {
		if (m_notify != null) m_notify.trace(msg);
	}
	
	/**
	 * Nothing is done when this worker is released.
	 */
	protected void fireReleased() {
	}
}
