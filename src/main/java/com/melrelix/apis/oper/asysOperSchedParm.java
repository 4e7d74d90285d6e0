/*
 * Holds a task's numbered parameter values and checks them against a scheduler server. get copies
 * the agent, command id, server and values parm1 to parmN from a task, and set writes those values
 * back after clearing the task's own. validate sends every stored value with transaction 4011 over
 * a connection opened to the task's server for that call only. It then restores the original
 * connection.
 */
package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysConnectSimple;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class asysOperSchedParm extends asysApiBase
{
	private asysParmBase m_data = null;
	private Hashtable parms = new Hashtable();
	private Vector parmNames = new Vector();
	private String server = "";
	private String agent = "";
	private String command = "";

public asysOperSchedParm(asysConnectBase c, boolean saveOrg)
{
   setConnect(c);
   m_saveOrg = saveOrg;
}

public void get(asysOperTask task)
{
	parmNames = task.getParameterNames();
	// Values of an earlier task are dropped first, so none beyond this task's count are validated.
	parms.clear();
	String webname="";
	String value="";        	
	setAgent(task.getField("AGENT"));
	setCommand(task.getField("COMMANDID"));
	setServer(task.getField("SERVER"));
	
	// Values are keyed parm1, parm2 and so on, one per parameter name, counted from 1.
	for (int i=0; i<getNumParms(); i++)
	{
		webname =  "parm"+String.valueOf(i+1);
   		value = task.getParameterValue(webname);
   		setParameterValue(webname, value);
	}
}

public int getNumParms()
{ 
	return parmNames.size();
} 

public Vector getParameterNames()
{
	return parmNames;
}

public String getParameterValue(String name)
{ 
	String value = (String)parms.get(name);
	if (value == null)
	   value = "";
	return value;
} 

public void set(asysOperTask task)
{
	task.clearParameters();
	String webname="";
	String value="";        	
	
	// A value never stored is written as "".
	for (int i=0; i<getNumParms(); i++)
	{
		webname = "parm"+String.valueOf(i+1);
   		value = getParameterValue(webname);
   		task.setParameterValue(webname, value);
	}
}

public void setAgent(String agent)
{ 
	this.agent = agent;
} 

public void setCommand(String command)
{
	this.command = command;
}

public void setParameterNames(Vector parmNames)
{
	this.parmNames = parmNames;
}

public void setParameterValue(String name, String value)
{ 
	parms.put(name, value);
} 


public void setServer(String server)
{
	this.server = server;
}

public int validate()
{
	int rcode = 0;
	asysParmHashtable params = new asysParmHashtable();
	Enumeration e = parms.keys();
	String name="";	
	String value="";
	String serverStr = "";
	
	while (e.hasMoreElements())
	{
	    name = (String) e.nextElement();
    	value = (String) parms.get(name);
	    params.setValue(name, value);
	}

	// With no command, agent or server, nothing is sent and 0 is returned as if the values passed.
	if (command == null || agent == null || server == null)
	   return rcode;

	if (command.length() <= 0 || agent.length() <=0 || server.length() <= 0)
	   return rcode;

    int port = 2102;
	int cnt = 0;

	// Server reads as host:port, with port 2102 when absent; tokens after the second are ignored.
	// StringTokenizer skips empty tokens, so ":2200" takes 2200 as the host.
	StringTokenizer st = new StringTokenizer (server, ":");
	while (st.hasMoreTokens())
	{
	       String s = st.nextToken();
		   if (cnt == 0)
		   {
		      if (s != null && s.length() > 0)	
    		     serverStr = s;
		   }
		   else if (cnt == 1)
		   {
		      if (s != null && s.length() > 0)	
    			 port = Integer.parseInt(s);			 
		   }
		   cnt++;
    }

	asysConnectSimple c = new asysConnectSimple(serverStr, port, "opscheduler");
	asysConnectBase realc = getConnect();
	setConnect(c);
    // The command id must be numeric; it goes out as the subcommand of transaction 4011.
    int cmnd = Integer.parseInt(command); 

	asysTransact t = newTransact(4011, agent);
	t.m_parm = params;
	t.m_subCmd = cmnd;

	rcode = xmit(t);

	if (rcode == 0)
	{
	   // A successful reply without data means every value passed. A reply with data names the
	   // failing parameter and its message, and the method returns 3.
	   if (m_data == null)
	   {
	      setConnect(realc);
	      c.close();
	      return rcode;
	   }
	   rcode = 3;
	   asysParmNameValue retn = (asysParmNameValue) m_data;
	   String name1 = retn.getValue("NAME");
	   String msg = retn.getValue("VALUE");
	   setLastError("PARAMETER: " + name1 + " MESSAGE: "+msg);
 	}
	// The original connection is put back and the temporary one closed whether the check passed or
	// not.
	setConnect(realc);
	c.close();	
	return rcode;
}

public int xmitResponse(asysTransact t)
{
   if (t.m_rCode != 0)
   {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
   }
   else
   {
      m_data   =t.m_data;
      if (m_saveOrg)
         m_xmlData=t.m_orgData;
   }

   return t.m_rCode;
}
}
