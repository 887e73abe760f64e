/*
 * Reads a long[]. It sizes the array from the varint length, fills it with read_longlong_array,
 * and caches it only when full, under the index taken first.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A long[]: a varint length, then the longs as varints.
 */
public class LongArraySerializer extends Serializer
{
    private static final LongArraySerializer INSTANCE = new LongArraySerializer();

    public static LongArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), array(in, long[]::new, in::read_longlong_array));
    }
}
