/*
 * Reads one string with read_string and caches it under the value's index, so a later indirection
 * returns this same String object.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A String: an IDR string.
 */
public class StringSerializer extends Serializer
{
    private static final StringSerializer INSTANCE = new StringSerializer();

    public static StringSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), in.read_string());
    }
}
