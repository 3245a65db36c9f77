/*
 * Holds the two SnmpAPI instances that SnmpAPIUtil registers at start-up. It hands out SnmpTarget
 * objects bound to either the utility session or the default session, fetching each session once
 * and caching it in a static field.
 */
package com.calvodex.itom.snmp;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpSession;

public class SNMPUtils
{
	
	private static SnmpAPI snmpUtilityAPI = null;

	private static SnmpSession snmpSession = null;

	private static SnmpSession defaultSnmpSession = null;

	private static SnmpAPI snmpDefaultAPI = null;


	public static SnmpAPI getSnmpUtilityAPI() {
		return snmpUtilityAPI;
	}

	public static void setSnmpUtilityAPI(SnmpAPI snmpUtilityAPI) {
		SNMPUtils.snmpUtilityAPI = snmpUtilityAPI;
	}
	
	public static SnmpAPI getSnmpDefaultAPI() {
		return snmpDefaultAPI;
	}

	public static void setSnmpDefaultAPI(SnmpAPI snmpDefaultAPI) {
		SNMPUtils.snmpDefaultAPI = snmpDefaultAPI;
	}

	/**
	 * Returns a new target on "UtilitySession" with the v3 database flag off, or null if building
	 * it throws.
	 */
	public static SnmpTarget getSNMPTargetInstance()	{
        try
        {
				if (snmpSession == null) 
				{
				   snmpSession = SnmpAPIUtil.getInstance().getSnmpSessionForUtility("UtilitySession");
				}
				
				SnmpTarget snmpTarget = new SnmpTarget(snmpSession, new MibOperations());
				snmpTarget.setV3DatabaseFlag(false);
				return snmpTarget;
        } 
        catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
    }
	
	
	/**
	 * Works like getSNMPTargetInstance, but on "DefaultSession" and the default API.
	 */
	public static SnmpTarget getSNMPTargetInstanceForDefaultSession()
    {
        try
        {
				if (defaultSnmpSession == null)
				{
				   defaultSnmpSession = SnmpAPIUtil.getInstance().getSnmpSession("DefaultSession");
				}
				
				SnmpTarget snmpTarget = new SnmpTarget(defaultSnmpSession, new MibOperations());
				snmpTarget.setV3DatabaseFlag(false);
				return snmpTarget;
        } 
        catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
    }
}
