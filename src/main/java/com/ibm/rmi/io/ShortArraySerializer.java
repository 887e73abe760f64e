/*
 * Reads a short[]. It sizes the array from the varint length, fills it with read_short_array, and
 * then caches the filled array under the index taken first.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A short[]: a varint length, then the shorts, two octets each.
 */
public class ShortArraySerializer extends Serializer
{
    private static final ShortArraySerializer INSTANCE = new ShortArraySerializer();

    public static ShortArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), array(in, short[]::new, in::read_short_array));
    }
}
