package com.ibm.CORBA.iiop;

/**
 * The delegate of a reference, as a transport sees the caller that asks it for a connection.
 */
public interface Delegate
{
}
