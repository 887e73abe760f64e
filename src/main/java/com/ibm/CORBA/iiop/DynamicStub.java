package com.ibm.CORBA.iiop;

/**
 * Marks a stub class made at run time; its first interface is the remote interface.
 */
public interface DynamicStub
{
}
