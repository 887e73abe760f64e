/*
 * Runs a standalone bootstrap server that loads the name-to-reference pairs of the services file,
 * starts an ORB of this package with the remaining arguments, and registers a bootstrap handler
 * under the SINO object key before serving.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Starts a bootstrap server: java com.ibm.rmi.iiop.BootstrapServer &lt;services file&gt; [ORB
 * arguments]. The services file holds name=stringified reference lines. The server listens on
 * the ORB's listener port (com.ibm.CORBA.ListenerPort) and runs until it is stopped.
 */
public final class BootstrapServer
{
    private BootstrapServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: BootstrapServer <services file> [ORB arguments]");
            System.exit(2);
        }
        Properties services = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            services.load(in);
        }
        Properties props = new Properties();
        // Forcing the ORB class makes the cast below hold; arguments from index 1 on still reach
        // ORB.init.
        props.setProperty("org.omg.CORBA.ORBClass", ORB.class.getName());
        ORB orb = (ORB) org.omg.CORBA.ORB.init(Arrays.copyOfRange(args, 1, args.length), props);
        // Registering before startServing means no bootstrap request can arrive while the key is
        // unregistered and get OBJECT_NOT_EXIST.
        orb.subcontractRegistry().registerServerSubcontract(
            ObjectKey.getSINOKey(), new BootstrapRequestHandler(orb, new BootstrapServiceProperties(services)));
        System.out.println("BootstrapServer listening on port " + orb.startServing());
        // run blocks this thread and keeps the server alive.
        orb.run();
    }
}
