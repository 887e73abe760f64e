/*
 * Lets a client write a string argument into the body of the request it is building.
 */
package com.ibm.CORBA.iiop;

/**
 * A request that a client writes its arguments into.
 */
public interface ClientRequest
{
    void write_string(String value);
}
