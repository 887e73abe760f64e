/*
 * Reads one four-octet float with read_float and hands the boxed Float to cache, with the index
 * captured before the read.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A Float: its primitive value, four octets.
 */
public class FloatSerializer extends Serializer
{
    private static final FloatSerializer INSTANCE = new FloatSerializer();

    public static FloatSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), in.read_float());
    }
}
