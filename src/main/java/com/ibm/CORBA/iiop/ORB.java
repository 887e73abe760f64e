/*
 * Adds to the ORB the transport settings read from its properties, a daemon pool of reader threads
 * for each instance, one ORBForTransports, and static factories for connection tables, server
 * profiles and bootstrap references. Each instance takes a number from a counter shared by the
 * class, and that number and the class load time name its reader threads. The ORBForTransports
 * field and the factories cast the ORB to com.ibm.rmi.iiop.ORB, so every concrete instance must be
 * of that class, or construction throws ClassCastException. shutdownReaders stops the pool when
 * the ORB ends.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The transport side of the ORB: the settings that its transport reads, the threads that read
 * connections, and the factories of connection tables, profiles and bootstrap references.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
{
    /** When this ORB class was loaded; listener threads carry it in their names. */
    public static final long orbLoadTime = System.currentTimeMillis();

    /**
     * Shared by all instances in this class loader; the first ORB gets number 1.
     */
    private static final AtomicInteger instances = new AtomicInteger();

    public final int thisInstanceNumber = instances.incrementAndGet();

    /**
     * A cached pool creates threads on demand and reuses idle ones; as daemons, they never keep
     * the JVM running.
     */
    private final ExecutorService readerPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "P=" + orbLoadTime + ":O=" + thisInstanceNumber + ":reader");
        t.setDaemon(true);
        return t;
    });

    private final ORBForTransports orbForTransports = new ORBForTransports((com.ibm.rmi.iiop.ORB) this);

    public static ConnectionTable createConnectionTable(ORB orb, TransportBase transport) {
        // Both arguments are ignored; every call gets a new, empty table.
        return new ConnectionTable();
    }

    /**
     * A server profile of IIOP 1.2 for the host and port, with the code sets this ORB reads; the
     * object key is set for each object.
     */
    public static Profile createProfile(ORB orb, String host, int port) {
        List<Object[]> components = new ArrayList<>();
        components.add(new Object[] {Profile.TAG_CODE_SETS, com.ibm.rmi.iiop.CodeSets.component((com.ibm.rmi.iiop.ORB) orb)});
        return new Profile((byte) 1, (byte) 2, host, port, new ObjectKey(new byte[0]), components);
    }

    /** A reference to the bootstrap object with the key at host and port. */
    public static IOR createBootstrapIOR(ORB orb, String host, int port, ObjectKey key) {
        // The bootstrap profile has no components, and the IOR has an empty type id, so only the
        // host, port and key identify the target.
        Profile profile = new Profile((byte) 1, (byte) 2, host, port, key, new ArrayList<>());
        return new com.ibm.rmi.IOR((com.ibm.rmi.iiop.ORB) orb, "", profile);
    }

    /** The threads that read connections. */
    public Object getReaderPool() {
        return readerPool;
    }

    public ORBForTransports getORBForTransports() {
        return orbForTransports;
    }

    /** com.ibm.CORBA.ListenerPort; 0 lets the system choose. */
    public int getListenerPort() {
        return getIntProperty("com.ibm.CORBA.ListenerPort", 0);
    }

    /** com.ibm.CORBA.LocalHost, else the name of this host. */
    public String getORBServerHost() {
        String host = getProperty("com.ibm.CORBA.LocalHost");
        if (host == null) {
            try {
                host = java.net.InetAddress.getLocalHost().getHostName();
            } catch (java.net.UnknownHostException e) {
                host = "localhost";
            }
        }
        return host;
    }

    /** com.ibm.CORBA.ServerSocketQueueDepth; 0 or less keeps the system default. */
    public int getSocketQueueDepth() {
        return getIntProperty("com.ibm.CORBA.ServerSocketQueueDepth", 0);
    }

    /** com.ibm.CORBA.ServerKeepAlive (default true): keep-alive on accepted sockets. */
    public boolean getServerKeepAlive() {
        // Only the value "false", in any letter case, turns keep-alive off; an unset or any other
        // value leaves it on.
        return !"false".equalsIgnoreCase(getProperty("com.ibm.CORBA.ServerKeepAlive"));
    }

    protected void shutdownReaders() {
        // shutdownNow interrupts the running readers and drops queued tasks without waiting for
        // them to finish.
        readerPool.shutdownNow();
    }
}
