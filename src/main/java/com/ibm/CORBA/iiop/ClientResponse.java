/*
 * Gives a client the reply to its request: whether it holds a system exception, and otherwise its
 * results, read in order.
 */
package com.ibm.CORBA.iiop;

/**
 * The reply to a client's request, read as a stream.
 */
public interface ClientResponse
{
    boolean isSystemException();

    /** Reads the system exception that the reply carries. */
    org.omg.CORBA.SystemException getSystemException();

    int read_long();

    String read_string();

    org.omg.CORBA.Object read_Object();
}
