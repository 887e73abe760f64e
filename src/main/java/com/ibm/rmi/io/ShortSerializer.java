/*
 * Reads one short, autoboxes it to a Short, and caches it under the value's index before returning
 * it.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A Short: its primitive value, two octets.
 */
public class ShortSerializer extends Serializer
{
    private static final ShortSerializer INSTANCE = new ShortSerializer();

    public static ShortSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), in.read_short());
    }
}
