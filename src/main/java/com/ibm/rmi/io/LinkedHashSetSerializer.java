/*
 * Reads a LinkedHashSet through Serializer.fill, caching the empty set first. Elements keep their
 * arrival order, and an element equal to an earlier one is dropped.
 */
package com.ibm.rmi.io;

import java.util.LinkedHashSet;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.LinkedHashSet: a varint count, then the elements as values.
 */
public class LinkedHashSetSerializer extends Serializer
{
    private static final LinkedHashSetSerializer INSTANCE = new LinkedHashSetSerializer();

    public static LinkedHashSetSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return fill(in, new LinkedHashSet());
    }
}
