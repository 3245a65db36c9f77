// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2.usm;

import java.util.ArrayList;
import java.util.List;

/** The USM users stored for the process, keyed by user name and engine ID. */
public class USMUserTable {
    private final List<USMUserEntry> entries = new ArrayList<>();

    public synchronized void addEntry(USMUserEntry entry) {
        entries.removeIf(e -> e.matches(entry.userName, entry.engineID));
        entries.add(entry);
    }

    /** The user of that engine; with a null engine ID the first user of that name. */
    public synchronized USMUserEntry getEntry(String userName, byte[] engineID) {
        for (USMUserEntry e : entries) {
            if (e.matches(userName, engineID)) {
                return e;
            }
        }
        return null;
    }

    public synchronized boolean removeEntry(byte[] userName, byte[] engineID, String host) {
        String name = new String(userName);
        return entries.removeIf(e -> e.matches(name, engineID) && (host == null || e.host == null || host.equals(e.host)));
    }
}
