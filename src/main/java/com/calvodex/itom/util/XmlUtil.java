/*
 * Parses XML files into DOM documents with one lazily built, namespace-aware DocumentBuilder
 * obtained from SecurityUtil. parseXML is synchronized on the class because it shares the static
 * builder and document fields. It logs any failure at SEVERE and returns null instead of throwing.
 */
package com.calvodex.itom.util;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtil
{
	static DocumentBuilder db = null;
	static DocumentBuilder db_namespaceAware = null;

	static Document doc = null;
	public static synchronized Document parseXML(File f) throws SAXException, IOException, ParserConfigurationException
	{
	    try{
	    	
	    	db = getSafeDocumentBuilder(true);
	    	if(db==null){
	    		return null;
	    	}
		    doc = db.parse(f);
	    }
	    catch (Exception e){
	    	Logger logger = Logger.getLogger("rcout"); 
			logger.log(Level.SEVERE, "Exception occured while parsing File.", e);
	    	return null;
	    }

		return doc;
	}
	
	 public static DocumentBuilder getSafeDocumentBuilder(boolean namespaceAware) {
			// Created on first use and cached, with the SAX namespaces feature on; a creation
			// failure is rethrown as RuntimeException.
			if (db_namespaceAware == null) {
				try {
					Properties dbfFeatures = new Properties();
					dbfFeatures.put("http://xml.org/sax/features/namespaces", true);
					db_namespaceAware = SecurityUtil.createDocumentBuilder(false, false, dbfFeatures);
				}
				catch(Exception ex) {
					ex.printStackTrace();
					throw new RuntimeException(ex);
				}
			}
			
			return db_namespaceAware;
		}

}
