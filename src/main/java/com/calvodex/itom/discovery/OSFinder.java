/*
 * Queries a Windows host over WMI for the Win32_OperatingSystem Version, Caption and ProductType
 * and returns them as a Properties result. getTypeUsingWMI calls wmiTestPrpWithErrorMessage, then
 * rewrites the raw version into a "version ..." label and flags domain controllers. Both the
 * request properties and the fetcher come from WMIDataFetcherUtil, and only row 0 of the returned
 * table is read. No per-call state is kept between calls; getInstance hands out one shared
 * instance.
 */
package com.calvodex.itom.discovery;

import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.calvodex.itom.wmi.WMIDataFetcherInterface;
import com.calvodex.itom.wmi.WMIDataFetcherUtil;

import java.util.ArrayList;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

public class OSFinder
{
	private static OSFinder osf = null;
	private static final String OPERATING_SYSTEM_CLASS_NAME = "Win32_OperatingSystem";
	private static final String OS_VERSION = "Version";


	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static OSFinder getInstance() {
		if(osf == null) {
			osf = new OSFinder();
		}
		return osf;
	}
	/**
	 * Post-processes the properties returned by wmiTestPrpWithErrorMessage in place, so result,
	 * errMsg, osCaption and the other keys pass through unchanged.
	 */
	public Properties getTypeUsingWMI( String ipAddress, Properties props, int authMethod) {
		String type = null;
		Properties wmiProps = wmiTestPrpWithErrorMessage(ipAddress, props, authMethod );
		if(!props.isEmpty()) {
			props = null;
		}
		String osVersion = wmiProps.getProperty("osVersion");
		String isDomainController = wmiProps.getProperty("productType");
		String version = null;
		try {
			if(osVersion != null) {
				// these versions keep the full build number, others drop the last segment
				if(osVersion.indexOf("6.0.") != -1 || osVersion.indexOf("6.1") != -1 || osVersion.indexOf("14393") != -1) {
					version = "version "+osVersion;
				} else {
					// Drops everything after the last dot, e.g. "10.0.17763" becomes "version
					// 10.0", while "6.1.7601", matched above, stays "version 6.1.7601". A version
					// with no dot makes substring throw; the catch below prints the error and
					// osVersion keeps its raw value.
					version = "version "+osVersion.substring(0, osVersion.lastIndexOf("."));
				}
				wmiProps.setProperty("osVersion", version);
				// ProductType 2 marks a domain controller in Win32_OperatingSystem; this check
				// only runs when a version was read.
				if(isDomainController != null && !isDomainController.equals("") && isDomainController.equals("2")){
					wmiProps.setProperty("DOMAINCONTROLLER", "YES");
				}
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}

		if(type != null) {
			wmiProps.setProperty("TYPE", type);
		}

		return wmiProps;
	}

	/**
	 * Requests Version, Caption and ProductType and reads only the first row of the answer. On
	 * success, result is "true" and the five OS keys are filled. When no version could be read,
	 * result is "false", and errMsg carries the WMI error message if there is one.
	 */
	public Properties wmiTestPrpWithErrorMessage(String ipAddress,Properties props, int authMethod )
	{

		String osVersion = null;
		String osCaption = null;
		String productType = ""; // No I18N
		String isSQLServer = "false";  // No I18N
		String isExchange = "NONE"; // No I18N 
		String errMsg = null;
		Properties toRet = new Properties();

		ArrayList variableColumns = new ArrayList();
		variableColumns.add(OS_VERSION);
		variableColumns.add("Caption");
		variableColumns.add("ProductType");

		Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps( ipAddress, props, OPERATING_SYSTEM_CLASS_NAME, variableColumns, authMethod );

		WMIDataFetcherInterface wmiDFInterface = WMIDataFetcherUtil.getWMIDataFetcherInterface();
		try {
			DefaultTableModel wmiOpTableModel = wmiDFInterface.getWMIDataAsTableModel( dataFetchProps );

			// Values assigned before an exception stay set, so a failure on a later column still
			// leaves the earlier ones for the result below.
			osVersion = wmiOpTableModel.getValueAt(0,wmiOpTableModel.findColumn(OS_VERSION)).toString();
			osCaption = wmiOpTableModel.getValueAt(0,wmiOpTableModel.findColumn("Caption")).toString();
			productType = wmiOpTableModel.getValueAt(0, wmiOpTableModel.findColumn("ProductType")).toString();
			isExchange = wmiOpTableModel.getValueAt(0, wmiOpTableModel.findColumn("XCHG_SERVER")).toString();
		} catch (WMIDataException wde) {
			wde.printStackTrace();
			// A query rejected as syntactically invalid is retried once without ProductType, so
			// productType then stays the empty string; any other WMI failure only records its
			// message.
			if(wde.toString().indexOf("Query was not syntactically valid") != -1) {
				variableColumns.remove("ProductType");
				try {
					dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps( ipAddress, props, OPERATING_SYSTEM_CLASS_NAME, variableColumns, authMethod );
					DefaultTableModel wmiOpTableModel = wmiDFInterface.getWMIDataAsTableModel( dataFetchProps );
					osVersion = wmiOpTableModel.getValueAt(0,wmiOpTableModel.findColumn(OS_VERSION)).toString();
					osCaption = wmiOpTableModel.getValueAt(0,wmiOpTableModel.findColumn("Caption")).toString();
					isExchange = wmiOpTableModel.getValueAt(0, wmiOpTableModel.findColumn("XCHG_SERVER")).toString();
				} catch(WMIDataException wde2) {
					errMsg = wde2.getMessage();
					if(errMsg!=null){
						toRet.setProperty("errMsg",errMsg);// No I18N
					}
				} catch(Exception exc) {
					exc.printStackTrace();
				}
			} else {
				errMsg = wde.getMessage();
				if(errMsg!=null){
					toRet.setProperty("errMsg",errMsg);// No I18N
				}
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}

		// Removes the credentials from the request properties once both query attempts are done.
		dataFetchProps.remove("USER_NAME");
		dataFetchProps.remove("PASSWORD");
		if(!props.isEmpty()) {
			props = null;
		}

		// osVersion alone decides success; sqlServer is always reported as "false".
		if (osVersion != null)
		{
			toRet.setProperty("osVersion",osVersion); //No I18N
			toRet.setProperty("osCaption",osCaption); //No I18N
			toRet.setProperty("productType",productType);// No I18N
			toRet.setProperty("sqlServer",isSQLServer);// No I18N
			toRet.setProperty("xchgServer",isExchange); // No I18N
			toRet.setProperty("result","true");
		}
		else
		{
			toRet.setProperty("result","false");// No I18N
		}

		return toRet;

	}

}
