/*
 * Tests the discovery filter handlers from DiscoveryFilterRegistry against the SNMP agent on
 * REMOTE_HOST. The cases are switch port count and spanning-tree root, UPS values for two device
 * types, and printer model, serial and status. device builds the v2c Properties each case uses,
 * with type varying per case. filter looks up the handler by category and applies it.
 */
package com.calvodex.itom.discovery.discoveryFilter;

import static com.calvodex.itom.TestHosts.COMMUNITY;
import static com.calvodex.itom.TestHosts.NO_AGENT_HOST;
import static com.calvodex.itom.TestHosts.NO_RUNTIME_COMMUNITY;
import static com.calvodex.itom.TestHosts.REMOTE_HOST;
import static com.calvodex.itom.TestHosts.SNMP_PORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DiscoveryFilterTest {

    private static Properties device(String host, String type) {
        Properties device = new Properties();
        device.setProperty("name", "itom-agent");
        device.setProperty("ipAddress", host);
        device.setProperty("hostName", host);
        device.setProperty("snmpport", String.valueOf(SNMP_PORT));
        device.setProperty("community", COMMUNITY);
        device.setProperty("version", "v2");
        device.setProperty("type", type);
        return device;
    }

    private static Properties filter(String category, Properties device) {
        return DiscoveryFilterRegistry.getHandler(category).applyFilter(device);
    }

    @Test
    void switchPortsAndSpanningTreeRoot() {
        Properties details = filter("switch", device(REMOTE_HOST, "Switch"));

        // numPorts must equal the number of entries under this machine's /sys/class/net.
        assertEquals(String.valueOf(new File("/sys/class/net").list().length), details.get("numPorts"));
        assertEquals("3", details.get("rootPort"));
        assertEquals("19", details.get("rootCost"));
    }

    @Test
    void switchWithoutAgentGivesNoDetails() {
        // On a host with no agent every query fails. The handler must return an empty Properties
        // rather than throw.
        assertTrue(filter("switch", device(NO_AGENT_HOST, "Switch")).isEmpty());
    }

    @Test
    void upsDetailsFromTheVendorTableAndFromTheDefaultTable() {
        // By the test's name, "APC" reads the vendor table and "Eaton 9PX" the default table. Both
        // must give all nine keys, though some values, such as lastSelfTestDate, come in different
        // forms.
        assertEquals(Map.of("upsModel", "Smart-UPS 750", "linkState", "2", "batteryStatus", "2", "batteryHealth", "1",
                "batteryRuntime", "360000", "lastSelfTestResult", "1", "outputVolts", "229", "outputCurrent", "5",
                "lastSelfTestDate", "11/30/2026"), filter("ups", device(REMOTE_HOST, "APC")));
        assertEquals(Map.of("upsModel", "ITOM-UPS 1500", "linkState", "3", "batteryStatus", "2", "batteryHealth", "95",
                "batteryRuntime", "42", "lastSelfTestResult", "1", "outputVolts", "230", "outputCurrent", "4",
                "lastSelfTestDate", "1200"), filter("ups", device(REMOTE_HOST, "Eaton 9PX")));
    }

    @Test
    void upsWithoutBatteryRuntimeKeepsTheValuesAfterIt() {
        Properties ups = device(REMOTE_HOST, "APC");
        // The noruntime community sees no battery runtime. The expected map lacks only
        // batteryRuntime, so the handler must keep reading the values after the missing one.
        ups.setProperty("community", NO_RUNTIME_COMMUNITY);
        assertEquals(Map.of("upsModel", "Smart-UPS 750", "linkState", "2", "batteryStatus", "2", "batteryHealth", "1",
                "lastSelfTestResult", "1", "outputVolts", "229", "outputCurrent", "5", "lastSelfTestDate", "11/30/2026"),
                filter("ups", ups));
    }

    @Test
    void printerModelSerialAndStatus() {
        // The result must hold exactly PrinterFilterHandler's three keys, with no extra entries.
        assertEquals(Map.of("printerModel", "ITOM LaserJet 4000", "serialNumber", "PRN-0001", "printerStatus", "3"),
                filter("printer", device(REMOTE_HOST, "Printer")));
    }
}
