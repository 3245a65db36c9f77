/*
 * Contract for category-specific probes that turn a device's properties into extra discovered
 * properties.
 */
package com.calvodex.itom.discovery.discoveryFilter;

import java.util.Properties;

public interface DiscoveryFilterHandler {

    Properties applyFilter(Properties moprop);

}
