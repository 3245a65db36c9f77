/*
 * Runs auto-discovery on the wrapped AutoDiscovery as a Callable: it parses the device-type XML
 * file, then picks the Windows or Linux path from os.name and returns that device map.
 */
package com.calvodex.itom.discovery;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

class AutoDiscoveryScheduler implements Callable<Object> {

  AutoDiscovery discovery;

  public AutoDiscoveryScheduler(AutoDiscovery discovery) {
    this.discovery = discovery;
  }

  @Override
  public Object call() throws Exception {
    Map deviceMap = null;
    try {
      discovery.parseDeviceTypeXMLfile();
      String osType = System.getProperty("os.name");
      if (osType.contains("Windows")) {
        deviceMap = discovery.performAutoDiscoveryForWindows();
      } else {
        deviceMap = discovery.performAutoDiscoveryForLinux();
      }
    } catch (Exception ex) {
      // Any exception, including a parse failure, is logged as a warning and the task returns null
      // instead of throwing.
      AutoDiscovery.loggerErr.log(Level.WARNING, "Exception occured. {0} \n", ex.getMessage());
    }
    return deviceMap;
  }
}
