/*
 * Lets the ORB hand a server request for one object key to that key's subcontract and get back the
 * response.
 */
package com.ibm.CORBA.iiop;

/**
 * Serves the requests to the objects of one object key.
 */
public interface ServerSubcontract
{
    ServerResponse dispatch(ServerRequest request);
}
