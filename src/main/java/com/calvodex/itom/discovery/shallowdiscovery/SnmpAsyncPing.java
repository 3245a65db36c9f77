/*
 * Sends asynchronous SNMP discovery requests through one SNMP session that all instances share.
 * The session is created when the first instance is constructed, with the callback thread enabled.
 * Each instance registers its own AdvanceNetSearcher, built from the Discovery it is given, as a
 * client of that session until cleanUpResources removes it. Each request method builds an
 * AdvanceSRS for one host, registers it in the searcher's multiRequest map under its request id,
 * then starts it with the supplied credentials.
 */
package com.calvodex.itom.discovery.shallowdiscovery;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.calvodex.itom.credentials.CredentialObject;
import com.calvodex.itom.discovery.Discovery;
import com.calvodex.itom.snmp.SNMPUtils;
import com.calvodex.itom.snmp.SnmpAPIUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class SnmpAsyncPing {

    private AdvanceNetSearcher ans = null;

    private int generateRequestID() {
        return SnmpAPIUtil.getInstance().getUtilityAPI().genReqID();
    }

    /**
     * Static, so every instance and its searcher share this one session.
     */
    private static SnmpSession session = null;

    public SnmpAsyncPing(Discovery disc) {
        try {
            if (session == null) {
                session = SnmpAPIUtil.getInstance().getSnmpSessionForUtility("UtilitySession");
                session.setCallbackthread(true);
            }
            ans = new AdvanceNetSearcher(disc);
            // Registered per instance; since the session outlives any instance, cleanUpResources
            // is needed to detach the searcher.
            session.addSnmpClient(ans);
        } catch (Exception ee) {
            throw new RuntimeException(ee);
        }
    }

    public AdvanceNetSearcher getAdvNetSearcher() {
        return ans;
    }


    public void cleanUpResources() {
        session.removeSnmpClient(ans);
    }

    public void getRequiredSystemDetails(String ipaddress, Map<String, CredentialObject> snmpCredentials, int timeout, int retries) throws Exception {

        String idString = null;
        // With an empty credential map, no request is built or registered.
        if (!snmpCredentials.isEmpty()) {
            AdvanceSRS srs = new AdvanceSRS(session);
            srs.setRemoteHost(ipaddress);
            srs.setRetries(retries);
            // The timeout arrives in seconds; for example, 5 becomes 5000 ms.
            srs.setTimeoutInMilliSec(timeout * 1000);

            SnmpOID[] snmpoidList = new SnmpOID[4];
            snmpoidList[0] = new SnmpOID("1.1.0");
            snmpoidList[1] = new SnmpOID("1.2.0");
            snmpoidList[2] = new SnmpOID("1.5.0");
            snmpoidList[3] = new SnmpOID("4.1.0");

            srs.setSnmpOIDList(snmpoidList);
            int requestID = SNMPUtils.getSnmpUtilityAPI().genReqID();
            idString = String.valueOf(requestID);

            srs.populateRequestID(requestID);
            // Registered under its request id before the request starts.
            ans.multiRequest.put(idString, srs);
            srs.setCredentialSNMPNames(snmpCredentials);
            srs.setANS(ans);
            // Failures propagate to the caller as they are, whereas getSystemDetails wraps them
            // and removes the registration.
            srs.doSNMPDiscovery_LEE(true);

        }
    }

    /**
     * Same flow as getRequiredSystemDetails, but with five OIDs, a request id taken through
     * generateRequestID and a different discovery call.
     */
    public void getSystemDetails(String ipaddress, Map<String, CredentialObject> snmpCredentials, int timeout, int retries) {

        String idString = null;
        try {
            if (!snmpCredentials.isEmpty()) {
                AdvanceSRS srs = new AdvanceSRS(session);
                srs.setRemoteHost(ipaddress);
                srs.setRetries(retries);
                srs.setTimeoutInMilliSec(timeout * 1000);

                SnmpOID[] snmpoidList = new SnmpOID[5];
                snmpoidList[0] = new SnmpOID("1.1.0");
                snmpoidList[1] = new SnmpOID("1.2.0");
                snmpoidList[2] = new SnmpOID("1.4.0");
                snmpoidList[3] = new SnmpOID("1.5.0");
                snmpoidList[4] = new SnmpOID("1.6.0");

                srs.setSnmpOIDList(snmpoidList);
                int requestID = generateRequestID();
                idString = String.valueOf(requestID);

                srs.populateRequestID(requestID);
                ans.multiRequest.put(idString, srs);
                srs.setCredentialSNMPNames(snmpCredentials);
                srs.setANS(ans);

                srs.doSNMPDiscovery(true);

            }
        } catch (Exception ee) {
            // Drops the registration for a failed request; idString is still null if the failure
            // happened before the id was made.
            ans.multiRequest.remove(idString);
            throw new RuntimeException(ee);
        }

    }

    public void getSystemDetails(String ipa, Vector ports, Vector comms, int timeout, int retries, String[] versions) {
    }

    public Hashtable getInterfaceDetails() {
        return null;
    }

}
