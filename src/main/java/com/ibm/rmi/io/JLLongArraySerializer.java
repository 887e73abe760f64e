/*
 * Reads a Long[] by first reading a long[] with read_longlong_array, where a CORBA long long is a
 * Java long. boxed then makes the Long[], and cache stores it.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.lang.Long[], read as the long[] of its values: a varint length, then the longs as varints.
 */
public class JLLongArraySerializer extends Serializer
{
    private static final JLLongArraySerializer INSTANCE = new JLLongArraySerializer();

    public static JLLongArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), boxed(array(in, long[]::new, in::read_longlong_array), Long[]::new));
    }
}
