package com.ibm.rmi.io;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The value handler of the ORB's readers.
 */
public class ValueHandlerImpl
{
    public java.io.Serializable readValue(org.omg.CORBA.portable.InputStream in, int offset, Class cls,
                                          String repositoryId, org.omg.SendingContext.RunTime sender) {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public org.omg.SendingContext.RunTime getRunTimeCodeBase() {
        throw new NO_IMPLEMENT("[6/7] values");
    }

    public IIOPInputStream getInputStreamBridge() {
        throw new NO_IMPLEMENT("[6/7] values");
    }
}
