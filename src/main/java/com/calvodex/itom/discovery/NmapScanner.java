/*
 * Runs one performNMapForLocalNetwork scan as a Callable on a fresh AutoDiscovery, using subnet
 * "24" when the one-argument constructor left it null; call() returns true.
 */
package com.calvodex.itom.discovery;

import java.util.concurrent.Callable;

class NmapScanner implements Callable<Object> {

  String ipAddress;
  String subnet;

  public NmapScanner(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public NmapScanner(String ipAddress, String subnet) {
    this.ipAddress = ipAddress;
    this.subnet = subnet;
  }

  @Override
  public Object call() throws Exception {
    AutoDiscovery discovery = new AutoDiscovery();
    discovery.performNMapForLocalNetwork(ipAddress, subnet != null ? subnet : "24");
    return true;
  }
}
