/*
 * Serves as the client-side delegate behind every stub: a stub calls request to get an output
 * stream, writes the arguments, then calls invoke, which has the ORB send it and turns the reply
 * into a return stream or an exception. The only mutable state is the IOR. Each request takes its
 * target from the IOR current when it is built, and a forwarding reply replaces that IOR. The
 * caller who gets RemarshalException must then start again from request so the new target is used.
 * is_a and non_existent run that retry loop themselves, and hashing and equivalence both go by the
 * IOR value.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.IOR;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.EncoderInputStream;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The delegate of every reference that the ORB makes: it sends the requests of the reference
 * over GIOP to the host and port of its IOR. A LOCATION_FORWARD reply moves it to the forwarded
 * IOR and makes the caller marshal the request again.
 */
public class ClientSubcontract extends org.omg.CORBA.portable.Delegate implements com.ibm.CORBA.iiop.Delegate
{
    private static final String CLASS = ClientSubcontract.class.getName();

    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * Volatile, so a forward recorded by one thread is seen by requests that other threads build
     * afterwards; requests built before the forward keep the old target.
     */
    private volatile IOR ior;

    public ClientSubcontract(com.ibm.rmi.iiop.ORB orb, IOR ior) {
        this.orb = orb;
        this.ior = ior;
    }

    /** The subcontract of a reference that this ORB made; BAD_PARAM for any other. */
    static ClientSubcontract of(org.omg.CORBA.Object obj) {
        // Both instanceof checks come before the casts, so a foreign object or a stub with some
        // other delegate gets BAD_PARAM rather than a ClassCastException.
        if (obj instanceof ObjectImpl && ((ObjectImpl) obj)._get_delegate() instanceof ClientSubcontract) {
            return (ClientSubcontract) ((ObjectImpl) obj)._get_delegate();
        }
        throw new BAD_PARAM("Not a reference of this ORB", 1229126676, CompletionStatus.COMPLETED_NO);
    }

    public IOR getIOR() {
        return ior;
    }

    /**
     * A request for the operation on the reference's object; a oneway request gets no reply.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object obj, String operation, boolean oneway) {
        // obj is not used: the target is this delegate's IOR as it stands at this moment.
        return orb.createRequest(this, ior, operation, oneway);
    }

    /**
     * Sends the request and returns its reply: null for a oneway request. A LOCATION_FORWARD
     * reply retargets this delegate and throws RemarshalException.
     */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        ClientResponseReader response = orb.send(request);
        if (response != null && response.isLocationForward()) {
            // After a LOCATION_FORWARD the reply body holds the new IOR, read here in the context
            // of this ORB.
            IOR forward = new IOR(orb);
            forward.read(response);
            if (Trc.enabled()) {
                Trc.info(Trc.FINE, "forwarded to " + forward, CLASS, "invoke");
            }
            // The IOR is replaced before the throw, so the caller's retry through request already
            // goes to the forwarded object; a chain of forwards moves one hop per retry.
            ior = forward;
            throw new RemarshalException();
        }
        return response;
    }

    // ---- the portable stub calls ----

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        // CORBA's responseExpected is the inverse of oneway.
        return (OutputStream) createRequest(self, operation, !responseExpected);
    }

    /**
     * A system exception in the reply is thrown; a user exception becomes ApplicationException
     * with the reply stream at its repository id.
     */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream output)
        throws ApplicationException, RemarshalException {
        // output must be a stream that request returned, since it is cast back to a ClientRequest;
        // null comes back only for a oneway request.
        ClientResponseReader response = (ClientResponseReader) invoke((ClientRequest) output);
        if (response == null) {
            return null;
        }
        if (response.isSystemException()) {
            throw response.getSystemException();
        }
        if (response.isUserException()) {
            // The repository id is only peeked, so the stub's helper can still read the whole
            // exception from the same stream.
            throw new ApplicationException(response.peekUserExceptionId(), response);
        }
        return response;
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream input) {
        // a reply holds nothing beyond its own buffer
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        // A repository id equal to the IOR's type id answers true locally; any other id costs a
        // remote _is_a call.
        if (repositoryId.equals(ior.getTypeId())) {
            return true;
        }
        // Each pass builds a fresh request, so after a RemarshalException the next pass asks the
        // forwarded object.
        while (true) {
            OutputStream out = request(self, "_is_a", true);
            out.write_string(repositoryId);
            try {
                return invoke(self, out).read_boolean();
            } catch (RemarshalException e) {
                // again, at the forwarded object
            } catch (ApplicationException e) {
                // A user exception here is unexpected and is reported as UNKNOWN carrying its id;
                // COMPLETED_MAYBE because the server did run the call.
                throw new org.omg.CORBA.UNKNOWN(e.getId(), 1229126677, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    /** True when the server says that the object is gone. */
    public boolean non_existent(org.omg.CORBA.Object self) {
        while (true) {
            try {
                return invoke(self, request(self, "_non_existent", true)).read_boolean();
            } catch (OBJECT_NOT_EXIST e) {
                return true;
            } catch (RemarshalException e) {
                // again, at the forwarded object
            } catch (ApplicationException e) {
                throw new org.omg.CORBA.UNKNOWN(e.getId(), 1229126677, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    public int hash(org.omg.CORBA.Object self, int maximum) {
        // Masking the sign bit gives a non-negative value, and the modulo puts it in 0..maximum.
        // For example, hashCode -5 gives 2147483643, and with maximum 99 the result is 43. Equal
        // IORs always hash alike, which matches is_equivalent.
        return (ior.hashCode() & 0x7fffffff) % (maximum + 1);
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        // The instanceof checks run before of, so a foreign object gives false instead of
        // BAD_PARAM; two distinct stubs are equivalent when their IORs are equal.
        return other instanceof ObjectImpl && ((ObjectImpl) other)._get_delegate() instanceof ClientSubcontract
               && ior.equals(of(other).ior);
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        // There is no reference count, so the same object comes back.
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
        // references hold no resources of their own
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    public String toString(org.omg.CORBA.Object self) {
        // The ORB encodes the current IOR, so after a forward the string shows the forwarded
        // target.
        return orb.object_to_string(self);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        // The interface repository and the DII calls below always throw NO_IMPLEMENT; stubs must
        // go through request and invoke.
        throw new NO_IMPLEMENT("Interface repository is not supported", 1229126678, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation) {
        throw new NO_IMPLEMENT("DII is not supported", 1229126678, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
                                                org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result) {
        throw new NO_IMPLEMENT("DII is not supported", 1229126678, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
                                                org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result,
                                                org.omg.CORBA.ExceptionList exceptions,
                                                org.omg.CORBA.ContextList contexts) {
        throw new NO_IMPLEMENT("DII is not supported", 1229126678, CompletionStatus.COMPLETED_NO);
    }
}
