/*
 * Reads a Hashtable by passing a new empty table to fill. Hashtable rejects null keys and null
 * values with a NullPointerException, unlike HashMap.
 */
package com.ibm.rmi.io;

import java.util.Hashtable;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.Hashtable: a varint count, then each key and its value as values.
 */
public class HashtableSerializer extends Serializer
{
    private static final HashtableSerializer INSTANCE = new HashtableSerializer();

    public static HashtableSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return fill(in, new Hashtable());
    }
}
