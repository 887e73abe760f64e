/*
 * Builds the ORBs and CDR streams that the tests share: this project's ORB from name-value
 * settings, and one glassfish ORB created on first use as the reference writer and peer. It also
 * wraps our EncoderInputStream around what a glassfish writer produced, at the same GIOP version.
 */
package com.ibm.rmi.iiop;

import com.sun.corba.ee.impl.encoding.EncapsOutputStream;
import com.sun.corba.ee.spi.ior.iiop.GIOPVersion;

import java.util.Properties;

/** ORBs of the tests: this project's, and a glassfish ORB as the reference peer and writer. */
public final class Orbs {
    private Orbs() {
    }

    /** This project's ORB, with the given settings as name, value pairs. */
    public static ORB ours(String... settings) {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", ORB.class.getName());
        // Settings are read in pairs. A trailing name without a value is ignored.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            p.setProperty(settings[i], settings[i + 1]);
        }
        return (ORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    private static org.omg.CORBA.ORB glassfish;

    /**
     * Created once and shared by every test class. Synchronization keeps concurrent first callers
     * from creating two instances.
     */
    public static synchronized org.omg.CORBA.ORB glassfish() {
        if (glassfish == null) {
            Properties p = new Properties();
            p.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
            glassfish = org.omg.CORBA.ORB.init(new String[0], p);
        }
        return glassfish;
    }

    /** A reference CDR writer (big-endian) of the GIOP version 1.minor. */
    public static EncapsOutputStream writer(int minor) {
        return new EncapsOutputStream((com.sun.corba.ee.spi.orb.ORB) glassfish(), GIOPVersion.getInstance((byte) 1, (byte) minor));
    }

    /** Our CDR stream over what the writer wrote. */
    public static EncoderInputStream reader(ORB orb, EncapsOutputStream out, int minor) {
        byte[] bytes = out.toByteArray();
        // false and (1, minor) make the reader big-endian at the writer's GIOP version, matching
        // what writer produces.
        return new EncoderInputStream(orb, bytes, 0, bytes.length, false, (byte) 1, (byte) minor);
    }
}
