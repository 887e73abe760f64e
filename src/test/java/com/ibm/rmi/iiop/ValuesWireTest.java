/*
 * Checks values and object operations end to end across ORBs. A glassfish POA servant returns a
 * HashMap, our server ORB publishes its reference through the bootstrap handler, and our client
 * ORB resolves it by name and invokes it on the glassfish side. The map read back must equal map()
 * and keep its two Date entries as one object. _is_a and _non_existent then query the same
 * glassfish object.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.SubcontractRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

class ValuesWireTest {

    /**
     * A new map is built per call, so the expected value and the servant's reply are separate
     * objects; "date" and "again" share one Date.
     */
    static HashMap<String, Object> map() {
        Date date = new Date(1234567890L);
        HashMap<String, Object> map = new HashMap<>();
        map.put("list", new ArrayList<>(List.of("a", "b")));
        map.put("date", date);
        map.put("again", date);
        return map;
    }

    /** A glassfish servant whose every operation returns map(). */
    static final class MapServant extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] {"IDL:test/Maps:1.0"};
        }

        /**
         * Every operation ignores its arguments and replies with map().
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
            OutputStream out = handler.createReply();
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(map());
            return out;
        }
    }

    @Test
    void valuesFromAGlassfishServerReadBackThroughABootstrapReference() throws Exception {
        org.omg.CORBA.ORB gf = Orbs.glassfish();
        POA root = POAHelper.narrow(gf.resolve_initial_references("RootPOA"));
        // The POA manager must be active for the servant to answer requests.
        root.the_POAManager().activate();
        Properties services = new Properties();
        services.setProperty("Maps", gf.object_to_string(root.servant_to_reference(new MapServant())));
        ORB server = Orbs.ours();
        ((SubcontractRegistry) server.getSubcontractRegistry()).registerServerSubcontract(
            ObjectKey.getSINOKey(), new BootstrapRequestHandler(server, new BootstrapServiceProperties(services)));
        // startServing's port becomes the client's initial port, so resolve_initial_references
        // asks our server, which answers from services.
        ORB client = Orbs.ours("org.omg.CORBA.ORBInitialPort", "" + server.startServing());
        ObjectImpl obj = (ObjectImpl) client.resolve_initial_references("Maps");
        InputStream in = obj._invoke(obj._request("get", true));
        HashMap<?, ?> read = (HashMap<?, ?>) ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
        assertEquals(map(), read);
        assertSame(read.get("date"), read.get("again"));
        assertTrue(obj._is_a("IDL:test/Maps:1.0"));
        assertFalse(obj._is_a("IDL:test/Other:1.0"));
        assertFalse(obj._non_existent());
        server.shutdown(false);
        client.shutdown(false);
    }
}
