/*
 * Decides whether a host name or address refers to this machine by resolving it and applying both
 * OpmServerUtil tests. The static block builds their shared instance at class load, and a
 * resolution failure returns false.
 */
package com.calvodex.itom.wmi;

import com.calvodex.itom.util.OpmServerUtil;

import java.net.InetAddress;

public class WindowsScriptExecuter 
{
	
	static
	{
		OpmServerUtil.getInstance(); 
	}
	
	public WindowsScriptExecuter()
	{
	
	}	
	
	public boolean isResourceLocalHost(String resourceName) 
	{
        boolean isLocal = false;
		try 
		{
			InetAddress address = InetAddress.getByName(resourceName);
			isLocal = OpmServerUtil.isResourceLocalHost(address.getHostAddress()) || OpmServerUtil.getInstance().isLocalHost(address.getHostAddress());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return isLocal;
	}	
}
