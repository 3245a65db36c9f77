// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2.usm;

import java.util.Arrays;
import java.util.Objects;

/**
 * A USM user (of one engine when engineID is set). Security level 0 noAuthNoPriv, 1 authNoPriv, 3 authPriv,
 * -1 to derive it from the protocols; auth 20 none, 21 MD5, 22 SHA, 23 SHA-256, 24 SHA-512;
 * privacy 51 none, 50 DES, 49 AES-128, 48 AES-192, 47 AES-256.
 */
public class USMUserEntry {
    public final String userName;
    public final byte[] engineID;
    public final String host;
    public final int level;
    public final int authProtocol;
    public final String authPassword;
    public final int privProtocol;
    public final String privPassword;

    public USMUserEntry(String userName, byte[] engineID, String host, int level,
                        int authProtocol, String authPassword, int privProtocol, String privPassword) {
        this.userName = userName;
        this.engineID = engineID;
        this.host = host;
        this.level = level;
        this.authProtocol = authProtocol;
        this.authPassword = authPassword;
        this.privProtocol = privProtocol;
        this.privPassword = privPassword;
    }

    public USMUserEntry forEngine(byte[] engine, String remoteHost) {
        return new USMUserEntry(userName, engine, remoteHost, level, authProtocol, authPassword, privProtocol, privPassword);
    }

    public int getSecurityLevel() {
        if (level >= 0) {
            return level;
        }
        return authProtocol > 20 && authProtocol <= 24 ? (privProtocol >= 47 && privProtocol <= 50 ? 3 : 1) : 0;
    }

    public boolean sameCredentials(USMUserEntry o) {
        return o != null && userName.equals(o.userName) && getSecurityLevel() == o.getSecurityLevel()
                && authProtocol == o.authProtocol && Objects.equals(authPassword, o.authPassword)
                && privProtocol == o.privProtocol && Objects.equals(privPassword, o.privPassword);
    }

    boolean matches(String name, byte[] engine) {
        return userName.equals(name) && (engine == null || Arrays.equals(engineID, engine));
    }
}
