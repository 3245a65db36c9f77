/*
 * Lazily creates one shared instance that exposes a native method returning WMI class data as a
 * table model. The first getInstance call tries to load the native library from the library
 * directory, only on Windows, and records in WMIUtil whether loading succeeded. Calling the native
 * method without a loaded library raises UnsatisfiedLinkError.
 */
package com.adventnet.me.opmanager.wmi;

import com.calvodex.itom.fw.FileConstants;
import com.calvodex.itom.wmi.WMIUtil;

import java.io.File;
import java.util.logging.Logger;

import javax.swing.table.DefaultTableModel;

/**
 * Singleton wrapper around the native WMIData library.
 *
 */
public class WMIDataClass {

    private Logger logger = Logger.getLogger("discoveryout");




    /**
     * Set after the first load attempt, whether it succeeded or not, so a failed load is never
     * retried.
     */
    private static boolean isModuleLoadedOnce = false;
    private static WMIDataClass wmiDataObject = null;

    private WMIDataClass() {
    }

    /**
     * Synchronized so that concurrent first calls load the library and create the instance only
     * once.
     */
    public static synchronized WMIDataClass getInstance() {
        if (!isModuleLoadedOnce) {
            loadWMIResources();
        }
        if (wmiDataObject == null) {
            wmiDataObject = new WMIDataClass();
        }
        return wmiDataObject;
    }

    private static void loadWMIResources() {
        boolean dllLoaded = false;
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            String libPath = (FileConstants.LIB_DIR + File.separator + "WMIData.dll");
            try {
                System.load(libPath);
                dllLoaded = true;
            } catch (UnsatisfiedLinkError ex) {
                dllLoaded = false;
            }
        }
        WMIUtil.getInstance().setWMIDatadllLoaded(dllLoaded);
        isModuleLoadedOnce = true;
    }

    public native DefaultTableModel getWMIDataAsDefaultTableModel(String hostName, String userName, String password, String domainName, String namespace, String wmiClass, boolean useCache, int timeout) throws WMIDataException;
}
