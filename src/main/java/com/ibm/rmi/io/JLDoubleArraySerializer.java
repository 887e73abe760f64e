/*
 * Reads a Double[] by first reading a double[] with read_double_array. boxed then builds the
 * Double[] through Double[]::new, and cache receives that array under the index taken before
 * reading.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.lang.Double[], read as the double[] of its values: a varint length, then the doubles, eight octets each.
 */
public class JLDoubleArraySerializer extends Serializer
{
    private static final JLDoubleArraySerializer INSTANCE = new JLDoubleArraySerializer();

    public static JLDoubleArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), boxed(array(in, double[]::new, in::read_double_array), Double[]::new));
    }
}
