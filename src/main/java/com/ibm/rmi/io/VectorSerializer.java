package com.ibm.rmi.io;

import java.util.Vector;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.Vector: a varint count, then the elements as values.
 */
public class VectorSerializer extends Serializer
{
    private static final VectorSerializer INSTANCE = new VectorSerializer();

    public static VectorSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return fill(in, new Vector());
    }
}
