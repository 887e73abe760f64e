/*
 * Supplies TCP/IP client connections and server listener threads for the ORB. init must run first:
 * it stores the ORB, creates the connection table shared by outbound and inbound connections, and
 * reads the accept timeout. getConnection reuses a cached connection for a host, IP and port key,
 * or registers a new one and then connects it. startListening binds a server socket, starts a
 * daemon listener thread and records it, so that shutdown can later flag every recorded thread.
 * initTransports builds the server profile from the port actually bound.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportBase;
import com.ibm.CORBA.transport.TransportConnection;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * This is a extension of TransportBase which creates TCP/IP connections.
 */

public class TCPTransport extends TransportBase
{
    private ORB orb;
    private ConnectionTable connTable;
    private ORBForTransports tOrb;
    private Profile serverProfile = null;
    private int acceptTimeout = 0;
    /**
     * Guarded by synchronizing on the set itself; shutdown casts each element to ListenerThread.
     */
    private Set  listeners;  // to know the listener threads

    private static final String CLASS = TCPTransport.class.getName();

    /**
     * @see com.ibm.CORBA.transport.TransportBase#init(com.ibm.CORBA.iiop.ORB)
     */
    public void init(final ORB orb)
    {
        this.orb = orb;
        connTable = ORB.createConnectionTable(orb, this);
        tOrb = orb.getORBForTransports();
        listeners = new HashSet(1);

        try {
            // A missing or unparsable property throws and the catch leaves the timeout at 0; a
            // value outside 0..5000, such as -1 or 6000, is clamped to 5000.
            acceptTimeout = Integer.parseInt(orb.getProperty("com.ibm.CORBA.AcceptTimeout"));
            if( acceptTimeout<0 || acceptTimeout>5000 ) acceptTimeout = 5000;
        }
        catch (Exception ex) {
            if (Trc.enabled())
               Trc.info(Trc.FINEST, ex.toString(), CLASS, "init:103");
            acceptTimeout = 0;
        }
    }

    /**
     * @see com.ibm.CORBA.transport.TransportBase#getConnection(com.ibm.CORBA
     *      .iiop.Profile, java.lang.String, com.ibm.CORBA.iiop.Delegate)
     */
    public ORBConnection getConnection(final Profile profile,
            final String operation, final Delegate delegate)
    {
        final String host = profile.getHost();
        final int port = profile.getPort();
        final String ipAddr = profile.getHostIPAddress();

        if (Trc.enabled())
            Trc.begin1(Trc.FINE, "host=" + host + ", IP=" + ipAddr + ", port="
                    + port + ", operation=" + operation, CLASS,
                    "getConnection:122");

        // Host, IP address and port together identify a cache entry, so the same host reached by a
        // different IP gets its own connection.
        final ConnectionKeyImpl connectionKey = new ConnectionKeyImpl(host, ipAddr, port);

        ORBConnection connection;

        // Lookup and insert share one lock, so concurrent callers for the same key share one
        // ORBConnection; a later caller can receive it before the first caller's connect below has
        // finished.
        synchronized (connTable)
        {
            // look in Connections cache for one that will handle this object's
            // profile
            connection = connTable.getConnection(connectionKey);

            if (connection != null) {
                if (Trc.enabled())
                    Trc.complete(Trc.FINE, connection, CLASS, "getConnection:132");
                return connection;
            }

            // Create a new ORB connection and enter it into
            // Connection Table
            connection = tOrb.createORBConnection();
            connTable.addConnection(connectionKey, connection);
        }

        // The connect runs outside the table lock, so a slow connect does not block lookups for
        // other keys.
        TCPTransportConnection tConnection = new TCPTransportConnection(
                tOrb, connTable, connectionKey, connection, orb.getReaderPool(), profile);
        tConnection.connect();

        connTable.checkConnectionTable();

        if (Trc.enabled())
            Trc.complete(Trc.FINE, connection, CLASS, "getConnection:158");
        return connection;
    }

    /**
     * @see com.ibm.CORBA.transport.TransportBase#createListener(int)
     */
    public void createListener(int port)
    {
        startListening(port);
    }

    /**
     * You must use this method when you want to start new listener threads.
     * This will always return back the port we actually started on.
     *
     * @return the local port of the new server socket
     */
    public int startListening(final int port)
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "port=" + port, CLASS, "startListening:177");

        // Final copy so the anonymous PrivilegedAction can capture the table.
        final ConnectionTable finalTable = connTable;
        final ServerSocket ss;
        // allow tweaking of ORB's server socket backlog
        try {
            // A positive depth becomes the accept backlog; zero or negative falls back to the
            // ServerSocket default.
            int queueDepth = orb.getSocketQueueDepth();
            if (queueDepth > 0) {
                ss = new ServerSocket(port, queueDepth);
            } else {
                ss = new ServerSocket(port);
            }
            if (Trc.enabled())
                Trc.info(Trc.FINEST, "new socket=" + ss, CLASS, "startListening:190");

            // Uses the bound port rather than the argument, so a request for port 0 names the
            // thread after the port the system chose.
            final String finalThreadName =
                "P=" + ORB.orbLoadTime + ":" +
                "O=" + orb.thisInstanceNumber + ":" +
                "port=" + ss.getLocalPort();

            final boolean bKeepAlive = orb.getServerKeepAlive();
            // The thread is created inside doPrivileged so creation runs with this code's
            // permissions; as a daemon it does not keep the JVM alive.
            Thread listener = (Thread)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run()
                {
                    Thread listener = createListenerThread(finalTable,
                            ss, acceptTimeout, bKeepAlive, finalThreadName);
                    listener.setDaemon(true);
                    return listener;
                }
            });
            listener.start();

            // Recorded only after a successful start, so shutdown sees only running listeners.
            synchronized (listeners)
            {
                listeners.add(listener);
            }
            if (Trc.enabled())
                Trc.info(Trc.FINEST, "new listener=" + listener, CLASS, "startListening:214");
        } catch (Exception ex) {
            // Any failure, such as a port already in use, surfaces as a CORBA INTERNAL system
            // exception carrying the original cause, and no listener is recorded.
            Trc.ffdc(ex, CLASS, "startListening:217");
            INTERNAL inex = new INTERNAL(ex.toString(), 0x4942F584, CompletionStatus.COMPLETED_NO);
            inex.initCause(ex);
            throw inex;
        }
        return ss.getLocalPort();
    }

    /**
     * @see com.ibm.CORBA.transport.TransportBase#destroyListener(int)
     */
    public void destroyListener(int port)
    {
        // Only logs a warning; no listener is stopped.
        Trc.warn(
                new NO_IMPLEMENT(
                        "No implementation provided here as the BaseORB never uses the "+
                        "orb.createListener(int port)"+
                        "for creating listeners"),
                 CLASS, "destroyListener:247");
    }

    /**
     * Load and start the listener subclass
     *
     * @see com.ibm.CORBA.transport.TransportBase#initTransports()
     */
    public void initTransports()
    {
        int tempListenerPort = orb.getListenerPort();
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "listenerPort = " + tempListenerPort, CLASS, "initTransports:257");

        // Starts a listener on each call, but the profile below is built only on the first.
        int actualPort = startListening(tempListenerPort);

        // With a configured port of 0, the profile carries the real port, for example 50123,
        // instead of 0.
        if (serverProfile == null) {
            // Only create the server profile once, using the port actually bound
            serverProfile = ORB.createProfile(orb, orb.getORBServerHost(),
                    actualPort);
        }
    }

    /**
     * @see com.ibm.CORBA.transport.TransportBase#getIIOPProfile()
     */
    public Profile getIIOPProfile()
    {
        // If called before initTransports, the profile uses the configured port rather than the
        // bound one, and initTransports will not replace it afterwards.
        if (serverProfile == null) {
            serverProfile = ORB.createProfile(orb, orb.getORBServerHost(), orb
                    .getListenerPort());
        }

        return serverProfile;
    }

    /**
     * @see com.ibm.CORBA.transport.TransportBase#createTransportConnection(java.net.Socket, java.lang.Thread)
     */
    public TransportConnection createTransportConnection(Socket s, Thread listener)
    {
        // Wraps an inbound socket accepted by a listener, sharing the same connection table as
        // outbound connections.
        return new TCPTransportConnection(connTable, s, orb.getReaderPool(), tOrb);
    }

    /**
     * @see com.ibm.CORBA.transport.TransportBase#shutdown()
     */
    public void shutdown()
    {
        synchronized (listeners)
        {
            // Only sets a flag on each thread; the set is not cleared, and each thread must notice
            // the flag itself.
            for (Iterator it = listeners.iterator(); it.hasNext();)
            {
                ListenerThread lt = (ListenerThread) it.next();
                lt.setShutdownPending(true);
            }
        }
    }

    /**
     * @see com.ibm.CORBA.transport.TransportBase#getConnectionTable()
     */
    public ConnectionTable getConnectionTable()
    {
        return connTable;
    }
}
