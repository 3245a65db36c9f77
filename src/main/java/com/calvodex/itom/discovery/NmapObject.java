package com.calvodex.itom.discovery;

import java.io.Serializable;

public class NmapObject implements Serializable, Comparable {

  // following are the Class Attributes
  private String deviceName;

  private String displayName;

  private String ipAddress;

  private boolean isSnmp;

  /**
   * Defaults: os is "Unknown" and the ping status is the string "true" until set.
   */
  private String os = "Unknown";

  private String pingStatus = "true";

  private boolean isIPv6;


  public String getDeviceName() {
    return deviceName;
  }

  /**
   * @param deviceName the device name to set; also used as display name when none is set
   */
  public void setDeviceName(String deviceName) {
    if(deviceName != null){
      // Names are stored normalized, e.g. " Web01 " becomes "web01", and any display name copied
      // below gets the same form.
      deviceName = deviceName.trim().toLowerCase();
    }
    this.deviceName = deviceName;
    // Once a display name exists, later device name changes leave it untouched.
    if(displayName == null) {
      this.displayName = deviceName;
    }
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getipAddress() {
    return ipAddress;
  }

  public void setipAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public boolean getIsSnmp() {
    return isSnmp;
  }

  /**
   * @param isSnmp the isSnmp to set
   */
  public void setIsSnmp(boolean isSnmp) {
    this.isSnmp = isSnmp;
  }

  /**
   * @return the os
   */
  public String getOS() {
    return os;
  }

  /**
   * @param os the os to set
   */
  public void setOS(String os) {
    this.os = os;
  }

  /**
   * @return the pingStatus
   */
  public String getPingStatus() {
    return pingStatus;
  }

  /**
   * @param pingStat the pingStatus to set
   */
  public void setPingStatus(String pingStat) {
    this.pingStatus = pingStat;
  }

  public void setIsIPv6(boolean isIPv6) {
    this.isIPv6 = isIPv6;
  }

  public boolean getIsIpv6() {
    return this.isIPv6;
  }

  @Override
  public int compareTo(Object o) {
    if (!(o instanceof NmapObject)) {
      return -1;
    }
    return this.ipAddress.compareTo(((NmapObject)o).getipAddress());
  }
}
