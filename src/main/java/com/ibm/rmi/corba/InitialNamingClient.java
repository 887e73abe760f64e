/*
 * Client side of a bootstrap naming protocol that answers list_initial_services and
 * resolve_initial_references for an ORB acting as a SINO client; for any other ORB the entry
 * points return null or throw InvalidName. References come either from a properties file read once
 * from servicesURL or, when no URL is set, from "get" and "list" requests sent to a bootstrap
 * object at a host and port. Remote calls build a stub whose delegate is a client subcontract for
 * a bootstrap IOR, and retry on RemarshalException. The service list and remotely resolved names
 * are cached in instance fields, so later calls reuse the first answer.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

public class InitialNamingClient {

	private static final String CLASS = InitialNamingClient.class.getName();

	// Location of the bootstrap services and cached bootstrap results
	private URL servicesURL = null;
	/**
	 * Service names from the first successful listing; null until then and not refreshed
	 * afterwards.
	 */
	private String[] listOfInitialServices;
	/**
	 * Name-to-stringified-reference map, loaded once by getInitialReferenceCache and extended by
	 * cachedInitialReferences with remotely resolved entries.
	 */
	private Properties resolvedInitialReferences = null;
  
	protected ORB orb;
  
	protected InitialNamingClient(ORB orb) {
		this.orb = orb;  
	}
  
	void setServicesURL(URL url) {
		// A URL passed to a non-SINO ORB is dropped, which leaves lookups to go to the bootstrap
		// server.
		if (orb.isSINOClient()) {
			servicesURL = url;
		}
	}
  
	URL getServicesURL() {
		return servicesURL;
	} 
  
	// RESOLVE throw SystemException if operation isn't supported?
	String[] list_initial_services() {
		// Non-SINO ORBs get null rather than an exception.
		if (orb.isSINOClient()) {
			return cachedServices(); 
		}
		return null;
	}
  
  
	/**
	 * Synchronized so that only one thread loads the properties. With no URL the cache is an empty
	 * Properties, so every lookup falls through to remote resolution.
	 */
	private synchronized Properties getInitialReferenceCache() {

		if (resolvedInitialReferences == null) {
			Properties bootstrappingProperties = new Properties();
			if (servicesURL != null) {
				try (InputStream in = servicesURL.openConnection().getInputStream()) {
					bootstrappingProperties.load(in);
				} catch (IOException e) {
					// On an I/O failure the field stays null, so the next call tries the load
					// again.
					Trc.ffdc(e, CLASS, "getInitialReferenceCache:146");
					throw new COMM_FAILURE(e.toString(), 1229124376,
							CompletionStatus.COMPLETED_NO);
				}
			}
			resolvedInitialReferences = bootstrappingProperties;
		}
		return resolvedInitialReferences;
	}  
  
  
	private String[] cachedServices() {
	
		// The listing is computed once: with a URL it is the property keys, otherwise the remote
		// "list" reply from the ORB's initial host and port.
		if (listOfInitialServices == null) {
			String[] initialServices = null;
		
			if (listOfInitialServices == null && servicesURL != null) {
				Properties bootstrappingProperties = getInitialReferenceCache();
				// Locks the shared Properties so that the array size and the key enumeration see
				// the same entries while cachedInitialReferences may be adding to it.
				synchronized (bootstrappingProperties) {
					initialServices = new String[bootstrappingProperties.size()];
					int i = 0;
					Enumeration e = bootstrappingProperties.keys();
					while (e.hasMoreElements()) {
						initialServices[i] = (String)e.nextElement();
						++i;
					}
				}
			} else {
				initialServices = getInitialServices(orb.getORBInitialHost(), orb.getORBInitialPort());
			}
			listOfInitialServices = initialServices;
		}		
		return listOfInitialServices;
	}
  
  
	private String[] getInitialServices(String host, int port) {	
		// The reply is a long count followed by that many strings, matching the "list" branch of
		// the server handler.
		ClientSubcontract rep = getInitialRep(host, port);
		ObjectImpl obj = new _ObjectStub();
		obj._set_delegate(rep);
		ClientRequest request = rep.createRequest(obj, "list", false);
		try {
			ClientResponse response = rep.invoke(request);
			if (response.isSystemException()) {
				throw response.getSystemException();
			}
			int numServices = response.read_long();
			String[] services = new String[numServices];
			for (int i = 0; i < numServices; i += 1) {
				services[i] = response.read_string();
			}
			return services;
		} catch (RemarshalException e) {
			// A remarshal restarts the whole call with a fresh subcontract.
			return getInitialServices(host, port);
		}
	}
  
  
	private static final ObjectKey initialKey = ObjectKey.getSINOKey();
  
	/**
	 * Builds an IOR carrying the SINO object key for host and port, sets its profile minor byte to
	 * zero, and asks the ORB's registry for the matching client subcontract.
	 */
	private ClientSubcontract getInitialRep(String host, int port) {
		IOR ior = com.ibm.CORBA.iiop.ORB.createBootstrapIOR(
				(com.ibm.CORBA.iiop.ORB) orb,
				host,
				port,
				initialKey);
		ior.getProfile().setMinor((byte) 0);
		return((SubcontractRegistry) orb.getSubcontractRegistry()).getClientSubcontract(ior);
	}
  
	org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
		if (orb.isSINOClient()) {
			return cachedInitialReferences(id);
		} else {
			throw new InvalidName(id);
		}
	}
  
	/**
	 * Sends a "get" for id and returns the unmarshaled reference. A system exception in the reply
	 * is thrown, and a RemarshalException loops to build and send a new request.
	 */
	private org.omg.CORBA.Object resolve(String id, String host, int port) {
	  
		ClientSubcontract rep = getInitialRep(host, port);
		ObjectImpl obj = new _ObjectStub();
		obj._set_delegate(rep);
		while (true) {
			ClientRequest request = rep.createRequest(obj, "get", false);
			// The id is written in mode 1, which the trace labels CDR, because the server handler
			// reads the name in that mode. The finally restores the previous mode even if writing
			// fails.
			byte oldMode = ((EncoderOutputStream) request).getMode();
			if (Trc.enabled())
				Trc.info(Trc.FINEST,"Current mode:",((oldMode == 1) ? "CDR" : "IDR"), CLASS, "resolve");
			try {
				((EncoderOutputStream) request).setMode((byte) 1);			
				request.write_string(id);
				
			} finally {
				((EncoderOutputStream) request).setMode(oldMode);
			}
			try {
				ClientResponse response = rep.invoke(request);
				if (response.isSystemException()) {
					throw response.getSystemException();
				} else {
					// Null when the server has no entry for id.
					return response.read_Object();
				}
			} catch (RemarshalException ex) {	// recover
			}
		}
	}  
  
	private org.omg.CORBA.Object resolve_initial_references(String id, String s) throws InvalidName {
                // Expects "host:port". For "hostA:900" the index is 5, the host is "hostA" and the
                // port is 900. A missing colon or an empty host gives BAD_MODIFIER (1).
                int index = s.indexOf(":");

                if (index <= 0) {
                        throw new DATA_CONVERSION("BAD_MODIFIER (1) ':' missing from modifier", 1229124485, CompletionStatus.COMPLETED_NO);
                }

				try {
                     return resolve_initial_references(id, s.substring(0, index),
                                Integer.parseInt(s.substring(index + 1, s.length())));
				} catch (Exception e) {
					Trc.ffdc(e, CLASS, "resolve_initial_references:321");
					throw new DATA_CONVERSION("BAD_MODIFIER (2)", 1229124486, CompletionStatus.COMPLETED_NO);
				}

	}
  
	protected org.omg.CORBA.Object resolve_initial_references(String id, String host, int port) throws InvalidName {
		
		if (orb.isSINOClient()) {
			org.omg.CORBA.Object obj = resolve(id, host, port);
			// Turns a null reply into InvalidName, so callers never get null from this method.
			if (obj == null) {
				throw new InvalidName("Unable to resolve initial references (1)");
			} else {				
				return obj;
			}				
		} else {
			throw new InvalidName(host + ":" + port + "/" + id);
		}
	}  
  
	private org.omg.CORBA.Object cachedInitialReferences(String id) throws InvalidName {
		org.omg.CORBA.Object object = null;
		String ref = null;
	
		// The cached properties are checked first. Only when no services URL is configured is the
		// bootstrap server asked, and its answer is stored in stringified form for later calls.
		Properties bootstrappingProperties = getInitialReferenceCache();
		ref = bootstrappingProperties.getProperty(id);
		if (ref == null && servicesURL == null) {
			object = resolve(id, orb.getORBInitialHost(), orb.getORBInitialPort());
			if (object != null) {
				ref = orb.object_to_string(object);
				bootstrappingProperties.put(id, ref);			
			}		
		}
		// An empty property value counts as unresolved.
		if (ref == null || (ref.length() == 0)) {
			throw new InvalidName("Unable to resolve initial reference");
		} else if (object == null) {
			// A reference taken from the properties is converted here; a remotely resolved one is
			// already an object.
			object = orb.string_to_object(ref);
		}
		return object;
	}  

	org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] modList) throws InvalidName {
  	
		org.omg.CORBA.Object obj = null;
		Exception lastErr = null;				 

		if (!orb.isSINOClient()) {
			if (Trc.enabled()){
				Trc.info(Trc.FINEST,"this ORB is not a SINO client,"+ "therefore resolve_initial_references_remote is not supported",CLASS,"resolve_initial_references_remote:415");
			}
			throw new InvalidName(id);
		}

		/* Try each modifier until one resolves the reference */
		for (int theCount = 0; theCount < modList.length; theCount++) {
      
			// The scheme is compared case-insensitively. A modifier shorter than seven characters
			// makes substring throw, and that is recorded like any other error.
			try {
                        	/** Check the scheme prefix **/
                        	if (!modList[theCount].substring(0, 7).toLowerCase().equals("iiop://")) {
                                	lastErr = new BAD_PARAM("resolve_initial_references_remote() - Syntax of modifierList - Only iiop is currently supported", 1229124128,   CompletionStatus.COMPLETED_NO);
                       		} else {
				
					String temphost = modList[theCount].substring(7);                			
					String theHost = null;
					int thePort = 0;
       
                			int theColonIndex = temphost.indexOf(":");

                			if (theColonIndex < 0) {
                        			theHost = temphost;
                        			thePort = orb.getBootstrapPort();
                			} else {
                        			if (theColonIndex == 0) {
                                			theHost = orb.getBootstrapHost();                                
                                			thePort = Integer.parseInt(temphost.substring(1));
                        			} else {
                                 			theHost = temphost.substring(0, theColonIndex);
	 
		 					thePort = Integer.parseInt(temphost.substring(theColonIndex + 1));
				
                        			}
                			}

					obj = resolve_initial_references(id, theHost, thePort);

					if (obj != null) {
						break;
					}
                		}
			} catch (Exception e) {
				Trc.ffdc(e, CLASS, "resolve_initial_references_remote:468");
                        	lastErr = e;
			} 
		} /** End of for(int theCount... **/

		// Only the last recorded error is reported. InvalidName and system exceptions are
		// rethrown; other exceptions, such as NumberFormatException, yield null, as does an empty
		// modList.
		if (obj != null) {
			return obj;
		} else if (lastErr != null) {
			if (lastErr instanceof InvalidName) {
				throw ((InvalidName)lastErr);
			} else if (lastErr instanceof SystemException) {
				throw ((SystemException)lastErr);
			} else {
				return null;
			}
		} else {
			return null;
		}       
	}  
	// RESOLVE throw SystemException if operation isn't supported?
	String[] list_initial_services_remote(String[] modList) {
		// The local array shadows the field, so remote listings are not cached. Modifier parsing
		// and error reporting follow resolve_initial_references_remote, but InvalidName cannot
		// arise here.
		String[] listOfInitialServices = null;
		Exception lastErr = null;				 
	
		if (!orb.isSINOClient()) {
			if (Trc.enabled()){
				Trc.info(Trc.FINEST,"this ORB is not a SINO client,  therefore list_initial_services_remote is not supported",CLASS,"list_initial_services_remote:515");
			}
			return null;
		}

		for (int index = 0; index < modList.length; index += 1) {
			try {
		
	
				//check the scheme prefix
				if (!modList[index].substring(0, 7).toLowerCase().equals("iiop://")) {
					lastErr = new BAD_PARAM("list_initial_services_remote() - Syntax of modifierList - Only iiop is currently supported", 1229126547, CompletionStatus.COMPLETED_NO);
				} else {
					String temphost = modList[index].substring(7);    	
					String host = null;
					int    port = 0;

					//non-default host

					int theColonIndex = temphost.indexOf(":");

					if (theColonIndex < 0) {
						host = temphost;
						port = orb.getBootstrapPort();
					} else {
						if (theColonIndex == 0) {
							host = orb.getBootstrapHost();						
							port = Integer.parseInt(temphost.substring(1));
						} else {
							host = temphost.substring(0, theColonIndex);

							port = Integer.parseInt(temphost.substring(theColonIndex + 1));
					
						}
					}
		
					listOfInitialServices = getInitialServices(host, port);

					if (listOfInitialServices != null) {

						break;
					}
                			
				}
			} catch (Exception e) {

				Trc.ffdc(e, CLASS, "list_initial_services_remote:569");

				lastErr = e;
			}
		}

		if (listOfInitialServices != null) {
			return listOfInitialServices;
		} else if (lastErr != null) {
			if (lastErr instanceof SystemException) {
				throw ((SystemException)lastErr);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}  
}
