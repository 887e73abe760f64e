/*
 * Runs real GIOP requests over TCP between two of this project's ORBs, and against a scripted
 * socket server that sends prepared bytes. The server ORB registers Echo under the key "echo", and
 * reference builds a client reference to it for a chosen GIOP minor version. The helpers reply,
 * rawServer and rawReference let a test hand-write reply messages, such as a location forward or a
 * reply split into fragments, and check how the client reads them. start must run before any test,
 * since every reference targets the server's port; stop shuts both ORBs down.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.IOR;
import com.ibm.rmi.SubcontractRegistry;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

class InvocationTest {
    private static ORB server;
    private static ORB client;
    private static int port;

    /** Echoes the string argument of "echo"; any other operation gets NO_PERMISSION. */
    static final class Echo implements ServerSubcontract {
        public ServerResponse dispatch(ServerRequest request) {
            ServerRequestReader in = (ServerRequestReader) request;
            // The service contexts are consumed before the argument is read with read_string.
            in.consumeServiceContexts();
            if (!in.getOperationName().equals("echo")) {
                // The minor code 42 travels back and is checked by
                // systemExceptionsInRepliesAreThrown on the client.
                return in.createSystemExceptionResponse(new NO_PERMISSION("no", 42, CompletionStatus.COMPLETED_NO));
            }
            String arg = in.read_string();
            // The argument is read before the response is created, and the echo is then written
            // into the response.
            ServerResponse response = in.createResponse(null);
            ((OutputStream) response).write_string(arg);
            return response;
        }
    }

    @BeforeAll
    static void start() {
        server = Orbs.ours();
        client = Orbs.ours();
        ((SubcontractRegistry) server.getSubcontractRegistry()).registerServerSubcontract(key("echo"), new Echo());
        // startServing returns the listening port that reference and later tests build their IORs
        // from.
        port = server.startServing();
    }

    @AfterAll
    static void stop() {
        server.shutdown(false);
        client.shutdown(false);
    }

    static ObjectKey key(String s) {
        return new ObjectKey(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    static ObjectImpl reference(String key, int minor) {
        // Builds a bootstrap IOR for localhost:port with the given key, and sets its profile minor
        // so the client speaks GIOP 1.minor. The IOR goes through its string form, so the client
        // ORB parses a reference of its own.
        IOR ior = (IOR) com.ibm.CORBA.iiop.ORB.createBootstrapIOR(server, "localhost", port, key(key));
        ior.getProfile().setMinor((byte) minor);
        return (ObjectImpl) client.string_to_object(server.object_to_string(server.makeReference(ior)));
    }

    @Test
    void requestsReachTheServerInEveryGiopVersionAndTheReplyIsRead() throws Exception {
        for (int minor = 0; minor <= 2; minor++) {
            ObjectImpl obj = reference("echo", minor);
            OutputStream out = obj._request("echo", true);
            out.write_string("hi " + minor);
            org.omg.CORBA.portable.InputStream in = obj._invoke(out);
            assertEquals("hi " + minor, in.read_string());
            obj._releaseReply(in);
        }
    }

    @Test
    void systemExceptionsInRepliesAreThrown() {
        // Operation "other" makes Echo answer NO_PERMISSION, and the client rethrows it with the
        // server's minor code.
        NO_PERMISSION e = assertThrows(NO_PERMISSION.class, () -> reference("echo", 2)._invoke(reference("echo", 2)._request("other", true)));
        assertEquals(42, e.minor);
        // No subcontract is registered under "nobody", so the call throws OBJECT_NOT_EXIST and
        // _non_existent reports true.
        ObjectImpl unknown = reference("nobody", 2);
        assertThrows(OBJECT_NOT_EXIST.class, () -> unknown._invoke(unknown._request("echo", true)));
        assertTrue(unknown._non_existent());
    }

    /** A GIOP 1.2 reply to request 0, with the status, whose body the caller writes. */
    private static EncoderOutputStream reply(int status) {
        EncoderOutputStream reply = new EncoderOutputStream(server);
        reply.beginMessage((byte) 1, (byte) 2, Connection.REPLY);
        reply.write_ulong(0);
        reply.write_ulong(status);
        reply.writeServiceContexts(List.of());
        // A GIOP 1.2 reply body starts on an eight-octet boundary, so padding follows the empty
        // service contexts before the caller writes the body.
        reply.alignBody();
        return reply;
    }

    /** A one-connection server that answers the first request with the messages; the port. */
    private static ServerSocket rawServer(byte[]... messages) throws Exception {
        ServerSocket ss = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // The 12-octet GIOP header holds the size of the rest. messageSize reads it so the
                // whole request is drained before any reply is sent.
                byte[] header = new byte[12];
                in.readFully(header);
                in.readFully(new byte[Connection.messageSize(header)]);
                for (byte[] m : messages) {
                    s.getOutputStream().write(m);
                }
                // Keeps the socket open for half a second after the replies, so the client can
                // read them before the connection closes.
                Thread.sleep(500);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        return ss;
    }

    private static ObjectImpl rawReference(ServerSocket ss) {
        // Points straight at the scripted server with no string round trip, so the client's
        // connection goes to ss.
        IOR ior = (IOR) com.ibm.CORBA.iiop.ORB.createBootstrapIOR(client, "localhost", ss.getLocalPort(), key("echo"));
        return (ObjectImpl) client.makeReference(ior);
    }

    @Test
    void locationForwardRetargetsTheReference() throws Exception {
        // The forward reply's body is the IOR of the real echo server.
        EncoderOutputStream forward = reply(ClientResponseReader.LOCATION_FORWARD);
        ((com.ibm.rmi.corba.ClientSubcontract) reference("echo", 2)._get_delegate()).getIOR().write(forward);
        try (ServerSocket ss = rawServer(forward.finishMessage())) {
            ObjectImpl obj = rawReference(ss);
            // The first call ends in RemarshalException once the forward arrives. The reference
            // then targets the echo server, which answers the repeated request.
            assertThrows(RemarshalException.class, () -> obj._invoke(obj._request("echo", true)));
            OutputStream again = obj._request("echo", true);
            again.write_string("moved");
            assertEquals("moved", obj._invoke(again).read_string());
        }
    }

    @Test
    void bootstrapRequestsFollowALocationForward() throws Exception {
        // A bootstrap IOR under the SINO key on the real server. Its string form is both the
        // "Boot" service value and the forward target.
        IOR boot = (IOR) com.ibm.CORBA.iiop.ORB.createBootstrapIOR(server, "localhost", port, ObjectKey.getSINOKey());
        Properties props = new Properties();
        props.setProperty("Boot", server.object_to_string(server.makeReference(boot)));
        ((SubcontractRegistry) server.getSubcontractRegistry()).registerServerSubcontract(
            ObjectKey.getSINOKey(), new BootstrapRequestHandler(server, new BootstrapServiceProperties(props)));
        EncoderOutputStream forward = reply(ClientResponseReader.LOCATION_FORWARD);
        boot.write(forward);
        try (ServerSocket ss = rawServer(forward.finishMessage())) {
            // The new ORB's initial port is the scripted server, so its bootstrap requests meet
            // the forward. list_initial_services and resolve_initial_references must follow the
            // forward to the real handler.
            ORB forwarded = Orbs.ours("org.omg.CORBA.ORBInitialPort", "" + ss.getLocalPort());
            assertArrayEquals(new String[] {"Boot"}, forwarded.list_initial_services());
            assertEquals(props.getProperty("Boot"), forwarded.object_to_string(forwarded.resolve_initial_references("Boot")));
            forwarded.shutdown(false);
        }
    }

    /**
     * A reader left waiting for fragments that never come would hang, so the timeout bounds the
     * test.
     */
    @Test
    @Timeout(10)
    void fragmentedRepliesAreReadAcrossTheirFragmentsFromInsideTheHeader() throws Exception {
        EncoderOutputStream first = reply(ClientResponseReader.NO_EXCEPTION);
        first.write_string("fragmented reply");
        byte[] whole = first.finishMessage();
        // Keeps the 12-octet header plus the first 8 body octets, the request id and reply status.
        // The split therefore falls inside the reply header, before its service contexts.
        byte[] head = java.util.Arrays.copyOf(whole, 20);
        // Flags octet 6 marks that more fragments follow, and the size's last octet becomes 8, the
        // body octets kept in head.
        head[6] = EncoderInputStream.MORE_FRAGMENTS;
        head[11] = 20 - 12;
        EncoderOutputStream fragment = new EncoderOutputStream(server);
        fragment.beginMessage((byte) 1, (byte) 2, Connection.FRAGMENT);
        // A GIOP 1.2 fragment repeats request id 0 before the original message's remaining octets.
        fragment.write_ulong(0);
        fragment.write_octet_array(whole, 20, whole.length - 20);
        try (ServerSocket ss = rawServer(head, fragment.finishMessage())) {
            ObjectImpl obj = rawReference(ss);
            assertEquals("fragmented reply", obj._invoke(obj._request("echo", true)).read_string());
        }
    }
}
