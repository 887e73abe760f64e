/*
 * Couples one TCP socket to one ORBConnection, which the code treats as a Connection. A client
 * instance is built first and opened by connect; a server instance starts at once on an accepted
 * socket. start records the socket and its output stream, attaches this transport to the
 * connection, and submits readMessages to the reader pool. readMessages reads framed GIOP messages
 * until the stream fails, then closes. write sends one whole message under the object's lock, and
 * close shuts the socket and then tells the connection it is closed.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.iiop.Connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * A TCP socket under an ORB connection: it writes whole GIOP messages and, on a thread of the
 * reader pool, reads whole messages and hands them to the connection.
 */
public class TCPTransportConnection extends TransportConnection
{
    private static final String CLASS = TCPTransportConnection.class.getName();

    private final ORBConnection connection;
    private final ExecutorService readerPool;
    private final Profile profile;
    /**
     * Set by start and null until then, which close allows for.
     */
    private Socket socket;
    private OutputStream out;

    /** A client connection to the host and port of the profile; connect() opens it. */
    public TCPTransportConnection(ORBForTransports tOrb, ConnectionTable table, ConnectionKeyImpl key,
                                  ORBConnection connection, Object readerPool, Profile profile) {
        this.connection = connection;
        // Cast at once, so a pool argument that is not an ExecutorService fails here with
        // ClassCastException.
        this.readerPool = (ExecutorService) readerPool;
        this.profile = profile;
    }

    /** The server side of an accepted socket, with a new ORB connection over it. */
    public TCPTransportConnection(ConnectionTable table, Socket socket, Object readerPool, ORBForTransports tOrb) {
        // The connection comes from the ORB rather than the caller, and reading starts before the
        // constructor returns.
        this.connection = tOrb.createORBConnection();
        this.readerPool = (ExecutorService) readerPool;
        // No profile, since connect, which reads the profile, is called only on client instances.
        this.profile = null;
        start(socket);
    }

    /** Opens the socket; a failure fails the connection with COMM_FAILURE. */
    public void connect() {
        // No timeout is passed to connect, so it waits as long as the platform allows.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(profile.getHost(), profile.getPort()));
            s.setTcpNoDelay(true);
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "connect");
            COMM_FAILURE cf = new COMM_FAILURE("Cannot connect to " + profile.getHost() + ":" + profile.getPort()
                                               + ": " + e, 1229126669, CompletionStatus.COMPLETED_NO);
            cf.initCause(e);
            ((Connection) connection).fail(cf);
            // On failure, the connection is failed with COMM_FAILURE instead of an exception being
            // thrown to the caller, and nothing is started.
            return;
        }
        start(s);
    }

    private void start(Socket s) {
        try {
            socket = s;
            // getOutputStream can throw. If it does, the socket is closed and the connection told,
            // without attaching or reading.
            out = s.getOutputStream();
            ((Connection) connection).attach(this);
            // The transport is attached before the reader is submitted, so messages handed to
            // process reach a connection that already has it.
            readerPool.execute(this::readMessages);
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "start");
            close();
        }
    }

    private void readMessages() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // Every GIOP message begins with a 12-octet header, from which
                // Connection.messageSize gives the body length.
                byte[] header = new byte[12];
                // readFully blocks until all 12 octets arrive, and throws EOFException if the peer
                // closes first, which ends the loop.
                in.readFully(header);
                int size = Connection.messageSize(header);
                // Refuses a negative size, or one that would take 12 + size past 0x7FFFFFF0, so
                // the sum cannot overflow an int.
                if (size < 0 || size > 0x7FFFFFF0 - 12) {
                    throw new IOException("Bad GIOP message size " + size);
                }
                // For a size of 100, this makes a 112-octet array with the header already in
                // octets 0 to 11. The body is then read into octets 12 to 111.
                byte[] message = Arrays.copyOf(header, 12 + size);
                in.readFully(message, 12, size);
                ((Connection) connection).process(message);
            }
        } catch (IOException e) {
            // The end of the stream is the usual way out of the loop, so it is logged only at FINE
            // and only when tracing is on.
            if (Trc.enabled()) {
                Trc.info(Trc.FINE, "connection ended: " + e, CLASS, "readMessages");
            }
        } finally {
            // Runs however the loop ends, including on an unchecked exception thrown by process.
            close();
        }
    }

    /**
     * Synchronized, so two threads writing at once cannot mix the octets of their messages; each
     * message is flushed before the lock is released.
     */
    public synchronized void write(byte[] message) throws IOException {
        out.write(message);
        out.flush();
    }

    public void close() {
        // The connection is told it is closed even when closing the socket fails or there was no
        // socket yet, and on every call to close.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "close");
        }
        ((Connection) connection).closed();
    }
}
