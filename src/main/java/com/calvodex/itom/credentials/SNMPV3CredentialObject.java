/*
 * Adds SNMPv3 user, authentication, privacy and context settings to the base SNMP credential, read
 * from the same map.
 */
package com.calvodex.itom.credentials;

import java.util.Map;

public class SNMPV3CredentialObject extends SNMPCredentialObject implements CredentialObject {

	private String userName;
	private String authProtocol;
	private String authPwd;
	private String privProtocol;
	private String privPwd;
	private String contextName;
	private int securityLevel;
	
	/**
	 * The base constructor runs first, so the map must also meet its typing rules; community may
	 * be left out. securityLevel must be a present Integer. The other fields are optional strings
	 * that stay null when absent.
	 */
	public SNMPV3CredentialObject(Map<String, Object> credentialMap) {
		super(credentialMap);
		
		this.userName = (String) credentialMap.get("userName");
		this.contextName = (String) credentialMap.get("contextName");
		this.authProtocol = (String) credentialMap.get("authProtocol");
		this.authPwd = (String) credentialMap.get("authPwd");
		this.privProtocol = (String) credentialMap.get("privProtocol");
		this.privPwd = (String) credentialMap.get("privPwd");
		this.securityLevel = (Integer) credentialMap.get("securityLevel");
	}

	public String getUserName() {
		return userName;
	}

	public String getAuthProtocol() {
		return authProtocol;
	}

	public String getAuthPwd() {
		return authPwd;
	}

	public String getPrivProtocol() {
		return privProtocol;
	}

	public String getPrivPwd() {
		return privPwd;
	}

	public String getContextName() {
		return contextName;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}
	
}
