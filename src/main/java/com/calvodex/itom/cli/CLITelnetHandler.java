/*
 * Opens Telnet or SSH sessions through the AdventNet CLI library for hosts described by a
 * Properties map. A single lazily created instance sets the library's connection limits and debug
 * logging once, reading two static settings from CLIPerformDataCollectionIfcImpl in its
 * constructor. A caller gets the instance and then calls getDedicatedSession, or
 * getSessionForDiscovery, which delegates to it. The protocol property picks a builder that turns
 * property keys into telnet or SSH options with defaults, and the resulting CLISession is opened
 * and returned. Callers release sessions with close.
 */
package com.calvodex.itom.cli;

import com.adventnet.cli.CLIResourceManager;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.adventnet.cli.util.CLILogMgr;
import com.calvodex.itom.fw.FileConstants;
import com.calvodex.itom.fw.PropertiesHandler;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class is used to handle the ssh+telnet session handling and all.
 */
public class CLITelnetHandler {

	private static CLITelnetHandler telnetHandler = null;
	boolean removeCLICommandOption=false;
	private Hashtable cliSessions = null;
	/**
	 * Per-instance connection cap: 10 unless mxSession holds a number. It is passed to the
	 * resource manager when the instance is built.
	 */
	private int maxSn = 10;

	/**
	 * Reads the CLIPerformDataCollectionIfcImpl statics only here, so they must be set before the
	 * first getInstance call; later changes have no effect. removeCLICommandOption becomes true
	 * when the option is null, empty or "true" in any case. A non-numeric mxSession throws a
	 * RuntimeException out of the constructor.
	 */
	private CLITelnetHandler () {
		if(cliSessions == null) {
			cliSessions = new Hashtable();
		}
		
		String maxSessions = CLIPerformDataCollectionIfcImpl.mxSession;
		String commandLineOption = CLIPerformDataCollectionIfcImpl.removeCommandLineOption;
		if(commandLineOption == null || commandLineOption.equals("") || commandLineOption.equalsIgnoreCase("true")) {
			removeCLICommandOption=true;
		}
		if (maxSessions!=null) {
			try {
				maxSn = Integer.parseInt (maxSessions);
			}
			catch (Exception xe) {
				throw new RuntimeException (xe);
			}
		}
		// Replaces the limit of 10 set in getInstance with maxSn; for example, mxSession "25"
		// gives 25.
		CLIResourceManager.getInstance ().setMaxConnections (maxSn);
	}

	/**
	 * Creates a singleton instance of this class.
	 *
	 * @return CLITelnetHandler instance
	 */
	public synchronized static CLITelnetHandler getInstance () {
		// Synchronized so that only one instance is built. If the constructor throws,
		// telnetHandler stays null, and the next call tries again and reapplies the library
		// settings.
		if (telnetHandler == null) {
            CLIResourceManager.getInstance ().setSystemWideMaxConnections (0);
            CLIResourceManager.getInstance ().setMaxConnections (10);

        	// Debug logging is on only when CLI_DEBUG is exactly "true" (case-sensitive); a
        	// missing property counts as "false".
        	boolean debug = "true".equals( PropertiesHandler.getInstance().getProperty( "CLI_DEBUG", "false" ) );
            CLILogMgr.setDebugOption (debug);
			telnetHandler = new CLITelnetHandler ();
		}
		return telnetHandler;

	}

	/**
	 * Returns the session for the cli details given
	 *
	 * @param hostProps Properties which has the cli cred details
	 * @return CLISession
	 */
	public CLISession getSessionForDiscovery (Properties hostProps) throws Exception {

		// Gives the same result as getDedicatedSession, and any exception passes straight to the
		// caller.
		CLISession clises = getDedicatedSession (hostProps);
		hostProps=null;
		return (clises);
	}

	/**
	 * Returns cli session object based on the host details
	 *
	 * @param hostProps Properties which has the host info
	 * @return CLISession
	 */
	public CLISession getDedicatedSession (Properties hostProps) throws Exception {
		CLISession clisession = null;
		CLIProtocolOptions cliProtocolOptions = null;
		// Only "telnet", in any case, chooses telnet options; every other value, null included,
		// builds SSH options.
		String protocol = hostProps.getProperty("protocol");
		if("telnet".equalsIgnoreCase(protocol)){
		cliProtocolOptions = getTelnetProtocolImpl (hostProps);
		}else{
		cliProtocolOptions = getSSHProtocolImpl(hostProps);
		}
			hostProps=null;
		try {
			clisession = new CLISession (cliProtocolOptions, false);
			
			// The SSH transport provider class is set only for an explicit "ssh". A null or other
			// non-telnet protocol keeps the SSH options but uses the session's default provider.
			if (protocol!=null && protocol.equalsIgnoreCase("ssh")) {
				clisession.setTransportProviderClassName("com.adventnet.cli.transport.ssh.SshTransportProviderImpl");
			}

			// open() connects and logs in. On success the caller owns the session and should
			// release it with close.
			clisession.open ();
			return (clisession);
		}
		catch (Exception xe) {
			if(xe instanceof LoginException) {
				close(clisession);
			}
			else if (xe instanceof ConnectException) {
				close(clisession);
			} else {
				close(clisession);
			}
			throw xe;
		}
		finally {
			cliProtocolOptions = null;
		}
	}

	/**
	 * Closes the given CLISession, ignoring any error raised while closing.
	 */
	public void close (CLISession session) {
		// A null session is ignored, and errors while closing are printed rather than thrown, so
		// this can be called from cleanup paths.
		try {
			if (session != null) {
				session.close ();
			}
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
	}

	/**
	 * Maps the property keys to telnet options and fills in defaults for anything absent.
	 */
	private TelnetProtocolOptionsImpl getTelnetProtocolImpl (Properties infoHt) {
		TelnetProtocolOptionsImpl tpoi;
		String port = infoHt.getProperty ("port");

		String userName = infoHt.getProperty ("userName");
		String password = infoHt.getProperty ("passWord");
		String host = infoHt.getProperty ("agentName");
		String loginPrompt = infoHt.getProperty ("loginPrompt");
		// Prefers the passwordPrompt key and falls back to passWordPrompt.
		String passwordPrompt =infoHt.getProperty ("passwordPrompt",infoHt.getProperty ("passWordPrompt"));

		String commandPrompt = infoHt.getProperty ("prompt");
		String timeout = infoHt.getProperty ("cliTimeout");
		infoHt = null;

		tpoi = new TelnetProtocolOptionsImpl ();

		// A missing port defaults to 23; a non-numeric one throws a RuntimeException.
		if (port != null) {
			try {
				tpoi.setRemotePort (Integer.parseInt (port));
			}
			catch (Exception e) {
				userName = null; password = null;
				throw new RuntimeException (e);
			}
		}
		else {
			tpoi.setRemotePort (23);
		}
		tpoi.setRemoteHost (host);

		// A null or empty prompt defaults to "$". The login and password prompts default to ": "
		// only when null, so an empty string is passed through.
		if (commandPrompt != null && !commandPrompt.equals ("")) {
			tpoi.setPrompt (commandPrompt);
		}
		else {
			tpoi.setPrompt ("$");
		}

		if (loginPrompt != null) {
			tpoi.setLoginPrompt (loginPrompt);
		}
		else {
			tpoi.setLoginPrompt (": ");
		}
		if (passwordPrompt != null) {
			tpoi.setPasswdPrompt (passwordPrompt);
		}
		else {
			tpoi.setPasswdPrompt (": ");
		}

		if (userName != null) {
			tpoi.setLoginName (userName);
		}
		if (password != null) {
			tpoi.setPassword (password);
		}
		if (timeout != null) {
			try {
				// cliTimeout is in seconds and is converted to milliseconds; for example, "30"
				// gives 30000. A non-numeric value is printed and skipped, which leaves the
				// options' own timeout in place.
				tpoi.setLoginTimeout (Integer.parseInt (timeout) * 1000);
			}
			catch (Exception ex) {
				ex.printStackTrace ();
			}
		}
		userName = null; password = null;
		return tpoi;
	}


	/**
	 * Builds SSH options from the same keys as the telnet builder, plus sshKeyFile and tempFile.
	 * No login or password prompts are set.
	 */
	private SshProtocolOptionsImpl getSSHProtocolImpl (Properties infoHt) {
		SshProtocolOptionsImpl ssh;

		String port = infoHt.getProperty ("port");

		String userName = infoHt.getProperty ("userName");
		String password = infoHt.getProperty ("passWord");
		String host = infoHt.getProperty ("agentName");
		if(host == null || host.isEmpty()){
			host = infoHt.getProperty ("agentName");
		}

		String commandPrompt = infoHt.getProperty ("prompt");
		String sshKeyFile = infoHt.getProperty ("sshKeyFile");
		String timeout = infoHt.getProperty ("cliTimeout");

		ssh = new SshProtocolOptionsImpl ();

		if (port != null) {
			try {
				ssh.setRemotePort (Integer.parseInt (port));
			}
			catch (Exception e) {
				infoHt = null; userName = null; password = null;sshKeyFile = null;
				throw new RuntimeException (e);
			}
		}
		else {
			// Default SSH port when none is given; a non-numeric port throws a RuntimeException.
			ssh.setRemotePort (22);
		}
		ssh.setRemoteHost (host);

		if (commandPrompt != null && !commandPrompt.equals ("")) {
			ssh.setPrompt (commandPrompt);
		}
		else {
			ssh.setPrompt ("$");
		}

		if (userName != null) {
			ssh.setLoginName (userName);
		}
		if(password != null){
			ssh.setPassword(password);
		}
		if (timeout != null) {
			try {
				ssh.setLoginTimeout (Integer.parseInt (timeout) * 1000);
			}
			catch (Exception ex) {
				ex.printStackTrace ();
			}
		}

		// A key file is set only when sshKeyFile is non-empty. With tempFile "yes" the name is
		// resolved under rootDir/temp, otherwise under CONF_DIR/ssh; for example, id_rsa with no
		// tempFile gives CONF_DIR/ssh/id_rsa.
		if (sshKeyFile!=null && !sshKeyFile.equals("")){

			String temp        = infoHt.getProperty("tempFile");
			File keyFile = null;

	        if( "yes".equals( temp ) ) {
	        	keyFile = new File( FileConstants.rootDir +File.separator+"temp"+File.separator + sshKeyFile );
	        } else {
	        	keyFile = new File( FileConstants.CONF_DIR + File.separator + "ssh"+ File.separator+ sshKeyFile );
	        }
			ssh.setPrivateKeyFile(keyFile);
		}
		
        ssh.setOPMSession(true);
		infoHt = null;
		userName = null; password = null;sshKeyFile = null;
		return ssh;
	}

}
