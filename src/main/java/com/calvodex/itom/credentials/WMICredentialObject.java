/*
 * Holds a WMI user name, password, credential name and id, read once from a map.
 */
package com.calvodex.itom.credentials;

import java.util.Map;

public class WMICredentialObject implements CredentialObject{

	private String userName;
	private String password;
	private String credentialName;
	private long credID;
	
	/**
	 * credID must be present as a Long because it unboxes into a primitive. The string keys may be
	 * absent and then stay null.
	 */
	public WMICredentialObject(Map<String, Object> credentialMap) {
		
		this.credentialName = (String) credentialMap.get("credentialName");
		this.userName = (String) credentialMap.get("userName");
		this.password = (String) credentialMap.get("password");
		this.credID = (Long) credentialMap.get("credID");
	}

	public long getCredID() {
		return credID;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getCredentialName() {
		return credentialName;
	}

	@Override
	public String toString() {
		return "WMICredentialObject [userName=" + userName + ", password=" + password + ", credentialName="
				+ credentialName + ", credID=" + credID + "]";
	}

	/**
	 * WMI credentials carry no version, so this is always null.
	 */
	@Override
	public String getVersion() {
		return null;
	}
	
}
