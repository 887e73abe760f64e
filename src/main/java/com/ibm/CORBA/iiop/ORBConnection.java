package com.ibm.CORBA.iiop;

/**
 * A connection of the ORB to another ORB, as the connection table keeps it.
 */
public abstract class ORBConnection
{
    /** True once the connection has failed or ended; the table then drops it. */
    public abstract boolean isClosed();
}
