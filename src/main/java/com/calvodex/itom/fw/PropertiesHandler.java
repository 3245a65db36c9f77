package com.calvodex.itom.fw;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's settings, read from conf/itom.properties when that file exists.
 * A setting that is not in the file falls back to the default its caller gives.
 */
public class PropertiesHandler {

	private static PropertiesHandler handler = null;

	private final Properties props = new Properties();

	private PropertiesHandler() {
		File file = new File(FileConstants.ITOM_PROPERTIES);
		// A missing file leaves the settings empty. A read error is logged, not thrown. Either way
		// callers get their defaults.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception ex) {
				Logger.getLogger("rcout").log(Level.SEVERE, "PropertiesHandler: Exception while reading " + file, ex);
			}
		}
	}

	/**
	 * Created once, on first use, so the file is read only once and later edits are not seen.
	 */
	public static synchronized PropertiesHandler getInstance() {
		if (handler == null) {
			handler = new PropertiesHandler();
		}
		return handler;
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}
}
