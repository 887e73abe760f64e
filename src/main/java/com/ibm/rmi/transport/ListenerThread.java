/*
 * Runs one accept loop per server socket on its own thread. The accept timeout becomes the
 * socket's SO_TIMEOUT, so accept returns at least every acceptTimeout milliseconds to recheck the
 * shutdown flag. With a timeout of 0, accept blocks, and setShutdownPending closes the socket to
 * break it out. Each accepted socket gets the keep-alive setting and TCP_NODELAY before the
 * transport takes it, and the server socket is closed however run ends.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportBase;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Accepts connections on a server socket, with the accept timeout as the socket's timeout, and
 * hands each to the transport. After setShutdownPending(true) it ends and closes the socket.
 */
public class ListenerThread extends Thread
{
    private static final String CLASS = ListenerThread.class.getName();

    private final TransportBase transport;
    private final ServerSocket socket;
    private final int acceptTimeout;
    private final boolean keepAlive;
    /**
     * Volatile, so the loop on the listener thread sees a flag set from another thread.
     */
    private volatile boolean shutdownPending;

    public ListenerThread(TransportBase transport, ServerSocket socket, int acceptTimeout,
                          boolean keepAlive, String name) {
        super(name);
        this.transport = transport;
        this.socket = socket;
        this.acceptTimeout = acceptTimeout;
        this.keepAlive = keepAlive;
    }

    public void setShutdownPending(boolean pending) {
        shutdownPending = pending;
        // With an acceptTimeout of 5000, the loop notices shutdown within about five seconds. With
        // 0, the close makes accept throw, and run skips logging because the flag is already set.
        if (pending && acceptTimeout == 0) {
            // nothing else wakes an accept without a timeout
            close();
        }
    }

    public void run() {
        try {
            socket.setSoTimeout(acceptTimeout);
            while (!shutdownPending) {
                try {
                    Socket s = socket.accept();
                    // An IOException from accept or from setting these options leaves the loop and
                    // ends the whole listener, not just this one connection.
                    s.setKeepAlive(keepAlive);
                    s.setTcpNoDelay(true);
                    transport.createTransportConnection(s, this);
                } catch (SocketTimeoutException e) {
                    // look at shutdownPending again
                }
            }
        } catch (IOException e) {
            // A closed socket during shutdown is expected, so only failures while the listener is
            // still running are recorded.
            if (!shutdownPending) {
                Trc.ffdc(e, CLASS, "run");
            }
        } finally {
            close();
        }
    }

    private void close() {
        try {
            // Can run twice, from setShutdownPending and from run's finally; closing an already
            // closed ServerSocket has no effect.
            socket.close();
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "close");
        }
    }
}
