// Replacement for the AdventNet CLI API, written for this project (only the members the project uses).
package com.adventnet.cli.transport;

/** Connection and login settings shared by the telnet and SSH option classes. */
public abstract class CLIProtocolOptions {

    private String remoteHost;
    private int remotePort;
    private String loginName;
    private String password;
    private String prompt = "$";
    private int loginTimeout;

    public void setRemoteHost(String host) { remoteHost = host; }
    public void setRemotePort(int port) { remotePort = port; }
    public void setLoginName(String name) { loginName = name; }
    public void setPassword(String pass) { password = pass; }
    /** Text that ends the output of the host, e.g. "$" for "user@host:~$ ". */
    public void setPrompt(String p) { prompt = p; }
    /** Timeout in milliseconds for connecting, logging in and waiting for a prompt. */
    public void setLoginTimeout(int ms) { loginTimeout = ms; }

    public String getRemoteHost() { return remoteHost; }
    public int getRemotePort() { return remotePort; }
    public String getLoginName() { return loginName; }
    public String getPassword() { return password; }
    public String getPrompt() { return prompt; }
    public int getLoginTimeout() { return loginTimeout; }
}
