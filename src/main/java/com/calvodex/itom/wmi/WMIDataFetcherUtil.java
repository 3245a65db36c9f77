package com.calvodex.itom.wmi;

import com.adventnet.me.opmanager.wmi.WMIDataClass;

import java.util.ArrayList;
import java.util.Properties;

public class WMIDataFetcherUtil
{
	
	private static WMIDataFetcherInterface df = null;
	
	static{
		// One fetcher is created when the class loads and shared by all callers.
		initWMIDataFetcherInterface();
	}
	

	private static void initWMIDataFetcherInterface(){
		if(df==null){
			df = new WMIDataFetcher();
			WMIDataClass.getInstance();
		}
	}//end of initWMIDataFetcherInterface()
	
	public static WMIDataFetcherInterface getWMIDataFetcherInterface(){
		return df;
	}
	
	
	/**
	 * Creates and returns <code>Properties</code> containing properties of the Data values to be fetched,
	 * based on the <code>Properties</code> passed.
	 * <table>
	 * <tr><td>{</td><td>Key</td><td>,</td><td>Value</td><td>}</td></tr>
	 * <tr><td>{</td><td>REMOTE_MACHINE_NAME</td><td>,</td><td><code>String</code></td><td>}</td></tr>
	 * <tr><td>{</td><td>TABLE_NAME</td><td>,</td><td><code>String</code></td><td>}</td></tr>
	 * <tr><td>{</td><td>COLUMNS</td><td>,</td><td><code>ArrayList</code></td><td>}</td></tr>
	 * <tr><td>{</td><td>USER_NAME</td><td>,</td><td><code>String</code></td><td>}</td></tr>
	 * <tr><td>{</td><td>PASSWORD</td><td>,</td><td><code>String</code></td><td>}</td></tr>
	 * <tr><td>{</td><td>AUTH_METHOD</td><td>,</td><td><code>int</code></td><td>}</td></tr>
	 * </table>
	 * @param collectMachineName Name of the host machine on which the Data values are to be fetched.
	 * @param props Properties containing the credentials (userName, password) for the host machine.
	 * @param className Key used to specify the Table to be used for fetching the Data values.
	 * @param variableColumns <code>ArrayList</code> containing Keys used to identify columns to be fetched.
	 * @param authMethod authentication method to use.
	 * @return <code>Properties</code> containing the required properties to fetch the WMI Data values.
	 */
	public static Properties getDataFetcherProps(String collectMachineName, Properties props,String className, ArrayList variableColumns,int authMethod)
	{
		Properties dataFetchProps = new Properties();
		String username = null;
		String password = null;
		// A non-empty props must hold both userName and password, since Properties rejects null
		// values. For the same reason, collectMachineName, className and variableColumns must be
		// non-null.
		if((props != null) && !(props.isEmpty()))
		{  
			username = props.getProperty("userName");
			password = props.getProperty("password");
			dataFetchProps.setProperty("USER_NAME", username);
			dataFetchProps.setProperty("PASSWORD", password);
		}
		dataFetchProps.setProperty("REMOTE_MACHINE_NAME",collectMachineName);
		dataFetchProps.setProperty("TABLE_NAME", className);
		dataFetchProps.put("COLUMNS", variableColumns);
		// Boxed to Integer; WMIDataFetcher casts it back.
		dataFetchProps.put("AUTH_METHOD", authMethod);
		username =null;
		password =null;
		props = null;
		return dataFetchProps;
	}//end of getDataFetcherProps()
	
	/**
	 * Returns <code>String[]</code> containing the Domain Name, User Name and Password for the given <code>userName</code>.
	 * @param userName User Name.
	 * @param pwd Password.
	 * @return <code>String[]</code> containing the Domain Name, User Name and Password for the given <code>userName</code>. <br/>
	 * Index 0 - Domain Name.<br/>
	 * Index 1 - User Name.<br/>
	 * Index 2 - Password.
	 */
	public static String[] getDomainUsernPwd(String userName, String pwd){
		// A null user name also drops the password: all three entries are null.
		if(userName==null)
		{
			return new String[] {null, null, null};
		}
		int index = userName.indexOf("\\");
		String domain = null;
		String uName = null;
		String password = pwd;
		if(index != -1)
		{
			uName = userName.substring(index+1);
			domain = userName.substring(0,index);
		}
		else	//if no \ is present check for @
		{
			index = userName.indexOf("@");
			if(index != -1)	//if index is -1 domain will be null
			{
				uName = userName.substring(0,index);
				domain = userName.substring(index+1);
			}
			else if(userName.trim().equals("")){
				// Blank user name: only the domain and password slots are reached, both null.
				uName = null;
				password = null;
			}
			else
				uName = userName;
		}
		String[] responseStrArr = {domain,uName,password};
		uName = null;
		password = null;
		domain = null;
		return responseStrArr;
	}//end of getDomainUsernPwd()
	

}
