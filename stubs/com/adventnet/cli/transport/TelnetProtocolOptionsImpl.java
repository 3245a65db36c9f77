// Replacement for the AdventNet CLI API, written for this project (only the members the project uses).
package com.adventnet.cli.transport;

/** Telnet settings: the login and password prompts that the host prints before the command prompt. */
public class TelnetProtocolOptionsImpl extends CLIProtocolOptions {

    private String loginPrompt = "login:";
    private String passwdPrompt = "Password:";

    public TelnetProtocolOptionsImpl() { setRemotePort(23); }

    public void setLoginPrompt(String p) { loginPrompt = p; }
    public void setPasswdPrompt(String p) { passwdPrompt = p; }

    public String getLoginPrompt() { return loginPrompt; }
    public String getPasswdPrompt() { return passwdPrompt; }
}
