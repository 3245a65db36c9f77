/*
 * Holds an SNMP credential read once from a map; SNMPV3CredentialObject extends it with security
 * fields.
 */
package com.calvodex.itom.credentials;

import java.util.Map;

public class SNMPCredentialObject implements CredentialObject 
{
	private String community;
	private String version;
	private String credentialName;
	private int port;
	private int retries;
	private int timeout;
	private long credID;
	
	/**
	 * port must arrive as a Long and is narrowed with intValue. retries and timeout must be
	 * Integers and credID a Long. A missing or differently typed value for any of these throws.
	 * For example, a port of 161L is stored as 161.
	 */
	public SNMPCredentialObject(Map<String, Object> credentialMap) {
		
		this.credentialName = (String) credentialMap.get("credentialName");
		this.version = (String) credentialMap.get("version");
		this.port = ((Long) credentialMap.get("port")).intValue();
		this.retries = (Integer) credentialMap.get("retries");
		this.timeout = (Integer) credentialMap.get("timeout");
		this.credID = (Long) credentialMap.get("credID");
		
		// community is optional and stays null when absent.
		if(credentialMap.get("community") != null)
			this.community = (String) credentialMap.get("community");
	}

	public String getCredentialName() {
		return credentialName;
	}
	
	public String getCommunity() {
		return community;
	}

	@Override
	public String getVersion() {
		return version;
	}

	public int getPort() {
		return port;
	}

	public int getRetries() {
		return retries;
	}

	public int getTimeout() {
		return timeout;
	}

	public long getCredID() {
		return credID;
	}

	@Override
	public String toString() {
		return "SNMPCredentialObject [community=" + community + ", version=" + version + ", credentialName="
				+ credentialName + ", port=" + port + ", retries=" + retries + ", timeout=" + timeout + ", credID="
				+ credID + "]";
	}
	
}
