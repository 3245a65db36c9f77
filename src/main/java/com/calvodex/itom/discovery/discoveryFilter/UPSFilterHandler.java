/*
 * Reads a UPS's model, line and battery state, output readings and self-test data over SNMP, using
 * per-type monitor OIDs from UPSXmlParser. applyFilter looks up the OID map for moprop's type,
 * then calls getValuesFromDevice once per monitor name on one shared target and copies each usable
 * answer into the result. upsModel is required: without it the method returns with nothing stored,
 * while each later monitor is optional and only logged when missing. The target comes from this
 * class's own getSnmpTarget and is released in finally on every path.
 */
package com.calvodex.itom.discovery.discoveryFilter;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.calvodex.itom.fw.PropertiesHandler;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UPSFilterHandler implements DiscoveryFilterHandler {

    @Override
    public Properties applyFilter(Properties moprop) {
        Properties p = new Properties();
        String upsName = moprop.getProperty("name");
        SnmpTarget target = null;
        String result = null;
        try {
            target = getSnmpTarget(moprop);
            // The map is the type's own entry or else the default entry; it is null only when
            // neither exists, for example when the XML had no default UPS.
            HashMap oidMap = UPSXmlParser.getInstance().getMonitors(moprop.getProperty("type"));
            if (oidMap == null) {
                Object[] args = {upsName};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error getting OID map for {0} in UPSDiscoveryFilter. OID map is null : {1}", args);
                return p;
            }
            result = getValuesFromDevice(target, "upsModel", oidMap);
            // A missing model ends the probe before any other monitor is queried and returns the
            // empty result.
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = {upsName, target.getErrorString()};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error getting upsModel for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}", args);
                return p;
            }
            p.put("upsModel", result);
            // From here on, each monitor is independent: a null or "null" answer is logged, its
            // key is left out, and the next monitor is still queried.
            result = getValuesFromDevice(target, "linkState", oidMap);
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = {upsName, target.getErrorString()};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error getting lineStatus for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}", args);
            } else {
                p.put("linkState", result);
            }
            result = getValuesFromDevice(target, "batteryStatus", oidMap);
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = {upsName, target.getErrorString()};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error getting batteryStatus for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}", args);
            } else {
                p.put("batteryStatus", result);
            }
            result = getValuesFromDevice(target, "batteryHealth", oidMap);
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = {upsName, target.getErrorString()};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error getting batteryHealth for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}", args);
            } else {
                p.put("batteryHealth", result);
            }

            result = getValuesFromDevice(target, "batteryRuntime", oidMap);
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = {upsName, target.getErrorString()};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error getting runtimeRemaining for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}", args);
            } else {
                p.put("batteryRuntime", result);
            }
            // The monitor lastTestResult is stored under the key lastSelfTestResult; every other
            // monitor keeps its own name as the key.
            result = getValuesFromDevice(target, "lastTestResult", oidMap);
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = {upsName, target.getErrorString()};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error getting lastSelfTestResult for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}", args);
            } else {
                p.put("lastSelfTestResult", result);
            }
            result = getValuesFromDevice(target, "outputVolts", oidMap);
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = {upsName, target.getErrorString()};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error getting outputVolts for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}", args);
            } else {
                p.put("outputVolts", result);
            }
            result = getValuesFromDevice(target, "outputCurrent", oidMap);
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = {upsName, target.getErrorString()};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error getting outputCurrent for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}", args);
            } else {
                p.put("outputCurrent", result);
            }
            result = getValuesFromDevice(target, "lastSelfTestDate", oidMap);
            if (result == null || result.equalsIgnoreCase("null")) {
                Object[] args = {upsName, target.getErrorString()};
                Logger.getLogger("rcout").log(Level.SEVERE, "Error getting lastSelfTestDate for {0} in UPSDiscoveryFilter. Snmp value got is null : {1}", args);
            } else {
                p.put("lastSelfTestDate", result);
            }
        } catch (Exception ee) {
            Object[] args = {upsName, ee};
            Logger.getLogger("rcout").log(Level.SEVERE, "Exception while setting properties for switch {0} in UPSFilterHandler - {1}", args);
        } finally {
            if (target != null) {
                target.releaseResources();
            }
        }
        return p;
    }

    /**
     * Looks up the OID for paramName and issues one SNMP get on the target. When the map has no
     * such name, no request is sent and null is returned, which applyFilter treats like an empty
     * answer. Each call overwrites the target's OID, so calls on one target have to run one after
     * another.
     */
    public String getValuesFromDevice(SnmpTarget target, String paramName, HashMap oidMap) {
        String result = null;
        String oid = (String) oidMap.get(paramName);
        if (oid != null) {
            SnmpOID paramOID = new SnmpOID(oid);
            target.setSnmpOID(paramOID);
            result = target.snmpGet();
        }
        return result;
    }

    /**
     * Builds a standalone target addressed by hostName rather than ipAddress, with the same port,
     * community, timeout, retry and version handling as the switch handler's target. A missing or
     * non-numeric snmpport makes parseInt throw; the target is released and the error rethrown
     * wrapped in a RuntimeException.
     */
    private SnmpTarget getSnmpTarget(Properties moprop) {
        SnmpTarget target = null;
        try {
            target = new SnmpTarget();
            String host = moprop.getProperty("hostName");
            int port = Integer.parseInt(moprop.getProperty("snmpport"));
            String community = moprop.getProperty("community");
            String version = moprop.getProperty("version");
            target.setTargetHost(host);
            target.setTimeout(Integer.parseInt(PropertiesHandler.getInstance().getProperty("SNMP_TIMEOUT", "5")));
            target.setRetries(Integer.parseInt(PropertiesHandler.getInstance().getProperty("SNMP_RETRIES", "0")));
            target.setTargetPort(port);
            target.setCommunity(community);
            target.setAttemptPartial(true);
            // "v3" in any case maps to 3 plus the principal and context name, "v2" to 1, and
            // anything else, including null, to 0.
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
