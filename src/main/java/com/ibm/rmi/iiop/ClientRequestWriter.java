/*
 * Builds the header of an outgoing GIOP Request at construction, so the caller only writes
 * arguments before Connection.send finishes and writes the message. Negotiating code sets here
 * also stores them on the connection, and later replies on it read their strings with them.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * A GIOP Request being written: the header in the GIOP version of the target's profile, then
 * the arguments that the caller writes. The CodeSets service context goes with each request to
 * a profile that offers code sets.
 */
public class ClientRequestWriter extends EncoderOutputStream implements ClientRequest
{
    final Connection connection;
    final int requestId;
    final boolean oneway;

    ClientRequestWriter(ORB orb, Connection connection, Profile profile, String operation, boolean oneway) {
        super(orb);
        this.connection = connection;
        this.requestId = connection.nextRequestId();
        this.oneway = oneway;
        // Versions above 1.2 are written as 1.2, and a 1.0 profile gives a 1.0 header.
        byte minor = (byte) Math.min(profile.getMinor(), 2);
        List<Object[]> contexts = new ArrayList<>();
        int[] sets = CodeSets.negotiate(orb, profile);
        if (sets != null) {
            connection.charCodeSet = sets[0];
            connection.wcharCodeSet = sets[1];
            contexts.add(CodeSets.context(orb, sets[0], sets[1]));
        }
        // Taken from the connection after negotiation: the chosen set when the profile offers code
        // sets, else whatever earlier requests left there.
        charCodeSet = connection.charCodeSet;
        byte[] key = profile.getObjectKey().getBytes();
        beginMessage((byte) 1, minor, Connection.REQUEST);
        // GIOP 1.0 and 1.1 put the service contexts first and carry a principal; 1.1 adds three
        // reserved octets after the response flag.
        if (minor < 2) {
            writeServiceContexts(contexts);
            write_ulong(requestId);
            write_boolean(!oneway);
            if (minor == 1) {
                write_octet_array(new byte[3], 0, 3);
            }
            write_long(key.length);
            write_octet_array(key, 0, key.length);
            write_string(operation);
            write_long(0); // no principal
        } else {
            write_ulong(requestId);
            // These are the 1.2 response flags: 3 asks for a reply and 0 is used for a oneway.
            write_octet((byte) (oneway ? 0 : 3));
            write_octet_array(new byte[3], 0, 3);
            write_short((short) 0); // KeyAddr
            write_long(key.length);
            write_octet_array(key, 0, key.length);
            write_string(operation);
            writeServiceContexts(contexts);
            // GIOP 1.2 aligns the request body to eight octets after the header.
            alignBody();
        }
    }
}
