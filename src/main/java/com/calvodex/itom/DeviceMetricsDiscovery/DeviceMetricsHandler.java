/*
 * Collects one device metric value over WMI or SNMP. Each collect method asks
 * DeviceMetricsXMLParser for the definitions matching metric, protocol, vendor and device type,
 * and walks them in order. A definition with a literal value is used as is. Otherwise the
 * described data is queried, reduced to one string by a functional expression or by taking the
 * first value, and converted to MB or GB for RAM and HDD. Each call creates its own protocol
 * handler and releases it in a finally block; exceptions are logged, and the value reached so far
 * is returned.
 */
package com.calvodex.itom.DeviceMetricsDiscovery;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceMetricsHandler {

    /**
     * Starts from "", so a null or empty definition list yields an empty result. For MACAddress
     * the adapter row is matched through the route table; other metrics are reduced and
     * unit-converted.
     */
    protected String collectDataForWMI(String deviceName, String deviceType, String ipAddress, String vendorName, String metricName, boolean isDiscovery, Properties moProp) {
        String metricValue = "";
        String protocol = "WMI";
        DeviceMetricsWMIHandler wmiHandler = new DeviceMetricsWMIHandler(moProp, isDiscovery);

        try {
            List<Map> metricInfoList = DeviceMetricsXMLParser.getInstance().getMetricInfo(metricName, protocol, vendorName, deviceType);

            if (!DeviceMetricsUtil.isNullOrEmpty(metricInfoList)) {
                for (Map metricInfo : metricInfoList) {
                    // A literal value skips the WMI query but still goes through the stop test at
                    // the end of the loop body.
                    if (metricInfo.containsKey("value")) {
                        metricValue = (String) metricInfo.get("value");
                    } else {
                        String className = (String) metricInfo.get("class");
                        String criteria = (String) metricInfo.get("criteria");
                        String columnString = (String) metricInfo.get("columns");
                        String functionalExpType = (String) metricInfo.get("functionalExpression");
                        String units = (String) metricInfo.get("units");
                        ArrayList<String> columns = DeviceMetricsUtil.getColumns(columnString);
                        List wmiData = wmiHandler.getWmiValues(className, columns, criteria);
                        Logger.getLogger("rcout").log(Level.INFO, "DeviceMetricsHandler :: collectDataForWMI : WMI collected data for deviceName " + deviceName + " and metricsName " + metricName + " is :: Class: " + className + " :: Columns : " + columns + " :: Criteria : " + criteria);
                        if (DeviceMetricsConstants.MACADDRESS.equals(metricName)) {
                            // The route whose Destination equals the device's ipAddress supplies
                            // the InterfaceIndex used to pick one adapter row out of wmiData; only
                            // the first route row is read.
                            List ipData = wmiHandler.getWmiValues("Win32_IP4RouteTable", DeviceMetricsUtil.getColumns("Destination,InterfaceIndex"), "Destination='" + ipAddress + "'");
                            if (!DeviceMetricsUtil.isNullOrEmpty(ipData)) {
                                Map<String, Object> ipMap = (Map<String, Object>) ipData.get(0);
                                String interfaceIndex = (String) ipMap.get("InterfaceIndex");
                                if (!DeviceMetricsUtil.isNullOrEmpty(wmiData)) {
                                    for (Object map : wmiData) {
                                        Map<String, Object> wmiMap = (Map<String, Object>) map;
                                        // The loop does not break, so if several rows share the
                                        // index the last one wins. MAC values bypass functional
                                        // expressions and unit conversion.
                                        if (interfaceIndex.equals((String) wmiMap.get("InterfaceIndex"))) {
                                            metricValue = (String) wmiMap.get("macaddress");
                                        }
                                    }
                                }
                            }
                        } else {
                            metricValue = applyFunctionalExpressionForWMI(wmiData, functionalExpType);
                            metricValue = convertUnits(metricValue, metricName, units);
                        }
                        Logger.getLogger("rcout").log(Level.INFO, "DeviceMetricsHandler :: collectDataForWMI : WMI converted data for deviceName " + deviceName + " and metricsName " + metricName + " is :: " + metricValue);
                    }
                    // Stops after this definition when it produced a value, or whenever the flag
                    // is off; only with the flag set does an empty result fall through to the next
                    // definition.
                    if (!DeviceMetricsUtil.isNullOrEmpty(metricValue) || !DeviceMetricsUtil.isFlagSet(DeviceMetricsConstants.POLL_ALL_OIDS_FOR_DEVICE_METRICS)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsHandler :: collectDataForWMI : Exception occured while collecting data for " + deviceName + " and metric " + metricName + " with WMI", e);
        } finally {
            // Runs on success and on exception, so the handler's WMI properties are cleared after
            // every call.
            wmiHandler.clearWmiProperties();
        }
        return metricValue;
    }

    /**
     * Reduces WMI rows to one string. AddAllInstances sums across the rows through
     * FunctionalExpressionHandler; a null or unknown type falls back to the first entry of the
     * first row.
     */
    private String applyFunctionalExpressionForWMI(List data, String type) {
        String convertedValue = "";

        List<Map<String, Object>> wmiData = null;
        boolean funcExpApplied = false;
        try {
            wmiData = (List<Map<String, Object>>) data;
        } catch (Exception ex) {
            Logger.getLogger("rcout").log(Level.SEVERE, "FunctionalExpressionHandler :: applyFunctionalExpressionForWMI : Exception occured while converting Object to List", ex);
        }

        if (type != null) {
            switch (type) {
                case DeviceMetricsConstants.FE_ADD_ALL_VALUES:
                    long value = FunctionalExpressionHandler.getInstance().addAllInstances(wmiData);
                    convertedValue = String.valueOf(value);
                    funcExpApplied = true;
                    break;
                default: 
					funcExpApplied = false; break;
            }
        }

        // The fallback takes whichever entry the first row map's iterator yields first, so rows
        // [{Capacity=8589934592}] give "8589934592". A null or empty row list leaves "".
        if (!funcExpApplied && wmiData != null && !wmiData.isEmpty()) {
            Map<String, Object> wmiMap = wmiData.get(0);
            Iterator<Map.Entry<String, Object>> iterator = wmiMap.entrySet().iterator();
            convertedValue = iterator.next().getValue().toString();
        }
        return convertedValue;
    }

    /**
     * Same definition walk as the WMI path, but each non-literal definition names an OID read
     * through getExpressionValues, and a response that errorOccurred flags leaves the value
     * unchanged. If the walk ends empty, SerialNumber and SoftwareVersion fall back to an OID
     * supplied by FunctionalExpressionHandler, and Model falls back to the type property.
     */
    protected String collectDataForSNMP(String deviceName, String deviceType, String vendorName, String metricName, Properties moprop) {
        String metricValue = "";
        String protocol = "SNMP";
        DeviceMetricsSnmpHandler snmpHandler = new DeviceMetricsSnmpHandler(moprop);
        // Passed on only for the SnmpMACAddress expression, which looks up the physical address
        // for this address.
        String ipAddress = moprop.getProperty("ipAddress");
        try {
            List<Map> metricInfoList = DeviceMetricsXMLParser.getInstance().getMetricInfo(metricName, protocol, vendorName, deviceType);

            if (!DeviceMetricsUtil.isNullOrEmpty(metricInfoList)) {
                for (Map metricInfo : metricInfoList) {
                    if (metricInfo.containsKey("value")) {
                        metricValue = (String) metricInfo.get("value");
                    } else {
                        String oid = (String) metricInfo.get("oid");
                        String functionalExpType = (String) metricInfo.get("functionalExpression");
                        String units = (String) metricInfo.get("units");
                        Map<String, SnmpVar> snmpMap = snmpHandler.getExpressionValues(oid);
                        Logger.getLogger("rcout").log(Level.INFO, "DeviceMetricsHandler :: collectDataForSNMP : SNMP collected data for deviceName " + deviceName + " and metricsName " + metricName + " is :: " + snmpMap);

                        if (!snmpHandler.errorOccurred(snmpMap)) {
                            metricValue = applyFunctionalExpressionForSNMP(snmpMap, functionalExpType, snmpHandler, ipAddress, moprop);
                            metricValue = convertUnits(metricValue, metricName, units);
                        }
                        Logger.getLogger("rcout").log(Level.INFO, "DeviceMetricsHandler :: collectDataForSNMP : SNMP converted data for deviceName " + deviceName + " and metricsName " + metricName + " is :: " + metricValue);
                    }
                    if (!DeviceMetricsUtil.isNullOrEmpty(metricValue) || !DeviceMetricsUtil.isFlagSet(DeviceMetricsConstants.POLL_ALL_OIDS_FOR_DEVICE_METRICS)) {
                        break;
                    }
                }
            }

            if (DeviceMetricsUtil.isNullOrEmpty(metricValue)) {
                if (DeviceMetricsConstants.SERIALNUMBER.equals(metricName) || DeviceMetricsConstants.OSVERSION.equals(metricName)) {
                    // Cisco and net-snmp vendors, compared without case, switch
                    // getSerialNumberAndOSVersion to its Cisco variant. The returned array is read
                    // as the OS version OID at index 0 and the serial number OID at index 1.
                    boolean isCiscoVendor = "Cisco".equalsIgnoreCase(vendorName) || "net-snmp".equalsIgnoreCase(vendorName);
                    String[] hardwareInfoOID = FunctionalExpressionHandler.getInstance().getSerialNumberAndOSVersion(moprop, isCiscoVendor);
                    String serialOrVersionOid = null;
                    if (DeviceMetricsConstants.SERIALNUMBER.equals(metricName)) {
                        serialOrVersionOid = hardwareInfoOID[1];
                    } else {
                        serialOrVersionOid = hardwareInfoOID[0];
                    }
                    Map<String, SnmpVar> snmpMap = snmpHandler.getSnmpValues(serialOrVersionOid);
                    if (!snmpHandler.errorOccurred(snmpMap)) {
                        // Reads the value stored under the same OID string that was requested.
                        metricValue = snmpMap.get(serialOrVersionOid).toString();
                    }
                } else if (DeviceMetricsConstants.MODEL.equals(metricName)) {
                    // Properties.getProperty returns null when type is absent, so this fallback
                    // can return null rather than "".
                    metricValue = moprop.getProperty("type");

                }
            }
        } catch (Exception ex) {
            Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsHandler :: collectDataForSNMP : Exception occured while collecting data for " + deviceName + " and metric " + metricName + " with SNMP", ex);
        } finally {
            // In finally so the SNMP handler's resources are released on every path, including
            // after an exception.
            snmpHandler.releaseResources();
        }

        return metricValue;
    }

    /**
     * Reduces an SNMP response to one string. SnmpMACAddress opens a second handler on the current
     * target to read the physical address for ipAddress and formats its bytes as a MAC address.
     * The two HR storage types compute RAM or fixed-disk size from snmpMap. Any other or null type
     * takes the first non-null, non-empty value in the map's key order.
     */
    private String applyFunctionalExpressionForSNMP(Map<String, SnmpVar> snmpMap, String type, DeviceMetricsSnmpHandler snmpHandler, String ipAddress, Properties moProp) {
        String convertedValue = "";
        boolean funcExpApplied = false;

        if (type != null) {
            switch (type) {
                case DeviceMetricsConstants.FE_SNMP_MACADDRESS:
                    DeviceMetricsSnmpHandler macAddressHandler = new DeviceMetricsSnmpHandler(moProp);
                    SnmpTarget target = snmpHandler.getSnmpTarget();
                    convertedValue = macAddressHandler.getPhyAddress(target, ipAddress);
                    // The extra handler is released straight after the lookup; snmpHandler stays
                    // open, because collectDataForSNMP owns and releases it.
                    macAddressHandler.releaseResources();
                    convertedValue = FunctionalExpressionHandler.getInstance().convertBytesToMacAddress(convertedValue);
                    funcExpApplied = true;
                    break;
                case DeviceMetricsConstants.FE_HRSTORAGE_RAM_SIZE:
                    long ramSize = FunctionalExpressionHandler.getInstance().getSizeForHrStorageRam(snmpHandler, snmpMap);
                    convertedValue = String.valueOf(ramSize);
                    funcExpApplied = true;
                    break;
                case DeviceMetricsConstants.FE_HRSTORAGE_FIXED_DISK:
                    long hddSize = FunctionalExpressionHandler.getInstance().getSizeForHrStorageFixedDisk(snmpHandler, snmpMap);
                    convertedValue = String.valueOf(hddSize);
                    funcExpApplied = true;
                    break;
                default: 
					funcExpApplied = false; break;
            }
        }

        // Values whose string form is "" are skipped, so one empty varbind does not hide a later
        // filled one; if all are empty the result stays "".
        if (!funcExpApplied) {
            for (String key : snmpMap.keySet()) {
                if (snmpMap.get(key) != null && !"".equals(snmpMap.get(key).toString())) {
                    convertedValue = snmpMap.get(key).toString();
                    break;
                }
            }
        }
        return convertedValue;
    }

    /**
     * Only RAM and HDD are converted; other metrics pass through unchanged. The value is parsed as
     * a double and truncated to long, so "4096.7" becomes 4096 before FunctionalExpressionHandler
     * scales it by units to MB for RAM or GB for HDD. A value that does not parse, including "" or
     * null, yields "".
     */
    private String convertUnits(String metricValue, String metricName, String units) {
        if (DeviceMetricsConstants.RAMSIZE.equals(metricName)) {
            long ramSize = 0;
            int ramSizeFinal = 0;
            try {
                ramSize = (long) Double.parseDouble(metricValue);
            } catch (Exception e) {
                return "";
            }
            ramSizeFinal = FunctionalExpressionHandler.getInstance().getRamSizeInMB(ramSize, units);
            metricValue = ramSizeFinal + "";
        } else if (DeviceMetricsConstants.HDDSIZE.equals(metricName)) {
            long hddSize = 0;
            int hddSizeFinal = 0;
            try {
                hddSize = (long) Double.parseDouble(metricValue);
            } catch (Exception e) {
                return "";
            }
            hddSizeFinal = FunctionalExpressionHandler.getInstance().getHDDSizeinGB(hddSize, units);
            metricValue = hddSizeFinal + "";
        }
        return metricValue;
    }

}
