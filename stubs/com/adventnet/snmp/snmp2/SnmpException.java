// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

public class SnmpException extends Exception {
    public SnmpException(String message) {
        super(message);
    }
}
