/*
 * Writes a GIOP Reply header in the constructor so that the server can append its results right
 * away. The header copies the request's char code set, GIOP minor version and request id. An empty
 * service-context list goes before the id in GIOP 1.0/1.1 and after the reply status in GIOP 1.2.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServerResponse;

import java.util.List;

/**
 * A GIOP Reply being written: the header in the request's GIOP version, then the results
 * that the server writes.
 */
public class ServerResponseWriter extends EncoderOutputStream implements ServerResponse
{
    ServerResponseWriter(ORB orb, ServerRequestReader request, int replyStatus) {
        super(orb);
        charCodeSet = request.charCodeSet;
        beginMessage((byte) 1, request.getGIOPMinor(), Connection.REPLY);
        if (request.getGIOPMinor() < 2) {
            writeServiceContexts(List.of());
        }
        write_ulong(request.getRequestId());
        write_ulong(replyStatus);
        if (request.getGIOPMinor() >= 2) {
            writeServiceContexts(List.of());
            // A GIOP 1.2 reply body starts on an 8-octet boundary after the header.
            alignBody();
        }
    }
}
