/*
 * Runs the bootstrap service end to end. start() registers an echo object, writes a properties
 * file naming it and a remote reference, and launches BootstrapServer in its own JVM; the port is
 * read from the last word of the server's first output line. The tests then list and resolve
 * services through that server, the example program, a services URL with no server, iiop modifier
 * lists and a raw fragmented GIOP request. The last test runs an in-process bootstrap handler
 * under server interceptors. All state is static and set up once, so the server and the file live
 * until stop().
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.IOR;
import com.ibm.rmi.SubcontractRegistry;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

class BootstrapTest {
    private static ORB echoServer;
    private static String echo;
    private static String other;
    private static File services;
    private static Process bootstrap;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // The echo servant is registered under the object key "echo", the same key placed in the
        // bootstrap IOR below, so requests on that reference reach it.
        echoServer = Orbs.ours();
        ((SubcontractRegistry) echoServer.getSubcontractRegistry())
            .registerServerSubcontract(new ObjectKey("echo".getBytes()), new InvocationTest.Echo());
        IOR ior = (IOR) com.ibm.CORBA.iiop.ORB.createBootstrapIOR(echoServer, "localhost", echoServer.startServing(),
                                                                 new ObjectKey("echo".getBytes()));
        echo = echoServer.object_to_string(echoServer.makeReference(ior));
        // Other is a corbaloc reference whose stringified form only has to come back unchanged;
        // the tests never invoke it.
        other = Orbs.glassfish().object_to_string(Orbs.glassfish().string_to_object("corbaloc::1.2@elsewhere:1/Other"));
        services = File.createTempFile("services", ".properties");
        // Each line maps a service name to a stringified reference, the format the bootstrap
        // server and the services URL read.
        Files.writeString(services.toPath(), "Echo=" + echo + "\nOther=" + other + "\n");
        // The classpath assumes the build layout under target; the port actually used is read from
        // the server's output next.
        bootstrap = new ProcessBuilder("java", "-Dcom.ibm.CORBA.ListenerPort=0", "-cp", "target/classes:target/lib/*",
                                       "com.ibm.rmi.iiop.BootstrapServer", services.getPath()).start();
        String line = new BufferedReader(new InputStreamReader(bootstrap.getInputStream())).readLine();
        // readLine blocks until the server prints its first line, which must end with the port
        // after its last space.
        port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    @AfterAll
    static void stop() {
        // Kills the child JVM before stopping the echo ORB and removing the properties file.
        bootstrap.destroy();
        echoServer.shutdown(false);
        services.delete();
    }

    private static String run(String... args) throws Exception {
        // Four fixed elements start the single-source example file with the same classpath; the
        // caller's arguments follow them.
        String[] cmd = new String[args.length + 4];
        System.arraycopy(new String[] {"java", "-cp", "target/classes:target/lib/*", "examples/InitialReferences.java"}, 0, cmd, 0, 4);
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Stderr is discarded and stdout is read to the end before waitFor, so the child never
        // blocks on a full output pipe.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    void exampleListsAndResolvesThroughTheBootstrapServer() throws Exception {
        // Nobody is not in the properties file, so the example must report InvalidName for it
        // while still printing the other two.
        String out = run("-ORBInitialPort", "" + port, "Echo", "Other", "Nobody");
        assertTrue(out.contains("services: [") && out.contains("Echo") && out.contains("Other"), out);
        assertTrue(out.contains("Echo = " + echo), out);
        assertTrue(out.contains("Other = " + other), out);
        assertTrue(out.contains("Nobody: InvalidName"), out);
    }

    @Test
    void resolvedReferencesCanBeInvokedAndOtherOperationsAreRefused() throws Exception {
        ORB client = Orbs.ours("org.omg.CORBA.ORBInitialPort", "" + port);
        ObjectImpl obj = (ObjectImpl) client.resolve_initial_references("Echo");
        org.omg.CORBA.portable.OutputStream out = obj._request("echo", true);
        out.write_string("through bootstrap");
        // The echo operation returns the string it was sent, which shows the resolved reference
        // can really be invoked.
        assertEquals("through bootstrap", obj._invoke(out).read_string());
        // A reference straight to the bootstrap object key; an operation it does not handle, here
        // "other", must fail with BAD_OPERATION.
        IOR ior = (IOR) com.ibm.CORBA.iiop.ORB.createBootstrapIOR(client, "localhost", port, ObjectKey.getSINOKey());
        ObjectImpl boot = (ObjectImpl) client.makeReference(ior);
        assertThrows(BAD_OPERATION.class, () -> boot._invoke(boot._request("other", true)));
        client.shutdown(false);
    }

    @Test
    void servicesFileAnswersWithoutAServer() throws Exception {
        // ServicesURL points at the properties file and the initial port is not the bootstrap
        // server's, so every answer here comes from the file.
        ORB client = Orbs.ours("com.ibm.CORBA.ServicesURL", services.toURI().toString(),
                               "org.omg.CORBA.ORBInitialPort", "1");
        // The TreeSet removes order from the comparison, since the listing order is not fixed.
        assertEquals(Set.of("Echo", "Other"), new TreeSet<>(Set.of(client.list_initial_services())));
        assertEquals(other, client.object_to_string(client.resolve_initial_references("Other")));
        assertThrows(InvalidName.class, () -> client.resolve_initial_references("Nobody"));
        // A file that does not exist makes listing fail with COMM_FAILURE.
        ORB broken = Orbs.ours("com.ibm.CORBA.ServicesURL", new File(services.getPath() + ".missing").toURI().toString());
        assertThrows(COMM_FAILURE.class, () -> broken.list_initial_services());
        // With SINOClient false, even a live bootstrap port gives a null listing and no Echo.
        ORB notSino = Orbs.ours("com.ibm.CORBA.SINOClient", "false", "org.omg.CORBA.ORBInitialPort", "" + port);
        assertNull(notSino.list_initial_services());
        assertThrows(InvalidName.class, () -> notSino.resolve_initial_references("Echo"));
    }

    @Test
    void modifierListsTryEachIiopEntryInTurn() throws Exception {
        ORB client = Orbs.ours("org.omg.CORBA.ORBInitialPort", "" + port);
        // Each list must still resolve Echo: a non-iiop entry before an iiop one, an entry with no
        // host, and one with no port.
        String[][] good = {{"corbaloc::x", "iiop://localhost:" + port}, {"iiop://:" + port}, {"iiop://localhost"}};
        for (String[] modifiers : good) {
            assertEquals(echo, client.object_to_string(client.resolve_initial_references_remote("Echo", modifiers)));
        }
        // A single iiop entry yields both names from the file.
        assertEquals(2, client.list_initial_services_remote(new String[] {"iiop://localhost:" + port}).length);
        // A list with no iiop entry at all is refused with BAD_PARAM, for both resolve and list.
        assertThrows(BAD_PARAM.class, () -> client.resolve_initial_references_remote("Echo", new String[] {"http://x"}));
        assertThrows(BAD_PARAM.class, () -> client.list_initial_services_remote(new String[] {"http://x"}));
    }

    @Test
    void aRequestHeaderMayContinueInAFragment() throws Exception {
        EncoderOutputStream request = new EncoderOutputStream(echoServer);
        // Builds a GIOP 1.2 Request by hand: request id 7, response flags, three reserved bytes,
        // an addressing disposition of 0 followed by the SINO object key, the operation "list" and
        // no service contexts.
        request.beginMessage((byte) 1, (byte) 2, Connection.REQUEST);
        request.write_ulong(7);
        request.write_octet((byte) 3);
        request.write_octet_array(new byte[3], 0, 3);
        request.write_short((short) 0);
        byte[] key = ObjectKey.getSINOKey().getBytes();
        request.write_long(key.length);
        request.write_octet_array(key, 0, key.length);
        request.write_string("list");
        request.writeServiceContexts(List.of());
        byte[] whole = request.finishMessage();
        // head holds the 12-byte header plus the first 16 body bytes; it is rewritten to carry
        // MORE_FRAGMENTS and a size field whose last byte says 16.
        byte[] head = Arrays.copyOf(whole, 12 + 16);
        head[6] = EncoderInputStream.MORE_FRAGMENTS;
        head[11] = 16;
        EncoderOutputStream fragment = new EncoderOutputStream(echoServer);
        fragment.beginMessage((byte) 1, (byte) 2, Connection.FRAGMENT);
        // The fragment repeats request id 7 and carries the remaining body bytes, so the server
        // must join the header from both messages.
        fragment.write_ulong(7);
        fragment.write_octet_array(whole, head.length, whole.length - head.length);
        try (Socket s = new Socket("localhost", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(head);
            s.getOutputStream().write(fragment.finishMessage());
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[12];
            in.readFully(header);
            // messageSize gives the reply body length from its header; ISO-8859-1 maps each byte
            // to one char, so the names can be found in the raw body.
            byte[] body = new byte[Connection.messageSize(header)];
            in.readFully(body);
            String reply = new String(body, StandardCharsets.ISO_8859_1);
            assertTrue(reply.contains("Echo") && reply.contains("Other"), reply);
        }
    }

    /**
     * Refuses "list" at receive_request, and "other" at receive_request_service_contexts, with
     * NO_PERMISSION whose minor code tells the request id it saw.
     */
    public static final class Refuser extends LocalObject implements ORBInitializer, ServerRequestInterceptor {
        public void pre_init(ORBInitInfo info) {
        }

        public void post_init(ORBInitInfo info) {
            try {
                // The interceptor registers itself during post_init; a failure there stops ORB
                // creation with IllegalStateException.
                info.add_server_request_interceptor(this);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public void receive_request(ServerRequestInfo ri) {
            if (ri.operation().equals("list")) {
                // Request id 1 gives minor 101, so the test can tell which request reached this
                // point.
                throw new NO_PERMISSION("refused", 100 + ri.request_id(), CompletionStatus.COMPLETED_NO);
            }
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            if (ri.operation().equals("other")) {
                throw new NO_PERMISSION("refused", 200 + ri.request_id(), CompletionStatus.COMPLETED_NO);
            }
        }

        public void send_reply(ServerRequestInfo ri) {
        }

        public void send_exception(ServerRequestInfo ri) {
        }

        public void send_other(ServerRequestInfo ri) {
        }

        public String name() {
            return "Refuser";
        }

        public void destroy() {
        }
    }

    @Test
    void serverInterceptorsSeeEachBootstrapRequest() throws Exception {
        // The ORBInitializerClass property prefix with the class name appended registers Refuser;
        // the value is ignored.
        ORB server = Orbs.ours("org.omg.PortableInterceptor.ORBInitializerClass." + Refuser.class.getName(), "");
        // Only Echo is served, by a bootstrap handler registered under the SINO key in this JVM.
        Properties props = new Properties();
        props.setProperty("Echo", echo);
        ((SubcontractRegistry) server.getSubcontractRegistry()).registerServerSubcontract(
            ObjectKey.getSINOKey(), new BootstrapRequestHandler(server, new BootstrapServiceProperties(props)));
        ORB client = Orbs.ours("org.omg.CORBA.ORBInitialPort", "" + server.startServing());
        assertEquals(echo, client.object_to_string(client.resolve_initial_references("Echo")));
        NO_PERMISSION e = assertThrows(NO_PERMISSION.class, () -> client.list_initial_services());
        // 101 means receive_request saw the list request with id 1, after the resolve of Echo was
        // let through.
        assertEquals(101, e.minor);
        ObjectImpl boot = (ObjectImpl) client.makeReference(
            (IOR) com.ibm.CORBA.iiop.ORB.createBootstrapIOR(client, "localhost", server.startServing(), ObjectKey.getSINOKey()));
        e = assertThrows(NO_PERMISSION.class, () -> boot._invoke(boot._request("other", true)));
        // 202 means receive_request_service_contexts saw "other" with id 2, so both interception
        // points run for bootstrap requests.
        assertEquals(202, e.minor);
        server.shutdown(false);
    }
}
