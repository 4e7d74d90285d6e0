/*
 * Sends an asysTransact to a URL as an HTTP POST and rebuilds the reply as a new asysTransact.
 * Transact writes an 8-byte space-padded decimal length header, then the UTF-16 XML built by
 * makeXml, then one file for type 3 or a list of files for type 4. receive reads the same framing
 * from the response and parses the XML with the nested DataParser. It then reads trailing files,
 * or for other types copies every remaining byte into m_bFile. Most failures return null with the
 * reason in m_lastError, and the public counters keep growing across calls on one instance.
 */
package com.melrelix.comm;

import com.melrelix.agents.asysAgent;
import com.melrelix.apis.asysSnooperListenerIF;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class asysHttpClient
{
	/**
	 * Built once in the constructor and reused by every receive call; if construction failed it
	 * stays null, and receive then fails inside its try block and returns null.
	 */
	private SAXParser m_parser = null;		// XML parser
	
	public String m_lastError = "";			// Last error in processing
	public String m_ourHost = "";			// Host that I'm am running on
	public String m_url = "";
	/**
	 * Sum of the reply XML length headers only; file bytes that follow the XML are not counted.
	 */
	public int m_received = 0;
	public int m_filesSent = 0;
	public int m_filesReceived = 0;
	/**
	 * Replaced only by replies whose type is neither 3 nor 4, and left untouched by file replies.
	 */
	public ByteArrayOutputStream m_bFile = null;		// We are returning the file contents in this string.
	
/**
 * Host lookup and parser setup share one catch, so a failure in either leaves its message in
 * m_lastError while the URL is still stored.
 */
public asysHttpClient(String url)
{
	m_url = url;
	
	try
	{
		InetAddress addr = InetAddress.getLocalHost();
		String hostName = addr.getHostName();
		m_ourHost = hostName.toUpperCase();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities in the incoming XML
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	m_parser = factory.newSAXParser();
		
	}
	catch (Exception e)
	{
		m_lastError = e.getMessage();
	}
}

/**
 * Holds nothing to release, because each Transact call closes its own request and response
 * streams.
 */
public void Close()
{
	
}

public asysTransact Transact(asysTransact in)
{
	return Transact(in, (ByteArrayInputStream)null, (ByteArrayOutputStream)null);
}

// If a data exchange, send and receive file in/out must be supplied.
public asysTransact Transact(asysTransact in, ByteArrayInputStream fIn, ByteArrayOutputStream fOut)
{
	return Transact(in, fIn, fOut, null);
}

public asysTransact Transact(asysTransact in, InputStream fIn, ByteArrayOutputStream fOut)
{
	return Transact(in, fIn, fOut, null);
}

/**
 * Output must be enabled before connect and getOutputStream, and the request body must be complete
 * and closed before getInputStream, because the reply is read only after the whole request has
 * been written.
 */
public asysTransact Transact(asysTransact in, InputStream fIn, ByteArrayOutputStream fOut,
		asysSnooperListenerIF listener)
{
	asysTransact ret = null;
	try
	{
		URL url = new URL(m_url);
		URLConnection con = url.openConnection();
		con.setDoOutput(true);
		con.setDoInput(true);		// True by default
		con.setUseCaches(false);
		con.setAllowUserInteraction(false);

		if (con instanceof HttpURLConnection)
		{
			HttpURLConnection hcon = (HttpURLConnection)con;
			// Redirect responses are not followed automatically.
			hcon.setInstanceFollowRedirects(false);
			hcon.setRequestMethod("POST");
		}

		con.connect();
		OutputStream os = con.getOutputStream();

		// Make the outgoing portion of the XML and send to the server
		byte xml[] = makeXml(in);
		if (xml == null)
			return null;

		// A 1234-byte XML body gives the header "1234    ", four digits plus four spaces; digits
		// and spaces encode one byte each, so the header is 8 bytes.
		String sLen = makeLenString(xml.length);
		manualSend(os, sLen.getBytes());
		manualSend(os, xml);

		// Now send the file if type=3
		if (in.m_type == 3)
		{
			StringBuffer sb = new StringBuffer();
			boolean xferRet = false;
			
			// With fIn the file bytes come from that stream, otherwise asysSockBaseFiles works
			// from the asysParmFile alone; m_data must be an asysParmFile, or the cast throws and
			// the catch below returns null.
			if (fIn != null)
				xferRet = asysSockBaseFileBytes.sendFile(os, fIn, (asysParmFile)in.m_data, true, sb, null);
			else
			{
				StringBuffer fileErr = new StringBuffer();
				xferRet = asysSockBaseFiles.sendFile(os, (asysParmFile)in.m_data, true, fileErr, 
						sb, null);
			}

			if (!xferRet)
			{
				m_lastError = sb.toString();
				return null;
			}

			m_filesSent += 1;
		}
		else if (in.m_type == 4)
		{
			StringBuffer sb = new StringBuffer();
			asysSockRate sockRate = new asysSockRate(0);

			if (!asysSockBaseFiles.sendFiles(os, (asysParmList)in.m_data, sockRate, sb, null))
			{
				m_lastError = sb.toString();
				return null;
			}

			// Counts every entry in the list, which is only reached when sendFiles reported
			// success.
			m_filesSent += ((asysParmList)in.m_data).count();
		}

		os.close();
		
		InputStream is = con.getInputStream();
		
		ret = receive(is, fOut, listener);
		is.close();
	}
	catch (Exception e)
	{
		m_lastError = "asysHttpClient Exception :: " + e.getMessage();
	}
	catch (OutOfMemoryError me)
	{
		m_lastError = "asysHttpClient Out of Memory Exception :: " + me.getMessage();
	}
	
	return ret;
}

// Send the data manually. We don't want any buffering here
private void manualSend(OutputStream os, byte[] data) throws IOException
{
	for (int i = 0; i < data.length; i++)
		os.write(data[i]);
}

// Create the fixed length string for the xml size
private String makeLenString(int len)
{
	Integer iLen = new Integer(len);
	String sLen = iLen.toString();
	StringBuffer sbLen = new StringBuffer(sLen);
	
	// Pads to exactly 8 characters; a length of 8 or more digits gets no padding.
	for (int i = sLen.length(); i < 8; i++)
		sbLen.append(" ");

	return sbLen.toString();
}
// Parse the fixed length string down to the int size
private int parseLenString(byte[] in)
{
	String slen = new String(in);
	slen = slen.trim();
	Integer iLen = new Integer(slen);
	
	return iLen;
}

private byte[] makeXml(asysTransact t)
{
	try
	{
		StringWriter xml = new StringWriter(2000);
		// The declared UTF-16 matches the "Unicode" charset used at the end, which Java encodes as
		// UTF-16 with a byte order mark, so a 100-character document becomes 202 bytes.
		xml.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?><XTORM>");		

		xml.write("<TRANS ");
		// The TRANS start tag is left unclosed here, so serializeXml must write the attributes and
		// the rest of the tag.
		t.serializeXml(xml);
		xml.write("</TRANS>");

		if (t.m_parm != null)
		{
			xml.write("<PARM ");
			// The class attribute is what lets DataParser rebuild the same type; it passes the
			// value through getXvarmName again before loading the class.
			String parmClass = asysParmBase.getXvarmName(t.m_parm.getClass().getName());
			xml.write("class=\"" + parmClass + "\" ");
			t.m_parm.serializeXml(xml);
			xml.write("</PARM>");
		}

		if (t.m_data != null)
		{
			xml.write("<DATA ");
			String dataClass = asysParmBase.getXvarmName(t.m_data.getClass().getName());
			xml.write("class=\"" + dataClass + "\" ");
			t.m_data.serializeXml(xml);
			xml.write("</DATA>");
		}

		xml.write("</XTORM>");
		return xml.toString().getBytes("Unicode");
	}
	catch (Exception e)
	{
		m_lastError = "asysHttpClient Exception :: " + e.getMessage();
		return null;
	}
	
}
	
private asysTransact receive(InputStream is, ByteArrayOutputStream fStream,
		asysSnooperListenerIF listener)
{
	asysTransact t = null;
	
	byte[] blen = readStream(is, 8);
	if (blen == null)
	{
		m_lastError = "Reading XML length";
		return t;
	}
	
	// Parsing the header is outside the try block, so a non-numeric header throws out of receive
	// and is reported by Transact's catch.
	String slen = new String(blen);
	slen = slen.trim();
	Integer iLen = new Integer(slen);
	// Added before the content is read, so a short read still counts here.
	m_received += iLen.intValue();
	
	// The declared length sets the size of the buffer, and readStream must fill it completely.
	byte[] bdata = readStream(is, iLen);
	if (bdata == null)
	{
		m_lastError = "Reading XML content";
		return t;
	}

	ByteArrayInputStream bs = new ByteArrayInputStream(bdata);

	try
	{
		t = new asysTransact();
		DataParser dp = new DataParser(t);

		// DataParser writes into t as elements arrive; its endDocument clears only its own
		// references, not t.
		m_parser.parse(bs, dp);
		dp = null;
		t.m_orgData = bdata;
		
		// Now get the file if it exists
		if (t.m_type == 3)
		{
			StringBuffer sb = new StringBuffer();
			boolean xferRet = false;
			asysTransmitSnooper snooper = new asysTransmitSnooper();

			if (listener != null)
				snooper.addSnooperListener(listener);

			if (fStream != null)
			{
				xferRet = asysSockBaseFileBytes.readFile(is, fStream, (asysParmFile)t.m_data, true, sb, 
						snooper);
			}
			else
				xferRet = asysSockBaseFiles.readFile(is, (asysParmFile)t.m_data, true, sb, snooper,
						false);

			if (!xferRet)
			{
				t.m_rCode = asysTransact.RCODE_ERROR;
				t.m_reason1 = -1;	// Internal error!
				t.m_errMsg = sb.toString();
			}
			
			m_filesReceived+=1;
		}
		else if (t.m_type == 4)
		{
			StringBuffer sb = new StringBuffer();
			asysTransmitSnooper snooper = new asysTransmitSnooper();

			if (listener != null)
				snooper.addSnooperListener(listener);

			if (!asysSockBaseFiles.readFiles(is, (asysParmList)t.m_data, sb, snooper, false))
			{
				t.m_rCode = asysTransact.RCODE_ERROR;
				t.m_reason1 = -1;	// Internal error!
				t.m_errMsg = sb.toString();
			}
			
			m_filesReceived+=((asysParmList)t.m_data).count();
		}
		else
		{
			// It must be a response style, so just read the string anyway and be done with it.
			// There is to be no error for parsing. Trailing information is allowed.	
			m_bFile = new ByteArrayOutputStream(2000);
			
			int byt = is.read();
			while (byt != -1)
			{
				m_bFile.write(byt);
				byt = is.read();
			}
			
			return t;
		}
		
	}
	catch (Exception e)
	{
		// Only parse and transfer exceptions dump the raw XML for inspection; the out-of-memory
		// path below writes nothing.
		t = null;
		m_lastError = e.getMessage();
		dumpIncoming(bdata);
	}
	catch (OutOfMemoryError me)
	{
		t = null;
		m_lastError = "Parser out of memory Exception " + me.getMessage();
	}
	
	return t;
	
}

/**
 * Returns null on end of stream or any read error, so callers get either exactly num bytes or
 * null; for num 8, a read of 5 then 3 fills the buffer.
 */
private byte[] readStream(InputStream is, int num)
{
	int actualRead = 0;
	
	byte bret[] = new byte[num];	// We guarantee to read the length requested.
	int toRead = num;
	int lenData = 0;
	
	try
	{
		while (lenData < num)
		{
			actualRead = is.read(bret, lenData, toRead);
			if (actualRead > -1)
			{
				lenData += actualRead;
				toRead = num - lenData;
			}
			else
				return null;
		}
		
		return bret;
	}
	catch (Exception e)
	{
		return null;
	}

}

// Dump parse error incoming XML - Use timestamp for the name
private void dumpIncoming(byte[] rawData)
{
	try
	{
		// Create the date string;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_hhmmss");
		// The name is the current time in the pattern above plus "_XML_IN.log", in the working
		// directory; append mode means dumps within the same second share one file, and any write
		// error is ignored.
		String file = formatter.format(new Date(asysAgent.getCurrentTimeMillis()));
		
		file += "_XML_IN.log";

		FileOutputStream fDump = new FileOutputStream(file, true);
		fDump.write(rawData);
		fDump.close();
	}
	catch (Exception e)
	{
	}

}

// The XML parser for XML data to Objects.
class DataParser extends DefaultHandler
{
	/**
	 * The three flags route each SAX callback to the object that owns the current section.
	 */
	private asysTransact m_trans;
	private asysParmBase m_parms = null;
	private asysParmBase m_data = null;
	private boolean m_inParms = false;
	private boolean m_inData = false;
	private boolean m_inTrans = false;
	
	public DataParser(asysTransact t)
	{
		m_trans = t;
	}

	public void startDocument() throws SAXException
	{
	}

	public void endDocument() throws SAXException
	{
		// The transaction keeps its parm and data because they were attached when their start tags
		// were seen.
		m_trans = null;
		m_parms = null;
		m_data = null;
	}

	public void startElement(String uri, String localName, String qName, 
	                         Attributes attributes) throws SAXException
	{
	    // Once inside TRANS, every element goes to the transaction, including PARM or DATA, so
	    // those sections are recognised only after TRANS has closed.
	    if (qName.equals("TRANS") || m_inTrans)
	    {
	    	m_inTrans = true;
	    	m_trans.newElement(qName, attributes);
	    }
	    else if (qName.equals("PARM"))
	    {
  	    	m_inParms = true;
  	    	
  	    	try
  	    	{
  		    	Class parmClass = Class.forName(asysParmBase.getXvarmName(attributes.getValue("class")), false, asysHttpClient.class.getClassLoader());
  		    	// only parameter classes may be created from the response
  		    	if (!asysParmBase.class.isAssignableFrom(parmClass))
  		    		throw new SAXException("Unknown parm class " + attributes.getValue("class"));
  		    	Object[] args = {};
  		    	Class[] classes = {};
  		    	Constructor constr = parmClass.getConstructor(classes);
  		        m_parms = (asysParmBase)constr.newInstance(args);
  		        
  		        // Attaching at the start tag means a later parse error still leaves the partly
  		        // filled object on the transaction.
  		        m_trans.m_parm = m_parms;	// So it doesn't have to wait for the close tag
  	    		m_parms.newElement(qName, attributes);
  	    	}
  	    	catch (Exception e)
  	    	{
  	    		throw new SAXException("Unknown parm class " + attributes.getValue("class"));
  	    	}
	    }
	    else if (m_inParms)
	    {
    		m_parms.newElement(qName, attributes);
	    }
	    else if (qName.equals("DATA"))
	    {
  	    	m_inData = true;
  	    	
  	    	try
  	    	{
  		    	Class dataClass = Class.forName(asysParmBase.getXvarmName(attributes.getValue("class")), false, asysHttpClient.class.getClassLoader());
  		    	// only parameter classes may be created from the response
  		    	if (!asysParmBase.class.isAssignableFrom(dataClass))
  		    		throw new SAXException("Unknown data class " + attributes.getValue("class"));
  		    	Object[] args = {};
  		    	Class[] classes = {};
  		    	Constructor constr = dataClass.getConstructor(classes);
  		        m_data = (asysParmBase)constr.newInstance(args);
  		        
  		        m_trans.m_data = m_data;	// So it doesn't have to wait for the close tag
  	    		m_data.newElement(qName, attributes);
  	    	}
  	    	catch (Exception e)
  	    	{
  	    		throw new SAXException("Unknown data class " + attributes.getValue("class"));
  	    	}
	    }
	    else if (m_inData)
	    {
    		m_data.newElement(qName, attributes);
	    }
	}

	public void endElement(String uri, String localName,
						   String qName) throws SAXException
	{
	    // Names are tested before flags, so any nested element named TRANS, PARM or DATA ends that
	    // section early.
	    if (qName.equals("TRANS"))
	    {
	    	m_inTrans = false;
	    	m_trans.endElement(qName);
	    }
	    else if (qName.equals("PARM"))
	    {
	    	m_inParms = false;
	    	m_parms.endElement(qName);
    	}	
	    else if (qName.equals("DATA"))
	    {
	    	m_inData = false;
	    	m_data.endElement(qName);
	    }	
	    else if (m_inTrans)
		    m_trans.endElement(qName);
	    else if (m_inParms)
		    m_parms.endElement(qName);
	    else if (m_inData)
		    m_data.endElement(qName);
	}

	/**
	 * Text outside the three sections is dropped, and the flags are checked in the same order as
	 * in startElement.
	 */
	public void characters(char ch[], int start, int length) throws SAXException
	{
	    if (m_inTrans)
		    m_trans.newChars(ch, start, length);
	    else if (m_inParms)
		    m_parms.newChars(ch, start, length);
	    else if (m_inData)
		    m_data.newChars(ch, start, length);
	}
}

}
