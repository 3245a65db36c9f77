/*
 * Builds a base set of WMI connection properties once per device and runs class queries against
 * it, turning each returned table row into a map from column name to value. The constructor fills
 * wmiProps and obtains the fetcher. Each getWmiValues call copies wmiProps, adds table, namespace,
 * criteria and columns to the copy, and hands the copy to the fetcher. clearWmiProperties drops
 * both fields, after which queries return empty lists.
 */
package com.calvodex.itom.DeviceMetricsDiscovery;

import com.calvodex.itom.wmi.WMIDataFetcherInterface;
import com.calvodex.itom.wmi.WMIDataFetcherUtil;
import com.calvodex.itom.wmi.WMIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.DefaultTableModel;

/**
 * Collects WMI data for a device as a list of column-to-value maps.
 */
public class DeviceMetricsWMIHandler {

    /**
     * Base connection settings; queries never modify them because they work on clones.
     */
    private Properties wmiProps;
    private WMIDataFetcherInterface dataFetcher = null;

    public DeviceMetricsWMIHandler(Properties moProp, boolean isDiscovery) {
        String remoteDevice = null;
        String username = null;
        String password = null;
        try {
            dataFetcher = WMIDataFetcherUtil.getWMIDataFetcherInterface();
            wmiProps = new Properties();
            remoteDevice = moProp.getProperty("remoteDevice");
            username = moProp.getProperty("wmiUserName");
            password = moProp.getProperty("password");
            // NTLM is chosen only for discovery handlers when WMIUtil enables NTLM-based
            // discovery; otherwise the shared default method applies.
            int authMethod = isDiscovery && WMIUtil.isNTLMBasedDiscoveryForWMI() ? WMIUtil.NTLM : WMIUtil.authMethod;
            wmiProps.setProperty("REMOTE_MACHINE_NAME", remoteDevice);
            wmiProps.put("AUTH_METHOD", authMethod);
            // Credentials are set only with a non-empty user name, and the password only when it
            // is present, so an absent user leaves both keys unset.
            if (!DeviceMetricsUtil.isNullOrEmpty(username)) {
                wmiProps.setProperty("USER_NAME", username);
                if (password != null) {
                    wmiProps.setProperty("PASSWORD", password);
                }
            }
        } catch (Exception ex) {
            // Failures are only logged. If the fetcher lookup throws, wmiProps stays null, and
            // later queries fall into their catch and return empty lists.
            Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsWMIHandler :: Exception occured while initializing WMI data collection properties...", ex);
        } finally {
            username = null;
            password = null;
        }
    }

    public List getWmiValues(String className, ArrayList columns, String criteria) {
        return getWmiValues(className, columns, criteria, null);
    }

    public List getWmiValues(String className, ArrayList columns, String criteria, String namespace){
        DefaultTableModel wmiTable = null;
        Properties wmiPropsClone = null;
        List<Map> wmiData = new ArrayList<>();
        try {
            // Cloned on every call so that query-specific keys never reach the shared base
            // properties.
            wmiPropsClone = (Properties) wmiProps.clone();
            wmiPropsClone.setProperty("TABLE_NAME", className);
            if (!DeviceMetricsUtil.isNullOrEmpty(namespace)) {
                wmiPropsClone.setProperty("NAME_SPACE", namespace);
            } else {
                // Without an explicit namespace, queries run against ROOT\CIMV2.
                wmiPropsClone.put("NAME_SPACE", "ROOT\\CIMV2");
            }
            if (!DeviceMetricsUtil.isNullOrEmpty(criteria)) {
                wmiPropsClone.setProperty("CRITERIA", criteria);
            }
            if(!DeviceMetricsUtil.isNullOrEmpty(columns)){
                wmiPropsClone.put("COLUMNS", columns);
            }
            if (dataFetcher != null) {
                wmiTable = dataFetcher.getWMIDataAsTableModel(wmiPropsClone);
                if (wmiTable != null && wmiTable.getRowCount() != 0) {
                    // Requested names label the row keys only when specific columns were asked
                    // for. With no columns or "*", and for table columns beyond the requested
                    // list, the table's own column names are used. Example: columns [Name, Size]
                    // on a two-column table give keys Name and Size, matched by position.
                    boolean allColumns = DeviceMetricsUtil.isNullOrEmpty(columns) || columns.contains("*");
                    for(int i=0; i < wmiTable.getRowCount(); i++) {
                        Map<String, Object> tempMap = new HashMap<>();
                        for(int j=0; j<wmiTable.getColumnCount(); j++) {
                            tempMap.put(allColumns || j >= columns.size() ? wmiTable.getColumnName(j) : columns.get(j).toString(), wmiTable.getValueAt(i, j));
                        }
                        wmiData.add(tempMap);
                    }
                } else {
                    Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsWMIHandler :: getWmiValues : Got no data from the WMI query...");
                }
            } else {
                Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsWMIHandler :: getWmiValues : WMI Data Fetcher Interface is NULL...");
            }
        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsWMIHandler :: getWmiValues : Exception occured while collecting WMI data...", e);
        } finally {
            wmiPropsClone = null;
        }
        // Returns an empty list, never null, when nothing was fetched or an error was logged.
        return wmiData;
    }

    public void clearWmiProperties() {
        // Afterwards getWmiValues fails while cloning inside its try block, so it logs the
        // exception and returns an empty list.
        wmiProps = null;
        dataFetcher = null;
    }
}
