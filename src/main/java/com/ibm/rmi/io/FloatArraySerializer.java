/*
 * Reads a float[] with array, a float[] constructor and read_float_array. The index is taken
 * before the length is read, and cache receives the filled array with it.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A float[]: a varint length, then the floats, four octets each.
 */
public class FloatArraySerializer extends Serializer
{
    private static final FloatArraySerializer INSTANCE = new FloatArraySerializer();

    public static FloatArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), array(in, float[]::new, in::read_float_array));
    }
}
