/*
 * Parses a GIOP Reply into a stream positioned at its body, and Connection matches it to the
 * waiting caller by request id. The status tests tell the caller how to read that body, and
 * getSystemException decodes it when the status is a system exception. The code sets come from the
 * connection, and a codebase context received here updates the connection for later value reads.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.rmi.IOR;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

/**
 * A GIOP Reply: its header is read at construction; the stream then reads the reply body. A
 * SendingContextRunTime service context becomes the connection's codebase reference.
 */
public class ClientResponseReader extends EncoderInputStream implements ClientResponse
{
    static final int NO_EXCEPTION = 0, USER_EXCEPTION = 1, SYSTEM_EXCEPTION = 2, LOCATION_FORWARD = 3,
                     LOCATION_FORWARD_PERM = 4;

    /** Given to callers that still wait when their connection closes. */
    static final ClientResponseReader CLOSED = new ClientResponseReader();

    private static final int SENDING_CONTEXT_RUNTIME = 6;

    private final int requestId;
    private final int replyStatus;

    private ClientResponseReader() {
        // Builds an empty stream with request id -1; Connection compares replies against this one
        // instance by identity and never reads from it.
        super(null, new byte[0], 0, 0, false, (byte) 1, (byte) 2);
        requestId = replyStatus = -1;
    }

    ClientResponseReader(ORB orb, Connection connection, byte[] message, BlockingQueue<byte[]> fragments) {
        // The body starts after the 12-octet GIOP header; bit 0 of octet 6 gives the byte order,
        // and octets 4 and 5 give the version.
        super(orb, message, 12, message.length, (message[6] & 1) != 0, message[4], message[5], fragments);
        this.connection = connection;
        setCodeSets(connection.charCodeSet, connection.wcharCodeSet);
        List<Object[]> contexts = null;
        // Before GIOP 1.2 the service contexts precede the request id; from 1.2 on they follow the
        // reply status, and the body is then aligned.
        if (giopMinor < 2) {
            contexts = readServiceContexts();
        }
        requestId = read_ulong();
        replyStatus = read_ulong();
        if (giopMinor >= 2) {
            contexts = readServiceContexts();
            alignBody();
        }
        // When several SendingContextRunTime contexts arrive, the last one stays on the
        // connection.
        for (Object[] c : contexts) {
            if ((Integer) c[0] == SENDING_CONTEXT_RUNTIME) {
                IOR codeBase = new IOR(orb);
                codeBase.read(EncoderInputStream.encapsulation(orb, (byte[]) c[1]));
                connection.setCodeBaseRef(codeBase);
            }
        }
    }

    int getRequestId() {
        return requestId;
    }

    public boolean isSystemException() {
        return replyStatus == SYSTEM_EXCEPTION;
    }

    public boolean isUserException() {
        return replyStatus == USER_EXCEPTION;
    }

    public boolean isLocationForward() {
        return replyStatus == LOCATION_FORWARD || replyStatus == LOCATION_FORWARD_PERM;
    }

    /**
     * Reads the system exception of the body: its repository id names the class of
     * org.omg.CORBA; one that is not known becomes UNKNOWN.
     */
    public SystemException getSystemException() {
        String id = read_string();
        int minor = read_ulong();
        CompletionStatus status = CompletionStatus.from_int(read_ulong());
        // For example, IDL:omg.org/CORBA/BAD_PARAM:1.0 gives org.omg.CORBA.BAD_PARAM; 18 is the
        // length of the prefix.
        String name = id.startsWith("IDL:omg.org/CORBA/") && id.endsWith(":1.0")
                      ? "org.omg.CORBA." + id.substring(18, id.length() - 4) : null;
        try {
            Class<?> cls = (name == null) ? null : Class.forName(name);
            // A class that exists but is not a SystemException, or that lacks the (String, int,
            // CompletionStatus) constructor, also ends as UNKNOWN with the original id.
            if (cls != null && SystemException.class.isAssignableFrom(cls)) {
                return (SystemException) cls.getConstructor(String.class, int.class, CompletionStatus.class)
                                            .newInstance("Server exception", minor, status);
            }
        } catch (ReflectiveOperationException e) {
            // reported as UNKNOWN below
        }
        return new UNKNOWN(id, minor, status);
    }
}
