// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpNull;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import java.util.ArrayList;
import java.util.List;
import org.snmp4j.smi.OID;

/** Synchronous requests on the OIDs set; each returns null on failure, with the reason in getErrorString(). */
public class SnmpTarget extends SnmpServer {
    private static final int MAX_WALK = 100000;

    /** A target on the stub's shared default API and session. */
    public SnmpTarget() {
        super(null, null);
    }

    public SnmpTarget(SnmpSession session, MibOperations mibs) {
        super(session, mibs);
    }

    /** The value of the first OID as text; null on failure or when the agent has no such object. */
    public String snmpGet() {
        SnmpVar var = snmpGet(oids.length > 0 ? oids[0] : null);
        return var == null ? null : var.toString();
    }

    /** The value of that OID; null on failure or when the agent has no such object. */
    public SnmpVar snmpGet(SnmpOID oid) {
        if (oid == null) {
            fail(REQUEST_FAILED, "No OID set");
            return null;
        }
        SnmpVarBind[] b = binds(GET, new SnmpOID[] {oid});
        return b == null || getErrorIndex() > 0 ? null : b[0].getVariable();
    }

    public String[] snmpGetList() {
        return strings(binds(GET, oids));
    }

    public String[] snmpGetNextList() {
        return strings(binds(GETNEXT, oids));
    }

    public SnmpVarBind snmpGetVariableBinding() {
        SnmpVarBind[] b = oids.length > 0 ? binds(GET, new SnmpOID[] {oids[0]}) : null;
        return b == null ? null : b[0];
    }

    public SnmpVarBind[] snmpGetVariableBindings() {
        return binds(GET, oids);
    }

    public SnmpVarBind[] snmpGetNextVariableBindings() {
        return binds(GETNEXT, oids);
    }

    /** A walk of each OID's subtree: one row of varbinds per OID (empty when the subtree is). */
    public SnmpVarBind[][] snmpGetAllVariableBindings() {
        SnmpVarBind[][] all = new SnmpVarBind[oids.length][];
        for (int i = 0; i < oids.length; i++) {
            List<SnmpVarBind> rows = new ArrayList<>();
            SnmpOID current = oids[i];
            while (rows.size() < MAX_WALK) {
                SnmpVarBind[] b = binds(GETNEXT, new SnmpOID[] {current});
                if (b == null) {
                    return null;
                }
                SnmpOID next = b[0].getObjectID();
                if (b[0].getVariable() instanceof SnmpNull || !isInSubTree(oids[i], next)
                        || new OID(next.toIntArray()).compareTo(new OID(current.toIntArray())) <= 0) {
                    break;
                }
                rows.add(b[0]);
                current = next;
            }
            all[i] = rows.toArray(new SnmpVarBind[0]);
        }
        clearErrors();
        return all;
    }

    /** True when oid lies in the subtree rooted at root. */
    public static boolean isInSubTree(SnmpOID root, SnmpOID oid) {
        return root != null && oid != null && new OID(oid.toIntArray()).startsWith(new OID(root.toIntArray()));
    }

    private static String[] strings(SnmpVarBind[] binds) {
        if (binds == null) {
            return null;
        }
        String[] out = new String[binds.length];
        for (int i = 0; i < binds.length; i++) {
            out[i] = binds[i].getVariable().toString();
        }
        return out;
    }
}
