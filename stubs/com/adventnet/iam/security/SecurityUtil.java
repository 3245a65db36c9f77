// Replacement for the AdventNet IAM security helper, written for this project over the JDK's XML parser.
package com.adventnet.iam.security;

import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

    /**
     * A DocumentBuilder with each given feature set, refusing external DTDs and external entities.
     */
    public static DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating, Properties features) throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(namespaceAware);
        dbf.setValidating(validating);
        if (features != null) {
            for (Map.Entry<Object, Object> feature : features.entrySet()) {
                dbf.setFeature(feature.getKey().toString(), Boolean.parseBoolean(feature.getValue().toString()));
            }
        }
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        dbf.setExpandEntityReferences(false);
        return dbf.newDocumentBuilder();
    }
}
