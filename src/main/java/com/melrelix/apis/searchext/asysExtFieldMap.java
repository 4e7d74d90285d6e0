/*
 * Adds and deletes entries in an engine's field map. After each successful change it re-reads the
 * whole map, so the local copies follow the engine. m_op records which request is in flight, and
 * xmitResponse uses it to decide whether the returned data is a map listing (op 2). A listing is
 * loaded into m_fieldMap, which maps each key "col2:col3" to the row's col4 value, and into
 * m_vFieldMap, which keeps the keys in row order. The display lines in m_vFieldMapAdmResult are
 * then rebuilt from both, and the accessors read the three collections by key or index.
 */
package com.melrelix.apis.searchext;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Hashtable;
import java.util.Vector;

public class asysExtFieldMap extends asysApiBase
{
	private int m_op=0;

	public Hashtable m_fieldMap=new Hashtable ();
	public Vector m_vFieldMap=new Vector ();
	
	/**
	 * One display line per entry of m_vFieldMap, in the same order; rebuilt only by
	 * getFieldMapAdmResult.
	 */
	public Vector m_vFieldMapAdmResult=new Vector ();

	public asysExtFieldMap(asysConnectBase c) { setConnect(c); }

	public int retrieveFieldMap (String engine)
	{
		m_op=2;
		asysTransact t=newTransact (200, "DATA");
		createParm (t, engine, 1908);
		return xmit(t);
	}

	public int addFieldMap (String engine, String gatewayId, String fieldMap,
		String fieldName)
	{
		m_op=1;
		asysTransact t=newTransact (200, "DATA");
		asysParmHashtable p=createParm (t, engine, 1909);
		// Both a null gateway id and "$Any$" are sent as an empty gateway id.
		if ((gatewayId==null)||gatewayId.equals ("$Any$"))
			gatewayId="";
		p.setValue ("gatewayid", gatewayId);
		p.setValue ("fieldmap", fieldMap);
		p.setValue ("fieldname", fieldName);
		int ret=xmit(t);
		// When the add succeeds the map is reloaded; if the reload fails, its code is returned
		// instead of the add's 0.
		if (ret==0)
			ret=retrieveFieldMap (engine);
		return ret;
	}

	public int deleteFieldMap (String engine, String fieldMap)
	{
		m_op=1;
		asysTransact t=newTransact (200, "DATA");
		asysParmHashtable p=createParm (t, engine, 1910);
		p.setValue ("fieldmap", fieldMap);
		int ret=xmit(t);
		if (ret==0)
			ret=retrieveFieldMap (engine);
		return ret;
	}

	public int xmitResponse (asysTransact t)
	{
		if (t.m_rCode!=0)
			setLastError (t.m_errMsg, t.m_reason1, t.m_reason2);
		else if ((m_op==1)||(m_op==0))
			;
		else if (m_op==2)
		{
			// Both collections are cleared first, so a reload replaces the previous map instead of
			// appending to it.
			m_fieldMap.clear ();
			m_vFieldMap.clear ();
			asysParmResult res=(asysParmResult)t.m_data;
			for (int i=0;i<res.count ();i++)
			{
				asysParmVector row=res.get(i);
				// If two rows give the same key, the hashtable keeps the later value while the
				// vector lists the key twice.
				m_fieldMap.put (row.get(2)+":"+row.get(3), row.get(4));
				m_vFieldMap.addElement (row.get(2)+":"+row.get(3));
			}
			
			getFieldMapAdmResult();
		}
		return t.m_rCode;
	}
	
	public int getFieldMapCount ()
	{
		return m_vFieldMap.size ();
	}
	
	public String getFieldMapName (String fieldMap)
	{
		return (String)m_fieldMap.get (fieldMap);
	}
	
	public String getFieldMap (int idx)
	{
		if ((idx<0)||(idx>=m_vFieldMap.size ()))
			return null;
		return (String)m_vFieldMap.elementAt (idx);
	}

	public String getFieldMapName (int idx)
	{
		if ((idx<0)||(idx>=m_vFieldMap.size ()))
			return null;
		String fieldMap=(String)m_vFieldMap.elementAt (idx);
		return (String)m_fieldMap.get (fieldMap);
	}
	
	public String getFieldMapAdm (int idx)
	{
		if((idx<0)||(idx>=m_vFieldMapAdmResult.size()))
			return null;
		return (String)m_vFieldMapAdmResult.elementAt(idx);
	}
	
	/**
	 * Builds aligned lines of the form "suffix--->name". The suffix is the part of the key after
	 * the first ":". Padding brings every suffix plus its hyphens to the longest full key length
	 * plus one. For keys "g:ab" and "g:abcd" the maximum is 6, giving "ab----->x" and "abcd--->y".
	 * Both arrows start at the same column.
	 */
	public int getFieldMapAdmResult()
	{
		//--- get the max size in the vector list to allocate hyphens
		int nMaxSize = 0;
		int nLen     = 0;
		for(int i=0; i<m_vFieldMap.size(); i++)
		{
			nLen = ((String)m_vFieldMap.elementAt(i)).length();
			if( nMaxSize < nLen )
				nMaxSize = nLen;
		}
		
		m_vFieldMapAdmResult.clear();
		for(int i=0; i<m_vFieldMap.size(); i++)
		{
			String szRow  = (String)m_vFieldMap.elementAt(i);
			String fieldName = (String)m_fieldMap.get(szRow);
			
			//--- get only the part after the ":", like FIELDMAP IS 'gatewayid:scope'
			int nPos  = szRow.indexOf(":");
			if( nPos >= 0 )
				szRow = szRow.substring(nPos+1);
			
			nLen = szRow.length();
				// One hyphen is always added, so even the longest entry gets at least "->".
				szRow = szRow + "-";
			for(int j=0; j<(nMaxSize-nLen); j++)
				szRow = szRow + "-";				

			szRow = szRow + ">";

			szRow = szRow + fieldName ;
			
			m_vFieldMapAdmResult.addElement (szRow);
		}
		
		return 0;
	}

	public String getField (String fname, int idx)
	{
		// An out-of-range index, or an unknown field name, falls through to the empty string.
		if ((idx<0)||(idx>=m_vFieldMap.size ()))
			;
		else
		{
			if (fname.equals ("FIELDMAP"))
				return (String)m_vFieldMap.elementAt (idx);
			if (fname.equals ("FIELDNAME"))
				return (String)m_fieldMap.get (
					m_vFieldMap.elementAt (idx));
		}
		return "";
	}
}
