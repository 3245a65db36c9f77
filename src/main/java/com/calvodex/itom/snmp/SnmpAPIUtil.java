/*
 * Lazily creates a singleton that owns the SNMP runtime. It starts two SnmpAPI instances,
 * "DefaultAPI" and "UtilityAPI", opens one session on each and records them as "DefaultSession"
 * and "UtilitySession". Other named sessions are opened on demand and cached in one table shared
 * by both APIs. They serve as the base for SnmpTarget and SnmpRequestServer objects, which all
 * share a single MibOperations. Receive buffers grow to MAX_BUFFER_SIZE only on request, and only
 * when that property is set.
 */
package com.calvodex.itom.snmp;

import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.calvodex.itom.fw.PropertiesHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SnmpAPIUtil
{

    private static SnmpAPIUtil opmSnmpAPIUtil = null;
    /**
     * Written only during construction and read afterwards without locking.
     */
    private Map<String,SnmpAPI> opmSnmpAPIs = new HashMap();
    /**
     * A single namespace for the sessions of both APIs: a name that is already present is returned
     * whichever lookup method asks for it.
     */
    private Hashtable<String,SnmpSession> snmpSessions = new Hashtable<String, SnmpSession>();
    private int currentSNMPSessions, currentINTFSessions;
    /**
     * Zero means the property was unset, which turns off the buffer resize.
     */
    private int maxBufferSize;
    private MibOperations mibs = new MibOperations();

    public static synchronized SnmpAPIUtil getInstance()
    {
        if(opmSnmpAPIUtil == null)
        {
            opmSnmpAPIUtil = new SnmpAPIUtil();
        }
        return opmSnmpAPIUtil;
    }

    /**
     * An initialization failure propagates as a RuntimeException and leaves the singleton unset,
     * so the next getInstance call tries again.
     */
    private SnmpAPIUtil() {
        try
        {
            initialize();
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while initializing", e);
            throw new RuntimeException(e);
        }
    }

    private void initialize()
    {
        readPollingProperties();
        String maxBufSize = PropertiesHandler.getInstance().getProperty("MAX_BUFFER_SIZE");
        if(maxBufSize != null)
        {
            this.maxBufferSize = Integer.parseInt(maxBufSize);
        }
        // Each API is started before its session opens, and each is also handed to SNMPUtils for
        // static access.
        initDefaultAPI();
        initUtilityAPI();
    }

    private void readPollingProperties() {
    	
    	String snmpSessions = PropertiesHandler.getInstance().getProperty("SNMP_SESSION_COUNT", "1");
    	currentSNMPSessions = snmpSessions != null ? Integer.parseInt(snmpSessions) : 1;
    }
    
    private void initDefaultAPI() {
    	
    	SnmpAPI snmpDefaultAPI = new SnmpAPI();
    	opmSnmpAPIs.put("DefaultAPI", snmpDefaultAPI);
        snmpDefaultAPI.start();
        SNMPUtils.setSnmpDefaultAPI(snmpDefaultAPI);
        try
        {
        	SnmpSession snmpSession = new SnmpSession(snmpDefaultAPI);
        	snmpSession.open();
            snmpSessions.put("DefaultSession", snmpSession);
        }
        catch (Exception e2)
        {
            throw new RuntimeException(e2);
        }
    }
    
    private void initUtilityAPI() {
    	
    	SnmpAPI snmpUtilityAPI = new SnmpAPI();
    	opmSnmpAPIs.put("UtilityAPI", snmpUtilityAPI);
    	snmpUtilityAPI.start();
        SNMPUtils.setSnmpUtilityAPI(snmpUtilityAPI);
        try
        {
        	SnmpSession snmpSession = new SnmpSession(snmpUtilityAPI);
        	snmpSession.open();
            snmpSessions.put("UtilitySession", snmpSession);
        }
        catch (Exception e2)
        {
            throw new RuntimeException(e2);
        }
    }
    
    public SnmpAPI getUtilityAPI() {
        return opmSnmpAPIs.get("UtilityAPI");
    }


	/**
	 * null returns the utility session. An unknown name opens a new session on the utility API,
	 * but a name first created through getSnmpSession stays on the default API.
	 */
	public synchronized SnmpSession getSnmpSessionForUtility(String sessionName) {
    	
        if(sessionName == null) {
            return snmpSessions.get("UtilitySession");
        }
        SnmpSession session = snmpSessions.get(sessionName);
        if(session == null) {
            session = getSnmpSession(getUtilityAPI(), sessionName);
        }
        return session;
    }

    /**
     * Opens and names a session on the given API and caches it. Both callers hold the instance
     * lock, so each name is created at most once.
     */
    private SnmpSession getSnmpSession(SnmpAPI snmpAPI, String sessionName){
    	
        SnmpSession session = new SnmpSession(snmpAPI);
        try {
            session.open();
            session.setName(sessionName);
            snmpSessions.put(sessionName,session);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return session;
    }

    /**
     * getSNMPTarget and getSnmpReqServer log the error and return null when getting the session
     * throws.
     */
    public SnmpTarget getSNMPTarget(String sessionName) {
        try {
            return new SnmpTarget(getSnmpSession(sessionName), mibs);
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while creating requestServer : "+e);
            return null;
        }
    }

    public SnmpRequestServer getSnmpReqServer(String sessionName) {
        try {
            return new SnmpRequestServer(getSnmpSession(sessionName), mibs);
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "OPMSnmpAPIUtil: Exception occurred while creating requestServer : "+e);
            return null;
        }
    }

    /**
     * null returns "DefaultSession". Any other name, such as "DataPoll_0" from the request pool,
     * is opened on the default API on first use.
     */
    public synchronized SnmpSession getSnmpSession(String sessionName) {
    	
        if(sessionName == null) 
        {
            return snmpSessions.get("DefaultSession");
        }
        SnmpSession session = snmpSessions.get(sessionName);
        if(session == null) 
        {
            session = getSnmpSession(getAPI(), sessionName);
        }
        return session;
    }
    
    public SnmpAPI getAPI() {
        return opmSnmpAPIs.get("DefaultAPI");
    }

    private SnmpEngineTable getSnmpEngineTable() {
        return getAPI().getSnmpEngine();
    }

    private USMUserTable getUSMTable() {
        return getAPI().getUSMTable();
    }
    
    /**
     * Resize failures are swallowed, so the session is returned even if its buffer keeps its old
     * size.
     */
    public SnmpSession getSnmpSession(String sessionName, boolean setBufferSizeToMax)
    {
        SnmpSession session = getSnmpSession(sessionName);
        try
        {
            if(setBufferSizeToMax && maxBufferSize != 0) {
                session.setReceiveBufferSize(maxBufferSize);
            }
        } catch (Exception e)
        {
        }
        return session;
    }

   
    public SnmpSession getSnmpSessionForUtility(String sessionName, boolean setBufferSizeToMax)
    {
        SnmpSession session = getSnmpSessionForUtility(sessionName);
        try
        {
            if(setBufferSizeToMax && maxBufferSize != 0) {
                session.setReceiveBufferSize(maxBufferSize);
            }
        } catch (Exception e)
        {
        }
        return session;
    }

    
    /**
     * The null session name resolves to "DefaultSession".
     */
    public SnmpRequestServer getSnmpReqServer() {
        return getSnmpReqServer(null);
    }

    /**
     * Opens a fresh session on the utility API on every call, never cached, and applies the
     * callback-thread setting. Any failure yields null.
     */
    public SnmpRequestServer getSnmpReqServer(boolean callBackSession) {
        SnmpRequestServer reqServer = null;
        try {
            SnmpSession newSnmpSession = new SnmpSession(getUtilityAPI());
            newSnmpSession.open();
            newSnmpSession.setCallbackthread(callBackSession);
            reqServer = new SnmpRequestServer(newSnmpSession, mibs);
        } catch (Exception e) {
        }
        return reqServer;
    }

    /**
     * Closes the utility API first and then the default API; an exception from either is rethrown
     * unchecked.
     */
    public void closeSnmpAPI() {
        try {
            getUtilityAPI().close();
            getAPI().close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
