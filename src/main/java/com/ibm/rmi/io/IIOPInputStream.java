package com.ibm.rmi.io;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The bridge of the value handler to the ORB stream that a value is read from.
 */
public class IIOPInputStream
{
    public void setOrbStream(org.omg.CORBA_2_3.portable.InputStream stream) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public void setSender(Object sender) {
        throw new NO_IMPLEMENT("[6/7] values");
    }
}
