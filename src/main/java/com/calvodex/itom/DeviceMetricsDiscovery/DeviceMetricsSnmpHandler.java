/*
 * Wraps one SNMP target built from device properties and reads values from it as maps keyed by
 * full OID string, with any failure reported under the key "error" as a string value.
 * getExpressionValues drives the other readers: it parses an arithmetic expression over OIDs and
 * fetches each OID with a single get, falling back to a multi-row read when that fails. It then
 * substitutes numeric values per instance index and evaluates the result. The target field is
 * configured in the constructor, shared by all request methods, and released by releaseResources.
 * getPhyAddress walks the address table on a caller-supplied target, and isInSubTree decides when
 * that walk has left the table.
 */
package com.calvodex.itom.DeviceMetricsDiscovery;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpNull;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.itom.snmp.OpmSnmpRequestServer;
import com.calvodex.itom.snmp.SnmpAPIUtil;
import com.calvodex.itom.util.ExpressionParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Collects SNMP values for a device and evaluates OID expressions against them.
 */
public class DeviceMetricsSnmpHandler {

    /**
     * Shared by every request method; stays null when the constructor receives null or empty
     * properties.
     */
    private SnmpTarget target = null;
    /**
     * Fixed text stored under "error" when an exception is caught, since no target error string is
     * read in that case.
     */
    private final String errorMsg = "exception occured";
    /**
     * Stored under "error" when the OIDs of one expression return different numbers of instances.
     */
    private final String errorInstanceCount = "instance count mismatch";

    /**
     * Expects hostName, snmpport, community, version, snmpTimeout and snmpRetries. The three
     * numeric ones go through Integer.parseInt, so a missing or non-numeric value throws
     * NumberFormatException out of the constructor. With null or empty properties nothing is
     * configured and only a log line is written.
     */
    public DeviceMetricsSnmpHandler(Properties moprop) {
        if (moprop != null && !moprop.isEmpty()) {
            SnmpSession newSession = SnmpAPIUtil.getInstance().getSnmpSession("DefaultSession");
            target = new SnmpTarget(newSession, new MibOperations());
            String host = moprop.getProperty("hostName");
            int port = Integer.parseInt(moprop.getProperty("snmpport"));
            String community = moprop.getProperty("community");
            String version = moprop.getProperty("version");
            target.setTargetHost(host);
            target.setTimeout(Integer.parseInt(moprop.getProperty("snmpTimeout")));
            target.setRetries(Integer.parseInt(moprop.getProperty("snmpRetries")));
            target.setTargetPort(port);
            target.setCommunity(community);
            // Version strings map to the library's version numbers: "v2" to 1, "v3" to 3, and
            // anything else, including null, to 0.
            if ("v2".equalsIgnoreCase(version)) {
                target.setSnmpVersion(1);
            } else if ("v3".equalsIgnoreCase(version)) {
                target.setSnmpVersion(3);
                target.setPrincipal(moprop.getProperty("userName"));
                target.setContextName(moprop.getProperty("contextName"));
                target.setV3DatabaseFlag(false);
                // Engine tables are loaded only when no engine entry exists yet for this host and
                // port, so later handlers for the same device skip the reload.
                if (target.getSnmpEngineTable().getEntry(target.getTargetHost(), target.getTargetPort()) == null)
                    OpmSnmpRequestServer.getInstance().loadV3tables(moprop);
            } else {
                target.setSnmpVersion(0);
            }
        } else {
            Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsSnmpHandler :: moprop is null...");
        }
    }

    /**
     * Same contract as getSnmpValues, but asks the target for all bindings under the OID, which
     * come back as rows. Every binding in every row is flattened into one map keyed by its full
     * OID, so instances .1 and .2 of a column become two entries. A null reply stores the target's
     * error string under "error"; an exception stores the fixed message.
     */
    public Map<String, SnmpVar> getMultipleSnmpValues(String oid) {
        Map<String, SnmpVar> snmpMap = new HashMap<>();
        try {
            target.setObjectID(oid);
            SnmpVarBind[][] varBinds = target.snmpGetAllVariableBindings();
            if (varBinds == null) {
                Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsSnmpHandler :: getMultipleSnmpValues : Var Bind is null for oid: " + oid);
                snmpMap.put("error", new SnmpString(target.getErrorString()));
                return snmpMap;
            }
            for (int i = 0; i < varBinds.length; i++) {
                for (int j = 0; j < varBinds[i].length; j++) {
                    SnmpVar var = varBinds[i][j].getVariable();
                    SnmpOID objectID = varBinds[i][j].getObjectID();
                    snmpMap.put(objectID.toString(), var);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsSnmpHandler :: getMultipleSnmpValues : Exception occured while getting getting data for SNMP OID " + oid, ex);
            snmpMap.put("error", new SnmpString(errorMsg));
        }
        return snmpMap;
    }

    /**
     * Result keys are the infix expression with each OID replaced by its instance OID; values are
     * the evaluated doubles as strings. Example: ".1.3.1/.1.3.2" with .1.3.1.1=10, .1.3.1.2=20,
     * .1.3.2.1=5, .1.3.2.2=4 yields ".1.3.1.1/.1.3.2.1" -> "2.0" and ".1.3.1.2/.1.3.2.2" -> "5.0".
     * A fetch failure or an instance count mismatch returns a single "error" entry instead.
     */
    public Map<String, SnmpVar> getExpressionValues(String evalOid) {
        Map<String, SnmpVar> resultMap = new HashMap<>();
        ExpressionParser eparser = new ExpressionParser();
        String postfixOID = eparser.convert_toPostFix(evalOid);
        String[] oids = eparser.getOIDsFromExpression(postfixOID);
        HashMap<String, String[]> postFixMap = new HashMap<>();
        // -1 means no OID has been processed yet; the first OID's key count becomes the reference
        // that every later OID must match.
        int instanceCount = -1;
        for (String oid : oids) {
            String oidRegex = "(?<![\\d.])" + Pattern.quote(oid) + "(?![\\d.])";
            Map<String, SnmpVar> snmpMap = getSnmpValues(oid);
            Logger.getLogger("rcout").log(Level.INFO, "DeviceMetricsSnmpHandler :: getValues : Single SNMP collected data for deviceName " + target.getTargetHost() + " is :: " + snmpMap);

            // Only the first entry is checked for the "NULL" text; a single get that errors or
            // returns it is retried as a multi-row read of the same OID.
            Map.Entry<String, SnmpVar> entry = snmpMap.entrySet().iterator().next();
            if (errorOccurred(snmpMap) || "NULL".equals(entry.getValue().toString())) {
                snmpMap = getMultipleSnmpValues(oid);
                Logger.getLogger("rcout").log(Level.INFO, "DeviceMetricsSnmpHandler :: getValues : Multiple SNMP collected data for deviceName " + target.getTargetHost() + " is :: " + snmpMap);
            }
            if (instanceCount == -1) {
                instanceCount = snmpMap.keySet().size();
            } else if (instanceCount != snmpMap.keySet().size()) {
                Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsSnmpHandler :: getValues : oid " + oid + " response instance count does not match other oid instances.");
                resultMap.put("error", new SnmpString(errorInstanceCount));
                return resultMap;
            }
            // This check runs after the count comparison. An error map has one key, so against a
            // one-instance reference it passes the count check and is reported here with its own
            // message.
            if (errorOccurred(snmpMap)) {
                Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsSnmpHandler :: getValues : Error is getting value for " + target.getTargetHost() + " :: " + oid);
                resultMap.put("error", snmpMap.get("error") != null ? snmpMap.get("error") : new SnmpString(errorMsg));
                return resultMap;
            }

            // Each instance's index (the suffix after the OID) keys postFixMap, whose value holds
            // the infix and postfix strings being filled in. The first OID starts from the
            // original strings; later OIDs continue from the stored ones.
            for (String oidWithIndex : snmpMap.keySet()) {
                // Null or empty values are skipped, so that index receives no substitution from
                // this OID.
                if (snmpMap.get(oidWithIndex) != null && !"".equals(snmpMap.get(oidWithIndex).toString())) {
                    String index = DeviceMetricsUtil.getIndexForOid(oidWithIndex, oid);
                    SnmpVar snmpValue = snmpMap.get(oidWithIndex);
                    if (DeviceMetricsUtil.isConvertableToDouble(snmpValue.toString())) {
                        String tempEvalOid = null;
                        String tempPostFix = null;
                        if (postFixMap.containsKey(index)) {
                            tempEvalOid = postFixMap.get(index)[0];
                            tempPostFix = postFixMap.get(index)[1];
                            tempEvalOid = tempEvalOid.replaceAll(oidRegex, oidWithIndex);
                            tempPostFix = tempPostFix.replaceAll(oidRegex, snmpMap.get(oidWithIndex).toString());
                            postFixMap.put(index, new String[]{tempEvalOid, tempPostFix});
                        } else {
                            tempEvalOid = evalOid.replaceAll(oidRegex, oidWithIndex);
                            tempPostFix = postfixOID.replaceAll(oidRegex, snmpMap.get(oidWithIndex).toString());
                            postFixMap.put(index, new String[]{tempEvalOid, tempPostFix});
                        }
                    } else {
                        // A non-numeric value ends the method at once and hands back this OID's
                        // raw map instead of evaluated results.
                        return snmpMap;
                    }
                }
            }
        }

        // Each index is evaluated on its own. A failing evaluation puts "error" into the result
        // while the remaining indexes still run, so the map can hold both kinds of entry.
        for (String index : postFixMap.keySet()) {
            try {
                String eval = postFixMap.get(index)[1];
                Double d = eparser.evaluateExpression(eval);
                resultMap.put(postFixMap.get(index)[0], new SnmpString(d + ""));
            } catch (Exception ex) {
                Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsSnmpHandler :: getValues : Exception occured while evaluating expression + " + postFixMap.get(index)[1], ex);
                resultMap.put("error", new SnmpString(errorMsg));
            }
        }
        return resultMap;
    }

    /**
     * Single get for the OID; each returned binding is stored under its full OID string. A null
     * reply stores the target's error string under "error"; an exception stores the fixed message.
     */
    public Map<String, SnmpVar> getSnmpValues(String oid) {
        Map<String, SnmpVar> snmpMap = new HashMap<>();
        try {
            target.setObjectID(oid);
            SnmpVarBind[] varBinds = target.snmpGetVariableBindings();
            if (varBinds == null) {
                Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsSnmpHandler :: getSnmpValues : Var Bind is null for oid: " + oid);
                snmpMap.put("error", new SnmpString(target.getErrorString()));
                return snmpMap;
            }
            for (SnmpVarBind varBind : varBinds) {
                SnmpVar var = varBind.getVariable();
                SnmpOID objectID = varBind.getObjectID();
                snmpMap.put(objectID.toString(), var);
            }
        } catch (Exception ex) {
            Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsSnmpHandler :: getSnmpValues : Exception occured while getting getting data for SNMP OID " + oid, ex);
            snmpMap.put("error", new SnmpString(errorMsg));
        }
        return snmpMap;
    }

    public boolean errorOccurred(Map<String, SnmpVar> snmpMap) {
        // True for null, for empty, or for any map carrying the "error" key that the readers here
        // use to report failures.
        return DeviceMetricsUtil.isNullOrEmpty(snmpMap) || snmpMap.containsKey("error");
    }

    public SnmpTarget getSnmpTarget() {
        return target;
    }

    public void releaseResources() {
        // A second call finds the field already null and only reassigns null.
        if (target != null) {
            target.releaseResources();
        }
        target = null;
    }

    /**
     * Walks the IP address table to find the interface index of the given address
     * and returns that interface's physical address.
     */
    public synchronized String getPhyAddress(SnmpTarget target, String ipaddr) {
        SnmpVarBind[] varbinds = null;
        // Two columns are fetched side by side with get-next. The value at position 0 is compared
        // with ipaddr, and the value at position 1 is the index used for the physical address
        // lookup.
        SnmpOID[] oid = new SnmpOID[2];
        oid[0] = new SnmpOID("4.20.1.1");
        oid[1] = new SnmpOID("4.20.1.2");
        // String forms of the same roots, which isInSubTree uses to test whether the walk is still
        // inside the table.
        String[] oids = new String[2];
        oids[0] = "4.20.1.1";
        oids[1] = "4.20.1.2";
        String indxval = null;
        String ipadgot = null;
        SnmpVar var = null;
        // Each pass advances both columns one row by copying the returned OIDs back into oid. The
        // loop ends only by returning: when the walk leaves the subtree, when a request fails, or
        // when the matching row is found.
        while (true) {
            boolean subtreeflag = true;
            target.setSnmpOIDList(oid);
            varbinds = target.snmpGetNextVariableBindings();
            if (varbinds == null) {
                Logger.getLogger("rcout").log(Level.SEVERE, "Error while getting interface varbinds (in status polling) of host-" + ipaddr + " : " + target.getErrorString());
                return null;
            }
            subtreeflag = isInSubTree(oids, varbinds);
            if (subtreeflag == true) {
                var = varbinds[1].getVariable();
                // Rows whose index value is null or a NULL text are skipped by advancing to the
                // next row.
                if ((var == null) || (var.toString().equals("NULL")) || (var.toString().equals("null"))) {
                    for (int i = 0; i < oid.length; i++) {
                        oid[i] = varbinds[i].getObjectID();
                    }
                } else {
                    indxval = var.toString();

                    var = varbinds[0].getVariable();

                    if ((var == null) || (var.toString().equals("NULL")) || (var.toString().equals("null"))) {
                        for (int i = 0; i < oid.length; i++) {
                            oid[i] = varbinds[i].getObjectID();
                        }
                    } else {
                        ipadgot = var.toString();
                        if ((ipadgot == null) || (ipadgot.equals("127.0.0.1")) || (ipadgot.equals("0.0.0.0")) || (ipadgot.equals("NULL")) || (!ipadgot.equals(ipaddr))) {
                            for (int i = 0; i < oid.length; i++) {
                                oid[i] = varbinds[i].getObjectID();
                            }
                        } else {
                            SnmpOID[] macOid = new SnmpOID[1];
                            // The index read from position 1 is appended to build the instance
                            // OID; for example, index 3 gives 2.2.1.6.3.
                            macOid[0] = new SnmpOID("2.2.1.6." + indxval);
                            target.setSnmpOIDList(macOid);
                            SnmpVarBind[] macVarbind = target.snmpGetVariableBindings();
                            if (macVarbind == null) {
                                Logger.getLogger("rcout").log(Level.SEVERE, "Error while getting mac address of interface   " + indxval + " (in status polling) of host-" + ipaddr + " : " + target.getErrorString());
                                return null;
                            }
                            SnmpVar macVar = macVarbind[0].getVariable();
                            if ((macVar == null) || (macVar.toString().equals("NULL")) || (macVar.toString().equals("null"))) {
                                return null;
                            }
                            String macStr = macVar.toString();
                            // String values are rendered through toByteString rather than toString
                            // before trimming.
                            if (macVar instanceof SnmpString) {
                                macStr = ((SnmpString) macVar).toByteString();
                            }
                            return macStr.trim();
                        }
                    }
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Finds the first binding whose value is not SnmpNull and checks that its OID lies under the
     * root at the same position in oids. For example, if binding 0 holds SnmpNull, binding 1's OID
     * is tested against oids[1]. Returns false for an empty array or when every value is SnmpNull.
     */
    boolean isInSubTree(String[] oids, SnmpVarBind[] varbind) {
        if (varbind.length <= 0) {
            return false;
        }
        int index = 0;
        int num = varbind.length;
        SnmpVarBind vbind = null;
        for (index = 0; index < num; index++) {
            vbind = varbind[index];
            if (!(vbind.getVariable() instanceof SnmpNull)) {
                break;
            }
        }
        if (index == num) {
            return false;
        }
        SnmpOID rootoid = new SnmpOID(oids[index]);
        if (vbind == null) {
            return false;
        }
        return SnmpTarget.isInSubTree(rootoid, vbind.getObjectID());
    }
}
