package com.melrelix.apis;

import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmRedirect;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//Defines a connection to the Archive server
public class asysConnectHttp extends asysConnectBase
{
  private String m_url = "";
  private String m_server = "";
  private int m_port;
  private String m_user = "";
  private String m_pswd = "";
  private String m_authCode = "";
  private String m_client = "";

  public ByteArrayInputStream m_bFile;
  
  // Constructor initializes all variables
  public asysConnectHttp(String url, String server, int port, String user, String pswd, String client)
     {
       m_url = url;
       m_server = server;
       m_port = port;
       m_user = user;
       m_pswd = pswd;
       m_client = client;
     }

  public void setNewPassword(String pswd)
     {
       m_pswd = pswd;
     }

  @Override
  public void setPswdCode(String code)
     {
        m_pswd = code;
     }

  public String getUser()
     {
        return m_user;
     }

  @Override
  public void setAuthCode(String code)
     {
         m_authCode = code;
     }
    
  /**
   * Copies this connection's credentials and URL into con, not the other way round.
   */
  public void setCredentials(asysConnectHttp con)
     {
        con.m_user = m_user;
        con.m_pswd = m_pswd;
        con.m_authCode = m_authCode;
        con.m_url = m_url;
     }
    
  // Handles connects from the client AND retrieving of remote files to the client.
  @Override
  public synchronized int xmit(asysApiBase api)
     {
        int ret = 0;
        // Each call uses a fresh client and closes it at the end. The redirect and external-put
        // handlers share it, so Close must stay after them.
        asysHttpClient con = new asysHttpClient(m_url);
        asysTransact tOut;
        // The target is written as "server:port", e.g. host:2102.
        api.m_out.m_targetMach = m_server + ":" + Integer.toString(m_port);
        api.m_out.m_srcAgent = m_client;
        api.m_out.m_srcMach = "web";
        api.m_out.m_user = m_user;
        api.m_out.m_pswd = m_pswd;
        api.m_out.m_authCode = m_authCode;
        tOut = con.Transact(api.m_out);
        if (tOut == null)
           {
              setLastError("asysConnectHttp::xmit --> " + con.m_lastError);
              ret = 11;
           }
        else if (tOut.m_type == 1 || tOut.m_type == 2)
           {
               // The Transaction type is a signal that we are redirecting the request.
               ret = handleRedirects(tOut, con, api);
           }
        else
           {
               // Only when uploading a file to the archive do we have to handle a request for an
               // External PUT.
               if (tOut.m_parm != null && tOut.m_parm.m_subCmd == 1300 &&
                   tOut.m_parm.getValue("FILEREQUIRED").equals("1"))
                  {
                    ret = handleExtPutFile(tOut, con, api);
                  }
               else
                  {
                      // If there is a data stream in the m_bFile then we want to give that to the caller
                      if (con.m_bFile != null)
                        { m_bFile = new ByteArrayInputStream(con.m_bFile.toByteArray());}
                        
                       // When we receive an InputStream from a remote system, we must copy it to our
                       // local application
                       ret = api.xmitResponse(tOut);
                  }
           }
        con.Close();
        return ret;
     }  
     
  // This handles the case where the archive server is asking the client to send it the file so it
  // in turn can send it to the archive server.
  private int handleExtPutFile(asysTransact t, asysHttpClient con, asysApiBase api)
     {
        asysTransact tput = new asysTransact();
        asysTransact res;
        // Source and target are swapped so the put goes back to whoever sent the request.
        tput.m_targetMach = t.m_srcMach;
        tput.m_targetAgent = t.m_srcAgent;
        tput.m_srcAgent = t.m_targetAgent;
        tput.m_srcMach = t.m_targetMach;
        tput.m_flags = 2;
        tput.m_cmd = 200;
        tput.m_parm = t.m_parm;  // Copy the parameters
        tput.m_data = t.m_data;    // copy the data
        // Any failure lands in the catch and is reported as reason 101, including a non-file
        // m_data, a missing file or an open error. That covers every failure inside the try, not
        // only opening the file.
        try
             {
                asysParmFile pf = (asysParmFile) tput.m_data;  // Cast to parm with filename
                File f = new File(pf.m_srcFile);
                FileInputStream fs = new FileInputStream(f);
                // We have a fIn open on the file, so give it to the parmfile object and set the length to send
                pf.setStream(fs);
                pf.m_size = f.length();
                tput.m_type = 3;
                tput.m_user = t.m_user;
                tput.m_pswd = t.m_pswd;
                tput.m_authCode = t.m_authCode;
                res = con.Transact(tput, null, null);
                // On success the reply's output parameters replace t.m_parm. On failure only the
                // codes and message are copied. Either way t goes back through xmitResponse, so
                // the caller always gets a response object.
                if (res != null && res.m_rCode == asysTransact.RCODE_OK)
                   t.m_parm = res.m_parm;  // res has output params in it in this case
                else if (res != null)
                   {
                      t.m_rCode = res.m_rCode;
                      t.m_errMsg = res.m_errMsg;
                   }
                else
                   {
                      t.m_rCode = asysTransact.RCODE_ERROR;
                      t.m_reason1 = 100; // LAN API  Couldn't communicate with archive server
                      t.m_errMsg = "Couldn't communicate with archive server (" + con.m_lastError + ")";
                   }
             }
        catch (Exception e)
             {
                t.m_rCode = asysTransact.RCODE_ERROR;
                t.m_reason1 = 101;
                t.m_errMsg = "Client file opened error (" + e.getMessage() + ")";
             }
        return api.xmitResponse(t);
     }
     
  private int handleRedirects(asysTransact t, asysHttpClient con, asysApiBase api)
     {
        asysTransact tput;
        asysParmRedirect r = (asysParmRedirect) t.m_parm;
        asysParmBase data = t.m_data;
        int redirCmd;
        int doneCmd = 0;
        int ret = 0;
        // Store the final result of all this.
        asysParmHashtable finalResponse = new asysParmHashtable();
        String ourHost = con.m_ourHost;
        // For PUT, a header uses cmd 103, done 1301, a single file and type 3. A file uses cmd
        // 104, done 1302, a list and type 4. The first request fetches the asysParmFile entries.
        // Streams are attached to them, then the second request sends them.
        if (r.m_type == asysParmRedirect.REDIR_TYPE_PUT)
           {
              // We are redirecting to an archive server
              boolean isList;
              int datType;
              if (t.m_type == 1)
                 { // Get header
                   redirCmd = 103;
                   doneCmd = 1301;
                   isList = false;
                   datType = 3;
                 }
              else
                 { // get file
                   redirCmd = 104;
                   doneCmd = 1302;
                   isList = true;
                   datType = 4;
                 } 
              tput = makeTransact(r.m_mach, r.m_port, r.m_agent, ourHost);
              tput.m_cmd = redirCmd;
              tput.m_data = data;
              asysTransact res = con.Transact(tput);
              if (res != null && res.m_rCode == asysTransact.RCODE_OK)
                 {
                   // We have the header or list data from the source archive system, now put it to our host
                   // first we must open the files
                   StringBuffer err = new StringBuffer();
                   boolean fOk = true;
                   // if m_fileIn is already filled in, don't try to open the file just yet. For example, when
                   // we have an API object, the client could be putting the file to the archive directly from 
                   // its API object without going through a file on the client machine.
                   if (api.m_fileIn != null)
                      {
                         // This is where the API client code has handed us a stream so use that (a list brings
                         // the stream's one file).
                         asysParmFile pf = (asysParmFile) (isList ? ((asysParmList) res.m_data).get(0) : res.m_data);
                         try
                          {
                            // available() is only an estimate: read the stream to learn its size
                            api.m_fileIn = readWhole(api.m_fileIn);
                            pf.m_size = api.m_fileIn.available();
                          }
                         catch (IOException e) { e.printStackTrace(); }
                         // a list's file is sent from its own stream
                         if (isList)
                            pf.setStream(api.m_fileIn);
                         fOk = true;
                      }
                   else
                      fOk = openFiles(res.m_data, isList, err);
                   if (!fOk)
                      {
                       finalResponse.setValue("rcode", Integer.toString(asysTransact.RCODE_ERROR));
                       finalResponse.setValue("reason", "101"); // LAN API Client file error.
                       finalResponse.setValue("errmsg", "Client file error ver (" + err.toString() + ")");  
                      }
                   else
                      {
                         asysTransact tput2 = makeTransact(r.m_mach, r.m_port, r.m_agent, ourHost);
                         tput2.m_cmd = redirCmd;
                         tput2.m_data = res.m_data;  // These contain the asysParmFile object pointers
                         tput2.m_type = datType;
                         res = con.Transact(tput2, api.m_fileIn, null);
                         if (res != null && res.m_rCode == asysTransact.RCODE_OK)
                            {
                               // After a successful send, the reply's data goes with the done
                               // message. Otherwise the original t.m_data is sent.
                               data = res.m_data;
                               finalResponse.setValue("rcode", "0");
                            }
                         else
                            copyRedirectError(finalResponse, res, con.m_lastError);   
                      }
                 }
              else
                 {
                    copyRedirectError(finalResponse, res, con.m_lastError);
                 }
                 
           }
        else if (r.m_type == asysParmRedirect.REDIR_TYPE_GET)
           {
              // Retrieve the file(s) from the redirected server into the caller's output stream
              if (t.m_type == 1)
                 { // Get Header
                   redirCmd = 101;
                   doneCmd = 1303;
                 }
              else
                 { // Get File
                   redirCmd = 102;
                   doneCmd = 1304;
                 } 
              tput = makeTransact(r.m_mach, r.m_port, r.m_agent, ourHost);
              tput.m_cmd = redirCmd;
              tput.m_data = data;
              asysTransact res = con.Transact(tput, null, api.m_fileOut, api.m_listenerOut);
              if (res != null && res.m_rCode == asysTransact.RCODE_OK)
                 {
                   finalResponse.setValue("rcode", "0");
                 }
              else
                 {
                   copyRedirectError(finalResponse, res, con.m_lastError);
                 }
           }
        // Now report the result of the redirected request back to our server.
        asysTransact done = makeTransact(m_server, m_port, t.m_srcAgent, ourHost);
        done.m_cmd = 200;
        finalResponse.m_id = r.m_srcEngine;
        finalResponse.m_subCmd = doneCmd;
        finalResponse.setValue("transid", Integer.toString(r.m_transId));
        done.m_parm = finalResponse;
        done.m_data = data;
        done.m_user = t.m_user;
        done.m_pswd = t.m_pswd;
        done.m_authCode = t.m_authCode;
        
        asysTransact tOut = con.Transact(done);
        if (tOut == null)
           {
              setLastError("asysConnectHttp::xmit --> " + con.m_lastError);
              ret = 11;
           }
        else if (tOut.m_type == 1 || tOut.m_type == 2)
           {
               // the Transaction type is a signal that we are redirecting the request.
               ret = handleRedirects(tOut, con, api);
           }
        else
           {
               // When we receive an InputStream from a remote system, we must copy it to our
               // local application
               ret = api.xmitResponse(tOut);
           }
        return ret;
     }
  private void copyRedirectError(asysParmHashtable ht, asysTransact t, String commErr)
     {
        // We throw away the existing return code and insert our own
        if (t == null)
           {
              ht.setValue("rcode", Integer.toString(asysTransact.RCODE_ERROR));
              ht.setValue("reason", "100"); // LAN API  Couldn't communicate with archive server
              ht.setValue("errmsg", "Couldn't communicate with archive server (" + commErr + ")");  
           }
        else
           {
               ht.setValue("rcode", Integer.toString(t.m_rCode));
               ht.setValue("reason", Integer.toString(t.m_reason1));
               ht.setValue("errmsg", t.m_errMsg);
           }
     }
     
  private boolean openFiles(asysParmBase fileRef, boolean list, StringBuffer err)
     {
        boolean ret = true;
        // Every file is tried even after a failure, and all messages go into err. Streams opened
        // before a failure stay attached to their entries. Returns false if any file failed.
        if (list)
           {
             asysParmList l = (asysParmList) fileRef;
             for (int i=0; i < l.count(); i++)
               {
                  asysParmFile pf = (asysParmFile) l.get(i);
                  try
                    {
                       File f = new File(pf.m_srcFile);
                       FileInputStream fs = new FileInputStream(f);
                       // We have a fIn open on the file, so give it to the parmfile object and set the length to send
                       pf.setStream(fs);
                       pf.m_size = f.length();
                    }
                  catch (Exception e)
                    {
                       err.append(e.getMessage());
                       ret = false;
                    }
               }
           }
        else
           {
              try
                    {
                       asysParmFile pf = (asysParmFile) fileRef;
                       File f = new File(pf.m_srcFile);
                       FileInputStream fs = new FileInputStream(f);
                       // We have a fIn open on the file, so give it to the parmfile object and set the length to send
                       pf.setStream(fs);
                       pf.m_size = f.length();
                    }
                  catch (Exception e)
                    {
                       err.append(e.getMessage());
                       ret = false;
                    }
           }
           
        return ret;
     }
   /**
    * Sets only addressing and flags. Callers fill in the command, the data and, where needed,
    * credentials.
    */
   public asysTransact makeTransact(String server, int port, String agent, String ourHost)
      {
        asysTransact ret = new asysTransact();
        ret.m_targetMach = server + ":" + Integer.toString(port);
        ret.m_targetAgent = agent;
        ret.m_srcAgent = m_client;
        ret.m_srcMach = "web";
        ret.m_flags = 2;
        return ret;
        
     }
}
