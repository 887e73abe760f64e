/*
 * Reads a HashSet by passing a new empty set to fill, as ArrayListSerializer does with a list.
 * getInstance returns the one shared instance.
 */
package com.ibm.rmi.io;

import java.util.HashSet;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.HashSet: a varint count, then the elements as values.
 */
public class HashSetSerializer extends Serializer
{
    private static final HashSetSerializer INSTANCE = new HashSetSerializer();

    public static HashSetSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return fill(in, new HashSet());
    }
}
