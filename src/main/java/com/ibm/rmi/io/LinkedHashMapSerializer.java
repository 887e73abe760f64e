/*
 * Reads a LinkedHashMap through Serializer.fill. The empty map is cached first, then each key and
 * value pair is put in, in the order the pairs arrive.
 */
package com.ibm.rmi.io;

import java.util.LinkedHashMap;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.LinkedHashMap: a varint count, then each key and its value as values.
 */
public class LinkedHashMapSerializer extends Serializer
{
    private static final LinkedHashMapSerializer INSTANCE = new LinkedHashMapSerializer();

    public static LinkedHashMapSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return fill(in, new LinkedHashMap());
    }
}
