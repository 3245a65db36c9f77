// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

/** Receives the responses (or null on timeout) of the requests sent with SnmpSession.send. */
public interface SnmpClient {
    boolean callback(SnmpSession session, SnmpPDU pdu, int requestID);

    boolean authenticate(SnmpPDU pdu, String community);

    void debugPrint(String debug);
}
