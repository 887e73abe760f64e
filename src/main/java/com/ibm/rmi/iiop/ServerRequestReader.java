/*
 * Parses a GIOP request header while the object is built, which leaves the inherited stream at the
 * start of the arguments. GIOP 1.0/1.1 and GIOP 1.2 put the header fields in different orders, and
 * a LocateRequest carries fewer fields than a Request. The server then calls
 * consumeServiceContexts before it reads the body, and it calls createResponse or
 * createSystemExceptionResponse to get a ServerResponseWriter that repeats the request id and GIOP
 * minor version. getServerRequestInfo builds one shared view for the interceptors.
 * interceptorException is set from outside and is rethrown by throwInterceptorException.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.IOR;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;

/**
 * A GIOP Request (or LocateRequest) that arrived: its header is read at construction; the
 * stream then reads the arguments. Its responses are written in the request's GIOP version.
 */
public class ServerRequestReader extends EncoderInputStream implements ServerRequest
{
    private final int requestId;
    private final boolean responseExpected;
    private final ObjectKey objectKey;
    private final String operation;
    private final List<Object[]> serviceContexts;
    private ServerRequestInfoImpl requestInfo;
    /** An exception that an interceptor raised before the request was dispatched. */
    SystemException interceptorException;

    ServerRequestReader(ORB orb, Connection connection, byte[] message, BlockingQueue<byte[]> fragments) {
        // The body starts after the 12-octet GIOP header. Bit 0 of the flags octet at index 6
        // selects little-endian, and octets 4 and 5 are the major and minor versions. The queue
        // supplies any later fragments.
        super(orb, message, 12, message.length, (message[6] & 1) != 0, message[4], message[5], fragments);
        this.connection = connection;
        // The connection's negotiated code sets are in place before any header string, such as the
        // operation name, is read.
        setCodeSets(connection.charCodeSet, connection.wcharCodeSet);
        boolean locate = message[7] == Connection.LOCATE_REQUEST;
        // In GIOP 1.0/1.1 the service contexts come first and response_expected is a boolean. A
        // LocateRequest has only an id and an object key, so a response is always expected for it.
        if (giopMinor < 2) {
            serviceContexts = locate ? List.of() : readServiceContexts();
            requestId = read_ulong();
            responseExpected = locate || read_boolean();
            if (giopMinor == 1 && !locate) {
                // A GIOP 1.1 Request has three reserved octets after response_expected; they are
                // stepped over so that the object key is read from the right offset.
                skip(3);
            }
            objectKey = new ObjectKey(Profile.readOctets(this));
            operation = locate ? null : read_string();
            if (!locate) {
                // The requesting principal is read and dropped only to reach the arguments.
                Profile.readOctets(this); // principal
            }
        } else {
            // In GIOP 1.2, bit 0 of response_flags says whether a reply is expected. Three
            // reserved octets follow it in a Request, and the service contexts come after the
            // operation name.
            requestId = read_ulong();
            responseExpected = locate || (read_octet() & 1) != 0;
            if (!locate) {
                skip(3);
            }
            objectKey = readTargetAddress();
            operation = locate ? null : read_string();
            serviceContexts = locate ? List.of() : readServiceContexts();
            // A GIOP 1.2 request body starts on an 8-octet boundary, so alignBody runs once the
            // header is fully read.
            alignBody();
        }
    }

    private void skip(int count) {
        // Moves the read position forward over octets whose values are not needed.
        index += count;
    }

    /** The object key of a GIOP 1.2 TargetAddress: a key, a profile or an IOR. */
    private ObjectKey readTargetAddress() {
        // The discriminator selects the form. With 0 the key is an octet sequence. With 1 the key
        // comes from a tagged profile whose data is an encapsulation. With 2 the key is taken from
        // the IOR's profile after an index. Any other value raises MARSHAL with COMPLETED_NO.
        switch (read_short()) {
        case 0:
            return new ObjectKey(Profile.readOctets(this));
        case 1:
            read_ulong(); // TAG_INTERNET_IOP
            return Profile.read(openEncapsulation(Profile.readOctets(this))).getObjectKey();
        case 2:
            read_ulong(); // selected profile index
            IOR ior = new IOR(orb);
            ior.read(this);
            return ior.getProfile().getObjectKey();
        default:
            throw new MARSHAL("Bad target address", 1229126675, CompletionStatus.COMPLETED_NO);
        }
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    public ObjectKey getObjectKey() {
        return objectKey;
    }

    public String getOperationName() {
        return operation;
    }

    public List<Object[]> getServiceContexts() {
        return serviceContexts;
    }

    /** Applies the service contexts of the request (its code sets) before its body is read. */
    public void consumeServiceContexts() {
        CodeSets.apply(orb, serviceContexts, this);
    }

    public ServerResponse createResponse(Object unused) {
        // The reply header is written in the constructor, so the caller appends the results right
        // after it.
        return new ServerResponseWriter(orb, this, ClientResponseReader.NO_EXCEPTION);
    }

    /** A reply that carries the system exception: its repository id, minor code and status. */
    public ServerResponse createSystemExceptionResponse(SystemException e) {
        ServerResponseWriter out = new ServerResponseWriter(orb, this, ClientResponseReader.SYSTEM_EXCEPTION);
        Class<?> cls = e.getClass();
        // Walks up to the first class in org.omg.CORBA, so a subclass is reported under its
        // standard name: a subclass of MARSHAL gives IDL:omg.org/CORBA/MARSHAL:1.0. The loop
        // always stops, at SystemException at the latest, since that class is in the same package.
        while (!cls.getName().startsWith("org.omg.CORBA.")) {
            cls = cls.getSuperclass();
        }
        out.write_string("IDL:omg.org/CORBA/" + cls.getSimpleName() + ":1.0");
        // The minor code and then the completion status follow the repository id, each as an
        // unsigned long, which is the layout of a system exception reply body.
        out.write_ulong(e.minor);
        out.write_ulong(e.completed.value());
        return out;
    }

    /** The request as the server interceptors see it. */
    public synchronized ServerRequestInfoImpl getServerRequestInfo() {
        // Built once under the lock, so every interceptor of this request sees the same info
        // object.
        if (requestInfo == null) {
            requestInfo = new ServerRequestInfoImpl(requestId, operation, responseExpected,
                                                    objectKey.getBytes(), serviceContexts);
        }
        return requestInfo;
    }

    /** Throws what an interceptor raised for this request before it was dispatched. */
    public void throwInterceptorException() {
        // Does nothing when no interceptor raised an exception, so callers can call it
        // unconditionally before dispatch.
        if (interceptorException != null) {
            throw interceptorException;
        }
    }
}
