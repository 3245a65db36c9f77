// Replacement for the AdventNet CLI API, written for this project (only the members the project uses):
// SSH goes through JSch (com.jcraft.jsch, shell channel with a "dumb" pty), telnet through commons-net TelnetClient.
package com.adventnet.cli;

import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.adventnet.cli.util.CLILogMgr;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A login shell on a host over SSH or telnet. SSH is used when the options are SshProtocolOptionsImpl or the
 * transport provider class name contains "ssh"; telnet otherwise. Output is read until it ends with the prompt
 * (trailing spaces ignored) and no more data comes for a short while; escape sequences and \r are removed.
 */
public class CLISession {

    private static final Logger LOG = Logger.getLogger("rcout");
    private static final long QUIET_MS = 300;
    private static final int COLUMNS = 4000; // wide terminal: long commands are echoed without wrapping
    private static final Pattern NOISE = Pattern.compile("\u001B\\][^\u0007\u001B]*(?:\u0007|\u001B\\\\)?"
            + "|\u001B\\[[0-?]*[ -/]*[@-~]|\u001B[ -/]*[0-~]|[\\x00-\\x08\\x0B-\\x1F\\x7F]");

    private final CLIProtocolOptions options;
    private String providerClassName;
    private Session ssh;
    private ChannelShell shell;
    private TelnetClient telnet;
    private OutputStream out;
    private boolean slotTaken;
    private String initialMessage;
    private final StringBuilder raw = new StringBuilder(); // received text not yet consumed; guarded by itself
    private long lastData;
    private boolean eof;

    /** @param pooled unused in this replacement */
    public CLISession(CLIProtocolOptions options, boolean pooled) {
        this.options = options;
    }

    public void setTransportProviderClassName(String name) {
        providerClassName = name;
    }

    private boolean isSsh() {
        return options instanceof SshProtocolOptionsImpl
                || (providerClassName != null && providerClassName.toLowerCase().contains("ssh"));
    }

    private int timeout() {
        return options.getLoginTimeout() > 0 ? options.getLoginTimeout() : 30000;
    }

    /** Connects, logs in and reads up to the first command prompt. */
    public synchronized void open() throws ConnectException, LoginException {
        if (out != null) {
            return;
        }
        CLIResourceManager.getInstance().acquire(options.getRemoteHost(), timeout());
        slotTaken = true;
        try {
            String text;
            if (isSsh()) {
                startReader(openSsh());
                text = readUntil(options.getPrompt());
            } else {
                startReader(openTelnet());
                text = loginTelnet((TelnetProtocolOptionsImpl) options);
            }
            initialMessage = withoutLastLine(text).strip();
        } catch (ConnectException | LoginException e) {
            close();
            throw e;
        } catch (IOException e) {
            close();
            throw new LoginException("no prompt '" + options.getPrompt() + "' from " + options.getRemoteHost()
                    + ": " + e.getMessage(), e);
        }
    }

    private InputStream openSsh() throws ConnectException, LoginException {
        String host = options.getRemoteHost();
        File key = options instanceof SshProtocolOptionsImpl ? ((SshProtocolOptionsImpl) options).getPrivateKeyFile() : null;
        try {
            JSch jsch = new JSch();
            if (key != null) {
                jsch.addIdentity(key.getPath());
            }
            ssh = jsch.getSession(options.getLoginName(), host, options.getRemotePort());
        } catch (JSchException e) {
            throw new LoginException("cannot use key file " + key + ": " + e.getMessage(), e);
        }
        if (options.getPassword() != null) {
            ssh.setPassword(options.getPassword().getBytes(StandardCharsets.UTF_8));
        }
        ssh.setConfig("StrictHostKeyChecking", "no");
        ssh.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
        try {
            ssh.connect(timeout());
        } catch (JSchException e) {
            String m = String.valueOf(e.getMessage());
            if (m.startsWith("Auth") || m.contains("USERAUTH")) {
                throw new LoginException("login refused by " + host + ": " + m, e);
            }
            throw new ConnectException("cannot connect to " + host + ":" + options.getRemotePort() + ": " + m, e);
        }
        try {
            shell = (ChannelShell) ssh.openChannel("shell");
            shell.setPtyType("dumb");
            shell.setPtySize(COLUMNS, 24, 0, 0);
            InputStream in = shell.getInputStream();
            out = shell.getOutputStream();
            shell.connect(timeout());
            return in;
        } catch (JSchException | IOException e) {
            throw new LoginException("no shell on " + host + ": " + e.getMessage(), e);
        }
    }

    private InputStream openTelnet() throws ConnectException {
        String host = options.getRemoteHost();
        telnet = new TelnetClient("dumb");
        try {
            telnet.addOptionHandler(new TerminalTypeOptionHandler("dumb", false, false, true, false));
            telnet.addOptionHandler(new WindowSizeOptionHandler(COLUMNS, 24, true, false, true, false));
            telnet.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
            telnet.setConnectTimeout(timeout());
            telnet.connect(host, options.getRemotePort());
            out = telnet.getOutputStream();
            return telnet.getInputStream();
        } catch (Exception e) {
            throw new ConnectException("cannot connect to " + host + ":" + options.getRemotePort() + ": " + e, e);
        }
    }

    /** Answers the login and password prompts; returns what came after the password up to the command prompt. */
    private String loginTelnet(TelnetProtocolOptionsImpl t) throws IOException, LoginException {
        String prompt = options.getPrompt();
        String text = readUntil(t.getLoginPrompt(), prompt);
        if (endsWith(text, t.getLoginPrompt())) {
            send(options.getLoginName() == null ? "" : options.getLoginName(), false);
            text = readUntil(t.getPasswdPrompt(), prompt);
        }
        if (endsWith(text, t.getPasswdPrompt())) {
            send(options.getPassword() == null ? "" : options.getPassword(), true);
            text = readUntil(prompt, t.getLoginPrompt(), t.getPasswdPrompt());
        }
        if (!endsWith(text, prompt)) {
            throw new LoginException("login refused by " + options.getRemoteHost() + ": " + text.strip(), null);
        }
        return text;
    }

    /** What the host printed after login up to the first prompt (banner, motd). */
    public String getInitialMessage() {
        return initialMessage;
    }

    /** Sends the command and returns its output up to the message's prompt (or the session's prompt). */
    public CLIMessage syncSend(CLIMessage msg) throws IOException {
        if (out == null) {
            throw new IOException("CLI session is not open");
        }
        String prompt = msg.prompt != null && !msg.prompt.isEmpty() ? msg.prompt : options.getPrompt();
        synchronized (raw) {
            raw.setLength(0);
        }
        send(msg.command, false);
        String text = readUntil(prompt);
        int nl = text.indexOf('\n');
        if (!msg.commandEcho && nl >= 0 && text.substring(0, nl).contains(msg.command.strip())) {
            text = text.substring(nl + 1);
        }
        if (!msg.promptEcho) {
            text = withoutLastLine(text);
        }
        CLIMessage reply = new CLIMessage(msg.command);
        reply.prompt = prompt;
        reply.promptEcho = msg.promptEcho;
        reply.commandEcho = msg.commandEcho;
        reply.data = text;
        return reply;
    }

    public synchronized void close() {
        if (shell != null) {
            shell.disconnect();
        }
        if (ssh != null) {
            ssh.disconnect();
        }
        if (telnet != null) {
            try {
                telnet.disconnect();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        shell = null;
        ssh = null;
        telnet = null;
        out = null;
        if (slotTaken) {
            slotTaken = false;
            CLIResourceManager.getInstance().release(options.getRemoteHost());
        }
    }

    private void send(String line, boolean secret) throws IOException {
        if (CLILogMgr.isDebug()) {
            LOG.info("CLI " + options.getRemoteHost() + " <<< " + (secret ? "********" : line));
        }
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void startReader(InputStream in) {
        Thread t = new Thread(() -> {
            char[] buf = new char[8192];
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (int n; (n = r.read(buf)) > 0; ) {
                    synchronized (raw) {
                        raw.append(buf, 0, n);
                        lastData = System.currentTimeMillis();
                        raw.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // connection closed
            }
            synchronized (raw) {
                eof = true;
                raw.notifyAll();
            }
        }, "cli-reader-" + options.getRemoteHost());
        t.setDaemon(true);
        t.start();
    }

    /** Waits until the cleaned output ends with one of the given texts and stays quiet briefly; consumes it. */
    private String readUntil(String... ends) throws IOException {
        long deadline = System.currentTimeMillis() + timeout();
        synchronized (raw) {
            while (true) {
                String text = NOISE.matcher(raw).replaceAll("");
                boolean matched = false;
                for (String end : ends) {
                    matched |= endsWith(text, end);
                }
                long now = System.currentTimeMillis();
                long wait = matched ? lastData + QUIET_MS - now : deadline - now;
                if (matched && (wait <= 0 || eof || now >= deadline)) {
                    raw.setLength(0);
                    if (CLILogMgr.isDebug()) {
                        LOG.info("CLI " + options.getRemoteHost() + " >>> " + text);
                    }
                    return text;
                }
                if (eof) {
                    throw new EOFException("connection closed; last output: " + text.strip());
                }
                if (now >= deadline) {
                    throw new SocketTimeoutException("timed out waiting for '" + String.join("' or '", ends)
                            + "'; last output: " + text.strip());
                }
                try {
                    raw.wait(Math.max(1, Math.min(wait, deadline - now)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", e);
                }
            }
        }
    }

    private static boolean endsWith(String text, String end) {
        if (end == null || end.isEmpty()) {
            return false;
        }
        String e = end.strip();
        return e.isEmpty() ? text.endsWith(end) : text.stripTrailing().endsWith(e);
    }

    private static String withoutLastLine(String text) {
        int nl = text.stripTrailing().lastIndexOf('\n');
        return nl >= 0 ? text.substring(0, nl) : "";
    }
}
