/*
 * Logs into a Linux or IBM AIX host over a CLI session and scrapes its MAC address and serial
 * number from command output. getCLIProperties copies the connection settings, picks OS-specific
 * commands and regexes, sends them synchronously over one session, and closes the session in the
 * finally block. Values are returned under CLIMACADDRESS and CLISERIALNUMBER only when found.
 */
package com.calvodex.itom.DeviceMetricsDiscovery;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.calvodex.itom.cli.CLITelnetHandler;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class DeviceMetricsCLIHandler{

	public Properties getCLIProperties(Properties moprop) {
		Properties cliProps = new Properties();
		// Null or empty input returns an empty Properties without opening a session.
		if(moprop ==null || moprop.isEmpty()){
			return cliProps ;
		}
		CLISession cliSession = null;
		String macAddress = null;
		String serialNumber= null;
		try{
			Properties hostProps=new Properties();
			String type = moprop.getProperty("clitype");
			String prompt = moprop.getProperty("cliprompt") ;

			String ipAddress = moprop.getProperty("agentName") ;

			// Properties rejects null values, so a missing agentName, credential, port or prompt
			// throws here, and the outer catch leaves the result empty.
			hostProps.setProperty("agentName",ipAddress);
			hostProps.setProperty("userName", moprop.getProperty("cliuserName"));
			hostProps.setProperty("passWord", moprop.getProperty("passWord"));
			hostProps.setProperty("port", moprop.getProperty("cliport"));
			hostProps.setProperty("prompt", prompt);
			hostProps.setProperty("loginPrompt", moprop.getProperty("loginPrompt"));
			hostProps.setProperty("passwordPrompt", moprop.getProperty("passwordPrompt"));
			hostProps.setProperty("protocol", moprop.getProperty("cliprotocol"));
			if(moprop.getProperty("sshKeyFile")!= null) {
				hostProps.setProperty("sshKeyFile", moprop.getProperty("sshKeyFile"));
			}
			hostProps.setProperty("cliTimeout", moprop.getProperty("cliTimeout"));
			hostProps.setProperty("clitype",type);

			String macCommand = "";
			String serialCommand = "";
			String ipRegex = "";
			String macRegex = "";
			String splitRegex = "";
			// The lookahead splits the "ip addr show" output before each numbered interface line
			// such as "\n2: eth0", keeping that line inside its own block.
			if(type.equalsIgnoreCase("Linux")){
				macCommand = "ip addr show";
				serialCommand = "dmidecode -t 1 | grep -e 'Serial Number'";
				macRegex="link\\/ether\\s+(\\S+).*";
				ipRegex="inet\\s+([\\d\\.]+)";
				splitRegex="(?=\n\\d+:)";
			}
			if(type.equalsIgnoreCase("IBM AIX")){
				// The loop finds the interface whose inet address equals ipAddress and prints
				// "<interface>:- <hardware address>"; macRegex anchors on that ":-" marker.
				macCommand = "for i in $(netstat -in | awk '/^[a-z]/{print $1}'); do ifconfig_output=$(ifconfig $i | awk '/inet / {print $2}'); if [ \"$ifconfig_output\" = \""+ipAddress+"\" ]; then echo \"$i:- `entstat -d $i | awk '/Hardware Address:/ {print $3}'`\"; break; fi; done";
				serialCommand = "lsconf | grep -e 'Machine Serial'";
				macRegex=":-\\s+(\\S+)";
			}		

			// A null session means neither command runs and both values stay null.
			cliSession = CLITelnetHandler.getInstance().getSessionForDiscovery(hostProps);
			if(cliSession != null){
				CLIMessage cliCommand=new CLIMessage(macCommand);
				cliCommand.setCLIPrompt(prompt);
				cliCommand.setPromptEcho(false);
				cliCommand.setCommandEcho(false);
				CLIMessage outCLIMsg=cliSession.syncSend(cliCommand);

				String macData = outCLIMsg.getData();
				
				if(type.equalsIgnoreCase("LINUX") || type.equalsIgnoreCase("UNIX")){
					String[] dataBasedOnInterface = macData.split(splitRegex);
					Pattern ipPattern = Pattern.compile(ipRegex);
					Pattern macPattern = Pattern.compile(macRegex);
					// Iterate through each block
					for (String interfaceData : dataBasedOnInterface) {

						// A block with no inet or link/ether line gets "" instead of null, so the
						// equals check below is always safe to call.
						Matcher ipMatcher = ipPattern.matcher(interfaceData);
						//Matcher of mac addresses
						Matcher macMatcher = macPattern.matcher(interfaceData);
						String currentIp = null;
						String currentMacAddress = null;
						//Finds matcher and gets the group
						if (ipMatcher.find()) {
							currentIp= ipMatcher.group(1);
						}else{
							currentIp="";
						}
						if (macMatcher.find()) {
							currentMacAddress = macMatcher.group(1);
						}else{
							currentMacAddress = "";
						}
						
						if(currentIp.equals(ipAddress)){
							//Keep the mac address of the interface holding the device IP
							macAddress=currentMacAddress;
							break;
						}
					}
				}else if(type.equalsIgnoreCase("IBM AIX")){
					Pattern macPattern = Pattern.compile(macRegex);
					Matcher macMatcher = macPattern.matcher(macData);

					//Finds matcher and gets the group
					if (macMatcher.find()) {
						macAddress = macMatcher.group(1);
					}
				}
				
				if(type.trim().equalsIgnoreCase("IBM AIX")|| type.trim().equalsIgnoreCase("Linux")){
					cliCommand=new CLIMessage(serialCommand);
					cliCommand.setCLIPrompt(prompt);
					cliCommand.setPromptEcho(false);
					cliCommand.setCommandEcho(false);
					outCLIMsg=cliSession.syncSend(cliCommand);
					
					String serialData = outCLIMsg.getData();
					// This regex also matches lsconf's "Machine Serial Number:" line. For example,
					// "Serial Number: ABC123" gives ABC123.
					String regex = "Serial Number:\\s+(\\S+)";
					Pattern pattern  = Pattern.compile(regex);
					Matcher matcher= pattern.matcher(serialData);
					if(matcher.find()){
						serialNumber = matcher.group(1);
					}
				}

			}
		}catch(Exception ex){
			// A value found before the failure is still returned.
			ex.printStackTrace();
		}finally{
			try{
				if (cliSession != null) {
					cliSession.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Values that were not found are left out rather than stored as empty strings.
		if(macAddress!=null)
			cliProps.setProperty("CLIMACADDRESS",macAddress);
		if(serialNumber!=null)
			cliProps.setProperty("CLISERIALNUMBER",serialNumber);
		
		return cliProps;
	}
	
}
