/*
 * Reads an Object[][] through Serializer.values, caching the outer array before its rows. Each row
 * is a nested value, so a row may be null or an indirection.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * An Object[][]: a varint count, then the elements, Object[] values.
 */
public class Object2DArraySerializer extends Serializer
{
    private static final Object2DArraySerializer INSTANCE = new Object2DArraySerializer();

    public static Object2DArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return values(in, Object[][]::new);
    }
}
