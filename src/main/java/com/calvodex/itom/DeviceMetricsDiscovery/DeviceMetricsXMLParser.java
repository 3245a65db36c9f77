/*
 * Loads two XML configuration files into in-memory lookup tables and answers which property
 * definitions to use when collecting an inventory metric for a device. A single lazily created
 * instance parses both files once, from its constructor. The information file yields per-metric
 * attributes, per-vendor ordered property-name lists and one shared table of property definitions.
 * The mapping file yields per-device-type tables keyed by exact name or by regular expression.
 * getMetricInfo resolves a device type first by exact name, then by regex, and only if both fail
 * falls back to the vendor lists; it returns definition maps from the shared table in priority
 * order.
 */
package com.calvodex.itom.DeviceMetricsDiscovery;

import com.adventnet.iam.xss.XSSUtil;
import com.calvodex.itom.fw.FileConstants;
import com.calvodex.itom.util.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceMetricsXMLParser {

    /**
     * Metric tag name to a map of vendor name to protocol ("SNMP" or "WMI") to the ordered list of
     * property names; a name carrying XML_DEFAULT_DENOTER marks a default and is inserted at index
     * 0.
     */
    private Map vendorMetricMap = new HashMap();
    /**
     * Property name to its definition map (protocol with oid or class/columns/criteria, or a fixed
     * value, plus units, functionalExpression and vendor); shared by all metrics and vendors, so a
     * later property with the same name replaces an earlier one.
     */
    private Map metricPropsMap = new HashMap();
    /**
     * Filled by parseInventoryMapping with two entries: regex-keyed device types under
     * DEVICE_METRICS_REGEX and name-keyed ones under DEVICE_METRICS_NAME, each mapping protocol
     * name to metric tag to delimiter-joined property names.
     */
    private Map deviceInventoryMap = new HashMap();
    /**
     * Metric tag name to its type, displayname and description; a missing attribute is stored as
     * the empty string that DOM getAttribute returns.
     */
    private Map metricsMap = new HashMap();

    /**
     * Parses only while the static parsed flag is false; the flag is set only once both files have
     * loaded.
     */
    private DeviceMetricsXMLParser() {
        if (!parsed) {
            parse();
        }
    }

    /**
     * The first call constructs the instance and so triggers parsing; later calls return the same
     * object with its already-filled maps.
     */
    protected static DeviceMetricsXMLParser getInstance() {
        if (instance == null) {
            instance = new DeviceMetricsXMLParser();
        }
        return instance;
    }

    public void parse() {
        try {
            Logger.getLogger("rcout").log(Level.INFO, "DeviceMetricsXMLParser :: Going to parse XML for Inventory data collection.");

            // The information file is read before the mapping file; if either throws, the
            // exception is logged below, parsed stays false, and entries already added stay in the
            // maps.
            parseInventoryInfoAndProps();
            parseInventoryMapping();
            // Reached only after both parses return normally, so a failed load leaves the flag
            // false.
            parsed = true;
            

            Logger.getLogger("rcout").log(Level.INFO, "DeviceMetricsXMLParser :: Parsing for Inventory Data Collection finished.");
        } catch (Exception ex) {
            Logger.getLogger("rcout").log(Level.SEVERE, "DeviceMetricsXMLParser :: Error Occured while parsing the XML for Inventory Data Collection.", ex);
        }
    }

    /**
     * Walks the information file three levels below the root: each child element is a metric, each
     * of its child elements a vendor, and each vendor child a property definition.
     */
    private void parseInventoryInfoAndProps() throws Exception {
        File file = new File(FileConstants.DEVICE_INVENTORY_INFO_XML);
        Document doc = XmlUtil.parseXML(file);
        NodeList nodeList = doc.getElementsByTagName("DeviceInventoryInformation");
        // Only the first DeviceInventoryInformation element is read; if there is none, item(0) is
        // null and isElementNode throws, which parse logs.
        Node node = nodeList.item(0);
        if (isElementNode(node)) {
            Element deviceInventoryInformation = (Element) node;
        NodeList metricsList = deviceInventoryInformation.getChildNodes();
        for (int i = 0; i < metricsList.getLength(); i++) {
            if (isElementNode(metricsList.item(i))) {
                Element deviceMetric = (Element) metricsList.item(i);
                // The tag name itself, not an attribute, is the metric key used in both
                // vendorMetricMap and metricsMap.
                String deviceMetricName = deviceMetric.getTagName();
                Map<String, Map> vendorMap = new HashMap<String, Map>();
                Map<String, String> attributes = new HashMap<String, String>();
                attributes.put("type", deviceMetric.getAttribute("type"));
                attributes.put("displayname", deviceMetric.getAttribute("displayname"));
                attributes.put("description", deviceMetric.getAttribute("description"));
                
                metricsMap.put(deviceMetricName, attributes);
                
                NodeList vendorList = deviceMetric.getChildNodes();

                for (int j = 0; j < vendorList.getLength(); j++) {
                    if (isElementNode(vendorList.item(j))) {
                        Element vendor = (Element) vendorList.item(j);
                        String vendorName = vendor.getAttribute("name");
                        Map<String, List<String>> vendorTempMap = new HashMap<String, List<String>>();
                        // SNMP and WMI names are kept in separate lists so each protocol's default
                        // can be put at its own head.
                        LinkedList<String> metricPropNameSNMPList = new LinkedList<String>();
                        LinkedList<String> metricPropNameWMIList = new LinkedList<String>();
                        NodeList metricPropsList = vendor.getChildNodes();
                        for (int k = 0; k < metricPropsList.getLength(); k++) {
                            if (isElementNode(metricPropsList.item(k))) {
                                Map<String, Object> metricTempMap = new HashMap<String, Object>();
                                Element metricProp = (Element) metricPropsList.item(k);
                                String metricPropName = metricProp.getAttribute("name");
                                String protocol = metricProp.getAttribute("protocol");

                                String value = metricProp.getAttribute("value");
                                // A non-blank value flagged by XSSUtil skips the whole property:
                                // it gets no definition and no list entry.
                                if (value != null && !"".equals(value.trim()) && XSSUtil.detectXSS(value)) {
                                    Logger.getLogger("rcout").log(Level.SEVERE,
                                            "DeviceMetricsXMLParser :: parseInventoryInfoAndProps : Value " + value + " contains xss contents, skipping this prop.");
                                    continue;
                                }
                                // Only properties without a fixed value are listed by protocol;
                                // one with a value is stored in metricPropsMap but never listed. A
                                // protocol other than SNMP or WMI is also stored without a list
                                // entry.
                                if (DeviceMetricsUtil.isNullOrEmpty(value)) {
                                    if ("SNMP".equals(protocol)) {
                                        metricTempMap.put("protocol", "SNMP");
                                        String oid = metricProp.getAttribute("oid");
                                        if (!DeviceMetricsUtil.isValidOid(oid)) {
                                            Logger.getLogger("rcout").log(Level.SEVERE,
                                                    "DeviceMetricsXMLParser :: parseInventoryInfoAndProps : OID " + oid + " is not valid, skipping this prop.");
                                            continue;
                                        }
                                        metricTempMap.put("oid", oid);
                                        if (metricProp.getAttribute("default") != null && "true".equals(metricProp.getAttribute("default"))) {
                                            // A default goes to the head with the denoter
                                            // appended, so for props A, B (default), C the list
                                            // becomes [B+denoter, A, C]; with several defaults the
                                            // last one read ends up first.
                                            metricPropNameSNMPList.add(0, metricPropName+DeviceMetricsConstants.XML_DEFAULT_DENOTER);
                                        } else {
                                            metricPropNameSNMPList.add(metricPropName);
                                        }
                                    } else if ("WMI".equals(protocol)) {
                                        metricTempMap.put("protocol", "WMI");
                                        metricTempMap.put("class", metricProp.getAttribute("class"));
                                        metricTempMap.put("columns", metricProp.getAttribute("columns"));
                                        metricTempMap.put("criteria", metricProp.getAttribute("criteria"));
                                        if (metricProp.getAttribute("default") != null && "true".equals(metricProp.getAttribute("default"))) {
                                            metricPropNameWMIList.add(0, metricPropName+DeviceMetricsConstants.XML_DEFAULT_DENOTER);
                                        } else {
                                            metricPropNameWMIList.add(metricPropName);
                                        }
                                    }
                               } else {
                                    metricTempMap.put("value", value);
                                   
                               }
                               String units = metricProp.getAttribute("units");
                               if (!DeviceMetricsUtil.isNullOrEmpty(units)) {
                                    // An invalid unit drops the property. Removal compares names
                                    // with the denoter stripped, so an entry of the same name
                                    // already listed for this vendor is removed from both lists
                                    // too.
                                    if(!DeviceMetricsUtil.isValidUnit(units)) {
                                        Logger.getLogger("rcout").log(Level.SEVERE,
                                            "DeviceMetricsXMLParser :: parseInventoryInfoAndProps : unit " + units + " is not valid, skipping this prop.");
                                        metricPropNameSNMPList.removeIf(name -> name.replace(DeviceMetricsConstants.XML_DEFAULT_DENOTER, "").equals(metricPropName));
                                        metricPropNameWMIList.removeIf(name -> name.replace(DeviceMetricsConstants.XML_DEFAULT_DENOTER, "").equals(metricPropName));
                                        continue;
                                    }
                                    metricTempMap.put("units", units);
                               }
                               // functionalExpression is stored even when absent, as an empty
                               // string; vendor records which vendor element defined the property.
                               metricTempMap.put("functionalExpression", metricProp.getAttribute("functionalExpression"));
                               metricTempMap.put("vendor", vendorName);
                               // Keyed by property name alone, so a name used under two vendors or
                               // metrics resolves to whichever was read last.
                               metricPropsMap.put(metricPropName, metricTempMap);
                            }
                        }
                        if (!metricPropNameSNMPList.isEmpty()) {
                            // Lists are copied into ArrayLists and only non-empty ones are kept,
                            // so a vendor with nothing listed maps to an empty protocol map.
                            vendorTempMap.put("SNMP", new ArrayList<String>(metricPropNameSNMPList));
                        }
                        if (!metricPropNameWMIList.isEmpty()) {
                            vendorTempMap.put("WMI", new ArrayList<String>(metricPropNameWMIList));
                        }
                        vendorMap.put(vendorName, vendorTempMap);
                    }
                    // Runs for every child node of the metric, element or not, putting the same
                    // vendorMap object each time; a metric with no child nodes gets no entry.
                    vendorMetricMap.put(deviceMetricName, vendorMap);
                }
            }
          }
        }
    }

    /**
     * Builds the device-type tables from the first DeviceTypes element under the first
     * DeviceInventoryMapping root; each child element of DeviceTypes is a device type, mapped per
     * Protocol to metric tags and property names.
     */
    private void parseInventoryMapping() throws Exception {
        File file = new File(FileConstants.DEVICE_INVENTORY_MAPPING_XML);
        Document doc = XmlUtil.parseXML(file);
        
        NodeList nodeList = doc.getElementsByTagName("DeviceInventoryMapping");
        Node node = nodeList.item(0);
        if (isElementNode(node)) {
            Element deviceInventoryMapping = (Element) node;
            NodeList deviceTypesList = deviceInventoryMapping.getElementsByTagName("DeviceTypes");
            Element deviceTypes = (Element) deviceTypesList.item(0);
            NodeList deviceTypeList = deviceTypes.getChildNodes();
            Map<String, Map> nameMap = new HashMap<String, Map>();
            Map<String, Map> regexMap = new HashMap<String, Map>();
            for (int i = 0; i < deviceTypeList.getLength(); i++) {
                if (isElementNode(deviceTypeList.item(i))) {
                    Element deviceType = (Element) deviceTypeList.item(i);
                    String deviceTypeName = deviceType.getAttribute("deviceTypeName");
                    // getElementsByTagName searches all descendants, not only direct children, so
                    // nested Protocol elements are collected as well.
                    NodeList protocolList = deviceType.getElementsByTagName("Protocol");
                    Map<String, Map> protocolMap = new HashMap<String, Map>();
                    for (int j = 0; j < protocolList.getLength(); j++) {
                        if (isElementNode(protocolList.item(j))) {
                            Element protocol = (Element) protocolList.item(j);
                            String protocolName = protocol.getAttribute("name");
                            NodeList metricList = protocol.getChildNodes();
                            Map<String, String> metricMap = new HashMap<String, String>();
                            for (int k = 0; k < metricList.getLength(); k++) {
                                if (isElementNode(metricList.item(k))) {
                                    Element metric = (Element) metricList.item(k);
                                    String metricName = metric.getTagName();
                                    String metricPropName = metric.getAttribute("name");
                                    // A repeated metric tag within one protocol joins names with
                                    // XML_DELIMITER, the default one in front: CPU name a, then
                                    // CPU name b default=true, yields b+DELIMITER+a. Two
                                    // non-default entries keep document order.
                                    if (metricMap.containsKey(metricName)) {
                                        String tempMetricPropName = metricMap.get(metricName);
                                        if (metric.getAttribute("default") != null && "true".equals(metric.getAttribute("default"))) {
                                            metricPropName = metricPropName + DeviceMetricsConstants.XML_DELIMITER + tempMetricPropName;
                                        } else {
                                            metricPropName = tempMetricPropName + DeviceMetricsConstants.XML_DELIMITER + metricPropName;
                                        }
                                    }
                                    metricMap.put(metricName, metricPropName);
                                }
                            }
                            // A second Protocol element with the same name replaces the first
                            // one's metric map.
                            protocolMap.put(protocolName, metricMap);
                        }
                    }
                    // A non-empty deviceTypeName takes precedence; deviceTypeRegex is read only
                    // when the name is empty, and an element with neither is dropped.
                    if (!DeviceMetricsUtil.isNullOrEmpty(deviceTypeName)) {
                        nameMap.put(deviceTypeName, protocolMap);
                    } else {
                        deviceTypeName = deviceType.getAttribute("deviceTypeRegex");
                        if (!DeviceMetricsUtil.isNullOrEmpty(deviceTypeName)) {
                            regexMap.put(deviceTypeName, protocolMap);
                        }
                    }
                }
            }
            // Both tables are stored even when empty, so after a successful parse getMetricInfo
            // finds a map under each key.
            deviceInventoryMap.put(DeviceMetricsConstants.DEVICE_METRICS_REGEX, regexMap);
            deviceInventoryMap.put(DeviceMetricsConstants.DEVICE_METRICS_NAME, nameMap);
        }
    }

    /**
     * Expects a non-null node; a null node throws NullPointerException.
     */
    private static boolean isElementNode(Node node) {
        return (node.getNodeType() == Node.ELEMENT_NODE);
    }

    /**
     * Returns definition maps for a metric in priority order. The list is empty when nothing
     * matches, and holds a null entry where a listed name has no definition in metricPropsMap.
     */
    public List<Map> getMetricInfo(String metricName, String protocol, String vendor, String deviceType) {
        List<Map> metricInfoList = new ArrayList<Map>();
        try {
            // If parsing failed, these lookups give null; the exception that follows is caught
            // below and an empty list is returned.
            Map deviceTypesRegex = (Map) deviceInventoryMap.get(DeviceMetricsConstants.DEVICE_METRICS_REGEX);
            Map deviceTypesName = (Map) deviceInventoryMap.get(DeviceMetricsConstants.DEVICE_METRICS_NAME);
            Map deviceTypes = (Map) deviceTypesName.get(deviceType);
            if (DeviceMetricsUtil.isNullOrEmpty(deviceTypes)) {
                // Regex keys are tried in HashMap iteration order and the first match wins;
                // Pattern.matches requires the whole device type string to match.
                Iterator it = deviceTypesRegex.keySet().iterator();
                while (it.hasNext()) {
                    String regexKey = (String) it.next();
                    if (Pattern.matches(regexKey, deviceType)) {
                        deviceTypes = (Map) deviceTypesRegex.get(regexKey);
                        break;
                    }
                }
                if (DeviceMetricsUtil.isNullOrEmpty(deviceTypes)) {

                    // Vendor fallback, reached only when the device type matches neither table.
                    Map vendorsMap = (Map) vendorMetricMap.get(metricName);
                    if (DeviceMetricsUtil.isNullOrEmpty(vendorsMap)) {
                        Logger.getLogger("rcout").log(Level.INFO, "DeviceMetricsXMLParser :: getMetricInfo : Can't find map while checkng default info for vendor with metric name " + metricName);
                        return metricInfoList;
                    } else {
                       Map protocolMap = (Map) vendorsMap.get(vendor); 
                       Map allVendorsMap = (Map) vendorsMap.get(DeviceMetricsConstants.OPM_ALL_VENDOR);
                       String allVendorMetricPropname = null;

                       // Uses the first listed all-vendors name whether or not it is marked
                       // default, with the denoter stripped.
                       if (allVendorsMap != null && allVendorsMap.get(protocol) != null)
                       {
                            //If vendor specific data is missing or not there getting default data for all vendor specific protocol details.
                            List<String> metricPropsNameList = (List<String>) allVendorsMap.get(protocol);
                            allVendorMetricPropname = metricPropsNameList.get(0).replace(DeviceMetricsConstants.XML_DEFAULT_DENOTER,"");
                       }
                        if (protocolMap != null && protocolMap.get(protocol) != null)
                        {
                            List<String> metricPropsNameList = (List<String>) protocolMap.get(protocol);
                            // A default vendor property comes first, then the all-vendors
                            // property, then the other vendor properties: vendor list [X+denoter,
                            // Y] with all-vendors [Z] gives X, Z, Y, while vendor list [X, Y]
                            // gives Z, X, Y.
                            for (int i=0; i<metricPropsNameList.size(); i++) {
                                String metricPropName = metricPropsNameList.get(i);
                                if(i==0) {
                                    if(metricPropName.contains(DeviceMetricsConstants.XML_DEFAULT_DENOTER)) {
                                        metricPropName = metricPropName.replace(DeviceMetricsConstants.XML_DEFAULT_DENOTER,"");
                                        Map metricInfo = (Map) metricPropsMap.get(metricPropName);
                                        metricInfoList.add(metricInfo);
                                    }
                                    if(!DeviceMetricsUtil.isNullOrEmpty(allVendorMetricPropname)) {
                                        Map metricInfo = (Map) metricPropsMap.get(allVendorMetricPropname);
                                        metricInfoList.add(metricInfo);
                                    }
                                    if(!metricPropsNameList.get(0).contains(DeviceMetricsConstants.XML_DEFAULT_DENOTER)) {
                                        metricInfoList.add((Map) metricPropsMap.get(metricPropName));
                                    }
                                } else {
                                    Map metricInfo = (Map) metricPropsMap.get(metricPropName);
                                    metricInfoList.add(metricInfo);
                                }
                            }
                        } else if (!DeviceMetricsUtil.isNullOrEmpty(allVendorMetricPropname))   {
                                Map metricInfo = (Map) metricPropsMap.get(allVendorMetricPropname);
                                metricInfoList.add(metricInfo);
                        }
                    Logger.getLogger("rcout").log(Level.SEVERE,
                            "DeviceMetricsXMLParser :: getMetricInfo :: Vendor specific : " + deviceType + " with metricName " + metricName + " and protocol " + protocol + " : " + metricInfoList);
                    return metricInfoList;
                    }
                }
            }
            // Device-type path: protocol, then metric tag, gives the delimiter-joined names built
            // by parseInventoryMapping.
            Map protocolMap = (Map) deviceTypes.get(protocol);
            if (DeviceMetricsUtil.isNullOrEmpty(protocolMap)) {
                Logger.getLogger("rcout").log(Level.SEVERE,
                        "DeviceMetricsXMLParser :: getMetricInfo : Can't find map for " + deviceType + " with protocol " + protocol);
                return metricInfoList;
            }
            String metricPropsNames = (String) protocolMap.get(metricName);
            if (DeviceMetricsUtil.isNullOrEmpty(metricPropsNames)) {
                Logger.getLogger("rcout").log(Level.SEVERE,
                        "DeviceMetricsXMLParser :: getMetricInfo : Can't find metric props name for " + deviceType + " with metricName " + metricName + " and protocol " + protocol);
                return metricInfoList;
            }
            // String.split treats XML_DELIMITER as a regular expression; names come back in stored
            // order, so a default comes first.
            for (String metricPropsName : metricPropsNames.split(DeviceMetricsConstants.XML_DELIMITER)) {
                Map metricInfo = (Map) metricPropsMap.get(metricPropsName);
                metricInfoList.add(metricInfo);
            }
            return metricInfoList;

        } catch (Exception ex) {
            // Any exception, such as an invalid regex key or a null table, is logged, and whatever
            // was gathered so far is returned instead of being thrown.
            Logger.getLogger("rcout").log(Level.SEVERE,
                "DeviceMetricsXMLParser :: getMetricInfo : Error in getting the metric info for metric name: " + metricName + " :: protocol : " + protocol + " :: vendor : " + vendor + " :: deviceType : " + deviceType, ex);
            Logger.getLogger("rcout").log(Level.INFO,
                "DeviceMetricsXMLParser :: getMetricInfo :: DeviceType Specific : " + deviceType + " with metricName " + metricName + " and protocol " + protocol + " : " + metricInfoList);
            return metricInfoList;
        }
    } 

    /**
     * Single shared instance, created on first use by getInstance.
     */
    private static DeviceMetricsXMLParser instance = null;
    /**
     * Public static flag, set by parse after both files load and checked by the constructor before
     * parsing.
     */
    public static boolean parsed = false;
}
