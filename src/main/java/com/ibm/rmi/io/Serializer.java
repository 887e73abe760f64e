package com.ibm.rmi.io;

import java.io.IOException;

import org.omg.CORBA.portable.InputStream;

/**
 * Reads the values of one JDK type that IDR carries in a pre-built form.
 */
public abstract class Serializer
{
    /** Reads one value from the stream. */
    public abstract Object read(InputStream in, Object unused1, Object unused2) throws IOException;

    /** Whether the latest user-defined class loader must be pushed around the read. */
    public boolean isludclPushrequired() {
        return false;
    }
}
