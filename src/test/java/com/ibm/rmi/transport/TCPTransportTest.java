/*
 * Tests TCPTransport: the accept timeout taken from the ORB settings, reuse of one connection per
 * host and port, and a listener that binds the port it reports and releases it on shutdown.
 */
package com.ibm.rmi.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.Orbs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class TCPTransportTest {

    /**
     * Initializes a transport with the given AcceptTimeout setting, or with none when null. It
     * then reads the private acceptTimeout field by reflection.
     */
    private static int acceptTimeout(String setting) throws Exception {
        TCPTransport t = new TCPTransport();
        t.init(setting == null ? Orbs.ours() : Orbs.ours("com.ibm.CORBA.AcceptTimeout", setting));
        Field f = TCPTransport.class.getDeclaredField("acceptTimeout");
        f.setAccessible(true);
        return f.getInt(t);
    }

    @Test
    void acceptTimeoutIsClampedToFiveSeconds() throws Exception {
        // Without the setting the timeout is 0. -1 and values above 5000 become 5000, while 3000
        // is kept.
        assertEquals(0, acceptTimeout(null));
        assertEquals(5000, acceptTimeout("-1"));
        assertEquals(3000, acceptTimeout("3000"));
        assertEquals(5000, acceptTimeout("7000"));
    }

    @Test
    void connectionsAreSharedPerHostAndPort() throws Exception {
        ORB orb = Orbs.ours();
        TCPTransport t = new TCPTransport();
        t.init(orb);
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            // No thread accepts on a or b, but a bound ServerSocket's backlog completes the TCP
            // connect, so getConnection can open a socket to each.
            ORBConnection first = t.getConnection(ORB.createProfile(orb, "localhost", a.getLocalPort()), "op", null);
            assertSame(first, t.getConnection(ORB.createProfile(orb, "localhost", a.getLocalPort()), "op", null));
            assertNotSame(first, t.getConnection(ORB.createProfile(orb, "localhost", b.getLocalPort()), "op", null));
        }
    }

    @Test
    void listenersReportTheBoundPortAndStopOnShutdown() throws Exception {
        TCPTransport t = new TCPTransport();
        t.init(Orbs.ours("com.ibm.CORBA.ServerSocketQueueDepth", "5", "com.ibm.CORBA.AcceptTimeout", "100"));
        int port = t.startListening(0);
        new Socket("localhost", port).close();
        t.shutdown();
        // The pause exceeds the 100 ms accept timeout set above. After it, a connection to the
        // port must be refused.
        Thread.sleep(400);
        assertThrows(IOException.class, () -> new Socket("localhost", port).close());
    }
}
