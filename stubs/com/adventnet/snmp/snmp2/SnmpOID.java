// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

/** An OID; a string without a leading dot is relative to mib-2 (.1.3.6.1.2.1). */
public class SnmpOID extends SnmpVar {

    public SnmpOID(String oid) {
        super(parse(oid));
    }

    SnmpOID(OID oid) {
        super(oid);
    }

    private static OID parse(String s) {
        String t = s.trim();
        t = t.startsWith(".") ? t.substring(1) : "1.3.6.1.2.1." + t;
        String[] parts = t.split("\\.");
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            v[i] = (int) Long.parseLong(parts[i]);
        }
        return new OID(v);
    }

    OID toOID() {
        return (OID) value;
    }

    public int[] toIntArray() {
        return toOID().getValue();
    }

    @Override
    public String toString() {
        return "." + toOID().toDottedString();
    }
}
