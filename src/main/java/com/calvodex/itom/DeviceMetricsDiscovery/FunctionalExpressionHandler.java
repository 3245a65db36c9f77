/*
 * Turns raw device readings from WMI maps and SNMP tables into sums, MAC strings, normalised sizes
 * and entity OIDs. Callers share one lazily created instance from getInstance. The unit converters
 * normalise RAM to megabytes and disk to gigabytes, and return 0 when the unit is unknown or a
 * failure occurs. The hrStorage methods fetch the storage type and allocation-unit columns through
 * the given DeviceMetricsSnmpHandler, keep rows of the wanted kind, and multiply each row's size
 * from the caller's map by its allocation unit. getSerialNumberAndOSVersion looks up an entity
 * index over its own SNMP handler and appends it to two fixed OIDs.
 */
package com.calvodex.itom.DeviceMetricsDiscovery;

import com.adventnet.snmp.snmp2.SnmpVar;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FunctionalExpressionHandler {

	/**
	 * Holds the instance handed out by getInstance; it stays null until the first call.
	 */
	private static FunctionalExpressionHandler functionalExpressionHandler = null;

	public static FunctionalExpressionHandler getInstance() {
		if (functionalExpressionHandler == null) {
			functionalExpressionHandler = new FunctionalExpressionHandler();
		}
		return functionalExpressionHandler;
	}

	/**
	 * Adds every value of every map, and a value that is null, not a String or not a whole number
	 * counts as 0. For example, [{a:"10", b:"x"}, {c:"5"}] gives 15, and an empty list gives 0.
	 */
	public long addAllInstances(List<Map<String, Object>> wmiData) {
		long sum = 0;

		for (Map<String, Object> wmiMap : wmiData) {
			for (String key : wmiMap.keySet()) {
				long value = 0;
				try {
					value = Long.parseLong((String) wmiMap.get(key));
				} catch (Exception e) {}

				sum += value;
			}
		}

		return sum;
	}

	/**
	 * Null or empty input gives "", and input that already has a colon is returned unchanged.
	 * Otherwise each space becomes a colon, so "00 1A 2B" gives "00:1A:2B", while a double space
	 * leaves an empty group.
	 */
	public String convertBytesToMacAddress(String bytes) {
		String macAddress = "";
		if (bytes == null || "".equals(bytes)) {
			return macAddress;
		}

		if (bytes.contains(":")) {
			return bytes;
		}

		macAddress = String.join(":", bytes.split(" "));
		return macAddress;
	}

	/**
	 * Integer division truncates, so 3,000,000 bytes gives 2 MB. Casting to int keeps only the low
	 * 32 bits when the result overflows. A null unit makes the switch throw, and the catch then
	 * returns 0.
	 */
	public int getRamSizeInMB(long ramSize, String unit) {
		int finalRamSize = 0;
		try {
			switch (unit) {
			case DeviceMetricsConstants.BYTES:
				finalRamSize = (int) (ramSize / 1048576);
				break;
			case DeviceMetricsConstants.KBYTES:
				finalRamSize = (int) (ramSize / 1024);
				break;
			case DeviceMetricsConstants.MBYTES:
				finalRamSize = (int) ramSize;
				break;
			case DeviceMetricsConstants.GBYTES:
				finalRamSize = (int) (ramSize * 1024);
				break;
			case DeviceMetricsConstants.TBYTES:
				finalRamSize = (int) (ramSize * 1024 * 1024);
				break;
			default:
				Logger.getLogger("rcout")
						.log(Level.SEVERE, "FunctionalExpression :: getRamSizeInMB : Unit " + unit + " is not defined...");
			}
		} catch (Exception ex) {
			Logger.getLogger("rcout").log(Level.SEVERE, "FunctionalExpression :: getRamSizeInMB : Exception occured while converting RAM size to MB...", ex);
		}
		return finalRamSize;
	}

	/**
	 * For example, 1,610,612,736 bytes gives 1 GB after truncation, and 2 TB gives 2048. An
	 * unknown unit is logged and returns 0, and a null unit is caught and returns 0.
	 */
	public int getHDDSizeinGB(long hddSize, String unit) {
		int finalHddSize = 0;
		try {
			switch (unit) {
			case DeviceMetricsConstants.BYTES:
				finalHddSize = (int) (hddSize / 1073741824);
				break;
			case DeviceMetricsConstants.KBYTES:
				finalHddSize = (int) (hddSize / 1048576);
				break;
			case DeviceMetricsConstants.MBYTES:
				finalHddSize = (int) (hddSize / 1024);
				break;
			case DeviceMetricsConstants.GBYTES:
				finalHddSize = (int) hddSize;
				break;
			case DeviceMetricsConstants.TBYTES:
				finalHddSize = (int) (hddSize * 1024);
				break;
			default:
				Logger.getLogger("rcout")
						.log(Level.SEVERE, "FunctionalExpression :: getHDDSizeinGB : Unit " + unit + " is not defined...");
			}
		} catch (Exception ex) {
			Logger.getLogger("rcout").log(Level.SEVERE, "FunctionalExpression :: getHDDSizeinGB : Exception occured while converting HDD size to GB...", ex);
		}
		return finalHddSize;
	}

	public long getSizeForHrStorageRam(DeviceMetricsSnmpHandler snmpHandler, Map<String, SnmpVar> snmpMap) {
		// Both public wrappers pass the same size column and differ only in the storage kind used
		// to filter rows.
		String sizeOid = ".1.3.6.1.2.1.25.2.3.1.5";
		return getHrStorageSize(snmpHandler, snmpMap, sizeOid, "ram");
	}

	public long getSizeForHrStorageFixedDisk(DeviceMetricsSnmpHandler snmpHandler, Map<String, SnmpVar> snmpMap) {
		String sizeOid = ".1.3.6.1.2.1.25.2.3.1.5";
		return getHrStorageSize(snmpHandler, snmpMap, sizeOid, "hdd");
	}

	/**
	 * Sums size times allocation unit over every type row that matches the requested kind. A kind
	 * other than "hdd" or "ram" matches no row and returns 0.
	 */
	private long getHrStorageSize(DeviceMetricsSnmpHandler snmpHandler, Map<String, SnmpVar> snmpMap, String sizeOid, String type) {
		String HRSTORAGEALLOCATIONUNITS = ".1.3.6.1.2.1.25.2.3.1.4";
		String HRSTORAGETYPE = ".1.3.6.1.2.1.25.2.3.1.2";

		long size = 0L;

		Map<String, SnmpVar> allocationUnitsMap = snmpHandler.getMultipleSnmpValues(HRSTORAGEALLOCATIONUNITS);

		Logger.getLogger("rcout").log(Level.INFO, "FunctionalExpressionHandler :: getHrStorageSize : HR Storage Allocation unit values : " + allocationUnitsMap);
		Map<String, SnmpVar> typeMap = snmpHandler.getMultipleSnmpValues(HRSTORAGETYPE);

		Logger.getLogger("rcout").log(Level.INFO, "FunctionalExpressionHandler :: getHrStorageSize : HR Storage type : " + type + " matching with types : " + typeMap);

		for (String oid : typeMap.keySet()) {

			boolean canCalculate = false;

			String typeRes = typeMap.get(oid).toString();

			// The type value is tested by numeric OID suffix and also by symbolic name, so a row
			// matches whichever of these forms the value prints as.
			if ("hdd".equals(type)) {
				canCalculate = typeRes.endsWith(".25.2.1.4") || typeRes.indexOf("hrStorageFixedDisk") != -1 || typeRes.endsWith("hrStorageTypes.4");
			} else if ("ram".equals(type)) {
				canCalculate = typeRes.endsWith(".25.2.1.2") || typeRes.indexOf("hrStorageRam") != -1 || typeRes.endsWith("hrStorageTypes.2");
			}

			if (canCalculate) {

				// The row index taken from the type OID is appended to both the allocation-units
				// and size column OIDs, so all three values refer to the same row.
				String index = DeviceMetricsUtil.getIndexForOid(oid, HRSTORAGETYPE);

				if (!DeviceMetricsUtil.isNullOrEmpty(index)) {
					SnmpVar allocationUnits = allocationUnitsMap.get(HRSTORAGEALLOCATIONUNITS + index);

					SnmpVar sizeVar = snmpMap.get(sizeOid + index);

					try {
						// Parsing through double accepts decimal text, and the fraction is then
						// dropped.
						long used = (long) Double.parseDouble(sizeVar.toString());

						// a negative value is a wrapped 32-bit counter
						if (used < 0) {
							// For example, -2 becomes 4,294,967,294.
							used = used + 4294967296L;
						}
						// For example, 4096 allocation units times 262,144 gives 1,073,741,824. A
						// missing entry in either map throws, and the catch logs it and skips only
						// that row.
						size += (Long.parseLong(allocationUnits.toString()) * used);
					} catch (Exception e) {
						Logger.getLogger("rcout").log(Level.SEVERE, "FunctionalExpressionHandler :: getHrStorageSize : No size or allocation unit for hrStorage index " + index, e);
					}
				}
			}
		}

		return size;
	}

	/**
	 * Returns the two fixed entity OIDs, each suffixed with the chosen index when one is found and
	 * left bare otherwise.
	 */
	public String[] getSerialNumberAndOSVersion(Properties moprop, boolean isCiscoVendor) {
		String hardwareInfoOID[] = { ".1.3.6.1.2.1.47.1.1.1.1.10", ".1.3.6.1.2.1.47.1.1.1.1.11" };
		try {
			String entityOid = ".1.3.6.1.4.1.9.9.500.1.2.1.1.3";
			DeviceMetricsSnmpHandler snmpHandler = new DeviceMetricsSnmpHandler(moprop);
			String entityIndex = null;
			boolean entityFound = false;

			// For Cisco devices the first row whose value is "1", in the map's iteration order,
			// supplies the index.
			if (isCiscoVendor) {
				Map<String, SnmpVar> snmpMap = snmpHandler.getMultipleSnmpValues(entityOid);
				if (!snmpHandler.errorOccurred(snmpMap)) {
					for (String oidWithIndex : snmpMap.keySet()) {
						String resVal = snmpMap.get(oidWithIndex).toString();
						if (resVal != null && !resVal.equalsIgnoreCase("NULL")) {

							String val = resVal.trim();

							if ("1".equals(val)) {
								entityIndex = DeviceMetricsUtil.getIndexForOid(oidWithIndex, entityOid);
								entityFound = true;
								break;
							}
						}
					}
				}
			}

			// The .5 column is searched for "3" only when the vendor is not Cisco or the first
			// search found nothing.
			if (!entityFound) {
				entityOid = ".1.3.6.1.2.1.47.1.1.1.1.5";
				Map<String, SnmpVar> snmpMap = snmpHandler.getMultipleSnmpValues(entityOid);
				if (!snmpHandler.errorOccurred(snmpMap)) {
					for (String oidWithIndex : snmpMap.keySet()) {
						String resVal = snmpMap.get(oidWithIndex).toString();
						if (resVal != null && !resVal.equalsIgnoreCase("NULL")) {
							String val = resVal.trim();
							if ("3".equals(val)) {
								entityIndex = DeviceMetricsUtil.getIndexForOid(oidWithIndex, entityOid);
								entityFound = true;
								break;
							}
						}
					}
				}
			}
			// The handler is released before the OIDs are built, since no further SNMP requests
			// follow.
			snmpHandler.releaseResources();

			if (entityFound && entityIndex != null && !"".equalsIgnoreCase(entityIndex.trim())) {
				hardwareInfoOID[0] = hardwareInfoOID[0] + entityIndex;
				hardwareInfoOID[1] = hardwareInfoOID[1] + entityIndex;
			}

		} catch (Exception ex) {
			// After an exception the array is still returned, holding whatever OIDs it had at that
			// point.
			Logger.getLogger("rcout").log(Level.SEVERE, "FunctionalExpressionHandler :: " + moprop.getProperty("name") + " getSerialNumberAndOSVersion : Exception occurred", ex);
		}

		Logger.getLogger("rcout").log(Level.INFO, "FunctionalExpression :: getSerialNumberAndOSVersion : " + moprop.getProperty("name") + " hardwareInfoOID[0] ---- " + hardwareInfoOID[0] + ", hardwareInfoOID[1] ------ " + hardwareInfoOID[1]);
		return hardwareInfoOID;
	}
}
