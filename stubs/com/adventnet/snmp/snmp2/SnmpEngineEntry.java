// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

public class SnmpEngineEntry {
    private final String host;
    private final byte[] engineID;

    SnmpEngineEntry(String host, byte[] engineID) {
        this.host = host;
        this.engineID = engineID;
    }

    public String getRemoteHost() {
        return host;
    }

    public byte[] getEngineID() {
        return engineID;
    }
}
