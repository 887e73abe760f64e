/*
 * Server side of the bootstrap protocol: dispatch runs any server interceptors and consumes
 * service contexts. It then answers "get" with the reference stored under a name and "list" with
 * every stored name, passing lookups to a BootstrapObjectImpl built from the given properties.
 * Failures inside dispatch are turned into system exception replies instead of propagating, except
 * ThreadDeath. The remaining subcontract methods either return fixed values or throw NO_IMPLEMENT.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

/**
 * Handles the bootstrap requests.  It mostly delegates to the BootstrapObjectImpl, but it
 * handles the unmarshaling/marshaling of the request.
 */
final class BootstrapRequestHandler implements ServerSubcontract {
	private static final String CLASS = BootstrapRequestHandler.class.getName();
	
	private ORB orb;
	private BootstrapObjectImpl servant;
	
	public BootstrapRequestHandler(ORB orb, BootstrapServiceProperties props) {
		this.orb = orb;
		this.servant = new BootstrapObjectImpl(orb, props);
	}
    
	public ServerResponse dispatch(ServerRequest request) {
		if (Trc.enabled())
			Trc.begin(Trc.FINEST,CLASS,"dispatch233");

       ServerResponse response = null;

		ServerRequestReader sr = (ServerRequestReader)request;
		
		try {
			InterceptorManager mgr = (InterceptorManager)orb.getInterceptorManager(); 
			if (mgr.haveServerInterceptors()) {
				sr.throwInterceptorException();	
						
				ServerRequestInfoImpl sri = sr.getServerRequestInfo();
			
				mgr.setThreadCurrent(sri.getRequestCurrent());
				sri.setTarget(null);
			
				// Intercept.
				mgr.iterateReceiveRequest(sri);
			}
		
			// Consume the service contexts before reading the request body.
			sr.consumeServiceContexts();

			String method  = sr.getOperationName();				
			// The response is created before branching so that both operations write into the same
			// CDR output stream.
			response = sr.createResponse(null);
			com.ibm.CORBA.iiop.CDROutputStream out = (com.ibm.CORBA.iiop.CDROutputStream)response;
			
			if(method.equals("get")) {
				// The name is read in mode 1 to match the client's resolve, which writes it that
				// way; the finally restores the reader's mode even if reading fails.
				byte oldMode = sr.getMode();
				try {						
					sr.setMode((byte) 1);			
					String epName = sr.read_string(); // get the service name
					// servant.get returns null for an unknown name or an unparsable stored
					// reference, so a null reference is written rather than an error.
					out.write_Object(servant.get(epName));
				} finally {
					sr.setMode(oldMode);
				}
			} else if(method.equals("list")) {
				String[] list = servant.list();
				// Written as a long count and then each name, the layout that the client's
				// getInitialServices reads back.
				out.write_long(list.length);
				for(int i = 0; i < list.length; i++) {
					out.write_string(list[i]);
				}		
			} else {
				if (Trc.enabled())
					Trc.info(Trc.FINEST,"BootstrapRequestHandler: \"" + method + "\"" + " is an unsupported method name", CLASS, "dispatch296");
				throw new BAD_OPERATION("Operation not \"get\" or \"list\"", 1229123997, CompletionStatus.COMPLETED_NO);
			}		
		} catch (SystemException se) {
			// System exceptions, including the BAD_OPERATION for an unknown operation, are sent
			// back unchanged; other runtime errors and throwables are wrapped in UNKNOWN.
			Trc.ffdc(se, CLASS, "dispatch306");
			response = sr.createSystemExceptionResponse(se);
		} catch (RuntimeException e) {
			Trc.ffdc(e, CLASS, "dispatch314");
			response = sr.createSystemExceptionResponse(new UNKNOWN(e.getMessage(), 1229127327, CompletionStatus.COMPLETED_NO));
		} catch (Throwable t) {
			// ThreadDeath is rethrown so that a stopped thread still terminates.
			if (t instanceof ThreadDeath) {
				throw (ThreadDeath) t;
			}
			Trc.warn(t.toString(), t, CLASS, "dispatch326");
			response = sr.createSystemExceptionResponse(new UNKNOWN(t.getMessage(), 1229127328, CompletionStatus.COMPLETED_NO));
		}

		if (Trc.enabled())		
			Trc.complete(Trc.FINEST,CLASS,"dispatch336");

		return response;
	}

	/**
	 * Returns null for every key.
	 */
	public IOR locate(ObjectKey okey) {		
		return null;
	}

	public void destroyObjref(Object object) {
		if (Trc.enabled())
			Trc.begin1(Trc.FINEST,object,CLASS,"destroyObjref356");
	}

	public ObjectKey constructSystemKey(UserKey userKey) {
		if (Trc.enabled())
			Trc.begin1(Trc.FINEST,userKey,CLASS,"constructSystemKey367");

		throw new NO_IMPLEMENT("constructSystemKey not implemented", 1229125945, CompletionStatus.COMPLETED_NO);
	}

	public Object createObjref(UserKey userKey, Object gioiObjref, Profile profile) {
		if (Trc.enabled())
			Trc.begin2(Trc.FINEST,userKey,gioiObjref,CLASS,"createObjref385");
		throw new NO_IMPLEMENT("createObjref not implemented", 1229125902, CompletionStatus.COMPLETED_NO);
	}

	public boolean isServantSupported() {	
		return true;
	}

	public Object getServant(ObjectKey okey) {
		if (Trc.enabled())
			Trc.begin1(Trc.FINEST,okey,CLASS,"getServant407");

		// The same servant is returned for every key.
		return servant;
	}

	public void setOrb(com.ibm.CORBA.iiop.ORB newOrb) {
		if (Trc.enabled())
			Trc.begin1(Trc.FINEST,newOrb,CLASS,"setOrb419");

		throw new NO_IMPLEMENT("setOrb not implemented", 1229125907, CompletionStatus.COMPLETED_NO);
	}
 	
	public void setId(int id) {

		if (Trc.enabled())
			Trc.begin1(Trc.FINEST,String.valueOf(id),CLASS,"setId434");

		throw new NO_IMPLEMENT("setId not implemented", 1229125908, CompletionStatus.COMPLETED_NO);
	}

	public Class getClientSubcontractClass() {
		if (Trc.enabled())	
			Trc.begin(Trc.FINEST,CLASS,"getSubcontractClass449");

		throw new NO_IMPLEMENT("getSubcontractClass not implemented", 1229125909, CompletionStatus.COMPLETED_NO);
	}
}
