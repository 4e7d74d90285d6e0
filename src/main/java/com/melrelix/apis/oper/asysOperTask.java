package com.melrelix.apis.oper;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One scheduled operator task: its fields (AGENT, COMMANDID, SERVER "host[:port]", ...) and its
 * command parameter values keyed parm1..parmN, with their names in order.
 */
public class asysOperTask
{
	private Hashtable m_fields = new Hashtable();
	private Vector m_parmNames = new Vector();
	private Hashtable m_parms = new Hashtable();

public String getField(String name)
{
	// A missing field reads as empty text, never as null.
	String value = (String) m_fields.get(name);
	return (value == null) ? "" : value;
}

public void setField(String name, String value)
{
	// A null name or value throws NullPointerException, because the fields live in a Hashtable.
	m_fields.put(name, value);
}

public Vector getParameterNames()
{
	// This is the live vector, not a copy: later setParameterValue calls show up in it until
	// clearParameters is called.
	return m_parmNames;
}

public String getParameterValue(String name)
{
	String value = (String) m_parms.get(name);
	return (value == null) ? "" : value;
}

// A new names vector, so a vector handed out before keeps its names
public void clearParameters()
{
	m_parmNames = new Vector();
	m_parms = new Hashtable();
}

public void setParameterValue(String name, String value)
{
	// A repeated name keeps its first position; only its value changes.
	if (!m_parmNames.contains(name))
		m_parmNames.addElement(name);
	m_parms.put(name, value);
}
}
