/*
 * Loads the UPS monitor definitions from the file named by FileConstants.UPS_MONITORS_XML once, on
 * the first getInstance call, and serves them as monitor-name-to-OID maps keyed by UPS type. The
 * tables live in the single shared instance, so later changes to the file are not seen and the
 * public setters affect every caller.
 */
package com.calvodex.itom.discovery.discoveryFilter;

import com.calvodex.itom.fw.FileConstants;
import com.calvodex.itom.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UPSXmlParser {

    private static UPSXmlParser handle = null;

    private HashMap monitorsTable = null;
    private HashMap defaultProperties = null;

    private UPSXmlParser() {
        parse();
    }

    /**
     * Reads the UPS monitors file: each UPS element maps its monitor names to OIDs,
     * the one of type "default" serves the UPS types that have none of their own.
     */
    private void parse() {
        HashMap monitors = new HashMap();
        try {
            // If reading fails midway, the types parsed so far are still installed, because
            // setMonitorsTable runs after the catch.
            NodeList upsList = XmlUtil.parseXML(new File(FileConstants.UPS_MONITORS_XML)).getElementsByTagName("UPS");
            for (int i = 0; i < upsList.getLength(); i++) {
                Element ups = (Element) upsList.item(i);
                HashMap params = new HashMap();
                // Monitor elements at any depth under a UPS element are collected, and a repeated
                // monitor name, type or default entry overwrites the earlier one.
                NodeList monitorList = ups.getElementsByTagName("Monitor");
                for (int j = 0; j < monitorList.getLength(); j++) {
                    Element monitor = (Element) monitorList.item(j);
                    params.put(monitor.getAttribute("name"), monitor.getAttribute("oid"));
                }
                if ("default".equals(ups.getAttribute("type"))) {
                    setDefaultProperties(params);
                } else {
                    monitors.put(ups.getAttribute("type"), params);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger("rcout").log(Level.SEVERE, "UPSXmlParser: Exception while reading " + FileConstants.UPS_MONITORS_XML, ex);
        }
        setMonitorsTable(monitors);
    }

    public static synchronized UPSXmlParser getInstance() {
        if (handle == null) {
            handle = new UPSXmlParser();
        }
        return handle;
    }

    /**
     * Falls back to the default map for any type without its own entry, null included, and returns
     * null when the file had no default entry.
     */
    public HashMap getMonitors(String type) {
        if (monitorsTable.containsKey(type)) {
            return (HashMap) this.monitorsTable.get(type);
        } else {
            return this.defaultProperties;
        }
    }

    public void setMonitorsTable(HashMap monitorsTable) {
        this.monitorsTable = monitorsTable;
    }

    public void setDefaultProperties(HashMap defaultProperties) {
        this.defaultProperties = defaultProperties;
    }
}
