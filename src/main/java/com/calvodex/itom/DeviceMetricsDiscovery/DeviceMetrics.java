package com.calvodex.itom.DeviceMetricsDiscovery;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;


/**
 * Class that holds basic information about the device metrics properties.
 * <p>This class has methods which are used to set metrics parameter properties to the <code>Properties</code> 
 * {@link #deviceMetricsProp}</p>
 *  
 */
public class DeviceMetrics {
	/**
	 * Each field starts as "" and is published under its own key only when setProperties() runs.
	 */
	private String serialNumber = "";
	private String model = "";
	private String osVersion = "";
	private String osName = "";
	private String ramSize = "";
	private String hddSize = "";
	private String macAddress = "";
	private String manufacturer = "";
	private String serviceTag = "";
	
	private Properties deviceMetricsProp = null;
	
	/**
	 * Initialises {@link DeviceMetrics#deviceMetricsProp} and stores the passed property in it.
	 * @param prop Properties of devicemetrics object
	 */
	public DeviceMetrics(Properties prop){
		// this() must run first so that deviceMetricsProp exists before setProperties(prop) writes
		// into it.
		this();
		this.setProperties(prop);
	}
	
	/**
	 * Initialises the <code>DeviceMetrics.deviceMetricsProp</code> {@link #deviceMetricsProp}
	 */
	public DeviceMetrics() {
		deviceMetricsProp = new Properties(); 
	}
	
	/**
	 * Stores the value for the <code>hddSize</code> field of this class {@link #hddSize}
	 * 
	 * @param hddSize HDD Size
	 */
	public void setHddSize(String hddSize) {
		this.hddSize = hddSize;
	}
	
	/**
	 * Stores the value for the <code>macAddress</code> field of this class {@link #macAddress}
	 * 
	 * @param macAddress macAddress value
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * Stores the value for the <code>model</code> field of this class {@link #model}
	 * 
	 * @param model model value.
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * Stores the value for the <code>osName</code> field of this class {@link #osName}
	 * 
	 * @param osName osName value
	 */
	public void setOsName(String osName) {
		this.osName = osName;
	}

	/**
	 * Stores the value for the <code>osVersion</code> field of this class {@link #osVersion}
	 * 
	 * @param osVersion osVersion
	 */
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * Stores the value for the <code>ramSize</code> field of this class {@link #ramSize}
	 * 
	 * @param ramSize RAM Size
	 */
	public void setRamSize(String ramSize) {
		this.ramSize = ramSize;
	}

	/**
	 * Stores the value for the <code>serialNumber</code> field of this class {@link #serialNumber}
	 * 
	 * @param serialNumber serialNumber value
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	
	/**
	 * Stores the value for the <code>manufacturer</code> field of this class {@link #manufacturer}
	 * 
	 * @param manufacturer Manufacturer value
	 */
	public void setManufacturer(String manufacturer) {
		this.manufacturer=manufacturer;
	}
	
	/**
	 * Stores the value for the <code>serviceTag</code> field of this class {@link #serviceTag}
	 * 
	 * @param serviceTag serviceTag value
	 */
	public void setServiceTag(String serviceTag) {
		this.serviceTag=serviceTag;
	}
	

	/**
	 * Constructs and stores the <code>Properties</code> object of the {@link #deviceMetricsProp}
	 */
	public void setProperties() { 
		// Setters change only the fields, so this must be called before getProperties(), isEmpty()
		// or toString() can see their values. The key names match those read by
		// setProperties(Properties), so osVersion maps to SoftwareVersion and osName to
		// OperatingSystem. This lets the output of one feed back into the other.
		deviceMetricsProp.setProperty("SerialNumber", DeviceMetricsUtil.getValueOrEmpty(serialNumber));
		deviceMetricsProp.setProperty("Model", DeviceMetricsUtil.getValueOrEmpty(model));
		deviceMetricsProp.setProperty("SoftwareVersion", DeviceMetricsUtil.getValueOrEmpty(osVersion));
		deviceMetricsProp.setProperty("OperatingSystem", DeviceMetricsUtil.getValueOrEmpty(osName));
		deviceMetricsProp.setProperty("RAM", DeviceMetricsUtil.getValueOrEmpty(ramSize));
		deviceMetricsProp.setProperty("HDD", DeviceMetricsUtil.getValueOrEmpty(hddSize));
		deviceMetricsProp.setProperty("MACAddress", DeviceMetricsUtil.getValueOrEmpty(macAddress));
		deviceMetricsProp.setProperty("Manufacturer",DeviceMetricsUtil.getValueOrEmpty(manufacturer));
		deviceMetricsProp.setProperty("ServiceTag", DeviceMetricsUtil.getValueOrEmpty(serviceTag));
	}
	
	/**
	 * Method used to set class fields with the values from <code>Properties</code> 
	 * and sets these values to the <code>Properties</code>
	 * <p>Fields whose value in the passed <code>Properties</code> is null or empty keep their current value.</p>
	 * 
	 * @param prop Properties object
	 */
	public void setProperties(Properties prop) {
		// Any exception is logged and swallowed, so the caller gets no failure signal. The map is
		// rebuilt only when prop is non-empty. A null or empty prop leaves both the fields and
		// deviceMetricsProp as they were.
		try {
			if(!DeviceMetricsUtil.isNullOrEmpty(prop)){
				serialNumber = !DeviceMetricsUtil.isNullOrEmpty(prop.getProperty("SerialNumber"))?prop.getProperty("SerialNumber"):serialNumber;
				manufacturer = !DeviceMetricsUtil.isNullOrEmpty(prop.getProperty("Manufacturer"))?prop.getProperty("Manufacturer"):manufacturer;
				serviceTag = !DeviceMetricsUtil.isNullOrEmpty(prop.getProperty("ServiceTag"))?prop.getProperty("ServiceTag"):serviceTag;

				model = !DeviceMetricsUtil.isNullOrEmpty(prop.getProperty("Model"))?prop.getProperty("Model"):model;
				osVersion = !DeviceMetricsUtil.isNullOrEmpty(prop.getProperty("SoftwareVersion"))?prop.getProperty("SoftwareVersion"):osVersion;
				osName = !DeviceMetricsUtil.isNullOrEmpty(prop.getProperty("OperatingSystem"))?prop.getProperty("OperatingSystem"):osName;
				ramSize = !DeviceMetricsUtil.isNullOrEmpty(prop.getProperty("RAM"))?prop.getProperty("RAM"):ramSize;
				hddSize = !DeviceMetricsUtil.isNullOrEmpty(prop.getProperty("HDD"))?prop.getProperty("HDD"):hddSize;
				macAddress = !DeviceMetricsUtil.isNullOrEmpty(prop.getProperty("MACAddress"))?prop.getProperty("MACAddress"):macAddress;

				//Calling the setter method so that the properties are constructed with the new data
				this.setProperties();
			}else{
				Logger.getLogger("rcout").log(Level.SEVERE,"DeviceMetrics :: setProperties : Properties passed is NULL");
			}
			
		} catch (Exception ex) {
			Logger.getLogger("rcout").log(Level.SEVERE,"DeviceMetrics :: setProperties : Exception while setting property using Properties",ex);
		}
	}
	
	/**
	 * If property {@link #deviceMetricsProp} is <code>empty</code> or all the properties contained in this 
	 * {@link #deviceMetricsProp} is empty, then, this method returns true, else returns false.
	 * 
	 * @return Property is empty or not
	 */
	public boolean isEmpty() {
		// Returns true for a null or empty map, or when every value is null or empty. For example,
		// nine keys all holding "" give true, and a single non-empty value gives false.
		boolean isEmpty = DeviceMetricsUtil.isNullOrEmpty(deviceMetricsProp);
		
		if(!isEmpty){
			Set metricNames = deviceMetricsProp.keySet();
			
			Iterator metricNameIter = metricNames.iterator();
			String metricName;
			String metricValue;
			
			while(metricNameIter.hasNext()){
				metricName = (String)metricNameIter.next();
				metricValue = deviceMetricsProp.getProperty(metricName);
				
				// The flag is overwritten for each key, so the loop returns false at the first
				// non-empty value.
				isEmpty = DeviceMetricsUtil.isNullOrEmpty(metricValue);
				if(!isEmpty){
					return false;
				}
			}
		}else{
			return true;
		}
		// If there are data for any one metric, this method will return false (isEmpty())
		return true;
	}

	/**
	 * Return the value of the field {@link #hddSize}
	 * 
	 * @return hddsize HDD Size
	 */
	public String getHddSize() {
		return hddSize;
	}

	/**
	 * Return the value of the field {@link #macAddress}
	 * 
	 * @return macAddress mac address.
	 */
	public String getMacAddress() {
		return macAddress;
	}

	/**
	 * Return the value of the field {@link #model}
	 * 
	 * @return model model value
	 */
	public String getModel() {
		return model;
	}

	/**
	 * Return the value of the field {@link #osName}
	 * 
	 * @return osName osName value
	 */
	public String getOsName() {
		return osName;
	}

	/**
	 * Return the value of the field {@link #osVersion}
	 * 
	 * @return osVersion OS Version
	 */
	public String getOsVersion() {
		return osVersion;
	}

	/**
	 * Return the value of the field {@link #ramSize}
	 * 
	 * @return ramSize RAM Size
	 */
	public String getRamSize() {
		return ramSize;
	}

	/**
	 * Return the value of the field {@link #serialNumber}
	 * 
	 * @return serialNumber serialNumber value
	 */
	public String getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * Return the value of the field {@link #manufacturer}
	 * 
	 * @return Manufacturer Manufacturer value
	 */
	public String getManufacturer() { 
		return manufacturer;
	}
	
	/**
	 * Return the value of the field {@link #serviceTag}
	 * 
	 * @return serviceTag serviceTag value
	 */
	public String getServiceTag() { 
		return serviceTag;
	}
	
	/**
	 * Return the <code>Properties</code> object of the Metrics properties {@link #deviceMetricsProp}
	 * 
	 * @return deviceMetricsProp device metrics properties.
	 */
	public Properties getProperties() {
		// Returns the live internal map, not a copy, so edits by the caller change what isEmpty()
		// and toString() report.
		return deviceMetricsProp;
	}
	
	@Override
	public String toString(){
		// Shows the map, not the fields, so setter changes appear only after setProperties().
		return deviceMetricsProp.toString();
	}
}
