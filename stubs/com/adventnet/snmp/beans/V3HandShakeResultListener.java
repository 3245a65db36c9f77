// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.beans;

public interface V3HandShakeResultListener {
    void receiveHandShakeResult(V3HandShakeResultEvent event);
}
