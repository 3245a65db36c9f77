/*
 * Shared discovery helpers reached through one lazily created instance, whose constructor loads
 * timeouts, retries and naming flags from PropertiesHandler. getCredentials turns raw per-protocol
 * maps into credential objects keyed by name, and the naming, SNMP-target, WMI and CLI helpers use
 * such objects to resolve a device's names and type. Several settings are static, so every caller
 * sees the values from the first construction, and callers may change dnsLookup at any time.
 */
package com.calvodex.itom.discovery;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.calvodex.itom.cli.CLITelnetHandler;
import com.calvodex.itom.credentials.CLICredentialObject;
import com.calvodex.itom.credentials.CredentialObject;
import com.calvodex.itom.credentials.SNMPCredentialObject;
import com.calvodex.itom.credentials.SNMPV3CredentialObject;
import com.calvodex.itom.credentials.WMICredentialObject;
import com.calvodex.itom.discovery.shallowdiscovery.ShallowDiscovery;
import com.calvodex.itom.fw.PropertiesHandler;
import com.calvodex.itom.snmp.SNMPUtils;
import com.calvodex.itom.wmi.WMIUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscoveryUtil
{

/**
 * Created on the first getInstance call and never replaced.
 */
private static DiscoveryUtil handle = null;
/**
 * When false, getDeviceNameAndDisplayName makes no DNS query and names devices by their IP text.
 */
public static boolean dnsLookup = true;

 public static String discoveryTimeOut;
 public static String discoveryTimeOut_SNMP; 
 public static String discoveryRetries_SNMP;
 
  /**
   * Makes getDeviceNameAndDisplayName use reverse DNS even when a PDU is given, and show the full
   * host name as display name.
   */
  public static boolean dnsNameAsDisplayName = false;
  public boolean addDeviceIPEnding0=true;
  public boolean addDeviceIPEnding255=false;
  public static Map<String,ShallowDiscovery> profileShallowDiscInstanceMap=new HashMap();

 private static final String IPV4REGEX = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
    // For improving performance , pre compiling the pattern
    private static final Pattern IPV4PATTERN = Pattern.compile(IPV4REGEX);
 
private DiscoveryUtil() {
initialize();
}

/**
 * Synchronized so concurrent first calls build one instance and read the properties once.
 */
public static synchronized DiscoveryUtil getInstance() {
if( handle == null ) {
handle = new DiscoveryUtil();
}

return handle;
}


/**
 * Also overwrites the static settings, so static readers see defaults only after the first
 * getInstance call; nothing refreshes them later.
 */
private void initialize(){
  discoveryTimeOut = PropertiesHandler.getInstance().getProperty("TIMEOUT", "300");
  discoveryTimeOut_SNMP = PropertiesHandler.getInstance().getProperty("SNMPTIMEOUT", "5");
  discoveryRetries_SNMP = PropertiesHandler.getInstance().getProperty("SNMPRETRIES", "0");
  dnsNameAsDisplayName = Boolean.parseBoolean(PropertiesHandler.getInstance().getProperty("DNS_AS_DISPLAYNAME", "false"));
  addDeviceIPEnding0=Boolean.parseBoolean(PropertiesHandler.getInstance().getProperty("ADD_DEVICE_IP_ENDING_0", "false"));
  addDeviceIPEnding255=Boolean.parseBoolean(PropertiesHandler.getInstance().getProperty("ADD_DEVICE_IP_ENDING_255", "false"));
}

/**
 * Keys are matched case-insensitively against SNMP, WMI and CLI and others are skipped, while the
 * result uses the upper-case keys. A later credential with the same name replaces an earlier one.
 * Any exception ends the pass: it is logged and the map built so far is returned, without the
 * protocol being read, since its map is stored only after its loop.
 */
public Map<String, Map<String,CredentialObject>> getCredentials(Map<String,List<Map<String,Object>>> credentialMap) {
        
  HashMap<String, Map<String,CredentialObject>> credMap = new HashMap<String, Map<String, CredentialObject>>();
  try {
            for(Map.Entry<String,List<Map<String,Object>>> entry :  credentialMap.entrySet()) {
              String key = entry.getKey();
              List<Map<String,Object>> value = entry.getValue();
              if("SNMP".equalsIgnoreCase(key)) {
                Map<String,CredentialObject> snmpCredentialMap = new HashMap<String, CredentialObject>();
                for(Map<String,Object> snmpMap : value) {
                  // Any version string other than "V3" gives an SNMPCredentialObject; a missing
                  // "version" entry throws and ends the pass.
                  if(!"V3".equalsIgnoreCase(snmpMap.get("version").toString())) {
                    SNMPCredentialObject snmpCredentialObject = new SNMPCredentialObject(snmpMap);
                        snmpCredentialMap.put(snmpCredentialObject.getCredentialName(), snmpCredentialObject);
                        
                  }
                  else {
                        SNMPV3CredentialObject snmpCredentialObject = new SNMPV3CredentialObject(snmpMap);
                        snmpCredentialMap.put(snmpCredentialObject.getCredentialName(), snmpCredentialObject);

                  }
                }
                credMap.put("SNMP", snmpCredentialMap);
              }
          else if("WMI".equalsIgnoreCase(key)) {
                    Map<String,CredentialObject> wmiCredentialMap = new HashMap<String, CredentialObject>();
                    for(Map<String,Object> wmiMap : value) {
              WMICredentialObject wmiCredentialObject = new WMICredentialObject(wmiMap);
                        wmiCredentialMap.put(wmiCredentialObject.getCredentialName(), wmiCredentialObject);
                    }
                    credMap.put("WMI", wmiCredentialMap);
                }
          else if("CLI".equalsIgnoreCase(key)){
                    Map<String,CredentialObject> cliCredentialMap = new HashMap<String, CredentialObject>();
                    for(Map<String,Object> sshMap : value) {
              CLICredentialObject cliCredentialObject = new CLICredentialObject(sshMap);
                        cliCredentialMap.put(cliCredentialObject.getCredentialName(), cliCredentialObject);
                    }
                    credMap.put("CLI", cliCredentialMap);
                }
          }
        }
        catch(Exception e) {
            Logger logger = Logger.getLogger("discoveryerr");
            logger.log(Level.SEVERE, "getCredentials exception:: " + e);
            e.printStackTrace();
        }

  return credMap;
}


    
  
  /**
   * With no PDU or with dnsNameAsDisplayName set, names come from reverse DNS; otherwise the
   * display name comes from the PDU and the device name from DNS. A rejected SNMP name leaves the
   * result empty, and a failure outside the inner handlers yields the IP for both names.
   */
  public Properties getDeviceNameAndDisplayName(SnmpPDU pdu,String ipAddress){
  Properties deviceProps = new Properties();
  try{
    if(pdu == null || dnsNameAsDisplayName ){
    try{
      if(!dnsLookup){
                deviceProps.setProperty("DeviceName", ipAddress);
                deviceProps.setProperty("DisplayName", ipAddress);
        return deviceProps;
      }  
      String displayName = "";
      // getCanonicalHostName returns the address text when no name is found, which the comparison
      // below treats as unresolved.
      InetAddress deviceAddress = InetAddress.getByName(ipAddress.trim());
            String hostName = deviceAddress.getCanonicalHostName();
                deviceProps.setProperty("ipAddress",deviceAddress.getHostAddress());
       if(!hostName.equals(ipAddress.trim())){
       if(hostName.endsWith(".")){
         int len = hostName.length();
         hostName = hostName.substring(0,len-1);
       }
       deviceProps.setProperty("DeviceName",hostName);
       // Tries growing prefixes as names: for "web01.corp.lan" it resolves "web01" first, and if
       // that maps back to ipAddress the display name becomes "Web01". A failure whose message
       // contains the prefix appends a dot, so the next try is "web01.corp". The loop does not
       // stop at a match, so later rounds can set the names again.
       String[] labels = hostName.split("\\.");
       boolean isDisplayNameResolved = false;
       for(int i = 0 ; i < labels.length ; i++){
         String label = labels[i];
         displayName = displayName + label;
         try{
           String displayNameIP = InetAddress.getByName(displayName.trim()).getHostAddress();
           
           if(displayNameIP.equals(ipAddress)){
             displayName = getModifiedFormat(displayName.trim());
             if(dnsNameAsDisplayName){
               deviceProps.setProperty("DisplayName",hostName);
             } else {
               deviceProps.setProperty("DisplayName",displayName);   
             }
           } else {
          
             if(dnsNameAsDisplayName){
               deviceProps.setProperty("DisplayName",hostName);
             }
             deviceProps.setProperty("DeviceName",hostName);
       
           }
           isDisplayNameResolved = true;
         } catch (Exception ex){
           if(ex.getMessage().indexOf(displayName) != -1){
            displayName = displayName +"."; 
           }
           // Until some prefix has resolved, each failure falls back to the full host name.
           if(!isDisplayNameResolved){
             
                deviceProps.setProperty("DisplayName",hostName);
           }
         }
       }
      } else {
                deviceProps.setProperty("DeviceName",ipAddress);
                deviceProps.setProperty("DisplayName",ipAddress);
      }
    } catch (Exception ex){
      ex.printStackTrace();
    }
    } else {
    //checking whether the name is valid
     String snmpDispName=pdu.getVariable(2).toString();
     // The PDU variable at index 2 becomes the display name unless it is blank or "unknown"
     // ignoring case and spaces, or contains "not defined" in any case; a rejected value sets no
     // properties at all.
     if(snmpDispName != null && !snmpDispName.trim().equalsIgnoreCase("unknown") && !snmpDispName.trim().equals("")){
     if(snmpDispName.toLowerCase().indexOf("not defined") == -1){
        String hostName = ipAddress.trim();
      // The device name is the reverse-DNS name without a trailing dot, or the trimmed IP when
      // dnsLookup is off or the lookup throws.
      if(dnsLookup){
         try{
           InetAddress deviceAddress = InetAddress.getByName(ipAddress.trim());
           hostName = deviceAddress.getCanonicalHostName();
                   deviceProps.setProperty("ipAddress",deviceAddress.getHostAddress());
           if(hostName.endsWith(".")){
           int len = hostName.length();
           hostName = hostName.substring(0,len-1);
         }
        } catch( Exception ex){
          
           hostName = ipAddress.trim();
        }
      }
            deviceProps.setProperty("DeviceName",hostName);
            deviceProps.setProperty("DisplayName",snmpDispName);
     }
     }
    }
  }catch(Exception ex){
    ex.printStackTrace();
            // Entries already set, such as ipAddress, stay alongside the reset names.
            deviceProps.setProperty("DeviceName", ipAddress);
            deviceProps.setProperty("DisplayName", ipAddress);
    return deviceProps;
    
  }
  
  return deviceProps;
}

  public String removeUnwantedChars(String sourceString){
    StringBuffer strBuffer = new StringBuffer();
    if(sourceString == null || sourceString.trim().equals("")){
      return "";
    }

    char[] charArray = sourceString.toCharArray();
    for(int i=0;i<charArray.length;i++){
        if(!Character.isIdentifierIgnorable(charArray[i])){
          strBuffer.append(charArray[i]);
        }
    }
    return strBuffer.toString();
}

  /**
   * Timeout, retries, port and community come from the credential; the target version is 1 only
   * when pduVersion is 1, and any other value, e.g. 0 or 3, sets 0.
   */
  public SnmpTarget getSNMPTarget(String ipAddress,SNMPCredentialObject credentialObj,int pduVersion) {
     SnmpTarget target = SNMPUtils.getSNMPTargetInstance();
     target.setTargetHost(ipAddress);
     target.setTimeout(credentialObj.getTimeout());
     target.setRetries(credentialObj.getRetries());
     if(pduVersion == 1){
       target.setSnmpVersion(1);
     } else {
        target.setSnmpVersion(0);
     }
     target.setTargetPort(credentialObj.getPort());
     target.setCommunity(credentialObj.getCommunity());
     return target;
}


  /**
   * "wEB01" becomes "Web01"; an empty string throws StringIndexOutOfBoundsException.
   */
  public String getModifiedFormat(String displayName){
        return displayName.substring(0,1).toUpperCase()+displayName.substring(1).toLowerCase();
    }

  /**
   * A local host gets no user name or password, and NTLM is chosen when WMIUtil says so. A
   * missing, empty or "false" result returns false with props untouched; with TYPE present only
   * type and isDomainController (default "NO") are copied, otherwise every entry is. Unlike
   * getTypeUsingCLI, failures are rethrown wrapped in a RuntimeException.
   */
  public boolean getTypeUsingWMI(String ipAddress,WMICredentialObject credObj,Properties props, boolean isLocalHost){
    try{
      Properties devDetails = null;
      Properties hostProps = new Properties();
      if(!isLocalHost){
        hostProps.put("userName", credObj.getUserName());
        hostProps.put("password", credObj.getPassword());
      }
      
      int authMethod = WMIUtil.isNTLMBasedDiscoveryForWMI() ? WMIUtil.NTLM : WMIUtil.authMethod;
      devDetails = OSFinder.getInstance().getTypeUsingWMI(ipAddress, hostProps,authMethod);      
      if(devDetails == null || devDetails.isEmpty()
              || devDetails.getProperty("result") == null ||
              devDetails.getProperty("result").equals("false")){
        return false;
      }   
      String type = devDetails.getProperty("TYPE");
      if(type != null) {
        String isDomainController=devDetails.getProperty("DOMAINCONTROLLER","NO");
        props.put("isDomainController",isDomainController);
        props.put("type",type);
      }
      else {
        props.putAll(devDetails);
      }
      return true;
      
    }catch(Exception ex){
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Reads the type from the session's login banner and falls back to "uname -s" when that matches
   * nothing. Returns true with "type" set even if it is still "Unknown"; returns false, after
   * logging, when no session opens or a step throws.
   */
  public boolean getTypeUsingCLI(String ipAddress,CLICredentialObject credObj,Properties props){
    try{
      Properties hostProps = new Properties();
      hostProps.setProperty("agentName",ipAddress);
      // Properties rejects null values, so a null password, prompt or protocol throws here and
      // ends in the outer catch, returning false.
      hostProps.setProperty("userName", credObj.getUserName());
      hostProps.setProperty("passWord", credObj.getPassword());
      hostProps.setProperty("port",String.valueOf(credObj.getPort()));
      hostProps.setProperty("prompt",credObj.getPrompt());
      hostProps.setProperty("loginPrompt",credObj.getLoginPrompt());
      hostProps.setProperty("passwordPrompt",credObj.getPwdPrompt());
      hostProps.setProperty("protocol",credObj.getProtocol());
      if(credObj.getFileName() != null){
          hostProps.setProperty("sshKeyFile",credObj.getFileName());
      }
      hostProps.setProperty("cliTimeout",String.valueOf(credObj.getTimeout()));   
      CLISession cliSession = null;
      try{
       cliSession = CLITelnetHandler.getInstance().getSessionForDiscovery(hostProps);
        String msg = null;
        if(cliSession == null){
          return false;
        }
        msg = cliSession.getInitialMessage();
        String type = getCLIDeviceType(msg);
        // The banner type is "Unknown" with a capital U, hence the case-insensitive check; a
        // failed send keeps that value.
        if(type.equalsIgnoreCase("unknown")){
          CLIMessage outCLIMsg = null;
          CLIMessage typeCmd = new CLIMessage("uname -s");
          typeCmd.setCLIPrompt(credObj.getPrompt());
          typeCmd.setPromptEcho(false);
          typeCmd.setCommandEcho(false);
          try {
            outCLIMsg = cliSession.syncSend(typeCmd);
            String data = outCLIMsg.getData();
            type = getCLIDeviceType(data);
          } catch(Exception ex) {
            //ignore
          }      
        }
        props.put("type",type);
        return true;
      }catch(Exception ex){
        Logger.getLogger("discoveryerr").log(Level.WARNING, "getTypeUsingCLI exception for " + ipAddress + ":: " + ex);
      } finally{
        try {
          if(cliSession != null) {
              cliSession.close();
          }
        }catch (Exception ex) {
          ex.printStackTrace();
        }  
      }
    }catch(Exception ex){
      Logger.getLogger("discoveryerr").log(Level.WARNING, "getTypeUsingCLI exception for " + ipAddress + ":: " + ex);
    }
    return false;
  }
  
  /**
   * Checks markers in a fixed order and the first found wins, e.g. a banner with both "SunOS" and
   * "Linux" gives "Solaris"; null, empty or unmatched text gives "Unknown".
   */
  private String getCLIDeviceType(String msg){
   String type = "Unknown";
   if(msg == null || msg.equals("")){
     return type;
   }
   if(msg.indexOf("SunOS") != -1){
     type = "Solaris";
   } else if(msg.indexOf("AIX") != -1){
     type = "IBM AIX";
   } else if(msg.indexOf("HP-UX") != -1){
     type = "HP-UX";
   } else if(msg.indexOf("Linux") != -1 || msg.indexOf("Fedora") != -1 || msg.indexOf("Ubuntu") != -1){
     type = "Linux";
   } else if(msg.indexOf("FreeBSD") != -1){
     type = "Linux FreeBSD";
   } else if(msg.indexOf("Darwin") != -1){
     type = "Mac OS";
   }
   return type;
  }
  
  /**
   * IPv4 literals are returned as given and other names are resolved to address text; when
   * resolution throws, the error is logged and the input comes back unchanged, so the result need
   * not be an address.
   */
  public static String getIPForDns(String dnsName){
        try {
            if(isValidInet4Address(dnsName)){
                return dnsName;
            }
            InetAddress remoteAddress = InetAddress.getByName(dnsName);
            
      // Host name cannot be resolved
      if(remoteAddress == null){
        return dnsName;
      }       
           return remoteAddress.getHostAddress();
        } 
        catch (Exception ex) {
            Logger logger = Logger.getLogger("discoveryerr");
            logger.log(Level.SEVERE, "getIPForDns exception:: " + ex);
        }
        return dnsName;
    }
    public static boolean isValidInet4Address(String ip) {
 
        if(ip == null) {
           
           return false;
        }
         Matcher matcher = IPV4PATTERN.matcher(ip);
        if(matcher.matches()) {
             return true;
        }
       Logger logger = Logger.getLogger("discoveryout");
       logger.log(Level.WARNING, "isValidInet4Address. not a IPv4 address " + ip);
        return false;
    }
    
}
