/*
 * Holds the ORB input stream and the sender's context for the value handler. Both fields are
 * package-visible and stay null until their setters are called.
 */
package com.ibm.rmi.io;

/**
 * The bridge of the value handler to the ORB stream that a value is read from, and the sending
 * context of its sender.
 */
public class IIOPInputStream
{
    org.omg.CORBA_2_3.portable.InputStream orbStream;
    Object sender;

    public void setOrbStream(org.omg.CORBA_2_3.portable.InputStream stream) {
        orbStream = stream;
    }

    public void setSender(Object sender) {
        this.sender = sender;
    }
}
