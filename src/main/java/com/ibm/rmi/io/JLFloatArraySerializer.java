/*
 * Reads a Float[] by first reading a float[] with read_float_array. boxed then converts it into a
 * Float[] made by Float[]::new, and that array goes to cache.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.lang.Float[], read as the float[] of its values: a varint length, then the floats, four octets each.
 */
public class JLFloatArraySerializer extends Serializer
{
    private static final JLFloatArraySerializer INSTANCE = new JLFloatArraySerializer();

    public static JLFloatArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), boxed(array(in, float[]::new, in::read_float_array), Float[]::new));
    }
}
