/*
 * Collects server request interceptors and runs them. runInitializers loads every ORBInitializer
 * class named by a property key with the prefix, from the ORB's properties first and then the
 * system properties. It builds each through its no-argument constructor and calls all pre_init
 * methods before any post_init. Initializers register interceptors through ORBInitInfoImpl, which
 * adds them to the synchronized list here. The iterate methods then walk a snapshot of that list
 * for each request. A failure to load an initializer ends initialization with INITIALIZE.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The portable interceptors of an ORB: the ORBInitializers named by the properties
 * org.omg.PortableInterceptor.ORBInitializerClass.&lt;class name&gt; register them at ORB.init,
 * and the server runs them for each request.
 */
public class InterceptorManager
{
    private static final String CLASS = InterceptorManager.class.getName();
    private static final String INITIALIZER_PREFIX = "org.omg.PortableInterceptor.ORBInitializerClass.";

    /**
     * Guarded by this object's lock, and read only through the copies that server() takes.
     */
    private final List<ServerRequestInterceptor> serverInterceptors = new ArrayList<>();
    private final ThreadLocal<Object> current = new ThreadLocal<>();

    /** Runs pre_init, then post_init, of each initializer that the ORB's settings name. */
    public void runInitializers(com.ibm.rmi.corba.ORB orb, String[] args) {
        List<ORBInitializer> initializers = new ArrayList<>();
        // ORB properties are scanned before system properties; within one set of properties,
        // stringPropertyNames gives no fixed order.
        for (Properties p : new Properties[] {orb.getProperties(), System.getProperties()}) {
            for (String name : p.stringPropertyNames()) {
                if (name.startsWith(INITIALIZER_PREFIX)) {
                    // The class name is whatever follows the prefix: a key of the prefix plus a.B
                    // loads class a.B. The property's value is never read.
                    initializers.add(load(name.substring(INITIALIZER_PREFIX.length())));
                }
            }
        }
        // One info object is shared by all initializers and by both phases.
        ORBInitInfoImpl info = new ORBInitInfoImpl(this, args);
        // Every pre_init runs before any post_init. An exception from either call propagates out
        // and stops the remaining calls.
        for (ORBInitializer i : initializers) {
            i.pre_init(info);
        }
        for (ORBInitializer i : initializers) {
            i.post_init(info);
        }
    }

    private static ORBInitializer load(String className) {
        try {
            // Uses the thread's context loader, and Class.forName with true runs the class's
            // static initializers.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return (ORBInitializer) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Trc.ffdc(e, CLASS, "load");
            // The failure is recorded with Trc.ffdc and then rethrown as INITIALIZE with the
            // original exception as its cause.
            INITIALIZE ie = new INITIALIZE("Cannot start ORBInitializer " + className, 1229126680,
                                           CompletionStatus.COMPLETED_NO);
            ie.initCause(e);
            throw ie;
        }
    }

    /**
     * Called from ORBInitInfoImpl.add_server_request_interceptor; interceptors are kept in the
     * order they are added.
     */
    synchronized void addServerRequestInterceptor(ServerRequestInterceptor interceptor) {
        serverInterceptors.add(interceptor);
    }

    public synchronized boolean haveServerInterceptors() {
        // Becomes true once any interceptor has been added; nothing here removes one.
        return !serverInterceptors.isEmpty();
    }

    /** Makes the request's PICurrent the current one of this thread. */
    public void setThreadCurrent(Object requestCurrent) {
        // Stored per thread, so each request thread sees only its own value until it sets another.
        current.set(requestCurrent);
    }

    private synchronized ServerRequestInterceptor[] server() {
        // Copies the list under the lock, so interceptors run without holding it. An interceptor
        // added meanwhile does not disturb a loop that is already running.
        return serverInterceptors.toArray(new ServerRequestInterceptor[0]);
    }

    /** receive_request_service_contexts of each server interceptor, in order. */
    public void iterateReceiveRequestServiceContexts(ServerRequestInfoImpl sri) throws ForwardRequest {
        for (ServerRequestInterceptor i : server()) {
            // Interceptors run in the order they were added. A ForwardRequest or system exception
            // from one skips the rest.
            i.receive_request_service_contexts(sri);
        }
    }

    /** receive_request of each server interceptor, in order; what one throws ends the loop. */
    public void iterateReceiveRequest(ServerRequestInfoImpl sri) throws ForwardRequest {
        for (ServerRequestInterceptor i : server()) {
            i.receive_request(sri);
        }
    }
}
