/*
 * Reads a Boolean[] by first reading a boolean[], as BooleanArraySerializer does. boxed then turns
 * it into an array built by Boolean[]::new, and cache receives the boxed array rather than the
 * primitive one.
 */
package com.ibm.rmi.io;

import org.omg.CORBA.portable.InputStream;

/**
 * A java.lang.Boolean[], read as the boolean[] of its values: a varint length, then the booleans, an octet each.
 */
public class JLBooleanArraySerializer extends Serializer
{
    private static final JLBooleanArraySerializer INSTANCE = new JLBooleanArraySerializer();

    public static JLBooleanArraySerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        return cache(in, index(in), boxed(array(in, boolean[]::new, in::read_boolean_array), Boolean[]::new));
    }
}
