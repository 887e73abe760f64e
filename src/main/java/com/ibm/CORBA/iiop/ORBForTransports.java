/*
 * Holds the ORB and gives transports a new Connection bound to it on every createORBConnection
 * call; nothing here is pooled or cached.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * What the transports see of the ORB: they make its connections through it.
 */
public class ORBForTransports
{
    private final com.ibm.rmi.iiop.ORB orb;

    public ORBForTransports(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public ORBConnection createORBConnection() {
        return new Connection(orb);
    }
}
