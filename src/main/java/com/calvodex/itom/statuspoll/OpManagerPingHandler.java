/*
 * Tries up to retries+1 times, each check waiting at most PING_TIMEOUT milliseconds, and returns
 * true at the first answer. Errors are logged and count as misses.
 */
package com.calvodex.itom.statuspoll;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells whether a host answers an ICMP echo.
 */
public class OpManagerPingHandler {

	private static final int PING_TIMEOUT = 1000;

	public static boolean ping(String host, int retries) {
		for (int i = 0; i <= retries; i++) {
			try {
				if (InetAddress.getByName(host).isReachable(PING_TIMEOUT)) {
					return true;
				}
			} catch (Exception ex) {
				Logger.getLogger("discoveryerr").log(Level.WARNING, "ping " + host + " failed: " + ex);
			}
		}
		return false;
	}
}
