package com.calvodex.itom.fw;

import java.io.File;

/**
 * Paths of the install folder and of the files the library reads from it.
 * The install folder is the system property <code>itom.home</code>, else the working folder.
 */
public class FileConstants {

	/**
	 * Read once, when the class loads; setting itom.home afterwards changes no path here.
	 */
	public static final String rootDir = System.getProperty("itom.home", System.getProperty("user.dir"));

	public static final String CONF_DIR = rootDir + File.separator + "conf";

	public static final String LIB_DIR = rootDir + File.separator + "lib";

	public static final String ITOM_PROPERTIES = CONF_DIR + File.separator + "itom.properties";

	public static final String DEVICE_INVENTORY_INFO_XML = CONF_DIR + File.separator + "DeviceInventoryInfo.xml";

	public static final String DEVICE_INVENTORY_MAPPING_XML = CONF_DIR + File.separator + "DeviceInventoryMapping.xml";

	public static final String UPS_MONITORS_XML = CONF_DIR + File.separator + "UPSMonitors.xml";

	/**
	 * Read by AutoDiscovery.parseDeviceTypeXMLfile; maps scanned OS text to OS names.
	 */
	public static final String DEVICE_TYPE_XML = CONF_DIR + File.separator + "DeviceTypes.xml";
}
