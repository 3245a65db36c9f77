/*
 * Declares two device hooks, processSnmp and addNonSnmpTempList, whose bodies here are empty, so
 * calls return without effect.
 */
package com.calvodex.itom.discovery;

import com.adventnet.snmp.snmp2.SnmpPDU;
import com.calvodex.itom.credentials.SNMPCredentialObject;

public class Discovery {

  public void processSnmp(String deviceName,SnmpPDU pdu,SNMPCredentialObject credentialObj){}

  public void addNonSnmpTempList(String deviceName){
  
  }

}
