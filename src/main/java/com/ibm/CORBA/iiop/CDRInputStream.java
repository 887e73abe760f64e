package com.ibm.CORBA.iiop;

/**
 * The input streams of the ORB that read CDR.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
{
}
