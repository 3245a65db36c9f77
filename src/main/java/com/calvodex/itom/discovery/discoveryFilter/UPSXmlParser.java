package com.calvodex.itom.discovery.discoveryFilter;

import java.util.HashMap;

public class UPSXmlParser {

    private static UPSXmlParser handle = null;

    private HashMap monitorsTable = null;
    private HashMap defaultProperties = null;

    private UPSXmlParser() {

    }

    public static synchronized UPSXmlParser getInstance() {
        if (handle == null) {
            handle = new UPSXmlParser();
        }
        return handle;
    }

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
