// Replacement for the AdventNet CLI API, written for this project (only the members the project uses).
package com.adventnet.cli;

/** A command to send with CLISession.syncSend, and (in the returned message) its output. */
public class CLIMessage {

    final String command;
    String prompt;
    boolean promptEcho = true;
    boolean commandEcho = true;
    String data;

    public CLIMessage(String command) { this.command = command; }

    /** Text that ends the output; the session's prompt when not set. */
    public void setCLIPrompt(String p) { prompt = p; }
    /** false: the prompt line is left out of getData(). */
    public void setPromptEcho(boolean b) { promptEcho = b; }
    /** false: the echoed command line is left out of getData(). */
    public void setCommandEcho(boolean b) { commandEcho = b; }

    public String getData() { return data; }
}
