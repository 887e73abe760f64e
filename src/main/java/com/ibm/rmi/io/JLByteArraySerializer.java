/*
 * Reads a Byte[] by first reading a byte[] with read_octet_array. boxed then builds the Byte[]
 * through Byte[]::new, and that boxed array is what cache stores.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.lang.Byte[], read as the byte[] of its values: a varint length, then the octets.
 */
public class JLByteArraySerializer extends Serializer
{
    private static final JLByteArraySerializer INSTANCE = new JLByteArraySerializer();

    public static JLByteArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), boxed(array(in, byte[]::new, in::read_octet_array), Byte[]::new));
    }
}
