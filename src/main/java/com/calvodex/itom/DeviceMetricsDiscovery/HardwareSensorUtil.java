/*
 * Collects hardware inventory for a managed device over SNMP and stores it in a Properties object.
 * The inventory covers manufacturer, model, serial number, OS and software version.
 * populateHardwareInfo is the entry point: it reads category, type and vendor from the device
 * properties. It then either dispatches straight to doDeepDiscovery or, for server and
 * domain-controller categories, probes one OID per manufacturer in a fixed order to pick the
 * vendor. doDeepDiscovery polls a vendor-specific OID list through a GET or GET-NEXT helper and
 * writes non-null answers; in most network-device branches, non-blank values already held in the
 * hardware properties override the polled ones. Each SNMP helper builds a fresh target from the
 * device's connection properties and releases it after one request.
 */
package com.calvodex.itom.DeviceMetricsDiscovery;

import com.adventnet.snmp.beans.SnmpTarget;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HardwareSensorUtil 
{
	
	/**
	 * Class-wide hardware properties; the setter replaces the held reference with the caller's
	 * object instead of copying it.
	 */
	private static Properties globalHardwareProp = new Properties();
	/**
	 * Exact, case-sensitive aliases checked with List.contains, both in the dispatch test and in
	 * the last branch of doDeepDiscovery; the list is public and mutable, so any change affects
	 * both places.
	 */
	public static List<String> hpVendorNames = new ArrayList<String>(Arrays.asList("Hewlett-Packard", "HPE", "HP"));
		
	public static void setGlobalHardwareProp(Properties hardwareProp){
		globalHardwareProp = hardwareProp;
	}
	
	public static Properties getGlobalHardwareProp() {
		return globalHardwareProp;
	}

	/**
	 * Callers must use the return value: when a rule matches, it is the result of doDeepDiscovery,
	 * which is a new object if hardwareProp was null or empty. category and type are dereferenced
	 * without checks, so both must be present in moprop; vendorName may be null.
	 */
	public static Properties populateHardwareInfo(Properties moprop, Properties hardwareProp) throws SQLException{
		
		String category = moprop.getProperty("category");
		String deviceType = moprop.getProperty("type");
		String vendorname = moprop.getProperty("vendorName");
		// Devices matched here skip the server probes. Because && binds tighter than ||, each of
		// the last two clauses reads as category AND non-null vendor AND vendor substring. For
		// example, category "Core Switch" with a vendor listed in hpVendorNames matches through
		// the fourth clause.
		if ((vendorname != null && vendorname.equalsIgnoreCase("Cisco") && category.indexOf("UCS")==-1)
				|| (vendorname != null && vendorname.equalsIgnoreCase("Juniper"))
				|| deviceType.contains("Check Point") || deviceType.contains("CheckPoint") 
				|| (hpVendorNames.contains(vendorname) && category.contains("Switch"))
				|| (category.contains("Firewall")) && vendorname != null && vendorname.contains("Palo Alto")
				|| (category.contains("Switch")) && vendorname != null && vendorname.contains("Huawei")) {
			// A null vendor is passed as the empty string so the equalsIgnoreCase calls in
			// doDeepDiscovery do not throw; the trimmed name is matched again there to pick a
			// branch.
			return doDeepDiscovery(moprop, hardwareProp, vendorname == null ? "" : vendorname.trim(), category);
		}else {
			String vendor = null;
			// Each probe is a separate SNMP GET with its own timeout and retries, so a server that
			// answers none of them costs four round trips before hardwareProp comes back
			// untouched.
			if(category.equalsIgnoreCase("Server") || category.equalsIgnoreCase("DomainController")){
				// The first probe that answers wins; the vendor string chosen in each step must
				// equal, ignoring case, a branch name tested in doDeepDiscovery.
				boolean hpVal = checkIsServerManufacturer(moprop, ".1.3.6.1.4.1.232.11.2.2.1.0");
				if(hpVal){
					vendor = "HP";
					return doDeepDiscovery(moprop, hardwareProp, vendor, category);
				}else{
					boolean dellVal = checkIsServerManufacturer(moprop, ".1.3.6.1.4.1.674.10892.1.100.1.0");
					if(dellVal){
						vendor = "Dell";
						return doDeepDiscovery(moprop, hardwareProp, vendor, category);
					}else{
						boolean superMicroVal = checkIsServerManufacturer(moprop, ".1.3.6.1.4.1.10876.100.1.7.1.6.1");
						if(superMicroVal){
							vendor = "Supermicro";
							return doDeepDiscovery(moprop, hardwareProp, vendor, category);
						}else {
							boolean fujitsu = checkIsServerManufacturer(moprop, ".1.3.6.1.4.1.231.2.10.2.2.5.1.2.0");
							if(fujitsu){
								vendor = "Fujitsu";
								return doDeepDiscovery(moprop, hardwareProp, vendor, category);
							}
						}
					}

				}
			}
			// Reached when no rule or probe matches; the caller's object is returned as given,
			// possibly null.
			return hardwareProp;
		}
	}
	
	
	/**
	 * Branches are tested in order and at most one runs; a vendor matching none returns hwProp
	 * with nothing added. Only the last two branches catch exceptions. Elsewhere a failure in the
	 * SNMP helpers propagates to the caller, such as a NumberFormatException from a missing port.
	 */
	private static Properties doDeepDiscovery(Properties moProp, Properties hwProp, String vendor, String category) throws SQLException{
		String info_serialNumber = null;
		String info_osVersion = null;
		String info_model = null;
		String deviceType = moProp.getProperty("type");
		// Existing serial, version and model are captured first so that later branches can prefer
		// them over freshly polled values. A null or empty input is replaced by a new object.
		if(hwProp != null && !hwProp.isEmpty()){
			info_serialNumber = hwProp.getProperty("SerialNumber");
			info_osVersion = hwProp.getProperty("SoftwareVersion");
			info_model = hwProp.getProperty("Model");
			
		}else {
			hwProp = new Properties();
		}
		if(vendor.equalsIgnoreCase("Dell")){
			String oids[] = new String[5];
			oids[0] = ".1.3.6.1.4.1.674.10892.1.300.10.1.8.1"; // manufacturer
			oids[1] = ".1.3.6.1.4.1.674.10892.1.300.10.1.9.1"; // model
			oids[2] = ".1.3.6.1.4.1.674.10892.1.300.10.1.11.1"; // service tag
			oids[3] = ".1.3.6.1.4.1.674.10892.1.400.10.1.6.1"; // OS
			oids[4] = ".1.3.6.1.4.1.674.10892.1.400.10.1.7.1"; // OS version
			
			String HW_Manufacturer;
			String HW_Model;
			String HW_ServiceTag;
			String HW_OS;
			// Never assigned in this branch, so the SerialNumber setProperty below writes nothing
			// and any existing entry stays.
			String HW_Serialnumber = null;
			String HW_OSVERSION = null;
			
			// The response array follows the order of oids. A null response means the GET failed,
			// which the helper has already logged, and leaves hwProp untouched.
			String[] response = getSnmpValues(moProp, oids);
			if(response != null){
				HW_Manufacturer = response[0];
				HW_Model = response[1];
				HW_ServiceTag = response[2];
				HW_OS = response[3];
				HW_OSVERSION = response[4];
				
				// setProperty ignores null elements, so a value missing from the reply does not
				// erase an earlier one.
				setProperty(hwProp, "Manufacturer", HW_Manufacturer);
				setProperty(hwProp, "Model", HW_Model);
				setProperty(hwProp, "ServiceTag", HW_ServiceTag);
				setProperty(hwProp, "OperatingSystem", HW_OS);
				setProperty(hwProp, "SoftwareVersion", HW_OSVERSION);
				setProperty(hwProp, "SerialNumber", HW_Serialnumber);
				// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff in the JVM's default time
				// zone.
				setProperty(hwProp, "LAST_UPDATED_TIME", new Timestamp (System.currentTimeMillis()).toString());
				setProperty(hwProp, "deviceName", moProp.getProperty("name"));
			}
			
		} else if (vendor.equalsIgnoreCase("HP") && (category.equalsIgnoreCase("Server") || category.equalsIgnoreCase("DomainController"))) {
			
			String oids[] = new String[5];
			oids[0] = ".1.3.6.1.4.1.232.11.2.2.1.0"; // OS
			oids[1] = ".1.3.6.1.4.1.232.11.2.2.2.0"; // OS version
			oids[2] = ".1.3.6.1.4.1.232.2.2.2.1.0"; // serial number
			oids[3] = ".1.3.6.1.4.1.232.2.2.2.6.0"; // service tag
			oids[4] = ".1.3.6.1.4.1.232.2.2.4.2.0"; // model
			
			String HW_Manufacturer;
			String HW_Model = null;
			String HW_ServiceTag = null;
			String HW_OS;
			String HW_Serialnumber = null;
			String HW_OSVERSION = null;
			
			String[] response = getSnmpValues(moProp, oids);
			if(response != null){
				// The manufacturer is a fixed literal here. The OID order differs from the
				// previous branch, so each index is mapped by its position in this list.
				HW_Manufacturer = "HP";
				HW_OS = response[0];
				HW_OSVERSION = response[1];
				HW_Serialnumber = response[2];
				HW_ServiceTag = response[3];
				HW_Model = response[4];
				
				setProperty(hwProp, "Manufacturer", HW_Manufacturer);
				setProperty(hwProp, "Model", HW_Model);
				setProperty(hwProp, "ServiceTag", HW_ServiceTag);
				setProperty(hwProp, "OperatingSystem", HW_OS);
				setProperty(hwProp, "SoftwareVersion", HW_OSVERSION);
				setProperty(hwProp, "SerialNumber", HW_Serialnumber);
				setProperty(hwProp, "LAST_UPDATED_TIME", new Timestamp (System.currentTimeMillis()).toString());
				setProperty(hwProp, "deviceName", moProp.getProperty("name"));
			}

		} else if (vendor.equalsIgnoreCase("Fujitsu")) {
			
			String oids[] = new String[4];
			oids[0] = ".1.3.6.1.4.1.231.2.10.2.1.4.0"; // OS
			oids[1] = ".1.3.6.1.4.1.231.2.10.2.2.5.10.3.1.3.0"; // serial number
			oids[2] = ".1.3.6.1.4.1.231.2.10.2.2.5.10.7.0"; // UUID
			oids[3] = ".1.3.6.1.4.1.231.2.10.2.2.5.10.3.1.4.0"; // model
			
			String HW_Manufacturer;
			String HW_Model = null;
			String HW_ServiceTag = null;
			String HW_OS;
			String HW_Serialnumber = null;
			String HW_UUID = null;
			String HW_OSVERSION = null;
			String HW_architecture = null;
			
			String[] response = getSnmpValues(moProp, oids);
			if(response != null){
				HW_Manufacturer = "Fujitsu";
				HW_OS = response[0];
				HW_Serialnumber = response[1]; 
				HW_UUID = response[2];
				HW_Model = response[3];
				
				setProperty(hwProp, "Manufacturer", HW_Manufacturer);
				setProperty(hwProp, "Model", HW_Model);
				// HW_ServiceTag, HW_OSVERSION and HW_architecture are never assigned in this
				// branch, so these three calls write nothing.
				setProperty(hwProp, "ServiceTag", HW_ServiceTag);
				setProperty(hwProp, "OperatingSystem", HW_OS);
				setProperty(hwProp, "SoftwareVersion", HW_OSVERSION);
				setProperty(hwProp, "SerialNumber", HW_Serialnumber);
				setProperty(hwProp, "UUID", HW_UUID);
				setProperty(hwProp, "ARCHITECTURE", HW_architecture);
				setProperty(hwProp, "LAST_UPDATED_TIME", new Timestamp (System.currentTimeMillis()).toString());
				setProperty(hwProp, "deviceName", moProp.getProperty("name"));
			}

		} else if (vendor.equalsIgnoreCase("Cisco")){
			
			String oids[] = new String[2];
			oids[0] = ".1.3.6.1.2.1.47.1.1.1.1.13"; // model
			oids[1] = ".1.3.6.1.2.1.47.1.1.1.1.11"; // serial number
			
			String HW_Manufacturer =  null;
			String HW_Model = null;
			String HW_Serialnumber = null;	
			String HW_OSVERSION = null;
			
			// GET-NEXT returns, for each OID, the value of the next object the agent holds after
			// it. Each element therefore comes from whichever instance follows the given prefix.
			String[] response = getNextSnmpValues(moProp, oids);
			if(response != null){
				HW_Manufacturer = "Cisco";
				HW_Model = response[0];
				HW_Serialnumber = response[1]; 
				
				// A non-blank stored serial always replaces the polled one.
				if(!isNullOrBlank(info_serialNumber)) {
					HW_Serialnumber = info_serialNumber;
				}
				// A stored model wins unless it merely equals the device type; in that case it is
				// used only when nothing was polled. Example: stored "X100" with type "Router"
				// keeps X100. Stored "Router" equal to the type, with "ABC" polled, keeps ABC.
				if(!isNullOrBlank(info_model) && ( !info_model.equals(deviceType) || isNullOrBlank(HW_Model)) ) {
					HW_Model = info_model;
				}
				if(!isNullOrBlank(info_osVersion)) {
					HW_OSVERSION = info_osVersion;
				}
				setProperty(hwProp, "Manufacturer", HW_Manufacturer);
				setProperty(hwProp, "Model", HW_Model);
				setProperty(hwProp, "SoftwareVersion", HW_OSVERSION);
				setProperty(hwProp, "SerialNumber", HW_Serialnumber);
				setProperty(hwProp, "LAST_UPDATED_TIME", new Timestamp (System.currentTimeMillis()).toString());
				setProperty(hwProp, "deviceName", moProp.getProperty("name"));
			}
		} else if (vendor.equalsIgnoreCase("Juniper")){
			
			String oids[] = new String[2];
			oids[0] = ".1.3.6.1.4.1.2636.3.1.2.0"; // model
			oids[1] = ".1.3.6.1.4.1.2636.3.1.3.0"; // serial number
			
			String HW_Manufacturer =  null;
			String HW_OS = null;
			String HW_OSVERSION = null;
			String HW_Model = null;
			String HW_Serialnumber = null;
			
			String[] response = getSnmpValues(moProp, oids);
			if(response != null){
				HW_Manufacturer = "Juniper";
				// The OS name is a fixed literal, not polled.
				HW_OS = "JUN OS";
				HW_Model = response[0];
				HW_Serialnumber = response[1]; 
				
				
				if(!isNullOrBlank(info_serialNumber)) {
					HW_Serialnumber = info_serialNumber;
				}
				if(!isNullOrBlank(info_model) && ( !info_model.equals(deviceType) || isNullOrBlank(HW_Model)) ) {
					HW_Model = info_model;
				}
				if(!isNullOrBlank(info_osVersion)) {
					HW_OSVERSION = info_osVersion;
				}
				setProperty(hwProp, "Manufacturer", HW_Manufacturer);
				setProperty(hwProp, "Model", HW_Model);
				setProperty(hwProp, "OperatingSystem", HW_OS);
				setProperty(hwProp, "SoftwareVersion", HW_OSVERSION);
				setProperty(hwProp, "SerialNumber", HW_Serialnumber);
				setProperty(hwProp, "LAST_UPDATED_TIME", new Timestamp (System.currentTimeMillis()).toString());
				setProperty(hwProp, "deviceName", moProp.getProperty("name"));
			}
		} else if (vendor.contains("CheckPoint") || vendor.contains("Check Point")) {
			
			String oids[] = new String[2];
			oids[0] = ".1.3.6.1.4.1.2620.1.6.5.2.0"; // OS version
			oids[1] = ".1.3.6.1.4.1.2620.1.6.16.3.0"; // serial number
			
			String HW_SerialNumber = null;
			String HW_OSVersion = null;
			// Starts as the empty string and no OID fills it, so isNullOrBlank is true and any
			// non-blank stored model is taken. Otherwise an empty Model is written, since
			// setProperty only skips null.
			String HW_Model = "";
			String HW_Manufacturer = null;
			
			String[] response = getSnmpValues(moProp, oids); 
			if(response != null){
				HW_OSVersion = response[0];
				HW_SerialNumber = response[1]; 
				
				if(!isNullOrBlank(info_serialNumber)) {
					HW_SerialNumber = info_serialNumber;
				}
				if(!isNullOrBlank(info_osVersion)) {
					HW_OSVersion = info_osVersion;
				}
				if(!isNullOrBlank(info_model) && ( !info_model.equals(deviceType) || isNullOrBlank(HW_Model) ) ) {
					HW_Model = info_model;
				}
				
				// HW_Manufacturer is never assigned in this branch, so no Manufacturer key is
				// written.
				setProperty(hwProp, "Manufacturer", HW_Manufacturer);
				setProperty(hwProp, "Model", HW_Model);
				setProperty(hwProp, "SoftwareVersion", HW_OSVersion);
				setProperty(hwProp, "SerialNumber", HW_SerialNumber);
				setProperty(hwProp, "LAST_UPDATED_TIME", new Timestamp (System.currentTimeMillis()).toString());
				setProperty(hwProp, "deviceName", moProp.getProperty("name"));
			}
		} else if (vendor.equalsIgnoreCase("Palo Alto Networks")) {
		
			String oids[] = new String[4];
			oids[0] = ".1.3.6.1.4.1.25461.2.1.2.1.1.0"; // OS version
			oids[1] = ".1.3.6.1.4.1.25461.2.1.2.1.3.0"; // serial number
			// Unlike the GET-NEXT branches that use the same prefixes, these two end in .1, naming
			// a single instance, so the plain GET helper is used.
			oids[2] = ".1.3.6.1.2.1.47.1.1.1.1.13.1"; // model
			oids[3] = ".1.3.6.1.2.1.47.1.1.1.1.12.1"; // manufacturer
			
			String HW_SerialNumber = null;
			String HW_OSVersion = null;
			String HW_Model = "";
			String HW_Manufacturer = null;
			
			String[] response = getSnmpValues(moProp, oids); 
			if(response != null){
				HW_OSVersion = response[0];
				HW_SerialNumber = response[1]; 
				HW_Model = response[2];
				HW_Manufacturer = response[3];
				
				if(!isNullOrBlank(info_serialNumber)) {
					HW_SerialNumber = info_serialNumber;
				}
				if(!isNullOrBlank(info_model) && ( !info_model.equals(deviceType) || isNullOrBlank(HW_Model)) ) {
					HW_Model = info_model;
				}
				if(!isNullOrBlank(info_osVersion)) {
					HW_OSVersion = info_osVersion;
				}
				
				setProperty(hwProp, "Manufacturer", HW_Manufacturer);
				setProperty(hwProp, "Model", HW_Model);
				setProperty(hwProp, "SoftwareVersion", HW_OSVersion);
				setProperty(hwProp, "SerialNumber", HW_SerialNumber);
				setProperty(hwProp, "LAST_UPDATED_TIME", new Timestamp (System.currentTimeMillis()).toString());
				setProperty(hwProp, "deviceName", moProp.getProperty("name"));
			}
		} else if (vendor.equalsIgnoreCase("Huawei")) {
		
			// The model comes from its own GET, issued before the GET-NEXT. If it fails, res is
			// null, but the rest of the branch still runs.
			String[] res = getSnmpValues(moProp, new String[] {".1.3.6.1.4.1.2011.5.25.31.6.5.0"});
			String oids[] = new String[3];
			oids[0] = ".1.3.6.1.2.1.47.1.1.1.1.10"; // OS version
			oids[1] = ".1.3.6.1.2.1.47.1.1.1.1.11"; // serial number
			oids[2] = ".1.3.6.1.2.1.47.1.1.1.1.12"; // manufacturer
			
			String HW_SerialNumber = null;
			String HW_OSVersion = null;
			String HW_Model = null;
			String HW_Manufacturer = null;
			
			String[] response = getNextSnmpValues(moProp, oids); 
			if(response != null){
				HW_OSVersion = response[0];
				HW_SerialNumber = response[1]; 
				HW_Manufacturer = response[2];
				
				// When res is null, HW_Model stays null, so a non-blank stored model is then
				// always taken by the rule below.
				if (res != null && res.length > 0) {
					HW_Model = res[0];
				}
				
				if(!isNullOrBlank(info_serialNumber)) {
					HW_SerialNumber = info_serialNumber;
				}
				if(!isNullOrBlank(info_model) && ( !info_model.equals(deviceType) || isNullOrBlank(HW_Model)) ) {
					HW_Model = info_model;
				}
				if(!isNullOrBlank(info_osVersion)) {
					HW_OSVersion = info_osVersion;
				}
				
				setProperty(hwProp, "Manufacturer", HW_Manufacturer);
				setProperty(hwProp, "Model", HW_Model);
				setProperty(hwProp, "SoftwareVersion", HW_OSVersion);
				setProperty(hwProp, "SerialNumber", HW_SerialNumber);
				setProperty(hwProp, "LAST_UPDATED_TIME", new Timestamp (System.currentTimeMillis()).toString());
				setProperty(hwProp, "deviceName", moProp.getProperty("name"));
			}
		}  else if (vendor.equalsIgnoreCase("Supermicro")) {
			
			// Exceptions here are caught without logging; hwProp keeps whatever was set before the
			// failure.
			try{
				String oids[] = new String[3];
				oids[0] = ".1.3.6.1.4.1.10876.100.1.6.1.10.1"; // manufacturer
				oids[1] = ".1.3.6.1.4.1.10876.100.1.7.1.6.1"; // operating system
				oids[2] = ".1.3.6.1.4.1.10876.100.1.7.1.7.1"; // software version
				
				String HW_Manufacturer;
				String HW_OS;
				String HW_OSVERSION = null;
				
				String[] response = getSnmpValues(moProp, oids);
				
				if(response != null){
					HW_Manufacturer = response[0];
					HW_OS = response[1];
					HW_OSVERSION = response[2];
					
					setProperty(hwProp, "Manufacturer", HW_Manufacturer);
					setProperty(hwProp, "OperatingSystem", HW_OS);
					setProperty(hwProp, "SoftwareVersion", HW_OSVERSION);
					setProperty(hwProp, "LAST_UPDATED_TIME", new Timestamp (System.currentTimeMillis()).toString());
					setProperty(hwProp, "deviceName", moProp.getProperty("name"));
				}
			}catch(Exception ex){}
			
		} else if(hpVendorNames.contains(vendor)) { // HP
			
			try {
			
				// OID's to fetch Model and Serialnumber
				String[] oids = new String[2];
				oids[0] = ".1.3.6.1.2.1.47.1.1.1.1.13";
				oids[1] = ".1.3.6.1.2.1.47.1.1.1.1.11";
				
				String HW_Model = null;
				String HW_Serialnumber = null;
				String HW_OSVERSION = null;
				
				String[] resp = getNextSnmpValues(moProp, oids);
				if(resp != null){
					HW_Model = resp[0];
					HW_Serialnumber = resp[1];
					
					if(!isNullOrBlank(info_serialNumber)) {
						HW_Serialnumber = info_serialNumber;
					}
					if(!isNullOrBlank(info_model) && ( !info_model.equals(deviceType) || isNullOrBlank(HW_Model)) ) {
						HW_Model = info_model;
					}
					if(!isNullOrBlank(info_osVersion)) {
						HW_OSVERSION = info_osVersion;
					}
					// The manufacturer is always the same literal, whichever alias matched.
					setProperty(hwProp, "Manufacturer", "Hewlett-Packard");
					setProperty(hwProp, "Model", HW_Model);
					setProperty(hwProp, "SoftwareVersion", HW_OSVERSION);
					setProperty(hwProp, "SerialNumber", HW_Serialnumber);
					setProperty(hwProp, "LAST_UPDATED_TIME", new Timestamp (System.currentTimeMillis()).toString());
					setProperty(hwProp, "deviceName", moProp.getProperty("name"));
				}
			
			} catch(Exception ex) {
				// Logs with the stack trace; hwProp is then returned with whatever was written
				// before the failure.
				Logger.getLogger("rcout").log(Level.SEVERE, "HardwareSensorUtil :: doDeepDiscovery : Exception while initializiing Hardware Informations - "+ex.getMessage(), ex);
			}
		
		} 

		return hwProp;
	}
	
	/**
	 * Sends one GET for all oids and returns the values in oids order, or null after logging the
	 * target's error string. moprop must hold hostName, snmpport, community, version, snmpTimeout
	 * and snmpRetries. A missing or non-numeric port, timeout or retry count makes
	 * Integer.parseInt throw, and a missing version throws NullPointerException.
	 */
	private static String[] getSnmpValues(Properties moprop, String oids[])
	{
		String host = moprop.getProperty("hostName");
		int port = Integer.parseInt(moprop.getProperty("snmpport"));
		String community = moprop.getProperty("community");
		String version = moprop.getProperty("version");
		
		SnmpTarget target = new SnmpTarget();
		target.setTargetHost(host);
		target.setTimeout(Integer.parseInt(moprop.getProperty("snmpTimeout")));
		target.setRetries(Integer.parseInt(moprop.getProperty("snmpRetries")));
		target.setTargetPort(port);
		target.setCommunity(community);
		
		// "v2" maps to 1, "v3" to 3, and anything else, including "v1", to 0. The community is set
		// for every version; v3 additionally sets only the principal and context name.
		if(version.equalsIgnoreCase("v2")){
			target.setSnmpVersion(1);
		}else if(version.equalsIgnoreCase("v3")){
			target.setSnmpVersion(3);
			target.setPrincipal(moprop.getProperty("userName"));
			target.setContextName(moprop.getProperty("contextName"));
		}else{
			target.setSnmpVersion(0);
		}
		target.setObjectIDList(oids);
		String[] response = target.snmpGetList();
		
		// releaseResources runs whether or not the request succeeded; the error string is read
		// from the same target afterwards.
		target.releaseResources();
		if(response == null){
			Logger.getLogger("rcout").log(Level.SEVERE, "[Hardware Monitoring] Error while doing deep discovery of device  : "+moprop.getProperty("name")+". Error : "+target.getErrorString());
		}
		return response;
	}
	
	/**
	 * Same setup as getSnmpValues but sends GET-NEXT, so each result belongs to the object after
	 * its OID. The configuration is repeated in three helpers and must be kept in step.
	 */
	private static String[] getNextSnmpValues(Properties moprop, String oids[])
	{
		String host = moprop.getProperty("hostName");
		int port = Integer.parseInt(moprop.getProperty("snmpport"));
		String community = moprop.getProperty("community");
		String version = moprop.getProperty("version");
		
		SnmpTarget target = new SnmpTarget();
		target.setTargetHost(host);
		target.setTimeout(Integer.parseInt(moprop.getProperty("snmpTimeout")));
		target.setRetries(Integer.parseInt(moprop.getProperty("snmpRetries")));
		target.setTargetPort(port);
		target.setCommunity(community);
		
		if(version.equalsIgnoreCase("v2")){
			target.setSnmpVersion(1);
		}else if(version.equalsIgnoreCase("v3")){
			target.setSnmpVersion(3);
			target.setPrincipal(moprop.getProperty("userName"));
			target.setContextName(moprop.getProperty("contextName"));
		}else{
			target.setSnmpVersion(0);
		}
		target.setObjectIDList(oids);
		String[] response = target.snmpGetNextList();
		
		target.releaseResources();
		if(response == null){
			Logger.getLogger("rcout").log(Level.SEVERE, "[Hardware Monitoring] Error while doing deep discovery of device  : "+moprop.getProperty("name")+". Error : "+target.getErrorString());
		}
		return response;
	}
	
	/**
	 * Returns true when the agent answers a GET for oid. Any exception, including a parse error
	 * from moprop, is logged and yields false.
	 */
	public static boolean checkIsServerManufacturer(Properties moprop, String oid)
	{
		boolean response = false;
		try{
			String host = moprop.getProperty("hostName");
			int port = Integer.parseInt(moprop.getProperty("snmpport"));
			String community = moprop.getProperty("community");
			String version = moprop.getProperty("version");
			
			SnmpTarget target = new SnmpTarget();
			target.setTargetHost(host);
			target.setTimeout(Integer.parseInt(moprop.getProperty("snmpTimeout")));
			target.setRetries(Integer.parseInt(moprop.getProperty("snmpRetries")));
			target.setTargetPort(port);
			target.setCommunity(community);
			
			if(version.equalsIgnoreCase("v2")){
				target.setSnmpVersion(1);
			}else if(version.equalsIgnoreCase("v3")){
				target.setSnmpVersion(3);
				target.setPrincipal(moprop.getProperty("userName"));
				target.setContextName(moprop.getProperty("contextName"));
			}else{
				target.setSnmpVersion(0);
			}
			
			target.setObjectID(oid);
			
			String res = target.snmpGet();
			target.releaseResources();
			// Null means there was no reply or the request failed.
			if(res == null)
				return false;
			// For versions 1 and 3, a positive error index means the agent flagged the requested
			// OID, so it counts as absent. For version 0, any non-null value counts as present.
			if((target.getSnmpVersion() == 1 || target.getSnmpVersion() == 3) && target.getErrorIndex() > 0)
				response = false;
			else
				response = true;
		}catch(Exception e){
			Logger.getLogger("rcout").log(Level.SEVERE, "[Hardware Monitoring] Error while checking server manufacturer for device  : "+moprop.getProperty("name")+". Error : "+e.getMessage());
		}
		return response;
	}
	
	/**
	 * Never passes null to Properties.setProperty, which would throw, and lets existing entries
	 * survive an empty poll; empty strings are still written.
	 */
	private static void setProperty(Properties hwProp, String key, String value) {
		if (value != null) {
			hwProp.setProperty(key, value);
		}
	}
	
	/**
	 * Whitespace-only strings count as blank; this decides whether stored values override polled
	 * ones.
	 */
	private static boolean isNullOrBlank(String validateString) {
		return ((validateString == null) || (validateString.trim().equals("")));
	}

}
