package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysArchiveDirectIF;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.apis.asysSnooperListenerIF;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class asysUsrElement extends asysApiBase{
	// operation code of the pending request, evaluated in xmitResponse
	private int m_op;
	
	public String m_elementId;				
	public String m_fullElementId;			//gateway-shortid-name
	public String m_descr;					
	public String m_userSClass;
	public String m_eClassId;
	public String m_localFile;				
	public String m_contentKey;				//server location
	public long m_contentSize;
	public String m_contentDate;
	public String m_archive;
	public String m_cClassId;
	public String m_dynamicIndexId;
	public String m_dynamicCriteria;
	public String m_containerSource;
	public Hashtable m_exAttrs;
	public Hashtable m_indexs;
	public asysUsrElementColl m_content;
	public asysParmResult m_archives;
	public String m_contentUserData;
	public String m_contentCheckHint;
	public boolean m_emptyall;
	public String m_volumeId;
	public String m_lastAccessDate;
	public String m_contentType;			// Content Type ( etc image/jpeg )
	public boolean m_base64Value;			// base64 parameter uses
	protected boolean m_checkAllowVersions;
	
	public asysUsrElement(asysConnectBase c) {
		m_elementId = "";
		m_fullElementId = "";
		m_descr = "";
		m_userSClass = "";
		m_eClassId = "";
		m_localFile = "";
		m_contentKey = "";
		m_contentSize = 0;
		m_contentDate = "";
		m_archive = "";
		m_cClassId = "";
		m_dynamicIndexId = "";
		m_dynamicCriteria = "";
		m_containerSource = "";
		m_exAttrs = new Hashtable();
		m_content = null;
		m_archives = null;
		m_contentUserData = "";
		m_contentCheckHint = "";
		m_emptyall = true;		
		m_volumeId = "";
		m_lastAccessDate = "";
		m_contentType = "";
		m_base64Value = false;
		setConnect(c);
	}
	/**
	 * Method for set info required parameters of element
	 * @param	String descr: Description of new element
	 * @param	String userSClass: Security class
	 * @param	String eClassId: Class identifier
	 * @param 	String file: Path and filename of the element
	 * @return	None
	 */
	public void setInfo(String descr,
							String userSClass,
							String eClassId,
							String file) {
		m_descr = descr;
		m_userSClass = userSClass;
		m_eClassId = eClassId;	
		m_localFile = file;
	}
	/**
	 * Method for set dynamic information
	 * @param	String indexId: Index Id
	 * @param	String criteria: Criteria
	 * @return	None
	 */
	public void setDynamicInfo(String indexId,
									  String criteria) {
		m_dynamicIndexId = indexId;
		m_dynamicCriteria = criteria;
	}
	/**
	 * Method for set extended attribute
	 * @param	String attr: Extended attribute name
	 * @param	String val: Extended attribute value
	 * @return	None
	 */
	public void setExAttribute(String attr, String val) {
		m_exAttrs.put(attr, val);
	}
	/**
	 * Method for get extended attributes value
	 * @param	String attr: Attribute name
	 * @return	String: Value of the extended attribute
	 */
	public String getExAttribute(String attr) {
		return (String)m_exAttrs.get(attr);
	}
	/**
	 * Method for add index value for element
	 * @param	String indexId: Index id
	 * @param	String field: Field name in the index
	 * @param	String value: Index field value
	 * @return	None
	 */
	public void addIndexValue(String indexId, String field, String value) {
		// The index map is created lazily; clearIndexes resets it to null, so a later create sends
		// no index data.
		if(m_indexs == null) {
			m_indexs = new Hashtable();
		}
		Hashtable fields = (Hashtable)m_indexs.get(indexId);
		// Adding the same index and field again replaces the earlier value.
		if(fields != null) {
			fields.put(field, value);
		}else {
			fields = new Hashtable();
			fields.put(field, value);
			m_indexs.put(indexId, fields);
		}
	}
	/**
	 * Method for clear all the indexes for the element
	 * @param	None
	 * @return	None
	 */
	public void clearIndexes() {
		m_indexs = null;
	}
	/**
	 * For internal use only.
	 */
	public int bundleCreate(asysParmHashtable ret) {
		ret.setValue("DESC", m_descr);
		ret.setValue("SCLA", m_userSClass);
		ret.setValue("ECLA", m_eClassId);
		if( m_checkAllowVersions ){
			ret.setValue("CHECKALLOWVERSIONS", "TRUE");
		}				
		if(m_dynamicIndexId.length() > 0) {
			ret.setValue("IDXDYN", m_dynamicIndexId);
			ret.setValue("IDXCRI", m_dynamicCriteria);
		}
		if(m_exAttrs != null) {
			Enumeration e = m_exAttrs.keys();
			while(e.hasMoreElements()) {
				String key = (String)e.nextElement();
				ret.setValue("EXA_" + key, (String)m_exAttrs.get(key));
			}
		}
		if(!m_localFile.equals("")) {			
			ret.setValue("FILE", m_localFile);
			ret.setValue("ORIGINALFILE", m_contentKey);
			ret.setValue("ARCH", m_archive);
			ret.setValue("CCLA", m_cClassId);			
			// "$BYTESTREAM$" marks content coming from m_fileIn instead of a path. A
			// FileInputStream reports its channel size; any other stream reports available().
			if(m_localFile.equals("$BYTESTREAM$")) {
				try {
					if( m_fileIn instanceof FileInputStream ) {
						FileInputStream fis = (FileInputStream)m_fileIn;
						ret.setValue("FSIZE", Long.toString(fis.getChannel().size()));
					} else {
						ret.setValue("FSIZE", Long.toString(m_fileIn.available()));
					}
				} catch( IOException e ) {
					e.printStackTrace();
				}
				return 0;
			}
			boolean bDirect = false;
			final String DIRECT = "DIRECT:";
			String optionalFile = m_localFile;
			// A "DIRECT:" prefix is stripped only for the size check; FILE is still sent with the
			// prefix.
			if( optionalFile.indexOf(DIRECT) >= 0 ) {
				optionalFile = optionalFile.substring(DIRECT.length());
				bDirect = true;
			}
			File f = new File(optionalFile);
			long flen = f.length();			
			// File.length() is 0 both for a missing file and an empty one, so both fail here.
			if(flen <= 0) {
				m_lastError = "File " + m_localFile + " referenced in batch does not exist";			
				return RCODE_FILENOTFOUND;
			}
			ret.setValue("FSIZE", Long.toString(flen));
		}
		return 0;
	}
	
	/**
	 * Returns null when no index values were added. Otherwise it returns one field per index id
	 * and field name pair, all flagged base64 when m_base64Value is set.
	 */
	private asysParmList bundleCreateIndexes() {
		asysParmList ret = null;
		if(m_indexs != null) {
			int i = 0;
			ret = new asysParmList();
			Enumeration idx = m_indexs.keys();
			while(idx.hasMoreElements()) {
				String indexId = (String)idx.nextElement();
				Hashtable vals = (Hashtable)m_indexs.get(indexId);
				Enumeration e = vals.keys();
				while(e.hasMoreElements()) {
					String key = (String)e.nextElement();						
					asysParmField fld = new asysParmField(indexId, key, 
												"", (String)vals.get(key), "");
					if( m_base64Value ) {
						fld.m_base64Value = true;
					}					
					ret.add(fld);
				}
				i++;
			}
		}
		return ret;
	}
	/**
	 * Method for create APtool element
	 * @param	String engine: Target engine name
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int create(String engine) {
		return create(engine, "", "");
	}
	/**
	 * Method for create XTORM element
	 * @param	String engine: Target engine name
	 * @param	String remoteArchive
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int create(String engine, String remoteArchive) {
		return create(engine, "", "", remoteArchive);
	}
	/**
	 * Method for create APtool element
	 * @param	String engine: Target engine name
	 * @param	String filter: Filter for server
	 * @param	String filterParms: Filter parameters for server
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int create(String engine, String filter, String filterParms) {		
		return create(engine, filter, filterParms, "");
	} 
	/**
	 * Method for create XTORM element
	 * @param	String engine: Target engine name
	 * @param	String filter: Filter for server
	 * @param	String filterParms: Filter parameters for server
	 * @param	String remoteArchive
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int create(String engine, String filter, String filterParms,
											String remoteArchive) {		
		// Descriptor, element class and security class are required, with code 5 when one is
		// empty. A local file that exists is also required, unless the element class is FOLDER
		// (compared ignoring case); a missing file gives code 16. A "DIRECT:" prefix, as bundleCreate
		// takes it, is not part of the name checked.
		if((m_eClassId == null) || (m_eClassId.length() < 1)) {
			setLastError("The m_eClassId is empty.");
			return RCODE_CLIENTERROR;
		}
		if((m_descr == null) || (m_descr.length() < 1)) {
			setLastError("The m_descr is empty.");
			return RCODE_CLIENTERROR;
		}
		if((m_userSClass == null) || (m_userSClass.length() < 1)) {
			setLastError("The m_userSClass is empty.");
			return RCODE_CLIENTERROR;
		}
		if( ! m_eClassId.equalsIgnoreCase("FOLDER") ) {
			if((m_localFile == null) || (m_localFile.length() < 1)) {
				setLastError("The m_localFile is empty.");
				return RCODE_CLIENTERROR;
			}
			File f = new File(m_localFile.indexOf("DIRECT:") >= 0 ? m_localFile.substring(7) : m_localFile);
			if(! f.exists()) {
				setLastError("File " + m_localFile + " does not exist");			
				return RCODE_FILENOTFOUND;		
			}
		}
		m_op = 2;
		asysTransact t = newTransact(200, "DATA");
		t.m_archiveInfo = remoteArchive;
		asysParmHashtable p = createParm(t, engine, 1300);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		// The element id is sent as "econid" so the new element can be placed under it.
		p.setValue("econid", m_elementId);
		int ret = bundleCreate(p);
		if(ret == 0) {
			t.m_data = bundleCreateIndexes();
			ret = xmit(t);
		}
		return ret;
	} 
	// ByteArrayInputStream to content
	public int create(String engine,  
			          ByteArrayInputStream fData,
			          String filter,
			          String filterParms) {
		// The stream is held in m_fileIn only for the duration of xmit and is cleared afterwards,
		// so a later call does not reuse it.
		m_op = 2;
		m_fileIn = fData;
		m_localFile = "$BYTESTREAM$";
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, engine, 1300);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		int ret = bundleCreate(p);
		if(ret == 0) {
			t.m_data = bundleCreateIndexes();
		}
		ret = xmit(t);
		m_fileIn = null;
		return ret;
	}			          
	// InputStream(ContentResource, FileOutputStream, FileInputStream...etc) to content
	public int create(String engine,  
			          InputStream fData,
			          String filter,
			          String filterParms) {
		m_op = 2;
		m_fileIn = fData;
		m_localFile = "$BYTESTREAM$";
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, engine, 1300);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		int ret = bundleCreate(p);
		if(ret == 0) {
			t.m_data = bundleCreateIndexes();
		}
		ret = xmit(t);
		m_fileIn = null;
		return ret;
	}			          
	/**
	 * Method for create Content only
	 * @param	String engine: Gateway Name
	 * @param	ByteArrayInputStream fData: Data for creating content
	 * @param	String filter: Filter for server
	 * @param	String filterParms: Filter parameters for server
	 * @param 	String remoteArchive
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int create(String engine,  
			          ByteArrayInputStream fData,
			          String filter,
			          String filterParms,
			          String remoteArchive) {
		m_op = 2;
		m_fileIn = fData;
		m_localFile = "$BYTESTREAM$";
		asysTransact t = newTransact(200, "DATA");
		t.m_archiveInfo = remoteArchive;
		asysParmHashtable p = createParm(t, engine, 1300);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		int ret = bundleCreate(p);
		if(ret == 0) {
			t.m_data = bundleCreateIndexes();
		}
		ret = xmit(t);
		m_fileIn = null;
		return ret;
	}		
	/**
	 * Method for retrieve of element and file save by APtool
	 * @param	String localFile: Path and file name for retrieved element content
	 * @param	String filter: Filter for server
	 * @param	String filterParms: Filter parameters for server
	 * @param	String remoteArchive
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int getContent(String localFile, String filter,
			String filterParms, String remoteArchive) {

		if( (m_elementId == null) || 
			(m_elementId.length() < 1)) {

			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}
		
		// The element id must consist of exactly three "::"-separated parts, such as
		// gateway::id::class; anything else returns code 5.
		String[] pos = m_elementId.split("::");
		
		if ( pos.length != 3 ) {
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		} 
		
		if(localFile != null && localFile.length() > 0) {
			m_localFile = localFile;
			if((m_localFile == null) || (m_localFile.length() < 1)) {
				setLastError("The localFile is empty.");
				return RCODE_CLIENTERROR;
			} else {
				// Missing parent directories of the target file, when it names any, are created
				// before the request is sent.
				File downFile = new File(m_localFile);
            	String dirPath = downFile.getParent();	            	
            	File downDir = (dirPath == null) ? null : new File(dirPath);
            	if( downDir != null && !downDir.exists() ) {
            		downDir.mkdirs();
            	}
			}
		}

		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		t.m_archiveInfo = remoteArchive;
		asysParmHashtable p = createParm(t, m_elementId, 1305);
		p.setValue("EID", m_elementId);
		p.setValue("FILE", m_localFile);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		
		addAddressParms(p);
		
		return xmit(t);
	}
	/**
	 * Method for retrieve of element into an in-memory stream
	 * @param	ByteArrayOutputStream fileOut: In-memory stream for retrieved content
	 * @param	String filter: Filter for server
	 * @param	String filterParms: Filter parameters for server
	 * @param	String remoteArchive
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int getContent(ByteArrayOutputStream fileOut, String filter,
			String filterParms, String remoteArchive) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		t.m_archiveInfo = remoteArchive;
		asysParmHashtable p = createParm(t, m_elementId, 1305);
		p.setValue("EID", m_elementId);
		p.setValue("FILE", "");
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		
		addAddressParms(p);
		
		// Retrieved bytes are written into fileOut during xmit; the field is cleared afterwards so
		// later requests write nowhere.
		m_fileOut = fileOut;		
		int ret = xmit(t);
		m_fileOut = null;
		return ret;
	}
	/**
	 * Method for retrieve of element and file save by XTORM
	 * @param	ByteArrayOutputStream fileOut: Path and file name for retrieved element content
	 * @param	String remoteArchive
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int getContent(ByteArrayOutputStream fileOut, String remoteArchive) {
		return getContent(fileOut, "", "", remoteArchive);
	}
	/**
	 * Method for retrieve of element and file save by XTORM
	 * @param	ByteArrayOutputStream fileOut: Path and file name for retrieved element content
	 * @param	String filter: Filter for server
	 * @param	String filterParms: Filter parameters for server
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int getContent(ByteArrayOutputStream fileOut, String filter,
			String filterParms) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 
				1305);
		p.setValue("EID", m_elementId);
		p.setValue("FILE", "");
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		
		addAddressParms(p);
		
		m_fileOut = fileOut;		
		int ret = xmit(t);
		m_fileOut = null;
		return ret;
	}
	public int getContent(ByteArrayOutputStream fileOut, String filter,
			String filterParms, int paketsize) {		
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 
				1305);
		p.setValue("EID", m_elementId);
		p.setValue("FILE", "");
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		
		addAddressParms(p);
		
		m_fileOut = fileOut;		
		
		int ret = xmit(t);
		
		System.out.println(m_fileOut.size());
	
		m_fileOut = null;
		return ret;
	}
	/**
	 * Method for retrieve of element and file save by APtool
	 * @param	String localFile: Path and file name for retrieved element content
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int getContent(String localFile) {
		return getContent(localFile, "", "", "");
	}
	/**
	 * Method for retrieve of element and file save by XTORM
	 * @param	String localFile: Path and file name for retrieved element content
	 * @param	String filter: Filter for server
	 * @param	String filterParms: Filter parameters for server
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int getContent(String localFile, String filter, String filterParms) {		
		return getContent(localFile, filter, filterParms, "");		
	}
	/**
	 * Method for retrieve of element and file save by APtool
	 * @param	String localFile: Path and file name for retrieved element content
	 * @param	String remoteArchive
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int getContent(String localFile, String remoteArchive) {
		return getContent(localFile, "", "", remoteArchive);
	}
	/**
	 * Method for retrieve of element and file save by XTORM
	 * This Method can download large files in segments
	 * @param 	String Path_SaveLocFile: Path and file name for retrieved element content
	 * @param 	long buffersize: Buffer size to download
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int getContentStream(String Path_SaveLocFile, long buffersize, boolean bOldFileDelete)
	{		 
		
		// Resumable download. Bytes go to "<target>.spn" and are requested in segments of at most
		// buffersize, starting at the current length of that temp file. The temp file is renamed
		// to the target once the whole content size has been written.
		int rCode = -1;	
		long tempOffSetPos = 0;
		long fileSumSize = 0;
		long contentSize = 0;
		
		String Path_tempFile = Path_SaveLocFile+".spn";
		
		try 
		{
			
			File fiOri = new File(Path_SaveLocFile);
			File fiTemp = new File(Path_tempFile);
			
			
			// A separate element object reads the size, so this object's op code and fields are
			// not overwritten by the property calls.
			asysUsrElement ue = new asysUsrElement( m_connect );
			
			rCode = ue.retrieveProps(m_elementId, true, true);			
			
			if( rCode == 0 )
			{				
				contentSize = ue.m_contentSize;   				
				 
				// If the target exists and bOldFileDelete is false, the method returns 0 without
				// downloading.
				if( 	fiOri.exists()   )   //오리지널파일 삭제
				{					
					if( bOldFileDelete ) {
						fiOri.delete();
					} else {
						return rCode;
					}
					 
				}
				
				if( fiTemp.exists() ) {  
					
					// A temp file already as long as the content counts as complete and is only
					// renamed. A shorter one is resumed from its length; for example, 300000 bytes
					// on disk means the next segment starts at offset 300000.
					if( fiTemp.length() >= contentSize ){
						
						changeFileName(Path_tempFile, Path_SaveLocFile );	
						
						return rCode;
					}
					
					tempOffSetPos = fiTemp.length(); 
					fileSumSize = tempOffSetPos;
				}		
					
				// A buffer size of 0 means 512 KB (524288 bytes).
				if( buffersize == 0 )
				{
					//기본값 먹임 512kb
					buffersize = 1024*512L; 	
				}
				//버퍼사이즈가 콘텐트 사이즈보다 클경우
				
				do {
					
					ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
					
					long bufferRemainCheck = contentSize - fileSumSize;  
					
					// The last segment is cut to what remains. Example: content 1200000 with a
					// 524288 buffer gives segments of 524288, 524288 and 151424.
					if (  bufferRemainCheck < buffersize )
					{
						buffersize = bufferRemainCheck;						
					}

					
					
					// The "$SEGMENT$" filter takes its parameters as "offset,length".
					rCode = ue.getContent( fileOut ,   "$SEGMENT$"  ,  tempOffSetPos+","+buffersize );


					if ( rCode != 0 )
					{
						setLastError(ue.getLastError());
						return rCode;
						
					} else {
						
						byte[] segment = fileOut.toByteArray(); 
	
						// Append mode, so each segment extends the partial file. That file is what
						// allows a later call to resume.
						FileOutputStream fos = new FileOutputStream(Path_tempFile, true);
						try {
							fos.write(  segment  );
							fos.flush();
						} finally {
							fos.close();
						}
						
						fileSumSize+=segment.length;
						// The next offset is the byte count actually received, not the requested
						// size, so a short segment is requested again from the right place.
						tempOffSetPos = fileSumSize;  
					}	
					
				}while( contentSize > fileSumSize );
				
				
				
				// The rename is retried a few more times before reporting code 5.
				boolean filerename = changeFileName(Path_tempFile, Path_SaveLocFile );
				
				if ( ! filerename ) {
			
					for( int i=0; i <10; i++,i++){
						filerename = changeFileName(Path_tempFile, Path_SaveLocFile );
						if ( filerename )
							break;	
					}
					
				
					if ( ! filerename ) {
						setLastError("Failed to rename a File"+" :: "+Path_tempFile+"->"+Path_SaveLocFile);	
						return RCODE_CLIENTERROR;
					}
				} else {					
					return rCode;					
				}
								
			} else {
				setLastError(ue.getLastError());				
			}
			
		} catch(Exception ex) {
			setLastError(ex.getMessage());			
			
			return 16;
		}
		return rCode;	
	}
	public static boolean changeFileName(String Path_tempFile, String Path_SaveLocFile ) {
		
		File tempFile = new File(Path_tempFile);
		File saveFile = new File(Path_SaveLocFile);
		
		return tempFile.renameTo(saveFile);
		
	} 
	public int getContentKey(int idx, String domainHost, String domainIP,
			String filter, String filterParms) {
		// Content indexes start at 1.
		if(idx < 1) {
			setLastError("Index value has to be set by bigger than 0.");
			return RCODE_CLIENTERROR;
		}
		m_op = 6;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 
				1700);
		p.setValue("EID", m_elementId);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		p.setValue("CONTENTINDEX", Integer.toString(idx));
		// An explicit host or IP replaces the address parameters that would otherwise be added by
		// default.
		if( (domainHost.length()>0) || (domainIP.length()>0) ) {
			p.setValue("hostname", domainHost);
			p.setValue("ipaddr", domainIP);
		} else {

			addAddressParms(p);
		}
		return xmit(t);
	}	
	/**
	 * Method for get content key information for host
	 * @param 	int idx: Content index
	 * @param 	String domainHost: Host name of requester
	 * @param 	String domainIP: IP of the requester
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int getContentKey(int idx, String domainHost, String domainIP) {
		return getContentKey(idx, domainHost, domainIP, "", "");
	}	
	/**
	 * Method for replace content (update for check in)
	 * @param	String localFile: File name for update
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int replaceContent(String localFile) {
		// A non-empty argument replaces m_localFile; otherwise the previously set file is sent.
		// FSIZE is the file's current length.
		if(localFile != null && localFile.length() > 0)
			m_localFile = localFile;
		
		if((m_elementId == null) || (m_elementId.length() < 1)) {
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}
		if((m_localFile == null) || (m_localFile.length() < 1)) {
			setLastError("The m_localFile is empty.");
			return RCODE_CLIENTERROR;
		}
		
		File lFile = new File(m_localFile);
		if(!lFile.exists()) {
			setLastError("File "+m_localFile+"  does not exist");
			return RCODE_FILENOTFOUND;
		}
		
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 
				1312);
		p.setValue("EID", m_elementId);
		p.setValue("FILE", m_localFile);
		File f = new File(m_localFile);
		long flen = f.length();
		p.setValue("FSIZE", Long.toString(flen));
		
		addAddressParms(p);
		
		return xmit(t);
	}
	/**
	 * Method for replace content (update for check in)
	 * @param	String localFile: File name for update
	 * @param	String filter: Filter
	 * @param	String filterParms: Filter parameters
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int replaceContent(String localFile, String filter, String filterParms) {
		return replaceContent(localFile, filter, filterParms, "");
	}
	/**
	 * Method for replace content (update for check in)
	 * @param	String localFile: File name for update
	 * @param	String filter: Filter
	 * @param	String filterParms: Filter parameters
	 * @param	String remoteArchive: Remote archive information
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int replaceContent(String localFile, String filter, String filterParms, String remoteArchive) {
		if(localFile != null && localFile.length() > 0)
			m_localFile = localFile;
		
		if((m_elementId == null) || (m_elementId.length() < 1)) {
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}
		if((m_localFile == null) || (m_localFile.length() < 1)) {
			setLastError("The m_localFile is empty.");
			return RCODE_CLIENTERROR;
		}
		
		File lFile = new File(m_localFile);
		if(!lFile.exists()) {
			setLastError("File "+m_localFile+" does not exist");
			return RCODE_FILENOTFOUND;
		}
		
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		t.m_archiveInfo = remoteArchive;
		asysParmHashtable p = createParm(t, m_elementId, 
				1312);
		p.setValue("EID", m_elementId);
		p.setValue("FILE", m_localFile);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		File f = new File(m_localFile);
		long flen = f.length();
		p.setValue("FSIZE", Long.toString(flen));

		addAddressParms(p);
		
		return xmit(t);
	}	
	/**
	 * This Method for controller(aptool) to copy element in another groups
	 * @param 	String filter: Filter
	 * @param 	String filterParms: Filter Parameters
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int copyContent(String filter, 
									String filterParms) {
		m_op = 20;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1317);
		p.setValue("FILE", m_elementId);
		p.setValue("EID", m_elementId);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		p.setValue("DESC", this.m_descr);
		p.setValue("SCLA", m_userSClass);
		p.setValue("ECLA", m_eClassId);
		if(m_dynamicIndexId.length() > 0) {
			p.setValue("IDXDYN", m_dynamicIndexId);
			p.setValue("IDXCRI", m_dynamicCriteria);
		}
		if(m_exAttrs != null) {
			Enumeration e = m_exAttrs.keys();
			while(e.hasMoreElements()) {
				String key = (String)e.nextElement();
				p.setValue("EXA_" + key, (String)m_exAttrs.get(key));
			}
		}
		p.setValue("ORIGINALFILE", m_contentKey);
		p.setValue("ARCH", m_archive);
		p.setValue("CCLA", m_cClassId);
		
		addAddressParms(p);
		
		t.m_data = bundleCreateIndexes();
		return xmit(t);			
	}	
	/**
	 * Method for migrate content for request of controller
	 * @param 	String filter: Filter
	 * @param 	String filterParms: Filter parameters
	 * @param 	String userdata: User data information
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */
	public int migContent(String filter,
			                String filterParms,
			                String userdata) {
		m_op = 21;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1318);
		p.setValue("FILE", m_elementId);
		p.setValue("EID", m_elementId);
		p.setValue("FILTER", filter);
		p.setValue("FILTERPARMS", filterParms);
		p.setValue("UDATA", userdata);
		
		addAddressParms(p);
		
		return xmit(t);		
	}	
	/**
	 * Method for delete element
	 * @param 	None
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int delete() {
		
		if((m_elementId == null) || (m_elementId.length() < 1)) {
			setLastError("The m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}
		
		String[] pos = m_elementId.split("::");
		if ( pos.length != 3 ) {
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		} 
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1306);
		p.setValue("EID", m_elementId);
		return xmit(t);
	}
	/**
	 * Method for create element
	 * @param 	String engine: Target engine name
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */			
	public int createElement(String engine) {
		m_op = 2;
		asysTransact t = newTransact(200, "DATA");
		createParm(t, engine, 1950);
		return xmit(t);
	}	
	/**
	 * Method for delete all elements in container
	 * @param 	asysParmList list: List for insert
	 * @param 	String targetId: Target group
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */			
	public int empty(asysParmList list, String targetId) {
		m_op = 10;
		asysTransact t = newTransact(200, "DATA");
		createParm(t, targetId, 1310);
		t.m_data = list;
		return xmit(t);
	}
	/**
	 * Method for delete all elements in container
	 * @param 	None
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int recycleAll() {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1308);
		p.setValue("EID", m_elementId);
		p.setValue("TYPE", "0");
		p.setValue("INFO", "");
		return xmit(t);
	}
	/**
	 * Method for delete all elements in container
	 * @param 	String strType: Container type ("0", "1", "2") 0 is Local,
	 * 									1 is ftp, 2 is SMS
	 * @param	String strInfo: Info if ContainerType is FTP  
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int recycleAll(String strType,String strInfo) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1308);
		p.setValue("EID", m_elementId);
		p.setValue("TYPE", strType);
		p.setValue("INFO", strInfo);
		return xmit(t);
	}	
	/**
	 * Method for restore all elements in container
	 * @param 	None
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int restoreAll() {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1309);
		p.setValue("EID", m_elementId);
		p.setValue("TYPE", "0");
		return xmit(t);
	}
	/**
	 * Method for insert element into container
	 * @param 	String containerId: Container Id
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int insertContainer(String containerId) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, containerId, 1320);
		p.setValue("eid", m_elementId);
		p.setValue("econid", containerId);
		return xmit(t);
	}
	/**
	 * Method for insert element into container
	 * @param 	String elementId: Element Id
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */		
	// 폴더에 파일 붙이기
	public int insert(String elementId) {
		
		if((m_elementId == null) || (m_elementId.length() < 1)) {
			setLastError("The Folder m_elementId is empty.");
			return RCODE_CLIENTERROR;
		}
		
		String[] pos = m_elementId.split("::");
		if ( pos.length != 3 ) {
			setLastError("m_elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		} 
		
		if((elementId == null) || (elementId.length() < 1)) {
			setLastError("The File elementId is empty.");
			return RCODE_CLIENTERROR;
		}
		
		String[] epos = elementId.split("::");
		if ( epos.length != 3 ) {
			setLastError("File elementId format is not correct ex)XTORM_MAIN::2021072311001500::IMAGE ");
			return RCODE_CLIENTERROR;
		} 
		
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1320);
		p.setValue("eid", elementId);
		p.setValue("econid", m_elementId);
		return xmit(t);		
	}
	/**
	 * Method for remove element from container
	 * @param 	String containerId: Container Id
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */			
	public int removeContainer(String containerId) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, containerId, 1321);
		p.setValue("eid", m_elementId);
		p.setValue("econid", containerId);
		return xmit(t);
	}
	/**
	 * Method for remove element from container
	 * @param 	String elementId: Element Id
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int remove(String elementId) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");		
		asysParmHashtable p = createParm(t, m_elementId, 1321);
		p.setValue("eid", elementId);
		p.setValue("econid", m_elementId);
		return xmit(t);
	}

	public int reorderContainer(String containerId, int newOrder) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, containerId, 1322);
		p.setValue("eid", m_elementId);
		p.setValue("econid", containerId);
		p.setValue("neworder", Integer.toString(newOrder));
		return xmit(t);
	}

	public int reorder(String elementId, int newOrder) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1322);
		p.setValue("eid", elementId);
		p.setValue("econid", m_elementId);
		p.setValue("neworder", Integer.toString(newOrder));
		return xmit(t);
	}
	/**
	 * Method for set snooper listener for downloading
	 * @param 	asysSnooperListenerIF listener: Snooper interface
	 * @return	void
	 */		
	public void setDownloadListener(asysSnooperListenerIF listener) {
		m_listenerOut = listener;
	}
	/**
	 * Method for set snooper listener for uploading
	 * @param 	asysSnooperListenerIF listener: Snooper interface
	 * @return	void
	 */		
	public void setListener(asysSnooperListenerIF listener) {
		m_listenerOut = listener;
	}
	/**
	 * Method for retrieve the elements of this container
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */			
	public int getContainerElements() {
		m_content = new asysUsrElementColl(getConnect(), false);
		int ret = m_content.retrieve(m_elementId);
		if(ret != 0) {
			setLastError(m_content);
		}
		return ret;
		
	}
	/**
	 * Method for retrieve extended attributes
	 * @param 	None
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */		
	public int retrieveAttrs() {
		m_op = 3;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1282);
		p.setValue("eid", m_elementId);
		return xmit(t);
	}
	/**
	 * Method for add extended attributes
	 * @param 	String attr: Attribute name
	 * @param 	String val: Value of the attribute
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */			
	public int addAttr(String attr, String val) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1283);
		p.setValue("eid", m_elementId);
		p.setValue("attr", attr);
		p.setValue("value", val);
		int ret = xmit(t);
		// The local attribute cache changes only after the server accepted the change.
		if(ret == 0) {
			m_exAttrs.put(attr, val);
		}
		return ret;
	}
	/**
	 * Method for delete extended attributes
	 * @param 	String attr: Attribute name
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */		
	public int deleteAttr(String attr) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1284);
		p.setValue("eid", m_elementId);
		p.setValue("attr", attr);
		int ret = xmit(t);
		if(ret == 0) {
			m_exAttrs.remove(attr);
		}
		return ret;
	}
	/**
	 * Method for retrieve element properties
	 * @param 	String elementId: Target element id
	 * @param 	boolean includeAttrs: retrieve attributes
	 * @param 	boolean includeCClass: retrieve class name
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */		
	public int retrieveProps(String elementId
	                                   , boolean includeAttrs
	                                   , boolean includeCClass) {
		
		if( (elementId== null) || (elementId.length() < 1) ) {
			setLastError("The elementId is empty.");
			return RCODE_CLIENTERROR;
		}
		
		m_op = 4;
		if((elementId != null) && (elementId.length() > 0 ))
			m_elementId = elementId;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1285);
		p.setValue("eid", m_elementId);
		int ret = xmit(t);
		// Attributes are fetched only on success, and the content class only when attributes were
		// fetched too.
		if((ret == 0) && includeAttrs) {
			ret = retrieveAttrs();
			if( (ret == 0) && includeCClass ) {
				ret = retrieveCClassId();
			}
		}
		return ret;
	}
	/**
	 * Method for retrieve element properties
	 * @param 	String elementId: Target element id
	 * @param 	boolean includeAttrs: retrieve attributes
	 * @param 	boolean includeCClass: retrieve class name
	 * @param 	int startPos: start position
	 * @param 	int endPos: end position
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */		
	public int retrieveProps(String elementId, boolean includeAttrs
			, boolean includeCClass, int startPos, int endPos) {
		
		if( (elementId== null) || (elementId.length() < 1) ) {
			setLastError("The elementId is empty.");
			return RCODE_CLIENTERROR;
		}
		
		m_op = 4;
		if((elementId != null) && (elementId.length() > 0 ))
			m_elementId = elementId;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1285);
		p.setValue("eid", m_elementId);
		p.setValue("startpos", Integer.toString(startPos));
		p.setValue("endpos", Integer.toString(endPos));
		int ret = xmit(t);
		if((ret == 0) && includeAttrs) {
			ret = retrieveAttrs();
			if( (ret == 0) && includeCClass ) {
				ret = retrieveCClassId();
			}
		}
		return ret;
	}	
	/**
	 * Method for modifies the element's descriptor. You must have
	 * 			SETINDEX privilege. 
	 * @param 	String descr: New descriptor
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */		
	public int updateDescr(String descr) {	
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1286);
		p.setValue("eid", m_elementId);
		p.setValue("descr", descr);
		int ret = xmit(t);
		if(ret == 0) {
			m_descr = descr;
		}
		return ret;
	}

	/**
	 * Method for update retention date's element
	 * @param 	String archiveId: Archive Id
	 * @param 	int retension: Days
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */		
	public int updateExpiration(String archiveId, int retention) {	
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1315);
		p.setValue("EID", m_elementId);
		p.setValue("ARCHIVE", archiveId);
		p.setValue("RETENTION", Integer.toString(retention));
		int ret = xmit(t);
		if(ret == 0) {
			// send the file locations of all archives back together with the new retention
			asysParmHashtable fLocs = (asysParmHashtable)t.m_data;
			asysTransact newOne = newTransact(200, "DATA");
			asysParmHashtable newP = createParm(newOne, m_elementId,
												1704);
			newP.setValue("RETENTION", Integer.toString(retention));
			StringBuffer locs = new StringBuffer();
			String archives = fLocs.getValue("archives");
			String newLocs = fLocs.getValue("newlocs");
			String[] archive = archives.split(",");
			for(int i=0; i<archive.length; i++) {
				String fLoc = fLocs.getValue(archive[i]);
				locs.append(fLoc);
				if(i<archive.length-1) {
					locs.append("##");
				}
			}
			newP.setValue("LOCATIONS", locs.toString());
			newP.setValue("NEWLOCS", newLocs);
			ret = xmit(newOne);
		}
		return ret;
	}
	/**
	 * Method for retrieve content class id
	 * @param 	None
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int retrieveCClassId() {
		m_op = 5;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1351);
		p.setValue("eid", m_elementId);
		return xmit(t);
	}
	/**
	 * Method for update content class id
	 * @param 	String cClassId: New content class id
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int updateCClass(String cClassId) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1352);
		p.setValue("eid", m_elementId);
		p.setValue("cclass", cClassId);
		int ret = xmit(t);
		if(ret == 0) {
			m_cClassId = cClassId;
		}
		return ret;
	}	
	/**
	 * Method for update security class id 
	 * @param 	String sClassId: New security class id
	 * @return	int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int updateSecureClass(String sclassId) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1287);
		p.setValue("eid", m_elementId);
		p.setValue("sclass", sclassId);
		int ret = xmit(t);
		if(ret == 0) {
			m_userSClass = sclassId;
		}
		return ret;
	}	
	/**
	 * Method for retrieving content with direct way
	 * 
	 * @param 	String localFile: File path and name to save retrieved content
	 * @return int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 * 
	 */	
	public int getContentDirect(String localFile) {
		// An empty argument falls back to m_localFile.
		if( localFile.length() == 0 ) {
			localFile = m_localFile;
		}		
		String tmp = m_contentKey;
		String elementid = "";
		// Only the middle part of a three-part element id is passed on; any other format sends an
		// empty id.
		String[] fullElementid = m_elementId.split("::");
		if ( fullElementid.length == 3 ) {
			elementid = fullElementid[1];
		}
		// m_contentKey must hold at least seven "###" separators in the order archive, machine,
		// port, volume, size, file key, filter, filter parameters. A missing separator makes
		// substring throw, and port and size must be numeric.
		int pos = tmp.indexOf("###");		
		String archive = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String mach = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String port = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		tmp.substring(0, pos);	// volume id, not used here
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String fsize = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String fkey = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String filter = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		String filterParms = tmp;
		asysArchiveDirectIF con = (asysArchiveDirectIF)getConnect();
		return con.getArchiveDirect(this, mach, Integer.parseInt(port), 
						archive, localFile, Long.parseLong(fsize), fkey, 
						filter, filterParms, elementid);
	}	
	/**
	 * Method for retrieving content with direct way
	 * 
	 * @param 	String localFile: File path and name to save retrieved content
	 * @param	String filter: Filter
	 * @param	String filterParms: Filter parameters
	 * @return int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 * 
	 */	
	public int getContentDirect(String localFile, String filter, String filterParms) {
		if( localFile.length() == 0 ) {
			localFile = m_localFile;
		}
		
		String tmp = m_contentKey;
		String elementid = "";
		String[] fullElementid = m_elementId.split("::");
		if ( fullElementid.length == 3 ) {
			elementid = fullElementid[1];
		}
		
		int pos = tmp.indexOf("###");		
		String archive = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String mach = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String port = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		tmp.substring(0, pos);	// volume id, not used here
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String fsize = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String fkey = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		
		// Here the filter and parameters from the arguments replace the last two fields of the
		// content key.
		asysArchiveDirectIF con = (asysArchiveDirectIF)getConnect();
		return con.getArchiveDirect(this, mach, Integer.parseInt(port), 
						archive, localFile, Long.parseLong(fsize), fkey, 
						filter, filterParms, elementid);
	}		
	/**
	 * Method for controlling content with direct way
	 * 
	 * @param 	Hashtable ht: To put attribute and value pairs
	 * <pre>
	 * Attribute list : CMD, DEL, OFFSET, TRUNSIZE, MACHINE, PORT, FILEKEY,
	 *  FILEPATH, FILENAME, FILESIZE, ARCHIVEDATE, RETENTION, STATUS, SRCFILE
	 * </pre>
	 * @param 	String server: server name of content
	 * @param 	int port: host port number of content
	 * @param 	String archive: archive number of content
	 * @param 	String vol: volumeid of content
	 * @param 	String fkey: file key of content
	 * @param 	long fsize: file size of content
	 * @return int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 * 
	 */			
	public int controlContentDirect(Hashtable ht, String server, int port, 
										String archive, String vol, String fkey,
										long fsize, String filter, String filterParms) {
		asysArchiveDirectIF con = (asysArchiveDirectIF)getConnect();
		int ret = con.controlArchiveDirect(this, server, port, archive, 
											fkey,					   
											filter, filterParms, ht);	
											
		// If the direct call returned a new "filekey", the element's file key, volume and size are
		// updated on the server, and that result is returned.
		if(ret == 0) {
			String filekey = (String)ht.get("filekey");			
			if(filekey != null && filekey.length() > 0) {				
				return updateFileKey(vol, filekey, fsize);
			}
		}		
		return ret;		
	}
	

	/**
	 * Method for controlling content with direct way
	 * @param 	Hashtable ht: To put attribute and value pairs
	 * <pre>
	 * Attribute list(all uppercase) : CMD, DEL, OFFSET, TRUNSIZE, MACHINE, 
	 * PORT, FILEKEY, FILEPATH, FILENAME, FILESIZE, ARCHIVEDATE, RETENTION, 
	 * STATUS, SRCFILE
	 * </pre>
	 * @return int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */			
	public int controlContentDirect(Hashtable ht) {								
		String tmp = m_contentKey;		
		int pos = tmp.indexOf("###");		
		String archive = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String mach = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String port = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String vol = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String fsize = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		pos = tmp.indexOf("###");
		String fkey = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);		
		pos = tmp.indexOf("###");
		String filter = tmp.substring(0, pos);
		tmp = tmp.substring(pos+3);
		String filterParms = tmp;		
		asysArchiveDirectIF con = (asysArchiveDirectIF)getConnect();
		int ret = con.controlArchiveDirect(this, mach, Integer.parseInt(port), 
											archive, fkey,					   
											filter, filterParms, ht);	
		if(ret == 0) {
			String filekey = (String)ht.get("filekey");			
			if(filekey != null && filekey.length() > 0) {
				return updateFileKey(vol, filekey, Long.parseLong(fsize));
			}
		}		
		return ret;
	}
	/**
	 * For internal use only.
	 */	
	public int updateFileKey(String volid, String filekey, long lFilesize) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 
				1706);
		p.setValue("eid", m_elementId);
		p.setValue("filekey", filekey);
		p.setValue("volid", volid);
		p.setValue("filesize", Long.toString(lFilesize));
		return xmit(t);
	}			
	/**
	 * Method for retrieving content details(file size,volume id, filekey, checkhint..)
	 * @return int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int retrieveContentDetails() {
		m_op = 5;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1351);
		p.setValue("eid", m_elementId);
		return xmit(t);
	}
	/**
	 * Method for retrieving dynamic information
	 * @return int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int retrieveDynamicInfo() {
		m_op = 7;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 
				1325);
		p.setValue("eid", m_elementId);
		return xmit(t);
	}
	/**
	 * Method for update dynamic information
	 * @param 	String indexId: Index name
	 * @param 	String criteria: Criteria
	 * @return int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int updateDynamicInfo(String indexId, String criteria) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 1324);
		p.setValue("eid", m_elementId);
		p.setValue("indexid", indexId);
		p.setValue("criteria", criteria);
		int ret = xmit(t);
		if(ret == 0) {
			setDynamicInfo(indexId, criteria);
		}
		return ret;
	}
	/**
	 * Method for retrieving contenct archive informations
	 * @return int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int retrieveContentArchives() {
		m_op = 8;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 
				1701);
		p.setValue("eid", m_elementId);
		return xmit(t);
	}
	/**
	 * Method for retrieving contenct user data
	 * @return int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */	
	public int retrieveContentUserData() {
		m_op = 9;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 
				1703);
		p.setValue("eid", m_elementId);
		return xmit(t);
	}	
	/**
	 * Method for update contenct user data
	 * @param 	String udata: User data
	 * @return int: Return code, 0 = SUCCESS, -1 = FAILED, else = Error number
	 */		
	public int updateContentUserData(String uData) {
		m_op = 1;
		asysTransact t = newTransact(200, "DATA");
		asysParmHashtable p = createParm(t, m_elementId, 
				1702);
		p.setValue("eid", m_elementId);
		p.setValue("udata", uData);
		return xmit(t);
	}		
	/**
	 * For internal use only.
	 */	
	@Override
	public int xmitResponse(asysTransact t) {
		
		if (t.m_rCode != 0) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		} else {
			// Only query operations (3 to 9) copy reply values into this object; 1 is a plain
			// command, and 2 and 20 only pick up the new element id. m_op must be set before xmit,
			// because this method reads it to decide how to decode t.m_parm or t.m_data.
			if((m_op != 1) && (m_op != 2) && (m_op != 20)){
				if(m_op == 3) {
					m_exAttrs.clear();
					// For code 3, each result row holds the attribute name in column 3 and its
					// value in column 4. The cache is cleared first, so attributes removed on the
					// server also disappear here.
					asysParmResult res = (asysParmResult)t.m_data;
					for(int i=0; i<res.count(); i++) {
						asysParmVector row = res.get(i);
						m_exAttrs.put(row.get(3), row.get(4));						
					}
				} else if(m_op == 4) {
					asysParmHashtable p = (asysParmHashtable)t.m_parm;
					m_descr = p.getValue("DESC");
					m_userSClass = p.getValue("SCLA");
					m_eClassId = p.getValue("ECLA");
				} else if(m_op == 5) {
					asysParmHashtable p = (asysParmHashtable)t.m_parm;
					m_cClassId = p.getValue("cclass");
					// For code 5, "fsize" must be a decimal number, or parseLong throws and the
					// response is not completed.
					m_contentSize = Long.parseLong(p.getValue("fsize"));
					m_contentDate = p.getValue("cdate");
				} else if(m_op == 6) {
					// For code 6, the content key arrives as a name/value pair in t.m_data. The
					// direct-access methods later split it on "###".
					asysParmNameValue p = (asysParmNameValue)t.m_data;
					m_contentKey = p.m_value;
				} else if(m_op == 7) {
					asysParmHashtable p = (asysParmHashtable)t.m_parm;
					m_dynamicIndexId = p.getValue("indexid");
					m_dynamicCriteria = p.getValue("criteria");
				} else if(m_op == 8) {
					m_archives = (asysParmResult)t.m_data;
				} else if(m_op == 9) {
					asysParmHashtable p = (asysParmHashtable)t.m_parm;
					m_contentUserData = p.getValue("udata");
					m_contentCheckHint = p.getValue("checkhint");
				} 
			}  else if((m_op == 2) || (m_op == 20)) {				
				asysParmHashtable p = (asysParmHashtable)t.m_parm;
				// A create or copy reply may carry no parameters; m_elementId then keeps its
				// previous value.
				if( p != null ) {
					m_elementId = p.getValue("elementid");
				}
			}
		
			// Code 10 is checked outside the chain above. Any "deleteall" reply other than "No"
			// (in any case) sets m_emptyall back to true.
			if(m_op == 10) {
				asysParmHashtable p = (asysParmHashtable)t.m_parm;
				String s = p.getValue("deleteall");			
				if(s.equalsIgnoreCase("No")) {
					m_emptyall = false;	
				}
				else {
					m_emptyall = true;	
				}			
			}			
		}
		
		return t.m_rCode;
	}
	/**
	 * For internal use only.
	 */	
	@Override
	 public String getField(String fname) {
    	if(fname.equals("ELEMENTID")) {
    		return m_elementId;
    	}
    	return "";
    }
	/**
	 * For internal use only.
	 */	
	public String getShortID() {
		// Expects at least two "::" separators. Example: "GW::123::IMG" gives "123"; with fewer
		// separators substring throws.
		int pos = m_elementId.indexOf("::");
		int epos = m_elementId.lastIndexOf("::");
		return m_elementId.substring(pos+2, epos);
	}
	/**
	 * For internal use only.
	 */	
	public String getGateway() {
		// Returns the text before the first "::"; throws if there is none.
		int pos = m_elementId.indexOf("::");
		return m_elementId.substring(0, pos);
	}
	/**
	 * Method for get count of extended attributes
	 * @return int: Count of the extended attributes
	 */		
	public int getExAttrCount() {
		return m_exAttrs.size();
	}	
	/**
	 * Method for get name of extended attributes
	 * @param int idx: Index of the extended attributes
	 * @return String: Extended attribute name in the parameter index 
	 */		
	public String getExAttr(int idx) {
		// The position follows Hashtable enumeration order, which can change when attributes are
		// added. An index out of range returns "".
		String ret = "";
		int enVal = 0;
		Enumeration e = m_exAttrs.keys();
		while(e.hasMoreElements()) {
			if(idx == enVal) {
				ret = (String)e.nextElement();
				break;
			}
			e.nextElement();
			enVal += 1;
		}
		return ret;
	}		
	/**
	 * Method for get value of extended attributes
	 * @param String attr: Attribute name
	 * @return String: value of the extended attribute name in the parameter
	 */		
	public String getExAttrVal(String attr) {
		return (String)m_exAttrs.get(attr);
	}
	/**
	 * Method for get value of extended attributes
	 * @param String attr: Attribute name
	 * @param String def: Default value
	 * @return String: value of the extended attribute name in the parameter
	 */		
	public String getExAttrVal(String attr, String def) {
		// The name is matched ignoring case, and the first match in enumeration order wins; def is
		// returned when none matches.
		Enumeration e = m_exAttrs.keys();
		while(e.hasMoreElements()) {
			String tstAttr = (String)e.nextElement();
			if(tstAttr.equalsIgnoreCase(attr)) {
				return (String)m_exAttrs.get(tstAttr);
			}
		}
		return def;
	}	
	/**
	 * Method for get descriptor of element
	 * @param None
	 * @return String: descriptor of element
	 */	
	public String getDisplayDescr() {
		char[] chs = m_descr.toCharArray();
		StringBuffer disp = new StringBuffer();
		// A space is inserted after every 16 consecutive non-blank characters so long words can
		// wrap. Example: 20 letters become 16 letters, a space, then 4 letters.
		int nonBlanks = 0;
		for(int i=0; i<chs.length; i++) {
			disp.append(chs[i]);
			if(chs[i] == ' ') {
				nonBlanks = 0;
			} else {
				nonBlanks += 1;
				if(nonBlanks > 15) {
					disp.append(' ');
					nonBlanks = 0;
				}
			}
		}
		return disp.toString();
	}
	/**
	 * Method for get contenct archive informations
	 * @param None
	 * @return int: Count of the contenct archive informations
	 */	
	public int getArchiveInfoCount() {
		if(m_archives != null) {
			return m_archives.count();
		} else {
			return 0;
		}
	}	
	/**
	 * Method for get archive information
	 * @param	int idx: Index of archive information row
	 * @param	StringBuffer volume: Archive volume informaiton
	 * @return	String: Archive code informaiton, column [2]
	 */	
	public String getArchiveInfo(int idx, StringBuffer volume) {
		return getArchiveInfo(idx, volume, null);
	}
	/**
	 * Method for get archive information
	 * @param	int idx: Index of archive information row
	 * @param	StringBuffer volume: Archive volume informaiton
	 * @param	StringBuffer expiration: Expiration date
	 * @return	String: Archive code informaiton, column [2]
	 */	
	public String getArchiveInfo(int idx, StringBuffer volume, 
									StringBuffer expiration) {
		// volume and expiration are always emptied. An out-of-range idx returns "" with both
		// empty.
		volume.setLength(0);
		if(expiration != null) {
			expiration.setLength(0);
		}
		if( (getArchiveInfoCount() > idx) && (idx >= 0) ) {
			asysParmVector row = m_archives.get(idx);
			volume.append(row.get(3));
			if(expiration != null) {
				expiration.append(row.get(4));
			}
			return row.get(2);
		} else {
			return "";
		}
	}
}
