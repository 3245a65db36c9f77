// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

import java.nio.charset.StandardCharsets;
import org.snmp4j.smi.OctetString;

public class SnmpString extends SnmpVar {

    public SnmpString(String text) {
        this(new OctetString(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8)));
    }

    SnmpString(OctetString value) {
        super(value);
    }

    /** The bytes in hex separated by spaces, e.g. "52 54 00 12 34 56". */
    public String toByteString() {
        return ((OctetString) value).toHexString(' ');
    }

    @Override
    public String toString() {
        return new String(((OctetString) value).getValue(), StandardCharsets.UTF_8);
    }
}
