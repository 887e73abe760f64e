/*
 * Sends whole GIOP messages over one socket-level connection and can close that connection.
 */
package com.ibm.CORBA.transport;

import java.io.IOException;

/**
 * The octet stream under an ORB connection: it sends whole GIOP messages.
 */
public abstract class TransportConnection
{
    public abstract void write(byte[] message) throws IOException;

    public abstract void close();
}
