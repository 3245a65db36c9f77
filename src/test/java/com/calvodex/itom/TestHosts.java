package com.calvodex.itom;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

/** The test hosts that test.sh starts inside its network namespace. */
public final class TestHosts {
    public static final String LOCAL_HOST = "127.0.0.1";
    /** Answers ping, runs no SNMP agent. */
    public static final String NO_AGENT_HOST = "127.0.0.2";
    /** veth1: SNMP agent and sshd. */
    public static final String REMOTE_HOST = "192.0.2.2";
    /** veth0: answers ping, runs no agent. */
    public static final String PEER_HOST = "192.0.2.1";
    /**
     * Above 1024, so the agent can listen without root.
     */
    public static final int SNMP_PORT = 1161;
    /** A second SNMP agent, on LOCAL_HOST: a Fujitsu ServerView server. */
    public static final int FUJITSU_SNMP_PORT = 1162;
    /**
     * Community strings and users must match what the agents are configured with.
     */
    public static final String COMMUNITY = "public";
    /** Answers SNMPv1 only. */
    public static final String V1_COMMUNITY = "v1only";
    /** Sees no APC battery runtime. */
    public static final String NO_RUNTIME_COMMUNITY = "noruntime";
    public static final String V3_USER = "itomv3";
    public static final String V3_AUTH_PASSWORD = "itomAuthPass1";
    public static final String V3_PRIV_PASSWORD = "itomPrivPass1";
    public static final String CLI_USER = "itomtest";
    public static final String CLI_PASSWORD = "itomTest123";
    public static final int SSH_PORT = 2222;
    public static final int TELNET_PORT = 2323;

    private TestHosts() {
    }

    /** MAC address of a local interface, e.g. "veth1", as "aa:bb:cc:dd:ee:ff". */
    public static String macOf(String iface) {
        try {
            return Files.readString(Path.of("/sys/class/net", iface, "address")).trim().toLowerCase();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Skips the caller unless it runs in test.sh's namespace, where every local IPv4 address is a test address. */
    public static void assumeInsideTestNamespace() throws IOException {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                assumeTrue(!(address instanceof Inet4Address) || address.isLoopbackAddress()
                        || address.getHostAddress().startsWith("192.0.2."), "outside the test network: " + address);
            }
        }
    }
}
