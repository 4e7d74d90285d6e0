/*
 * Loads a scheduler's run history for an agent and exposes it as rows of text fields. The
 * constructor first fetches the agent's date-time, date and time patterns with transaction 4019.
 * The overloads retrieve(agent) and retrieve(agent, id) then send transaction 4013, sort the
 * reply, and turn each entry into a Hashtable row with a reformatted start and a computed
 * duration. xmitResponse stores each successful reply in m_data, which every retrieve method reads
 * right after xmit. count and getField then read the rows by index and field name.
 */
package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class asysOperSchedHist extends asysApiBase
{
	private asysParmBase m_data = null;
	/**
	 * Rows built by the retrieve overloads. Nothing clears it, so each call appends to the rows of
	 * earlier calls.
	 */
	private Vector list = new Vector();
	/**
	 * Pattern used to reformat start times. retrieve() must have filled it before either overload
	 * runs, because SimpleDateFormat throws on a null pattern.
	 */
	private String datetimeformat;
	private String timeformat;
	private String dateformat;
	private String schedAgent ="";

public asysOperSchedHist(asysConnectBase c, boolean saveOrg, String agent)
{
   setConnect(c);
   m_saveOrg = saveOrg;
   schedAgent = agent;
   retrieve();
}

/**
 * Orders entries by start text followed by taskid text. Starts in the 17-digit stamp that the
 * overloads parse sort by time, and taskid breaks ties.
 */
class AllHistComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
         asysParmHashtable h1 = (asysParmHashtable) o1;
         asysParmHashtable h2 = (asysParmHashtable) o2;
         String start1 = h1.getValue("start") + h1.getValue("taskid");
         String start2 = h2.getValue("start") + h2.getValue("taskid");
         if (start1 != null && start2 != null)
            return start1.compareTo(start2);
         else if (start1 != null && start2 == null)
            return 1;
         else if (start1 == null && start2 != null)
            return -1;
         return 0;
    }  
}

/**
 * Orders entries by start text alone, with a null start placed before any non-null one.
 */
class HistComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
         asysParmHashtable h1 = (asysParmHashtable) o1;
         asysParmHashtable h2 = (asysParmHashtable) o2;
         String start1 = h1.getValue("start");
         String start2 = h2.getValue("start");
         if (start1 != null && start2 != null)
            return start1.compareTo(start2);
         else if (start1 != null && start2 == null)
            return 1;
         else if (start1 == null && start2 != null)
            return -1;
         return 0;
    }
}




public int count()
{
	return list.size();
}

/**
 * Field names match without regard to case; an unknown name or an empty list gives "", and an
 * index outside the list makes Vector.get throw.
 */
public String getField(int index, String name)
{
	if (list.isEmpty())
	   return "";
	Hashtable h = (Hashtable) list.get(index);
	if (h == null)
	   return "";

	if (name.equalsIgnoreCase("TASKID"))
	{
		return (String) h.get("taskid");
	}
	
	if (name.equalsIgnoreCase("START"))
	{
		return (String) h.get("start");
	}

	if (name.equalsIgnoreCase("DURATION"))
	{
		return (String) h.get("duration");
	}
	
	if (name.equalsIgnoreCase("STATUS"))
	{
		return (String) h.get("status");
	}

	if (name.equalsIgnoreCase("AGENT"))
	{
		return (String) h.get("agent");
	}

	if (name.equalsIgnoreCase("COMMAND"))
	{
		return (String) h.get("command");
	}


	return "";
}

public int retrieve()
{

	// A zero code means xmitResponse has left the reply in m_data, whose first three items are the
	// date-time, date and time patterns in that order.
	asysTransact t = newTransact(4019, schedAgent);
	int rcode = xmit(t);
	if (rcode == 0)
	{
	   asysParmVector v = (asysParmVector) m_data;
	   datetimeformat = v.get(0);
	   dateformat = v.get(1);
	   timeformat = v.get(2);
	}
	return rcode;

}



public int retrieve(String agent)
{

	Date sdate = null;
	Date edate = null;

	long elapsed = 0;


    SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
    SimpleDateFormat durformatter = new SimpleDateFormat (":HH:mm:ss.SSS");
    SimpleDateFormat sformatter = new SimpleDateFormat(datetimeformat);
    SimpleDateFormat eformatter = new SimpleDateFormat ("yyyy-MM-dd 'at' hh:mm:ss a");
	asysTransact t = newTransact(4013, agent);

	int rcode = xmit(t);
	if (rcode == 0)
	{
		// A successful reply with no data leaves the list unchanged.
		asysParmList histories = (asysParmList) m_data;
		if (histories == null)
		   return rcode;

	    AllHistComparator c = new AllHistComparator();
	    histories.sort(c);
	    for(int i=0; i<histories.count(); i++)
	    {
	    	asysParmHashtable hist = (asysParmHashtable) histories.get(i);
			Hashtable h = new Hashtable();
			String agentname = "";
			String command = "";
			String duration = "";
            String taskid = hist.getValue("taskid");
            String start = hist.getValue("start");
            String end = hist.getValue("end");
            String status = hist.getValue("status");
            String type = hist.getValue("type");

            // XVARM entries supply agent and command description; any other type is labelled
            // "Executable" and shows its executable instead.
            if (type.equalsIgnoreCase("XVARM"))
            {
               agentname = hist.getValue("agent");
               command = hist.getValue("commanddesc");
            }
            else
            {
               agentname = "Executable";
               command =hist.getValue("executable");
            }

			Date epoch = null;
		    try
		    {
   			    GregorianCalendar cal = new GregorianCalendar();
			    // If either timestamp fails to parse, the exception is swallowed and epoch stays
			    // null. The row then keeps its start as received and an empty duration.
			    sdate = formatter.parse(start);
			    edate = formatter.parse(end);
                cal.setTime(sdate);
                elapsed = edate.getTime() - sdate.getTime();
                start = sformatter.format(sdate);
                // Parsed with the same local-time formatter, so adding elapsed to it gives a
                // calendar whose fields hold the span rather than a real date.
                epoch = formatter.parse("19700101000000000");
            }
		    catch(ParseException e) {}
		    if (epoch != null)
		    {
   			GregorianCalendar cal = new GregorianCalendar();
   			cal.setTime(epoch);
            cal.add(GregorianCalendar.MILLISECOND, (int) elapsed);
            // Day of year minus one counts whole days, and durformatter prints the remainder. For
            // example, 90061001 ms gives day 2, so "01" plus ":01:01:01.001" yields
            // "01:01:01:01.001".
            long dd = cal.get(GregorianCalendar.DAY_OF_YEAR);
            DecimalFormat form = new DecimalFormat("00");
            String ddstr= form.format(dd-1);
            duration = durformatter.format(cal.getTime());
            duration = ddstr + duration;
		    }
	       	h.put("taskid", taskid);
	   	    h.put("start", start);
		    h.put("duration", duration);
		    h.put("status", status);
		    h.put("agent", agentname);
		    h.put("command", command);
		    // Rows keep the order set by the comparator above.
		    list.add(h);
	    }
	}
	return rcode;
}


/**
 * Works like retrieve(agent), but sends the task id in the request and sorts by start alone. Each
 * row takes the passed id as its taskid instead of reading one from the reply.
 */
public int retrieve(String agent, String id)
{
	Date sdate = null;
	Date edate = null;

	long elapsed = 0;
    SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
    SimpleDateFormat durformatter = new SimpleDateFormat (":HH:mm:ss.SSS");
    SimpleDateFormat sformatter = new SimpleDateFormat(datetimeformat);
    SimpleDateFormat eformatter = new SimpleDateFormat ("yyyy-MM-dd 'at' hh:mm:ss a");
	asysParmHashtable taskidh = new asysParmHashtable();
	asysTransact t = newTransact(4013, agent);
    taskidh.setValue("taskid", id);
    t.m_parm = taskidh;

	int rcode = xmit(t);
	if (rcode == 0)
	{
		asysParmList histories = (asysParmList) m_data;
		if (histories == null)
		   return rcode;

	    HistComparator c = new HistComparator();
	    histories.sort(c);
	    for(int i=0; i<histories.count(); i++)
	    {
	    	asysParmHashtable hist = (asysParmHashtable) histories.get(i);
			Hashtable h = new Hashtable();
			String agentname = "";
			String command = "";
			String duration = "";
            String start = hist.getValue("start");
            String end = hist.getValue("end");
            String status = hist.getValue("status");
            String type = hist.getValue("type");

            if (type.equalsIgnoreCase("XVARM"))
            {
               agentname = hist.getValue("agent");
               command = hist.getValue("commanddesc");
            }
            else
            {
               agentname = "Executable";
               command =hist.getValue("executable");
            }
			Date epoch = null;
		    try
		    {
   			    GregorianCalendar cal = new GregorianCalendar();
			    sdate = formatter.parse(start);
			    edate = formatter.parse(end);
                cal.setTime(sdate);
                elapsed = edate.getTime() - sdate.getTime();
                start = sformatter.format(sdate);
                epoch = formatter.parse("19700101000000000");
            }
		    catch(ParseException e) {}
		    // Same day-count and remainder formatting as in retrieve(agent); it stays empty when
		    // either stamp fails to parse.
		    if (epoch != null)
		    {
   			GregorianCalendar cal = new GregorianCalendar();
   			cal.setTime(epoch);
            cal.add(GregorianCalendar.MILLISECOND, (int) elapsed);
            long dd = cal.get(GregorianCalendar.DAY_OF_YEAR);
            DecimalFormat form = new DecimalFormat("00");
            String ddstr= form.format(dd-1);
            duration = durformatter.format(cal.getTime());
            duration = ddstr + duration;
		    }
	       	h.put("taskid", id);
	   	    h.put("start", start);
		    h.put("duration", duration);
		    h.put("status", status);
		    h.put("agent", agentname);
		    h.put("command", command);
		    list.add(h);
	    }
	}
	return rcode;
}




/**
 * A nonzero code records the error and leaves m_data as it was. Only a success replaces m_data,
 * and it also keeps the raw reply when m_saveOrg is set.
 */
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
