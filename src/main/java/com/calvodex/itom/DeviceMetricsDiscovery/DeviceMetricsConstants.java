/*
 * String constants shared by device metric discovery: the metric names that DeviceMetricsHandler
 * compares requested metric names against, the functionalExpression type names that select special
 * processing of collected values, the name of the flag that controls how many metric definitions
 * are tried, and unit labels from bytes up to terabytes.
 */
package com.calvodex.itom.DeviceMetricsDiscovery;

public class DeviceMetricsConstants {

	public static final String XML_DELIMITER = "#OPM#";	
	public static final String XML_DEFAULT_DENOTER = "_OPMDEFAULT#";
	public static final String POLL_ALL_OIDS_FOR_DEVICE_METRICS = "POLL_ALL_OIDS_FOR_DEVICE_METRICS";

	public static final String BYTES = "Bytes";
	public static final String KBYTES = "KBytes";
	public static final String MBYTES = "MBytes";
	public static final String GBYTES = "GBytes";
	public static final String TBYTES = "TBytes";

	public static final String DEVICE_METRICS_REGEX = "regex";
	public static final String DEVICE_METRICS_NAME = "name";
	/**
	 * Apart from POLL_ALL_OIDS_FOR_DEVICE_METRICS, these are plain string values with no behaviour
	 * of their own.
	 */
	public static final String OPM_ALL_VENDOR = "OPM_ALL_VENDOR";

	public static final String SERIALNUMBER = "SerialNumber";
	public static final String MODEL = "Model";
	public static final String OSVERSION = "SoftwareVersion";
	public static final String OSNAME = "OperatingSystem";
	public static final String RAMSIZE = "RAM";
	public static final String HDDSIZE = "HDD";
	public static final String MACADDRESS = "MACAddress";
	public static final String MANUFACTURER = "Manufacturer";
	public static final String SERVICETAG = "ServiceTag";

	/**
	 * Gathers nine of the metric-name constants above into one array.
	 */
	public static String[] metricNames = { SERIALNUMBER, OSNAME, HDDSIZE, MACADDRESS, MODEL, OSVERSION, RAMSIZE,
			MANUFACTURER, SERVICETAG };

	/**
	 * Values of a definition's functionalExpression entry; DeviceMetricsHandler switches on them
	 * to pick MAC address lookup, RAM or fixed-disk sizing, or summing every WMI row.
	 */
	public static final String FE_SNMP_MACADDRESS = "SnmpMACAddress";
	public static final String FE_HRSTORAGE_FIXED_DISK = "HrStorageFixedDisk";
	public static final String FE_HRSTORAGE_RAM_SIZE = "HrStorageRamSize";
	public static final String FE_ADD_ALL_VALUES = "AddAllInstances";
}
