/*
 * Reads a Date from the eight-octet read_longlong value, milliseconds since the epoch as
 * Date(long) takes them. The index is captured before the read and passed to cache.
 */
package com.ibm.rmi.io;

import java.util.Date;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.Date: its milliseconds, eight octets.
 */
public class DateSerializer extends Serializer
{
    private static final DateSerializer INSTANCE = new DateSerializer();

    public static DateSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), new Date(in.read_longlong()));
    }
}
