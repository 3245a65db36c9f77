// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/** A value of a variable binding; toString() gives it as text (integers in decimal). */
public class SnmpVar {
    final Variable value;

    SnmpVar(Variable value) {
        this.value = value;
    }

    static SnmpVar of(Variable v) {
        if (v == null || v instanceof Null) {
            return new SnmpNull(v != null && v.isException() ? v.toString() : null);
        }
        if (v instanceof OctetString) {
            return new SnmpString((OctetString) v);
        }
        if (v instanceof OID) {
            return new SnmpOID((OID) v);
        }
        return new SnmpVar(v);
    }

    @Override
    public String toString() {
        if (value instanceof Counter64) {
            return Long.toUnsignedString(value.toLong());
        }
        if (value instanceof org.snmp4j.smi.Integer32 || value instanceof org.snmp4j.smi.UnsignedInteger32) {
            return String.valueOf(value.toLong());
        }
        return value.toString();
    }
}
