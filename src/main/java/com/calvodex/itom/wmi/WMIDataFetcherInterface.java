/*
 * Declares the two WMI fetch entry points as a java.rmi.Remote type. One builds the query from a
 * key/value property set; the other takes explicit connection values and a prepared query.
 */
package com.calvodex.itom.wmi;

import com.adventnet.me.opmanager.wmi.WMIDataException;

import java.rmi.Remote;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

public interface WMIDataFetcherInterface extends Remote {

	public DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps) throws WMIDataException;

	public DefaultTableModel getWMIDataAsTableModel(String mcName, String uName,
			String password, String nameSpace, String query,int authMethod) throws WMIDataException;

}
