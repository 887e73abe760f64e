package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Provides the bootstrap operations.  
 * The request handler does the marshaling/unmarshaling and delegates to this class.
 */
final class BootstrapObjectImpl extends ObjectImpl {
	private final static String CLASS = BootstrapObjectImpl.class.getName();
	
	/**
	 * Returns the valid repository ids (there is only 1)
	 */
	public String[] _ids() {
	 	// A clone is returned so callers cannot change the shared static array.
	 	return __ids.clone();
	}
	 
	private static String[] __ids = {
		"IDL:ibm.com/BootstrapServer:1.0"
	};	
	
	private BootstrapServiceProperties props;
	private ORB orb;

	public BootstrapObjectImpl(ORB orb, BootstrapServiceProperties props) {
		this.orb = orb;
		this.props = props;		
	}

	/**
 	 * Returns the object reference for the given name.  If it is not found, null is returned.
   */
	public org.omg.CORBA.Object get(String name) {
		// An unknown name, or a value that string_to_object rejects, yields null; the failure is
		// logged, not thrown. The handler writes that null as a nil reference.
		String val = props.get(name);
		org.omg.CORBA.Object service = null;
		if(val != null) {
			try {
				service = orb.string_to_object(val);
			} catch (SystemException se) {
				Trc.ffdc(se, CLASS, "get489");				
			}
		}
		if (Trc.enabled())
			Trc.info(Trc.FINEST,"BootstrapRequestHandler: get(" + name + ") -> "+ val, CLASS, "get495");

		return service;
	}
	
	/**
	 * Returns an array of the names as a Java array of Strings.
	 */
	public String[] list() {
		// Entries come back in HashMap order, which is unspecified.
		String[] retval = props.keys();
		if (Trc.enabled())
			Trc.info(Trc.FINEST,"BootstrapRequestHandler: list() ->" + retval.length + " entries.",CLASS,"list507");

		return retval;
	}
} // BootstrapObjectImpl
