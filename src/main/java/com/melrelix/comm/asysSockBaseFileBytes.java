package com.melrelix.comm;

import com.melrelix.base.asysParmFile;
import com.melrelix.util.asysBytePooler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * asysSockBaseFileBytes - version of the same name as asysSockBaseFiles that reads and writes to/from byte arrays.
 * 
 */
public class asysSockBaseFileBytes {

	  public static boolean readFile(	InputStream in, ByteArrayOutputStream out, 
	     asysParmFile f, boolean readAck,StringBuffer err, asysTransmitSnooper snooper) 
	  {
	    boolean readOk = true;
	    // The stream is cleared so the bytes go to out and not to an earlier stream.
	    f.setStream(null);      // in case its already fulfilled
	    
	    out.reset(); // in case its been used before (that will clear the byte array it is)
	    byte[] buf = asysBytePooler.getPool().allocateBuffer(4096);
	    long totalRead = 0;
	    boolean done = false;

	    // initialize snooper prior to file transfer
	    if (snooper!=null) {
	      snooper.setTotalFiles(1);
	      snooper.setFileCount(1);
	      snooper.setSize(f.m_size);
	      snooper.setByteCount(0);
	      snooper.setLastError(err.toString());
	      snooper.sendEvent();
	    }

	    while (!done) 
	    {
	    	try 
	  		{
	  			long toRead = 0;
	  			// Reads are capped at the bytes still owed, so no bytes belonging to the next
	  			// frame are consumed.
	  			if (f.m_size - totalRead > 4096) {
	  				toRead = 4096;
	  			}
	  			else {
	  				toRead = f.m_size - totalRead;
	  			}
	  			// When the remaining size is 0 this asks for 0 bytes, which returns 0 and does not
	  			// change the count, so the loop relies on the totalRead >= m_size check to end.
	  			long actualRead = in.read (buf, 0, (int) toRead);
	  			if (actualRead > -1) {
	  				totalRead += actualRead;

	  				// report file transfer progress
	  				if (snooper!=null) {
	  					snooper.setByteCount(totalRead);
	  					snooper.setLastError(err.toString());
	  					snooper.sendEvent();
	  				}

		  			try 
		  			{
		  				out.write (buf, 0, (int) actualRead);
		  			}
		  			catch (Exception fe) 
		  			{
		  				readOk = false;
		  				err.append ("Error writing file during file transfer :: " + fe.getMessage() + " -> " + f.m_uniqueId);
		  				// Setting out to null makes the next write throw, which ends the loop
		  				// through the outer catch.
		  				out = null;
		  			}
	
		  			if (totalRead >= f.m_size) {
		  				done = true;
		  			}
		  		}
	  			else {
	  				done = true;
	  				readOk = false;
	  				err.append("Unexpected end of socket input when reading file. -> " + f.m_uniqueId);
	  			}
	  		}
	  		catch (Exception e) 
	  		{
	  			System.out.println("asysSockBaseFileBytes.readFile() - 1 "+e.getMessage() + " -> " + f.m_uniqueId);
	  			e.printStackTrace(System.out);
		  		done = true;
		  		readOk = false;
		  		err.append ("Sockets error reading file :: "+e.getMessage() + " -> " + f.m_uniqueId);
	  		}
	  }

      if (readAck) 
      {
  		try 
  		{
  			// get the response
  			long actualRead = 0;
  			// The ack byte from sendFile is 0 for success and 1 for failure; setting 1 first means
  			// a read that stored nothing counts as a failure.
  			buf[0] = 1;       // initialize buffer
  			// A read of 0 bytes is retried; -1 leaves the preset 1, which is treated as a negative
  			// ack.
  			while (actualRead == 0) {
  				actualRead = in.read (buf, 0, 1);
  			}
  			if (buf[0] == 1) {
  				readOk = false;
  				err.append ("Unknown file transfer error - negative ack received from partner. -> " + f.m_uniqueId);
  			}
  		} catch (Exception e) {
  			System.out.println ("asysSockBaseFileBytes.readFile() - 2 "+e.getMessage() + " -> " + f.m_uniqueId);
  			e.printStackTrace (System.out);
  			readOk = false;
  			err.append ("Sockets error reading ack for file :: "+e.getMessage() + " -> " + f.m_uniqueId);
  		}
      }

      if (buf != null) {
        asysBytePooler.getPool().releaseBuffer(buf);
      }
  
	  // report the failure to the snooper
      if (snooper!=null && !readOk) {
        snooper.setLastError(err.toString());
        snooper.sendEvent();
      }
	  return readOk;
	}

	public static boolean sendFile (	OutputStream out,  InputStream in,  asysParmFile f, 
				boolean sendAck, StringBuffer err, asysTransmitSnooper snooper 				) 
	{
		// check is they've already given us the stream for sending 
		if (in instanceof FileInputStream) {
			f.m_stream = in;
		}
		else {
			f.m_stream = in;
			// need to skip to the portion of the byte array that we should be dealing with
			try {
				in.reset();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		byte[] buf = asysBytePooler.getPool().allocateBuffer(10000);
		long bytesSent = 0;
		boolean done=false;
		boolean sentOk=true;
		long bytesToRead = 0;
	
		// initialize the snooper for this file
		if (snooper!=null) {
			snooper.setTotalFiles(1);
			snooper.setFileCount(1);
			snooper.setSize(f.m_size);
			snooper.setByteCount(0);
			snooper.setLastError(err.toString());
			snooper.sendEvent();
		}
	
		while (!done) {
			try {
				if (f.m_size - bytesSent > 10000) {
					bytesToRead = 10000;
				}
				else {
					bytesToRead = f.m_size - bytesSent;
				}
	
				long bytesRead = f.m_stream.read(buf,0,(int) bytesToRead);
				// Only the stream's end stops the transfer; a short read is sent and the rest read next.
				if (bytesRead <= 0 && bytesRead != bytesToRead) {
					err.append ("Unexpected end of file in transfer.  Expected file size = "+Long.toString(f.m_size) + " -> " + f.m_uniqueId);
					sentOk=false;
					done = true;
				}
				else {
					bytesSent += bytesRead;
					if (snooper!=null) {
						snooper.setByteCount(bytesSent);
						snooper.setLastError(err.toString());
						snooper.sendEvent();
					}
					out.write (buf,0,(int) bytesRead);
					out.flush();
	
					if (bytesSent >= f.m_size) {
						done=true;
					}
				}
		} 
		catch (Exception e) {
				System.out.println("asysSockBaseFileBytes.sendFile() - 0 "+e.getMessage() + " -> " + f.m_uniqueId);
	      e.printStackTrace (System.out);
				err.append ("Error sending file to socket :: "+e.getMessage() + " -> " + f.m_uniqueId);
				sentOk=false;
				done=true;
			}
		}//while (!done) 
	
		if (buf != null) {
			asysBytePooler.getPool().releaseBuffer(buf);
		}
	
		// pad any bytes still owed to the partner with 0's, also after a failed read, so the frame is whole
	    while (bytesSent < f.m_size) 
	    {
	      try 
	      {
	        out.write (0);
	        bytesSent += 1;
	      } 
	      catch (Exception e) 
	      {
		      System.out.println ("asysSockBaseFileBytes.sendFile() - 1 "+e.getMessage() + " -> " + f.m_uniqueId);
	        e.printStackTrace (System.out);
	        break;
	      }
	    }
	
		// One trailing byte: 0 means ok, 1 means failed, as readFile expects.
		if (sendAck) {
			try {
	      if (sentOk) {
	    		out.write (0);
	      }
	      else {
	    		out.write(1);
	      }
			} catch (Exception e) {
		    System.out.println ("asysSockBaseFileBytes.sendFile() - 2 "+e.getMessage() + " -> " + f.m_uniqueId);
	      e.printStackTrace (System.out);
	      err.append ("Error sending ack for file :: "+e.getMessage() + " -> " + f.m_uniqueId);
	      sentOk=false;
	    }
		}
	  
	  // now tell the snooper its done..
	  if (snooper!=null) {
	    snooper.setLastError(err.toString());
	    snooper.sendEvent();
	  }
	
	  return sentOk;
	}
}
