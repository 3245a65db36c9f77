/*
 * Integration tests that run shallow discovery against live test hosts from TestHosts: an SNMP
 * agent on the local host, a host with no agent, and SSH and telnet logins on the local host. Each
 * test builds a credential map with the keys discovery reads, passes it through discover(), and
 * checks the Properties recorded for each host. Two tests work below discovery: one opens a CLI
 * session directly, and the other checks that an SnmpAsyncPing stops delivering responses after
 * cleanUpResources.
 */
package com.calvodex.itom.discovery.shallowdiscovery;

import static com.calvodex.itom.TestHosts.CLI_PASSWORD;
import static com.calvodex.itom.TestHosts.CLI_USER;
import static com.calvodex.itom.TestHosts.COMMUNITY;
import static com.calvodex.itom.TestHosts.LOCAL_HOST;
import static com.calvodex.itom.TestHosts.NO_AGENT_HOST;
import static com.calvodex.itom.TestHosts.SNMP_PORT;
import static com.calvodex.itom.TestHosts.SSH_PORT;
import static com.calvodex.itom.TestHosts.TELNET_PORT;
import static com.calvodex.itom.TestHosts.V1_COMMUNITY;
import static com.calvodex.itom.TestHosts.V3_AUTH_PASSWORD;
import static com.calvodex.itom.TestHosts.V3_PRIV_PASSWORD;
import static com.calvodex.itom.TestHosts.V3_USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.cli.CLISession;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.calvodex.itom.cli.CLITelnetHandler;
import com.calvodex.itom.credentials.SNMPCredentialObject;
import com.calvodex.itom.discovery.Discovery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class ShallowDiscoveryTest {

    /**
     * Builds one SNMP credential; retries 0 and timeout 5 keep a failed probe to a single attempt.
     * The port is stored as a long while retries and timeout stay ints, and credID is a long that
     * the tests expect back as the host's credId.
     */
    private static Map<String, Object> snmpCredential(String version, String community, long credId) {
        Map<String, Object> credential = new HashMap<>();
        credential.put("credentialName", "snmp-" + credId);
        credential.put("version", version);
        credential.put("community", community);
        credential.put("port", (long) SNMP_PORT);
        credential.put("retries", 0);
        credential.put("timeout", 5);
        credential.put("credID", credId);
        return credential;
    }

    /**
     * Builds one CLI credential whose prompts fit a shell prompt ending in "$" and the telnet
     * login and password prompts; credID is fixed at 21L so tests can check clicredentialID.
     */
    private static Map<String, Object> cliCredential(String protocol, int port, String password) {
        Map<String, Object> credential = new HashMap<>();
        credential.put("credentialName", "cli-" + protocol);
        credential.put("userName", CLI_USER);
        credential.put("password", password);
        credential.put("protocol", protocol);
        credential.put("prompt", "$");
        credential.put("loginPrompt", "login:");
        credential.put("passwordPrompt", "Password:");
        credential.put("credID", 21L);
        credential.put("port", port);
        credential.put("timeout", 10);
        return credential;
    }

    /**
     * Runs one discovery pass: the same host list goes to the constructor and to
     * startDevicesDiscovery, with credentials keyed by type ("SNMP" or "CLI"), an empty list and
     * empty Properties; the result maps each host name to its Properties.
     */
    private static Map<String, Properties> discover(String type, Map<String, Object> credential, String... hosts) {
        List<String> devices = List.of(hosts);
        return new ShallowDiscovery(devices).startDevicesDiscovery(devices, Map.of(type, List.of(credential)), List.of(), new Properties());
    }

    @Test
    void snmpV2cAgentAndPingableHostWithoutAgent() {
        // Both hosts are expected in the result: the agent identified over v2c, and the host
        // without an agent kept as not SNMP but reachable by ping.
        Map<String, Properties> devices = discover("SNMP", snmpCredential("v2", COMMUNITY, 7L), LOCAL_HOST, NO_AGENT_HOST);

        Properties agent = devices.get(LOCAL_HOST);
        assertEquals("true", agent.get("isSNMP"));
        assertEquals("itom-agent", agent.get("sysName"));
        assertEquals("Linux itom-agent ITOM test agent", agent.get("sysDescr"));
        assertEquals(".1.3.6.1.4.1.8072.3.2.10", agent.get("sysOID"));
        assertEquals("v2", agent.get("snmpVersion"));
        // credId is compared to a Long, so 7L and not 7; likewise pingTest is a Boolean while
        // isSNMP is the string "false".
        assertEquals(7L, agent.get("credId"));
        Properties noAgent = devices.get(NO_AGENT_HOST);
        assertEquals("false", noAgent.get("isSNMP"));
        assertEquals(true, noAgent.get("pingTest"));
    }

    @Test
    void v1FallbackAndWrongCommunity() {
        // A v2 credential whose community only works as v1 is expected to be recorded as v1; a
        // wrong community still leaves an entry for the host, with isSNMP "false".
        assertEquals("v1", discover("SNMP", snmpCredential("v2", V1_COMMUNITY, 8L), LOCAL_HOST).get(LOCAL_HOST).get("snmpVersion"));
        assertEquals("false", discover("SNMP", snmpCredential("v2", "wrong", 9L), LOCAL_HOST).get(LOCAL_HOST).get("isSNMP"));
    }

    @Test
    void snmpV3AuthPriv() {
        // The community is null because v3 authenticates by user; securityLevel 3 is set together
        // with both the auth and the priv settings.
        Map<String, Object> credential = snmpCredential("v3", null, 10L);
        credential.put("userName", V3_USER);
        credential.put("authProtocol", "SHA");
        credential.put("authPwd", V3_AUTH_PASSWORD);
        credential.put("privProtocol", "AES-128");
        credential.put("privPwd", V3_PRIV_PASSWORD);
        credential.put("securityLevel", 3);
        Properties agent = discover("SNMP", credential, LOCAL_HOST).get(LOCAL_HOST);

        assertEquals("v3", agent.get("snmpVersion"));
        assertEquals("itom-agent", agent.get("sysName"));
        assertEquals(10L, agent.get("credId"));
    }

    @Test
    void cliOverSshAndTelnetAndWrongPassword() {
        // The same assertions run for SSH and telnet; the protocol name is the failure message, so
        // a failure shows which transport broke.
        for (Map<String, Object> credential : List.of(cliCredential("ssh", SSH_PORT, CLI_PASSWORD), cliCredential("telnet", TELNET_PORT, CLI_PASSWORD))) {
            Properties device = discover("CLI", credential, LOCAL_HOST).get(LOCAL_HOST);
            assertEquals("Linux", device.get("type"), credential.get("protocol").toString());
            assertEquals(21L, device.get("clicredentialID"));
            assertEquals("linux", device.get("credentialType"));
        }
        // A wrong password still yields an entry for the host, but one with no type.
        assertNull(discover("CLI", cliCredential("ssh", SSH_PORT, "wrong"), LOCAL_HOST).get(LOCAL_HOST).get("type"));
    }

    @Test
    void cliSessionWithoutProtocolOpensOverSsh() throws Exception {
        // The properties carry no protocol key; with no assertions, the test passes only if
        // getDedicatedSession opens a session on the SSH port and close does not throw.
        Properties host = new Properties();
        host.setProperty("agentName", LOCAL_HOST);
        host.setProperty("userName", CLI_USER);
        host.setProperty("passWord", CLI_PASSWORD);
        host.setProperty("port", String.valueOf(SSH_PORT));
        CLISession session = CLITelnetHandler.getInstance().getDedicatedSession(host);
        CLITelnetHandler.getInstance().close(session);
    }

    @Test
    void cleanedUpPingNoLongerTakesResponses() throws Exception {
        CompletableFuture<String> answered = new CompletableFuture<>();
        // The handler completes the future with the host, so any response that still reaches it
        // after cleanUpResources fails the test.
        SnmpAsyncPing ping = new SnmpAsyncPing(new Discovery() {
            @Override
            public void processSnmp(String host, SnmpPDU pdu, SNMPCredentialObject credential) {
                answered.complete(host);
            }
        });
        ping.cleanUpResources();
        ping.getRequiredSystemDetails(LOCAL_HOST, Map.of("snmp", new SNMPCredentialObject(snmpCredential("v2", COMMUNITY, 11L))), 1, 0);
        // Waiting 3 seconds and getting a TimeoutException is how the test shows that no response
        // was delivered.
        assertThrows(TimeoutException.class, () -> answered.get(3, TimeUnit.SECONDS));
    }
}
