/*
 * Runs WMI queries through the native WMIDataClass and returns the rows as a DefaultTableModel.
 * The Properties overload assembles a SELECT query from table, columns and criteria and hands it
 * to the seven-argument method. The six-argument overload also delegates there, with a null task.
 * That method refuses to run while WMIUtil reports the native library unloaded, blanks the
 * credentials for a local target, and splits the user name into domain, user and password before
 * the native call.
 */
package com.calvodex.itom.wmi;

import com.adventnet.me.opmanager.wmi.WMIDataClass;
import com.adventnet.me.opmanager.wmi.WMIDataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

public class WMIDataFetcher implements WMIDataFetcherInterface {

	public WMIDataFetcher() {
		WMIDataClass.getInstance();// To load WMIDataDLL from java
	}

	@Override
	public DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps) throws WMIDataException {
		int authMethod =0;
		String mcName = dataFetchProps.getProperty("REMOTE_MACHINE_NAME","localhost");
		String userName = dataFetchProps.getProperty("USER_NAME","");
		String password = dataFetchProps.getProperty("PASSWORD", "");
		// COLUMNS and AUTH_METHOD hold objects rather than strings. AUTH_METHOD must be an
		// Integer, since the cast and unboxing fail otherwise, and it is read before the
		// TABLE_NAME check.
		ArrayList selColList = (ArrayList) dataFetchProps.get("COLUMNS");
		String nameSpace = dataFetchProps.getProperty("NAME_SPACE", "ROOT\\CIMV2");
		String tableName = dataFetchProps.getProperty("TABLE_NAME");
		String criteria = dataFetchProps.getProperty("CRITERIA","");
		String colTask = dataFetchProps.getProperty("TEST_COL","");
		authMethod = (Integer)dataFetchProps.get("AUTH_METHOD");
		if(tableName == null){
			return null;
		}
		if(!criteria.trim().equals("")){
			criteria = "WHERE "+criteria;
		}
		// For table Win32_Process, columns [Name, ProcessId] and criteria Name='x', the query is
		// "SELECT Name,ProcessId FROM Win32_Process WHERE Name='x'".
		String query = "SELECT "+getColumnsAsCommaSeparated(selColList)+" FROM "+tableName+" "+criteria;		
		DefaultTableModel dtm = getWMIDataAsTableModel(mcName, userName, password, nameSpace, query, colTask,authMethod);		
		userName=null;
		password=null;
		return dtm;
	}//end of getWMIDataAsTableModel()

	@Override
	public DefaultTableModel getWMIDataAsTableModel(String mcName,String uName,String password,String nameSpace,String query,int authMethod) throws WMIDataException {
		DefaultTableModel dtm = getWMIDataAsTableModel(mcName, uName, password, nameSpace, query, null, authMethod) ;
		uName=null;
		password=null;
		return dtm;
	}//end of getWMIDataAsTableModel()

	public DefaultTableModel getWMIDataAsTableModel(String mcName,String uName,String password,String nameSpace,String query,String task,int authMethod) throws WMIDataException 
	{
		if(!WMIUtil.getInstance().isWMIDatadllLoaded()){
			throw new WMIDataException("WMIData dll is not loaded");
		}
		try{
			// A local target is queried without credentials and with auth method 0, which WMIUtil
			// names NTLM.
			boolean isLocalHost = new WindowsScriptExecuter().isResourceLocalHost(mcName);
			if(isLocalHost){
				uName = "";
				password = "";
				authMethod = 0;
			}
			// CORP\admin gives domain "CORP" and user "admin", while admin@corp gives user "admin"
			// and domain "corp". A blank user name yields all three as null.
			String [] arr = WMIDataFetcherUtil.getDomainUsernPwd(uName, password);
			DefaultTableModel defaultTableModel = WMIDataClass.getInstance().getWMIDataAsDefaultTableModel(mcName,arr[0],arr[1],arr[2],nameSpace,query, isLocalHost,authMethod);
			uName=null;
			password = null;
			arr[0]=null;
			arr[1]=null;
			arr[2]=null;
			return defaultTableModel;
		}catch(WMIDataException wde){
			String errCode = wde.getErrorCode();
			String errMsg = wde.getMessage();
			if(errCode != null && errMsg != null) {
	     		wde.setMessage(errMsg);
			}
			throw wde;
		}
	}//end of getWMIDataAsTableModel()

	
	/**
	 * Returns columns in <code>ArrayList</code> as comma separated String value.
	 * @param selColList
	 * @return comma separated column names, or "*" when no columns are given
	 */
	private String getColumnsAsCommaSeparated(ArrayList selColList){
		String selColStr = "";
		if(selColList==null || selColList.size()==0){
			selColStr = "*";
		}else{
			String sep = "";
			Iterator ite = selColList.iterator();
			while(ite.hasNext()){
				selColStr = selColStr + sep + ite.next();
				sep = ",";
			}//end of while(ite.hasNext())
		}//end of else
		return selColStr;
	}//end of getColumnsAsCommaSeparated()

	
	

}
