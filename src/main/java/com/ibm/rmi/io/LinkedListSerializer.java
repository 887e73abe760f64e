/*
 * Reads a LinkedList through Serializer.fill, caching the empty list before its elements. Elements
 * are appended in arrival order, with duplicates and nulls kept.
 */
package com.ibm.rmi.io;

import java.util.LinkedList;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.LinkedList: a varint count, then the elements as values.
 */
public class LinkedListSerializer extends Serializer
{
    private static final LinkedListSerializer INSTANCE = new LinkedListSerializer();

    public static LinkedListSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return fill(in, new LinkedList());
    }
}
