// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.beans;

public interface ResultListener {
    void setResult(ResultEvent event);

    void setNumericResult(long result);

    void setStringResult(String result);
}
