// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpNull;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Target settings and the synchronous request and SNMPv3 table logic shared by SnmpTarget and SnmpRequestServer.
 * Timeout in seconds; versions 0 v1, 1 v2c, 3 v3.
 */
public class SnmpServer {
    static final byte GET = (byte) 0xa0;
    static final byte GETNEXT = (byte) 0xa1;
    /** Error code of requests that got no usable response (timeout, unknown host or user, report). */
    static final int REQUEST_FAILED = 20;
    static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "SnmpServer-async");
        t.setDaemon(true);
        return t;
    });
    private static SnmpSession defaultSession;

    final SnmpSession session;
    private String host = "localhost";
    private int port = 161;
    private String community = "public";
    private int version;
    private int timeout = 5;
    private int retries;
    private String principal;
    private String contextName;
    private int securityLevel = -1;
    private int authProtocol = 20;
    private String authPassword;
    private int privProtocol = 51;
    private String privPassword;
    private boolean userDefined;
    SnmpOID[] oids = new SnmpOID[0];
    private String errorString;
    private int errorCode;
    private int errorIndex;
    /** Engine/user entries stored by create_v3_tables and not yet kept by manage_v3_tables. */
    private final List<USMUserEntry> stored = new ArrayList<>();
    /** Port of the engine entry each stored user added, -1 when the engine entry was there before. */
    private final List<Integer> storedEngine = new ArrayList<>();

    SnmpServer(SnmpSession session, MibOperations mibs) {
        this.session = session != null ? session : defaultSession();
    }

    static synchronized SnmpSession defaultSession() {
        if (defaultSession == null) {
            SnmpAPI api = new SnmpAPI();
            api.start();
            defaultSession = new SnmpSession(api);
        }
        return defaultSession;
    }

    public void setTargetHost(String host) { this.host = host; }
    public String getTargetHost() { return host; }
    public void setTargetPort(int port) { this.port = port; }
    public int getTargetPort() { return port; }
    public void setCommunity(String community) { this.community = community; }
    public void setSnmpVersion(int version) { this.version = version; }
    public int getSnmpVersion() { return version; }
    /** Timeout in seconds. */
    public void setTimeout(int seconds) { this.timeout = seconds; }
    public void setRetries(int retries) { this.retries = retries; }
    public void setPrincipal(String principal) { this.principal = principal; }
    public void setContextName(String contextName) { this.contextName = contextName; }
    public void setSecurityLevel(byte level) { this.securityLevel = level; }
    public void setAuthProtocol(int protocol) { this.authProtocol = protocol; userDefined = true; }
    public void setAuthPassword(String password) { this.authPassword = password; userDefined = true; }
    public void setPrivProtocol(int protocol) { this.privProtocol = protocol; userDefined = true; }
    public void setPrivPassword(String password) { this.privPassword = password; userDefined = true; }
    /** Partial results are always kept: a missing object only leaves a NULL in its place. */
    public void setAttemptPartial(boolean partial) { }
    /** There is no database: the v3 tables live in the SnmpAPI. */
    public void setV3DatabaseFlag(boolean flag) { }
    /** create_v3_tables always validates the user with the agent. */
    public void validateUser(boolean validate) { }

    public void setObjectID(String oid) { oids = new SnmpOID[] {new SnmpOID(oid)}; }
    public void setObjectIDList(String[] list) {
        oids = new SnmpOID[list.length];
        for (int i = 0; i < list.length; i++) {
            oids[i] = new SnmpOID(list[i]);
        }
    }
    public void setSnmpOID(SnmpOID oid) { oids = new SnmpOID[] {oid}; }
    public void setSnmpOIDList(SnmpOID[] list) { oids = list.clone(); }

    public String getErrorString() { return errorString; }
    /** 0 when the last request succeeded, the error-status of the agent, or 20 when no usable response came. */
    public int getErrorCode() { return errorCode; }
    /** 1-based index of the first varbind that failed, 0 when none did. */
    public int getErrorIndex() { return errorIndex; }

    public SnmpEngineTable getSnmpEngineTable() { return session.getSnmpAPI().getSnmpEngine(); }
    public USMUserTable getUSMTable() { return session.getSnmpAPI().getUSMTable(); }

    private USMUserEntry userEntry() {
        return new USMUserEntry(principal, null, host, securityLevel, authProtocol, authPassword, privProtocol, privPassword);
    }

    /**
     * Discovers the agent's engine ID and stores engine and user in the API's tables: 1 when the user was
     * validated with the agent, -3 when they were already stored, -1 when discovery failed, -2 when validation failed.
     */
    public int create_v3_tables() {
        SnmpAPI api = session.getSnmpAPI();
        SnmpEngineEntry entry = getSnmpEngineTable().getEntry(host, port);
        USMUserEntry user = entry == null || principal == null ? null : getUSMTable().getEntry(principal, entry.getEngineID());
        if (user != null && (!userDefined || user.sameCredentials(userEntry()))) {
            return -3;
        }
        if (principal == null) {
            fail(REQUEST_FAILED, "No SNMPv3 principal set");
            return -2;
        }
        byte[] engine = entry != null ? entry.getEngineID() : api.discoverEngineID(host, port, timeout * 1000, retries);
        if (engine == null) {
            fail(REQUEST_FAILED, "Engine ID discovery failed for " + host + ":" + port);
            return -1;
        }
        if (entry == null) {
            getSnmpEngineTable().addEntry(host, port, engine);
        }
        user = userEntry().forEngine(engine, host);
        getUSMTable().addEntry(user);
        if (exec(GET, new SnmpOID[] {new SnmpOID(".1.3.6.1.2.1.1.3.0")}) == null) {
            getUSMTable().removeEntry(principal.getBytes(), engine, host);
            if (entry == null) {
                getSnmpEngineTable().removeEntry(host, port);
            }
            return -2;
        }
        synchronized (stored) {
            stored.add(user);
            storedEngine.add(entry == null ? port : -1);
        }
        return 1;
    }

    /** Keeps what create_v3_tables stored beyond releaseResources(). */
    public void manage_v3_tables() {
        synchronized (stored) {
            stored.clear();
            storedEngine.clear();
        }
    }

    /** Drops the engine and user entries this object stored, unless manage_v3_tables() kept them. */
    public void releaseResources() {
        synchronized (stored) {
            for (int i = 0; i < stored.size(); i++) {
                USMUserEntry u = stored.get(i);
                getUSMTable().removeEntry(u.userName.getBytes(), u.engineID, u.host);
                if (storedEngine.get(i) >= 0) {
                    getSnmpEngineTable().removeEntry(u.host, storedEngine.get(i));
                }
            }
            stored.clear();
            storedEngine.clear();
        }
    }

    /** A request PDU with this object's settings; a v3 principal without own credentials uses the stored user. */
    SnmpPDU newPdu(byte command, SnmpOID[] list) {
        SnmpPDU pdu = new SnmpPDU();
        pdu.setCommand(command);
        pdu.setRemoteHost(host);
        pdu.setRemotePort(port);
        pdu.setCommunity(community);
        pdu.setVersion(version);
        pdu.setTimeout(timeout * 1000);
        pdu.setRetries(retries);
        pdu.setReqid(session.getSnmpAPI().genReqID());
        if (version == 3) {
            pdu.setUserName(principal == null ? new byte[0] : principal.getBytes());
            pdu.setContextName(contextName == null ? new byte[0] : contextName.getBytes());
            if (userDefined && principal != null) {
                pdu.setUser(userEntry());
            }
        }
        for (SnmpOID oid : list) {
            pdu.addNull(oid);
        }
        return pdu;
    }

    /** Sends synchronously; null (with the error set) when no usable response came. */
    SnmpPDU exec(byte command, SnmpOID[] list) {
        clearErrors();
        try {
            return session.syncSend(newPdu(command, list));
        } catch (SnmpException e) {
            fail(REQUEST_FAILED, e.getMessage());
            return null;
        }
    }

    /**
     * One varbind per OID (null on failure); a missing object (v1 noSuchName, v2c exceptions) leaves an
     * SnmpNull in its place and sets the error string and index.
     */
    SnmpVarBind[] binds(byte command, SnmpOID[] list) {
        SnmpVarBind[] out = new SnmpVarBind[list.length];
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            left.add(i);
        }
        while (!left.isEmpty()) {
            SnmpOID[] ask = new SnmpOID[left.size()];
            for (int i = 0; i < ask.length; i++) {
                ask[i] = list[left.get(i)];
            }
            SnmpPDU r = exec(command, ask);
            if (r == null) {
                return null;
            }
            int ei = r.getErrindex();
            boolean inRange = ei >= 1 && ei <= left.size();
            if (r.getErrstat() == 2 && version == 0 && inRange) {
                int k = left.remove(ei - 1);
                out[k] = new SnmpVarBind(list[k], new SnmpNull("noSuchName"));
                continue;
            }
            if (r.getErrstat() != 0 || r.getVariableBindings().size() != left.size()) {
                fail(r.getErrstat() != 0 ? r.getErrstat() : REQUEST_FAILED, r.getErrstat() != 0
                        ? ErrorMessages.getErrorString(r.getErrstat()) : "Wrong number of variable bindings in response");
                errorIndex = inRange ? left.get(ei - 1) + 1 : 0;
                return null;
            }
            for (int j = 0; j < left.size(); j++) {
                out[left.get(j)] = r.getVariableBindings().get(j);
            }
            break;
        }
        for (int i = 0; i < out.length; i++) {
            if (out[i].getVariable() instanceof SnmpNull && ((SnmpNull) out[i].getVariable()).getException() != null) {
                fail(2, ((SnmpNull) out[i].getVariable()).getException() + " for " + out[i].getObjectID());
                errorIndex = i + 1;
                break;
            }
        }
        return out;
    }

    void clearErrors() {
        errorString = null;
        errorCode = 0;
        errorIndex = 0;
    }

    void fail(int code, String message) {
        errorCode = code;
        errorString = message;
    }
}
