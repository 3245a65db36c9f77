/*
 * Maps the categories "switch", "ups" and "printer" to one shared handler each, built once when
 * the class loads.
 */
package com.calvodex.itom.discovery.discoveryFilter;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryFilterRegistry {

    private static final Map<String, DiscoveryFilterHandler> HANDLERS = new HashMap<String, DiscoveryFilterHandler>();

    static {
        HANDLERS.put("switch", new SwitchFilterHandler());
        HANDLERS.put("ups", new UPSFilterHandler());
        HANDLERS.put("printer", new PrinterFilterHandler());
    }

    /**
     * Lookup is exact and case-sensitive; any other category, or null, returns null.
     */
    public static DiscoveryFilterHandler getHandler(String category) {
        return HANDLERS.get(category);
    }
}
