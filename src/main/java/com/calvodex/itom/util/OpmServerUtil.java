/*
 * Answers whether an address string belongs to this machine in two ways. The static check
 * enumerates the addresses of every network interface on each call. The instance check uses the
 * addresses the local host name resolved to when the shared instance was built. Both compare
 * getHostAddress text exactly, so callers pass a literal address.
 */
package com.calvodex.itom.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class OpmServerUtil {

	/**
	 * Stays empty if resolving the local host name fails in the constructor, and isLocalHost then
	 * returns false.
	 */
	private InetAddress[] localHostInetAddrObjs = new InetAddress[0];
	
	public static OpmServerUtil opmServerUtil;
	private OpmServerUtil() {
		try {
			this.localHostInetAddrObjs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static OpmServerUtil getInstance() {
		if (opmServerUtil == null) {
			opmServerUtil = new OpmServerUtil();
		}
		return opmServerUtil;
	}
	
	
	/**
	 * Builds a fresh set on each call, so interface changes are seen. A failure part way returns
	 * what was gathered so far.
	 */
	private static Set<InetAddress> getLocalIps() {
		Set<InetAddress> ipAddressList = new HashSet<InetAddress>();
	    try{
	       Enumeration<NetworkInterface> networkIntfs =
	                                 NetworkInterface.getNetworkInterfaces();
	       if(networkIntfs == null) {
	          return ipAddressList;
	       }
	       while (networkIntfs.hasMoreElements()) {
	    	   Enumeration<InetAddress> inetAddresses =  (networkIntfs.nextElement()).getInetAddresses();
	           if(inetAddresses == null) {
	        	   continue;
	           }
	           while (inetAddresses.hasMoreElements()) {
	        	   InetAddress inetAddress = inetAddresses.nextElement();
	        	   if(inetAddress == null) {
	        		   continue;
	        	   }
	        	   ipAddressList.add(inetAddress);
	           }
	       }
	    }
		catch(Exception ex){
	       ex.printStackTrace();
	    }
		return ipAddressList;
	}
	
	public static boolean isResourceLocalHost(String ipAddress) {
		try {
			Set<InetAddress> localIps = getLocalIps();
			for(InetAddress inetAddr : localIps) {
				if(inetAddr == null) {
					continue;
				}
				if(inetAddr.getHostAddress().equals(ipAddress)) {
					return true;
				}
			}
		}
		
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	
	
	public boolean isLocalHost(String ipAddress) {
		for (int i = 0;i < this.localHostInetAddrObjs.length; i++) {
			if (localHostInetAddrObjs[i].getHostAddress().equals(ipAddress)) {
				return true;
			}
		}
		return false;
	}
}
