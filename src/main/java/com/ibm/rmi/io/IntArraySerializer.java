/*
 * Reads an int[] through array with an int[] constructor and read_long_array, since a CORBA long
 * maps to a Java int. The index is taken before reading and then given to cache.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * An int[]: a varint length, then the ints as varints.
 */
public class IntArraySerializer extends Serializer
{
    private static final IntArraySerializer INSTANCE = new IntArraySerializer();

    public static IntArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), array(in, int[]::new, in::read_long_array));
    }
}
