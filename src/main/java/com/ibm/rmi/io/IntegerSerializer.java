/*
 * Reads one CORBA long, which is a Java int, with read_long and boxes it as an Integer for cache,
 * under the index taken first.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * An Integer: its primitive value, four octets.
 */
public class IntegerSerializer extends Serializer
{
    private static final IntegerSerializer INSTANCE = new IntegerSerializer();

    public static IntegerSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), in.read_long());
    }
}
