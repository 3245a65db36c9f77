/*
 * Tests AutoDiscovery inside test.sh's network namespace, and the whole class is skipped anywhere
 * else. The cases are a full Linux auto-discovery, parallel XML parsing, an nmap scan of a single
 * /32 subnet, and an Active Directory search against an in-memory LDAP server. Cases that read
 * AutoDiscovery.discoveredDevices rely on it being static, clearing or filling it directly.
 */
package com.calvodex.itom.discovery;

import static com.calvodex.itom.TestHosts.LOCAL_HOST;
import static com.calvodex.itom.TestHosts.PEER_HOST;
import static com.calvodex.itom.TestHosts.REMOTE_HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.itom.TestHosts;
import com.calvodex.itom.fw.FileConstants;
import com.calvodex.itom.util.XmlUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutoDiscoveryTest {

    @BeforeAll
    static void insideTestNetwork() throws Exception {
        TestHosts.assumeInsideTestNamespace();
    }

    @Test
    void linuxAutoDiscoveryScansEachLocalSubnet() throws Exception {
        // Waits up to ten minutes for the discovery task. The result must hold exactly the two
        // test-subnet hosts.
        Map devices = (Map) new AutoDiscovery().startAutoDiscovery().get(10, TimeUnit.MINUTES);

        assertEquals(Set.of(PEER_HOST, REMOTE_HOST), devices.keySet());
        NmapObject device = (NmapObject) devices.get(REMOTE_HOST);
        assertEquals("true", device.getPingStatus());
        // The name equals the IP address, the value the scan uses when a host has no hostname
        // element.
        assertEquals(REMOTE_HOST, device.getDeviceName());
    }

    @Test
    void deviceTypesFileParsesWhileAnotherXmlFileIsParsed() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> roots = new ArrayList<>();
        // 200 parses alternate between two files over four threads. Futures are read in submission
        // order, so i % 2 pairs each result with its file. A parse that picked up another thread's
        // state would return the wrong root tag.
        for (int i = 0; i < 200; i++) {
            File file = new File(i % 2 == 0 ? FileConstants.DEVICE_TYPE_XML : FileConstants.UPS_MONITORS_XML);
            roots.add(pool.submit(() -> XmlUtil.parseXML(file).getDocumentElement().getTagName()));
        }
        pool.shutdown();
        for (int i = 0; i < roots.size(); i++) {
            assertEquals(i % 2 == 0 ? "DeviceTypes" : "UPSMonitors", roots.get(i).get());
        }
    }

    @Test
    void nmapScannerScansTheSubnetItIsGiven() throws Exception {
        AutoDiscovery.discoveredDevices.clear();
        // A /32 mask limits the scan to that one address, so REMOTE_HOST must be the only device
        // found.
        new NmapScanner(REMOTE_HOST, "32").call();

        assertEquals(Set.of(REMOTE_HOST), AutoDiscovery.discoveredDevices.keySet());
    }

    @Test
    void activeDirectoryComputersAreFoundWithTheirOS() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=example,DC=com");
        // A null schema turns off schema checking, so computer entries carrying dNSHostName and
        // operatingSystem are accepted without defining those attributes.
        config.setSchema(null);
        // Port 0 takes any free port, which getListenPort reads back below.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(LOCAL_HOST), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: DC=corp,DC=example,DC=com", "objectClass: domain", "dc: corp");
        server.add("dn: CN=WS01,DC=corp,DC=example,DC=com", "objectClass: computer", "cn: WS01",
                "dNSHostName: ws01.corp.example.com", "operatingSystem: Windows 10 Enterprise");
        server.add("dn: CN=SRV01,DC=corp,DC=example,DC=com", "objectClass: computer", "cn: SRV01",
                "dNSHostName: srv01.corp.example.com", "operatingSystem: Ubuntu Linux 22.04");
        // This person entry carries a dNSHostName too, to show that the (objectClass=computer)
        // filter leaves it out.
        server.add("dn: CN=alice,DC=corp,DC=example,DC=com", "objectClass: person", "cn: alice",
                "dNSHostName: alice.corp.example.com");
        server.startListening();
        try {
            // Device types are loaded first so the OS texts map to "Windows" and "Linux" rather
            // than "Unknown".
            new AutoDiscovery().parseDeviceTypeXMLfile();
            // The controller string carries the listener's host and port.
            new ADScanner("corp.example.com", LOCAL_HOST + ":" + server.getListenPort()).call();

            Map<String, NmapObject> found = AutoDiscovery.discoveredDevices;
            assertEquals("Windows", found.get("ws01.corp.example.com").getOS());
            assertEquals("Linux", found.get("srv01.corp.example.com").getOS());
            assertEquals(null, found.get("alice.corp.example.com"));
        } finally {
            // shutDown(true) also closes any open client connections.
            server.shutDown(true);
        }
    }
}
