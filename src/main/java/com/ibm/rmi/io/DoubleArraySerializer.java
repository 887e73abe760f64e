/*
 * Reads a double[] through array with a double[] constructor and read_double_array. The index is
 * computed before any octet is read, and cache then stores the array under it.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A double[]: a varint length, then the doubles, eight octets each.
 */
public class DoubleArraySerializer extends Serializer
{
    private static final DoubleArraySerializer INSTANCE = new DoubleArraySerializer();

    public static DoubleArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), array(in, double[]::new, in::read_double_array));
    }
}
