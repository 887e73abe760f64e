/*
 * Reads an Integer[] by first reading an int[] with read_long_array, where a CORBA long is a Java
 * int. boxed then makes the Integer[], and cache stores it.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.lang.Integer[], read as the int[] of its values: a varint length, then the ints as varints.
 */
public class JLIntegerArraySerializer extends Serializer
{
    private static final JLIntegerArraySerializer INSTANCE = new JLIntegerArraySerializer();

    public static JLIntegerArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), boxed(array(in, int[]::new, in::read_long_array), Integer[]::new));
    }
}
