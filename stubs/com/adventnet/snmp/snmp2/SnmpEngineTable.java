// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/** The engine IDs of the SNMPv3 agents known to the process, keyed by host:port. */
public class SnmpEngineTable {
    private final Map<String, SnmpEngineEntry> entries = new ConcurrentHashMap<>();

    public SnmpEngineEntry getEntry(String host, int port) {
        return host == null ? null : entries.get(host + ":" + port);
    }

    public void addEntry(String host, int port, byte[] engineID) {
        entries.put(host + ":" + port, new SnmpEngineEntry(host, engineID));
    }

    public void removeEntry(String host, int port) {
        if (host != null) {
            entries.remove(host + ":" + port);
        }
    }
}
