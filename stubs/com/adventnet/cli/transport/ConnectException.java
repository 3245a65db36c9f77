// Replacement for the AdventNet CLI API, written for this project (only the members the project uses).
package com.adventnet.cli.transport;

/** The host could not be reached (refused, unknown, timed out). */
public class ConnectException extends Exception {
    public ConnectException(String msg, Throwable cause) { super(msg, cause); }
}
