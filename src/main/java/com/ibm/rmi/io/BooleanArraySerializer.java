/*
 * Reads a boolean[] by passing a constructor and read_boolean_array to array. The result goes to
 * cache together with the index, which is taken before any octet is read.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A boolean[]: a varint length, then the booleans, an octet each.
 */
public class BooleanArraySerializer extends Serializer
{
    private static final BooleanArraySerializer INSTANCE = new BooleanArraySerializer();

    public static BooleanArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), array(in, boolean[]::new, in::read_boolean_array));
    }
}
