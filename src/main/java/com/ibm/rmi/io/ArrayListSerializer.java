/*
 * Reads an ArrayList by giving a new empty list to the shared fill helper. getInstance always
 * returns the same single instance.
 */
package com.ibm.rmi.io;

import java.util.ArrayList;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.util.ArrayList: a varint count, then the elements as values.
 */
public class ArrayListSerializer extends Serializer
{
    private static final ArrayListSerializer INSTANCE = new ArrayListSerializer();

    public static ArrayListSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return fill(in, new ArrayList());
    }
}
