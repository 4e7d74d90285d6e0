package com.melrelix.apis;

import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

// ###################### CLASS API BASE ##########################################
// Defines the transmission information and the xmit override method
public class asysApiBase  
{
  public static final int RCODE_NOAPICONNECT = 15;
  public static final int RCODE_FILENOTFOUND = 16;
  public static final int RCODE_CLIENTERROR = 5;

  // Last server error
  public String m_lastError = "";
  /**
   * Server reason codes, set only by the three-argument setLastError and the copy form. The
   * one-argument form leaves them as they were.
   */
  public int m_srvrR1 = 0;
  public int m_srvrR2 = 0;

  public asysConnectBase m_connect = null;
  public asysTransact m_out = null;
  public asysParmList m_list = null;  // A list of objects.
  
  // If true then the app wants a copy of the original XML we get from the server
  public boolean m_saveOrg = false;

  // The original xml data
  public byte[] m_xmlData = null;
  
  // Stream supplied by the caller for a file to be sent to the server
  public InputStream m_fileIn = null;
  // If the client is supposed to retrieve a file it is stored here.
  public ByteArrayOutputStream m_fileOut = null;

  public asysSnooperListenerIF m_listenerOut = null;
  
  // Set the last server error. This is required for any Transact call that returns !0
  public void setLastError(String msg)
     { m_lastError = msg; }

  // Return the last error string.
  public String getLastError()
     { return m_lastError; }

  // Set the last server error. This is required for any Transact call that returns !0
  // This version is used to handle server errors which have a return code other than SRVRERR
  public void setLastError(String msg, int r1, int r2)
     {
        m_lastError = msg;
        m_srvrR1 = r1;
        m_srvrR2 = r2;
     }

  /**
   * Copies the message and both reason codes from another API object, so its error is reported
   * here as a whole.
   */
  public void setLastError(asysApiBase from)
     {
        m_lastError = from.m_lastError;
        m_srvrR1 = from.m_srvrR1;
        m_srvrR2 = from.m_srvrR2;
     }
  public void setConnect(asysConnectBase c)
     { m_connect = c; }

  public asysConnectBase getConnect()
     { return m_connect; }

  // This function performs the actual transmission. It is basically a call
  // to the underlying asysConnectBase class xmit method.
  public int xmit(asysTransact t)
     {
        int ret;
        if (m_connect != null)
           {
             m_out = t;
             ret = m_connect.xmit(this);
             if (ret == 10
                || ret == 11)
                {
                  setLastError(m_connect.getLastError());
                }
           }
        else
           {
             setLastError("No connection");
             ret = RCODE_NOAPICONNECT;
           }
        return ret;
     }
    public int xmitResponse(asysTransact t)
       {
       	 return 0;
       }
  // The API object calls this function to add its parameters to the transaction parameters.
  // The connection adds its address parameters; we don't need to add any here.
  public void addAddressParms(asysParmHashtable p)
     {
       if (m_connect != null)
         { m_connect.addAddressParms(p); }
     }

  public asysTransact newTransact(int cmd)
     {
        asysTransact t = new asysTransact(); 
        // Callers pass parameters through createParm, which stores the hashtable in t.m_parm and
        // returns it for filling.
        t.m_flags = 2;   // Indicate that we are using an asysParmHashTable to pass our parms,
        t.m_cmd = cmd;
        return t;
     }
     
  public asysTransact newTransact(int cmd, String agent)
     {
        asysTransact t = newTransact(cmd);
        t.m_targetAgent = agent;
        return t;
     }
     
  public asysParmHashtable createParm(asysTransact t, String target, int subCmd)
     {
        asysParmHashtable p = new asysParmHashtable();
        p.m_id = target;
        p.m_subCmd = subCmd;
        t.m_parm = p;
        return p;
     }
     
  // Set the list for this object
  public void setList(asysParmList l)
     { m_list = l; }
     
  public int count()
     {
        int ret = 0;
        if (m_list != null)
           {
              ret = m_list.count();
           }
        return ret;
     }
  public asysParmBase get(int index)
     {
        asysParmBase ret = null;
        // Returns null rather than throwing when there is no list or the index is out of range.
        if (m_list != null && index >= 0 && index < m_list.count())
           {
              ret = m_list.get(index);
           }
        return ret;
     }
  // This function returns the number of objects are in the collection.
  public int getCollCount()
     {
        return 0;
     }
  // This function returns an API getCollObject based on the position passed in.
  public asysApiBase getCollObject(int index)
     {
        return null;
     }
  public String getField(String fname)
     {
        return "";
     }
  public int getFieldCount(String fname)
     {
        return 0;
     }
  public String getField(String fname, int index)
     {
        return "";
     }
  public String convertQuot(String value)
    {
        String tmp = value;
        int index = 0;
        StringBuffer tmpbuf;
        
        // Replaces every double quote with &quot;, working from the last one back. Each pass
        // removes the quote it finds, so the loop ends, e.g. a"b"c becomes a&quot;b&quot;c. A null
        // value throws.
        while ((index = tmp.lastIndexOf("\"")) != -1)
           {
              tmpbuf = new StringBuffer(tmp);
              tmpbuf = tmpbuf.replace(index, index + 1, "&quot;");
              tmp = tmpbuf.toString();
           }
        return tmp;
    }
  // Parse a string that has comma separated values and return
  // the values in a vector
  protected Vector parseCommaString(String val)
    {
      // StringTokenizer skips empty fields and keeps spaces, so "a,,b" gives [a, b] and "a, b"
      // gives [a, " b"]. A null val throws.
      Vector toks = new Vector();
      StringTokenizer  st = new StringTokenizer(val, ",");
      while (st.hasMoreTokens())
        { toks.addElement(st.nextToken()); }

      return toks;
    }
}
