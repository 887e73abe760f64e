/*
 * Sets out what an ORB transport must provide on the client side, which is connections to profiles
 * kept in a connection table, and on the server side, which is listeners on ports whose accepted
 * sockets become transport connections. Setup and shutdown are also abstract. The only concrete
 * code builds the thread that accepts on a server socket.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.transport.ListenerThread;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * A transport of the ORB: client connections to profiles, and listeners that accept the
 * connections of clients.
 */
public abstract class TransportBase
{
    public abstract void init(ORB orb);

    public abstract ORBConnection getConnection(Profile profile, String operation, Delegate delegate);

    public abstract void createListener(int port);

    public abstract void destroyListener(int port);

    public abstract void initTransports();

    public abstract Profile getIIOPProfile();

    public abstract TransportConnection createTransportConnection(Socket s, Thread listener);

    public abstract void shutdown();

    public abstract ConnectionTable getConnectionTable();

    /** A thread that accepts on the socket and hands each connection to this transport. */
    protected Thread createListenerThread(ConnectionTable table, ServerSocket socket, int acceptTimeout,
                                          boolean keepAlive, String name) {
        // The table argument is not passed on; the thread receives only this transport, the
        // socket, the accept timeout, the keep-alive setting and the name.
        return new ListenerThread(this, socket, acceptTimeout, keepAlive, name);
    }
}
