// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.beans;

public class ErrorMessages {
    private static final String[] NAMES = {"noError", "tooBig", "noSuchName", "badValue", "readOnly", "genErr",
        "noAccess", "wrongType", "wrongLength", "wrongEncoding", "wrongValue", "noCreation", "inconsistentValue",
        "resourceUnavailable", "commitFailed", "undoFailed", "authorizationError", "notWritable", "inconsistentName"};

    /** The name of an SNMP error-status. */
    public static String getErrorString(int errorStatus) {
        return errorStatus >= 0 && errorStatus < NAMES.length ? NAMES[errorStatus] : "Unknown error " + errorStatus;
    }
}
