/*
 * Integration tests against the SNMP agent at REMOTE_HOST. One borrows a pooled SnmpRequestServer,
 * sends an asynchronous GET and checks that the response reaches a handler registered under the
 * request ID; the other loads v3 user keys with loadV3tables and then queries through a target
 * that names only the principal.
 */
package com.calvodex.itom.snmp;

import static com.calvodex.itom.TestHosts.COMMUNITY;
import static com.calvodex.itom.TestHosts.REMOTE_HOST;
import static com.calvodex.itom.TestHosts.SNMP_PORT;
import static com.calvodex.itom.TestHosts.V3_AUTH_PASSWORD;
import static com.calvodex.itom.TestHosts.V3_PRIV_PASSWORD;
import static com.calvodex.itom.TestHosts.V3_USER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.calvodex.itom.poll.SnmpResponseHandler;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class OpmSnmpRequestServerTest {

    @Test
    void pooledAsyncGetReachesTheRegisteredHandler() throws Exception {
        OpmSnmpRequestServer pool = OpmSnmpRequestServer.getInstance();
        // The borrowed server is given back in the finally block, so a failed assertion still
        // returns it to the pool.
        SnmpRequestServer server = pool.get();
        CompletableFuture<ResultEvent> answer = new CompletableFuture<>();
        try {
            server.setTargetHost(REMOTE_HOST);
            server.setTargetPort(SNMP_PORT);
            server.setCommunity(COMMUNITY);
            server.setSnmpVersion(1);
            server.setTimeout(5);
            server.setObjectID(".1.3.6.1.2.1.1.5.0");
            int reqId = server.sendGetRequest();
            // The handler is registered under the request ID only after the send; the test expects
            // the response to reach it even so.
            pool.put(reqId, new SnmpResponseHandler() {
                @Override
                public void processResponse(ResultEvent evt) {
                    answer.complete(evt);
                }

                @Override
                public void pdVectorCleanUp() {
                }
            });
            // Waits 10 seconds, longer than the 5-second SNMP timeout set on the server.
            ResultEvent evt = answer.get(10, TimeUnit.SECONDS);
            assertEquals(reqId, evt.getRequestID());
            assertEquals("itom-agent", ((SnmpPDU) evt.getResponse()).getVariable(0).toString());
        } finally {
            pool.returnRequestServer(server);
        }
    }

    @Test
    void loadedV3UserAnswersAPrincipalOnlyTarget() {
        // Device settings in the property names loadV3tables reads: host, port, timeout, retries,
        // the v3 user and its auth and priv protocols and passwords.
        Properties device = new Properties();
        device.setProperty("hostName", REMOTE_HOST);
        device.setProperty("snmpport", String.valueOf(SNMP_PORT));
        device.setProperty("snmpTimeout", "5");
        device.setProperty("snmpRetries", "0");
        device.setProperty("userName", V3_USER);
        device.setProperty("authProtocol", "SHA");
        device.setProperty("authPwd", V3_AUTH_PASSWORD);
        device.setProperty("privProtocol", "AES-128");
        device.setProperty("privPwd", V3_PRIV_PASSWORD);
        OpmSnmpRequestServer.getInstance().loadV3tables(device);

        // The target is given no passwords, only the principal, so the expected "itom-agent"
        // answer can come only from the keys loadV3tables stored for that user.
        SnmpTarget target = new SnmpTarget(SnmpAPIUtil.getInstance().getSnmpSession("DefaultSession"), new MibOperations());
        target.setTargetHost(REMOTE_HOST);
        target.setTargetPort(SNMP_PORT);
        target.setSnmpVersion(3);
        target.setTimeout(5);
        target.setPrincipal(V3_USER);
        target.setObjectID(".1.3.6.1.2.1.1.5.0");
        assertEquals("itom-agent", target.snmpGet());
    }
}
