/*
 * Loads a license data object and a license controller at run time, by trying class names that end
 * in a letter from A to Z. It points the data object at a directory and a port, then passes it, an
 * error buffer and the host name to the controller's a method. Only when that call returns true
 * are both objects kept. Until then acquire appends a message and returns false, release and close
 * do nothing, and the two retrieve methods return null.
 */
package com.melrelix.base;

import com.melrelix.base.opt.zwv;
import com.melrelix.base.opt.zzv;

import java.io.File;
import java.lang.reflect.Constructor;

public class asysLicenseMngr
{
	private zzv m_data;

	private zwv m_controller;

	private String m_szConfigFile;

	private int m_nPortNumber;

	private String m_hostName;

	private String m_licFilePath;

	public asysLicenseMngr(String szConfigFile, int nPortNumber)
	{
		m_szConfigFile = szConfigFile;
		m_nPortNumber = nPortNumber;
	}

	public asysLicenseMngr(String szConfigFile, int nPortNumber,
			String ipaddr, String licFilePath)
	{
		m_szConfigFile = szConfigFile;
		m_nPortNumber = nPortNumber;
		m_hostName = ipaddr;
		m_licFilePath = licFilePath;
	}

	public boolean initialize(StringBuffer err)
	{
		zzv lData = null;
		String suffixes = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// try each lettered implementation class until one can be instantiated
		for (int suffixIndex = 0; suffixIndex < 26; suffixIndex++)
		{
			try
			{
				String className = "com.melrelix.base.opt.zzv"
						+ suffixes.charAt(suffixIndex);
				Class dataClass = Class.forName(className);
				Object[] args =
				{};
				Constructor[] cons = dataClass.getConstructors();
				lData = (zzv) cons[0].newInstance(args);
				break;
			} catch (Exception e)
			{
				continue;
			}
		}
		if (lData == null)
		{
			err.append("Can't find a license data manager");
			return false;
		}
		String szPath = "";
		// An explicit license path gets a separator appended. Otherwise the directory of the
		// config file is used, trailing separator included. For example, "C:\cfg\app.ini" gives
		// "C:\cfg\" and "/etc/app/x.conf" gives "/etc/app/". A separator at position 0 or none at
		// all leaves the path empty.
		if (m_licFilePath != null && !m_licFilePath.equalsIgnoreCase(""))
		{
			szPath = m_licFilePath + File.separatorChar;
		} else
		{
			// Backslash is searched first; the forward slash is tried only when no backslash is
			// found after position 0.
			int nIdx = m_szConfigFile.lastIndexOf("\\");
			if (nIdx > 0)
				szPath = m_szConfigFile.substring(0, nIdx + 1);
			else
			{
				nIdx = m_szConfigFile.lastIndexOf("/");
				if (nIdx > 0)
					szPath = m_szConfigFile.substring(0, nIdx + 1);
			}
		}
		lData.setPath(szPath, m_nPortNumber);
		zwv lController = null;
		for (int controllerSuffixIndex = 0; controllerSuffixIndex < 26; controllerSuffixIndex++)
		{
			try
			{
				String className = "com.melrelix.base.opt.zwv"
						+ suffixes.charAt(controllerSuffixIndex);
				Class controllerClass = Class.forName(className);
				Object[] args =
				{};
				Constructor[] cons = controllerClass.getConstructors();
				lController = (zwv) cons[0].newInstance(args);
				break;
			} catch (Exception e)
			{
				continue;
			}
		}
		if (lController == null)
		{
			err.append("Can't find a license controller");
			return false;
		}
		if (!lController.a(lData, err, m_hostName))
			return false;

		// The fields are assigned only after the controller accepts. A failed initialize therefore
		// leaves any earlier state untouched.
		m_data = lData;
		m_controller = lController;
		return true;
	}

	public boolean acquire(String feature, int count, StringBuffer err)
	{
		if (m_controller != null)
			return m_controller.b(feature, count, err);
		err.append("No license controller");
		return false;
	}

	public void release(String feature, int count)
	{
		if (m_controller != null)
			m_controller.d(feature, count);
	}

	public void close()
	{
		if (m_controller != null)
			m_controller.e();
	}

	public asysParmList retrieve()
	{
		if (m_data != null)
			return m_data.g();
		return null;
	}

	public asysParmNameValue retrieveLicenseStatus()
	{
		if (m_data != null)
			return m_data.h();
		return null;
	}
}
