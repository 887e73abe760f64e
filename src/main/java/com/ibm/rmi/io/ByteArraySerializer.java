/*
 * Reads a byte[] through array with read_octet_array. index(in) is evaluated before the length is
 * read, and cache stores the array under that index.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A byte[]: a varint length, then the octets.
 */
public class ByteArraySerializer extends Serializer
{
    private static final ByteArraySerializer INSTANCE = new ByteArraySerializer();

    public static ByteArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), array(in, byte[]::new, in::read_octet_array));
    }
}
