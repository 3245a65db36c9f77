/*
 * Pools SNMP request servers and routes their asynchronous responses to per-request handlers. The
 * constructor fills a bounded blocking queue with request servers spread round-robin over the
 * configured data-poll sessions, and starts two background threads. A caller takes a server with
 * get(), sends its request, registers a handler under the request ID with put(), and gives the
 * server back with returnRequestServer(). A response goes straight from the listener to its
 * handler if one is registered. Otherwise it goes through an event queue whose processor waits
 * briefly for the handler, and a cleanup thread evicts handlers left unanswered for about fifteen
 * minutes. loadV3tables separately prepares SNMPv3 engine and user tables for one target.
 */
package com.calvodex.itom.snmp;

import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.calvodex.itom.fw.PropertiesHandler;
import com.calvodex.itom.poll.SnmpResponseHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpmSnmpRequestServer {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to threads that skip the lock.
     */
    private static volatile OpmSnmpRequestServer reqServer = null;

    /**
     * Idle request servers. The capacity equals the number created at start-up, so a returned
     * server always fits as long as each server taken is returned once.
     */
    private ArrayBlockingQueue<SnmpRequestServer> reqSvrQueue;
    /**
     * Responses that arrived before their handler was registered; only the response processor
     * thread takes from it.
     */
    private LinkedBlockingQueue<ResultEvent> reqSvrEvtQueue;
    /**
     * Suffix for the next session name used by createRequestServer; it wraps to 0 when it reaches
     * snmpSessionCount.
     */
    private int sessionIndex = 0;
    private int spareCounter = 0;
    /**
     * Maps a request ID to its pending handler. The listener, the processor, the cleanup thread
     * and callers all use it concurrently, and because remove is atomic only one path can claim a
     * given handler.
     */
    private Map<Integer,SnmpResponseHandler> requestMap;
    /**
     * These are static but assigned from properties in the private constructor.
     */
    private static int maxSnmpReqServerPerSession;
    private static int snmpSessionCount;
    private static int maxSnmpSession;
    private SnmpAPIUtil opmSnmpAPIUtil;
    private static boolean isDebug;

    public static OpmSnmpRequestServer getInstance()
    {
        // The unlocked check avoids synchronizing once the instance exists, and the second check
        // inside the lock stops two racing threads from both constructing it.
        if(reqServer == null)
        {
            synchronized(OpmSnmpRequestServer.class){
                reqServer = reqServer == null ? new OpmSnmpRequestServer() : reqServer;
            }
        }
        return reqServer;
    }

    private OpmSnmpRequestServer()
    {
        Logger.getLogger("rcout").log(Level.INFO, "OpmSnmpRequestServer constructor invoked.");
        opmSnmpAPIUtil = SnmpAPIUtil.getInstance();
        // Defaults are 10 servers per session, at most 5 sessions, and 1 session. A non-numeric
        // value throws NumberFormatException out of the constructor.
        maxSnmpReqServerPerSession = Integer.parseInt(PropertiesHandler.getInstance().getProperty("MAX_REQSVR_PER_SESSION","10"));
        maxSnmpSession = Integer.parseInt(PropertiesHandler.getInstance().getProperty("MAX_SNMP_SESSION","5"));
        snmpSessionCount = Integer.parseInt(PropertiesHandler.getInstance().getProperty("SNMP_SESSION_COUNT","1"));
        // Caps the session count. For example, SNMP_SESSION_COUNT 8 with MAX_SNMP_SESSION 5 gives
        // 5 sessions and a queue capacity of 10 × 5 = 50.
        snmpSessionCount = snmpSessionCount > maxSnmpSession ? maxSnmpSession : snmpSessionCount;
        Logger.getLogger("rcout").log(Level.INFO, "OpmSnmpRequestServer SnmpPolling props :: MaxSnmpReqServerPerSession:"+maxSnmpReqServerPerSession+", MaxSnmpSession:"+maxSnmpSession+", SnmpSessionCount:"+snmpSessionCount);
        reqSvrQueue = new ArrayBlockingQueue<>(maxSnmpReqServerPerSession * snmpSessionCount);
        reqSvrEvtQueue = new LinkedBlockingQueue<>();
        requestMap = new ConcurrentHashMap<>();
        // isDebug must be set before the pool is filled, because each new server takes its debug
        // flag from it.
        loadConfigurations();
        // Both threads start before the pool is filled. The processor blocks on its empty queue
        // and the cleanup thread sleeps, so they only act once requests flow.
        new Thread(new SnmpResponseProcessor()).start();
        new Thread(new SnmpRespHandlerCleanupThread()).start();
        initializeSnmpRequestServer();
    }
    
    private void loadConfigurations(){
        isDebug = Boolean.parseBoolean(PropertiesHandler.getInstance().getProperty("SNMPLOG","False"));
    }
    /**
     * Creates every pooled server up front. put cannot block here because the queue was sized to
     * exactly this count.
     */
    private void initializeSnmpRequestServer(){
        int maxSnmpReqServer = maxSnmpReqServerPerSession * snmpSessionCount;
        for(int i = 0; i< maxSnmpReqServer; i++){
            try {
                SnmpRequestServer reqSvr = createRequestServer();
                reqSvrQueue.put(reqSvr);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one server on the named session and attaches the listener that dispatches its
     * responses.
     */
    private SnmpRequestServer createRequestServer(String sessionName)
    {
        SnmpRequestServer reqSvr = opmSnmpAPIUtil.getSnmpReqServer(sessionName);
        if(isDebug)
        {
             reqSvr.setDebug(true);
        }
        else
        {
             reqSvr.setDebug(false);
        }
        // Removing the handler in setResult claims it, so the processor thread can never handle
        // the same response a second time.
        ResultListener listener = new ResultListener() {
            @Override
            public void setResult(ResultEvent evt) {
                try {
                	SnmpResponseHandler handler = requestMap.remove(evt.getRequestID());
                    if (handler != null)
                    {
                    	handler.processResponse(evt);
                    }
                    // No handler registered yet: hand over to the response processor thread
                    else {
                        String error = evt.getErrorString();
                        // An unclaimed response is queued for the processor unless its error text
                        // reports an unknown remote host or a failed user authentication. Those
                        // responses are dropped without a log line.
                        if(error == null || (!error.contains("Session Remote Host Unknown") && !error.contains("Failed to authenticate the SecurityParameters for user"))) {
                            reqSvrEvtQueue.put(evt);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Numeric and string results are ignored; only setResult carries responses.
            @Override
            public void setNumericResult(long result)
            {
            }

            @Override
            public void setStringResult(String result)
            {
            }
        };
        reqSvr.addResultListener(listener);
        return reqSvr;
    }

    /**
     * Picks the session name round-robin. With 3 sessions, successive calls give DataPoll_0,
     * DataPoll_1, DataPoll_2 and then DataPoll_0 again; with one session, every server shares
     * "DataPoll".
     */
    private SnmpRequestServer createRequestServer()
    {
        String sessionName;
        if(snmpSessionCount > 1)
        {
            sessionName = "DataPoll"+"_"+sessionIndex++;
            if(sessionIndex == snmpSessionCount)
            {
                sessionIndex = 0;
            }
        }
        else
        {
            sessionName = "DataPoll";
        }
        return createRequestServer(sessionName);
    }

    /**
     * Blocks until a pooled server is free. Because the method is synchronized, a blocked caller
     * holds the monitor and later callers wait behind it.
     */
    public synchronized SnmpRequestServer get() throws Exception
    {
        return reqSvrQueue.take();
    }

    /**
     * Must be called once for each get(), or the pool has fewer servers to hand out.
     */
    public void returnRequestServer(SnmpRequestServer reqSvr)
    {
        try {
            reqSvrQueue.put(reqSvr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stamps the insert time before publishing the handler, so the cleanup thread always sees an
     * age for each entry. A repeated reqID replaces the earlier handler.
     */
    public void put(int reqID, SnmpResponseHandler responseHandler)
    {
        responseHandler.setInsertTime(System.currentTimeMillis());
    	requestMap.put(reqID,responseHandler);
    }
    
    /**
     * Drains the responses that the listener could not match to a handler.
     */
    private class SnmpResponseProcessor implements Runnable {
        @Override
        public void run() {
            while(true)
            {
                try {
                    ResultEvent evt = reqSvrEvtQueue.take();
                    int reqID = evt.getRequestID();
                    SnmpResponseHandler handler = requestMap.remove(reqID);
                    // Retries up to 10 times at 100 ms intervals, so a handler registered within
                    // about one second after its response still receives it.
                    int wait = 0;
                    // Give the requester a short time to register its handler
                    while(handler == null && (++wait <= 10)) {
                        Thread.sleep(100L);
                        handler = requestMap.remove(reqID);
                    }
                    // wait is 0 if the handler was already present and 1 if it appeared after one
                    // sleep. Only slower matches, or no match at all (wait ends at 11), are
                    // logged.
                    if(wait > 1) {
                        Logger.getLogger("pollerout").log(Level.INFO, "OpmSnmpRequestServer: waitCount: "+wait+" reqID- "+reqID+" - handler:"+handler);
                    }
                    if (handler != null)
                    {
                        handler.processResponse(evt);
                    }
                    else
                    {
                        // With no handler, the response is logged with its remote host and either
                        // the event's error text or one derived from the PDU's error status.
                        SnmpPDU pdu = evt.getResponse();
                        String errString = evt.getErrorString();
                        StringBuilder sb = new StringBuilder();
                        sb.append("OpmSnmpRequestServer: Error in response for event id ").append(evt.getRequestID());
                        if (pdu != null)
                        {
                            sb.append(" - ").append(pdu.getRemoteHost());
                            if (errString == null)
                            {
                                errString = ErrorMessages.getErrorString(pdu.getErrstat());
                            }
                        }
                        if (errString != null)
                        {
                            sb.append(" - ").append(errString);
                        }
                        Logger.getLogger("pollerout").log(Level.INFO, sb.toString());
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Evicts handlers whose response never came.
     */
    private class SnmpRespHandlerCleanupThread implements Runnable
    {
        /**
         * 900000 ms is 15 minutes, used both as the sleep period and as the maximum handler age.
         * An entry added just after a sweep is about 15 minutes old at the next sweep, not older
         * than the limit, so it is removed at the following sweep, about 30 minutes in.
         */
        private long interval = 900000L;
        @Override
        public void run() {
            while(true)
            {
                try
                {
                    Thread.sleep(interval);
                    Logger.getLogger("pollerout").log(Level.INFO, "OpmSnmpRequestServer: Inside SnmpRespHandlerCleanupThread loop.");
                    // ConcurrentHashMap iterators are weakly consistent, so other threads may add
                    // or remove entries during the sweep without causing
                    // ConcurrentModificationException.
                    Iterator<Map.Entry<Integer, SnmpResponseHandler>> ite = requestMap.entrySet().iterator();
                    while (ite.hasNext()) {
                        Map.Entry<Integer, SnmpResponseHandler> entry = ite.next();
                        SnmpResponseHandler handler = entry.getValue();
                        long diff = System.currentTimeMillis() - handler.getInsertTime();
                        if(diff > interval) {
                            Logger.getLogger("pollerout").log(Level.INFO, "OpmSnmpRequestServer: Removing stray entry - "+entry.getKey()+" - "+handler);
                            // The handler's own state is cleaned before the entry is dropped from
                            // the map.
                            handler.pdVectorCleanUp();
                            ite.remove();
                        }
                    }
                    Logger.getLogger("pollerout").log(Level.INFO, "requestMap.size():"+requestMap.size()+", reqSvrEvtQueue.size():"+reqSvrEvtQueue.size());
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Ensures the default SNMP API holds v3 engine and user entries for the target described by
     * prop. Tables are created only when the engine table has no entry for that host and port, and
     * manage_v3_tables follows only when create_v3_tables returns -3 or 1. The target is released
     * in the finally block, and errors are only printed.
     */
    public void loadV3tables(Properties prop)
    {
        SnmpTarget target = null;
        try
        {
            target = getSnmpTarget(prop);
            if (target == null)
            {
                return;
            }
            target.setV3DatabaseFlag(false);
            if(target.getSnmpEngineTable().getEntry(target.getTargetHost(), target.getTargetPort()) == null)
            {
                int result = target.create_v3_tables();
                if (result == -3 || result == 1)
                {
                    target.manage_v3_tables();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (target != null)
            {
                target.releaseResources();
            }
        }
    }
    /**
     * Builds an SNMPv3 target on the shared default session from prop. snmpport, snmpTimeout and
     * snmpRetries must parse as integers; a missing or invalid value releases the target and
     * surfaces as a RuntimeException.
     */
    private SnmpTarget getSnmpTarget(Properties prop) {

        SnmpSession newSession = SnmpAPIUtil.getInstance().getSnmpSession("DefaultSession");

        SnmpTarget target = new SnmpTarget(newSession, new MibOperations());

        try
        {

            target.setPrincipal(prop.getProperty("userName"));
            String contextName = prop.getProperty("contextName");
            target.setContextName(contextName == null ? "" : contextName);
            String authPriv = null;
            // The security level follows which protocols are present: none gives 0, authProtocol
            // alone gives 1, and both give 3. A protocol name not listed here leaves the protocol
            // unset but still sets the password and the level.
            if ((authPriv = prop.getProperty("authProtocol")) != null)
            {
                if (authPriv.equals("MD5"))
                {
                    target.setAuthProtocol(21);
                }
                else if (authPriv.equals("SHA"))
                {
                    target.setAuthProtocol(22);
                }
                else if (authPriv.equals("SHA-256"))
                {
                    target.setAuthProtocol(23);
                }
                else if (authPriv.equals("SHA-512"))
                {
                    target.setAuthProtocol(24);
                }
                target.setAuthPassword(prop.getProperty("authPwd"));
                // The privacy protocol is read only when authentication is configured.
                if ((authPriv = prop.getProperty("privProtocol")) != null)
                {
                    if (authPriv.equals("DES"))
                    {
                        target.setPrivProtocol(50);
                    }
                    else if (authPriv.equals("AES-128"))
                    {
                        target.setPrivProtocol(49);
                    }
                    else if (authPriv.equals("AES-192"))
                    {
                        target.setPrivProtocol(48);
                    }
                    else if (authPriv.equals("AES-256"))
                    {
                        target.setPrivProtocol(47);
                    }
                    target.setPrivPassword(prop.getProperty("privPwd"));
                    target.setSecurityLevel((byte) 3);
                }
                else
                { // auth, no priv
                    target.setSecurityLevel((byte) 1);
                }
            }
            else
            { // no auth, no priv
                target.setSecurityLevel((byte) 0);
            }

            target.setTargetPort(Integer.parseInt(prop.getProperty("snmpport")));
            target.setTimeout(Integer.parseInt(prop.getProperty("snmpTimeout")));
            target.setSnmpVersion(3);
            target.setRetries(Integer.parseInt(prop.getProperty("snmpRetries")));
            String host = prop.getProperty("hostName");
            // A non-blank hostName takes priority. Otherwise dnsName is used, unless
            // pollUsingIpAddress equals "true" in any case, which switches to ipAddress; without a
            // pollUsingIpAddress key the lookup throws and the method ends in a RuntimeException.
            if(host == null || host.trim().isEmpty())
            {
                host = prop.getProperty("dnsName");
                if (prop.getProperty("pollUsingIpAddress").equalsIgnoreCase("true"))
                {
                    host = prop.getProperty("ipAddress");
                }
            }
            target.setTargetHost(host);
            return target;
        }
        catch (Exception e)
        {
            target.releaseResources();
            throw new RuntimeException(e);
        }
    }

}
