/*
 * Two static settings that the CLITelnetHandler constructor reads once, when its singleton is
 * first built.
 */
package com.calvodex.itom.cli;

public class CLIPerformDataCollectionIfcImpl {
	public static String mxSession=null;
	public static String removeCommandLineOption=null;
}
