// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

/** The v3 message header of a PDU; SNMP4J assigns the real msgID, this only keeps the caller's value. */
public class Snmp3Message {
    private int msgID;

    public void setMsgID(int msgID) {
        this.msgID = msgID;
    }
}
