// Replacement for the AdventNet CLI API, written for this project (only the members the project uses).
package com.adventnet.cli.transport.ssh;

import com.adventnet.cli.transport.CLIProtocolOptions;

import java.io.File;

/** SSH settings; a CLISession given these options talks SSH (through JSch). */
public class SshProtocolOptionsImpl extends CLIProtocolOptions {

    private File privateKeyFile;

    public SshProtocolOptionsImpl() { setRemotePort(22); }

    /** Log in with this private key instead of the password when set. */
    public void setPrivateKeyFile(File f) { privateKeyFile = f; }
    public File getPrivateKeyFile() { return privateKeyFile; }

    /** Kept for the callers; has no effect in this replacement. */
    public void setOPMSession(boolean b) { }
}
