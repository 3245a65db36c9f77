// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Null;

/** A NULL value, also used for the v2c exceptions noSuchObject, noSuchInstance and endOfMibView. */
public class SnmpNull extends SnmpVar {
    private final String exception;

    public SnmpNull() {
        this(null);
    }

    public SnmpNull(String exception) {
        super(new Null());
        this.exception = exception;
    }

    /** The reason when the agent has no such object (noSuchObject, noSuchName, ...), null for a plain NULL. */
    public String getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "NULL";
    }
}
