/*
 * Reads an Object[] through Serializer.values. The array is cached at its full length before its
 * elements, and each element is a nested value that may be null or an indirection.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * An Object[]: a varint count, then the elements as values.
 */
public class ObjectArraySerializer extends Serializer
{
    private static final ObjectArraySerializer INSTANCE = new ObjectArraySerializer();

    public static ObjectArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return values(in, Object[]::new);
    }
}
