// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.*;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * One SNMP stack: an SNMP4J Snmp over its own UDP socket. The USM, the engine table and the user table serve
 * every SnmpAPI of the process, so that a v3 user stored through one answers on all.
 */
public class SnmpAPI {
    private static final AtomicInteger REQ_IDS = new AtomicInteger(ThreadLocalRandom.current().nextInt(1, 1 << 24));
    private static final SecurityProtocols PROTOCOLS = new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.maxCompatibility);
    private static final String USM_STATS = "1.3.6.1.6.3.15.1.1";

    static {
        PROTOCOLS.addAuthenticationProtocol(new AuthMD5());
        PROTOCOLS.addAuthenticationProtocol(new AuthSHA());
        PROTOCOLS.addAuthenticationProtocol(new AuthHMAC192SHA256());
        PROTOCOLS.addAuthenticationProtocol(new AuthHMAC384SHA512());
        PROTOCOLS.addPrivacyProtocol(new PrivDES());
        PROTOCOLS.addPrivacyProtocol(new PrivAES128());
        PROTOCOLS.addPrivacyProtocol(new PrivAES192());
        PROTOCOLS.addPrivacyProtocol(new PrivAES256());
    }

    private static final SnmpEngineTable engines = new SnmpEngineTable();
    private static final USMUserTable users = new USMUserTable();
    private static final Map<String, USMUserEntry> localized = new ConcurrentHashMap<>();
    private final ExecutorService callbacks = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "SnmpAPI-callback");
        t.setDaemon(true);
        return t;
    });
    private static final USM usm = new USM(PROTOCOLS, new OctetString(MPv3.createLocalEngineID()), 0);
    private final DefaultUdpTransportMapping transport;
    private final Snmp snmp;
    private boolean started;

    public SnmpAPI() {
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        try {
            transport = new DefaultUdpTransportMapping();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        snmp = new Snmp(dispatcher, transport);
    }

    /**
     * A second start() call does nothing here, whereas the library's SnmpAPI is a Thread, so
     * starting it twice throws IllegalThreadStateException.
     */
    public synchronized void start() {
        if (!started) {
            try {
                snmp.listen();
                started = true;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void close() {
        try {
            snmp.close();
        } catch (IOException e) {
            // socket already closed
        }
        callbacks.shutdown();
    }

    public int genReqID() {
        return REQ_IDS.updateAndGet(i -> i == Integer.MAX_VALUE ? 1 : i + 1);
    }

    public SnmpEngineTable getSnmpEngine() {
        return engines;
    }

    public USMUserTable getUSMTable() {
        return users;
    }

    void setReceiveBufferSize(int size) {
        transport.setReceiveBufferSize(size);
    }

    /** Asks the agent for its engine ID; null when it does not answer. */
    public byte[] discoverEngineID(String host, int port, int timeoutMs, int retries) {
        try {
            UdpAddress address = address(host, port);
            for (int i = 0; i <= Math.max(0, retries); i++) {
                byte[] id = snmp.discoverAuthoritativeEngineID(address, timeoutMs);
                if (id != null && id.length > 0) {
                    return id;
                }
            }
        } catch (SnmpException e) {
            // unknown host
        }
        return null;
    }

    SnmpPDU syncSend(SnmpPDU pdu, int timeout, int retries) throws SnmpException {
        SnmpPDU head = header(pdu);
        ResponseEvent<UdpAddress> event;
        try {
            event = snmp.send(toSnmp4j(pdu), target(pdu, timeout, retries));
        } catch (IOException | RuntimeException e) {
            throw new SnmpException("Cannot send to " + pdu.host + ": " + e.getMessage());
        }
        return response(head, event);
    }

    void asyncSend(SnmpPDU pdu, int timeout, int retries, BiConsumer<SnmpPDU, String> done) throws SnmpException {
        SnmpPDU head = header(pdu);
        ResponseListener listener = new ResponseListener() {
            @Override
            public <A extends Address> void onResponse(ResponseEvent<A> event) {
                snmp.cancel(event.getRequest(), this);
                callbacks.execute(() -> {
                    try {
                        done.accept(response(head, event), null);
                    } catch (SnmpException e) {
                        done.accept(null, e.getMessage());
                    }
                });
            }
        };
        try {
            snmp.send(toSnmp4j(pdu), target(pdu, timeout, retries), null, listener);
        } catch (IOException | RuntimeException e) {
            throw new SnmpException("Cannot send to " + pdu.host + ": " + e.getMessage());
        }
    }

    private SnmpPDU header(SnmpPDU pdu) {
        if (pdu.reqid == 0) {
            pdu.reqid = genReqID();
        }
        SnmpPDU head = new SnmpPDU();
        head.command = (byte) 0xa2;
        head.community = pdu.community;
        head.version = pdu.version;
        head.host = pdu.host;
        head.port = pdu.port;
        head.reqid = pdu.reqid;
        head.userName = pdu.userName;
        head.contextName = pdu.contextName;
        return head;
    }

    private <A extends Address> SnmpPDU response(SnmpPDU head, ResponseEvent<A> event) throws SnmpException {
        PDU r = event.getResponse();
        if (r == null) {
            throw new SnmpException(event.getError() != null ? "Error from " + head.host + ": " + event.getError().getMessage()
                    : "Request timed out to " + head.host + ":" + head.port);
        }
        if (r.getType() == PDU.REPORT) {
            String oid = r.size() > 0 ? r.get(0).getOid().toDottedString() : "";
            throw new SnmpException(oid.startsWith(USM_STATS)
                    ? "Failed to authenticate the SecurityParameters for user " + new String(head.userName) + " (report " + oid + ")"
                    : "Report from " + head.host + ": " + oid);
        }
        head.errstat = r.getErrorStatus();
        head.errindex = r.getErrorIndex();
        for (VariableBinding vb : r.getVariableBindings()) {
            head.varbinds.add(new SnmpVarBind(new SnmpOID(vb.getOid()), SnmpVar.of(vb.getVariable())));
        }
        return head;
    }

    private static PDU toSnmp4j(SnmpPDU pdu) {
        PDU q = pdu.version == 3 ? new ScopedPDU() : pdu.version == 0 ? new PDUv1() : new PDU();
        if (pdu.version == 3 && pdu.contextName != null) {
            ((ScopedPDU) q).setContextName(new OctetString(pdu.contextName));
        }
        q.setType(pdu.command & 0xff);
        q.setRequestID(new Integer32(pdu.reqid));
        for (SnmpVarBind vb : pdu.varbinds) {
            q.add(new VariableBinding(vb.getObjectID().toOID()));
        }
        return q;
    }

    private static UdpAddress address(String host, int port) throws SnmpException {
        try {
            return new UdpAddress(InetAddress.getByName(host), port);
        } catch (Exception e) {
            throw new SnmpException("Session Remote Host Unknown: " + host);
        }
    }

    private UdpAddress targetAddress(SnmpPDU pdu) throws SnmpException {
        if (pdu.host == null) {
            throw new SnmpException("Session Remote Host Unknown: null");
        }
        return address(pdu.host, pdu.port);
    }

    private AbstractTarget<UdpAddress> target(SnmpPDU pdu, int timeout, int retries) throws SnmpException {
        UdpAddress address = targetAddress(pdu);
        timeout = pdu.timeout > 0 ? pdu.timeout : timeout;
        retries = pdu.retries >= 0 ? pdu.retries : retries;
        AbstractTarget<UdpAddress> target;
        if (pdu.version == 3) {
            String name = pdu.userName == null ? "" : new String(pdu.userName);
            SnmpEngineEntry entry = engines.getEntry(pdu.host, pdu.port);
            byte[] engine = entry != null ? entry.getEngineID() : discoverEngineID(pdu.host, pdu.port, timeout, retries);
            if (engine == null) {
                throw new SnmpException("Request timed out to " + pdu.host + ":" + pdu.port + " (no engine ID)");
            }
            USMUserEntry user = pdu.user != null ? pdu.user : users.getEntry(name, engine);
            user = user != null ? user : users.getEntry(name, null);
            if (user == null) {
                throw new SnmpException("Unknown user " + name + " for " + pdu.host + ":" + pdu.port);
            }
            localize(user, engine);
            int level = user.getSecurityLevel();
            target = new UserTarget<>(address, new OctetString(name), engine,
                    level == 3 ? SecurityLevel.AUTH_PRIV : level == 1 ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
        } else {
            CommunityTarget<UdpAddress> c = new CommunityTarget<>(address, new OctetString(pdu.community == null ? "" : pdu.community));
            c.setVersion(pdu.version == 1 ? SnmpConstants.version2c : SnmpConstants.version1);
            target = c;
        }
        target.setTimeout(timeout);
        target.setRetries(retries);
        return target;
    }

    /** Puts the user, with keys localized to the engine, into the SNMP4J USM unless it is there already. */
    private void localize(USMUserEntry u, byte[] engine) throws SnmpException {
        String key = new OctetString(engine).toHexString() + "/" + u.userName;
        if (u.sameCredentials(localized.get(key))) {
            return;
        }
        int level = u.getSecurityLevel();
        OID auth = level == 0 ? null : AUTH[Math.max(0, Math.min(4, u.authProtocol - 20))];
        OID priv = level != 3 ? null : PRIV[Math.max(0, Math.min(4, 51 - u.privProtocol))];
        try {
            OctetString name = new OctetString(u.userName);
            usm.removeAllUsers(name, new OctetString(engine));
            usm.addUser(name, new OctetString(engine), new UsmUser(name, auth, auth == null ? null : new OctetString(u.authPassword),
                    priv, priv == null ? null : new OctetString(u.privPassword)));
            localized.put(key, u);
        } catch (RuntimeException e) {
            throw new SnmpException("Invalid SNMPv3 user " + u.userName + ": " + e);
        }
    }

    private static final OID[] AUTH = {null, AuthMD5.ID, AuthSHA.ID, AuthHMAC192SHA256.ID, AuthHMAC384SHA512.ID};
    private static final OID[] PRIV = {null, PrivDES.ID, PrivAES128.ID, PrivAES192.ID, PrivAES256.ID};
}
