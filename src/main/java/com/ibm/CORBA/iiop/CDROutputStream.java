package com.ibm.CORBA.iiop;

/**
 * The output streams of the ORB that write CDR.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream
{
}
