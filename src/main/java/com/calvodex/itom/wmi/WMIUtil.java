/*
 * Holds WMI settings behind a lazily created singleton: the supported authentication methods, the
 * selected method and whether discovery is forced to NTLM. The static fields are filled only when
 * getInstance first builds the instance. Static readers before that see authMethod 0 and
 * isNTLMDiscovery false.
 */
package com.calvodex.itom.wmi;

import com.calvodex.itom.fw.PropertiesHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WMIUtil 
{
	private static WMIUtil wmiUtil = null;
	/**
	 * Starts true and changes only through setWMIDatadllLoaded; WMIDataFetcher refuses queries
	 * while it is false.
	 */
	private boolean isWMIDatadllLoaded = true;
	private static Map<String, Map<String, String>> wmiAuthMethods = null;
	private static List<String> wmiAuthMethodsList = null;
	public static int authMethod;
	public static boolean isNTLMDiscovery = false;
	public static final int NTLM = 0;
	public static final int KERBEROS = 1;
	public static final int SYSTEM_DEFAULT = 2;

	private WMIUtil()
	{
		initialize();
	}
	
	public static WMIUtil getInstance(){
		if(wmiUtil == null){
			wmiUtil = new WMIUtil();
		}
		return wmiUtil; 
	}
	
	private static void initialize()
	{
		wmiAuthMethods = new LinkedHashMap<String, Map<String, String>>(){{
			put("NTLM",new HashMap<String, String>() {{
					put("displayName", "NTLM");
					put("numericValue", String.valueOf(NTLM));
				}
			});
			put("Kerberos",new HashMap<String, String>() {{
					put("displayName", "Kerberos");
					put("numericValue", String.valueOf(KERBEROS));
				}
			});
			put("System_Default",new HashMap<String, String>() {{
					put("displayName", "System Default");
					put("numericValue", String.valueOf(SYSTEM_DEFAULT));
				}
			});
		
		}};
		
		// List order matches the numeric constants, so an index here equals the method's value;
		// for example, "Kerberos" is 1.
		wmiAuthMethodsList = new ArrayList<String>() {{
			add("NTLM");
			add("Kerberos");
			add("System_Default");
		}};
		
		
		authMethod = initializeWMIAuthMethod();
		
		isNTLMDiscovery = Boolean.parseBoolean(PropertiesHandler.getInstance().getProperty("NTLM_IN_WMIDISC","false"));
	}

	private static int initializeWMIAuthMethod()
	{
		//default authMethod = NTLM
		String authMethod = "NTLM";
		// Always returns 0, the index of "NTLM".
		return wmiAuthMethodsList.indexOf(authMethod);
	}

	public static boolean isNTLMBasedDiscoveryForWMI()
	{
		// True when the NTLM_IN_WMIDISC property was set to true or the selected method is NTLM.
		return isNTLMDiscovery || authMethod == NTLM;
	}
	
	
	public boolean isWMIDatadllLoaded() {
		return isWMIDatadllLoaded;
	}

	public void setWMIDatadllLoaded(boolean isWMIDatadllLoaded) {
		this.isWMIDatadllLoaded = isWMIDatadllLoaded;
	}
	
}
