package com.ibm.CORBA.iiop;

/**
 * The reply that a server subcontract returns for a request.
 */
public interface ServerResponse
{
}
