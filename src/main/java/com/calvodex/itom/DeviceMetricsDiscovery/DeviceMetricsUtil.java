/*
 * Static helpers shared by the device metrics handlers: null-or-empty tests for strings, maps,
 * lists and properties, and extraction of an instance index from a full OID. They also split
 * column lists and check the format of OID expressions, units and numbers.
 */
package com.calvodex.itom.DeviceMetricsDiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class DeviceMetricsUtil {
    public static final boolean REDISCOVERHDDSIZE = true;
    public static final boolean REDISCOVERRAMSIZE = true;
    public static final boolean REDISCOVERHDDETAILS = true;
    
    /**
     * Returns the part of oidWithIndex after oid's length; for example, ".1.3.1.2" with ".1.3.1"
     * gives ".2". Equal strings give ".0", and null, empty or shorter input gives null. Only
     * lengths are compared, not the prefix itself.
     */
    public static String getIndexForOid(String oidWithIndex, String oid) {
        String index = null;
        if (isNullOrEmpty(oidWithIndex) || isNullOrEmpty(oid)) {
            return index;
        }
        if (oidWithIndex.length() < oid.length()) {
            return index;
        }
        index = oidWithIndex.substring(oid.length());
        if (index != null && !"".equals(index)) {
            return index;
        }
        return ".0";
    }

    public static boolean isNullOrEmpty(Map m) {
        return (m == null) || m.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return (s == null) || "".equals(s);
    }

    public static boolean isNullOrEmpty(List ar) {
        return (ar == null) || ar.isEmpty();
    }

    public static boolean isNullOrEmpty(Properties prop) {
        return (prop == null) || prop.isEmpty();
    }

    /**
     * This method splits and returns the columns based on the delimiter ','.
     * If the column string is empty, it returns * as indicating the entire table.
     */
    public static ArrayList<String> getColumns(String columnString) {
        ArrayList<String> columns = new ArrayList();
        if (isNullOrEmpty(columnString)) {
            columns.add("*");
            return columns;
        }
        // Empty pieces, such as the middle one in "a,,b", are dropped and the rest are trimmed,
        // giving [a, b].
        for (String column : columnString.split(",")) {
            if (!isNullOrEmpty(column)) {
                columns.add(column.trim());
            }
        }
        return columns;
    }

    public static boolean isValidOid(String oid) {
        // The whole string must consist of digits, word characters, dots and + / - ( ) *, so
        // arithmetic expressions over OIDs pass, while spaces or an empty string fail.
        String regex = "[0-9\\.\\+\\/\\-\\(\\)\\*\\w]+";
        return Pattern.matches(regex, oid);
    }

    public static boolean isValidUnit(String unit) {
        if (!isNullOrEmpty(unit)) {
            // A unit is valid only when it equals one of the five byte-size constants exactly;
            // null or empty input gives false.
            switch (unit) {
                case DeviceMetricsConstants.BYTES:
                case DeviceMetricsConstants.KBYTES:
                case DeviceMetricsConstants.MBYTES:
                case DeviceMetricsConstants.GBYTES:
                case DeviceMetricsConstants.TBYTES:
                    return true;
            }
        }
        return false;
    }

    public static boolean isFlagSet(String key) {
        return false;
    }

    public static String getValueOrEmpty(String string) {
        return isNullOrEmpty(string) ? "" : string;
    }

    /**
     * parseDouble also accepts forms such as "1e3", "NaN" and text with surrounding whitespace.
     * Null and any unparsable text land in the catch and give false.
     */
    public static boolean isConvertableToDouble(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
