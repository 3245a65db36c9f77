/*
 * Runs one getDevicesFromAD lookup as a Callable task: call() creates a fresh AutoDiscovery,
 * passes the stored DNS suffix and primary domain controller, and returns true.
 */
package com.calvodex.itom.discovery;

import java.util.concurrent.Callable;

class ADScanner implements Callable<Object> {

  String dnsSuffix;
  String primaryDomainController;

  public ADScanner(String dnsSuffix, String primaryDomainController) {
    this.dnsSuffix = dnsSuffix;
    this.primaryDomainController = primaryDomainController;
  }

  @Override
  public Object call() throws Exception {
    AutoDiscovery discovery = new AutoDiscovery();
    discovery.getDevicesFromAD(dnsSuffix, primaryDomainController);
    return true;
  }
}
