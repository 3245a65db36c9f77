// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpPDU;

/** The outcome of an asynchronous request of a SnmpRequestServer: the response, or null and the error. */
public class ResultEvent {
    private final int requestID;
    private final SnmpPDU response;
    private final String errorString;

    public ResultEvent(int requestID, SnmpPDU response, String errorString) {
        this.requestID = requestID;
        this.response = response;
        this.errorString = errorString;
    }

    public int getRequestID() {
        return requestID;
    }

    public SnmpPDU getResponse() {
        return response;
    }

    public String getErrorString() {
        return errorString;
    }
}
