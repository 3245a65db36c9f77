/*
 * Builds one SNMP v2c credential from the command-line arguments, runs a shallow discovery of the
 * comma-separated hosts with it, and prints each discovered device's properties sorted by key. For
 * each device whose isSNMP is "true", it fills a managed-object Properties from the device's name,
 * IP address and SNMP version, adds the same community, port, timeout and retries, and prints the
 * sorted inventory that DeviceMetricsCollection returns for it.
 */
import com.calvodex.itom.DeviceMetricsDiscovery.DeviceMetricsCollection;
import com.calvodex.itom.discovery.shallowdiscovery.ShallowDiscovery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Discovers the given hosts with an SNMP v2c credential, prints each device's properties,
 * then collects and prints the inventory of each SNMP device.
 * Usage: java -cp CLASSPATH examples/Inventory.java HOST[,HOST...] COMMUNITY PORT
 */
public class Inventory {

    public static void main(String[] args) {
        List<String> hosts = List.of(args[0].split(","));
        Map<String, Object> credential = new HashMap<>();
        credential.put("credentialName", "example-v2c");
        credential.put("version", "v2");
        credential.put("community", args[1]);
        // The credential takes the port as a Long, while "snmpport" below takes the raw string. A
        // non-numeric third argument throws NumberFormatException here, before any discovery runs.
        credential.put("port", Long.valueOf(args[2]));
        credential.put("retries", 0);
        credential.put("timeout", 5);
        credential.put("credID", 1L);

        // Only the values of the returned map are read below, so the keys the devices are stored
        // under play no part in this example.
        Map<String, Properties> devices = new ShallowDiscovery(hosts).startDevicesDiscovery(hosts,
                Map.of("SNMP", List.of(credential)), List.of(), new Properties());
        for (Properties device : devices.values()) {
            System.out.println("Device " + new TreeMap<>(device));
            // Comparing against the literal "true" skips devices whose isSNMP is missing, without
            // needing a null check, since "true".equals(null) is false.
            if ("true".equals(device.get("isSNMP"))) {
                Properties mo = new Properties();
                mo.setProperty("isSNMP", "true");
                mo.setProperty("name", device.getProperty("deviceName"));
                mo.setProperty("hostName", device.getProperty("ipAddress"));
                mo.setProperty("ipAddress", device.getProperty("ipAddress"));
                mo.setProperty("snmpport", args[2]);
                mo.setProperty("community", args[1]);
                mo.setProperty("version", device.getProperty("snmpVersion"));
                mo.setProperty("snmpTimeout", "5");
                mo.setProperty("snmpRetries", "0");
                mo.setProperty("type", "Unknown");
                mo.setProperty("vendorName", "Unknown");
                mo.setProperty("category", "Server");
                System.out.println("Inventory " + new TreeMap<>(DeviceMetricsCollection.getInstance().collectMetricInfo(mo)));
            }
        }
        // System.exit ends the JVM even if a non-daemon thread is still running.
        System.exit(0);
    }
}
