/*
 * Discovers a list of hosts in parallel and builds one Properties record for each device it can
 * reach. startDevicesDiscovery removes duplicates, resolves each name, sizes a scheduler pool and
 * queues one task per host: an SNMP request task when SNMP credentials exist, otherwise a
 * ping-based non-SNMP handler. processSnmp and addNonSnmpTempList schedule handlers that build the
 * record, try WMI and CLI credentials through getNonSnmpProperties, push the record to logQueue
 * and store it in deviceMap. Every finished, skipped or failed host raises noOfReqsReceived, and
 * the caller polls that count against totalRequests until all hosts are counted or the timeout
 * passes. It then closes the queue with a marker and stops the scheduler.
 */
package com.calvodex.itom.discovery.shallowdiscovery;

import com.adventnet.snmp.snmp2.SnmpPDU;
import com.calvodex.itom.credentials.CLICredentialObject;
import com.calvodex.itom.credentials.CredentialObject;
import com.calvodex.itom.credentials.SNMPCredentialObject;
import com.calvodex.itom.credentials.WMICredentialObject;
import com.calvodex.itom.discovery.Discovery;
import com.calvodex.itom.discovery.DiscoveryUtil;
import com.calvodex.itom.scheduler.Scheduler;
import com.calvodex.itom.statuspoll.OpManagerPingHandler;
import com.calvodex.itom.wmi.WMIUtil;
import com.calvodex.itom.wmi.WindowsScriptExecuter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ShallowDiscovery :
 * This class is used to discover the Hosts based on Nodeslist.
 * Details are collected through SNMP, WMI or CLI.
 */
public class ShallowDiscovery extends Discovery {

    /**
     * Number of hosts the wait loop expects to be counted; also the divisor for
     * discoveryPercentage, and stopDiscovery sets it to 0 to end the wait.
     */
    int totalRequests = 0;

    /**
     * Count of hosts that finished, were skipped or failed; atomic because scheduler worker
     * threads and the calling thread all increment it.
     */
    private AtomicInteger noOfReqsReceived = new AtomicInteger(0);
    /**
     * Pool size; starts at 10, then startDevicesDiscovery grows it and caps it.
     */
    int threadCount = 10;
    List devicesList;
    /**
     * Per-device records in completion order, ended by a Properties whose "notify" value is
     * "queue_closed".
     */
    public ConcurrentLinkedQueue<Properties> logQueue = new ConcurrentLinkedQueue<Properties>();
    private Scheduler discoverySchedule;

    /**
     * Built with this instance so that SNMP results can be routed back to this object.
     */
    private SnmpAsyncPing asyncSnmp = new SnmpAsyncPing(this);
    /**
     * Final result keyed by the IP address the handlers settle on; concurrent because handlers
     * write to it from worker threads.
     */
    ConcurrentHashMap<String, Properties> deviceMap = new ConcurrentHashMap<String, Properties>();
    /**
     * Replaced from the credential map on each run and may become null when that map has no "WMI"
     * or "CLI" entry; getNonSnmpProperties checks for null.
     */
    Map<String,CredentialObject> wmiCredentials = new HashMap<>();
    Map<String,CredentialObject> cliCredentials = new HashMap<>();

    private boolean isRediscovery = false;
    private boolean doDiscoverNonPingableDevices = false;
    private boolean isAddDevice = false;
    /**
     * Maps each resolved IP to the name as it was entered; the handlers read it back as "devName".
     */
    Map<String,String> ipVsDeviceNameMap=new ConcurrentHashMap<>();


    public ShallowDiscovery(List devicesList) {
        this.devicesList = devicesList;
    }


    /**
     * Blocks until every host is counted or the timeout passes, then returns deviceMap;
     * synchronized so that only one run per instance happens at a time, because run settings live
     * in instance fields.
     */
    public synchronized Map startDevicesDiscovery(List<String> devicesList,
                                                  Map<String, List<Map<String, Object>>> credentialMap, List<String> ignoredDevices, Properties additionalProps) {

        try {
            // Drops exact duplicate entries and keeps the order in which each was first seen.
            devicesList =new ArrayList<>(new LinkedHashSet<>(devicesList));
            Logger.getLogger("discoveryout").log(Level.INFO, "startDevicesDiscovery :: devicesList : " + devicesList + ", additionalProps : "+additionalProps+", ignoredDevices : "+ignoredDevices);
            int totalDevicesCount = devicesList.size();
            // For example, 600 hosts give 10 + (600/254)*10 = 30 threads; 1000 hosts give 40,
            // which the cap cuts to 30; 5 hosts give 5, because the pool never exceeds the host
            // count.
            if (totalDevicesCount > 254) {
                threadCount = threadCount + (totalDevicesCount / 254) * 10;
            }
            threadCount = (threadCount > 30) ? 30 : threadCount;
            threadCount = (totalDevicesCount < threadCount) ? totalDevicesCount : threadCount;//No I18N
            discoverySchedule = Scheduler.createScheduler("ShallowDiscovery_" + System.currentTimeMillis(), threadCount);//NO OPManager18n
            discoverySchedule.start();
            // Each flag is true only for the value "true" in any case; a missing key becomes
            // "null", which reads as false.
            if (additionalProps != null && !additionalProps.isEmpty()) {
                isRediscovery = "true".equalsIgnoreCase(String.valueOf(additionalProps.get("isRediscovery")).trim());//No I18N
                doDiscoverNonPingableDevices = "true".equalsIgnoreCase(String.valueOf(additionalProps.get("doDiscoverNonPingableDevices")).trim());//No I18N
                isAddDevice = "true".equalsIgnoreCase(String.valueOf(additionalProps.get("isAddDevice")).trim());//No I18N
            }
            DiscoveryUtil.getInstance();
            // The configured timeout is in seconds; the SNMP timeout stays in seconds here and is
            // converted when the request is built.
            int timeoutinms = Integer.parseInt(DiscoveryUtil.discoveryTimeOut) * 1000;
            int SNMPTimeout = Integer.parseInt(DiscoveryUtil.discoveryTimeOut_SNMP);
            int SNMPRetries = Integer.parseInt(DiscoveryUtil.discoveryRetries_SNMP);
            int advance_timeout = -1;
            // For example, 3000 hosts on 30 threads give 3000/30*12000 = 1,200,000 ms (20
            // minutes); this is used only if it is longer than the configured timeout, and either
            // way the wait is capped at one hour below.
            if (totalDevicesCount > 1000) {
                //Scale the timeout with the number of devices per thread (12 sec each)
                advance_timeout = (totalDevicesCount / threadCount) * 12000;
            }
            timeoutinms = (advance_timeout != -1 && advance_timeout > timeoutinms) ? advance_timeout : timeoutinms;
            timeoutinms = (timeoutinms > 3600000) ? 3600000 : timeoutinms;
            // Every input host, skipped ones included, must raise noOfReqsReceived once for the
            // wait to end before the timeout.
            totalRequests = totalDevicesCount;

            Map<String, Map<String, CredentialObject>> credMap = DiscoveryUtil.getInstance().getCredentials(credentialMap);
            Map<String, CredentialObject> snmpCredentials = new HashMap<String, CredentialObject>();
            boolean isSNMP = false;
            // With no SNMP entry, isSNMP stays false and every host takes the non-SNMP path.
            if (credMap != null && !credMap.isEmpty()) {
                snmpCredentials = credMap.get("SNMP");//No I18N
                isSNMP = snmpCredentials != null && !snmpCredentials.isEmpty();
                wmiCredentials = credMap.get("WMI");//No I18N
                cliCredentials = credMap.get("CLI");//No I18N
            }


            for (int i = 0; i < totalDevicesCount; i++) {
                String devName = devicesList.get(i).trim();
                String hostIP = DiscoveryUtil.getIPForDns(devName);
                //For add device, skip input that does not resolve to a valid IPv4 address.
                if(isAddDevice && !DiscoveryUtil.isValidInet4Address(hostIP)){
                    Logger.getLogger("discoveryout").log(Level.INFO, "startDevicesDiscovery :: Device skipped since ip is not valid: " + devName);
                    noOfReqsReceived.incrementAndGet();
                    continue;
                }else if(!devName.equalsIgnoreCase(hostIP) && devicesList.contains(hostIP)){
                     Logger.getLogger("discoveryout").log(Level.INFO, "startDevicesDiscovery :: Device skipped since ip is duplicated: " + devName);
                    noOfReqsReceived.incrementAndGet();
                    continue;
                }
                ipVsDeviceNameMap.put(hostIP, devName);
                Logger.getLogger("discoveryout").log(Level.FINE, "startDevicesDiscovery :: going to discover hostIP: " + hostIP);
                // Addresses ending in .0 or .255 are dropped unless the matching setting allows
                // them, and so are ignored addresses; each counts as received without any task.
                if ((hostIP.endsWith(".0") && !DiscoveryUtil.getInstance().addDeviceIPEnding0) || (hostIP.endsWith(".255") && !DiscoveryUtil.getInstance().addDeviceIPEnding255) || ignoredDevices.contains(hostIP)) {//No I18N
                    noOfReqsReceived.incrementAndGet();
                } else {
                    try {
                        // The SNMP task counts the host itself only when sending fails; the
                        // handlers scheduled by processSnmp and addNonSnmpTempList count in their
                        // finally blocks.
                        if (isSNMP) {
                            //for each device a task has created scheduled and doing the SNMP discovery
                            discoverySchedule.scheduleTask(new SNMPRequestScheduler(hostIP, snmpCredentials, SNMPTimeout, SNMPRetries), System.currentTimeMillis());
                        } else {
                            //Without SNMP credentials the device is discovered as non-SNMP
                            discoverySchedule.scheduleTask(new NonSNMPDeviceDetailsHandler(hostIP), System.currentTimeMillis());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A host whose task could not be scheduled is counted here so that the
                        // wait can still finish.
                        noOfReqsReceived.incrementAndGet();
                    }
                }
            }

            long discoveryStartTime = System.currentTimeMillis();
            // Polls once a second; stops when all hosts are counted, when stopDiscovery sets
            // totalRequests to 0, or when the timeout is reached.
            while (totalRequests > noOfReqsReceived.get() && System.currentTimeMillis() - discoveryStartTime < timeoutinms) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // End marker for readers of logQueue; it is added on both the normal path and the
            // error path.
            logQueue.add(new Properties() {
                {
                    put("notify", "queue_closed");
                }
            });
            Logger.getLogger("discoveryout").log(Level.INFO, "startDevicesDiscovery Discovery completed :: devicesList : " + devicesList);

        } catch (Exception ex) {
            Logger.getLogger("discoveryerr").log(Level.SEVERE, "startDevicesDiscovery :: ex:: " + ex);
            ex.printStackTrace();
            logQueue.add(new Properties() {
                {
                    put("notify", "queue_closed");
                }
            });
        } finally {
            // Runs even after an error so that the pool threads are released.
            discoverySchedule.stopThis();
        }
        return deviceMap;
    }

    /**
     * this class is used to scheduler SNMP request.
     */
    class SNMPRequestScheduler implements Runnable {

        String hostIP;

        Map<String, CredentialObject> snmpCredentials;

        int timeout;

        int retries;

        /**
         * The timeout is in seconds; SnmpAsyncPing converts it to milliseconds.
         */
        public SNMPRequestScheduler(String hostIP, Map<String, CredentialObject> snmpCredentials, int timeout, int retries) {
            this.hostIP = hostIP;
            this.snmpCredentials = snmpCredentials;
            this.timeout = timeout;
            this.retries = retries;
        }

        @Override
        public void run() {
            try {
                // Only sends the request; the reply is handled asynchronously, so a normal return
                // does not count the host.
                asyncSnmp.getRequiredSystemDetails(hostIP, snmpCredentials, timeout, retries);
            } catch (Exception e) {
                Logger.getLogger("discoveryerr").log(Level.SEVERE, "SNMPRequestScheduler:: exception ::: " + e);
                noOfReqsReceived.incrementAndGet();
                e.printStackTrace();
            }
        }

    }


    @Override
    public void processSnmp(String ipAddress, SnmpPDU pdu, SNMPCredentialObject snmpCredentialObject) {
        // Hands each SNMP reply to the pool so that parsing and the WMI/CLI probes run on
        // scheduler threads.
        discoverySchedule.scheduleTask(new SNMPDiscoveryResponseHandler(ipAddress, pdu, snmpCredentialObject), System.currentTimeMillis());
    }

    @Override
    public void addNonSnmpTempList(String hostIP) {
        // Schedules the ping-based handler for a host that is to be treated as non-SNMP.
        discoverySchedule.scheduleTask(new NonSNMPDeviceDetailsHandler(hostIP), System.currentTimeMillis());
    }

    /**
     * <p>This is used to processing the SNMP Response of the Devices</p>
     */
    class SNMPDiscoveryResponseHandler implements Runnable {

        SnmpPDU pdu;
        String ipAddress;
        SNMPCredentialObject credentialObj = null;

        public SNMPDiscoveryResponseHandler(String ipAddress, SnmpPDU pdu, SNMPCredentialObject credentialObj) {
            this.pdu = pdu;
            this.ipAddress = ipAddress;
            this.credentialObj = credentialObj;
        }

        @Override
        public void run() {
            Properties deviceProps = new Properties();
            try {
                // Unlike the non-SNMP path, a failed ping here does not stop the record from being
                // built.
                deviceProps.put("pingTest", OpManagerPingHandler.ping(ipAddress, 0));
                // Looked up before ipAddress may be replaced below, so it uses the address that
                // was passed in.
                deviceProps.put("devName", ipVsDeviceNameMap.get(ipAddress));
                Properties deviceNameProps = DiscoveryUtil.getInstance().getDeviceNameAndDisplayName(pdu, ipAddress);
                String deviceName = deviceNameProps.getProperty("DeviceName", ipAddress);
                String displayName = deviceNameProps.getProperty("DisplayName", ipAddress);
                // From here on, the record and the deviceMap key use the address returned by the
                // name lookup whenever it supplies one.
                ipAddress = deviceNameProps.getProperty("ipAddress", ipAddress);
                    long credId = credentialObj.getCredID();
                    { // ready with PDU Response.
                        // Variables are read by position 0 to 3, so the reply must carry at least
                        // four bindings in that order.
                        String sysDescr = pdu.getVariable(0).toString();
                        // Long descriptions are shortened before storing; for example, a
                        // 600-character value keeps its first 498 characters.
                        if (sysDescr.length() > 500) {
                            sysDescr = sysDescr.substring(0, 498);
                        }
                        String sysOID = pdu.getVariable(1).toString();
                        String sysName = pdu.getVariable(2).toString();
                        String ipForwardFlag = pdu.getVariable(3).toString();
                        sysName = DiscoveryUtil.getInstance().removeUnwantedChars(sysName);
                        // A 300-character name keeps its first 254 characters.
                        if (sysName.length() > 255) sysName = sysName.substring(0, 254);
                        int snmpV = pdu.getVersion();
                        String snmpVersion = "v2"; //No I18N
                        // Version code 3 maps to v3 and 0 maps to v1; anything else, such as 1,
                        // maps to v2. The raw code is also stored as "version".
                        if(snmpV==3) snmpVersion="v3";  //No I18N
                        else if(snmpV==0) snmpVersion="v1"; //No I18N
                        else snmpVersion="v2";          //No I18N

                        deviceProps.put("deviceName", deviceName.toLowerCase());
                        deviceProps.put("ipAddress", ipAddress);
                        deviceProps.put("displayName", displayName);
                        deviceProps.put("credId", credId);
                        deviceProps.put("snmpVersion", snmpVersion);
                        deviceProps.put("sysName", sysName);
                        deviceProps.put("sysOID", sysOID);
                        deviceProps.put("sysDescr", sysDescr);
                        deviceProps.put("isSNMP", "true");
                        deviceProps.put("ipForwardFlag", ipForwardFlag);
                        deviceProps.put("version", snmpV);

                    }

                    // Get Windows or Linux properties
                    Properties props = getNonSnmpProperties(ipAddress,deviceName);
                    if (props != null && !props.isEmpty()) {
                        deviceProps.putAll(props);
                    }
                // Progress estimate that includes this host; for example, 3 already received out
                // of 8 gives 4*100/8 = 50.
                deviceProps.put("discoveryPercentage", (noOfReqsReceived.get() + 1) * 100 / totalRequests);//No  I18N
                Logger.getLogger("discoveryout").log(Level.FINE, "SNMPDiscoveryResponseHandler:: deviceProps : " + deviceProps);
                // Queued for live progress and stored in the result; a later record for the same
                // address overwrites the earlier one.
                logQueue.add(deviceProps);
                deviceMap.put(ipAddress, deviceProps);
            } catch (Exception ex) {
                Logger.getLogger("discoveryerr").log(Level.SEVERE, "SNMPDiscoveryResponseHandler:: exception ::: " + ex);
            } finally {
                // Counted once per handler run, on success or failure, which is what lets the wait
                // loop finish.
                noOfReqsReceived.incrementAndGet();
                Logger.getLogger("discoveryout").log(Level.FINE, "SNMPDiscoveryResponseHandler:: noOfReqsReceived : " + noOfReqsReceived.get() + ", totalRequests : " + totalRequests + ", ipAddress : " + ipAddress);
            }
        }
    }

    /**
     * <p>To handle discovery for Non-SNMP devices </p>
     */
    class NonSNMPDeviceDetailsHandler implements Runnable {

        String ipAddress;

        public NonSNMPDeviceDetailsHandler(String ipAddr) {
            this.ipAddress = ipAddr;
        }

        @Override
        public void run() {
            try {
                boolean pingTest = OpManagerPingHandler.ping(ipAddress, 0);
                // Unreachable hosts get no record unless doDiscoverNonPingableDevices is set, but
                // they are still counted as received.
                if (pingTest || doDiscoverNonPingableDevices) {
                    Properties deviceProps = new Properties();
                    deviceProps.put("devName", ipVsDeviceNameMap.get(ipAddress));
                    Properties deviceDisplayNameProps = DiscoveryUtil.getInstance().getDeviceNameAndDisplayName(null, ipAddress);
                    String deviceName = deviceDisplayNameProps.getProperty("DeviceName", ipAddress);
                    // Replaced before the display name default is read, so a missing DisplayName
                    // falls back to the replaced address.
                    ipAddress = deviceDisplayNameProps.getProperty("ipAddress", ipAddress);
                    String displayName = deviceDisplayNameProps.getProperty("DisplayName", ipAddress);
                    deviceProps.put("deviceName", deviceName.toLowerCase());
                    deviceProps.put("ipAddress", ipAddress);
                    deviceProps.put("displayName", displayName);
                    deviceProps.put("isSNMP", "false");
                    deviceProps.put("pingTest", pingTest);
                    // Get Windows or Linux properties
                    Properties props = getNonSnmpProperties(ipAddress,deviceName);
                    if (props != null && !props.isEmpty()) {
                        deviceProps.putAll(props);
                    }

                    deviceProps.put("discoveryPercentage", (noOfReqsReceived.get() + 1) * 100 / totalRequests);//No I18N
                    Logger.getLogger("discoveryout").log(Level.FINE, "NonSNMPDeviceDetailsHandler:: deviceProps : " + deviceProps);
                    logQueue.add(deviceProps);
                    deviceMap.put(ipAddress, deviceProps);
                }
            } catch (Exception ex) {
                Logger.getLogger("discoveryerr").log(Level.SEVERE, "NonSNMPDeviceDetailsHandler:: exception ::: " + ex);
                ex.printStackTrace();
            } finally {
                noOfReqsReceived.incrementAndGet();
                Logger.getLogger("discoveryout").log(Level.FINE, "NonSNMPDeviceDetailsHandler:: noOfReqsReceived : " + noOfReqsReceived.get() + ", totalRequests : " + totalRequests + ", ipAddress : " + ipAddress);
            }
        }
    }

	/**
	 * Probes a host for OS details, first through WMI (only when this JVM runs on Windows) and
	 * then through CLI, and returns at the first credential that works. The result carries that
	 * credential's id and a "credentialType" of windows or linux, or it is empty when nothing
	 * matched. Failures are rethrown unchecked.
	 */
	public Properties getNonSnmpProperties(String ipAddress,String hostName){
		Properties props = new Properties();

	    try{

            boolean isWindows =System.getProperty("os.name").toLowerCase().contains("windows");
            // On Windows, the local host is checked through WMI without credentials; other hosts try each WMI credential
            if((isWindows && new WindowsScriptExecuter().isResourceLocalHost(hostName))){
                // The host name is used unless it is null or NTLM-based WMI discovery is
                // configured, in which case the IP address is used.
                if (DiscoveryUtil.getInstance().getTypeUsingWMI((hostName != null && !WMIUtil.isNTLMBasedDiscoveryForWMI()) ? hostName : ipAddress, null, props,true)) {
                    props.put("isLocalHost", "true");
                    props.put("credentialType", "windows");//No i18N
                    return props;
                }
            }
            else if (isWindows && (wmiCredentials != null && !wmiCredentials.isEmpty())) {
                for(Map.Entry<String,CredentialObject> entry : wmiCredentials.entrySet()){
                    WMICredentialObject credObj = (WMICredentialObject) entry.getValue();
                    if (DiscoveryUtil.getInstance().getTypeUsingWMI((hostName != null && !WMIUtil.isNTLMBasedDiscoveryForWMI()) ? hostName : ipAddress, credObj, props,false)) {
                        props.put("wmicredentialID", credObj.getCredID());
                        props.put("credentialType", "windows");//No i18N
                        return props;
                    }
                }
            }
            // Reached when WMI found nothing or the JVM is not on Windows; the first CLI
            // credential that identifies the host wins.
            if ((cliCredentials != null && !cliCredentials.isEmpty())) {
                for (Map.Entry<String, CredentialObject> entry : cliCredentials.entrySet()) {
                    CLICredentialObject credObj = (CLICredentialObject) entry.getValue();
                    if (DiscoveryUtil.getInstance().getTypeUsingCLI(ipAddress,credObj, props)) {
                        props.put("clicredentialID", credObj.getCredID());
                        props.put("credentialType", "linux");//No i18N
                        return props;
                    }
                }
            }

        } catch (Exception e) {
            Logger.getLogger("discoveryerr").log(Level.SEVERE, "getNonSnmpProperties:: exception ::: " + e);
            // Wrapped unchecked; the handlers catch it, log it, store no record and still count
            // the host.
            throw new RuntimeException(e);
        }
        return props;
	}

    /**
     * Clears pending records, sets totalRequests to 0 so that the wait loop in
     * startDevicesDiscovery ends at its next check, and stops the scheduler.
     */
    public void stopDiscovery() {
        try {
            logQueue.clear();
            totalRequests = 0;
            if (discoverySchedule != null) {
                discoverySchedule.stopThis();
            }
        } catch (Exception e) {
            Logger.getLogger("discoveryerr").log(Level.SEVERE, "stopDiscovery:: exception ::: " + e);
            e.printStackTrace();
        }
    }



}
