// Replacement for the AdventNet CLI API, written for this project (only the members the project uses).
package com.adventnet.cli.util;

/** Switch for logging the CLI conversation (to the "rcout" logger). */
public class CLILogMgr {

    private static volatile boolean debug;

    public static void setDebugOption(boolean on) { debug = on; }
    public static boolean isDebug() { return debug; }
}
