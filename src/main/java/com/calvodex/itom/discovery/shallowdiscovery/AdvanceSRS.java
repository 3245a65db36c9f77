/*
 * Drives SNMP discovery of one host by working through configured credentials until one answers:
 * every SNMPv3 credential is tried first through an asynchronous engine handshake, then each
 * v1/v2c credential is sent as v2c and retried as v1 on one reusable request PDU. The searcher's
 * callback calls doSNMPDiscovery(false) after an empty response, and the inner handshake listener
 * calls doSNMPDiscovery(true) after a failed handshake, so attempts advance one step per result
 * rather than in a loop. Before each attempt the chosen credential is stored in the searcher's
 * credentialObj under the host, which is how the callback finds the credential that produced a
 * response. setRemoteHost, setCredentialSNMPNames and setANS must run before discovery starts,
 * since the attempt methods read the host, both iterators and the searcher without null checks.
 */
package com.calvodex.itom.discovery.shallowdiscovery;

import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.beans.V3HandShakeResultEvent;
import com.adventnet.snmp.beans.V3HandShakeResultListener;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.calvodex.itom.credentials.CredentialObject;
import com.calvodex.itom.credentials.SNMPCredentialObject;
import com.calvodex.itom.credentials.SNMPV3CredentialObject;
import com.calvodex.itom.fw.PropertiesHandler;
import com.calvodex.itom.snmp.SNMPUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdvanceSRS {
    /**
     * Single request PDU reused by every v1/v2c attempt and by the final v3 request; each attempt
     * overwrites community, port and version in place, so the host, OID list and request ID set
     * once stay on it across attempts.
     */
    private SnmpPDU pdu = null;
    /**
     * Stored by the setMultiple* setters, each of which also sets isMultiple.
     */
    private Vector multiComm = null;
    private Vector multiPorts = null;
    private String[] multiVers = null;
    private boolean isMultiple = false;
    public SnmpSession session = null;
    /**
     * 0 means the next v1/v2c attempt takes a new credential and sends v2c; 1 means the current
     * credential still owes its v1 retry.
     */
    int versionPointer = 0;
    /**
     * Host address, used as the key into the searcher's credentialObj and as the v3 handshake
     * target.
     */
    String host = null;
    /**
     * Single-pass iterators built by setCredentialSNMPNames; a consumed entry is never tried
     * again, and both stay null until that setter runs.
     */
    private Iterator<Map.Entry<String, CredentialObject>> snmpCredentialIterator = null;
    private Iterator<Map.Entry<String, CredentialObject>> v3CredentialIterator = null;

    private AdvanceNetSearcher ans = null;

    /**
     * Request server on the same session, used here only for the SNMPv3 engine handshake.
     */
    SnmpRequestServer reqServer = null;

    /**
     * Replaced by a fresh listener for each v3 credential tried.
     */
    private DiscoverySnmpV3ResultListener v3ResultListener = null;

    /**
     * Builds the reusable PDU with a fixed command byte and wraps the given session for v3
     * handshakes; host, OIDs, request ID and credentials are filled in later through setters.
     */
    public AdvanceSRS(SnmpSession session) {
        this.pdu = new SnmpPDU();
        this.pdu.setCommand((byte) 0xa0);
        this.session = session;
        initialize();
    }

    private void initialize() {
        this.reqServer = new SnmpRequestServer(this.session, new MibOperations());
        this.reqServer.setV3DatabaseFlag(false);
    }

    public void setMultipleCommunities(Vector communities) {
        this.multiComm = communities;
        this.isMultiple = true;
    }

    public void setCredentialSNMPNames(Map<String, CredentialObject> credentialNames) {
        // Splits the credentials into two lazy iterators over the same map: entries whose version
        // is "v3" in any case go to the v3 iterator, and all others, including a null version, to
        // the v1/v2c one. Calling this again restarts both sequences from the start of the map.
        this.snmpCredentialIterator = credentialNames.entrySet().stream().filter(e -> (!"v3".equalsIgnoreCase(e.getValue().getVersion()))).iterator();
        this.v3CredentialIterator = credentialNames.entrySet().stream().filter(e -> ("v3".equalsIgnoreCase(e.getValue().getVersion()))).iterator();
    }

    public void setMultipleVersions(String[] versions) {
        this.multiVers = versions;
        this.isMultiple = true;
    }

    public void setMultiplePorts(Vector ports) {
        this.multiPorts = ports;
        this.isMultiple = true;
    }

    public boolean isMultiple() {
        return this.isMultiple;
    }

    public void setCommunity(String community) {
        pdu.setCommunity(community);
    }

    public void setSnmpVersion(int version) {
        pdu.setVersion(version);
    }

    public void setRemotePort(int port) {
        pdu.setRemotePort(port);
    }

    /**
     * Prepares the shared PDU for the next v1/v2c attempt and reports whether there is one. Trace
     * with credentials A and B: pointer 0 takes A as v2c (version 1) and moves to 1; the next call
     * keeps A as v1 (version 0) and wraps to 0; then B as v2c; once the iterator is empty with
     * pointer 1, B still gets its v1 retry; with pointer 0 and nothing left it returns false. Any
     * exception, such as a non-SNMP credential in the iterator, also yields false.
     */
    public boolean setCorrectParameters() {
        String version = null;
        // Debug output is turned on only when SNMPLOG is exactly "true"; otherwise the PDU's
        // earlier debug setting is left unchanged.
        String debug = PropertiesHandler.getInstance().getProperty("SNMPLOG", "false");
        if (debug.equals("true")) {
            this.pdu.setDebug(true);
        }
        if (versionPointer == 0) {
            version = "v2";
        } else if (versionPointer > 0) {
            version = "v1";
        }
        try {
            if (snmpCredentialIterator.hasNext()) {
                // Only the v2c step consumes a credential; the v1 step reuses the community and
                // port already on the PDU.
                if (versionPointer == 0) {
                    Map.Entry<String, CredentialObject> entry = snmpCredentialIterator.next();
                    SNMPCredentialObject snmpCredRow = (SNMPCredentialObject) entry.getValue();
                    // Recorded before sending so the searcher's callback can hand this credential
                    // to processSnmp with the host's response.
                    this.ans.credentialObj.put(host, snmpCredRow);
                    
                    pdu.setCommunity(snmpCredRow.getCommunity());
                    pdu.setRemotePort(snmpCredRow.getPort());
                }
                if (version.equalsIgnoreCase("v1")) {
                    pdu.setVersion(0);
                } else if (version.equalsIgnoreCase("v2")) {
                    pdu.setVersion(1);
                }
                // Toggles 0 to 1 and 1 back to 0, so each credential gets one v2c and one v1
                // attempt.
                versionPointer++;
                if (versionPointer > 1) {
                    versionPointer = 0;
                }
            } else if (versionPointer > 0) {
                pdu.setVersion(0);
                versionPointer = 0;
            } else {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Adds a null-valued binding for each OID in array order; an empty array adds nothing.
     */
    public void setSnmpOIDList(SnmpOID[] array) {
        for (int i = 0; i < array.length; i++) {
            pdu.addNull(array[i]);
        }
    }

    public void setRemoteHost(String host) {
        this.host = host;
        pdu.setRemoteHost(host);
    }

    /**
     * Returns the remote host set through setRemoteHost.
     *
     * @return IP address
     *
     */
    public String getRemoteHost() {
        return this.host;
    }

    /**
     * Sends the shared PDU as currently configured; library errors propagate as SnmpException.
     */
    public void sendPDU() throws SnmpException {
        this.session.send(pdu);
    }

    /**
     * Before each send the message ID is set to this request ID, and the searcher's callback looks
     * the request up in multiRequest by this ID as a string.
     */
    public void populateRequestID(int id) {
        pdu.setReqid(id);
    }

    public void setRetries(int retries) {
        pdu.setRetries(retries);
    }
    /**
     * Handshake timeout in whole seconds, 5 until setTimeoutInMilliSec runs.
     */
    private int timeOutInSeconds = 5;

    public void setTimeoutInMilliSec(int time) {
        pdu.setTimeout(time);
        // Integer division truncates: 2500 ms gives 2 seconds and anything under 1000 ms gives 0,
        // while the PDU keeps the exact millisecond value.
        timeOutInSeconds = time / 1000;
    }

    /**
     * Required before discovery, since both attempt methods and setCorrectParameters write into
     * this searcher's credentialObj.
     */
    public void setANS(AdvanceNetSearcher ans) {
        this.ans = ans;
    }

    @Override
    public String toString() {
        return " CURRENT port " + pdu.getRemotePort() + " host " + host + " community ==" + pdu.getCommunity() + " version ==" + pdu.getVersion() + " " + super.toString();
    }

    /**
     * Starts the next credential attempt and returns true if a request was sent or a v3 handshake
     * begun, false once every credential is spent or an error is caught. The handshake listener
     * passes callerFlag true, which first reports a null result through the searcher's callback;
     * the searcher's callback itself passes false, so no callback is made on that path.
     */
    public boolean doSNMPDiscovery(boolean callerFlag) {
        if (!v3CredentialIterator.hasNext()) {
            try {
                if (!snmpCredentialIterator.hasNext()) {
                    // When the request is registered in multiRequest, the callback re-enters this
                    // method with false; that inner call sends any pending v1 retry and resets
                    // versionPointer, or returns false so the host is marked non-SNMP, and either
                    // way this outer call then sees pointer 0 and returns false.
                    if (callerFlag) {
                        pdu.getMsg().setMsgID(pdu.getReqid());
                        ans.callback(session, null, pdu.getReqid());
                    }

                    // Credentials are exhausted, but the last one may still owe its v1 retry;
                    // setCorrectParameters handles that case by switching the PDU to version 0.
                    if (versionPointer > 0) {
                        setCorrectParameters();
                        sendPDU();
                        versionPointer = 0;
                    } else {
                        return false;
                    }
                } else {
                    pdu.getMsg().setMsgID(pdu.getReqid());
                    setCorrectParameters();
                    sendPDU();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

        } else {
            String temp = null;
            try {
                String v3Debug = PropertiesHandler.getInstance().getProperty("SNMPV3LOG", "false");
                reqServer.setSnmpVersion(3);
                reqServer.setTargetHost(host);
                // Each v3 credential is consumed once, and all of them are tried before any v1/v2c
                // credential.
                Map.Entry<String, CredentialObject> entry = v3CredentialIterator.next();
                SNMPV3CredentialObject snmpv3CredentialObject = (SNMPV3CredentialObject) entry.getValue();
                v3ResultListener = new DiscoverySnmpV3ResultListener();
                v3ResultListener.setV3Params(snmpv3CredentialObject);
                if (v3Debug.equals("true")) {
                    reqServer.setDebug(true);
                }

                // Overwrites any earlier credential stored for this host, so the searcher sees the
                // one currently being tried.
                this.ans.credentialObj.put(host, snmpv3CredentialObject);

                // Uses the whole-second value derived in setTimeoutInMilliSec, not the PDU's
                // millisecond timeout.
                reqServer.setTimeout(timeOutInSeconds);

                if ((temp = snmpv3CredentialObject.getUserName()) != null) {
                    reqServer.setPrincipal(temp);
                }

                if ((temp = snmpv3CredentialObject.getContextName()) != null) {
                    reqServer.setContextName(temp);
                }

                reqServer.setTargetPort(snmpv3CredentialObject.getPort());

                int securityLevel = snmpv3CredentialObject.getSecurityLevel();
                reqServer.setSecurityLevel((byte) securityLevel);

                // 1 = auth without privacy, 3 = auth with privacy
                if (securityLevel == 1) {
                    // Auth protocol names map to the library's numeric codes; a name outside these
                    // four leaves the reused server's previous auth protocol in place.
                    if ((temp = snmpv3CredentialObject.getAuthProtocol()) != null) {
                        if (temp.equals("MD5")) {
                            reqServer.setAuthProtocol(21);
                        } else if (temp.equals("SHA")) {
                            reqServer.setAuthProtocol(22);
                        } else if (temp.equals("SHA-256")) {
                            reqServer.setAuthProtocol(23);
                        } else if (temp.equals("SHA-512")) {
                            reqServer.setAuthProtocol(24);
                        }
                    }

                    if ((temp = snmpv3CredentialObject.getAuthPwd()) != null) {
                        reqServer.setAuthPassword(temp);
                    }

                    // Resets privacy on the reused request server, which may still hold an earlier
                    // credential's privacy protocol and password.
                    reqServer.setPrivProtocol(51);
                    reqServer.setPrivPassword(null);

                } else if (securityLevel == 3) {

                    if ((temp = snmpv3CredentialObject.getAuthProtocol()) != null) {
                        if (temp.equals("MD5")) {
                            reqServer.setAuthProtocol(21);
                        } else if (temp.equals("SHA")) {
                            reqServer.setAuthProtocol(22);
                        } else if (temp.equals("SHA-256")) {
                            reqServer.setAuthProtocol(23);
                        } else if (temp.equals("SHA-512")) {
                            reqServer.setAuthProtocol(24);
                        }
                    }

                    if ((temp = snmpv3CredentialObject.getAuthPwd()) != null) {
                        reqServer.setAuthPassword(temp);
                    }

                    // Privacy names map the same way; an unknown name keeps whatever privacy
                    // protocol the server held before.
                    if ((temp = snmpv3CredentialObject.getPrivProtocol()) != null) {
                        if (temp.equals("DES")) {
                            reqServer.setPrivProtocol(50);
                        } else if (temp.equals("AES-128")) {
                            reqServer.setPrivProtocol(49);
                        } else if (temp.equals("AES-192")) {
                            reqServer.setPrivProtocol(48);
                        } else if (temp.equals("AES-256")) {
                            reqServer.setPrivProtocol(47);
                        }
                    }

                    if ((temp = snmpv3CredentialObject.getPrivPwd()) != null) {
                        reqServer.setPrivPassword(temp);
                    }

                } else {
                    // Any other level, including 0, clears both auth and privacy settings on the
                    // reused server.
                    reqServer.setPrivProtocol(51);
                    reqServer.setPrivPassword(null);
                    reqServer.setAuthProtocol(20);
                    reqServer.setAuthPassword(null);
                }
                // Only when RETRY_ENGINEID_REQUEST is true are the credential's timeout (seconds,
                // scaled to milliseconds) and retry count applied to the shared session; this
                // change is not reverted afterwards.
                if(PropertiesHandler.getInstance().getProperty("RETRY_ENGINEID_REQUEST", "false").equalsIgnoreCase("true"))
                {   
                    int snmpSessionTimeout=snmpv3CredentialObject.getTimeout();
                    int snmpSessionRetries=snmpv3CredentialObject.getRetries();
                    session.setTimeout(snmpSessionTimeout*1000);
                    session.setRetries(snmpSessionRetries);
                }
                reqServer.validateUser(true);
                // Drops any cached engine entry and matching USM user for this host and port, so
                // the handshake below does not reuse them.
                removeOldUsmEngineEntries(host, snmpv3CredentialObject.getUserName(), snmpv3CredentialObject.getPort());

                // The handshake result is delivered asynchronously to the listener.
                reqServer.addV3HandShakeResultListener(v3ResultListener);
                reqServer.async_create_v3_tables();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;

    }

    /**
     * Looks up the engine entry for host and port; if found, removes the user's USM entry keyed by
     * the user name's bytes, the engine ID and the host, logging when that succeeds, then removes
     * the engine entry itself. Nothing happens when there is no engine table or no entry.
     */
    private void removeOldUsmEngineEntries(String host, String userName, int port) {
        SnmpEngineTable engineTable = this.reqServer.getSnmpEngineTable();
        if (engineTable != null) {
            SnmpEngineEntry engineEntry = this.reqServer.getSnmpEngineTable().getEntry(host, port);
            if (engineEntry != null)
            {
                USMUserTable usmTable = this.reqServer.getUSMTable();
                if (usmTable != null) {
                    if (usmTable.removeEntry(userName.getBytes(), engineEntry.getEngineID(), host)) {
                        Logger.getLogger("discoveryerr").log(Level.SEVERE, "AdvanceSRS-SNMPv3-Discovery: Removed usm entry for user :  ::: " + userName);
                    }}
                this.reqServer.getSnmpEngineTable().removeEntry(host, port);
            }
        }
    }
    
    
    /**
     * Same credential walk as doSNMPDiscovery, except that exceptions in the v1/v2c branch
     * propagate instead of returning false, the level-1 branch leaves privacy settings untouched,
     * any other level applies both auth and privacy, and the RETRY_ENGINEID_REQUEST session tuning
     * is absent. Its handshake listener still falls back to doSNMPDiscovery on failure.
     */
    public boolean doSNMPDiscovery_LEE(boolean callerFlag) throws Exception {
        if (!v3CredentialIterator.hasNext()) {
            if (!snmpCredentialIterator.hasNext()) {
                if (callerFlag) {
                    pdu.getMsg().setMsgID(pdu.getReqid());
                    ans.callback(session, null, pdu.getReqid());
                }

                if (versionPointer > 0) {
                    setCorrectParameters();
                    sendPDU();
                    versionPointer = 0;
                } else {
                    return false;
                }
            } else {
                pdu.getMsg().setMsgID(pdu.getReqid());
                setCorrectParameters();
                sendPDU();
            }

        } else {
            String temp = null;
            try {
                String v3Debug = PropertiesHandler.getInstance().getProperty("SNMPV3LOG", "false");
                reqServer.setSnmpVersion(3);
                reqServer.setTargetHost(host);
                Map.Entry<String, CredentialObject> entry = v3CredentialIterator.next();
                SNMPV3CredentialObject snmpv3CredentialObject = (SNMPV3CredentialObject) entry.getValue();
                v3ResultListener = new DiscoverySnmpV3ResultListener();
                v3ResultListener.setV3Params(snmpv3CredentialObject);
                if (v3Debug.equals("true")) {
                    reqServer.setDebug(true);
                }

                this.ans.credentialObj.put(host, snmpv3CredentialObject);

                reqServer.setTimeout(timeOutInSeconds);

                if ((temp = snmpv3CredentialObject.getUserName()) != null) {
                    reqServer.setPrincipal(temp);
                }

                if ((temp = snmpv3CredentialObject.getContextName()) != null) {
                    reqServer.setContextName(temp);
                }

                reqServer.setTargetPort(snmpv3CredentialObject.getPort());

                int securityLevel = snmpv3CredentialObject.getSecurityLevel();
                reqServer.setSecurityLevel((byte) securityLevel);

                if (securityLevel == 1) {
                    if ((temp = snmpv3CredentialObject.getAuthProtocol()) != null) {
                        if (temp.equals("MD5")) {
                            reqServer.setAuthProtocol(21);
                        } else if (temp.equals("SHA")) {
                            reqServer.setAuthProtocol(22);
                        } else if (temp.equals("SHA-256")) {
                            reqServer.setAuthProtocol(23);
                        } else if (temp.equals("SHA-512")) {
                            reqServer.setAuthProtocol(24);
                        }
                    }

                    if ((temp = snmpv3CredentialObject.getAuthPwd()) != null) {
                        reqServer.setAuthPassword(temp);
                    }

                } else {

                    if ((temp = snmpv3CredentialObject.getAuthProtocol()) != null) {
                        if (temp.equals("MD5")) {
                            reqServer.setAuthProtocol(21);
                        } else if (temp.equals("SHA")) {
                            reqServer.setAuthProtocol(22);
                        } else if (temp.equals("SHA-256")) {
                            reqServer.setAuthProtocol(23);
                        } else if (temp.equals("SHA-512")) {
                            reqServer.setAuthProtocol(24);
                        }
                    }

                    if ((temp = snmpv3CredentialObject.getAuthPwd()) != null) {
                        reqServer.setAuthPassword(temp);
                    }

                    if ((temp = snmpv3CredentialObject.getPrivProtocol()) != null) {
                        if (temp.equals("DES")) {
                            reqServer.setPrivProtocol(50);
                        } else if (temp.equals("AES-128")) {
                            reqServer.setPrivProtocol(49);
                        } else if (temp.equals("AES-192")) {
                            reqServer.setPrivProtocol(48);
                        } else if (temp.equals("AES-256")) {
                            reqServer.setPrivProtocol(47);
                        }
                    }

                    if ((temp = snmpv3CredentialObject.getPrivPwd()) != null) {
                        reqServer.setPrivPassword(temp);
                    }

                }

                reqServer.validateUser(true);
                removeOldUsmEngineEntries(host, snmpv3CredentialObject.getUserName(), snmpv3CredentialObject.getPort());

                reqServer.addV3HandShakeResultListener(v3ResultListener);
                reqServer.async_create_v3_tables();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Receives the asynchronous v3 handshake result for one credential, which setV3Params must
     * supply before the listener is registered.
     */
    class DiscoverySnmpV3ResultListener implements V3HandShakeResultListener {

        public SNMPV3CredentialObject snmpCredRow = null;

        @Override
        public void receiveHandShakeResult(V3HandShakeResultEvent evt) {
            // On success the context name is first checked with a separate synchronous request;
            // only then is the shared PDU switched to v3 and sent.
            if (evt.isSuccess() && isContextNameValid()) {
                pdu.setVersion(3);

                pdu.setUserName(snmpCredRow.getUserName().getBytes());

                if (snmpCredRow.getContextName() != null) {
                    pdu.setContextName(snmpCredRow.getContextName().getBytes());
                }

                pdu.setRemotePort(snmpCredRow.getPort());

                pdu.setSecurityModel(3);

                try {
                    pdu.getMsg().setMsgID(pdu.getReqid());
                    session.send(pdu);
                } catch (Exception eee) {
                    eee.printStackTrace();
                }
            } else {
                // Handshake failed or context is invalid: move on to the next credential.
                reqServer.removeV3HandShakeListener(v3ResultListener);
                try {
                    // Passing true means an exhausted credential list is reported through the
                    // searcher's callback, which can mark the host as non-SNMP.
                    doSNMPDiscovery(true);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }

        /**
         * A null context name is accepted without probing. Otherwise a separate SnmpTarget is
         * built from the same credential, one GET of a fixed OID is made, and its resources are
         * released before the error code is judged: -1 and 0 count as valid, any other code as an
         * invalid context.
         */
        private boolean isContextNameValid() {
            if (snmpCredRow.getContextName() == null) {
                return true;
            }
            SnmpTarget snmpTarget = SNMPUtils.getSNMPTargetInstance();
            snmpTarget.setSnmpVersion(3);
            snmpTarget.setTargetHost(host);
            // Uses the credential's own timeout, not the whole-second value given to the request
            // server.
            snmpTarget.setTimeout(snmpCredRow.getTimeout());
            String temp = null;

            if ((temp = snmpCredRow.getUserName()) != null) {
                snmpTarget.setPrincipal(temp);
            }

            if ((temp = snmpCredRow.getContextName()) != null) {
                snmpTarget.setContextName(temp);
            }

            snmpTarget.setTargetPort(snmpCredRow.getPort());

            int securityLevel = snmpCredRow.getSecurityLevel();
            snmpTarget.setSecurityLevel((byte) securityLevel);

            if (securityLevel == 1) {
                if ((temp = snmpCredRow.getAuthProtocol()) != null) {
                    if (temp.equals("MD5")) {
                        snmpTarget.setAuthProtocol(21);
                    } else if (temp.equals("SHA")) {
                        snmpTarget.setAuthProtocol(22);
                    } else if (temp.equals("SHA-256")) {
                        snmpTarget.setAuthProtocol(23);
                    } else if (temp.equals("SHA-512")) {
                        snmpTarget.setAuthProtocol(24);
                    }
                }

                if ((temp = snmpCredRow.getAuthPwd()) != null) {
                    snmpTarget.setAuthPassword(temp);
                }

            } else {

                if ((temp = snmpCredRow.getAuthProtocol()) != null) {
                    if (temp.equals("MD5")) {
                        snmpTarget.setAuthProtocol(21);
                    } else if (temp.equals("SHA")) {
                        snmpTarget.setAuthProtocol(22);
                    } else if (temp.equals("SHA-256")) {
                        snmpTarget.setAuthProtocol(23);
                    } else if (temp.equals("SHA-512")) {
                        snmpTarget.setAuthProtocol(24);
                    }
                }

                if ((temp = snmpCredRow.getAuthPwd()) != null) {
                    snmpTarget.setAuthPassword(temp);
                }

                if ((temp = snmpCredRow.getPrivProtocol()) != null) {
                    if (temp.equals("DES")) {
                        snmpTarget.setPrivProtocol(50);
                    } else if (temp.equals("AES-128")) {
                        snmpTarget.setPrivProtocol(49);
                    } else if (temp.equals("AES-192")) {
                        snmpTarget.setPrivProtocol(48);
                    } else if (temp.equals("AES-256")) {
                        snmpTarget.setPrivProtocol(47);
                    }
                }

                if ((temp = snmpCredRow.getPrivPwd()) != null) {
                    snmpTarget.setPrivPassword(temp);
                }

            }

            snmpTarget.validateUser(true);
            snmpTarget.setSnmpOID(new SnmpOID(".1.3.6.1.2.1.1.2.0"));
            snmpTarget.snmpGetVariableBinding();

            int errorCode = snmpTarget.getErrorCode();

            snmpTarget.releaseResources();

            if (errorCode != -1 && errorCode != 0) {
                return false;
            }
            return true;
        }

        /**
         * Must be called before registration, since both other methods dereference snmpCredRow
         * without a null check.
         */
        public void setV3Params(SNMPV3CredentialObject snmpCredRow) {
            this.snmpCredRow = snmpCredRow;
        }
    }
}
