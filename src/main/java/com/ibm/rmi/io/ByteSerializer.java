/*
 * Reads a single octet and boxes it as a Byte. cache gets it with the index that was taken before
 * the octet was read.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A Byte: its primitive value, an octet.
 */
public class ByteSerializer extends Serializer
{
    private static final ByteSerializer INSTANCE = new ByteSerializer();

    public static ByteSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), in.read_octet());
    }
}
