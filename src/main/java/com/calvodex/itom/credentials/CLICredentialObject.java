/*
 * Holds a CLI (telnet or SSH) credential, filled once from a map and read through getters.
 */
package com.calvodex.itom.credentials;

import java.util.Map;

public class CLICredentialObject implements CredentialObject{

	private String userName;
	private String password;
	private String protocol;
	private String prompt;
	private String fileName;
	private long credID;
	private int timeout;
	private int port;
	private String loginPrompt;
	private String pwdPrompt;
	private String credentialName;
	
	
	/**
	 * Reads fixed keys from the map. credID must be a Long, and port and timeout must be Integers,
	 * because they unbox into primitives. A missing value for one of these throws
	 * NullPointerException, and another numeric type throws ClassCastException. The string keys
	 * may be absent and then stay null.
	 */
	public CLICredentialObject(Map<String, Object> credentialMap) {
		
		this.credentialName = (String) credentialMap.get("credentialName");
		this.userName = (String) credentialMap.get("userName");
		this.password = (String) credentialMap.get("password");
		this.protocol = (String) credentialMap.get("protocol");
		this.prompt = (String) credentialMap.get("prompt");
		this.loginPrompt = (String) credentialMap.get("loginPrompt");
		this.pwdPrompt = (String) credentialMap.get("passwordPrompt");
		this.fileName = (String) credentialMap.get("fileName");
		this.credID = (Long) credentialMap.get("credID");
		this.port = (Integer) credentialMap.get("port");
		this.timeout = (Integer) credentialMap.get("timeout");
	}

	public String getCredentialName() {
		return credentialName;
	}

	/**
	 * Returns the primitive id boxed as a Long, typed as Object.
	 */
	public Object getCredID() {
		return credID;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getLoginPrompt() {
		return loginPrompt;
	}

	public String getPwdPrompt() {
		return pwdPrompt;
	}

	public String getFileName() {
		return fileName;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}

	@Override
	public String toString() {
		return "CLICredentialObject [credentialName=" + credentialName + ", username=" + userName + ", password="
				+ password + ", protocol=" + protocol + ", prompt=" + prompt + ", loginPrompt=" + loginPrompt
				+ ", pwdPrompt=" + pwdPrompt + ", fileName=" + fileName + ", credID=" + credID + ", port=" + port
				+ ", timeout=" + timeout + "]";
	}

	/**
	 * CLI credentials carry no version, so this is always null.
	 */
	@Override
	public String getVersion() {
		return null;
	}
}
