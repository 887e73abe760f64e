package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

import java.util.HashMap;
import java.util.Properties;

/**
 * Represents the services for the bootstrap ORB.
 * It just wraps a HashMap basically.
 */
final class BootstrapServiceProperties {
	private final static String CLASS = BootstrapServiceProperties.class.getName();
	private HashMap allProps;
	
	/**
	 * Entries are copied at construction, so later changes to systemProps are not seen. Null gives
	 * an empty map.
	 */
	public BootstrapServiceProperties(Properties systemProps) {
		if(systemProps == null) {
			allProps = new HashMap(0);
		} else {
			// copy the given properties
			allProps = new HashMap(systemProps.size());
			allProps.putAll(systemProps);
		}

		if (Trc.enabled())
			Trc.info(Trc.FINEST,allProps.toString(),CLASS,"<init>161");
	}

	public String get(String name) {
		return (String ) allProps.get(name);
	}
	
	public String[] keys() {
		return (String[]) allProps.keySet().toArray(new String[allProps.size()]);
	}
}
