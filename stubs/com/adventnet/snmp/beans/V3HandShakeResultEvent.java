// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.beans;

public class V3HandShakeResultEvent {
    private final boolean success;

    public V3HandShakeResultEvent(boolean success) {
        this.success = success;
    }

    /** True when the engine and user were stored and the user validated (or already stored). */
    public boolean isSuccess() {
        return success;
    }
}
