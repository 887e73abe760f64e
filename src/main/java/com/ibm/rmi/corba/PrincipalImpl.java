/*
 * Holds a Principal's octets, storing and returning the same array without copying it.
 */
package com.ibm.rmi.corba;

/**
 * The octets of a Principal as the stream carries them.
 */
@SuppressWarnings("deprecation")
public class PrincipalImpl extends org.omg.CORBA.Principal
{
    private byte[] value;

    public void name(byte[] value) {
        this.value = value;
    }

    public byte[] name() {
        return value;
    }
}
