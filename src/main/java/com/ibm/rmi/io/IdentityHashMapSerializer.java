/*
 * Reads an IdentityHashMap by passing a new empty one to fill. Its keys compare by reference, so
 * equal but distinct key objects remain separate entries.
 */
package com.ibm.rmi.io;

import java.util.IdentityHashMap;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.IdentityHashMap: a varint count, then each key and its value as values.
 */
public class IdentityHashMapSerializer extends Serializer
{
    private static final IdentityHashMapSerializer INSTANCE = new IdentityHashMapSerializer();

    public static IdentityHashMapSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return fill(in, new IdentityHashMap());
    }
}
