// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import java.util.ArrayList;
import java.util.List;

/** A request or response: destination, credentials, request id and variable bindings. */
public class SnmpPDU {
    byte command = (byte) 0xa0;
    String community = "public";
    int version;
    String host;
    int port = 161;
    int reqid;
    int retries = -1;
    int timeout;
    byte[] userName;
    byte[] contextName;
    int errstat;
    int errindex;
    USMUserEntry user;
    final List<SnmpVarBind> varbinds = new ArrayList<>();
    private final Snmp3Message msg = new Snmp3Message();

    public void setCommand(byte command) { this.command = command; }
    public void setCommunity(String community) { this.community = community; }
    public String getCommunity() { return community; }
    public void setVersion(int version) { this.version = version; }
    public int getVersion() { return version; }
    public void setRemoteHost(String host) { this.host = host; }
    public String getRemoteHost() { return host; }
    public void setRemotePort(int port) { this.port = port; }
    public int getRemotePort() { return port; }
    public void setReqid(int reqid) { this.reqid = reqid; }
    public int getReqid() { return reqid; }
    /** Retries of this request; when never set the session's value is used. */
    public void setRetries(int retries) { this.retries = retries; }
    /** Timeout in milliseconds; 0 uses the session's timeout. */
    public void setTimeout(int timeout) { this.timeout = timeout; }
    /**
     * The flag is ignored in this stub and nothing is printed, unlike the AdventNet API, whose PDU
     * prints debug output when it is set.
     */
    public void setDebug(boolean debug) { }
    public void setUserName(byte[] userName) { this.userName = userName; }
    public void setContextName(byte[] contextName) { this.contextName = contextName; }
    /** Only the USM (3) is supported. */
    public void setSecurityModel(int model) { }
    public Snmp3Message getMsg() { return msg; }
    public int getErrstat() { return errstat; }
    /** 1-based index of the varbind the error status refers to. */
    public int getErrindex() { return errindex; }

    /** The full v3 user to send with instead of the one stored under the user name. */
    public void setUser(USMUserEntry user) { this.user = user; }

    public void addNull(SnmpOID oid) {
        varbinds.add(new SnmpVarBind(oid, new SnmpNull()));
    }

    public List<SnmpVarBind> getVariableBindings() {
        return varbinds;
    }

    /** The value of the index-th (0-based) variable binding, null when there is none. */
    public SnmpVar getVariable(int index) {
        return index >= 0 && index < varbinds.size() ? varbinds.get(index).getVariable() : null;
    }
}
