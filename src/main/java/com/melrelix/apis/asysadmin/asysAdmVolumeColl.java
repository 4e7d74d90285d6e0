/*
 * Retrieves lists of volumes, or a volume count, from a named engine and keeps the listed volumes
 * as asysAdmVolume objects. Each retrieve method sets m_op to the kind of request, builds a
 * transaction with a fixed numeric code and returns the result of xmit. xmitResponse reads m_op to
 * choose how to interpret t.m_data: list responses (m_op 1 to 3) become volumes appended to
 * m_volumes, and count responses (m_op 4) set allVolumesCnt. findVolume, getCollCount and
 * getCollObject read the accumulated vector.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

//**********************************************************************************************
//	This is a Volume Data Collection Wrapper for a sequence of Volumes.
//
//		Retrieve:				The collection will be retrieved from the server
//**********************************************************************************************
public class asysAdmVolumeColl extends asysApiBase
{
	//*************************************************************************************************
	//	variables
	//*************************************************************************************************
	private int m_op;							// Operation being performed
	private asysWebMsg m_wMsg = null;			// The Web Engine Message Handler
	/**
	 * Shared by both count requests, so getAllVolumesCount and getAllArchiveVolumesCount return
	 * whichever count was read last. It stays 0 until a count response has at least one row.
	 */
	private int allVolumesCnt;
	
	/**
	 * Holds asysAdmVolume objects. Nothing in this class clears it, so each successful list
	 * retrieval appends to what earlier ones added.
	 */
	public Vector m_volumes;					// Vector of volume objects
	
	//*************************************************************************************************
	//	asysAdmVolumeColl
	//	This will create an empty XE 
	//*************************************************************************************************
	public asysAdmVolumeColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg)
	{
		m_volumes = new Vector();
		allVolumesCnt = 0;
		setConnect(c);
		// When saveOrg is true, xmitResponse copies the transaction's m_orgData into m_xmlData
		// after every response, whether it succeeded or failed.
		m_saveOrg = saveOrg;
		m_wMsg = wMsg;
	}
	
	//*************************************************************************************************
	//	retrieveVolumes
	//*************************************************************************************************
	public int retrieveVolumes(String engine)
	{
		m_op = 1;
		// Only this overload checks the engine; the other request methods pass engine to
		// createParm unchecked.
		if(engine == null || engine.length() < 1)
		{
			setLastError("The engine is empty.");
			return(RCODE_CLIENTERROR);
		}
		asysTransact t = newTransact(200, "DATA");
		createParm(t, engine, 1176);
		return(xmit(t));
	}
	
	//*************************************************************************************************
	//	retrieveAllVolumesCount
	//*************************************************************************************************
	public int retrieveAllVolumesCount(String engine)
	{
		// m_op 4 makes xmitResponse read a count instead of volume rows.
		m_op = 4;
		asysTransact t = newTransact(200, "DATA");
		createParm(t, engine, 1188);
		return(xmit(t));
	}
	
	//*************************************************************************************************
	//	getAllVolumesCount
	//	This will return the volumes count
	//*************************************************************************************************
	public int getAllVolumesCount()
	{
		return(allVolumesCnt);
	}
	
	//*************************************************************************************************
	//	retrieveVolumes
	//*************************************************************************************************
	public int retrieveVolumes(String engine, int startPos, int rowNum)
	{
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, engine, 1176);
		// Positions are sent as decimal strings, so startPos 20 and rowNum 10 become "20" and
		// "10"; neither is range-checked.
		p.setValue("startpos", Integer.toString(startPos));
		p.setValue("rownum", Integer.toString(rowNum));
		return(xmit(t));
	}
	
	//*************************************************************************************************
	//	retrieveArchiveVolumes
	//*************************************************************************************************
	public int retrieveArchiveVolumes(String engine, String archive)
	{
		// m_op 2 marks an archive listing, the only list type whose rows also yield a fill order.
		m_op = 2;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, engine, 1168);
		p.setValue("archiveid", archive);
		return(xmit(t));
	}
	
	//*************************************************************************************************
	//	retrieveArchiveVolumes
	//*************************************************************************************************
	public int retrieveArchiveVolumes(String engine, String archive, int startPos, int rowNum)
	{
		m_op = 2;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, engine, 1168);
		p.setValue("archiveid", archive);
		p.setValue("startpos", Integer.toString(startPos));
		p.setValue("rownum", Integer.toString(rowNum));
		return(xmit(t));
	}
	
	//*************************************************************************************************
	//	retrieveAllArchiveVolumesCount
	//*************************************************************************************************
	public int retrieveAllArchiveVolumesCount(String engine, String archive)
	{
		m_op = 4;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, engine, 1189);
		p.setValue("archiveid", archive);
		return(xmit(t));
	}
	
	//*************************************************************************************************
	//	getAllArchiveVolumesCount
	//	This will return the archive volumes count
	//*************************************************************************************************
	public int getAllArchiveVolumesCount()
	{
		// Reads the same field as getAllVolumesCount.
		return(allVolumesCnt);
	}
	
	//*************************************************************************************************
	//	retrieveUnassignedVolumes
	//*************************************************************************************************
	public int retrieveUnassignedVolumes(String engine)
	{
		// m_op 3 rows are read the same way as m_op 1 rows.
		m_op = 3;
		asysTransact t = newTransact(200, "DATA");
		createParm(t, engine, 1175);
		return(xmit(t));
	}
	
	//*************************************************************************************************
	//	xmitResponse
	//*************************************************************************************************
	public int xmitResponse(asysTransact t)
	{
		// A nonzero code records the error and skips parsing, so m_volumes and allVolumesCnt keep
		// their previous contents.
		if(t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else if(m_op == 1 || m_op == 2 || m_op == 3)
		{
			// t.m_data is cast to asysParmResult. Each row becomes a new volume that shares this
			// collection's connection and message handler.
			asysParmResult res = (asysParmResult)t.m_data;
			for(int i = 0; i < res.count(); i++)
			{
				asysParmVector row = res.get(i);
				asysAdmVolume v = new asysAdmVolume(getConnect(), m_wMsg);
				// Entries 2 through 8 are read in fixed order for every list type; entries 0 and 1
				// are not read.
				v.m_volumeId = row.get(2);
				v.m_descr = row.get(3);
				v.m_maxSpace = row.get(4);
				v.m_spaceLeft = row.get(5);
				v.m_recoverSpace = row.get(6);
				v.m_status = row.get(7);
				v.m_adminSClass = row.get(8);
				// Rows with more than ten entries carry the physical parm and usable space at 9
				// and 10, with fill order at 11 for archive listings; shorter archive rows carry
				// fill order at 9 instead. For example, an m_op 1 row of 9 entries leaves
				// m_parmPhysical and m_usableSpace as "", while an m_op 2 row of 10 entries takes
				// its fill order from entry 9.
				if(row.count() > 10)
				{
					v.m_parmPhysical = row.get(9);
					v.m_usableSpace = row.get(10);
					if(m_op == 2)
						v.m_fillOrder = row.get(11);
				}
				else if(m_op == 2)
				{
					v.m_fillOrder = row.get(9);
				}
				m_volumes.addElement(v);
			}
		}
		else if(m_op == 4)
		{
			// Only the first row carries the count
			asysParmResult res = (asysParmResult)t.m_data;
			if(res.count() > 0)
			{
				asysParmVector row = res.get(0);
				// Integer.parseInt throws NumberFormatException on non-numeric text, and nothing
				// here catches it. An empty result leaves the count unchanged.
				allVolumesCnt = Integer.parseInt(row.get(2));
			}
		}
		
		if(m_saveOrg)
			m_xmlData = t.m_orgData;
			
		return(t.m_rCode);
	}
	
	//*************************************************************************************************
	//	findVolume
	//	This will find a volume by the volume id
	//*************************************************************************************************
	public asysAdmVolume findVolume(String id)
	{
		asysAdmVolume ret = null;
		// Linear search that returns the first volume whose id equals id exactly, with case
		// counting. ret is reset to null after each miss, so no match returns null, and a null id
		// never matches.
		for(int i = 0; i < m_volumes.size(); i++)
		{
			ret = (asysAdmVolume)m_volumes.elementAt(i);
			if(ret.m_volumeId.equals(id))
				break;
			ret = null;
		}
		
		return(ret);
	}
	
	//*************************************************************************************************
	//	getCollCount
	//	This will return the number of volumes in the collection object.
	//*************************************************************************************************
	public int getCollCount()
	{
		return(m_volumes.size());
	}
	
	//*************************************************************************************************
	//	getCollObject
	//	This will return an element contained in the collection object, or null if the index is
	//	out of range.
	//*************************************************************************************************
	public asysApiBase getCollObject(int index)
	{
		// Negative or too-large indexes return null instead of throwing; with 3 volumes, only
		// indexes 0 to 2 return an object.
		if(index >= 0 && index < m_volumes.size())
			return((asysApiBase)(m_volumes.elementAt(index)));
		else
			return(null);
	}	
}
