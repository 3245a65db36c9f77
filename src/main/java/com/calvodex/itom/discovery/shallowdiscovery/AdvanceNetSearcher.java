package com.calvodex.itom.discovery.shallowdiscovery;

import com.adventnet.snmp.snmp2.SnmpClient;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.calvodex.itom.credentials.SNMPCredentialObject;
import com.calvodex.itom.discovery.Discovery;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Session client that receives every response and hands it to the AdvanceSRS registered in
 * multiRequest under the request id, stored as a decimal string.
 */
public class AdvanceNetSearcher implements SnmpClient {

    private Hashtable snmpNodes = new Hashtable();
    /**
     * Maps a host address to the credential last tried for it. Each new attempt overwrites the
     * entry, so a response is processed with whichever credential was stored most recently.
     */
    public Hashtable credentialObj = new Hashtable();
    private Vector icmpNodes = new Vector();

    public Hashtable multiRequest = new Hashtable();

    private Discovery disc = null;

    public AdvanceNetSearcher() {
    }

    public AdvanceNetSearcher(Discovery disc) {
        this.disc = disc;
    }

    boolean requestComplete = false;

    public void setRequestComplete(boolean request) {
        this.requestComplete = request;
    }

    /**
     * The host goes into both collections, so a host that answers SNMP is also listed as an ICMP
     * node. The Vector keeps duplicates if the same address is added again.
     */
    public void putResult(String ipaddr, SnmpPDU pdu) {
        this.snmpNodes.put(ipaddr, pdu);
        this.icmpNodes.addElement(ipaddr);

    }

    public Hashtable getResultCache() {
        return this.snmpNodes;
    }

    public void putIcmpNodes(String ipaddr) {
        this.icmpNodes.addElement(ipaddr);
    }

    public Vector getIcmpNodes() {
        return this.icmpNodes;
    }

    @Override
    public boolean callback(SnmpSession session, SnmpPDU pdu, int requestID) {
        String remoteHost = null;
        AdvanceSRS server = null;
        String idString = String.valueOf(requestID);
        try {
            
            // An id with no registered AdvanceSRS is the only case that returns false. Every
            // handled id returns true, even after an exception.
            server = (AdvanceSRS) multiRequest.get(idString);
            if (server == null) {
                return false;
            }
            remoteHost = server.getRemoteHost();
            // A response counts only if the variable at index 1 exists and does not print as
            // "NULL" in any case. Anything else, including a null pdu, goes to the next-credential
            // path.
            if (pdu != null && pdu.getVariable(1) != null && pdu.getVariable(1).toString() != null && !pdu.getVariable(1).toString().equalsIgnoreCase("NULL")) {
                if (pdu.getVersion() == 3) {
                    disc.processSnmp(remoteHost, pdu, (SNMPCredentialObject) this.credentialObj.get(remoteHost));
                }
                else {
                    disc.processSnmp(remoteHost, pdu, (SNMPCredentialObject) this.credentialObj.get(remoteHost));
                }
                
                if (multiRequest.size() > 0 && multiRequest.containsKey(idString)) {
                    multiRequest.remove(idString);
                }
            } else {
                // No usable response: try the next credential, otherwise mark the host as non-SNMP.
                if (!server.doSNMPDiscovery(false)) {
                    if (multiRequest.size() > 0) {
                        multiRequest.remove(idString);
                    }
                    disc.addNonSnmpTempList(remoteHost);
                }
            }
        } catch (Exception ee) {
            // Dropping the id on error stops any later response with the same id from being
            // routed.
            if (multiRequest.size() > 0 && multiRequest.containsKey(idString)) {
                multiRequest.remove(idString);
            }
            ee.printStackTrace();
        }
        
        return true;
    }

    /** This method is called by the session to authenticate a received request.
     * Every request is accepted.
     * @param pdu The received request
     * @param community The community name
     * @return always true
     */
    @Override
    public boolean authenticate(SnmpPDU pdu, String community) {
        return true;
    }

    /** This method is called when the session has debugging turned on and a message has to be debug printed.
     * Debug messages are ignored.
     * @param debug The message to be debug printed
     */
    @Override
    public void debugPrint(String debug) {

    }
}
