/*
 * Prepares the ORB in set_parameters: it checks and logs versions, builds the Interop switches,
 * runs the interceptor initializers and initializes the TCP transport, and the later calls rely on
 * all of these. Clients call createRequest and then send, which uses the connection that the
 * request writer holds. Servers call startServing, which starts the listeners once. run blocks on
 * a one-shot latch until shutdown or destroy releases it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.rmi.IOR;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.transport.TCPTransport;
import com.ibm.rmi.util.Version;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;

/**
 * The ORB that users name in org.omg.CORBA.ORBClass. ORB.init checks the JDK, logs the versions,
 * runs the ORB initializers and starts the TCP transport; the ORB serves once a server
 * subcontract is registered.
 */
public class ORB extends com.ibm.CORBA.iiop.ORB
{
    Interop interop;
    private final InterceptorManager interceptorManager = new InterceptorManager();
    private TCPTransport transport;
    private boolean serving;
    /**
     * Counted down once by shutdown; run waits on it, and any later run returns at once because
     * the count stays at zero.
     */
    private final CountDownLatch down = new CountDownLatch(1);

    protected void set_parameters(String[] args, Properties props) {
        super.set_parameters(args, props);
        Version.checkVersions();
        Version.logVersions();
        interop = new Interop(this);
        interceptorManager.runInitializers(this, args);
        transport = new TCPTransport();
        transport.init(this);
    }

    public Object getInterceptorManager() {
        return interceptorManager;
    }

    SubcontractRegistry subcontractRegistry() {
        return subcontractRegistry;
    }

    /** Starts the listener, once, and returns the port it listens on. */
    public synchronized int startServing() {
        // The serving flag is checked under the method's lock, so repeated calls return the same
        // port without initializing the transports again.
        if (!serving) {
            transport.initTransports();
            serving = true;
        }
        return transport.getIIOPProfile().getPort();
    }

    /** A request on the connection to the IOR's profile, from the transport's connection table. */
    public ClientRequest createRequest(ClientSubcontract delegate, IOR ior, String operation, boolean oneway) {
        Profile profile = ior.getProfile();
        if (profile == null) {
            // A reference without an IIOP profile cannot be reached, so the request is refused
            // before any connection is looked up, with COMPLETED_NO.
            throw new INV_OBJREF("No IIOP profile in " + ior, 1229126679, CompletionStatus.COMPLETED_NO);
        }
        // The writer keeps this connection, and send later takes it back from the writer to
        // transmit the request.
        Connection connection = (Connection) transport.getConnection(profile, operation, delegate);
        return new ClientRequestWriter(this, connection, profile, operation, oneway);
    }

    /** Sends a request that createRequest made and waits for its reply (null when oneway). */
    public ClientResponseReader send(ClientRequest request) {
        // The cast holds only for requests made by createRequest; any other ClientRequest fails
        // here with a ClassCastException.
        ClientRequestWriter writer = (ClientRequestWriter) request;
        return writer.connection.send(writer);
    }

    /** Waits until the ORB is shut down. */
    public void run() {
        try {
            down.await();
        } catch (InterruptedException e) {
            // Sets the interrupt status again so the caller can see it; run then returns even
            // though the ORB has not been shut down.
            Thread.currentThread().interrupt();
        }
    }

    public void shutdown(boolean waitForCompletion) {
        // transport is null if shutdown comes before set_parameters has run.
        if (transport != null) {
            transport.shutdown();
        }
        shutdownReaders();
        // The latch is released last, so threads waiting in run return only after the transport
        // and the readers have been shut down.
        down.countDown();
    }

    public void destroy() {
        shutdown(false);
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        return new EncoderOutputStream(this);
    }

    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind kind) {
        return new TypeCodeImpl(kind.value());
    }

    public org.omg.CORBA.Any create_any() {
        return new AnyImpl();
    }
}
