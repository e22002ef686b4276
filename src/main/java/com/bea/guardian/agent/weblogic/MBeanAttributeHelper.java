package com.bea.guardian.agent.weblogic;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.namespace.QName;

import weblogic.health.HealthState;
import weblogic.management.WebLogicObjectName;

/**
 * The MBeanAttributehelper helps format an MBean per attribute that
 * requires a special formatting to be presented in an XML string (NVP).
 *
 */
public class MBeanAttributeHelper {

	protected static final String COMMA_SPACE = ", ";
	protected static final String APOSTROPHE = "'";
	protected static final String BRACKET_OPEN = "[";
	protected static final String BRACKET_CLOSE = "]";
	
	/**
	 * Convenience method for listing all Properties in an array.
	 */
	public static String getProperties(Properties[] properties) {
		StringBuffer value = new StringBuffer();
		// The array itself must not be null. Each element is formatted on its own and the results
		// are concatenated with no separator, for example "[a='1'][b='2']".
		for (int i = 0; i < properties.length; i++) {
			value.append(getProperties(properties[i]));
		}
		return value.toString();
	}

	/**
	 * Convenience method for listing a single Properties.
	 */
	public static String getProperties(Properties properties) {
		if (properties != null) {
			StringBuffer value = new StringBuffer();
			value.append(BRACKET_OPEN);
			// Hashtable key order is unspecified, so the order of entries in the output is not
			// stable. Keys are cast to String, so non-String keys would throw ClassCastException.
			Enumeration keys = properties.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// Values come from getProperty, so a key with a non-String value prints as null.
				value.append(key).append("=").append(APOSTROPHE).append(properties.getProperty(key)).append(APOSTROPHE);
				if (keys.hasMoreElements()) {
					value.append(COMMA_SPACE);
				}
			}
			value.append(BRACKET_CLOSE);
			return value.toString();
		} else {
			return "";
		}
	}

	/**
	 * Convenience method to format an string[].
	 */
	public static String getStrings(String[] strings) {
		// Null and empty arrays both give "", never "[]". A two-element array gives "['x', 'y']".
		if (strings != null && strings.length > 0) {
			StringBuffer value = new StringBuffer();
			value.append(BRACKET_OPEN);
			for (int j = 0; j < strings.length; j++) {
				value.append(APOSTROPHE + strings[j] + APOSTROPHE);
				if ((j + 1) < strings.length) {
					value.append(COMMA_SPACE);
				}
			}
			value.append(BRACKET_CLOSE);
			return value.toString();
		} else {
			return "";
		}
	}

	/**
	 * Convenience method for formatting the NVP stringify.
	 */
	public static String getDate(Date date) {
		if (date != null) {
			return date.toString();
		} else {
			return "";
		}
	}

	/**
	 * Convenience method for handling bulk formatting of an array.
	 */
	public static String getQNames(QName[] qNames) {
		if (qNames != null && qNames.length > 0) {
			StringBuffer value = new StringBuffer();
			value.append(BRACKET_OPEN);
			for (int j = 0; j < qNames.length; j++) {
				// Elements must not be null, because toString is called on each one.
				value.append(APOSTROPHE + qNames[j].toString() + APOSTROPHE);
				if ((j + 1) < qNames.length) {
					value.append(COMMA_SPACE);
				}
			}
			value.append(BRACKET_CLOSE);
			return value.toString();
		} else {
			return "";
		}
	}

	/**
	 * Convenience method for handling bulk serialization of an array.
	 */
	public static String getWebLogicObjectNames(WebLogicObjectName[] objectNames) {
		if (objectNames != null && objectNames.length > 0) {
			StringBuffer value = new StringBuffer();
			value.append(BRACKET_OPEN);
			for (int j = 0; j < objectNames.length; j++) {
				// Elements must not be null. Canonical names are used so the key order is
				// deterministic.
				value.append(APOSTROPHE + objectNames[j].getCanonicalName() + APOSTROPHE);
				if ((j + 1) < objectNames.length) {
					value.append(COMMA_SPACE);
				}
			}
			value.append(BRACKET_CLOSE);
			return value.toString();
		} else {
			return "";
		}
	}

	/**
	 * Convenience method for formatting an array of health states as a single string.
	 */
	public static String getHealthState(HealthState[] states) {
		if (states != null && states.length > 0) {
			StringBuffer value = new StringBuffer();
			value.append(BRACKET_OPEN);
			for (int j = 0; j < states.length; j++) {
				value.append(APOSTROPHE + getHealthState(states[j]) + APOSTROPHE);
				if ((j + 1) < states.length) {
					value.append(COMMA_SPACE);
				}
			}
			value.append(BRACKET_CLOSE);
			return value.toString();
		} else {
			return "";
		}
	}

	/**
	 * Returns the HealthState state as its integer value.
	 */
	public static String getHealthState(HealthState state) {
		if (state != null) {
			return (Integer.toString(state.getState()));
		} else {
			return "";
		}
	}

}
