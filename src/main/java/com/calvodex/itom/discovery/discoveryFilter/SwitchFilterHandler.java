/*
 * Probes a switch over SNMP for its port count and two further values, stored as rootPort and
 * rootCost, and returns them as properties. applyFilter builds a target with getSnmpTarget, issues
 * a single get and then a two-OID list get, and releases the target in finally on every path.
 * Exceptions are logged to the rcout logger rather than thrown, so the caller gets a Properties
 * object that may be empty or partial.
 */
package com.calvodex.itom.discovery.discoveryFilter;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.calvodex.itom.fw.PropertiesHandler;
import com.calvodex.itom.snmp.SnmpAPIUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwitchFilterHandler implements DiscoveryFilterHandler {

    @Override
    public Properties applyFilter(Properties moprop) {
        Properties p = new Properties();
        String switchName = moprop.getProperty("name");
        SnmpTarget target = null;
        try {
            target = getSnmpTarget(moprop);
            SnmpVar snmpVar = target.snmpGet(new SnmpOID(".1.3.6.1.2.1.2.1.0"));
            // Without a port count nothing else is queried and the empty result is returned; the
            // finally block still releases the target.
            if (snmpVar == null) {
                Object[] args = {switchName, target.getErrorString()};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error setting numPorts for {0} in SwitchDiscoveryUtil-queryAndSetPropertiesForSwitch. Snmp value got is null : {1}", args);
                return p;
            }
            p.put("numPorts", snmpVar + "");
            // The order matters: the first answer is stored as rootPort and the second as
            // rootCost.
            String[] switchDetailsOidList = {".1.3.6.1.2.1.17.2.7.0", ".1.3.6.1.2.1.17.2.6.0"};
            target.setObjectIDList(switchDetailsOidList);
            String[] switchDetails = target.snmpGetList();
            // When the list get returns null, only numPorts is reported.
            if (switchDetails != null) {
                String val = switchDetails[0];
                // A null value, or the text NULL in any case, is replaced by "-1", so both keys
                // are present whenever the list get returns an array.
                if (val == null || val.equalsIgnoreCase("NULL")) {
                    Object[] args = {switchName, target.getErrorString()};
                    Logger.getLogger("rcout").log(Level.SEVERE, "Error setting rootPort for {0} in SwitchDiscoveryUtil-queryAndSetPropertiesForSwitch. Snmp value got is null : {1}", args);
                    val = "-1";
                }
                p.put("rootPort", val);
                val = switchDetails[1];
                if (val == null || val.equalsIgnoreCase("NULL")) {
                    Object[] args = {switchName, target.getErrorString()};
                    Logger.getLogger("rcout").log(Level.SEVERE, "Error setting rootCost for {0} in SwitchDiscoveryUtil-queryAndSetPropertiesForSwitch. Snmp value got is null : {1}", args);
                    val = "-1";
                }
                p.put("rootCost", val);
            }
        } catch (Exception ee) {
            Object[] args = {switchName, ee};
            Logger.getLogger("rcout").log(Level.SEVERE, "Exception while setting properties for switch {0} in SwitchDiscoveryUtil-queryAndSetPropertiesForSwitch - {1}", args);
        } finally {
            if (target != null) {
                target.releaseResources();
            }
        }
        return p;
    }

    /**
     * Builds a target on the shared "DefaultSession" from ipAddress, snmpport, community and
     * version. Timeout and retries come from PropertiesHandler, defaulting to 5 and 0. A missing
     * or non-numeric snmpport makes parseInt throw; the target is then released and the error
     * rethrown as a RuntimeException, which applyFilter catches and logs.
     */
    static SnmpTarget getSnmpTarget(Properties moprop) {
        SnmpTarget target = null;
        try {
            SnmpSession newSession = SnmpAPIUtil.getInstance().getSnmpSession("DefaultSession");
            target = new SnmpTarget(newSession, new MibOperations());
            String host = moprop.getProperty("ipAddress");
            int port = Integer.parseInt(moprop.getProperty("snmpport"));
            String community = moprop.getProperty("community");
            String version = moprop.getProperty("version");
            target.setTargetHost(host);
            target.setTimeout(Integer.parseInt(PropertiesHandler.getInstance().getProperty("SNMP_TIMEOUT", "5")));
            target.setRetries(Integer.parseInt(PropertiesHandler.getInstance().getProperty("SNMP_RETRIES", "0")));
            target.setTargetPort(port);
            target.setCommunity(community);
            target.setAttemptPartial(true);

            // "v3" in any case selects 3 and also sets the principal and context name; "v2"
            // selects 1; anything else, including a missing version, falls back to 0. The
            // community is set in every case.
            if ("v3".equalsIgnoreCase(version)) {
                target.setSnmpVersion(3);
                target.setPrincipal(moprop.getProperty("userName"));
                target.setContextName(moprop.getProperty("contextName"));
            } else if ("v2".equalsIgnoreCase(version)) {
                target.setSnmpVersion(1);
            } else {
                target.setSnmpVersion(0);
            }

        } catch (Exception e) {
            if (target != null) {
                target.releaseResources();
            }
            throw new RuntimeException(e);
        }
        return target;
    }

}
