/*
 * Reads a Random[] through Serializer.values. Each element is a nested value, and one that is not
 * a Random fails with ArrayStoreException when stored.
 */
package com.ibm.rmi.io;

import java.util.Random;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.Random[]: a varint count, then the elements, Random values.
 */
public class RandomArraySerializer extends Serializer
{
    private static final RandomArraySerializer INSTANCE = new RandomArraySerializer();

    public static RandomArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return values(in, Random[]::new);
    }
}
