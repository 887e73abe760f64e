/*
 * Reads a HashMap by giving a new empty map to fill, the same helper that the Hashtable and
 * IdentityHashMap serializers call. getInstance returns one shared instance.
 */
package com.ibm.rmi.io;

import java.util.HashMap;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.HashMap: a varint count, then each key and its value as values.
 */
public class HashMapSerializer extends Serializer
{
    private static final HashMapSerializer INSTANCE = new HashMapSerializer();

    public static HashMapSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return fill(in, new HashMap());
    }
}
