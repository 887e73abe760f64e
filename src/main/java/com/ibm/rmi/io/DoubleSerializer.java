/*
 * Reads one eight-octet double with read_double, boxes it, and passes it to cache under the index
 * captured before the read.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A Double: its primitive value, eight octets.
 */
public class DoubleSerializer extends Serializer
{
    private static final DoubleSerializer INSTANCE = new DoubleSerializer();

    public static DoubleSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), in.read_double());
    }
}
