package com.calvodex.itom.DeviceMetricsDiscovery;

import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class which collects device metric information. Returns the properties of the device metrics.
 * <p>One device device metrics properties are determined,  this class provide funtions
 *  to return the set properties {@link DeviceMetrics}</p> 
 *  
 *
 */
public class DeviceMetricsCollection{
	private static DeviceMetricsCollection deviceMetricsCollection = null;

	/**
	 * Private constructor; use {@link #getInstance()}.
	 */
	private DeviceMetricsCollection(){
		
	}
	
	/**
	 * Returns a single instance of this class
	 * <p><code>DeviceMetricsCollection</code> object maintains a single instance, to avoid
	 * the creation of unwanted objects</p>
	 * 
	 * @return deviceMetricsCollection Single instance of this class.
	 */
	public static DeviceMetricsCollection getInstance() {
		// Created lazily on the first call.
		if (deviceMetricsCollection == null) {
			deviceMetricsCollection = new DeviceMetricsCollection();
		}
		return deviceMetricsCollection;
	}
	
	/**
	 * Method used to collect the <code>Properties</code> of the metrics information of the devices.
	 * This method internally calls another metrics collection method.
	 * 
	 * @param prop It is <code>OpManagerObject</code>.
	 * @return prop The collection of properties of metric parameter values.
	 */
	@SuppressWarnings("unchecked")
	public Properties collectMetricInfo(Properties prop){
		// This overload returns null for missing input, while the three-argument overload returns
		// an empty Properties.
		if(prop == null || prop.isEmpty()){
			Logger.getLogger("rcout").log(Level.SEVERE,"DeviceMetricsCollection :: collectMetricInfo : OpManagerObject passed is null");
			return null;
		}

		// The metric definitions must be parsed before any handler is queried.
		if(!DeviceMetricsXMLParser.parsed){
			DeviceMetricsXMLParser.getInstance().parse();
		}
		//Calling the metric collection method
		boolean csvHasSerialNumber = false;
		// A non-empty serialNumber on the object is taken as the CSV-supplied value and used
		// instead of querying the device. isDiscovery defaults to false when absent.
		if(!DeviceMetricsUtil.isNullOrEmpty(prop.getProperty("serialNumber"))){
			csvHasSerialNumber = true;
		}
		return this.collectMetricInfo(prop, csvHasSerialNumber, Boolean.parseBoolean(prop.getProperty("isDiscovery","false")));
	}

	
	/**
	 * The actual method that collects device metrics info
	 * 
	 * @param moprop Properties of the MO
	 * @return Properties
	 */
	@SuppressWarnings("unchecked")
	public Properties collectMetricInfo(Properties moprop, boolean csvHasSerialNumber, boolean isDiscovery){
		Properties prop = new Properties();

		//populates the metrics values for several devices
		DeviceMetricsHandler metricHandler = new DeviceMetricsHandler();

		if(moprop == null || moprop.isEmpty()){
			Logger.getLogger("rcout").log(Level.SEVERE,"DeviceMetricsCollection :: collectMetricInfo : OpManagerObject passed is null");
			return prop;
		}
		
		// For CLI Devices
		if(Boolean.parseBoolean((moprop.getProperty("isCLI")))){
			DeviceMetricsCLIHandler cli = new DeviceMetricsCLIHandler();
			// CLI results seed prop, so CLIMACADDRESS and CLISERIALNUMBER are returned alongside
			// the collected metrics.
			prop=cli.getCLIProperties(moprop);
		}
		
		if(!DeviceMetricsXMLParser.parsed){
			DeviceMetricsXMLParser.getInstance().parse();
		}
		
		String deviceName = moprop.getProperty("name");
		String deviceType = moprop.getProperty("type");
		String vendorName = moprop.getProperty("vendorName");
		String ipAddress = moprop.getProperty("ipAddress");
		try {
			Logger.getLogger("rcout").log(Level.SEVERE,"DeviceMetricsCollection :: collectMetricInfo : Device Metrics collection for "+deviceName+" Started...");
			
			boolean isWMI = Boolean.parseBoolean(moprop.getProperty("isWMI"));
			boolean isSNMP = Boolean.parseBoolean(moprop.getProperty("isSNMP"));
			
			String metricValue;
			
			for (String metricName : DeviceMetricsConstants.metricNames) {
				metricValue = "";
				
				if(DeviceMetricsConstants.RAMSIZE.equals(metricName)){
				}
				
				if(DeviceMetricsConstants.HDDSIZE.equals(metricName)){
				}
				
				if(DeviceMetricsConstants.SERIALNUMBER.equals(metricName) && csvHasSerialNumber){
					metricValue = moprop.getProperty("serialNumber");
				}else{
					// WMI takes precedence when both flags are set. With neither flag the value
					// stays "" and the metric is skipped.
					if(isWMI){
						metricValue = metricHandler.collectDataForWMI(deviceName, deviceType, ipAddress, vendorName, metricName, isDiscovery,moprop);
					}else if(isSNMP){
						metricValue = metricHandler.collectDataForSNMP(deviceName, deviceType, vendorName, metricName,moprop);
					}
				}
				Logger.getLogger("rcout").log(
						Level.INFO,"DeviceMetricsCollection :: collectMetricInfo : Collected value for device " + deviceName + " :: " + metricName + " is "+ metricValue);
				
				// Empty values and the literal "NULL" are dropped, and stored values are trimmed.
				if(!DeviceMetricsUtil.isNullOrEmpty(metricValue) && !"NULL".equals(metricValue)){
					prop.setProperty(metricName, metricValue.trim());
				}
			
			} // for each metric
			
			// CLI entries alone make prop non-empty, which is enough to add the timestamp,
			// deviceName and isDiscovery.
			if(DeviceMetricsUtil.isNullOrEmpty(prop)){
				Logger.getLogger("rcout").log(Level.SEVERE,"DeviceMetricsCollection :: collectMetricInfo : No data got collected for device : "+deviceName);
			}else{
				prop.setProperty("LAST_UPDATED_TIME", String.valueOf(new Timestamp(System.currentTimeMillis())));
				prop.setProperty("deviceName",deviceName);
				Logger.getLogger("rcout").log(Level.SEVERE,"DeviceMetricsCollection :: prop ==== " + prop);		
				// Hardware info is added only for SNMP devices. During discovery it depends on the
				// global IS_MONITORED flag; otherwise it depends on the device's HARDWAREDETAILS.
				if(isDiscovery){
					prop.setProperty("isDiscovery","true");
					if(HardwareSensorUtil.getGlobalHardwareProp().getProperty("IS_MONITORED").equals("true") && isSNMP){
						prop = HardwareSensorUtil.populateHardwareInfo(moprop,prop);
					}
				}else{
					prop.setProperty("isDiscovery","false");
					if(Boolean.valueOf(moprop.getProperty("HARDWAREDETAILS")) && isSNMP){
						prop = HardwareSensorUtil.populateHardwareInfo(moprop,prop);
					}
				}
			}
		
			Logger.getLogger("rcout").log(Level.SEVERE,"DeviceMetricsCollection :: collectMetricInfo : Device Metrics collection for "+deviceName+" Finished...");
		} catch (Exception ex) {
			Logger.getLogger("rcout").log(Level.SEVERE,"DeviceMetricsCollection :: collectMetricInfo : Exception occured while collecting data for : "+deviceName,ex);
		} finally {
			// This rebinds only the local parameter; the caller's Properties object is left
			// unchanged.
			moprop = new Properties();
		}
		
		return prop;
	}


	
}
