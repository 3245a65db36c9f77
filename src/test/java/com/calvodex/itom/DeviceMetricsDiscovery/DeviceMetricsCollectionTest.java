/*
 * Tests DeviceMetricsCollection.collectMetricInfo against the test agents. It covers SNMP v2c and
 * v3 inventory from the agent on REMOTE_HOST, Dell and Fujitsu hardware details, a firewall with
 * no vendor, and CLI inventory over ssh. snmpDevice builds the Properties each case starts from
 * and then edits. assertAgentInventory checks fixed agent values, and compares RAM and disk size
 * with what this machine's /proc/meminfo and root file system report.
 */
package com.calvodex.itom.DeviceMetricsDiscovery;

import static com.calvodex.itom.TestHosts.CLI_PASSWORD;
import static com.calvodex.itom.TestHosts.CLI_USER;
import static com.calvodex.itom.TestHosts.COMMUNITY;
import static com.calvodex.itom.TestHosts.FUJITSU_SNMP_PORT;
import static com.calvodex.itom.TestHosts.LOCAL_HOST;
import static com.calvodex.itom.TestHosts.REMOTE_HOST;
import static com.calvodex.itom.TestHosts.SNMP_PORT;
import static com.calvodex.itom.TestHosts.SSH_PORT;
import static com.calvodex.itom.TestHosts.V3_AUTH_PASSWORD;
import static com.calvodex.itom.TestHosts.V3_PRIV_PASSWORD;
import static com.calvodex.itom.TestHosts.V3_USER;
import static com.calvodex.itom.TestHosts.macOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DeviceMetricsCollectionTest {

    /**
     * Only type and version vary per call. Retries "0" keeps each request to a single try.
     */
    private static Properties snmpDevice(String type, String version) {
        Properties device = new Properties();
        device.setProperty("isSNMP", "true");
        device.setProperty("name", "itom-agent");
        device.setProperty("hostName", REMOTE_HOST);
        device.setProperty("ipAddress", REMOTE_HOST);
        device.setProperty("snmpport", String.valueOf(SNMP_PORT));
        device.setProperty("community", COMMUNITY);
        device.setProperty("version", version);
        device.setProperty("snmpTimeout", "5");
        device.setProperty("snmpRetries", "0");
        device.setProperty("type", type);
        device.setProperty("vendorName", "net-snmp");
        device.setProperty("category", "Server");
        return device;
    }

    private static Properties collect(Properties device) {
        return DeviceMetricsCollection.getInstance().collectMetricInfo(device);
    }

    private static void assertAgentInventory(Properties inventory) throws Exception {
        assertEquals("Linux itom-agent ITOM test agent", inventory.get("OperatingSystem"));
        // The reported MAC is lowercased first, because macOf returns lowercase.
        assertEquals(macOf("veth1"), inventory.getProperty("MACAddress").toLowerCase());
        assertEquals("SN-ITOM-42", inventory.get("SerialNumber"));
        assertEquals("ITOM-Agent-X1", inventory.get("Model"));
        assertEquals("7.1.2", inventory.get("SoftwareVersion"));
        assertEquals("Calvodex", inventory.get("Manufacturer"));
        assertEquals("SN-ITOM-42", inventory.get("ServiceTag"));
        long memTotalKB = Files.readAllLines(Path.of("/proc/meminfo")).stream().filter(l -> l.startsWith("MemTotal:"))
                .mapToLong(l -> Long.parseLong(l.replaceAll("\\D", ""))).findFirst().getAsLong();
        // RAM is expected in megabytes with a tolerance of 1. For example, MemTotal 8152000 kB
        // gives 8152000 / 1024 = 7960, so 7959 to 7961 pass.
        assertEquals(memTotalKB / 1024, Long.parseLong(inventory.getProperty("RAM")), 1);
        // HDD is only bounded from below, by the root file system's size in GiB (bytes >> 30), so
        // extra storage counted by the agent still passes.
        assertTrue(Long.parseLong(inventory.getProperty("HDD")) >= new File("/").getTotalSpace() >> 30);
    }

    @Test
    void snmpInventoryThroughTheMappedDeviceTypeAndThroughTheVendor() throws Exception {
        // Type "Linux" and type "Unknown" (vendor "net-snmp") must give the same inventory. By the
        // test's name, the first goes through the mapped device type and the second through the
        // vendor.
        assertAgentInventory(collect(snmpDevice("Linux", "v2")));
        assertAgentInventory(collect(snmpDevice("Unknown", "v2")));
    }

    private static Properties snmpV3Device() {
        // The v3 device reuses the v2 one with version "v3" and adds the user with SHA
        // authentication and AES-128 privacy.
        Properties device = snmpDevice("Linux", "v3");
        device.setProperty("userName", V3_USER);
        device.setProperty("authProtocol", "SHA");
        device.setProperty("authPwd", V3_AUTH_PASSWORD);
        device.setProperty("privProtocol", "AES-128");
        device.setProperty("privPwd", V3_PRIV_PASSWORD);
        return device;
    }

    @Test
    void snmpV3InventoryLoadsTheUserIntoTheTables() throws Exception {
        assertAgentInventory(collect(snmpV3Device()));
    }

    private static void assertDellHardwareDetails(Properties device) {
        // HARDWAREDETAILS "true" asks for hardware details on top of the inventory. The Dell
        // values are checked on the same result.
        device.setProperty("HARDWAREDETAILS", "true");
        Properties inventory = collect(device);

        assertEquals("Dell Inc.", inventory.get("Manufacturer"));
        assertEquals("PowerEdge R740", inventory.get("Model"));
        assertEquals("DELLTAG7", inventory.get("ServiceTag"));
        assertEquals("Debian GNU/Linux", inventory.get("OperatingSystem"));
        assertEquals("12", inventory.get("SoftwareVersion"));
    }

    @Test
    void dellServerHardwareDetails() {
        assertDellHardwareDetails(snmpDevice("Linux", "v2"));
    }

    @Test
    void dellServerHardwareDetailsOverV3UseTheUserTheInventoryStored() {
        // The same Dell checks run over v3. By the test's name, the hardware query must use the v3
        // user the inventory stored.
        assertDellHardwareDetails(snmpV3Device());
    }

    @Test
    void hardwareDetailsOfAFirewallWithNoVendorName() throws Exception {
        Properties device = snmpDevice("Linux", "v2");
        // With no vendorName and category Firewall, populateHardwareInfo must hand back the very
        // Properties it was given, here still empty.
        device.remove("vendorName");
        device.setProperty("category", "Firewall");
        Properties inventory = new Properties();
        assertSame(inventory, HardwareSensorUtil.populateHardwareInfo(device, inventory));
    }

    @Test
    void fujitsuServerHardwareDetailsGoOnPastTheValuesItNeverReads() {
        Properties device = snmpDevice("Linux", "v2");
        // Points at the second agent on LOCAL_HOST:FUJITSU_SNMP_PORT. By the test's name,
        // collection must go on past values that agent never returns, so all five asserted values
        // still appear.
        device.setProperty("hostName", LOCAL_HOST);
        device.setProperty("ipAddress", LOCAL_HOST);
        device.setProperty("snmpport", String.valueOf(FUJITSU_SNMP_PORT));
        device.setProperty("vendorName", "Fujitsu");
        device.setProperty("HARDWAREDETAILS", "true");
        Properties inventory = collect(device);

        assertEquals("Fujitsu", inventory.get("Manufacturer"));
        assertEquals("PRIMERGY RX2540 M5", inventory.get("Model"));
        assertEquals("SUSE Linux Enterprise Server 15", inventory.get("OperatingSystem"));
        assertEquals("FJSN-0042", inventory.get("SerialNumber"));
        assertEquals("4c4c4544-0042-3510-8051-b7c04f4d3232", inventory.get("UUID"));
    }

    @Test
    void cliInventoryReadsTheMacOfTheInterfaceHoldingTheAddress() {
        Properties device = new Properties();
        // A CLI device over ssh on SSH_PORT, with prompts for the test sshd. The MAC it reports
        // must be veth1's, the interface holding REMOTE_HOST.
        device.setProperty("isCLI", "true");
        device.setProperty("name", "itom-agent");
        device.setProperty("clitype", "Linux");
        device.setProperty("agentName", REMOTE_HOST);
        device.setProperty("cliuserName", CLI_USER);
        device.setProperty("passWord", CLI_PASSWORD);
        device.setProperty("cliport", String.valueOf(SSH_PORT));
        device.setProperty("cliprompt", "$");
        device.setProperty("loginPrompt", "login:");
        device.setProperty("passwordPrompt", "Password:");
        device.setProperty("cliprotocol", "ssh");
        device.setProperty("cliTimeout", "10");

        assertEquals(macOf("veth1"), collect(device).get("CLIMACADDRESS"));
    }
}
