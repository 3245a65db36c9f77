// Replacement for the AdventNet CLI API, written for this project (only the members the project uses).
package com.adventnet.cli;

import com.adventnet.cli.transport.ConnectException;

import java.util.HashMap;
import java.util.Map;

/** Bounds on open sessions (0 = no bound): in all, and per remote host. CLISession.open() waits for a free slot. */
public class CLIResourceManager {

    private static final CLIResourceManager INSTANCE = new CLIResourceManager();
    private int systemWideMax;
    private int maxPerHost;
    private int open;
    private final Map<String, Integer> openPerHost = new HashMap<>();

    public static CLIResourceManager getInstance() { return INSTANCE; }

    public synchronized void setSystemWideMaxConnections(int max) { systemWideMax = max; notifyAll(); }
    public synchronized void setMaxConnections(int max) { maxPerHost = max; notifyAll(); }

    synchronized void acquire(String host, long timeoutMs) throws ConnectException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while ((systemWideMax > 0 && open >= systemWideMax)
                || (maxPerHost > 0 && openPerHost.getOrDefault(host, 0) >= maxPerHost)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new ConnectException("too many open CLI sessions (to " + host + ")", null);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ConnectException("interrupted waiting for a CLI session slot", e);
            }
        }
        open++;
        openPerHost.merge(host, 1, Integer::sum);
    }

    synchronized void release(String host) {
        open--;
        openPerHost.merge(host, -1, (a, b) -> a + b == 0 ? null : a + b);
        notifyAll();
    }
}
