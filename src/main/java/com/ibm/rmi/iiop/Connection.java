/*
 * Runs one GIOP connection in both roles. The transport attaches itself and then hands every whole
 * message to process: replies go to the queues that send registered by request id, requests run
 * through the subcontract of their key on the reader pool, and fragments go to the queue that the
 * stream of their first message reads. closed is the single path to shutdown; it wakes every
 * waiting caller and fragment reader once and closes the transport, and fail, write errors, bad
 * headers and CloseConnection all end there.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.IOR;
import com.ibm.rmi.pi.InterceptorManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * GIOP 1.0 to 1.2 on one connection. A client sends requests and waits for their replies by
 * request id; a server dispatches the requests that arrive to the subcontract of their object
 * key and sends back the replies. Fragments are passed to the stream of their message.
 */
public class Connection extends ORBConnection
{
    private static final String CLASS = Connection.class.getName();

    static final int REQUEST = 0, REPLY = 1, CANCEL_REQUEST = 2, LOCATE_REQUEST = 3, LOCATE_REPLY = 4,
                     CLOSE_CONNECTION = 5, MESSAGE_ERROR = 6, FRAGMENT = 7;

    /** An empty fragment tells a waiting stream that no fragment will come. */
    private static final byte[] NO_FRAGMENT = new byte[0];

    private final ORB orb;
    /**
     * Released by attach or by closed; send waits on it so that no request is written before a
     * transport exists.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile TransportConnection transport;
    private volatile SystemException failure;
    private volatile boolean closed;
    private final AtomicInteger nextRequestId = new AtomicInteger();
    /**
     * Holds one single-use queue per outstanding two-way request, always accessed under this
     * object's lock.
     */
    private final Map<Integer, BlockingQueue<ClientResponseReader>> pending = new HashMap<>();
    /** The fragment queues of messages still arriving, by request id (-1: GIOP 1.1). */
    private final Map<Integer, BlockingQueue<byte[]>> fragmented = new HashMap<>();

    /** The negotiated code sets of the streams of this connection. */
    int charCodeSet = TcsToCharConverter.ISO_8859_1;
    /**
     * Both sets are plain fields written by request writers and CodeSets.apply; streams copy them
     * when they are built.
     */
    int wcharCodeSet = TcsToCharConverter.UTF_16;
    byte partnerMajor;
    byte partnerMinor;
    /** The peer's CodeBase reference from its SendingContextRunTime service context. */
    private volatile IOR codeBaseRef;
    private FVDCodeBaseDelegate fvdCodeBase;

    public Connection(ORB orb) {
        this.orb = orb;
    }

    /** The size in the GIOP header, in the header's byte order. */
    public static int messageSize(byte[] header) {
        // Octets 8 to 11 of the 12-octet header hold the body size.
        return ulongAt(header, 8);
    }

    /** The ulong at the position of a message, in the byte order of its header. */
    private static int ulongAt(byte[] message, int at) {
        // Bit 0 of the flags octet gives the byte order. For example, octets 00 00 01 00 give 256
        // big-endian and 65536 little-endian.
        boolean le = (message[6] & 1) != 0;
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = message[at + i] & 0xff;
            value = le ? value | (b << (8 * i)) : (value << 8) | b;
        }
        return value;
    }

    // ---- the transport's calls ----

    public void attach(TransportConnection transport) {
        this.transport = transport;
        ready.countDown();
    }

    /** Connecting failed: every caller of this connection gets the failure. */
    public void fail(SystemException e) {
        // Stored before closed runs, so closedFailure hands callers this exception rather than a
        // generic COMM_FAILURE.
        failure = e;
        closed();
    }

    /** The connection has ended; callers still waiting get COMM_FAILURE. */
    public void closed() {
        synchronized (this) {
            // Repeated calls return here, so waiters are woken and the transport closed only once.
            if (closed) {
                return;
            }
            closed = true;
            for (BlockingQueue<ClientResponseReader> q : pending.values()) {
                // The CLOSED marker wakes each caller blocked in send, which turns it into a
                // failure.
                q.offer(ClientResponseReader.CLOSED);
            }
            pending.clear();
            for (BlockingQueue<byte[]> q : fragmented.values()) {
                q.offer(NO_FRAGMENT);
            }
            fragmented.clear();
        }
        // Also counted down here, so a connection that never attached does not leave send waiting
        // forever.
        ready.countDown();
        // The transport is closed outside the lock, and it is absent when connecting failed before
        // attach.
        if (transport != null) {
            transport.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private SystemException closedFailure(CompletionStatus status) {
        if (failure != null) {
            return failure;
        }
        return new COMM_FAILURE("Connection closed", 1229126670, status);
    }

    // ---- client ----

    int nextRequestId() {
        return nextRequestId.getAndIncrement();
    }

    /** Sends a request; waits for and returns its reply, or null for a oneway request. */
    ClientResponseReader send(ClientRequestWriter request) {
        try {
            ready.await();
        } catch (InterruptedException e) {
            throw new COMM_FAILURE(e.toString(), 1229126671, CompletionStatus.COMPLETED_NO);
        }
        BlockingQueue<ClientResponseReader> reply = new LinkedBlockingQueue<>();
        // The closed check and the registration share the lock with closed, so a request is either
        // refused here or later woken by the CLOSED marker, never lost.
        synchronized (this) {
            if (closed) {
                throw closedFailure(CompletionStatus.COMPLETED_NO);
            }
            if (!request.oneway) {
                // Registered before writing, so a reply that arrives at once finds its queue;
                // oneway requests get no queue.
                pending.put(request.requestId, reply);
            }
        }
        write(request.finishMessage(), CompletionStatus.COMPLETED_NO);
        if (request.oneway) {
            return null;
        }
        try {
            ClientResponseReader response = reply.take();
            if (response == ClientResponseReader.CLOSED) {
                // The request may already have run, hence COMPLETED_MAYBE rather than
                // COMPLETED_NO.
                throw closedFailure(CompletionStatus.COMPLETED_MAYBE);
            }
            return response;
        } catch (InterruptedException e) {
            throw new COMM_FAILURE(e.toString(), 1229126671, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    private void write(byte[] message, CompletionStatus status) {
        // A failed write closes the whole connection, so every other waiter fails too, and this
        // caller gets COMM_FAILURE with the completion status it passed.
        try {
            transport.write(message);
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "write");
            closed();
            COMM_FAILURE cf = new COMM_FAILURE(e.toString(), 1229126672, status);
            cf.initCause(e);
            throw cf;
        }
    }

    // ---- incoming messages ----

    /** Handles one whole message that the transport read. */
    public void process(byte[] message) {
        // A bad magic or a version above 1.2 gets a MessageError in version 1.0 and ends the
        // connection.
        if (message[0] != 'G' || message[1] != 'I' || message[2] != 'O' || message[3] != 'P'
            || message[4] != 1 || message[5] > 2) {
            sendMessageError((byte) 1, (byte) 0);
            closed();
            return;
        }
        byte minor = message[5];
        int type = message[7];
        // The fragments are routed to their message before its header is read, as the header
        // may continue in them: GIOP 1.2 carries the request id where a Fragment does.
        BlockingQueue<byte[]> fragments = (minor > 0 && (message[6] & EncoderInputStream.MORE_FRAGMENTS) != 0
                                           && type != FRAGMENT) ? new LinkedBlockingQueue<>() : null;
        // GIOP 1.0 has no fragments, so only 1.1 and 1.2 messages with the more-fragments flag get
        // a queue. In 1.2 the key is the request id at octet 12; 1.1 fragments carry no id, so
        // they share the key -1.
        if (fragments != null) {
            synchronized (this) {
                fragmented.put(minor >= 2 ? ulongAt(message, 12) : -1, fragments);
            }
        }
        switch (type) {
        case REQUEST:
            // Requests are read and dispatched on the reader pool, because reading may wait for
            // fragments that only later calls of process deliver.
            onReaderThread(() -> dispatch(new ServerRequestReader(orb, this, message, fragments)));
            break;
        case REPLY:
            // An unfragmented reply is read here, because all of it is at hand; a fragmented one
            // goes to the pool for the same reason as a request.
            if (fragments == null) {
                reply(new ClientResponseReader(orb, this, message, null));
            } else {
                onReaderThread(() -> reply(new ClientResponseReader(orb, this, message, fragments)));
            }
            break;
        case FRAGMENT:
            int id = (minor >= 2) ? ulongAt(message, 12) : -1;
            synchronized (this) {
                // The last fragment, which lacks the more-fragments flag, removes the queue; a
                // fragment whose message is unknown is dropped.
                BlockingQueue<byte[]> q = ((message[6] & EncoderInputStream.MORE_FRAGMENTS) != 0)
                                          ? fragmented.get(id) : fragmented.remove(id);
                if (q != null) {
                    q.offer(message);
                }
            }
            break;
        case LOCATE_REQUEST:
            // Locate requests are answered on the calling thread and never read fragments.
            locate(new ServerRequestReader(orb, this, message, null));
            break;
        case CLOSE_CONNECTION:
        case MESSAGE_ERROR:
            closed();
            break;
        default:
            // CancelRequest: the request runs to its end; a LocateReply answers nothing sent
            if (Trc.enabled()) {
                Trc.info(Trc.FINE, "ignored GIOP message type " + type, CLASS, "process");
            }
        }
    }

    /** Reads a message on a thread of the reader pool; a bad header ends the connection. */
    private void onReaderThread(Runnable read) {
        ((ExecutorService) orb.getReaderPool()).execute(() -> {
            try {
                // Any runtime failure while reading, such as a malformed header, closes the
                // connection, which also fails every waiting caller.
                read.run();
            } catch (RuntimeException e) {
                Trc.ffdc(e, CLASS, "process");
                closed();
            }
        });
    }

    /** Hands a reply to the caller that waits for it. */
    private void reply(ClientResponseReader response) {
        BlockingQueue<ClientResponseReader> waiting;
        synchronized (this) {
            // A reply whose id nothing waits for, for example after closed cleared the table, is
            // dropped.
            waiting = pending.remove(response.getRequestId());
        }
        if (waiting != null) {
            waiting.offer(response);
        }
    }

    private void sendMessageError(byte major, byte minor) {
        // Sends a bare 12-octet header with big-endian flags and a body size of 0.
        byte[] message = {'G', 'I', 'O', 'P', major, minor, 0, MESSAGE_ERROR, 0, 0, 0, 0};
        try {
            transport.write(message);
        } catch (IOException e) {
            // A failed write is only traced, because the caller closes the connection right after.
            Trc.ffdc(e, CLASS, "sendMessageError");
        }
    }

    /** Runs a request through the subcontract of its key and sends the reply. */
    private void dispatch(ServerRequestReader request) {
        ServerResponse response;
        InterceptorManager mgr = (InterceptorManager) orb.getInterceptorManager();
        // Interceptors run before the subcontract lookup, and a ForwardRequest they raise is not
        // forwarded but kept as UNKNOWN.
        if (mgr.haveServerInterceptors()) {
            // What receive_request_service_contexts raises, the subcontract replies with.
            try {
                mgr.iterateReceiveRequestServiceContexts(request.getServerRequestInfo());
            } catch (SystemException e) {
                request.interceptorException = e;
            } catch (ForwardRequest e) {
                request.interceptorException = new UNKNOWN(e.toString(), 1229126674, CompletionStatus.COMPLETED_NO);
            }
        }
        try {
            ServerSubcontract sc = orb.subcontractRegistry().getServerSubcontract(request.getObjectKey());
            // An unregistered key gets an OBJECT_NOT_EXIST reply rather than an exception.
            if (sc == null) {
                response = request.createSystemExceptionResponse(
                    new OBJECT_NOT_EXIST("No object for key " + request.getObjectKey(), 1229126673,
                                         CompletionStatus.COMPLETED_NO));
            } else {
                response = sc.dispatch(request);
            }
        } catch (SystemException e) {
            Trc.ffdc(e, CLASS, "dispatch");
            response = request.createSystemExceptionResponse(e);
        } catch (RuntimeException e) {
            Trc.ffdc(e, CLASS, "dispatch");
            // Other runtime failures become UNKNOWN with COMPLETED_MAYBE, because the servant may
            // have run part way.
            response = request.createSystemExceptionResponse(
                new UNKNOWN(e.toString(), 1229126674, CompletionStatus.COMPLETED_MAYBE));
        }
        // No reply is sent for a oneway request, for a subcontract that returned none, or for a
        // connection that closed while the request ran.
        if (request.isResponseExpected() && response != null && !closed) {
            write(((ServerResponseWriter) response).finishMessage(), CompletionStatus.COMPLETED_YES);
        }
    }

    /** Answers a LocateRequest: OBJECT_HERE for a registered key, else UNKNOWN_OBJECT. */
    private void locate(ServerRequestReader request) {
        // Only the registry is checked; the target object itself is not contacted.
        boolean here = orb.subcontractRegistry().getServerSubcontract(request.getObjectKey()) != null;
        EncoderOutputStream out = new EncoderOutputStream(orb);
        // The reply uses the version of the request and carries its request id.
        out.beginMessage((byte) 1, request.getGIOPMinor(), LOCATE_REPLY);
        out.write_ulong(request.getRequestId());
        out.write_ulong(here ? 1 : 0);
        write(out.finishMessage(), CompletionStatus.COMPLETED_YES);
    }

    // ---- the sending context of values ----

    void setCodeBaseRef(IOR ior) {
        codeBaseRef = ior;
    }

    /** The IOR of the peer's CodeBase object, or null when it sent none. */
    public Object getCodeBaseRef() {
        return codeBaseRef;
    }

    /** The peer's CodeBase, made once from its reference. */
    public synchronized CodeBase getFVDCodeBase() {
        // Synchronized so the delegate is made once; it stays null while no codebase reference has
        // arrived, and a reference that arrives later is picked up on the next call.
        if (fvdCodeBase == null && codeBaseRef != null) {
            fvdCodeBase = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseRef);
        }
        return fvdCodeBase;
    }
}
