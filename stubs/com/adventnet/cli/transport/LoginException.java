// Replacement for the AdventNet CLI API, written for this project (only the members the project uses).
package com.adventnet.cli.transport;

/** The host refused the login, or no command prompt came in time. */
public class LoginException extends Exception {
    public LoginException(String msg, Throwable cause) { super(msg, cause); }
}
