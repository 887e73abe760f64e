/*
 * Reads one longlong, autoboxes it to a Long, and caches it under the value's index before
 * returning it.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A Long: its primitive value, eight octets.
 */
public class LongSerializer extends Serializer
{
    private static final LongSerializer INSTANCE = new LongSerializer();

    public static LongSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), in.read_longlong());
    }
}
