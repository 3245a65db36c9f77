/*
 * Reads a printer's model, serial number and status over SNMP, one GET per OID in PRINTER_OIDS,
 * through a target that SwitchFilterHandler.getSnmpTarget builds from the device properties. Each
 * non-blank value is stored under its key, and missing ones are logged and left out. The result
 * can therefore be partial or empty, but never null.
 */
package com.calvodex.itom.discovery.discoveryFilter;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrinterFilterHandler implements DiscoveryFilterHandler {

    /**
     * Each pair is a result key and the OID to GET for it, read in this order. Every OID ends in
     * instance 1, so only that one row is read.
     */
    private static final String[][] PRINTER_OIDS = {
            {"printerModel", ".1.3.6.1.2.1.25.3.2.1.3.1"},
            {"serialNumber", ".1.3.6.1.2.1.43.5.1.1.17.1"},
            {"printerStatus", ".1.3.6.1.2.1.25.3.5.1.1.1"}};

    @Override
    public Properties applyFilter(Properties moprop) {
        Properties p = new Properties();
        String printerName = moprop.getProperty("name");
        SnmpTarget target = null;
        // An exception ends the loop but keeps the values already read. The finally block releases
        // the target whether or not the GETs succeed.
        try {
            target = SwitchFilterHandler.getSnmpTarget(moprop);
            for (String[] param : PRINTER_OIDS) {
                SnmpVar snmpVar = target.snmpGet(new SnmpOID(param[1]));
                if (snmpVar == null || snmpVar.toString().trim().isEmpty()) {
                    Object[] args = {param[0], printerName, target.getErrorString()};
                    Logger.getLogger("rcout").log(Level.SEVERE, "Error getting {0} for {1} in PrinterFilterHandler. Snmp value got is null : {2}", args);
                } else {
                    p.put(param[0], snmpVar.toString());
                }
            }
        } catch (Exception ee) {
            Object[] args = {printerName, ee};
            Logger.getLogger("rcout").log(Level.SEVERE, "Exception while setting properties for printer {0} in PrinterFilterHandler - {1}", args);
        } finally {
            if (target != null) {
                target.releaseResources();
            }
        }
        return p;
    }
}
