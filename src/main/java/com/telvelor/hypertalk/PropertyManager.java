/*
 * Keeps the application's settings in a Properties set backed by nettercom.properties in the
 * working directory. load and store report failure by returning false instead of throwing.
 */
package com.telvelor.hypertalk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertyManager {
	private static final File propFile = new File("nettercom.properties");
	Properties properties;
	public PropertyManager() {
		properties = new Properties();
	}
	public boolean load() {
		// A missing file counts as failure and leaves the current properties unchanged.
		if(!propFile.exists())
			return false;
		InputStream is = null;
		try {
			is = new FileInputStream(propFile);
			properties.load(is);

		}  catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			Util.cleanClose(is);
		}
		
		return true;
	}
	
	public boolean store() {
		OutputStream is = null;
		try {
			is = new FileOutputStream(propFile);
			// Rewrites the whole file with every property, replacing its previous contents.
			properties.store(is, "Nettercom Properties");

		}  catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			Util.cleanClose(is);
		}
		
		return true;
	}
	
	/**
	 * Returns null when the key is absent; the two-argument form returns fallback instead.
	 */
	public String getProperty(String property) {
		return properties.getProperty(property);
	}
	
	public String getProperty(String property, String fallback) {
		return properties.getProperty(property, fallback);
	}
	
	public void setProperty(String property, String value) {
		properties.setProperty(property, value);
	}

}
