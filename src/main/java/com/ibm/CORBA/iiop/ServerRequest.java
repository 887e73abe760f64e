package com.ibm.CORBA.iiop;

/**
 * A request that a server subcontract dispatches.
 */
public interface ServerRequest
{
}
