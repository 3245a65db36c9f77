/*
 * Shared type for the CLI, SNMP and WMI credential holders.
 */
package com.calvodex.itom.credentials;

public interface CredentialObject {

	public String getVersion();
	
}
